/*
 * Checks that the audit executor keeps running after a task throws, and that a task scheduled with
 * a 50 ms delay still runs. The latch counts the two tasks that succeed, and the test waits up to
 * 5 seconds for both.
 */
package com.zoho.resource.task;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TaskExecutorTest {

	@Test
	void aFailingTaskDoesNotStopThePoolAndDelayedTasksRun() throws Exception {
		CountDownLatch ran = new CountDownLatch(2);
		TaskExecutor executor = TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.AuditExecutor);
		executor.submitTask(new TaskRunnable() {
			@Override
			public void runTask() {
				throw new IllegalStateException("audit store down");
			}
		});
		executor.submitTask(new TaskRunnable() {
			@Override
			public void runTask() {
				ran.countDown();
			}
		});
		executor.scheduleTaskDelay(new TaskRunnable() {
			@Override
			public void runTask() {
				ran.countDown();
			}
		}, 50, TimeUnit.MILLISECONDS);
		assertTrue(ran.await(5, TimeUnit.SECONDS));
	}
}
