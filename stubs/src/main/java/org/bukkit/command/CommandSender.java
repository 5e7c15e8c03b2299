// Stand-in for the Bukkit API: only what Minebase calls.
package org.bukkit.command;

public interface CommandSender {
	void sendMessage(String message);

	String getName();
}
