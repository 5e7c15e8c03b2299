/*
 * Listens for Bukkit player events and relays them to the static Minebase helpers. Login and join
 * both look up the player's display name with Minebase.hasAccount. Members get their
 * Minebase.userID cached in Minebase.AccountIDs, keyed by the Player object. Other players are
 * shown /joinMCB sign-up text instead. Join, portal, level change and quit each post a fixed
 * status text through Minebase.PostStatus, and only join also calls AddPlayerToServer.
 */
package sss.RjSowden;

import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLevelChangeEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class MinebasePlayerListener implements Listener {
	Logger log = Logger.getLogger("Minecraft");

	@EventHandler
        public void onPlayerLogin(PlayerLoginEvent event) 
        {
		Player player = event.getPlayer();

		// This message is sent before the account check, so every player sees it whether or not
		// they have a Minebase account.
		player.sendMessage(ChatColor.BLUE + "Logged in");
		if (Minebase.hasAccount(player.getDisplayName()))
		{
		
			// Bukkit fires the login event before the join event, so members get this map entry
			// written here and then written again on join, with the later put replacing the
			// earlier value for an equal key.
			Minebase.AccountIDs.put(player, Minebase.userID(player.getDisplayName()));
	        
			player.sendMessage(ChatColor.BLUE + "Logged into minebase account");
		}
		else
		{
			player.sendMessage(ChatColor.BLUE + "HEY! NEW MINECRAFT SOCIAL NETWORK! >>>> MINEBASE <<<<");
	                player.sendMessage(ChatColor.BLUE + "And " + ChatColor.RED + "YOU'RE" + ChatColor.BLUE + " missing out on it");
	                player.sendMessage(ChatColor.BLUE + "Activities on bukkit servers can be commented on, as well as events for entire servers ect");
	                player.sendMessage(ChatColor.BLUE + "See more at " + ChatColor.YELLOW + "http://social-site.example/" + ChatColor.RED + "MEMBERSHIP EXCLUSIVE TO PLAYERS ON MineBase SERVERS - NO ONLINE SIGN UP!");
	                player.sendMessage(ChatColor.BLUE + "Want to join? type /joinMCB followed by your email address and your requested password:");
	                player.sendMessage(ChatColor.BLUE + "/joinMCB [email] [password]"); 	
		}
        }
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {

		Player player = event.getPlayer();
		
		if (Minebase.hasAccount(player.getDisplayName()))
		{		
			Minebase.AccountIDs.put(player, Minebase.userID(player.getDisplayName()));
	        
			player.sendMessage(ChatColor.BLUE + "Logged into minebase account");
			// The status is posted before AddPlayerToServer, so the join post happens even if that
			// call later fails.
			Minebase.PostStatus(event.getPlayer(), "Joined the server");
			Minebase.AddPlayerToServer(event.getPlayer());
		}
		else
		{
			player.sendMessage(ChatColor.BLUE + "Join the brand new minecraft " + ChatColor.GOLD + " social network");
			player.sendMessage(ChatColor.BLUE + "See more at " + ChatColor.YELLOW + "http://social-site.example/" + ChatColor.RED + "MEMBERSHIP EXCLUSIVE - NO ONLINE SIGN UP!");
			player.sendMessage(ChatColor.BLUE + "Want to join? type /joinMCB followed by your email address and your requested password:");
			player.sendMessage(ChatColor.BLUE + "/joinMCB [email] [password]");
		}
	}
	@EventHandler
        public void onPlayerPortal(PlayerPortalEvent event)
        {
		Minebase.PostStatus(event.getPlayer(), "Travelled through a portal");
        }

        @EventHandler
        public void onPlayerLevelChange(PlayerLevelChangeEvent event)
        {
		// Only a strict rise counts as levelling up; for example, old 5 and new 4 posts "Just
		// leveled DOWN back to level 4 :(", and an unchanged level also takes this else branch.
		if (event.getNewLevel() > event.getOldLevel())
			Minebase.PostStatus(event.getPlayer(), "Just leveled up to level " + event.getNewLevel() + "!");
		else
			Minebase.PostStatus(event.getPlayer(), "Just leveled DOWN back to level " + event.getNewLevel() + " :(");
        }

        @EventHandler
        public void onPlayerQuit(PlayerQuitEvent event)
        {
		Minebase.PostStatus(event.getPlayer(), "Left the server");
        }

	public HandlerList getHandlers() {
		return null;
	}

}
