package org.bukkit.inventory.meta;

import java.util.List;

/** Stand-in for Bukkit's ItemMeta: display name and lore. */
public interface ItemMeta extends Cloneable {
    void setDisplayName(String name);
    void setLore(List<String> lore);
    ItemMeta clone();
}
