/*
 * Turns in-game deaths into status posts and kill or death counter updates by calling Minebase's
 * static methods. A mob death is posted for its killer, and the nine hostile types also add a
 * kill. A player death picks a message from the last damage cause, and a direct PvP kill is posted
 * for both sides when the attacker has an account. A separate damage handler predicts lethal hits
 * and posts a message built from the damager.
 */
package sss.RjSowden;

import java.util.logging.Logger;

import org.bukkit.entity.Arrow;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;

public class MinebaseEntityListener implements Listener {
	Logger log = Logger.getLogger("Minecraft");
	/**
	 * Description of the last predicted lethal damager. A single instance is registered, so this
	 * value is overwritten for every player.
	 */
	String deathreason;

	@SuppressWarnings("unused")
	@EventHandler
	public void onEntityDeath(EntityDeathEvent event) {
		if (!(event.getEntity()instanceof Player)) {
			// The non-short-circuit | evaluates every comparison; the result is true for nine
			// listed mob types.
			boolean hostile = event.getEntityType() == EntityType.ENDERMAN | event.getEntityType() == EntityType.CREEPER | event.getEntityType() == EntityType.MAGMA_CUBE | event.getEntityType() == EntityType.ZOMBIE | event.getEntityType() == EntityType.CAVE_SPIDER | event.getEntityType() == EntityType.SPIDER | event.getEntityType() == EntityType.GHAST | event.getEntityType() == EntityType.SKELETON | event.getEntityType() == EntityType.SILVERFISH;

			if (hostile) {
				// The hostile message lowercases the type name, while the other branch posts the
				// enum name unchanged.
				Minebase.PostStatus(event.getEntity().getKiller(), "Jusk killed an attacking " + event.getEntityType().toString().toLowerCase());
				Minebase.IncrementKills(event.getEntity().getKiller());

			} else {
				Minebase.PostStatus(event.getEntity().getKiller(), "Jusk killed a " + event.getEntityType().toString());
			}
		}
	}

	@EventHandler
	public void onPlayerDeath(PlayerDeathEvent event) {
		Player p = event.getEntity();
		// Only a direct hit by a player counts as PvP here; arrow kills are handled in the damage
		// handler below.
		if (p.getLastDamageCause()instanceof EntityDamageByEntityEvent && ((EntityDamageByEntityEvent) p.getLastDamageCause()).getDamager()instanceof Player) {
			Player attacker = (Player) ((EntityDamageByEntityEvent) p.getLastDamageCause()).getDamager();
			if (Minebase.hasAccount(attacker.getDisplayName())) {
				Minebase.PostStatus(p, "Just got killed by <a href=u/" + attacker.getDisplayName() + ">" + attacker.getDisplayName() + "</a>");
				Minebase.PostStatus(attacker, "Just killed <a href=u/" + p.getDisplayName() + ">" + p.getDisplayName() + "</a>");
				Minebase.IncrementKills(attacker);
			} else {
				Minebase.PostStatus(p, "Just got killed by " + attacker.getDisplayName() + " (No minebase account)");
			}

		} else if (p.getLastDamageCause() != null) {
			// Each known cause posts one message. ENTITY_ATTACK and unlisted causes post nothing,
			// but the death is still counted below.
			if (p.getLastDamageCause().getCause() == DamageCause.ENTITY_EXPLOSION) {
				Minebase.PostStatus(p, "Exploded to death");
			} else if (p.getLastDamageCause().getCause() == DamageCause.DROWNING) {
				Minebase.PostStatus(p, "Drowned");
			} else if (p.getLastDamageCause().getCause() == DamageCause.FIRE) {
				Minebase.PostStatus(p, "Burned to death");
			} else if (p.getLastDamageCause().getCause() == DamageCause.ENTITY_ATTACK) {
				// no status for direct attacks
			} else if (p.getLastDamageCause().getCause() == DamageCause.FALL) {
				Minebase.PostStatus(p, "Forgot gravity and fell to death");
			} else if (p.getLastDamageCause().getCause() == DamageCause.MAGIC) {
				Minebase.PostStatus(p, "Died magically");
			} else if (p.getLastDamageCause().getCause() == DamageCause.LAVA) {
				Minebase.PostStatus(p, "Took a lava bath");
			} else if (p.getLastDamageCause().getCause() == DamageCause.SUICIDE) {
				Minebase.PostStatus(p, "Commited suicide");
			} else if (p.getLastDamageCause().getCause() == DamageCause.SUFFOCATION) {
				Minebase.PostStatus(p, "Ran out of air");
			} else if (p.getLastDamageCause().getCause() == DamageCause.POISON) {
				Minebase.PostStatus(p, "Was poisoned... *dun dun dunnnmnnn!*");
			} else if (p.getLastDamageCause().getCause() == DamageCause.VOID) {
				Minebase.PostStatus(p, "Touched the void");
			}
		}
		// Runs for every player death, whichever branch was taken.
		Minebase.IncrementDeaths(p);
	}

	@EventHandler
	public void onPlayerDeath(EntityDamageByEntityEvent event) {
		if (event.getEntity()instanceof Player) {
			Player p = (Player) event.getEntity();
			// Predicts death before the damage is applied. For example, health 4 and damage 5
			// gives -1, so a message is posted.
			if (p.isDead() || p.getHealth() - event.getDamage() <= 0) {
				deathreason = event.getDamager().getType().toString().toLowerCase();
				if (event.getDamager()instanceof Arrow && ((Arrow) event.getDamager()).getShooter() != null) {
					Arrow a = (Arrow) event.getDamager();
					if (a.getShooter().getType() == EntityType.PLAYER) {
						Player attacker = (Player) a.getShooter();

						if (Minebase.hasAccount(attacker.getDisplayName())) {
							Minebase.PostStatus(p, "Just got killed by <a href=u/" + attacker.getDisplayName() + ">" + attacker.getDisplayName() + "</a> with an arrow");
							Minebase.PostStatus(attacker, "Just killed <a href=u/" + p.getDisplayName() + ">" + p.getDisplayName() + "</a> with an arrow");
							Minebase.IncrementKills(attacker);
						} else {
							Minebase.PostStatus(p, "Just got shot by " + attacker.getDisplayName() + " (No minebase account)");
						}
					} else {
						deathreason = "arrow shot by a " + a.getShooter().getType().toString().toLowerCase();
					}
				}
				String prefix = "a";
				// Uses "an" before a vowel: "enderman" gives "an enderman", and "arrow shot by…"
				// also gets "an".
				if (deathreason.startsWith("a") || deathreason.startsWith("e") || deathreason.startsWith("i") || deathreason.startsWith("o") || deathreason.startsWith("u")) {
					prefix = "an";
				} else {
					prefix = "a";
				}
				// Also runs after the player-arrow branch, so a player shot by another player
				// additionally gets "Was killed by an arrow".
				Minebase.PostStatus(p, "Was killed by " + prefix + " " + deathreason);
			}
		}
	}

	public HandlerList getHandlers() {
		return null;
	}

}
