package com.zoho.columnardb.sync.lock.cluster;

import com.zoho.columnardb.sync.lock.SyncLockNotifyObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * <p>
 * ClusterIpNotifyObject is a wrapper class which holds the lock control
 * attributes per cluster-IP. As all the details are stored in memory, the
 * details will be lost when the server is shutting down. <b>Note:</b> Attributes
 * of this object shouldn't be modified or set from outside of this class in
 * order to maintain the consistency. Use this object only from
 * sync-lock-implementation <br>
 * <p>
 * The ClusterIpNotifyObject controls the following details
 * <ol>
 * <li>total number of connection to be acquired</li>
 * <li>table lock should be acquired or not in Depending table lock object</li>
 * <li>Requests which are waiting for table locks</li>
 * <li>Manages the job scheduler related threads attributes</li>
 * </ol>
 * </p>
 *
 */
public class ClusterIpNotifyObject extends SyncLockNotifyObject {

	private int clusterIpConnectionCount;
	private Map<Long, Set<Long>> longestWaitingObjectForDBLockMap = new HashMap<>();
	private Map<Long, Object[]> dbsWaitingForClusterLockMap = new HashMap<Long, Object[]>();
	private Set<Long> clusterLockAcquiredBySet = new HashSet<Long>();

	private Set<Long> connectionRequestSet = new HashSet<>();
	private Map<Long, Set<Long>> dbConnectionRequestMap = new HashMap<>();

	/**
	 * <p>
	 * Constructor will make sure this lock is acquired by the given
	 * clusterLockAcquiredBy value.
	 * 
	 * @param clusterLockAcquiredBy the database requestTime who acquires this lock.
	 */
	public ClusterIpNotifyObject(Long clusterLockAcquiredBy) {
		// The creating request owns the lock and holds one connection from the start.
		clusterIpConnectionCount = 1;
		this.addClusterLockAcquiredBy(clusterLockAcquiredBy);
	}

	/**
	 * <p>
	 * Default constructor. Used for creating the ClusterIpNotifyObject when job
	 * scheduler wants to wait
	 * </p>
	 */
	public ClusterIpNotifyObject() {
		// No owner and no connection in use; the object exists only so threads have something to
		// wait on.
		this.clusterIpConnectionCount = 0;
	}

	/**
	 * @return - the clusterIpConnectionCount field value.
	 */
	public int getClusterIpConnectionCount() {
		return this.clusterIpConnectionCount;
	}

	/**
	 * @param clusterIpConnectionCount - the clusterIpConnectionCount value to set;
	 *                                 negative values are stored as 0.
	 */
	public void setClusterIpConnectionCount(int clusterIpConnectionCount) {
		// Keeps the count at zero or above even when a release is counted twice.
		this.clusterIpConnectionCount = (clusterIpConnectionCount < 0) ? 0 : clusterIpConnectionCount;
	}

	/**
	 * @param dbId                     - the database id the waiting request
	 *                                 belongs to.
	 * @param waitingObjectRequestTime - the object value holds the details about the
	 *                                 timestamp when the thread was waiting.
	 */
	public void putLongestWaitingObjectIntoMap(Long dbId, Long waitingObjectRequestTime) {
		Set<Long> waitingSet = null;
		// A new set is created only when the db has no entry; otherwise the request time is added
		// to the existing set.
		if (longestWaitingObjectForDBLockMap != null && longestWaitingObjectForDBLockMap.containsKey(dbId)) {
			waitingSet = longestWaitingObjectForDBLockMap.get(dbId);
		} else {
			waitingSet = new HashSet<Long>();
		}
		waitingSet.add(waitingObjectRequestTime);
		longestWaitingObjectForDBLockMap.put(dbId, waitingSet);
	}

	/**
	 * <p>
	 * This method will remove the longest waiting object from longestWaitingObject
	 * DB Lock map. While removing longest waiting object from map first we need to
	 * verify whether the longest object is available or not. If it is available
	 * only we need to remove this from map. This method will also remove the entry
	 * from map if the longest waiting object list is empty.
	 *
	 * @param dbId                   - the database id the waiting request belongs
	 *                               to.
	 * @param longestWaitingObject   - the object value holds the details about the
	 *                               timestamp when the thread was waiting.
	 */
	public void removeLongestWaitingObjectFromMap(Long dbId, Long longestWaitingObject) {
		Set<Long> longestWaitingObjectDependingSet = longestWaitingObjectForDBLockMap.get(dbId);
		if (longestWaitingObjectDependingSet != null && !longestWaitingObjectDependingSet.isEmpty()) {
			longestWaitingObjectDependingSet.remove(longestWaitingObject);
		}
		// The entry is also dropped when it was already empty, so an empty set never stays in the
		// map and blocks removal of this object.
		if (longestWaitingObjectDependingSet == null || longestWaitingObjectDependingSet.isEmpty()) {
			longestWaitingObjectForDBLockMap.remove(dbId);
		}
	}

	/**
	 * <p>
	 * This method will verify whether the given waiting request time is registered
	 * as a longest waiting object for the given database
	 * </p>
	 *
	 * @param dbId                     - the database id the waiting request
	 *                                 belongs to
	 * @param waitingObjectRequestTime - the second object value holds the details
	 *                                 about the timestamp when the thread was
	 *                                 waiting.
	 * @return - boolean flag value
	 */
	public boolean isItLongestWaitingObjectForDBLock(Long dbId, Long waitingObjectRequestTime) {
		boolean isThisLongestWaitingOne = false;
		if (longestWaitingObjectForDBLockMap.containsKey(dbId)) {
			Set<Long> longestWaitingObjectRequestTime = longestWaitingObjectForDBLockMap.get(dbId);
			if (longestWaitingObjectRequestTime != null
					&& longestWaitingObjectRequestTime.contains(waitingObjectRequestTime)) {
				isThisLongestWaitingOne = true;
			}
		}
		return isThisLongestWaitingOne;
	}

	/**
	 * <p>
	 * This method will verify whether the given request time is the first one in
	 * the waiting set, or no one is waiting at all.
	 * </p>
	 *
	 * @param waitingObjectRequestTime - the timestamp when the thread started
	 *                                 waiting
	 * @return - boolean flag value
	 */
	@Override
	public boolean isItLongestWaitingObject(Long waitingObjectRequestTime) {
		// An empty waiting set means no one is ahead, so any caller counts as first.
		return waitingTimeSortedSet.isEmpty() || waitingTimeSortedSet.first().equals(waitingObjectRequestTime);
	}

	/**
	 * <p>
	 * This method will check whether this clusterIpNotifyObject could be removed
	 * from memory. It will first check the status of this table lock object then it
	 * will check if any other threads are waiting for this object to use it and
	 * finally it will check if any other threads are waiting for table lock here
	 * </p>
	 * 
	 * @return - boolean flag value
	 */
	public boolean canClusterIpNotifyObjectBeRemoved(boolean isSyncLockNeeded) {
		// With sync lock the caller's own connection is not yet released, so one is subtracted
		// before the zero check; for example a count of 1 with sync lock gives 0 and the object
		// may be removed.
		int clusterConnectionCount = isSyncLockNeeded ? this.clusterIpConnectionCount - 1 : this.clusterIpConnectionCount;
		// A count already at 0 must not drop to -1 when sync lock is set, or the zero check would
		// fail and the object would never be removed.
		clusterConnectionCount = (this.clusterIpConnectionCount == 0) ? 0 : clusterConnectionCount;
		boolean clusterIpNotifyObjectBeRemoved = false;
		// Every queue, waiter set and owner set must be empty as well, so that no thread waiting
		// on this object is left in a removed one it can no longer find.
		if (clusterConnectionCount == 0 && waitingTimeSortedSet.isEmpty() && longestWaitingObjectForDBLockMap.isEmpty()
				&& dbsWaitingForClusterLockMap.isEmpty() && connectionRequestSet.isEmpty() && dbConnectionRequestMap.isEmpty()
				&& clusterLockAcquiredBySet.isEmpty()) {
			clusterIpNotifyObjectBeRemoved = true;
		}
		return clusterIpNotifyObjectBeRemoved;
	}

	public void putDBIntoClusterLockMap(Long requestTime, Long dbId, List<Long> dependingTablesList) {
		Object[] valueArray = new Object[] { dbId, dependingTablesList };
		dbsWaitingForClusterLockMap.put(requestTime, valueArray);
	}

	public void removeDBFromClusterLockMap(Long requestTime) {
		dbsWaitingForClusterLockMap.remove(requestTime);
	}

	public boolean isClusterLockMapEmpty() {
		return dbsWaitingForClusterLockMap.isEmpty();
	}

	/**
	 * True only when at least one of the given tables is also needed by the longest-waiting
	 * request recorded in waitingTimeSortedSet, which must also be a key in the cluster lock map.
	 */
	public boolean isTopOfClusterLockMap(List<Long> dependingTablesList) {
		boolean isTopOfClusterLockMap = false;
		Long longestWaitingObject = getLongestWaitingObjectRequestTime();
		Object[] longestWaitingObjectArray = dbsWaitingForClusterLockMap.get(longestWaitingObject);
		// If no request is waiting or the longest one is not in the cluster lock map, the lookup
		// gives null and the result is false.
		if (longestWaitingObjectArray != null && longestWaitingObjectArray[1] != null) {
			@SuppressWarnings("unchecked")
			List<Long> dependingWaitingList = (List<Long>) longestWaitingObjectArray[1];
			for (Long dependingTableId : dependingTablesList) {
				if (dependingWaitingList.contains(dependingTableId)) {
					isTopOfClusterLockMap = true;
					break;
				}
			}
		}
		return isTopOfClusterLockMap;
	}

	/**
	 * <p>
	 * Set the given database requestTime as an owner for this lock object. This
	 * database requestTime guarantees that this cluster lock object could not be
	 * interpreted by other threads. Whenever the database thread finishes the usage
	 * of this cluster lock object it should release this cluster IP lock.
	 * </p>
	 * 
	 * @param clusterLockAcquiredBy - the database requestTime value which value
	 *                              needs to be set
	 */
	public void addClusterLockAcquiredBy(Long clusterLockAcquiredBy) {
		this.clusterLockAcquiredBySet.add(clusterLockAcquiredBy);
	}

	/**
	 * <p>
	 * Removes the given requestTime from the owners of this cluster lock object.
	 * </p>
	 * 
	 */
	public void removeClusterLockAcquiredBy(Long clusterLockAcquiredBy) {
		this.clusterLockAcquiredBySet.remove(clusterLockAcquiredBy);
	}

	/**
	 * <p>
	 * Verifies whether this cluster lock is no longer held by the given
	 * clusterLockAcquiredBy database.
	 * </p>
	 * 
	 * @param clusterLockAcquiredBy - the database requestTime which value needs to
	 *                              be verified with current value
	 * @return - boolean flag value
	 */
	public boolean isClusterLockAlreadyRemoved(Long clusterLockAcquiredBy) {
		return !this.clusterLockAcquiredBySet.contains(clusterLockAcquiredBy);
	}

	/**
	 * <p>
	 * Verifies whether this cluster lock has been acquired by the given
	 * clusterLockAcquiredBy database or not.
	 * </p>
	 * 
	 * @param clusterLockAcquiredBy - the database requestTime which value needs to
	 *                              be verified with current value
	 * @return - boolean flag value
	 */
	public boolean isClusterLockAlreadyAcquiredBy(Long clusterLockAcquiredBy) {
		return this.clusterLockAcquiredBySet.contains(clusterLockAcquiredBy);
	}

	/**
	 * <p>
	 * Adds the given the requestTime into connectionRequestSet
	 * </p>
	 *
	 * @param requestBy - The requestTime which will be added into
	 *                  connectionRequest Set
	 */
	public void addToConnectionRequestSet(Long requestBy) {
		connectionRequestSet.add(requestBy);
	}

	/**
	 * <p>
	 * Removes the given the requestTime from connectionRequestSet
	 * </p>
	 *
	 * @param requestBy - The requestTime which will be removed from
	 *                  connectionRequest Set
	 */
	public void removeFromConnectionRequestSet(Long requestBy) {
		connectionRequestSet.remove(requestBy);
	}

	/**
	 * <p>
	 * Returns the size of the connectionRequestSet
	 * </p>
	 *
	 * @return - The size of the connection list
	 */
	public int sizeOfConnectionRequest() {
		return connectionRequestSet.size();
	}

	/**
	 * <p>
	 * Verify whether all the table locks are available for the given DB and list of
	 * tables or not [ Note that this will only verify whether the locks are
	 * available or not in the abstracted object Map and will not check in the table
	 * lock map ( which maps tableId and Lock) as it is primarily used for getting
	 * the available connection based on clusterIp.]
	 * </p>
	 * 
	 * @param dbId                - the database id which needs to be verified
	 *                            with current values
	 * @param dependingTablesList
	 *            - The list of dependingTablesObject from which needs to be passed
	 *            for accessing their locks
	 * @return - boolean flag value
	 */
	public boolean isTableLockAvailableInClusterObject(Long dbId, List<Long> dependingTablesList) {
		Set<Long> dependingTablesRequestSet = dbConnectionRequestMap.get(dbId);
		boolean isTableLockAvailable = true;
		// A db with no entry or an empty set has no tables in use, so every table counts as
		// available.
		if (dependingTablesRequestSet != null && !dependingTablesRequestSet.isEmpty()) {
			for (Long dependingTableId : dependingTablesList) {
				if (dependingTablesRequestSet.contains(dependingTableId)) {
					isTableLockAvailable = false;
					break;
				}
			}
		}
		return isTableLockAvailable;
	}

	/**
	 * <p>
	 * Adds the database id and depending table list into
	 * dbConnectionRequestMap. Note that this will add the object only if the tables
	 * are free to use.
	 * </p>
	 *
	 * @param dbId
	 *            - the database id which needs to be verified with current values
	 * @param dependingTablesList
	 *            - The list of dependingTablesObject from which needs to be passed
	 *            for accessing their locks
	 * @return - boolean flag value
	 */
	public boolean addToDbConnectionRequestMap(Long dbId, List<Long> dependingTablesList) {
		Set<Long> dependingTablesRequestSet = dbConnectionRequestMap.get(dbId);
		// The check and the add must happen under the same monitor, or two requests could both see
		// their tables as free and both register them.
		boolean isTableLockAvailable = isTableLockAvailableInClusterObject(dbId, dependingTablesList);
		if (isTableLockAvailable) {
			if(dependingTablesRequestSet == null) {
				dependingTablesRequestSet = new HashSet<>();
			}
			// Tables are merged into the db's existing set, so several requests for one db build
			// up a union that removeFromDbConnectionRequestMap later subtracts.
			dependingTablesRequestSet.addAll(dependingTablesList);
			dbConnectionRequestMap.put(dbId, dependingTablesRequestSet);
		}
		return isTableLockAvailable;
	}

	/**
	 * <p>
	 * Removes the depending table list of the given database from
	 * dbConnectionRequestMap.
	 * </p>
	 *
	 * @param dbId
	 *            - the database id whose entries need to be removed
	 * @param dependingTablesList
	 *            - The list of dependingTablesObject from which needs to be passed
	 *            for accessing their locks
	 */
	public void removeFromDbConnectionRequestMap(Long dbId, List<Long> dependingTablesList) {
		Set<Long> requestSet = dbConnectionRequestMap.get(dbId);
		if (requestSet != null) {
			requestSet.removeAll(dependingTablesList);
			if (requestSet.isEmpty()) {
				dbConnectionRequestMap.remove(dbId);
			}
		}
	}

	/**
	 * <p>
	 * Returns the dbId which waits for the cluster lock for the longest period of
	 * time. This is used in {@link com.zoho.columnardb.sync.lock.cluster.ClusterLock#updateNextRunnable} when
	 * we are trying to update the next runnable thread
	 * </p>
	 *
	 * @return - database which came first to acquire the table lock
	 */
	public Long getLongestDBWaitingForCluster() {
		Long dbId = null;
		Set<Long> dbKeySet = dbsWaitingForClusterLockMap.keySet();
		if (dbKeySet != null && !dbKeySet.isEmpty()) {
			SortedSet<Long> sortedKeySet = new TreeSet<>();
			// Request times are sorted here because the waiting map is a HashMap with no order;
			// the smallest request time is the one that has waited longest.
			sortedKeySet.addAll(dbKeySet);
			Long longestWaitingObject = sortedKeySet.first();
			Object[] objectArr = dbsWaitingForClusterLockMap.get(longestWaitingObject);
			// Entries are written only by putDBIntoClusterLockMap as a pair of db id and table
			// list, so anything else is skipped and null is returned.
			if (objectArr != null && objectArr.length == 2) {
				dbId = (Long) objectArr[0];
			}
		}
		return dbId;
	}
}
