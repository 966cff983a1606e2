package com.zoho.acs.api;

import com.zoho.acs.api.internal.UNSAuthentication;

import java.util.Hashtable;

/**
 * This is an unique {@link UNSAuthentication authentication} class of authentication for applications through IAMOAuth. 
 */
public class IAMOAuth extends UNSAuthentication
{
	private String servicename;
	private String scope;
	
	/**
	 * For constructing IAMOAuth authentication, zuid is passed along with the OAuthtoken.
	 * @param zuid
	 * @param oauthtoken
	 */
	public IAMOAuth(String zuid, String oauthtoken)
	{
		// Passes auth type 9 to the base class.
		super(zuid, oauthtoken, 9);
	}
	
	/**
	 * Set the service name which has authorized to the applications.
	 * @param service
	 */
	public void setServiceName(String service )
	{
		this.servicename = service;
	}
	
	/**
	 * Sets the scope which is used to make connections.
	 * @param scope
	 */
	public void setScope(String scope )
	{
		this.scope = scope;
	}
	
	/**
	 * Used internally by ACS.
	 */
	public Hashtable getSpecificInfo()
	{
		// Both setters must have been called, or Hashtable.put throws NullPointerException.
		Hashtable info= new Hashtable();
		info.put("iamservicename", servicename);
		info.put("scope", scope);
		return info;
	}
}
