package com.zoho.columnardb.sync.lock.cluster;

import com.zoho.columnardb.controller.util.SyncConfigurationUtil;
import com.zoho.columnardb.sync.SyncDBObject;
import com.zoho.columnardb.sync.lock.table.DependingTablesSyncLock;
import com.zoho.columnardb.sync.lock.table.TableLock;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * ClusterLock will control the number of connections which is being used by the
 * columnarDB framework. Every cluster IP should get a limited number of
 * connections. Apart from connection control, cluster lock will also control
 * the table lock acquisition. Ensure that no two DBs are executing on the same
 * set of tables at a time. <br>
 * <b>Note:</b> The ClusterLock is used while acquiring the connection; if at all
 * there is no connections available a thread will wait otherwise will use the
 * available connection and proceed its job.
 * </p>
 *
 */
public class ClusterLock {

	private static final Logger LOGGER = Logger.getLogger(ClusterLock.class.getName());

	public static ConcurrentMap<String, ClusterIpNotifyObject> clusterIpNotifyMap = new ConcurrentHashMap<>();

	/**
	 * <p>
	 * getClusterLockObject are used to fetch the table lock and cluster lock
	 * information in one go. If the cluster lock is as clusterIp lock is available
	 * this allows acquiring the connection otherwise the requests will be put to
	 * clusterMap so it is not acquired. <br>
	 * <b>Note:</b> Make sure that both clusterIp and database is ready for the job.
	 * before acquiring the cluster lock. The request will be put into map.
	 * </p>
	 * 
	 * @param isLessThanCoreThreadsRunning
	 *            - Check whether the threads availbale more or not
	 * @param mode
	 *            - mode of the Job
	 * @param syncObject
	 *            - The object which throws the request
	 * @return - An array contains the clusterIpNotifyObject, boolean value of
	 *         clusterIP and Table Lock availability
	 */
	public static Object[] getClusterLockObject(boolean isLessThanCoreThreadsRunning, String mode,
			SyncDBObject syncObject) {
		boolean isClusterIpLockAcquired = false;
		boolean isClusterIpLockAvailable = true;
		boolean isTableLockAvailable = true;
		ClusterIpNotifyObject clusterIpNotifyObject = null;
		Object[] returnObject = new Object[] { clusterIpNotifyObject, isClusterIpLockAvailable, isTableLockAvailable };
		// Lookup and insert happen under the map monitor so that two threads for the same cluster
		// IP cannot each create an object and overwrite one another.
		synchronized (clusterIpNotifyMap) {
			clusterIpNotifyObject = clusterIpNotifyMap.get(syncObject.clusterIp);
			if (clusterIpNotifyObject == null) {
				clusterIpNotifyObject = new ClusterIpNotifyObject();
				clusterIpNotifyObject.addToConnectionRequestSet(syncObject.requestTime);
				clusterIpNotifyMap.put(syncObject.clusterIp, clusterIpNotifyObject);
				// The thread that creates the object needs no connection limit check, because its
				// request is the first one for this cluster IP.
				isClusterIpLockAcquired = true;
			}
		}
		// Only queued requests are counted against the limit, and only while the object is still
		// in the "Waiting" state; an object already marked "Notified" has been removed from the
		// map.
		if (!isClusterIpLockAcquired && mode.equals("SyncQueue")) {
			synchronized (clusterIpNotifyObject) {
				if (clusterIpNotifyObject.getNotifyStatus().equals("Waiting")) {
					// The request is added even when the limit is reached, so a refused caller
					// must later clear it through cleanupConnectionRequestDetails.
					if (clusterIpNotifyObject.sizeOfConnectionRequest() >= SyncConfigurationUtil
							.getMaximumAllowedClusterConnection(syncObject.clusterIp)) {
						isClusterIpLockAvailable = false;
					}
					clusterIpNotifyObject.addToConnectionRequestSet(syncObject.requestTime);
				}
			}
		}
		isTableLockAvailable = TableLock.isTableLockAvailable(syncObject.dbId,
				syncObject.getDependingTablesList(true));
		// The table lock is taken for the cluster only when a thread slot and a connection are
		// both free, or when the request runs without sync lock and skips the connection limit.
		if (isTableLockAvailable
				&& (isLessThanCoreThreadsRunning && isClusterIpLockAvailable || !syncObject.isSyncLockNeeded)
				&& clusterIpNotifyObject != null) {
			synchronized (clusterIpNotifyObject) {
				// The global table lock check above is made without this monitor, so the cluster
				// object repeats the check under its own lock and may still refuse.
				isTableLockAvailable = clusterIpNotifyObject.addToDbConnectionRequestMap(syncObject.dbId,
						syncObject.getDependingTablesList(true));
			}
		}
		returnObject = new Object[] { clusterIpNotifyObject, isClusterIpLockAvailable, isTableLockAvailable };
		return returnObject;
	}

	/**
	 * <p>
	 * removeClusterIpFromMap will remove the cluster lock and table lock which is
	 * held by the given database it will remove it from map based on the ownership
	 * validation. If everything went fine this has to be executed by same database
	 * thread which acquired the cluster as well as table lock.
	 * </p>
	 * 
	 * @param clusterIp
	 *            - The exact cluster Ip value
	 * @param clusterAcquiredBy
	 *            - The requestTime value which value needs to be verified with
	 *            current values
	 * @param dbId
	 *            - the database key of current table lock objects
	 * @param dependingTablesList
	 *            - The depending tables list which is associated with this sync
	 *            routine
	 * @param isMaterialize
	 *            - Flag passed on when updating the next runnable request
	 * @param calledFromRemoveFromSet
	 *            - Determines whether the depending tables are removed from the
	 *            request map and whether the next runnable request is updated
	 * @param isSyncLockNeeded
	 *            - Determines whether this call has sync lock enabled
	 */
	public static void removeClusterIpFromMap(String clusterIp, Long clusterAcquiredBy, Long dbId,
			List<Long> dependingTablesList, boolean isMaterialize, boolean calledFromRemoveFromSet,
			boolean isSyncLockNeeded) {
		ClusterIpNotifyObject clusterIpNotifyObject = clusterIpNotifyMap.get(clusterIp);
		boolean updateNextRunnableJob = false;
		boolean notifyClusterWaitingObjects = false;

		if (clusterIpNotifyObject != null) {
			synchronized (clusterIpNotifyObject) {
				// Only a request that still owns the lock releases a connection and wakes others;
				// a repeated release only tries the removal check again.
				if (!clusterIpNotifyObject.isClusterLockAlreadyRemoved(clusterAcquiredBy)) {
					clusterIpNotifyObject.removeFromConnectionRequestSet(clusterAcquiredBy);
					clusterIpNotifyObject.removeClusterLockAcquiredBy(clusterAcquiredBy);
					boolean canClusterIpRemoved = removeClusterIpFromMap(clusterIp, dependingTablesList, dbId,
							clusterIpNotifyObject, calledFromRemoveFromSet, isSyncLockNeeded);
					if (isSyncLockNeeded) {
						if (!canClusterIpRemoved) {
							// With sync lock the caller's own connection is given back here; the
							// object stays in the map because others still wait on it.
							int usedClusterConnection = clusterIpNotifyObject.getClusterIpConnectionCount() - 1;
							int clusterIpConnectionAvailable = SyncConfigurationUtil
									.getMaximumAllowedClusterConnection(clusterIp) - usedClusterConnection;
							clusterIpNotifyObject.setClusterIpConnectionCount(usedClusterConnection);
							// The remove-from-set path hands the next request on by itself, so
							// waking the next runnable here would do it twice.
							if (!calledFromRemoveFromSet) {
								updateNextRunnableJob = true;
							}
						}
						notifyClusterWaitingObjects = true;
					}
				} else {
					removeClusterIpFromMap(clusterIp, dependingTablesList, dbId, clusterIpNotifyObject,
							calledFromRemoveFromSet, isSyncLockNeeded);
				}
			}
			// Called after leaving the monitor because it takes the depending tables lock, and
			// holding both monitors here could deadlock with threads that take them in the other
			// order.
			if (updateNextRunnableJob) {
				updateNextRunnable(clusterIpNotifyObject, clusterIp, dbId, clusterAcquiredBy, isMaterialize,
						isSyncLockNeeded);
			}
			if (notifyClusterWaitingObjects) {
				// Waiters are woken even when the object was just removed from the map, so they
				// can see the "Notified" status and stop waiting on it.
				synchronized (clusterIpNotifyObject) {
					clusterIpNotifyObject.notifyAll();
					LOGGER.log(Level.INFO, "notifying all threads for Cluster IP {0}", new Object[] { clusterIp });
				}
			}
		}
	}

	/**
	 * <p>
	 * Removes the given cluster IP object from the map when no other thread needs
	 * it any more, and marks it as notified. When called from the remove-from-set
	 * path the depending tables of the given database are first cleared from the
	 * object's request map.
	 * </p>
	 * 
	 * @param clusterIp
	 *            - The exact cluster Ip value
	 * @param dependingTablesList
	 *            - The depending tables list which is associated with this sync
	 *            routine
	 * @param dbId
	 *            - the database key of current table lock objects
	 * @param clusterIpNotifyObject
	 *            - the notify object held for this cluster IP
	 * @param calledFromRemoveFromSet
	 *            - Determines whether the depending tables are removed from the
	 *            request map
	 * @param isSyncLockNeeded
	 *            - Determines whether this call has sync lock enabled
	 * @return - Flag value which denotes whether this cluster removed or not
	 */
	public static boolean removeClusterIpFromMap(String clusterIp, List<Long> dependingTablesList, Long dbId,
			ClusterIpNotifyObject clusterIpNotifyObject, boolean calledFromRemoveFromSet, boolean isSyncLockNeeded) {
		if (calledFromRemoveFromSet) {
			clusterIpNotifyObject.removeFromDbConnectionRequestMap(dbId, dependingTablesList);
		}
		boolean clusterRemoveFlag = clusterIpNotifyObject.canClusterIpNotifyObjectBeRemoved(isSyncLockNeeded);
		if (clusterRemoveFlag) {
			// Removing from the concurrent map here is done under the object monitor only; the
			// status change lets threads already holding the object know it is gone.
			clusterIpNotifyMap.remove(clusterIp, clusterIpNotifyObject);
			clusterIpNotifyObject.setNotifyStatus("Notified");
			LOGGER.log(Level.INFO,
					"No other threads are waiting for this cluster ip ( {0} ) lock so it is removed from map & notified all",
					clusterIp);
		}
		return clusterRemoveFlag;
	}

	/**
	 * <p>
	 * Looks up the database which has been waiting longest for this cluster lock
	 * and, if its depending tables lock object exists, lets {@link TableLock}
	 * update the next runnable request for it.
	 * </p>
	 * 
	 * @param clusterIpNotifyObject
	 *            - The exact clusterIpNotify object value
	 * @param clusterIp
	 *            - The exact cluster Ip value
	 * @param dbId
	 *            - The database Id value
	 * @param requestTime
	 *            - The requestTime information by which thread this updateNextRunnable
	 *            method is called
	 * @param isMaterialize
	 *            - Flag passed on to the table lock update
	 * @param isSyncLockNeeded
	 *            - Determines whether this call has sync lock enabled
	 */
	public static void updateNextRunnable(ClusterIpNotifyObject clusterIpNotifyObject, String clusterIp, Long dbId,
			Long requestTime, boolean isMaterialize, boolean isSyncLockNeeded) {
		Long longestWaitingDBId = null;
		DependingTablesSyncLock dependingTablesSyncLockObject = null;
		if (clusterIpNotifyObject != null) {
			synchronized (clusterIpNotifyObject) {
				longestWaitingDBId = clusterIpNotifyObject.getLongestDBWaitingForCluster();
				LOGGER.log(Level.INFO,
						"No further request available for this db {0} so checking for the longest request which is waiting for this cluster lock {1}",
						new Object[] { dbId, clusterIp });

			}
			if (longestWaitingDBId != null) {
				// The table lock object is read outside the cluster monitor, so the
				// longest-waiting db may already have finished; a missing entry means nothing is
				// scheduled.
				dependingTablesSyncLockObject = TableLock.dependingTablesSyncLockMap.get(longestWaitingDBId);
				if (dependingTablesSyncLockObject != null) {
					LOGGER.log(Level.INFO, "Got the next runnable request and for the db is {0} for cluster ip {1}",
							new Object[] { longestWaitingDBId, clusterIp });
					synchronized (dependingTablesSyncLockObject) {
						TableLock.updateNextRunnable(clusterIpNotifyObject, dependingTablesSyncLockObject, clusterIp,
								longestWaitingDBId, requestTime, isMaterialize, isSyncLockNeeded);
					}
				}
			}
		}
	}

	/**
	 * <p>
	 * cleanupConnectionRequestDetails will reset all the connection & table lock
	 * requests set from the depending table lock and connectionRequestSet requests.
	 * </p>
	 *
	 * @param clusterIp
	 *            - The exact cluster Ip value
	 * @param requestBy
	 *            - The database requestTime value which value needs to be cleared
	 *            up
	 * @param dbId
	 *            - the database key of current table lock objects
	 * @param dependingTablesList
	 *            - The depending tables list which is associated with this sync
	 *            routine
	 * @param isDependingListAddedAlready
	 *            - The flag value which denotes whether this was added to
	 *            dependingTablesSyncLockObject
	 */
	public static void cleanupConnectionRequestDetails(String clusterIp, Long requestBy, Long dbId,
			List<Long> dependingTablesList, boolean isDependingListAddedAlready) {

		// The object may already have been removed by another release, in which case there is
		// nothing to clear.
		ClusterIpNotifyObject clusterIpNotifyObject = clusterIpNotifyMap.get(clusterIp);
		if (clusterIpNotifyObject != null) {
			synchronized (clusterIpNotifyObject) {
				clusterIpNotifyObject.removeFromConnectionRequestSet(requestBy);
				if (isDependingListAddedAlready) {
					clusterIpNotifyObject.removeFromDbConnectionRequestMap(dbId, dependingTablesList);
				}
				/**
				 * Removes the clusterIp object only when no thread are waiting for this
				 * object/object is in the waiting set
				 */

				boolean clusterRemoveFlag = clusterIpNotifyObject.canClusterIpNotifyObjectBeRemoved(false);
				if (clusterRemoveFlag) {
					clusterIpNotifyMap.remove(clusterIp, clusterIpNotifyObject);
					clusterIpNotifyObject.setNotifyStatus("Notified");
					LOGGER.log(Level.INFO,
							"No other threads are waiting for this cluster ip ( {0} ) lock so it is removed from map & notified all",
							new Object[] { clusterIp });
				}
			}
		}
	}

	private static void log(Object msg) {
		LOGGER.log(Level.INFO, msg.toString());
	}
}
