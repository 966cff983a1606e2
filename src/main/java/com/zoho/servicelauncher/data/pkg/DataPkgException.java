/*
 * Checked exception that wraps any failure in a packaging step and keeps the original cause.
 */
package com.zoho.servicelauncher.data.pkg;

public class DataPkgException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Takes the cause's message, which may be null.
   */
  public DataPkgException(Exception e) {
    this(e.getMessage(), e);
  }

  public DataPkgException(String message, Exception e) {
    super(message, e);
  }
}
