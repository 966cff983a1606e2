/* Stand-in for the monitoring library (com.zoho.instrument.common): a timed call to the local key-value store. */
package com.zoho.instrument.common;

public class TCBCall extends CommonCall {

	private String[] destination;
	private String key;

	public static TCBCall newInstance(String[] destination) {
		TCBCall call = new TCBCall();
		call.destination = destination;
		return call;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
