/*
 * Stand-in for the settings library (com.zoho.conf): reads <conf.dir>/configuration.properties
 * (conf.dir defaults to "conf") once; a system property of the same name wins over the file.
 * Settings are not reloaded here, so registered listeners are never told of a change.
 */
package com.zoho.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Configuration {

	private static final Logger LOGGER = Logger.getLogger(Configuration.class.getName());
	private static final Properties PROPS = load();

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
		return value != null ? value : PROPS.getProperty(key);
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
	}
}
