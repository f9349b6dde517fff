package dev.solvozo.announcecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginLifecycleTest {
    @TempDir
    Path root;

    @Test
    void enableCopiesDefaultsPrintsBannerAndStopSavesPreferences() throws Exception {
        // No files are written first, so the two announcements counted come from the copied
        // default announcements.yml.
        try (ServerHarness server = new ServerHarness(root).start()) {
            List<String> out = server.texts();
            assertTrue(out.contains("§a✓ §fLoaded announcements: §e2"), String.join("\n", out));
            assertTrue(out.contains("§a✓ §fEnabled announcements: §a2"));
            assertTrue(out.contains("§a✓ §fInvalid announcements: §a0"));
            assertTrue(out.contains("§7• §fPlaceholderAPI not installed (optional)"));
            for (String name : List.of("config.yml", "messages.yml", "announcements.yml", "README.md", "data/players.yml")) {
                assertTrue(Files.exists(server.data(name)), name);
            }
            server.run("join Vip", "perm Vip announcecraft.toggle true", "as Vip announcements off");
            // The file is overwritten while the server runs; stop writes the in-memory preferences
            // back, so Vip's off choice reappears under Vip's offline-mode UUID.
            Files.writeString(server.data("data/players.yml"), "disabled-players: []\n");
            server.stop();
            assertTrue(server.texts().contains("[INFO] [AnnounceCraft] Disabling AnnounceCraft v1.0.0"));
            assertTrue(Files.readString(server.data("data/players.yml")).contains(ServerHarness.uuid("Vip")));
        }
    }

    @Test
    void serverVersionBelowTheRangeDisablesAndAboveItWarns() throws Exception {
        try {
            System.setProperty("standin.bukkit-version", "1.21.10-R0.1-SNAPSHOT");
            // 1.21.10 is below the 1.21.11 floor, so the plug-in disables itself and writes no
            // config.yml.
            try (ServerHarness server = new ServerHarness(root.resolve("old")).start()) {
                assertTrue(server.texts().contains("[SEVERE] [AnnounceCraft] Detected server version: 1.21.10"));
                assertFalse(server.server().getPlugin("AnnounceCraft").isEnabled());
                assertFalse(Files.exists(server.data("config.yml")));
            }
            System.setProperty("standin.bukkit-version", "26.3-R0.1-SNAPSHOT");
            // A separate folder keeps out the first run's files; 26.3 is past 26.2, which only
            // warns.
            try (ServerHarness server = new ServerHarness(root.resolve("new")).start()) {
                assertTrue(server.texts().contains("[WARNING] [AnnounceCraft] This server is newer than AnnounceCraft's officially targeted 26.2 range."));
                assertTrue(server.server().getPlugin("AnnounceCraft").isEnabled());
                assertTrue(server.texts().contains("§a✓ §fMinecraft: §b26.3 §8(§71.21.11 - 26.2 target range§8)"));
            }
        } finally {
            System.clearProperty("standin.bukkit-version");
        }
    }

    @Test
    void adminsGetTheStartupMessageOncePerEnable() throws Exception {
        String running = "✓ AnnounceCraft is running successfully.";
        try (ServerHarness server = new ServerHarness(root).start("join Early world op")) {
            server.await("[Early] " + running, 1);
            server.run("join Admin world op", "join Guest");
            server.await("[Admin] " + running, 1);
            server.run("quit Admin", "join Admin world op");
            // The pause gives a repeated notice time to show up before the counts are checked;
            // Guest is not an operator and gets none.
            Thread.sleep(1500);
            assertEquals(1, server.times("[Admin] " + running).size());
            assertEquals(0, server.times("[Guest] " + running).size());
        }
    }
}
