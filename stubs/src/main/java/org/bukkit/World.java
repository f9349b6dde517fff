package org.bukkit;

/** Stand-in for Bukkit's World: its name. */
public interface World {
    String getName();
}
