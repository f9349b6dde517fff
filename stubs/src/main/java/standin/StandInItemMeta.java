package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.meta.ItemMeta;

/** Stand-in item meta: a display name and lore lines. */
public final class StandInItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;

    @Override
    public void setDisplayName(String name) { displayName = name; }
    @Override
    public void setLore(List<String> lines) { lore = lines == null ? null : new ArrayList<>(lines); }

    @Override
    public StandInItemMeta clone() {
        StandInItemMeta copy = new StandInItemMeta();
        copy.displayName = displayName;
        copy.setLore(lore);
        return copy;
    }

    @Override
    public String toString() {
        return "\"" + (displayName == null ? "" : displayName) + "\"" + (lore == null ? "" : " " + String.join(" | ", lore));
    }
}
