/* Stand-in for the message server's client library (com.adventnet.wms.common): a named WCP request with parameters. */
package com.adventnet.wms.common.components.net.servlet;

import java.util.Hashtable;

public class WCPRequest {

	private final String name;
	private final Hashtable<String, String> params = new Hashtable<>();

	public WCPRequest(String name) {
		this.name = name;
	}

	public String getName() { return name; }
	public void addParam(String key, String value) { params.put(key, value); }
	public String getParam(String key) { return params.get(key); }
	public Hashtable<String, String> getReqAsData() { return params; }
}
