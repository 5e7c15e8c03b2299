// Stand-in for the Bukkit API: only what Minebase calls.
package org.bukkit.plugin;

public interface Plugin {
}
