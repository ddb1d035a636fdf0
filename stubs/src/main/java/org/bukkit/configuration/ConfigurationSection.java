// Stand-in for the Bukkit API, which no registry here serves: a section of a configuration, whose paths
// are keys joined by the root's path separator.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final FileConfiguration root;

    /** A null root makes this section the root, which must then be a FileConfiguration. */
    protected ConfigurationSection(FileConfiguration root) {
        this.root = root != null ? root : (FileConfiguration) this;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    /** A value that is not a number gives def. */
    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public Set<String> getKeys(boolean deep) {
        return getValues(deep).keySet();
    }

    /** With deep, the values of child sections follow each section under their joined paths. */
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        map.forEach((key, value) -> {
            values.put(key, value);
            if (deep && value instanceof ConfigurationSection section) {
                section.getValues(true).forEach((child, v) -> values.put(key + separator() + child, v));
            }
        });
        return values;
    }

    public void set(String path, Object value) {
        int i = path.indexOf(separator());
        if (i < 0) {
            // A null value is kept as a key here; Bukkit's set removes the key instead.
            map.put(path, value);
            return;
        }
        String head = path.substring(0, i);
        ConfigurationSection child = getConfigurationSection(head);
        (child != null ? child : createSection(head)).set(path.substring(i + 1), value);
    }

    public ConfigurationSection createSection(String path) {
        ConfigurationSection section = new ConfigurationSection(root);
        set(path, section);
        return section;
    }

    private Object get(String path) {
        int i = path.indexOf(separator());
        if (i < 0) {
            return map.get(path);
        }
        ConfigurationSection child = getConfigurationSection(path.substring(0, i));
        return child != null ? child.get(path.substring(i + 1)) : null;
    }

    private char separator() {
        return root.options().pathSeparator();
    }
}
