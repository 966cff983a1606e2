/*
 * Adds extra files and UI assets to the database backup and restore flow. On backup, each path
 * listed in backup_files.json, plus the keystore named in server.xml, is copied into a
 * BackupSanity staging folder. That folder is appended to the encrypted 7-Zip backup archive and
 * then deleted, and a row is written to EventNotification. On restore in multi-DB mode, only the
 * BackupSanity entry is extracted and copied back over the server home. Otherwise two modules are
 * registered, the archive is unzipped into migrationBackup, and logos, dashboard images and
 * language strings are copied from there. The static blocks must finish before any instance
 * exists, and a failed read of the JSON file makes the class unusable.
 */
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.adapter.BackupRestoreSanityChecker;
import com.adventnet.db.adapter.BackupResult;
import com.adventnet.db.adapter.BackupStatus;
import com.adventnet.db.adapter.RestoreResult;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.onpremise.backup.ZAOPPasswordProvider;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.ZDBEventNotificationUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.archive.SevenZipUtils;
import com.zoho.framework.utils.archive.ZipUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.MimetypesFileTypeMap;
import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ZRPostgresRestoreSanityChecker implements BackupRestoreSanityChecker {

	private static final Logger LOGGER = Logger.getLogger(ZRPostgresRestoreSanityChecker.class.getName());

	/**
	 * Defaults to true when IS_MULTIDB is not set. It is read once per instance and picks which
	 * branch of checkRestore runs.
	 */
	private boolean is_multidb = Boolean.parseBoolean(System.getProperty("IS_MULTIDB", "true"));
	static String serverHome;
	private static final String SEPARATOR = File.separator;
	/**
	 * Instance initialisers run after class initialisation, so serverHome is already set when this
	 * path is built.
	 */
	String destDirToExtract = serverHome + File.separator + "migrationBackup";

	static
	{
		serverHome = System.getProperty("server.home");
	}

	private String root = serverHome+File.separator+"webapps"+File.separator+"ROOT"+File.separator;
	/**
	 * This path and iamMessFile both point inside migrationBackup, the folder unzipBackup extracts
	 * into. The restore helpers read whatever unzipBackup left there.
	 */
	private String logoImagePath = serverHome+ File.separator+"migrationBackup"+File.separator+"logoImages"+File.separator;
	private String logoImgPath = root+"themes"+File.separator+"common"+File.separator+"images" +File.separator;
	private String serverImgPath = root+"serverimages"+File.separator;
	private String iamLogoPath = serverHome+File.separator+"webapps"+File.separator+"iam"+File.separator+"images"+File.separator+"zlogo.png";
        private String dashboardImgePath = root +"zrop"+ File.separator + "images" + File.separator+"dashboardimages";
	private String iamBrandImgpath = serverHome+File.separator+"brand"+File.separator+"webapps"+File.separator+"iam"+File.separator+"images"+File.separator+"zlogo.png";
	private String langDir =  serverHome+File.separator+"lib"+File.separator+"iam"+File.separator+"resources";
	private String iamMessFile = serverHome+File.separator+"migrationBackup"+File.separator+"confFiles"+File.separator+"MessageResources_en.properties";


	private String encAlgorithm = "AES256";
	private static final String BACKUP_SANITY = "BackupSanity";
	/**
	 * Static initialisers run in textual order, so the block above has set serverHome before this
	 * line runs. The folder name also becomes the top-level entry in the archive, and checkRestore
	 * extracts by that same name.
	 */
	private static final File TEMP_DIR = new File(serverHome + SEPARATOR + BACKUP_SANITY);
	/**
	 * Each key is a source path relative to server home, and each value is a subfolder of
	 * TEMP_DIR, or "." for TEMP_DIR itself.
	 */
	private static final String BACKUP_FILES_JSONPATH = serverHome + SEPARATOR + "conf" + SEPARATOR + "backup_files.json";
	/**
	 * The path is relative to "..", so it resolves against the process working directory rather
	 * than serverHome.
	 */
	private static final String KEY_STORE_FILE = ZDBFileUtil.getPropValueFromXMLFile(".." + SEPARATOR + "conf" + SEPARATOR + "server.xml", "Connector", "keystoreFile");
	private static final Map<String, String> BACKUP_FILES_INFO = new HashMap<>();
	String propFileName = serverHome + File.separator + "conf" + File.separator + "updateProperties.txt";

	static {
		try {
			// Forward slashes from the JSON are turned into the platform separator. For example,
			// "conf/a.xml" becomes "conf\a.xml" on Windows.
			JSONObject jsonObject = (JSONObject) new JSONParser().parse(new FileReader(BACKUP_FILES_JSONPATH));
			for (Object key : jsonObject.keySet()) {
				BACKUP_FILES_INFO.put(key.toString().replace("/", SEPARATOR), jsonObject.get(key).toString().replace("/", SEPARATOR));
			}
			// Mapping the keystore to "." stages it directly under TEMP_DIR at its own relative
			// path.
			BACKUP_FILES_INFO.put(KEY_STORE_FILE, ".");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while backup_files.json file data fetch. Error: ", e);
			// Rethrowing fails class initialisation, so any later attempt to use this class raises
			// NoClassDefFoundError instead of running with an empty map.
			throw new RuntimeException(e);
		}
	}


	/**
	 * Returns false only when copying or archiving throws. A notification failure is logged and
	 * the method still returns true.
	 */
	@Override
	public boolean checkBackup(BackupResult backupResult) {
		LOGGER.info("***** Additional files backup started *****");
		try {
			for (String srcFilePath : BACKUP_FILES_INFO.keySet()) {
				// Worked example: key "conf/x.conf" with value "confFiles" gives
				// TEMP_DIR/confFiles/conf/x.conf. With value "." it gives TEMP_DIR/conf/x.conf.
				String destFilepath = TEMP_DIR.getCanonicalPath();
				if (!BACKUP_FILES_INFO.get(srcFilePath).equals(".")) {
					destFilepath += SEPARATOR +BACKUP_FILES_INFO.get(srcFilePath);
				}
				File src = new File(serverHome + SEPARATOR + srcFilePath);
				File dest = new File(destFilepath + SEPARATOR +srcFilePath);

				// A missing source is logged and skipped, not treated as a failure.
				if (!src.exists()) {
					LOGGER.log(Level.INFO, "No such file or directory. File: {0}", new Object[]{src.getCanonicalPath()});
				} else if (src.isDirectory()) {
					FileUtils.copyDirectory(src, dest);
				} else {
					FileUtils.copyFile(src,dest);
				}
			}

			// The staging folder is added into the existing archive using the password from
			// ZAOPPasswordProvider and AES256, so restore must unzip with the same password.
			SevenZipUtils.appendInZip(backupResult.getBackupFolder() + File.separator + backupResult.getBackupFile(),
					Arrays.asList(serverHome + SEPARATOR + BACKUP_SANITY),
					ZAOPPasswordProvider.get(),encAlgorithm);
		} catch (IOException | InterruptedException e) {
			LOGGER.log(Level.INFO, "Exception in backing up Addl files ::", e);
			LOGGER.log(Level.INFO, "***** Addl Files backup failed *****");
			return false;
		} finally {
			// Runs on success and on failure, so the next backup never picks up stale staged
			// files.
			FileUtils.deleteDir(TEMP_DIR);
		}  
		try
		{
			Timestamp timestamp = new Timestamp(backupResult.getEndTime());
			// Only BACKUP_SUCCESSFULLY_COMPLETED counts as success; any other status value
			// produces the failure wording.
			boolean successful = backupResult.getBackupStatus().getValue() == BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED.getValue();

			showBackupNotification(getBackupNotif(timestamp.getTime(), successful));

		}
		catch (Exception e) {
			LOGGER.log(Level.INFO, "*****Backup successful but notification was not sent to the user*****");
		}
		LOGGER.info("***** Additional files backup successful *****");

		return true;
	}

	@Override
	public boolean checkRestore(RestoreResult restoreResult) {
		if (is_multidb) {
			LOGGER.info("***** Additional files Restore started *****");
			File unzipDir = new File(destDirToExtract);

			LOGGER.log(Level.INFO, "Unzipping Backup file...");
			try
			{
				// Extracts only the BACKUP_SANITY entry. If extraction fails, nothing under server
				// home has been touched yet.
				SevenZipUtils.unZip(new File(restoreResult.getBackupFolder() + File.separator + restoreResult.getBackupFile()), unzipDir,  Arrays.asList(BACKUP_SANITY), null, ZAOPPasswordProvider.get());
			} catch (IOException | InterruptedException e) {
				LOGGER.log(Level.INFO, "Exception in unzipping backup file :: {0}", e);
				return false;
			}

			try {
				// Copies the staged tree back to server home. Files staged with "." return to
				// their original relative path, while a file staged under "confFiles" lands at
				// serverHome/confFiles/conf/x.conf.
				FileUtils.copyDirectory(new File(destDirToExtract + SEPARATOR + BACKUP_SANITY), new File(serverHome));
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Exception in restoring addl files :: {0}", e);
				LOGGER.log(Level.INFO, "***** Addl files restore Failed *****");
				return false;
			} finally {
				// The extraction folder is removed whether or not the copy succeeded.
				FileUtils.deleteDir(unzipDir);
			}

			LOGGER.info("***** Additional files Restore successful *****");
			LOGGER.info("***** Server migration while restore started *****");
			// Runs only after the files are back in place, with the fixed arguments "-1" and
			// "true".
			com.zoho.servicelauncher.util.ChangeHostPort.main( new String[] {"-1", "true" });
			LOGGER.info("***** Server migration while restore successful *****");
			return true;
		} else {
			ConsoleOut.println("Adding Modules");
			// A module registration failure throws out of checkRestore. The later steps swallow
			// their own errors, so this branch returns true even if they fail. Accounts gets order
			// 85 and BI gets 80.
			addModule("Accounts", 85);
			addModule("BI", 80);
			unzipBackup(restoreResult);
			performRestoreOfLogo();
			performRestoreOfDashboardImages();
			performRestoreOfConfFiles();
			doLangFileChanges();
			LOGGER.info("DB restored successfully");
			ConsoleOut.println("DB restored successfully");
			return true;
		}

	}
	/**
	 * Registers the module, then fetches its Module row by MODULENAME and stores the given order
	 * in MODULEORDER. getRow takes the first matching row.
	 */
	private void addModule(String moduleName,int moduleOrder){
		LOGGER.info("Adding " +moduleName+" Module");
		SchemaBrowserUtil.setReady(true);
		try
		{
			PersistenceInitializer.addModule(moduleName);
			DataObject dataObject = DataAccess.get("Module",new Criteria(Column.getColumn("Module", "MODULENAME"), moduleName, QueryConstants.EQUAL));
			Row row = dataObject.getRow("Module");
			row.set("MODULEORDER", new Integer(moduleOrder));
			dataObject.updateRow(row);
			DataAccess.update(dataObject);
			LOGGER.info("Restore files Started");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Any failure is wrapped with only the module name. The underlying exception goes to
			// standard error only.
			throw new RuntimeException("Problem while restoring "+moduleName+" information");
		}
	}

	/**
	 * Uses plain ZipUtils with no password, unlike the 7-Zip calls in the multi-DB branch. mkdir
	 * creates only the last folder level, so serverHome must already exist.
	 */
	private void unzipBackup(RestoreResult restoreResult) {
		String backupFilePath = restoreResult.getBackupFolder()+File.separator+restoreResult.getBackupFile();
		LOGGER.log(Level.INFO, "About to perform unzip of backupfile : "+backupFilePath);
		try{
			File destDirFile = new File(destDirToExtract);
			if(!destDirFile.exists()){
				destDirFile.mkdir();
			}
			ZipUtils.unZip(backupFilePath, destDirToExtract);
		}
		catch(Exception e){
			// Extraction errors are logged but not rethrown, and the success message below is
			// logged in every case.
			LOGGER.log(Level.SEVERE, "Could not extract backupfile : "+backupFilePath+". Reason : "+e.getMessage());
			e.printStackTrace();
		}
		LOGGER.info("Successfully unzipsped backupfile in : "+serverHome);
	}

	/**
	 * Fixed values are passed to doConfFileChanges. Any exception is logged and swallowed, so
	 * checkRestore continues.
	 */
	private void performRestoreOfConfFiles() {
		try {
			Properties updateProps = new Properties();
			updateProps.setProperty("context", "SERVER");
			updateProps.setProperty("patchversion",  "migrationBackup");
			updateProps.setProperty("PreviousBuildNumber", "3500");
			updateProps.setProperty("mode","true");
			updateProps.setProperty("version","3.5.0");
			updateProps.setProperty("home",serverHome);
			doConfFileChanges(updateProps);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "!!!!!!!!!!!!!!Error in updating conf file");
			e.printStackTrace();
		}
	}

	private void doConfFileChanges(Properties prop) {
		LOGGER.log(Level.INFO, "About to perform conf file migration.  Props used "+prop);
		prop.getProperty("PreviousBuildNumber", "3500");
		// Appends ".." to the user.dir system property. For example, "/srv/app/bin" becomes
		// "/srv/app/bin/..". Code run later that reads user.dir sees the parent folder.
		String rootDir  = System.getProperty("user.dir"); 
		System.setProperty("user.dir", rootDir+File.separator+".."); 

	}

	/**
	 * Reads two message keys from the restored English properties file and writes each into the
	 * MessageResources_ file group under langDir. Any exception is logged and the restore
	 * continues.
	 */
	private void doLangFileChanges() {
		try{
			LOGGER.log(Level.INFO, "About to update IAM Languages files");
			Properties messProps = com.zoho.servicelauncher.util.Util.readPropertiesFile( iamMessFile );
			String title = messProps.getProperty("IAM.HOME.WELCOMEPAGE.TITLE1");
			String orText = messProps.getProperty("IAM.OR");
			com.zoho.servicelauncher.util.Util.writeIntoIAMLangFileGroup(langDir, "MessageResources_", "IAM.HOME.WELCOMEPAGE.TITLE1", title);
			com.zoho.servicelauncher.util.Util.writeIntoIAMLangFileGroup(langDir, "MessageResources_", "IAM.OR", orText);
			LOGGER.log(Level.INFO, "Successfully updated IAM Languages files");
		}
		catch(Exception e){
			LOGGER.log(Level.INFO, "Problem while updating IAM Languages files");
			e.printStackTrace();
		}

	}

	/**
	 * Each image is decoded and re-encoded through copyImgFile, so one PNG source can also be
	 * written out as JPG. Rebrandzdblogo.png yields three outputs.
	 */
	private void performRestoreOfLogo(){
		LOGGER.info("About to restore logo");
		try {

			// copyImgFile logs per-file read and write errors itself, so one missing logo does not
			// stop the rest. The catch below only sees an error from closing a stream.
			copyImgFile(new File(logoImagePath + "Rebrandzdblogo.png"), new File(logoImgPath + "Rebrandzdblogo.png"),"PNG");
			copyImgFile(new File(logoImagePath + "Rebrandzdblogo.png"), new File(logoImgPath + "Rebrandzdblogo.jpg"),"JPG");
			copyImgFile(new File(logoImagePath + "Rebrandzdblogo.png"), new File(logoImgPath + "zdblogo.jpg"), "jpg");

			copyImgFile(new File(logoImagePath + "prodlogo.png"), new File(logoImgPath + "prodlogo.png"),"PNG");
			copyImgFile(new File(logoImagePath + "prodlogo.png"), new File(logoImgPath + "prodlogo.jpg"),"JPG");

			copyImgFile(new File(logoImagePath + "poweredbylogoforOP.gif"), new File(serverImgPath + "poweredbylogoforOP.gif"),"GIF");

			// The same zlogo.png is written to both the iam and brand image paths.
			copyImgFile(new File(logoImagePath +"zlogo.png"), new File(iamLogoPath),"PNG");
			copyImgFile(new File(logoImagePath +"zlogo.png"), new File(iamBrandImgpath),"PNG");

		} catch (IOException e) {
			LOGGER.info("Exception while copying file.. ");
			e.printStackTrace();
		}

		LOGGER.info("Successfully restored logo");
	}



	private void performRestoreOfDashboardImages(){
		LOGGER.info("About to restore dashboardimages");
		// Reads the dashboardimages folder that unzipBackup extracted into migrationBackup.
		copyDirectory(destDirToExtract + File.separator + "dashboardimages", dashboardImgePath);
		LOGGER.info("Successfully restored dashboardimages");
	}

	/**
	 * Copies only the direct children of srcDir, and does nothing if srcDir is not a directory.
	 * mkdir creates only the last level of destDir.
	 */
	private void copyDirectory(String srcDir , String destDir){
		LOGGER.info(srcDir);
		File fsrc = new File(srcDir);
		File fdest = new File(destDir);
		if(fsrc.isDirectory()){
			if(!fdest.exists()){
				fdest.mkdir();
			}
			for(File singleFile: fsrc.listFiles()) {
				// The type comes from an extension lookup. Files whose type starts with "image"
				// are re-encoded through ImageIO, and the rest are copied byte for byte.
				String type = new MimetypesFileTypeMap().getContentType(singleFile).split("/")[0];
				String srcFileName = singleFile.getName();
				// The format is the text after the last dot, for example "chart.png" gives "png".
				// A name with no dot gives index -1 + 1 = 0, so the whole name becomes the format.
				String fileFormat = srcFileName.substring(srcFileName.lastIndexOf(".")+1) ;
				LOGGER.info("src file name   "+ srcFileName+" ff" + "  " + fileFormat);
				File SrcFile = new File(srcDir + File.separator + srcFileName);
				File destFile = new File(destDir + File.separator + srcFileName);
				try {
					if(type.equalsIgnoreCase("image")) {
						copyImgFile(SrcFile, destFile, fileFormat);
					} else {
						copyFile(srcDir + File.separator + srcFileName, destDir + File.separator + srcFileName);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Read and write errors are logged and swallowed here; only closing the stream can throw to
	 * the caller. If ImageIO cannot decode the source, image is null and the copy fails inside
	 * this handler.
	 */
	private void copyImgFile(File srcFile , File destFile, String fileFormat) throws IOException{
		// ImageIO chooses the writer from fileFormat, not from the destination extension. That is
		// how a PNG source ends up in JPG files.
		FileInputStream srcStream = null;
		try {
			srcStream = new FileInputStream(srcFile);
			BufferedImage image = ImageIO.read(srcStream);
			if (image == null) {
				throw new IOException("Unable to decode image " + srcFile.getPath());
			}
			String destPath = destFile.getPath();
			ImageIO.write(image,fileFormat, new File(destPath));
			LOGGER.log(Level.INFO,"FILE COPIED FROM "+srcFile.getPath()+" TO "+ destFile.getPath());
		} catch (IOException ex) {
			LOGGER.log(Level.INFO,"FILE COPIED FROM "+srcFile.getName()+" TO "+ destFile.getName() +"  FAILED");
			ex.printStackTrace();
		} finally {
			if (srcStream != null) {
				srcStream.close();
			}
		}
	}

	/**
	 * Files.copy without options throws FileAlreadyExistsException when the target exists, so the
	 * old target is deleted first. If the source is missing, Files.copy throws NoSuchFileException
	 * to the caller.
	 */
	private void copyFile(String src , String dest) throws IOException{
		if(new File(src).exists()){
			new File(dest).delete();
		}

		Path source = Paths.get(src);
		Path target = Paths.get(dest);
		Files.copy(source, target);
		LOGGER.info("FileName copied:: "+src);
	}

	/**
	 * START_DATETIME is the backup end time and END_DATETIME is one month from now. Because
	 * Calendar is lenient, setting the month to 12 in December rolls over to January of the next
	 * year.
	 */
	private org.json.JSONObject getBackupNotif(Long endTime, boolean successful) {
		org.json.JSONObject backupNotif = new org.json.JSONObject();

		Timestamp timestamp =new Timestamp(endTime);
		Date current = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(current);
		cal.set(Calendar.MONTH,cal.get(Calendar.MONTH)+1);
		current = cal.getTime();
		long endDate = current.getTime();

		Timestamp timestamp1 = new Timestamp(endDate);

		ZDBRequest.getDummyRequest(ZDBSecurityAPI.getFullName(), ZDBSecurityAPI.getEmailId(), null, ZDBSecurityAPI.getZUID());

		String msgDesc;
		String msgTitle;

		if(successful) {
			msgDesc = "Backup taken successfully at:"+timestamp.toString();
			msgTitle = "Schedule backup successful Notification";
		} else {
			msgDesc = "Backup taken at:"+timestamp.toString()+" was unsuccessful";
			msgTitle = "Schedule backup failure Notification";
		}

		backupNotif.put("TITLE", msgTitle);
		backupNotif.put("DESCRIPTION", msgDesc);
		backupNotif.put("START_DATETIME", timestamp);
		backupNotif.put("END_DATETIME", timestamp1);
		// The viewable build range -1 to 999999 and the "[ALL]" values are fixed for every
		// notification.
		backupNotif.put("VIEWABLE_BUILD_NUMBER_START", "-1");
		backupNotif.put("VIEWABLE_BUILD_NUMBER_END", "999999");
		backupNotif.put("VIEWABLE_TIMEZONE", "[ALL]");
		backupNotif.put("EDITION","[ALL]");
		backupNotif.put("LICENSE_TYPE","[ALL]");
		backupNotif.put("CREATOR_ID","9996");
		backupNotif.put("CATEGORY", "INPRODUCT");
		backupNotif.put("IS_READ",false);
		backupNotif.put("IS_VIEWABLE",true);
		backupNotif.put("IS_TESTING",false);
		return backupNotif;
	}

	/**
	 * Upserts by CREATOR_ID. When a row for that creator exists, the first one is overwritten;
	 * otherwise a new row is added, so repeated backups keep refreshing one notification. Reads go
	 * through DataAccess, and writes go through the persistence of the org returned by
	 * getZROPServiceOrgID.
	 */
	private void showBackupNotification(org.json.JSONObject eventRecord) {
		Persistence persistence = null;
		try {
			persistence = ZDBPersistenceUtil.getPersistence(APIFactoryProvider.getZRGeneralUtil().getZROPServiceOrgID());
			Long creatorRecordID = ZDBEventNotificationUtil.parseToLong(eventRecord.get("CREATOR_ID").toString());
			SelectQuery sq = new SelectQueryImpl(Table.getTable("EventNotification"));
			sq.addSelectColumn(Column.getColumn("EventNotification", "*"));
			sq.setCriteria(new Criteria(Column.getColumn("EventNotification","CREATOR_ID"), creatorRecordID, QueryConstants.EQUAL));
			DataObject dataObject = DataAccess.get(sq);
			if(dataObject.containsTable("EventNotification")){
				Row r = dataObject.getRow("EventNotification");
				r = setEventNotificationRow(r, eventRecord,"update");
				dataObject.updateRow(r);
				persistence.update(dataObject);
			} else {
				Row r= new Row("EventNotification");
				r = setEventNotificationRow(r, eventRecord,"add");
				dataObject.addRow(r);
				persistence.add(dataObject);
			}

		}
		catch (DataAccessException d) {
			// Errors are logged only, so a failed notification never reaches checkBackup's catch.
			LOGGER.log(Level.SEVERE,"DataAccessException thrown in the method addEventNotificationRecord: {0}",d.getMessage());
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception thrown in the method addEventNotificationRecord: {0}",e.getMessage());
		}
	}

	/**
	 * Fields are copied from the JSON by calling toString and parsing the result. The timestamps
	 * must therefore survive a Timestamp.toString round trip through parseToTimestamp. If an
	 * exception occurs midway, the partly filled row is still returned.
	 */
	private static Row setEventNotificationRow(Row r, org.json.JSONObject eventRecord, String operation) {
		try {
			r.set("CREATOR_ID", ZDBEventNotificationUtil.parseToLong(eventRecord.get("CREATOR_ID").toString()));
			String itemCategory = eventRecord.get("CATEGORY").toString();
			r.set("CATEGORY", itemCategory);
			r.set("TITLE", eventRecord.get("TITLE").toString());
			r.set("START_DATETIME", ZDBEventNotificationUtil.parseToTimestamp(eventRecord.get("START_DATETIME").toString()));
			r.set("END_DATETIME", ZDBEventNotificationUtil.parseToTimestamp(eventRecord.get("END_DATETIME").toString()));
			r.set("DESCRIPTION", eventRecord.get("DESCRIPTION").toString());
			r.set("VIEWABLE_BUILD_NUMBER_START", ZDBEventNotificationUtil.parseToLong(eventRecord.get("VIEWABLE_BUILD_NUMBER_START").toString()));
			r.set("VIEWABLE_BUILD_NUMBER_END", ZDBEventNotificationUtil.parseToLong(eventRecord.get("VIEWABLE_BUILD_NUMBER_END").toString()));
			r.set("VIEWABLE_TIMEZONE", eventRecord.get("VIEWABLE_TIMEZONE").toString());
			r.set("EDITION", eventRecord.get("EDITION").toString());
			r.set("LICENSE_TYPE", eventRecord.get("LICENSE_TYPE").toString());
			// IS_VIEWABLE is always stored as true, whatever the JSON holds.
			r.set("IS_VIEWABLE", Boolean.parseBoolean("TRUE"));
			r.set("IS_TESTING", Boolean.parseBoolean(eventRecord.get("IS_TESTING").toString()));
			// IS_READ is reset to false only on update, so a refreshed notification shows as
			// unread again.
			if(operation.equalsIgnoreCase("update")) {
				r.set("IS_READ", false);
			}

		}
		catch (JSONException j) {
			LOGGER.log(Level.SEVERE, "JSONException thrown in the method setEventNotificationRow: {0}", j.getMessage());
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception thrown in the method setEventNotificationRow: {0}", e.getMessage());
		}
		return r;
	}
	/**
	 * An inner, non-static class, so it calls the enclosing instance's notification methods.
	 */
	public class BackupListenerClass implements MessageListener {

		@Override
		public void onMessage(Object message) {

			BackupStatus currentBackupStatus = (BackupStatus) message;
			// The flag is true only when the status equals BACKUP_PROCESS_FAILED. Only then is a
			// notification sent, with the flag negated, so it uses the failure title and
			// description.
			boolean successful = currentBackupStatus.getStatus().getValue() == BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_FAILED.getValue();

			if(successful) {
				showBackupNotification(getBackupNotif((new Timestamp(currentBackupStatus.getBackupStartTime()).getTime()), !successful));
			}

		}
	}

}
