/*
 * Scheduler job that runs an eDiscovery job by its ID through the registered request handler.
 */
package com.zoho.accounts.ediscovery.agent;

import com.zoho.accounts.EDiscoveryRequestHandler;
import com.zoho.scheduler.RunnableJob;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EDiscoveryJob implements RunnableJob {

	private static final Logger LOGGER = Logger.getLogger(EDiscoveryJob.class.getName());

	public void run(long jobID) {
		LOGGER.log(Level.INFO, "@@@ED_Agent Started EDiscovery Job with job id : {0}", jobID);

		try {
			EDiscoveryRequestHandler invokerObj = EDiscoveryRequestHandler.getInstance();
			// Only handlers that extend AbstractEDiscoveryHandler can run jobs; otherwise a
			// warning is logged and nothing runs.
			if (invokerObj instanceof AbstractEDiscoveryHandler) {

				((AbstractEDiscoveryHandler) invokerObj).executeJob(jobID);
				LOGGER.log(Level.INFO, "@@@ED_Agent Completed EDiscovery Job with job id : {0}", jobID);
			}
			else {
				LOGGER.log(Level.WARNING,"@@@ED_Agent EDiscovery Handler Instance not found");
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.INFO,"@@@ED_Agent Exception in EDiscovery Job,Job id : "+jobID,e);
		}

	}
}
