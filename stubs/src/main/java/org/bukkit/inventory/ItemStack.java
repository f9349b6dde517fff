package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import standin.StandInItemMeta;

/** Stand-in for Bukkit's ItemStack: a material with a copy of its meta. */
public class ItemStack {
    private final Material type;
    private ItemMeta meta = new StandInItemMeta();

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() { return type; }

    /** A copy: changes show only after setItemMeta. */
    public ItemMeta getItemMeta() { return meta.clone(); }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? new StandInItemMeta() : itemMeta.clone();
        return true;
    }

    @Override
    public String toString() {
        return type + " " + meta;
    }
}
