/*
 * Holds one process-wide e-discovery handler, chosen by class name at startup, behind abstract
 * hooks for request checks, URI matching, cache clearing and serving.
 */
package com.zoho.accounts;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class EDiscoveryRequestHandler {
	
	private static EDiscoveryRequestHandler ediscHandler = null;
	
	public static synchronized void init(String implClassName) throws ClassNotFoundException, IllegalAccessException, InstantiationException{
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		// The named class needs an accessible no-argument constructor; a later call replaces the
		// handler.
		ediscHandler = (EDiscoveryRequestHandler) classLoader.loadClass(implClassName).newInstance();
	}
	
	/**
	 * Returns null until init has succeeded.
	 */
	public static EDiscoveryRequestHandler getInstance() {
		return ediscHandler;
	}
	
	public abstract boolean validateRequest(HttpServletRequest request);
	public abstract Pattern getURIPattern();
	public abstract void clearAgentCache();
	/** Serves an e-discovery request; false when the URI is not one this handler serves. */
	public abstract boolean handle(HttpServletRequest request, HttpServletResponse response, String uri);

}
