// Stand-in for the configuration library (owned by the push part; only the member the reporting
// part's servlet calls): a key's value from the system properties, else from
// conf/Configurations.properties under server.home (the working directory when unset).
package com.zoho.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class Configuration {

    public static String getString(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }
        File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "Configurations.properties");
        if (file.exists()) {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (Exception e) {
                return defaultValue;
            }
            return props.getProperty(key, defaultValue);
        }
        return defaultValue;
    }
}
