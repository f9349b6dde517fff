package org.bukkit.entity;

import org.bukkit.inventory.Inventory;

/** Stand-in for Bukkit's HumanEntity. */
public interface HumanEntity {
    void openInventory(Inventory inventory);
    void closeInventory();
}
