// Stand-in for the reports framework's LoadSystemProperty: copies a properties file into the system properties.
package com.zoho.reports.framework.common;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class LoadSystemProperty {
    public static void loadSystemProperties(String fileName) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(fileName)) {
            props.load(in);
        }
        for (String key : props.stringPropertyNames()) {
            System.setProperty(key, props.getProperty(key).trim());
        }
    }
}
