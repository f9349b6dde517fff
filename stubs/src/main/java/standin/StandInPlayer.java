package standin;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Stand-in player. What the player gets is printed, led by the name: "[Steve] text". The UUID is
 * the offline-mode one, so it stays the same across joins.
 */
public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private volatile boolean online;
    private volatile boolean op;
    private volatile String world = "world";
    private volatile Inventory openInventory;

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    void join(String worldName, boolean isOp) {
        world = worldName;
        op = isOp;
        online = true;
    }

    void quit() {
        online = false;
        openInventory = null;
    }

    void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    Inventory openInventory() {
        return openInventory;
    }

    void receive(String text) {
        if (online) {
            server.print("[" + name + "] " + text);
        }
    }

    @Override
    public String getName() { return name; }
    @Override
    public UUID getUniqueId() { return uuid; }
    @Override
    public boolean isOnline() { return online; }

    /** A permission set on the player wins; otherwise plugin.yml's default decides. */
    @Override
    public boolean hasPermission(String node) {
        Boolean value = permissions.get(node);
        // Permission children declared in plugin.yml give nothing here, while Bukkit grants them
        // along with their parent.
        return value != null ? value : server.permissionDefault(node, op);
    }

    @Override
    public World getWorld() {
        String worldName = world;
        return () -> worldName;
    }

    /**
     * Always 0, 64, 0 in the player's world, not the player's real position as in Bukkit.
     */
    @Override
    public Location getLocation() { return new Location(getWorld(), 0, 64, 0); }

    @Override
    public void sendMessage(String message) { receive(message); }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        receive("title: " + title + " | subtitle: " + subtitle + " (" + fadeIn + "/" + stay + "/" + fadeOut + " ticks)");
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        receive("sound: " + sound + " volume " + volume + " pitch " + pitch);
    }

    @Override
    public void openInventory(Inventory inventory) {
        // No InventoryOpenEvent is called here, nor InventoryCloseEvent in closeInventory or quit,
        // though Bukkit calls both.
        openInventory = inventory;
        receive("opens inventory: " + ((StandInInventory) inventory).title());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                receive("  slot " + slot + ": " + item);
            }
        }
    }

    @Override
    public void closeInventory() {
        if (openInventory != null) {
            openInventory = null;
            receive("closes the inventory");
        }
    }
}
