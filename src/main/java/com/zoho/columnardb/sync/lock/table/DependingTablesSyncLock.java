package com.zoho.columnardb.sync.lock.table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class DependingTablesSyncLock {


	private Long dbId;
	
	private Map<Long, Set<Long>> dependingTablesSyncLockNotifySetMap; // acquiredBy -> locked table ids
	
	private Map<Long, List<Long>> waitingListNotifyMap; // requestTime -> depending table ids
	
	private String notifyStatus;
	
	private Set<Long> tableLockAcquiredBySet;
	
	private Set<Long> fallbackTablesSet; 
	
	private Set<Long> syncLockNotNeededSet;
	
	public DependingTablesSyncLock(Long dbId, Long acquiredBy, List<Long> dependingTablesList) {
		init(dbId, acquiredBy, dependingTablesList);
    }
	
	/**
	 * This Method used to initialize variables
	 */
	private void init(Long dbId, Long acquiredBy, List<Long> dependingTablesList) {
		this.dbId = dbId;
		// Every lock starts in "Waiting" status; callers change it through setNotifyStatus.
		this.notifyStatus = "Waiting";
		this.dependingTablesSyncLockNotifySetMap = new HashMap<>();
		this.waitingListNotifyMap = new HashMap<>();
		this.tableLockAcquiredBySet = new HashSet<>();
		this.fallbackTablesSet = new HashSet<>();
		this.syncLockNotNeededSet = new HashSet<>();
		// The tables given at construction are locked for acquiredBy; mode 1 is the locking mode.
		addAll(dependingTablesList, acquiredBy, 1);
	}
	
	/**
	 * This Method used to add depending table ids; mode 1 locks them for acquiredBy, any other mode adds them to fallbackTablesSet
	 *
	 * @param acquiredBy lock owner
	 */
	public void addAll(List<Long> dependingTablesList, Long acquiredBy, int mode) {
		if(dependingTablesList != null) {
			if(mode == 1) {
				// Tables from repeated calls with the same acquiredBy are merged into one set
				// rather than replacing it.
				Set<Long> lockedTables = dependingTablesSyncLockNotifySetMap.getOrDefault(acquiredBy, new HashSet<Long>());
				lockedTables.addAll(dependingTablesList);
				dependingTablesSyncLockNotifySetMap.put(acquiredBy, lockedTables);
			} else {
				fallbackTablesSet.addAll(dependingTablesList);
			}
		}
	}
	
	/**
	 * This Method used to remove depending table ids; mode 1 drops all locks held by acquiredBy
	 *
	 * @param dependingTablesList Currently processing depending Table id List
	 */
	public void removeAll(List<Long> dependingTablesList, Long acquiredBy, int mode) {
		if(dependingTablesList != null) {
			if(mode == 1) {
				// Mode 1 drops every table held by acquiredBy, not only the listed ones; the list
				// only has to be non-null.
				dependingTablesSyncLockNotifySetMap.remove(acquiredBy);
			} else {
				fallbackTablesSet.removeAll(dependingTablesList);
			}
		}
	}
	
	/**
	 * This Method used to remove a depending table id
	 *
	 * @param dependingTableId Currently processing depending Table id
	 */
	public void remove(Long dependingTableId, Long acquiredBy, int mode) {
		if(dependingTableId != null) {
			if(mode == 1) {
				Set<Long> lockedTables = dependingTablesSyncLockNotifySetMap.get(acquiredBy);
				if(lockedTables != null) {
					lockedTables.remove(dependingTableId);
					// An owner left with no tables keeps an empty entry, so
					// isDependingTablesSetEmpty stays false until removeAll drops the owner.
					dependingTablesSyncLockNotifySetMap.put(acquiredBy, lockedTables);
				}
			} else {
				fallbackTablesSet.remove(dependingTableId);
			}
		}
	}
	
	/**
	 * This Method used to check dependingTablesSyncLockNotifySetMap is empty or not
	 *
	 */
	public boolean isDependingTablesSetEmpty() {
		return dependingTablesSyncLockNotifySetMap == null || dependingTablesSyncLockNotifySetMap.isEmpty() ? true : false;
	}
	
	/**
	 * This Method used to check waitingListNotifyMap is empty or not
	 *
	 */
	public boolean isWaitingListMapEmpty() {
		return waitingListNotifyMap == null || waitingListNotifyMap.isEmpty() ? true : false;
	}
	
	/**
	 * This Method used to get all sync locked table ids
	 *
	 * @return union of all locked table ids
	 */
	public Set<Long> getDependingTablesSyncLockedKeySet() {
		Set<Long> lockedTablesSet = new HashSet<Long>();
		// Returns a new union set, so changing it does not change any owner's locked tables.
		Collection<Set<Long>> allTablesLockedCollection = dependingTablesSyncLockNotifySetMap.values();
		if(allTablesLockedCollection != null && !allTablesLockedCollection.isEmpty()) {
			for(Set<Long> lockedSet :  allTablesLockedCollection) {
				lockedTablesSet.addAll(lockedSet);
			}
			
		}
		return lockedTablesSet;
	}
	
	/**
	 * This Method used to get waitingListMap set values
	 *
	 * @return waitingList Set value
	 */
	public SortedSet<Long> getWaitingListKeySet() {
		return getSortedWaitingKeySet();
	}
	
	/**
	 * This Method used to add waitingObject 
	 *
	 * @param requestTime waiting object request time
	 */
	public void addToWaitingListMap(Long requestTime, List<Long> dependingTablesList) {
		// A second request with the same requestTime replaces the first one's table list.
		waitingListNotifyMap.put(requestTime, dependingTablesList);
	}
	
	/**
	 * This Method used to remove waitingObject 
	 *
	 * @param requestTime waiting object request time
	 */
	public void removeWaitingObject(Long requestTime) {
		waitingListNotifyMap.remove(requestTime);
	}
	
	/**
	 * This Method used to get waiting object dependingTablesList
	 *
	 * @return dependingTablesList Object - List of tableId
	 */
	public List<Long> getWaitingObjectDependingTablesList(Long requestTime) {
		return waitingListNotifyMap.get(requestTime);
	}
	
	/**
	 * This Method used to get notifyStatus String value
	 *
	 * @return notifyStatus String value
	 */
	public String getNotifyStatus() {
		return notifyStatus;
	}
	
	/**
	 * This Method used to set notifyStatus String value
	 *
	 * @param notifyStatus String value
	 */
	public void setNotifyStatus(String notifyStatus) {
		this.notifyStatus = notifyStatus;
	}
	
	/**
	 * This Method used to sort waitingListMap KeySet Values
	 *
	 * @return sortedKeySet TreeSet
	 */
	public SortedSet<Long> getSortedWaitingKeySet() {
		// Returns a sorted copy of the request times, so the waiting map can change while the copy
		// is iterated.
		SortedSet<Long> sortedKeySet = new TreeSet<Long>();
		Set<Long> waitingSet = waitingListNotifyMap.keySet();
		if(waitingSet != null) {
			sortedKeySet.addAll(waitingSet);
		}
		return sortedKeySet;
	}
	
	/**
	 * This Method used to get syncLockNotNeeded Set
	 *
	 * @return syncLockNotNeededSet Set
	 */
	public Set<Long> getSyncLockNotNeededSet() {
		// The live set is returned, so callers' changes affect getLongestWaitingObject directly.
		return syncLockNotNeededSet;
	}
	
	/**
	 * This Method used to find longest waiting object
	 *
	 * @return longestWaitingObject Set
	 */
	public Set<Long> getLongestWaitingObject(int maxConnection) {
		// Requests are scanned oldest first because keys are request times sorted ascending; the
		// LinkedHashSet keeps the picks in that order.
		Set<Long> longestWaitingObjectSet = new LinkedHashSet<Long>();
		SortedSet<Long> waitingSet = getWaitingListKeySet();
		Set<Long> dependingTablesSyncLockSet = new HashSet<>(); // tables claimed by already picked waiting objects
		boolean isThisLongestWaitingObject = false;
		int count = 0;
		Set<Long> dependingTablesLockedSet = getDependingTablesSyncLockedKeySet();
		for(Long waitingObjectRequestTime : waitingSet) {
			List<Long> waitingObjectDependingTablesList = getWaitingObjectDependingTablesList(waitingObjectRequestTime);
			// A request with a null list is never picked; one with an empty list claims no tables
			// and is picked.
			isThisLongestWaitingObject = waitingObjectDependingTablesList != null;
			if(waitingObjectDependingTablesList != null && waitingObjectDependingTablesList.size() > 0) {
				for(Long dependingTableId : waitingObjectDependingTablesList) {
					// A request is skipped if any of its tables is held by a current lock owner or
					// already claimed by an earlier pick in this pass, so two picked requests
					// never share a table.
					if( (!isDependingTablesSetEmpty() && dependingTablesLockedSet.contains(dependingTableId)) || dependingTablesSyncLockSet.contains(dependingTableId)) { // table already locked or claimed
						isThisLongestWaitingObject = false;
						break;
					}
					isThisLongestWaitingObject = true;
				}
			}
			if(isThisLongestWaitingObject) {
				boolean isSyncLockNotNeeded = syncLockNotNeededSet.contains(waitingObjectRequestTime);
				// Only requests that need the sync lock count toward maxConnection; requests in
				// syncLockNotNeededSet are picked even after the limit. With maxConnection 2 and
				// three free requests, the third is skipped unless it needs no lock.
				if(count >= maxConnection && !isSyncLockNotNeeded) {
					continue;
				}
				longestWaitingObjectSet.add(waitingObjectRequestTime);
				// Tables of a picked request are claimed even when it needs no sync lock, so later
				// requests sharing them are blocked in this pass.
				dependingTablesSyncLockSet.addAll(waitingObjectDependingTablesList);
				if(!isSyncLockNotNeeded) {
					count++;
				}
			}
		}
		return longestWaitingObjectSet;
	}
	
	/**
	 * This Method used to add given requestTime to tableLockAcquiredBySet
	 *
	 * @param requestTime current connection objectId
	 */
	public void addTableLockAcquiredBy(Long requestTime) {
		tableLockAcquiredBySet.add(requestTime);
	}
	
	/**
	 * This Method used to remove current connectionId from tableLockAcquiredBySet
	 *
	 * @param requestTime current connection objectId
	 */
	public void removeTableLockAcquiredBy(Long requestTime) {
		tableLockAcquiredBySet.remove(requestTime);
	}
	
	/**
	 * This Method used to get current tableLockAcquiredBySet
	 *
	 */
	public Set<Long> getTableLockAcquiredBySet() {
		// The live set is returned, so callers' changes alter this object's state.
		return tableLockAcquiredBySet;
	}
	
	/**
	 * This Method used to check given requestTime already have table lock or not 
	 *
	*@param requestTime current connection objectId
	 */
	public boolean isTableLockAlreadyAcquired(Long requestTime) {
		return tableLockAcquiredBySet.contains(requestTime);
	}
	
	/**
	 * This Method used to add given requestTime to syncLockNotNeededSet
	 *
	 * @param requestTime current connection objectId
	 */
	public void addToSyncLockNotNeededSet(Long requestTime) {
		syncLockNotNeededSet.add(requestTime);
	}
	
	/**
	 * This Method used to remove given requestTime from syncLockNotNeededSet
	 *
	 * @param requestTime current connection objectId
	 */
	public void removeFromSyncLockNotNeededSet(Long requestTime) {
		syncLockNotNeededSet.remove(requestTime);
	}
	
	/**
	 * This Method used to check connectionId current dependingTablesList lock removed or not;
	 * in mode 2 it checks whether any table is in fallbackTablesSet
	 *
	 * @param dependingTablesList depending Tables List
	 */
	public boolean isSyncLockRemoved(List<Long> dependingTablesList, int mode) {
		boolean isSyncLockRemoved = true;
		Set<Long> dependingTableSet = getDependingTablesSyncLockedKeySet();
		// Mode 2 flips the meaning: the result is true when any given table is in
		// fallbackTablesSet, and false for a null or empty list.
		if(mode == 2) {
			isSyncLockRemoved = false;
			dependingTableSet = fallbackTablesSet;
		}
		// In other modes the result is true unless a given table is still held by some lock owner;
		// a null list returns true.
		if(dependingTablesList != null && dependingTableSet != null) {
			for(Long dependingTableId : dependingTablesList) {
				if(dependingTableSet.contains(dependingTableId)) {
					if(mode == 2) {
						isSyncLockRemoved = true;
						break;
					} else {
						isSyncLockRemoved = false;
						break;
					}
				}
			}
		}
		return isSyncLockRemoved;
	}
	
	/**
	 * Checks that no waiting request depends on any of the given tables.
	 *
	 * @param dependingTablesList current request dependingTablesList
	 */
	public boolean isDependingTablesWaitingSetEmpty(List<Long> dependingTablesList) {
		boolean isWaitingSetEmpty = true;
		// The values are copied before the scan; dependingTablesList must not be null, or the
		// inner loop throws.
		List<List<Long>> waitingList = new ArrayList<>(waitingListNotifyMap.values());
		if(waitingList != null) {
			for(List<Long> waitList: waitingList) {
				for(Long dependingTableId : dependingTablesList) {
					if(waitList.contains(dependingTableId)) {
						isWaitingSetEmpty = false;
						break;
					}
				}
				if(!isWaitingSetEmpty) {
					break;
				}
			}
		}
		return isWaitingSetEmpty;
	}
	
}
