package com.zoho.servicelauncher.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens the product's start page (https://localhost:&lt;reports.https.port of install.txt&gt;) in
 * the user's web browser, with the opener of the operating system.
 */
public class LaunchBrowser {

    private static final Logger LOGGER = Logger.getLogger(LaunchBrowser.class.getName());

    public static String getProductUrl() {
        return "https://localhost:" + InstallTxt.getProp("reports.https.port");
    }

    /**
     * A missing opener (for example on a server without a desktop) is logged, not thrown.
     */
    public static void launchWebBrowser(String osName) {
        String url = getProductUrl();
        String[] command;
        // The prefixes match os.name values such as "Windows 10" and "Mac OS X"; any other system
        // uses xdg-open.
        if (osName.startsWith("Windows")) {
            command = new String[]{"rundll32", "url.dll,FileProtocolHandler", url};
        } else if (osName.startsWith("Mac")) {
            command = new String[]{"open", url};
        } else {
            command = new String[]{"xdg-open", url};
        }
        try {
            // The opener is started but not waited for, so success is logged even if it then
            // fails.
            new ProcessBuilder(command).start();
            LOGGER.log(Level.INFO, "Browser opened with {0}", url);
        } catch (Exception e) {
            // Also reached when the opener command is not installed, which surfaces as an
            // IOException.
            LOGGER.log(Level.INFO, "Could not open a browser ({0}). Open {1}", new Object[]{e.getMessage(), url});
        }
    }
}
