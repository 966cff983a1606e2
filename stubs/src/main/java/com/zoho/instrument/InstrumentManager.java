/* Stand-in for the monitoring library (com.zoho.instrument): holds the current thread's request. */
package com.zoho.instrument;

public class InstrumentManager {

	private static final ThreadLocal<Request> CURRENT = new ThreadLocal<>();

	public static void startInstrumentation() {
		CURRENT.set(new Request());
	}

	public static Request getCurrentRequest() {
		return CURRENT.get();
	}

	public static void finishInstrumentation() {
		Request req = CURRENT.get();
		if (req != null) {
			req.complete();
		}
		CURRENT.remove();
	}
}
