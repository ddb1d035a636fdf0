// Stand-in for the Bukkit API, which no registry here serves: hands events to listeners and disables plugins.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(EventPriority priority, Method method, Listener listener, JavaPlugin plugin) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null) {
                handlers.add(new Handler(annotation.priority(), method, listener, plugin));
            }
        }
    }

    /** Runs on the calling thread, each handler that takes this event in priority order. */
    public void callEvent(Object event) throws ReflectiveOperationException {
        List<Handler> ordered = handlers.stream().sorted(Comparator.comparing(Handler::priority)).toList();
        for (Handler handler : ordered) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                // A throwing handler ends the call here with InvocationTargetException; Bukkit
                // logs it and goes on.
                handler.method().invoke(handler.listener(), event);
            }
        }
    }

    /** Calls onDisable, then drops the plugin's listeners and tasks; its commands stop with isEnabled. */
    public void disablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(false);
        handlers.removeIf(handler -> handler.plugin() == plugin);
        Bukkit.getScheduler().cancelTasks(plugin);
    }
}
