package com.zoho.resource;

import org.json.JSONObject;

/**
 * The caller behind a request one server makes to another for it: the service, IP address and user agent.
 * It travels in the REMOTE_DATA header as a JSON object (toString() gives it, the String constructor reads it).
 */
public class RemoteRequest {

	private final String serviceName;
	private final String ipAddress;
	private final String userAgent;

	public RemoteRequest(String serviceName, String ipAddress, String userAgent) {
		this.serviceName = serviceName;
		this.ipAddress = ipAddress;
		this.userAgent = userAgent;
	}

	public RemoteRequest(String remoteData) {
		// Malformed text throws org.json's JSONException, and a missing key reads as null.
		JSONObject json = new JSONObject(remoteData);
		this.serviceName = json.optString("service", null);
		this.ipAddress = json.optString("ip", null);
		this.userAgent = json.optString("user_agent", null);
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getUserAgent() {
		return userAgent;
	}

	@Override
	public String toString() {
		// org.json leaves out a key whose value is null, so a null field is omitted and reads back
		// as null.
		return new JSONObject().put("service", serviceName).put("ip", ipAddress).put("user_agent", userAgent).toString();
	}
}
