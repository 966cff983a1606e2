/*
 * Deletes one data cache entry described by a JSON job string, run on the scheduler's deletion
 * pool. run sets a fresh request ID on the log thread-local, then deleteDC reads DC_KEY and DBID,
 * calls DataCacheController.deleteDataCache and logs the elapsed time.
 */
package com.zoho.columnardb.dataCache;

import com.zoho.logs.logclient.LogClientThreadLocal;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DataCacheDeletionTask implements Runnable {
	
	private static final Logger LOGGER = Logger.getLogger(DataCacheDeletionTask.class.getName());

	String job;
	int type;

	DataCacheDeletionTask(String job) {
		this.job = job;
	}

	@Override
	public void run() {
		try {
			LogClientThreadLocal.setRequestID(DataCacheController.getDCReqID());
			deleteDC(job);
		} catch (Exception e) {
			// Malformed JSON, missing keys and deletion failures all end here and are only logged.
			LOGGER.log(Level.SEVERE, "Exception ", e);
		}
	}

	private void deleteDC(String job) throws Exception {
		
		long startTime = System.currentTimeMillis();					

		JSONObject json = new JSONObject(job);
		String dcKey = json.getString("DC_KEY");
		String dbId = json.get("DBID").toString();		
		DataCacheController.deleteDataCache(dcKey, dbId);
		
		long timeTaken = System.currentTimeMillis() - startTime;
		LOGGER.log(Level.INFO, "DC deleted succesfully for Job : {0} Time taken : {1}",  new Object[]{job, timeTaken});
	}
}
