/*
 * Builds a paged 54-slot chest inventory that shows announcements 45 at a time above a bottom row
 * of filler, page arrows, a reload button and an info book, and reacts to clicks in it. open reads
 * the manager's current list, clamps the page and tags the inventory with a GuiHolder that
 * remembers the page index. The click handler recognizes its own inventories by that holder and
 * maps page and slot back to a list index. Clicking an entry flips its enabled state through the
 * manager and redraws the same page, while the bottom-row controls reopen at another page or
 * reload the plugin. Every click and drag in these inventories is cancelled, so items cannot be
 * taken out or put in.
 */
package dev.solvozo.announcecraft.gui;

import dev.solvozo.announcecraft.AnnounceCraftPlugin;
import dev.solvozo.announcecraft.compat.MaterialBridge;
import dev.solvozo.announcecraft.config.ConfigManager;
import dev.solvozo.announcecraft.model.Announcement;
import dev.solvozo.announcecraft.service.AnnouncementManager;
import dev.solvozo.announcecraft.service.MessageService;
import dev.solvozo.announcecraft.util.LegacyFormatter;
import dev.solvozo.announcecraft.util.TextUtil;
import dev.solvozo.announcecraft.util.TimeFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Paged chest GUI for announcements that also listens for its own clicks and drags. Slots 0-44
 * list entries; the bottom row holds filler and the controls.
 */
public final class AnnouncementGui implements Listener {
    /**
     * Six rows of nine slots; raw slots below this value belong to the GUI, higher ones to the
     * player's own inventory.
     */
    private static final int SIZE = 54;
    /**
     * The first five rows hold entries, so this is also the index of the first bottom-row slot,
     * where filler starts.
     */
    private static final int ITEMS_PER_PAGE = 45;
    /**
     * Leftmost slot of the bottom row; slots 48, 49 and 53 below sit in the same row, so each
     * control overwrites a filler pane.
     */
    private static final int PREVIOUS_SLOT = 45;
    private static final int RELOAD_SLOT = 48;
    private static final int INFO_SLOT = 49;
    private static final int NEXT_SLOT = 53;

    private final AnnounceCraftPlugin plugin;
    private final ConfigManager config;
    private final AnnouncementManager manager;
    private final MessageService messages;
    /**
     * Turns each configured material name into a Material; every call passes a fallback material
     * alongside the name.
     */
    private final MaterialBridge materials = new MaterialBridge();

    public AnnouncementGui(AnnounceCraftPlugin plugin, ConfigManager config, AnnouncementManager manager, MessageService messages) {
        this.plugin = plugin;
        this.config = config;
        this.manager = manager;
        this.messages = messages;
    }

    /**
     * Draws the requested page and opens it for the player; a fresh inventory and holder are built
     * on every call, including the redraws after a toggle, page turn or reload.
     */
    public void open(Player player, int requestedPage) {
        if (player == null) {
            return;
        }
        List<Announcement> announcements = manager.all();
        // Ceiling division with a floor of one page: 0 announcements give 1 page, 45 give 1, and
        // 46 give (46 + 44) / 45 = 2.
        int totalPages = Math.max(1, (announcements.size() + ITEMS_PER_PAGE - 1) / ITEMS_PER_PAGE);
        // Clamps out-of-range requests: with 2 pages, a request for 5 becomes 1 and a request for
        // -3 becomes 0.
        int page = Math.max(0, Math.min(requestedPage, totalPages - 1));
        // The holder has to exist before createInventory, so its inventory field is filled in
        // right after.
        GuiHolder holder = new GuiHolder(page);
        Inventory inventory = Bukkit.createInventory(holder, SIZE,
            LegacyFormatter.toLegacy(config.guiString("title", "<gold><bold>AnnounceCraft</bold></gold>")));
        holder.inventory = inventory;

        // Page 1 shows list indexes 45 up to but excluding 90, or fewer on the last page; index
        // minus start puts them in slots 0 to 44.
        int start = page * ITEMS_PER_PAGE;
        int end = Math.min(announcements.size(), start + ITEMS_PER_PAGE);
        for (int index = start; index < end; index++) {
            inventory.setItem(index - start, announcementItem(announcements.get(index)));
        }

        // Filler goes in first so the controls placed below replace it; bottom-row slots without a
        // control keep the filler pane.
        ItemStack filler = simpleItem(materials.resolve(config.guiString("filler-material", "GRAY_STAINED_GLASS_PANE"),
            Material.GRAY_STAINED_GLASS_PANE), " ", List.of());
        for (int slot = ITEMS_PER_PAGE; slot < SIZE; slot++) {
            inventory.setItem(slot, filler);
        }

        // Previous-page lore gets the 1-based number of the page it leads to, which equals the
        // current 0-based index: from index 2, shown as page 3, it reads 2.
        if (page > 0) {
            inventory.setItem(PREVIOUS_SLOT, simpleItem(materials.resolve(config.guiString("previous-page-material", "ARROW"), Material.ARROW),
                config.message("gui.previous-page-name", "<yellow><bold>Previous Page</bold></yellow>"),
                replaceList(config.messageList("gui.previous-page-lore"), Map.of("page", Integer.toString(page)))));
        }
        // The next arrow appears only when another page exists; its lore number is index plus two,
        // so from index 0 it reads 2.
        if (page + 1 < totalPages) {
            inventory.setItem(NEXT_SLOT, simpleItem(materials.resolve(config.guiString("next-page-material", "ARROW"), Material.ARROW),
                config.message("gui.next-page-name", "<yellow><bold>Next Page</bold></yellow>"),
                replaceList(config.messageList("gui.next-page-lore"), Map.of("page", Integer.toString(page + 2)))));
        }
        // The reload button is drawn only for players who could use it; the click handler checks
        // the permission again.
        if (hasAdminPermission(player, "announcecraft.command.reload")) {
            inventory.setItem(RELOAD_SLOT, simpleItem(materials.resolve(config.guiString("reload-material", "SUNFLOWER"), Material.SUNFLOWER),
                config.message("gui.reload-name", "<gold><bold>Reload Configuration</bold></gold>"),
                config.messageList("gui.reload-lore")));
        }
        // Shared by the info item's name and lore; page is shown 1-based, and the counts come
        // straight from the manager.
        Map<String, String> infoPlaceholders = Map.of(
            "page", Integer.toString(page + 1),
            "max_page", Integer.toString(totalPages),
            "total", Integer.toString(manager.totalCount()),
            "enabled", Integer.toString(manager.enabledCount()),
            "disabled", Integer.toString(manager.disabledCount()),
            "invalid", Integer.toString(manager.invalidCount())
        );
        inventory.setItem(INFO_SLOT, simpleItem(materials.resolve(config.guiString("info-material", "BOOK"), Material.BOOK),
            TextUtil.replace(config.message("gui.info-name", "<aqua><bold>AnnounceCraft</bold></aqua>"), infoPlaceholders),
            replaceList(config.messageList("gui.info-lore"), infoPlaceholders)));

        player.openInventory(inventory);
    }

    /**
     * Picks look and texts by state, testing invalid first, so an invalid announcement shows the
     * invalid material and texts even when its enabled flag is set.
     */
    private ItemStack announcementItem(Announcement announcement) {
        boolean invalid = !announcement.valid();
        boolean enabled = announcement.enabled();
        // The next placeholder is the stored next broadcast time minus now, while disabled or
        // invalid announcements show "Not scheduled" instead.
        Map<String, String> placeholders = Map.of(
            "id", announcement.id(),
            "name", announcement.name(),
            "interval", TimeFormatter.configDuration(announcement.intervalMillis()),
            "next", enabled && !invalid ? TimeFormatter.compact(announcement.nextBroadcastAt() - System.currentTimeMillis()) : "Not scheduled",
            "sound", announcement.sound().displayName()
        );
        Material material;
        String name;
        List<String> lore;
        if (invalid) {
            material = materials.resolve(config.guiString("invalid-material", "BARRIER"), Material.BARRIER);
            name = config.message("gui.invalid-name", "<dark_red><bold>{name}</bold></dark_red>");
            lore = config.messageList("gui.invalid-lore");
        } else if (enabled) {
            material = materials.resolve(config.guiString("enabled-material", "LIME_DYE"), Material.LIME_DYE);
            name = config.message("gui.enabled-name", "<green><bold>{name}</bold></green>");
            lore = config.messageList("gui.enabled-lore");
        } else {
            material = materials.resolve(config.guiString("disabled-material", "RED_DYE"), Material.RED_DYE);
            name = config.message("gui.disabled-name", "<red><bold>{name}</bold></red>");
            lore = config.messageList("gui.disabled-lore");
        }
        return simpleItem(material, TextUtil.replace(name, placeholders), replaceList(lore, placeholders));
    }

    /**
     * Builds a display item with name and lore converted by LegacyFormatter; a null material
     * becomes PAPER and a null name becomes empty.
     */
    private ItemStack simpleItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material == null ? Material.PAPER : material);
        ItemMeta meta = item.getItemMeta();
        // If the material yields no meta, the item is returned without a name or lore.
        if (meta != null) {
            meta.setDisplayName(LegacyFormatter.toLegacy(name == null ? "" : name));
            // Lore is set only when there is at least one line, so an empty list leaves the item
            // with no lore.
            if (lore != null && !lore.isEmpty()) {
                List<String> legacyLore = new ArrayList<>();
                for (String line : lore) {
                    legacyLore.add(LegacyFormatter.toLegacy(line));
                }
                meta.setLore(legacyLore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Applies the same placeholder map to each line and returns a new list in the same order.
     */
    private List<String> replaceList(List<String> lines, Map<String, String> placeholders) {
        List<String> replaced = new ArrayList<>();
        for (String line : lines) {
            replaced.add(TextUtil.replace(line, placeholders));
        }
        return replaced;
    }

    /**
     * Handles clicks in GUI pages only; the holder type check ignores every other inventory.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof GuiHolder holder)) {
            return;
        }
        // Cancelling before any other check blocks taking or placing items in any slot of the
        // view, including shift-clicks from the player's own inventory and clicks by non-players.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // Raw slots 0 to 53 are the GUI; higher values are the player's inventory and negative
        // values fall outside the window, so both stop here after the cancel.
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= SIZE) {
            return;
        }
        // Permission is checked on every click, so a player who lost access while the GUI was open
        // has it closed.
        if (!hasAdminPermission(player, "announcecraft.command.gui")) {
            player.closeInventory();
            messages.send(player, "no-permission");
            return;
        }
        if (slot < ITEMS_PER_PAGE) {
            // The holder's page turns the slot back into a list index: page 1, slot 3 gives 1 * 45
            // + 3 = 48. The list is read again here, so a slot past its current end does nothing.
            int index = holder.page * ITEMS_PER_PAGE + slot;
            List<Announcement> announcements = manager.all();
            if (index < 0 || index >= announcements.size()) {
                return;
            }
            Announcement announcement = announcements.get(index);
            // Invalid entries are never toggled; the player only gets a message naming the id.
            if (!announcement.valid()) {
                messages.send(player, "announcement-invalid", Map.of("announcement", announcement.id()));
                return;
            }
            boolean nextState = !announcement.enabled();
            // The target state is the opposite of the current one. Only CHANGED redraws the page
            // so the item shows its new look; SAVE_FAILED and INVALID send a message only, and any
            // other result sends nothing.
            AnnouncementManager.ToggleResult result = manager.setEnabled(announcement.id(), nextState);
            if (result == AnnouncementManager.ToggleResult.CHANGED) {
                messages.send(player, nextState ? "gui-enabled" : "gui-disabled", Map.of("announcement", announcement.name()));
                open(player, holder.page);
            } else if (result == AnnouncementManager.ToggleResult.SAVE_FAILED) {
                messages.send(player, "gui-save-failed", Map.of("announcement", announcement.name()));
            } else if (result == AnnouncementManager.ToggleResult.INVALID) {
                messages.send(player, "announcement-invalid", Map.of("announcement", announcement.id()));
            }
            return;
        }
        // On page 0 the previous slot holds filler, so the page check keeps clicks on that pane
        // from doing anything.
        if (slot == PREVIOUS_SLOT && holder.page > 0) {
            open(player, holder.page - 1);
        } else if (slot == NEXT_SLOT) {
            // The page count is recomputed from totalCount with the same ceiling division as open,
            // so the arrow only advances when a further page exists.
            int pages = Math.max(1, (manager.totalCount() + ITEMS_PER_PAGE - 1) / ITEMS_PER_PAGE);
            if (holder.page + 1 < pages) {
                open(player, holder.page + 1);
            }
        } else if (slot == RELOAD_SLOT && hasAdminPermission(player, "announcecraft.command.reload")) {
            // Reload needs both the slot and the permission; a failed reload leaves the open page
            // as it is.
            if (plugin.reloadPluginState()) {
                messages.send(player, "reload-success", Map.of("count", Integer.toString(manager.totalCount())));
                // Keeps the page inside the reloaded list: on page 1 with 30 announcements left,
                // (30 - 1) / 45 = 0, so page 0 opens; with 0 announcements, -1 / 45 truncates to
                // 0.
                open(player, Math.min(holder.page, Math.max(0, (manager.totalCount() - 1) / ITEMS_PER_PAGE)));
            } else {
                messages.send(player, "reload-failed");
            }
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        // Drags are cancelled like clicks, so no item can be dropped into the GUI.
        if (event.getInventory().getHolder() instanceof GuiHolder) {
            event.setCancelled(true);
        }
    }

    /**
     * True for the shared admin node or for the given node; a null player is always false.
     */
    public static boolean hasAdminPermission(Player player, String basePermission) {
        return player != null && (player.hasPermission("announcecraft.admin") || player.hasPermission(basePermission));
    }

    /**
     * Marks an inventory as a GUI page and carries its 0-based page index for the click handler.
     */
    private static final class GuiHolder implements InventoryHolder {
        private final int page;
        /**
         * Set by open right after createInventory, since the inventory needs its holder first.
         */
        private Inventory inventory;

        private GuiHolder(int page) {
            this.page = page;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
