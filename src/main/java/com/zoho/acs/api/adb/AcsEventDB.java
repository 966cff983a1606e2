/*
 * Persists events through ADBManager in the "acsevent" store, keyed by each event's "reqid"
 * header, so one request id maps to at most one record. put wraps the event in an AcsEventRecord
 * with status "init" and the current time, and get and both remove overloads use the same key.
 */
package com.zoho.acs.api.adb;

import com.zoho.acs.common.AcsEvent;
import com.zoho.acs.common.acsdb.ADBManager;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AcsEventDB implements AcsDB {
	private static Logger logger = Logger.getLogger(AcsEventDB.class.getName());

	@Override
	public void put(AcsEvent event) {
		try {
			String reqid = event.getHeader("reqid");
			AcsEventRecord aer = new AcsEventRecord();
			aer.setEvent(event);
			aer.setStatus("init");
			aer.setCreationTime(System.currentTimeMillis());
			ADBManager.put("acsevent", reqid, aer);
		} catch (Exception exp) {
			// Failures are logged at INFO and not rethrown, so a caller cannot tell a failed put
			// from a stored one.
			logger.log(Level.INFO, "VNR --> exception while putting event in AcsEventDB, reqid="
					+ event.getHeader("reqid") + ", error=" + exp.getMessage(), exp);
		}
	}

	@Override
	public AcsEventRecord get(String reqid) {
		try {
			return (AcsEventRecord) ADBManager.get("acsevent", reqid);
		} catch (Exception exp) {
			// lookup failures are reported as a missing record
		}
		return null;
	}

	@Override
	public void remove(AcsEvent event) {
		try {
			String reqid = event.getHeader("reqid");
			ADBManager.delete("acsevent", reqid);
		} catch (Exception exp) {
			logger.log(Level.INFO, "VNR --> exception while removing event from AcsEventDB, reqid="
					+ event.getHeader("reqid") + ", error=" + exp.getMessage(), exp);
		}
	}

	@Override
	public void remove(String reqid) {
		try {
			ADBManager.delete("acsevent", reqid);
		} catch (Exception exp) {
			logger.log(Level.INFO, "VNR --> exception while deleting event from AcsEventDB, reqid=" + reqid + ", error="
					+ exp.getMessage(), exp);
		}
	}
}
