/*
 * Formats each line with a timestamp, module and thread name, prints it to standard output, and
 * passes it to a java.util.logging logger. That logger's only output is the file handler that
 * initializeLog adds, so before initializeLog runs, lines reach the console alone.
 */
package com.calvodex.eum.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Agent log. Each line carries its module name; SYSOUT lines also go to the console. Once
 * initializeLog has run, every line is also written to logs/agent.log under eum.home.
 */
public class EUMLog {

    private static final Logger LOGGER = Logger.getLogger("com.calvodex.eum");
    private static final String DEFAULT_MODULE = "AGENT";

    static {
        // Stops records from also reaching the root logger's console handler, which would print
        // every line a second time on standard error.
        LOGGER.setUseParentHandlers(false);
    }

    /**
     * Set only after the handler is attached, so a failed attempt leaves it false and a later call
     * tries again.
     */
    private static boolean initialized = false;

    public static synchronized void initializeLog() {
        if (initialized) {
            return;
        }
        try {
            File logDir = new File(System.getProperty("eum.home", "."), "logs");
            logDir.mkdirs();
            // Limits each file to 5 MB, keeps two rotating generations (agent.log.0 and
            // agent.log.1) plus a .lck lock file, and appends across restarts.
            FileHandler handler = new FileHandler(new File(logDir, "agent.log").getPath(), 5 * 1024 * 1024, 2, true);
            handler.setFormatter(new Formatter() {
                @Override
                public String format(LogRecord record) {
                    // The line already carries its timestamp and module, so the formatter adds
                    // only a line separator.
                    return record.getMessage() + System.lineSeparator();
                }
            });
            LOGGER.addHandler(handler);
            initialized = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void log(String message) {
        log(DEFAULT_MODULE, message);
    }

    public static void log(String module, String message) {
        // A new SimpleDateFormat is made per call because that class is not thread-safe and log is
        // called from many threads.
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " [" + module + "] [" + Thread.currentThread().getName() + "] " + message;
        System.out.println(line);
        LOGGER.log(Level.INFO, line);
    }
}
