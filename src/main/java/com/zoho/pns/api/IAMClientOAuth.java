/*
 * Authentication for a user id and OAuth token that also carries the zaid given at construction.
 * getSpecificInfo returns service name, scope and zaid, so set all three first, because Hashtable
 * rejects nulls.
 */
package com.zoho.pns.api;

import com.zoho.pns.api.internal.UNSAuthentication;

import java.util.Hashtable;

public class IAMClientOAuth extends UNSAuthentication
{
	private String servicename, scope, zaid;

	public IAMClientOAuth (String zaid, String zuid,String oauthtoken)
	{
		super(zuid,oauthtoken,11);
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
