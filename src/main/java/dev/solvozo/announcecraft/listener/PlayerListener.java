/*
 * Records each joining player in the JoinTracker and removes them on quit, and shortly after a
 * join asks the plugin to show its admin startup message.
 */
package dev.solvozo.announcecraft.listener;

import dev.solvozo.announcecraft.AnnounceCraftPlugin;
import dev.solvozo.announcecraft.service.JoinTracker;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PlayerListener implements Listener {
    private final AnnounceCraftPlugin plugin;
    private final JoinTracker joinTracker;

    public PlayerListener(AnnounceCraftPlugin plugin, JoinTracker joinTracker) {
        this.plugin = plugin;
        this.joinTracker = joinTracker;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        joinTracker.markJoined(player);
        // The delay is 20 ticks, one second at the normal tick rate; the online check skips
        // players who left before the task ran.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) {
                plugin.showAdminStartupMessage(player);
            }
        }, 20L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        joinTracker.remove(event.getPlayer());
    }
}
