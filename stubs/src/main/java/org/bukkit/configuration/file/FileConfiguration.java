// Stand-in for the Bukkit API, which no registry here serves: a configuration kept in a file.
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
    private final Options options = new Options();

    protected FileConfiguration() {
        super(null);
    }

    public Options options() {
        return options;
    }

    public static final class Options {
        private char pathSeparator = '.';

        public char pathSeparator() {
            return pathSeparator;
        }

        public Options pathSeparator(char value) {
            pathSeparator = value;
            return this;
        }
    }
}
