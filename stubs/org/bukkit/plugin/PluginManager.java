// Stand-in for the Folia/Paper API (see README): only what NewbieGuard calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);
}
