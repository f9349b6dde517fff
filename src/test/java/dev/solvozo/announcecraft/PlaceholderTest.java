package dev.solvozo.announcecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderAPIPlugin;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlaceholderTest {
    private static final String ANNOUNCEMENTS = """
        announcements:
          tip:
            interval: 1h
            initial-delay: 1h 30s
            message: ["%announcecraft_total% total, %announcecraft_status%, next %announcecraft_next_tip%, %other_value% %announcecraft_nope%"]
        """;

    @TempDir
    Path root;

    @Test
    void ownPlaceholdersWorkWithoutPlaceholderApi() throws Exception {
        try (ServerHarness server = new ServerHarness(root).file("announcements.yml", ANNOUNCEMENTS).start("join Op world op")) {
            assertTrue(server.texts().contains("§7• §fPlaceholderAPI not installed (optional)"));
            // Without PlaceholderAPI the foreign placeholder stays, and the 1h 30s initial delay
            // shows as 1h 0m.
            assertEquals("[Op] 1 total, Enabled, next 1h 0m, %other_value% %announcecraft_nope%", server.run("as Op announcements test tip").get(1));
        }
    }

    @Test
    void expansionIsRegisteredWithPlaceholderApiAndParsingFollowsTheSetting() throws Exception {
        try (ServerHarness server = new ServerHarness(root).file("announcements.yml", ANNOUNCEMENTS).start(true, "join Op world op", "join Vip", "perm Vip announcecraft.toggle true")) {
            assertTrue(server.texts().contains("§a✓ §fPlaceholderAPI hooked + AnnounceCraft expansion registered"));
            // A foreign expansion with the identifier other answers by upper-casing its params, so
            // %other_value% becomes VALUE.
            new PlaceholderExpansion() {
                @Override
                public String getIdentifier() { return "other"; }
                @Override
                public String getAuthor() { return "test"; }
                @Override
                public String getVersion() { return "1"; }
                @Override
                public String onRequest(OfflinePlayer player, String params) { return params.toUpperCase(); }
            }.register();
            assertEquals("[Op] 1 total, Enabled, next 1h 0m, VALUE %announcecraft_nope%", server.run("as Op announcements test tip").get(1));

            server.run("as Vip announcements off");
            OfflinePlayer vip = Bukkit.getOnlinePlayers().stream().filter(player -> player.getName().equals("Vip")).findFirst().orElseThrow();
            assertEquals("Disabled 1", PlaceholderAPI.setPlaceholders(vip, "%announcecraft_status% %announcecraft_enabled%"));
            // Once the toggle permission is gone, the stored off choice is ignored and status
            // reads Enabled again.
            server.run("perm Vip announcecraft.toggle false");
            assertEquals("Enabled", PlaceholderAPI.setPlaceholders(vip, "%announcecraft_status%"));
            // An offline object with Vip's UUID reads Disabled, so for a player who is not online
            // the stored choice decides.
            OfflinePlayer offline = new OfflinePlayer() {
                @Override
                public String getName() { return "Vip"; }
                @Override
                public UUID getUniqueId() { return vip.getUniqueId(); }
                @Override
                public boolean isOnline() { return false; }
            };
            assertEquals("Disabled", PlaceholderAPI.setPlaceholders(offline, "%announcecraft_status%"));

            // The instance is fetched while the server runs; after stop, its map must hold no
            // announcecraft entry.
            PlaceholderAPIPlugin placeholderApi = PlaceholderAPIPlugin.getInstance();
            server.stop();
            assertTrue(placeholderApi.expansions().keySet().stream().noneMatch("announcecraft"::equals));
        }
        // The same root keeps the announcements.yml written above; only config.yml is replaced,
        // with PlaceholderAPI parsing switched off.
        try (ServerHarness server = new ServerHarness(root)
                .file("config.yml", "config-version: 1\nsettings:\n  placeholderapi:\n    enabled: false\n").start(true, "join Op world op")) {
            assertTrue(server.run("as Op announcements test tip").get(1).contains("%other_value%"));
        }
    }
}
