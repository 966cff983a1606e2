/*
 * Prepares a server installation around the service lifecycle: create() applies one-off file fixes
 * and start() lays out the web application and opens a browser. Every path is built once, at class
 * load, from the server home directory. create() runs three independent blocks, each keyed on a
 * lock file: an OEM property and CSS merge, a post-update fix that rewrites conf and language
 * files and then deletes its own marker files, and a Jira plugin settings change. start() is what
 * deletes the OEM lock, so the merge in create() only happens while that lock is still present.
 * Only doLangFileChanges and doConfFileChanges are called by the lifecycle methods shown.
 */
package com.zoho.servicelauncher;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.zoho.db.onpremise.ha.OPHAUtil;
import com.adventnet.zoho.db.onpremise.qa.ZROPInitialSetup;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.zoho.sas.container.AppResources;
import com.zoho.servicelauncher.tools.conffileupdater.ConfFileChanges;
import com.zoho.servicelauncher.util.ExtractWar;
import com.zoho.servicelauncher.util.InstallTxt;
import com.zoho.servicelauncher.util.LaunchBrowser;
import com.zoho.servicelauncher.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BIService implements Service {

    private static final Logger LOGGER = Logger.getLogger(BIService.class.getName());
    /**
     * The SERVER_HOME environment variable wins over the server.home system property. Because it
     * is read in a static initializer, every path field below is fixed from the value present at
     * class load.
     */
    private static String server_home = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home");
    private static String sharedFolder = server_home + File.separator + "shared";
    /**
     * Acts as an "OEM merge pending" flag: create() merges files while it exists, and start()
     * deletes it.
     */
    private static String lockFileOEM = server_home + File.separator + "doOEMMerge.lck";
    private static String jiraPluginLockFile = server_home + File.separator + "quicksetupjira.lock";
    private static String appPropsFile = server_home + File.separator + "conf" + File.separator + "app.properties";
    private static String appPropsOEMFile = server_home + File.separator + "conf" + File.separator + "app_oem.properties";
    private static String zaDomainFile = server_home + File.separator + "conf" + File.separator + "domain" + File.separator + "zadomain.properties";
    private static String zaDomainOEMFile = server_home + File.separator + "conf" + File.separator + "domain" + File.separator + "zadomain.properties_oem";
    private static String langDir = server_home + File.separator + "lib" + File.separator + "iam" + File.separator + "resources";
    private static String iamMessFile = langDir + File.separator + "MessageResources_en.properties";
    private static String zrsbodyFileOEM = server_home + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "zdbjs" + File.separator + "templates" + File.separator + "models" + File.separator + "ZRSBody_oem.js";
    private static String zrsbodyFile = server_home + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "zdbjs" + File.separator + "templates" + File.separator + "models" + File.separator + "ZRSBody.js";
    private static String zrsbodyFileAPLUS = server_home + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "zdbjs" + File.separator + "templates" + File.separator + "models" + File.separator + "ZRSBody_aplus.js";
    private static String zrsbodyFileZROP = server_home + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "zdbjs" + File.separator + "templates" + File.separator + "models" + File.separator + "ZRSBody_zrop.js";
    private static String aplusWhiteLogoBrand = server_home + File.separator + "brand" + File.separator + "webapps"+ File.separator+"ROOT"+ File.separator+"themes"+ File.separator+"common"+ File.separator+"images"+ File.separator+"zdblogoWhite.png";
    private static String aplusWhiteLogo = server_home + File.separator + "webapps"+ File.separator+"ROOT"+ File.separator+"themes"+ File.separator+"common"+ File.separator+"images"+ File.separator+"zdblogoWhite.png";
    /**
     * The presence of web.xml is the sign that ROOT.war has already been unpacked into rootDir;
     * when it is absent, both create() and start() extract the war again.
     */
    private static File webXmlFile = new File(BIService.server_home + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "web.xml");
    private static File rootWar = new File(BIService.server_home + File.separator + "webapps" + File.separator + "ROOT.war");
    private static File rootDir = new File(BIService.server_home + File.separator + "webapps" + File.separator + "ROOT");
    private static String iamLoginCss = server_home + File.separator + "webapps" + File.separator + "iam" + File.separator + "static" + File.separator + "iam3login.css";
    private static String zropLoginOEMCss = server_home + File.separator + "op_files" + File.separator + "iam3login_oem.css";
    private static final String I18N_RESOURCE_FILE = server_home + File.separator + "lib" + File.separator + "iam" + File.separator + "resources" + File.separator + "I18NResources_en.properties";
    private static final String ZADOMAINFILEPATH = server_home + File.separator + "conf" + File.separator + "domain" + File.separator + "zadomain.properties";
    /**
     * Built from the AppResources server.dir property rather than server_home, unlike the other
     * paths.
     */
    private static String opInstallTxt = AppResources.getProperty("server.dir") + File.separator + "conf" + File.separator + "install.txt";
    /**
     * Computed once at class load. It is true only when the Jira lock file under server.dir exists
     * and install.txt's trimmed.build.name equals "jirasoftopplugin". A missing key falls back to
     * the string "null", which yields false.
     */
    public static Boolean isJIRASW_OP_PLUGIN = new File(AppResources.getProperty("server.dir") + File.separator + "quicksetupjira.lock").exists() && ZDBFileUtil.getFileAsProperties(opInstallTxt).getProperty("trimmed.build.name","null").equals("jirasoftopplugin");

    /**
     * The presence of this lock marks a pending post-update fix. create() deletes it together with
     * propFileName, so the fix runs once per update.
     */
    String lckFileName = server_home + File.separator + "bin" + File.separator + "updatemanagerissue.lck";
    String propFileName = server_home + File.separator + "conf" + File.separator + "updateProperties.txt";
    /**
     * Assigned by doConfFileChanges on each run.
     */
    ConfFileChanges confChanges = null;

    @Override
    public void create(DataObject serviceDO) throws Exception {
        LOGGER.info("###About to create BIService###");
        // mkdir creates only the last path element and its result is ignored, so create() goes on
        // even if the folder could not be made.
        if (!new File(sharedFolder).exists()) {
            new File(sharedFolder).mkdir();
            LOGGER.info("###BIService : Folder created  : " + sharedFolder);
        }
        // OEM overrides are merged into app.properties, zadomain.properties and the IAM login CSS;
        // start() later removes the lock.
        if (new File(lockFileOEM).exists()) {
            LOGGER.info("File : " + lockFileOEM + " * exists.  About to perform file merge");
            Util.mergePropertyFiles(appPropsFile, appPropsOEMFile);
            LOGGER.info("Successfully merged file : " + appPropsOEMFile + " into " + appPropsFile);
            Util.mergePropertyFiles(zaDomainFile, zaDomainOEMFile);
            LOGGER.info("Successfully merged file : " + zaDomainOEMFile + " into " + zaDomainFile);
            Util.mergeFiles(iamLoginCss, zropLoginOEMCss);
            LOGGER.info("Successfully merged file : " + iamLoginCss + " into " + zropLoginOEMCss);
        } else {
            LOGGER.info("File : " + lockFileOEM + " * does not exist.");
        }
        if (new File(lckFileName).exists()) {
            LOGGER.info("###About to do Mandatory Fix for UpdateManager issue###");
            // In HA mode the server path inside updateProperties.txt is rewritten before the file
            // is read, so the conf changes below see the updated value.
            if(OPHAUtil.isHAEnabled())
            {
                LOGGER.info("[HA] Going to update serverpath in updateProperties.txt");
                OPHAUtil.updateServerPathInUpdatePropertiesFile(propFileName);
            }
            // The order matters: read the properties, apply the conf and language changes, then
            // delete the lock and properties files. Both helper methods catch their own
            // exceptions, so the deletes still run if a change fails.
            Properties prop = Util.readTxtFile(propFileName);
            this.doConfFileChanges(prop);
            LOGGER.info("###Done fixing Mandate UpdateManager issue###");
            this.doLangFileChanges();
            new File(lckFileName).delete();
            new File(propFileName).delete();
            if (!webXmlFile.exists())
            {
                ExtractWar.extract(BIService.rootWar, BIService.rootDir);
            }
            Util.copyFile(server_home + File.separator + "webapps" + File.separator + "security-properties.xml", rootDir + File.separator + "WEB-INF"+File.separator+"security-properties.xml");
            // Applies only when the installed product name matches this exact string. It writes a
            // CONTACT_NUMBER entry into zadomain.properties.
            if(InstallTxt.getProductName().equals("CalvoDex Analytics Plus"))
            {
                Properties contactProp = new Properties();
                contactProp.put("CONTACT_NUMBER", "+1 555 010 0100");
                Util.writeIntoPropertyFile(ZADOMAINFILEPATH, contactProp, false);
            }
        }
        // For the Jira plugin, app.properties gets TABLAYER=2 and hide.header.tab=true. A failure
        // is logged at SEVERE and does not stop create().
        if(new File(jiraPluginLockFile).exists()) {
            LOGGER.info("###About to do Jira plugin BIService tasks###");
            Properties properties = Util.readPropertiesFile(appPropsFile);
            try {
                properties.setProperty("TABLAYER","2");
                properties.setProperty("hide.header.tab","true");
                Util.writeIntoPropertyFile(appPropsFile, properties, true);
                LOGGER.info("###Done updating Jira Plugin related properties change task###");
            } catch(Exception e){
                LOGGER.log(Level.SEVERE, "Exception in changing properties for jira plugin while updating file - {0} : {1} ", new Object[]{appPropsFile, e});
            }
        }
        LOGGER.info("###BIService created###");
    }

    @Override
    public void start() throws Exception {
        LOGGER.info("###About to start BIService###");
        // Covers the case where create() skipped extraction because no update lock was present.
        if (!webXmlFile.exists()) {
            ExtractWar.extract(BIService.rootWar, BIService.rootDir);
        }
        // Deleting the lock here means a later create() will not repeat the OEM merge; the OEM
        // body script is copied over ZRSBody.js.
        if (new File(lockFileOEM).exists()) {
            Util.deleteFile(lockFileOEM);
            Util.copyFile(zrsbodyFileOEM, zrsbodyFile);
        }
        // The product name chooses which body script is copied to ZRSBody.js. The other branch
        // also copies the branded white logo, when it exists, over the default one.
        if(InstallTxt.getProductName().equals("Zoho Analytics"))
        {
            Util.copyFile(zrsbodyFileZROP, zrsbodyFile);
        }
        else
        {
            Util.copyFile(zrsbodyFileAPLUS, zrsbodyFile);
            if(new File(aplusWhiteLogoBrand).exists()){
                Util.copyFile(aplusWhiteLogoBrand,aplusWhiteLogo);
            }
        }
        String osName = System.getProperty("os.name");
        LOGGER.info("###BIService osName###  : " + osName);
        LOGGER.info("###BIService Started###");
        // The browser opens only outside pre-packaging and outside the Jira plugin build. The log
        // line after this runs in either case.
        if( ! ZROPInitialSetup.isPrePackaging() && ! this.isJIRASW_OP_PLUGIN) {
            LaunchBrowser.launchWebBrowser(osName);
        }
        LOGGER.info("###Browser launched###");
    }
    @Override
    public void stop() throws Exception {                                    //Nothing to do
    }

    @Override
    public void destroy() throws Exception {                                 //Nothing to do
    }
    /**
     * The previous build number defaults to "3600" when the properties lack PreviousBuildNumber. A
     * non-numeric value makes Integer.parseInt throw, which lands in the catch, so the update is
     * skipped and only logged. The finally block restores user.dir on every path; for example,
     * /opt/srv/bin becomes /opt/srv/bin/.. only for the length of updateChanges.
     */
    private void doConfFileChanges(Properties prop) {
        String oldBuildNumber1 = prop.getProperty("PreviousBuildNumber", "3600");
        // Conf updates run relative to the parent of the current working directory; restored afterwards
        String rootDir = System.getProperty("user.dir");
        System.setProperty("user.dir", rootDir + File.separator + "..");
        this.confChanges = new ConfFileChanges();
        LOGGER.log(Level.INFO, "build no" + oldBuildNumber1);
        try {
            this.confChanges.updateChanges(Integer.parseInt(oldBuildNumber1), prop);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "!!!!!!!!!!!!!!Error in updating conf file");
            e.printStackTrace();
        } finally {
            System.setProperty("user.dir", rootDir);
        }
    }
    
    /**
     * Copies each old key's value to its new key name and leaves the old key in place. For
     * example, conn.passwordmanagerpro.template.dbid=12 also yields
     * conn.passwordmanager.template.dbid=12. The file is rewritten even when no old key is
     * present, and any exception is only logged.
     */
    private void replaceKeyInAppProps() {
        try {
            Map<String, String> oldVsCurrentKeyName = new HashMap<>();
            oldVsCurrentKeyName.put("conn.passwordmanagerpro.template.dbid", "conn.passwordmanager.template.dbid");

            Properties props = Util.readPropertiesFile(appPropsFile);

            for (Map.Entry<String, String> entry : oldVsCurrentKeyName.entrySet()) {

                String oldKeyName = entry.getKey();
                String newKeyName = entry.getValue();
                if (props.containsKey(oldKeyName)) {
                    String value = props.getProperty(oldKeyName);
                    props.setProperty(newKeyName, value);
                }
            }
            Util.writeIntoPropertyFile(appPropsFile, props, true);
            LOGGER.log(Level.INFO, "Successfully done with appendConnPrefixToTempIds in the app.properties");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Problem in appending conn. prefix to the template.dbid keys..");
        }

    }
    /**
     * Takes the welcome title and the "or" text from the English message file, removes IAM.OR from
     * the English I18N resource file, and writes both values into the MessageResources_ file group
     * under langDir.
     */
    private void doLangFileChanges() {
        try {
            LOGGER.log(Level.INFO, "About to update IAM Languages files");
            Properties messProps = Util.readPropertiesFile(iamMessFile);
            String title = messProps.getProperty("IAM.HOME.WELCOMEPAGE.TITLE1");
            String orText = messProps.getProperty("IAM.OR");
            Util.removePropFromPropertiesFile("IAM.OR", I18N_RESOURCE_FILE);
            Util.writeIntoIAMLangFileGroup(langDir, "MessageResources_", "IAM.HOME.WELCOMEPAGE.TITLE1", title);
            Util.writeIntoIAMLangFileGroup(langDir, "MessageResources_", "IAM.OR", orText);
            // A blank "or" text also blanks IAM.DEF.CRED across the group. If IAM.OR is missing,
            // orText is null and trim() throws; the catch below logs that at INFO and the earlier
            // writes stay in place.
            if (orText.trim().equals("")) {
                Util.writeIntoIAMLangFileGroup(langDir, "MessageResources_", "IAM.DEF.CRED", "");
            }
            LOGGER.log(Level.INFO, "Successfully updated IAM Languages files");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Problem while updating IAM Languages files");
            e.printStackTrace();
        }
    }
}
