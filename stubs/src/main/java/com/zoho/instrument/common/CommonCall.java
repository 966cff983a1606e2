/* Stand-in for the monitoring library (com.zoho.instrument.common): one timed call to an outside store. */
package com.zoho.instrument.common;

public class CommonCall {

	public enum OperationType { READ, WRITE, DELETE, COMMIT, FETCH }

	private int operation;
	private long startTime;
	private long endTime;
	private Exception error;
	private boolean completed;

	public void setOperation(int operation) {
		this.operation = operation;
	}

	public void start() {
		startTime = System.currentTimeMillis();
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public void complete() {
		if (endTime == 0) {
			endTime = System.currentTimeMillis();
		}
		completed = true;
	}

	public void complete(Exception e) {
		error = e;
		complete();
	}
}
