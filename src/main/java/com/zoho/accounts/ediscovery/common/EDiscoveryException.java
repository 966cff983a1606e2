package com.zoho.accounts.ediscovery.common;

/**
 * Failure of an eDiscovery request: a malformed request, missing data or an error answer of the other side.
 */
public class EDiscoveryException extends Exception {

	/**
	 * Keep this value as long as the serialized form of the exception does not change.
	 */
	private static final long serialVersionUID = 1L;

	public EDiscoveryException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause, so its stack trace stays with the message.
	 */
	public EDiscoveryException(String message, Throwable cause) {
		super(message, cause);
	}
}
