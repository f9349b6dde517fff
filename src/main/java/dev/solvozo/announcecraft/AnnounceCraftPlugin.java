/*
 * Boots and tears down the announcement plugin. On enable it rejects servers older than the
 * minimum version, then builds the services in dependency order, registers listeners and the
 * command, starts the announcement schedule and prints a console banner. Any runtime failure
 * during setup disables the plugin. The service fields are shared with other components through
 * the accessors at the end. onDisable and reload reuse the same fields, so they must cope with a
 * setup that stopped partway.
 */
package dev.solvozo.announcecraft;

import dev.solvozo.announcecraft.command.AnnounceCommand;
import dev.solvozo.announcecraft.compat.ChatBridge;
import dev.solvozo.announcecraft.compat.SoundBridge;
import dev.solvozo.announcecraft.config.ConfigManager;
import dev.solvozo.announcecraft.gui.AnnouncementGui;
import dev.solvozo.announcecraft.listener.PlayerListener;
import dev.solvozo.announcecraft.placeholder.AnnounceCraftPlaceholderResolver;
import dev.solvozo.announcecraft.service.AnnouncementManager;
import dev.solvozo.announcecraft.service.JoinTracker;
import dev.solvozo.announcecraft.service.MessageService;
import dev.solvozo.announcecraft.service.PlaceholderService;
import dev.solvozo.announcecraft.service.PlayerPreferenceService;
import dev.solvozo.announcecraft.util.VersionUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class AnnounceCraftPlugin extends JavaPlugin {
    public static final String AUTHOR_URL = "https://lumenworks.example/projects";
    /**
     * Lowest accepted version; a server below it disables the plugin before any service is
     * created.
     */
    private static final int[] MIN_SUPPORTED = new int[]{1, 21, 11};
    /**
     * Upper bound is advisory only: newer servers get a warning but loading continues.
     */
    private static final int[] MAX_OFFICIALLY_TARGETED = new int[]{26, 2};

    private ConfigManager configManager;
    private PlayerPreferenceService preferences;
    private JoinTracker joinTracker;
    private PlaceholderService placeholderService;
    private AnnouncementManager announcementManager;
    private ChatBridge chatBridge;
    private MessageService messageService;
    private AnnouncementGui announcementGui;
    /**
     * UUIDs of admins who already saw the in-game startup message in this enable cycle, so
     * repeated calls for the same player send nothing.
     */
    private final Set<UUID> startupMessageShown = new HashSet<>();

    @Override
    public void onEnable() {
        int[] version = VersionUtil.serverVersion();
        // A negative comparison result means the server is older than MIN_SUPPORTED, so setup
        // stops here and nothing is registered.
        if (VersionUtil.compare(version, MIN_SUPPORTED) < 0) {
            getLogger().severe("AnnounceCraft requires Minecraft 1.21.11 or newer.");
            getLogger().severe("Detected server version: " + VersionUtil.display(version));
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        if (VersionUtil.compare(version, MAX_OFFICIALLY_TARGETED) > 0) {
            getLogger().warning("This server is newer than AnnounceCraft's officially targeted 26.2 range.");
            getLogger().warning("AnnounceCraft will continue loading using Bukkit's public API compatibility.");
        }
        // Every setup step runs inside this try, so a RuntimeException from any service disables
        // the plugin instead of leaving it half-registered.
        try {
            SoundBridge soundBridge = new SoundBridge();
            // One SoundBridge instance is handed to both ConfigManager and AnnouncementManager.
            configManager = new ConfigManager(this, soundBridge);
            configManager.initializeFiles();
            preferences = new PlayerPreferenceService(this, configManager);
            preferences.initialize();
            joinTracker = new JoinTracker();
            // Players already online are treated as past the join delay
            long joinedBeforeServerStart = System.currentTimeMillis() - configManager.joinDelayMillis();
            // With a delay of 30000 ms, each player online now is stamped 30 seconds in the past,
            // so their delay has already elapsed.
            for (Player online : Bukkit.getOnlinePlayers()) {
                joinTracker.markCurrent(online, joinedBeforeServerStart);
            }
            chatBridge = new ChatBridge(this);
            messageService = new MessageService(configManager, chatBridge);
            // The resolver and the manager need each other, so the resolver is built first and
            // receives the manager through setManager before load runs.
            AnnounceCraftPlaceholderResolver resolver = new AnnounceCraftPlaceholderResolver(this, preferences);
            placeholderService = new PlaceholderService(this, configManager, resolver);
            announcementManager = new AnnouncementManager(this, configManager, preferences, joinTracker, placeholderService, chatBridge, soundBridge);
            resolver.setManager(announcementManager);
            announcementManager.load();
            placeholderService.initialize();
            announcementGui = new AnnouncementGui(this, configManager, announcementManager, messageService);
            getServer().getPluginManager().registerEvents(announcementGui, this);
            getServer().getPluginManager().registerEvents(new PlayerListener(this, joinTracker), this);
            AnnounceCommand commandHandler = new AnnounceCommand(this, announcementManager, announcementGui, preferences, messageService);
            // Bukkit returns null for a command not declared in the plugin descriptor; throwing
            // sends control to the catch below, which disables the plugin.
            PluginCommand command = getCommand("announcements");
            if (command == null) {
                throw new IllegalStateException("Command 'announcements' is missing from plugin.yml");
            }
            command.setExecutor(commandHandler);
            command.setTabCompleter(commandHandler);
            // The schedule starts only after the command and listeners are wired.
            announcementManager.start();
            printStartupBanner();
            // Only players already online at enable time are scheduled here. Each task runs 20
            // ticks later and captures its own player; showAdminStartupMessage rechecks that the
            // player is still online.
            for (Player online : Bukkit.getOnlinePlayers()) {
                Bukkit.getScheduler().runTaskLater(this, () -> showAdminStartupMessage(online), 20L);
            }
        } catch (RuntimeException exception) {
            getLogger().severe("AnnounceCraft could not start: " + exception.getMessage());
            exception.printStackTrace();
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // The null checks are needed because onEnable may have returned early or thrown before
        // these fields were assigned.
        if (announcementManager != null) {
            announcementManager.stop();
        }
        if (placeholderService != null) {
            placeholderService.shutdown();
        }
        if (preferences != null) {
            preferences.flush();
        }
        // Clearing the set lets admins see the startup message again after the next enable.
        startupMessageShown.clear();
    }

    /**
     * Reloads config, then preferences, then announcements, in that order. On a RuntimeException
     * it logs, prints the stack trace only when debug is on, and returns false. Steps that
     * finished before the failure stay applied.
     */
    public boolean reloadPluginState() {
        try {
            configManager.reload();
            preferences.reload();
            announcementManager.reload();
            return true;
        } catch (RuntimeException exception) {
            getLogger().severe("Could not reload AnnounceCraft: " + exception.getMessage());
            if (configManager != null && configManager.debug()) {
                exception.printStackTrace();
            }
            return false;
        }
    }

    /**
     * The set add is the last check, so a player is marked as shown only after every other
     * condition has passed. For example, a non-admin never occupies a slot.
     */
    public void showAdminStartupMessage(Player player) {
        if (player == null || !player.isOnline()
                || configManager == null
                || !configManager.adminStartupMessageEnabled()
                || !player.hasPermission("announcecraft.admin")
                || !startupMessageShown.add(player.getUniqueId())) {
            return;
        }
        chatBridge.send(player, "<gradient:#55FFFF:#5555FF><bold>AnnounceCraft</bold></gradient>");
        chatBridge.send(player, "<gray>Thank you for choosing a plugin by <aqua>Lumenworks</aqua>! <red>❤</red></gray>");
        chatBridge.send(player, "<green>✓</green> <white>AnnounceCraft is running successfully.</white>");
        chatBridge.send(player, "<click:open_url:'" + AUTHOR_URL + "'><hover:show_text:'<yellow>Open Lumenworks on CurseForge</yellow>'><gold><underlined>Click here to discover more Lumenworks projects.</underlined></gold></hover></click>");
    }

    /**
     * The status line has three cases: placeholder plugin absent (grey), present with the
     * expansion registered (green), or present but registration failed (yellow).
     */
    private void printStartupBanner() {
        if (!configManager.consoleStartupMessageEnabled()) {
            return;
        }
        String status;
        String statusColor;
        if (!placeholderService.isPlaceholderApiPresent()) {
            status = "PlaceholderAPI not installed (optional)";
            statusColor = "§7";
        } else if (placeholderService.isExpansionRegistered()) {
            status = "PlaceholderAPI hooked + AnnounceCraft expansion registered";
            statusColor = "§a";
        } else {
            status = "PlaceholderAPI detected, expansion registration failed";
            statusColor = "§e";
        }
        int[] version = VersionUtil.serverVersion();
        ConsoleCommandSender console = Bukkit.getConsoleSender();
        String line = "§8§m------------------------------------------------------------";
        console.sendMessage(line);
        console.sendMessage("§b§lAnnounceCraft §7v§f" + getDescription().getVersion() + " §8• §e§lby Lumenworks");
        console.sendMessage("§7Automatic server announcements, sounds and PlaceholderAPI support");
        console.sendMessage("");
        console.sendMessage("§a✓ §fMinecraft: §b" + VersionUtil.display(version) + " §8(§71.21.11 - 26.2 target range§8)");
        console.sendMessage("§a✓ §fLoaded announcements: §e" + announcementManager.totalCount());
        console.sendMessage("§a✓ §fEnabled announcements: §a" + announcementManager.enabledCount());
        if (announcementManager.invalidCount() == 0) {
            console.sendMessage("§a✓ §fInvalid announcements: §a0");
        } else {
            console.sendMessage("§c✗ §fInvalid announcements: §c" + announcementManager.invalidCount());
        }
        // Only the registered case gets a check mark; the other two cases get a bullet.
        console.sendMessage(statusColor + (placeholderService.isExpansionRegistered() ? "✓ " : "• ") + "§f" + status);
        console.sendMessage("");
        console.sendMessage("§6Thank you for choosing a plugin by §e§lLumenworks§6! §c❤");
        console.sendMessage("§b§n" + AUTHOR_URL);
        console.sendMessage("§8© 2026 Lumenworks. All Rights Reserved.");
        console.sendMessage(line);
    }

    /**
     * These accessors return null if onEnable failed before the field was set.
     */
    public ConfigManager config() { return configManager; }
    public AnnouncementManager announcements() { return announcementManager; }
    public PlaceholderService placeholders() { return placeholderService; }
}
