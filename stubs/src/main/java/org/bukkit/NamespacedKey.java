/*
 * Checks namespace and key against the same character patterns as Bukkit's, but checks no length,
 * whereas Bukkit rejects keys of 256 characters or more.
 */
package org.bukkit;

import java.util.Objects;
import java.util.regex.Pattern;

/** Stand-in for Bukkit's NamespacedKey: namespace:key, both in lower case. */
public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (!NAMESPACE.matcher(namespace).matches() || !KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid key: " + namespace + ":" + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** "key" and ":key" are read in the minecraft namespace; an invalid text gives null. */
    public static NamespacedKey fromString(String string) {
        int colon = string.indexOf(':');
        String namespace = colon <= 0 ? MINECRAFT : string.substring(0, colon);
        String key = colon < 0 ? string : string.substring(colon + 1);
        if (!NAMESPACE.matcher(namespace).matches() || !KEY.matcher(key).matches()) {
            return null;
        }
        return new NamespacedKey(namespace, key);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey that && namespace.equals(that.namespace) && key.equals(that.key);
    }

    @Override
    public int hashCode() { return Objects.hash(namespace, key); }

    @Override
    public String toString() { return namespace + ":" + key; }
}
