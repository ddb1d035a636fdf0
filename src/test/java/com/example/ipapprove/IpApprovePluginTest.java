package com.example.ipapprove;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loads the plugin from the build's classes into the stand-in server, as it loads plugins/*.jar. */
class IpApprovePluginTest {
    /**
     * JUnit gives each test a new temporary folder, used as the server folder, so files from one
     * test never reach another.
     */
    @TempDir
    File dir;
    /**
     * Null after stop, so tearDown skips a second stop.
     */
    private Server server;

    /**
     * The Server constructor also points the static Bukkit accessor at the new server, and load
     * enables the plugin before it returns.
     */
    private JavaPlugin start() throws Exception {
        server = new Server();
        return server.load(getClass().getClassLoader(), dir);
    }

    /**
     * Disables the plugin, so its onDisable runs, then ends the scheduler's main thread; tests
     * that read allowed-ips.yml right after a command call this first.
     */
    private void stop() {
        server.stop();
        server = null;
    }

    @AfterEach
    void tearDown() {
        if (server != null) {
            stop();
        }
    }

    /**
     * Returns only the text printed while this line ran; the sender is the console, which holds
     * every permission, unless the line starts with "player <name>".
     */
    private String run(String line) throws Exception {
        return server.dispatch(line);
    }

    /**
     * The event is fired on the test thread, as the real pre-login runs off the main thread;
     * handlers change its result through disallow.
     */
    private AsyncPlayerPreLoginEvent login(String name, String ip) throws Exception {
        AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name, InetAddress.getByName(ip));
        server.getPluginManager().callEvent(event);
        return event;
    }

    private File file(String name) {
        return new File(dir, "plugins/IpApprove/" + name);
    }

    /**
     * mkdirs lets a file be seeded before the first start, when the data folder does not exist
     * yet.
     */
    private void write(String name, String text) throws IOException {
        file(name).getParentFile().mkdirs();
        Files.writeString(file(name).toPath(), text);
    }

    @Test
    void enableWritesDefaultFilesAndBrokenAllowListDisables() throws Exception {
        assertTrue(start().isEnabled());
        assertTrue(file("config.yml").isFile());
        assertEquals("allowed: {}", Files.readString(file("allowed-ips.yml").toPath()).strip());
        stop();

        // The unclosed flow list is a YAML parse error; the plugin turns itself off during enable,
        // and the server then reports its command as unknown because command skips disabled
        // plugins.
        write("allowed-ips.yml", "allowed: [unclosed");
        assertFalse(start().isEnabled());
        assertEquals("Unknown command: ipapprove\n", run("ipapprove list"));
    }

    @Test
    void loginGateKicksUnknownAndExpiredAndPassesAllowed() throws Exception {
        // Values are expiry times in epoch milliseconds: 1000 lies long in the past, and 0 is the
        // permanent entry.
        write("allowed-ips.yml", "allowed:\n  192.0.2.5: 1000\n  192.0.2.6: 0\n");
        start();
        AsyncPlayerPreLoginEvent kicked = login("Alex", "192.0.2.9");
        assertEquals(AsyncPlayerPreLoginEvent.Result.KICK_WHITELIST, kicked.getLoginResult());
        assertEquals("\u00a7cYour IP 192.0.2.9 is not approved on this server.", kicked.getKickMessage());
        // The plugin's console notice is printed before the server's own kick line.
        assertTrue(run("login Old 192.0.2.5").contains("Blocked Old from 192.0.2.5.\nOld was kicked"));
        assertEquals("Sam joined\n", run("login Sam 192.0.2.6"));
        String pending = run("ipapprove pending");
        // Alex (unknown IP) and Old (expired entry) are recorded as blocked; Sam, who got in, is
        // not.
        assertTrue(pending.contains("Old") && pending.contains("Alex") && !pending.contains("Sam"));
    }

    @Test
    void allowStoresPermanentAndTimedEntriesAndRejectsBadInput() throws Exception {
        start();
        // Each pair is a command and text its reply must contain; 999999999999999 minutes is about
        // 6e19 ms, past Long.MAX_VALUE (about 9.2e18).
        String[][] rejected = {
                {"ipapprove allow not-an-ip", "not-an-ip is not a valid IP address."},
                {"ipapprove allow 198.51.100.2 ten", "Minutes must be a whole number."},
                {"ipapprove allow 198.51.100.2 0", "Minutes must be greater than 0."},
                {"ipapprove allow 198.51.100.2 999999999999999", "Minutes is too large."},
                {"ipapprove allow", "Usage: /ipapprove allow <ip> [minutes]"},
                {"ipapprove allow 198.51.100.2 1 2", "Usage: /ipapprove allow <ip> [minutes]"}};
        for (String[] c : rejected) {
            assertTrue(run(c[0]).contains(c[1]), c[0]);
        }
        // None of the rejected commands stored an entry.
        assertTrue(run("ipapprove list").contains("No IPs are allowed."));

        assertTrue(run("ipapprove allow 203.0.113.7").contains("Allowed 203.0.113.7 (minutes: permanent)."));
        // before and after bracket the command, so the stored expiry (now plus 10 minutes, 600000
        // ms) can be checked without a fixed clock.
        long before = System.currentTimeMillis();
        run("ipapprove allow 198.51.100.2 10");
        long after = System.currentTimeMillis();
        stop();
        String saved = Files.readString(file("allowed-ips.yml").toPath());
        assertTrue(saved.contains("203.0.113.7: 0"));
        Matcher timed = Pattern.compile("198\\.51\\.100\\.2: (\\d+)").matcher(saved);
        assertTrue(timed.find());
        long expiresAt = Long.parseLong(timed.group(1));
        assertTrue(expiresAt >= before + 600_000 && expiresAt <= after + 600_000);
    }

    @Test
    void denyRemovesOrReportsNotFound() throws Exception {
        start();
        run("ipapprove allow 203.0.113.7");
        assertTrue(run("ipapprove deny 203.0.113.7").contains("Removed 203.0.113.7."));
        assertTrue(run("ipapprove deny 203.0.113.7").contains("203.0.113.7 was not found."));
        assertEquals(AsyncPlayerPreLoginEvent.Result.KICK_WHITELIST, login("Sam", "203.0.113.7").getLoginResult());
    }

    @Test
    void listPrunesExpiredAndSortsWithTimeLeft() throws Exception {
        start();
        assertTrue(run("ipapprove list").contains("No IPs are allowed."));
        // 90_061_000 ms is 1 d (86_400_000) + 1 h (3_600_000) + 1 m (60_000) + 1 s (1_000); the
        // extra 900 ms keeps the shown time at 1s while the test runs, with seconds rounded down.
        long inOneDayHourMinuteSecond = System.currentTimeMillis() + 90_061_000L + 900;
        write("allowed-ips.yml", "allowed:\n  10.0.0.3: 1000\n  10.0.0.2: " + inOneDayHourMinuteSecond
                + "\n  10.0.0.1: 0\n");
        run("ipapprove reload");
        String[] lines = run("ipapprove list").split("\n");
        assertEquals(3, lines.length);
        assertTrue(lines[0].contains("Allowed IPs (2):"));
        assertTrue(lines[1].contains("10.0.0.1\u00a77: permanent"));
        assertTrue(lines[2].contains("10.0.0.2\u00a77: expires in 1d 1h 1m 1s (at "));
    }

    @Test
    void pendingKeepsTheLastFiftyNewestFirst() throws Exception {
        start();
        assertTrue(run("ipapprove pending").contains("No blocked attempts."));
        // Fifty-one attempts, p0 to p50, from one IP; only the last fifty are kept, so p0 is
        // dropped.
        for (int i = 0; i <= 50; i++) {
            login("p" + i, "192.0.2.1");
        }
        String[] lines = run("ipapprove pending").split("\n");
        // The header plus fifty lines, newest first: p50 is at index 1 and p1 at index 50.
        assertEquals(51, lines.length);
        assertTrue(lines[1].contains("p50\u00a77 from \u00a7f192.0.2.1"));
        assertTrue(lines[50].contains("p1\u00a77"));
    }

    @Test
    void infoShowsExpiryOrDenied() throws Exception {
        start();
        run("ipapprove allow 198.51.100.2 30");
        // Thirty minutes minus the few milliseconds already passed shows as 29m 59s.
        assertTrue(run("ipapprove info 198.51.100.2").contains("198.51.100.2 is allowed: expires in 29m 59s"));
        assertTrue(run("ipapprove info 192.0.2.1").contains("192.0.2.1 is not allowed."));
    }

    @Test
    void reloadReadsEditedFilesAndKeepsListWhenBroken() throws Exception {
        start();
        write("allowed-ips.yml", "allowed:\n  192.0.2.7: 0\n");
        // Relies on the default config.yml containing "lang: en".
        write("config.yml", Files.readString(file("config.yml").toPath()).replace("lang: en", "lang: ru"));
        assertTrue(run("ipapprove reload").contains("allowed-ips.yml и config.yml перезагружены."));
        assertTrue(run("ipapprove info 192.0.2.7").contains("192.0.2.7 разрешён: навсегда"));

        write("allowed-ips.yml", "- not a map");
        assertTrue(run("ipapprove reload").contains("Перезагрузка не удалась"));
        assertEquals(AsyncPlayerPreLoginEvent.Result.ALLOWED, login("Sam", "192.0.2.7").getLoginResult());
    }

    @Test
    void tabCompletesSubcommandsAndStoredIpsOnlyWithAccess() throws Exception {
        start();
        run("ipapprove allow 203.0.113.7");
        run("ipapprove allow 198.51.100.2");
        // The typed prefix matches case-insensitively, so "D" offers deny.
        assertEquals("[deny]\n", run("tab ipapprove D"));
        // The trailing space gives an empty last argument, which matches every subcommand.
        assertEquals("[allow, deny, list, pending, info, reload]\n", run("tab ipapprove "));
        // Stored IPs are offered in sorted order, whatever order they were added in.
        assertEquals("[198.51.100.2, 203.0.113.7]\n", run("tab ipapprove info "));
        assertEquals("[203.0.113.7]\n", run("tab ipapprove deny 2"));
        assertEquals("[]\n", run("tab ipapprove list "));
        // A player without ipapprove.admin gets no completions at all.
        assertEquals("[]\n", run("player Alex tab ipapprove "));
    }

    @Test
    void playerWithoutPermissionGetsNoPermAndChangesNothing() throws Exception {
        start();
        assertEquals("[to Alex] \u00a7cYou need the permission ipapprove.admin.\n",
                run("player Alex ipapprove allow 203.0.113.7"));
        assertTrue(run("ipapprove list").contains("No IPs are allowed."));
    }

    @Test
    void languageFallsBackToEnglishThenToTheKey() throws Exception {
        // The upper-case RU still selects the ru messages, and &c becomes a colour code. The
        // unknown {x} is left as typed. A key missing from ru falls back to en, and a key missing
        // from both prints the key itself.
        write("config.yml", "lang: RU\nmessages:\n  en:\n    listEmpty: '&aempty {x}'\n    infoDenied: 'en {ip}'\n"
                + "  ru:\n    infoDenied: '&cнет {ip}'\n");
        start();
        assertEquals("\u00a7cнет 1.2.3.4\n", run("ipapprove info 1.2.3.4"));
        assertEquals("\u00a7aempty {x}\n", run("ipapprove list"));
        assertEquals("denyNotFound\n", run("ipapprove deny 1.2.3.4"));

        // de has no messages section, so each message comes from en.
        write("config.yml", Files.readString(file("config.yml").toPath()).replace("RU", "de"));
        run("ipapprove reload");
        assertEquals("en 1.2.3.4\n", run("ipapprove info 1.2.3.4"));
    }

    @Test
    void changesAreSavedByTheDebounceAndSurviveARestart() throws Exception {
        start();
        run("ipapprove allow 203.0.113.7");
        // Polls for up to 40 × 50 ms = 2 s, so the delayed save has time to write the file while
        // the server keeps running.
        for (int i = 0; i < 40 && !Files.readString(file("allowed-ips.yml").toPath()).contains("203.0.113.7"); i++) {
            Thread.sleep(50);
        }
        assertTrue(Files.readString(file("allowed-ips.yml").toPath()).contains("203.0.113.7: 0"));
        // This second allow is not waited for; stop must save it, since the restart reads it back.
        run("ipapprove allow 198.51.100.2");
        stop();

        start();
        assertEquals(AsyncPlayerPreLoginEvent.Result.ALLOWED, login("Sam", "198.51.100.2").getLoginResult());
    }
}
