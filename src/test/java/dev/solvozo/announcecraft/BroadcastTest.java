/*
 * Drives the plug-in through ServerHarness to check scheduled broadcasts end to end: who receives
 * them, what a delivery holds, and how the interval, join delay, minimum players and minimum gap
 * shape their timing. Each test writes its config files into a fresh temporary folder, starts the
 * harness, runs script lines, and waits for output lines by occurrence, comparing the times it
 * gets back.
 */
package dev.solvozo.announcecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BroadcastTest {
    @TempDir
    Path root;

    @Test
    void scheduledAnnouncementReachesEligiblePlayersWithTitleSoundAndPlaceholders() throws Exception {
        try (ServerHarness server = new ServerHarness(root)
                .file("config.yml", "config-version: 1\nsettings:\n  minimum-gap-between-announcements: 0s\n  player-join-delay: 1s\n")
                .file("announcements.yml", """
                    announcements:
                      tip:
                        interval: 300ms
                        message: ["<gold>Tip</gold> of %announcecraft_total%", "second line"]
                        title: {enabled: true, text: "<gold>Hi</gold>", subtitle: "sub", fade-in: 5, stay: 20, fade-out: 5}
                        sound: {enabled: true, type: ENTITY_PLAYER_LEVELUP, pitch: 2}
                        conditions: {worlds: {mode: BLACKLIST, list: [nether]}}
                    """)
                .start()) {
            long joined = System.currentTimeMillis();
            // Nora joins in the nether, which the BLACKLIST excludes. Quiet holds the toggle
            // permission and switches off. Only Alex should receive.
            server.run("join Alex", "join Nora nether", "join Quiet", "perm Quiet announcecraft.toggle true", "as Quiet announcements off");
            // "1" is %announcecraft_total% resolved through the resolver, since exactly one
            // announcement is loaded.
            long first = server.await("[Alex] Tip of 1", 1);
            // The join delay is 1s; 950 ms leaves 50 ms of slack for clock and tick timing.
            assertTrue(first - joined >= 950, "delivered " + (first - joined) + " ms after the join");
            long second = server.await("[Alex] Tip of 1", 2);
            // The interval is 300 ms, checked with the same 50 ms of slack.
            assertTrue(second - first >= 250, "interval was " + (second - first) + " ms");
            List<String> out = server.texts();
            assertTrue(out.contains("[Alex] second line"));
            // LegacyFormatter turns <gold> into §6, and </gold> restores the empty starting style,
            // which is written as §r.
            assertTrue(out.contains("[Alex] title: §6Hi§r | subtitle: sub (5/20/5 ticks)"));
            // The pitch comes from the file; volume is not set there and shows 1.0.
            assertTrue(out.contains("[Alex] sound: minecraft:entity.player.levelup volume 1.0 pitch 2.0"));
            assertTrue(out.stream().noneMatch(line -> line.startsWith("[Nora] Tip") || line.startsWith("[Quiet] Tip")));
        }
    }

    @Test
    void minimumPlayersReceivePermissionAndSoundSwitchAreHonoured() throws Exception {
        try (ServerHarness server = new ServerHarness(root)
                .file("config.yml", ServerHarness.FAST_SETTINGS + "  require-receive-permission: true\n  sounds:\n    enabled: false\n")
                .file("announcements.yml", """
                    announcements:
                      crowd:
                        interval: 200ms
                        message: ["Crowd"]
                        sound: {enabled: true, type: ENTITY_PLAYER_LEVELUP}
                        conditions: {minimum-players: 2}
                    """)
                .start("join Alex")) {
            // With only Alex online, minimum-players 2 blocks the announcement through several 200
            // ms intervals.
            Thread.sleep(700);
            assertEquals(List.of(), server.times("[Alex] Crowd"));
            // Bob brings the count to 2 but is denied announcecraft.receive, which
            // require-receive-permission enforces.
            server.run("join Bob", "perm Bob announcecraft.receive false");
            server.await("[Alex] Crowd", 2);
            // Sounds are off globally, so no sound line appears even though the announcement
            // enables its sound.
            assertTrue(server.texts().stream().noneMatch(line -> line.startsWith("[Bob] Crowd") || line.contains("sound:")));
        }
    }

    @Test
    void announcementsDueTogetherKeepTheMinimumGap() throws Exception {
        try (ServerHarness server = new ServerHarness(root)
                .file("config.yml", "config-version: 1\nsettings:\n  minimum-gap-between-announcements: 1s\n  player-join-delay: 0s\n")
                .file("announcements.yml", """
                    announcements:
                      first: {interval: 200ms, message: ["One"]}
                      second: {interval: 200ms, message: ["Two"]}
                    """)
                .start("join Alex")) {
            // With equal schedules both come due together, and the stable sort sends One first.
            // Two waits for the gap's end. One comes due again inside the gap and is recorded
            // later than Two, so the order is One, Two, One, each about 1s apart.
            server.await("[Alex] Two", 1);
            server.await("[Alex] One", 2);
            List<Long> times = server.times("[Alex] ");
            assertTrue(times.size() >= 3);
            for (int i = 1; i < times.size(); i++) {
                // Every consecutive delivery must respect the 1s gap, less 50 ms of slack.
                assertTrue(times.get(i) - times.get(i - 1) >= 950, "gap " + (times.get(i) - times.get(i - 1)) + " ms in " + server.texts());
            }
        }
    }
}
