/*
 * Records where the product is hosted by writing a JVM system property into the service wrapper
 * configuration, only while the server is stopped. main accepts exactly one argument, AWS, AZURE
 * or DOCKER, matched case-sensitively. It hands -DhostedIn=<value> to Util.updateWrapperConf for
 * the wrapper.java.additional.17 entry.
 */
package com.zoho.servicelauncher.util;

import com.zoho.net.handshake.HandShakeUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DoHostingChanges
{    
    private static final Logger LOGGER = Logger.getLogger(DoHostingChanges.class.getName());
    private static String separator = File.separator;
    private static final String OSNAME = System.getProperty("os.name");
    /**
     * Chosen once at class load: an os.name starting with Windows selects wrapper.conf, and any
     * other OS selects wrapper_linux.conf.
     */
    private static final String ZDBWRAPPERCONF =  ".."+ separator+"conf"+ separator + (OSNAME.startsWith("Windows") ? "wrapper.conf" : "wrapper_linux.conf");
    
    public static void main(String[] args)
    {
        try
        {
            // When the handshake check finds a server listening, nothing is changed and only a
            // banner is logged.
            if (HandShakeUtil.isServerListening() == false)
            {
                // Any other argument count or value, such as lowercase aws, logs the usage and
                // exits with status 1.
                if (args.length != 1 || !( args[0].equals("AWS") || args[0].equals("AZURE") || args[0].equals("DOCKER") ) ) {
                    String osName = System.getProperty("os.name");
                    if (!osName.equals("Linux") && !osName.equals("Mac OS X"))
                    {
                    	LOGGER.log(Level.INFO, "Hosting information not given properly. \nUsage: sh doHostingChanges.bat <servicename>");
                    }
                    else
                    {
                        LOGGER.log(Level.INFO, "Hosting information not given properly. \nUsage: sh doHostingChanges.sh <servicename>");
                    }
                    LOGGER.log(Level.INFO, "ServiceName options : AWS / AZURE / DOCKER");
                    System.exit(1);
                }
                String hostedIn = args[0];
                
                // The entry key is fixed, so every run targets the same wrapper entry.
                Util.updateWrapperConf(ZDBWRAPPERCONF, "wrapper.java.additional.17", "-DhostedIn="+hostedIn);
                
                LOGGER.log(Level.INFO, "Hosting configuration completed.");
            }
            else
            {
                LOGGER.log(Level.INFO, "---------------------------------------------------------------------------------");
                LOGGER.log(Level.INFO, "| Server seems to be running. Please shutdown server and try invoking the script |");
                LOGGER.log(Level.INFO, "---------------------------------------------------------------------------------");
                
            }
        }
        catch(Exception e)
        {
            // Only the message is logged, with no stack trace and no non-zero exit status.
            LOGGER.log(Level.INFO, "Exception  : {0}", e.getMessage());
        }
    }
    

}
