/*
 * Builds a table with the activity type under "actType" and the names to remove under
 * "removeProps"; getHash returns that same table, so later removals show up in it.
 */
package com.zoho.acs.api;

import java.util.Hashtable;

public class PropertyFilter
{
	private Hashtable filter = new Hashtable();
	
	public PropertyFilter(String activityType)
	{
		filter.put("actType",activityType); //No i18n
		filter.put("removeProps",new Hashtable()); //No i18n
	}
	
	public void removeProperty(String name)
	{
		((Hashtable)filter.get("removeProps")).put(name,""); //No i18n
	}
	
	public Hashtable getHash()
	{
		return filter;
	}
}
