// Stand-in for the Bukkit API: only what Minebase calls.
package org.bukkit.entity;

public enum EntityType {
	PLAYER, ARROW, ENDERMAN, CREEPER, MAGMA_CUBE, ZOMBIE, CAVE_SPIDER, SPIDER, GHAST, SKELETON, SILVERFISH, PIG, COW, SHEEP, CHICKEN
}
