/*
 * Authentication for a user id and ticket. getSpecificInfo returns only the service name, which
 * must be set first, because Hashtable rejects null values.
 */
package com.zoho.pns.api;

import com.zoho.pns.api.internal.UNSAuthentication;

import java.util.Hashtable;

public class IAMTicket extends UNSAuthentication
{
	private String servicename;

	public IAMTicket (String zuid,String ticket)
	{
		super(zuid,ticket,0);
	}
	public void setServiceName(String service)
	{
		this.servicename=service;
	}

	@Override
	public Hashtable getSpecificInfo()
	{
		Hashtable info=new Hashtable();
		info.put("iamservicename",this.servicename);
		return info;
	}
}
