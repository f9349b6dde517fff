package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/** Stand-in for Bukkit's InventoryClickEvent: a click on a raw slot of the open inventory. */
public class InventoryClickEvent extends Event implements Cancellable {
    private final Inventory inventory;
    private final HumanEntity whoClicked;
    private final int rawSlot;
    private boolean cancelled;

    /**
     * Bukkit's constructor takes a view, slot type, click and action, not the inventory itself.
     */
    public InventoryClickEvent(Inventory inventory, HumanEntity whoClicked, int rawSlot) {
        this.inventory = inventory;
        this.whoClicked = whoClicked;
        this.rawSlot = rawSlot;
    }

    public Inventory getInventory() { return inventory; }
    public HumanEntity getWhoClicked() { return whoClicked; }
    public int getRawSlot() { return rawSlot; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
