/*
 * Checked exception for a consumer that is not ready, with a message and optional cause.
 */
package com.zoho.mqueue.exception;

public class ConsumerNotReadyException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConsumerNotReadyException(String message) {
		super(message);
	}

	public ConsumerNotReadyException(String message, Throwable e) {
		super(message, e);
	}
}
