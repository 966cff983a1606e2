/*
 * Checked exception storing a message and wrapping the cause string as a Throwable.
 */
package com.zoho.columnardb.sync.exception;

public class QTRefreshSkipException extends Exception {
    public QTRefreshSkipException(String message, String cause) {
        super(message, new Throwable(cause));
    }
}
