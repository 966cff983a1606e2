/* Stand-in for the monitoring library (com.zoho.instrument): one instrumented request of a thread. */
package com.zoho.instrument;

public class Request {

	public enum requestType { HTTP_REQUEST, MQCONSUMER_REQUEST }

	private String url;
	private int type;
	private final long start = System.currentTimeMillis();
	private long duration = -1;

	public void setURL(String url) {
		this.url = url;
	}

	public void setRequestType(int type) {
		this.type = type;
	}

	public void complete() {
		if (duration < 0) {
			duration = System.currentTimeMillis() - start;
		}
	}
}
