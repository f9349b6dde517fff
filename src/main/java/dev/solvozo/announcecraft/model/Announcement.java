/*
 * Holds one announcement's settings as loaded, with its lists copied into unmodifiable form and a
 * name that falls back to the id. Only the enabled flag and the next broadcast time can change
 * after construction. Both are volatile, so a write on one thread is visible to the next read on
 * any other.
 */
package dev.solvozo.announcecraft.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Announcement {
    private final String id;
    private final String name;
    private volatile boolean enabled;
    private final boolean valid;
    private final List<String> errors;
    private final long intervalMillis;
    private final long initialDelayMillis;
    private final List<String> messageLines;
    private final SoundSpec sound;
    private final TitleSpec title;
    private final AnnouncementConditions conditions;
    private volatile long nextBroadcastAt;

    public Announcement(
        String id,
        String name,
        boolean enabled,
        boolean valid,
        List<String> errors,
        long intervalMillis,
        long initialDelayMillis,
        List<String> messageLines,
        SoundSpec sound,
        TitleSpec title,
        AnnouncementConditions conditions
    ) {
        this.id = id;
        // A null or blank name is replaced by the id, so name() is non-null whenever the id is.
        this.name = name == null || name.isBlank() ? id : name;
        this.enabled = enabled;
        this.valid = valid;
        // Copying detaches the stored list from the caller's list, and null becomes an empty list;
        // messageLines below is handled the same way.
        this.errors = Collections.unmodifiableList(new ArrayList<>(errors == null ? List.of() : errors));
        this.intervalMillis = intervalMillis;
        this.initialDelayMillis = initialDelayMillis;
        this.messageLines = Collections.unmodifiableList(new ArrayList<>(messageLines == null ? List.of() : messageLines));
        this.sound = sound;
        this.title = title;
        this.conditions = conditions;
        // Starts at -1 and stays there until setNextBroadcastAt is called.
        this.nextBroadcastAt = -1L;
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public boolean enabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean valid() {
        return valid;
    }

    public List<String> errors() {
        return errors;
    }

    public long intervalMillis() {
        return intervalMillis;
    }

    public long initialDelayMillis() {
        return initialDelayMillis;
    }

    public List<String> messageLines() {
        return messageLines;
    }

    public SoundSpec sound() {
        return sound;
    }

    public TitleSpec title() {
        return title;
    }

    public AnnouncementConditions conditions() {
        return conditions;
    }

    public long nextBroadcastAt() {
        return nextBroadcastAt;
    }

    public void setNextBroadcastAt(long nextBroadcastAt) {
        this.nextBroadcastAt = nextBroadcastAt;
    }
}
