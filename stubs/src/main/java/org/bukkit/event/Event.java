// Stand-in for the Bukkit API: only what Minebase calls.
package org.bukkit.event;

public abstract class Event {
}
