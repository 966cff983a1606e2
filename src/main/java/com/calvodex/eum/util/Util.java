package com.calvodex.eum.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.TimeZone;

/**
 * File and platform helpers of the agent.
 */
public class Util {

    /**
     * Difference in milliseconds between the server clock and this machine's, set at registration.
     */
    private static long serverAgentTimeDiff = 0;

    /**
     * Loads a properties file; gives null when the file does not exist.
     */
    public static Properties getFileAsProperties(String fileName) throws Exception {
        File file = new File(fileName);
        if (!file.exists()) {
            return null;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        return props;
    }

    /**
     * Writes the properties to the file, creating its folder when needed.
     */
    public static void updatePropertyFile(String fileName, Properties props) throws Exception {
        File file = new File(fileName);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        }
    }

    /**
     * The value of key, trimmed, or defaultValue when it is absent or empty.
     */
    public static String getProperty(Properties props, String key, String defaultValue) {
        String value = props.getProperty(key);
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        return value.trim();
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /**
     * currentTime is the server's time in milliseconds; tz its time zone id. Either may be null.
     */
    public static void setServerAgentTimeDiff(String currentTime, String tz) {
        if (currentTime != null) {
            try {
                serverAgentTimeDiff = Long.parseLong(currentTime.trim()) - System.currentTimeMillis();
            } catch (NumberFormatException e) {
                EUMLog.log("AGENT", "Invalid server time : " + currentTime);
            }
        }
        if (tz != null && !tz.isEmpty()) {
            System.setProperty("SERVER_TIMEZONE", TimeZone.getTimeZone(tz).getID());
        }
    }
}
