package com.zoho.servicelauncher.util;

import java.io.File;
import java.util.Properties;

/**
 * The settings the installer leaves in &lt;server home&gt;/conf/install.txt (product.name,
 * product.edition, the mail ids, reports.https.port, ...). The server home is the SERVER_HOME
 * environment variable, else the server.home system property. The file is read on first use and
 * again on loadProps().
 */
public class InstallTxt {

    /**
     * Fixed at class load, with SERVER_HOME taking precedence. With neither set, the path becomes
     * "null/conf/install.txt".
     */
    private static final String SERVER_HOME = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home");
    public static final String INSTALL_TXT = SERVER_HOME + File.separator + "conf" + File.separator + "install.txt";

    private static Properties props = null;

    /**
     * Synchronized like getProp, so a reload is seen by all threads that read through getProp.
     */
    public static synchronized void loadProps() {
        props = Util.readPropertiesFile(INSTALL_TXT);
    }

    /**
     * Returns null when install.txt lacks the key.
     */
    public static synchronized String getProp(String key) {
        if (props == null) {
            // The file is loaded on the first call only; later changes need loadProps().
            loadProps();
        }
        return props.getProperty(key);
    }

    public static String getProductName() {
        return getProp("product.name");
    }

    /**
     * True when install.txt marks the build as a partner (OEM) build with op.oem=true.
     */
    public static boolean isOpOEM() {
        // Compared without regard to case; an absent key gives false.
        return "true".equalsIgnoreCase(getProp("op.oem"));
    }
}
