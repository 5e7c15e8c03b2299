/*
 * Bukkit plugin that mirrors server and player activity to a remote web service through plain HTTP
 * GET requests. onEnable creates or reads a server UID from the config, looks up the server's
 * public address, creates or updates the server's remote page, and starts a repeating stats
 * upload. onDisable sends a final stats upload with online set to 0. The static AccountIDs map
 * ties each logged-in Player to a remote user ID, and the per-player calls (status, kills, deaths,
 * admin) only log when the player has no entry. Each request reads and logs the reply, and any
 * Throwable is caught and logged as severe.
 */
package sss.RjSowden;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Random;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Minebase extends JavaPlugin {
	Minebase plugin = this;
	Random rndgen = new Random(12649835);
	/**
	 * Public address from serverIP(), or "N/A" when that lookup fails; it is sent as the server
	 * page name.
	 */
	static String IP;
	/**
	 * Having a key here is the "logged in" test used by every per-player call. The value is
	 * whatever userID returned, which is 0 when that lookup failed.
	 */
	public static HashMap<Player, Integer> AccountIDs = new HashMap<Player, Integer>();
	static Logger log = Logger.getLogger("Minecraft");
	/**
	 * Server UID that is sent with every server-scoped request; onEnable sets it before any of
	 * those requests.
	 */
	static String ServerURI;
	static String ServerDesc;

	@Override
	public void onDisable() {
		// online=0 marks this server as offline in the remote stats record.
		UpdateServerStats(0);
		log.info("Disabled");

	}

	public void onEnable() {
		getConfig();

		// A missing UID means this is the first run. The code then seeds a description
		// placeholder, generates a UID and creates the remote stats record before saving.
		if (getConfig().getString("DO_NOT_EDIT.ServerUID") == null) {
			log.info(ChatColor.RED + "FIRST LOAD! OMG ------------------------");
			log.info(ChatColor.RED + "Change the Minebase config file to the description you would like to see on minebases page for your server");
			log.info(ChatColor.RED + "DO NOT ALTER THE UID OR YOUR SERVER WILL BREAK!");
			log.info(ChatColor.RED + "------- >>> MINEBASE FIRST LOAD <<< --------");
			getConfig().set("MinebasePage.Description", "ENTER SERVER DESCRIPTION HERE! NO MORE THAN 140 LETTERS!");
			String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
			// 20-character server UID built from the letters of the alphabet
			int character = (int) (Math.random() * 26);
			String s = alphabet.substring(character, character + 1);
			while (s.length() < 20) {
				character = (int) (Math.random() * 26);
				s += alphabet.substring(character, character + 1);
			}
			getConfig().set("DO_NOT_EDIT.ServerUID", s);
			// Must be set here because MakeServerStats reads ServerURI a few lines below.
			ServerURI = s;
			MakeServerStats();
			saveConfig();
			reloadConfig();
		}
		// Writes the current config to disk and reloads it, so the values read next come from the
		// saved file.
		saveConfig();
		reloadConfig();
		ServerURI = getConfig().getString("DO_NOT_EDIT.ServerUID");
		ServerDesc = getConfig().getString("MinebasePage.Description");
		log.info("Loading Minebase");
		log.info("URI is " + ServerURI);
		// Listeners are registered before the network calls below, and each of those calls blocks
		// onEnable until its request finishes or fails.
		getServer().getPluginManager().registerEvents(new MinebasePlayerListener(), this);
		getServer().getPluginManager().registerEvents(new MinebaseEntityListener(), this);

		// IP must be fetched before UpdateServer, which sends it as the page name.
		IP = serverIP();
		log.info("Server is running on global IP: " + IP);
		log.info("Updating Server Page");
		UpdateServer();
		UpdateServerStats(1);
		// 6000 ticks is five minutes at 20 ticks per second; this applies to both the first delay
		// and the period, and the task runs off the main thread.
		plugin.getServer().getScheduler().scheduleAsyncRepeatingTask(plugin, new Runnable() {
			public void run() {
				UpdateServerStats(1);
			}
		}, 6000L, 6000L);
		log.info("Server Page Updated!");
		log.info("Ready!");
	}

	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {

		if (cmd.getName().equalsIgnoreCase("MBUserExists")) {
			if (args.length < 1) {
				// Returning false makes Bukkit show the command's usage text.
				return false;
			}
			if (hasAccount(args[0])) {
				sender.sendMessage("The MB user " + args[0] + " Exists!");
			} else {
				sender.sendMessage("Minebase does not have a user called " + args[0] + " on its records :(");
			}
			return true;
		}
		if (cmd.getName().equalsIgnoreCase("JoinMCB")) {
			// Console senders are refused because account IDs are keyed by Player.
			if (!(sender instanceof Player)) {
				return false;
			}
			// The existence check uses the display name, while sign-up and ID lookup below use
			// getName().
			if (hasAccount(((Player) sender).getDisplayName())) {
				sender.sendMessage("You already have an MCBase Account! You are already logged in, automatically");
			} else if (args.length < 2) {
				return false;
			} else {
				sender.sendMessage("Signing Up...");
				// args[0] is the email and args[1] is the plain password, which SignUp hashes
				// before sending.
				if (SignUp(sender.getName(), args[0], args[1])) {
					sender.sendMessage(ChatColor.GREEN + "Sign Up Sucess!");
					sender.sendMessage(ChatColor.GREEN + "Your username: " + sender.getName());
					sender.sendMessage(ChatColor.GREEN + "Your password: " + args[1]);
					sender.sendMessage(ChatColor.GREEN + "Your email: " + args[0]);
					sender.sendMessage(ChatColor.GREEN + "You can login online at " + ChatColor.GOLD + "http://mcbase.example/");
					sender.sendMessage(ChatColor.BLUE + "Logging in MCBase on this server");
					// userID returns 0 on failure, and that 0 is stored as the account ID.
					AccountIDs.put((Player) sender, userID(sender.getName()));
					sender.sendMessage(ChatColor.BLUE + "Logged into minebase account");
					PostStatus((Player) sender, "logged in");

				} else {
					sender.sendMessage(ChatColor.RED + "Sign Up FAILED!");
					sender.sendMessage(ChatColor.RED + "Server May be at capacity or you typed your password/email with spaces");
				}
			}

			return true;
		}
		if (cmd.getName().equalsIgnoreCase("SetServerAdmin")) {
			if (args.length < 1) {
				return false;
			}
			if (hasAccount(args[0])) {
				// The target must also have an AccountIDs entry, otherwise UpdateServerAdmin only
				// logs.
				UpdateServerAdmin(this.getServer().getPlayer(args[0]));
			} else {
				sender.sendMessage(ChatColor.RED + "The person you selected does not have an MCBase account.");
				sender.sendMessage(ChatColor.RED + "Setting of the Server Admin Canceled");
			}
			return true;
		}

		return false;
	}

	/**
	 * Lowercases the name, queries the remote script and returns true as soon as any reply line
	 * contains "true". Any error returns false, so an outage looks the same as "no account".
	 */
	public static boolean hasAccount(String username) {
		try {
			URL url = new URL("http://www.minebase-hub.example/MinebaseScripts/UserExists.php?username=" + URLEncoder.encode(username.toLowerCase(), "UTF-8"));
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			String str;

			while ((str = in.readLine()) != null) {
				log.info(str);
				if (str.contains("true")) {
					in.close();
					return true;
				}
			}
			in.close();
			return false;
		} catch (Throwable t) {
			log.severe("Error Checking for user existance in MAIN:");
			log.severe(t.getMessage());
			return false;
		}
	}

	/**
	 * Parses only the first reply line as an int. A null line, non-numeric text or a network error
	 * returns 0.
	 */
	public static int userID(String username) {
		try {
			URL url = new URL("http://www.minebase-hub.example/MinebaseScripts/UserID.php?username=" + URLEncoder.encode(username.toLowerCase(), "UTF-8"));
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			String str;
			str = in.readLine();
			log.info(str);
			in.close();
			return Integer.parseInt(str);
		} catch (Throwable t) {
			log.severe("Error Checking UserID in MAIN:");
			log.severe(t.getMessage());
			return 0;
		}
	}

	/**
	 * Sends the player's ID, the status and ServerURI. The status is URL-encoded, so HTML in it,
	 * such as the listener's links, arrives unchanged.
	 */
	public static void PostStatus(Player player, String status) {
		try {

			if (AccountIDs.get(player) == null) {
				log.info(player.getDisplayName() + " not logged in, could not post " + status);
				return;
			} else {
				URL url = new URL("http://www.minebase-hub.example/MinebaseScripts/PostStatus.php?userID=" + URLEncoder.encode(AccountIDs.get(player).toString(), "UTF-8") + "&message=" + URLEncoder.encode(status, "UTF-8") + "&uri=" + URLEncoder.encode(ServerURI, "UTF-8"));
				BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
				String str;
				str = in.readLine();
				log.info(str);
				in.close();
			}
		} catch (Throwable t) {
			log.severe("Error Posting Status:");
			log.severe(t.getMessage());
		}
	}

	public static void AddPlayerToServer(Player player) {
		try {

			if (AccountIDs.get(player) == null) {
				log.info("Player not logged in, could not add to server");
				return;
			} else {
				// Links the player's remote ID to this server's UID.
				URL url = new URL("http://www.minebase-hub.example/MinebaseScripts/AddPlayerToServer.php?playerid=" + URLEncoder.encode(AccountIDs.get(player).toString(), "UTF-8") + "&serveruri=" + URLEncoder.encode(ServerURI, "UTF-8"));
				BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
				String str;
				str = in.readLine();
				log.info(str);
				in.close();
			}
		} catch (Throwable t) {
			log.severe("Error Posting Status:");
			log.severe(t.getMessage());
		}
	}

	public static void IncrementKills(Player player) {
		try {
			if (AccountIDs.get(player) == null) {
				log.info("Player not logged in, could not increment kills");
				return;
			} else {
				URL url = new URL("http://www.minebase-hub.example/MinebaseScripts/IncrementKills.php?id=" + URLEncoder.encode(AccountIDs.get(player).toString(), "UTF-8"));
				BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
				String str;
				str = in.readLine();
				log.info(str);
				in.close();
			}
		} catch (Throwable t) {
			log.severe("Error Incrementing Kills:");
			log.severe(t.getMessage());
		}
	}

	public static void UpdateServerAdmin(Player player) {
		try {
			if (AccountIDs.get(player) == null) {
				log.info(player.getDisplayName() + " not logged in, could not make server admin");
				return;
			} else {
				// Links the player's remote ID to this server's UID as its admin.
				URL url = new URL("http://www.minebase-hub.example/MinebaseScripts/UpdateServerAdmin.php?uid=" + URLEncoder.encode(AccountIDs.get(player).toString(), "UTF-8") + "&uri=" + URLEncoder.encode(ServerURI, "UTF-8"));
				BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
				String str;
				str = in.readLine();
				log.info(str);
				in.close();
			}
		} catch (Throwable t) {
			log.severe("Error Incrementing Kills:");
			log.severe(t.getMessage());
		}
	}

	public static void IncrementDeaths(Player player) {
		try {
			if (AccountIDs.get(player) == null) {
				log.info("Player not logged in, could not post status");
				return;
			} else {
				URL url = new URL("http://www.minebase-hub.example/MinebaseScripts/IncrementDeaths.php?id=" + URLEncoder.encode(AccountIDs.get(player).toString(), "UTF-8"));
				BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
				String str;
				str = in.readLine();
				log.info(str);
				in.close();
			}
		} catch (Throwable t) {
			log.severe("Error Incrementing Kills:");
			log.severe(t.getMessage());
		}
	}

	public static void UpdateServer() {
		boolean exists = false;
		try {
			// exists becomes true if any reply line contains "TRUE". If the check throws, exists
			// stays false and a create request is sent.
			URL url = new URL("http://minebase-hub.example/MinebaseScripts/ServerExists.php?uri=" + URLEncoder.encode(ServerURI, "UTF-8"));
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			log.info("ReadingServerStatus");
			String str;
			while ((str = in.readLine()) != null) {
				log.info(str);
				if (str.contains("TRUE")) {
					exists = true;
				}
			}
			in.close();
		} catch (Throwable t) {
			log.severe("Error Finding Server Status:");
			log.severe(t.getMessage());
		}
		if (exists == false) {
			log.info("No Server Webpage Found. Creating");
			try {
				URL url = new URL("http://minebase-hub.example/MinebaseJcow/groups/create?step=2&id=1&guri=" + URLEncoder.encode(ServerURI, "UTF-8") + "&name=" + URLEncoder.encode(IP, "UTF-8") + "&description=" + URLEncoder.encode(ServerDesc, "UTF-8"));
				BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
				log.info("ReadingServerWebpageCreate");
				String str;
				while ((str = in.readLine()) != null) {
					// Success is only logged and nothing is returned, so callers cannot tell
					// whether the page was made.
					if (str.contains("Operation success")) {
						log.info("SERVER PAGE MADE");
					}
				}
				in.close();
			} catch (Throwable t) {
				log.severe("Error Creating Server:");
				log.severe(t.getMessage());
			}
		} else {
			log.info("Server Webpage Found. Updating...");
			try {
				URL url = new URL("http://minebase-hub.example/MinebaseScripts/UpdateServer.php?uri=" + URLEncoder.encode(ServerURI, "UTF-8") + "&name=" + URLEncoder.encode(IP, "UTF-8") + "&description=" + URLEncoder.encode(ServerDesc, "UTF-8"));
				BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
				log.info("ReadingServerWebpageUpdate");
				String str;
				while ((str = in.readLine()) != null) {
					log.info(str);

				}
				in.close();
			} catch (Throwable t) {
				log.severe("Error Updating Server:");
				log.severe(t.getMessage());
			}
		}
	}

	/**
	 * Returns true only when a reply line contains "Account Made". The username is lowercased, as
	 * in hasAccount and userID, so all three use the same key.
	 */
	public static boolean SignUp(String username, String email, String passwordunenc) {
		try {
			String password = Minebase.encrypt(passwordunenc);
			URL url = new URL("http://www.minebase-hub.example/MinebaseScripts/MakeUser.php?username=" + URLEncoder.encode(username.toLowerCase(), "UTF-8") + "&email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"));
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			String str;

			while ((str = in.readLine()) != null) {
				log.info(str);
				if (str.contains("Account Made")) {
					in.close();
					return true;
				}
			}
			in.close();
			return false;
		} catch (Throwable t) {
			log.severe("Error Checking for user existance in MAIN:");
			log.severe(t.getMessage());
			return false;
		}
	}

	/**
	 * MD5 of the bytes in the platform default charset, written as hex. BigInteger(1, …) is
	 * non-negative, but toString(16) drops leading zeros, so a digest whose first byte is 0x0f
	 * gives 31 characters instead of 32.
	 */
	public static synchronized String encrypt(String toEnc) throws Exception {
		MessageDigest mdEnc;
		mdEnc = MessageDigest.getInstance("MD5");

		mdEnc.update(toEnc.getBytes());
		String md5 = new BigInteger(1, mdEnc.digest()).toString(16);
		return md5;
	}

	public static String serverIP() {
		try {
			URL url = new URL("http://www.minebase-hub.example/MinebaseScripts/FindIP.html");
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			String treturn = in.readLine();
			String str;
			try {
				// Keeps the first line up to the first '<'. Without a '<', indexOf returns -1,
				// substring throws, and the empty catch keeps the whole line.
				treturn = treturn.substring(0, treturn.indexOf("<"));
			} catch (Throwable e) {

			}

			// The remaining lines are only logged.
			while ((str = in.readLine()) != null) {
				log.info(str);
			}
			in.close();

			return treturn;
		} catch (Throwable t) {
			log.severe("Error Fetching IP:");
			log.severe(t.getMessage());
			return "N/A";
		}
	}

	public void MakeServerStats() {
		try {
			// Sends the same fields as UpdateServerStats, but online is fixed at 1; it is called
			// once on first load to create the record.
			URL url = new URL("http://www.minebase-hub.example/MinebaseScripts/MakeServerStats.php?uri=" + URLEncoder.encode(ServerURI, "UTF-8") + "&plugins=" + URLEncoder.encode(java.util.Arrays.toString(getServer().getPluginManager().getPlugins()), "UTF-8") + "&maxplayers=" + URLEncoder.encode(Integer.toString(getServer().getMaxPlayers()), "UTF-8") + "&bukkitver=" + URLEncoder.encode(getServer().getBukkitVersion(), "UTF-8") + "&playersonline=" + URLEncoder.encode(Integer.toString(getServer().getOnlinePlayers().length), "UTF-8") + "&online=" + URLEncoder.encode(Integer.toString(1), "UTF-8"));
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			String str;

			while ((str = in.readLine()) != null) {
				log.info(str);
			}
			in.close();
		} catch (Throwable t) {
			log.severe("Error Fetching IP:");
			log.severe(t.getMessage());
		}
	}

	public void UpdateServerStats(int Online) {
		try {
			// playersonline is the length of the array from getOnlinePlayers, and plugins is
			// Arrays.toString of the plugin array.
			URL url = new URL("http://www.minebase-hub.example/MinebaseScripts/UpdateServerStats.php?uri=" + URLEncoder.encode(ServerURI, "UTF-8") + "&plugins=" + URLEncoder.encode(java.util.Arrays.toString(getServer().getPluginManager().getPlugins()), "UTF-8") + "&maxplayers=" + URLEncoder.encode(Integer.toString(getServer().getMaxPlayers()), "UTF-8") + "&bukkitver=" + URLEncoder.encode(getServer().getBukkitVersion(), "UTF-8") + "&playersonline=" + URLEncoder.encode(Integer.toString(getServer().getOnlinePlayers().length), "UTF-8") + "&online=" + URLEncoder.encode(Integer.toString(Online), "UTF-8"));
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			String str;

			while ((str = in.readLine()) != null) {
				log.info(str);
			}
			in.close();
		} catch (Throwable t) {
			log.severe("Error Fetching IP:");
			log.severe(t.getMessage());
		}
	}

}
