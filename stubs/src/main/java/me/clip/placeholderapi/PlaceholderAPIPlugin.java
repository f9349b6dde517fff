package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the PlaceholderAPI plug-in: it holds the registered expansions by identifier. The
 * stand-in server installs it when started with --placeholderapi.
 */
public final class PlaceholderAPIPlugin extends JavaPlugin {
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    /** The loaded plug-in, or null when the server runs without it. */
    public static PlaceholderAPIPlugin getInstance() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin plugin ? plugin : null;
    }

    public Map<String, PlaceholderExpansion> expansions() {
        return expansions;
    }
}
