/*
 * Walks the stored records of the "acsevent" store, the name AcsEventDB writes under, and passes
 * each stored event to AcsEventDispatcher.retry; failures are only logged.
 */
package com.zoho.acs.api.adb;

import com.zoho.acs.api.AcsEventDispatcher;
import com.zoho.acs.common.AcsEvent;
import com.zoho.acs.common.acsdb.ADBIterator;

import java.util.logging.Logger;

public class AcsDBIterator extends ADBIterator {
	private static final Logger logger = Logger.getLogger(ADBIterator.class.getName());

	public AcsDBIterator() {
		super("acsevent");
	}

	public void handleRecord(String key, Object record) {

		logger.fine("GS --> handle record  -----" + key + " value ---" + record);

		// Any record that is not an AcsEventRecord throws ClassCastException here.
		AcsEvent event = ((AcsEventRecord) record).getEvent();
		AcsEventDispatcher.retry(event);
	}

	public void handleFailure(long totalrecords, long iteratedrecords) {
		logger.severe("GS --> Failure -----total->" + totalrecords + " iterated--->" + iteratedrecords);
	}

}
