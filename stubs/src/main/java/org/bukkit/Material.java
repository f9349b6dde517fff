package org.bukkit;

import java.util.Locale;

/** Stand-in for Bukkit's Material: the materials the plug-in's GUI names. */
public enum Material {
    PAPER,
    ARROW,
    BOOK,
    BARRIER,
    LIME_DYE,
    RED_DYE,
    SUNFLOWER,
    GRAY_STAINED_GLASS_PANE;

    /** Case-insensitive, with an optional minecraft: prefix and spaces read as underscores; null when unknown. */
    public static Material matchMaterial(String name) {
        String filtered = name.toUpperCase(Locale.ROOT);
        if (filtered.startsWith("MINECRAFT:")) {
            filtered = filtered.substring("MINECRAFT:".length());
        }
        filtered = filtered.replaceAll("\\s+", "_").replaceAll("\\W", "");
        for (Material material : values()) {
            if (material.name().equals(filtered)) {
                return material;
            }
        }
        return null;
    }
}
