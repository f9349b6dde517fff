/*
 * Looks up a Material by its trimmed name through Material.matchMaterial, returning the fallback
 * for null, blank or unknown names.
 */
package dev.solvozo.announcecraft.compat;

import org.bukkit.Material;

public final class MaterialBridge {

    public Material resolve(String name, Material fallback) {
        if (name == null || name.isBlank()) {
            return fallback;
        }
        Material exact = Material.matchMaterial(name.trim());
        return exact == null ? fallback : exact;
    }
}
