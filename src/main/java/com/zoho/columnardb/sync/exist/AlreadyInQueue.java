/*
 * Lets only one copy of an equal sync request run while later copies wait for its result.
 * isAlreadyInSyncQueue adds the request to SyncQueue.queueSet. The first copy gets a fresh
 * AlreadyInQueueNotifyObject in the shared static map, plus thread and lock availability, while a
 * duplicate gets the existing notify object instead. Duplicates block in
 * waitForAlreadyInQueueNotifyObjectResponse on that object's monitor until
 * removeAlreadyInQueueNotifyObjectFromMap copies the owner's response and error details into it,
 * marks it notified and wakes them, or until their timeout runs out.
 */
package com.zoho.columnardb.sync.exist;

import com.zoho.columnardb.controller.relmodel.RelationalUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.SyncDBObject;
import com.zoho.columnardb.sync.SyncQueue;
import com.zoho.columnardb.sync.lock.cluster.ClusterLock;
import com.zoho.columnardb.sync.lock.thread.ThreadCountLock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AlreadyInQueue{

  private static final Logger LOGGER =
      Logger.getLogger(AlreadyInQueue.class.getName());

  /**
   * Keyed by the same SyncDBObject equality that queueSet.add uses, so a request rejected as a
   * duplicate finds the owner's entry here.
   */
  public static ConcurrentMap<SyncDBObject, AlreadyInQueueNotifyObject>
      alreadyInQueueNotifyObjectMap =
      new ConcurrentHashMap<SyncDBObject, AlreadyInQueueNotifyObject>();
  /**
   * Changed only inside the queueSet lock; it restarts at 0 whenever the queue is found empty, so
   * requestTime gives arrival order within one busy period.
   */
  private static Long requestCount = 0L;

  /**
   * Does nothing when the request has no entry. Setting the status to "Notified" under the
   * object's monitor means a waiter that reaches its check later skips the wait and reads the
   * published response at once.
   */
  public static void removeAlreadyInQueueNotifyObjectFromMap(
      SyncDBObject syncDBObject) {

    AlreadyInQueueNotifyObject alreadyInQueueNotifyObject =
        alreadyInQueueNotifyObjectMap.get(syncDBObject);

    if (alreadyInQueueNotifyObject != null) {
      synchronized (alreadyInQueueNotifyObject) {
        alreadyInQueueNotifyObject.setResponse(syncDBObject.getResponse());
        alreadyInQueueNotifyObject
            .setErrorDetails(syncDBObject.syncFailureReason,
                syncDBObject.sqlExceptionInfo);
        alreadyInQueueNotifyObject.setNotifyStatus("Notified");
        alreadyInQueueNotifyObject.notifyAll();
        alreadyInQueueNotifyObjectMap.remove(syncDBObject);
        log("Already In Queue Object removed from Map in Table Request Id "
            + syncDBObject.requestIDVal + " response "
            + syncDBObject.getResponse());
        log("Notifying all threads from Sync Already In Queue Table Method DB ID "
            + syncDBObject.dbId + " " + syncDBObject.getResponse()
            + " from request " + syncDBObject.requestIDVal);
      }
    }
  }

  /**
   * Does a single timed wait, so it returns after one notify or once the wait time passes, then
   * copies whatever response and error details the object holds at that point. Any exception,
   * including an interrupt, is logged and leaves the request's response as it was.
   */
  public static void waitForAlreadyInQueueNotifyObjectResponse(
      SyncDBObject syncDBObject,
      AlreadyInQueueNotifyObject alreadyInQueueNotifyObject) {
    try {

      String logMsg = "";
      if (syncDBObject.syncType == 1) {
        logMsg = "  for Table Type ";
        if (syncDBObject.syncTableObject != null) {
          logMsg += "and for Flat Table "
              + syncDBObject.syncTableObject.tableId;
        } else if (syncDBObject.syncRelObject != null) {
          logMsg += "and for Relational Table List "
              + RelationalUtil
                  .getRelationalDependingTablesList(syncDBObject.syncRelObject)
                  .toString();
        } else {
          logMsg += "and for Query Table Id "
              + syncDBObject.syncQueryTableObject.getQueryTableId();
        }
      }

      synchronized (alreadyInQueueNotifyObject) {

        log("Sync Already In Queue - Waiting for resume operation from request "
            + syncDBObject.requestIDVal + " for dbId =" + syncDBObject.dbId
            + logMsg);

        // A non-live request skips the wait when the response is already 17 or 18 and takes that
        // value directly; live requests wait regardless.
        if (alreadyInQueueNotifyObject.getNotifyStatus().equals("Waiting")
            && (syncDBObject.isLiveDataRequest()
                || ((alreadyInQueueNotifyObject.getResponse() != 17
                    && alreadyInQueueNotifyObject.getResponse() != 18)))) {
          // The wait time is given in seconds and Object.wait takes milliseconds, so 30 becomes
          // 30,000. A wait time of 0 waits until notified, with no timeout.
          alreadyInQueueNotifyObject.wait(
              syncDBObject.getSyncResponseWaitTime() * 1000);
        }

        int response = alreadyInQueueNotifyObject.getResponse();
        // Live-data requests never receive 17 or 18; either value is turned into 5.
        if(syncDBObject.isLiveDataRequest() && (response == 17 || response == 18)) {
          response = 5;
        }
        syncDBObject.setResponse(response);

        syncDBObject.syncFailureReason =
            alreadyInQueueNotifyObject.getErrorMessage();
        syncDBObject.sqlExceptionInfo =
            alreadyInQueueNotifyObject.getSQLExceptionInfo();

        log("Sync Already In Queue - Resuming operation from request "
            + syncDBObject.requestIDVal + " for dbId =" + syncDBObject.dbId
            + logMsg + " response =" + syncDBObject.getResponse());
      }
    } catch (Exception e) {
      log(e);

    }

  }


  /**
   * Starts with status "Waiting" and the owner's current response, replacing any entry already
   * stored for an equal request.
   */
  public static void addAlreadyInQueueNotifyObjectToMap(
      SyncDBObject syncDBObject) {
    AlreadyInQueueNotifyObject alreadyInQueueNotifyObject =
        new AlreadyInQueueNotifyObject();
    alreadyInQueueNotifyObject.setResponse(syncDBObject.getResponse());
    alreadyInQueueNotifyObjectMap.put(syncDBObject,
        alreadyInQueueNotifyObject);
  }

  /**
   * Changes the response that waiters will read, without waking them.
   */
  public static void setResponseOfAlreadyInQueueNotifyObject(
      SyncDBObject syncDBObject) {
    AlreadyInQueueNotifyObject alreadyInQueueNotifyObject =
        alreadyInQueueNotifyObjectMap.get(syncDBObject);
    if (alreadyInQueueNotifyObject != null) {
      alreadyInQueueNotifyObject.setResponse(syncDBObject.getResponse());
    }
  }

  /**
   * Returns the notify object (null when this request was newly queued), then whether a thread
   * slot, the cluster lock and the table lock are available. All three flags stay false for a
   * duplicate.
   */
  public static Object[] isAlreadyInSyncQueue(SyncDBObject syncDBObject) {
    boolean isObjAdded = false;
    boolean isLessThanCoreThreadsRunning = false;
    boolean isClusterIpLockAvailable = false;
    boolean isTableLockAvailable = false;
    AlreadyInQueueNotifyObject alreadyInQueueNotifyObject = null;
    Object[] returnObject = {alreadyInQueueNotifyObject,
        isLessThanCoreThreadsRunning,
        isClusterIpLockAvailable, isTableLockAvailable};

    synchronized (SyncQueue.queueSet) {
      // An empty queue starts a fresh round: the request counter, the thread count and the DDL
      // sync time cache are reset before this request is added.
      if (SyncQueue.queueSet.isEmpty()) {
        requestCount = 0L;
        ThreadCountLock.resetThreadCount();
        ChangeDataController.ddlSyncTimeCache.clear();
      }
      // The set insert and the map put share one lock, so a duplicate cannot enter between them
      // and find a queued request with no notify entry.
      isObjAdded = SyncQueue.queueSet.add(syncDBObject);
      if (isObjAdded) {
        requestCount++;
        syncDBObject.requestTime = requestCount;
        AlreadyInQueue.addAlreadyInQueueNotifyObjectToMap(syncDBObject);
        syncDBObject.updateDependingTablesMap();
      } else {
        alreadyInQueueNotifyObject =
            alreadyInQueueNotifyObjectMap.get(syncDBObject);
      }
    }

    if (isObjAdded) {
      long startTime = System.currentTimeMillis();
      // Scheduler syncs count as having a thread without taking a slot from ThreadCountLock. So do
      // related-table syncs, when those run in the same thread and were not rejected.
      if ((syncDBObject.isDefaultCustomerSchedulerSync)
          || ((ChangeDataController.isRelatedTablesSyncRunInSameThread)
              && syncDBObject.isRelatedTablesSync && !(syncDBObject.isRelatedTablesSyncRejectedJob))) {
        isLessThanCoreThreadsRunning = true;
      } else {
        isLessThanCoreThreadsRunning = ThreadCountLock.updateThreadCount("ADD");
      }

      // Runs after the queueSet lock is released, so other requests can be queued while lock
      // availability is fetched.
      Object[] resultObject = ClusterLock.getClusterLockObject(isLessThanCoreThreadsRunning, "SyncQueue", syncDBObject);
      isClusterIpLockAvailable = (boolean) resultObject[1];
      isTableLockAvailable = (boolean) resultObject[2];
      long endTime = System.currentTimeMillis();
      // Integer division drops the remainder, so 1,999 ms is logged as 1 sec.
      log("Time taken to fetch all the lock availability details is "
          + ((endTime - startTime) / 1000) + " sec");

    }

    returnObject = new Object[] {alreadyInQueueNotifyObject,
        isLessThanCoreThreadsRunning, isClusterIpLockAvailable,
        isTableLockAvailable};

    return returnObject;
  }

  /**
   * Wakes waiters with response 15 and the fallback flag set, but leaves the entry in the map with
   * status "Waiting", so a waiter that arrives afterwards still waits.
   */
  public static void updateAlreadyInQueueFallbackStatus(SyncDBObject obj) {

    AlreadyInQueueNotifyObject alreadyInQueueNotifyObject =
        alreadyInQueueNotifyObjectMap.get(obj);
    if (alreadyInQueueNotifyObject != null) {
      synchronized (alreadyInQueueNotifyObject) {
        alreadyInQueueNotifyObject.setResponse(15);
        alreadyInQueueNotifyObject.setMaterializeViewFallBackStatus(true);
        alreadyInQueueNotifyObject.notifyAll();

      }
    }
  }

  /**
   * Logs only msg.toString(), so an exception appears as its class and message without a stack
   * trace.
   */
  private static void log(Object msg) {
    LOGGER.log(Level.INFO, msg.toString());
  }

}
