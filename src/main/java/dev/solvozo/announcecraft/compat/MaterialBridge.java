package dev.solvozo.announcecraft.compat;

import org.bukkit.Material;

public final class MaterialBridge {

    /**
     * Blank or unknown names return the fallback. The name is trimmed before matching.
     */
    public Material resolve(String legacyName, Material fallback) {
        if (legacyName == null || legacyName.isBlank()) {
            return fallback;
        }
        Material exact = Material.matchMaterial(legacyName.trim());
        return exact == null ? fallback : exact;
    }
}
