package me.clip.placeholderapi.expansion;

import java.util.Locale;

import me.clip.placeholderapi.PlaceholderAPIPlugin;
import org.bukkit.OfflinePlayer;

/** Stand-in for PlaceholderAPI's PlaceholderExpansion. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    /** The value of %identifier_params% for that player, or null when unknown. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** False without PlaceholderAPI, or when the identifier is taken. */
    public boolean register() {
        PlaceholderAPIPlugin plugin = PlaceholderAPIPlugin.getInstance();
        return plugin != null && plugin.expansions().putIfAbsent(getIdentifier().toLowerCase(Locale.ROOT), this) == null;
    }

    public boolean unregister() {
        PlaceholderAPIPlugin plugin = PlaceholderAPIPlugin.getInstance();
        return plugin != null && plugin.expansions().remove(getIdentifier().toLowerCase(Locale.ROOT), this);
    }
}
