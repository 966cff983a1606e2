/* Stand-in for the message server's client library (com.adventnet.wms.common): its checked error. */
package com.adventnet.wms.common.exception;

public class WMSException extends Exception {

	public WMSException(String message) {
		super(message);
	}
}
