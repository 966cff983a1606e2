/* Stand-in for the message server's client library (com.adventnet.wms.common): the answer to a WCP request. */
package com.adventnet.wms.common.components.net.servlet;

public class WCPResponse {

	private final String responseCode;
	private final String responseData;

	public WCPResponse(String responseCode, String responseData) {
		this.responseCode = responseCode;
		this.responseData = responseData;
	}

	public String getResponseCode() { return responseCode; }
	public String getResponseData() { return responseData; }
	public String getResAsData() { return responseCode + " " + responseData; }
}
