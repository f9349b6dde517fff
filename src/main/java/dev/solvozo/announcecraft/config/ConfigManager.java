/*
 * Loads the plugin's config, messages and announcements YAML files, exposes settings with
 * fallbacks, and turns each announcement section into an Announcement that carries its own
 * validation errors. initializeFiles must run first: it creates the data folder, copies bundled
 * defaults that are missing, sets the file fields and calls reload; until then the file fields are
 * null. reload parses all three files before replacing any held configuration, so a parse error
 * leaves the previous set in use. The getters read the held configurations on every call, so they
 * reflect the last successful reload.
 */
package dev.solvozo.announcecraft.config;

import dev.solvozo.announcecraft.compat.SoundBridge;
import dev.solvozo.announcecraft.model.Announcement;
import dev.solvozo.announcecraft.model.AnnouncementConditions;
import dev.solvozo.announcecraft.model.SoundMode;
import dev.solvozo.announcecraft.model.SoundSpec;
import dev.solvozo.announcecraft.model.TitleSpec;
import dev.solvozo.announcecraft.model.WorldMode;
import dev.solvozo.announcecraft.util.DurationParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigManager {
    public static final int CONFIG_VERSION = 1;
    /**
     * An ID that fails this pattern is still loaded, but its announcement is marked invalid.
     */
    private static final Pattern ANNOUNCEMENT_ID = Pattern.compile("[A-Za-z0-9_-]+");

    private final JavaPlugin plugin;
    private final SoundBridge soundBridge;
    private File configFile;
    private File messagesFile;
    private File announcementsFile;
    /**
     * These three are replaced together by reload and never individually.
     */
    private YamlConfiguration config;
    private YamlConfiguration messages;
    private YamlConfiguration announcements;

    public ConfigManager(JavaPlugin plugin, SoundBridge soundBridge) {
        this.plugin = plugin;
        this.soundBridge = soundBridge;
    }

    public void initializeFiles() {
        // The exists check comes first because mkdirs returns false for a folder that is already
        // there, which must not count as a failure.
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            throw new IllegalStateException("Could not create plugin data folder: " + plugin.getDataFolder());
        }
        saveIfMissing("config.yml");
        saveIfMissing("messages.yml");
        saveIfMissing("announcements.yml");
        // README.md is copied for users to read but is never loaded.
        saveIfMissing("README.md");
        configFile = new File(plugin.getDataFolder(), "config.yml");
        messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        announcementsFile = new File(plugin.getDataFolder(), "announcements.yml");
        reload();
    }

    private void saveIfMissing(String resourceName) {
        File target = new File(plugin.getDataFolder(), resourceName);
        // Passing false and checking existence first means a file the user has edited is never
        // overwritten by the bundled copy.
        if (!target.exists()) plugin.saveResource(resourceName, false);
    }

    public void reload() {
        // All three files are parsed into locals before any field changes; if one throws, the
        // fields keep the previous configurations.
        YamlConfiguration newConfig = loadStrict(configFile);
        YamlConfiguration newMessages = loadStrict(messagesFile);
        YamlConfiguration newAnnouncements = loadStrict(announcementsFile);
        this.config = newConfig;
        this.messages = newMessages;
        this.announcements = newAnnouncements;
    }

    private YamlConfiguration loadStrict(File file) {
        YamlConfiguration yaml = new YamlConfiguration();
        // I/O and YAML syntax errors both become an IllegalStateException naming the file, with
        // the original exception kept as the cause.
        try { yaml.load(file); return yaml; }
        catch (IOException | InvalidConfigurationException e) { throw new IllegalStateException("Could not load " + file.getName() + ": " + e.getMessage(), e); }
    }

    public YamlConfiguration config() { return config; }
    public YamlConfiguration messages() { return messages; }
    public YamlConfiguration announcements() { return announcements; }
    public File configFile() { return configFile; }
    public File messagesFile() { return messagesFile; }
    public File announcementsFile() { return announcementsFile; }

    public long minimumGapMillis() {
        // A missing key reads as "30s"; a negative result is clamped to 0 and unparsable text logs
        // a warning and falls back to 30000 ms.
        return safeDuration(config.getString("settings.minimum-gap-between-announcements", "30s"), 30000);
    }

    public long joinDelayMillis() {
        return safeDuration(config.getString("settings.player-join-delay", "30s"), 30000);
    }

    public boolean externalPlaceholderParsingEnabled() { return config.getBoolean("settings.placeholderapi.enabled", true); }
    public boolean consoleStartupMessageEnabled() { return config.getBoolean("settings.startup-message.console", true); }
    public boolean adminStartupMessageEnabled() { return config.getBoolean("settings.startup-message.admins", true); }
    public boolean vipToggleEnabled() { return config.getBoolean("settings.vip-toggle.enabled", true); }
    public boolean savePreferenceEnabled() { return config.getBoolean("settings.vip-toggle.save-preference", true); }
    public boolean soundsEnabled() { return config.getBoolean("settings.sounds.enabled", true); }
    public boolean requireReceivePermission() { return config.getBoolean("settings.require-receive-permission", false); }
    public boolean debug() { return config.getBoolean("settings.debug", false); }
    public String guiString(String key, String fallback) { return config.getString("gui." + key, fallback); }
    public String message(String key, String fallback) { return messages.getString(key, fallback); }
    public List<String> messageList(String key) { List<String> value = messages.getStringList(key); return value == null ? List.of() : value; }
    /**
     * A missing config-version key reads as 0 in each of the three version getters.
     */
    public int configVersion() { return config.getInt("config-version", 0); }
    public int announcementsConfigVersion() { return announcements.getInt("config-version", 0); }
    public int messagesConfigVersion() { return messages.getInt("config-version", 0); }

    /**
     * The getters clamp or fall back silently. This reports the same durations so bad values can
     * be flagged. A missing key is read as the getters' default, 30s.
     */
    public List<String> globalValidationErrors() {
        List<String> errors = new ArrayList<>();
        validateNonNegativeDuration("settings.minimum-gap-between-announcements", "minimum-gap-between-announcements", errors);
        validateNonNegativeDuration("settings.player-join-delay", "player-join-delay", errors);
        return errors;
    }

    /**
     * Only reports problems; unlike safeDuration it neither clamps nor logs, and any
     * RuntimeException from the parser counts as an invalid duration.
     */
    private void validateNonNegativeDuration(String path, String label, List<String> errors) {
        String text = config.getString(path, "30s");
        try {
            if (DurationParser.parseMillis(text) < 0) errors.add(label + " cannot be negative");
        } catch (RuntimeException e) {
            errors.add(label + " has an invalid duration: " + text);
        }
    }

    public Map<String, Announcement> loadAnnouncements() {
        Map<String, Announcement> result = new LinkedHashMap<>();
        // A file without an announcements section yields an empty map rather than an error.
        ConfigurationSection root = announcements.getConfigurationSection("announcements");
        if (root == null) return result;
        // Only direct children are IDs, and the LinkedHashMap keeps their file order; an ID whose
        // value is not a section is skipped without an error.
        for (String id : root.getKeys(false)) {
            ConfigurationSection section = root.getConfigurationSection(id);
            if (section != null) result.put(id, parseAnnouncement(id, section));
        }
        return result;
    }

    /**
     * Collects every problem instead of stopping at the first, and always returns an Announcement;
     * bad values are replaced by 0 or clamped, and the result is marked invalid when any error was
     * recorded.
     */
    private Announcement parseAnnouncement(String id, ConfigurationSection section) {
        List<String> errors = new ArrayList<>();
        if (id == null || !ANNOUNCEMENT_ID.matcher(id).matches()) {
            errors.add("announcement ID may only contain letters, numbers, underscores and hyphens");
        }
        String name = section.getString("name", id);
        boolean enabled = section.getBoolean("enabled", true);
        // A missing interval is parsed as the empty string; if that parse fails, 0 comes back, so
        // the check below adds a second error.
        long interval = parseRequiredDuration(section.getString("interval", ""), "interval", errors);
        long initialDelay = parseNonNegativeDuration(section.getString("initial-delay", "0s"), "initial-delay", errors);
        if (interval <= 0) errors.add("interval must be greater than 0 seconds");

        ConfigurationSection soundSection = section.getConfigurationSection("sound");
        // Sound is on only when the section exists and sets enabled to true; an absent flag means
        // off, and then no sound field is validated.
        boolean soundEnabled = soundSection != null && soundSection.getBoolean("enabled", false);
        SoundMode soundMode = SoundMode.SINGLE;
        String soundType = soundSection == null ? "" : soundSection.getString("type", "");
        List<String> sounds = soundSection == null ? List.of() : soundSection.getStringList("sounds");
        float volume = soundSection == null ? 1.0f : (float) soundSection.getDouble("volume", 1.0D);
        float pitch = soundSection == null ? 1.0f : (float) soundSection.getDouble("pitch", 1.0D);
        if (soundSection != null) {
            String modeRaw = soundSection.getString("mode", "SINGLE");
            // Mode is case-insensitive. An unknown value leaves SINGLE and records an error when
            // sound is enabled.
            try { soundMode = SoundMode.valueOf(modeRaw.toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException e) { if (soundEnabled) errors.add("sound.mode must be SINGLE or RANDOM"); }
        }
        // Volume and pitch are only reported when negative, not clamped as the title times are.
        if (soundEnabled) {
            if (volume < 0) errors.add("sound.volume cannot be negative");
            if (pitch < 0) errors.add("sound.pitch cannot be negative");
            // SINGLE needs a non-blank type that the sound bridge accepts; RANDOM needs a
            // non-empty list.
            if (soundMode == SoundMode.SINGLE) {
                if (soundType == null || soundType.isBlank()) errors.add("sound.type cannot be empty when sound is enabled");
                else if (!soundBridge.isValid(soundType)) errors.add("invalid sound: " + soundType);
            } else {
                if (sounds == null || sounds.isEmpty()) errors.add("sound.sounds cannot be empty in RANDOM mode");
                else for (String raw : sounds) if (!soundBridge.isValid(raw)) errors.add("invalid random sound: " + raw);
            }
        }
        SoundSpec soundSpec = new SoundSpec(soundEnabled, soundMode, soundType, sounds, volume, pitch);

        ConfigurationSection titleSection = section.getConfigurationSection("title");
        int fadeIn = titleSection == null ? 10 : titleSection.getInt("fade-in", 10);
        int stay = titleSection == null ? 50 : titleSection.getInt("stay", 50);
        int fadeOut = titleSection == null ? 10 : titleSection.getInt("fade-out", 10);
        // Negative times are reported and then clamped to 0 when the TitleSpec is built, so the
        // spec never holds a negative value.
        if (fadeIn < 0) errors.add("title.fade-in cannot be negative");
        if (stay < 0) errors.add("title.stay cannot be negative");
        if (fadeOut < 0) errors.add("title.fade-out cannot be negative");
        TitleSpec titleSpec = new TitleSpec(
                titleSection != null && titleSection.getBoolean("enabled", false),
                titleSection == null ? "" : titleSection.getString("text", ""),
                titleSection == null ? "" : titleSection.getString("subtitle", ""),
                Math.max(0, fadeIn), Math.max(0, stay), Math.max(0, fadeOut));

        ConfigurationSection conditionsSection = section.getConfigurationSection("conditions");
        int minimumPlayers = conditionsSection == null ? 0 : conditionsSection.getInt("minimum-players", 0);
        if (minimumPlayers < 0) errors.add("conditions.minimum-players cannot be negative");
        // A negative count is reported above and stored as 0.
        minimumPlayers = Math.max(0, minimumPlayers);
        ConfigurationSection worldSection = conditionsSection == null ? null : conditionsSection.getConfigurationSection("worlds");
        WorldMode worldMode = WorldMode.ALL;
        List<String> worldList = worldSection == null ? List.of() : worldSection.getStringList("list");
        if (worldSection != null) {
            String modeRaw = worldSection.getString("mode", "ALL");
            // Unlike the sound mode, an unknown world mode is always an error; the mode stays ALL,
            // so the list check below adds nothing more.
            try { worldMode = WorldMode.valueOf(modeRaw.toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException e) { errors.add("conditions.worlds.mode must be ALL, WHITELIST or BLACKLIST"); }
            // WHITELIST and BLACKLIST need at least one world, since an empty list gives no world
            // to match or exclude.
            if (worldMode != WorldMode.ALL && (worldList == null || worldList.isEmpty())) {
                errors.add("conditions.worlds.list cannot be empty when using " + worldMode);
            }
        }
        AnnouncementConditions conditions = new AnnouncementConditions(minimumPlayers, worldMode, worldList);

        List<String> message = section.getStringList("message");
        // An announcement with no message lines is kept but marked invalid.
        if (message == null || message.isEmpty()) errors.add("message must contain at least one line");
        boolean valid = errors.isEmpty();
        return new Announcement(id, name, enabled, valid, errors, interval, initialDelay, message, soundSpec, titleSpec, conditions);
    }

    /**
     * A failed parse records an error and returns 0 instead of throwing, so parsing of the rest of
     * the section continues.
     */
    private long parseRequiredDuration(String text, String label, List<String> errors) {
        try {
            return DurationParser.parseMillis(text);
        } catch (RuntimeException e) {
            errors.add(label + " has an invalid duration: " + text);
            return 0L;
        }
    }

    private long parseNonNegativeDuration(String text, String label, List<String> errors) {
        long value = parseRequiredDuration(text, label, errors);
        // A negative result is reported and replaced with 0; a parse failure has already added its
        // own error and returned 0, so it gets no second error here.
        if (value < 0) { errors.add(label + " cannot be negative"); return 0L; }
        return value;
    }

    private long safeDuration(String text, long fallback) {
        try {
            // Negative values are clamped to 0 without a warning; only text that fails to parse is
            // logged and replaced by the fallback.
            return Math.max(0L, DurationParser.parseMillis(text));
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Invalid duration '" + text + "' in config.yml. Using " + fallback + "ms.");
            return fallback;
        }
    }
}
