package com.zoho.servicelauncher.tools.conffileupdater;

import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.UpdateManager;

import java.io.File;
import java.io.PrintStream;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the Controller and the Client Class for the Configuration File Changes <br>It
 * contains all the responses to the Clients calls and also the Uses all the required classes
 * internally. The mode of the Operation can have any one of the values like CommandMode 
 * (or) GUIMode; only the CommandMode is currently supported.
 */
public class UpdateConfChanges implements PrePostProcessInterface{
	public static Logger logger = Logger.getLogger(UpdateConfChanges.class
			.getName());

	private XMLDataReader reader = null;
	private CommandModePrint outStreamPrint = null;
	private CommandModePrint errStreamPrint = null;
	private Vector childNodes = null;
	public String error = "Configuration changes Failure";
	private boolean updateResult = false;
	

	private static int command_Mode = 0;

	private static int gui_Mode = 1;

	private static String nmsConfHome = null;

	private static String fileName = "ConfFileChanges.xml";

	private static String nmsHome = null;

	public static ConfUpgradeManager confMgr = null;
	
	private static UpdateConfChanges singletonInstance=null;

	/**
	 * Each constructor replaces the shared instance, so getInstance returns the most recently
	 * created object; all state other than the log streams and the error text is static and
	 * shared.
	 */
	public UpdateConfChanges(){   
             singletonInstance = this;

        }
        
       

	/**
	 * Setting nmsHome before init matters, since initializeConfigManager reads the static nmsHome.
	 */
	public UpdateConfChanges(String home){   
		nmsHome = home;
		init(home);
             singletonInstance = this;
	}   
        
       public static UpdateConfChanges getInstance(){
       	    if(singletonInstance == null){
	       	UpdateConfChanges changes = new UpdateConfChanges();
		singletonInstance = changes;
	    }
	    return singletonInstance;
       	 }
       	 
	/**
	 * This is the method which gets called first  to initialize all the required
	 * params and files.The Nmshome and confHome are initialized for all the modes.
	 *  The log files are initialized here when the ConfigurationManager is not yet created. 
	 * @param home String url which contains the path name of the NMS_HOme
	 */
	

	public void init(String home) {
		nmsHome = home;
		// A path set earlier through setFilePath, install or revert is kept; the default
		// <home>/conf is used only when none was set.
		if (nmsConfHome == null)
			nmsConfHome = nmsHome + File.separator + "conf";
		File confFile = new File(nmsConfHome + File.separator + fileName);

		// The manager and the log streams are set up once per JVM; later init calls only update
		// nmsHome and possibly nmsConfHome, not the manager's parameters.
		if(confMgr == null){
			 initializeConfigManager();
			 setLogInfo();
		}

		if (!confFile.exists()) {
			logger.log(Level.ALL,fileName + " doesn't exist" + confFile);
		} 
	}
	/**
	 * This method sets the File Name of the ConfigurationFile.The default
	 * is "ConfFileChanges.xml.
	 *  @param fName String Name Of the File.
	 */
	public static void setFileName(String fName) {
		fileName = fName;
	}

	/**
	 * This method sets the File Path of the ConfigurationFile.The default
	 * is "<NMSHOME/conf/"
	 *  @param path String Name Of the File path.
	 */

	public static void setFilePath(String path) {
		nmsConfHome = path;
	}

	/**
	 * This method sets the Log File Information.This method calls the 
	 * setLogInfo(PrintStream , PrintStream) method.
	 *   
	 */

	private void setLogInfo() {
		try {
			File outLog = new File(getStdOutLogFilePath());
			File errLog = new File(getStdErrLogFilePath());
			outStreamPrint = new CommandModePrint(outLog);
			errStreamPrint = new CommandModePrint(errLog);
			outStreamPrint.showTimeStamp(true);
			errStreamPrint.showTimeStamp(true);
		} catch (Exception e) {
			logger.log(Level.ALL,e.getMessage());
		}

		setLogInfo(outStreamPrint, errStreamPrint);
	}


	public static void setLogInfo(PrintStream outStream, PrintStream errStream) {
		ConfUpgradeManager.setOutputStream(outStream);
		ConfUpgradeManager.setErrorStream(errStream);
	}

	/**
	 * This method initializes the ConfigurationManager .This has to be called 
	 * at the very first point if an instance of this class is created.
	 *   
	 */


	private static void initializeConfigManager(){
		// Requires nmsHome, nmsConfHome and fileName to be set beforehand; called before init, the
		// manager is built with null paths.
		if(confMgr==null)
		{   
			confMgr = new ConfUpgradeManager();
			confMgr.initParameters(nmsHome, nmsHome,
					nmsConfHome, fileName);

		}  
	}


	private static String checkAndCreateLogDir() {
		String logDirPath = nmsHome + File.separator + "logs";
		File logDir = new File(logDirPath);
		// The result of mkdirs is not checked; if the directory cannot be created, the log files
		// opened on it fail later.
		if (!logDir.exists()) {
			logDir.mkdirs();
		}
		return logDirPath;
	}

	/**
	 * The log file name includes the current service pack version, so each version writes its own
	 * log, for example ConfChange_<version>.log in <home>/logs.
	 */
	public static String getStdOutLogFilePath() {
		String logDirPath = checkAndCreateLogDir();
		String servicePackVersion = ConfUpgradeManager
				.getCurrentVersionFromPatchInfo();
		return logDirPath + File.separator + "ConfChange_"
				+ servicePackVersion + ".log";
	}

	public static String getStdErrLogFilePath() {
		String logDirPath = checkAndCreateLogDir();
		String servicePackVersion = ConfUpgradeManager
				.getCurrentVersionFromPatchInfo();
		return logDirPath + File.separator + "ConfChangeErr_"
				+ servicePackVersion + ".log";
	}

	/**
	 * Returns the child nodes of the root of the ConfigurationFile,
	 * initializing the ConfigurationManager if needed.
	 */
	public static Vector getAllNodes()
	{
		if(confMgr == null) initializeConfigManager();
		return ConfUpgradeManager.getRootChildNodes();
	}

	/**
	 * This method is to updates all the changes from the provided xml file
	 *   
	 */


	public void updateChanges(){
		updateChanges(null,null);
	}

	public void updateChanges(Properties p){
	    updateChanges(null,p);
	}

	/**
	 * Applies the configuration changes, taken from the given nodes when present,
	 * otherwise from the given properties. On success the SP.txt file in the conf
	 * directory and the unwanted script files are removed.
	 * @return true if the changes were applied
	 */
	public boolean updateChanges(Vector childNodes , Properties p){
		boolean result = false;
		if (confMgr == null) initializeConfigManager();
		try {
        
		  // Explicit nodes take precedence; the properties are used only when no node list is
		  // given, and may themselves be null through updateChanges().
		  if (childNodes != null){
                    result = confMgr.updateConfChanges(childNodes);
                   }  
                    else{
			result =  confMgr.updateConfChanges(p);                
                    }  	
                    if(result){                              
				logger.log(Level.ALL," Updation Process Complete ");
                                logger.log(Level.ALL," Setting up your environment ");
				
			// SP.txt and the script files are removed only after the manager reports success, so a
			// failed update leaves them in place for a retry.
			File f = new File(nmsHome + File.separator + "conf" + File.separator + "SP.txt");
			if(f.exists()) f.delete();
			RemoveScriptFiles rsf =  new RemoveScriptFiles();
			rsf.removeUnwatedFiles(nmsHome);
				logger.log(Level.ALL," Set up Complete ");
			}
           else 
           		logger.log(Level.ALL," Updation Process Failed ");
		} catch (Exception e) {
			logger.log(Level.ALL," Updation Process Failed ");
			e.printStackTrace();
		}
		return result;
	}


	/**
	 * Reverts the configuration changes to the given Servicepack Version.
	 *  
	 * @param version the version to revert to
	 * @param p Proprties Object containing the required properties 
	 */

	public void revertChanges(String version) {
		revertChanges(version, null);
	}

	public void revertChanges(String version, Properties p) {
		if (confMgr == null)
			initializeConfigManager();
		try {
			confMgr.revertConfChanges(version, p);
			updateResult = true;
			logger.log(Level.ALL,"Configuration changes are reverted successfully.");
		} catch (Exception ioe) {
			logger.log(Level.ALL,"Reversion Process Failed : " + ioe.getMessage());
		}
	}

	/**
	 * This method logs the Usage of the Command Mode for update and revert.
	 */

		private static void showUsageAndExit() {
        logger.log(Level.ALL," \n ");
		logger.log(Level.ALL," ----------------------------------------------- ");
				
		if(System.getProperty("os.name").trim().toLowerCase().startsWith("win")){
		logger.log(Level.ALL,"Usage : ");
				logger.log(Level.ALL,"For Update Operation");
                logger.log(Level.ALL,"ConfigurationUpdater UPDATE <OPTIONS>");
				logger.log(Level.ALL,"Where options include :");
				logger.log(Level.ALL," <FILENAME>:  Name of the xml file.The default file being ConfFileChanges.xml");
				logger.log(Level.ALL," <FILEPATH>:  Path where the xml file is located.The default directory being <NMS Home>/conf");
				logger.log(Level.ALL," <JAVAHOME>:   For compling JSP files");
                                logger.log(Level.ALL,"For Revert Operation");
                                logger.log(Level.ALL,"ConfigurationUpdater REVERT SERVICEPACK_VERSION");
				}
			else{
				logger.log(Level.ALL,"Usage : ");
				logger.log(Level.ALL,"For Update Operation");
                                logger.log(Level.ALL,"sh ConfigurationUpdater.sh UPDATE <OPTIONS>");
				logger.log(Level.ALL,"Where options include :");
				logger.log(Level.ALL," <FILENAME>:  Name of the xml file.The default file being ConfFileChanges.xml");
				logger.log(Level.ALL," <FILEPATH>:  Path where the xml file is located.The default directory being <NMS Home>/conf");
				logger.log(Level.ALL," <JAVAHOME>:   For Compling JSP files");
				logger.log(Level.ALL,"For Revert Operation");
                                logger.log(Level.ALL,"sh ConfigurationUpdater.sh REVERT SERVICEPACK_VERSION");
				}	
		
			logger.log(Level.ALL," ----------------------------------------------- ");
	}

	
		/**
	 * This method checks the read/write permission for the corresponding directory
	 * provided and logs a message when it is missing. The File must have access to
	 * perform update or revert operation
	 *  @param filePath  Path of the file .
	 */
	
	private static void checkReadWritePermission(String filePath) {
		File f = new File(filePath);
		// A missing read or write permission is only logged; processing continues regardless.
		if (!f.canRead() || !f.canWrite()) {
			logger.log(Level.ALL," Directory does not have Read/Write Permission. Please give permission and retry."
					+ filePath);
		}	
	}


	/**
	 * Runs the update or revert operation named in arg[1]; for a revert
	 * the version is taken from arg[2].
	 *  @param arg  Command Line arguments.
	 */
	


	private void executeProcess(String[] arg){
		String changeType = arg[1];
		if (!changeType.trim().equals("REVERT")&& !changeType.trim() .equals("UPDATE")) 
		{
			logger.log(Level.ALL," Please Enter a valid value REVERT/UPDATE ");
			showUsageAndExit();
		}

		if (changeType.trim().equals("REVERT")) {
			// Length 2 means no version was given after REVERT; showUsageAndExit only logs and
			// does not exit, so arg[2] is then read anyway and throws
			// ArrayIndexOutOfBoundsException.
			if (arg.length == 2) {
				logger.log(Level.ALL," Please Enter a valid servicepack version to REVERT");
				showUsageAndExit();
			}
			revertChanges(arg[2]);
		} else if (changeType.trim().equals("UPDATE")) {
			updateChanges();
		}
	}

	/**
	 * This is the method which starts the update process through server selfupdate.
	 *
	 * @param p  Properties object containing detailed informations about
	 * update from the Server.	
	 */


	public int install(Properties p){
                System.setProperty("SELECTED_OPTION","UPDATE");
		String home = p.getProperty("home");
		String mode = p.getProperty("mode");
		String path = p.getProperty("filepath");
		String xmlName = p.getProperty("filename");
		if((path!=null) && (xmlName!=null)){
			nmsConfHome = home + File.separator + path;
			fileName = xmlName ;
		}
		System.setProperty("SP_VERSION", p.getProperty("patchversion"));
		checkReadWritePermission(home);
		init(home);
		String arg[] = null;
		updateResult = false;
                // The "mode" property is overwritten here, so install always builds a two-element
                // UPDATE argument array and passes command_Mode.
                mode ="false";
		if (mode.equals("true")) {
			arg = new String[1];
			arg[0] = home;
			runProcess(gui_Mode, arg, p);
		} else {
			arg = new String[2];
			arg[0] = home;
			arg[1] = "UPDATE";
			runProcess(command_Mode, arg, p);
		}
		return updateResult ? 1 : 0;
	}

	/**
	 * This is the method which starts the reverting process through server selfupdate.
	 *
	 * @param p  Properties object containing detailed informations about
	 * update from the Server
	 */
		
	public int revert(Properties p){
                System.setProperty("SELECTED_OPTION","REVERT");
		String home =  p.getProperty("home");
		nmsHome = home;
		String path =  p.getProperty("filepath");
		String xmlName =  p.getProperty("filename");
		if((path!=null) && (xmlName!=null)){
			nmsConfHome = home + File.separator + path;
			fileName = xmlName ;
		}
		init(home);
		String currentVersion = ConfUpgradeManager.getCurrentVersionFromPatchInfo();
		String installedVersion = getCurrentVersion();
		// Reverting is skipped when the version in the patch info differs from the current version
		// in the installed patches record; both calls must return non-null, otherwise trim or
		// equals throws.
		if(!currentVersion.trim().equals(installedVersion)){
			logger.log(Level.ALL,"No Configuration files to be reverted.");
			return 1;
		}
		String mode = p.getProperty("mode");
		String installedVersns = getInstalledVersions();
		// The version to revert to is the text after the last comma of the installed version list;
		// for "1,2,3" that is "3". With no comma the whole string is used, because lastIndexOf
		// gives -1 and substring(0) follows.
		String prevsVersn = installedVersns.substring(installedVersns
				.lastIndexOf(",") + 1);
		String arg[] = null;
		String   revertVersion =p.getProperty("previousversion");
		// The "previousversion" property read just above is not used; the version derived from the
		// installed list is what gets passed on.
		System.setProperty("REVERT_VERSION", prevsVersn);
		arg = new String[3];
		arg[0] = home;
		arg[1] = "REVERT";
		arg[2] = prevsVersn;
		checkReadWritePermission(home);
		updateResult = false;
		runProcess(command_Mode, arg, p);
		return updateResult ? 1 : 0;
	}

	/**
	 * Returns the Error Message Occured While Doing this process
	 * @return String Message. Contains the Error message.
	 */

	public String getErrorMsg(){
		return error;
	}

	/**
	 *
	 * Returns the List of Files which need to be modified along with an
	 * Object readed by the File
	 * @return Object[] containing all the files which needs to be modified.
		 */
	
	public Object[] getFilesToModify(){
		return null;
	}

        /**
         * Tells whether the files returned in getFilesToModify() are to be backed up.
    	 * @return boolean true/false
    	 * 
    	 */
	public boolean isFilesToBeBackedUp(){
		return true;
	}

	
	
		public static String getCurrentVersion(){
		if(confMgr == null) initializeConfigManager();
		return confMgr.getVersionFromInstalledPatchesXML("currentversion");
	}
	
	public static String getInstalledVersions(){
		if(confMgr == null) initializeConfigManager();
		return confMgr.getVersionFromInstalledPatchesXML("installedversions");
	}
	public static void checkForVersion(){
		if (confMgr == null)initializeConfigManager();
		confMgr.checkForVersion();		
	}

	private boolean validateJavaHome(String javaHome) {
		// "none" skips the check completely and is still stored as JAVAHOME by the caller.
		if(javaHome.equalsIgnoreCase("none")) {
			logger.log(Level.ALL," -------------------------------------------------------------------- ");
			logger.log(Level.ALL,"Having \"JAVAHOME none\" as command line argument , ConfigurationUpdater will not validate JAVAHOME ." );
			logger.log(Level.ALL,"Hence compileJsp will not be invoked .");
			logger.log(Level.ALL," -------------------------------------------------------------------- ");
			return true;
		}
		String osName = System.getProperty("os.name");
		// On Windows a missing javac.exe returns false without logging here; the caller logs the
		// Windows usage line instead.
		if (osName.trim().toLowerCase().startsWith("win")) {
			File javac = new File(javaHome + File.separator + "bin"
					+ File.separator + "javac.exe");
			if (!javac.exists()) {
				return false;
			}
		} else {
			File javac = new File(javaHome + File.separator + "bin"
					+ File.separator + "javac");
			if (!javac.exists()) {
				logger.log(Level.ALL," Please Specify a Valid JAVA HOME Eg. /usr/java/jdk1.3 ");
				logger
						.log(Level.ALL,"Usage : sh ConfigurationUpdater.sh UPDATE [JAVAHOME <JAVAHOME>] [FILENAME <FILENAME>] [FILEPATH <FILEPATH>]");
				return false;
			}
		}
		return true;
	}

	/**
	 * This method runs the process according to the args and properties.
	 * The mode type is always overridden, so the Command Mode is used.
	 *  @param modeType mode type of the process.
	 *  @param arg  Command Line arguments; arg[0] is the home, arg[1] is UPDATE or REVERT.
	 *  @param prop Properties which may hold the filename and filepath.
	 */
	public void runProcess(int modeType, String[] arg, Properties prop){
		// The caller's mode is discarded: 2 matches neither gui_Mode (1) nor command_Mode (0), so
		// the command branch always runs and the gui branch is never reached.
		modeType =2;
		
		int index = 0;
		String home = arg[index];
		String file = prop.getProperty("filename");
		String path = prop.getProperty("filepath");
		// The filename and filepath properties override both settings only when both are present;
		// filepath is used as the whole conf directory, not joined to home as install and revert
		// do.
		if((file !=null ) && (path!=null)){
			fileName = file;
			nmsConfHome = path;
		}
		if (modeType == gui_Mode) {
			logger.log(Level.ALL,"Gui mode not supported now");
		} else {	// Command Mode
			if (arg.length < 2){
				showUsageAndExit();
			} else {
				String changeType = arg[1];
				// Unlike the REVERT branch, an invalid change type only logs the usage; neither
				// branch below matches it, so nothing further runs.
				if (!changeType.trim().equals("REVERT")&& !changeType.trim().equals("UPDATE"))
					showUsageAndExit();

				if (changeType.trim().equals("REVERT")) {
					if (arg.length == 2) {
						logger.log(Level.ALL," Please Enter a valid version to REVERT");
						showUsageAndExit();
                        // The return is needed because showUsageAndExit only logs; without it
                        // arg[2] would be read past the end of the array.
                        return;
					}
					init(home);
					revertChanges(arg[2],prop);
					
				} else if (changeType.trim().equals("UPDATE")) {
					// With arg[0] as home and arg[1] as UPDATE, options come in name/value pairs,
					// so only even lengths (2, 4, 6, ...) are accepted; 3 and 5 leave an option
					// without a value.
					if ((arg.length == 3) || (arg.length == 5)) {
						showUsageAndExit();
						return;
					}
					String[] options = { "JAVAHOME", "FILENAME", "FILEPATH"};
					Vector key = new Vector();
					Vector value = new Vector();
					if (arg.length % 2 == 0) {
						// Pairs start at index 2; for arg.length 6 this reads (arg[2], arg[3]) and
						// (arg[4], arg[5]).
						for (int i = 2; i < arg.length - 1; i += 2) {
							logger.log(Level.ALL,"arg[1]" + arg[i]);
							key.addElement(arg[i]);
							value.addElement(arg[i + 1]);
						}
					} else {
						showUsageAndExit();
						return;
					}
					// An option keyword in a value slot means a value was skipped, for example
					// "JAVAHOME FILENAME x", so usage is shown instead of taking "FILENAME" as a
					// path.
					for (int j = 0; j < options.length; j++) {
						if (value.contains(options[j])) {
							showUsageAndExit();
							return;
						}
					}

					for (int j = 0; j < key.size(); j++) {
						if (key.elementAt(j).equals("JAVAHOME")) {
							String javaHome = (String) value.elementAt(j);
							boolean validJavaHome = true;
							validJavaHome = validateJavaHome(javaHome);
							if (!validJavaHome) {
								logger.log(Level.ALL," Please Specify a Valid JAVA HOME Eg. c:\\jdk1.3");
								logger
										.log(Level.ALL,"Usage : ConfigurationUpdater UPDATE [JAVAHOME <JAVAHOME>] [FILENAME <FILENAME>] [FILEPATH <FILEPATH>]");
								return;
							}
						
							System.setProperty("JAVAHOME", javaHome);
						} else if (key.elementAt(j)
								.equals("FILENAME")) {
							String name = (String) value.elementAt(j);
							setFileName(name);
						} else if (key.elementAt(j) .equals("FILEPATH")) {
							try {
								String pathName = (String) value.elementAt(j);
								File xmlFile = new File(pathName);
								pathName = xmlFile.getCanonicalPath();
								setFilePath(pathName);
							} catch (Exception exp) {
								logger.log(Level.ALL,exp.getMessage());
							}
						}
					}
					String SpVersn = System.getProperty("SP_VERSION");
					// Handed on as install() hands it: the backups and InstalledPatches.xml go under
					// this version, which REVERT then names.
					if (SpVersn != null)
						prop.setProperty("patchversion", SpVersn);
					// init runs after the options are parsed so that FILENAME and FILEPATH are in
					// place first; the manager is only created while confMgr is still null, so a
					// manager made earlier keeps the values it was built with.
					init(home);
					updateResult = updateChanges(null,prop);
				}

			}
		}
	}
	public static void main(String arg1[]) {

        try{
				String[] arg = arg1;
		int modeType = gui_Mode;
		Properties prop = new Properties();
		if (arg.length == 0) {
			showUsageAndExit();
		}else if(arg.length > 1){
		  	if(arg[1].equals("UPDATE") ||arg[1].equals("REVERT")){
				modeType = command_Mode;
				
			}
		}

		// Gui mode is chosen only when arg[1] is neither UPDATE nor REVERT; it then collects
		// -filename and -filepath, but runProcess discards the mode anyway.
		if (modeType == gui_Mode) {
			try {
				int j = 0;
				for (int i = 0; i < arg.length; i++) {
					if (arg[i].equals("-filename")) {
						j = i + 1;
						i++;
						prop.put("filename", arg[j]);
					} else if (arg[i].equals("-filepath")) {
						// The pre-increment takes the next argument as the path and skips it in
						// the loop; a trailing -filepath throws, and the catch below logs it.
						File xmlFile = new File(arg[++i]);
						String xmlPath = xmlFile.getCanonicalPath();
						prop.put("filepath", xmlPath);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.ALL,e.getMessage());
			}
		}

		String home = arg[0];
		String spVersion = "";
		checkReadWritePermission(home);
		UpdateConfChanges changes = getInstance();
		// The update manager's home is taken from the working directory, not from arg[0], so the
		// tool has to be run from the product home.
		UpdateManagerUtil.setHomeDirectory(System.getProperty("user.dir"));
		spVersion = UpdateManager.getCurrentServicePackVersion();
		// SP_VERSION is set only when a version is found; an earlier value is otherwise left in
		// place.
		if (spVersion != null)
			System.setProperty("SP_VERSION", spVersion);
		changes.runProcess(modeType, arg, prop);
        }
        catch(Exception exx)
		{
			exx.printStackTrace();
			}		
		logger.log(Level.ALL,"migration completed");		

	}
}
