/*
 * Checked exception whose cause is a plain Throwable built from the given cause string.
 */
package com.zoho.columnardb.sync.exception;

public class QueryKilledException extends Exception {

  public QueryKilledException(String message, String cause) {
    super(message, new Throwable(cause));
  }
}
