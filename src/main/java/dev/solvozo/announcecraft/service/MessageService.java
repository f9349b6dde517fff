package dev.solvozo.announcecraft.service;

import dev.solvozo.announcecraft.compat.ChatBridge;
import dev.solvozo.announcecraft.config.ConfigManager;
import dev.solvozo.announcecraft.util.LegacyFormatter;
import dev.solvozo.announcecraft.util.TextUtil;

import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Sends messages.yml texts. Players get them through ChatBridge; the console and other senders
 * get legacy text.
 */
public final class MessageService {
    private final ConfigManager config;
    private final ChatBridge chatBridge;

    public MessageService(ConfigManager config, ChatBridge chatBridge) {
        this.config = config;
        this.chatBridge = chatBridge;
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    /**
     * A key missing from messages.yml is sent as the key itself, so the gap shows.
     */
    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        sendRaw(sender, TextUtil.replace(config.message(key, key), placeholders));
    }

    public void sendRaw(CommandSender sender, String text) {
        if (sender instanceof Player player) {
            chatBridge.send(player, text);
        } else {
            sender.sendMessage(LegacyFormatter.toLegacy(text));
        }
    }
}
