// Stand-in for the Bukkit API: only what Minebase calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
	private Server server;
	private File dataFolder;
	private String description;
	private FileConfiguration config;

	/** Called by the host before onEnable; description reads "Name vVersion". */
	public void init(Server server, File dataFolder, String description) {
		this.server = server;
		this.dataFolder = dataFolder;
		this.description = description;
	}

	public Server getServer() {
		return server;
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			reloadConfig();
		}
		return config;
	}

	/**
	 * Unlike Bukkit, no default values are read from the plug-in's own config.yml.
	 */
	public void reloadConfig() {
		config = new FileConfiguration();
		try {
			config.load(new File(dataFolder, "config.yml"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * A failed save throws here, whereas Bukkit's saveConfig logs the error.
	 */
	public void saveConfig() {
		try {
			getConfig().save(new File(dataFolder, "config.yml"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		return false;
	}

	public String toString() {
		return description;
	}
}
