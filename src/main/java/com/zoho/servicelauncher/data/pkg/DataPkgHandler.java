/*
 * Contract for one packaging step, run with the product name taken from the command line.
 */
package com.zoho.servicelauncher.data.pkg;

public interface DataPkgHandler {
  
  void handle(String prodName) throws DataPkgException;
}
