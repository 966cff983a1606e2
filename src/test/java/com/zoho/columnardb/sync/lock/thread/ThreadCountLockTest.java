/*
 * Checks that ThreadCountLock.resetCorePoolThreads moves the SyncQueue pool's core and maximum
 * sizes up and back down. It also checks that concurrent updateThreadCount "ADD" and "SUB" calls
 * leave an exact count, which admits exactly core-size ADDs from zero. Each test puts the pool
 * size or the count back before it ends.
 */
package com.zoho.columnardb.sync.lock.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.columnardb.ColumnarTestController;
import com.zoho.columnardb.sync.SyncQueue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ThreadCountLockTest {

    @Test
    void theSyncPoolGrowsAndShrinksToTheConfiguredSize() throws Exception {
        ColumnarTestController.start();
        ThreadPoolExecutor pool = SyncQueue.getQueue().getThreadPoolExecutor();
        int core = pool.getCorePoolSize();
        try {
            // Growing by 20 and then shrinking back checks both directions; the finally block
            // restores the original size even if an assert fails.
            ThreadCountLock.resetCorePoolThreads(core + 20, core + 20, 1);
            assertEquals(core + 20, pool.getCorePoolSize());
            assertEquals(core + 20, pool.getMaximumPoolSize());
            ThreadCountLock.resetCorePoolThreads(core, core, 1);
            assertEquals(core, pool.getCorePoolSize());
            assertEquals(core, pool.getMaximumPoolSize());
        } finally {
            ThreadCountLock.resetCorePoolThreads(core, core, 1);
        }
    }

    @Test
    void countsOfThreadsAddingAndRemovingAtOnceAreNotLost() throws Exception {
        ColumnarTestController.start();
        int core = SyncQueue.getQueue().getThreadPoolExecutor().getCorePoolSize();
        // Starting from 0 lets the later ADD checks count exactly up to the core size.
        ThreadCountLock.resetThreadCount();
        ExecutorService threads = Executors.newFixedThreadPool(8);
        for (int i = 0; i < 8; i++) {
            threads.submit(() -> {
                // Eight threads run 20,000 ADD/SUB pairs each; any lost update would leave the
                // count off zero and break the checks that follow.
                for (int j = 0; j < 20000; j++) {
                    ThreadCountLock.updateThreadCount("ADD");
                    ThreadCountLock.updateThreadCount("SUB");
                }
            });
        }
        threads.shutdown();
        assertTrue(threads.awaitTermination(1, TimeUnit.MINUTES));
        // back at 0: as many threads as the core size fit under it, the next one does not
        for (int i = 0; i < core; i++) {
            assertTrue(ThreadCountLock.updateThreadCount("ADD"));
        }
        assertFalse(ThreadCountLock.updateThreadCount("ADD"));
        ThreadCountLock.resetThreadCount();
    }
}
