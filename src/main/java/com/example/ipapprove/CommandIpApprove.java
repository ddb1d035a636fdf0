/*
 * Handles /ipapprove and its tab completion for the console and for holders of ipapprove.admin.
 * onCommand routes the first argument, case-insensitively, to a handler. Each handler checks the
 * argument count, validates input, calls AllowedIpStore or PendingLog, and replies through the
 * plugin's localized msg templates. Expiries are epoch milliseconds (0 for permanent) and are
 * shown by formatExpiry as a remaining duration plus a local timestamp. The list and info
 * subcommands prune expired entries first, so they report the current store.
 */
package com.example.ipapprove;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.InvalidConfigurationException;

public final class CommandIpApprove implements CommandExecutor, TabCompleter {
    private static final String PERMISSION = "ipapprove.admin";

    /**
     * Absolute expiry times use the server's default time zone, fixed when the class loads.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    private final IpApprovePlugin plugin;
    private final AllowedIpStore allowedIpStore;
    private final PendingLog pendingLog;

    public CommandIpApprove(IpApprovePlugin plugin, AllowedIpStore allowedIpStore, PendingLog pendingLog) {
        this.plugin = plugin;
        this.allowedIpStore = allowedIpStore;
        this.pendingLog = pendingLog;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!hasAccess(sender)) {
            sender.sendMessage(plugin.msg("noPerm", Map.of("permission", PERMISSION)));
            return true;
        }

        // A bare /ipapprove with no arguments shows the main usage text.
        if (args.length == 0) {
            sender.sendMessage(plugin.msg("usageMain"));
            return true;
        }

        boolean ok;
        switch (args[0].toLowerCase(Locale.ROOT)) {
            // Every handler sends its own reply and returns true on every path, so Bukkit never
            // falls back to printing the plugin.yml usage string.
            case "allow" -> ok = handleAllow(sender, args);
            case "deny" -> ok = handleDeny(sender, args);
            case "list" -> ok = handleList(sender, args);
            case "pending" -> ok = handlePending(sender, args);
            case "info" -> ok = handleInfo(sender, args);
            case "reload" -> ok = handleReload(sender, args);
            default -> {
                sender.sendMessage(plugin.msg("unknownSubcommand"));
                ok = true;
            }
        }

        return ok;
    }

    private boolean handleAllow(CommandSender sender, String[] args) {
        // Accepts an address plus an optional minute count, and nothing more.
        if (args.length < 2 || args.length > 3) {
            sender.sendMessage(plugin.msg("usageAllow"));
            return true;
        }

        String ip = args[1];
        // Only literal addresses pass this check; the address is stored exactly as typed, without
        // normalizing.
        if (!isValidIpLiteral(ip)) {
            sender.sendMessage(plugin.msg("invalidIp", Map.of("ip", ip)));
            return true;
        }

        Long minutes = null;
        // Stays 0 when no minutes are given, and the store treats 0 as permanent.
        long expiresAt = 0;

        if (args.length == 3) {
            try {
                minutes = Long.parseLong(args[2]);
            } catch (NumberFormatException e) {
                sender.sendMessage(plugin.msg("minutesInteger"));
                return true;
            }

            if (minutes <= 0) {
                sender.sendMessage(plugin.msg("minutesPositive"));
                return true;
            }

            try {
                // Exact arithmetic turns overflow into an error reply instead of a wrapped expiry.
                // For example, 30 minutes adds 1,800,000 ms to now, while a count near
                // Long.MAX_VALUE throws here.
                long delta = Math.multiplyExact(minutes, 60_000L);
                expiresAt = Math.addExact(System.currentTimeMillis(), delta);
            } catch (ArithmeticException e) {
                sender.sendMessage(plugin.msg("minutesTooLarge"));
                return true;
            }
        }

        allowedIpStore.allow(ip, expiresAt);

        // The permanent word stands in for the number in both the reply and the console log.
        String minutesValue = (minutes == null) ? plugin.msg("ttlPermanentWord") : String.valueOf(minutes);
        sender.sendMessage(plugin.msg("allowed", Map.of(
                "ip", ip,
                "minutes", minutesValue
        )));

        plugin.logAllowed(ip, minutesValue);
        return true;
    }

    private boolean handleDeny(CommandSender sender, String[] args) {
        if (args.length != 2) {
            sender.sendMessage(plugin.msg("usageDeny"));
            return true;
        }

        // No address validation happens here, so any stored key, including ones read from the
        // file, can be removed.
        String ip = args[1];
        boolean removed = allowedIpStore.deny(ip);
        if (removed) {
            sender.sendMessage(plugin.msg("denied", Map.of("ip", ip)));
        } else {
            sender.sendMessage(plugin.msg("denyNotFound", Map.of("ip", ip)));
        }
        return true;
    }

    private boolean handleList(CommandSender sender, String[] args) {
        if (args.length != 1) {
            sender.sendMessage(plugin.msg("usageList"));
            return true;
        }

        // Pruning first keeps expired entries out of both the listing and the count.
        allowedIpStore.cleanupExpired();

        Map<String, Long> items = allowedIpStore.snapshotAllowed();
        if (items.isEmpty()) {
            sender.sendMessage(plugin.msg("listEmpty"));
            return true;
        }

        long now = System.currentTimeMillis();
        sender.sendMessage(plugin.msg("listHeader", Map.of("count", String.valueOf(items.size()))));

        items.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(e -> {
                    String info = formatExpiry(e.getValue(), now);
                    sender.sendMessage(plugin.msg("listEntry", Map.of(
                            "ip", e.getKey(),
                            "expiry", info
                    )));
                });

        return true;
    }

    private boolean handlePending(CommandSender sender, String[] args) {
        if (args.length != 1) {
            sender.sendMessage(plugin.msg("usagePending"));
            return true;
        }

        // Newest attempts come first; the log keeps only as many as the plugin's capacity allows.
        List<PendingLog.Entry> entries = pendingLog.snapshotNewestFirst();
        if (entries.isEmpty()) {
            sender.sendMessage(plugin.msg("pendingEmpty"));
            return true;
        }

        long now = System.currentTimeMillis();
        sender.sendMessage(plugin.msg("pendingHeader"));

        for (PendingLog.Entry entry : entries) {
            // Integer division truncates, and the clamp stops a backwards clock from showing
            // negative ages; for example, 61,999 ms reads as 61 seconds.
            long seconds = Math.max(0, (now - entry.timeMillis()) / 1000);

            sender.sendMessage(plugin.msg("pendingEntry", Map.of(
                    "ageSeconds", String.valueOf(seconds),
                    "name", entry.playerName(),
                    "ip", entry.ip()
            )));
        }

        return true;
    }

    private boolean handleInfo(CommandSender sender, String[] args) {
        if (args.length != 2) {
            sender.sendMessage(plugin.msg("usageInfo"));
            return true;
        }

        String ip = args[1];
        // Pruning first makes an expired address report as denied rather than as expired.
        allowedIpStore.cleanupExpired();

        Long expiresAt = allowedIpStore.getExpiresAt(ip);
        if (expiresAt == null) {
            sender.sendMessage(plugin.msg("infoDenied", Map.of("ip", ip)));
            return true;
        }

        long now = System.currentTimeMillis();
        String expiry = formatExpiry(expiresAt, now);
        sender.sendMessage(plugin.msg("infoAllowed", Map.of("ip", ip, "expiry", expiry)));
        return true;
    }

    private boolean handleReload(CommandSender sender, String[] args) {
        if (args.length != 1) {
            sender.sendMessage(plugin.msg("usageReload"));
            return true;
        }

        // The store reloads before the language settings, so if the store fails, the old messages
        // stay in place and the failure reply uses them.
        try {
            allowedIpStore.reloadFromDisk();
            plugin.reloadLanguageConfig();
            sender.sendMessage(plugin.msg("reloaded"));
        } catch (IOException | InvalidConfigurationException e) {
            sender.sendMessage(plugin.msg("reloadFailed"));
            plugin.getLogger().severe("Failed to reload files: " + e.getMessage());
        }

        return true;
    }

    private static boolean hasAccess(CommandSender sender) {
        // The console is always allowed, whatever its permissions.
        return sender instanceof ConsoleCommandSender || sender.hasPermission(PERMISSION);
    }

    /**
     * The filter runs before getByName and passes only four dotted octets of 0-255, or hex digits,
     * colons and dots with a colon before any dot, which getByName parses as IPv6 and never looks
     * up. Host names would otherwise trigger a DNS lookup.
     */
    private static boolean isValidIpLiteral(String ip) {
        if (ip == null || ip.isBlank()) return false;
        if (!ip.matches("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)"
                + "|[0-9A-Fa-f]*:[0-9A-Fa-f:.]*")) return false;
        try {
            // The regex still admits malformed IPv6 forms such as ":::", which getByName rejects
            // here; the resulting address object is discarded.
            InetAddress.getByName(ip);
            return true;
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /**
     * For example, 90,061,000 ms remaining is 90,061 s, which splits into 1 day, 1 hour, 1 minute
     * and 1 second. Zero units are skipped, so less than one second remaining leaves an empty
     * duration.
     */
    private String formatExpiry(long expiresAt, long nowMillis) {
        if (expiresAt == 0) {
            return plugin.msg("expiryPermanent");
        }

        long remainingMs = expiresAt - nowMillis;
        if (remainingMs <= 0) {
            return plugin.msg("expiryExpired");
        }

        long remainingSec = remainingMs / 1000;
        long days = remainingSec / 86400;
        // Taking the modulo before each division keeps every unit below the next larger one.
        long hours = (remainingSec % 86400) / 3600;
        long minutes = (remainingSec % 3600) / 60;
        long seconds = remainingSec % 60;

        StringBuilder sb = new StringBuilder();
        appendUnit(sb, days, plugin.msg("unitDay"));
        appendUnit(sb, hours, plugin.msg("unitHour"));
        appendUnit(sb, minutes, plugin.msg("unitMinute"));
        appendUnit(sb, seconds, plugin.msg("unitSecond"));

        String at = TIME_FORMAT.format(Instant.ofEpochMilli(expiresAt));
        return plugin.msg("expiryIn", Map.of("duration", sb.toString().trim(), "at", at));
    }

    private static void appendUnit(StringBuilder sb, long value, String unit) {
        if (value <= 0) return;
        // Spaces go only between units; the unit text from the language file follows its number
        // directly.
        if (!sb.isEmpty()) sb.append(' ');
        sb.append(value).append(unit);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Senders without access get no suggestions at all.
        if (!hasAccess(sender)) {
            return List.of();
        }

        if (args.length == 1) {
            return filterByPrefix(Arrays.asList("allow", "deny", "list", "pending", "info", "reload"), args[0]);
        }

        if (args.length == 2) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            // Only deny and info take a stored address, so only they are offered the allowlist.
            // Expired entries are included, since no pruning runs here.
            if (sub.equals("deny") || sub.equals("info")) {
                List<String> ips = allowedIpStore.snapshotAllowed().keySet().stream()
                        .sorted(Comparator.naturalOrder())
                        .collect(Collectors.toList());
                return filterByPrefix(ips, args[1]);
            }
        }

        return List.of();
    }

    private static List<String> filterByPrefix(List<String> values, String prefix) {
        // Matching is case-insensitive, so uppercase hex in IPv6 addresses or in typed subcommands
        // still matches.
        String lowerPrefix = prefix.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(lowerPrefix)) {
                result.add(value);
            }
        }
        return result;
    }

}
