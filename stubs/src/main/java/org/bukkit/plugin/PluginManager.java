package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Stand-in for Bukkit's PluginManager. */
public interface PluginManager {
    Plugin getPlugin(String name);
    void disablePlugin(Plugin plugin);
    void registerEvents(Listener listener, Plugin plugin);
    void callEvent(Event event);
}
