/*
 * Checked exception with two constructors: a cause string becomes a plain Throwable, while a
 * Throwable cause is kept as is.
 */
package com.zoho.columnardb.sync.exception;

public class SyncFlagBitUnAssignedException extends Exception {

  public SyncFlagBitUnAssignedException(String message, String cause) {
    super(message, new Throwable(cause));
  }

  public SyncFlagBitUnAssignedException(String message, Throwable cause) {
    super(message, cause);
  }
}
