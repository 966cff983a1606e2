/*
 * Single shared executor for related-tables and re-sync jobs: a pool whose core and maximum both
 * start at noOfRelatedTablesSyncThreads, fed by a bounded ArrayBlockingQueue, plus a concurrent
 * set of jobs not yet started. A job enters the set before it is executed and leaves it when it
 * begins syncing or is rejected, so an equal job submitted in between is dropped.
 * ThreadCountLock.resetCorePoolThreads resizes the pool through setExcecutorPoolSize.
 */
package com.zoho.columnardb.sync.related.tables;

import com.zoho.columnardb.controller.relmodel.RelationalUtil;
import com.zoho.columnardb.controller.util.MailUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.SyncDBObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RelatedTablesOrReSyncQueue {

    private static final Logger LOGGER = Logger.getLogger(RelatedTablesOrReSyncQueue.class.getName());
    private BlockingQueue<Runnable> blockingQueue;
    /**
     * Static, yet assigned in the private constructor, which runs once from the relatedTablesQueue
     * initializer.
     */
    public static Set<RelatedTablesOrReSyncObject> relatedTablesSyncQueueSet;
    private ThreadPoolExecutor relTableThreadPoolEx;
    private static RelatedTablesOrReSyncQueue relatedTablesQueue = new RelatedTablesOrReSyncQueue();

    private RelatedTablesOrReSyncQueue() {
        blockingQueue = new ArrayBlockingQueue<>(ChangeDataController.relatedTablesSyncQueueSize);
        relTableThreadPoolEx = new ThreadPoolExecutor(ChangeDataController.noOfRelatedTablesSyncThreads, ChangeDataController.noOfRelatedTablesSyncThreads, 0L, TimeUnit.SECONDS, blockingQueue);
        relatedTablesSyncQueueSet = Collections.newSetFromMap(new ConcurrentHashMap<RelatedTablesOrReSyncObject, Boolean>());
    }

    public static RelatedTablesOrReSyncQueue getRelatedTablesOrReSyncQueue() {
        return relatedTablesQueue;
    }

    public void addRelatedTablesOrReSyncObject(RelatedTablesOrReSyncObject syncObject) {
        boolean isObjAdded = false;
        // The size is read outside the lock, so this is an early warning: with a queue size of
        // 100, mail goes out once 95 jobs are pending, and again on each later add while the set
        // stays that large.
        if (relatedTablesSyncQueueSet.size() >= ChangeDataController.relatedTablesSyncQueueSize - 5) {
            MailUtil.sendMail();
        }
        synchronized (relatedTablesSyncQueueSet) {
            isObjAdded = relatedTablesSyncQueueSet.add(syncObject);
            log("added obj into RelatedTablesOrReSyncQueue is :" + isObjAdded + " id is " + syncObject.syncDBObject.getSyncRequestTableIdList());
        }
        // A false add means an equal job is already pending, and this one is neither queued nor
        // run.
        if (isObjAdded) {
            try {
                relTableThreadPoolEx.execute(syncObject);
                log("added in thread pool of RelatedTablesOrReSyncQueue for " + syncObject.syncDBObject.getSyncRequestTableIdList());
            } catch (RejectedExecutionException ex) {
                log("job rejected in RelatedTablesOrReSyncQueue : " + syncObject.syncDBObject.getSyncRequestTableIdList());
                removeFromRelatedTablesSyncQueueSet(syncObject);
                syncObject.syncDBObject.isRelatedTablesSyncRejectedJob = true;
                ChangeDataController.tableSync(syncObject.syncDBObject, RelationalUtil.getTableListFromString(syncObject.syncDBObject.getSyncRequestTableIdList(), ""), false);
            }
        }
    }

    /**
     * Returns true only for the call that actually removed the entry; RelatedTablesOrReSyncObject
     * uses this to skip a second removal.
     */
    public boolean removeFromRelatedTablesSyncQueueSet(RelatedTablesOrReSyncObject syncObject) {
        boolean removedStatus = false;
        synchronized (relatedTablesSyncQueueSet) {
            removedStatus = relatedTablesSyncQueueSet.remove(syncObject);
        }
        log("job removed from RelatedTablesOrReSyncQueue for " + syncObject.syncDBObject.getSyncRequestTableIdList() + " remove status :" + removedStatus);
        return removedStatus;
    }

    public List<SyncDBObject> getAllRelatedTablesOrReSyncQueueList() {
        List<SyncDBObject> queueSet = new ArrayList<>();
        // Iterates the concurrent set without the lock, so the list is a loose snapshot that can
        // miss jobs added or removed during the loop.
        for (RelatedTablesOrReSyncObject syncObject : relatedTablesSyncQueueSet) {
            queueSet.add(syncObject.syncDBObject);
        }
        return queueSet;
    }

    private static void log(String msg) {
        LOGGER.log(Level.INFO, msg.toString());

    }

    public static void log(Exception e) {
        LOGGER.log(Level.SEVERE, "Exception Caught on RelatedTablesOrReSyncQueue", e);
    }

    /**
     * Shrinking from 4 and 4 to 3 and 3: the test 3 >= 4 fails, so the core drops to 3 first and
     * the maximum follows, since setMaximumPoolSize rejects a value below the current core.
     */
    public void setExcecutorPoolSize(int corePoolSize, int maxPoolSize) {
        // A growing maximum is set before the core size, so the core never exceeds the maximum.
        if (maxPoolSize >= relTableThreadPoolEx.getCorePoolSize()) {
            relTableThreadPoolEx.setMaximumPoolSize(maxPoolSize);
        }
        relTableThreadPoolEx.setCorePoolSize(corePoolSize);
        relTableThreadPoolEx.setMaximumPoolSize(maxPoolSize);
        log("configured related tables thread pool executor's core & max pool size :" + corePoolSize + " , " + maxPoolSize);
    }
}
