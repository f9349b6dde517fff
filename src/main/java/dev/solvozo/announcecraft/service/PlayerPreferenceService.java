/*
 * Keeps the set of player UUIDs that have turned announcements off and saves it to
 * data/players.yml in the plugin's data folder. initialize must run before the other methods: it
 * creates the folder and file, then reload fills the set from the file's disabled-players list.
 * setDisabled and flush rewrite the whole file from the set. When the config's save-preference
 * option is off, reload leaves the set empty and nothing is written after startup, so toggles last
 * only in memory. isDisabled also requires the toggle permission, while hasStoredDisable checks
 * only the set.
 */
package dev.solvozo.announcecraft.service;

import dev.solvozo.announcecraft.config.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlayerPreferenceService {

    private final JavaPlugin plugin;
    private final ConfigManager config;
    /**
     * A concurrent key set, so membership checks and edits need no outside locking.
     */
    private final Set<UUID> disabled = ConcurrentHashMap.newKeySet();
    /**
     * Stays null until initialize or the first writeFile sets it.
     */
    private File file;

    public PlayerPreferenceService(JavaPlugin plugin, ConfigManager config) {
        this.plugin = plugin;
        this.config = config;
    }

    public void initialize() {
        File directory = new File(plugin.getDataFolder(), "data");
        // A data folder that cannot be created stops startup here rather than failing later on
        // every save.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("Could not create AnnounceCraft data folder: " + directory);
        }
        file = new File(directory, "players.yml");
        if (!file.exists()) {
            try {
                // Writes the header and the current set, so reload always finds a readable file.
                writeFile();
            } catch (IOException e) {
                throw new IllegalStateException("Could not create players.yml", e);
            }
        }
        reload();
    }

    public void reload() {
        // Cleared first so that UUIDs removed from the file are dropped, and so that turning
        // persistence off leaves the set empty.
        disabled.clear();
        if (!config.savePreferenceEnabled()) return;
        if (file == null || !file.exists()) return;
        YamlConfiguration data = YamlConfiguration.loadConfiguration(file);
        for (String raw : data.getStringList("disabled-players")) {
            try {
                disabled.add(UUID.fromString(raw));
            } catch (IllegalArgumentException e) {
                // A bad entry is logged and skipped, so one malformed line does not discard the
                // rest of the list.
                plugin.getLogger().warning("Ignoring invalid UUID in data/players.yml: " + raw);
            }
        }
    }

    public boolean isDisabled(Player player) {
        // A stored entry is ignored while the player lacks the toggle permission, but it stays in
        // the set.
        return player != null && player.hasPermission("announcecraft.toggle") && disabled.contains(player.getUniqueId());
    }

    public boolean hasStoredDisable(UUID uuid) {
        return uuid != null && disabled.contains(uuid);
    }

    public boolean setDisabled(Player player, boolean value) {
        if (player == null) return false;
        // add and remove report whether the set changed, so setting the same value twice returns
        // false and skips the write.
        boolean changed = value ? disabled.add(player.getUniqueId()) : disabled.remove(player.getUniqueId());
        if (changed && config.savePreferenceEnabled()) {
            try {
                writeFile();
            } catch (IOException e) {
                // On a failed save the in-memory change is kept and the method still returns true.
                plugin.getLogger().severe("Could not save data/players.yml: " + e.getMessage());
            }
        }
        return changed;
    }

    public void flush() {
        if (!config.savePreferenceEnabled()) return;
        try {
            writeFile();
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save data/players.yml: " + e.getMessage());
        }
    }

    /**
     * Writes YAML text line by line and replaces the file through a temporary sibling.
     */
    private void writeFile() throws IOException {
        if (file == null) {
            File directory = new File(plugin.getDataFolder(), "data");
            // The mkdirs result is ignored here; if the folder is still missing, Files.write below
            // throws the IOException.
            if (!directory.exists()) directory.mkdirs();
            file = new File(directory, "players.yml");
        }
        List<UUID> ordered = new ArrayList<>(disabled);
        // Sorting by string form gives the same file content for the same set, whatever the set's
        // iteration order.
        ordered.sort(Comparator.comparing(UUID::toString));

        List<String> lines = new ArrayList<>();
        lines.add("# ============================================================");
        lines.add("# AnnounceCraft - Player Data");
        lines.add("# ============================================================");
        lines.add("#");
        lines.add("# This file is automatically managed by AnnounceCraft.");
        lines.add("# It stores players who used /announcements off.");
        lines.add("# Manual editing is not recommended.");
        lines.add("# ============================================================");
        lines.add("");
        lines.add("# UUIDs of players whose persistent announcement preference is disabled.");
        lines.add("disabled-players:");
        for (UUID uuid : ordered) lines.add("  - \"" + uuid + "\"");

        Path destination = file.toPath();
        // The full content goes to players.yml.tmp first, so a failed write leaves the old
        // players.yml untouched.
        Path temporary = destination.resolveSibling(file.getName() + ".tmp");
        Files.write(temporary, lines, StandardCharsets.UTF_8);
        try {
            Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicFailure) {
            // Fall back to a plain replace where atomic moves are not supported
            Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
