package dev.solvozo.announcecraft;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandSender;

import standin.StandInServer;

/**
 * Starts the stand-in server in a folder, loads the plug-in from the build output as a server
 * does, and keeps every output line with the time it came.
 */
final class ServerHarness implements AutoCloseable {
    static final String FAST_SETTINGS = "config-version: 1\nsettings:\n  minimum-gap-between-announcements: 0s\n  player-join-delay: 0s\n";

    private final List<Line> lines = new ArrayList<>();
    /** Every command line the server ran, tellraw components included. */
    final List<String> commands = new CopyOnWriteArrayList<>();
    private final Path root;
    private StandInServer server;

    ServerHarness(Path root) {
        this.root = root;
    }

    /** The offline-mode UUID the stand-in gives a player of that name. */
    static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    Path data(String name) {
        return root.resolve("plugins/AnnounceCraft").resolve(name);
    }

    /** Writes a file to the plug-in's data folder; before start, it takes the place of the default. */
    ServerHarness file(String name, String content) throws IOException {
        Files.createDirectories(data(name).getParent());
        Files.writeString(data(name), content);
        return this;
    }

    ServerHarness start(String... consoleLinesBeforeLoad) {
        return start(false, consoleLinesBeforeLoad);
    }

    ServerHarness start(boolean placeholderApi, String... consoleLinesBeforeLoad) {
        server = new StandInServer(root.toFile(), text -> {
            synchronized (lines) {
                lines.add(new Line(System.currentTimeMillis(), text));
            }
        }) {
            @Override
            public boolean dispatchCommand(CommandSender sender, String commandLine) {
                commands.add(commandLine);
                return super.dispatchCommand(sender, commandLine);
            }
        };
        server.start();
        if (placeholderApi) {
            server.installPlaceholderApi();
        }
        run(consoleLinesBeforeLoad);
        server.load(new File("target/classes"));
        return this;
    }

    /** Runs console lines and returns the output lines they gave. */
    List<String> run(String... consoleLines) {
        int mark = size();
        for (String line : consoleLines) {
            server.console(line);
        }
        return textsFrom(mark);
    }

    StandInServer server() {
        return server;
    }

    int size() {
        synchronized (lines) {
            return lines.size();
        }
    }

    List<String> textsFrom(int mark) {
        synchronized (lines) {
            return lines.subList(mark, lines.size()).stream().map(Line::text).toList();
        }
    }

    List<String> texts() {
        return textsFrom(0);
    }

    /** The times of the lines that start with the prefix. */
    List<Long> times(String prefix) {
        synchronized (lines) {
            return lines.stream().filter(line -> line.text().startsWith(prefix)).map(Line::at).toList();
        }
    }

    /** Waits up to ten seconds for count lines that start with the prefix; returns the time of the last. */
    long await(String prefix, int count) throws InterruptedException {
        for (long deadline = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < deadline; Thread.sleep(10)) {
            List<Long> found = times(prefix);
            if (found.size() >= count) {
                return found.get(count - 1);
            }
        }
        return fail("no " + count + " lines starting with '" + prefix + "' in:\n" + String.join("\n", texts()));
    }

    void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Override
    public void close() {
        stop();
    }

    private record Line(long at, String text) {
    }
}
