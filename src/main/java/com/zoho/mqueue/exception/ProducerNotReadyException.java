/*
 * Checked exception for a producer that is not ready, with a message and optional cause.
 */
package com.zoho.mqueue.exception;

public class ProducerNotReadyException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProducerNotReadyException(String message) {
		super(message);
	}

	public ProducerNotReadyException(String message, Throwable e) {
		super(message, e);
	}
}
