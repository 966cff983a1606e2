// Stand-in for the job scheduler library (com.zoho.scheduler), which no registry serves: a job that runs once, at a
// given time, the RunnableJob class it names.
package com.zoho.scheduler;

public class OneTimeJob {

	private final long jobID;
	private final String className;
	private long timeOfExecution = System.currentTimeMillis();
	private int transactionTimeout = -1;

	public OneTimeJob(long jobID, String className) {
		this.jobID = jobID;
		this.className = className;
	}

	public long getJobID() {
		return jobID;
	}

	public String getClassName() {
		return className;
	}

	public long getTimeOfExecution() {
		return timeOfExecution;
	}

	public void setTimeOfExecution(long timeOfExecution) {
		this.timeOfExecution = timeOfExecution;
	}

	/** Seconds a job's transaction may take; -1 for no limit (there is no transaction manager here). */
	public int getTransactionTimeout() {
		return transactionTimeout;
	}

	public void setTransactionTimeout(int transactionTimeout) {
		this.transactionTimeout = transactionTimeout;
	}
}
