// Stand-in for the Bukkit API: only what Minebase calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	private Map<String, Object> root = new LinkedHashMap<String, Object>();

	public String getString(String path) {
		Object value = root;
		for (String key : path.split("\\.")) {
			value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
		}
		return value == null || value instanceof Map ? null : value.toString();
	}

	@SuppressWarnings("unchecked")
	public void set(String path, Object value) {
		Map<String, Object> section = root;
		String[] keys = path.split("\\.");
		for (int i = 0; i < keys.length - 1; i++) {
			if (!(section.get(keys[i]) instanceof Map)) {
				section.put(keys[i], new LinkedHashMap<String, Object>());
			}
			section = (Map<String, Object>) section.get(keys[i]);
		}
		section.put(keys[keys.length - 1], value);
	}

	/**
	 * If the file is missing, the current values are kept here, whereas Bukkit's load throws
	 * FileNotFoundException.
	 */
	public void load(File file) throws IOException {
		if (file.exists()) {
			try (Reader in = new FileReader(file)) {
				Map<String, Object> loaded = new Yaml().load(in);
				root = loaded == null ? new LinkedHashMap<String, Object>() : loaded;
			}
		}
	}

	public void save(File file) throws IOException {
		file.getParentFile().mkdirs();
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try (Writer out = new FileWriter(file)) {
			new Yaml(options).dump(root, out);
		}
	}
}
