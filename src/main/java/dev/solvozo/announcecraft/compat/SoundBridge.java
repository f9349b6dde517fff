/*
 * Turns configured sound names into lower-case namespaced keys, checks them, and plays them at a
 * player's location. resolveKey accepts a namespace:path key as given, or looks up an enum-style
 * name reflectively as a field of org.bukkit.Sound and reads that constant's key. isValid asks the
 * runtime sound registry about minecraft keys only. play picks a sound, at random from the list in
 * RANDOM mode, and plays whatever key resolveKey yields. Each reflective step is guarded, so a
 * missing class, method or field counts as unresolved or unknown rather than an error.
 */
package dev.solvozo.announcecraft.compat;

import dev.solvozo.announcecraft.model.SoundMode;
import dev.solvozo.announcecraft.model.SoundSpec;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

public final class SoundBridge {

    /**
     * Needs one colon between a namespace and a path; only the path may contain '/'.
     */
    private static final Pattern NAMESPACED = Pattern.compile("[a-z0-9._-]+:[a-z0-9/._-]+", Pattern.CASE_INSENSITIVE);
    /**
     * Case-insensitive, so lower-case names match too; they are upper-cased before the field
     * lookup.
     */
    private static final Pattern ENUM_STYLE = Pattern.compile("[A-Z0-9_]+", Pattern.CASE_INSENSITIVE);

    public Optional<String> resolveKey(String type) {
        if (type == null || type.isBlank()) {
            return Optional.empty();
        }
        String trimmed = type.trim();
        if (NAMESPACED.matcher(trimmed).matches()) {
            return Optional.of(trimmed.toLowerCase(Locale.ROOT));
        }
        if (!ENUM_STYLE.matcher(trimmed).matches()) {
            return Optional.empty();
        }
        return resolveBukkitSoundConstant(trimmed.toUpperCase(Locale.ROOT));
    }

    public boolean isValid(String type) {
        Optional<String> resolved = resolveKey(type);
        if (resolved.isEmpty()) {
            return false;
        }
        String key = resolved.get();
        // Keys outside the minecraft namespace are accepted without a registry lookup.
        if (!key.startsWith("minecraft:")) {
            return true;
        }
        Boolean found = lookupInRuntimeRegistry(key);
        // Null means the registry could not be consulted, and that case counts as valid.
        return found == null || found;
    }

    public void play(Player player, SoundSpec spec) {
        if (player == null || spec == null || !spec.enabled()) {
            return;
        }
        String type = spec.type();
        if (spec.mode() == SoundMode.RANDOM && !spec.sounds().isEmpty()) {
            // The random pick replaces spec.type; an empty list keeps spec.type.
            type = spec.sounds().get(ThreadLocalRandom.current().nextInt(spec.sounds().size()));
        }
        // A type that does not resolve plays nothing.
        resolveKey(type).ifPresent(key -> player.playSound(player.getLocation(), key, spec.volume(), spec.pitch()));
    }

    private Optional<String> resolveBukkitSoundConstant(String name) {
        try {
            Class<?> soundClass = Class.forName("org.bukkit.Sound");
            Object sound = soundClass.getField(name).get(null);
            if (sound == null) {
                return Optional.empty();
            }
            Method getKey = soundClass.getMethod("getKey");
            Object key = getKey.invoke(sound);
            if (key == null) {
                return Optional.empty();
            }
            return Optional.of(key.toString().toLowerCase(Locale.ROOT));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return Optional.empty();
        }
    }

    /**
     * Returns TRUE or FALSE when the registry answered, and null when any reflective step failed.
     * It tries NamespacedKey.fromString, then NamespacedKey.minecraft with the path, and reads the
     * SOUND_EVENT field, then SOUNDS.
     */
    private Boolean lookupInRuntimeRegistry(String key) {
        try {
            Class<?> keyClass = Class.forName("org.bukkit.NamespacedKey");
            Object namespacedKey;
            try {
                namespacedKey = keyClass.getMethod("fromString", String.class).invoke(null, key);
            } catch (NoSuchMethodException ignored) {
                // isValid only calls this with keys that start with "minecraft:", so the path is
                // what follows that prefix.
                String path = key.substring("minecraft:".length());
                namespacedKey = keyClass.getMethod("minecraft", String.class).invoke(null, path);
            }
            if (namespacedKey == null) {
                return false;
            }
            Class<?> registryClass = Class.forName("org.bukkit.Registry");
            Field registryField;
            try {
                registryField = registryClass.getField("SOUND_EVENT");
            } catch (NoSuchFieldException ignored) {
                registryField = registryClass.getField("SOUNDS");
            }
            Object registry = registryField.get(null);
            // The get method is looked up on the registry object's runtime class.
            Method get = registry.getClass().getMethod("get", keyClass);
            return get.invoke(registry, namespacedKey) != null;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }
}
