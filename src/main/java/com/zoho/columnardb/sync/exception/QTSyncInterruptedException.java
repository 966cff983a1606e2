/*
 * Passes both strings to DBSyncInterruptedException, so catch blocks for that type also catch this
 * one.
 */
package com.zoho.columnardb.sync.exception;

public class QTSyncInterruptedException extends DBSyncInterruptedException {

  public QTSyncInterruptedException(String message, String cause) {
    super(message, cause);
  }
}
