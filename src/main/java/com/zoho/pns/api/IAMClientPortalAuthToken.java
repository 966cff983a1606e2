/*
 * Authentication for a user id and auth token plus the zaid given at construction, under its own
 * fixed base code. getSpecificInfo returns service name, scope and zaid, so none may be null,
 * because Hashtable rejects null values.
 */
package com.zoho.pns.api;

import com.zoho.pns.api.internal.UNSAuthentication;

import java.util.Hashtable;

public class IAMClientPortalAuthToken extends UNSAuthentication
{
	private String servicename, scope, zaid;

	public IAMClientPortalAuthToken (String zaid, String zuid,String authtoken)
	{
		super(zuid,authtoken,8);
		this.zaid=zaid;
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
        info.put("zaid",this.zaid);
		return info;
	}
}
