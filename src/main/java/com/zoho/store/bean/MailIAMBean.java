/*
 * Contract for fetching a service web URL, current ticket and security signature as JSON.
 */
package com.zoho.store.bean;

import org.json.JSONObject;

public interface MailIAMBean {
	
	public JSONObject getWebUrl(String serviceName) throws Exception;
	
	public JSONObject getCurrentTicket() throws Exception;
	
	public JSONObject getSecuritySign() throws Exception;

}
