/*
 * Builds database connection credentials for a row store. At class load it reads host, user,
 * password and schema names from system properties and wraps them in an adapter for the main
 * database, plus a second-grid adapter when the build is not on-premise. Per-id lookups query the
 * chosen adapter and store each result in a shared static map, which is emptied whenever a
 * clear-time property passes the last build time. On on-premise builds the configured password is
 * blanked out of two property files during class load, and lookups return the fixed configured
 * server credentials.
 */
package com.zoho.columnardb.controller.util;

import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.zoho.columnardb.controller.framework.OnPremiseDBServerIpCred;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RowStoreUtil {

	private static final String JBOSSDBIPADDR = System.getProperty("zdb.rowstore.jbossDBIpAddr");
	private static final String JBOSSDBUSERNAME = System.getProperty("zdb.rowstore.jbossDB.userName");
	/**
	 * Static fields initialise in textual order, so this call rewrites the property files before
	 * the static block below builds the adapters.
	 */
	private static final String JBOSSDBPASSWD = getDecryptedPassword(System.getProperty("zdb.rowstore.jbossDB.password"));
	private static final String JBOSSDBNAME = System.getProperty("zdb.rowstore.jbossDB.databaseName");
	private static final String ONPREMISEDBNAME = System.getProperty("zdb.rowstore.onpremise.jbossDB.databaseName");

	private static final String OTHERGRIDJBOSSDBIPADDR = System.getProperty("zdb.rowstore.othergrid.jbossDBIpAddr");
	private static final String OTHERGRIDJBOSSDBUSERNAME = System.getProperty("zdb.rowstore.othergrid.jbossDB.userName");
	private static final String OTHERGRIDJBOSSDBPASSWD = System.getProperty("zdb.rowstore.othergrid.jbossDB.password");

	/**
	 * The property is required: a missing or non-numeric value makes parseLong throw and class
	 * initialisation fail.
	 */
	public static long colDBAdmin = Long.parseLong(System.getProperty("zdb.rowstore.jbossDB.colDBAdmin"));

	public static RptSlaveAdapter jbossdbAdapter;
	public static RptSlaveAdapter otherGridJbossdbAdapter;

	public static Map<Object,DBServerIpCred> userCredentialsMap = new HashMap();
	
	private static long cacheBuildTime = System.currentTimeMillis();

	// On on-premise builds, blanks the plain password in the property files once it has been read
	private static String getDecryptedPassword(String pass) {
		
		if(ChangeDataController.isOnPremiseBuild)
		{
			String coldb_PropFilePath = System.getProperty("server.dir") + File.separator + "conf" + File.separator + "coldb.properties"; 
			String coldb_opPropFilePath = System.getProperty("server.dir") + File.separator + "conf" + File.separator + "coldb_op.properties"; 
			// Pattern.quote makes the old password match literally even if it holds regex
			// characters; the replacement becomes the literal text
			// "zdb.rowstore.jbossDB.password=null".
			findAndReplaceInFile(coldb_PropFilePath, Pattern.quote("zdb.rowstore.jbossDB.password="+pass), "zdb.rowstore.jbossDB.password="+ (String)null);
			findAndReplaceInFile(coldb_opPropFilePath, Pattern.quote("zdb.rowstore.jbossDB.password="+pass), "zdb.rowstore.jbossDB.password="+ (String)null);			
		}
		return pass;
	}

	static {
		// Runs after every static field above is set, so the map, the cache time and the decrypted
		// password are all available here.
		DBServerIpCred masterClusterDB = getServerIpCred(JBOSSDBIPADDR, JBOSSDBUSERNAME, JBOSSDBPASSWD, JBOSSDBNAME);
		jbossdbAdapter = new RptSlaveAdapter(masterClusterDB);

		// The second-grid adapter is only created off on-premise builds and stays null otherwise.
		if(!ChangeDataController.isOnPremiseBuild){	
			DBServerIpCred  otherGridMasterClusterDB = getServerIpCred(OTHERGRIDJBOSSDBIPADDR, OTHERGRIDJBOSSDBUSERNAME, OTHERGRIDJBOSSDBPASSWD, JBOSSDBNAME);
			otherGridJbossdbAdapter = new RptSlaveAdapter(otherGridMasterClusterDB);
		}
		
	}

	public static String getRowStoreSystemUserName() throws Exception {
		if(ChangeDataController.isOnPremiseBuild)
		{
			return ""; 
		}
		// Reads the first value of the named query through the main adapter only.
		Object userName = SQLQueryAPI.getFirstValue(SQLQueryAPI.getSQLString("GetServerUsername"), jbossdbAdapter);
		return userName.toString();
	}

	public static String getRowStoreSystemPassword() throws Exception {
		if(ChangeDataController.isOnPremiseBuild)
		{
			return "";
		}
		String sqlQuery = SQLQueryAPI.getSQLString("GetDecryptedServerPassword");
		// On Postgres builds both the first query and the retry below are the same raw-password
		// query.
		if(ChangeDataController.isPostgresBuild)
		{
			sqlQuery = SQLQueryAPI.getSQLString("GetServerPassword");
		}
		Object password = SQLQueryAPI.getFirstValue(sqlQuery, jbossdbAdapter);
		
		// A null decrypted value falls back to the raw stored password.
		if(password == null) {
			sqlQuery = SQLQueryAPI.getSQLString("GetServerPassword");
			password = SQLQueryAPI.getFirstValue(sqlQuery, jbossdbAdapter);
		}
		return password.toString();
	}

	public static DBServerIpCred getAdminUserCredentials () throws Exception
	{
		RptSlaveAdapter adapter = jbossdbAdapter;
		// Read-only data grids resolve the admin id through the second-grid adapter instead of the
		// main one.
		if(DataGridInstanceFetchUtil.isReadOnlyDataGrid())
		{
			adapter = otherGridJbossdbAdapter;
		}
		return getUserCredentials(Long.valueOf(colDBAdmin), adapter);
	}

	public static  DBServerIpCred  getUserCredentials(long zsoId) throws Exception
	{
		return getUserCredentials(Long.valueOf(zsoId), jbossdbAdapter);
	}

	public static  DBServerIpCred  getUserCredentials(String zsoId) throws Exception
	{
		return getUserCredentials(zsoId, jbossdbAdapter);
	}

	/**
	 * Resolves through the main adapter exactly as the String overload does.
	 */
	public static DBServerIpCred  getGeoUserCredentials(String zsoId) throws Exception
	{
		return getUserCredentials(zsoId, jbossdbAdapter);
	}
	
	private static DBServerIpCred getUserCredentials(Object zsoId, RptSlaveAdapter adapter) throws Exception
	{
		
		// The property defaults to 0, so nothing is cleared unless it is set. Example: with the
		// cache built at 1000 and the property at 2000, the map is emptied and the build time
		// moves to now, so later calls skip clearing until the property is raised past that time.
		if( cacheBuildTime < Long.parseLong(System.getProperty("zdb.user.credentials.cache.clear.time", "0"))) {
			userCredentialsMap.clear();
			cacheBuildTime = System.currentTimeMillis();
		}
		
		// Main-adapter entries are keyed by id alone; other adapters pair adapter and id, so the
		// same id on two grids never collides. A long id and its String form are distinct keys and
		// cache separately.
		Object cacheKey = adapter == jbossdbAdapter ? zsoId : new AbstractMap.SimpleImmutableEntry<Object, Object>(adapter, zsoId);
		// The flag only gates cache reads; results are stored in the map either way.
		if (ChangeDataController.isAppServerCacheEnabledForUserCredentials && userCredentialsMap.containsKey(cacheKey)) {
			return userCredentialsMap.get(cacheKey);
		}

		if(ChangeDataController.isOnPremiseBuild)
		{
			DBServerIpCred cred = getServerIpCred(JBOSSDBIPADDR, JBOSSDBUSERNAME, JBOSSDBPASSWD, JBOSSDBNAME);
			userCredentialsMap.put(cacheKey, cred);
			return cred;
		}
		
		String queryStringNew = QueryUtil.getSQLString("ZDBUserCredentials", new Object[][] { {"ZSOID", String.valueOf(zsoId)} });
		Logger.getLogger(RowStoreUtil.class.getName()).log(Level.INFO, "IP Address of User Credentials in Rowstoreutil : {0}",adapter.credForGetConn.ipAddr);

		// The first row supplies the schema name at index 0, user at 1, password at 2 and host at
		// 3, as passed to getServerIpCred below.
		Object[] credObject = SQLQueryAPI.getFirstResultAsArray(queryStringNew,adapter);
		String userName = credObject[1].toString();
		String password = credObject[2].toString();
		// Compares string forms, so colDBAdmin 42 matches both 42L and "42" and keeps the first
		// row's admin user and password.
		boolean isUser = String.valueOf(zsoId).equals(String.valueOf(colDBAdmin)) ? false:true;
		if (isUser) {

			// Non-admin ids on a read-only grid, or on a data cache engine that is not a dev build
			// without scp, swap in read-only credentials.
			if (DataGridInstanceFetchUtil.isReadOnlyDataGrid() || ( ChangeDataController.isDataCacheEngine && !ChangeDataController.isDevBuildWithoutScp)) {
				queryStringNew = SQLQueryAPI.getSQLString("GetDecryptedReadOnlyUserCredentials");
				
				if(ChangeDataController.isPostgresBuild)
				{
					queryStringNew = SQLQueryAPI.getSQLString("GetReadOnlyUserCredentials");
				}
				// Each row holds a key at index 0, a raw value at 1 and a decrypted value at 2.
				// Rows with other keys are ignored, and a later row with the same key overwrites
				// an earlier one.
				List<Object[]> readOnlyUserCred = SQLQueryAPI.getAsListOfArray(queryStringNew,adapter);
				if(readOnlyUserCred != null && !readOnlyUserCred.isEmpty()) {
					for( Object[] credentialArr : readOnlyUserCred) {
						if(credentialArr != null) {
							if (credentialArr[0].toString().equals("mysql-readonly-username")) {
								userName = credentialArr[1].toString();
							} else if (credentialArr[0].toString().equals("mysql-readonly-password")) {

								// Falls back to the raw column when no decrypted value is returned
								if(credentialArr[2] == null) {
									password = credentialArr[1].toString();
								}else {
									password = credentialArr[2].toString();
								}
							}
						}
					}
				}

			}

		}
		DBServerIpCred cred = getServerIpCred(credObject[3].toString(), userName, password, credObject[0].toString());
		userCredentialsMap.put(cacheKey, cred);
		adapter = null;
		return cred;
	}

	public static DBServerIpCred  getOtherGridUserCredentials(long zsoId) throws Exception
	{
		return getUserCredentials(Long.valueOf(zsoId), otherGridJbossdbAdapter);
	}


	/**
	 * Postgres builds get the on-premise credential type, which also carries the configured
	 * on-premise database name alongside the schema.
	 */
	public static  DBServerIpCred  getServerIpCred(String ipAddr, String userName, String password, String dbSchemaName)
	{
		if(ChangeDataController.isPostgresBuild)
		{
			return new OnPremiseDBServerIpCred(ipAddr, userName, password, ONPREMISEDBNAME, dbSchemaName);
		}
		return new DBServerIpCred(ipAddr, userName, password, dbSchemaName);
	}
	
    /**
     * Rewrites the file in place: a missing file is left alone; otherwise each line is trimmed,
     * every regex match is replaced, and the whole file is rebuilt with "\n" endings.
     */
    public static void findAndReplaceInFile(String fileName, String findKey, String replaceWith) {


        File propertiesFile = new File(fileName);
        
        if (!propertiesFile.exists()) {
        	return;
        }
        
        try (BufferedReader br = new BufferedReader(new FileReader(propertiesFile))) {            
            StringBuilder sbBuffer = new StringBuilder();            
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();                
                // findKey is a regex, so callers quote literal text; replaceWith is a replacement
                // string, where "$" and "\" have special meaning.
                Pattern p = Pattern.compile(findKey);
                Matcher m = p.matcher(line);
                if (m.find()) {
                    line = m.replaceAll(replaceWith);
                }
                sbBuffer.append(line).append("\n");
            }
            // Opened only after every line has been read, because FileWriter truncates the file as
            // it opens.
            try (BufferedWriter w = new BufferedWriter(new FileWriter(propertiesFile))) {
                w.write(sbBuffer.toString());
            }
        } catch (Exception e) {
        }
    }
    
	

}
