/*
 * Holds an error code and message, with the code defaulting to 500 when only a message is given.
 * It converts to and from a Hashtable whose "code" and "msg" entries are both strings.
 */
package com.zoho.acs.common;

import java.util.Hashtable;

public class AcsEventError
{
	private int code		= -1;
	private String msg		= "";
	
	public AcsEventError(String msg)
	{
		this.code 	= 500;
		this.msg 	= msg;
	}
	
	public AcsEventError(int code,String msg)
	{
		this.code = code;
		this.msg = msg;
	}

	public AcsEventError(Hashtable ht)
	{
		code = Integer.parseInt((String)ht.get("code"));
		msg	= (String) ht.get("msg");
	}

	public int getErrorCode()
	{
		return code;
	}
	
	public String getErrorMessage()
	{
		return msg;
	}
	
	public Hashtable wrap()
	{
		Hashtable ht = new Hashtable();
		ht.put("code","" + code);
		ht.put("msg",msg);
		return ht;
	}
	
	public String toString()
	{
		return "AcsEventError : [" + code + "] - " + msg;
	}
}
