/*
 * Decides whether a request blocked behind a running sync may fall back now or must wait for that
 * sync to finish. needToFallBackRequestNow makes the first decision from table lock, cluster lock
 * and thread availability. acquireSyncLockForFallBack waits on the request object and re-checks
 * through isSyncLockRemoved until the sync lock entries for the depending tables are gone or its
 * time budget runs out. The two isSyncLockRemoved overloads read the per-db
 * DependingTablesSyncLock, the cluster IP lock queue and the head of the executor queue, each
 * under that object's monitor. A granted fallback sets response code 15, and the public entry
 * points then update the AlreadyInQueue fallback status.
 */
package com.zoho.columnardb.sync.lock;

import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.SyncDBObject;
import com.zoho.columnardb.sync.SyncQueue;
import com.zoho.columnardb.sync.exist.AlreadyInQueue;
import com.zoho.columnardb.sync.lock.cluster.ClusterIpNotifyObject;
import com.zoho.columnardb.sync.lock.cluster.ClusterLock;
import com.zoho.columnardb.sync.lock.table.DependingTablesSyncLock;
import com.zoho.columnardb.sync.lock.table.TableLock;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every member is static, so the class is used without instances.
 */
public class FallbackControllerLock extends Object
{
	private static final Logger LOGGER = Logger.getLogger(FallbackControllerLock.class.getName());

	/**
	 * Decides whether the request can fall back now, based on the availability
	 * of the table lock, the cluster lock and the executor threads.
	 */
	public static boolean needToFallBackRequestNow(SyncDBObject obj, boolean isTableLockAvailable, boolean isClusterIpLockAvailable, boolean isLessThanCoreThreadsRunning)
	{
		// Starts as true, so every path that does not set it keeps the fallback: no sync lock
		// needed, cluster lock missing, or no free thread.
		boolean needToFallBackRequestNow = true;
		if(isTableLockAvailable)
		{
			if(!obj.isSyncLockNeeded)
			{
				needToFallBackRequestNow = true;
			}
			else if(isClusterIpLockAvailable)
			{
				// Only this case blocks fallback. For example, table lock true, sync lock needed,
				// cluster lock true and threads true gives false, and the request waits to run the
				// sync itself.
				if(isLessThanCoreThreadsRunning)
				{
					needToFallBackRequestNow = false;
					log("Both Table & Cluster Locks and Thread also available to process the request so blocking the request to fall back now and making it to wait for it to finish sync & materialization operation or sync operation only for cluster ip "+obj.clusterIp+" for dbId "+obj.dbId+" from request "+obj.requestIDVal);
				}
				else
				{
					log("Both Table & Cluster Locks are available but no threads are available in executor to process the request so allowing the request to fall back now for cluster ip "+obj.clusterIp+" for dbId "+obj.dbId+" from request "+obj.requestIDVal);
				}
			}
			else
			{
				log("Table Lock is available but Cluster Lock is not available so allowing the request to fall back now for cluster ip "+obj.clusterIp+" for dbId "+obj.dbId+" from request "+obj.requestIDVal);
			}
		}
		else
		{
			log("Table lock is used by some other requests so going to check whether it is a Query table or DB sync is in progress so that this request will be fall back now and if it is Table Sync then we need to check whether any requests are waiting for this lock and if so we need to block this request not to fall back otherwise allow it to fall back now for cluster ip "+obj.clusterIp+" for dbId "+obj.dbId+" from request "+obj.requestIDVal);
			// The decision is handed to isSyncLockRemoved, which may also set response code 15 on
			// obj.
			needToFallBackRequestNow = isSyncLockRemoved(obj);
		}
		if(needToFallBackRequestNow)
		{
			// The AlreadyInQueue status is updated only when fallback is granted; a blocked
			// request leaves it unchanged.
			AlreadyInQueue.updateAlreadyInQueueFallbackStatus(obj);
		}
		return needToFallBackRequestNow;
	}

	/**
	 * Blocks until the sync lock entries are removed or the budget is spent. The budget is
	 * queryTableSyncTimeout seconds in milliseconds, and each wait adds
	 * queryTableWaitTimeOutInSec*1000 whether or not a notify ended it early. For example, a
	 * timeout of 60 and a step of 10 allow at most six waits.
	 */
	public static void acquireSyncLockForFallBack(SyncDBObject obj, int queryTableWaitTimeOutInSec, boolean isTableLockAvailable) throws Exception
	{
		long totalWaitTimeToAcquireLock = ChangeDataController.queryTableSyncTimeout * 1000;
		long totalElapsedTimeToAcquireLock = 0;
		boolean isSyncLockRemoved = false;
		boolean needToRepeat = false;
		do
		{
			if(isTableLockAvailable)
			{
				waitForSyncLock(obj, queryTableWaitTimeOutInSec);
				totalElapsedTimeToAcquireLock += queryTableWaitTimeOutInSec * 1000;
			}
			// The response is read after the wait. Only code 5 leads to a re-check and a possible
			// repeat; any other code ends the loop on this pass.
			boolean isSyncTimeOut = obj.getResponse() == 5;
			if(isSyncTimeOut)
			{
				isSyncLockRemoved = isSyncLockRemoved(obj);
				// With the table lock unavailable, no wait ran at the top of the loop, so the wait
				// runs here after a failed check, keeping one wait per pass.
				if(!isSyncLockRemoved && !isTableLockAvailable)
				{
					waitForSyncLock(obj, queryTableWaitTimeOutInSec);
					totalElapsedTimeToAcquireLock += queryTableWaitTimeOutInSec * 1000;
				}
			}
			needToRepeat = isSyncTimeOut && !isSyncLockRemoved && totalElapsedTimeToAcquireLock < totalWaitTimeToAcquireLock;
		}
		while (needToRepeat);
		if(isSyncLockRemoved)
		{
			AlreadyInQueue.updateAlreadyInQueueFallbackStatus(obj);
		}
	}

	/**
	 * Checks whether the running sync has removed its sync lock entries for the
	 * depending tables of this request; for a table sync it also checks whether
	 * other requests are waiting for the same tables.
	 */
	public static boolean isSyncLockRemoved(SyncDBObject obj)
	{
		boolean isSyncLockRemoved = false;
		boolean checkForWaitingInQueues = false;
		// With no map entry for this dbId, there is no table-level entry to inspect, so only the
		// queue checks below decide.
		DependingTablesSyncLock dependingTablesSyncLockNotifyObject = TableLock.dependingTablesSyncLockMap.get(obj.dbId);
		if(dependingTablesSyncLockNotifyObject != null)
		{
			synchronized(dependingTablesSyncLockNotifyObject)
			{
				// Only the "Waiting" status is examined further; any other status goes straight to
				// the queue checks.
				if(dependingTablesSyncLockNotifyObject.getNotifyStatus().equals("Waiting"))
				{
					// Type 1 is tried first. A removed type-1 entry still depends on the queue
					// checks, while only a removed type-2 entry grants fallback directly.
					isSyncLockRemoved = dependingTablesSyncLockNotifyObject.isSyncLockRemoved(obj.getDependingTablesList(true), 1);  // 1 -> checking for table sync entry
					if(isSyncLockRemoved)
					{
						log("Since the running one is TABLE SYNC so going to check whether any requests waiting in DB Lock Queue or in Cluster Lock Queue or in top of executor queue for dbId "+obj.dbId+" from request "+obj.requestIDVal);
						checkForWaitingInQueues = true;
					}
					else
					{
						isSyncLockRemoved = dependingTablesSyncLockNotifyObject.isSyncLockRemoved(obj.getDependingTablesList(true), 2); // 2 -> checking for query table or DB sync entry
						if(isSyncLockRemoved)
						{
							obj.setResponse(15);
							log("Since the running one is Query Table || DB SYNC allowing the request to fall back now for dbId "+obj.dbId+" from request "+obj.requestIDVal);
						}
						else
						{
							log("Sync Lock table entry is not yet removed so again going to wait for some time for dbId "+obj.dbId+" from request "+obj.requestIDVal);
						}
					}
				}
				else
				{
					checkForWaitingInQueues = true;
				}
			}
		}
		else
		{
			log("sync - running operation finished so going to check whether any requests waiting in Table Lock Queue or in Cluster Lock Queue or in top of executor queue for dbId "+obj.dbId+" from request "+obj.requestIDVal);
			checkForWaitingInQueues = true;
		}
		if(checkForWaitingInQueues) // Requests might be waiting for the DB lock if so this task may not get preference
		{
			// The queue check replaces the earlier result, so a removed table-sync entry can still
			// end as false when another request is next in line for these tables.
			isSyncLockRemoved = isSyncLockRemoved(obj, dependingTablesSyncLockNotifyObject);
		}
		return isSyncLockRemoved;
	}

	/**
	 * Grants fallback only when no other request is placed to take these tables next. The table
	 * lock waiting set must report empty for them or not be waiting. Then either the cluster lock
	 * map is non-empty with these tables not at its top, or the executor head shares none of these
	 * tables.
	 */
	public static boolean isSyncLockRemoved(SyncDBObject obj, DependingTablesSyncLock dependingTablesSyncLockNotifyObject)
	{
		boolean isSyncLockRemoved = false;
		boolean isDbObjNull = true;
		boolean isClusterObjNull = true;
		boolean isDbWaitingSetEmpty = false;
		boolean isClusterLockMapEmpty = false;
		SyncDBObject peekObj = null;
		List<Long> dependingTablesList = obj.getDependingTablesList(true);
		if(dependingTablesSyncLockNotifyObject != null)
		{
			/**
			 * Check DB Table Lock Queue
			 */
			synchronized(dependingTablesSyncLockNotifyObject) // Synchronizing dependingTablesSyncLockNotifyObject to coordinate with the table lock threads
			{
				if(dependingTablesSyncLockNotifyObject.getNotifyStatus().equals("Waiting"))
				{
					isDbObjNull = false;
					isDbWaitingSetEmpty = dependingTablesSyncLockNotifyObject.isDependingTablesWaitingSetEmpty(dependingTablesList);
				}
			}
		}
		// The cluster queue is read only when the table lock object is absent or not "Waiting", or
		// its waiting set reports empty for these tables.
		if(!isSyncLockRemoved && (isDbObjNull  || isDbWaitingSetEmpty))
		{
			/**
			 * Check Cluster IP Lock Queue
			 */
			ClusterIpNotifyObject clusterIpNotifyObject = ClusterLock.clusterIpNotifyMap.get(obj.clusterIp);
			if(clusterIpNotifyObject != null)
			{
				synchronized (clusterIpNotifyObject)
				{
					if(clusterIpNotifyObject.getNotifyStatus().equals("Waiting"))
					{
						isClusterLockMapEmpty = clusterIpNotifyObject.isClusterLockMapEmpty();
						isClusterObjNull = false;
						// A non-empty cluster lock map whose top entry is not these tables grants
						// fallback, because the next cluster slot goes to another request.
						if(!isClusterLockMapEmpty && !clusterIpNotifyObject.isTopOfClusterLockMap(dependingTablesList))
						{
							isSyncLockRemoved = true;
						}
					}
				}
			}
			// The executor head is checked when there is no waiting cluster object or its map is
			// empty. With an empty executor queue the result stays false.
			if(isClusterObjNull || isClusterLockMapEmpty)
			{
				/**
				 * Check whether the request at the top of executor queue uses any of these tables
				 */
				synchronized(SyncQueue.queueSet)
				{
					peekObj = SyncQueue.getQueue().getBlockingQueue().peek() == null ? null : (SyncDBObject) SyncQueue.getQueue().getBlockingQueue().peek();
					List<Long> dependingTablesPeekList = peekObj == null ? null : peekObj.getDependingTablesList(true);
					if(dependingTablesPeekList != null)
					{
						// The loop ends false at the first table id shared with the head and is
						// true only if none is shared. Tables [3,7] against head [7,9] give false;
						// against [9] they give true.
						for(Long dependingTableId : dependingTablesList)
						{
							if(dependingTablesPeekList.contains(dependingTableId))
							{
								isSyncLockRemoved = false;
								break;
							}
							else
							{
								isSyncLockRemoved = true;
							}
						}
					}
				}
			}
		}
		if(isSyncLockRemoved)
		{
			// Uses the same response code 15 as the direct type-2 grant, so callers see one signal
			// for both paths.
			obj.setResponse(15);
			log("No other requests are waiting for this db lock in Table Lock Queue or in Cluster Lock Queue or in Top of executor Queue so allowing to fall back now for dbId "+obj.dbId+" from request "+obj.requestIDVal);
		}
		return isSyncLockRemoved;
	}

	/**
	 * Waits on the request's own monitor, which SyncLockTable.removeFromSyncLockTable notifies, so
	 * the wait can end before the timeout. A notify and a timeout look the same here, so callers
	 * re-check the state afterwards.
	 */
	public static void waitForSyncLock(SyncDBObject obj, int queryTableWaitTimeOutInSec) throws Exception
	{
		synchronized (obj)
		{
			log("waiting for the status of sync lock table entry remove for fall back request for dbId"+obj.dbId+" from request "+obj.requestIDVal);
			obj.wait(queryTableWaitTimeOutInSec * 1000);
			log("resuming for the status of sync lock table entry for dbId "+obj.dbId+" from request "+obj.requestIDVal);
		}
	}

	private static void log(Object msg)
	{
		LOGGER.log(Level.INFO,msg.toString());
	}
}
