package com.zoho.acs.api;

import java.util.Hashtable;

/**
 * <li>The arguments for the actual message can be passed here </li>
 * <li>Types can be either {@code number} or {@code date}. Note: Pass date in milliseconds.</li>
 * Refer the usage in {@link java.text.MessageFormat} <p>
 * 
 * i18n Documentation: <br> 
 * 1. ACS will convert {@code number} to local format <br>
 * 2. ACS will convert {@code date} to local format
 *
 */
public class I18NValue
{
	private String type = "";
	private String defaultvalue = "";
	private Hashtable props = new Hashtable();
	
	/**
	 * Constructor
	 * args String is the actual string for the i18n string need to be passed here.
	 * 
	 * 
	 * @param dvalue
	 */
	public I18NValue(String dvalue)
	{
		defaultvalue = dvalue;
	}
	
	
	
	/**
	 * Stores the given table itself, so later changes by the caller show through.
	 */
	public I18NValue(String dvalue,String msgtype,Hashtable properties)
	{
		defaultvalue = dvalue;
		type = msgtype;
		props = properties;
	}
	
	public I18NValue(Hashtable values)
	{
		setHash(values);
	}
	
	/**
	 * used by ACS 
	 * 
	 * @return actual string passed here
	 */
	public String getDefaultValue()
	{
		return defaultvalue;
	}
	
	
	public Hashtable getHash()
	{
		Hashtable values = new Hashtable();
		values.put("type", type);
		values.put("defaultvalue", defaultvalue);
		values.put("props", props);
		return values;
	}
	
	/**
	 * A null input keeps the current values; missing keys set the fields to null.
	 */
	public void setHash(Hashtable values)
	{
		if(values==null)
		{
			return;
		}
		type = (String)values.get("type");
		defaultvalue = (String)values.get("defaultvalue");
		props = (Hashtable)values.get("props");
	}

}
