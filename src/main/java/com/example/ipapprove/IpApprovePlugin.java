/*
 * Plugin entry point. On enable it loads the config messages and the allowlist store, registers
 * the pre-login listener and the /ipapprove command, and starts an expiry sweep every 1200 ticks.
 * On disable it flushes unsaved allowlist changes. It also owns the message lookup used by the
 * listener and the command: it picks English or Russian templates from config, fills in
 * {placeholders}, then translates '&' colour codes.
 */
package com.example.ipapprove;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class IpApprovePlugin extends JavaPlugin {
    private AllowedIpStore allowedIpStore;
    private PendingLog pendingLog;

    /**
     * These fields are read from the asynchronous pre-login handler as well as the main thread, so
     * reloads replace them whole with immutable copies rather than editing them in place.
     */
    private volatile String lang = "en";
    private volatile Map<String, String> enMessages = Map.of();
    private volatile Map<String, String> ruMessages = Map.of();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Messages load first, so the error paths below and the other classes can already use msg.
        reloadLanguageConfig();

        allowedIpStore = new AllowedIpStore(this);
        pendingLog = new PendingLog(50);

        try {
            // A broken allowlist file disables the plugin before the login gate or the command is
            // registered.
            allowedIpStore.loadFromDisk();
        } catch (IOException | InvalidConfigurationException e) {
            getLogger().severe("Failed to load allowed-ips.yml: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        getServer().getPluginManager().registerEvents(new PreLoginListener(this, allowedIpStore, pendingLog), this);

        PluginCommand command = getCommand("ipapprove");
        if (command == null) {
            getLogger().severe("Command /ipapprove is not defined in plugin.yml");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        CommandIpApprove commandExecutor = new CommandIpApprove(this, allowedIpStore, pendingLog);
        command.setExecutor(commandExecutor);
        command.setTabCompleter(commandExecutor);

        // Periodic cleanup for expired allow entries.
        getServer().getScheduler().runTaskTimer(this, allowedIpStore::cleanupExpired, 20L * 60L, 20L * 60L);
    }

    @Override
    public void onDisable() {
        // Null only if onEnable failed before creating the store. A store whose load failed has
        // nothing dirty, so flushNow just returns.
        if (allowedIpStore != null) {
            allowedIpStore.flushNow();
        }
    }

    public void reloadLanguageConfig() {
        reloadConfig();
        FileConfiguration cfg = getConfig();

        String rawLang = cfg.getString("lang", "en");
        String normalized = rawLang == null ? "en" : rawLang.toLowerCase(Locale.ROOT);
        // Any value other than ru, in any letter case, becomes en.
        this.lang = normalized.equals("ru") ? "ru" : "en";

        this.enMessages = Map.copyOf(loadMessages(cfg, "messages.en"));
        this.ruMessages = Map.copyOf(loadMessages(cfg, "messages.ru"));
    }

    public String msg(String key) {
        return msg(key, Map.of());
    }

    public String msg(String key, Map<String, String> placeholders) {
        String out = resolveMessage(key);

        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // Placeholders are replaced in the map's order. Colour codes are translated
            // afterwards, so an '&' code inside a placeholder value is translated too.
            out = out.replace("{" + entry.getKey() + "}", entry.getValue());
        }

        return ChatColor.translateAlternateColorCodes('&', out);
    }

    public void logBlocked(String playerName, String ip) {
        getServer().getConsoleSender().sendMessage(msg("consoleBlocked", Map.of(
                "name", playerName,
                "ip", ip
        )));
    }

    public void logAllowed(String ip, String minutes) {
        getServer().getConsoleSender().sendMessage(msg("consoleAllowed", Map.of(
                "ip", ip,
                "minutes", minutes
        )));
    }

    private String resolveMessage(String key) {
        // Lookup order is the selected language, then English, then the key itself, so a missing
        // template displays its key name.
        Map<String, String> selected = "ru".equals(lang) ? ruMessages : enMessages;
        String selectedMessage = selected.get(key);
        if (selectedMessage != null) {
            return selectedMessage;
        }

        String enFallback = enMessages.get(key);
        if (enFallback != null) {
            return enFallback;
        }

        return key;
    }

    private static Map<String, String> loadMessages(FileConfiguration cfg, String path) {
        ConfigurationSection section = cfg.getConfigurationSection(path);
        if (section == null) {
            return Map.of();
        }

        Map<String, String> result = new HashMap<>();
        // The read is deep, so nested keys come back as dotted paths; non-string values such as
        // lists or subsections are skipped.
        for (Map.Entry<String, Object> entry : section.getValues(true).entrySet()) {
            if (entry.getValue() instanceof String value) {
                result.put(entry.getKey(), value);
            }
        }
        return result;
    }
}
