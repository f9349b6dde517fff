/*
 * Sends a message to a player as a rich tellraw component, and falls back to sending
 * LegacyFormatter.toLegacy text directly when the rich send returns false.
 */
package dev.solvozo.announcecraft.compat;

import dev.solvozo.announcecraft.util.LegacyFormatter;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class ChatBridge {

    private final BukkitRichSender richSender = new BukkitRichSender();

    public ChatBridge(JavaPlugin plugin) {
    }

    public void send(Player player, String message) {
        if (player == null) {
            return;
        }
        if (richSender.send(player, message)) {
            return;
        }
        player.sendMessage(LegacyFormatter.toLegacy(message));
    }

    public boolean hasNativeMiniMessage() {
        return false;
    }
}
