/*
 * Checked exception accepting its cause as text wrapped in a Throwable, or as a real Throwable.
 */
package com.zoho.columnardb.sync.exception;

public class QueryParseException extends Exception {
    public QueryParseException(String message, String cause) {
        super(message, new Throwable(cause));
    }

    public QueryParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
