// Stand-in for the job scheduler library (com.zoho.scheduler), which no registry serves: one named pool of threads
// per scheduler; a one-time job is run at its time by creating its class and calling run(jobID). Jobs are kept in
// memory only, so jobs still waiting when the JVM ends are lost.
package com.zoho.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JobScheduler {

	private static final Logger LOGGER = Logger.getLogger(JobScheduler.class.getName());
	private static final Map<String, JobScheduler> SCHEDULERS = new ConcurrentHashMap<>();

	private final String poolName;
	private final ScheduledExecutorService executor;
	private final Map<Long, ScheduledFuture<?>> jobs = new ConcurrentHashMap<>();

	private JobScheduler(String poolName) {
		this.poolName = poolName;
		this.executor = Executors.newScheduledThreadPool(Integer.getInteger("scheduler." + poolName + ".threads", 2), r -> {
			Thread t = new Thread(r, "scheduler-" + poolName);
			t.setDaemon(true);
			return t;
		});
	}

	public static JobScheduler getInstance(String poolName) {
		return SCHEDULERS.computeIfAbsent(poolName, JobScheduler::new);
	}

	public void submitOneTimeJob(OneTimeJob job) throws Exception {
		RunnableJob runnable = (RunnableJob) Class.forName(job.getClassName()).getDeclaredConstructor().newInstance();
		long delay = Math.max(0, job.getTimeOfExecution() - System.currentTimeMillis());
		jobs.put(job.getJobID(), executor.schedule(() -> {
			try {
				runnable.run(job.getJobID());
			} catch (Throwable e) {
				LOGGER.log(Level.SEVERE, "job " + job.getJobID() + " of " + poolName + " failed", e);
			} finally {
				jobs.remove(job.getJobID());
			}
		}, delay, TimeUnit.MILLISECONDS));
	}
}
