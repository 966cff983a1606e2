/*
 * Creates an event holding three header values under fdk, actType and onAction, or one built from
 * an existing Hashtable.
 */
package com.zoho.acs.common;

import java.util.Hashtable;

public class FailedEvent extends AcsEvent
{
	public FailedEvent(String fdk,String activityType,String onAction)
	{
		putHeader("fdk",fdk);
		putHeader("actType",activityType);
		putHeader("onAction",onAction);
	}

	public FailedEvent(Hashtable fevt)
	{
		super(fevt);
	}

}
