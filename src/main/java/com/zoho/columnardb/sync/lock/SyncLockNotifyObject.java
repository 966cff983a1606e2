/*
 * Holds a status string, "Waiting" by default, and the request times waiting on a lock in
 * ascending order, so the smallest time is the longest waiter.
 */
package com.zoho.columnardb.sync.lock;

import java.util.SortedSet;
import java.util.TreeSet;

public class SyncLockNotifyObject
{
	private String notifyStatus = "Waiting";
	/**
	 * Equal request times are stored once, so two requests with the same time share one entry.
	 */
	protected SortedSet<Long> waitingTimeSortedSet = new TreeSet<>();

	public String getNotifyStatus()
	{
		return notifyStatus;
	}

	public void setNotifyStatus(String notifyStatus)
	{
		this.notifyStatus = notifyStatus;
	}

	public void addWaitingObject(Long waitingObjectTime)
	{
		waitingTimeSortedSet.add(waitingObjectTime);
	}

	public boolean removeWaitingObject(Long waitingObjectTime)
	{
		return waitingTimeSortedSet.remove(waitingObjectTime);
	}

	public int getWaitingSetSize()
	{
		return waitingTimeSortedSet.size();
	}
	
	public Long getLongestWaitingObjectRequestTime()
	{
		// Throws NoSuchElementException on an empty set; isItLongestWaitingObject checks for
		// emptiness first.
		return waitingTimeSortedSet.first();
	}
	
	public boolean isItLongestWaitingObject(Long waitingObjectTime)
	{
		return !waitingTimeSortedSet.isEmpty() && waitingTimeSortedSet.first().equals(waitingObjectTime);
	}
	
	public String getWaitingObjectList()
	{
		return waitingTimeSortedSet.toString();
	}

	public boolean isWaitingSetEmpty()
	{
		return waitingTimeSortedSet.isEmpty();
	}
	
}
