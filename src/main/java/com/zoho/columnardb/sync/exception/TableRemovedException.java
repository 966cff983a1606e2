/*
 * Checked exception carrying a message plus a cause string wrapped in a plain Throwable.
 */
package com.zoho.columnardb.sync.exception;

public class TableRemovedException extends Exception {

  public TableRemovedException(String message, String cause) {
    super(message, new Throwable(cause));
  }
}
