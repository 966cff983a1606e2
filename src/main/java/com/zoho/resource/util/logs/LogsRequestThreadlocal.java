package com.zoho.resource.util.logs;

import com.zoho.logs.logclient.LogClientThreadLocal;

/** The id of the current thread's request, as the log client keeps it. */
public class LogsRequestThreadlocal {

	/**
	 * Only reads what the log client keeps for this thread; this class never sets the id.
	 */
	public static String getRequestID() {
		return LogClientThreadLocal.getRequestID();
	}
}
