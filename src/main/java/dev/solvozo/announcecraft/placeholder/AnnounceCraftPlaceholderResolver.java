/*
 * Maps the text after announcecraft_ to a live value read from the AnnouncementManager and the
 * player preferences. The manager is injected after construction through setManager, and until
 * then every lookup gives null. AnnounceCraftExpansion and PlaceholderService.apply both call
 * resolve, and a null result makes each of them keep the original token.
 */
package dev.solvozo.announcecraft.placeholder;

import dev.solvozo.announcecraft.AnnounceCraftPlugin;
import dev.solvozo.announcecraft.model.Announcement;
import dev.solvozo.announcecraft.service.AnnouncementManager;
import dev.solvozo.announcecraft.service.PlayerPreferenceService;
import dev.solvozo.announcecraft.util.TimeFormatter;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Answers the params of %announcecraft_PARAMS%: status, total, enabled, disabled, invalid and
 * next_ID. Unknown params give null.
 */
public final class AnnounceCraftPlaceholderResolver {
    private static final String NEXT_PREFIX = "next_";

    private final PlayerPreferenceService preferences;
    /**
     * Not final because it is set after construction; while it is null, resolve answers null for
     * every param.
     */
    private AnnouncementManager manager;

    public AnnounceCraftPlaceholderResolver(AnnounceCraftPlugin plugin, PlayerPreferenceService preferences) {
        this.preferences = preferences;
    }

    public void setManager(AnnouncementManager manager) {
        this.manager = manager;
    }

    public String resolve(OfflinePlayer player, String params) {
        if (params == null || manager == null) {
            return null;
        }
        // Checked before the fixed words, so "next_tip" looks up the announcement with the id
        // "tip", matched exactly as a map key.
        if (params.startsWith(NEXT_PREFIX)) {
            Announcement announcement = manager.get(params.substring(NEXT_PREFIX.length()));
            // Remaining milliseconds until the next broadcast; an announcement left unscheduled
            // holds -1, so the difference is negative, and TimeFormatter.compact decides how that
            // reads.
            return announcement == null ? null : TimeFormatter.compact(announcement.nextBroadcastAt() - System.currentTimeMillis());
        }
        return switch (params) {
            // Status needs a player; with none there is nothing to look up, so null.
            case "status" -> player == null ? null : receives(player) ? "Enabled" : "Disabled";
            case "total" -> Integer.toString(manager.totalCount());
            case "enabled" -> Integer.toString(manager.enabledCount());
            case "disabled" -> Integer.toString(manager.disabledCount());
            case "invalid" -> Integer.toString(manager.invalidCount());
            default -> null;
        };
    }

    /**
     * An online player's switch counts only with the toggle permission; an offline player's is
     * read from what is stored.
     */
    private boolean receives(OfflinePlayer player) {
        return player instanceof Player online ? !preferences.isDisabled(online) : !preferences.hasStoredDisable(player.getUniqueId());
    }
}
