// Stand-in for the host's task engine (com.adventnet.taskengine), which no registry serves: the periodic schedules.
// The host starts it once its services have started; it reads the schedule data of each module, <conf>/<module>/schedules.xml,
// one row a task (<TaskEngine_Task TASK_ID="1" CLASS_NAME="..." TIME_PERIOD="seconds"/>), and runs each task at its period
// from then on: a new instance of the class named, executeTask given the task's id and its row. Kept in memory only.
package com.adventnet.taskengine;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;

public class Scheduler {

	private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());
	private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(4, r -> {
		Thread t = new Thread(r, "taskengine");
		t.setDaemon(true);
		return t;
	});

	/** Schedules the tasks of every module folder of the conf folder that holds a schedules.xml. */
	public static void start(File confDir) throws Exception {
		File[] modules = confDir.listFiles(File::isDirectory);
		for (int i = 0; modules != null && i < modules.length; i++) {
			File data = new File(modules[i], "schedules.xml");
			if (data.isFile()) {
				schedule(Xml2DoConverter.transform(data.toURI().toURL(), false));
			}
		}
	}

	/** Runs the task of each TaskEngine_Task row every TIME_PERIOD seconds, the first time one period from now. */
	public static void schedule(DataObject schedules) throws Exception {
		Iterator<?> rows = schedules.getRows("TaskEngine_Task");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			long id = Long.parseLong(String.valueOf(row.get("TASK_ID")));
			long period = Long.parseLong(String.valueOf(row.get("TIME_PERIOD")));
			Task task = (Task) Class.forName(String.valueOf(row.get("CLASS_NAME"))).getDeclaredConstructor().newInstance();
			WritableDataObject input = new WritableDataObject();
			input.addRow(row);
			EXECUTOR.scheduleAtFixedRate(() -> {
				try {
					task.executeTask(new TaskContext(id, input));
				} catch (Throwable e) {
					LOGGER.log(Level.SEVERE, "task " + id + " failed", e);
				}
			}, period, period, TimeUnit.SECONDS);
			LOGGER.log(Level.INFO, "Task {0} ({1}) runs every {2} s", new Object[] { id, row.get("CLASS_NAME"), period });
		}
	}
}
