/*
 * Prepares a setup against a remote database and keeps its settings in static fields. init stores
 * the URL, user and password, opens and closes one test connection, then loads NLP models from the
 * WEB-INF path and registers implementation class names as dynamic properties before marking setup
 * as done. readDBDetails fills the same fields from system properties with defaults and loads
 * models from a base path. The getters return whatever the last of these calls left.
 */
package com.zoho.nlp.raz;

import com.zoho.nlp.raz.util.RAZConstants;
import com.zoho.nlp.resource.NLPResource;
import com.zoho.nlp.resource.NLPResourceManager;
import com.zoho.nlp.util.NLPUtil;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SetupRAZAQL {

	private static final Logger LOGGER = Logger.getLogger(SetupRAZAQL.class.getName());
	/**
	 * Becomes TRUE only once every step of init succeeds; a failed init leaves it as it was.
	 */
	private static Boolean isInitialized   =  Boolean.FALSE;
	public static String basePath ;
	public static String dbURL ;
	public static String userName ;
	public static String password ;


	public static Boolean isInitialized() {
		return isInitialized;
	}

	public static Boolean init(String dbURL, String userName, String password){

		// These fields are set before the connection check, so they keep the given values even
		// when init then returns FALSE.
		SetupRAZAQL.dbURL	=  dbURL;
		SetupRAZAQL.userName	=  userName;
		SetupRAZAQL.password	=  password;	

		try {
			Boolean isConnected =  checkConnection(dbURL, userName, password);

			if(!isConnected){
				// A FALSE result is turned into an exception so it takes the same logged,
				// FALSE-returning path as any other failure.
				throw new Exception();
			}

			basePath  = NLPUtil.getCanonicalPathToWEBINFDir();

			RAZConstants.isStandAloneSetup = Boolean.FALSE;
			NLPResource nlpResource =  NLPResourceManager.getNLPResource();


			nlpResource.loadModels(basePath, Boolean.FALSE);

			// Each key names a role and maps it to an implementation class name; meta caching is
			// set to memory and the graph model flag to true.
			HashMap<String, String> dynamicPropValue =  new HashMap<>();
			dynamicPropValue.put("NLP_DM_META_CLASS", "com.zoho.nlp.raz.remotedb.mysql.MySQLRAZDMMeta");
			dynamicPropValue.put("NLP_PERMISSION_CLASS", "com.zoho.nlp.raz.remotedb.mysql.MySQLRAZDMPermission");
			dynamicPropValue.put("NLP_MAPPER_CLASS", "com.zoho.nlp.raz.remotedb.mysql.MySQLRAZMapper");
			dynamicPropValue.put("NLP_DM_DATA_CLASS", "com.zoho.nlp.raz.remotedb.mysql.MySQLRAZDMData");
			dynamicPropValue.put("LRU_MECHANISM_FOR_META", "memory");
			dynamicPropValue.put("NLP_GRAPHMODEL_STATUS", "true");

			nlpResource.updateDynamicProp(dynamicPropValue);
			isInitialized   =  Boolean.TRUE;

		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Failed To Establish DB Connection", e);
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}	

	public static void readDBDetails(){
		Scanner scanner = new Scanner(System.in);
		PrintStream out = System.out;

		out.print("BasePath: ");
		basePath = System.getProperty("raz.basepath", "/Users/dev-user/Downloads/raz"); 

		out.print("DB URL: ");
		dbURL = System.getProperty("raz.db.url", "jdbc:mysql://localhost");

		out.print("UserName: ");
		userName = System.getProperty("raz.db.user", "root");

		out.print("Password: ");
		password = System.getProperty("raz.db.password", "");
		try{
			basePath = System.getProperty("raz.basepath", "/Users/dev-user/repo/ZOHOREPORTS_INSIGHTS_OVER_3BA05566580D_BRANCH/zohoreports/build/ZOHODB/output/AdventNet/Sas/tomcat/webapps/ROOT/WEB-INF");
			RAZConstants.isStandAloneSetup = Boolean.FALSE;
			NLPResource nlpResource =  NLPResourceManager.getNLPResource();


			nlpResource.loadModels(basePath, Boolean.FALSE);
		}catch(Exception e){

		}

	}
	
	public static String getBasePath(){
		return basePath;
	}
	
	public static String getDbURL(){
		return dbURL;
	}
	
	public static String getUserName(){
		return userName;
	}
	
	public static String getPassword(){
		return password;
	}

	private static Boolean checkConnection(String dbURL,String userName,String password) throws Exception {
		Connection conn = null;
		try {
			   // A slash is appended, so a URL "X" is opened as "X/".
			   conn=DriverManager.getConnection( dbURL + "/", userName , password );
			   LOGGER.log(Level.INFO," Database connection established successfully");
			} catch (Exception ex) {			 
			   LOGGER.log(Level.SEVERE,"Exception occured while getting connection",ex);
			   throw ex;
			}finally {
			   if ( conn != null ) conn.close();
			}
		// The connection was closed in finally but the reference stays set, so a successful
		// getConnection yields TRUE.
		if(conn != null){
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

}
