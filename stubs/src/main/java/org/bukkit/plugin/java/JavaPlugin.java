package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Stand-in for Bukkit's JavaPlugin. The stand-in server calls init and setEnabled, which the real
 * API keeps to its own loader.
 */
public abstract class JavaPlugin implements Plugin {
    /**
     * Unlike Bukkit's JavaPlugin, this stub offers no getConfig, saveDefaultConfig, reloadConfig,
     * saveConfig or onLoad.
     */
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private URLClassLoader classLoader;
    private Logger logger;
    private boolean enabled;

    public final void init(Server server, PluginDescriptionFile description, File dataFolder, URLClassLoader classLoader, Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = logger;
    }

    /** Runs onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public final boolean isEnabled() { return enabled; }
    @Override
    public final String getName() { return description.getName(); }
    @Override
    public final PluginDescriptionFile getDescription() { return description; }
    public final Server getServer() { return server; }
    public final File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }

    /** The command of that name that this plug-in's plugin.yml declares, or null. */
    public PluginCommand getCommand(String name) {
        // When another plug-in owns the plain name this returns null, while Bukkit then also tries
        // the name prefixed with this plug-in's name and a colon.
        PluginCommand command = server.getPluginCommand(name.toLowerCase(Locale.ROOT));
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** A file packed in the plug-in's own jar, or null. */
    public InputStream getResource(String filename) {
        try {
            URL url = classLoader == null ? null : classLoader.findResource(filename);
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies a packed file to the data folder, unless it exists there and replace is false. */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        File target = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + getName());
            }
            if (target.exists() && !replace) {
                logger.warning("Could not save " + target.getName() + " to " + target + " because " + target.getName() + " already exists.");
                return;
            }
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + target.getName() + " to " + target + ": " + e);
        }
    }
}
