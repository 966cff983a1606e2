// Stand-in for the host's task engine (com.adventnet.taskengine), which no registry serves: a task's failure.
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception {

	private static final long serialVersionUID = 1L;

	public TaskExecutionException(String message) {
		super(message);
	}

	public TaskExecutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
