package com.zoho.columnardb.sync.lock.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.columnardb.ColumnarTestController;
import com.zoho.columnardb.sync.SyncQueue;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.jupiter.api.Test;

class ThreadCountLockTest {

    @Test
    void theSyncPoolGrowsAndShrinksToTheConfiguredSize() throws Exception {
        ColumnarTestController.start();
        ThreadPoolExecutor pool = SyncQueue.getQueue().getThreadPoolExecutor();
        int core = pool.getCorePoolSize();
        try {
            // Grows the shared pool by 20 and shrinks it back, checking both core and maximum each
            // time.
            ThreadCountLock.resetCorePoolThreads(core + 20, core + 20, 1);
            assertEquals(core + 20, pool.getCorePoolSize());
            assertEquals(core + 20, pool.getMaximumPoolSize());
            ThreadCountLock.resetCorePoolThreads(core, core, 1);
            assertEquals(core, pool.getCorePoolSize());
            assertEquals(core, pool.getMaximumPoolSize());
        } finally {
            // Restores the original size even after a failed assertion, because the pool is shared
            // with other tests.
            ThreadCountLock.resetCorePoolThreads(core, core, 1);
        }
    }
}
