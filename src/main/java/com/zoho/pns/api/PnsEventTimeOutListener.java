/*
 * Tracks push requests by their reqid header, each stamped with the time it was touched. The
 * shared TRACKER singleton takes its timeout and check interval from ConfManager. touch and remove
 * wrap an event's reqid in a TouchEvent, and isExpired judges each entry against the configured
 * timeout.
 */
package com.zoho.pns.api;

import com.adventnet.wms.common.TimeOutListener;
import com.adventnet.wms.common.WmsEvent;

import java.util.ArrayList;
import java.util.Iterator;

public class PnsEventTimeOutListener extends TimeOutListener
{
	private final long pnsEventTimeout = ConfManager.getEventTimeOut();

	public static final PnsEventTimeOutListener TRACKER = new PnsEventTimeOutListener();
	
	private PnsEventTimeOutListener()
	{
		super("PnsEventTimeOut",ConfManager.getEventTimeOutInterval()); 
	}
	
	public boolean isExpired(Object obj)
	{
		TouchEvent evt = (TouchEvent)obj;

		// The test is strictly greater: with a 30000 ms timeout, an entry touched 30000 ms ago is
		// kept and one touched 30001 ms ago expires.
		if((System.currentTimeMillis() - evt.getTouchedTime()) > pnsEventTimeout)
		{
			return true;
		}
		else
		{
			return false;
		}
	}	

	public void handleExpired(ArrayList list)
	{
		Iterator it = list.iterator();
		while(it.hasNext())
		{
			TouchEvent tvt = (TouchEvent)it.next();
		}
	}
	public void touch(WmsEvent evt)
	{
		TouchEvent tevt = new TouchEvent(evt.getHeader("reqid"));
		TRACKER.touch(tevt);
	}

	public void remove(WmsEvent evt)
	{
		TouchEvent tevt = new TouchEvent(evt.getHeader("reqid"));
		TRACKER.remove(tevt);
	}

	static class TouchEvent
	{
		String reqid = null;
		long touchtime = -1;
		public TouchEvent(String reqid)
		{
			this.reqid = reqid;
			touchtime = System.currentTimeMillis();
		}
		public long getTouchedTime()
		{
			return touchtime;
		}
		/**
		 * Equality and hashCode use only reqid, so remove matches the entry touched earlier even
		 * though its time differs.
		 */
		public boolean equals(Object evt)
		{
			if(evt instanceof TouchEvent)
			{
				return reqid.equals(((TouchEvent)evt).getReqId());
			}
			else
			{
				return false;
			}
		}
		public int hashCode()
		{
			return reqid.hashCode();
		}
		public String getReqId()
		{
			return reqid;
		}
		public String toString()
		{
			return "reqId="+reqid;
		}
	}
}
