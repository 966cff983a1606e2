/*
 * Checked exception; getCause().getMessage() gives back the cause string passed to the
 * constructor.
 */
package com.zoho.columnardb.sync.exception;

public class DBRemovedException extends Exception {

  public DBRemovedException(String message, String cause) {
    super(message, new Throwable(cause));
  }
}
