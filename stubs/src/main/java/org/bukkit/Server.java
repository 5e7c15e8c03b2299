// Stand-in for the Bukkit API: only what Minebase calls.
package org.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
	PluginManager getPluginManager();

	BukkitScheduler getScheduler();

	int getMaxPlayers();

	String getBukkitVersion();

	Player[] getOnlinePlayers();

	Player getPlayer(String name);
}
