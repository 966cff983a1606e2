package com.zoho.resource.internal;

import com.zoho.resource.RESTProperties;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts the REST framework for a context (for example "Accounts"): its settings are read, its
 * resources are registered by loading the classes that rest.properties names under "resources", and
 * the handlers named in {@code <conf>/<context>/handlers.yml} are checked and loaded, so that writes
 * through the local transferer run them.
 */
public class RESTService {

	private static final Logger LOGGER = Logger.getLogger(RESTService.class.getName());

	public static void init(String restContext) throws Exception {
		RESTProperties rp = RESTProperties.getInstance(restContext);
		// Loading a class with initialize true runs its static initializers, which register its
		// resources. Blank entries from stray commas are skipped.
		for (String cls : rp.getProperty("resources", "").split(",")) {
			if (!cls.trim().isEmpty()) {
				Class.forName(cls.trim(), true, Thread.currentThread().getContextClassLoader());
			}
		}
		// A failing check throws out of init, so the context is never logged as started.
		HandlerSanityChecker.checkHandlerFile(restContext);
		ExtendedDBFunctionsHandler.loadExtendedDBFunctions(restContext);
		LOGGER.log(Level.INFO, "REST context {0} started from {1}", new Object[] { restContext, rp.getConfPath() });
	}
}
