/*
 * Checked exception holding a message, with the cause string wrapped in a plain Throwable.
 */
package com.zoho.columnardb.sync.exception;

public class UnsupportedQueryTableException extends Exception {
    public UnsupportedQueryTableException(String message, String cause) {
        super(message, new Throwable(cause));
    }
}
