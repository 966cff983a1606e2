/*
 * The PKG step ignores the product name and only waits for the initialization lock file.
 */
package com.zoho.servicelauncher.data.pkg;

public class DataPkgWaiter implements DataPkgHandler {
	
	@Override
	public void handle(String prodName) throws DataPkgException {
		DataPkgUtil.waitForReportsInitialization();
	}
}
