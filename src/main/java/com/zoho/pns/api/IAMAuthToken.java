/*
 * Authentication holding a user id and auth token under its own fixed base code. getSpecificInfo
 * returns the service name and scope, so both setters must be called first, because Hashtable
 * rejects null values.
 */
package com.zoho.pns.api;

import com.zoho.pns.api.internal.UNSAuthentication;

import java.util.Hashtable;

public class IAMAuthToken extends UNSAuthentication
{
	private String servicename;
	private String scope;

	public IAMAuthToken(String zuid,String authtoken)
	{
		super(zuid,authtoken,1);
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
