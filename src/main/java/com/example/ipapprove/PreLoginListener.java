/*
 * Gates each incoming connection before login. It prunes expired entries, then checks the
 * connecting address against the allowlist. A refused connection is recorded in the pending log,
 * kicked with the localized blocked message and reported on the console. LOWEST priority makes
 * this handler run before others on the same event.
 */
package com.example.ipapprove;

import java.net.InetAddress;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public final class PreLoginListener implements Listener {
    private final IpApprovePlugin plugin;
    private final AllowedIpStore allowedIpStore;
    private final PendingLog pendingLog;

    public PreLoginListener(IpApprovePlugin plugin, AllowedIpStore allowedIpStore, PendingLog pendingLog) {
        this.plugin = plugin;
        this.allowedIpStore = allowedIpStore;
        this.pendingLog = pendingLog;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // Drop expired entries before checking the connecting address.
        allowedIpStore.cleanupExpired();

        String playerName = event.getName();
        String ip = extractIp(event.getAddress());

        if (allowedIpStore.isAllowed(ip)) {
            return;
        }

        // Every refused attempt is recorded, so repeated tries by one player appear as separate
        // entries.
        pendingLog.add(System.currentTimeMillis(), playerName, ip);

        event.disallow(
                AsyncPlayerPreLoginEvent.Result.KICK_WHITELIST,
                plugin.msg("blocked", Map.of("ip", ip))
        );

        plugin.logBlocked(playerName, ip);
    }

    private static String extractIp(InetAddress address) {
        if (address == null) {
            // The placeholder address is refused unless that exact string appears in the store.
            return "unknown";
        }

        String ip = address.getHostAddress();
        if (ip == null || ip.isBlank()) {
            return "unknown";
        }
        return ip;
    }
}
