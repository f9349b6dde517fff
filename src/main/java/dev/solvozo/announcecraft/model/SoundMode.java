/*
 * Selection mode for a SoundSpec; RANDOM makes its displayName report the sound list's size.
 */
package dev.solvozo.announcecraft.model;

public enum SoundMode {
    SINGLE,
    RANDOM
}
