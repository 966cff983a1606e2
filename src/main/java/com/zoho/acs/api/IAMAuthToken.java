package com.zoho.acs.api;

import com.zoho.acs.api.internal.UNSAuthentication;

import java.util.Hashtable;

/**
 * This is a unique {@link UNSAuthentication authentication} class of authentication for applications through IAM auth-token.
 */
public class IAMAuthToken extends UNSAuthentication
{
	private String servicename;
	private String scope;
	
	/**
	 * For constructing IAM authentication using auth-token, zuid is passed along with the authtoken.
	 * @param zuid
	 * @param authtoken
	 */
	public IAMAuthToken(String zuid, String authtoken)
	{
		// Passes auth type 1 to the base class; each subclass passes its own type number.
		super(zuid, authtoken, 1);
	}
	
	/**
	 * Set the service name which being used.
	 * @param service
	 */
	public void setServiceName(String service)
	{
		this.servicename = service;
	}

	/**
	 * Sets the scope using which the service name is used.
	 * @param scope
	 */
	public void setScope(String scope)
	{
		this.scope = scope;
	}
	
	/**
	 * Used internally by ACS
	 */
	public Hashtable getSpecificInfo()
	{
		// Missing service name or scope makes Hashtable.put throw NullPointerException, so both
		// must be set first.
		Hashtable info= new Hashtable();
		info.put("iamservicename", servicename);
		info.put("scope", scope);
		return info;
	}
}
