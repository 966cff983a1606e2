/*
 * Drains one Redis creation queue key in batches until a time budget runs out. run repeatedly
 * fetches up to jobCount jobs, polling once a second while none are available, and passes each job
 * to createDC under a fresh request ID set on the logging thread-local. createDC first runs an
 * optional embedded filter job through populate, and populates the main job only if that precheck
 * returns true. populate builds the cache through DataCacheController and pushes the job,
 * annotated with status and timing, to the cluster's success queue. The budget is
 * dcCreationRestartTime minutes, measured from construction rather than from run.
 */
package com.zoho.columnardb.dataCache;

import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.metadata.redis.cache.RedisQueryAPI;
import com.zoho.logs.logclient.LogClientThreadLocal;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DataCacheCreationTask implements Runnable {
	
	private static final Logger LOGGER = Logger.getLogger(DataCacheCreationTask.class.getName());

	String key;
	int jobCount;
	int threadID;
	boolean timeExceeds = false;
	/**
	 * Set at construction, so any delay before the thread is started counts against the budget.
	 */
	long startTime;
	/**
	 * Counts every job handed to createDC, successful or not, because createDC catches its own
	 * exceptions.
	 */
	int completedCount = 0;
	DataCacheCreationTask(String key, int jobCount, int threadID) {
		this.key = key;
		this.jobCount = jobCount;
		this.startTime = System.currentTimeMillis();
		this.threadID = threadID;
	}

	@Override
	public void run() {
		try {
			LOGGER.log(Level.INFO, "Data Cache creation part started for key {0} for thread ID {1}", new Object[] { key, threadID });

			Set<String> jobs;
			do {
				jobs = RedisQueryAPI.getDCCreationJobsToPrcoess(key, this.jobCount);

				// Polls once per second while the queue is empty; a timeout breaks out with jobs
				// still null or empty, which the null check and the empty for loop below tolerate.
				while (jobs == null || jobs.size() < 1) {
					Thread.sleep(1000);
					
					if (isTimeExceeds()) {
						break;
					}

					jobs = RedisQueryAPI.getDCCreationJobsToPrcoess(key, this.jobCount);
				}

				if (jobs != null) {
					for (String job : jobs) {
						// Each job gets its own request ID, so the thread's log context changes
						// per job.
						String reqId = DataCacheController.getDCReqID();
						LogClientThreadLocal.setRequestID(reqId);
						createDC(job, reqId);
						completedCount ++;
					}
				}
			} while (!isTimeExceeds());

			LOGGER.log(Level.INFO, "Time Exceeds for key : {0} so exiting. Started at : {1} Time taken : {2}. Completed {3} Jobs", new Object[] { this.key, this.startTime, (System.currentTimeMillis() - this.startTime), completedCount });
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception ", e);
		}
	}

	private void createDC(String job, String reqId) {
		try {
			LOGGER.log(Level.INFO, "DC Creation started forJob : {0} ", new Object[] { job });
			JSONObject json = new JSONObject(job);

			// Defaults to true so jobs without a filter job go straight to population.
			boolean isPreCheckSuccess = true;
			if (json.has("DC_FILTER_JOB")) {
				String filterJob = json.getString("DC_FILTER_JOB");
				isPreCheckSuccess = populate(new JSONObject(filterJob), filterJob, reqId); // First populate the filter job as a precheck.
				// Removing the filter key keeps it out of the JSON that populate later annotates
				// and pushes to the success queue.
				json.remove("DC_FILTER_JOB");
			}

			if (isPreCheckSuccess) {
				populate(json, job, reqId);
			} else {
				LOGGER.log(Level.INFO, "Precheck failed so not processing the dc : {0}", job);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in DC Creation", e);
		}
	}

	/**
	 * @param json
	 * @param job
	 * @param reqId
	 * @throws Exception
	 * @return the population status; false if the last sync time is missing
	 */
	boolean populate(JSONObject json, String job, String reqId) throws Exception {
		String clusterId = json.get("CLUSTERID").toString();
		String zsoId = json.get("ZSOID").toString();
		String zuId = json.get("OWNER_ZUID").toString();
		String dbId = json.get("DBID").toString();
		int dbType = json.getInt("DBTYPE");
		String hostDBIP = json.getString("HOSTDBIP");
		String cacheKey = json.getString("DC_KEY");
		String sqlKey = json.getString("SELQUERYKEY");
		// The start time is the last sync time stored in Redis, so TIME_TAKEN below is measured
		// from that sync, not from when this thread began the job.
		Long jobStartTime = RedisQueryAPI.getLastSyncTimeForDC(dbId, cacheKey);
		if (jobStartTime == null) {
			LOGGER.log(Level.SEVERE, "Job startTime is null so exiting DBID : {0} dcKey : {1}", new Object[] { dbId, cacheKey });
			return false;
		}

		boolean status = DataCacheController.populateDataCache(zsoId, zuId, dbId, dbType, hostDBIP, cacheKey, sqlKey, reqId, job);
		long timeTaken = System.currentTimeMillis() - jobStartTime;

		json.put("STATUS", status);
		json.put("START_TIME", jobStartTime);
		json.put("TIME_TAKEN", timeTaken);
		json.put("VW_REQ_ID", reqId);
		// The entry is queued whether status is true or false; callers learn the outcome only from
		// the return value and the STATUS field.
		RedisQueryAPI.addToDCSuccessQueue(json.toString(), clusterId);
		return status;
	}

	private boolean isTimeExceeds() {
		// Example: with dcCreationRestartTime 30 the limit is 30 * 60 * 1000 = 1,800,000 ms; the
		// final multiplication by 1000L is done in long.
		return ((System.currentTimeMillis() - this.startTime) > (ChangeDataController.dcCreationRestartTime * 60 * 1000L));
	}
}
