/*
 * Sets up and reconfigures an accounts service and holds many stateless helpers. install reserves
 * or groups the data spaces and maps org IDs onto them. It then loads the XML seed data, reloads
 * every configuration cache through clearConfigurations, posts DC data, and creates key pairs, in
 * that order. The reload path runs initAccountsConf, which calls initAccountsRestConf. That builds
 * the shared "Accounts" RESTProperties from configuration values, covering cache pools, Redis,
 * primary storage, runtime settings and the access controller, and rebuilds the static JS/CSS map.
 * Several static fields (appMap, iamServiceDomains, templateSubjectCache, jscssMap) are filled
 * lazily on first read; clearConfigurations nulls or rebuilds the first two and the last. The
 * remaining methods validate names, phone numbers and IPs, build URLs, handle token-pair digests,
 * sign and verify DC cookies, check MFA and password policy, and verify org domains by DNS or
 * HTML.
 */
package com.zoho.accounts.internal.util;

import com.adventnet.collaboration.Collaboration;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.AuditAPI;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.IPRange;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.PasswordPolicy;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.IAMSpamStatus;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.PhoneUtil;
import com.adventnet.iam.internal.UserAuditTaskRunnableUpdater;
import com.adventnet.iam.security.IPUtil;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.zoho.Main;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.TokenPairManager;
import com.zoho.accounts.actions.oauth2.OAuthMobileSSOUtil;
import com.zoho.accounts.actions.unauth.SignUp;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.handler.ZIDGenerationHandler;
import com.zoho.accounts.internal.AccountsRoleAccessController;
import com.zoho.accounts.internal.AccountsService;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.AuditUtil;
import com.zoho.accounts.internal.DeploymentSpecificConfiguration;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.oauth2.OAuthScope;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.accounts.mail.SendMail;
import com.zoho.accounts.mail.SendSMTPMail;
import com.zoho.data.AccountsDataObject;
import com.zoho.data.DBUtil;
import com.zoho.data.ResultTableProcessor;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam2.rest.ProtoToZliteUtil;
import com.zoho.iam2.rest.ProtoUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.iam2.rest.ServiceAPIRestProtoImpl;
import com.zoho.iam2.rest.ServiceOrgUtil;
import com.google.protobuf.ByteString;
import com.google.protobuf.util.JsonFormat;
import com.google.protobuf.Message;
import com.zoho.resource.AccessController;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.CaseInsensitiveKeyMap;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.RESTProperties;
import com.zoho.resource.Representation;
import com.zoho.resource.ResourceException;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;
import com.zoho.resource.cluster.AbstractClusterTransferer;
import com.zoho.resource.cluster.RedisConstants;
import com.zoho.resource.internal.CacheStorageTransferer;
import com.zoho.resource.internal.ExtendedDBFunctionsHandler;
import com.zoho.resource.internal.LocalTransferer;
import com.zoho.resource.internal.StorageTransferer;
import com.zoho.resource.redis.JedisPoolUtil;
import com.zoho.resource.util.RESTConstants;
import com.zoho.resource.util.RESTUtil;
import com.google.common.net.HostAndPort;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.DatatypeConverter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;
import org.yaml.snakeyaml.Yaml;

public class Util {
   
   private static final Logger LOGGER = Logger.getLogger(Util.class.getName());
   /**
    * Returned unchanged by getIpAddress until setIpAddress replaces it.
    */
   private static String ipAddress = "localhost";

   
   
/**
 * Used by isValidUserName together with ENDS_WITH_PATTERN, so a username must begin and end with a
 * Unicode letter, mark or digit; for example "_bob" and "bob." both fail.
 */
public static final Pattern STARTS_WITH_PATTERN = Pattern.compile("^[\\p{L}\\p{M}\\p{N}](.)*");
   public static final Pattern ENDS_WITH_PATTERN = Pattern.compile("(.)*[\\p{L}\\p{M}\\p{N}]$");
   /**
    * Unlike VALID_CHARS_PATTERN, this one accepts non-ASCII letters and combining marks as well as
    * digits, underscore and dot, and it needs at least one character.
    */
   public static final Pattern USERNAME_VALID_CHARS = Pattern.compile("^[\\p{L}\\p{M}\\p{N}_.]+$");
   /**
    * Matches any string holding two adjacent characters from the set dot and underscore, such as
    * "a..b", "a._b" or "a__b"; isValidUserName rejects a name when this matches.
    */
   public static final Pattern CONTINUE_DOTS_PATTERN = Pattern.compile("(.)*([._][._])+(.)*");
   public static final Pattern VALID_CHARS_PATTERN = Pattern.compile("^[A-Za-z0-9_.]+$");
   public static final Pattern ONLY_NUMBERS_PATTERN = Pattern.compile("^[0-9]+$");
   /**
    * Whole-string match of ASCII letters, digits, underscore, dot, colon and hyphen, with at least
    * one character, so an empty string fails.
    */
   public static final Pattern SIMPLE_STRING_PATTERN = Pattern.compile("^([A-Za-z0-9_.:\\-]+)$");
      /**
       * URL-encodes with UTF-8 form encoding, so a space becomes '+'. A null input yields the
       * literal text "null", not null; null is returned only when the encoder throws, and that
       * error is logged.
       */
      static public String encode(String input) 
      {
              String outPut = null;
              try
              {
                      outPut = (input==null)?"null":URLEncoder.encode(input,"UTF-8");
              }
              catch(Exception e)
              {
                      LOGGER.log(Level.WARNING,null,e);
              }     
              return outPut;
      }
      	
      	/**
      	 * Encodes with Catalina's URLEncoder in the platform default charset, unless configuration
      	 * disable.encode.catalina is "true", in which case it falls back to encode. Both paths
      	 * turn a null input into the text "null" and return null on failure.
      	 */
      	public static String encodeSafe(String input) 
      	{
      		if("true".equals(AccountsConfiguration.getConfiguration("disable.encode.catalina", "false"))){
      			return encode(input);
      		}
      		
      		String outPut = null;
      		try
      		{
      			org.apache.catalina.util.URLEncoder unc = new org.apache.catalina.util.URLEncoder();
      			outPut = (input == null) ? "null" : unc.encode(input, Charset.defaultCharset());
      		}
      		catch (Exception e)
      		{
      			LOGGER.log(Level.WARNING, null, e);
      		}
      		return outPut;
      	}
      
   /**
    * Accounts Setup...
    * 
    */
   private static boolean installed = false;
   
   /**
    * Synchronized, so concurrent callers run the whole setup one after another. The installed flag
    * is set only after every step has returned; any exception from a step propagates to the caller
    * and leaves installed false.
    */
   public static synchronized void install(boolean groupResourceSpaces) throws Exception
   {
      LOGGER.info("@@@@@ Going to intall Accounts !!! @@@@@");
      long start = System.currentTimeMillis();
      Collaboration collab = (Collaboration) BeanUtil.lookup("CollaborationBean");
      // When grouping is on, the listed spaces are not each reserved: SYSTEM is reserved and the
      // other twelve are associated as names of it. CLIENT is reserved on its own, and the
      // service-org spaces are grouped under SERVICEORG1. When grouping is off, every Space value
      // is reserved in its own cluster.
      if (groupResourceSpaces) {
    	  String[] resourceSpaces = { AccountsService.Space.SYSTEM.getDefaultValue(), AccountsService.Space.IAMDB.getDefaultValue(),
  				AccountsService.Space.AUDIT.getDefaultValue(), AccountsService.Space.PERSONALGROUP.getDefaultValue(),
  				AccountsService.Space.CLOSEDACCOUNT.getDefaultValue(), AccountsService.Space.IAMSUB.getDefaultValue(),
  				AccountsService.Space.OAUTH_SPACE.getDefaultValue(), AccountsService.Space.OAUTH_DEVICE.getDefaultValue(),
  				AccountsService.Space.OAUTH_INTERNAL.getDefaultValue(), AccountsService.Space.OAUTH_MOBILEAPP.getDefaultValue(),
  				AccountsService.Space.OAUTH_ORG.getDefaultValue(),AccountsService.Space.OAUTHZID.getDefaultValue(),
  				AccountsService.Space.OAUTHMOBILEUSERDEVICE.getDefaultValue() };
    	  // SYSTEM is both the main space and the first array entry, so the loop reserves it
    	  // before any other entry is associated with it.
    	  createSpace(collab, groupResourceSpaces, AccountsService.Space.SYSTEM.getDefaultValue(), resourceSpaces);
    	  collab.reserveDataSpace(AccountsService.Space.CLIENT.getDefaultValue());
    	  createServiceOrg(collab, groupResourceSpaces);
      }
      else {
    	 createSpace(collab); 
      }
      // Runs on both paths, after the spaces exist, so each org ID can be bound to its resource
      // space.
      associateServiceOrg(collab);
      // The two constants become extra names of the PERSONALGROUP and CLOSEDACCOUNT spaces, as
      // associateDataSpaceName is used elsewhere here to add a name to an existing space.
      collab.associateDataSpaceName(AccountsService.Space.PERSONALGROUP.getDefaultValue(), AccountsConstants.PERSONAL_GROUP_SPACE, new String[0]);
      collab.associateDataSpaceName(AccountsService.Space.CLOSEDACCOUNT.getDefaultValue(), AccountsConstants.CLOSED_ACCOUNT, new String[0]);
      // Root folder of the XML seed data; populateData walks it and its subfolders.
      File confDir = new File(Main.getConfPath()+"/Accounts/data");
      // The present DC location is known before its install row is posted, so that the DCLocation handler gives it its key pair.
      DCLUtil.setDeployment();
      // Seed rows, configuration rows among them, are written before clearConfigurations, so the
      // reload that follows reads the freshly loaded values.
      populateData(confDir);
      clearConfigurations();
      populateDCDatas();
      OAuth2Util.generateNewKeyPair();
      // Reached only when every step above succeeded.
      installed = true;
      LOGGER.log(Level.INFO,"@@@@@ Accounts installation completed !!! Completed in {0}ms. @@@@@", System.currentTimeMillis()-start);
   }

   /**
    * Reserves every Space that does not yet exist, each in the database of its own cluster. A
    * failure on a space outside the Default cluster is logged and skipped. A failure on a
    * Default-cluster space is rethrown and aborts install.
    */
   private static void createSpace(Collaboration collab) throws Exception {
	   for(AccountsService.Space sp : AccountsService.Space.values()) {
	         try {
	            if(!collab.dataSpaceExists(sp.getDefaultValue()))
	            {   
	               collab.reserveDataSpace(sp.getDefaultValue(),sp.getClusterName().getDBName() );
	            }
	         } catch (Exception e) {
	            LOGGER.log(Level.WARNING, "Exception for Dataspace ...."+sp.getDefaultValue(),e);
	            if(sp.getClusterName()==AccountsService.DBClusters.Default)
	               throw e;
	         }
	      }
   }
   
   /**
    * For each name: when grouping is on and the name differs from mainSpace (ignoring case), it is
    * associated as a name of mainSpace; otherwise it is reserved. With grouping off, every entry
    * is reserved. Exceptions are not caught here.
    */
   private static void createSpace(Collaboration collab, boolean groupResourceSpaces, String mainSpace, String[] resourceSpaces) throws Exception {
	   for(String resourceSpace: resourceSpaces)
	      {
			if(groupResourceSpaces && !resourceSpace.equalsIgnoreCase(mainSpace)) {
				LOGGER.log(Level.INFO,"Associating Dataspace `{0}` with `{1}` ....",new Object[] {resourceSpace, mainSpace});
				collab.associateDataSpaceName(mainSpace, resourceSpace,new String[0]);
			}
			else {
				LOGGER.log(Level.INFO,"Creating Dataspace `{0}` ....",resourceSpace);
				collab.reserveDataSpace(resourceSpace);
			}
	      }
   }

   /**
    * Collects the default names of the Space values flagged as service orgs and groups them under
    * SERVICEORG1. SERVICEORG1 is reserved only when it is itself among the flagged spaces; the
    * others are associated with it.
    */
   public static void createServiceOrg(Collaboration collaboration, boolean groupResourceSpaces) throws Exception
   {
      LOGGER.info("Going to reserve Service Org Dataspaces...");
      List<String> spaces = new ArrayList<String>();
      for(AccountsService.Space sp : AccountsService.Space.values()) {
    	  if(sp.isServiceOrg()) {
    		  spaces.add(sp.getDefaultValue());
    	  }
      }
      
      String[] resourceSpaces = spaces.toArray(new String[spaces.size()]);
      createSpace(collaboration, groupResourceSpaces, AccountsService.Space.SERVICEORG1.getDefaultValue(), resourceSpaces);
      LOGGER.info("Going to associate Service Org ZAIDs to Dataspace...");
   }
   
   /**
    * For each OrgType with a detail entry that is not a child org, binds its zaid as a name of the
    * resource space for that type. A failure is logged per type, so one bad type does not stop the
    * rest.
    */
   public static void associateServiceOrg(Collaboration collaboration) throws Exception
   {
      for(AccountsConstants.OrgType sot:AccountsConstants.OrgType.values())
      {
         AccountsInternalConst.OrgTypeDetail orgDetails = AccountsInternalConst.OrgTypeDetail.getOrgTypeDetailsbyServiceOrgTypeForDbSpace(sot);
         if(orgDetails!=null && !orgDetails.isChildorg())
         {
            String zaid = orgDetails.getZaid();
            try
            {   
               collaboration.associateDataSpaceName(ServiceOrgUtil.getResourceSpace(sot.getType()), zaid,new String[0]);
            }
            catch(Exception e)
            {
               LOGGER.log(Level.WARNING, zaid,e);
            }  
         }  
      }  
      LOGGER.info("Service Org ZAIDs / Dataspace installation completed.");
   }

   /**
    * Drops cached statements, configurations and lookup caches, then rebuilds them.
    * AccountsConfiguration is cleared before initAccountsConf so the rebuild reads current values.
    * appMap and iamServiceDomains are set to null here and reload lazily on their next read.
    */
   public static void clearConfigurations()
   {
      CSUtil.clearStatement();
      AccountsConfiguration.clearConfiguration();
      AppConfiguration.clearAllConfiguration();
      initAccountsConf();
      AuditUtil.setDisableResourcePattern(null);
      SignUp.refreshRegistrationIPS();
      appMap = null;
      iamServiceDomains = null;
      OAuthScope.clearScopeCache();
      OAuthMobileSSOUtil.clearMobileAudienceCache();
      UserAuditTaskRunnableUpdater.clearDisabledAccountAuditZIDPatternCache();
      AccountsSetup.getInstance().clearCache();
      CSUtil.clearSoidTypeCache();
      MemCacheInternalUtil.initConstants();
      SendSMTPMail.reInitSMTPProperties();
   }
   

   private static File screenDir = null;

   /**
    * Walks root recursively. For each .xml file it reads the CONFIGURATION rows whose APP_NAME
    * matches appName and posts each one to that app's configuration resource. It then collects the
    * matching ROLE rows and posts them all in one call. ZID generation is suspended while a file
    * is handled and re-enabled in finally, so a failure never leaves it suspended.
    */
   public static void populateApp(File root,String appName)
   {
         File[] files = root.listFiles();
         for (File file : files) 
         {
            if (file.isDirectory()) 
            {
               populateApp(file,appName);
            }
            if (file.getName().endsWith(".xml")) 
            {
            	try
            	{
            		/**
            		 * To Suspend when upading AppConfiguration table ZID generation handler 
            		 */
            		ZIDGenerationHandler.setSuspension(Boolean.TRUE);
            		DataObject dObj = Xml2DoConverter.transform(file.toURI().toURL(),false);
            		Iterator<Row> confRows = dObj.getRows(AppResource.RESOURCE.CONFIGURATION.sqlname(),new Criteria(Column.getColumn(AppResource.RESOURCE.APP.sqlname(), AppResource.RESOURCE.APP.APP_NAME.column()), appName, 0,false));
            		AppResource.ConfigurationURI confURI = AppResource.getConfigurationURI(appName);
            		while(confRows.hasNext()) 
            		{
            			Row cnfRow = confRows.next();
            			try 
        				{
            				// Each row is turned into a Configuration message through
            				// DBUtil.getMessage against confURI. A row that fails is logged with
            				// its contents and skipped, so the other rows are still posted.
            				AppResourceProto.App.Configuration.Builder cnB = AppResourceProto.App.Configuration.newBuilder().mergeFrom(DBUtil.getMessage(AppResource.RESOURCE.CONFIGURATION.table(), cnfRow, confURI, null));
            				confURI.POST(cnB.build());
						} 
            			catch (Exception resEx) 
            			{
            				LOGGER.log(Level.SEVERE, null, resEx);
            				LOGGER.log(Level.SEVERE, "Exception row :: {0}", cnfRow);
            			}
            		}
            		
            		/**
               		 * To update RoleNames in App 
               		 */
            		Iterator<Row> appRoleRows = dObj.getRows(AppResource.RESOURCE.ROLE.sqlname(),new Criteria(Column.getColumn(AppResource.RESOURCE.APP.sqlname(), AppResource.RESOURCE.APP.APP_NAME.column()), appName, 0,false));
            		List<AppResourceProto.App.Role> roles = new ArrayList<>();
            		while(appRoleRows.hasNext())
            		{
            			Row roleRow = appRoleRows.next();
            			AppResourceProto.App.Role.Builder roleB = AppResourceProto.App.Role.newBuilder();
        				roleB.setZarid((String) roleRow.get(AppResource.RESOURCE.ROLE.ZARID.column())).setRoleName((String)roleRow.get(AppResource.RESOURCE.ROLE.ROLE_NAME.column()));
        				roles.add(roleB.build());
            		}
            		// The role POST is sent only when at least one ROLE row matched appName.
            		if(roles.size() > 0) {
            			AppResource.getRoleURI(appName).POST(roles.toArray(new AppResourceProto.App.Role[roles.size()]));
            		}
            		
            	}
            	catch(Exception e)
            	{
            		// A parse or role-post failure affects only this file; the loop goes on to the
            		// next one.
            		LOGGER.log(Level.SEVERE, null, e);
            	}
            	finally
            	{
            		ZIDGenerationHandler.setSuspension(Boolean.FALSE);
            	}
            }
         }
   }

   
   
   /**
    * Loads every XML data file under root into persistence. If the folder holds a file whose name
    * ends with "files.list", its lines replace the folder listing, fixing both which files load
    * and in what order; files not named in it are skipped. If several such files exist, the last
    * one seen in the listing wins.
    */
   public static void populateData(File root) throws Exception
   {
      File[] files = root.listFiles();
      for(File f : files) {
    	  if(f.getName().endsWith("files.list")) {
    		  LOGGER.log(Level.INFO, "Ordered List of Files available : {0}",f.getName());
    		  files = getOrderedFileList(f.getAbsolutePath(), f.getParentFile().getAbsolutePath()).toArray(new File[0]);
    	  }
      }
      
         
      // Directories are recursed into and .xml files are loaded; the files.list file matches
      // neither rule, so it is never loaded itself.
      for (File file : files) 
      {
    	  if (file.isDirectory()) 
          {
            populateData(file);
          }
          if (file.getName().endsWith(".xml")) 
          {
            try  
            {  
               // The file is wrapped as an AccountsDataObject and extended DB functions are
               // applied for a POST. It is persisted into the space named after its parent folder,
               // and post-action functions run after that. For example, a file in data/system is
               // written to the space "system".
               DataObject dObj = Xml2DoConverter.transform(file.toURI().toURL(), false);
               dObj = new AccountsDataObject(dObj);
               // Suspension starts only after parsing and is cleared in finally on every path.
               ZIDGenerationHandler.setSuspension(Boolean.TRUE);
               ExtendedDBFunctionsHandler.applyExtendedDBFunctions(Transferer.Method.POST, dObj);
               DBUtil.addToPersistence(file.getParentFile().getName(), dObj);
               ExtendedDBFunctionsHandler.applyExtendedDBPostActionFunctions(Transferer.Method.POST, dObj, null);
            }   
            catch(Exception e)
            {
               // One failing file is logged and the remaining files still load.
               LOGGER.log(Level.SEVERE, null, e);
            }
            finally
            {
            	ZIDGenerationHandler.setSuspension(Boolean.FALSE);
            }
          }
      }
   }
   
   /**
    * Reads UTF-8 lines, each naming a file relative to path. Reading stops at end of file or at
    * the first empty line, so lines "a.xml", "b.xml", "", "c.xml" yield only path/a.xml and
    * path/b.xml. It returns null when no entry was read or on any error; the reader and the stream
    * are each closed, and close errors are logged at FINE.
    */
   public static List<File> getOrderedFileList(String listFileName, String path) {
	   BufferedReader reader = null;
	   FileInputStream fis = null;
	   try {
		   List<File> orderedFileList = new ArrayList<File>();
		   
		   fis = new FileInputStream(listFileName);
		   reader = new BufferedReader(new InputStreamReader(fis, AccountsConstants.CharacterEncoding.UTF_8.getValue()));
		   
		   String line = null;
		   
		   while((line = reader.readLine()) != null && line.length() > 0) {
			   orderedFileList.add(new File(path+"/"+line));
		   }
		   
		   if(orderedFileList.size() > 0) {
			   return orderedFileList;
		   }
	   }
	   catch(Exception e) {
		   LOGGER.log(Level.SEVERE, null, e);
	   }
	   finally {
		   if(reader != null) {
			   try {
				   reader.close();
			   }
			   catch(Exception re) {
				   LOGGER.log(Level.FINE, null, re);
			   }
		   }
		   if(fis != null) {
			   try {
				   fis.close();
			   }
			   catch(Exception re) {
				   LOGGER.log(Level.FINE, null, re);
			   }
		   }
	   }
	   return null;
   }

   /**
    * Fetches every App and indexes it by name in a case-insensitive map. appMap is assigned only
    * after the map is complete. When the fetch returns null or throws, appMap keeps its earlier
    * value.
    */
   private static void initApps()
   {
	   try
	   {
		   AppResourceProto.App [] apps = (AppResourceProto.App[]) RestProtoUtil.getAllMessages(AppResource.getAppURI());
		   if(apps!=null)
		   {
			   CaseInsensitiveKeyMap<String,AppResourceProto.App> map = new CaseInsensitiveKeyMap<String,AppResourceProto.App>(apps.length);
			   for(AppResourceProto.App app : apps)
			   {
				   map.put(app.getAppName(),app);
			   }
		       appMap = map;
		   }
	   }
	   catch(Exception rex)
	   {
		   LOGGER.log(Level.SEVERE,rex.getMessage(),rex);
	   }
   }

   /**
    * Null until the first getApp or getAllApps call, and set back to null by clearConfigurations.
    */
   private static CaseInsensitiveKeyMap<String,AppResourceProto.App> appMap = null;
   /**
    * Null name gives null. The lookup ignores case, so "aaaserver" finds the app named
    * "AaaServer".
    */
   public static AppResourceProto.App getApp(String appName)
   {
	   if(appName == null)
	   {
		   return null;
	   }
	   if(appMap==null)
	   {
		   initApps();
	   }
	   return appMap.get(appName);
   } 
   
   /**
    * Loads the same lazy cache as getApp and returns its values.
    */
   public static Collection<AppResourceProto.App> getAllApps()
   {
	   if(appMap == null)
	   {
		   initApps();
	   }
	   return appMap.values();
   }

   /**
    * Lower-cased domains of each app's default subdomain; null means not loaded yet.
    */
   private static List<String> iamServiceDomains = null;
   /**
    * Synchronized. Each app's default subdomain is reduced to its domain with getDomain, and null
    * or empty results are skipped. When no apps come back the field stays null, so the next
    * isIAMRegisteredDomain call tries again.
    */
   private static synchronized void initIAMServiceDoamins()
   {
	   try
	   {
		   AppResourceProto.App [] apps = (AppResourceProto.App[]) RestProtoUtil.getAllMessages(AppResource.getAppURI());
		   if(apps!=null && apps.length > 0)
		   {
			   iamServiceDomains = new ArrayList<String>(apps.length);
			   for(AppResourceProto.App app : apps)
			   {
				   String appDomain = ( app == null ) ? null : Util.getDomain(app.getDefaultSubDomain());
				   if(Util.isValid(appDomain)){
					   iamServiceDomains.add(appDomain.toLowerCase());
				   }
			   }
		   }
	   }
	   catch(Exception e)
	   {
		   LOGGER.log(Level.WARNING,"Exception while initializing IAM service domain",e);
	   }
   }
   
   /**
    * Case-insensitive exact membership test: the input is lower-cased and compared with the cached
    * lower-cased domains. A null or empty input, or a cache that failed to load, gives false.
    */
   public static boolean isIAMRegisteredDomain(String serviceDomain)
   {
	   if(!Util.isValid(serviceDomain))
	   {
		   return false;
	   }
	   if(iamServiceDomains == null)
	   {
		   initIAMServiceDoamins();
	   }
	   return iamServiceDomains != null && iamServiceDomains.contains(serviceDomain.toLowerCase() );
   }
   
   /**
    * Appends the appName domain and  returns the full appName url.
    * @param appName
    * @return
    */
   public static String getAppURL(String appName)
   {
      // Always builds an https URL to the named app's home page.
      return getAppURL(getApp(appName),true);
   }
   
   /**
    * An invalid name is replaced with "AaaServer", and an unknown name also falls back to that
    * app, so a URL is still built.
    */
   public static String getAppURL(String appName, String redirectUrl)
   {
	  if(!IAMUtil.isValid(appName))
	   {
		   appName = "AaaServer";
	   }
	   AppResourceProto.App app = getApp(appName);
	   return getAppURL( ( app != null ? app : getApp("AaaServer")), redirectUrl );
   }

   /**
    * A redirect URL starting with http is returned unchanged. Any other non-empty redirect is used
    * as the path under the app's https base. An empty redirect gives the app's home page.
    */
   public static String getAppURL(AppResourceProto.App app, String redirectUrl)
   {
	   if( IAMUtil.isValid(redirectUrl) )
	   {
		   return ( AccountsUtil.startsWithHttp(redirectUrl) ) ? redirectUrl : getAppURL(app, true,redirectUrl);  
	   }
	   else
	   {
		   return getAppURL(app, true);
	   }
   }
   
   /**
    * Template name to mail subject, taken from the mail_subject section of templates.yml; null
    * until a load succeeds.
    */
   private static Map<String,String> templateSubjectCache = null;
   
   /**
    * Synchronized and rechecks for null inside, so concurrent first callers parse the file once. A
    * missing file is logged and the cache stays null, so later calls retry. The same holds when
    * the YAML is empty or has no mail_subject section.
    */
   public synchronized static void initTemplateSubjectCache()
   {
	try{
		Yaml yaml = new Yaml();
		  
		 if(templateSubjectCache==null) {
			 Map<String,Map<String,String>> templateCache = (Map<String, Map<String, String>>) yaml.load(new FileInputStream(Main.getConfPath()+"/Accounts/templates.yml"));
			 if(templateCache != null){
				 templateSubjectCache = templateCache.get(MAIL_SUBJECT);
			 }
		}
	} catch( FileNotFoundException e){
		LOGGER.log(Level.WARNING, null, e);
	}
	
   }
   
   /**
    * Returns null when the YAML could not be loaded or has no subject for tplName.
    */
   public static String getTemplateSubject(String tplName)
   {
	
	   if(templateSubjectCache == null)
		   initTemplateSubjectCache();
	   
	   if(templateSubjectCache!=null)
	   {  
		   return templateSubjectCache.get(tplName);
	   }
	 
	   return null;
   }
   
   private static final String SCREEN_EXTENSION = ".tpl";

   /**
    * Loads the existing templates of the reference account for zaaid, keyed by lower-cased name.
    * Each .tpl file is matched by name without its extension, so "Welcome.tpl" matches a stored
    * "welcome". A missing template is created, and an existing one is replaced only when the file
    * is newer. Everything runs in one try, so the first exception stops the remaining files.
    */
   public static void populateCustomTemplates(File[] files, String zaaid) 
   {
       try 
       {
           AccountsProto.Account.AppAccount.Template[] tplArray = Accounts.getTemplateURI("referenceaccount", zaaid).GETS();
           Map<String, AccountsProto.Account.AppAccount.Template> tplList = new HashMap<String, AccountsProto.Account.AppAccount.Template>();
           if (tplArray != null) {
               for (AccountsProto.Account.AppAccount.Template tpl : tplArray) {
                   tplList.put(tpl.getTemplateName().toLowerCase(), tpl);
               }
           }
           for (File f : files) {
               String tplName = f.getName();
               if (tplName.endsWith(SCREEN_EXTENSION)) {
                   // Only the last ".tpl" is cut, so "a.tpl.tpl" becomes the template name
                   // "a.tpl".
                   tplName = tplName.substring(0, tplName.lastIndexOf(SCREEN_EXTENSION));
                   AccountsProto.Account.AppAccount.Template tpl = tplList.get(tplName.toLowerCase());
                   if (tpl == null) {
                       String html = loadAsString(f.getPath());
                       AccountsProto.Account.AppAccount.Template.Builder templateBuilder = AccountsProto.Account.AppAccount.Template.newBuilder().setTemplateHtml(html).setTemplateName(tplName);
                       String templateSubject = getTemplateSubject(tplName);
                       if (isValid(templateSubject)) {
                           templateBuilder.setSubject(templateSubject);
                           //For custom subject template type should be set to custom not default
                           templateBuilder.setTemplateType(1);
                       }
                       LOGGER.log(Level.INFO, "Creating a new template TemplateName : {0} FilePath : {1}", new Object[] { tplName, f.getPath() });
                       Accounts.getTemplateURI("referenceaccount", zaaid).POST(templateBuilder.build());
                   } else {
                       // File.lastModified is in epoch milliseconds. A file that is not newer than
                       // the stored modified time causes no PUT.
                       if (f.lastModified() > tpl.getModifiedTime()) {
                           String html = loadAsString(f.getPath());
                           AccountsProto.Account.AppAccount.Template.Builder template = AccountsProto.Account.AppAccount.Template.newBuilder().setTemplateHtml(html).setTemplateName(tplName);
                           String templateSubject = getTemplateSubject(tplName);
                           if (isValid(templateSubject)) {
                               template.setSubject(templateSubject);
                               //For custom subject template type should be set to custom not default
                               template.setTemplateType(1);
                           }
                           
                           LOGGER.log(Level.INFO, "Updating the template TemplateName : {0} FilePath : {1}", new Object[] { tplName, f.getPath() });
                           Accounts.getTemplateURI("referenceaccount", zaaid, tplName).PUT(template.build());
                       }
                   }
               } else {
                   LOGGER.log(Level.WARNING, "Invalid file extension : {0}", tplName);
               }
           }
       } catch (Exception e) {
           LOGGER.log(Level.WARNING, "Error in updating template ::: ", e);
       }
   }
   /**
    * Creates or updates a single template under the fixed reference account path, reading its body
    * from screenDir. Unlike populateCustomTemplates, it sets no subject or template type.
    */
   public static void updateTemplates(String templateName) {
	   try{

		   File file = new File(screenDir+ "/"+templateName+ SCREEN_EXTENSION);
		   AccountsProto.Account.AppAccount.Template tpl =  Accounts.getTemplateURI("referenceaccount", "referencezaaid",templateName).GET();
		   
		   
		   // A null GET result is treated as absent and leads to a POST; otherwise a PUT happens
		   // only when the file is newer.
		   if(tpl==null){
			   String html = loadAsString(file.getPath());
			   
			   tpl = AccountsProto.Account.AppAccount.Template.newBuilder().setTemplateHtml(html).setTemplateName(templateName).build();
			   
			   LOGGER.log(Level.FINE, "Creating a new template TemplateName : {0} FilePath : {1}", new Object[]{templateName,file.getPath()});
			   
			   Accounts.getTemplateURI("referenceaccount", "referencezaaid").POST(tpl);   
    	          
    	   }
    	   else
    	   {
    		   if(file.lastModified() > tpl.getModifiedTime())
    		   {
    			   LOGGER.log(Level.INFO, "Template updated...");
    			   String html = loadAsString(file.getPath());
    			   
    			   tpl = AccountsProto.Account.AppAccount.Template.newBuilder().setTemplateHtml(html).setTemplateName(templateName).build();
    			   
    			   LOGGER.log(Level.FINE, "Updating the template TemplateName : {0} FilePath : {1}", new Object[]{templateName,file.getPath()});
    			   
    			   Accounts.getTemplateURI("referenceaccount", "referencezaaid", tpl.getTemplateName()).PUT(tpl);
    		   }
    	   }
		   }catch (Exception e) {
   		    LOGGER.log(Level.WARNING,"Error in updating template ::: ",e);
   		}
   }
   
   /**
    * Reads dc_data.json from the conf folder. Only when its Result is "success" does it create or
    * replace each "Secret_Key" entry as a SecretKey and each "Listner" entry as a Listener. Each
    * entry has its own try, so a bad entry skips only itself. After that, whether or not the file
    * exists, it generates a certificate key pair and stores one half as a key record.
    */
   private static void populateDCDatas()
   {
	   try
	   {
		   File jsonFile = new File(Main.getConfPath()+"/Accounts/dc_data.json");
		   if(jsonFile.exists())
		   {
			   JSONObject job = new JSONObject(loadAsString(Main.getConfPath()+"/Accounts/dc_data.json"));
			   if(job.has("Result") && "success".equals(job.getString("Result")))
			   {
				   if(job.has("Secret_Key"))
				   {
					   try
					   {
					   JSONArray skjarr = job.getJSONArray("Secret_Key");
					   for(int j=0 ; j<skjarr.length(); j++)
						   try
						   {
							   AccountsProto.Account.SecretKey.Builder sk = AccountsProto.Account.SecretKey.newBuilder();
							   // Each array element is read as a string and parsed as protobuf
							   // JSON into the builder, so unknown fields or bad JSON fail only
							   // that entry.
							   JsonFormat.parser().merge(skjarr.getString(j), sk);
							   Accounts.getSecretKeyURI("system", sk.getKeyLabel()).POSTONPUT(sk.build());
						   }
					   	catch(Exception e)
						{
							LOGGER.log(Level.WARNING, null, e);
						}
					   }
					   catch(Exception e)
					   {
						   LOGGER.log(Level.WARNING, null, e);
					   }
				   }
				   // The key is spelled "Listner", and the JSON file must use that exact spelling.
				   if(job.has("Listner"))
				   {
					   try
					   {
					   JSONArray skjarr = job.getJSONArray("Listner");
					   for(int j=0 ; j<skjarr.length(); j++)
						   try
						   {
							   SystemResourceProto.Listener.Builder sk = SystemResourceProto.Listener.newBuilder();
							   JsonFormat.parser().merge(skjarr.getString(j), sk);
							   SystemResource.getListenerURI(sk.getName()).POSTONPUT(sk.build());
						   }
					   	catch(Exception e)
						{
							LOGGER.log(Level.WARNING, null, e);
						}
					   }
					   catch(Exception e)
					   {
						   LOGGER.log(Level.WARNING, null, e);
					   }
				   }
			   }
		   }
		   else{
			   LOGGER.log(Level.INFO, "Null DC data");
		   }
		   try 
		   {
		   // The first entry is stored as the ZAC_SECRET_KEY record of the reference account, sent
		   // with the migration-mode header. The second is Base64-decoded and written as the .der
		   // file.
		   List<String>certKeys = com.adventnet.iam.internal.Util.generateCertificate();
		   String pubkey = certKeys.get(0);
		   String prikey = certKeys.get(1);
		   AccountsProto.Account.SecretKey s = AccountsProto.Account.SecretKey.newBuilder().setKeyLabel("ZAC_SECRET_KEY").setValidityPeriod(-1).setSecretKey(ByteString.copyFrom(pubkey.getBytes())).setKeyLength(256).setKeyAlgorithm("EXPORTED").build();
		   RestProtoUtil.POST(Accounts.getSecretKeyURI("referenceaccount").addHeader("X-Migration-Mode", "true"),s);
			   try {
				   String outPath=Main.getConfPath()+"/Accounts/zac_communicationkey.der";
				   // Files.write creates the file, or truncates and overwrites it if it already
				   // exists.
				   Files.write(Paths.get(outPath), DatatypeConverter.parseBase64Binary(prikey));
			   }catch (IOException e) {
			   }
		   }
		   catch(Exception e)
			{
				LOGGER.log(Level.WARNING, null, e);
			}
	   }
	   catch(Exception e)
	   {
		   LOGGER.log(Level.WARNING, null, e);
	   }
   }

   
   /**
    * Allocates a buffer the size of the file, fills it with one channel read, and decodes it as
    * UTF-8. The size is cast to int, so the file must fit that range. An open failure propagates;
    * close failures are logged at FINE.
    */
   public static String loadAsString(String filePath) throws Exception
   {
	   FileChannel fc = null;
	   FileInputStream fis = null;
	   try
	   {
		   fis = new FileInputStream(filePath);
		   fc = fis.getChannel();
		   ByteBuffer bb = ByteBuffer.allocate((int) fc.size());
		   fc.read(bb);
		   return new String(bb.array(), AccountsConstants.CharacterEncoding.UTF_8.getValue());
	   }
	   finally
	   {
		   try
		   {
			   if(fis!=null)
				   fis.close();
		   }
		   catch(Exception ioe)
		   {
			   LOGGER.log(Level.FINE,null,ioe);
		   }
		   try
          {
             if(fc!=null)
                fc.close();
          }
          catch(Exception ioe)
          {
             LOGGER.log(Level.FINE,null,ioe);
          }
	   }
   }
   

   /**
    * Same read as loadAsString, but returns the raw buffer array without decoding.
    */
   public static byte[] loadAsBytes(String filePath) throws Exception
   {
	   FileChannel fc = null;
	   FileInputStream fis = null;
	   try
	   {
		   fis = new FileInputStream(filePath);
		   fc = fis.getChannel();
		   ByteBuffer bb = ByteBuffer.allocate((int) fc.size());
		   fc.read(bb);
		   return bb.array();
	   }
	   finally
	   {
		   try
		   {
			   if(fis!=null)
				   fis.close();
		   }
		   catch(Exception ioe)
		   {
			   LOGGER.log(Level.FINE,null,ioe);
		   }
		   try
          {
             if(fc!=null)
                fc.close();
          }
          catch(Exception ioe)
          {
             LOGGER.log(Level.FINE,null,ioe);
          }
	   }
   }

   /**
    * 
    * @param fromRoot
    *           if true will always return the file path from the root of the file system like java.io.File.separatorChar+"directory"+java.io.File.separatorChar+"file" ,<br> if false will return like "directory"+java.io.File.separatorChar+"file"
    * @param strings
    *           each layer of the directory
    * @return the system specific file path
    */
   public static String getAsSystemFilePath(boolean fromRoot, String... strings)
   {
      // Joins the segments with the platform separator and removes the trailing one, so (true,
      // "a", "b") gives "/a/b" on Unix. With fromRoot false at least one segment is needed,
      // because otherwise there is no trailing separator to cut.
      if (strings == null)
         return null;
      String filePath = fromRoot ? File.separator : "";
      for (String iter : strings)
      {
         filePath += iter + File.separator;
      }
      return filePath.substring(0, filePath.length() - 1);
   }

   /**
    * Integer counts as true only when it is 1. String counts as true for "1" or "true" in any
    * case, and Boolean is unwrapped. Any other type goes through Boolean.parseBoolean on its text,
    * so Long 1 gives parseBoolean("1"), which is false, and Integer 2 is false.
    */
   public static boolean getBoolean(Object b,boolean defaultValue)
   {
      if(b == null)
         return defaultValue;
      if(b instanceof Integer)
      {   
         int i = (Integer) b;
         return i == 1;
      }   
      if(b instanceof String && (b.toString().equals("1") || b.toString().equalsIgnoreCase("true")) )
      {   
         return true;
      }   
      if(b instanceof Boolean)
      {   
         return ((Boolean) b).booleanValue();
      }   
      return Boolean.parseBoolean(b.toString());
   }
   
   public static String getIAMServiceName()
   {
     return "AaaServer";
   }

   public static String getLocalizedValueForI18nKey(String string)
   {
	   // No lookup is made; the key itself is returned.
	   return string;
   }
   
   /**
    * Whitespace-only text counts as valid; only null and "" are rejected.
    */
   public static boolean isValid(String valid){
	   if (valid == null || valid.isEmpty()) 
		   return false;
	   return true;
   }
   
   /**
    * Also rejects the literal "null", which encode and encodeSafe produce for a null input.
    */
   public static boolean isValidString(String valid) {
	   if (valid == null || valid.isEmpty() || "null".equals(valid)){
		   return false;
	   }
	   return true;
	}

	private static char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	
	/**
	 * Writes two upper-case hex digits per byte, so {10, -1} becomes "0AFF". Null gives null, and
	 * an empty array gives "".
	 */
	public static String bytesToHexaDecimal(byte[] message) {
		if (message == null)
			return null;
		StringBuffer buffer = new StringBuffer();
		int curByte;
		for (int i = 0; i < message.length; i++) {
			// to get all int values of message between 0 and 255
			curByte = message[i] & 0xFF;
			// After the mask the value is 0 to 255, so the high nibble (shift by 4) and the low
			// nibble (and with 15) are both valid indexes 0 to 15.
			buffer.append(hexChars[curByte >> 4]);
			buffer.append(hexChars[curByte & 15]);
		}
		return buffer.toString();
	}


	 public static String bytesToString(byte[] bytes){
		   StringBuilder stringBuffer = new StringBuilder();
		   for (byte c : bytes) {
		      stringBuffer.append((char)c);
		   }
		   return stringBuffer.toString();
		}
	 
   
   /**
    * Splits on commas; String.split drops trailing empty parts, so "a,,b," gives ["a", "", "b"].
    * Null gives an empty array.
    */
   public static Object[] getArray(String stringWithCommas)
   {
      if (stringWithCommas != null)
      {
    	  	return stringWithCommas.split(",");
      }
      return new Object[0];//No I18N
   }
   
   /**
    * Reads UTF-8 lines and joins them with no separator, stopping at the first empty line, so
    * "x\ny\n\nz" gives "xy". Closing the reader also closes the caller's stream. An IOException
    * gives null.
    */
   public static String getAsString(InputStream is) 
   {
      StringBuilder sb = new StringBuilder();
      BufferedReader reader = null;
      try 
      {
         reader = new BufferedReader(new InputStreamReader(is, AccountsConstants.CharacterEncoding.UTF_8.getValue()));
         for (String eachLine = reader.readLine(); eachLine != null && !"".equals(eachLine); eachLine = reader.readLine()) 
         {
            sb.append(eachLine);
         }
         return sb.toString();
      } 
      catch (IOException ex) 
      {
    	LOGGER.log(Level.WARNING, null, ex);
      }
      finally
      {
    	  if(reader != null)
    	  {
    		  try
    		  {
    			  reader.close();
    		  }
    		  catch(IOException ex)
    		  {
    			  LOGGER.log(Level.FINE, null, ex);
    		  }
    	  }
      }
      return null;
   }

   public static String getDomain(String completeURL)
   {
      return IAMUtil.getDomain(completeURL);
   }
   
   /**
    * Does nothing when ALERT_PICKER is null or empty. Otherwise it mails with the admin address
    * and the alert picker value, and the subject becomes "<subject> ALARM @ <domain of the IAM
    * URL>".
    */
   public static void sendAlarm(String subject, String info)
   {
	   String alertPicker = (String)AccountsConfiguration.ALERT_PICKER.getValue();
	   if(alertPicker == null || "".equals(alertPicker)){
		   return;
	   }
	   String url = IAMUtil.getDomain(com.adventnet.iam.internal.Util.getIAMURL());
	   SendMail.sendMAIL((String)AccountsConfiguration.ADMIN_EMAIL_ID.getValue(), alertPicker, subject + " ALARM @ " + url, info);
   }

   /**
    * Returns the local host's IP text, or "localhost" when the host name cannot be resolved.
    */
   public static String getLocalHost()
   {
	   String localhost = null;
	   try 
	   {
		   localhost = InetAddress.getLocalHost().getHostAddress();
	   } 
	   catch (UnknownHostException ex)
	   {
		   LOGGER.log(Level.FINE, null, ex);
		   localhost = "localhost";
	   }
	   return localhost;
   }
   
   public static String getDefaultLanguage()
   {
	   return (String) AccountsConfiguration.DEFAULT_LANGUAGE.getValue();
   }
   
   public static void addIAM3Data() throws ResourceException 
   {	
		  // POSTONPUT writes the "verify" AES 128-bit key in the system space whether or not it
		  // already exists.
		  Accounts.getSecretKeyURI("system", "verify").POSTONPUT(AccountsProto.Account.SecretKey.newBuilder().setKeyLabel("verify").setKeyAlgorithm("AES").setKeyLength(128).setValidityPeriod(30).build());
   }
   
   /**
    * Pulls pages while uri.hasNext() and stops early at a null page. The result array is created
    * with the runtime class of the first element. Null is returned when nothing was fetched, never
    * an empty array.
    */
   public static <T extends Message> T[] fetchAll(URI uri) throws ResourceException
   {
	   List<T> list = new ArrayList<T>();
	   while(uri.hasNext())
	   {
		   T[] msg = (T[]) uri.next();
		   if(msg == null)
		   {
			   break;
		   }
		   Collections.addAll(list, msg);
	   }
	   return list.isEmpty() ? null : list.toArray((T[])Array.newInstance(list.get(0).getClass(), list.size()));
   }
   
   public static boolean isReadOnlyMode()
   {
	   // Reads the app.readonly.mode system property, ignoring case. getAppURL consults
	   // RESTUtil.isReadOnlyMode instead of this method.
	   return "true".equalsIgnoreCase(System.getProperty("app.readonly.mode", "false"));
   }
 //Initialize Accounts REST Configurations 
  		 //   and PG_MEMCACHE Configurations
		//    Redis Cache Configuration
		//    access Controller
public static void initAccountsRestConf()
{
	// -1, the default, leaves the processor's cell limit unchanged. A non-numeric value throws
	// NumberFormatException out of the method.
	long maxAllowedCells = Long.valueOf(AccountsConfiguration.getConfiguration("max.allowed.result.table.cells", "-1"));
	if(maxAllowedCells!= -1) {
		ResultTableProcessor.setMaxAllowedCells(maxAllowedCells);
	}

	boolean enabledGetHandler = "true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("enable.get.handler", "false"));
	boolean enabledURILog = "true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("enable.uri.log", "false"));
	long uriLogTimeThreshold = Long.parseLong(AccountsConfiguration.getConfiguration("urilog.time.threshold","5000"));

	// Every setting below changes this shared instance in place. Many defaults are rp's own
	// current value turned to text, so a missing configuration key keeps what rp already held.
	RESTProperties rp = RESTProperties.getInstance("Accounts");
	rp.setResourceProperty("audit.excluded.resources", AccountsConfiguration.RESOURCE_DISABLE_AUDIT.getValue());
	rp.setEnableGetHandler(enabledGetHandler);
	rp.setEnableURILog(enabledURILog);
	rp.setURILogTimeThreshold(uriLogTimeThreshold);
	rp.setMaxRowsAllowed(Integer.parseInt(AccountsConfiguration.getConfiguration("rest.query.max.rows.allowed", "30000")));

	

	// Post Action Exception Flag
	rp.setThrowPostActionException("true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("throw.post.action.exception", String.valueOf(rp.throwPostActionException()))));
	// Read only resource URI pattern
	String resRegex = AccountsConfiguration.getConfiguration("readonly.resource.pattern", rp.getReadOnlyResourcePattern());
	rp.setReadOnlyResourcePattern(resRegex);
	
//-----------------------------	
// Initialize PG_MEMCACHE Configurations
	
	boolean agentEnabled = "true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("agent.transferer.enable", rp.isAgentEnabled()+""));
	rp.enableAgentTransferer(agentEnabled);
	rp.setAgentDisabledResources(AccountsConfiguration.getConfiguration("agent.disable.resource", rp.getAgentDisabledResources().toString()));
	// These two flags change only when their keys are present, so an absent key keeps the earlier
	// value.
	String memCacheAudit = AccountsConfiguration.getConfigurationValue("enable.memcacheaudit");
	String compareWithDB = AccountsConfiguration.getConfigurationValue("memcache.comparewithdb");
			
			if (memCacheAudit != null) {
				rp.setMemcacheAudit("true".equals(memCacheAudit));
			}

	if (compareWithDB != null) {
		rp.setCompareWithDB("true".equals(compareWithDB));
	}
	rp.setMemcacheDisabledResources(AccountsConfiguration.getConfiguration("resource.disable.memcache", null));

	// Redis Cache...
	
		try 
		{
		    rp.setTaratoolCacheEnabled("true".equals(AccountsConfiguration.getConfiguration(RedisConstants.RedisConstant.IAM3_TARANTOOL_STATUS.getName(), rp.getTarantoolCacheEnabledProperty()+"")));
			// Returns how many cache pools were bound to a cluster; the Redis branch below needs
			// at least two.
			int totalpools = initRedisPools(rp);
			
			// Initialize Redis Cache Configurations
			{
				boolean isRedisCacheEnabled = "true".equals(AccountsConfiguration.getConfiguration(RedisConstants.RedisConstant.IAM3_REDIS_STATUS.getName(), rp.getRedisCacheEnabledProperty()+""));
				// Redis stays off unless its status is "true" and two or more pools were bound.
				// With one pool, Redis is disabled and AbstractClusterTransferer status becomes
				// false.
				if (isRedisCacheEnabled && totalpools>=2) {
					rp.setRedisKeyVersion(AccountsConfiguration.getConfiguration("iam3.redis.key.version", rp.getRedisKeyVersion()));

					rp.setIsRedisLocking("true".equals(AccountsConfiguration.getConfiguration("iam3.redis.locking", rp.isRedisLockOn() + "")));
					rp.setSleepTime(Integer.valueOf(AccountsConfiguration.getConfiguration("iam3.redis.sleeptime", rp.getSleepTime() + "")));
					rp.setExcludeResourcesArray(AccountsConfiguration.getConfiguration("redis.exclude.resources.comma", ""));
					rp.setPopulateUncanonicalizedURI("true".equals(AccountsConfiguration.getConfiguration("rediscache.populate.uncanonicalized", "false")));
					AbstractClusterTransferer.setExcludedResources(rp.getExcludeResourcesArray());

					// The pattern is set on rp only when it is non-empty, but
					// AbstractClusterTransferer always receives it, even when empty.
					String configuration = AccountsConfiguration.getConfiguration("redis.exclude.resourcespace.pattern", "auditdb*");
					if (configuration != null && !configuration.isEmpty()) {
						rp.setExcludePattern(configuration);
					}
					AbstractClusterTransferer.setExcludedResourceSpacesPattern(configuration);

					rp.setCompareRedisWithDB("true".equals(AccountsConfiguration.getConfiguration("redis.comparision.enable", rp.isCompareRedisWithDBEnabled()+ "")));
					rp.setRedisVsMemcacheComparisionEnabled("true".equals(AccountsConfiguration.getConfiguration("redis.memcache.performance.comparision.enable", rp.isRedisVsMemcacheComparisionEnabled()+ "")));
					rp.setCompareDisabledFields(AccountsConfiguration.getConfiguration("redis.comparision.disabled.fields", rp.getCompareDisabledFields()));

					rp.setDelKeyLogLimit(Integer.valueOf(AccountsConfiguration.getConfiguration("redis.delkeylog.limit", "" + rp.getDelKeyLogLimit())));

				    //Initializing Redis Cluster Configurations

					rp.setClusterStatus(
							"true".equals(AccountsConfiguration.getConfiguration(RedisConstants.RedisConstant.IAM3_CLUSTER_STATUS.getName(), rp.isCacheClusterEnabled() + "")));
					rp.setWhiteListStatus((Boolean) AccountsConfiguration.getConfigurationTyped("redis.count.whitelisting.status", false));

					rp.setWhiteListResources((String) AccountsConfiguration.getConfigurationTyped("redis.count.whitelisted.resources", ""));

					// Cluster sync needs the Tarantool flag set above as well as
					// iam3.cluster.sync.
					rp.setClusterSyncStatus(rp.getTarantoolCacheEnabledProperty()
							&& AccountsConfiguration.getConfigurationTyped("iam3.cluster.sync", false));
					
					rp.setRedisCacheEnabled(true);
					
					AbstractClusterTransferer.setStatus(true);
				} 
				else {
					rp.setRedisCacheEnabled(false);			
					AbstractClusterTransferer.setStatus(false);
				}

			}

		
			//-----------------Cache Configuration Over-------------	
		
		    rp.setDeployment(DeploymentSpecificConfiguration.getDeployment());
			boolean isPrimaryStorageEnabled = AccountsConfiguration.getConfigurationTyped("primary.storage.enable", false);
						
			// With primary storage on, a new CacheStorageTransferer serves local reads; otherwise
			// a plain LocalTransferer does.
			rp.setLocalTransferer(isPrimaryStorageEnabled ? CacheStorageTransferer.getNewInstance() : new LocalTransferer()); 
			
			if (isPrimaryStorageEnabled) {
				rp.setPrimaryStorageAllowedResources((String) AccountsConfiguration.getConfigurationTyped("primary.storage.resources", rp.getPrimaryStorageAllowedResources()));

				rp.setPrimaryStorageCustomIdentifiers((String) AccountsConfiguration.getConfigurationTyped("primary.storage.custom.identifier", "authtoken.token_id"));
				rp.setPrimaryStorageDeleteEnabled((Boolean) AccountsConfiguration.getConfigurationTyped("primary.storage.delete.data", true));
			}
			
			// Redis primary cache storage is switched on only when both primary storage and its
			// Redis flag are true.
			boolean isRedisEnabled = AccountsConfiguration.getConfigurationTyped("redis.primary.storage.enable", false);
			if (isPrimaryStorageEnabled && isRedisEnabled) {
				AccountsSetup.getInstance().setRedisPrimaryCacheStorage();
			}
				
			//inititalizing Map of Runtime Properties Configurations.
			inititalizeRuntimeConfigMap(rp);
		}
		catch (Exception e) 
		{
			// Any exception in this block (the pool fetch, for example) skips the rest of it,
			// including the local transferer and runtime settings. The restproperty copy, space
			// switching and access controller below still run.
			LOGGER.log(Level.WARNING, "Unable to initialize RedisCache", e);
		}

		
	
		// Each configuration named "restproperty.X" is copied as resource property X, so
		// "restproperty.foo.bar" sets "foo.bar". This runs after the setter at the top, so it can
		// replace "audit.excluded.resources".
		Map<String,AppResourceProto.App.Configuration> allConfigurationMap = AccountsConfiguration.getAllConfigurations();

		if (allConfigurationMap!=null) {
			List<AppResourceProto.App.Configuration> confList = new ArrayList<AppResourceProto.App.Configuration>(allConfigurationMap.values());
			
			for (AppResourceProto.App.Configuration conf : confList) {
				if (conf.getConfigName() != null && conf.getConfigName().startsWith("restproperty.")) {
					String configName = conf.getConfigName().substring("restproperty.".length());
					rp.setResourceProperty(configName, conf.getConfigValue());
				}
			}
		}

		// Space switching is set after the transferers are configured and before the access
		// controller.
		initAccountsSpaces();

		   // ThreadLocalTransferer
		StorageTransferer.enableRESTThreadLocalStorage(AccountsConfiguration.getConfigurationTyped("enable.rest.threadlocal", false));		

		   // AccessController
		initAccessController();
}

	/**
	 * When enable.api.auth.check is "true", loads the class named by access.controller.classname
	 * (default AccountsRoleAccessController) through its no-arg constructor. Reflection failures
	 * are logged and leave the earlier controller in place; a class of the wrong type throws
	 * ClassCastException to the caller. When the check is off, the controller is cleared to null.
	 */
	public static void initAccessController() {
		if ("true".equals(AccountsConfiguration.getConfiguration("enable.api.auth.check", "false"))) {
			try {
				AccessController.setAccessController((AccessController) Class.forName(AccountsConfiguration
						.getConfiguration("access.controller.classname", AccountsRoleAccessController.class.getName())).newInstance());
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				LOGGER.log(Level.SEVERE, "Exception while setting Access Controller", e);
			}

		} else {
			AccessController.setAccessController(null);
		}
	}
		  
	/**
	 * Entries are kept exactly as written, with no trimming, so "a, b" gives "a" and " b". Null
	 * gives an empty list.
	 */
	public static ArrayList<String> parseRedisConfig(String commaSeparated) {
		ArrayList<String> list = new ArrayList<String>();

		if (commaSeparated != null) {
			for (String entity : commaSeparated.split(",")) {
				list.add(entity);
			}
		}

		return list;
	}
	
	/**
	 * Copies every "runtime.config.X" entry as key X with its value and hands the map to rp. For
	 * example, "runtime.config.redis.instrument" becomes "redis.instrument", which initRedisPools
	 * reads through getRuntimeConfig.
	 */
	private static void inititalizeRuntimeConfigMap(RESTProperties rp) {
		Map tmpMap = new HashMap();
		Map allConfig = AccountsConfiguration.getAllConfigurations();

		// runtime.config.* param
		// runtime.config.redis.exclude.resourcespace.pattern=auditdb*
		Set<String> keyset = allConfig.keySet();
		int trimLength = "runtime.config.".length();

		for (String id : keyset) {
			if (id.startsWith("runtime.config.")) {
				tmpMap.put(id.substring(trimLength), AccountsConfiguration.getConfigurationValue(id));
			}
		}

		rp.checkAndSetRuntimeConfig(tmpMap);
	}
	
	
	/**
	 * Fetches all cache clusters with their nodes and ranges; the two headers ask the REST layer
	 * to skip memcache and Redis for this read. Each JedisPoolUtil pool is bound to the cluster
	 * named pool name plus cachepool_suffix, so pool "P" with suffix "_x" looks for "P_x" first.
	 * It returns 0 when no clusters come back.
	 */
	private static int initRedisPools(RESTProperties rp) throws Exception{
		int total=0;
		HashMap<String,AppResourceProto.CacheCluster> poolsMap = new HashMap<String, AppResourceProto.CacheCluster>();
		URI uri = AppResource.getCacheClusterURI().addSubResource(AppResource.RESOURCE.CLUSTERNODE.table()).addSubResource(AppResource.RESOURCE.NODERANGE.table()).addHeader(RESTConstants.HTTPHeader.IGNORE_MEMCACHE, "true").addHeader(RESTConstants.HTTPHeader.IGNORE_REDISCACHE, "true");
		AppResourceProto.CacheCluster[] cachePools = (AppResourceProto.CacheCluster[]) uri.GETS();
		// Only switches instrumentation on; a "false" value leaves its current state as it is.
		if(rp!=null && "true".equalsIgnoreCase((String)rp.getRuntimeConfig("redis.instrument", "false"))){
			JedisPoolUtil.setInstrument(true);
		}
		if(cachePools!=null)
		{
			for(AppResourceProto.CacheCluster cachePool:cachePools)
			{
	    		poolsMap.put(cachePool.getClusterName(),cachePool);
	    	}
		
	    	 for(JedisPoolUtil.Pools pool:JedisPoolUtil.Pools.values())
	    	 {
	    		 AppResourceProto.CacheCluster rcluster = poolsMap.get(pool.getPoolName()+DeploymentSpecificConfiguration.getConfiguration("cachepool_suffix", ""));
	    		 
	    		 //Without a suffixed cluster, fall back to the cluster named as the pool.
	    		 rcluster = rcluster == null ? poolsMap.get(pool.getPoolName()) : rcluster;
	    		
					if (rcluster != null) {						
						// The cluster message, nodes and ranges included, is passed as JSON text.
						JedisPoolUtil.initCluster(pool.getPoolName(),Representation.toJSONString(rcluster));
						total ++;
					}
				}
			}
		return total;
	}
	
	 
	public static void initAccountsConf() 
	{
		// REST settings are rebuilt first; the cookie domain, BCrypt rounds, system properties,
		// static map and language settings follow.
		initAccountsRestConf();
		
		AuthHeader.initCookieDomain((String) AccountsConfiguration.IAM_COOKIE_NAME.getValue(),
				(String) AccountsConfiguration.COOKIE_DOMAIN.getValue());
		CodecUtil.setBCryptLogRounds(Integer.valueOf(AccountsConfiguration.BCRYPT_LOG_ROUNDS.toIntValue()));
		// setting feedback system properties.
		String feedbackServerDefaultUrl = AccountsConfiguration.getConfiguration("contacts.server.url", "http://localhost:8080");
		// The contacts.server.url value serves only as the fallback when feedback.server.url is
		// unset.
		System.setProperty("feedback.server.url", AccountsConfiguration.getConfiguration("feedback.server.url", feedbackServerDefaultUrl));
		System.setProperty("mycontacts.server.url", AccountsConfiguration.getConfiguration("feedback.server.url", feedbackServerDefaultUrl));
		initStaticJsCssMap();
		
		AppConfiguration.clearAllConfiguration();
		I18NUtil.initSupportedLanguages();
		DCLUtil.reinitConfigurations();
		
		// With USE_ARM_SERVRE false the audit API bean is looked up; otherwise IAMProxy.auditAPI
		// is cleared to null.
		if(!AccountsConfiguration.USE_ARM_SERVRE.toBooleanValue()) {
			IAMProxy.auditAPI = (AuditAPI) com.adventnet.zoho.BeanUtil.lookup("auditapi");
		}else {
			IAMProxy.auditAPI=null;
		}
	
	}
	
	/**
	 * Registers each Space's default name against its current value on the shared "Accounts"
	 * RESTProperties.
	 */
	public static void initAccountsSpaces() {
		RESTProperties rp = RESTProperties.getInstance("Accounts");
		for (AccountsService.Space space : AccountsService.Space.values()) {
			rp.setSwitchSpace(space.getDefaultValue(), space.getValue());
		}
	}
  
  public static String getIpAddress() {
	return ipAddress;  
  }

  public static void setIpAddress(String aIpAddress) {
	ipAddress = aIpAddress;
  }
  
  public static boolean isInstalled() {
	return installed;
  }

  public static void setInstalled(boolean aInstalled) {
	installed = aInstalled;
  }
  
  public static boolean isValidEmailId(String email){
	  return IAMUtil.isValidEmailId(email);
  }
  public static boolean isValidPhoneNumber(String phone)
  {
    return IAMUtil.isValidPhoneNumber(phone);
  }
  /**
   * Removes every character except digits and dots before checking, so "(12) 34-56" becomes
   * "123456", and upper-cases the country code. An empty country code gives false.
   */
  public static boolean isValidPhoneNumber(String phone, String countryCode) {
	   if(isValid(countryCode)) {
		   phone  = phone.replaceAll("[^\\d.]", "");
		   return PhoneUtil.isValidNumber(phone,countryCode.toUpperCase());
	   }
	   return false;
  }
  
  /**
   * A missing country code is replaced with one derived from the request IP.
   */
  public static String getValidCountryCode(HttpServletRequest request, String countryCode)
	{
		if(!Util.isValid(countryCode))
		{
			countryCode = com.adventnet.iam.internal.Util.getCountryCodeFromRequestUsingIP(request);
		}
		return countryCode;
	}
  
  /**
   * When SIGNUP_PHONENUMBER_REQUIRED is on, a valid phone number is accepted at once and skips
   * every other rule. With checkLength, the length must be between the configured minimum and 30.
   * The name must use only allowed characters, start and end alphanumeric, not be all digits, and
   * have no adjacent dots or underscores. So "ab.cd12" passes, while "123456", "a_.bcde" and
   * "abc." fail.
   */
  public static boolean isValidUserName(String username,boolean checkLength) 
  {
	  if(AccountsConfiguration.SIGNUP_PHONENUMBER_REQUIRED.toBooleanValue() && isValidPhoneNumber(username)){
		  return true;
	  }
	  if(checkLength)
	  {
		  if(!isValid(username))
		  {
			 return false; 
		  }	
		  int minLength = AccountsConfiguration.MIN_USERNAME_LENGTH.toIntValue();
		  // -1 means no minimum is configured, and 6 is used.
		  minLength = ( minLength == -1 ) ? 6 : minLength;
		  if( username.length() < minLength || username.length() > 30){
			  return false;
		  }
	  }
	  return USERNAME_VALID_CHARS.matcher(username).matches() 
       && STARTS_WITH_PATTERN.matcher(username).matches() 
       && ENDS_WITH_PATTERN.matcher(username).matches() 
       && !ONLY_NUMBERS_PATTERN.matcher(username).matches() 
       && !CONTINUE_DOTS_PATTERN.matcher(username).matches();
  }
  public static boolean isValidUserName(String username) 
  {
	  return isValidUserName(username,true);
  }
  /**
   * Returns false when the IAMUtil request URI contains "/feeds". Otherwise it is true only when
   * the SecurityUtil request URI contains "accounts" anywhere, as a substring, and false when
   * there is no such request.
   */
  public static boolean isIAM3Context() {
      HttpServletRequest currentRequest = IAMUtil.getCurrentRequest();
      if (currentRequest != null && currentRequest.getRequestURI().contains("/feeds")) {
          return false;
      } else {
          HttpServletRequest request = SecurityUtil.getCurrentRequest();

          if (request != null) {
              String currentURI = SecurityUtil.getRequestURI(request);

              if (currentURI.contains("Accounts".toLowerCase())) {
                  return true;
              }
          }

          return false;
      }
  }
  
  /**
   * Opens the URL with a connect timeout in milliseconds and parses the body as Java properties.
   * Errors are logged at FINE and the properties loaded so far, possibly none, are returned; the
   * result is never null.
   */
  public static Properties getResponseAsProperties(String url,int timeout)
  {
	  Properties props =  new Properties();
	  InputStream is = null;
	  LOGGER.log(Level.FINE, "The url in sendRequest is {0}", url);
	  try {
	      URL u = new URL(url);
	      URLConnection uc = u.openConnection();
	      uc.setRequestProperty("Connection", "close");
	      uc.setConnectTimeout(timeout);
	      is = uc.getInputStream();
	      props.load(is);
	      LOGGER.log(Level.FINE, "Response : {0}", props);
	  }
	  catch(Exception e)
	  {
		  LOGGER.log(Level.FINE, null, e);
	  } finally {
		  RESTUtil.safeClose(is);
	  }
	  LOGGER.log(Level.FINE, "The response received is {0}", props);
	  return props;
  }
  public static String getJSStaticURL(String module) {
	  return getStaticURLForDomain( (String) AccountsConfiguration.JS_STATIC_DOMAIN.getValue(), module);
  }

  public static String getCSSStaticURL(String module) {
	return getStaticURLForDomain((String) AccountsConfiguration.CSS_STATIC_DOMAIN.getValue(), module);
  }
  
  
  public static String getIMGStaticURL(String module) {
	  return getStaticURLForDomain((String) AccountsConfiguration.IMG_STATIC_DOMAIN.getValue(), module);
	  }
  	/**
  	 * Builds a protocol-relative URL: domain D, module "iam" and version V give "//D/iam/V".
  	 */
  	private static String getStaticURLForDomain(String domain, String module) {
	  String version = Util.getZSVersion();
	  StringBuilder staticDomain = new StringBuilder();
	  staticDomain.append("//" + domain + "/" + module);
	  if (!version.isEmpty()) {
		  staticDomain.append("/" + version);
	  }
	  return staticDomain.toString();
  }
  
  /**
   * Appends "/accounts" to the platform version, so a null version gives "null/accounts".
   */
  public static String getZSVersion() {
	  String version = com.adventnet.iam.internal.Util.getVersion();
	  return version + "/accounts";
  }
  public static boolean isMultiAccountDisabled()
  {
	  return AccountsConfiguration.DISABLE_MULTIACCOUNT.toBooleanValue();
  }
  public static boolean isSmartTicketCachingEnabled()
  {
	  // True when SMART_TICKET_DELETE is on and either the IAM2 memcache flag is on or memcache is
	  // enabled on the default REST instance.
	  return (AccountsConfiguration.SMART_TICKET_DELETE.toBooleanValue() && (
			   AccountsConfiguration.SMART_TICKET_DELETE_USE_IAM2_MC.toBooleanValue() || (
			   !AccountsConfiguration.SMART_TICKET_DELETE_USE_IAM2_MC.toBooleanValue() && 
			   RESTProperties.getDefaultInstance().isMemcacheEnabled())));
  }
  
  public static void reinitSecurityFilterProperties() throws Exception
  	{
	  // The webapps name defaults to "ROOT". Nothing is reinitialized when no
	  // SecurityFilterProperties instance exists for it, and the current time is passed as the new
	  // update time.
	  String webapps = AccountsConfiguration.getConfiguration("reinit.webapps", "ROOT");
	  LOGGER.log(Level.INFO, "@@@ Reinitialize security filter props for webapps \"{0}\"", webapps);
	  SecurityFilterProperties secFilterProps = SecurityFilterProperties.getInstance(webapps);
	  if (secFilterProps != null) {
		  long currentTime = System.currentTimeMillis();
		  LOGGER.log(Level.INFO, "@@@ Reinitializing security filter properties for webapps \"{0}\" , LastUpdatedTime - {1}, currentTime - {2}", new Object[] { webapps, secFilterProps.getLastUpdatedTime(), currentTime });
		  secFilterProps.reInit(currentTime);
		  LOGGER.info("@@@ Security filter properties reinited");
	  }
  }
   
  public static String getRedirectUri(HttpServletRequest request) {
	  String redirectUri = request.getParameter("redirect_uri");
	  // Precedence is redirect_uri, then serviceurl, then the app URL of servicename, which
	  // defaults to "AaaServer".
	  String serviceName = Util.isValid(request.getParameter("servicename")) ? request.getParameter("servicename") : "AaaServer";
	  return Util.isValid(redirectUri) ? redirectUri : (Util.isValid(request.getParameter("serviceurl")) ? request.getParameter("serviceurl") : Util.getAppURL(serviceName));
  }
   
  public static boolean isTimeExpired(String zaid, long timeInMillis) {
	  int expiryDays = MailUtil.getConfirmationPeriod(zaid);
	  // Days become milliseconds, so 7 days gives 604,800,000 ms. An elapsed time equal to the
	  // period still counts as not expired.
	  long expiryTime = (expiryDays * 24 * 60 * 60 * 1000L);
	  if ((System.currentTimeMillis() - timeInMillis) <= expiryTime) {
		  return false;
	  }
	  return true;
  }

	public static String getJSFiles(String templateName) {
		// Returns the comma list of "/js/..." paths stored for the template, or null.
		if (jscssMap != null) {
			return jscssMap.get(templateName + "_jsurls");
		}
		return null;
	}

	public static String getCSSFiles(String templateName) {
		if (jscssMap != null) {
			return jscssMap.get(templateName + "_cssurls");
		}
		return null;
	}
  
  /**
   * Returns the script tags stored for the template, or "" when there are none, never null.
   */
  public static String getJsContents(String templateName){
	  if(jscssMap!=null){
		  String jsCondent = jscssMap.get(templateName+"_js");
		  if(jsCondent!=null) {
			  return jsCondent;
		  }
	  }
	  return "";
  }
  
  public static String getCssContents(String templateName){
	 if(jscssMap != null) {
		 String cssCondent = jscssMap.get(templateName+"_css");
		 if(cssCondent!=null) {
			 return cssCondent;
		 }
	 }
	 return "";
  }
  
  /**
   * Replaced as a whole by initStaticJsCssMap after a successful parse, so readers see either the
   * old map or the complete new one.
   */
  private static Map<String, String> jscssMap = null;
  /**
   * $SRC_URL is replaced with each file's URL.
   */
  private static final String JS_TEMPLATE = "<script type='text/javascript' src='$SRC_URL'></script>";
  private static final String CSS_TEMPLATE = "<link href='$SRC_URL' rel='stylesheet' type='text/css' />";
  public static final String COMPRESSED_FILES = "compressed"; //NO I18N
  public static final String LOCAL_FILES = "local"; //NO I18N
  public static final String MAIL_SUBJECT = "mail_subject"; //NO I18N
  @SuppressWarnings("unchecked")
  public static void initStaticJsCssMap() {
	boolean isCompressed = AccountsConfiguration.USE_STATIC_COMPRESSEDFILES.toBooleanValue();
	boolean useStaticServer = AccountsConfiguration.USE_STATIC_SERVER.toBooleanValue();
 	String cssFilePath = Main.getConfPath() + "/Accounts/static/cssjsConfig.yml";
 	String cssserver_url = "/accounts";
 	String jsserver_url = "/accounts";
 	String contextPath = AccountsConfiguration.IAM_CONTEXT_PATH.toStringValue();
 	// With context path "ctx", the base becomes "/ctx/accounts", so "a.css" resolves to
 	// "/ctx/accounts/css/a.css".
 	if(isValid(contextPath))
 	{
 		cssserver_url = "/"+contextPath+cssserver_url;
 		jsserver_url = "/"+contextPath+jsserver_url;
 	} 
 	// The static server base replaces the context-path base.
 	if(useStaticServer){
 		cssserver_url = getCSSStaticURL("iam");
 		jsserver_url = getJSStaticURL("iam");
 	}
 	FileInputStream cssFis = null;
	Map<String,String> staticMap = new HashMap<String, String>();
 	try {
 		cssFis = new FileInputStream(cssFilePath);
 		Map<String, Object> cssjsConfigFileMap = (Map<String, Object>) new Yaml().load(cssFis);
 		if(cssjsConfigFileMap != null){
			Map<String, Object> staticFilesMap = (Map<String, Object>) cssjsConfigFileMap.get("templates");
 			for(Object key :staticFilesMap.keySet()) {
 				String templateName = (String) key;
 				Map<String, Object> staicTemplateMap = (Map<String, Object>) staticFilesMap.get(templateName);
 				if(staicTemplateMap != null){
 					Map<String, Object> cssTemplateMap = (Map<String, Object>) staicTemplateMap.get("css");
 					if(cssTemplateMap!=null){
 						StringBuffer cssSb = new StringBuffer();
 						StringBuffer cssURLsSB = new StringBuffer();
						List<String> cssfileList;
 						if(isCompressed){
 							cssfileList = (List<String>) cssTemplateMap.get(COMPRESSED_FILES);
 						}
 						else {
 							cssfileList = (List<String>) cssTemplateMap.get(LOCAL_FILES);
 						}
 						for(String fileName: cssfileList) {
 							// Entries starting with "//", "http:" or "https:" are used as given;
 							// any other entry is placed under the base plus "/css/".
 							String url = fileName.matches("^(//|http:|https:).*") ? fileName : cssserver_url+"/css/"+fileName; // NO I18N
 							String cssUrl = CSS_TEMPLATE.replace("$SRC_URL", url); // NO I18N
 							cssSb.append(cssUrl);
							cssURLsSB.append(("/css/" + fileName)).append(',');
 						} 
						// Removes the trailing comma left by the loop; an empty list leaves "".
						if (cssURLsSB.length() > 0) {
							cssURLsSB.deleteCharAt(cssURLsSB.length()-1);
						}
 						staticMap.put(templateName+"_css", cssSb.toString()); // NO I18N
						staticMap.put(templateName + "_cssurls", cssURLsSB.toString());
 					}
 					Map<String, Object> jsTemplateMap = (Map<String, Object>) staicTemplateMap.get("js");
 					if(jsTemplateMap != null){
 						StringBuffer jsSb = new StringBuffer();
						StringBuffer jsURLsSB = new StringBuffer();
						List<String> jsfileList;
 						if(isCompressed){
 							jsfileList = (List<String>) jsTemplateMap.get(COMPRESSED_FILES);
 						}
 						else {
 							jsfileList = (List<String>) jsTemplateMap.get(LOCAL_FILES);
 						}
 						for(String fileName: jsfileList) {
 							String url = fileName.matches("^(//|http:|https:).*") ? fileName : jsserver_url+"/js/"+fileName; //NO I18N
 							String jsUrl = JS_TEMPLATE.replace("$SRC_URL", url); // NO I18N
 							jsSb.append(jsUrl);
							jsURLsSB.append(("/js/" + fileName)).append(',');
 						}
						if (jsURLsSB.length() > 0) {
							jsURLsSB.deleteCharAt(jsURLsSB.length()-1);
						}
 						staticMap.put(templateName+"_js", jsSb.toString());
						staticMap.put(templateName + "_jsurls", jsURLsSB.toString());
 					}
 				}
 			}
 		}
 		jscssMap = staticMap;
 	}
	catch(Exception ex){
		LOGGER.log(Level.WARNING, "Error while initialising Js Css yaml", ex); //NO I18N
	}
 	finally{
 		try {
 			if(cssFis != null){
 				cssFis.close();
 			}
		} 
 		catch (IOException ex) {
			   LOGGER.log(Level.WARNING, null, ex);
		}
 	}
  }
  
  /**
   * SHA-512 hex over the zaid, the account name (defaulting to "account"), the current
   * milliseconds and a random long, so repeated calls with the same inputs give different secrets.
   */
  public static String generateACPSecret(String zaid, String accountName) throws Exception {
	  if( accountName == null ) {
		  accountName = "account";
	  }
	  return CodecUtil.sha512Hex(new String[]{ zaid, accountName, String.valueOf(System.currentTimeMillis()), String.valueOf(new SecureRandom().nextLong()) });
  }

  public static String getServerURL(HttpServletRequest request,boolean withScheme)
  {
     return getServerURL(request,withScheme,true);
  }
  
  public static String getServerURL(HttpServletRequest request, boolean withScheme, boolean withContext)
  {
  	StringBuilder sb = new StringBuilder();
  	if(withScheme){
  		sb.append(request.getScheme()).append(':'); 
  	}
  	sb.append("//");
  
  	sb = request.getServerName().contains(":") ? 
  		 sb.append("[").append(request.getServerName()).append("]") : // No I18N
  	     sb.append(request.getServerName()); // NO I18N
  	
  	int port =  request.getServerPort();
  	if(port != 80 && port != 443)
  	{	
  		sb.append(':').append(port);
  	}

  	if(withContext)
  	{
  		sb.append(request.getContextPath());
  	}
  	return sb.toString();
  }
  
  public static String computeUserName(String userName, String emailId)
  {
	  return computeUserName(userName, emailId, null);
  }
  
  public static String computeUserName(String userName, String emailId, String screenName)
  {
	  try
	  {
		  int tries = 0;
		  int maxTries = 10;
		  // Generation runs only when no valid username is given and an email or screen name is
		  // present; otherwise userName is returned as passed, even when null or empty.
		  if(!Util.isValid(userName) && (Util.isValid(emailId) || Util.isValid(screenName)) ) {
			  userName = null;
			  SecureRandom random = new SecureRandom();
			  int count = 0;
			  List<String> userNameList = new ArrayList<String>();
			  
			  int randomMax = 100;
			  while( userName == null && tries < maxTries ) {
				  count++;

				  String randomNumber = String.valueOf(random.nextInt(randomMax));
				  String newUserName = null;
				  // The default "true" produces names like "UN<nanoTime>R<random>ID". Otherwise
				  // the screen name, or else the email part before '@', gets the random number
				  // appended and then loses every non-alphanumeric character.
				  if("true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("username.randomid.disable", "true"))) {
					  newUserName = "UN"+System.nanoTime()+"R"+randomNumber+"ID";
				  }
				  else {
					  String firstPart = null;
					  if( Util.isValid(screenName) ) {
						  firstPart = screenName;
					  }
					  else {
						  firstPart = emailId.substring(0,emailId.indexOf('@'));
					  }
					  newUserName = firstPart+randomNumber;
					  newUserName = newUserName.replaceAll("[^A-Za-z0-9]", "");
				  }
				  // Candidates are gathered on the other tries and checked in one IN query on
				  // every fifth try: at most two queries in ten tries. Names already taken are
				  // removed and the first free one is chosen. The candidate built on a checking
				  // try is dropped. With nothing free after ten tries, null is returned.
				  if(count == 5) {
					  count = 0;
					  if(userNameList.size() > 0) {
						  AgentResourceProto.ZAID.ZUID.UserName[] names = AgentResource.getUserNameURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@").getQueryString().
								  			setCriteria( new com.zoho.resource.Criteria(AgentResource.RESOURCE.USERNAME.USER_NAME, com.zoho.resource.Criteria.Comparator.IN, userNameList) ).build().GETS();
						  if(names != null) {
							  for(AgentResourceProto.ZAID.ZUID.UserName name : names) {
								  userNameList.remove(name.getUserName());
							  }
						  }
						  if(userNameList.size() > 0) {
							  userName = userNameList.get(0);
						  }
					  }
				  } else {
					  if (IAMUtil.isValidUserName(newUserName)) {
						  userNameList.add(newUserName);
					  }
				  }
				  // The random bound triples each try, 100, 300, 900 and so on, up to 1,968,300 on
				  // the tenth.
				  randomMax = randomMax*3;
				  tries++;
			  }
		  }
	  }
	  catch(ResourceException e)
	  {
		  LOGGER.log(Level.INFO, null, e);
	  }
	  return userName;
  }
  
  /**
   * The user agent is lower-cased but the configured entries are not, so they must be written in
   * lower case to match. Any entry found as a substring marks the agent as mobile.
   */
  public static boolean isMobileUserAgent(String userAgent)
  {
	  String useragentList = AccountsConfiguration.getConfiguration("mobile.useragent.list", "blackberry|iphone|ipod|ipad|android|symbian|nokia|motorola|samsung|blazer|htc|sony|windows phone");
	  userAgent = userAgent.toLowerCase();
	  String[] devices = useragentList.split("\\|");
	  for(String device:devices)
	  {
		  if(userAgent.contains(device))
		  {
			  return true;
		  }
	  }
	  return false;
  }
  
	/**
	 * The service must appear exactly, case-sensitive and untrimmed, in antispam.enabled.services.
	 * Its pattern comes from "<service>.antispam.pattern", or else the global "antispam.pattern",
	 * and spamStatus must equal one of its comma entries exactly.
	 */
	public static boolean isSpamForService(String serviceName, String spamStatus) 
	{
		if (Util.isValid(serviceName) && Util.isValid(spamStatus)) 
		{
			String antispamCheckNeededServices = AccountsConfiguration.getConfiguration("antispam.enabled.services", null);
			if (antispamCheckNeededServices != null) 
			{
				String[] services = antispamCheckNeededServices.split(",");
				List<String> spamServicesList = new ArrayList<String>();
				spamServicesList.addAll(Arrays.asList(services));
				if (spamServicesList.contains(serviceName)) 
				{
					// check spam pattern
					String spamPattern = AccountsConfiguration.getConfiguration(serviceName + ".antispam.pattern", null);
					if (spamPattern == null) 
					{
						spamPattern = AccountsConfiguration.getConfiguration("antispam.pattern", null);
					}
					if (spamPattern != null) 
					{
						String[] pattern = spamPattern.split(",");
						for (String p : pattern) 
						{
							if (spamStatus.equals(p)) 
							{
								return true;
							}
						}
					}
				}

			}
		}
		return false;
	}
	
	/**
	 * Parses the user's stored spam-check status and reports whether its blocked services contain
	 * the service name in lower case. A failed GET is logged and treated as not spam.
	 */
	public static boolean isUserSpamForService(String serviceName, String zaid, String zuid) 
	{
		if (Util.isValid(serviceName) && Util.isValid(zaid) && Util.isValid(zuid)) 
		{
			AccountsProto.Account.User.UserSystemProperties userSystemProperties = null;
			try
			{
				userSystemProperties = Accounts.getUserSystemPropertiesURI(zaid, zuid).GET();
			}
			catch (ResourceException e)
			{
				LOGGER.log(Level.WARNING, "Exception while getting user old SPAM status", e);
			}
			if(userSystemProperties != null && Util.isValid(userSystemProperties.getSpamCheckStatus())) 
			{
				IAMSpamStatus spamStatus = new IAMSpamStatus(userSystemProperties.getSpamCheckStatus(), true);
				if (spamStatus != null) 
				{
					List<String> blockedServices = spamStatus.getBlockedServicesAsList();
					if (blockedServices!=null && blockedServices.contains(serviceName.toLowerCase())) 
					{
						return true;
					}
				}
			}
		}
		return false;
	}


  	public static boolean isBlockedEmailDomain(String email)
  	{
  		return IAMUtil.isEmailHavingBlockedEmailDomain(email); 
  	}

  	/**
  	 * Allows ASCII letters and digits, the listed punctuation, whitespace, and any character
  	 * outside Basic Latin. Accented letters pass, while characters such as '<', '&' or '"' fail.
  	 */
  	private static final Pattern SAFE_STRING_PATTERN = Pattern.compile("[0-9a-zA-Z_\\-\\.\\$@\\?\\,\\:\\'\\/\\!\\P{InBasicLatin}\\s]+");
  	private static final String TIMEZONE_FORMAT = "(GMT %s%d:%02d) %s (%s)";
  	/**
  	 * An empty value fails because at least one character is needed. A null value makes matcher
  	 * throw, which is caught, so the result is false.
  	 */
  	public static boolean isSafeString( String value )
  	{
  		try {
  			return SAFE_STRING_PATTERN.matcher(value).matches();
  		} catch( Exception e ) {
  			LOGGER.log(Level.WARNING, "Safe string check", e);
  		}
  		return false;
  	}
  	
  	public static String getOAuthorizeUrl(String serviceName, String serviceurl, String contextPath)
	{
		String returnurl = "";
		if( AccountsUtil.startsWithHttp(serviceurl) )
		{
			int slashIdx = serviceurl.indexOf('/', 8);
			returnurl = ( slashIdx != -1 ) ? serviceurl.substring(0, slashIdx) : serviceurl;
		}
		
		if(Util.isValid(contextPath))
		{
			returnurl = URI.trim_slash(returnurl) + contextPath;
		}
		
		// Apps with custom.oauthorize.url "true" get "/~oauthrize~"; the others get "/oauthorize".
		// The encoded serviceurl is then added as the state parameter.
		if( "true".equalsIgnoreCase(AppConfiguration.getConfiguration(serviceName, "custom.oauthorize.url", "false")) )
		{
			returnurl = URI.trim_slash(returnurl) + "/~oauthrize~";
		}
		else
		{
			returnurl = URI.trim_slash(returnurl) + "/oauthorize";
		}
		
		String state = AccountsUtil.encode(serviceurl);
		returnurl = IAMUtil.appendParam(returnurl, "state", state);
		return returnurl;
	}
  	
  	/**
  	 * Takes the origin as in getOAuthorizeUrl, appends "/reauth/authorize", and adds the ticket
  	 * and the encoded serviceurl as parameters.
  	 */
  	public static String getReAuthAuthorizeUrl(String serviceurl, String ticket) {
		String returnurl = "";
		if( AccountsUtil.startsWithHttp(serviceurl) )
		{
			int slashIdx = serviceurl.indexOf('/', 8);
			returnurl = ( slashIdx != -1 ) ? serviceurl.substring(0, slashIdx) : serviceurl;
		}
		returnurl = URI.trim_slash(returnurl) + "/reauth/authorize";
		returnurl = IAMUtil.appendParam(returnurl, "ticket", ticket);
		returnurl = IAMUtil.appendParam(returnurl, "serviceurl", AccountsUtil.encode(serviceurl));
		return returnurl;
	}
  	
  	public static boolean isOAuthorizeEnabled(boolean isTokenPair, boolean isCientUser) {
  		return isTokenPair || isCientUser;
  	}
  	
   public static boolean isClientTokenPairEnabled(String serviceName)
   {
     if(serviceName != null)
     {
       // Defaults to "true" when the app has no setting; a null service name gives false.
       return "true".equalsIgnoreCase(AppConfiguration.getConfiguration(serviceName, "enable.client.tokenpair", "true")); //No I18N
     }
     return false;
   }
   
   public static String getEncodedCharacter(String data)
   {
	   return IAMEncoder.encodeHTML(data);
   }

   /*This will get the time zones of the country of the IP info, ordered by their offset.
    * Example: Russian Federation have multiple timezones. Timezone should be sorted.
    */
   public static ArrayList<TimeZone> getTimeZones(HttpServletRequest request, IPInfo ipInfo)  {
	 
	   // Returns null when there is no IP info or its time zone is empty or "-".
	   if((ipInfo == null) || (!Util.isValid(ipInfo.getTimeZone())) || ("-".equals(ipInfo.getTimeZone()))){
		   return null;
	   }
	   ArrayList<TimeZone> timeZoneList = new ArrayList<TimeZone>();
	   String countryCode = ipInfo.getCountryCode();
	   String tzId =com.adventnet.iam.internal.Util.countryToTimeZone(countryCode);
	   if(tzId != null){
		   ArrayList<String> fileList = new ArrayList<String>(Arrays.asList(tzId.split(",")));
		   if(fileList.size() > 0){
			   // Keyed by raw offset, so zones come out in ascending offset order, and zones
			   // sharing an offset collapse to the last one listed. An unknown ID resolves to GMT
			   // with offset 0.
			   TreeMap<Integer,TimeZone> timeZoneMap = new TreeMap<Integer, TimeZone>();
			   for(String s : fileList) {
				   s = s.trim();
				   timeZoneMap.put(TimeZone.getTimeZone(s).getRawOffset(), TimeZone.getTimeZone(s));
			   }
			   timeZoneList.addAll(timeZoneMap.values());
			   return timeZoneList;
		   }
	   }
	   return null;
   }

/**
   * @param tzList List
   * @return List
   * @description This will return the time zone ids as string.(Example: "Asia/Calcutta")
   */

public static ArrayList<String> getTimeZoneIdsAsString(ArrayList<TimeZone> tzList) {
	ArrayList<String> timeZoneString = new ArrayList<String>();
	for(TimeZone tz : tzList)
	{
	  timeZoneString.add(tz.getID());
	}
	return timeZoneString;
}

  /**
   * @param tzList List
   * @return List
   * @description This will generate time zones as string.(Example: "(GMT +5:30) India Standard Time (Asia/Calcutta)")
   */
public static ArrayList<String> getTimeZonesAsString(ArrayList<TimeZone> tzList) {
	 ArrayList<String> timeZoneString = new ArrayList<String>();
	 for(TimeZone tz : tzList)
	 {
	   // Raw offset, ignoring daylight saving: +19,800,000 ms gives hours 5 and minutes 330 % 60 =
	   // 30, so "(GMT +5:30)". -12,600,000 gives "-" from %d with hours -3, and minutes abs(-210 %
	   // 60) = 30, so "(GMT -3:30)".
	   int offset = tz.getRawOffset();
	   timeZoneString.add(String.format(TIMEZONE_FORMAT, offset < 0 ? "" : "+", offset/3600000, Math.abs(offset/60000%60), tz.getDisplayName(), tz.getID()));
	 }
	 return timeZoneString;
}
  	
  	public static String getFormattedTimeZone(String tzone) 
  	{
  		// TimeZone.getTimeZone maps an unknown ID to GMT, so such input is formatted as GMT 0:00.
  		TimeZone tz = TimeZone.getTimeZone(tzone);
		if (tz != null) 
		{
			int offset = tz.getRawOffset();
			return String.format(TIMEZONE_FORMAT, offset < 0 ? "" : "+", offset / 3600000, Math.abs(offset / 60000 % 60), tz.getDisplayName(), tz.getID());
		}
	   return tzone;
  	}
  	
  	public static String generateMD5Ticket(String zaid, String zuid) throws Exception {
      // A null zaid or zuid enters the hash as the text "null".
      return CodecUtil.md5(new String[] { zaid + "", zuid + "", String.valueOf(System.currentTimeMillis()), MailUtil.Generator.RandomCode.generate() });
    }

	public static String generateSHA512Ticket(String inp1, String inp2) throws Exception
	{
	   return CodecUtil.sha512Hex(new String[] { inp1 + "", inp2 + "", String.valueOf(System.currentTimeMillis()), MailUtil.Generator.RandomCode.generate() });
	}
  
  	
//<<<<<--------------------------DC Location Code Start-------------------------------------->>> 	
	  	
	public static long getDCStandardTimeStamp() 
	{
		Calendar calendar = Calendar.getInstance();
		TimeZone tz = TimeZone.getTimeZone(AccountsConfiguration.getConfiguration("iam.multidc.timezone", "America/Los_Angeles"));
		calendar.setTimeZone(tz);
		// getTimeInMillis is the epoch-millisecond instant, which no zone setting changes, so
		// every data center computing it at the same moment gets the same value.
		return calendar.getTimeInMillis();
	}
	
	/**
	 * This method will return a signed hash code for the inputs for multi datacenter validation
	 * @param email
	 * @return String digested value of email() which is signed using private key
	 */	
	public static String generateDCCsrfCookie(String email) 
	{  
	   // Dividing by 100000 gives 100-second buckets; 1,700,000,050,000 ms falls in bucket
	   // 17,000,000.
	   long uniqueTimeStamp = getDCStandardTimeStamp() / 100000;
	   return generateDCCsrfCookie(email, uniqueTimeStamp);
	}
	
	/**
	 * This method will combine the two param values and return digested form signed using private key
	 * @param email
	 * @param timeStamp
	 * @return String digested(email+timeStamp) string signed using private key 
	 */
	public static String generateDCCsrfCookie(String email, long timeStamp) 
	{
		// Hashes "email_bucket" with SHA-512 and signs the hex text with this DC's private key.
		// When signing fails, the result is null.
		String msg = email + "_" + timeStamp;
		String md5 = IAMUtil.sha512Hex(new String[]{msg});
		return getDCSignature(md5);
	}

	/**
	 * This method will validate the param values with plaintext
	 * @param email
	 * @param dcdigest
	 * @return true if match or false
	 */
	public static boolean validateDCCsrfCookie(String email, String dcdigest, String location) 
	{
		// Accepts a signature made in any bucket within plus or minus the window of now (default
		// 2, five buckets). A cookie made in bucket 100 still passes at bucket 102 through i = -2.
		// Verification uses the public key of the named location.
		long time = getDCStandardTimeStamp()/100000;
		int window = AccountsConfiguration.getConfigurationTyped("iam.multidc.window", 2);
		for(int i=-window; i<=window; i++)
		{
			if(validateDCSignature(IAMUtil.sha512Hex(new String[]{email + "_" + (time + i)}), DCLUtil.getDCLocation(location), dcdigest))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * This method will verify the signature of the digest using the public key of the location
	 * @param digest
	 * @param location
	 * @param signature
	 * @return true if match or false
	 */
	public static boolean validateDCSignature(String digest, SystemResourceProto.DCLocation location, String signature) 
	{

		try 
		{
			java.security.PublicKey key = DCLUtil.getPublicKey(location);
			java.security.Signature signObj = java.security.Signature.getInstance("SHA1withRSA");
			signObj.initVerify(key);
			// The hex digest is fed as ISO-8859-1 bytes, the same way getDCSignature signs. Spaces
			// are turned back into '+' before Base64 decoding, since form decoding can change '+'
			// into a space.
			signObj.update(digest.getBytes("ISO-8859-1"));
			return signObj.verify(IAMUtil.BASE64_DECODE(signature.replaceAll(" ", "+")));
		}
		catch (Exception e) 
		{
			// Any failure, including a missing key or bad Base64, yields false.
			LOGGER.log(Level.WARNING, "cant validate signed content", e);
			return false;
		}
	}

	/**
	 * This method will sign the param value using private key 
	 * @param plainText
	 * @return Signed value of plainText
	 */
	public static String getDCSignature(String plainText) 
	{
		try 
		{
			// Signs with SHA1withRSA and returns Base64 text; null on any failure.
			PrivateKey priv = DCLUtil.getPrivateKey();
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(priv);
			signature.update(plainText.getBytes("ISO-8859-1"));
			return IAMUtil.BASE64_ENCODE(signature.sign(), true);
		} 
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "cant sign content", e);
			return null;
		}
	}
//<<<<<--------------------------DC Location Code End-------------------------------------->>> 		
	 
   	public static String getServerHome()
	{
		return AccountsSetup.getInstance().getServerHome();
	}
	
	/**
	 * <code>getAppAccountRoleForOrgRole</code> for getting associate role
	 * @param userRole
	 * @param appName
	 * @return webzarid
	 * @throws IAMException
	 */
	public static String getAppAccountRoleForOrgRole(int userRole, String appName, String zarid) throws IAMException
	{
		// Without role sync, the app's default role is returned. Org role 1 maps to Admin and 2 to
		// SuperAdmin. Then a current zarid equal to the app's User role is upgraded, any other
		// current zarid is kept, and a null one takes the new role. Other org roles always get
		// User, ignoring zarid.
		if(!isAppAccountRoleSyncNeeded(appName))
		{
			return getDefaultZarid(appName);
		}
		String newzarid = null;
		if(1 == userRole)
		{
			newzarid = ProtoUtil.getZarid(appName, "Admin"); 
		}
		else if(2 == userRole)
		{
			newzarid = ProtoUtil.getZarid(appName, "SuperAdmin");
		}
		
		if(newzarid != null)
		{
			String userZarid = ProtoUtil.getZarid(appName, "User", true);
			if(zarid != null && zarid.equals(userZarid))
			{
				return newzarid;
			}
			else
			{
				return (zarid != null) ? zarid : newzarid;
			}
		}
		return ProtoUtil.getZarid(appName, "User", true);
	}
	
	/**
	 * <code>getAppAccountRoleForOrgRole</code> for getting associate role
	 * @param userRole
	 * @param appName
	 * @return webzarid
	 * @throws IAMException
	 */
	public static String getAppAccountRoleForOrgRole(int userRole, String appName) throws IAMException
	{
		// Like the three-argument form, but it maps the org role directly without regard to a
		// current app role.
		if(!isAppAccountRoleSyncNeeded(appName))
		{
			return getDefaultZarid(appName);
		}
		String newzarid = null;
		if(1 == userRole)
		{
			newzarid = ProtoUtil.getZarid(appName, "Admin"); 
		}
		else if(2 == userRole)
		{
			newzarid = ProtoUtil.getZarid(appName, "SuperAdmin");
		}
		else
		{
			newzarid = ProtoUtil.getZarid(appName, "User", true);
		
		}
		return newzarid;
	}
	
	/**
	 * <code>getAppAccountRoleForAnotherAppRole</code> for getting associate role from another app role
	 * @param zarid
	 * @param zaridAppName
	 * @param appName
	 * @return zarid
	 * @throws IAMException
	 */
	public static String getAppAccountRoleForAnotherAppRole(String zarid, String zaridAppName, String appName) throws IAMException
	{
		if(!isAppAccountRoleSyncNeeded(appName))
		{
			return getDefaultZarid(appName);//Default Role
		}
		// Maps by role name: the source app's role name is looked up as a zarid in the target app.
		String roleName = ProtoUtil.getRoleName(zaridAppName, zarid);
		return ProtoUtil.getZarid(appName, roleName);
	}
	
	/**
	 * <code>isAppAccountRoleSyncNeeded</code> returns true if role sync between is allowed
	 * @param appName
	 * @return
	 */
	public static boolean isAppAccountRoleSyncNeeded(String appName)
	{
		// Defaults to true when the app has no "sync.allroles" setting.
		return "true".equalsIgnoreCase(AppConfiguration.getConfiguration(appName, "sync.allroles", "true")); //No i18n
	}
	
	/**
	 * <code>isAppAccountRoleUpdateNeeded</code> returns true if role could be updated based on org role
	 * @param appName
	 * @return
	 */
	public static boolean isAppAccountRoleUpdateNeeded(String appName)
	{
		return "true".equalsIgnoreCase(AppConfiguration.getConfiguration(appName, "sync.update.roles", "true"));
	}
	
	private static String getDefaultZarid(String appName) throws IAMException
	{
		// Uses the app's "default.role" setting, "user" when unset.
		return ProtoUtil.getZarid(appName, AppConfiguration.getConfiguration(appName, "default.role","user") , true);
	}
	
	 /**
	 * <code>isOrgAccount</code>
	 * @param accountType
	 * @return true if AccountType is organization 
	 */
	public static boolean isOrgAccount(String accountType) {
		// Compares with the exact enum names ORG and PARTNER; case matters.
		if(AccountsConstants.AccountType.ORG.name().equals(accountType) || AccountsConstants.AccountType.PARTNER.name().equals(accountType) ) {
			return true;
		} else {
			return false;
		}
	}
	 
  public static AccountsProto.Account.User.UserMobile getUserPrimaryMobileNo(String zaid, String zuid) throws ResourceException {
    // Returns the first mobile that is both primary and verified, or null.
    AccountsProto.Account.User.UserMobile[] userMobileList = Accounts.getUserMobileURI(zaid, zuid).GETS();
    for(AccountsProto.Account.User.UserMobile um : userMobileList) {
      if(um.getIsPrimary() && um.getIsVerified()) {
        return um;
      }
    }
    return null;
  }
  
    /**
     * To Get DigestADTToken From TokenPairAuthHeader
     * @param tokenPairAuth
     * @return
     */
  public static String getDigestADTFromTokenPair(TokenPairManager.TokenPairAuthHeader tokenPairAuth)  
	{
		// Decrypts the ADT token and splits it on '-'. With "zuid-digest" it stores the zuid and
		// the zaid resolved from it on the passed header and returns the digest. Fewer than two
		// parts, or any exception, gives null.
		if(tokenPairAuth!=null)
		{
			String rawAdtToken = null;
			try
			{
				rawAdtToken = com.adventnet.iam.CryptoUtil.decrypt("iamsecret",tokenPairAuth.getAdtToken());
				String [] ids = rawAdtToken.split("-");
				if(ids.length<=1)
				{
					return null;
				}
				String zuid = ids[0];
				tokenPairAuth.setZuid(zuid);
				String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
				tokenPairAuth.setZaid(zaid);
				return ids[1];
			}
			catch(Exception e)
			{
				LOGGER.log(Level.WARNING, "@@@@TOKENPAIR: Exception while getting the digest adt token from token pair", e);
				return null;
			}
		}
		return null;
	}
    
    /**
     * To Get DigestBDT From TokenPairs
     * @param rawAdt
     * @param bdtToken
     * @return
     */
  public static String getDigestBDTFromTokenPair(String rawAdt,String bdtToken)  
	{
		// SHA-512 hex of the raw ADT and the BDT token; null on failure.
		try
		{
			return CodecUtil.sha512Hex(new String[]{rawAdt,bdtToken});
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "@@@@TOKENPAIR: Exception while getting digest bdt from token pairr ",e);
			return null;
		}
	}
 
  public static boolean deleteTokenPairDBTicket(User user, String ticket) throws ResourceException {
    // When the ticket parses as a token-pair header, its ADT token is deleted; otherwise the
    // ticket itself is used as the raw ADT.
    TokenPairManager.TokenPairAuthHeader header = TokenPairManager.TokenPairAuthHeader.getInstance(ticket, null, false);
    if(header != null) {
      ticket = header.getAdtToken();
    }
    return deleteTokenPairADTToken(user, ticket);
  }
  
  public static boolean deleteTokenPairADTToken(User user, String rawADT) throws ResourceException {
    Accounts.UserAllDomainsTokenURI adtURI = Accounts.getUserAllDomainsTokenURI(user.getZaid(), Long.valueOf(user.getZUID()), rawADT);
    // Records RTO as the sign-out type for the audit of this delete.
    adtURI.addAttribute("signout_type", AccountsConstants.AuditOperation.RTO.dbValue());
    return adtURI.DELETE();
  }
    
    /**
     * @param apiToken
     * @param domain
     * @param isClientUser
     * @return
     */
    public static TokenPairManager.TokenPairAuthHeader getInstanceForAPITokenWithZAID(String apiToken, String domain, boolean isClientUser) throws IAMException {
    	// Fills in the zaid from the zuid only when the header lacks one.
    	TokenPairManager.TokenPairAuthHeader header = TokenPairManager.TokenPairAuthHeader.getInstanceForAPIToken(apiToken, domain, isClientUser);
    	if(header != null && header.getZaid() == null ) {
    		header.setZaid(RestProtoUtil.getZAIDFromZUID(header.getZuid()));
    	}
    	return header;
    }
	 public static String getAccountsJsUrl(HttpServletRequest request)
	 {
		 boolean useStaticServer = AccountsConfiguration.USE_STATIC_SERVER.toBooleanValue();
		 if(useStaticServer){
			 return getStaticURLForDomain(((String) AccountsConfiguration.JS_STATIC_DOMAIN.getValue()), "iam");
		 }
		// Without a static server, the result is the scheme-less server URL plus "/accounts", such
		// as "//h:8443/ctx/accounts".
		return (Util.getServerURL(request, false) + "/" + "Accounts".toLowerCase());
	 }
	 
	 public static String getAccountsCssUrl(HttpServletRequest request)
	 {
		 boolean useStaticServer = AccountsConfiguration.USE_STATIC_SERVER.toBooleanValue();
		 if(useStaticServer){
			 return getStaticURLForDomain(((String) AccountsConfiguration.CSS_STATIC_DOMAIN.getValue()), "iam");
		 }
		return (Util.getServerURL(request, false) + "/" + "Accounts".toLowerCase());
	 }

	public static String getAccountsImageUrl(HttpServletRequest request) {
		boolean useStaticServer = AccountsConfiguration.USE_STATIC_SERVER.toBooleanValue();
		if (useStaticServer) {
			return getStaticURLForDomain(((String) AccountsConfiguration.IMG_STATIC_DOMAIN.getValue()), "iam");
		}
		return (Util.getServerURL(request, false) + "/" + "Accounts".toLowerCase());
	}
	 public static String getUserAgent(HttpServletRequest request, int strSize) {
		  String userAgent = request.getHeader("User-Agent");
		  return getUserAgent(userAgent, strSize);
	  }
	  public static String getUserAgent(String userAgent, int strSize) {
		  // Cuts the agent to at most strSize characters; null passes through.
		  if(userAgent!=null && userAgent.length()>strSize) {
			  userAgent = userAgent.substring(0,strSize);
		  }
		  return userAgent;
	  }
	  
	  	public static boolean isBlockedUserRegisteredEmailDomain(String domain)
		{
			if(Util.isValid(domain))
			{
			   return AccountsConfiguration.USER_BLOCKED_EMAIL_DOMAINS.checkCommaSpearatedList(domain, false);
			}
			return false;	
		}
  	
  	/**
  	 * Null elements are written as "null". A comma is added only once the buffer is non-empty, so
  	 * {"", "a"} gives "a".
  	 */
  	public static String toCommaSperated(String [] strArr)
  	{
  		if(strArr == null)
  		{
  			return null;
  		}
  		StringBuilder sb = new StringBuilder();
  		for(String s : strArr)
  		{
  			if(sb.length() >  0)
  				sb.append(",");//No I18N
  			sb.append(s);
  		}	
  		return sb.toString();   
  	}
  	
	/**
	 * Calls each host in order, defaulting to "localhost". The host is trimmed, one trailing slash
	 * is dropped, and port 8080 is added when none is given, so " appnode/ " becomes
	 * "appnode:8080/". A fresh signature is computed for each request, and the responses come back
	 * in host order.
	 */
	public static List<String> clearCache(String[] ip, String csmode) throws Exception {
		if (ip == null || ip.length < 1) {
			ip = new String[1];
			ip[0] = "localhost";
		}
		List<String> res = new ArrayList<String>();
		for (String i : ip) {
			String actionurl = "internal/clearcache.jsp" + "?" + "iscsignature" + "=" + SecurityUtil.sign();
			if (csmode != null) {
				actionurl += "&csmode=" + csmode;
			}
			i = i.trim();
			if (i.endsWith("/")) {
				i = i.substring(0, i.length() - 1);
			}
			HostAndPort hostPort = HostAndPort.fromString(i).withDefaultPort(8080);
			i = hostPort.toString() + "/";
			String resp = com.adventnet.iam.internal.Util.getResponseAsProperties("http://" + i + actionurl, 10).toString();
			LOGGER.log(Level.INFO, "Clear Cache AppServer IP ::{0} and Response ::{1}", new Object[] { i, resp });
			res.add(resp);
		}
		return res;
	}
	
	/**
	 * Same host handling as clearCache, for the template table ID page; csmode is not sent.
	 */
	public static List<String> clearTemplateTableIDs(String[] ip) throws Exception {
		if (ip == null || ip.length < 1) {
			ip = new String[1];
			ip[0] = "localhost";
		}
		List<String> res = new ArrayList<String>();
		for (String i : ip) {
			String actionurl = "internal/clearTemplateTableID.jsp" + "?" + "iscsignature" + "=" + SecurityUtil.sign();
			i = i.trim();
			if (i.endsWith("/")) {
				i = i.substring(0, i.length() - 1);
			}
			HostAndPort hostPort = HostAndPort.fromString(i).withDefaultPort(8080);
			i = hostPort.toString() + "/";
			String resp = com.adventnet.iam.internal.Util.getResponseAsProperties("http://" + i + actionurl, 10, 10).toString();
			LOGGER.log(Level.INFO, "Clear template ids AppServer IP ::{0} and Response ::{1}", new Object[] { i, resp });
			res.add(resp);
		}
		return res;
	}

	public static boolean hasPrefixInDigest(String digest) {
		// split drops trailing empty parts, so "a-b" and "-abc" are true while "abc" and "abc-"
		// are false.
		if (digest.split("-").length > 1) {
			return true;
		}
		return false;
	}

	public static AccountsProto.Account.Digest getDigest(String digest, com.zoho.resource.Criteria criteria) throws Exception {
		return getDigest("system", digest, criteria);
	}

	/**
	 * Only a digest with a '-' prefix is looked up, using its encrypted form as the key in the
	 * given space, with optional criteria. Any other digest gives null.
	 */
	public static AccountsProto.Account.Digest getDigest(String space, String digest, com.zoho.resource.Criteria criteria) throws Exception {
		if (hasPrefixInDigest(digest)) {
			Accounts.DigestURI digestURI = Accounts.getDigestURI(space, com.adventnet.iam.CryptoUtil.encrypt("iamsecret", digest));
			if (criteria != null) {
				digestURI = digestURI.getQueryString().setCriteria(criteria).build();
			}
			return digestURI.GET();
		}
		return null;
	}
	
	public static void initialConfigurations()
	{
		ServiceAPIRestProtoImpl.reinitServiceCache();
		AccountsSetup.getInstance().initializeEAR();
		com.adventnet.iam.internal.Util.initializeCountryStates();
	}

	/**
	 * Always throws. An IAMException is rethrown as is, Z102 keeps its code, an IAMErrorCode keeps
	 * its code and message, and anything else becomes Z101 wrapping the exception.
	 */
	public static void throwIAMException(ResourceException exception) throws IAMException {
		if (exception instanceof IAMException) {
			throw (IAMException) exception;
		} else if (exception.getErrorCodeObj() == ResourceException.ResourceErrorCode.Z102) {
			throw new IAMException(IAMException.IAMErrorCode.Z102, exception.toString());
		} else if (exception.getErrorCodeObj() instanceof IAMException.IAMErrorCode) {
			// a handler's IAMException, which the transferer hands on as its code
			throw new IAMException((IAMException.IAMErrorCode) exception.getErrorCodeObj(), exception.getErrorMessage());
		} else {
			throw new IAMException(IAMException.IAMErrorCode.Z101, exception);
		}
	}

	/**
	 * Passes an ICRESTException through unchanged. A ResourceException becomes GENERAL_ERROR
	 * carrying its own code and description, and any other exception carries the general status
	 * code. Both new forms add a localized message.
	 */
	public static ICRESTException getICRESTException(Exception exception) {
		if (exception instanceof ICRESTException) {
			return ((ICRESTException) exception);
		} else if (exception instanceof ResourceException) {
			return new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(((ResourceException) exception).getErrorCodeObj().getErrorCode())
					.setCustomErrorMessage(((ResourceException) exception).getErrorCodeObj().getDescription()).addCustomData("localized_message",
							I18NUtil.getMessage("IAM.EXCEPTION.OCCURED"));
		} else {
			return new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode())
					.setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.EXCEPTION.OCCURED"));
		}
	}
	
	public static boolean verifyOrgDomainByTxt(OrgDomain domain ) throws IAMException
	{
		try
		{
			if(domain != null)
			{
				// Removes double quotes from each TXT record and compares it with the expected
				// value, ignoring case. A null lookup result (no records or a failed lookup) gives
				// false, while exceptions become Z101.
				Lookup lk = new Lookup(domain.getDomainName(),Type.TXT);
				Record[] records=lk.run();
				if(records != null)
				{
					for ( Record record : records )
					{
						String txtRecord = record.rdataToString();
						txtRecord = txtRecord.replaceAll("\"", "");
						if(domain.getDomainTXTRecord().equalsIgnoreCase(txtRecord))
						{
							return true;
						}
					}
					return false;
				}
			}
			return false;
		}	
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Exception while verifying domain by txt: {"+domain.getDomainName()+"} ", e);
			throw new IAMException(IAMException.IAMErrorCode.Z101);
		}
	}
	
	public static boolean verifyOrgDomainByCNAME(OrgDomain domain ) throws IAMException
	{
		try
		{
			if(domain != null)
			{
				// Looks up "<cname>.<domain>" and needs a record equal, case-sensitive, to the
				// configured destination plus a trailing dot.
				Lookup lk = new Lookup(domain.getDomainCNAME() + "." + domain.getDomainName(),Type.CNAME);
				Record[] records=lk.run();
				if(records != null)
				{
					for ( Record record : records )
					{
						if((Util.getDomainCNAMEDestination() + ".").equals(record.rdataToString()))
						{
							return true;
						}
					}
					return false;
				}
			}
			return false;
		}	
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Exception while verifying domain by cname: {"+domain.getDomainName()+"} ", e);
			throw new IAMException(IAMException.IAMErrorCode.Z101);
		}
	}

	public static boolean verifyOrgDomainByHTML(OrgDomain domain) throws IAMException
	{
		try
		{
			if(domain == null)
				return false;

			// Fetches the verification URL and joins the body lines without separators, so "abc\n"
			// matches a code "abc". Any failure becomes A102.
			HttpURLConnection conn = (HttpURLConnection) (new URL(domain.getDomainHTMLVerificationURL())).openConnection();
			conn.setRequestMethod("GET");//NO I18N

			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line = "";
			String result = "";
			while ((line = rd.readLine()) != null)
			{
				result += line;
			}
			rd.close();

			if(!domain.getVerCode().equals(result))
			{
				return false;
			}
			return true;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Exception while verifying domain by html: {"+domain.getDomainName()+"} ", e);
			throw new IAMException(IAMException.IAMErrorCode.A102);
		}
	}
	
	/**
	 * servicename is added as is and serviceurl URL-encoded, joined as
	 * "servicename=X&serviceurl=Y" and passed to RESTUtil.addParams. A null redirect is returned
	 * as null.
	 */
	public static String appendServiceParams(String redirecturl, HttpServletRequest request)
	{
		if(redirecturl!=null)
		{
			StringBuilder sb =new StringBuilder();
			String servicename = request.getParameter("servicename");
			if(IAMUtil.isValid(servicename))
			{	
				sb.append("servicename").append('=').append(servicename);
			}
			String serviceurl = request.getParameter("serviceurl");
			if(IAMUtil.isValid(serviceurl))
			{
				if(sb.length() != 0)
				{
					sb.append('&');
				}
				sb.append("serviceurl").append('=').append(Util.encode(serviceurl));
			}
	   		return RESTUtil.addParams(redirecturl, sb.toString());
		}
		return redirecturl; 
	}
	
	public static boolean checkAllowedIPs(User user, String ipaddress) throws IAMException
	{
		// Addresses containing ':' (IPv6) are allowed without checking, while an empty or
		// unparseable IPv4 address is refused.
		if(ipaddress.contains(":"))//This restriction will not work for IPV6 Login proceed.
		{
			return true;
		}
		long ipInLong = isValid(ipaddress) ? IPUtil.IP_LONG(ipaddress) : -1 ;
		if(ipInLong == -1)
		{
			return false;
		}
		long zuid = IAMUtil.getLong(user.getZuid());
		// For an org user with authorized IP ranges, the address must fall in one of them; a
		// missing bound becomes -1. No match returns false at once, without checking the user's
		// own ranges. An empty org list falls through to them.
		if(user.isOrgUser())
		{
			List<AccountsProto.Account.AuthDomain.AuthorizedIp> allowedIPs = IAMProxy.getInstance().getAuthDomainAPI().getAllAuthorizedIPsOfUser(IAMUtil.getLong(user.getZaid()), null, zuid);
			if(allowedIPs != null && !allowedIPs.isEmpty())
			{
				for(AccountsProto.Account.AuthDomain.AuthorizedIp aip : allowedIPs)
				{
					long fromIP = IAMUtil.isValid(aip.getFromIp()) ? IPUtil.IP_LONG(aip.getFromIp()) : -1;
					long toIP = IAMUtil.isValid(aip.getToIp()) ? IPUtil.IP_LONG(aip.getToIp()) : -1;
					if(IAMUtil.isIPWithinRange(ipInLong, fromIP, toIP))
					{
						return true;
					}
				}
				return false;
			}
		}
		// When the user has no ranges of their own, access is allowed.
		List<IPRange> iprList = IAMProxy.getInstance().getUserAPI().getAllowedIPRanges(zuid);
		if(iprList != null && !iprList.isEmpty())
		{
			for(IPRange ipr : iprList)
			{
				if(ipr.isWithinRange(ipInLong))
				{
					return true;
				}
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Splits the org user's allowed MFA modes on commas into a fixed-size list. Null for a non-org
	 * user or when no modes are set.
	 */
	public static List<String> getUserAuthDomainMFAPolicyModesList(User user) throws IAMException
	{
		List<String> list = null;
		if((user != null) && user.isOrgUser())
		{
			String allowedModes = com.adventnet.iam.internal.Util.getUserAuthDomainMFAPolicyModes(user);
			if(IAMUtil.isValid(allowedModes)){
				list = Arrays.asList(allowedModes.split(","));
			}
		}
		return list;
	}
	
	/**
	 * A null user or empty mode gives false. Users outside an org, and org users with no mode
	 * policy, are allowed any mode.
	 */
	public static boolean isUserAllowedForMfa(User user, String mfaMode) throws IAMException
	{
		if((user != null) && IAMUtil.isValid(mfaMode))
		{	
			if(!user.isOrgUser())
			{
				return true;
			}
			List<String> allowedModes = getUserAuthDomainMFAPolicyModesList(user);
			if(allowedModes == null || allowedModes.isEmpty() || allowedModes.contains(mfaMode))
			{
				return true;
			}
		}
		return false;
	}
		
	/**
	 * Deletion is limited only when the mode is in the policy and configured with value 1; then
	 * another policy mode must be configured. Policy "1,2" with configured {1:1} refuses deleting
	 * 1, while {1:1, 2:0} allows it, because only the key is checked.
	 */
	public static boolean isUserAllowedToDeleteMFAMode(User user, Map<Integer,Integer> configuredModes,int mfaMode)throws IAMException
	{
		boolean allowedToDelete = true;
		List<String> allowedModeList =  getUserAuthDomainMFAPolicyModesList(user);
		if(allowedModeList!=null && !allowedModeList.isEmpty() && allowedModeList.contains(String.valueOf(mfaMode)))
		{
			if(configuredModes!=null && configuredModes.containsKey(mfaMode)&&configuredModes.get(mfaMode)==1)
			{
				allowedToDelete=false;
				for(String allowedMode : allowedModeList)
				{				
					int mode = IAMUtil.getInt(allowedMode);
					if(mfaMode != mode && configuredModes.containsKey(mode))
					{
						allowedToDelete=true;
						break;
					}
				}
			}
		}
		return allowedToDelete;
	}
	
	/**
	 * For org users, walks the auth domains in order, fetching each in full, and picks the first
	 * one that has a password policy. Users outside an org, or with no auth domains, get null.
	 */
	public static PasswordPolicy getPasswordPolicy(User user) throws IAMException
	{
		if((user != null) && user.isOrgUser())
		{
			ArrayList<AccountsProto.Account.AuthDomain> ads = IAMUtil.getUserAuthDomainsInOrder(user);
			if(ads == null || ads.size() == 0)
			{
				return null;
			}
			AccountsProto.Account.AuthDomain ad = null;
			for(int i=0; i<ads.size(); i++)
			{
				ad = ProtoToZliteUtil.toAuthDomain(Accounts.getAuthDomainURI(user.getZaid(),ads.get(i).getDomainName()));
				if(ad.hasPasswordPolicy() )
				{
					break;
				}
			}
			return ad != null ? ProtoToZliteUtil.toPasswordPolicy(user.getZaid(), ad) : null;
		}
		return null;
	}	

	public static boolean isDomainMatchingWithExcludePattern(String domainName)
	{
		// The pattern is compiled from configuration on every call and must match the whole domain
		// name.
		Pattern pattern = Pattern.compile(AccountsConfiguration.getConfiguration("domain.exclude.pattern",".*\\.zoho\\.com"));
		return pattern.matcher(domainName).matches();
	}

	public static boolean isParentDomainVerified(String domainName, List<String> verified) {
		if( !IAMUtil.isValid(domainName) || verified == null || verified.isEmpty() ) {
			return false;
		}
		for(String verifiedDomainName : verified) {
			// Exact match or a true subdomain: "a.b.c" passes for verified "b.c", but "xb.c" does
			// not, because of the required dot.
			if(domainName.equals(verifiedDomainName) || domainName.endsWith("." + verifiedDomainName)) {
				return true;
			}
		}	
		return false;
	}

	/**
	 * A token-pair cookie is reduced to its digest part, possibly null. A token-pair API ticket is
	 * replaced by the parent token of its stored record. Any other value is returned unchanged,
	 * and errors are logged with the last assigned value returned.
	 */
	public static String getDigestADT(String zaid, String zuid, String tpCookieOrAPITicket) {
		try {
		if (AccountsUtil.isTokenPairCookie(tpCookieOrAPITicket)) {
			TokenPairManager.TokenPairAuthHeader header = TokenPairManager.TokenPairAuthHeader.getInstance(tpCookieOrAPITicket, null, false);
			if (header != null) {
				tpCookieOrAPITicket = getDigestADTFromTokenPair(header);
			}
		} else if (AccountsUtil.isTokenPairAPI(tpCookieOrAPITicket)) {
			AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken tokenPairAuthToken = Accounts.getTokenPairAuthTokenURI(zaid, zuid, "_@DOUBLE_SLASH@", tpCookieOrAPITicket).GET();
			if(tokenPairAuthToken != null) {
				tpCookieOrAPITicket = tokenPairAuthToken.getParent().getToken();
			}
		}
		}catch(Exception e) {
			LOGGER.log(Level.WARNING, "Exception while fetching DB ADT token", e);
		}
		return tpCookieOrAPITicket;
	}
	
	public static boolean isBlockTempTicketRegenerationEnabled(String serviceName)
	{
	   if(serviceName != null)
	   {
	      // A named service uses its own app setting; otherwise the global setting is used, and
	      // both default to true.
	      return "true".equalsIgnoreCase(AppConfiguration.getConfiguration(serviceName, "enable.block.tempticket.regeneration","true")); //No I18N
	   }
	   return "true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("enable.block.tempticket.regeneration","true")); //No I18N
	}
	
	public static String getDomainCNAMEDestination()
	{
		return AccountsConfiguration.getConfiguration("cname.domain.verification", "domain.zoho.com");
	}
	
	public static int getTicketExpiryInSeconds()
	{
		return AccountsConfiguration.TICKET_EXPIRY_DAYS.daysToSeconds();
	}
	
	/**
	 * Appends the appName domain and  returns the full appName url.
	 * @param app AppResourceProto.App
	 * @param https if true returns https url else returns http url
	 * @return String representation of app url
	 */
	public static String getAppURL(AppResourceProto.App app, boolean https)
	{
		// Uses the app's home page as the path.
		return getAppURL(app, https, app.getHomePage());
	}
	
		public static String getAppURL(AppResourceProto.App app, boolean https, String path)
	{
	         String appUrl = null;
	         // A non-null path gets a leading slash when it lacks one, so "home" becomes "/home".
	         path = ( path == null || path.startsWith("/") ) ? path : "/" + path;
	         // The read-only subdomain is used only when the app has one and RESTUtil reports
	         // read-only mode.
	         String subdomain =  app.hasDefaultRoSubDomain() && RESTUtil.isReadOnlyMode() ? app.getDefaultRoSubDomain() : app.getDefaultSubDomain();
	         if(subdomain.startsWith("http"))
	         {
	     		appUrl = ( https ? AccountsUtil.toHTTPS(subdomain) : subdomain ) + path;
	         }
	         else
	         {
	   		    appUrl = ( https ? "https://" : "http://" ) + subdomain + "." + AccountsUtil.getMainDomain() + path;//No I18N
	         }
		return AccountsUtil.getPartnerURL(appUrl);
	}
}
