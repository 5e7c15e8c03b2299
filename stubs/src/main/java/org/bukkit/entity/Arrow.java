// Stand-in for the Bukkit API: only what Minebase calls.
package org.bukkit.entity;

public interface Arrow extends Entity {
	LivingEntity getShooter();
}
