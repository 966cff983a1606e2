/*
 * Converts between Java collections and JSON text in both directions. getString serializes events,
 * Hashtables, Maps and Lists through the recursive constructJSON overloads. getObject parses text,
 * mapping JSONObject to Hashtable and JSONArray to ArrayList through the nested getObject
 * overloads. Errors yield null rather than exceptions.
 */
package com.zoho.acs.common;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONDataWraper
{
	private static Logger logger = Logger.getLogger(JSONDataWraper.class.getName());
	/**
	 * Any other value uses toString; a null argument or a failed conversion, such as a non-String
	 * key, returns null.
	 */
	public static String getString(Object obj)
	{
		try
		{
			if(obj instanceof AcsEvent)
			{
				return constructJSON(((AcsEvent)obj).wrap()).toString();
			}
			else if(obj instanceof Hashtable)
			{
				return constructJSON( (Hashtable) obj).toString();
			}
			else if(obj instanceof List)
			{
				return constructJSON( (List) obj).toString();
			}
			else if(obj instanceof Map)
			{
				return constructJSON( (Map) obj).toString();
			}
			else
			{
				return obj.toString();
			}
		}
		catch (Exception exp)
		{
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject constructJSON(Hashtable ht) throws Exception
	{
		JSONObject obj = new JSONObject();
		Enumeration e = ht.keys();
		while(e.hasMoreElements())
		{
			// Keys are cast to String, so any other key type throws ClassCastException. Nested
			// Hashtable, List and Map values recurse; everything else goes to JSONObject as is.
			String key = (String)e.nextElement();
			Object value = ht.get(key);
			if(value instanceof Hashtable)
				obj.put(key,constructJSON((Hashtable)value));
			else if(value instanceof List)
				obj.put(key,constructJSON((List)value));
			else if(value instanceof Map)
				obj.put(key,constructJSON((Map)value));
			else
				obj.put(key,value);
		}
		return obj;
	}
	@SuppressWarnings("unchecked")
	private static JSONObject constructJSON(Map hm) throws Exception
	{
		JSONObject obj = new JSONObject();
		Iterator it = hm.keySet().iterator();
		String key = null;
		Object value = null;
		while(it.hasNext())
		{
			key = (String)it.next();
			value = hm.get(key);
			if(value instanceof Hashtable)
				obj.put(key,constructJSON((Hashtable)value));
			else if(value instanceof Map)
				obj.put(key,constructJSON((Map)value));
			else if(value instanceof List)
				obj.put(key,constructJSON((List)value));
			else
				obj.put(key,value);
		}
		return obj;
	}
	@SuppressWarnings("unchecked")
	private static JSONArray constructJSON(List al) throws Exception
	{
		JSONArray ar = new JSONArray();
		Iterator it = al.iterator();
		Object value = null;
		while(it.hasNext())
		{
			value = it.next();
			if(value instanceof Hashtable)
				ar.put(constructJSON((Hashtable)value));
			else if(value instanceof List)
				ar.put(constructJSON((List)value));
			else if(value instanceof Map)
				ar.put(constructJSON((Map)value));
			else
				ar.put(value);
		}
		return ar;
	}
	/**
	 * Only the first character decides: text starting with { or [ is parsed, and anything else,
	 * including text with leading spaces, is returned unchanged. Malformed JSON is logged and
	 * yields null.
	 */
	public static Object getObject(String jstr)
	{
		try
		{
			if(jstr == null)
				return null;
			if(jstr.startsWith("{"))
			{
				return getObject(new JSONObject(jstr));
			}
			else if(jstr.startsWith("["))
			{
				return getObject(new JSONArray(jstr));
			}
			else
				return jstr;
		}
		catch (Exception exp)
		{
			logger.info("GS --> JSONDataWraper.getObject Invalid jstr ="+jstr);
		}
		return null;
	}
	/**
	 * Text that is not a JSON object makes the cast throw ClassCastException; null text passes
	 * null to the AcsEvent constructor.
	 */
	public static AcsEvent getEvent(String jstr)	{
		return new AcsEvent( (Hashtable) getObject(jstr));
	}
	private static Hashtable getObject(JSONObject jo) throws Exception
	{
		Hashtable ht = new Hashtable();
		Iterator it = jo.keys();
		String key = null;
		Object value = null;
		while(it.hasNext())
		{
			key = (String)it.next();
			value = jo.get(key);
			if(value instanceof JSONObject)
				ht.put(key,getObject((JSONObject)value));
			else if(value instanceof JSONArray)
				ht.put(key,getObject((JSONArray)value));
			else
				ht.put(key,value);
		}
		return ht;
	}
	private static List getObject(JSONArray ja) throws Exception
	{
		List al = new ArrayList();
		Object value = null;
		for(int i=0;i<ja.length();i++)
		{
			value = ja.get(i);
			if(value instanceof JSONObject)
				al.add(getObject((JSONObject)value));
			else if(value instanceof JSONArray)
				al.add(getObject((JSONArray)value));
			else
				al.add(value);
		}
		return al;
	}
}
