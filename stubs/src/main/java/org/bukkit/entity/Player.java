package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/** Stand-in for Bukkit's Player. */
public interface Player extends HumanEntity, CommandSender, OfflinePlayer {
    World getWorld();
    Location getLocation();
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    void playSound(Location location, String sound, float volume, float pitch);
}
