package standin;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;

/** Stand-in registry: every public constant of a Keyed type, found by its key. Public, as the plug-in reflects on it. */
public final class KeyedRegistry<T extends Keyed> implements Registry<T> {
    private final Map<NamespacedKey, T> entries = new HashMap<>();

    public KeyedRegistry(Class<T> type) {
        for (Field field : type.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && type.isAssignableFrom(field.getType())) {
                try {
                    T value = type.cast(field.get(null));
                    entries.put(value.getKey(), value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    @Override
    public T get(NamespacedKey key) {
        return entries.get(key);
    }
}
