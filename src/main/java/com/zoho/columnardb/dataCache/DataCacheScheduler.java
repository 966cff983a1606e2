/*
 * Drives data cache work of one kind, chosen by type: creation or deletion. For creation, each run
 * reads the queue keys from Redis, builds threadCount DataCacheCreationTask threads per key,
 * starts them all, sleeps for dcCreationRestartTime minutes, then logs which threads are still
 * alive. The workers stop after that same budget, measured from their construction, which comes
 * before the sleep. For deletion, it pulls batches of jobs from Redis and feeds them to a
 * fixed-size pool, throttling submission while the bounded queue is full, until Redis returns no
 * more. taskList is shared across runs and cleared at the start of each.
 */
package com.zoho.columnardb.dataCache;

import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.metadata.redis.cache.RedisQueryAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataCacheScheduler extends TimerTask {

    /**
     * TYPE_CREATE and TYPE_DELETE index TYPES, which supplies the type's name for thread names and
     * log lines.
     */
    public static final int TYPE_CREATE = 0;
    public static final int TYPE_DELETE = 1;

    public static final String[] TYPES = {"DC_CREATION", "DC_DELETION"};

    private static final Logger LOGGER = Logger.getLogger(DataCacheScheduler.class.getName());

    int type;
    /**
     * Threads built for the current creation run; cleared in run because a finished Thread cannot
     * be started again and would otherwise be reported again.
     */
    List<Thread> taskList = new ArrayList<Thread>();

    public DataCacheScheduler(int type) {
        this.type = type;
        LOGGER.log(Level.INFO, "DataCacheScheduler ADDED for type {0}", new Object[]{TYPES[type]});
    }

    @Override
    public void run() {
        try {
            Thread.currentThread().setName(TYPES[type] + "-Scheduler - Thread - " + Thread.currentThread().getId() + " - " + System.currentTimeMillis());
            taskList.clear();
            process();
        } catch (Throwable t) {
            // Throwable is caught so that no error or exception propagates out of this TimerTask's
            // run.
            LOGGER.log(Level.SEVERE, "Exception in DC Cache creation schedule ", t);
        }
    }

    private void process() {
        if (this.type == TYPE_CREATE) {
            processDCCreationJobs();
        } else {
            processDCDeletionJobs();
        }
    }

    void addThreads() {

        Set<String> keys = RedisQueryAPI.getDCCreationQueueKeys();
        LOGGER.log(Level.INFO, "DC createion queue Keys size : {0} and all keys : {1} ", new Object[]{keys.size(), keys.toString()});
        for (String key : keys) {
            // Keys have the form dbType::id, e.g. "2::abc" gives dbType 2 and id "abc"; dbType
            // then indexes both the thread count list and DataCacheController.DBTYPES.
            String temp[] = key.split("::");
            int dbType = Integer.parseInt(temp[0]);
            String id = temp[1];
            int threadCount = getThreadCountByDBType(dbType);
            int jobCount = 2; // per stretch number of jobs one thread perform

            for (int i = 0; i < threadCount; i++) {
                String threadName = DataCacheController.DBTYPES[dbType].concat(" : ").concat(id).concat(" Thread ID - " + i);
                // The loop index becomes the worker's threadID; threads are only created here and
                // are started later by startThreads.
                Thread task = new Thread(new DataCacheCreationTask(key, jobCount, i), threadName);
                taskList.add(task);
            }

            LOGGER.log(Level.INFO, "For key : {0}. {1} Threads  Each performing {2} in a stretch.", new Object[]{key, threadCount, jobCount});
        }
    }

    private void startThreads() {
        for (Thread t : taskList) {
            t.start();
            LOGGER.log(Level.INFO, "Started {0}", t.getName());
        }
    }

    private void waitForThreads() {
        LOGGER.log(Level.INFO, "Initiated all and going for sleep");
        try {
            // Blocks the scheduler thread for the same budget the workers use, so status is
            // checked only after their deadline has passed.
            Thread.sleep(ChangeDataController.dcCreationRestartTime * 60 * 1000l);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in main thread ", e);
        }
        LOGGER.log(Level.INFO, "Sleep over going to check worker thread's status");
    }

    private void printThreadsStatus() {
        for (Thread t : taskList) {
            boolean isAlive = t.isAlive();
            if (isAlive) {
                // Workers check the budget only between batches or while polling, so a thread can
                // outlive the sleep while it is still processing a batch.
                LOGGER.log(Level.SEVERE, "Alert - Thread {0} is still alive. But task exceeds it's time", t.getName());
            } else {
                LOGGER.log(Level.INFO, "Thread {0} completed", t.getName());
            }
        }
    }

    private void processDCCreationJobs() {

        try {
            LOGGER.log(Level.INFO, "Data Cache creation schedule started");

            addThreads();
            startThreads();
            waitForThreads();
            printThreadsStatus();

            LOGGER.log(Level.INFO, "Data Cache creation schedule completed");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Data Cache creation schedule starting threads exception : ", e);
        }

    }

    private void processDCDeletionJobs() {
        ThreadPoolExecutor executor = null;
        // At most 5 tasks wait in the queue on top of threadCount running ones; the wait loop
        // below holds off submitting rather than exceeding that.
        int queueSize = 5;
        int threadCount = ChangeDataController.dcDeleteThreadCount;
        BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(queueSize);
        executor = new ThreadPoolExecutor(threadCount, threadCount, 0l, TimeUnit.SECONDS, queue);

        // Each fetch asks Redis for threadCount jobs, so one batch matches the pool size.
        Set<String> jobs = RedisQueryAPI.getDCDeletionJobsToPrcoess(threadCount);
        do {
            for (String job : jobs) {
                DataCacheDeletionTask task = new DataCacheDeletionTask(job);

                boolean checkStatus = true;
                // Polls every 50 ms while the queue is full, logging only the first wait per job
                // through checkStatus; an interrupt is logged and the wait continues.
                while (executor.getQueue().size() >= queueSize) {
                    try {
                        Thread.sleep(50);
                        if (checkStatus) {
                            LOGGER.log(Level.INFO, "{0} Queue is full so waiting for Job {1}", new Object[]{TYPES[type], job});
                            checkStatus = false;
                        }
                    } catch (InterruptedException e) {
                        LOGGER.log(Level.SEVERE, "Exception ", e);
                    }
                }
                executor.submit(task);
                LOGGER.log(Level.INFO, "Job submitted for {0}", job);
            }
            jobs.clear();
            // The do loop ends once Redis returns null or an empty set.
            jobs = RedisQueryAPI.getDCDeletionJobsToPrcoess(threadCount);
        } while (jobs != null && jobs.size() > 0);

        // shutdown lets submitted tasks finish but does not wait for them, so run can return while
        // deletions are still in progress.
        executor.shutdown();
    }

    private int getThreadCountByDBType(int dbType) {
        String threadCountByDBType = ChangeDataController.dcCreateThreadCountByDBType;
        // The setting is a comma-separated list indexed by dbType, e.g. "3,1,2" with dbType 2
        // gives 2 threads.
        String[] temp = threadCountByDBType.split(",");
        return Integer.parseInt(temp[dbType]);
    }
}
