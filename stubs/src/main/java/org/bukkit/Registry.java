package org.bukkit;

import standin.KeyedRegistry;

/** Stand-in for Bukkit's Registry: SOUNDS holds every Sound constant by its key. */
public interface Registry<T extends Keyed> {
    Registry<Sound> SOUNDS = new KeyedRegistry<>(Sound.class);

    T get(NamespacedKey key);
}
