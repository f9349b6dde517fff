package dev.solvozo.announcecraft.service;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Remembers when each online player joined, so announcements wait for settings.player-join-delay.
 */
public final class JoinTracker {
    private final Map<UUID, Long> joinedAt = new ConcurrentHashMap<>();

    public void markJoined(Player player) {
        markCurrent(player, System.currentTimeMillis());
    }

    public void markCurrent(Player player, long joinedAtMillis) {
        if (player != null) {
            joinedAt.put(player.getUniqueId(), joinedAtMillis);
        }
    }

    public void remove(Player player) {
        if (player != null) {
            joinedAt.remove(player.getUniqueId());
        }
    }

    /**
     * True once delayMillis have passed since the join. A player with no recorded join counts as
     * past the delay.
     */
    public boolean isPastJoinDelay(Player player, long delayMillis) {
        Long joined = joinedAt.get(player.getUniqueId());
        return joined == null || System.currentTimeMillis() - joined >= delayMillis;
    }
}
