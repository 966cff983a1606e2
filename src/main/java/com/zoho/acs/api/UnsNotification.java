package com.zoho.acs.api;

import java.util.Hashtable;

/** 
 * This class represents the content details of the web notification.<br><br>
 * 
 */
public class UnsNotification
{	
	/**
	 * Every field is held in this one table under fixed string keys, and getHash exposes that same
	 * table.
	 */
	private Hashtable data = new Hashtable();
	
	/**
	 * Creates an instance of UnsNotification with the given parameters.
	 * <br><br>
	 * 
	 * Note : the notification created here is of type 'Feed'.<br>
	 * 
	 * @param actionOwner - the id of the person who caused the notification to be send<br>
	 * 
	 * @param info - content of the notification (cannot be null)<br>
	 * 
	 * @see FDK#postNotification(UnsNotification)
	 * 
	 */
	public UnsNotification(String actionOwner, I18NString info)
	{
		data.put("type", "Feed"); // No i18N
		// info must not be null; only its hash form is stored.
		data.put("info", info.getHash()); // No i18N
		
		// A null owner leaves "aowner" out, so getActionOwner then returns null.
		if(actionOwner != null)
		{
			data.put("aowner", actionOwner); // No i18N
		}
	}
	
	/**
	 * Creates an instance of UnsNotification with the given parameters.
	 * <br><br>
	 * 
	 * @param type - Type of the notification<br>
	 * 
	 * @see FDK#postNotification(UnsNotification)
	 * 
	 */
	public UnsNotification(String type)
	{
		data.put("type", type); // No i18N
	}
	
	/**
	 * Sets the time for the notification
	 * <br><br>
	 * 
	 * @param time - specifies the time at which the notification should be received in milliseconds<br>
	 *  
	 * @see UnsNotification#UnsNotification(String, I18NString)
	 * @see UnsNotification#setActionOwner(String)
	 * @see UnsNotification#setInfo(I18NString)
	 * @see UnsNotification#getTime()
	 * 
	 */
	public void setTime(long time) 
	{
		// Stored as a decimal string; getTime parses it back.
		data.put("time", ""+time);
	}
	
	/**
	 * Returns the time at which the notification should be received in milliseconds
	 * <br><br>
	 * 
	 * @return the time at which the notification should be received in milliseconds, or 0 if not set
	 * 
	 * @see UnsNotification#setTime(long)
	 * 
	 */
	public long getTime() 
	{
		long time = 0;
		try
		{
			// Parsing fails when no time was set, and the catch then leaves the result at 0.
			time = Long.parseLong((String)data.get("time"));
		}
		catch(Exception e)
		{
			// No op
		}
		
		return time;
	}
		
	/**
	 * sets the content of the notification<br>
	 * <br>
	 * I18NString is used to render the messages based on the user's language.<br>
	 * <br>
	 * @param info - content of the notification
	 * 
	 * @see UnsNotification#UnsNotification(String, I18NString)
	 * @see UnsNotification#setActionOwner(String)
	 * @see UnsNotification#setTime(long)
	 * 
	 */
	public void setInfo(I18NString info)
	{
		data.put("info", info.getHash());
	}

	/**
	 * Sets the user id of the person who caused this notification to be send.<br><br>
	 * 
	 * @param user - the id of the person who caused the notification to be send<br>
	 * 
	 * @see UnsNotification#UnsNotification(String, I18NString)
	 * @see FDK#postNotification(UnsNotification)
	 * @see UnsNotification#setInfo(I18NString)
	 * @see UnsNotification#setTime(long)
	 * 
	 */
	public void setActionOwner(String user) 
	{
		// Unlike the constructor, this puts the value without a null check, and Hashtable rejects
		// a null value with an exception.
		data.put("aowner", user);
	}

	/**
	 * Gets the user id of the person who caused this notification to be send.
	 * <br><br>
	 * 
	 * @return the user id of the person who caused the notification to be send.
	 * 
	 * @see UnsNotification#setActionOwner(String)
	 * 
	 */
	public String getActionOwner() 
	{
		return (String)data.get("aowner");
	}
	
	/**
	 * Adds a custom/additional property to the notification
	 * <br><br>
	 * 
	 * @param key - Key for the additional property<br>
	 * @param value - value of the additional property<br>
	 * 
	 */
	public void putAdditionalProperty(String key, String value)
	{
		// The "ap_" prefix keeps custom keys apart from built-in ones; a key of "type" is stored
		// as "ap_type" and cannot overwrite the notification type.
		data.put("ap_"+key, value);
	}
	
	/**
	 * Gets the additional property of the notification <br>
	 * <br>
	 * @param key - Key for the additional property<br>
	 * 
	 * @return value of the additional property
	 * 
	 */
	public Object getAdditionalProperty(String key)
	{
		return data.get("ap_"+key);
	}
	
	/**
	 * Returns the live table rather than a copy, so changes made by the caller alter this
	 * notification.
	 */
	public Hashtable getHash()
	{
		return data;
	}		
}
