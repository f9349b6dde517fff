/*
 * Lacks Bukkit's set, contains and many other methods.
 */
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/** Stand-in for Bukkit's ConfigurationSection: paths are dotted ("settings.sounds.enabled"). */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    String getString(String path, String def);
    boolean getBoolean(String path, boolean def);
    int getInt(String path, int def);
    double getDouble(String path, double def);
    List<String> getStringList(String path);
    ConfigurationSection getConfigurationSection(String path);
}
