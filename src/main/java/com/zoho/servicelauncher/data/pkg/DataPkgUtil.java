/*
 * Does the file work behind the packaging steps. It rewrites install.txt with placeholder values,
 * copies license files into the logs directory and back, and deletes logs, temporary database
 * files and generated folders. It repacks two web app folders into .war archives and polls for a
 * lock file that marks initialization as finished. All paths come from DataPackageConstants, and
 * failures are wrapped in DataPkgException, except in deleteOtherFiles, where most directory and
 * archive errors are only logged.
 */
package com.zoho.servicelauncher.data.pkg;

import static com.zoho.servicelauncher.data.pkg.DataPackageConstants.ADVENTNET_LIC_FILE;
import static com.zoho.servicelauncher.data.pkg.DataPackageConstants.DB_HOME;
import static com.zoho.servicelauncher.data.pkg.DataPackageConstants.INSTALL_TXT_LOCATION;
import static com.zoho.servicelauncher.data.pkg.DataPackageConstants.LIC_DIR_MAP;
import static com.zoho.servicelauncher.data.pkg.DataPackageConstants.LIC_FILES;
import static com.zoho.servicelauncher.data.pkg.DataPackageConstants.LOGS_DIR;
import static com.zoho.servicelauncher.data.pkg.DataPackageConstants.METRACK_LOCATION;
import static com.zoho.servicelauncher.data.pkg.DataPackageConstants.SL_HOME;
import static com.zoho.servicelauncher.data.pkg.DataPackageConstants.close;

import com.adventnet.zoho.db.onpremise.tools.sif.ZipFolder;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import com.zoho.servicelauncher.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.commons.io.FileUtils;

public class DataPkgUtil {

	private static final Logger LOGGER = Logger.getLogger(DataPkgUtil.class.getName());
	
	/**
	 * Loads install.txt, creating an empty file first if it is absent, overwrites a fixed set of
	 * keys and writes the file back, so keys not set here survive. A prodName of "ME" selects one
	 * set of product and contact values, and any other value selects the second set. A null
	 * prodName throws NullPointerException, which is wrapped.
	 */
	public static void createDummyInstallTxt(String prodName) throws DataPkgException {
  OutputStream output = null;
	FileInputStream input = null;
		try {
		Properties INSTALL_TXT_PROPS = new Properties();
		File f=new File(INSTALL_TXT_LOCATION);
		if(!f.exists()) {
			f.createNewFile();
		}
		input = new FileInputStream(INSTALL_TXT_LOCATION);
		INSTALL_TXT_PROPS.load(input);
		INSTALL_TXT_PROPS.setProperty("reports.https.port","8443");
		INSTALL_TXT_PROPS.setProperty("product.name", prodName.equals("ME") ? "CalvoDex Analytics Plus" : "Zoho Analytics");		
		INSTALL_TXT_PROPS.setProperty("static.user.name", "admin");
		INSTALL_TXT_PROPS.setProperty("static.org.name", "ZROP");
		INSTALL_TXT_PROPS.setProperty("support.emailid", prodName.equals("ME") ? "support-a@mail.example" : "support-b@mail.example");
		INSTALL_TXT_PROPS.setProperty("sales.emailid", prodName.equals("ME") ? "sales-a@mail.example" : "sales-b@mail.example");
		INSTALL_TXT_PROPS.setProperty("contact.number", prodName.equals("ME") ? "+1 555 010 0001" : "+1 555 010 0002");
		INSTALL_TXT_PROPS.setProperty("user.emailid","temp@temp.com");
		INSTALL_TXT_PROPS.setProperty("product.edition","PROFESSIONAL");
		// Opening the output truncates the file. Properties.store then writes a timestamp comment
		// line followed by every property, in no fixed key order.
		output = new FileOutputStream(INSTALL_TXT_LOCATION);
		INSTALL_TXT_PROPS.store(output,null);
	}
 	catch(Exception e) {
		throw new DataPkgException("Exception occured while creating dummy install.txt ",e);
	} finally {
		// Both streams are released in finally, so they close even when load or store fails.
		close(output);
		close(input);
	}
 }
        
 /**
  * Copies each LIC_FILES name from every key directory to its value directory, for example
  * <server.dir>/lib/product.dat to <server.dir>/logs/product.dat. The first failing copy aborts
  * the remaining copies and is wrapped.
  */
 public static void bkupLicfiles() throws DataPkgException {
  try {
		for (Map.Entry<String, String> entry : LIC_DIR_MAP.entrySet()) {
			String fromDir = entry.getKey();
			String toDir = entry.getValue();
			for(String licFile : LIC_FILES){
				Util.copyFile(fromDir+licFile, toDir+licFile);
			}
		}
	} catch (Exception e) {
		throw new DataPkgException("Exception occured while copying license files ",e);
	}
 }

 /**
  * Reverse of bkupLicfiles: it reads the copies bkupLicfiles wrote to the value directory, puts
  * them back into the key directory, and then removes the license XML from lib.
  */
 public static void resetLicFiles() throws DataPkgException {
  try {
		for (Map.Entry<String, String> entry : LIC_DIR_MAP.entrySet()) {
			String fromDir = entry.getValue();
			String toDir = entry.getKey();
			for(String licFile : LIC_FILES){
				Util.copyFile(fromDir+licFile, toDir+licFile);
			}
		}
		//Delete the adventnet license file.
		Util.deleteFile(SL_HOME + "lib" + File.separator + ADVENTNET_LIC_FILE);
	} catch (Exception e) {
		throw new DataPkgException("Exception occured while copying license files ",e);
	}
 }

 /**
  * Deletes every file in the logs directory tree except those named dummy.txt, keeping the
  * subdirectories. It then removes the "Not defined" subfolder completely, including any dummy.txt
  * inside it.
  */
 public static void deleteLogFiles() throws DataPkgException {
  deleteFiles(new File(LOGS_DIR),"dummy.txt");
  deleteFolder(SL_HOME + "logs" + File.separator + "Not defined");
 }

 /**
  * Cleans the server tree before packaging. Failures in the install.txt and database deletes
  * throw. Any later failure jumps to the catch, skips the remaining deletions and the archiving,
  * and is only logged, so the method still returns normally.
  */
 public static void deleteOtherFiles() throws DataPkgException {
  // This is an exact match on the os.name value, so only that reported name skips the install.txt
  // delete.
  String osName = System.getProperty("os.name");
  if (!osName.equals("Mac OS X")) {
  // This deletes a single plain file. If install.txt does not exist, delete returns false and
  // DataPkgException is thrown.
  deleteFiles(new File(INSTALL_TXT_LOCATION));
  }
  deleteDBFiles();
  try {
   // FileUtils.deleteDirectory does nothing for a directory that does not exist, so each of these
   // folders is optional.
   FileUtils.deleteDirectory(new File(METRACK_LOCATION));
   FileUtils.deleteDirectory(new File(SL_HOME + File.separator + "webapps" + File.separator + "ROOT"));
   FileUtils.deleteDirectory(new File(SL_HOME + File.separator + "is_12" + File.separator + "projects" + File.separator + "CalvoDexReports" + File.separator + "images"));
   FileUtils.deleteDirectory(new File(SL_HOME + File.separator + "is_12" + File.separator + "projects" + File.separator + "CalvoDexReports" + File.separator + "Script_Files"));
   FileUtils.deleteDirectory(new File(SL_HOME + File.separator + "is_12" + File.separator + "projects" + File.separator + "CalvoDexReports" + File.separator + "Setup_Files"));
   FileUtils.deleteDirectory(new File(SL_HOME + File.separator + "is_12" + File.separator + "projects" + File.separator + "ZohoReports" + File.separator + "images"));
   FileUtils.deleteDirectory(new File(SL_HOME + File.separator + "is_12" + File.separator + "projects" + File.separator + "ZohoReports" + File.separator + "Script_Files"));
   FileUtils.deleteDirectory(new File(SL_HOME + File.separator + "is_12" + File.separator + "projects" + File.separator + "ZohoReports" + File.separator + "Setup_Files"));
   FileUtils.deleteDirectory(new File(SL_HOME + File.separator + "importeddata"));
   String folder1 = SL_HOME + File.separator + "webapps" + File.separator + "iam";
   String folder2 = SL_HOME + File.separator + "webapps" + File.separator + "mc";
   // Each web app folder is zipped into a sibling .war file with the same base name, for example
   // webapps/iam becomes webapps/iam.war. The source folders are deleted only after both archives
   // are written and closed.
   ZipFolder z1 = new ZipFolder(folder1, folder1 + ".war");
   z1.zip();
   z1.closeAll();
   ZipFolder z2 = new ZipFolder(folder2, folder2 + ".war");
   z2.zip();
   z2.closeAll();
   FileUtils.deleteDirectory(new File(SL_HOME + File.separator + "webapps" + File.separator + "iam"));
   FileUtils.deleteDirectory(new File(SL_HOME + File.separator + "webapps" + File.separator + "mc"));
   LOGGER.log(Level.INFO, "Successfully deleted all the unwanted files");
  } catch (Exception e) {
   LOGGER.log(Level.WARNING, "Problem while compressing war files. Reason : " + e.getMessage());
   e.printStackTrace();
  }
 }

 /**
  * Removes the tmp folder under the pgsql directory. It does nothing if that folder is absent.
  */
 public static void deleteDBFiles() throws DataPkgException {
  deleteFolder(DB_HOME + "tmp");
 }
        
 /**
  * A missing folder is a no-op. Otherwise everything below it is deleted, nested directories
  * included, and then the folder itself. The result of that last delete is not checked.
  */
 private static void deleteFolder(String fileLocation) throws DataPkgException {
  File f = new File(fileLocation);
  if(f.exists()) {
   LOGGER.log(Level.INFO, "Deleting the complete folder" + fileLocation);
   deleteFiles(f, true);
   f.delete();
  }
 }
	
 /**
  * Deletes files only. Directories are walked but kept, and any file whose name equals an exclude
  * entry is kept.
  */
 private static void deleteFiles(File f, String... excludeFiles) throws DataPkgException {
	 deleteFiles(f, false, excludeFiles);
 }
	
	/**
	 * Recursive delete. A plain file is kept if its name equals an exclude entry; otherwise it is
	 * deleted, and a failed delete throws. A directory has its children handled first and is
	 * deleted itself only when deleteFolder is true. Example: logs/ holding a.log and dummy.txt,
	 * with deleteFolder false, ends with only dummy.txt inside a kept logs/.
	 */
	private static void deleteFiles( File f, boolean deleteFolder, String... excludeFiles) throws DataPkgException {
		try {
			if(!f.isDirectory()) {
				for(String excludeFile : excludeFiles) {
					if(f.getName().equals(excludeFile)) {
						return;
					}
				}
			} else {
			 LOGGER.log(Level.INFO, "Deleting the files under the folder"+f.getAbsolutePath()+" and excluding the file"+Arrays.asList(excludeFiles));
			 // listFiles returns null for a directory it cannot read, and that surfaces as a
			 // wrapped exception.
			 for(File c : f.listFiles()) {
				 deleteFiles(c,deleteFolder,excludeFiles);
			 }
			 // Directories themselves are only removed when deleteFolder is set
			 if(!deleteFolder) {
			  return;
			 }
			}
			if (!f.delete()) {
				throw new DataPkgException(new FileNotFoundException("Failed to delete file: " + f));
			}
		} catch (Exception e) {
			// Each recursion level wraps the exception from the level below again, so the cause
			// chain grows with the directory depth.
			throw new DataPkgException("Exception occured while deleting file ",e);
		}
	}
	
	private static void initSSLFactory() throws DataPkgException{
	  TrustManager[] trustAllCerts = new TrustManager[] {
        new X509TrustManager() {
          public X509Certificate[] getAcceptedIssuers() {
            return null;
          }

          public void checkClientTrusted(X509Certificate[] certs, String authType) {
          }

          public void checkServerTrusted(X509Certificate[] certs, String authType) {
          }
        }
    };

    // Install the all-trusting trust manager
    try {
      SSLContext sc = SSLContext.getInstance("SSL");
      sc.init(null, trustAllCerts, new SecureRandom());
      HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

      HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
			  @Override
				public boolean verify(String urlHostName, SSLSession session) {
					return true;
				}
			});
    } catch (Exception e) {
      throw new DataPkgException(e);
    }
	}
	
	/**
	 * Builds the login URL from the local host name and the fixed port 8443, the same value
	 * createDummyInstallTxt writes as reports.https.port.
	 */
	public static String getReportsLoginUrl() throws DataPkgException {
    try {
      return "https://" + InetAddress.getLocalHost().getHostName() + ":8443/login/login.jsp";
    } catch (UnknownHostException e) {
      throw new DataPkgException(e);
    }
  }
	
	/**
	 * Polls every 3 seconds for initialized.lock in user.dir/../bin. When the file appears, it
	 * deletes that file and prepackage.lock, waits 10 seconds and ends the JVM with status 0. If
	 * the deadline passes first, the method simply returns.
	 */
	public static void waitForReportsInitialization() throws DataPkgException {
	  try {
      initSSLFactory();
      long t = System.currentTimeMillis();
      // The deadline is 30 * 60 * 1000 = 1,800,000 ms after the start, which is 30 minutes.
      long end = t + 30 * 60 * 1000;
      while (System.currentTimeMillis() < end) {
        try {
          File initLockfile = new File(System.getProperty("user.dir") + File.separator + ".." + File.separator + "bin" + File.separator + "initialized.lock");
          File prePkgInit = new File(System.getProperty("user.dir") + File.separator + ".." + File.separator + "bin" + File.separator + "prepackage.lock");
          if (initLockfile.exists()) {
            LOGGER.log(Level.INFO, "Done and dusted with prepackaging at time" + System.currentTimeMillis());
            initLockfile.delete();
            prePkgInit.delete();
            Thread.sleep(10000);
            System.exit(0);
          }
        } catch (Exception e) {
          LOGGER.log(Level.INFO, "Error in DataPkgUtil.waitForReportsInitialization----------" + e.getMessage());
        } finally {
          // System.exit above does not return, so this block does its cleanup only when no exit
          // happened. An example is an interrupt during the 10-second sleep after the lock was
          // found. Both lock files are then removed and polling continues.
          File initLockfile = new File(System.getProperty("user.dir") + File.separator + ".." + File.separator + "bin" + File.separator + "initialized.lock");
          File prePkgInit = new File(System.getProperty("user.dir") + File.separator + ".." + File.separator + "bin" + File.separator + "prepackage.lock");
          if (initLockfile.exists()) {
            LOGGER.log(Level.INFO, "Deleting prepackage lock files from finally block. There's a probability that prepackage failed!!");
            initLockfile.delete();
            prePkgInit.delete();
          }
        }
        Thread.sleep(3000);
      }
    } catch (DataPkgException e) {
      LOGGER.log(Level.INFO, "Tried for 10 minutes No use Pls see the Logs");
    } catch (Exception e) {
      // Other exceptions, such as an interrupt during the 3-second sleep, are wrapped and
      // rethrown.
      throw new DataPkgException(e);
    }
	}
}
