/*
 * Checked exception; the cause string is stored as a plain Throwable's message.
 */
package com.zoho.columnardb.sync.exception;

public class UnsupportedViewCreationException extends Exception {
    public UnsupportedViewCreationException(String message, String cause) {
        super(message, new Throwable(cause));
    }
}
