/* Stand-in for the message server's client library (com.adventnet.wms.common): status code and body of an answer. */
package com.adventnet.wms.common;

public class WmsResponse {

	private final int statusCode;
	private final Object data;

	public WmsResponse(int statusCode, Object data) {
		this.statusCode = statusCode;
		this.data = data;
	}

	public int getStatusCode() { return statusCode; }
	public Object getData() { return data; }

	@Override
	public String toString() {
		return statusCode + " " + data;
	}
}
