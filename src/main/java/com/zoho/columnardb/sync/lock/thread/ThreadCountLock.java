package com.zoho.columnardb.sync.lock.thread;

import com.zoho.columnardb.controller.util.SyncConfigurationUtil;
import com.zoho.columnardb.sync.SyncQueue;
import com.zoho.columnardb.sync.lock.cluster.ClusterIpNotifyObject;
import com.zoho.columnardb.sync.lock.table.DependingTablesSyncLock;
import com.zoho.columnardb.sync.related.tables.RelatedTablesOrReSyncQueue;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static helpers that resize the sync thread pools and keep a running count of sync threads in one
 * boxed Integer, guarded by the class's monitor.
 */
public class ThreadCountLock {

    private static final Logger LOGGER = Logger.getLogger(ThreadCountLock.class.getName());
    /**
     * The field is reassigned on every count change, so callers synchronize on the class instead.
     */
    private static Integer threadCountLockObject =  new Integer(0);

    /**
     * To increase the maximum allowed core thread count so that more tables or "re-sync" can be synced at a time
     */
    public static boolean increaseMaximumAllowedCoreThreadCount(){
        boolean isThreadCountIncreased = false;
        // The same monitor is locked for the whole check-and-resize step.
        Object lockObject = ThreadCountLock.class;
        ThreadPoolExecutor threadPoolEx = SyncQueue.getQueue().getThreadPoolExecutor();

        synchronized (lockObject){
            int threadActiveCount = threadPoolEx.getActiveCount();
            int maxThreadPoolSize = threadPoolEx.getMaximumPoolSize();
            int coreThreadPoolSize = threadPoolEx.getCorePoolSize();

            log("ThreadActiveCount : "+threadActiveCount+"  maxThreadPoolSize : "+maxThreadPoolSize+"  coreThreadPoolSize : "+coreThreadPoolSize+
                    " threadActiveCount >= maxThreadPoolSize is "+(threadActiveCount >= maxThreadPoolSize) + " threadActiveCount < SyncConfigurationUtil.maximumRunnableThreadsAtTime is "+(threadActiveCount < SyncConfigurationUtil.maximumRunnableThreadsAtTime));
            // A thread is added only while both the active count and the core size stay below
            // maximumRunnableThreadsAtTime, so repeated calls stop at that limit.
            if(threadActiveCount < SyncConfigurationUtil.maximumRunnableThreadsAtTime && coreThreadPoolSize < SyncConfigurationUtil.maximumRunnableThreadsAtTime) {
                isThreadCountIncreased = true;
                // Core and maximum sizes both grow by one so that the maximum stays at least equal
                // to the core size, which resetCorePoolThreads requires.
                resetCorePoolThreads(coreThreadPoolSize + 1, maxThreadPoolSize + 1, 1);
                log("One Thread Added as CorePoolSize : "+threadPoolEx.getCorePoolSize()+" MaximumPoolSize : "+threadPoolEx.getMaximumPoolSize());
            }else{
                log("No threads are added as the threadActiveCount may less than maxThreadPoolSize or may lessthan maximum threads can run at a time");
            }
        }
        return isThreadCountIncreased;
    }

    /**
     * Shrinks core and maximum size by one; if the core size is already 1, the new core size of 0
     * is refused by resetCorePoolThreads and nothing changes.
     */
    public static void decreaseMaximumAllowedCoreThreadCount(){
        Object lockObject = ThreadCountLock.class;
        ThreadPoolExecutor threadPoolEx = SyncQueue.getQueue().getThreadPoolExecutor();
        synchronized (lockObject){
            int maxThreadPoolSize = threadPoolEx.getMaximumPoolSize() - 1;
            int maxCoreThreadPoolSize = threadPoolEx.getCorePoolSize() - 1;
            resetCorePoolThreads(maxCoreThreadPoolSize,maxThreadPoolSize,1);
            log("One Thread Removed from Pool as of now CorePoolSize : "+maxCoreThreadPoolSize+" maximumPoolSize : "+maxThreadPoolSize);
        }
    }


    /**
     * This function will increase the core thread count in the thread pool while the current thread waits for the lock acquisition of
     * 1.tableLock
     * 2.Clusterwise Lock
     * and reduces the core thread count again once the wait is over
     * */
    public static void addCoreThreadWhileWaitingForLock(ClusterIpNotifyObject clusterIpNotifyObject,DependingTablesSyncLock dependingTablesSyncLockObject, String mode, boolean allowToUpdateThreadCount, long requestTime) throws Exception {
        boolean isCoreThreadAdded = false;
        try{
            if(allowToUpdateThreadCount) {
                isCoreThreadAdded = ThreadCountLock.increaseMaximumAllowedCoreThreadCount();
            }
            // Any mode other than "ClusterLock" is handled as a table-lock wait.
            if(mode.equals("ClusterLock")) {
                clusterIpNotifyObject.wait();
            }else{
                // Waits in one-second slices and checks the lock again after each wake, so a
                // missed notify only delays the thread by at most a second.
                do{
                    if(!dependingTablesSyncLockObject.isTableLockAlreadyAcquired(requestTime)) {
                        dependingTablesSyncLockObject.wait(1000);
                    }
                }while(!dependingTablesSyncLockObject.isTableLockAlreadyAcquired(requestTime));
                log("Resuming from Table Lock for requestTime "+requestTime);
            }
        }finally{
            // Only a thread that actually added a pool thread removes one, so the pool size stays
            // balanced.
            if(isCoreThreadAdded){
                ThreadCountLock.decreaseMaximumAllowedCoreThreadCount();
            }
        }
    }

    /**
     * This is to update the thread count and the return boolean is to identify whether it should allow to update the thread count
     * */
    public static boolean updateThreadCount(String type) {
        boolean isLessThanCoreThreadsRunning = false;
        // The lock is taken on the class, as the boxed value is replaced in this block.
        synchronized (ThreadCountLock.class) {
            Integer threadCount = threadCountLockObject;
            int coreThreadPoolSize = SyncQueue.getQueue().getThreadPoolExecutor().getCorePoolSize();
            if(threadCount < coreThreadPoolSize){
                isLessThanCoreThreadsRunning = true;
            }
            if(type.equals("ADD")) {
                threadCount++;
            }else {
                threadCount--;
            }
            threadCountLockObject = threadCount;
        }
        return isLessThanCoreThreadsRunning;
    }

    /**
     * Sets the count back to zero without resizing any pool.
     */
    public static void resetThreadCount() {
        synchronized (ThreadCountLock.class) {
            threadCountLockObject = 0;
        }
    }

    /**
     * Releases one counted thread, but only when the caller reports that it had been counted.
     */
    public static void cleanupThreadCount(boolean isCleanupAllowed){
        if(isCleanupAllowed){
            ThreadCountLock.updateThreadCount("SUB");
        }
    }

    /**
     * mode 1 resizes the main sync pool, mode 2 the pool set through
     * setQtAloneThreadExcecutorPoolSize, and any other value the related-tables pool.
     */
    public static void resetCorePoolThreads(int corePoolSize, int maxPoolSize, int mode){
        synchronized (ThreadCountLock.class) {
            // A core size of 0 or below, or a maximum below the core size, is refused and only
            // logged.
            if(corePoolSize > 0 && maxPoolSize >= corePoolSize) {
                if(mode == 1) {
                    // A growing maximum is set before the core size, so the core never exceeds
                    // the maximum (from core 3 and max 3 to 4 and 4, the maximum goes first).
                    if(maxPoolSize >= SyncQueue.getQueue().getThreadPoolExecutor().getCorePoolSize()) {
                        SyncQueue.getQueue().setMaximumPoolSize(maxPoolSize);
                    }
                    SyncQueue.getQueue().setCorePoolSize(corePoolSize);
                    SyncQueue.getQueue().setMaximumPoolSize(maxPoolSize);
                }else if(mode == 2){
                    SyncQueue.getQueue().setQtAloneThreadExcecutorPoolSize(corePoolSize,maxPoolSize);
                }else{
                    RelatedTablesOrReSyncQueue.getRelatedTablesOrReSyncQueue().setExcecutorPoolSize(corePoolSize,maxPoolSize);
                }
                log("reset done for sync queue thread pool executor for mode : "+mode+" : "+corePoolSize+" : "+maxPoolSize);
            }else{
                log("reset not done for sync queue thread pool executor for mode : "+mode+" : "+corePoolSize+" : "+maxPoolSize);
            }
        }
    }

    private static void log(Object msg) {
        LOGGER.log(Level.INFO, msg.toString());

    }
}
