// Stand-in for the host's task engine (com.adventnet.taskengine), which no registry serves: what one run of a
// scheduled task is given: the schedule's id and the task's input rows (its TaskEngine_Task row names the class).
package com.adventnet.taskengine;

import com.adventnet.persistence.DataObject;

public class TaskContext {

	private final long scheduleID;
	private final DataObject taskInputDO;

	public TaskContext(long scheduleID, DataObject taskInputDO) {
		this.scheduleID = scheduleID;
		this.taskInputDO = taskInputDO;
	}

	public long getScheduleID() {
		return scheduleID;
	}

	public DataObject getTaskInputDO() {
		return taskInputDO;
	}
}
