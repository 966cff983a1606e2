package com.zoho.acs.api;

import com.zoho.acs.api.internal.UNSAuthentication;

import java.util.Hashtable;

/**
 * This is a unique {@link UNSAuthentication authentication} class of authentication for applications through IAM Client-Portal auth-token.
 */
public class IAMClientPortalAuthToken extends UNSAuthentication
{
	private String servicename;
	private String scope;
	private String zaid;
	
	/**
	 * For constructing IAM Client Portal authentication using auth-token, ZAID and zuid are passed along with the authtoken.
	 * @param zaid
	 * @param zuid
	 * @param authtoken
	 */
	public IAMClientPortalAuthToken(String zaid, String zuid, String authtoken)
	{
		// Passes auth type 8 to the base class.
		super(zuid, authtoken, 8);
		this.zaid = zaid;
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
		// servicename, scope and zaid must all be non-null, or Hashtable.put throws
		// NullPointerException.
		Hashtable info= new Hashtable();
		info.put("iamservicename", servicename);
		info.put("scope", scope);
		info.put("zaid", zaid);
		return info;
	}
}
