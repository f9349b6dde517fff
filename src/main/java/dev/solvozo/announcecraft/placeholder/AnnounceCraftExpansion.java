/*
 * Registers the announcecraft identifier with PlaceholderAPI and hands every %announcecraft_X%
 * request to the shared resolver, passing X and the requesting player.
 */
package dev.solvozo.announcecraft.placeholder;

import dev.solvozo.announcecraft.AnnounceCraftPlugin;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;

/**
 * The %announcecraft_...% expansion. Only PlaceholderService.initialize creates it, and only when
 * PlaceholderAPI is installed, so a server without PlaceholderAPI never loads its classes.
 */
public final class AnnounceCraftExpansion extends PlaceholderExpansion {
    private final AnnounceCraftPlugin plugin;
    private final AnnounceCraftPlaceholderResolver resolver;

    public AnnounceCraftExpansion(AnnounceCraftPlugin plugin, AnnounceCraftPlaceholderResolver resolver) {
        this.plugin = plugin;
        this.resolver = resolver;
    }

    @Override
    public String getIdentifier() {
        return "announcecraft";
    }

    @Override
    public String getAuthor() {
        return "Lumenworks";
    }

    @Override
    public String getVersion() {
        // Reports the version from the plug-in's own descriptor, so it follows each release.
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // True keeps the expansion registered when PlaceholderAPI reloads its expansions;
        // PlaceholderService.shutdown still unregisters it.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // A null from the resolver tells PlaceholderAPI to leave the placeholder text unchanged.
        return resolver.resolve(player, params);
    }
}
