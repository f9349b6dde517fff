/*
 * Owns the announcements loaded through ConfigManager and broadcasts them from a task that Bukkit
 * runs every tick. load replaces the map, start gives each scheduled announcement its first due
 * time and starts the task, and reload runs stop, load and start in that order. Each tick picks
 * the due announcements, holds them in waitingSince while the minimum gap is open, and broadcast
 * filters the online players before deliver sends the chat lines, the title and the sound.
 * setEnabled, the counts and validationIssues serve commands and placeholders from the same map.
 */
package dev.solvozo.announcecraft.service;

import dev.solvozo.announcecraft.AnnounceCraftPlugin;
import dev.solvozo.announcecraft.compat.ChatBridge;
import dev.solvozo.announcecraft.compat.SoundBridge;
import dev.solvozo.announcecraft.config.CommentPreservingYamlEditor;
import dev.solvozo.announcecraft.config.ConfigManager;
import dev.solvozo.announcecraft.model.Announcement;
import dev.solvozo.announcecraft.model.TitleSpec;
import dev.solvozo.announcecraft.util.LegacyFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Holds the loaded announcements and broadcasts them on one repeating task. Each valid, enabled
 * announcement is due initial-delay after start() and then every interval; the minimum gap keeps
 * any two broadcasts apart.
 */
public final class AnnouncementManager {
    private final AnnounceCraftPlugin plugin;
    private final ConfigManager config;
    private final PlayerPreferenceService preferences;
    private final JoinTracker joinTracker;
    private final PlaceholderService placeholders;
    private final ChatBridge chatBridge;
    private final SoundBridge soundBridge;
    private final CommentPreservingYamlEditor editor = new CommentPreservingYamlEditor();
    /**
     * A LinkedHashMap keeps file order, which all() and validationIssues follow; among
     * announcements due at the same time, tick's stable sort also keeps this order.
     */
    private Map<String, Announcement> announcements = new LinkedHashMap<>();
    /** When each announcement held back by the gap first came due. */
    private final Map<Announcement, Long> waitingSince = new HashMap<>();
    private BukkitTask task;
    /**
     * Starts at 0, so the first broadcast is never held back by the gap; stop and start do not
     * reset it, so the gap also holds across a reload.
     */
    private long lastBroadcastAt;

    public AnnouncementManager(AnnounceCraftPlugin plugin, ConfigManager config, PlayerPreferenceService preferences, JoinTracker joinTracker,
                               PlaceholderService placeholders, ChatBridge chatBridge, SoundBridge soundBridge) {
        this.plugin = plugin;
        this.config = config;
        this.preferences = preferences;
        this.joinTracker = joinTracker;
        this.placeholders = placeholders;
        this.chatBridge = chatBridge;
        this.soundBridge = soundBridge;
    }

    /**
     * Invalid announcements are kept for the GUI and validate, and never scheduled.
     */
    public void load() {
        announcements = config.loadAnnouncements();
    }

    public void start() {
        // Cancelling any earlier task first means a second call to start never leaves two timers
        // running.
        stop();
        // Deferral order from before a restart is not carried over.
        waitingSince.clear();
        long now = System.currentTimeMillis();
        for (Announcement announcement : announcements.values()) {
            // -1 marks an announcement that is not scheduled. Example: with an initial-delay of
            // 10m it is first due at now + 600000.
            announcement.setNextBroadcastAt(scheduled(announcement) ? now + announcement.initialDelayMillis() : -1L);
        }
        // Checked every tick, so durations below a second keep their precision.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    public void reload() {
        // The task is stopped before load swaps the map and restarted after, so no tick runs
        // against the old schedule once the new one is loaded.
        stop();
        load();
        start();
    }

    /**
     * Due announcements go in the order they first came due. One that falls inside the gap after
     * the last broadcast is moved to the gap's end and keeps its place in that order; one skipped
     * for too few players comes due an interval later.
     */
    private void tick() {
        long now = System.currentTimeMillis();
        // The sort key is the time an announcement first came due. Example: A is due at 1000 and B
        // at 1200, with the gap open until 2000. Both move to 2000 and are recorded as 1000 and
        // 1200. At 2000, A sorts first and is sent, and B meets the new gap.
        List<Announcement> due = announcements.values().stream()
            .filter(announcement -> scheduled(announcement) && announcement.nextBroadcastAt() <= now)
            .sorted(Comparator.comparingLong(announcement -> waitingSince.getOrDefault(announcement, announcement.nextBroadcastAt())))
            .toList();
        if (due.isEmpty()) {
            return;
        }
        // Example: the last broadcast was at 5000 and the gap is 1000 ms, so nothing due before
        // 6000 is sent.
        long gapEnd = lastBroadcastAt + config.minimumGapMillis();
        for (Announcement announcement : due) {
            if (now < gapEnd) {
                // putIfAbsent keeps the first due time across repeated deferrals, so an
                // announcement held back again does not lose its place.
                waitingSince.putIfAbsent(announcement, announcement.nextBroadcastAt());
                announcement.setNextBroadcastAt(gapEnd);
                continue;
            }
            waitingSince.remove(announcement);
            // The next due time is set before the player-count check, so a skipped announcement
            // waits a full interval. It counts from now and not from the missed due time, so
            // delays never cause catch-up broadcasts.
            announcement.setNextBroadcastAt(now + announcement.intervalMillis());
            if (Bukkit.getOnlinePlayers().size() < announcement.conditions().minimumPlayers()) {
                // A skip leaves lastBroadcastAt alone, so the next due announcement in this same
                // tick can still go.
                continue;
            }
            broadcast(announcement);
            lastBroadcastAt = now;
            // The rest of this pass now meets the new gap, so with a gap above zero at most one
            // announcement goes per tick. With a gap of 0, gapEnd equals now and every due
            // announcement goes.
            gapEnd = now + config.minimumGapMillis();
        }
    }

    private void broadcast(Announcement announcement) {
        long joinDelay = config.joinDelayMillis();
        for (Player player : Bukkit.getOnlinePlayers()) {
            // All four checks must pass: the announcement's own conditions, the join delay, the
            // player's off switch, and the receive permission when config requires it.
            if (announcement.conditions().allows(player)
                    && joinTracker.isPastJoinDelay(player, joinDelay)
                    && !preferences.isDisabled(player)
                    && (!config.requireReceivePermission() || player.hasPermission("announcecraft.receive"))) {
                deliver(player, announcement);
            }
        }
    }

    /**
     * Sends one announcement to one player now, without conditions; the schedule is unchanged.
     */
    public void test(Player player, Announcement announcement) {
        // Bypasses conditions, minimum players, join delay, the player's switch and the receive
        // permission.
        deliver(player, announcement);
    }

    private void deliver(Player player, Announcement announcement) {
        for (String line : announcement.messageLines()) {
            // Placeholders are filled separately for each player and each line.
            chatBridge.send(player, placeholders.apply(player, line));
        }
        TitleSpec title = announcement.title();
        if (title.enabled()) {
            // The title text is converted to legacy § codes, unlike the chat lines, which go
            // through ChatBridge.
            player.sendTitle(LegacyFormatter.toLegacy(placeholders.apply(player, title.text())),
                LegacyFormatter.toLegacy(placeholders.apply(player, title.subtitle())),
                title.fadeIn(), title.stay(), title.fadeOut());
        }
        if (config.soundsEnabled()) {
            soundBridge.play(player, announcement.sound());
        }
    }

    private boolean scheduled(Announcement announcement) {
        return announcement.valid() && announcement.enabled();
    }

    public List<Announcement> all() {
        // A copy, so callers cannot change the loaded map through the list.
        return new ArrayList<>(announcements.values());
    }

    public Announcement get(String id) {
        return announcements.get(id);
    }

    public int totalCount() {
        return announcements.size();
    }

    public int enabledCount() {
        // Every announcement falls in exactly one of enabledCount, disabledCount and invalidCount,
        // so the three always add up to totalCount.
        return (int) announcements.values().stream().filter(this::scheduled).count();
    }

    public int disabledCount() {
        return (int) announcements.values().stream().filter(announcement -> announcement.valid() && !announcement.enabled()).count();
    }

    public int invalidCount() {
        return (int) announcements.values().stream().filter(announcement -> !announcement.valid()).count();
    }

    /**
     * Writes the flag to announcements.yml first; the model and its schedule change only when that
     * succeeds. Switched on, it is due one interval from now.
     */
    public ToggleResult setEnabled(String id, boolean enabled) {
        Announcement announcement = announcements.get(id);
        if (announcement == null) {
            return ToggleResult.NOT_FOUND;
        }
        // Refused before anything is written, so an invalid announcement's file entry is never
        // changed.
        if (!announcement.valid()) {
            return ToggleResult.INVALID;
        }
        try {
            if (!editor.setAnnouncementEnabled(config.announcementsFile().toPath(), id, enabled)) {
                // A false from the editor fails without a log line; only an IOException is logged.
                return ToggleResult.SAVE_FAILED;
            }
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save announcements.yml: " + e.getMessage());
            return ToggleResult.SAVE_FAILED;
        }
        announcement.setEnabled(enabled);
        // Switching on uses the interval, not initial-delay; switching off sets -1, which also
        // clears the value that the next_ placeholder reads.
        announcement.setNextBroadcastAt(enabled ? System.currentTimeMillis() + announcement.intervalMillis() : -1L);
        return ToggleResult.CHANGED;
    }

    public List<ValidationIssue> validationIssues() {
        List<ValidationIssue> issues = new ArrayList<>();
        for (String error : config.globalValidationErrors()) {
            issues.add(new ValidationIssue("config.yml", error));
        }
        // Each of the three files is checked against the same CONFIG_VERSION. Example:
        // messages.yml at version 2 adds "config-version is 2, expected 1".
        checkVersion(issues, "config.yml", config.configVersion());
        checkVersion(issues, "announcements.yml", config.announcementsConfigVersion());
        checkVersion(issues, "messages.yml", config.messagesConfigVersion());
        for (Announcement announcement : announcements.values()) {
            for (String error : announcement.errors()) {
                issues.add(new ValidationIssue(announcement.id(), error));
            }
        }
        return issues;
    }

    private void checkVersion(List<ValidationIssue> issues, String source, int version) {
        if (version != ConfigManager.CONFIG_VERSION) {
            issues.add(new ValidationIssue(source, "config-version is " + version + ", expected " + ConfigManager.CONFIG_VERSION));
        }
    }

    public record ValidationIssue(String source, String message) {
    }

    public enum ToggleResult {
        CHANGED,
        SAVE_FAILED,
        INVALID,
        NOT_FOUND
    }
}
