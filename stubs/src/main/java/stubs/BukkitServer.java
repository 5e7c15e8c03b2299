// Stand-in for a Bukkit game server: loads the jars in plugins/ and turns lines typed on standard input into players' actions.
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLevelChangeEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class BukkitServer implements Server, PluginManager, BukkitScheduler {
	static Logger log = Logger.getLogger("Minecraft");
	/** The length of a tick; 50 ms as in the game. */
	public long tickMicros = 50000;
	private final File folder;
	private final PrintStream out;
	private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
	private final List<Listener> listeners = new ArrayList<Listener>();
	private final Map<String, JavaPlugin> commandOwners = new HashMap<String, JavaPlugin>();
	private final Map<String, Command> commands = new HashMap<String, Command>();
	private final Map<String, OnlinePlayer> online = new ConcurrentHashMap<String, OnlinePlayer>();
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(task -> {
		Thread thread = new Thread(task, "scheduler");
		thread.setDaemon(true);
		return thread;
	});
	private final CommandSender console = new CommandSender() {
		public void sendMessage(String message) {
			out.println("[to CONSOLE] " + message);
		}

		public String getName() {
			return "CONSOLE";
		}
	};

	public BukkitServer(File folder, PrintStream out) {
		this.folder = folder;
		this.out = out;
	}

	public static void main(String[] args) throws Exception {
		BukkitServer server = new BukkitServer(new File("."), System.out);
		File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars) {
			server.load(jar);
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line = "";
		while (!line.equals("stop") && (line = in.readLine()) != null) {
			line = line.trim();
			try {
				if (!line.isEmpty()) {
					server.type(line);
				}
			} catch (RuntimeException e) {
				System.out.println("Could not do \"" + line + "\": " + e);
			}
		}
	}

	/** Loads the plug-in in a jar or a classes folder, as its plugin.yml says, and enables it. */
	@SuppressWarnings("unchecked")
	public void load(File file) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, getClass().getClassLoader());
		Map<String, Object> description;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new Yaml().load(in);
		}
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		String name = (String) description.get("name");
		plugin.init(this, new File(folder, "plugins/" + name), name + " v" + description.get("version"));
		Map<String, Object> declared = (Map<String, Object>) description.get("commands");
		for (String command : declared == null ? List.<String>of() : declared.keySet()) {
			commandOwners.put(command.toLowerCase(), plugin);
			commands.put(command.toLowerCase(), new Command(command));
		}
		plugins.add(plugin);
		log.info("Enabling " + plugin);
		plugin.onEnable();
	}

	/** Does what one typed line says. */
	public void type(String line) {
		String[] words = line.trim().split("\\s+");
		OnlinePlayer player = words[0].matches("quit|portal|level|kill|hit|die") ? online(words[1]) : null;
		if (words[0].startsWith("/")) {
			command(console, words);
		} else if (words.length > 1 && words[1].startsWith("/")) {
			command(online(words[0]), Arrays.copyOfRange(words, 1, words.length));
		} else if (words[0].equals("join")) {
			player = new OnlinePlayer(words[1]);
			callEvent(new PlayerLoginEvent(player));
			online.put(words[1].toLowerCase(), player);
			callEvent(new PlayerJoinEvent(player));
		} else if (words[0].equals("quit")) {
			callEvent(new PlayerQuitEvent(player));
			online.remove(words[1].toLowerCase());
		} else if (words[0].equals("portal")) {
			callEvent(new PlayerPortalEvent(player));
		} else if (words[0].equals("level")) {
			int level = Integer.parseInt(words[2]);
			if (level != player.level) {
				callEvent(new PlayerLevelChangeEvent(player, player.level, level));
				player.level = level;
			}
		} else if (words[0].equals("kill")) {
			callEvent(new EntityDeathEvent(mob(EntityType.valueOf(words[2].toUpperCase()), player)));
		} else if (words[0].equals("hit")) {
			Entity damager = entity(words[3]);
			EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, player, damager instanceof Arrow ? DamageCause.PROJECTILE : DamageCause.ENTITY_ATTACK, Double.parseDouble(words[2]));
			callEvent(event);
			damage(player, event);
		} else if (words[0].equals("die")) {
			// Bukkit fires an EntityDamageEvent for every kind of damage, but this only sets the
			// last cause, so listeners see just the death event.
			damage(player, new EntityDamageEvent(player, DamageCause.valueOf(words[2].toUpperCase()), player.health));
		} else if (words[0].equals("stop")) {
			scheduler.shutdownNow();
			for (JavaPlugin plugin : plugins) {
				log.info("Disabling " + plugin);
				plugin.onDisable();
			}
		} else {
			out.println("Unknown line: " + line);
		}
	}

	private OnlinePlayer online(String name) {
		if (getPlayer(name) == null) {
			throw new IllegalArgumentException(name + " is not online");
		}
		return (OnlinePlayer) getPlayer(name);
	}

	private void command(CommandSender sender, String[] words) {
		String label = words[0].substring(1);
		JavaPlugin plugin = commandOwners.get(label.toLowerCase());
		if (plugin == null) {
			sender.sendMessage("Unknown command: " + label);
			return;
		}
		try {
			plugin.onCommand(sender, commands.get(label.toLowerCase()), label, Arrays.copyOfRange(words, 1, words.length));
		} catch (Throwable t) {
			sender.sendMessage("An internal error occurred while attempting to perform this command");
			log.log(Level.SEVERE, "Could not pass command " + label + " to " + plugin, t);
		}
	}

	private void damage(OnlinePlayer player, EntityDamageEvent cause) {
		player.lastDamageCause = cause;
		player.health -= cause.getDamage();
		if (player.health <= 0) {
			player.dead = true;
			callEvent(new PlayerDeathEvent(player));
			// isDead is true only while death listeners run, and health returns to 20 at once,
			// whereas a Bukkit player stays dead until respawning.
			player.dead = false;
			player.health = 20;
		}
	}

	/** An online player's name, a mob's type, or arrow:SHOOTER. */
	private Entity entity(String name) {
		if (name.startsWith("arrow:")) {
			final LivingEntity shooter = (LivingEntity) entity(name.substring(6));
			return new Arrow() {
				public EntityType getType() {
					return EntityType.ARROW;
				}

				public LivingEntity getShooter() {
					return shooter;
				}
			};
		}
		return getPlayer(name) != null ? getPlayer(name) : mob(EntityType.valueOf(name.toUpperCase()), null);
	}

	private static LivingEntity mob(final EntityType type, final Player killer) {
		return new LivingEntity() {
			public EntityType getType() {
				return type;
			}

			public Player getKiller() {
				return killer;
			}
		};
	}

	/**
	 * Handlers run in registration order with no priorities, and only public methods count. Bukkit
	 * also uses a listener's non-public handler methods and orders handlers by priority.
	 */
	public void callEvent(Event event) {
		for (Listener listener : listeners) {
			for (Method method : listener.getClass().getMethods()) {
				if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(event)) {
					try {
						method.invoke(listener, event);
					} catch (Exception e) {
						log.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + method, e);
					}
				}
			}
		}
	}

	/**
	 * The plug-in argument is ignored, whereas Bukkit ties each handler to its plug-in.
	 */
	public void registerEvents(Listener listener, Plugin plugin) {
		listeners.add(listener);
	}

	public Plugin[] getPlugins() {
		return plugins.toArray(new Plugin[0]);
	}

	/**
	 * Always returns 1, whereas Bukkit gives each task its own id. Delay and period are ticks
	 * multiplied by tickMicros.
	 */
	public int scheduleAsyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
		scheduler.scheduleAtFixedRate(task, delay * tickMicros, period * tickMicros, TimeUnit.MICROSECONDS);
		return 1;
	}

	public PluginManager getPluginManager() {
		return this;
	}

	public BukkitScheduler getScheduler() {
		return this;
	}

	public int getMaxPlayers() {
		// Fixed at 20, where Bukkit returns the server's configured limit.
		return 20;
	}

	/**
	 * A fixed text, not the version of a running server.
	 */
	public String getBukkitVersion() {
		return "stand-in";
	}

	public Player[] getOnlinePlayers() {
		return online.values().toArray(new Player[0]);
	}

	/**
	 * Finds only an exact name, ignoring case, whereas Bukkit's getPlayer also accepts the start
	 * of a name.
	 */
	public Player getPlayer(String name) {
		return online.get(name.toLowerCase());
	}

	class OnlinePlayer implements Player {
		final String name;
		double health = 20;
		int level;
		boolean dead;
		EntityDamageEvent lastDamageCause;

		OnlinePlayer(String name) {
			this.name = name;
		}

		public void sendMessage(String message) {
			out.println("[to " + name + "] " + message);
		}

		public String getName() {
			return name;
		}

		public String getDisplayName() {
			return name;
		}

		public EntityType getType() {
			return EntityType.PLAYER;
		}

		/**
		 * Always null here, whereas Bukkit reports the player who killed this one.
		 */
		public Player getKiller() {
			return null;
		}

		public EntityDamageEvent getLastDamageCause() {
			return lastDamageCause;
		}

		public boolean isDead() {
			return dead;
		}

		public double getHealth() {
			return health;
		}
	}
}
