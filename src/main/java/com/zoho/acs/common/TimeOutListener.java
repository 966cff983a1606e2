package com.zoho.acs.common;

/**
 * The activity client's name for the message server client's TimeOutListener: a daemon thread
 * that hands the touched objects that isExpired reports, out of tracking, to handleExpired.
 */
public abstract class TimeOutListener extends com.adventnet.wms.common.TimeOutListener
{
	protected TimeOutListener(String name, long interval)
	{
		// Name and interval go unchanged to the base class, which runs the thread.
		super(name, interval);
	}
}
