/*
 * The POST_PKG step waits a fixed 30 seconds, copies the logs directory into prepackagelogs,
 * restores the license files, and then clears the logs and other generated files.
 */
package com.zoho.servicelauncher.data.pkg;

import com.zoho.servicelauncher.util.FolderCopy;

import java.io.File;
import java.util.Arrays;

public class PostDataPkgHandler implements DataPkgHandler {

	@Override
	public void handle(String prodName) throws DataPkgException {
		try {
			Thread.sleep(30000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		try {
			FolderCopy.copyDir(DataPackageConstants.LOGS_DIR,DataPackageConstants.SL_HOME + "prepackagelogs" + File.separator,true,Arrays.asList(new String[]{".xml",".lck",".dat"}));
		} catch (Exception e) {
			throw new DataPkgException(e);
		}	
		// The order matters. The logs are saved before deleteLogFiles empties them, and the
		// license backups that sit in the logs directory are copied back before that directory is
		// cleared.
		DataPkgUtil.resetLicFiles();
		DataPkgUtil.deleteLogFiles();
		DataPkgUtil.deleteOtherFiles();
	}
}
