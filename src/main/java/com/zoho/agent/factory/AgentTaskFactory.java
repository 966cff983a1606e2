/*
 * Builds an AgentTask by reflection from the class name that a task message carries, and passes
 * the message to the new task's constructor.
 */
package com.zoho.agent.factory;

import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.intrface.AgentTask;

import java.lang.reflect.Constructor;

public class AgentTaskFactory {

	public static AgentTask getAgentTask(AgentTaskMessage agentTaskMessage) {
		String className = agentTaskMessage.getTaskType();
		if (className != null) {
			try {
				// Loads the class without running its static initializers. asSubclass throws
				// ClassCastException for a class that is not an AgentTask, and the generic catch
				// turns that into an IllegalArgumentException.
				Class<? extends AgentTask> taskClz = Class.forName(className, false, AgentTaskFactory.class.getClassLoader()).asSubclass(AgentTask.class);
				// The class must declare a constructor that takes exactly one AgentTaskMessage.
				Constructor<? extends AgentTask> constructor = taskClz.getDeclaredConstructor(AgentTaskMessage.class);
				return constructor.newInstance(agentTaskMessage);

			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				EUMLog.log("AGENT", "THE FOLLOWING CLASS IS NOT FOUND, AGENT_TASK:" + className);
				throw new IllegalArgumentException("Invalid Agent Task Message passed as an argument", e);
			} catch (Exception e) {
				e.printStackTrace();
				EUMLog.log("AGENT", "ERROR IN CREATING INSTANCE FOR THE CLASS:" + className);
				throw new IllegalArgumentException("Invalid Agent Task Message passed as an argument ", e);
			}
		}else {
			 throw new IllegalArgumentException("Invalid Agent Task Message passed as an argument", new NullPointerException("Agent Task class name is null"));
		}
	}
}
