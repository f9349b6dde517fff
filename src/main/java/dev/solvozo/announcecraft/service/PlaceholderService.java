/*
 * Fills placeholders in text sent to players and manages the life of the PlaceholderAPI expansion.
 * initialize registers an AnnounceCraftExpansion only when PlaceholderAPI is loaded, and shutdown
 * unregisters it only after a successful registration. apply first replaces the plug-in's own
 * tokens through the shared resolver and then, when configured, passes the result to
 * PlaceholderAPI.
 */
package dev.solvozo.announcecraft.service;

import dev.solvozo.announcecraft.AnnounceCraftPlugin;
import dev.solvozo.announcecraft.config.ConfigManager;
import dev.solvozo.announcecraft.placeholder.AnnounceCraftExpansion;
import dev.solvozo.announcecraft.placeholder.AnnounceCraftPlaceholderResolver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.entity.Player;

/**
 * Fills placeholders in announcement text: the plug-in's own %announcecraft_...% always, then
 * PlaceholderAPI's when it is installed and settings.placeholderapi.enabled is on.
 */
public final class PlaceholderService {
    /**
     * Group 1 is everything up to the next %, so "%announcecraft_next_tip%" yields "next_tip".
     */
    private static final Pattern OWN = Pattern.compile("%announcecraft_([^%]+)%");

    private final AnnounceCraftPlugin plugin;
    private final ConfigManager config;
    private final AnnounceCraftPlaceholderResolver resolver;
    /**
     * Typed Object, so this class does not load PlaceholderAPI's classes on a server without it.
     */
    private Object expansion;
    private boolean expansionRegistered;

    public PlaceholderService(AnnounceCraftPlugin plugin, ConfigManager config, AnnounceCraftPlaceholderResolver resolver) {
        this.plugin = plugin;
        this.config = config;
        this.resolver = resolver;
    }

    public boolean isPlaceholderApiPresent() {
        return plugin.getServer().getPluginManager().getPlugin("PlaceholderAPI") != null;
    }

    public boolean isExpansionRegistered() {
        return expansionRegistered;
    }

    public void initialize() {
        if (!isPlaceholderApiPresent()) {
            return;
        }
        AnnounceCraftExpansion created = new AnnounceCraftExpansion(plugin, resolver);
        // register() may return false; the flag records that, so shutdown never unregisters an
        // expansion that was not registered.
        expansionRegistered = created.register();
        expansion = created;
    }

    /**
     * Clears both fields even when nothing was registered, so a later initialize starts fresh.
     */
    public void shutdown() {
        if (expansionRegistered) {
            ((AnnounceCraftExpansion) expansion).unregister();
        }
        expansion = null;
        expansionRegistered = false;
    }

    public String apply(Player player, String text) {
        Matcher matcher = OWN.matcher(text);
        StringBuilder output = new StringBuilder();
        while (matcher.find()) {
            String value = resolver.resolve(player, matcher.group(1));
            // quoteReplacement stops $ or \ in a value from being read as group references. A null
            // value puts the matched token back, so "%announcecraft_bogus%" stays as written.
            matcher.appendReplacement(output, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(output);
        // Own tokens are already replaced, so they work without PlaceholderAPI; its presence is
        // checked on each call.
        if (config.externalPlaceholderParsingEnabled() && isPlaceholderApiPresent()) {
            return PlaceholderAPI.setPlaceholders(player, output.toString());
        }
        return output.toString();
    }
}
