/*
 * Carries an event as two Hashtables: a header of routing and control entries and a data section
 * of payload values. wrap() combines them into one Hashtable under the keys "header" and "data",
 * and the Hashtable constructor reads that shape back. duplicate() builds a second event by
 * turning wrap() into a string and parsing it again. Header values are Strings except "bounce",
 * which holds a Hashtable.
 */
package com.zoho.acs.common;

import java.io.Serializable;
import java.util.Hashtable;

public class AcsEvent	implements Serializable	
{
	private	Hashtable header	= new Hashtable();
	private	Hashtable data	= new Hashtable();

	public	AcsEvent()
	{
	}

	/**
	 * Takes the given maps as they are; a missing "header" or "data" key leaves that field null,
	 * and later header or data calls then throw NullPointerException.
	 */
	public AcsEvent(Hashtable event)
	{
		header	= (Hashtable) event.get("header");
		data	= (Hashtable) event.get("data");
	}
	
	public Hashtable wrap()
	{
		Hashtable event = new Hashtable();
		
		event.put("header",header);
		event.put("data",data);
		
		return event;
	}
	
	/**
	 * Hashtable rejects null keys and values, so a null key or value throws NullPointerException.
	 */
	public	void	putHeader(String key,String value)
	{
		header.put(key,value);
	}
	
	public String getHeader(String key)
	{
		return (String)header.get(key);
	}

	public Object removeHeader(String key)
	{
		return header.remove(key);
	}

	public	void	enableTrace()
	{
		header.put("tracelogging","true");
	}

	public	boolean	isTraceEnabled()
	{
		if(getHeader("tracelogging") == null)
			return false;
		return getHeader("tracelogging").equals("true");
	}

	public	void	setBounceDetails(Hashtable details)
	{
		header.put("bounce",details);
	}

	public	Hashtable	getBounceDetails()
	{
		// Reads and removes the entry in one step, so a second call returns null and isBounced()
		// turns false afterwards.
		return	(Hashtable) header.remove("bounce");
	}

	public	void	putData(String key,Object value)
	{
		data.put(key,value);
	}

	public	boolean	isBounced()
	{
		return header.containsKey("bounce");
	}
	
	public	void	updateRetryTime()
	{
		// Stored as a decimal string of epoch milliseconds; getRetryTime and getRetryDuration
		// parse it back and return 0 when it was never set.
		header.put("retrytime","" + System.currentTimeMillis());
	}
	
	public	long	getRetryTime()
	{		
		String retrytime = (String) header.get("retrytime");
		
		if(retrytime == null)
			return 0;
		return Long.parseLong(retrytime);
	}
	
	public 	long	getRetryDuration()
	{
		String retrytime = (String) header.get("retrytime");
		
		if(retrytime == null)
			return 0;
		return System.currentTimeMillis() - Long.parseLong(retrytime);
	}
	
	public	Object	getData(String key)
	{
		return data.get(key);
	}

	public	String	getDataAsString(String key)
	{
		return (String) getData(key);
	}

	public Object removeData(String key)
	{
		return data.remove(key);
	}
	
	public	void	setOpr(String opr)
	{
		header.put("opr",opr);
	}
	
	public	void	setRKey(String rkey)
	{
		header.put("rkey",rkey);
	}

	public	void	setRCV(String rcv)
	{
		header.put("rcv",rcv);
	}

	public	String	getOpr()
	{
		return (String)header.get("opr");
	}
	
	/**
	 * Builds a comma-separated trail. When rpath is absent, the length call throws and the route
	 * becomes the whole path; with rpath "A", updateRoute("B") gives "A,B".
	 */
	public	void		updateRoute(String route)
	{		
		String rpath = (String)header.get("rpath");

		try
		{
			if(rpath.length() > 0)
				rpath = rpath + ","+route;
		}
		catch(NullPointerException npe)
		{
			rpath	= route;
		}		
		
		header.put("rpath",rpath);
	}

	public	String	getRPath()
	{
		return (String)header.get("rpath");
	}

	public String getRCV()
	{
		return (String)header.get("rcv");
	}

	public	String	getRKey()
	{
		return (String)header.get("rkey");
	}

	public	AcsEvent	duplicate()
	{		
		return new AcsEvent((Hashtable)JSONDataWraper.getObject(JSONDataWraper.getString(wrap())));
	}

	public String toString()
	{
		return "header=" + header + " data=" + data;
	}

}
