package com.adventnet.iam.servlet;

import java.io.Serializable;

/**
 * The number of sign-ups seen from one country since the monitor started; kept serialized in the
 * cache.
 */
public class SpamMonitor implements Serializable
{
	/**
	 * Fixed at 1 so that entries already serialized in the cache still read after compatible
	 * edits.
	 */
	private static final long serialVersionUID = 1L;

	private int count;
	private final long initialisedTime;

	public SpamMonitor(int count, long initialisedTime)
	{
		this.count = count;
		this.initialisedTime = initialisedTime;
	}

	public int getCount()
	{
		return count;
	}

	public long getInitialisedTime()
	{
		return initialisedTime;
	}

	public synchronized void incrementCount()
	{
		// Synchronized with decrementCount so that concurrent changes are not lost.
		count++;
	}

	public synchronized void decrementCount()
	{
		// The count never goes below zero; a decrement at zero is ignored.
		if(count > 0)
		{
			count--;
		}
	}
}
