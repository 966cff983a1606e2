/*
 * Applies a fixed series of setup edits to a server installation whose root is server_home, as a
 * standalone run from main. Every path constant is built once from server_home when the class
 * loads. main runs the handlers in a fixed order, reading installer values through InstallTxt and
 * writing through Util into properties files, the onpremise_configurations.yml tree, XML and
 * wrapper configs, PostgreSQL configs, stylesheets and scripts. It also copies JRE policy jars, a
 * favicon and a native library into place. The two YAML handlers each read, change and rewrite the
 * whole file, so running them one after another keeps both sets of keys.
 */
package com.zoho.servicelauncher.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RebrandHandler {
    private static final Logger LOGGER = Logger.getLogger(RebrandHandler.class.getName());
    
    /**
     * The SERVER_HOME environment variable takes precedence over the server.home system property.
     * If neither is set, server_home is null and every path below begins with the text "null",
     * because Java string concatenation renders null that way.
     */
    private static String server_home = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home");
    
    /**
     * ZDB_HOME and IAM_HOME hold the same value, so paths built on either one point into the same
     * installation tree.
     */
    private static final String ZDB_HOME = server_home + File.separator;
    private static final String IAM_HOME = server_home + File.separator;
    private static final String ZADOMAINFILEPATH = ZDB_HOME + "conf" + File.separator + "domain" + File.separator + "zadomain.properties";
    /**
     * With ZDB_HOME equal to server_home plus a separator, this path and SLBUILDINFOFILEPATH
     * resolve to the same build_info.properties file.
     */
    private static final String ZRBUILDINFOFILEPATH = ZDB_HOME + "conf" + File.separator + "build_info.properties";
	private static final String SLBUILDINFOFILEPATH = server_home + File.separator + "conf" + File.separator + "build_info.properties";
    /**
     * Directory that modifyTextInLangFile scans for language files matching a prefix.
     */
    private static final String REBRAND_DIR = IAM_HOME + "lib" + File.separator + "iam" + File.separator + "resources" + File.separator;
    private static final String I18N_RESOURCE_FILE = IAM_HOME + "lib" + File.separator + "iam" + File.separator + "resources" + File.separator + "I18NResources_en.properties";
	private static final String IAM_LANG_PROPS = IAM_HOME + "conf" + File.separator + "Accounts" + File.separator + "IAM" + File.separator + "locale" + File.separator + "languages_en.properties";
	private static final String SL_LANG_PROPS = server_home + File.separator + "conf" + File.separator + "languages.properties";
	private static final String ZDB_FAVICON = ZDB_HOME + "webapps" + File.separator + "ROOT" + File.separator + "favicon.ico";
	private static final String IAM_FAVICON = IAM_HOME + "webapps" + File.separator + "iam" + File.separator + "favicon.ico";
	private static final String IAM_STYLE_CSS = IAM_HOME + File.separator + "webapps" + File.separator + "iam" + File.separator + "styles" + File.separator + "style.css";
	private static final String IAM_ZTOPBAR_CSS = IAM_HOME + File.separator + "webapps" + File.separator + "iam" + File.separator + "styles" + File.separator + "ztopbar.css";
	private static final String IAM_LOGIN_CSS = IAM_HOME + File.separator + "webapps" + File.separator + "iam" + File.separator + "static" + File.separator + "iam3login.css";
	private static final String IAM_WEBLOGIN_CSS = IAM_HOME + File.separator + "webapps" + File.separator + "iam" + File.separator + "static" + File.separator + "weblogin.css";
	private static final String IAM_ACCOUNTSSTYLE_CSS = IAM_HOME + File.separator + "webapps" + File.separator + "iam" + File.separator + "v2" + File.separator + "components" + File.separator + "css" + File.separator + "accountsstyle.css";
	/**
	 * Files under op_files are the sources that the merge, copy and port-rewrite steps apply to
	 * the IAM web tree and the JRE.
	 */
	private static final String ZROP_ACCOUNTSSTYLE_CSS = server_home + File.separator + "op_files" + File.separator + "iam_op_accountsstyle.css";
	private static final String OP_COMMON_JS = server_home + File.separator + "op_files" + File.separator + "op_common.js";
	private static final String IAM_COMMON_JS = server_home + File.separator + "webapps" + File.separator + "iam" + File.separator + "v2" + File.separator + "components" + File.separator + "js" + File.separator + "common_profile.js";
    private static final String IAM_MOBILELOGIN_CSS = IAM_HOME + File.separator + "webapps" + File.separator + "iam" + File.separator + "static" + File.separator + "mobilelogin.css";
    private static final String IAM_NEW_MOBILELOGIN_CSS = IAM_HOME + File.separator + "webapps" + File.separator + "iam" + File.separator + "static" + File.separator + "newmobilelogin.css";
    private static final String ZROP_STYLE_CSS = server_home + File.separator + "op_files" + File.separator + "iam_op_style.css";
	private static final String ZROP_ZTOPBAR_CSS = server_home + File.separator + "op_files" + File.separator + "iam_op_ztopbar.css";
	private static final String ZROP_LOGIN_CSS = server_home + File.separator + "op_files" + File.separator + "reportsop-login.css";
    private static final String ZROP_MOBILELOGIN_CSS = server_home + File.separator + "op_files" + File.separator + "iam_op_mobilelogin.css";
    private static final String ZROP_NEW_MOBILELOGIN_CSS = server_home + File.separator + "op_files" + File.separator + "iam_op_newmobilelogin.css";
    private static final String APPPROPFILEPATH = server_home + File.separator + "conf" + File.separator + "app.properties";
    /**
     * YAML file shared by setDefaultConfigInIAMConf and changeProdNameInIAMConf. Each of them
     * rewrites the whole map it read.
     */
    private static final String IAM_OPCONF_YAML = server_home + File.separator + "conf" + File.separator + "onpremise_configurations.yml";
    private static final String PGSQL_EXT_CONF =  server_home + File.separator + "pgsql" + File.separator + "ext_conf" + File.separator + "00framework_ext.conf";
    private static final String PG_HBA = server_home + File.separator + "pgsql" + File.separator + "data" + File.separator + "pg_hba.conf";
    private static final String SYS_PROP = server_home + File.separator + "conf" + File.separator + "system_properties.conf";
    private static final String CONFIGURATION_PROP = server_home +File.separator + "conf" + File.separator +"configuration.properties";
    private static final String IAM_SECURITY_UNAUTH = server_home + File.separator + "webapps" + File.separator+ "iam"+ File.separator+ "WEB-INF"
    		+ File.separator + "security-unauth.xml";
    /**
     * os.name is a standard JVM property. The prefix tests below use it to pick Mac-specific or
     * Windows-specific paths.
     */
    private static final String OSNAME = System.getProperty("os.name");
    /**
     * Picks the wrapper file by OS name. For example, "Windows 10" starts with "Windows" and
     * selects wrapper.conf, while "Linux" selects wrapper_linux.conf.
     */
    private static final String ZDBWRAPPERCONF = server_home + File.separator + "conf" + File.separator + (OSNAME.startsWith("Windows") ? "wrapper.conf" : "wrapper_linux.conf");
    private static final String SECURITY_IMPORT = server_home +File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "securityxmls" + File.separator + "security-import.xml";
    private static final String ZDB_PERS_CONF = ZDB_HOME + "conf" + File.separator + "Persistence" + File.separator + "persistence-configurations.xml";
    /**
     * Source jars that handleJreJarsForEAR copies into the bundled JRE's lib/security directory.
     */
    private static final String JRE_EAR_LOCAL_POLICY_JAR = server_home + File.separator + "op_files" + File.separator + "local_policy.jar";
    private static final String JRE_EAR_US_EXPORT_JAR = server_home + File.separator + "op_files" + File.separator + "US_export_policy.jar";
    private static final String ZR_JRE_EAR_JAR1_MAC_PATH = server_home + File.separator + "jre" + File.separator + "Contents" + File.separator + "Home" + File.separator + "jre" + File.separator + "lib" + File.separator + "security" + File.separator + "local_policy.jar";
    private static final String ZR_JRE_EAR_JAR2_MAC_PATH = server_home + File.separator + "jre" + File.separator + "Contents" + File.separator + "Home" + File.separator + "jre" + File.separator + "lib" + File.separator + "security" + File.separator + "US_export_policy.jar";
    private static final String ZR_JRE_EAR_JAR1_WIN_LIN_PATH = server_home + File.separator + "jre" + File.separator + "lib" + File.separator + "security" + File.separator + "local_policy.jar";
    private static final String ZR_JRE_EAR_JAR2_WIN_LIN_PATH = server_home + File.separator + "jre" + File.separator + "lib" + File.separator + "security" + File.separator + "US_export_policy.jar";
	
	/**
	 * Source copy of the native library. handleFileOverwrites places it into pgsql/lib on
	 * non-Windows systems.
	 */
	private static final String LIBREADLINE_SO_SOURCE_FILE_PATH= server_home + File.separator + "op_files" + File.separator + "libreadline.so.6";
	
	private static final String LIBREADLINE_SO_TARGET_FILE_PATH= server_home + File.separator + "pgsql" + File.separator + "lib" + File.separator + "libreadline.so.6";
	
    /**
     * Positions in the list returned by getIpAddress. The host name is added first (index 0) and
     * the address second (index 1).
     */
    static int HOST_NAME = 0;
    static int IP_ADDRESS = 1;
    
    /**
     * Runs the steps in order. handleIAMChanges and handleRebrandingChanges come first, before the
     * remaining config steps. An exception escaping any step ends main and skips every later step.
     * handleJreJarsForEAR and updateReportsAppProperties catch their own exceptions, log them, and
     * let the run continue.
     */
    public static void main(String[] args) throws Exception {
    	handleIAMChanges();
		handleRebrandingChanges();
		updateReportsAppProperties();
		handleAddtionalChanges();
		handlePgsqlConfChanges();
		handleSysPropChanges();
		handleConfigurationPropChanges();
		handleImportFileSizeLimitChanges();
		handleJreJarsForEAR();
		handlePersistenceConfChanges();
    }
    
    /**
     * Copies the same two source jars to a different target layout depending on the OS.
     */
    public static void handleJreJarsForEAR() {
    	try {
            // Mac JRE bundles nest the runtime under jre/Contents/Home/jre, so they need their own
            // target paths. Windows and Linux use jre/lib/security directly.
            if(OSNAME.startsWith("Mac")) {
                Util.copyFile(JRE_EAR_LOCAL_POLICY_JAR, ZR_JRE_EAR_JAR1_MAC_PATH);
                Util.copyFile(JRE_EAR_US_EXPORT_JAR, ZR_JRE_EAR_JAR2_MAC_PATH);
                LOGGER.log(Level.INFO, "Jre jare copied successfully for mac build.");
            } else {
                Util.copyFile(JRE_EAR_LOCAL_POLICY_JAR, ZR_JRE_EAR_JAR1_WIN_LIN_PATH);
                Util.copyFile(JRE_EAR_US_EXPORT_JAR, ZR_JRE_EAR_JAR2_WIN_LIN_PATH);
                LOGGER.log(Level.INFO, "Jre jare copied successfully for windows or Linux build.");
            }
        } catch (Exception ex) {
        	LOGGER.log(Level.INFO, "Exception while copying the file.");
			ex.printStackTrace();
		}
    }
    
    /**
     * Creates an aplugin.lock marker file directly under server_home through Util.createNewFile.
     */
    private static void handleAddtionalChanges() {
    	
    	String plugInDetachFilePath = server_home + File.separator + "aplugin.lock";
    	Util.createNewFile(plugInDetachFilePath);
    	
    	
	}

	/**
	 * Targets the file element named FILENAME in security-import.xml and sets its max-size
	 * attribute to 1000000. This uses the same Util.updatePropInXMLFile argument pattern as the
	 * url entry in handleFileOverwrites.
	 */
	public static void handleImportFileSizeLimitChanges() {
        Util.updatePropInXMLFile(SECURITY_IMPORT, "file", "name", "FILENAME", "max-size", "1000000");
    }
    
    /**
     * The search strings include the old values. A file whose StartDBServer is not exactly
     * "false", or whose TransactionTimeOut is not exactly "300", with this quoting and spacing,
     * does not match these patterns.
     */
    public static void handlePersistenceConfChanges() {
        Util.findAndReplaceInFile(ZDB_PERS_CONF,"name=\"StartDBServer\" value=\"false\"","name=\"StartDBServer\" value=\"true\"");
        Util.findAndReplaceInFile(ZDB_PERS_CONF,"name=\"TransactionTimeOut\" value=\"300\"","name=\"TransactionTimeOut\" value=\"1800\"");
    }
    
    /**
     * The leading two spaces in "  trust" limit the replacement to occurrences preceded by two
     * spaces in pg_hba.conf.
     */
    public static void handlePgsqlConfChanges() {
        Util.findAndReplaceInFile(PG_HBA,"  trust","  md5");
        // Each of these calls passes a single setting line to Util.appendLinesToFile. Nothing in
        // this method checks whether a setting is already present in 00framework_ext.conf.
        Util.appendLinesToFile(PGSQL_EXT_CONF,"escape_string_warning = off");
        Util.appendLinesToFile(PGSQL_EXT_CONF,"standard_conforming_strings = off");
        Util.appendLinesToFile(PGSQL_EXT_CONF,"log_hostname = on");
        Util.appendLinesToFile(PGSQL_EXT_CONF,"shared_buffers = 512MB");
        Util.appendLinesToFile(PGSQL_EXT_CONF,"work_mem = 128MB");
        Util.appendLinesToFile(PGSQL_EXT_CONF,"log_line_prefix = '[%m]:'");
        Util.appendLinesToFile(PGSQL_EXT_CONF,"wal_keep_segments = 10");
        Util.appendLinesToFile(PGSQL_EXT_CONF,"wal_log_hints = on");
    }
    
    /**
     * Writes ten key/value pairs into system_properties.conf one at a time.
     * handleConfigurationPropChanges writes the same ten keys plus ignore.tinyint.validation, so a
     * change to one list usually belongs in both.
     */
    public static void handleSysPropChanges() throws Exception {
        Util.updateKeyValuePair(SYS_PROP, "dbobject.namelength", "255");
        Util.updateKeyValuePair(SYS_PROP, "accounts.setup.class", "com.zoho.accounts.onpremise.OnPremiseAccountsSetup");
        Util.updateKeyValuePair(SYS_PROP, "isPostgreBuild", "true");
        Util.updateKeyValuePair(SYS_PROP, "com.adventnet.mfw.bean.BeanProxy", "com.adventnet.mfw.bean.BeanProxy");
        Util.updateKeyValuePair(SYS_PROP, "service.name", "AaaServer");
        Util.updateKeyValuePair(SYS_PROP, "disable.isc.signature", "true");
        Util.updateKeyValuePair(SYS_PROP, "accounts.query.set.distinct", "true");
        Util.updateKeyValuePair(SYS_PROP, "AuthInterface", "com.adventnet.persistence.IAMAuth");
        Util.updateKeyValuePair(SYS_PROP, "license.validator.class", "com.zoho.mickey.license.DefaultLicenseValidator");
        Util.updateKeyValuePair(SYS_PROP, "force.restore", "true");
    }
    
    /**
     * Collects the settings into a Properties object and hands it to Util.writeIntoPropertyFile in
     * a single call. InstallTxt.loadProps runs first, although no InstallTxt value is read
     * afterwards in this method.
     */
    public static void handleConfigurationPropChanges() throws Exception {
        LOGGER.log(Level.INFO, "About to update file : {0}", CONFIGURATION_PROP);
        InstallTxt.loadProps();
        Properties newzrprops = new Properties();
        newzrprops.put("dbobject.namelength", "255");
        newzrprops.put("accounts.setup.class", "com.zoho.accounts.onpremise.OnPremiseAccountsSetup");
        newzrprops.put("isPostgreBuild", "true");
        newzrprops.put("com.adventnet.mfw.bean.BeanProxy", "com.adventnet.mfw.bean.BeanProxy");
        newzrprops.put("service.name", "AaaServer");
        newzrprops.put("disable.isc.signature", "true");
        newzrprops.put("accounts.query.set.distinct", "true");
        newzrprops.put("AuthInterface", "com.adventnet.persistence.IAMAuth");
        newzrprops.put("license.validator.class", "com.zoho.mickey.license.DefaultLicenseValidator");
        newzrprops.put("force.restore", "true");
        newzrprops.put("ignore.tinyint.validation", "true");
        Util.writeIntoPropertyFile(CONFIGURATION_PROP, newzrprops, false);
        LOGGER.log(Level.INFO, "Successfully updated file : {0}", CONFIGURATION_PROP);
	}
    
    /**
     * Reads user.emailid twice: once for the org XML default users and once for the YAML support
     * address. Both YAML read-modify-write passes run in sequence. This method writes the system
     * configuration defaults, and handleRebrandingChanges later adds the product-name keys on top
     * of them.
     */
    public static void handleIAMChanges() throws Exception
    {
    	Util.addDefaultUsersInOrgXml(InstallTxt.getProp("user.emailid"));
    	Util.updateConfigInAaaServerApp();
    	Util.addAppInAppAccounts();
        setDefaultConfigInIAMConf(InstallTxt.getProp("user.emailid"));
        handleFileOverwrites();
        handleCssMergeFileMerge();
        handlePortChangeInCommonJs();
        // Removes the IAM.OR entry from the English I18N resource file after the other IAM edits
        // have run.
        Util.removePropFromPropertiesFile("IAM.OR", I18N_RESOURCE_FILE);
    }
    
    /**
     * Pairs each IAM stylesheet with its op_files counterpart. style.css takes iam_op_style.css,
     * and accountsstyle.css takes iam_op_accountsstyle.css.
     */
    public static void handleCssMergeFileMerge(){
    	Util.mergeFiles(IAM_STYLE_CSS, ZROP_STYLE_CSS);
    	Util.mergeFiles(IAM_ACCOUNTSSTYLE_CSS, ZROP_ACCOUNTSSTYLE_CSS);
    }
    
    /**
     * The pattern is a regex for a quote, a colon, 3 or 4 digits, and a quote. For example,
     * "':8443'" with a port of 9443 becomes "':9443'". Five-digit ports such as ':10443' do not
     * match. If reports.https.port is missing, the inserted text becomes ":null".
     */
    public static void handlePortChangeInCommonJs() {
        String reportsHttpsPort = InstallTxt.getProp("reports.https.port");
        Util.findAndReplaceInFile(OP_COMMON_JS,"':\\d{3,4}'","':"+reportsHttpsPort+"'");
    }
    
    /**
     * Merges common_profile.js with op_common.js, passing true as the extra flag, and then
     * rewrites the port in op_common.js. getAbsolutePath resolves a relative server_home against
     * the working directory.
     */
    public static void handleJsFileMerge() {
        Util.mergeFiles(IAM_COMMON_JS,new File(OP_COMMON_JS).getAbsolutePath(),true);
        handlePortChangeInCommonJs();
    }
    
    public static void handleFileOverwrites() throws Exception {
    	// Overwrites IAM's English language file with the server's languages.properties.
    	Util.copyFile(SL_LANG_PROPS, IAM_LANG_PROPS);

        // The favicon is copied only when the source exists, so a missing source file leaves IAM's
        // own icon unchanged.
        File favicon = new File(ZDB_FAVICON);
    	if (favicon.exists())
    	{
        	Util.copyFile(ZDB_FAVICON, IAM_FAVICON);
    	}
    	// Sets the threshold attribute to 100 on the url entry whose path is
    	// /apiauthtoken/nb/create in security-unauth.xml.
    	Util.updatePropInXMLFile(IAM_SECURITY_UNAUTH, "url", "path", "/apiauthtoken/nb/create", "threshold", "100");
		
		// This check lowercases os.name and searches for "windows" anywhere in it. Any non-Windows
		// OS, including Mac, takes the branch.
		if (System.getProperty("os.name").toLowerCase().indexOf("windows") == -1) {
			File dir = new File(LIBREADLINE_SO_TARGET_FILE_PATH);
            // The copy happens only when the target is absent, so an existing libreadline.so.6 in
            // pgsql/lib is left as it is.
            if(!dir.exists()) 
			{
				LOGGER.log(Level.SEVERE, "[COLDB]: Copying libreadline.so.6");
				Util.copyFile(LIBREADLINE_SO_SOURCE_FILE_PATH, LIBREADLINE_SO_TARGET_FILE_PATH);
			}
			else
			{
				LOGGER.log(Level.SEVERE, "[COLDB]: libreadline.so.6 already exists");
			}
		}
    }
    
    /**
     * handleZRDomainChanges runs first because it calls InstallTxt.loadProps. The product name it
     * uses then feeds the YAML, both build_info paths and the wrapper settings.
     */
    public static void handleRebrandingChanges() throws Exception
    {
        LOGGER.log(Level.INFO, "RebrandHandler ** Changes START");
        handleZRDomainChanges();
        changeProdNameInIAMConf(InstallTxt.getProductName());
        Util.updateKeyValuePair(ZRBUILDINFOFILEPATH, "PRODUCT_NAME", InstallTxt.getProductName());
        Util.updateKeyValuePair(SLBUILDINFOFILEPATH, "PRODUCT_NAME", InstallTxt.getProductName());
        handleProdNameInWrapper(InstallTxt.getProductName());
        LOGGER.log(Level.INFO, "RebrandHandler ** Changes END");
    }
    
    public static void handleProdNameInWrapper(String productName) throws Exception {
        LOGGER.log(Level.INFO, "About to perform wrapper changes");
        // Strips all whitespace to build the service name, while the display name keeps the
        // original spacing. For example, "Acme Reports" gives the service name AcmeReportsServer
        // and the display name "Acme Reports Server". A null productName fails here with a
        // NullPointerException.
        String serviceName = productName.replaceAll("\\s","");
        Util.updateWrapperConf(ZDBWRAPPERCONF, "wrapper.ntservice.name", serviceName + "Server");
        Util.updateWrapperConf(ZDBWRAPPERCONF, "wrapper.ntservice.displayname", productName + " Server");
        Util.updateWrapperConf(ZDBWRAPPERCONF, "wrapper.ntservice.description", productName + " Server");
        LOGGER.log(Level.INFO, "Successfully performed wrapper changes");
    }
    
    /**
     * Reads app.properties, sets four admin lists to a fixed placeholder address, and points three
     * sender and support keys at support.emailid. It then writes the result back.
     */
    public static void updateReportsAppProperties(){
        LOGGER.log(Level.INFO,"About to update file : "+APPPROPFILEPATH);
        try{
        	Properties properties=Util.readPropertiesFile(APPPROPFILEPATH);
            properties.setProperty("zr.dm.adminlist","template.admin@example.com");
            properties.setProperty("adminconsole.userslist","template.admin@example.com");
            properties.setProperty("coldb.alert.mail.id","template.admin@example.com");
            properties.setProperty("zdb.coldb.adminlist","template.admin@example.com");
            // Properties.setProperty rejects a null value with a NullPointerException. If
            // support.emailid is missing, the catch below logs the error and app.properties is not
            // written.
            properties.setProperty("zdb.sysgen.mailid", InstallTxt.getProp("support.emailid"));
            properties.setProperty("mail.smtp.from",InstallTxt.getProp("support.emailid"));
            properties.setProperty("crmplus.support.mailid",InstallTxt.getProp("support.emailid"));
            Util.writeIntoPropertyFile(APPPROPFILEPATH, properties, false);
            LOGGER.log(Level.INFO,"Successfully updated file : "+APPPROPFILEPATH);
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception while updating file : "+APPPROPFILEPATH);
            e.printStackTrace();
        }
    }

    /**
     * Uses the default onpremise_configurations.yml path. The two-argument form lets a caller
     * point at another YAML file with the same layout.
     */
    public static void setDefaultConfigInIAMConf(String userEmailId) throws Exception {
        setDefaultConfigInIAMConf(userEmailId, IAM_OPCONF_YAML);
    }

    /**
     * Expects a top-level aaaserver map containing a system.configurations map. If either is
     * absent, the lookup returns null and the next access throws a NullPointerException before
     * anything is written.
     */
    public static void setDefaultConfigInIAMConf(String userEmailId, String file) throws Exception
    {
        Map iamConfMap = Util.readConfYamlFile(file);
        Map aaaServerMap = (Map)iamConfMap.get("aaaserver");
        Map sysConfMap = (Map)aaaServerMap.get("system.configurations");
        sysConfMap.put("smtp.auth.enable", "false");
        // support.emailid is the only value in this block that comes from the caller. All the
        // other entries are fixed defaults.
        sysConfMap.put("support.emailid", userEmailId);
        sysConfMap.put("iam.copyright.year", "2021");
        sysConfMap.put("block.emaildomain", "@xyz.com");
        sysConfMap.put("min.username.length", "2");
        sysConfMap.put("deactivateuser.notify.email", "test@test.com");
        sysConfMap.put("notify.email", "test@test.com");
        sysConfMap.put("alert.picker", "test@test.com");
        sysConfMap.put("iam.multidc.blockdomains", "false");
        sysConfMap.put("iamtickets.threshold", "10");
        sysConfMap.put("enable.weblogin.throttle", "true");
        sysConfMap.put("weblogin.threshold", "10");
        sysConfMap.put("hide.headerlinks", "true");
        sysConfMap.put("weblogin.allowed.threshold.percentage", "80");
        sysConfMap.put("weblogin.allowed.skipoption.percentage", "100");
        sysConfMap.put("securemode.default.value", "false");
        sysConfMap.put("disable.login.csrf.check", "true");
        sysConfMap.put("password.strength.threshold", "0");
        sysConfMap.put("proxyapi.iterator.threshold", "40000");
        sysConfMap.put("supportedlanguages", "en,zh,ja,fr,it,es,pt,de,nl,ru,pl,tr,hu,br,tw");
        sysConfMap.put("check.portal.unconfirmeduser", "false");
        sysConfMap.put("plus.character.allowed.domain.regex", "onprem.example|op.com|corp.example");
        sysConfMap.put("onpremise.clear.previous.sessions", "true");
        sysConfMap.put("iam.context.path", "iam");
        sysConfMap.put("trusted.domain.pattern", ".*");
        sysConfMap.put("blocked.emaildomains.pattern","");
        sysConfMap.put("enable.tfa","true");
        sysConfMap.put("mail.no.reply","");
        sysConfMap.put("ipinfo.enabled","false");
        sysConfMap.put("iam.adt.cookie.name", "_zropiamadt");
        sysConfMap.put("iam.bdt.cookie.name", "_zropiambdt");
        sysConfMap.put("ignore.username.email.post", "true");
        
        // An existing zrop section keeps its other keys. A missing section starts as an empty map.
        Map zropMap = (Map) iamConfMap.get("zrop");
        if(zropMap == null){
        	zropMap = new HashMap();
        }
        
        // The oauthscopes entry is replaced by a freshly built map, so any scopes previously
        // stored under zrop.oauthscopes are dropped.
        Map oauthMap = getOAuthScopes(file, zropMap);
        
        zropMap.put("oauthscopes", oauthMap);
        LOGGER.log(Level.INFO, "After updating oauthscopes {0}", zropMap);
        
        iamConfMap.put("zrop", zropMap);
       	// Writes the whole map back, including untouched sections, to the same file it was read
       	// from.
       	Util.writeIntoConfYamlFile(iamConfMap, file);
    }
    
	/**
	 * Uses the default YAML path and an empty zrop map. The result is the same as the two-argument
	 * form, because neither argument affects the scopes built.
	 */
	public static Map getOAuthScopes() throws Exception {
		return getOAuthScopes(IAM_OPCONF_YAML, new HashMap());
	}
    
	
    /**
     * The result depends only on the fixed scope list, and zropMap appears only in the log line.
     * For example, "data" maps to type 2 (an Integer), operations "READ,CREATE,UPDATE,DELETE,ALL",
     * READ "data - READ", and likewise for UPDATE, CREATE, DELETE and ALL. Nine scope entries are
     * produced.
     */
    public static Map getOAuthScopes(String file, Map zropMap) throws Exception{
    	LOGGER.log(Level.INFO, "Before updating oauthscopes {0}", zropMap);
    	String[] scopes = {"data","usermanagement","embed","share","modeling","metadata","mobileapi","mobilebi","dashboardapi"};
    	Map oauthMap = new HashMap();
    	for(String scope: scopes){
    		Map confMap = new HashMap();
        	confMap.put("type", 2);
        	confMap.put("operations", "READ,CREATE,UPDATE,DELETE,ALL");
        	confMap.put("READ", scope+" - READ");
        	confMap.put("UPDATE", scope+" - UPDATE");
        	confMap.put("CREATE", scope+" - CREATE");
        	confMap.put("DELETE", scope+" - DELETE");
        	confMap.put("ALL", scope+" - ALL");
        	oauthMap.put(scope, confMap);
    	}
    	LOGGER.log(Level.INFO, "OAuthMap returned {0}", oauthMap);
    	return oauthMap;
    }
    
    /**
     * Performs the same read-modify-write on the YAML file as setDefaultConfigInIAMConf, so it
     * must follow that method to keep its defaults. The three partner and template keys all
     * receive the product name unchanged.
     */
    public static void changeProdNameInIAMConf(String productName) throws Exception {
        Map iamConfMap = Util.readConfYamlFile(IAM_OPCONF_YAML);
        Map aaaServerMap = (Map)iamConfMap.get("aaaserver");
        Map sysConfMap = (Map)aaaServerMap.get("system.configurations");
        sysConfMap.put("partner.name", productName);
        sysConfMap.put("partneraccount.defaultname", productName);
        sysConfMap.put("send.iam3.mail.templates", productName);
        
		// The first help link is chosen when the product name matches one fixed name exactly
		// (case-sensitive) or when InstallTxt.isOpOEM() returns true. Every other name gets the
		// second link.
		if(productName.equals("Zoho Analytics") || InstallTxt.isOpOEM())
		{
			sysConfMap.put("iam.helplink", "https://www.vendor-two.example/analytics/help/onpremise/overview.html");
		}
		else
		{
			sysConfMap.put("iam.helplink", "https://www.vendor-one.example/analytics-plus/help/index.html");
		}
        Util.writeIntoConfYamlFile(iamConfMap, IAM_OPCONF_YAML);
    }
  
    /**
     * Builds the domain properties from installer values. support.emailid fills three keys and
     * user.emailid fills AUDIT_MAIL_ID. Properties.put throws a NullPointerException for a null
     * value, so a missing installer key aborts this method before the write. There is no catch, so
     * the exception reaches main.
     */
    public static void handleZRDomainChanges(){
        LOGGER.log(Level.INFO, "About to update file : {0}", ZADOMAINFILEPATH);
        InstallTxt.loadProps();
        Properties newzrprops = new Properties();
        //zr domain properties change
        newzrprops.put("PRODUCT_NAME", InstallTxt.getProductName());
        newzrprops.put("REBRANDED_PRODUCT_NAME", InstallTxt.getProductName());
        newzrprops.put("BROWSER_TXT", InstallTxt.getProductName());
        newzrprops.put("PRODUCT_EDITION", InstallTxt.getProp("product.edition"));
        newzrprops.put("SUPPORT_MAIL_ID", InstallTxt.getProp("support.emailid"));
        newzrprops.put("INTEG_AUDIT_MAIL_ID", InstallTxt.getProp("support.emailid")); 
        newzrprops.put("CONTACT_NUMBER", InstallTxt.getProp("contact.number"));
        newzrprops.put("SHARETO_SUPPORT_MAILID", InstallTxt.getProp("support.emailid"));
        newzrprops.put("SALES_MAIL_ID", InstallTxt.getProp("sales.emailid"));
        newzrprops.put("AUDIT_MAIL_ID", InstallTxt.getProp("user.emailid"));
        Util.writeIntoPropertyFile(ZADOMAINFILEPATH, newzrprops, false);
        LOGGER.log(Level.INFO, "Successfully updated file : {0}", ZADOMAINFILEPATH);
    }
    
    /**
     * Writes only the IS_REBRANDED key, set to false, using the same Util.writeIntoPropertyFile
     * call and flag as handleZRDomainChanges.
     */
    public static void resetRebranding(){
        LOGGER.log(Level.INFO, "About to update file : {0}", ZADOMAINFILEPATH);
        Properties newzrprops = new Properties();
        //zr domain properties change
        newzrprops.put("IS_REBRANDED", "false");
        Util.writeIntoPropertyFile(ZADOMAINFILEPATH, newzrprops, false);
        LOGGER.log(Level.INFO, "Successfully updated file : {0}", ZADOMAINFILEPATH);
    }
    
    /**
     * Replaces one key's value in every .properties file in REBRAND_DIR whose name starts with
     * filePrefix. For example, the prefix "I18NResources" matches I18NResources_en.properties and
     * I18NResources_fr.properties.
     */
    public static void modifyTextInLangFile(String filePrefix,final String key,final String value){
        LOGGER.log(Level.INFO, "RebrandHandler ** entering modifyTextInLangFile");
        File dir = new File(REBRAND_DIR);
        
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
            return name.startsWith(filePrefix) && name.endsWith(".properties");
            }
        });
         
        java.io.FileInputStream in = null;
        java.io.FileOutputStream out = null;
      
        // Each file is handled on its own, so a failure on one file is logged and the loop moves
        // on to the next.
        for(File langFile : files){
            try{
                in = new java.io.FileInputStream(langFile);
                Properties props=new Properties();
                props.load(in);
                boolean toModify = false;
                String valString = props.getProperty(key);
                // only keys that already carry a non-blank value are replaced
                if(valString != null && !valString.trim().equals("")){
                	toModify = true;
                	props.put(key, value);
                }
                // Only files that actually had the key are rewritten. Properties.store writes a
                // timestamp header and does not keep the file's original comments or key order.
                if(toModify){
                    out = new FileOutputStream(langFile);
                    props.store(out, null);
                    LOGGER.log(Level.INFO, "modifyTextInLangFile ** Successfully modified properties in file " + langFile.getAbsolutePath());
                }
            } catch(Exception ie){
                LOGGER.log(Level.SEVERE, "modifyTextInLangFile ** Exception while modifying file " + langFile.getAbsolutePath() + " * Reason : " + ie.getMessage());
                ie.printStackTrace();
            }finally{
                try{
                    in.close();
                    out.close();
                }catch(Exception e){                    
                }
            }
        }       
        LOGGER.log(Level.INFO, "RebrandHandler ** exiting modifyTextInLangFile");
    }
    
    /**
     * Returns [hostName, address] for the local host. The list is created before the lookup, so an
     * UnknownHostException yields an empty list rather than null. Callers should check the size
     * before indexing with HOST_NAME or IP_ADDRESS.
     */
    public static List<String> getIpAddress(){
        List hostNameInfo=null;
        String ipAddress =null;
        try{
             hostNameInfo=new ArrayList<String>();
             InetAddress ip = InetAddress.getLocalHost();
             String hostName=ip.getHostName();
             ipAddress= ip.getHostAddress(); 
             hostNameInfo.add(hostName);
             hostNameInfo.add(ipAddress);
        }catch(UnknownHostException e){
            LOGGER.log(Level.SEVERE,"Error while fetching the ip address :: {0}", new Object[]{e.getMessage()});
        }
        return hostNameInfo; 
    }

}
