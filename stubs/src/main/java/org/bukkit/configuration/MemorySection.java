package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Stand-in for Bukkit's MemorySection: values in file order, nested mappings as sections. */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    protected MemorySection() {
    }

    /** Replaces the contents with a parsed mapping; each nested mapping becomes a section. */
    protected void fill(Map<?, ?> source) {
        values.clear();
        source.forEach((key, value) -> {
            Object stored = value;
            if (value instanceof Map<?, ?> nested) {
                MemorySection section = new MemorySection();
                section.fill(nested);
                stored = section;
            }
            values.put(String.valueOf(key), stored);
        });
    }

    /**
     * An empty path looks up the key "" and so finds nothing, where Bukkit's get returns the
     * section itself for an empty path.
     */
    private Object get(String path) {
        MemorySection section = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.values.get(parts[i]) instanceof MemorySection next)) {
                return null;
            }
            section = next;
        }
        return section.values.get(parts[parts.length - 1]);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection section) {
                section.getKeys(true).forEach(child -> keys.add(key + "." + child));
            }
        });
        return keys;
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number value ? value.doubleValue() : def;
    }

    /** Strings, numbers and booleans of a list, as text; empty when the path holds no list. */
    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean) {
                    result.add(item.toString());
                }
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }
}
