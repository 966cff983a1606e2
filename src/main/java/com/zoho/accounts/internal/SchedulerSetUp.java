/*
 * Acts as a task-engine adapter that reads a class name from the CLASS_NAME column of the task
 * input's TaskEngine_Task row. It instantiates that class and reflectively calls its run(long)
 * with the schedule ID. This class's own run and stopTask only log.
 */
package com.zoho.accounts.internal;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchedulerSetUp implements Task {
	
	private static final Logger LOGGER = Logger.getLogger(SchedulerSetUp.class.getName());
	
	 public void run(long scheduleID) throws Exception {
		 LOGGER.log(Level.WARNING,"Scheduler Setup...Run method called");
	 }

	 public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		LOGGER.log(Level.WARNING,"Scheduler Setup...ExecuteTask method called");
		try {
			String className = taskContext.getTaskInputDO().getRow("TaskEngine_Task").getOriginalValue("CLASS_NAME").toString();
			Class[] paramLong = new Class[1];
			paramLong[0] = long.class;

			Class<?> sTaskClass = Class.forName(className);
			// newInstance needs an accessible no-argument constructor on the named class.
			Object obj = sTaskClass.newInstance();

			// getDeclaredMethod finds only a run(long) declared on that class itself, not an
			// inherited one.
			Method method = sTaskClass.getDeclaredMethod("run",paramLong);

			method.invoke(obj, taskContext.getScheduleID());
		}

		catch (Exception e) {
			// Every failure is logged and swallowed, including a missing class, a missing method,
			// or an exception thrown inside run. The task engine therefore never receives a
			// TaskExecutionException from here.
			LOGGER.log(Level.SEVERE,"Exception while Excecuting Task", e);
		} 
	 }

	 public void stopTask() throws TaskExecutionException {
		 LOGGER.log(Level.WARNING,"Scheduler Setup...StopTask method called");
	 }
}
