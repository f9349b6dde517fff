/*
 * Describes an announcement's sound setting: a single type or a list of sounds, with volume and
 * pitch, plus a short label for display. A null type becomes an empty string and the list is
 * copied into unmodifiable form, while mode is kept as given.
 */
package dev.solvozo.announcecraft.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SoundSpec {
    private final boolean enabled;
    private final SoundMode mode;
    private final String type;
    private final List<String> sounds;
    private final float volume;
    private final float pitch;

    public SoundSpec(boolean enabled, SoundMode mode, String type, List<String> sounds, float volume, float pitch) {
        this.enabled = enabled;
        this.mode = mode;
        this.type = type == null ? "" : type;
        this.sounds = Collections.unmodifiableList(new ArrayList<>(sounds == null ? List.of() : sounds));
        this.volume = volume;
        this.pitch = pitch;
    }

    public boolean enabled() {
        return enabled;
    }

    public SoundMode mode() {
        return mode;
    }

    public String type() {
        return type;
    }

    public List<String> sounds() {
        return sounds;
    }

    public float volume() {
        return volume;
    }

    public float pitch() {
        return pitch;
    }

    /**
     * Checks run in order: a disabled spec is "Disabled" whatever its mode; RANDOM with three
     * sounds gives "Random (3)"; any other mode, null included, shows the type, or "None" when it
     * is blank.
     */
    public String displayName() {
        if (!enabled) {
            return "Disabled";
        }
        if (mode == SoundMode.RANDOM) {
            return "Random (" + sounds.size() + ")";
        }
        return type.isBlank() ? "None" : type;
    }
}
