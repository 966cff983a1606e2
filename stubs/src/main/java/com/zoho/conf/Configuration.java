/*
 * Stand-in for the settings library (com.zoho.conf): reads <conf.dir>/configuration.properties
 * (conf.dir defaults to "conf"); a system property of the same name wins over the file. reload()
 * reads the file again and tells the listeners of each registered key whose value changed.
 */
package com.zoho.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Configuration {

	private static final Logger LOGGER = Logger.getLogger(Configuration.class.getName());
	private static volatile Properties props = load();
	private static final Map<String, CopyOnWriteArrayList<ConfigurationListener>> LISTENERS = new ConcurrentHashMap<>();

	private static Properties load() {
		Properties p = new Properties();
		File file = new File(System.getProperty("conf.dir", "conf"), "configuration.properties");
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				p.load(in);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Unable to read " + file, e);
			}
		}
		return p;
	}

	public static String getString(String key) {
		String value = System.getProperty(key);
		return value != null ? value : props.getProperty(key);
	}

	public static String getString(String key, String defValue) {
		String value = getString(key);
		return value != null ? value : defValue;
	}

	public static int getInteger(String key, int defValue) {
		String value = getString(key);
		return value != null ? Integer.parseInt(value.trim()) : defValue;
	}

	public static boolean getBoolean(String key, String defValue) {
		return Boolean.parseBoolean(getString(key, defValue));
	}

	public static void registerKeys(Set<String> keys, ConfigurationListener listener) {
		for (String key : keys) {
			LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
		}
	}

	/** Reads the settings again and notifies listeners of the registered keys that changed. */
	public static void reload() {
		Map<String, String> before = new ConcurrentHashMap<>();
		for (String key : LISTENERS.keySet()) {
			String v = getString(key);
			if (v != null) {
				before.put(key, v);
			}
		}
		props = load();
		for (Map.Entry<String, CopyOnWriteArrayList<ConfigurationListener>> e : LISTENERS.entrySet()) {
			String now = getString(e.getKey());
			if (!Objects.equals(before.get(e.getKey()), now)) {
				for (ConfigurationListener l : e.getValue()) {
					l.valueChanged(e.getKey(), now);
				}
			}
		}
	}
}
