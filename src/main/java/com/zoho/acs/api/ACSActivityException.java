package com.zoho.acs.api;

import java.util.Hashtable;

/*
 * This Exception can be used to raise validation failure to UI
 * while executing user action 
*/
public class ACSActivityException extends Exception
{
	/* Map to keep message/title/addprops */
	private Hashtable expData = new Hashtable();

	/* Successive constructors to initialize message and title */
	public ACSActivityException(String message) { if (message != null){ expData.put("message",message); } }
	/**
	 * Null message or title is skipped, so the key is absent rather than mapped to null; Hashtable
	 * rejects null values.
	 */
	public ACSActivityException(String message,String title) { this(message); if (title != null) { expData.put("title", title); } }
	/**
	 * I18N forms store the message's hash, not the object, so readers of "message" get a Hashtable
	 * here and a String in the other form.
	 */
	public ACSActivityException(I18NString message) { if (message != null) { expData.put("message", message.getHash()); } }
	public ACSActivityException(I18NString message,I18NString title) { this(message); if (title != null) { expData.put("title", title.getHash()); } }

	/* Set values for the hash - to be used by internal ACS */
	void set(String key, Object value) { expData.put(key, value); }
	Object get(String key) { return expData.get(key); }

	/* Introduced apis put/get custom properties */
	public void putAdditionProperty(String key, Object value) {
		// Null key or value is dropped silently; Hashtable would otherwise throw
		// NullPointerException.
		if(key == null || value == null) { /*ignore*/ }
		else expData.put("ap_" + key, value);
	}
	/**
	 * Keys share the "ap_" prefix so custom properties cannot overwrite "message" or "title".
	 */
	public Object getAdditionalProperty(String key) { return expData.get("ap_" + key); }

	/* returns the populated hash from message/title/properties using application */
	public Hashtable getHash() { return expData; }
}
