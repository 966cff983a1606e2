/*
 * Checked exception that takes its cause either as text wrapped in a plain Throwable, or as an
 * existing Throwable kept unchanged.
 */
package com.zoho.columnardb.sync.exception;

public class QueryConversionException extends Exception {
    public QueryConversionException(String message, String cause) {
        super(message, new Throwable(cause));
    }

    public QueryConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
