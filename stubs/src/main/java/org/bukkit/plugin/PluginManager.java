// Stand-in for the Paper API's PluginManager: event registration and dispatch; not the real API.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Method> handlers = new ArrayList<>();

    /**
     * Every method marked @EventHandler, whatever its access, handles the events of its parameter's type.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                method.setAccessible(true);
                listeners.add(listener);
                handlers.add(method);
            }
        }
    }

    /**
     * Handlers run in registration order and failures are rethrown; Bukkit sorts handlers by
     * EventPriority, honours ignoreCancelled and logs handler exceptions instead of throwing.
     */
    public void callEvent(Object event) {
        for (int i = 0; i < handlers.size(); i++) {
            Method method = handlers.get(i);
            if (!method.getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                method.invoke(listeners.get(i), event);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Event handler " + method.getName() + " failed", e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
