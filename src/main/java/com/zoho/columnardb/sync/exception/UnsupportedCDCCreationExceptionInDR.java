/*
 * Checked exception with a fixed serialVersionUID of 1, wrapping its cause string in a plain
 * Throwable.
 */
package com.zoho.columnardb.sync.exception;

public class UnsupportedCDCCreationExceptionInDR extends Exception {

	private static final long serialVersionUID = 1L;

	public UnsupportedCDCCreationExceptionInDR(String message, String cause) {
		super(message, new Throwable(cause));
	}

}
