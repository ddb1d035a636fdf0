// Stand-in for a Bukkit server, which no registry here serves. Started in a server folder, it loads each
// plugins/*.jar, enables it, and runs console lines until "stop" or the end of input:
//   <command> [args]                a plugin command as the console
//   login <name> <ip>               a player connects (pre-login, off the main thread)
//   player <name> <command> [args]  the command as a player who has no permissions
//   tab <command> [args]            prints the completions; a trailing space is an empty last argument
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final StringBuffer printed = new StringBuffer();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        public void sendMessage(String message) {
            print(message);
        }

        public boolean hasPermission(String name) {
            return true;
        }
    };

    public Server() {
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        File folder = new File("").getAbsoluteFile();
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()), folder);
        }
        server.print("Ready: " + server.plugins.size() + " plugin(s). Type a command, login, player, tab or stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) {
            try {
                server.dispatch(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        server.stop();
    }

    /** Loads and enables the plugin whose plugin.yml the loader holds; its data folder is plugins/<name>. */
    public JavaPlugin load(ClassLoader loader, File serverFolder) throws Exception {
        YamlConfiguration description = new YamlConfiguration();
        try (Reader reader = new InputStreamReader(loader.getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8)) {
            description.load(reader);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getString("main", null))
                .getDeclaredConstructor().newInstance();
        String name = description.getString("name", null);
        plugin.init(this, loader, description, new File(serverFolder, "plugins/" + name));
        plugins.add(plugin);
        onMain(() -> plugin.setEnabled(true));
        print("Enabled " + name + ": " + plugin.isEnabled());
        return plugin;
    }

    /** Runs one console line and returns what it printed. */
    public String dispatch(String line) throws Exception {
        int start = printed.length();
        String[] words = line.stripLeading().split(" +", -1);
        CommandSender sender = console;
        int i = 0;
        if (words[0].equals("player")) {
            sender = player(words[1]);
            i = 2;
        }
        boolean tab = words[i].equals("tab");
        if (tab) {
            i++;
        }
        if (words[i].equals("login")) {
            login(words[i + 1], words[i + 2]);
        } else if (!words[i].isEmpty()) {
            // Only a completion keeps an empty last argument.
            String[] args = Arrays.stream(words, i + 1, words.length).filter(a -> tab || !a.isEmpty()).toArray(String[]::new);
            command(sender, words[i], args, tab);
        }
        return printed.substring(start);
    }

    /** Disables every plugin, then ends the main thread. */
    public void stop() {
        onMain(() -> plugins.forEach(pluginManager::disablePlugin));
        scheduler.stop();
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    private void login(String name, String ip) throws Exception {
        AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name, InetAddress.getByName(ip));
        pluginManager.callEvent(event);
        print(event.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED
                ? name + " joined" : name + " was kicked: " + event.getKickMessage());
    }

    private void command(CommandSender sender, String label, String[] args, boolean tab) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(label.toLowerCase(Locale.ROOT));
            // No plugin.yml permission is checked here, unlike Bukkit's PluginCommand.
            if (command != null && plugin.isEnabled()) {
                onMain(() -> {
                    if (tab) {
                        // A null tab completer fails here; Bukkit falls back to the executor or to
                        // player names.
                        print(String.valueOf(command.getTabCompleter().onTabComplete(sender, command, label, args)));
                    } else {
                        // The result is ignored; Bukkit sends the plugin.yml usage when onCommand
                        // returns false.
                        command.getExecutor().onCommand(sender, command, label, args);
                    }
                });
                return;
            }
        }
        print("Unknown command: " + label);
    }

    private CommandSender player(String name) {
        return new CommandSender() {
            public void sendMessage(String message) {
                print("[to " + name + "] " + message);
            }

            public boolean hasPermission(String permission) {
                return false;
            }
        };
    }

    /** Runs the task on the main thread and waits for it. */
    private void onMain(Runnable task) {
        CompletableFuture.runAsync(task, r -> scheduler.runTaskLater(null, r, 0)).join();
    }

    private void print(String text) {
        printed.append(text).append('\n');
        OUT.println(text);
    }
}
