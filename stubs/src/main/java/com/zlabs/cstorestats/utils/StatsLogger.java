// Stand-in for the column-store stats agent's StatsLogger: the logger the agent writes to.
package com.zlabs.cstorestats.utils;

import java.util.logging.Logger;

public class StatsLogger {
    static Logger logger = Logger.getLogger(StatsLogger.class.getName());

    public static void setLogger(Logger l) {
        logger = l;
    }

    public static Logger getLogger() {
        return logger;
    }
}
