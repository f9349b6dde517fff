package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * The stand-in server's start: java -jar stand-in-server.jar [--placeholderapi] PLUGIN.jar. It
 * runs in the current folder (plug-in data goes to plugins/), loads and enables the plug-in, then
 * runs each line of standard input as a console line until "stop" or the end of input.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        boolean placeholderApi = false;
        File jar = null;
        for (String arg : args) {
            if (arg.equals("--placeholderapi")) {
                placeholderApi = true;
            } else {
                jar = new File(arg);
            }
        }
        if (jar == null) {
            out.println("Usage: java -jar stand-in-server.jar [--placeholderapi] PLUGIN.jar");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File("."), out::println);
        server.start();
        if (placeholderApi) {
            server.installPlaceholderApi();
        }
        server.load(jar);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) {
            if (!line.isBlank()) {
                server.console(line);
            }
        }
        server.stop();
    }
}
