/*
 * Bukkit's static methods forward each call to whichever instance Bukkit.setServer last received.
 */
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in for the Bukkit server interface: only the members the plug-in and the stand-in call. */
public interface Server {
    String getBukkitVersion();
    Collection<? extends Player> getOnlinePlayers();
    BukkitScheduler getScheduler();
    PluginManager getPluginManager();
    ConsoleCommandSender getConsoleSender();
    boolean dispatchCommand(CommandSender sender, String commandLine);
    Inventory createInventory(InventoryHolder owner, int size, String title);
    PluginCommand getPluginCommand(String name);
}
