/*
 * Wraps an org JSON object, copying its ids, service name and domain name into fields once at
 * construction and keeping the object itself for getAccountJson.
 */
package com.zoho.zplatform;

import org.json.JSONObject;

/**
 * Represents solutions account related information.
 * 
 *
 */
public class SolutionAccount {

	private String serviceName = null;
	private JSONObject json = null;
	private long zsoid = -1;
	private long zaid = -1;
	private String domainName = null;

	public SolutionAccount(JSONObject json) {
		init(json);
	}

	/**
	 * Initializes account related information.
	 * @param json
	 */
	private void init(JSONObject json) {
		// optLong yields 0 for a missing key, so the -1 initial values are replaced by 0 when zaid
		// or zsoid is absent.
		this.zaid = json.optLong("zaid");
		this.zsoid = json.optLong("zsoid");
		this.serviceName = json.optString("serviceName");
		this.domainName = json.optString("domainName");
		this.json = json;
	}

	public String getServiceName() {
		return serviceName;
	}

	public JSONObject getAccountJson() {
		return json;
	}

	public long getZSOID() {
		return zsoid;
	}

	public long getZAID() {
		return zaid;
	}

	public String getDomainName() {
		return this.domainName;
	}
	
}
