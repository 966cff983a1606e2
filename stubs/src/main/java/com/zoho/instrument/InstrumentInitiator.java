/*
 * Stand-in for the monitoring library (com.zoho.instrument): the real one connects to a
 * monitoring server; here it only notes that instrumentation was set up, since the samples stay in
 * this process.
 */
package com.zoho.instrument;

import java.util.logging.Logger;

public class InstrumentInitiator {

	private static final Logger LOGGER = Logger.getLogger(InstrumentInitiator.class.getName());

	public static void initialize(String domain, String port, String configFile, boolean isClient) {
		LOGGER.info("Instrumentation kept in process for " + domain + ":" + port);
	}
}
