package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** Stand-in for Bukkit's YamlConfiguration, parsing with SnakeYAML. */
public class YamlConfiguration extends MemorySection {

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try {
            // SafeConstructor keeps a mapping with a "==" key as a plain section, where Bukkit
            // rebuilds it as a ConfigurationSerializable object.
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (root != null && !(root instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        fill(root == null ? Map.of() : (Map<?, ?>) root);
    }

    /** An unreadable or invalid file is logged and gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return configuration;
    }
}
