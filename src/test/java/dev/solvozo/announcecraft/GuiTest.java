/*
 * Drives the plug-in's announcement inventory through harness console lines, checking the printed
 * slot lines and the YAML file on disk. Each run call returns only the lines its own commands
 * printed, so list indexes count from that call's first output line. One test covers a toggle, an
 * invalid entry, stray slots, a reload and lost permissions; the other covers paging.
 */
package dev.solvozo.announcecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GuiTest {
    @TempDir
    Path root;

    @Test
    void clickSwitchesAnAnnouncementAndKeepsTheFileComments() throws Exception {
        // broken has interval never, so it loads as invalid: it shows as a barrier and slot 49
        // counts it only under Invalid.
        String file = """
            config-version: 1
            # top comment
            announcements:
              tip:
                # enabled comment
                enabled: true # stays
                interval: 1h
                initial-delay: 1h 30s
                message: ["Tip"]
              broken:
                interval: never
                message: ["x"]
            """;
        try (ServerHarness server = new ServerHarness(root).file("announcements.yml", file).start("join Op world op")) {
            List<String> opened = server.run("as Op announcements");
            // Index 0 comes before the slots, so index 1 is slot 0; the initial delay of 1h 30s
            // shows as 1h 0m, without seconds.
            assertTrue(opened.get(1).startsWith("[Op]   slot 0: LIME_DYE \"§a§ltip§a§r\""), opened.get(1));
            assertTrue(opened.get(1).contains("§7Next: §f1h 0m§7§r"), opened.get(1));
            assertTrue(opened.get(2).startsWith("[Op]   slot 1: BARRIER"), opened.get(2));
            assertTrue(opened.contains("[Op]   slot 49: BOOK \"§b§lAnnounceCraft§b§r\" §7Page 1 of 1§r | §7Total: §f2§7§r | §7Enabled: §a1§7§r | §7Disabled: §c0§7§r | §7Invalid: §41§7§r"));

            List<String> clicked = server.run("click Op 0");
            assertEquals("[Op] tip is now disabled.", clicked.get(0));
            assertTrue(clicked.get(2).startsWith("[Op]   slot 0: RED_DYE"), clicked.get(2));
            assertEquals("click on slot 0 cancelled", clicked.get(clicked.size() - 1));
            // Only the flipped value changes on disk; comments, including the trailing one on that
            // line, and all spacing stay as written.
            assertEquals(file.replace("enabled: true # stays", "enabled: false # stays"), Files.readString(server.data("announcements.yml")));

            assertEquals(List.of("[Op] Announcement broken is invalid. Run /announcements validate.", "click on slot 1 cancelled"), server.run("click Op 1"));
            // Slot 60 lies past slot 53, the last slot used, so it prints nothing but is still
            // cancelled.
            assertEquals(List.of("click on slot 60 cancelled"), server.run("click Op 60"));
            assertEquals(List.of("drag over slot 3 cancelled"), server.run("drag Op 3"));

            // The appended inline map joins announcements through its two-space indent; slot 48
            // reloads the file, and more lands in slot 2, which is index 4.
            Files.writeString(server.data("announcements.yml"), file + "  more: {interval: 1h, initial-delay: 1h, message: [\"More\"]}\n");
            List<String> reloaded = server.run("click Op 48");
            assertEquals("[Op] AnnounceCraft reloaded with 3 announcements.", reloaded.get(0));
            assertTrue(reloaded.get(4).startsWith("[Op]   slot 2: LIME_DYE \"§a§lmore"), reloaded.get(4));

            // Losing both permissions prints nothing until the next click, which closes the
            // inventory and refuses; the second click finds no inventory open.
            assertEquals(List.of("[Op] closes the inventory", "[Op] You do not have permission to do that.", "click on slot 0 cancelled",
                "Op has no inventory open"),
                server.run("perm Op announcecraft.command.gui false", "perm Op announcecraft.admin false", "click Op 0", "click Op 0"));
        }
    }

    @Test
    void pagesHoldFortyFiveAnnouncementsEach() throws Exception {
        // The 46 entries fill page one's 45 slots and leave a46 alone on page two, in slot 0.
        StringBuilder file = new StringBuilder("announcements:\n");
        for (int i = 1; i <= 46; i++) {
            file.append("  a").append(i).append(": {interval: 1h, initial-delay: 1h, message: [\"x\"]}\n");
        }
        try (ServerHarness server = new ServerHarness(root).file("announcements.yml", file.toString()).start("join Op world op")) {
            List<String> first = server.run("as Op announcements");
            assertTrue(first.stream().anyMatch(line -> line.startsWith("[Op]   slot 53: ARROW \"§e§lNext Page§e§r\" §7Go to page 2§r")));
            List<String> second = server.run("click Op 53");
            assertTrue(second.get(1).startsWith("[Op]   slot 0: LIME_DYE \"§a§la46"), second.get(1));
            assertTrue(second.contains("[Op]   slot 45: ARROW \"§e§lPrevious Page§e§r\" §7Go to page 1§r"));
            assertTrue(second.stream().noneMatch(line -> line.startsWith("[Op]   slot 53: ARROW")));
            assertTrue(server.run("click Op 45").get(1).startsWith("[Op]   slot 0: LIME_DYE \"§a§la1§a§r\""));
        }
    }
}
