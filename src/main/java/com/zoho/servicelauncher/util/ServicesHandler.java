/*
 * Reads the product name and writes it into the service wrapper configuration under
 * server.home/conf, choosing wrapper.conf on Windows and wrapper_linux.conf elsewhere. The service
 * name key gets the name with whitespace removed plus "Server", while the display name and
 * description keep the original spacing.
 */
package com.zoho.servicelauncher.util;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServicesHandler {

    private static final Logger LOGGER = Logger.getLogger(RebrandHandler.class.getName());
    private static String separator = File.separator;

    /**
     * Ends with the separator, so the conf path below is a plain concatenation.
     */
    private static final String HOME = System.getProperty("server.home") + separator;

    private static final String OSNAME = System.getProperty("os.name");

    private static final String ZDBWRAPPERCONF = HOME + "conf"
                                                 + separator + (OSNAME.startsWith("Windows")? "wrapper.conf" : "wrapper_linux.conf");

    public static void main(String[] args) throws Exception{
        handleWrapperChanges();
    }

    public static void handleWrapperChanges() throws Exception
    {
        LOGGER.log(Level.INFO, "About to perform wrapper changes");
        String productName = InstallTxt.getProductName();

        // Removes every whitespace character, so "My Product" gives "MyProductServer" for the name
        // key and "My Product Server" for the display name.
        String serviceName = productName.replaceAll("\\s","");

        Util.updateWrapperConf(ZDBWRAPPERCONF, "wrapper.ntservice.name", serviceName+"Server");
        Util.updateWrapperConf(ZDBWRAPPERCONF, "wrapper.ntservice.displayname", productName+" Server");
        Util.updateWrapperConf(ZDBWRAPPERCONF, "wrapper.ntservice.description", productName+" Server");
        LOGGER.log(Level.INFO, "Successfully performed wrapper changes");
    }

}
