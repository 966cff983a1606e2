/*
 * Checked exception holding a message, with the cause text wrapped in a plain Throwable.
 */
package com.zoho.columnardb.sync.exception;

public class ColumnDataTypeMismatchException extends Exception {
    public ColumnDataTypeMismatchException(String message, String cause) {
        super(message, new Throwable(cause));
    }
}
