/*
 * Checked exception whose cause is either a given Throwable or text wrapped in a new Throwable.
 */
package com.zoho.columnardb.sync.exception;

public class TableStructureModifiedException extends Exception {

  public TableStructureModifiedException(String message, String cause) {
    super(message, new Throwable(cause));
  }

  public TableStructureModifiedException(String message, Throwable cause) {
    super(message, cause);
  }
}
