package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPIPlugin;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Stand-in for a Minecraft server, not a real one: it loads plug-in jars as a server does (plugin.yml,
 * main class, data folder plugins/NAME/, commands, permission defaults), runs their tasks and events
 * on one server thread at 20 ticks a second, and takes console lines (see runLine). Everything
 * players get and the console prints goes to the output, one line at a time.
 */
public class StandInServer implements Server, PluginManager {
    private static final long TICK_NANOS = 50_000_000L;
    private static final Pattern COMPONENT_TEXT = Pattern.compile("(?<!\\w)text:'((?:[^'\\\\]|\\\\.)*)'|'(?:[^'\\\\]|\\\\.)*'");

    private final File root;
    private final Consumer<String> output;
    private final StandInScheduler scheduler;
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<RegisteredHandler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final ConsoleCommandSender console = new Console();
    private volatile boolean running;
    private Thread thread;

    public StandInServer(File root, Consumer<String> output) {
        this.root = root;
        this.output = output;
        this.scheduler = new StandInScheduler(this::print);
    }

    /** Starts the server thread; from then on Bukkit's static calls reach this server. */
    public void start() {
        Bukkit.setServer(this);
        running = true;
        thread = new Thread(() -> {
            while (running) {
                long tickAt = System.nanoTime() + TICK_NANOS;
                for (long left = TICK_NANOS; left > 0; left = tickAt - System.nanoTime()) {
                    try {
                        Runnable job = queue.poll(left, TimeUnit.NANOSECONDS);
                        if (job != null) {
                            job.run();
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                scheduler.tick();
            }
        }, "Server thread");
        thread.setDaemon(true);
        thread.start();
    }

    /** Disables every plug-in, last loaded first, and ends the server thread. */
    public void stop() {
        call(() -> {
            print("Stopping the server");
            for (int i = plugins.size() - 1; i >= 0; i--) {
                disablePlugin(plugins.get(i));
            }
            running = false;
            return null;
        });
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Loads a plug-in jar (or a folder of classes) and enables it. */
    public Plugin load(File file) {
        return call(() -> {
            URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, getClass().getClassLoader());
            URL descriptor = loader.findResource("plugin.yml");
            if (descriptor == null) {
                throw new IllegalArgumentException(file + " holds no plugin.yml");
            }
            Map<?, ?> yaml;
            try (InputStream in = descriptor.openStream()) {
                yaml = mapOf(new Yaml(new SafeConstructor(new LoaderOptions())).load(in));
            }
            // A missing name, version or main becomes the text "null" here, where Bukkit rejects
            // such a plugin.yml; depend, softdepend and api-version are not read, and no onLoad
            // runs.
            PluginDescriptionFile description = new PluginDescriptionFile(
                String.valueOf(yaml.get("name")), String.valueOf(yaml.get("version")), String.valueOf(yaml.get("main")));
            print("Loading " + description.getFullName());
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
            // Only command names are read, not aliases, permission or usage, and a later plug-in's
            // command replaces an earlier one of the same name, which Bukkit keeps reachable as
            // plugin:command.
            mapOf(yaml.get("commands")).keySet().forEach(name ->
                commands.put(String.valueOf(name).toLowerCase(Locale.ROOT), new PluginCommand(String.valueOf(name), plugin)));
            mapOf(yaml.get("permissions")).forEach((node, spec) -> {
                Object value = mapOf(spec).get("default");
                permissionDefaults.put(String.valueOf(node), value == null ? "op" : String.valueOf(value));
            });
            enable(plugin, description, loader);
            return plugin;
        });
    }

    /** Installs the PlaceholderAPI stand-in; call it before loading plug-ins that use it. */
    public void installPlaceholderApi() {
        call(() -> {
            enable(new PlaceholderAPIPlugin(), new PluginDescriptionFile("PlaceholderAPI", "stand-in", PlaceholderAPIPlugin.class.getName()), null);
            return null;
        });
    }

    /**
     * Runs one console line on the server thread and waits for it: join PLAYER [WORLD] [op],
     * quit PLAYER, as PLAYER COMMAND, click PLAYER SLOT, drag PLAYER SLOT, perm PLAYER NODE true|false,
     * tab PLAYER PARTIAL-COMMAND, or else a command run by the console.
     */
    public void console(String line) {
        call(() -> {
            runLine(line);
            return null;
        });
    }

    private void runLine(String line) {
        String[] words = line.strip().split("\\s+");
        String[] parts = line.stripLeading().split("\\s+", 3);
        String rest = parts.length > 2 ? parts[2] : "";
        String verb = words[0].toLowerCase(Locale.ROOT);
        if (words.length < 2 || !List.of("join", "quit", "as", "click", "drag", "perm", "tab").contains(verb)) {
            dispatchCommand(console, line.strip());
            return;
        }
        StandInPlayer player = players.computeIfAbsent(words[1].toLowerCase(Locale.ROOT), key -> new StandInPlayer(this, words[1]));
        if (verb.equals("perm")) {
            player.setPermission(words[2], Boolean.parseBoolean(words[3]));
        } else if (verb.equals("join")) {
            if (!player.isOnline()) {
                String world = words.length > 2 && !words[2].equals("op") ? words[2] : "world";
                player.join(world, words[words.length - 1].equals("op"));
                print(player.getName() + " joined the game in " + world);
                callEvent(new PlayerJoinEvent(player));
            }
        } else if (!player.isOnline()) {
            print(player.getName() + " is not online");
        } else if (verb.equals("quit")) {
            callEvent(new PlayerQuitEvent(player));
            player.quit();
            print(player.getName() + " left the game");
        } else if (verb.equals("as")) {
            dispatchCommand(player, rest);
        } else if (verb.equals("click")) {
            click(player, Integer.parseInt(words[2]));
        } else if (verb.equals("drag")) {
            drag(player, Integer.parseInt(words[2]));
        } else {
            String[] typed = rest.split(" ", -1);
            PluginCommand command = getPluginCommand(typed[0].toLowerCase(Locale.ROOT));
            List<String> completions = command == null ? List.of() : command.tabComplete(player, typed[0], Arrays.copyOfRange(typed, 1, typed.length));
            player.receive("tab: " + String.join(", ", completions));
        }
    }

    /** A click the server lets through takes the item out of the slot. */
    private void click(StandInPlayer player, int slot) {
        Inventory inventory = player.openInventory();
        if (inventory == null) {
            print(player.getName() + " has no inventory open");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(inventory, player, slot);
        callEvent(event);
        ItemStack item = slot < inventory.getSize() ? inventory.getItem(slot) : null;
        if (event.isCancelled()) {
            print("click on slot " + slot + " cancelled");
        } else if (item != null) {
            inventory.setItem(slot, null);
            player.receive("takes " + item.getType() + " from slot " + slot);
        }
    }

    /** A drag the server lets through puts the PAPER on the player's cursor into the slot. */
    private void drag(StandInPlayer player, int slot) {
        Inventory inventory = player.openInventory();
        if (inventory == null) {
            print(player.getName() + " has no inventory open");
            return;
        }
        InventoryDragEvent event = new InventoryDragEvent(inventory, player);
        callEvent(event);
        if (event.isCancelled()) {
            print("drag over slot " + slot + " cancelled");
        } else if (slot < inventory.getSize()) {
            inventory.setItem(slot, new ItemStack(Material.PAPER));
            player.receive("puts PAPER in slot " + slot);
        }
    }

    private <T> T call(Callable<T> job) {
        FutureTask<T> task = new FutureTask<>(job);
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            queue.add(task);
        }
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private void enable(JavaPlugin plugin, PluginDescriptionFile description, URLClassLoader loader) {
        plugin.init(this, description, new File(root, "plugins/" + description.getName()), loader, logger(description.getName()));
        plugins.add(plugin);
        plugin.getLogger().info("Enabling " + description.getFullName());
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException e) {
            plugin.getLogger().severe("Error occurred while enabling " + description.getFullName() + ": " + e);
            e.printStackTrace();
            disablePlugin(plugin);
        }
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    private static Map<?, ?> mapOf(Object value) {
        return value instanceof Map<?, ?> map ? map : Map.of();
    }

    synchronized void print(String line) {
        output.accept(line);
    }

    /** plugin.yml's default for the node: true, false, op or not op; an undeclared node is op-only. */
    boolean permissionDefault(String node, boolean op) {
        // Any value not listed counts as op, while Bukkit maps more spellings and rejects unknown
        // values when it loads plugin.yml.
        return switch (permissionDefaults.getOrDefault(node, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }

    @Override
    public String getBukkitVersion() {
        return System.getProperty("standin.bukkit-version", "1.21.11-R0.1-SNAPSHOT");
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(StandInPlayer::isOnline).toList();
    }

    @Override
    public StandInScheduler getScheduler() { return scheduler; }
    @Override
    public PluginManager getPluginManager() { return this; }
    @Override
    public ConsoleCommandSender getConsoleSender() { return console; }
    /**
     * Expects a lower-case name: "Hello" finds nothing here, while Bukkit lowercases the name
     * itself.
     */
    @Override
    public PluginCommand getPluginCommand(String name) { return commands.get(name); }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new StandInInventory(owner, size, title);
    }

    /** Runs a plug-in command, or minecraft:tellraw PLAYER COMPONENT, whose text that player gets. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        if (label.equals("tellraw") || label.equals("minecraft:tellraw")) {
            String[] tellraw = line.split(" ", 3);
            // Only a plain player name is found, while vanilla tellraw also takes selectors such
            // as @a.
            StandInPlayer target = tellraw.length < 3 ? null : players.get(tellraw[1].toLowerCase(Locale.ROOT));
            if (target == null || !target.isOnline()) {
                sender.sendMessage("No player was found");
                return false;
            }
            StringBuilder text = new StringBuilder();
            // Only single-quoted text values are read: {text:'Hi',extra:[{text:'!'}]} gives "Hi!",
            // but the double-quoted {"text":"Hi"} gives an empty line, where vanilla would show
            // the text.
            Matcher matcher = COMPONENT_TEXT.matcher(tellraw[2]);
            while (matcher.find()) {
                if (matcher.group(1) != null) {
                    text.append(matcher.group(1).replaceAll("\\\\(.)", "$1"));
                }
            }
            target.receive(text.toString());
            return true;
        }
        PluginCommand command = getPluginCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            print("[SEVERE] " + e);
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    /** Also works from inside onEnable: onDisable runs, and the plug-in's tasks and listeners go. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            ((JavaPlugin) plugin).getLogger().info("Disabling " + plugin.getDescription().getFullName());
            // Only RuntimeException is caught, while Bukkit catches any Throwable from onDisable;
            // here an Error skips the task and listener cleanup below.
            try {
                ((JavaPlugin) plugin).setEnabled(false);
            } catch (RuntimeException e) {
                print("[SEVERE] Error occurred while disabling " + plugin.getName() + ": " + e);
            }
            scheduler.cancelTasks(plugin);
            handlers.removeIf(handler -> handler.plugin == plugin);
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned and the plug-in's state is not checked, while Bukkit
        // also finds non-public @EventHandler methods and refuses listeners of a disabled plug-in.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new RegisteredHandler(plugin, listener, method));
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        // Handlers run in registration order, while Bukkit orders them by EventPriority and can
        // skip cancelled events; this stub's EventHandler has no settings for either.
        for (RegisteredHandler handler : handlers) {
            if (handler.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method.invoke(handler.listener, event);
                } catch (InvocationTargetException e) {
                    print("[SEVERE] Could not pass " + event.getClass().getSimpleName() + " to " + handler.plugin.getName() + ": " + e.getCause());
                    e.getCause().printStackTrace();
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private record RegisteredHandler(Plugin plugin, Listener listener, Method method) {
    }

    /** The console: it has every permission and prints what it is sent. */
    private final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) { print(message); }
        /**
         * True for every node, while Bukkit's console, being op, lacks nodes whose plugin.yml
         * default is false or not op.
         */
        @Override
        public boolean hasPermission(String name) { return true; }
        @Override
        public String getName() { return "CONSOLE"; }
    }
}
