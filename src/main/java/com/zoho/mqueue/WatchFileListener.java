package com.zoho.mqueue;

/**
 * Told by a WatchFile when its file appears or goes away.
 */
public interface WatchFileListener {

	/**
	 * Runs on the WatchFile thread. An exception thrown here is logged and not retried.
	 */
	void onCreate();

	void onDelete();
}
