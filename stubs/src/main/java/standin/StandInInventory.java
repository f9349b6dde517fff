package standin;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Stand-in chest inventory with a title, as Bukkit.createInventory makes it. */
public final class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] items;

    StandInInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        // Any size is taken, while Bukkit rejects sizes that are not multiples of 9.
        this.items = new ItemStack[size];
    }

    @Override
    public int getSize() { return items.length; }
    @Override
    public ItemStack getItem(int index) { return items[index]; }
    @Override
    public void setItem(int index, ItemStack item) { items[index] = item; }
    @Override
    public InventoryHolder getHolder() { return holder; }

    String title() { return title; }
}
