package com.zoho.acs.api.adb;

import com.zoho.acs.common.AcsEvent;

/**
 * Store of the events that wait for the server's acknowledgement, keyed by their "reqid" header:
 * AcsEventDB keeps them in the ADB store, AcsEventLocalDB in memory.
 */
public interface AcsDB {

	/**
	 * The event is kept under its "reqid" header until it is removed.
	 */
	void put(AcsEvent event);

	AcsEventRecord get(String reqid);

	void remove(AcsEvent event);

	void remove(String reqid);
}
