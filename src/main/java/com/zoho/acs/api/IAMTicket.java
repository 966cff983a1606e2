package com.zoho.acs.api;

import com.zoho.acs.api.internal.UNSAuthentication;

import java.util.Hashtable;

/**
 * This is a unique {@link UNSAuthentication authentication} class of authentication for applications through IAM ticket.
 */
public class IAMTicket  extends UNSAuthentication
{
	private String servicename;
	
	/**
	 * For constructing IAM authentication using a ticket, zuid is passed along with the ticket.
	 * @param zuid
	 * @param ticket
	 */
	public IAMTicket(String zuid, String ticket)
	{
		// Passes auth type 0 to the base class.
		super(zuid, ticket, 0);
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
	 * Used internally by ACS
	 */
	public Hashtable getSpecificInfo()
	{
		// Throws NullPointerException unless setServiceName was called with a non-null value.
		Hashtable info= new Hashtable();
		info.put("iamservicename", servicename);
		return info;
	}
}
