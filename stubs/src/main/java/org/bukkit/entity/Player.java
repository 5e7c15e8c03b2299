// Stand-in for the Bukkit API: only what Minebase calls.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;

public interface Player extends LivingEntity, CommandSender {
	String getDisplayName();

	EntityDamageEvent getLastDamageCause();

	boolean isDead();

	double getHealth();
}
