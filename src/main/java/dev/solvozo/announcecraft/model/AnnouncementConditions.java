/*
 * Holds an announcement's minimum player count and world filter, and decides per player whether
 * the world filter lets them through. Input is normalized on construction, so the filter works on
 * lowercase names and a non-null mode.
 */
package dev.solvozo.announcecraft.model;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.entity.Player;

public final class AnnouncementConditions {
    private final int minimumPlayers;
    private final WorldMode worldMode;
    private final Set<String> worlds;

    public AnnouncementConditions(int minimumPlayers, WorldMode worldMode, List<String> worlds) {
        // Negative counts become 0.
        this.minimumPlayers = Math.max(0, minimumPlayers);
        this.worldMode = worldMode == null ? WorldMode.ALL : worldMode;
        this.worlds = new HashSet<>();
        if (worlds != null) {
            for (String world : worlds) {
                if (world != null && !world.isBlank()) {
                    // Null and blank entries are dropped and names lowercased, so the match in
                    // allows ignores case.
                    this.worlds.add(world.toLowerCase(Locale.ROOT));
                }
            }
        }
    }

    public int minimumPlayers() {
        return minimumPlayers;
    }

    public WorldMode worldMode() {
        return worldMode;
    }

    public Set<String> worlds() {
        // Returns an unmodifiable copy, so callers cannot alter the stored set.
        return Set.copyOf(worlds);
    }

    public boolean allows(Player player) {
        // A player with no world is never allowed, even in ALL mode.
        if (player == null || player.getWorld() == null) {
            return false;
        }
        if (worldMode == WorldMode.ALL) {
            return true;
        }
        // Example: "World_Nether" is stored as "world_nether", so a player in "WORLD_nether" is
        // listed; WHITELIST allows them and BLACKLIST does not.
        boolean listed = worlds.contains(player.getWorld().getName().toLowerCase(Locale.ROOT));
        return worldMode == WorldMode.WHITELIST ? listed : !listed;
    }
}
