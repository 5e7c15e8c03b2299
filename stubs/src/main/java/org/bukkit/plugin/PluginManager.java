// Stand-in for the Bukkit API: only what Minebase calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
	void registerEvents(Listener listener, Plugin plugin);

	Plugin[] getPlugins();
}
