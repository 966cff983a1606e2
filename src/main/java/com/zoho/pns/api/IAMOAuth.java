/*
 * Authentication for a user id and OAuth token under its own fixed code. getSpecificInfo returns
 * service name and scope, so call both setters first, because Hashtable rejects null values.
 */
package com.zoho.pns.api;

import com.zoho.pns.api.internal.UNSAuthentication;

import java.util.Hashtable;

public class IAMOAuth extends UNSAuthentication
{
	private String servicename, scope;

	public IAMOAuth (String zuid,String oauthtoken)
	{
		super(zuid,oauthtoken,9);
	}
	public void setServiceName(String service)
	{
		this.servicename=service;
	}
	public void setScope(String scope)
	{
		this.scope=scope;
	}
	@Override
	public Hashtable getSpecificInfo()
	{
		Hashtable info=new Hashtable();
		info.put("iamservicename",this.servicename);
		info.put("scope",this.scope);
		return info;
	}
}
