// Stand-in for the Bukkit API: only what Minebase calls.
package org.bukkit;

public enum ChatColor {
	BLUE('9'), RED('c'), GREEN('a'), GOLD('6'), YELLOW('e');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	public String toString() {
		return "\u00A7" + code;
	}
}
