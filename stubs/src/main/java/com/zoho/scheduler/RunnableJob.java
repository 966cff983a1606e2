// Stand-in for the job scheduler library (com.zoho.scheduler), which no registry serves: the code a job runs.
package com.zoho.scheduler;

public interface RunnableJob {

	void run(long jobID) throws Exception;
}
