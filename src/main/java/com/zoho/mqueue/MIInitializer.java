/*
 * Starts the instrumentation client from a configuration file in the user's home directory, then
 * passes metric values to Stats along with the current time.
 */
package com.zoho.mqueue;

import com.zoho.instrument.InstrumentInitiator;
import com.zoho.instrument.Stats;

import java.util.logging.Level;
import java.util.logging.Logger;

class MIInitializer {

    private static final Logger LOGGER = Logger.getLogger(MIInitializer.class.getName());

    static void initialize(String domain) {
        try {
            LOGGER.log(Level.INFO, "Location::" + System.getProperty("user.home"));
            String fileName = System.getProperty("user.home") + "/instrument-configuration.xml";
            LOGGER.log(Level.INFO, "Initializing from file" + fileName);
            // The client port property is set before InstrumentInitiator.initialize, which
            // receives the same port, 8080.
            System.setProperty("com.zoho.instrument.client.port", "8080");
            LOGGER.log(Level.INFO, "MI Domain -" + domain);
            InstrumentInitiator.initialize(domain, "8080", fileName, true);
            LOGGER.log(Level.INFO, "MI initialized....");
        } catch (Exception e) {
            // Failures are logged at SEVERE and not rethrown, so the Configurator class load that
            // calls this goes on.
            LOGGER.log(Level.SEVERE, "Error occured while initializing MI");
        }
    }

    static void sendForAvg(String param, long value) {
        Stats.meter(com.zoho.instrument.Stats.Scope.GLOBAL, param, System.currentTimeMillis(), value);
    }

    static void sendForTotal(String param, long value) {
        Stats.increment(param, System.currentTimeMillis(), value);
    }
}
