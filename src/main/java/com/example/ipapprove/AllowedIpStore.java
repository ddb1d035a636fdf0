/*
 * Keeps the IP allowlist in memory and mirrors it to allowed-ips.yml in the plugin data folder.
 * Each address maps to an expiry time in epoch milliseconds, where 0 means permanent. loadFromDisk
 * must run before use and replaces the map wholesale. allow, deny and cleanupExpired change the
 * map under one lock, set a dirty flag and request a debounced save, so at most one delayed Bukkit
 * task is queued and writes come at least five seconds apart. flushNow skips the delay for
 * shutdown, and a failed write marks the state dirty again and reschedules.
 */
package com.example.ipapprove;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class AllowedIpStore {
    /**
     * Debounce window for disk writes.
     */
    private static final long SAVE_DEBOUNCE_MS = 5000;

    private final JavaPlugin plugin;
    private final File file;

    /**
     * Guards allowedIps, lastSaveMillis, dirty and pendingSaveTaskId; file writes happen outside
     * it on a copied snapshot.
     */
    private final Object lock = new Object();
    private final Map<String, Long> allowedIps = new HashMap<>();

    /** Last time we wrote allowed-ips.yml (ms since epoch). */
    private long lastSaveMillis = 0;

    /** True if allowedIps were modified since last successful save. */
    private boolean dirty = false;

    /** If a delayed save was scheduled, its task id is stored here. */
    private int pendingSaveTaskId = -1;

    public AllowedIpStore(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "allowed-ips.yml");
    }

    public void loadFromDisk() throws IOException, InvalidConfigurationException {
        ensureFileExists();

        YamlConfiguration yaml = newYamlConfiguration();
        yaml.load(file);

        Map<String, Long> loaded = new HashMap<>();

        // A file without the section loads as an empty allowlist rather than failing.
        ConfigurationSection allowedSec = yaml.getConfigurationSection("allowed");
        if (allowedSec != null) {
            for (String ip : allowedSec.getKeys(false)) {
                // Non-numeric values read as the default 0, and the max clamps negative values to
                // 0, so both load as permanent entries.
                long expiresAt = allowedSec.getLong(ip, 0);
                loaded.put(ip, Math.max(0, expiresAt));
            }
        }

        // The file is parsed before taking the lock, and only the swap is locked. Cancelling the
        // queued save and clearing dirty means the freshly read state is not rewritten, and
        // unsaved in-memory changes made before the reload are dropped.
        synchronized (lock) {
            cancelPendingSaveLocked();
            allowedIps.clear();
            allowedIps.putAll(loaded);
            dirty = false; // loaded state is the source of truth
        }
    }

    public void reloadFromDisk() throws IOException, InvalidConfigurationException {
        // Replaces in-memory state with disk contents.
        loadFromDisk();
    }

    /**
     * Add/update entry in memory and schedule a debounced save.
     */
    public void allow(String ip, long expiresAtEpochMillis) {
        synchronized (lock) {
            allowedIps.put(ip, expiresAtEpochMillis);
            dirty = true;
        }
        // Called after releasing the lock, because scheduleDebouncedSave takes the lock again
        // itself.
        scheduleDebouncedSave();
    }

    /**
     * @return true if the entry was removed.
     */
    public boolean deny(String ip) {
        boolean removed;
        synchronized (lock) {
            removed = allowedIps.remove(ip) != null;
            if (removed) {
                dirty = true;
            }
        }
        if (removed) {
            scheduleDebouncedSave();
        }
        return removed;
    }

    /**
     * Expiry is compared outside the lock on the copied value. An entry expiring at exactly the
     * current millisecond is already refused, which matches cleanupExpired removing at expiresAt
     * <= now; for example, expiresAt 1000 checked at now 1000 gives false.
     */
    public boolean isAllowed(String ip) {
        long expiresAt;
        synchronized (lock) {
            Long v = allowedIps.get(ip);
            if (v == null) return false;
            expiresAt = v;
        }

        // 0 => permanent
        return expiresAt == 0 || expiresAt > System.currentTimeMillis();
    }

    /**
     * Returns the raw stored value, or null when absent, without checking expiry, so callers such
     * as the info command prune first.
     */
    public Long getExpiresAt(String ip) {
        synchronized (lock) {
            return allowedIps.get(ip);
        }
    }

    /**
     * The copy is taken under the lock so callers can iterate and sort without holding it; its
     * order follows the HashMap and carries no meaning.
     */
    public Map<String, Long> snapshotAllowed() {
        synchronized (lock) {
            return new LinkedHashMap<>(allowedIps);
        }
    }

    public int cleanupExpired() {
        long now = System.currentTimeMillis();
        int removed = 0;
        synchronized (lock) {
            Iterator<Map.Entry<String, Long>> it = allowedIps.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Long> e = it.next();
                long expiresAt = e.getValue();
                // Zero marks a permanent entry, which is never pruned.
                if (expiresAt != 0 && expiresAt <= now) {
                    it.remove();
                    removed++;
                }
            }
            if (removed > 0) {
                dirty = true;
            }
        }

        if (removed > 0) {
            scheduleDebouncedSave();
        }
        return removed;
    }

    /**
     * Forces immediate save of state to disk (used on plugin disable).
     */
    public void flushNow() {
        // When nothing has changed, this only cancels a queued task. lastSaveMillis and dirty are
        // updated before the write. If the write fails, writeSnapshot sets dirty again, and its
        // reschedule returns early while the plugin is disabled.
        Map<String, Long> snapshot;
        synchronized (lock) {
            if (!dirty) {
                cancelPendingSaveLocked();
                return;
            }
            cancelPendingSaveLocked();
            snapshot = new LinkedHashMap<>(allowedIps);
            dirty = false;
            lastSaveMillis = System.currentTimeMillis();
        }

        writeSnapshot(snapshot);
    }

    private void ensureFileExists() throws IOException {
        File dataFolder = plugin.getDataFolder();
        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            throw new IOException("Cannot create plugin data folder: " + dataFolder.getAbsolutePath());
        }

        if (!file.exists()) {
            // Copies a bundled default if the jar holds one; the next check covers the case where
            // the file still does not exist.
            plugin.saveResource("allowed-ips.yml", false);
        }

        // Fallback that writes a file containing only an empty allowed section.
        if (!file.exists()) {
            YamlConfiguration yaml = newYamlConfiguration();
            yaml.createSection("allowed");
            yaml.save(file);
        }
    }

    private static YamlConfiguration newYamlConfiguration() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().pathSeparator('/');
        return yaml;
    }

    private void scheduleDebouncedSave() {
        synchronized (lock) {
            // An already queued task will include this change, since it snapshots the map only
            // when it runs.
            if (pendingSaveTaskId != -1) {
                return;
            }

            if (!plugin.isEnabled()) {
                // On shutdown, onDisable() will call flushNow().
                return;
            }

            long now = System.currentTimeMillis();
            // This is the part of the five-second window still left since the last write. For
            // example, a save 1200 ms ago gives 3800 ms, and one long past gives a negative value
            // clamped to 0.
            long delayMs = SAVE_DEBOUNCE_MS - (now - lastSaveMillis);
            if (delayMs < 0) {
                delayMs = 0;
            }

            // Converts to 50 ms server ticks, rounding up with a minimum of one tick. For example,
            // 3800 ms gives (3800+49)/50 = 76 ticks, 3810 ms gives 77, and 0 ms gives 1.
            long delayTicks = Math.max(1, (delayMs + 49) / 50);
            pendingSaveTaskId = Bukkit.getScheduler()
                    .runTaskLater(plugin, this::runScheduledSave, delayTicks)
                    .getTaskId();
        }
    }

    private void runScheduledSave() {
        Map<String, Long> snapshot;
        synchronized (lock) {
            // Clearing the id first lets both the re-queue below and later scheduleDebouncedSave
            // calls create a new task.
            pendingSaveTaskId = -1;

            if (!dirty) {
                return;
            }

            long now = System.currentTimeMillis();
            // If the task fires before the window has fully passed, it re-queues itself for the
            // remainder instead of writing.
            if (now - lastSaveMillis < SAVE_DEBOUNCE_MS) {
                long delayMs = SAVE_DEBOUNCE_MS - (now - lastSaveMillis);
                long delayTicks = Math.max(1, (delayMs + 49) / 50);
                pendingSaveTaskId = Bukkit.getScheduler()
                        .runTaskLater(plugin, this::runScheduledSave, delayTicks)
                        .getTaskId();
                return;
            }

            // The snapshot and flag reset happen under the lock, so changes made during the write
            // mark the state dirty again and get their own save.
            snapshot = new LinkedHashMap<>(allowedIps);
            dirty = false;
            lastSaveMillis = now;
        }

        writeSnapshot(snapshot);
    }

    /**
     * Builds a fresh document from the snapshot and overwrites the whole file, so entries removed
     * in memory also disappear from disk. Runs without holding the lock.
     */
    private void writeSnapshot(Map<String, Long> snapshot) {
        try {
            YamlConfiguration yaml = newYamlConfiguration();
            ConfigurationSection allowed = yaml.createSection("allowed");
            for (Map.Entry<String, Long> e : snapshot.entrySet()) {
                allowed.set(e.getKey(), e.getValue());
            }
            yaml.save(file);
        } catch (IOException ex) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save allowed-ips.yml", ex);
            // Keep state marked dirty so we can try again later.
            synchronized (lock) {
                dirty = true;
            }
            scheduleDebouncedSave();
        }
    }

    /**
     * The caller must already hold lock; -1 means no task is queued.
     */
    private void cancelPendingSaveLocked() {
        if (pendingSaveTaskId != -1) {
            Bukkit.getScheduler().cancelTask(pendingSaveTaskId);
            pendingSaveTaskId = -1;
        }
    }
}
