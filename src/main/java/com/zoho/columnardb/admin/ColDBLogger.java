/*
 * Builds a registry of loggers from the server's conf/logging.xml file. loadColDBLoggerProps
 * parses that file with LoggingScanner and stores each configured logger in the static
 * COLDBLOGGERS map under its name. It can fill the map only once per class load, because a second
 * call on a filled map throws.
 */
package com.zoho.columnardb.admin;

import com.adventnet.logging.LoggingScanner;
import com.adventnet.zoho.db.qa.ZohoDBLogger;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ColDBLogger {

    private static final Logger LOGGER = Logger.getLogger( ZohoDBLogger.class.getName() );
    /**
     * Maps each logger name to its Logger instance; it is filled only by loadColDBLoggerProps and
     * is not cleared in this class.
     */
    private static final HashMap<String,Logger> COLDBLOGGERS  = new HashMap<>();
/**
 * Parses conf/logging.xml under the server directory with a LoggingScanner and keeps
 * every logger configured there in COLDBLOGGERS, keyed by its name.
 *
 * Logging.xml -- This file has all the Columnar DB specific Loger names and its different handler, formatter, level information.
 */
    public static void loadColDBLoggerProps()  throws Exception {
        // If a first load found no loggers, the map stays empty and a later call parses the file
        // again instead of throwing.
        if(!COLDBLOGGERS.isEmpty()){
            throw new RuntimeException("COLDBLOGGERS hashmap is already contains some values :: " + COLDBLOGGERS.toString());
        }
        // Built from the server.dir system property as <server.dir>/conf/logging.xml, using the
        // platform's file separator.
        String logFilePath = System.getProperty("server.dir")+File.separator+"conf"+File.separator+"logging.xml";
        File logConfigFile = new File(logFilePath);
        URL logConfigFileURL = logConfigFile.toURI().toURL();
        if(logConfigFileURL != null){
            LOGGER.log(Level.SEVERE, "Columnar DB Specific Logging XML Path {0}", logConfigFileURL );
            LoggingScanner ls = new LoggingScanner();
            ls.parse(logConfigFileURL);      
            int totalColDBLoggers = ls.loggers.size();
            LOGGER.log(Level.SEVERE, " Total loggers {0} -- List of Loggers configured {1} ", new Object[]{totalColDBLoggers, ls.loggers});
        if(!ls.loggers.isEmpty()){
            Set keySet = ls.loggers.keySet();
            for(Object key : keySet){
                String keyStr = (String)key;
                // Each name from the scanner's logger map is cast to String and resolved to a
                // Logger through getLoggerForName.
                Logger logInst = ls.getLoggerForName(keyStr);
                LOGGER.log(Level.SEVERE, "{0} -- logger instance created", keyStr+" :: "+logInst );
                COLDBLOGGERS.put(keyStr, logInst);
            }
        }
            LOGGER.log(Level.SEVERE, " Total Loggers in COLDBLOGGERS map :: {0} ", COLDBLOGGERS.size() );
        } else {
            LOGGER.log(Level.SEVERE, "Columnar DB Specific Logging XML Path Not Configured {0}", logFilePath );
            throw new RuntimeException("No logging.xml file found");
        }
    }
}
