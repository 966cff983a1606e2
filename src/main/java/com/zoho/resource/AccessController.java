package com.zoho.resource;

import com.zoho.resource.Transferer.Method;

/**
 * Checks a write before the storage transferer runs it; the application sets one with
 * setAccessController. doACCheck throws ResourceException to refuse the write.
 */
public abstract class AccessController {

	/**
	 * One controller for the whole JVM, held in a static field that is not volatile.
	 */
	private static AccessController accessController;

	public static void setAccessController(AccessController controller) {
		// Null removes the controller, and hasAccessController then returns false.
		accessController = controller;
	}

	public static boolean hasAccessController() {
		return accessController != null;
	}

	public static AccessController getAccessController() {
		return accessController;
	}

	/** Runs the check when the access controller says this request needs one. */
	public void doProcess(URI uri, Method method) throws Exception {
		// When no check is needed the write goes ahead; it is not refused.
		if (isACCheckNeeded(uri, method)) {
			doACCheck(uri, method);
		}
	}

	public abstract boolean isACCheckNeeded(URI uri, Method method) throws Exception;

	public abstract void doACCheck(URI uri, Method method) throws ResourceException;

	public abstract void check(AccessControllerData acd, URI uri) throws ResourceException;
}
