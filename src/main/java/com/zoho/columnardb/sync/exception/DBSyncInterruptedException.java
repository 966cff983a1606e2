/*
 * Checked exception and parent of QTSyncInterruptedException; the cause text is wrapped in a
 * Throwable.
 */
package com.zoho.columnardb.sync.exception;

public class DBSyncInterruptedException extends Exception {
    public DBSyncInterruptedException(String message, String cause) {
        super(message, new Throwable(cause));
    }
}
