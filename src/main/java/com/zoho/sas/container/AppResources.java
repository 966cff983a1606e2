/*
 * Keeps one process-wide Properties table that every caller shares through static methods. The
 * load methods read entries from a web-app resource or a file into that table, and the getters
 * read values back as strings, booleans, Integers or Longs. Each load merges into the same table,
 * so a later load overwrites duplicate keys and keeps the others. A missing key gives null or the
 * caller's default.
 */
package com.zoho.sas.container;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

public class AppResources {

	private static Properties appProps = new Properties();
	/**
	 * Prefix joined to the name when loading through a servlet context, so "app.properties"
	 * resolves to "/WEB-INF/conf/app.properties".
	 */
	private static String propFilePath = "/WEB-INF/conf/";

	private static final Logger LOGGER = Logger.getLogger(AppResources.class
		.getName());

	public static String getProperty(String key) {
		return appProps.getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		String value = appProps.getProperty(key);
		return (value != null) ? value : defaultValue;
	}

	public static boolean getBoolean(String key) {
		String value = appProps.getProperty(key);
		// Only a case-insensitive "true" gives true, so "TRUE" is true but "yes", "1" or a missing
		// key are false.
		return (value != null) && value.equalsIgnoreCase("true");
	}

	public static Integer getInteger(String key) {
		return getInteger(key, null);
	}

	public static Integer getInteger(String key, Integer defaultValue) {
		String value = appProps.getProperty(key);
		// Integer.decode also accepts "0x" or "#" hex and leading-zero octal, so "010" gives 8.
		// Text that does not parse throws NumberFormatException instead of falling back to the
		// default.
		return (value != null) ? Integer.decode(value) : defaultValue;
	}

	public static Long getLong(String key) {
		return getLong(key, null);
	}

	public static Long getLong(String key, Long defaultValue) {
		String value = appProps.getProperty(key);
		return (value != null) ? Long.decode(value) : defaultValue;
	}

	public static Object setProperty(String key, String value) {
		return appProps.setProperty(key, value);
	}

	/**
	 * A null stream, which getResourceAsStream returns for a missing resource, is skipped without
	 * error. Otherwise the stream is closed even when parsing throws.
	 */
	private static void load(InputStream is) throws IOException {
		if (is != null) {
			try {
				appProps.load(is);
			} finally {
				is.close();
			}
		}
	}

	/**
	 * With no servlet context, the name is opened as a plain file system path and not under the
	 * WEB-INF prefix.
	 */
	public static void load(ServletContext servletContext, String propFileName) throws IOException {
		if (servletContext != null) {
			LOGGER.log(Level.INFO, "About to load : " + propFileName);
			InputStream is = servletContext.getResourceAsStream(propFilePath + propFileName);
			load(is);
		} else {
			load(propFileName);
		}
	}

	public static void load(String propFileName) throws IOException {
		LOGGER.log(Level.INFO, "About to load : " + propFileName);
		InputStream is = new FileInputStream(propFileName);
		load(is);
		LOGGER.log(Level.INFO, "Loaded : " + propFileName);
	}
}
