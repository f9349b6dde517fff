package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/** Stand-in for Bukkit's InventoryDragEvent: the cursor's item dragged over raw slots of the open inventory. */
public class InventoryDragEvent extends Event implements Cancellable {
    private final Inventory inventory;
    private final HumanEntity whoClicked;
    private boolean cancelled;

    /**
     * Holds no slots or items, unlike Bukkit's, which gives getRawSlots and getNewItems.
     */
    public InventoryDragEvent(Inventory inventory, HumanEntity whoClicked) {
        this.inventory = inventory;
        this.whoClicked = whoClicked;
    }

    public Inventory getInventory() { return inventory; }
    public HumanEntity getWhoClicked() { return whoClicked; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
