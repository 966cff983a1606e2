package com.zoho.acs.api;

import com.zoho.acs.common.exception.ACSException;

import java.util.Hashtable;

/** 
 * ViewFilter is made to filter the sub/custom-views<br><br>
 *
 */
public class ViewFilter
{
	/**
	 * Condition keys live beside the reserved "__cond", "__defvalue" and "__fixedvalue" keys; a
	 * property key named the same as one of these would overwrite it.
	 */
	private Hashtable filter = new Hashtable();
	
	public ViewFilter()
	{
		// New filters default to requiring all conditions.
		matchAll();
	}
	
	public ViewFilter (String entityName)
	{
		matchAll();
		if(entityName != null)
			filter.put("__fixedvalue", entityName); // No i18N
	}
	
	public void matchAll()
	{
		filter.put("__cond", "ALL"); // No i18N
	}
	
	public void matchAny()
	{
		filter.put("__cond", "ANY"); // No i18N
	}
	
	/**
	 * To filter custom/additional property key value <br>
	 * <br><b>Example:<br></b>
	 * To add condition with string property 'status' equals to value 'success' <br> 
	 * <br>
	 * <i>viewFilter.matchProperty("status" , "success");</i><br><br>
	 * 
	 * @param key refers to the property name<br>
	 * 
	 * @param value to filter
	 * 
	 *
	 */
	public void matchProperty(String key, String value)
	{
		matchProperty(key, value, false);
	}
	
	/**
	 * To filter custom/additional property key value <br>
	 * <br><b>Example:<br></b>
	 * To add condition with string property 'status' equals to value 'success' <br> 
	 * <br>
	 * <i>viewFilter.matchProperty("status" , "success" , true);</i><br><br>
	 * 
	 * @param key refers to the property name<br>
	 * 
	 * @param value to filter
	 * 
	 * @param markdefault is to mark if that property is default or not
	 * 
	 *
	 */
	public void matchProperty(String key, String value , boolean markdefault)
	{
		// A null key or value is ignored without error.
		if(key != null && value != null)
		{
			filter.put(key, value);
			if(markdefault)
				filter.put("__defvalue", key); // No i18N			
		}
	}
	
	/**
	 * To filter activity type <br>
	 * <br><b>Example:<br></b>
	 * To add condition with activity type 'Task' <br> 
	 * <br>
	 * <i> viewFilter.matchActivityType("Task");</i><br><br>
	 * 
	 * @param value to filter
	 * 
	 *
	 */
	public void matchActivityType(String value)
	{
		if(value != null)
		{
			// Looks up "fixedvalue" without the leading underscores, which the constructor never
			// sets, so the type is always marked as the default here.
			matchProperty("type", value, filter.get("fixedvalue") == null); // No i18N
		}
	}
	
	/**
	 * To filter additional property key value <br>
	 * <br><b>Example:<br></b>
	 * To add condition with string property 'status' equals to value 'success' <br> 
	 * <br>
	 * <i> viewFilter.matchAdditionalProperty("status" , "success");</i><br><br>
	 * 
	 * @param key refers to the property name<br>
	 * 
	 * @param value to filter
	 * 
	 *
	 */
	public void matchAdditionalProperty(String key, String value)
	{
		matchAdditionalProperty(key, value, false);
	}
	
	/**
	 * To filter additional property key value <br>
	 * <br><b>Example:<br></b>
	 * To add condition with string property 'status' equals to value 'success' <br> 
	 * <br>
	 * <i>viewFilter.matchAdditionalProperty("status" , "success" , true);</i><br><br>
	 * 
	 * @param key refers to the property name<br>
	 * 
	 * @param value to filter
	 * 
	 * @param markdefault is to mark if that property is default or not
	 * 
	 *
	 */
	public void matchAdditionalProperty(String key, String value , boolean markdefault)
	{
		// Uses the same "ap_" prefix under which UnsNotification stores additional properties.
		matchProperty("ap_"+key, value, markdefault); // No i18N
	}
	
	/**
	 * To validate is either default value or fixed value is set<br><br>
	 * 
	 * @throws ACSException if DefaultValue / Fixed value is not set<br><br>
	 * 
	 * 
	 */
	public final void validate() throws ACSException
	{
		String dv = (String)filter.get("__defvalue"); // No i18N
		String fv = (String)filter.get("__fixedvalue"); // No i18N
		// At least one of a default or a fixed value is required.
		if(dv == null && fv==null)
		{
			throw new ACSException("DefaultValue / FixedValue is not set"); // No i18N
		}
		if(fv != null)
		{
			// A fixed value takes precedence, so the default marker is removed from the live
			// table.
			filter.remove("__defvalue");	// No i18N
		}
	}
	
	public Hashtable getHash()
	{
		return filter;
	}
}
