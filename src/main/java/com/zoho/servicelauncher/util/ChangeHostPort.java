/*
 * Reconfigures the installation's HTTPS, HTTP and optionally database ports while the server is
 * stopped, then rewrites a set of configuration files under the parent directory to match. main
 * checks the requested HTTPS port, or reads the stored one when given -1, and settles all ports.
 * It saves them to port.properties and install.txt and then calls the update helpers in a fixed
 * order. The chosen ports and host name live in static fields that getReportsUrl and getIAMUrl
 * fill lazily from port.properties when still null, so the helpers depend on main having set those
 * fields first.
 */
package com.zoho.servicelauncher.util;

import com.zoho.net.handshake.HandShakeUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangeHostPort
{
    
    private static final Logger LOGGER = Logger.getLogger(ChangeHostPort.class.getName());
    private static String separator = File.separator;
    /**
     * All paths start with "..", so they resolve against the process working directory and are
     * found only when the tool starts one level below the application home.
     */
    static String REPORTSSECUTITYPROPFILEPATH = ".." + separator + "webapps" + separator + "ROOT" + separator + "WEB-INF" + separator + "security-properties.xml";
    static String IAMSECUTITYPROPFILEPATH = ".." + separator + "webapps" + separator + "iam" + separator + "WEB-INF" + separator + "security-properties.xml";
    static String APPPROPFILEPATH = ".." + separator + "conf" + separator + "app.properties";
    static String ZADOMAINFILEPATH = ".." + separator + "conf" + separator + "domain" + separator + "zadomain.properties";
    
    static String CONFPROPFILEPATH = ".." + separator + "conf" + separator + "configuration.properties";
    static String PORTPROPFILEPATH = ".." + separator + "conf" + separator + "port.properties";
    static String REPORTSSERVERFILEPATH = ".." + separator + "conf" + separator + "server.xml";
    static String REPORTSAPPHOME = ".." ;
    static String INSTALLJS = ".." + separator + "conf" + separator + "install.js";

    private static final String IAM_OPCONF_YAML = ".." + File.separator + "conf" + File.separator + "onpremise_configurations.yml";
        
    static String OP_COMMON_JS = ".." + separator + "op_files" + separator + "op_common.js";
    static String IAM_COMMON_JS = ".." + separator + "webapps" + separator + "iam" + separator + "v2" + separator + "components" + separator + "js" + separator + "common_profile.js";
    public static final String  INSTALL_TXT = ".."+File.separator+"conf"+File.separator+"install.txt";
    private static final String PDF_FONT_FILE = ".." + File.separator + "conf" + File.separator + "pdffontstyles.properties";
    /**
     * Evaluated once at class load; the lock file's presence forces silent mode, but only when two
     * or four arguments are given.
     */
    public static Boolean isJIRASW_OP_PLUGIN = new File(".." + separator + "quicksetupjira.lock").exists();
    
    /**
     * State set by main and read by the URL helpers; the port fields stay null until main or
     * getReportsUrl fills them.
     */
    static String protocol;
    static String hostName;
    static String accountsHttpPort;
    static String accountsHttpsPort;
    static String reportsHttpPort;
    static String reportsHttpsPort;
    static String sLauncherHttpPort;
    static String sLauncherHttpsPort;
    static String dbPort;
    /**
     * isInstallShield is set when the second argument is "true" and isSilentInstall when it is
     * "silent"; with one or three arguments both stay false.
     */
    static boolean isInstallShield = false;
    static boolean isSilentInstall = false;
    
    public static void main(String[] args)
    {
        try
        {
            // Ports are changed only when the handshake check finds no listening server, because a
            // running server would hold the ports that checkPortAvailability tries to bind.
            if (HandShakeUtil.isServerListening() == false)
            {
                if (args.length < 1)
                {
                    String osName = System.getProperty("os.name");
                    if (!osName.equals("Linux") && !osName.equals("Mac OS X"))
                    {
                    	LOGGER.log(Level.INFO, "Port Configuration parameters not given properly. \nUsage: changeHostPort.bat <port number>");
                    	
                    }
                    else
                    {
                        LOGGER.log(Level.INFO, "Port Configuration parameters not given properly. \nUsage: sh changeHostPort.sh <port number>");
                    }
                    System.exit(1);
                }
                // Runs before any port handling, so font paths are rewritten even if a later port
                // check exits the process.
                updateFontPath();
                Properties portProperties = Util.readPropertiesFile(PORTPROPFILEPATH); 
                Properties installTxtProp = new Properties();

                // The first argument is the HTTPS port; "-1" means reuse reports.https.port from
                // port.properties (see below).
                reportsHttpsPort = args[0];
                LOGGER.log(Level.INFO, "Arguments length : {0}", args.length);
                for(String tempVal : args){
                	 LOGGER.log(Level.INFO, "Arguments in order : {0}", tempVal);
                }
                // The lock-file override sets silent mode whatever the second argument says, but
                // it does not clear isInstallShield.
                if(args.length == 2 || args.length == 4){
 	                isInstallShield = (args[1] != null && args[1].equals("true")) ? true : false;
 	                isSilentInstall = (args[1] != null && args[1].equals("silent")) ? true : false;
 	                
 	                if(isJIRASW_OP_PLUGIN) {
 	                	isSilentInstall = true;
 	                }
                }
                if(args[0].equals("-1")){
                	reportsHttpsPort = portProperties.getProperty("reports.https.port").trim();
                }
               
               
                // Digits only, e.g. "8443" matches and "84a3" fails; validPort is computed once
                // here and shared by the three branches below.
                Pattern pattern = Pattern.compile("[0-9]*");
                Matcher matcher = pattern.matcher(reportsHttpsPort);
                boolean validPort = matcher.matches();
    
                // Silent mode never prompts: an occupied port is only logged, and
                // checkAndReturnValidPort then steps upward by 10, e.g. 8443 busy and 8453 free
                // gives 8453.
                if(isSilentInstall){
	                if (!validPort){
	                    LOGGER.log(Level.INFO, "Please enter a valid integer value");
	                    System.exit(1);
	                }
                	if (!checkPortAvailability(Integer.parseInt(reportsHttpsPort), true) ){
                		LOGGER.log(Level.INFO, "HTTPs Port {0} is occupied currently.  Proceeding with next available port", reportsHttpsPort);
                	}
                	reportsHttpsPort = checkAndReturnValidPort(reportsHttpsPort);
                	LOGGER.log(Level.INFO, "Final HTTPS port used is : {0}", reportsHttpsPort);
                }
                
                // Default interactive path (neither flag set): an invalid or occupied port ends
                // the process with status 1 instead of choosing another.
                if(!(isInstallShield || isSilentInstall))  //Ignore if doing install shield port setup || Silent Setup
                    {
                        if (!validPort)
                        {
                            LOGGER.log(Level.INFO, "Please enter a valid integer value");
                            System.exit(1);
                        }
                        if (!checkPortAvailability(Integer.parseInt(reportsHttpsPort), true) )
                        {
                            LOGGER.log(Level.INFO, "HTTPs Port " + reportsHttpsPort + " is occupied currently.  Please try another port");
                            System.exit(1);
                        }
                    }
                
                // With -1 the port is confirmed in a prompt loop on standard input: y reads a new
                // port, n exits with status 1, and the loop ends once the current value is numeric
                // and free.
                if(args[0].equals("-1")){
	                boolean isLooped = true;
	                char input = '\0';
	                Scanner s = new Scanner(System.in);
	            	while (isLooped || !validPort)
	                {
	                	// An invalid value skips the question and forces input to 'y', so a new
	                	// port is read straight away.
	                	if(!validPort)
	                	{
	                	    LOGGER.fine("Please enter a valid integer value");
	                        input = 'y';
	                    }
	                    else if (!checkPortAvailability(Integer.parseInt(reportsHttpsPort),true) )
	                    {
	                    	LOGGER.fine("HTTPs Port " + reportsHttpsPort + " is occupied currently.  Would you like to enter another port? [y/n]");
	                        // Only the first character of the reply counts, so "yes" acts as y.
	                        input = s.next().charAt(0);
	                    }
	                    if (input == 'y' || input == 'Y')
	                    {
	                    	LOGGER.fine("Enter the port number");
	                        reportsHttpsPort = s.next();
	                    }
	                    else if (input == 'n' || input == 'N')
	                    {
	                    	LOGGER.fine("Exiting the process..");
	                        System.exit(1);
	                    }
	                    matcher = pattern.matcher(reportsHttpsPort);
	                    validPort = matcher.matches();
	                    // Availability is rechecked after each pass; a free port ends the loop
	                    // even when no new value was read.
	                    if(validPort  && checkPortAvailability(Integer.parseInt(reportsHttpsPort) , true))
                            {
                                isLooped = false;
                            }
	                } 
	            }
                hostName = Util.getHostName();
                LOGGER.log(Level.INFO, "Reports Installed in  : " + hostName);
                protocol = "true".equals(portProperties.getProperty("enable.https"))? "https" : "http";
                LOGGER.log(Level.INFO, "Protocol  : " + protocol);
                // InstallShield mode skipped the checks above, so with four arguments an occupied
                // HTTPS port is moved up in steps of 10 rather than rejected.
                if(args.length == 4 && isInstallShield)                	
                {
                	LOGGER.log(Level.INFO ,"HTTPS port considered is: {0}",reportsHttpsPort);
                	reportsHttpsPort = checkAndReturnValidPort(reportsHttpsPort);
                	LOGGER.log(Level.INFO,"HTTPS port configued is : {0}",reportsHttpsPort);
                }
                // The IAM ports always mirror the reports ports.
                portProperties.setProperty("reports.https.port" , reportsHttpsPort);
	            portProperties.setProperty("iam.https.port" , reportsHttpsPort);
	            
	            
	            // The third argument overrides the stored HTTP port only with four arguments and
	            // only when it is all digits; either way the port is then stepped by 10 until
	            // free, e.g. 8080 busy and 8090 free gives 8090.
	            String tempRepHttpPort = (args.length == 4 && pattern.matcher(args[2]).matches()) ? args[2] :  portProperties.getProperty("reports.http.port");
	            
	            LOGGER.log(Level.INFO,"HTTP port considered is: {0}", tempRepHttpPort);
	             reportsHttpPort = checkAndReturnValidPort(tempRepHttpPort);
	            portProperties.setProperty("reports.http.port" , reportsHttpPort);
	            portProperties.setProperty("iam.http.port" , reportsHttpPort);
	             
	           
	            
	            installTxtProp.setProperty("reports.https.port" , reportsHttpsPort);
	            // install.txt gets the HTTPS port; its other keys stay.
	            Util.writeIntoPropertyFile(INSTALL_TXT, installTxtProp, false);
	            
	             LOGGER.log(Level.INFO,"HTTP port configued is : {0}", reportsHttpPort);
	             
	             if(isInstallShield){
	            	// Same rule for the database port using the fourth argument or db.port;
	            	// outside InstallShield mode dbPort stays null and db.port is left as read.
	            	String tempDBport = (args.length == 4 && pattern.matcher(args[3]).matches()) ? args[3] : portProperties.getProperty("db.port");
	            	LOGGER.log(Level.INFO,"DB port considered is: {0}", tempDBport);
	            	dbPort = checkAndReturnValidPort(tempDBport);
	            	portProperties.setProperty("db.port",dbPort);
	            	 LOGGER.log(Level.INFO,"DB Port configued is: {0}", dbPort);
	            }
	             // port.properties is saved before the URL helpers run, so anything that rereads
	             // the file sees the new ports.
	             Util.writeIntoPropertyFile(PORTPROPFILEPATH, portProperties, false);
	            
	            //Update iam properties
	            updateIAMProperties();
	            
	            
                if(isInstallShield){
                	  Util.updateDBParams(dbPort);
                	  Util.updatePropInXMLFile(REPORTSSECUTITYPROPFILEPATH, "property", "name", "com.adventnet.iam.internal.server", "value", getIAMUrl(true, false, true));
                      Util.updatePropInXMLFile(IAMSECUTITYPROPFILEPATH, "property", "name", "com.adventnet.iam.internal.server", "value", getIAMUrl(true, false, true));
                }
                
                // Each helper below reads the static port and host fields, so they must run after
                // those fields hold their final values.
                replaceInstallJs();
                updateReportsAppProperties();
                
                Util.updateServerXml(REPORTSSERVERFILEPATH, reportsHttpsPort, reportsHttpPort);
                // Replaces quoted tokens of a colon plus three or four digits, e.g. ':8443'
                // becomes ':9443'; the IAM script is edited only if it exists.
                Util.findAndReplaceInFile(OP_COMMON_JS, "':\\d{3,4}\'", "':" + reportsHttpsPort  +"'" );
                if(new File(IAM_COMMON_JS).exists()){
                	Util.findAndReplaceInFile(IAM_COMMON_JS, "':\\d{3,4}\'", "':" + reportsHttpsPort  +"'" );
                }
                Util.updateKeyValuePair(ZADOMAINFILEPATH, "SERVER_ALIAS_URL", getReportsUrl(true, true, false));
                LOGGER.log(Level.INFO, "Port configuration completed.");
            }
            else
            {
                LOGGER.log(Level.INFO, "---------------------------------------------------------------------------------");
                LOGGER.log(Level.INFO, "| Server seems to be running. Please shutdown server and try invoking the script |");
                LOGGER.log(Level.INFO, "---------------------------------------------------------------------------------");
                
            }
        }
        catch(Exception e)
        {
            // Any failure is logged and printed and main then returns normally, so files already
            // written keep their new values.
            LOGGER.log(Level.INFO, "Exception  : " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    
    
    /**
     * For each key in pdffontstyles.properties, keeps only the file name of the current value and
     * prefixes the canonical path of the bundled fonts directory, e.g. a value ending in Arial.ttf
     * becomes <home>/webapps/ROOT/themes/common/fonts/Arial.ttf; the file is written back once
     * after all keys are done.
     */
    public static void updateFontPath() {
        LOGGER.info("----------------------FONT PATH UPDATION STARTS------------------------");
        Properties fontProperties = Util.readPropertiesFile(PDF_FONT_FILE);
        Enumeration<Object> keys = fontProperties.keys();
        String value = null,key = null;
        while (keys.hasMoreElements()) {
            key = keys.nextElement().toString();
            try {
                value = new File(REPORTSAPPHOME + separator + "webapps" + separator + "ROOT" + separator + "themes" + separator + "common" + separator + "fonts").getCanonicalPath() + separator + new File(fontProperties.getProperty(key)).getName();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fontProperties.setProperty(key, value);
        }
        Util.writeIntoPropertyFile(PDF_FONT_FILE, fontProperties, false);
        
        LOGGER.info("----------------------FONT PATH UPDATION ENDS------------------------");

    }
    /**
     * Builds the HTTPS reports URL with the real host name and passes it to the overload.
     */
    public static void updateIAMProperties() throws Exception{
    	
    	 String reportsUrl = getReportsUrl(true, true, false);
    	 updateIAMProperties(reportsUrl);
    	 
    }
    public static void updateIAMProperties (String reportsUrl) throws Exception
    {
    	Map iamConfMap = Util.readConfYamlFile(IAM_OPCONF_YAML);
    	Map aaaServerMap = (Map) iamConfMap.get("aaaserver");
    	Map sysConfMap = (Map) aaaServerMap.get("system.configurations");
    	Map zropMap = (Map) iamConfMap.get("zrop");
    	
    	if(zropMap == null)
    	{
    	    zropMap = new HashMap();  
    	}
    	
    	Map templateMap = new HashMap();
    	
    	// The templates entry is replaced with a new map, so any other keys earlier under
    	// zrop.templates are dropped.
    	zropMap.put("url", reportsUrl);
    	templateMap.put("htmlfiles",new File(REPORTSAPPHOME + separator + "conf" + separator + "Accounts" + separator + "data" + separator + "system" + separator + "screen").getCanonicalPath());
    	templateMap.put("i18nfiles",new File(REPORTSAPPHOME + separator + "lib" + separator + "iam" + separator + "resources").getCanonicalPath());
    	zropMap.put("templates", templateMap);

    	// Put back explicitly because a newly created zrop map is not yet part of the parsed tree.
    	iamConfMap.put("zrop", zropMap);
    	
    	aaaServerMap.put("url", reportsUrl + "/iam");
    	sysConfMap.put("iam.server.url", getIAMUrl(true, true, true));
              
    	Util.writeIntoConfYamlFile(iamConfMap, IAM_OPCONF_YAML);
    }
    
    public static String getIAMUrl(boolean appendProtocol, boolean isSecure, boolean useLocalhost)
    {
    	return getReportsUrl(appendProtocol, isSecure, useLocalhost) + "/iam";
    }
    
    public static String getReportsUrl(boolean appendProtocol , boolean isSecure , boolean useLocalhost){
    	if(hostName == null){
    		hostName = Util.getHostName();
    	}
    	
    	String tempProtocol = isSecure ? "https": "http";
    	String tempPort;
    	
    	 // port.properties is read on every call, even when both port fields are already set.
    	 Properties portProperties = Util.readPropertiesFile(PORTPROPFILEPATH); 
    	
    	 if(reportsHttpsPort == null){
    		 reportsHttpsPort = portProperties.getProperty("reports.https.port").trim();
    	 }
    	 if(reportsHttpPort == null){
    		 reportsHttpPort = portProperties.getProperty("reports.http.port").trim();
    	 }
    	 
    	 tempPort = isSecure ? reportsHttpsPort : reportsHttpPort;
    	 
    	 return (appendProtocol ? tempProtocol + "://" : "") + (useLocalhost ? "localhost" : hostName) + ":" + tempPort;
    }
    
    /**
     * Points the static asset hosts and server.url at localhost:<https port> with no scheme, and
     * the gadget and cloud URLs at the full HTTPS URL with the real host; zapp.cloud.url also gets
     * a trailing slash. Failures are logged and printed, not thrown, so main carries on.
     */
    public static void updateReportsAppProperties() 
    {
        LOGGER.log(Level.INFO, "About to update file : " + APPPROPFILEPATH );
        // HTTP-port based, e.g. localhost:8080/iam, and written only in InstallShield mode.
        String iamUrl = getIAMUrl(false, false, true);
        String reporstUrl = getReportsUrl(false,true,true);
        String reportsFullUrl = getReportsUrl(true,true,false);
        try
        {
            Properties properties = Util.readPropertiesFile(APPPROPFILEPATH);
            properties.setProperty("static.css.host" , reporstUrl);
            properties.setProperty("static.js.host" , reporstUrl);
            properties.setProperty("server.url" , reporstUrl);
            properties.setProperty("gapp.embedgadget.url" , reportsFullUrl);
            properties.setProperty("gapp.gadget.url" , reportsFullUrl);
            properties.setProperty("gadgets.server.url" , reportsFullUrl);
            properties.setProperty("zapp.cloud.url" , reportsFullUrl+"/");
            properties.setProperty("app.contextPath" , new File(REPORTSAPPHOME + separator + "webapps" + separator + "ROOT").getCanonicalPath());
            properties.setProperty("root.webinf.path" , new File(REPORTSAPPHOME + separator + "webapps" + separator + "ROOT" + separator + "WEB-INF").getCanonicalPath());
            
            if(isInstallShield){
            	 properties.setProperty("zdb.domain.login.iamserver.internal" , iamUrl);
            	 properties.setProperty("zdb.domain.login.iamserver" , iamUrl);
            }
            
            Util.writeIntoPropertyFile(APPPROPFILEPATH , properties , false);
            LOGGER.log(Level.INFO, "Successfully updated file : " + APPPROPFILEPATH );
            
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while updating file : " + APPPROPFILEPATH );
            e.printStackTrace();
        }
        
    }
    
    /**
     * Probes a port by binding and at once closing a TCP server socket or a UDP socket; any bind
     * error counts as unavailable, and negative numbers return false without trying.
     */
    public static boolean checkPortAvailability(int portNum,boolean tcp)
    {
        if (portNum < 0)
        {
            return false;
        }
        try
        {
            if(tcp){
	            ServerSocket sock = new ServerSocket(portNum);
	            sock.close();
            }
            else{
            	DatagramSocket ds = new DatagramSocket(portNum);
                ds.close();
            }
        }
        catch(Exception ex)
        {
            return false;
        }
        return true;
    }
    /**
     * Steps upward by 10 from the given port until checkPortAvailability succeeds, e.g. 8443 and
     * 8453 busy gives 8463; a non-numeric string throws NumberFormatException.
     */
    public static String checkAndReturnValidPort(String webPort)
    {
    	int portNum = Integer.parseInt(webPort);
    	boolean portAvbl=false;
    	while(!portAvbl)
    	{
        	if(!checkPortAvailability(portNum,true))
        	{
				portNum=portNum+10;
        	}
        	else
        	{
        		portAvbl=true;
        	}
    	}
    	return portNum+"";
    }
    /**
     * The HTTP URL uses localhost, while the HTTPS URL uses the real host name.
     */
    public static void replaceInstallJs()
    {
       String reportsHttpUrl =  getReportsUrl(true,false,true);
       String reportsHttpsUrl = getReportsUrl(true,true,false);
       replaceInstallJs(reportsHttpUrl , reportsHttpsUrl);
    }
    public static void replaceInstallJs(String reportsHttpUrl , String reportsHttpsUrl)
    {
        PrintWriter printWriter = null;
        try
        {
            String installStr = "var reportsHttpUrl = '" + reportsHttpUrl + "';";
            installStr += "var reportsHttpsUrl = '" + reportsHttpsUrl + "';";
            printWriter = new PrintWriter(INSTALLJS);
            printWriter.print(installStr);
            printWriter.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // If the writer was never created, the exception raised here is caught and
                // printed.
                printWriter.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
