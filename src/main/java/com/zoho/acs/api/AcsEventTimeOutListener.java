package com.zoho.acs.api;

import com.zoho.acs.common.AcsEvent;
import com.zoho.acs.common.TimeOutListener;

import java.util.ArrayList;
import java.util.Iterator;

/*Tracker for the events*/
public class AcsEventTimeOutListener extends TimeOutListener
{
	/**
	 * Read once per instance; since TRACKER is built during class init, later
	 * ConfManager.initialize calls do not change it.
	 */
	private final long ACSEVENT_TIMEOUT = ConfManager.getEventTimeOut();

	public static final AcsEventTimeOutListener TRACKER = new AcsEventTimeOutListener();
	
	private AcsEventTimeOutListener()
	{
		super("AcsEventTimeOut",ConfManager.getEventTimeOutInterval());
	}

	/*all events that exceed the timeout period are treated expired*/
	public boolean isExpired(Object obj) 
	{
		TouchEvent evt = (TouchEvent)obj;
		// Strictly greater than, so an event touched exactly ACSEVENT_TIMEOUT ms ago is not yet
		// expired.
		if((System.currentTimeMillis()-evt.getTouchedTime()) > ACSEVENT_TIMEOUT)
		return true;
		else
		return false;
	}

	/*all expired events are retried via the Dispatcher*/
	public void handleExpired(ArrayList expired) 
	{
		System.out.println("HandleExpired... About to retry... "+expired);
		for(Iterator itr=expired.iterator();itr.hasNext();)
			{
				TouchEvent tvt = (TouchEvent)itr.next();
				// Retry is keyed by request id only; the touch time in the wrapper is not passed
				// on.
				AcsEventDispatcher.retry(tvt.getReqId());
			}
	}

	/*the event is tracked via this call*/
	public void touch(AcsEvent evt)
	{
		TouchEvent tevt = new TouchEvent(evt.getHeader("reqid"));
		// A new wrapper with a fresh time replaces the old one in the tracker only if the base
		// class treats equal ids as one entry.
		TRACKER.touch(tevt);
	}

	/*when the event is done with, then we dont need to track this*/

	public void remove(String reqId)
	{
		TouchEvent tevt = new TouchEvent(reqId);
		// Removal builds a throwaway wrapper; it matches the tracked one because equals and
		// hashCode use only reqid.
		TRACKER.remove(tevt);
	}

/*Tracked event is wrapped into this object, identified by its request id*/
static class TouchEvent
{
	String reqid=null;
	long touchtime=-1;

	public TouchEvent(String reqid)
	{
		this.reqid=reqid;
		this.touchtime=System.currentTimeMillis();
	}

	public long getTouchedTime()
	{
		return touchtime;
	}

	/**
	 * Equality ignores touchtime, so re-touching an id matches its earlier entry. A null reqid
	 * throws here and in hashCode.
	 */
	public boolean equals(Object evt)
	{
		if(evt instanceof TouchEvent)
			return reqid.equals(((TouchEvent)evt).getReqId());
		return false;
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
