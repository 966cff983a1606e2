/*
 * Runs as a framework service in three phases: create loads the ServiceProperties rows into
 * APP_CONFIGURATIONS, start subscribes to "startupNotification" and initialises REST, and
 * onMessage then installs or configures the server when that notification arrives. Configuration
 * reads go through getServiceConfiguration, which prefers AccountsConfiguration once it is inited
 * and otherwise falls back to APP_CONFIGURATIONS. Space ties each logical database to a property
 * key, a default name and a DBClusters entry, and a YAML mapping file read on demand can override
 * that entry's cluster name. onMessage sets isInitialized, and isReadyToServe needs that flag
 * before it can report true.
 */
package com.zoho.accounts.internal;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.internal.BruteForceController;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.Main;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.accounts.messaging.RedisMessageHandler;
import com.zoho.iam.rest.ICRESTConfiguration;
import com.zoho.resource.RESTProperties;
import com.zoho.resource.URI;
import com.zoho.resource.cluster.RedisConstants;
import com.zoho.resource.internal.RESTService;
import com.zoho.resource.redis.ClusterTransferer;
import com.zoho.resource.util.RESTUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

public class AccountsService implements Service,MessageListener{
    
	private static final Logger LOGGER = Logger.getLogger(AccountsService.class.getName());
	/**
	 * Filled by create from the ServiceProperties rows; getServiceConfiguration falls back to it
	 * when AccountsConfiguration is not inited or has no value for a key.
	 */
	public static final Properties APP_CONFIGURATIONS = new Properties();
	/**
	 * Set by onMessage after its setup block even if that block logged an exception, so it shows
	 * that setup ran, not that it succeeded.
	 */
	private static boolean isInitialized = false;
	/**
	 * Caches a positive readiness check; once true, isReadyToServe returns it without checking
	 * again.
	 */
	private static boolean isReadyToServe=false;

	/**
	 * The lookup key in db-mapping.yml is built from the constant name, not from dbName. For
	 * SeviceOrg the key is "SeviceOrg.db.cluster", while the default returned is "ServiceOrg".
	 */
	public static enum DBClusters{
		Default("Default"),
		ClientPortal("ClientPortal"),
		SeviceOrg("ServiceOrg"),
		Audit("Audit"),
		OAuth("OAuth")
		;
		
		String dbName;
  	  /**
  	   * Each constant loads its own copy of the mapping file on its first getDBName call and keeps
  	   * it, so later edits to the file are not seen.
  	   */
  	  Map<String, String> configMap = null;
		DBClusters(String dbname) {
			this.dbName = dbname;
		}
		
  	    /**
  	     * Returns the mapped value if the file has one, otherwise the constructor name. With
  	     * "Audit.db.cluster: auditcluster" in the file, Audit yields "auditcluster"; without that
  	     * entry it yields "Audit".
  	     */
  	    public String getDBName() 
  	    {
  	                if(configMap == null)
  			{
  				configMap = initDBspacesFromFile();
  			}
  	                if(configMap.containsKey(this.name() + ".db.cluster"))
  	                {
  	                            return configMap.get(this.name() + ".db.cluster");
  	                }
  	                else
  	                {
  	                	return dbName;
  	                }
  	        }
  	    }
    
    /**
     * Reads conf/Accounts/db-mapping.yml under the configured conf path. A missing file is logged
     * at INFO and a load or parse failure is logged as a warning; both give an empty map, so every
     * getDBName call falls back to its default.
     */
    public static Map<String, String> initDBspacesFromFile(){
    	String filePath = Main.getConfPath() + "/Accounts/db-mapping.yml";
    	File f = new File(filePath);
    	if( f.exists()){
    		FileInputStream  fis = null;
    		try {
    			fis = new FileInputStream(filePath);
    			// The YAML top level must be a mapping with string values. Any other top level
    			// fails the cast inside the try, is logged, and falls through to the empty map.
    			return (Map<String,String>)new Yaml().load(fis);
			} catch (Exception ex) {
				LOGGER.log(Level.WARNING, null, ex);
			}
			finally	{
				// Closing in finally releases the stream on both the success return and the
				// exception path.
				if( fis != null)
					try {
						fis.close();
					} catch (IOException ex) {
						LOGGER.log(Level.WARNING, null, ex);
					}
			}
    	}
    	else
			LOGGER.log(Level.INFO, "DB mapping File Doesn't exist");
    	return new HashMap<String, String>();
    }
    
    /**
     * Each constant names a property key, the database name used when that key is not configured,
     * whether the space is a service-org shard (true for every SERVICEORG and APPACCOUNT entry),
     * and its cluster.
     */
    public static enum Space{
        
            SYSTEM ("system.db.name", "system",false,DBClusters.Default),
            IAMDB("signup.db.name", "iamdb",false,DBClusters.Default),
            
            AUDIT("audit.db.name", "auditdb",false,DBClusters.Audit),
            
            // PERSONALGROUPTABLES
            PERSONALGROUP("personalgroup.db.name", "personalgroupdb",false,DBClusters.Default),
          //CLOSEDACCOUNT
            CLOSEDACCOUNT("closedaccount.db.name", "closedaccountdb",false,DBClusters.Default),
                        
            CLIENT("clientusers.db.name", "client",false,DBClusters.ClientPortal),           
            // SUBTABLES TO IAMDB
        IAMSUB("iamsub.db.name", "iamsub",false,DBClusters.Default),
        //IAM OAUTh
        OAUTH_SPACE("iamoauth.db.name", "oauth",false,DBClusters.OAuth),
        //IAM OAUTh
        OAUTH_INTERNAL("iamoauthinternal.db.name", "oauthinternal",false,DBClusters.OAuth),
        //IAM MOBILE OAUTh
        OAUTH_MOBILEAPP("iamoauthmobile.db.name", "oauthmobileapp",false,DBClusters.OAuth),
        //iam-oauth organization
        OAUTH_ORG("iamoauthorg.db.name", "oauthorg",false,DBClusters.OAuth),
          //iam-oauth device
        OAUTH_DEVICE("device", "oauthdevice",false,DBClusters.OAuth),
         
        //-------oauth space tables------
      OAUTHZID("oauthzid.db.name", "oauthzid",false,DBClusters.OAuth),
      OAUTHMOBILEUSERDEVICE("oauthmobileuserdevice.db.name", "oauthmobileuserdevice",false,DBClusters.OAuth),
      OAUTHEXTORG("oauthexternalorg.db.name", "oauthextorg",false,DBClusters.OAuth),

      //--------------serviceorg db name-------------------------//
        SERVICEORG1("serviceorg1.db.name", "serviceorgdb1",true,DBClusters.SeviceOrg),
        SERVICEORG2("serviceorg2.db.name", "serviceorgdb2",true,DBClusters.SeviceOrg),
        SERVICEORG3("serviceorg3.db.name", "serviceorgdb3",true,DBClusters.SeviceOrg),
        SERVICEORG4("serviceorg4.db.name", "serviceorgdb4",true,DBClusters.SeviceOrg),
        SERVICEORG5("serviceorg5.db.name", "serviceorgdb5",true,DBClusters.SeviceOrg),
        SERVICEORG6("serviceorg6.db.name", "serviceorgdb6",true,DBClusters.SeviceOrg),
        SERVICEORG7("serviceorg7.db.name", "serviceorgdb7",true,DBClusters.SeviceOrg),
        SERVICEORG8("serviceorg8.db.name", "serviceorgdb8",true,DBClusters.SeviceOrg),
        SERVICEORG9("serviceorg9.db.name", "serviceorgdb9",true,DBClusters.SeviceOrg),
        SERVICEORG10("serviceorg10.db.name", "serviceorgdb10",true,DBClusters.SeviceOrg),
        SERVICEORG11("serviceorg11.db.name", "serviceorgdb11",true,DBClusters.SeviceOrg),
        SERVICEORG12("serviceorg12.db.name", "serviceorgdb12",true,DBClusters.SeviceOrg),
        SERVICEORG13("serviceorg13.db.name", "serviceorgdb13",true,DBClusters.SeviceOrg),
        SERVICEORG14("serviceorg14.db.name", "serviceorgdb14",true,DBClusters.SeviceOrg),
        SERVICEORG15("serviceorg15.db.name", "serviceorgdb15",true,DBClusters.SeviceOrg),
        SERVICEORG16("serviceorg16.db.name", "serviceorgdb16",true,DBClusters.SeviceOrg),
        SERVICEORG17("serviceorg17.db.name", "serviceorgdb17",true,DBClusters.SeviceOrg),
        SERVICEORG18("serviceorg18.db.name", "serviceorgdb18",true,DBClusters.SeviceOrg),
        SERVICEORG19("serviceorg19.db.name", "serviceorgdb19",true,DBClusters.SeviceOrg),
        SERVICEORG20("serviceorg20.db.name", "serviceorgdb20",true,DBClusters.SeviceOrg),
        SERVICEORG21("serviceorg21.db.name", "serviceorgdb21",true,DBClusters.SeviceOrg),
        SERVICEORG22("serviceorg22.db.name", "serviceorgdb22",true,DBClusters.SeviceOrg),
        SERVICEORG23("serviceorg23.db.name", "serviceorgdb23",true,DBClusters.SeviceOrg),
        SERVICEORG24("serviceorg24.db.name", "serviceorgdb24",true,DBClusters.SeviceOrg),
        SERVICEORG25("serviceorg25.db.name", "serviceorgdb25",true,DBClusters.SeviceOrg),
        SERVICEORG26("serviceorg26.db.name", "serviceorgdb26",true,DBClusters.SeviceOrg),
        SERVICEORG27("serviceorg27.db.name", "serviceorgdb27",true,DBClusters.SeviceOrg),
        SERVICEORG28("serviceorg28.db.name", "serviceorgdb28",true,DBClusters.SeviceOrg),
        SERVICEORG29("serviceorg29.db.name", "serviceorgdb29",true,DBClusters.SeviceOrg),
        SERVICEORG30("serviceorg30.db.name", "serviceorgdb30",true,DBClusters.SeviceOrg),  
        //--------------appaccountorg db name----------------------
        APPACCOUNT1("appaccount1.db.name", "appaccountorgdb1",true,DBClusters.SeviceOrg),
        APPACCOUNT2("appaccount2.db.name", "appaccountorgdb2",true,DBClusters.SeviceOrg),       
            ;

            private final String key;
            private final String defValue;
            private boolean serviceOrg;
            private DBClusters clusterName;
            

            private Space(String key, String def,boolean serviceOrg,DBClusters clustername) {
                this.key = key;
                this.defValue = def;
                this.serviceOrg=serviceOrg;
                this.clusterName=clustername;

            }

            public String getKey() 
            {
                return this.key;
            }

            /**
             * Resolved again on every call, so it reflects AccountsConfiguration once that is
             * inited. For example, AUDIT gives the configured "audit.db.name" value, or "auditdb"
             * if none is set.
             */
            public String getValue() 
            {
              return  AccountsService.getServiceConfiguration(this.getKey(), this.getDefaultValue());
            }

			public String getDefaultValue() 
			{
				return this.defValue;
			}
            
            public boolean isServiceOrg() 
            {
                return this.serviceOrg;
            }

			public DBClusters getClusterName() {
				return this.clusterName;
			}
            
            
    }
    
    /**
     * Copies each PROPERTY/VALUE pair into APP_CONFIGURATIONS, and a repeated property keeps the
     * last row's value. A null column throws at toString and aborts create.
     */
    @Override
    public void create(DataObject serviceDO) throws Exception 
    {
    	
        Iterator<Row> rows = serviceDO.getRows("ServiceProperties");
        while(rows.hasNext())
        {
                Row r = rows.next();
                APP_CONFIGURATIONS.setProperty(r.get("PROPERTY").toString(), r.get("VALUE").toString());
        }
        Util.setIpAddress(Util.getLocalHost());
    }
	@Override
	public void start() throws Exception {
		// Subscribes first so the later startup notification reaches onMessage.
		Messenger.subscribe("startupNotification", this, true, null);

		setConfPath();
		// True only when the system property "app.readonlyadmin.mode" equals "true", ignoring
		// case. In that mode the conf path is still set, but the REST init and Main.main are
		// skipped.
		boolean isROAdminMode=Boolean.getBoolean("app.readonlyadmin.mode");
		if(isROAdminMode){
			return;
		}
		
		RESTUtil.setIsTemplateInitialized(true);
		RESTService.init("Accounts");
		RESTService.init("AppResource");
		ICRESTConfiguration.initRESTConfig(Main.getConfPath()+"/Accounts/rest/resources.yml");

		// Client servers start Main with the zoholite-client properties file; all other servers
		// use the no-argument entry.
		if(ClientPortalUtil.isClientServer()){
			com.adventnet.zoho.Main.main(Main.getIAMPath()+"/zoholite-client.properties");	
			}
		else{
			com.adventnet.zoho.Main.main();
		}
	}

	@Override
	public void destroy() throws Exception {
		
	}

	@Override
	public void stop() throws Exception {
		
	}
	/**
	 * Runs on any delivered message. It installs on a cold start or initialises configuration
	 * otherwise, runs the common setup, and logs setup failures without stopping. It then starts
	 * the audit queue and marks the service initialised. Outside read-only admin mode it also
	 * wires the client API fields, checks readiness, inits access control and registers
	 * brute-force use cases.
	 */
	@Override
	public void onMessage(Object message) 
	{
			System.setProperty("service.name", "AaaServer");
			System.setProperty("accounts.readonly.mode",String.valueOf(RESTUtil.isReadOnlyMode()));
			URI.setCurrentAppName("AaaServer");
			try
			{
				if(PersistenceInitializer.isColdStart())
				{
					// Passes true unless za.group.resourcespaces is set to something other than
					// exactly "true".
					Util.install(System.getProperty("za.group.resourcespaces","true").equals("true")); 
				}
				else
				{
					Util.setInstalled(true);
					RESTProperties rp=RESTProperties.getInstance("accounts");
					// the handler's init (the accounts REST settings, the audit's excluded resources among them) waits for the configurations
					AccountsConfiguration.initConfiguration();
					// Must follow AccountsConfiguration.initConfiguration, as the existing note
					// explains.
					rp.initRESTHandler();
					MemCacheInternalUtil.publishMemCacheConstants();
					DeploymentSpecificConfiguration.initDeploymentConfigurations();
					RedisMessageHandler.createInstance();
				}
				Util.initialConfigurations();
				AccountsSetup.getInstance().createTemplateTables();
				
				String feedbackServerDefaultUrl = AccountsConfiguration.getConfiguration("contacts.server.url", "http://localhost:8080");
				System.setProperty("feedback.server.url", AccountsConfiguration.getConfiguration("feedback.server.url", feedbackServerDefaultUrl));
				// Reads the same "feedback.server.url" key as the line above, so both system
				// properties always hold the same value.
				System.setProperty("mycontacts.server.url", AccountsConfiguration.getConfiguration("feedback.server.url", feedbackServerDefaultUrl));
				LOGGER.info("@@@ Feedback server url :: "+ System.getProperty("feedback.server.url"));
				LOGGER.info("@@@ MyContacts server url :: "+ System.getProperty("mycontacts.server.url"));
				}
			catch(Exception e) {
				LOGGER.log(Level.WARNING, null, e);
			}

			// Runs even when the setup above threw, because that exception was caught and logged.
			ProcessAuditQueue.startDeque();
			isInitialized = true;
			boolean isROAdminMode=Boolean.getBoolean("app.readonlyadmin.mode");
			if(isROAdminMode){
			return;
			}		
			
			try
			{
				if(ClientPortalUtil.isClientServer() || ClientPortalUtil.isSharedClientServer())
				{
					IAMProxy.clientOAuthApi = com.adventnet.iam.internal.Util.oauthAPI;
					IAMProxy.clientAuthApi = com.adventnet.iam.internal.Util.AUTHAPI;
				}
			}
			catch(Exception e) {
				LOGGER.log(Level.WARNING, null, e);
			}			
			// A readiness mismatch raises a RuntimeException out of onMessage, so the access
			// controller and the brute-force registrations are skipped.
			if(!isReadyToServe()){
				throw new RuntimeException("Server startup properties are not intialized.Hence quitting the server!!!!!!");
			}
	
			Util.initAccessController();

			// Each use case is registered with the request fields it tracks. For example, signin
			// tracks username and ipaddr, and newsignin also tracks zuid.
			if(com.adventnet.iam.internal.Util.isAdvancedBruteForceControllerEnabled()){
				BruteForceController.register(AccountsInternalConst.AdvanceBruteForceControllerUsecases.signin.name(),new String[] {"username","ipaddr"});
				BruteForceController.register(AccountsInternalConst.AdvanceBruteForceControllerUsecases.newsignin.name(),new String[] {"username","ipaddr","zuid"});
				BruteForceController.register(AccountsInternalConst.AdvanceBruteForceControllerUsecases.userTn.name(),new String[] {"zid"});
			}
	}

	
	/**
	 * For example, getServiceConfiguration("audit.db.name", "auditdb") returns the
	 * AccountsConfiguration value if that is inited and non-null, then the ServiceProperties
	 * value, and finally "auditdb".
	 */
	public static String getServiceConfiguration(String key, String defaultValue)
	{
		if(AccountsConfiguration.isInited())
		{
			String value = AccountsConfiguration.getConfigurationValue(key);
			if(value != null)
			{
				return value;
			}
		}
		return APP_CONFIGURATIONS.getProperty(key, defaultValue);
	}

	/**
	 * Ready means initialised, the REST memcache flag equals the USE_MEMCACHE configuration, and
	 * the REST Redis flag equals ClusterTransferer.isEnabled(). Both flags false counts as a
	 * match. A failed check logs the state and is retried on the next call.
	 */
	public static boolean isReadyToServe(){
		if(!isReadyToServe){
			RESTProperties rp=RESTProperties.getInstance("accounts");
			isReadyToServe =  isInitialized && rp.isMemcacheEnabled() == AccountsConfiguration.USE_MEMCACHE.toBooleanValue() && rp.getRedisCacheEnabledProperty() == ClusterTransferer.isEnabled();
			if(!isReadyToServe)
			{
				LOGGER.log(Level.INFO, "Service Not ready to serve the request, isInitialized :: {0}, RESTProperties isMemCacheEnabled :: {1}, Memcache Enabled Conf :: {2}, Redis RP :: {3} , Redis AC :: {4}", new Object[]{isInitialized, rp.isMemcacheEnabled(),AccountsConfiguration.USE_MEMCACHE.toBooleanValue() ,rp.isCacheClusterEnabled(),AccountsConfiguration.getConfigurationTyped(RedisConstants.RedisConstant.IAM3_CLUSTER_STATUS.getName(), false)});
			}
		}
		return isReadyToServe;
	}
   /**
    * Sets conf.dir to the server home plus "/conf", for example "/opt/server/conf".
    */
   public void setConfPath() 
   {
       String serverHome = Util.getServerHome();
       System.setProperty("conf.dir", serverHome+"/conf");
   }
}
