/*
 * Checks the /announcements command from the console and from three players: Op (joined with op),
 * Vip (holding only announcecraft.toggle) and Guest (holding nothing). start() builds the shared
 * server from ANNOUNCEMENTS, so every test sees one valid and one broken announcement. Player
 * output is prefixed with [Name], while console output appears bare with § codes, and tab lines
 * list completions.
 */
package dev.solvozo.announcecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandTest {
    /**
     * tip's 10m initial delay keeps it from broadcasting during a test. broken fails three ways:
     * the interval cannot be parsed, the resulting interval is not above 0, and the sound is
     * unknown. tip's second line mixes italic with a gradient, which legacy text drops and tellraw
     * keeps.
     */
    private static final String ANNOUNCEMENTS = """
        config-version: 1
        announcements:
          tip:
            name: Daily tip
            interval: 10m
            initial-delay: 10m
            message: ["<gold>Tip</gold> line", "<italic><gradient:#ff0000:#0000ff>ab</gradient> rest"]
            sound: {enabled: true, type: BLOCK_NOTE_BLOCK_PLING}
          broken:
            interval: soon
            message: ["x"]
            sound: {enabled: true, type: NOT_A_SOUND}
        """;

    @TempDir
    Path root;

    private ServerHarness start() throws Exception {
        return new ServerHarness(root).file("config.yml", ServerHarness.FAST_SETTINGS).file("announcements.yml", ANNOUNCEMENTS)
            .start("join Op world op", "join Vip", "perm Vip announcecraft.toggle true", "join Guest");
    }

    @Test
    void bareCommandFallsBackFromGuiToHelpToUsageToNoPermission() throws Exception {
        try (ServerHarness server = start()) {
            // The fallback chain in the test's name: Op gets the GUI, the console cannot open one
            // and gets the help header, Vip gets toggle usage, and Guest is refused.
            assertEquals("[Op] opens inventory: §6§lAnnounceCraft§6§r", server.run("as Op announcements").get(0));
            assertEquals("§6§lAnnounceCraft§6§r", server.run("announcements").get(0));
            assertEquals(List.of("[Vip] Use /announcements on or /announcements off."), server.run("as Vip announcements"));
            assertEquals(List.of("[Guest] You do not have permission to do that."), server.run("as Guest announcements"));
        }
    }

    @Test
    void onAndOffSwitchAPlayerAndSaveIt() throws Exception {
        try (ServerHarness server = start()) {
            assertEquals(List.of("[Vip] Announcements are now off."), server.run("as Vip announcements off"));
            assertTrue(Files.readString(server.data("data/players.yml")).contains(ServerHarness.uuid("Vip")));
            // The word is matched regardless of case, and repeating a switch reports that it is
            // already set.
            assertEquals(List.of("[Vip] Announcements are already off."), server.run("as Vip announcements OFF"));
            assertEquals(List.of("§cOnly players can use this command.§r"), server.run("announcements off"));
            assertEquals(List.of("[Guest] You do not have permission to do that."), server.run("as Guest announcements off"));
            assertEquals(List.of("[Vip] Announcements are now on."), server.run("as Vip announcements on"));
            assertFalse(Files.readString(server.data("data/players.yml")).contains(ServerHarness.uuid("Vip")));
        }
    }

    @Test
    void reloadReadsEditedFilesAndKeepsTheOldStateOnBadYaml() throws Exception {
        try (ServerHarness server = start()) {
            // Appending extra makes three announcements, which the reload message counts.
            Files.writeString(server.data("announcements.yml"), ANNOUNCEMENTS + "  extra: {interval: 1h, initial-delay: 1h, message: [\"Extra\"]}\n");
            assertEquals(List.of("§aAnnounceCraft reloaded with 3 announcements.§r"), server.run("announcements reload"));
            // Unclosed YAML makes the next reload fail.
            Files.writeString(server.data("announcements.yml"), "announcements: [unclosed\n");
            List<String> failed = server.run("announcements reload");
            assertTrue(failed.get(0).startsWith("[SEVERE] [AnnounceCraft] Could not reload AnnounceCraft: Could not load announcements.yml"), failed.get(0));
            assertEquals("§cReload failed. See the console for details.§r", failed.get(1));
            // extra from the last good reload is still there, so the failed reload kept the old
            // state.
            assertTrue(server.run("as Op announcements test extra").contains("[Op] Extra"));
            assertEquals(List.of("[Guest] You do not have permission to do that."), server.run("as Guest announcements reload"));
        }
    }

    @Test
    void testSendsOneAnnouncementToTheAdminAndRefusesTheRest() throws Exception {
        try (ServerHarness server = start()) {
            // No title line appears because tip's title is not enabled. The gradient tags are
            // dropped from the legacy text, and the sound shows volume and pitch 1.0.
            assertEquals(List.of("[Op] Testing announcement Daily tip:", "[Op] Tip line", "[Op] ab rest", "[Op] sound: minecraft:block.note_block.pling volume 1.0 pitch 1.0"),
                server.run("as Op announcements test tip"));
            // The chat bridge sends tellraw, where the gradient gives each character its own
            // colour and italic carries over all three parts.
            assertTrue(server.commands.contains("minecraft:tellraw Op {text:'',extra:[{text:'a',color:'#ff0000',italic:true},{text:'b',color:'#0000ff',italic:true},"
                + "{text:' rest',italic:true}]}"), server.commands.toString());
            assertEquals(List.of("[Op] No announcement with the id nope."), server.run("as Op announcements test nope"));
            // An invalid announcement is refused for test, with a pointer to validate.
            assertEquals(List.of("[Op] Announcement broken is invalid. Run /announcements validate."), server.run("as Op announcements test broken"));
            assertEquals(List.of("[Op] Usage: /announcements test <id>"), server.run("as Op announcements test"));
            assertEquals(List.of("§cOnly players can use this command.§r"), server.run("announcements test tip"));
            assertEquals(List.of("[Vip] You do not have permission to do that."), server.run("as Vip announcements test tip"));
        }
    }

    @Test
    void validateListsEveryIssueBySource() throws Exception {
        // messages.yml declares version 2, which checkVersion reports against CONFIG_VERSION 1.
        try (ServerHarness server = new ServerHarness(root).file("announcements.yml", ANNOUNCEMENTS)
                .file("messages.yml", "config-version: 2\n").start()) {
            // Issues are grouped by source in the order validationIssues builds them; broken lists
            // its three errors as read from the file.
            assertEquals(List.of(
                "§6§lAnnounceCraft Configuration Check§6§r",
                "§a✓§r §7config.yml§r",
                "§a✓§r §7announcements.yml format version§r",
                "§a✓§r §7tip§r",
                "§c✗§r §fbroken§r",
                "  §8•§r §cinterval has an invalid duration: soon§r",
                "  §8•§r §cinterval must be greater than 0 seconds§r",
                "  §8•§r §cinvalid sound: NOT_A_SOUND§r",
                "§c✗§r §fmessages.yml§r",
                "  §8•§r §cconfig-version is 2, expected 1§r",
                "validate-failed"), server.run("announcements validate"));
            // The summary count matches invalidCount, where only broken is invalid.
            assertTrue(server.texts().contains("§c✗ §fInvalid announcements: §c1"));
        }
    }

    @Test
    void helpAndUnknownWordsAnswerByPermission() throws Exception {
        try (ServerHarness server = start()) {
            // An unknown word gives the same six help lines to the console.
            assertEquals(6, server.run("announcements help").size());
            assertEquals(6, server.run("announcements nonsense").size());
            assertEquals(List.of("[Vip] Use /announcements on or /announcements off."), server.run("as Vip announcements nonsense"));
            assertEquals(List.of("[Guest] You do not have permission to do that."), server.run("as Guest announcements help"));
        }
    }

    @Test
    void tabCompletesSubCommandsAndIdsByPermission() throws Exception {
        try (ServerHarness server = start()) {
            // Op sees the admin sub-commands in alphabetical order.
            assertEquals(List.of("[Op] tab: help, reload, test, validate"), server.run("tab Op announcements "));
            // Prefixes are matched regardless of case.
            assertEquals(List.of("[Op] tab: reload"), server.run("tab Op announcements RE"));
            // Ids are offered for both valid and invalid announcements.
            assertEquals(List.of("[Op] tab: broken, tip"), server.run("tab Op announcements test "));
            assertEquals(List.of("[Vip] tab: help, off, on"), server.run("tab Vip announcements "));
            // Without the test permission, Vip gets no ids.
            assertEquals(List.of("[Vip] tab: "), server.run("tab Vip announcements test "));
            assertEquals(List.of("[Guest] tab: "), server.run("tab Guest announcements "));
        }
    }
}
