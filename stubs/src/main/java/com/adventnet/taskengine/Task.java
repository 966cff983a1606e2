// Stand-in for the host's task engine (com.adventnet.taskengine), which no registry serves: the code a scheduled
// task runs.
package com.adventnet.taskengine;

public interface Task {

	void executeTask(TaskContext taskContext) throws TaskExecutionException;

	void stopTask() throws TaskExecutionException;
}
