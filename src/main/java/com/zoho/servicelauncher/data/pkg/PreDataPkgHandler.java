package com.zoho.servicelauncher.data.pkg;

import java.io.File;
import java.io.IOException;

/**
 * Prepares a server for data packaging: an install.txt for the product, a copy of the license
 * files (PostDataPkgHandler puts them back), and bin/prepackage.lock, which marks the next start
 * as a pre-packaging start until DataPkgWaiter sees it done.
 */
public class PreDataPkgHandler implements DataPkgHandler {

	@Override
	public void handle(String prodName) throws DataPkgException {
		DataPkgUtil.createDummyInstallTxt(prodName);
		DataPkgUtil.bkupLicfiles();
		// Resolved from the working directory: user.dir /opt/app/server gives
		// /opt/app/server/../bin/prepackage.lock, which is /opt/app/bin/prepackage.lock.
		File prePkgLock = new File(System.getProperty("user.dir") + File.separator + ".." + File.separator + "bin" + File.separator + "prepackage.lock");
		try {
			// A lock that exists already is not an error; a missing bin folder fails here and
			// surfaces as DataPkgException.
			prePkgLock.createNewFile();
		} catch (IOException e) {
			throw new DataPkgException(e);
		}
	}
}
