/*
 * Performs first-run configuration of the agent by copying settings from conf/install.txt and
 * conf/agent_key.conf into conf/serveragent.config, then records completion with the lock file
 * logs/zragent.lck. handle drives the sequence: when the lock is absent, or when the caller asks
 * to skip that check, it runs the install.txt update, then the agent-key update, then creates the
 * lock. Each update reads serveragent.config afresh and writes it back, so the second update sees
 * the first one's changes. initialActions adjusts system properties beforehand, and both main and
 * handlePostInstallationFailure call it before handle.
 */
package com.zoho.zr.agent.startup;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.util.Properties;

public class PostInstallationHandler {
	private static final String AGENT_HOME = "."; 
	private static final String INSTALL_TXT_LOCATION =  AGENT_HOME+File.separator+"conf"+File.separator+"install.txt";
	private static final String AGENTKEY_CONF_LOCATION =  AGENT_HOME+File.separator+"conf"+File.separator+"agent_key.conf";
	private static final String SERVER_AGENT_CONFIG_LOCATION = AGENT_HOME+File.separator+"conf"+File.separator+"serveragent.config";
	private static final String ZR_AGENT_LOCK_FILE = AGENT_HOME+File.separator+"logs"+File.separator+"zragent.lck";
	
    /**
     * Returns a fresh File on each call; the lock's existence on disk, not any field, marks the
     * agent as initialised.
     */
    private static File getZrAgentInitializedLockFile() {
        return new File(ZR_AGENT_LOCK_FILE);
    }
    
    
   private static void createInitializedLock() throws Exception {
        try {
            if (!isZRAgentInitialized()) {
                // createNewFile returns false when the file already exists or cannot be made; that
                // case is logged but not thrown.
                if (getZrAgentInitializedLockFile().createNewFile()) {
                	 EUMLog.log("AGENT", "Install lock file generated successfully");
                }
                else{
                	EUMLog.log("AGENT", "Error in creating lock file");
                }
            }
        }
        catch (Exception e) {
           e.printStackTrace();
           throw e;
        }
    }

   private static boolean isZRAgentInitialized() {

       return (getZrAgentInitializedLockFile() != null && getZrAgentInitializedLockFile().exists());
    }
    
   private static void updateConfFileFromInstallTxt() throws Exception{
    	if(isZRAgentInitialized()) {
    		 EUMLog.log("AGENT", "ZR Agent already initialized");
    	}
    	
    	EUMLog.log("AGENT", "First Time Agent Startup");
    	Properties installProperties = Util.getFileAsProperties(INSTALL_TXT_LOCATION);
    	// A null result from reading install.txt is treated as fatal and throws, which stops
    	// handle before the lock is created.
    	if(installProperties !=null) {
    		Properties file =  Util.getFileAsProperties(SERVER_AGENT_CONFIG_LOCATION);
    		// Settings are copied only when AUTHTOKEN is present; otherwise serveragent.config
    		// stays unchanged and no error is raised.
    		if(installProperties.containsKey("AUTHTOKEN") && installProperties.get("AUTHTOKEN") != null) {
    			// The regex strips one leading and one trailing double quote, so a value written
    			// as "abc123" with quotes is stored as abc123; some keys are renamed on the way,
    			// such as AUTHTOKEN to CUSTOMERID and HOSTNAME to HOST.
    			file.setProperty("CUSTOMERID", Util.getProperty(installProperties, "AUTHTOKEN","").replaceAll("^\"|\"$", ""));
        		file.setProperty("PROXY", Util.getProperty(installProperties, "PROXY","false"));
        		file.setProperty("PROXY_HOST", Util.getProperty(installProperties, "PROXY_HOST","").replaceAll("^\"|\"$", ""));
        		file.setProperty("PROXY_PORT", Util.getProperty(installProperties, "PROXY_PORT","80").replaceAll("^\"|\"$", ""));
        		file.setProperty("PROXY_USERNAME", Util.getProperty(installProperties, "PROXY_USERNAME","").replaceAll("^\"|\"$", ""));
        		file.setProperty("PROXY_PASSWORD", Util.getProperty(installProperties, "PROXY_PASSWORD","").replaceAll("^\"|\"$", ""));
        		file.setProperty("HOST", Util.getProperty(installProperties, "HOSTNAME",""));
        		file.setProperty("PORT", Util.getProperty(installProperties, "PORT","443"));
        		file.setProperty("AGENTUID", Util.getProperty(installProperties, "AGENTUID", "ZOHOREPORTS"));
        		file.setProperty("MONAGENTID", Util.getProperty(installProperties, "MONAGENTID", "ZOHOREPORTS"));
        		file.setProperty("ACCOUNTS_HOSTNAME", Util.getProperty(installProperties, "ACCOUNT_HOSTNAME", ""));
        		file.setProperty("DMS_HOSTNAME", Util.getProperty(installProperties, "DMS_HOSTNAME", ""));
        		
        		Util.updatePropertyFile(SERVER_AGENT_CONFIG_LOCATION,file);
    		}
    		
    	}
    	else {
    		EUMLog.log("AGENT", "Install txt file is missing");
    		throw new Exception("Install file missing");
    	}
    }
   
   private static void updateConfFileFromAgentKeyConf() throws Exception{
	 Properties agentKeyProperties = Util.getFileAsProperties(AGENTKEY_CONF_LOCATION);
	 if(agentKeyProperties !=null) {
		 // GRID in install.txt picks which client credentials are copied: with GRID=EU the keys
		 // CLIENTID_EU and CLIENTSECRETID_EU are read, and without install.txt or GRID the US keys
		 // are used.
		 String grid = "US";
		 Properties installProperties = Util.getFileAsProperties(INSTALL_TXT_LOCATION);
		 if(installProperties !=null) {
			 if(installProperties.containsKey("GRID") && installProperties.get("GRID") != null) {
				 grid = Util.getProperty(installProperties, "GRID","US");
			 }
		 }
			 
		 String CLIENTID="CLIENTID_"+grid;
		 String CLIENTSECRETID="CLIENTSECRETID_"+grid;
		
			 Properties file =  Util.getFileAsProperties(SERVER_AGENT_CONFIG_LOCATION);
			 // Each setting falls back to a default when agent_key.conf lacks it, for example
			 // 30000 for STATUSUPDATETIME and PROD for ENVIRONMENT.
			 file.setProperty("PRDID", Util.getProperty(agentKeyProperties, "PRDID","ES"));
			 file.setProperty("CLIENTID", Util.getProperty(agentKeyProperties, CLIENTID,""));
			 file.setProperty("CLIENTSECRET", Util.getProperty(agentKeyProperties, CLIENTSECRETID,""));
			 file.setProperty("STATUSUPDATETIME", Util.getProperty(agentKeyProperties, "STATUSUPDATETIME","30000"));
			 file.setProperty("CONNECTIONTIMEOUT", Util.getProperty(agentKeyProperties, "CONNECTIONTIMEOUT","30000"));
			 file.setProperty("BATCHSIZE", Util.getProperty(agentKeyProperties, "BATCHSIZE","20000"));
			 
			 file.setProperty("ENVIRONMENT", Util.getProperty(agentKeyProperties, "ENVIRONMENT","PROD"));
			 file.setProperty("XCLUSTER", Util.getProperty(agentKeyProperties, "XCLUSTER",""));
			 Util.updatePropertyFile(SERVER_AGENT_CONFIG_LOCATION,file);
	 }
    	else {
    		EUMLog.log("AGENT", "AgentKey.conf file is missing");
    		throw new Exception("Agent key conf file missing");
    	}
  }
    
   public static void initialActions() {
	   Properties prop = System.getProperties();
	   // java.util.logging.manager is removed from the system properties unless useZohoLogs is set
	   // to exactly "true".
	   if(prop.getProperty("useZohoLogs") == null || !prop.getProperty("useZohoLogs").equals("true"))
		   prop.remove("java.util.logging.manager");
		   prop.remove("java.util.logging.config.class");
		   // eum.home is set to the working directory only when it is not already defined.
		   if(!prop.containsKey("eum.home")){
			   prop.put("eum.home", AGENT_HOME);
		   }
		   System.setProperties(prop);
   }
   
   
   
   /**
    * Creating the lock last means a failure in either update leaves the agent uninitialised, so
    * the next run repeats both updates; exceptions are printed and rethrown to the caller.
    */
   public static void handle(boolean skipAgentInitialisedCheck) throws Exception{
	   EUMLog.initializeLog();
    	try {
    		if(!isZRAgentInitialized()) {
    			updateConfFileFromInstallTxt();
    			updateConfFileFromAgentKeyConf(); 
    			createInitializedLock();
    		}
    		else {
    			EUMLog.log("AGENT", "Agent already initialized");
    			 // With skipAgentInitialisedCheck true, the full sequence runs again and
    			 // overwrites serveragent.config from the current install.txt and agent_key.conf.
    			 if(skipAgentInitialisedCheck) {
    				 EUMLog.log("AGENT", "Agent already initialized check skipped");
    				 updateConfFileFromInstallTxt(); 
    	    		updateConfFileFromAgentKeyConf(); 
    	    		createInitializedLock();
    			 }
    		}	
    	}catch (Exception e) {
    		e.printStackTrace();
    		throw e;
    	}
   }
   
   
   public static void handlePostInstallationFailure() {
	   EUMLog.log("AGENT", "Handling post installation failure");
	   try {
		   initialActions();
		   // Passing true forces the configuration to be rebuilt even when the lock already
		   // exists.
		   handle(true);
	   }
	   catch (Exception e){
		   e.printStackTrace();
		   EUMLog.log("AGENT", "Post installation failure handling failed :: "+e);
		   // Any failure ends the JVM with exit status 0 after logging.
		   System.exit(0);
	   }
	   EUMLog.log("AGENT", "Post installation failure handled");
   }

	public static void main(String[] args) throws Exception {
		EUMLog.log("AGENT", "Post installation handler started");
			initialActions();
			// Unlike in handlePostInstallationFailure, exceptions here propagate out of main.
			handle(false);
			EUMLog.log("AGENT", "Post installation handler ended");
	}
	
}
