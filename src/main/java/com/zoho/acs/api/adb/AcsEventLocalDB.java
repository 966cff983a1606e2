/*
 * Keeps the same AcsDB contract as AcsEventDB in an in-memory HashMap owned by this instance, so
 * records last only as long as the object and never reach the "acsevent" store. Records are keyed
 * by the "reqid" header, and a second put with the same id replaces the first record.
 */
package com.zoho.acs.api.adb;

import com.zoho.acs.common.AcsEvent;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AcsEventLocalDB implements AcsDB {
	private static Logger logger = Logger.getLogger(AcsEventRecord.class.getName());

	/**
	 * If getHeader returns null, the record is stored under the null key, which HashMap allows,
	 * and get(null) or remove(null) reaches it.
	 */
	private HashMap<String, AcsEventRecord> ldb = new HashMap<String, AcsEventRecord>();

	@Override
	public void put(AcsEvent event) {
		try {
			String reqid = event.getHeader("reqid");
			AcsEventRecord aer = new AcsEventRecord();
			aer.setEvent(event);
			aer.setStatus("init");
			aer.setCreationTime(System.currentTimeMillis());
			ldb.put(reqid, aer);
		} catch (Exception exp) {
			logger.log(Level.INFO, "VNR --> exception while putting event in AcsEventLocalDB, reqid="
					+ event.getHeader("reqid") + ", error=" + exp.getMessage(), exp);
		}
	}

	@Override
	public AcsEventRecord get(String reqid) {
		try {
			return ldb.get(reqid);
		} catch (Exception exp) {
			// lookup failures are reported as a missing record
		}
		return null;
	}

	@Override
	public void remove(AcsEvent event) {

		try {
			String reqid = event.getHeader("reqid");
			ldb.remove(reqid);
		} catch (Exception exp) {
			logger.log(Level.INFO, "VNR --> exception while removing event from AcsEventLocalDB, reqid="
					+ event.getHeader("reqid") + ", error=" + exp.getMessage(), exp);
		}

	}

	@Override
	public void remove(String reqid) {
		try {
			ldb.remove(reqid);
		} catch (Exception exp) {
			logger.log(Level.INFO, "VNR --> exception while deleting event from AcsEventLocalDB, reqid=" + reqid
					+ ", error=" + exp.getMessage(), exp);
		}

	}

}
