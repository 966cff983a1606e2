/*
 * Holds the sync settings as static fields, filled from a properties file and system properties
 * when the class loads, and drives the syncing of a user's databases and tables from a row store
 * into a column store. A DB request goes through dbSync, which checks grid state and sync status
 * and then queues the SyncDBObject. A table request goes through tableSync, which picks a process
 * method by table type, builds the matching sync object, and then either answers with a status
 * response or queues the object. startDBSync and startTableSync run the actual sync through
 * ChangeDataApplier under a sync lock, and they close the object's adapters when done. The
 * SyncDBObject carries adapters, sync objects and the response code between these steps, and
 * getSyncFailureDetails turns exceptions into error types.
 */
package com.zoho.columnardb.controller.vw;

import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.zlabs.cstorestats.utils.StatsProperties;
import com.zoho.columnardb.admin.LogColDBSyncThreadLocal;
import com.zoho.columnardb.admin.SyncQueueCleanupUtil;
import com.zoho.columnardb.controller.framework.CStoreServerIpCred;
import com.zoho.columnardb.controller.framework.ColDBServerIpCred;
import com.zoho.columnardb.controller.framework.OnPremiseDBServerIpCred;
import com.zoho.columnardb.controller.framework.ReUseRowStoreAdapter;
import com.zoho.columnardb.controller.framework.VWServerIpCred;
import com.zoho.columnardb.controller.relmodel.DBObject;
import com.zoho.columnardb.controller.relmodel.DBObjectCache;
import com.zoho.columnardb.controller.relmodel.RelationalAPI;
import com.zoho.columnardb.controller.relmodel.RelationalQueryObject;
import com.zoho.columnardb.controller.relmodel.RelationalUtil;
import com.zoho.columnardb.controller.util.DataGridInstanceFetchUtil;
import com.zoho.columnardb.controller.util.LimitedFIFOMap;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.util.RowStoreUtil;
import com.zoho.columnardb.controller.util.SyncConfigurationUtil;
import com.zoho.columnardb.controller.util.SyncUtil;
import com.zoho.columnardb.controller.util.UserActiveHoursInfoUtil;
import com.zoho.columnardb.metadata.redis.cache.RedisQueryAPI;
import com.zoho.columnardb.sync.QueryTableIssueChecker;
import com.zoho.columnardb.sync.SyncDBObject;
import com.zoho.columnardb.sync.SyncQueue;
import com.zoho.columnardb.sync.SyncRelObject;
import com.zoho.columnardb.sync.SyncTableObject;
import com.zoho.columnardb.sync.TableModDetails;
import com.zoho.columnardb.sync.delayed.SyncDelayChecker;
import com.zoho.columnardb.sync.exception.ColumnDataTypeMismatchException;
import com.zoho.columnardb.sync.exception.QTRefreshSkipException;
import com.zoho.columnardb.sync.exception.QueryConversionException;
import com.zoho.columnardb.sync.exception.QueryKilledException;
import com.zoho.columnardb.sync.exception.QueryParseException;
import com.zoho.columnardb.sync.exception.TableStructureModifiedException;
import com.zoho.columnardb.sync.exception.UnsupportedQueryTableException;
import com.zoho.columnardb.sync.exception.UnsupportedViewCreationException;
import com.zoho.columnardb.sync.flag.SyncFlagBitPositionConfig;
import com.zoho.columnardb.sync.flag.SyncFlagType;
import com.zoho.columnardb.sync.flag.SyncWithFlag;
import com.zoho.columnardb.sync.lock.SyncLockTable;
import com.zoho.columnardb.sync.lock.table.TableLock;
import com.zoho.columnardb.sync.old.OldDataChecker;
import com.zoho.reports.framework.common.LoadSystemProperty;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every field and method is static, so the configuration and the sync queue are shared by all
 * threads in the process. Reassigning a field, as loadStaticVariables does on each call, changes
 * the value for every later read in any thread.
 */
public class ChangeDataController {

	private static final Logger LOGGER = Logger.getLogger( ChangeDataController.class.getName() );
	/**
	 * This and the other numeric settings are parsed from system properties with Integer.parseInt.
	 * A value that is not an integer throws there and stops the rest of the enclosing method's
	 * assignments.
	 */
	public static int transTime;
	public static int combineSwitchCount;
	public static int scpTimeout;
	/**
	 * Used as seconds. isSyncLocksAcquired multiplies it by 1000 for each wait and by 6000 for the
	 * total wait budget.
	 */
	public static int syncTimeout;
	public static int queryTableSyncTimeout, schBusyWaitTime, syncTimeInterval;
	public static int cleanUpTimeInterval;
	public static boolean isQueryTableMaterializerNeeded; //this property is used to switch on/off automatic querytable materializer
	public static int queryTableMaterializerInterval;
	public static int maxDBToBeMaterialized; //number of dbs to be materialized in one materializer request
	public static int safeSpacePercentage; // This property denotes free space available percentage
	public static boolean isDiskSpaceCheckNeededForMaterializer;
	public static int queryTableMaterializerKillTime;
	public static String autoQTMaterializationDisabledUsers;
	public static String autoQTMaterializationDisabledDBs; 
	/**
	 * True only when zdb.columnardb.loadmethod is exactly "1". The default "2", or any other text,
	 * gives false.
	 */
	public static boolean isJDBC;
	public static String email;
	/**
	 * When true, dbSync answers with response 14 instead of queuing, and isDefaultSchedulerAllowed
	 * returns false.
	 */
	public static boolean isVWReadOnly;
	public static long nodeID; 
	public static long parentNodeID; 
	public static long instanceID;
	/**
	 * Filled from RowStoreUtil in the static block. On on-premise builds, loadColDBServerCred
	 * overwrites the user name with the grid login, and in its first engine branch it overwrites
	 * the password too.
	 */
	public static String gridSystemUserName;
	public static String gridSystemPassword; 
	public static String colDBDatabase;
	public static String colDBTestDatabase;
	public static String colDBHost; 
	public static String colDBRedisHost;
	public static String colDBOtherGridRedisHost;
	public static int colDBRedisDatabaseIndex;
	public static int generalRedisDatabaseIndex;
	public static int colDBRedisConnectionTimeout;
	public static int alertQueueSize;
	/**
	 * Null until loadColDBServerCred runs. startDBSync, tableSync, startTableSync's adapters and
	 * getSyncMetaAdapterCredentials all read it, so that method must run before any sync.
	 */
	public static ColDBServerIpCred colDBServerIpCred;
	/**
	 * Admin row-store credentials, read once in the static block. They back every adminAdapter,
	 * getAdminAdapter, and the sync meta credentials when the column store is not chosen.
	 */
	public static DBServerIpCred adminCredential;
	/**
	 * Read in the static block. isCloudBuild defaults to true and the other two to false.
	 * isOnPremiseBuild switches the port, directories and grid login to on-premise defaults.
	 */
	public static boolean isPostgresBuild;
	public static boolean isCloudBuild;
	public static boolean isOnPremiseBuild;
	public static String sourceFileDir;
	public static String destinationFileDir;
	public static String scriptDir;
	public static String serverDir;
	public static String onPremiseSvrDir;
	/**
	 * Set only in loadColDBServerCred, where the property default is true in the
	 * isVectorwiseEngine branch and false in the other on-premise branch.
	 */
	public static boolean isOPBatchLoading;
	public static boolean isVWForced;
	public static String qaAllowUserToMySql;
	/**
	 * Obtained from SyncQueue.getQueue() in loadStaticVariables. The direct queuing calls in this
	 * class (addTable, addDB, addDBAndWaitForResponse) all go through it.
	 */
	private static SyncQueue syncQueue;
	public static int noOfWorkerThread;
	/**
	 * Bounded map whose capacity comes from ddl.synctime.cache (default 100). loadStaticVariables
	 * replaces it with an empty one on every call, and putintoFIFOMap writes to it under the class
	 * lock.
	 */
	public static LimitedFIFOMap ddlSyncTimeCache;
	public static boolean isWaitAllowedForQueryTableSync;
	public static boolean isMaterializationNeeded;
	public static String colDBGridPasswd;
	public static String colDBGridUsername;
	public static boolean isOptimizedbAllowed;
	public static boolean isOptimizedbAllowedOnDDLSync;
	public static String tableStatsCollectionDisabledUsers;
	public static String queryTableStatsCollectionDisabledUsers;
	public static int optimizedbThresholdFactor;
	public static int colDBInsertMode;
	public static boolean isStatisticByStatement;
	public static boolean isAutoMaterializationAllowed;
	public static boolean isFirstLevelQTMaterializationAllowed;
	public static int firstLevelQTInvolvedTablesLimit;
	public static boolean isOrderByClauseQTMaterializationAllowed;
	public static boolean isLimitClauseQTMaterializationAllowed;
	public static boolean isOrderByClauseRemovalAllowedInView;
	public static boolean isUnionClauseQTMaterializationAllowed;
	public static int autoMaterializationLevelQueryKillTime;
	public static int autoMaterializationLimitQueryKillTime;
	public static int autoMaterializationOrderByQueryKillTime;
	public static int autoMaterializationUnionQueryKillTime;
	public static String dbType;
	/**
	 * Set to 13 in the isVectorwiseEngine branch of loadColDBServerCred and to 4 in the other
	 * branch.
	 */
	public static int dbConversionNumber;
	/**
	 * Exactly one of these becomes true in loadColDBServerCred, depending on the dbType branch.
	 * Both are false before it runs, and while isPostgresEngine is false,
	 * resetStaticVariablesForCStore does nothing.
	 */
	public static boolean isVectorwiseEngine;
	public static boolean isPostgresEngine;
	public static int syncMaxRetryCountWhileException; //Sync Retry count - if there any exception/lock time out exception while process sync
	public static boolean isSyncRetryNeeded;
	public static boolean isRelatedTablesSyncNeeded;
	//0 - only the related tables are synced; non zero - dependent query tables are fetched for related tables sync
	public static int relatedTablesWithQueryTableSyncMode;
	public static int relatedTablesSyncQueueSize;
	public static boolean isRelatedTablesSyncRunInSameThread;
	/**
	 * Set to false at the end of the static block. While it is true, dbSync answers 14 instead of
	 * queuing and isDefaultSchedulerAllowed returns false.
	 */
	public static boolean toBeCleanupSyncQueue;
	public static boolean isBackTickRemoveAllowedForCStore;
	public static int noOfRelatedTablesSyncThreads;
	public static boolean isRelatedSyncPostponeAllowed;
	public static boolean isDelayedDataQueryCheckNeeded;
	public static boolean isQueryTableWithForeignWrapper;
	public static int queryConversionKillTimeInSec;//in seconds.
	public static String extraVarcharSizeEnabledUsers;
	public static int extraVarcharSize;//number of characters to be extended
	public static boolean useScriptsForCStoreSync;
	public static boolean isNewSyncMode;
	public static boolean isNewQueryTableMode;
	/**
	 * A plain HashMap, replaced by a new empty one each time loadStaticVariables runs.
	 */
	public static Map<Object, Object> materializedViewInfoMap;
	public static String newSyncModeEnabledUsers;
	public static boolean isInsertIntoSelectModeForVW;
	public static String deleteInsertRowsBeforeCombineEnabledUsers;
	public static boolean isQTVWCombineWithinInterval;
	public static boolean isTruncateAdd;
	public static boolean isQTSyncOptimizedMode;
	
	/**
	 * Compared in isNewSyncModelAllowed, where table types up to and including this value pass.
	 * The default is 1.
	 */
	public static int newExistSyncModelType;
	public static int schedulerMaxQueueCountForRO; 
	public static boolean canUseRedisMeta;
	public static int autoMaterializationMaxLevel;
	public static int defaultSchedulerSyncTimeInterval;
	public static int defaultSchedulerThreadCount; 
	public static int defaultSchedulerQueueSize; 
	public static boolean isDefaultSchedulerAllowed; 
	public static boolean isSchedulerAllowed; 
	public static boolean isCstoreTableCompressionNeeded; 
	public static int defaultSyncWorkerThreadCount;
	public static int defaultMaxSyncWorkerThreadCount;
	public static int defaultClusterConnectionCount;
	public static int pGPort;
	public static boolean encryptionAtRestEnabled;
	public static boolean isDevBuildWithoutScp;
	public static boolean isOldDataDisabledForDatasheetView;
	public static String datasheetViewOldDataEnabledUsers;
	/**
	 * Derived from dbType in loadColDBServerCred. isMLEngine and isGPUEngine are assigned only in
	 * the second branch, so they keep their previous values when the first branch runs.
	 */
	public static boolean isDataCacheEngine;
	public static boolean isMLEngine;
	public static boolean isGPUEngine;
	public static boolean isSyncWithoutFlagEnabled;
	public static boolean isIndexAllowedOnCdcTable;
	public static boolean isAppServerCacheEnabledForQuery;
	public static boolean isAppServerCacheEnabledForUserCredentials;
	public static boolean useTablenamesInFileFetch;
	/**
	 * Kept as the raw comma-separated string read from the property. This class does not split it.
	 */
	public static String dcCreateThreadCountByDBType;
	public static int dcDeleteThreadCount;
	public static int dcCreationRestartTime;
	
	
	/**
	 * Runs once when the class loads. loadColDBProperties comes first: it loads the settings file
	 * and SQL templates and sets serverDir and onPremiseSvrDir, which the on-premise branch below
	 * needs. Any exception is caught and logged, leaving every later field at its Java default.
	 */
	static
	{
		try
		{
			loadColDBProperties();
			// Loading the three JDBC driver classes lets DriverManager find them. A missing driver
			// throws ClassNotFoundException, and the catch below logs it, which skips every
			// assignment after this point.
			Class.forName("com.mysql.jdbc.Driver");
			Class.forName("com.ingres.jdbc.IngresDriver");
			Class.forName("org.postgresql.Driver");
			
			isPostgresBuild = Boolean.parseBoolean(System.getProperty ("coldb.postgres.build","false"));
			isCloudBuild = Boolean.parseBoolean(System.getProperty ("coldb.cloudb.build","true"));
			isOnPremiseBuild = Boolean.parseBoolean(System.getProperty ("coldb.onpremise.build","false"));
			pGPort = Integer.parseInt (System.getProperty ("coldb.postgres.conn.port","5432"));
			// These defaults depend on the build type. Non-Postgres builds keep separate source
			// and destination directories. Postgres builds share one directory, except on-premise
			// builds, which get their own destination directory.
			String defaultSourceFileDir = "/home/sas/mysql/columnarimport/";
			String defaultDestinationFileDir = "/home/sas/ingres/columnarimport/";
			if(isPostgresBuild)
			{
				defaultSourceFileDir = "/home/sas/postgres/columnarimport/";
				defaultDestinationFileDir = defaultSourceFileDir;

				if(isOnPremiseBuild)
				{
					defaultDestinationFileDir = "/home/sas/postgres/onpremiseimport/";
				} 
			}
			sourceFileDir = System.getProperty("source.dir",defaultSourceFileDir);
			destinationFileDir = System.getProperty("destination.dir", defaultDestinationFileDir);
			adminCredential = RowStoreUtil.getAdminUserCredentials();
			gridSystemUserName = RowStoreUtil.getRowStoreSystemUserName();
			gridSystemPassword = RowStoreUtil.getRowStoreSystemPassword();
			// The grid login defaults to the row-store system user and password unless
			// coldb_grid_username or coldb_grid_passwd is set.
			colDBGridUsername = System.getProperty("coldb_grid_username",gridSystemUserName);
			colDBGridPasswd = System.getProperty("coldb_grid_passwd",gridSystemPassword);
			colDBHost = System.getProperty("coldb.ipaddress","127.0.0.1");
			colDBDatabase = System.getProperty("coldb_dbname","reports");
			colDBTestDatabase = System.getProperty("coldb_test_dbname","test");
			colDBRedisHost = System.getProperty("zdb.redis.ipaddress","127.0.0.1");
			colDBOtherGridRedisHost = System.getProperty("zdb.redis.othergrid.ipaddress","");
			colDBRedisDatabaseIndex = Integer.parseInt (System.getProperty ("zdb.redis.database.index","3"));
			generalRedisDatabaseIndex = Integer.parseInt (System.getProperty ("zdb.redis.general.database.index","1"));
			colDBRedisConnectionTimeout = Integer.parseInt (System.getProperty ("zdb.redis.connection.timeout","2000"));
			defaultSyncWorkerThreadCount = Integer.parseInt (System.getProperty ("coldb.default.worker.thread.count","25"));
			defaultMaxSyncWorkerThreadCount = Integer.parseInt (System.getProperty ("coldb.default.max.worker.thread.count","35"));
			defaultClusterConnectionCount = Integer.parseInt (System.getProperty ("coldb.default.cluster.connection.count","10"));

			
			// The on-premise overrides run after the cloud defaults and replace the port default,
			// both directories and the grid login, whose defaults become empty strings. A property
			// that is set explicitly still wins, because getProperty returns it before falling
			// back to the default.
			if(isOnPremiseBuild)
			{
				log("Over riding cloud default properties with on premise");
				pGPort = Integer.parseInt (System.getProperty ("coldb.postgres.conn.port","33366"));
				// onPremiseSvrDir is serverDir followed by a separator, "..", and another
				// separator. With server.dir ".." on a Unix system, serverDir is "../" and this
				// default becomes "..//../ingres/columnarimport/".
				sourceFileDir = System.getProperty("source.dir",onPremiseSvrDir+"ingres"+File.separator+"columnarimport"+File.separator);
				destinationFileDir = System.getProperty("destination.dir", sourceFileDir);
				colDBGridUsername = System.getProperty("coldb_grid_username","");
				colDBGridPasswd = System.getProperty("coldb_grid_passwd","");
			}
			
			log("Loading default system properties");
			// Runs after the credentials above are assigned, and it also reinitialises the sync
			// queue's thread pools.
			loadStaticVariables();
			// Cleared after loading, so dbSync queues and isDefaultSchedulerAllowed can return
			// true by default.
			toBeCleanupSyncQueue = false;
		}
		catch(Exception e)
		{
			log(e);
		}
	}
	/**
	 * Chooses the column-store credentials and engine flags from dbType, which must be assigned
	 * before this call; a null dbType throws NullPointerException. The first branch matches its
	 * two dbType names ignoring case, and every other value, including unknown ones, takes the
	 * second branch.
	 */
	public static void loadColDBServerCred() throws Exception
	{
		log("Loading ColDBServerIpCredentials");
		if(dbType.equalsIgnoreCase("Vectorwise") || dbType.equalsIgnoreCase("Vectorwise_Cache"))
		{
			scriptDir = System.getProperty("script.dir","/home/sas/ingres/");
			if(isOnPremiseBuild)
			{
				gridSystemUserName = colDBGridUsername;
				gridSystemPassword = colDBGridPasswd;
				isOPBatchLoading = Boolean.parseBoolean(System.getProperty("columnardb.op.batch.loading","true"));
				scriptDir = System.getProperty("script.dir",onPremiseSvrDir+"ingres"+File.separator);
			}
			// The user name is gridSystemUserName, but the password is colDBGridPasswd. On cloud
			// builds, the password therefore comes from coldb_grid_passwd or its row-store
			// default.
			colDBServerIpCred = new VWServerIpCred(colDBHost, gridSystemUserName, colDBGridPasswd, colDBDatabase);
			dbConversionNumber = 13;
			isVectorwiseEngine = true;
			// True only for the _Cache variant of this dbType. The plain variant gives false.
			isDataCacheEngine = dbType.equalsIgnoreCase("Vectorwise_Cache");
		}
		else
		{
			if(isOnPremiseBuild)
			{
				gridSystemUserName = colDBGridUsername;
				// The on-premise column credential reuses the admin row-store host, user, password
				// and database, and adds colDBDatabase as the column database.
				colDBServerIpCred = new OnPremiseDBServerIpCred(adminCredential.ipAddr, adminCredential.userName, adminCredential.passWd, adminCredential.dbName, colDBDatabase);
				isOPBatchLoading = Boolean.parseBoolean(System.getProperty("columnardb.op.batch.loading","false"));
			}
			else
			{
				colDBServerIpCred = new  CStoreServerIpCred(colDBHost, gridSystemUserName, colDBGridPasswd, colDBDatabase);
			}
			dbConversionNumber = 4;
			isPostgresEngine = true;
			isDataCacheEngine = dbType.equalsIgnoreCase("CStore_Cache");
			isMLEngine = dbType.equalsIgnoreCase("CStore_ML");
			isGPUEngine = dbType.equalsIgnoreCase("CStore_GPU");
			scriptDir = System.getProperty("script.dir","/home/sas/postgres/");
		}
	}
	/**
	 * Derives serverDir from server.dir (default "..") with a trailing separator, then loads
	 * conf/coldb.properties and the CdcQueries.xml SQL templates from under it. For example,
	 * server.dir "/opt/app" gives the file "/opt/app/conf/coldb.properties". A load failure
	 * propagates to the caller.
	 */
	public static void loadColDBProperties() throws Exception
	{
		serverDir = System.getProperty("server.dir","..")+File.separator;
		onPremiseSvrDir = serverDir + File.separator +".."+File.separator;
		String fileName = serverDir+"conf"+File.separator+"coldb.properties";
		LoadSystemProperty.loadSystemProperties(fileName);
		TemplateAPI.scanAndLoadSQLFiles(new String[]{serverDir+"conf"+File.separator+"ZohoDB"+File.separator+"CdcQueries.xml"});
	}
	
	/**
	 * Re-reads every tunable from system properties and rebuilds the caches, so calling it again
	 * applies changed properties. All steps share one try block. The first failure, such as a
	 * non-numeric value, is logged and skips every later assignment, including the engine
	 * overrides and the queue reinitialisation.
	 */
	public static void loadStaticVariables()
	{
		try
		{
			transTime = Integer.parseInt (System.getProperty ("zdb.transaction.timeout","1800"));
			combineSwitchCount = Integer.parseInt (System.getProperty ("zdb.sync.combine_switch_count","15000"));
			scpTimeout = Integer.parseInt (System.getProperty ("zdb.scp.timeout","30"));
			isJDBC = (System.getProperty ("zdb.columnardb.loadmethod","2").equals("1")) ? true : false;
			syncTimeout = Integer.parseInt (System.getProperty ("zdb.sync.timeout","10"));
			queryTableSyncTimeout = Integer.parseInt (System.getProperty ("zdb.querytable.sync.timeout","120"));
			schBusyWaitTime = Integer.parseInt (System.getProperty ("zdb.scheduler.busy.waittime","5"));
			syncTimeInterval = Integer.parseInt (System.getProperty ("zdb.scheduler.timeinterval","60"));
			isQueryTableMaterializerNeeded = Boolean.parseBoolean (System.getProperty ("querytable.materializer.needed","false"));
			queryTableMaterializerInterval = Integer.parseInt (System.getProperty ("querytable.materializer.timeinterval","10"));
			maxDBToBeMaterialized = Integer.parseInt (System.getProperty ("max.db.to.materialize.in.one.qmrequest","5"));
			safeSpacePercentage = Integer.parseInt (System.getProperty ("safe.space.percentage.to.materialize","25"));
			queryTableMaterializerKillTime = Integer.parseInt (System.getProperty ("querytable.materializer.kill.time","4"));
			isDiskSpaceCheckNeededForMaterializer = Boolean.parseBoolean(System.getProperty("querytable.materializer.disk.space.check","true"));
			autoQTMaterializationDisabledUsers = System.getProperty("auto.querytable.materialization.disabled.users","");
			autoQTMaterializationDisabledDBs = System.getProperty("auto.querytable.materialization.disabled.dbs","");
			defaultSchedulerSyncTimeInterval = Integer.parseInt (System.getProperty ("coldb.default.scheduler.timeinterval","45"));
			defaultSchedulerThreadCount = Integer.parseInt (System.getProperty ("coldb.default.scheduler.thread.count","1"));
			defaultSchedulerQueueSize = Integer.parseInt (System.getProperty ("coldb.default.scheduler.queue.size","5"));
			cleanUpTimeInterval = Integer.parseInt (System.getProperty ("zdb.CDC.cleanup.timeinterval","8"));
			email = System.getProperty("zdb.columnardb.notification.email","notifications@alerts.example");
			isVWForced = (System.getProperty ("zdb.columnardb.forced.flag","0").equals("1")) ? true : false;
			qaAllowUserToMySql = System.getProperty ("zdb.columnardb.qa.tomysql.users","");
			alertQueueSize = Integer.parseInt (System.getProperty ("zdb.sync.alert.queue.size","25"));
			isVWReadOnly = Boolean.parseBoolean (System.getProperty ("coldb.readonly.mode","false"));
			noOfWorkerThread = Integer.parseInt (System.getProperty ("zdb.workerthread.size","5"));
			// These three repeat the static block's reads, so a reload picks up changed values.
			defaultSyncWorkerThreadCount = Integer.parseInt (System.getProperty ("coldb.default.worker.thread.count","25"));
			defaultMaxSyncWorkerThreadCount = Integer.parseInt (System.getProperty ("coldb.default.max.worker.thread.count","35"));
			defaultClusterConnectionCount = Integer.parseInt (System.getProperty ("coldb.default.cluster.connection.count","10"));
			// The queue reference must be set here, because reInitSyncQueueThreadPools at the end
			// of this method is called through it.
			syncQueue = SyncQueue.getQueue();
			SyncMetaDataCreator.constructMap();
			// Replaces the cache with a fresh, empty one of the configured capacity, so a reload
			// drops every stored DDL sync time.
			ddlSyncTimeCache = new LimitedFIFOMap(Integer.parseInt(System.getProperty ("ddl.synctime.cache","100")));
			isWaitAllowedForQueryTableSync=Boolean.parseBoolean(System.getProperty("zdb.columnardb.qtresponse.wait","true"));
			isMaterializationNeeded = Boolean.parseBoolean(System.getProperty("zdb.columnardb.materialization.needed","true"));
			isOptimizedbAllowed = Boolean.parseBoolean(System.getProperty("zdb.columnardb.optimizedb.allowed","true"));
			isOptimizedbAllowedOnDDLSync = Boolean.parseBoolean(System.getProperty("zdb.columnardb.optimizedb.allowed.ddl.sync","true"));
			tableStatsCollectionDisabledUsers = System.getProperty("zdb.columnardb.table.optimizedb.disabled.users","*");
			queryTableStatsCollectionDisabledUsers = System.getProperty("zdb.columnardb.querytable.optimizedb.disabled.users","*");
			optimizedbThresholdFactor = Integer.parseInt(System.getProperty("zdb.columnardb.optimizedb.threshold.factor","10"));
			colDBInsertMode = Integer.parseInt(System.getProperty("zdb.columnardb.insert.mode","0"));
			isStatisticByStatement = Boolean.parseBoolean(System.getProperty("zdb.columnardb.statistics.statement","false"));
			isAutoMaterializationAllowed = Boolean.parseBoolean(System.getProperty("zdb.columnardb.auto.materialize.qt","true"));
			isFirstLevelQTMaterializationAllowed = Boolean.parseBoolean(System.getProperty("zdb.columnardb.materialize.first.level.qt","true"));
			firstLevelQTInvolvedTablesLimit = Integer.parseInt(System.getProperty("zdb.columnardb.materialize.first.level.qt.involved.table.limit","2"));
			autoMaterializationMaxLevel = Integer.parseInt(System.getProperty("zdb.columnardb.auto.materialize.max.level","2"));
			isOrderByClauseQTMaterializationAllowed = Boolean.parseBoolean(System.getProperty("zdb.columnardb.materialize.orderby.clause.qt","false"));
			isLimitClauseQTMaterializationAllowed = Boolean.parseBoolean(System.getProperty("zdb.columnardb.materialize.limit.clause.qt","true"));
			isOrderByClauseRemovalAllowedInView = Boolean.parseBoolean(System.getProperty("zdb.columnardb.qtview.orderby.clause.remove","true"));
			isUnionClauseQTMaterializationAllowed = Boolean.parseBoolean(System.getProperty("zdb.columnardb.materialize.union.clause.qt","true"));
			autoMaterializationUnionQueryKillTime = Integer.parseInt(System.getProperty("zdb.columnardb.materialize.union.qt.kill.time","2"));
			autoMaterializationLevelQueryKillTime = Integer.parseInt(System.getProperty("zdb.columnardb.materialize.first.level.qt.kill.time","2"));
			autoMaterializationLimitQueryKillTime = Integer.parseInt(System.getProperty("zdb.columnardb.materialize.limit.qt.kill.time","2"));
			autoMaterializationOrderByQueryKillTime = Integer.parseInt(System.getProperty("zdb.columnardb.materialize.orderby.qt.kill.time","2"));
			syncMaxRetryCountWhileException = Integer.parseInt(System.getProperty("zdb.columnardb.sync.max.retry.count","1"));
			isSyncRetryNeeded = Boolean.parseBoolean(System.getProperty("zdb.columnardb.sync.retry.needed","true"));
			isRelatedTablesSyncNeeded = Boolean.parseBoolean(System.getProperty("zdb.columnardb.sync.related.tables.needed","true"));
			relatedTablesWithQueryTableSyncMode = Integer.parseInt(System.getProperty("zdb.columnardb.sync.related.tables.querytable.mode","0"));
			relatedTablesSyncQueueSize = Integer.parseInt(System.getProperty("zdb.columnardb.sync.related.tables.queue.size","30"));
			isRelatedTablesSyncRunInSameThread = Boolean.parseBoolean(System.getProperty("zdb.columnardb.related.tables.sync.samethread","true"));
			// Fixed to false here. resetStaticVariablesForCStore sets it from
			// zdb.cstore.backtick.remove when isPostgresEngine is true, and the same holds for
			// useScriptsForCStoreSync and isTruncateAdd below.
			isBackTickRemoveAllowedForCStore = false;
			noOfRelatedTablesSyncThreads = Integer.parseInt(System.getProperty("zdb.columnardb.related.tables.sync.workerthreads","2"));
			isRelatedSyncPostponeAllowed = Boolean.parseBoolean(System.getProperty("zdb.columnardb.related.tables.sync.postpone","false"));
			isDelayedDataQueryCheckNeeded = Boolean.parseBoolean(System.getProperty("zdb.columnardb.delayed.query.exist.check","false"));
			isQueryTableWithForeignWrapper = Boolean.parseBoolean(System.getProperty("zdb.cstore.query.table.foreign","false"));
			queryConversionKillTimeInSec = Integer.parseInt(System.getProperty("zdb.query.conversion.kill.time","60"));
			extraVarcharSizeEnabledUsers = System.getProperty("coldb.extra.varchar.needed","");
			extraVarcharSize = Integer.parseInt(System.getProperty("coldb.extra.varchar.size","10"));
			useScriptsForCStoreSync = false;
			isNewSyncMode = Boolean.parseBoolean(System.getProperty("zdb.sync.optimized.mode","false"));
			isNewQueryTableMode = Boolean.parseBoolean(System.getProperty("zdb.query.table.new.mode", "true"));
			// A new empty map on every call, so earlier entries are dropped on reload.
			materializedViewInfoMap = new HashMap<>();
			newSyncModeEnabledUsers = System.getProperty("zdb.sync.optimized.mode.users","*");
			isInsertIntoSelectModeForVW = Boolean.parseBoolean(System.getProperty("zdb.query.insert.into.select","false"));
			deleteInsertRowsBeforeCombineEnabledUsers = System.getProperty("coldb.delete.insert.rows.combine","");
			isQTVWCombineWithinInterval = Boolean.parseBoolean(System.getProperty("coldb.qt.combine.interval","false"));
			isTruncateAdd = false;
			isQTSyncOptimizedMode = Boolean.parseBoolean(System.getProperty("zdb.qt.optimized.mode", "true"));
			newExistSyncModelType = Integer.parseInt(System.getProperty("coldb.exist.sync.new.type","1"));
			schedulerMaxQueueCountForRO = Integer.parseInt(System.getProperty("coldb.ro.scheduler.queue.count","6"));
			canUseRedisMeta = Boolean.parseBoolean (System.getProperty("coldb.canuse.redis.metadata","false")); 
			isSchedulerAllowed = Boolean.parseBoolean (System.getProperty("scheduler.needed","true")); 
			isDefaultSchedulerAllowed = Boolean.parseBoolean (System.getProperty("default.sync.scheduler.needed","true")); 
			encryptionAtRestEnabled = Boolean.parseBoolean (System.getProperty("coldb.tables.encryption.enable","false")); 
			isDevBuildWithoutScp = Boolean.parseBoolean(System.getProperty("coldb.dev.build.sync.without.scp", "false"));
			isOldDataDisabledForDatasheetView = Boolean.parseBoolean(System.getProperty("olddata.datasheetview.disable", "true"));
			datasheetViewOldDataEnabledUsers = System.getProperty("olddata.datasheetview.enable.users", "");
			isSyncWithoutFlagEnabled = Boolean.parseBoolean(System.getProperty("coldb.sync.without.flag.enable", "false"));
			isIndexAllowedOnCdcTable = Boolean.parseBoolean(System.getProperty("coldb.create.index.on.cdc.table", "false"));
			isAppServerCacheEnabledForQuery = Boolean.parseBoolean(System.getProperty("coldb.use.app.cache.for.query", "true"));
			isAppServerCacheEnabledForUserCredentials = Boolean.parseBoolean(System.getProperty("coldb.use.app.cache.for.usercredentials", "true"));
			useTablenamesInFileFetch = Boolean.parseBoolean(System.getProperty("coldb.use.tablenames.in.file", "true"));
			dcCreateThreadCountByDBType = System.getProperty("coldb.dc.create.scheduler.thread.count","1,3,2");
			dcDeleteThreadCount = Integer.parseInt(System.getProperty("coldb.dc.delete.scheduler.thread.count","10"));
			dcCreationRestartTime = Integer.parseInt(System.getProperty("coldb.dc.creation.restart.time","15"));
			
			
			//Loading Delayed/Old data checking configurations
			SyncDelayChecker.loadDelayedDataUserConfigMap();
			OldDataChecker.loadOldDataConfiguredDetails();
			
			// The engine-specific overrides come after the generic reads, so they replace those
			// values. They only take effect when isPostgresEngine is already true, which in this
			// class happens in loadColDBServerCred.
			resetStaticVariablesForCStore();
			syncQueue.reInitSyncQueueThreadPools();
			SyncUtil.loadFailedMaterializedViewDetails();
		}
		catch(Exception e)
		{
			log(e);
		}
	}
	
	/**
	 * Applies column-store engine defaults over the values from loadStaticVariables by reading
	 * several keys again with a different default. For example, zdb.cstore.query.table.foreign
	 * defaults to true here but false in loadStaticVariables, and
	 * zdb.columnardb.qtview.orderby.clause.remove defaults to false here instead of true. It does
	 * nothing unless isPostgresEngine is true.
	 */
	public static void resetStaticVariablesForCStore()
	{
		if(isPostgresEngine)
		{
			// These two are forced for this engine, whatever the properties say.
			isNewQueryTableMode = true;
			isInsertIntoSelectModeForVW = false;
			isOrderByClauseRemovalAllowedInView = Boolean.parseBoolean(System.getProperty("zdb.columnardb.qtview.orderby.clause.remove","false"));
			isBackTickRemoveAllowedForCStore =  Boolean.parseBoolean(System.getProperty("zdb.cstore.backtick.remove","false"));
			isMaterializationNeeded = Boolean.parseBoolean(System.getProperty("zdb.columnardb.materialization.needed","true"));
			isAutoMaterializationAllowed = Boolean.parseBoolean(System.getProperty("zdb.columnardb.auto.materialize.qt","true"));
			isQueryTableWithForeignWrapper = Boolean.parseBoolean(System.getProperty("zdb.cstore.query.table.foreign","true"));
			useScriptsForCStoreSync = Boolean.parseBoolean(System.getProperty("zdb.cstore.scripts.allowed","false"));
			isTruncateAdd = Boolean.parseBoolean(System.getProperty("zdb.cstore.staging.truncate.add", "true"));
			isCstoreTableCompressionNeeded = Boolean.parseBoolean(System.getProperty("zdb.cstore.compression.enabled","false"));
			
			// The stats settings are pushed only for this engine, and initializeCStoreStatsProps
			// also skips builds that are not cloud builds.
			initializeCStoreStatsProps();
		}
	}

	public static void initializeCStoreStatsProps()
	{
		if(isCloudBuild)
		{
			String connectionURL = "jdbc:postgresql://"+colDBHost+":"+pGPort+"/"+colDBDatabase+"?keepalive=true";
			String directory = System.getProperty("cstore.stats.collector.directory","/home/sas/dad/Zoho/ColDB/stats_collector");
			String productName = "reports";
			String dcType = System.getProperty("cstore.stats.collector.dc.type","us4");
			// The client id, secret and refresh token default to empty strings when they are not
			// set.
			String clientID = System.getProperty("cstore.stats.collector.client.id", "");
			String clientSecretKey = System.getProperty("cstore.stats.collector.client.secret.key", "");
			String clientRefreshTokenKey = System.getProperty("cstore.stats.collector.client.refresh.token", "");

			StatsProperties.INSTANCE.setCStoreStatsDirectory(directory);
			StatsProperties.INSTANCE.setProductName(productName);
			StatsProperties.INSTANCE.setDCSpecificProperties(dcType);
			StatsProperties.INSTANCE.setDBProperties(connectionURL, gridSystemUserName, colDBGridPasswd);
			StatsProperties.INSTANCE.setAuthenticationProperties(clientID, clientSecretKey, clientRefreshTokenKey);
			LOGGER.log(Level.INFO, "CStore Stats Push Agent Props loaded successfully");
		}
	}
	
	/**
	 * Synchronized on the class, so puts made through this method never interleave. Only calls to
	 * this method take this lock.
	 */
	public static synchronized void putintoFIFOMap(Long id,Long value)
	{
		ddlSyncTimeCache.put(id,value);
	}
	/**
	 * Public overload for exceptions. Calling log with a String resolves to the private
	 * log(Object) below instead, which logs at INFO.
	 */
	public static void log(Exception e)
	{
		LOGGER.log(Level.SEVERE,"Exception Caught on SyncScheduler",e);
	}
	
	/**
	 * Flag-based sync is used only on a read-write data grid, and only while
	 * coldb.sync.without.flag.enable is false. startDBSync and startTableSync both pass this to
	 * SyncFlagType.
	 */
	public static boolean isSyncWithFlagEnabled() {
		return DataGridInstanceFetchUtil.isReadWriteDataGrid() && !isSyncWithoutFlagEnabled;
	}
	
	
	/**
	 * Runs a full DB sync. It opens column-store and admin adapters on the object and collects the
	 * depending tables: index 0 comes from getDependingTablesList(false) and index 1 from
	 * getDependingTablesList(true). It takes the sync lock when needed and hands everything to
	 * ChangeDataApplier.syncDB. Exceptions from the sync propagate, but the finally block always
	 * tries to release the lock and close the object's adapters.
	 */
	public static void startDBSync(SyncDBObject syncDBObject) throws Exception
	{
		boolean isSyncLock = false;
		boolean isSyncLockRemoved = false;
		boolean isSchedulerSync = false;
		// Stays null if anything before its construction throws. The finally block uses that to
		// skip asking it whether the lock was already removed.
		ChangeDataApplier cda = null;
		SyncFlagType syncFlagType = SyncFlagType.getSyncFlagType(syncDBObject.zuId, syncDBObject.dbId, isSyncWithFlagEnabled());
		List[] dependingTablesList = new List[2];
		try
		{
			long syncStartTime = System.currentTimeMillis();
			syncDBObject.colStoreAdapter = new ReUseRowStoreAdapter(colDBServerIpCred);
			syncDBObject.adminAdapter = new ReUseRowStoreAdapter(adminCredential);
			dependingTablesList[0] = syncDBObject.getDependingTablesList(false);
			dependingTablesList[1] = syncDBObject.getDependingTablesList(true);	
			// The lock is taken for requests that need a lock and for default-customer scheduler
			// syncs. The results isSyncLock and isSyncLockRemoved are both handed to
			// removeFromSyncLockTable in the finally block.
			if(syncDBObject.isSyncLockNeeded || syncDBObject.isDefaultCustomerSchedulerSync)
			{
				isSyncLock = SyncLockTable.insertIntoSyncLockTable(syncDBObject, syncFlagType.isSyncWithFlag());
			}
			cda = new ChangeDataApplier(syncFlagType, syncDBObject.userRowStoreAdapter,syncDBObject.userRowStoreAdapterOtherGrid, syncDBObject.colStoreAdapter, syncDBObject.zuId, syncDBObject.dbId, SyncFlagBitPositionConfig.getBitPosition(syncDBObject.zuId, syncDBObject.dbId, (syncFlagType instanceof SyncWithFlag)));
			cda.setPregenSyncReq(syncDBObject.getPregenSyncClusterID());
			cda.setContinueWhileException(syncDBObject.continueWhileException);
			cda.setAdditionalInfo(syncDBObject.clusterIp, syncDBObject.requestTime, syncDBObject.isMaterialize, syncDBObject.isSyncLockNeeded);
			cda.syncDB(syncDBObject.allowToUpdateThreadCount,syncDBObject.isSchedulerSync,dependingTablesList,syncDBObject.isDefaultCustomerSchedulerSync);
			long syncEndTime = System.currentTimeMillis();
			long syncTime = (syncEndTime - syncStartTime);
			// Milliseconds become whole seconds by integer division, so 2500 ms logs as 2 and
			// anything under 1000 ms logs as 0.
			syncTime = syncTime==0?0:syncTime/1000;
			LOGGER.log(Level.INFO,"Total time taken to sync DBID = {0}  is {1} Seconds", new Object[]{syncDBObject.dbId,syncTime});
		}
		finally
		{
			try {
				// Asks the applier whether it already released the lock during the sync. If the
				// applier was never built, the flag stays false.
				isSyncLockRemoved = (cda == null) ? isSyncLockRemoved : cda.isSyncLockRemoved();
				SyncLockTable.removeFromSyncLockTable(isSyncLock, isSyncLockRemoved, syncDBObject, syncFlagType.isSyncWithFlag());
				syncDBObject.closeAll();
			} catch (Exception e) {
				// A failure while releasing the lock is logged, not rethrown, and the inner
				// finally still closes the adapters.
				log("Exception in startDbSync finally block..");
				log(e);
			} finally{
				syncDBObject.closeAll();
			}
		}
	}
	/**
	 * Entry point for a table-level request. It builds the admin, user row-store and column-store
	 * adapters on syncDBObject, decides whether only the status should be reported, and dispatches
	 * by tableType to a process method that either sets a response or queues the object. It never
	 * throws: exceptions become a response, a failure reason and SQL details on the object.
	 */
	public static void tableSync(SyncDBObject syncDBObject, List<Long> tableIdList, boolean isStatusAlone)
	{
		boolean syncDone = isStatusAlone;
		try
		{
			DBServerIpCred userRowStoreCred = RowStoreUtil.getUserCredentials(syncDBObject.zsoId);
			syncDBObject.adminAdapter = new ReUseRowStoreAdapter(adminCredential);
			syncDBObject.userRowStoreAdapter = new ReUseRowStoreAdapter(userRowStoreCred);
			syncDBObject.colStoreAdapter = new ReUseRowStoreAdapter(colDBServerIpCred);
			// clusterIp is taken from the user adapter's connection credentials.
			syncDBObject.clusterIp = syncDBObject.userRowStoreAdapter.credForGetConn.ipAddr;
			DBServerIpCred userRowStoreCredOtherGrid = null;
			// On a read-only data grid, the other grid's user credentials are opened too. The
			// table is synced only when both grids report this DB as synced; otherwise the request
			// is downgraded to status-only.
			if(DataGridInstanceFetchUtil.isReadOnlyDataGrid()) { 
				userRowStoreCredOtherGrid = RowStoreUtil.getOtherGridUserCredentials(syncDBObject.zsoId);
				syncDBObject.userRowStoreAdapterOtherGrid = new ReUseRowStoreAdapter(userRowStoreCredOtherGrid);
				if (SyncUtil.isAllDataGridsSynced(syncDBObject.dbId, userRowStoreCred,userRowStoreCredOtherGrid))
				{
					LOGGER.log(Level.INFO, "Both Data Grids are in SYNC so starting TABLESYNC for dbId {0} ", new Object[]{syncDBObject.dbId});
					// The database's current time, read through the admin adapter, is stored as
					// drSyncInitiatedTime. startTableSync sets it again from the same query before
					// syncing.
					long syncInitiateTime = (Long)SQLQueryAPI.getFirstValue(QueryUtil.getSQLString("GetCurrentTime", true), syncDBObject.adminAdapter);
					syncDBObject.drSyncInitiatedTime = syncInitiateTime;
				}
				else
				{
					LOGGER.log(Level.INFO, "Both Data GRIDS are not in SYNC so checking the SYNC Status Alone");
					// Only the parameter changes here. syncDone was already initialised from the
					// original value, and the dispatch below reassigns it.
					isStatusAlone = true;
				}
			}
			// The first id is the root table. An empty list throws IndexOutOfBoundsException,
			// which the catch below turns into a failure response.
			long tableId = tableIdList.get(0);
			syncDBObject.rootTableId = tableId;
			// Type 7 is relabelled as type 1 when the relational table counts as flat at the DB's
			// current DDL modification time, so it is then synced as a flat table.
			if(syncDBObject.tableType == 7){
				long dbDDLModTime = RelationalUtil.getDBModTime(syncDBObject.dbId, syncDBObject.userRowStoreAdapter,false)[0];
				if(RelationalUtil.isRelationalFlatTable(tableId, syncDBObject.dbId, dbDDLModTime, syncDBObject.userRowStoreAdapter))
				{
					syncDBObject.tableType = 1;
				}
			}
		
			// Types 2 and 7 share the relational path, and 4, 5, 6 and 8 share the involved-table
			// path. Any other type runs no process method, and syncDone keeps its initial value.
			switch (syncDBObject.tableType)
			{
	        	case 1:
	        		syncDone = processFlatTableSync(syncDBObject, tableIdList, tableId, isStatusAlone);
	        		break;
	        	case 2:
	        	case 7:
	        		syncDone = processRelationTableSync(syncDBObject, tableIdList, tableId, isStatusAlone);
	        		break;
	        	case 3:
	        		syncDone = processQueryTableSync(syncDBObject, tableIdList, tableId, isStatusAlone);
	        		break;
	        	case 4 :
	        	case 5 :
	        	case 6 :
	        	case 8 :
	        		syncDone = processInvolvedTableSync(syncDBObject, tableIdList, tableId, isStatusAlone);
	        			break;
			}
		}
		catch (Exception ex) 
		{
			// For a RejectedExecutionException, the existing response is kept when it is already
			// 17 or 18 and coldb.rejected.task.old.data.return is true, which is its default.
			// Every other case overwrites the response through setSyncResponseWhileException.
			if((ex instanceof RejectedExecutionException) && (syncDBObject.getResponse()==17 || syncDBObject.getResponse()==18) && Boolean.parseBoolean(System.getProperty("coldb.rejected.task.old.data.return","true")))
			{
			}
			else
			{
				ChangeDataController.setSyncResponseWhileException(ex.getMessage(), syncDBObject);
			}
            ChangeDataController.log(ex);
            ex.printStackTrace();
            // getSyncFailureDetails returns {errorType, errorCode, sqlState}, and the range 1 to 3
            // copies the last two. An exception of an unmatched kind therefore gives
            // sqlExceptionInfo {-1, ""}.
            Object[] errorInfo = ChangeDataController.getSyncFailureDetails(ex);
			syncDBObject.syncFailureReason = (String) errorInfo[0];
            syncDBObject.sqlExceptionInfo = Arrays.copyOfRange(errorInfo, 1, 3);
            syncDBObject.closeAll();
            return;
        }
        finally 
		{
			// Adapters are closed here only when the request finished in this call. When syncDone
			// is false, the object has been added to a queue and its adapters are not closed here.
			if(syncDone){
				syncDBObject.closeAll();
			}
		}
	}
	
	

	
	/**
	 * Reads the flat table's modification details and builds syncTableObject from them.
	 * checkSyncStatusAndAddToQueue then chooses between a status reply, an immediate reply or
	 * queuing. Returns true when the request finished without queuing.
	 */
	public static boolean processFlatTableSync(SyncDBObject syncDBObject, List<Long> tableIdList, long tableId, boolean isStatusAlone) throws Exception{
		long startTime = System.currentTimeMillis();
		boolean syncDone = isStatusAlone;
		TableModDetails tableModDetails = RelationalUtil.getTableModDetails(tableId, syncDBObject.userRowStoreAdapter);

		syncDBObject.syncTableObject = new SyncTableObject(tableId, tableModDetails);
		int subSyncType = syncDBObject.syncTableObject.getSyncSubType();	
		
		//Delayed Data Checking, marking the sync as DML when it needs refresh
		LOGGER.log(Level.INFO, "Flat Table - sub sync type before delay data checking is {0}",subSyncType);
		// Sub type 3 marks the sync as DML and runs the delayed/old-data check. The check's return
		// value is replaced by the result below, so only what it records on syncDBObject carries
		// forward; checkSyncStatusAndAddToQueue reads the object's response.
		if(subSyncType == 3)
		{
			syncDBObject.isDML = true;
			syncDone = syncDBObject.isSyncDelayedDataOrOldData(tableId,tableModDetails.getLastSyncTimeIfOld());
		}
		
		// The thread-local sync log object is present only for some requests, and the sub type is
		// recorded only when it is.
		if (LogColDBSyncThreadLocal.getColDBSyncLogObj() != null) 
		{
			LogColDBSyncThreadLocal.getColDBSyncLogObj().setSync_sub_type(subSyncType);
		}
		
		// Passing false sends a flat table straight to syncQueue.addTable when it needs a sync.
		syncDone = checkSyncStatusAndAddToQueue(syncDBObject,tableId,subSyncType,new String[]{"flat table",String.valueOf(tableId)},false, isStatusAlone);
      
        LOGGER.log(Level.INFO, "Time taken in processFlatTableSync is {0}", System.currentTimeMillis()-startTime);
        
        return syncDone;
	}

	/**
	 * Follows the same flow as processFlatTableSync for relational tables. The DB-level
	 * modification details supply the sub type, constructSyncRelationalObject builds
	 * syncRelObject, and sub type 3 triggers DML marking and the delay check.
	 */
	public static boolean processRelationTableSync(SyncDBObject syncDBObject, List<Long> tableIdList, long tableId, boolean isStatusAlone) throws Exception{
		long startTime = System.currentTimeMillis();
		boolean syncDone = isStatusAlone;
		TableModDetails dbTableModDetails = RelationalUtil.getTableDBModObject(tableId,syncDBObject.dbId, syncDBObject.userRowStoreAdapter);
		LOGGER.log(Level.INFO, "after table db creation : {0}",dbTableModDetails.getSyncSubType());
		// For type 7, this also rewrites tableType to 2, so later code such as getSyncTableSet and
		// startTableSync treats the object as relational.
		constructSyncRelationalObject(tableId, syncDBObject, dbTableModDetails);
		int subSyncType = syncDBObject.syncRelObject.getSyncSubType();
		
		//Delayed Data Checking, marking the sync as DML when it needs refresh
		LOGGER.log(Level.INFO, "Relational Tables - sub sync type before delay data checking is {0}",subSyncType);
		if(subSyncType == 3)
		{
			syncDBObject.isDML = true;
			syncDone = syncDBObject.isSyncDelayedDataOrOldData(tableId,dbTableModDetails.getLastSyncTimeIfOld());
		}
		
		if (LogColDBSyncThreadLocal.getColDBSyncLogObj() != null) 
		{
			LogColDBSyncThreadLocal.getColDBSyncLogObj().setSync_sub_type(subSyncType);
		}
		
		syncDone = checkSyncStatusAndAddToQueue(syncDBObject, tableId, subSyncType,new String[]{"relation table",String.valueOf(tableId)},false, isStatusAlone);

		LOGGER.log(Level.INFO, "Time taken in processRelationTableSync is {0}", System.currentTimeMillis()-startTime);
        return syncDone;
	}	

	/**
	 * Builds syncRelObject from the table's last DDL modification time, passing sub type 1 on as a
	 * new sync. Type 7 uses the partial builder and is then relabelled 2, while every other type
	 * uses the full builder.
	 */
	public static void constructSyncRelationalObject(long tableId, SyncDBObject syncDBObject, TableModDetails dbTableModDetails) throws Exception{
		boolean isNewSync = (dbTableModDetails.getSyncSubType() == 1);
		if(syncDBObject.tableType==7)
		{
			syncDBObject.syncRelObject = RelationalUtil.getPartialSyncRelObject(tableId, syncDBObject.dbId,dbTableModDetails.getLastDDLModTime(),isNewSync, syncDBObject.userRowStoreAdapter);
			syncDBObject.tableType = 2;
		}
		else
		{
			syncDBObject.syncRelObject = RelationalUtil.getSyncRelObject(tableId,syncDBObject.dbId,dbTableModDetails.getLastDDLModTime(),isNewSync, syncDBObject.userRowStoreAdapter);
		}
	}
	
	
	/**
	 * Builds syncQueryTableObject from the cached DBObject's relational query object for this
	 * table and decides materialization and fallback. It then sets the sub types of the dependent
	 * tables from the query table's last sync time before checking for delayed data.
	 */
	public static boolean processQueryTableSync(SyncDBObject syncDBObject, List<Long> tableIdList, long tableId, boolean isStatusAlone) throws Exception{
		long startTime = System.currentTimeMillis();
		boolean syncDone = isStatusAlone;
		TableModDetails tdm = RelationalUtil.getQueryTableDBModObject(tableId,syncDBObject.dbId, syncDBObject.userRowStoreAdapter);
		int syncSubType = tdm.getSyncSubType();
		if (LogColDBSyncThreadLocal.getColDBSyncLogObj() != null) 
		{
			LogColDBSyncThreadLocal.getColDBSyncLogObj().setSync_sub_type(syncSubType);
		}
		DBObject dbObject = DBObjectCache.getDBObject(syncDBObject.dbId, syncDBObject.userRowStoreAdapter);
		syncDBObject.syncQueryTableObject = RelationalUtil.getSyncQueryTableObject(dbObject.getRelQueryObject(tableId,syncDBObject.userRowStoreAdapter), tableId, syncDBObject.userRowStoreAdapter,syncDBObject.dbId);
		// Element 0 says whether to materialize and element 1 whether fallback is allowed. An
		// email scheduler request, detected by a non-null response timeout, never gets fallback.
		boolean[] materializeAllowArr = SyncUtil.isMaterializedQueryTable(dbObject, syncDBObject.syncQueryTableObject.getQueryTableList(), syncDBObject.dbId, syncDBObject.zuId);
		syncDBObject.isMaterialize = materializeAllowArr[0];
		syncDBObject.isFallbackAllow = syncDBObject.emailSchedulerResponseTimeOut != null ? false : materializeAllowArr[1]; // No Fallback for email scheduler requests
		syncDBObject.syncQueryTableObject.setDependentTablesSubSyncType(tdm.getLastSyncTime(),syncDBObject.isMaterialize);
		RelationalQueryObject rqo = syncDBObject.syncQueryTableObject.getRelQueryObject();
		
		//Delayed Data Checking, marking the sync as DML when it needs refresh
		LOGGER.log(Level.INFO, "Query Table - sub sync type before delay data checking is  {0}",syncDBObject.syncQueryTableObject.getSubSyncType());
		// Sub type 3 stays in DML mode when the data is delayed or old, or when the relational
		// query object or its cyclic list is null or empty. Only a query table with a non-empty
		// cyclic list and fresh data is switched to 2.
		if(syncDBObject.syncQueryTableObject.getSubSyncType() == 3)
		{
			boolean isSyncDelayedOrOldData = syncDBObject.isSyncDelayedDataOrOldData(tableId,tdm.getLastSyncTimeIfOld());
			if(isSyncDelayedOrOldData || rqo == null || rqo.getCyclicList() == null || rqo.getCyclicList().isEmpty()) 
			{ // Sync in DML Mode
				syncDBObject.isDML = true;
			}
			else
			{ // Change subsyncType from Needs Refresh to DDL Mode
				syncDBObject.syncQueryTableObject.syncSubType = 2;
			}
		}
		// Re-read from the object, because the block above may have changed it from 3 to 2.
		syncSubType = syncDBObject.syncQueryTableObject.syncSubType;
		
		// Passing true routes the table through QueryTableIssueChecker.addTableToQueueOrThrowError
		// instead of syncQueue.addTable.
		syncDone = checkSyncStatusAndAddToQueue(syncDBObject,tableId,syncSubType,new String[]{"query table",String.valueOf(tableId)},true, isStatusAlone);
        LOGGER.log(Level.INFO, "Time taken in processQueryTableSync is {0}", System.currentTimeMillis()-startTime);
        return syncDone;
	}
	
	/**
	 * tableSync sends types 4, 5, 6 and 8 here. It builds one query-table sync object over the
	 * given tables and their dependents, and for type 6 it first widens the id list to every table
	 * in the relation.
	 */
	public static boolean processInvolvedTableSync(SyncDBObject syncDBObject, List<Long> tableIdList, long tableId, boolean isStatusAlone) throws Exception{
		long startTime = System.currentTimeMillis();
		boolean syncDone = isStatusAlone;
		List<Long> tableIdsList = tableIdList;
		DBObject dbObject = DBObjectCache.getDBObject(syncDBObject.dbId, syncDBObject.userRowStoreAdapter);
		if(syncDBObject.tableType == 6)
		{
			tableIdsList = RelationalUtil.getAllTablesInvolvedInRelation(tableIdList, syncDBObject.userRowStoreAdapter);
		}
		
		//get querytable ids and cdc tables dependant on querytables
		RelationalQueryObject rqo = getRelatedTablesForRelatedTableSync(tableIdsList, syncDBObject, dbObject);
		
		int tableType = syncDBObject.tableType; // Original table type, as the object's table type is overwritten by 3 for queryTable
		// Type 8 keeps its value, while 4, 5 and 6 become 3. startTableSync, getSyncTableSet and
		// setSyncResponseWhileException then treat these objects as query-table syncs.
		syncDBObject.tableType = (tableType == 8) ? tableType : 3;
		syncDBObject.syncQueryTableObject = RelationalUtil.getSyncQueryTableObject(rqo, tableId, syncDBObject.userRowStoreAdapter,syncDBObject.dbId);
		boolean[] materializeAllowArr = SyncUtil.isMaterializedQueryTable(dbObject, syncDBObject.syncQueryTableObject.getQueryTableList(), syncDBObject.dbId, syncDBObject.zuId);
		syncDBObject.isMaterialize = materializeAllowArr[0];
		syncDBObject.isFallbackAllow = syncDBObject.emailSchedulerResponseTimeOut != null ? false : materializeAllowArr[1]; // No Fallback for email scheduler requests
		// Unlike processQueryTableSync, the sub type here is set only from the materialize
		// decision.
		syncDBObject.syncQueryTableObject.setSubSyncType(syncDBObject.isMaterialize);
		LOGGER.log(Level.INFO, "Involved Tables - sub sync type before delay data checking is {0}",syncDBObject.syncQueryTableObject.getSubSyncType());

		//Delayed Data Checking, marking the sync as DML when it needs refresh
		if(tableType != 5 && syncDBObject.syncQueryTableObject.getSubSyncType() == 3)
		{
			// Type 5 skips this block. The delay check uses the oldest last-sync time among the
			// depending tables, and its result is ignored, because every sync entering here is
			// marked DML.
			syncDBObject.isSyncDelayedDataOrOldData(tableId,getLastSyncTimeForTableList(syncDBObject));
			syncDBObject.isDML = true;	
		}
		
		syncDone = checkSyncStatusAndAddToQueue(syncDBObject,tableId,syncDBObject.syncQueryTableObject.getSubSyncType(),new String[]{"initial query tables",tableIdList.toString()},true, isStatusAlone);

        LOGGER.log(Level.INFO, "Time taken in processInvolvedTableSync is {0}", System.currentTimeMillis()-startTime);
        return syncDone;
	}
	
	/**
	 * Builds the relational query object for the given tables. Only for type 5 with a non-zero
	 * relatedTablesWithQueryTableSyncMode does it also look up the query tables depending on the
	 * full dependency list, and it may switch to an object built from those. For example, mode 2
	 * with materialized tables during the user's active hours keeps the original object, while
	 * mode 1 always switches when such tables exist.
	 */
	public static RelationalQueryObject getRelatedTablesForRelatedTableSync(List<Long> tableIdsList, SyncDBObject syncDBObject, DBObject dbObject) throws Exception {
		RelationalQueryObject rqo = dbObject.getRelQueryObjectforInitial(tableIdsList, syncDBObject.userRowStoreAdapter);
		if(relatedTablesWithQueryTableSyncMode != 0 && syncDBObject.tableType == 5)
		{	
			//Fetch dependent querytable list from completed depending CDC tables list (Involved + dependent Cdc tables)
			List<Long> dependentQueryTablesList = RelationalUtil.getDependentQueryTablesListForRelatedTablesSync(rqo.getCompleteDepList(),syncDBObject.userRowStoreAdapter);
			if(dependentQueryTablesList != null && !dependentQueryTablesList.isEmpty())
			{
				RelationalQueryObject rqoNew = dbObject.getRelQueryObjectforInitial(dependentQueryTablesList, syncDBObject.userRowStoreAdapter);
				
				boolean isMaterialize = SyncUtil.isMaterializedQueryTable(dbObject, rqoNew.getQueryTableListAsListObj(), syncDBObject.dbId, syncDBObject.zuId)[0];
				// sync the dependent querytables in mode 1, when not materialized or outside the user's active hours
				if(relatedTablesWithQueryTableSyncMode == 1 || !isMaterialize || !UserActiveHoursInfoUtil.isRequestTimeWithinUserActiveHours(syncDBObject.zuId))
				{
					rqo = rqoNew;
				}
				rqoNew = null;
			}

		}
		
		return rqo;
	}

	/**
	 * Returns true when the user is listed in physical.lookup.mig.running.users and one of the
	 * sync's depending tables is under migration. Both properties are matched as "#id#"
	 * substrings, so "#101#205#" matches ids 101 and 205. A table list of exactly "*" matches
	 * every table; otherwise the property list is checked first, then the
	 * PHYSICAL_LOOKUP_LOCK_OBJIDS Redis set.
	 */
	public static boolean checkWhetherAnyMigrationsRunningForTables(SyncDBObject syncDBObject, long tableId) {
		
		Long zuid = syncDBObject.zuId;
		String zuidRunningMig = System.getProperty("physical.lookup.mig.running.users", "");
		if (zuidRunningMig.contains("#" + zuid.toString() + "#")) {
			List<Long> depTableList = syncDBObject.getDependingTablesList(true);
			// With no depending tables, neither the property list nor Redis is consulted, and
			// false is returned.
			if(depTableList!= null && !depTableList.isEmpty()) {
				String disabledTables = System.getProperty("physical.lookup.mig.running.users.tableslist", "");
				if (!disabledTables.isEmpty()) {
					if(disabledTables.equals("*"))
					{
						return true;
					}
					for (Long tableIdLong : depTableList) {
						if (disabledTables.contains("#" + tableIdLong.toString() + "#")) {
							LOGGER.log(Level.INFO,"isStatusAlone flag changed to true due to physical migration for tableId (from prop check)::{0}",tableId);
							return true;
						}
					}
				}
				// The Redis set holds ids as strings, so each one is parsed to Long before the
				// contains check against the Long list. A non-numeric member throws
				// NumberFormatException to the caller.
				Set<String> tableListForPhysicalLookup = RedisQueryAPI.smembers("PHYSICAL_LOOKUP_LOCK_OBJIDS");
				String depList = (depTableList != null) ? depTableList.toString():"is empty";
				String redisList = (tableListForPhysicalLookup != null) ? tableListForPhysicalLookup.toString() : "is empty";
				LOGGER.log(Level.INFO,"The list of tables in physical lookup migration :: from sync - {0} :: from redis - {1}", new Object[]{depList,redisList});
				Iterator it = tableListForPhysicalLookup.iterator();
				while (it.hasNext()) {
					String tabId = (String) it.next();
					LOGGER.log(Level.INFO,"{0} contains check is {1}",new Object[] {tabId, depTableList.contains(Long.parseLong(tabId))});
					
					if (depTableList.contains(Long.parseLong(tabId))) {
						LOGGER.log(Level.INFO,"isStatusAlone flag changed to true due to physical migration for tableId::{0}",tableId);
						return true;
					}
				}
			}
		}
		return false;
	}

	
	/**
	 * Decides the outcome for a prepared sync. A status-only request, or one made status-only by a
	 * running migration, gets a status response and returns true. Otherwise sub type 0 answers 0,
	 * an existing response of 18 returns as done, and anything else is queued and returns false.
	 * The message array supplies the log parameters {0} and {1}.
	 */
	public static boolean checkSyncStatusAndAddToQueue(SyncDBObject syncDBObject, long tableId,int  syncSubType, String[] message, boolean isInvolvedOrQueryTables, boolean isStatusAlone) throws Exception {
		boolean syncDone = isStatusAlone;
		if (!isStatusAlone){
			// The migration check runs only when the caller did not already ask for status alone.
			isStatusAlone = checkWhetherAnyMigrationsRunningForTables(syncDBObject, tableId);
		}
		 if (isStatusAlone)
         {
            processSyncStatusAlone(syncDBObject, syncSubType, message);
            syncDone = true;
         }
         else
         {
        	 if(syncSubType == 0)
        	 {
     			 syncDBObject.setResponse(0); 
     			 syncDone = true;
                 LOGGER.log(Level.FINE, "{0} already synced {1}", message);
        	 }
        	 else if(syncDBObject.getResponse() == 18)
        	 {
        		 // A response of 18 already on the object, which the log below calls an acceptable
        		 // delay, ends the request without queuing and without changing the response.
        		 syncDone = true;
                 LOGGER.log(Level.INFO, "{0} is within an acceptable delay so returning now {1} ", message);
        	 }
        	 else
        	 {
                 LOGGER.log(Level.FINE, "{0} needs refresh so adding into queue for {1} ", message);
                 // Query and involved tables go through QueryTableIssueChecker, while flat and
                 // relational tables go straight to syncQueue.
                 if(isInvolvedOrQueryTables){
                	 QueryTableIssueChecker.addTableToQueueOrThrowError(syncDBObject, tableId);
                 }else{
                	 syncQueue.addTable(syncDBObject); 
                 }
        	 }
         }
		return syncDone;
	}
	
	/**
	 * Maps the sub type to a status response without syncing. 0 answers 0 (already synced); 1, 2
	 * and 4 answer 13 (DDL modified); every other value, including 3, answers 12 (DML modified).
	 * For example, a needs-refresh table with sub type 3 in status-only mode gets 12.
	 */
	public static void processSyncStatusAlone(SyncDBObject syncDBObject, int  syncSubType, String[] message){
		 switch (syncSubType)
		 {
		 	case 0 :
		 	{
		 		syncDBObject.setResponse(0); 
                LOGGER.log(Level.INFO, "{0} already synced {1}", message);
                break;
		 	}
             case 1:
             case 2:
             case 4:
            	 syncDBObject.setResponse(13); 
            	 LOGGER.log(Level.INFO, "{0} ddl modified {1}", message);
            	 break;
             default:
            	 syncDBObject.setResponse(12); 
            	 LOGGER.log(Level.INFO, "{0} dml modified {1}", message);
            	 break;
		 	
		 }
	}
	/**
	 * Inserts the sync lock row when isSyncLockNeeded is set. It retries only when the insert
	 * fails with a message containing "insert into SyncLock values", and only for materializing
	 * requests or ones with waitForSyncLock set. With the default syncTimeout of 10, each wait is
	 * 10000 ms and the budget is 60000 ms, so six waits happen and the next such failure is
	 * rethrown. With no lock needed, it returns false without touching the table.
	 */
	private static boolean isSyncLocksAcquired(SyncDBObject syncDBObject, boolean isSyncWithFlag) throws Exception {
		boolean isSyncLock = false;
        long totalWaitTime = syncTimeout * 6 * 1000; //in millis
        long waitTime = syncTimeout*1000;
        long totalElapsedTime = 0;
        boolean throwException = true;
        // The monitor is local to this call, so nothing can notify it, and every wait lasts the
        // full waitTime.
        Object lockObj = new Object();
        if(syncDBObject.isSyncLockNeeded){
		    do
			{
				try{
					isSyncLock = SyncLockTable.insertIntoSyncLockTable(syncDBObject, isSyncWithFlag);
				}
				catch(Exception e)
				{
					// Reset on each failure, so a later failure that does not match is rethrown
					// even after earlier waits.
					throwException = true;
					if(e.getMessage() != null && e.getMessage().contains("insert into SyncLock values") && (syncDBObject.isMaterialize || syncDBObject.waitForSyncLock)){
						LOGGER.log(Level.INFO, "Exception caught while inserting into SyncLock Table for dbId = {0} ",syncDBObject.dbId);
						if(totalElapsedTime < totalWaitTime ){
							synchronized (lockObj) {
								LOGGER.log(Level.INFO, "put into wait state as SyncLock exception caught and flag set to true for dbId = {0}",syncDBObject.dbId);
								lockObj.wait(waitTime);
								LOGGER.log(Level.INFO, "resuming from wait state off SyncLock wait and repeat SyncLock table insert again for dbId = {0}",syncDBObject.dbId);
								totalElapsedTime = totalElapsedTime + waitTime;
								throwException = false;
							}
						}
					}
					if(throwException){
						throw e;
					}
				}
			}while(!isSyncLock);
        }
		return isSyncLock;
	}
	
	/**
	 * Cyclic relations are synced from their set of table ids, and the others from the full
	 * relational object. Both calls pass drSyncInitiatedTime.
	 */
	private static void startRelationalTableSync(SyncDBObject syncDBObject, ChangeDataApplier cda) throws Exception {
		if(syncDBObject.syncRelObject.isCyclic)
		{
			LOGGER.log(Level.INFO, "cyclic sync start");
			cda.syncCyclicTable(syncDBObject.syncRelObject.tableIds,syncDBObject.drSyncInitiatedTime);
			LOGGER.log(Level.INFO, "cyclic sync end");
		}
		else
		{
			LOGGER.log(Level.INFO, "relational sync start");
			cda.syncRelationalTable(syncDBObject.syncRelObject, false,syncDBObject.drSyncInitiatedTime);
			LOGGER.log(Level.INFO, "relational sync end");
		}
	}

	/**
	 * Collects the ids whose modification times are compared during regeneration. Type 1 gives its
	 * flat table, type 2 gives the relation's tables plus its flat tables, and every other type
	 * gives the query table object's depending set. Null lists on a relational object are skipped.
	 */
	private static Set<Long> getSyncTableSet(SyncDBObject syncDBObject) throws Exception{
		Set<Long> tableSet = new HashSet<Long>();
		switch(syncDBObject.tableType){
		case 1:
			tableSet.add(syncDBObject.syncTableObject.tableId);
			break;
		case 2:
			if(syncDBObject.syncRelObject.tableIds!=null) 
			{
				tableSet.addAll(syncDBObject.syncRelObject.tableIds);
			}
			if(syncDBObject.syncRelObject.syncFlatList!=null) 
			{
				for(SyncTableObject so : syncDBObject.syncRelObject.syncFlatList)
				{
					tableSet.add(so.tableId);
				}
			}
			break;
		default:
			tableSet = syncDBObject.syncQueryTableObject.getDependingSet();
			break;
		}
		return tableSet;
	}

	/**
	 * Builds the matching map of the modification details captured when the sync object was built.
	 * Entries with null details are left out, which makes regeneration skip those ids. Other types
	 * return what getTableModDetailsMap gives, without building a new map.
	 */
	private static Map<Long,TableModDetails> getSyncTableModTimeMap(SyncDBObject syncDBObject) throws Exception{
		Map<Long,TableModDetails> timeMap = new HashMap<Long, TableModDetails>();
		switch(syncDBObject.tableType){
		case 1:
			if(syncDBObject.syncTableObject.tableModDetails!=null)
			{
				timeMap.put(syncDBObject.syncTableObject.tableId, syncDBObject.syncTableObject.tableModDetails);
			}
			break;
		case 2:
			if(syncDBObject.syncRelObject.tableModDetailsMap!=null && !syncDBObject.syncRelObject.tableModDetailsMap.isEmpty())
			{
				timeMap.putAll(syncDBObject.syncRelObject.tableModDetailsMap);
			}
			if(syncDBObject.syncRelObject.syncFlatList!=null) 
			{
				for(SyncTableObject so : syncDBObject.syncRelObject.syncFlatList)
				{
					if(so.tableModDetails != null)
					{
						timeMap.put(so.tableId, so.tableModDetails);
					}
				}
			}
			break;
		default:
			timeMap = syncDBObject.syncQueryTableObject.getTableModDetailsMap();
			break;
		}
		return timeMap;
	}
	/**
	 * Rebuilds the sync object for the current type from the fresh modification details. The
	 * depending-table list is copied before the rebuild, so it can be compared with the new list
	 * afterwards.
	 */
	private static void resetSyncObjectBasedOnTableType(SyncDBObject syncDBObject, Map<Long, TableModDetails> tableModDetailsMapNew) throws Exception{
		
		List<Long> oldDependingTablesList = new ArrayList<Long>();		
		oldDependingTablesList.addAll(syncDBObject.getDependingTablesList(true));
		
		switch(syncDBObject.tableType){
		case 1:
			syncDBObject.syncTableObject = RelationalUtil.getSyncTableObject(syncDBObject.syncTableObject.tableId, tableModDetailsMapNew.get(syncDBObject.syncTableObject.tableId));
		break;
		case 2:
			syncDBObject.syncRelObject = RelationalUtil.getSyncRelObject(syncDBObject.syncRelObject.tableIds, false, syncDBObject.syncRelObject.isCyclic, syncDBObject.userRowStoreAdapter, syncDBObject.syncRelObject.relObject, tableModDetailsMapNew);
		    break;
		default:
			syncDBObject.syncQueryTableObject = RelationalUtil.getSyncQueryTableObject(syncDBObject.syncQueryTableObject.getRelQueryObject(), syncDBObject.syncQueryTableObject.getQueryTableId(), syncDBObject.userRowStoreAdapter, tableModDetailsMapNew,syncDBObject.dbId);
		    break;
	}
		// When only needed tables are locked, the locks on tables that dropped out of the
		// depending list are released. For example, old [1,2,3] and new [1,2] differ in size and
		// new lacks 3, so table 3's lock is released. A new list that contains every old table
		// releases nothing.
		if(isLockNeededTablesAloneEnabled(syncDBObject.dbId))	{
			List<Long> newDependingTablesList = syncDBObject.getDependingTablesMap().get("MapEntry");
			if (newDependingTablesList != null
					&& !newDependingTablesList.isEmpty()
					&& newDependingTablesList.size() != oldDependingTablesList
							.size()
					&& !newDependingTablesList
							.containsAll(oldDependingTablesList)) {
				oldDependingTablesList.removeAll(newDependingTablesList);
				TableLock.removeDependingTables(oldDependingTablesList,syncDBObject.requestTime,syncDBObject.dbId, syncDBObject.isMaterialize);
				LOGGER.log(Level.INFO, "Table locks released after sync meta regeneration {0}",oldDependingTablesList);
			}
		}
	}

	/**
	 * Reads the sub type, after any regeneration, from the object that matches tableType. After
	 * tableSync's processing, type 7 has already been relabelled 1 or 2.
	 */
	private static int getNewSyncSubType(SyncDBObject syncDBObject) throws Exception{
		switch(syncDBObject.tableType){
		case 1:
			return syncDBObject.syncTableObject.getSyncSubType();
		case 2:
			return syncDBObject.syncRelObject.getSyncSubType();
		default:
			return syncDBObject.syncQueryTableObject.getSubSyncType();
		}
	}

	/**
	 * Re-reads the modification details for the sync's tables and rebuilds the sync object if any
	 * table changed since the object was built. A table triggers the rebuild when its new last
	 * sync time is after the later of its old DDL and truncate-add times, or when its DDL,
	 * truncate-add or column-add time moved forward. For example, old DDL 100 and truncate-add 50
	 * give 100, so a new sync time of 120 triggers a rebuild.
	 */
	private static void regenerateDependentTablesModifiedTimeMapIfAlreadySynced(SyncDBObject syncDBObject) throws Exception {
		boolean isRegen = false;
		Set tableIds = getSyncTableSet(syncDBObject);
		Map<Long,TableModDetails> timeModMap = getSyncTableModTimeMap(syncDBObject);
		long startTime = System.currentTimeMillis();
		Map<Long,TableModDetails> tableModDetailsMapNew = RelationalUtil.getTableModDetailsMap(tableIds, syncDBObject.userRowStoreAdapter);
		// When no fresh details come back, nothing is rebuilt.
		if(tableModDetailsMapNew == null || tableModDetailsMapNew.isEmpty())
	    {
	    	return;
	    }
		Iterator i = tableIds.iterator();
		while(i.hasNext())
		{
			long tableId = (Long)i.next();
			// Tables absent from either map are skipped rather than forcing a rebuild.
			if(timeModMap.get(tableId) == null || tableModDetailsMapNew.get(tableId) == null)
			{
				continue;
			}
			long oldDDLTime = timeModMap.get(tableId).getLastDDLModTime();
			long oldTruncateAddTime = timeModMap.get(tableId).getLastTruncateAddTime();
			long maxTime = (oldDDLTime > oldTruncateAddTime) ? oldDDLTime : oldTruncateAddTime;
			long newDDLTime = tableModDetailsMapNew.get(tableId).getLastDDLModTime();
			long newTruncateAddTime = tableModDetailsMapNew.get(tableId).getLastTruncateAddTime();
			long newSyncTime = tableModDetailsMapNew.get(tableId).getLastSyncTime(); 
			long oldColumnAddTime = timeModMap.get(tableId).getLastColumnAddTime();
			long newColumnAddTime = tableModDetailsMapNew.get(tableId).getLastColumnAddTime();
			if ((maxTime < newSyncTime)
				|| (oldDDLTime < newDDLTime) 
				|| (oldTruncateAddTime < newTruncateAddTime)
				|| (oldColumnAddTime < newColumnAddTime))
			{
				isRegen = true;
				// One changed table is enough, and the rebuild uses the whole new map.
				break;
			}
		}
		
		if(isRegen)
		{
			resetSyncObjectBasedOnTableType(syncDBObject, tableModDetailsMapNew);
			long diff = System.currentTimeMillis() - startTime;
			LOGGER.log(Level.INFO, "Time taken for regenerating sync details (Sync Query Table): {0}  in millis", diff);
		}
	}

	
	/**
	 * Syncs each flat table the query table depends on, in list order. A failure stops the loop
	 * and propagates.
	 */
	private static void startSyncOfFlatTablesUsedInQueryTable(SyncDBObject syncDBObject, ChangeDataApplier cda) throws Exception{
		long startTime = System.currentTimeMillis();
		List<SyncTableObject> syncTableList = syncDBObject.syncQueryTableObject.getSyncTableObjectList();
		if(syncTableList!=null){ 
			for(int i=0;i<syncTableList.size();i++){
				cda.syncFlatTable(syncTableList.get(i), false,syncDBObject.drSyncInitiatedTime);
			}
		}		
		long diff = System.currentTimeMillis() - startTime;
		LOGGER.log(Level.INFO, "query table's depending flat table sync ended in {0} millis",diff);
	}
	
	/**
	 * Does the same for relational dependencies, choosing the cyclic or relational call for each
	 * object.
	 */
	private static void startSyncOfRelationalTablesUsedInQueryTable(SyncDBObject syncDBObject, ChangeDataApplier cda) throws Exception{
		long startTime = System.currentTimeMillis();
		List<SyncRelObject> syncRelObjects = syncDBObject.syncQueryTableObject.getSyncRelObjectList();
		if(syncRelObjects!=null){
			for(int i=0;i<syncRelObjects.size();i++){
				if(syncRelObjects.get(i).isCyclic){
					cda.syncCyclicTable(syncRelObjects.get(i).tableIds,syncDBObject.drSyncInitiatedTime);
				}else{
					cda.syncRelationalTable(syncRelObjects.get(i), false,syncDBObject.drSyncInitiatedTime);
				}
			}
		}
		long diff = System.currentTimeMillis() - startTime;
		LOGGER.log(Level.INFO, "query table's depending relational table sync ended in {0} millis",diff);
	}

	
	private static void startSyncOfQueryTablesUsedInQueryTable(SyncDBObject syncDBObject, ChangeDataApplier cda) throws Exception{
		long startTime = System.currentTimeMillis();
		// Starts from the last sync times captured in the query table object. The block below
		// replaces them only when a lock is needed and the depending set is non-empty.
		Map<Long, Long> dependingTablesLastSyncMap = syncDBObject.syncQueryTableObject.getDependentTblSyncMap();
        //With sync lock, take the last sync times of the querytable's depending tables afresh
        if(syncDBObject.isSyncLockNeeded) 
        {
        	Set<Long> dependingSet = syncDBObject.syncQueryTableObject.getDependingSet();
        	if(dependingSet != null && !dependingSet.isEmpty())
        	{
        		dependingTablesLastSyncMap = RelationalUtil.getLastSyncTimeMap(dependingSet);
        	}
		}
		List<Long> queryTableList = syncDBObject.syncQueryTableObject.getQueryTableList();
		if(queryTableList!=null){
			Set<Long> errorWhileSyncSet = null;
			// For related-tables syncs, the applier is told to continue past exceptions and a new
			// set is passed as errorWhileSyncSet; otherwise null is passed.
			if(syncDBObject.isRelatedTablesSync)
			{
				cda.setContinueWhileException(syncDBObject.isRelatedTablesSync);
				errorWhileSyncSet = new HashSet<Long>();
			}
			// Passes the query tables, the last sync times, the level map of dependent query
			// tables and the depending tables list.
			cda.syncQueryTables(queryTableList,dependingTablesLastSyncMap,false,syncDBObject.allowToUpdateThreadCount,false, syncDBObject.dbId,syncDBObject.syncQueryTableObject.getRelQueryObject().getDependentQueryTableLevelMap(),syncDBObject.getDependingTablesList(true),errorWhileSyncSet,syncDBObject.drSyncInitiatedTime);
			long diff = System.currentTimeMillis() - startTime;
			LOGGER.log(Level.INFO, "query table's depending query Table Sync ended in {0} millis",diff);
		}
	}
	
	/**
	 * The order matters here. Flat and relational dependencies are synced while the sync lock is
	 * held, the lock is then released, and only after that are the query tables refreshed. The
	 * returned flag reaches the removeFromSyncLockTable call in startTableSync's finally block.
	 */
	private static boolean startQueryTableSync(SyncDBObject syncDBObject, ChangeDataApplier cda, boolean isSyncWithFlag) throws Exception {
		boolean isSyncLockRemoved = false;
		startSyncOfFlatTablesUsedInQueryTable(syncDBObject, cda); //  sync flat/cdc table
		startSyncOfRelationalTablesUsedInQueryTable(syncDBObject, cda); // sync relational table
		isSyncLockRemoved = SyncLockTable.removeFromSyncLockTable(syncDBObject, isSyncWithFlag); // Sync Lock removed after sync of flat and relational tables
		startSyncOfQueryTablesUsedInQueryTable(syncDBObject, cda); // sync query table
		return isSyncLockRemoved;
	}
	

	/**
	 * Runs a table sync. It refuses to start during a sync queue cleanup, takes the sync lock, and
	 * stamps drSyncInitiatedTime from the database clock. It then builds the applier, refreshes
	 * stale sync metadata and syncs by table type. The finally block always releases the lock,
	 * passing whether it was taken and already removed, and closes the adapters, even when an
	 * exception propagates.
	 */
	public static void startTableSync(SyncDBObject syncDBObject) throws Exception{
		boolean isSyncLock = false;
		boolean isSyncLockRemoved = false;
		SyncFlagType syncFlagType = SyncFlagType.getSyncFlagType(syncDBObject.zuId, syncDBObject.dbId, isSyncWithFlagEnabled());
		try{
			// Checked before any lock is taken, so a cleanup in progress fails the sync without
			// inserting a lock row.
			SyncQueueCleanupUtil.throwErrorifSyncQueueCleanupInProgress(); 
			long startTime = System.currentTimeMillis();
			isSyncLock = isSyncLocksAcquired(syncDBObject, syncFlagType.isSyncWithFlag());
			long syncInitiateTime = (Long)SQLQueryAPI.getFirstValue(QueryUtil.getSQLString("GetCurrentTime", true), syncDBObject.adminAdapter);
			syncDBObject.drSyncInitiatedTime = syncInitiateTime;
			ChangeDataApplier cda = new ChangeDataApplier(syncFlagType, syncDBObject.userRowStoreAdapter,syncDBObject.userRowStoreAdapterOtherGrid, syncDBObject.colStoreAdapter, syncDBObject.zuId, syncDBObject.dbId,SyncFlagBitPositionConfig.getBitPosition(syncDBObject.zuId, syncDBObject.dbId, (syncFlagType instanceof SyncWithFlag)));
			cda.setPregenSyncReq(syncDBObject.getPregenSyncClusterID());
			cda.setDMLForcedSyncBool(syncDBObject.isDMLForcedSync);
			cda.setAdditionalInfo(syncDBObject.clusterIp, syncDBObject.requestTime, syncDBObject.isMaterialize, syncDBObject.isSyncLockNeeded);
			// The insert mode is applied to the applier only when isVectorwiseEngine is true.
			if(isVectorwiseEngine)
			{
				cda.setColDBInsertMode();
			}
			LOGGER.log(Level.INFO, "depending tables list {0}", syncDBObject.getDependingTablesList(true).toString()); 
			// Must run before the sub type is read, because it may replace the sync object.
			regenerateDependentTablesModifiedTimeMapIfAlreadySynced(syncDBObject);
			int subTypeNew = getNewSyncSubType(syncDBObject);
			//Skip the sync when old data was already returned and the regenerated sync has DDL changes
			if(Boolean.valueOf(System.getProperty("coldb.skip.sync.regen.ddl", "true"))
					&& syncDBObject.isOldDataResponseSent && (subTypeNew == 1 || subTypeNew == 2))
			{
				// Controlled by coldb.skip.sync.regen.ddl, default true, and applied only when the
				// old-data response was already sent. The return still runs the finally block, so
				// the lock is released and the adapters closed.
				LOGGER.log(Level.INFO, "Sync Process has been skipped as there are DDL changes in it. Will be processed on next request");
				syncDBObject.syncFailureReason = "REGEN_DDL_MODIFIED";
				return;
			}
			
			// Types 3 and 8 take the query path. A type outside 1, 2, 3 and 8 syncs nothing here
			// but still releases the lock and closes.
			switch(syncDBObject.tableType){
			case 1:
				cda.syncFlatTable(syncDBObject.syncTableObject, false,syncDBObject.drSyncInitiatedTime);
				break;

			case 2:
				startRelationalTableSync(syncDBObject, cda);
				break;

			case 3:
			case 8:
				isSyncLockRemoved = startQueryTableSync(syncDBObject, cda, syncFlagType.isSyncWithFlag());
				break;

			}

			long diff = System.currentTimeMillis() - startTime;
			LOGGER.log(Level.INFO, "Table sync ended in {0} millis",diff);
		}
		finally{
			SyncLockTable.removeFromSyncLockTable(isSyncLock, isSyncLockRemoved, syncDBObject, syncFlagType.isSyncWithFlag());
			syncDBObject.closeAll();
		}
	}
	
	/**
	 * Queues without waiting for the response.
	 */
	public static void dbSync(SyncDBObject syncDBObject)
	{
		 dbSync(syncDBObject,false);
	}
	
	/**
	 * Entry point for a DB-level request. It opens the user row-store adapters, returns early
	 * while physical lookup migration runs for the user, and queues the DB only if the grids agree
	 * and the DB is not yet synced. Responses are 0 when already synced, 14 when read-only or a
	 * queue cleanup is pending, and 6 on any exception. Grids that do not agree are only logged,
	 * and the response is left unchanged.
	 */
	public static void dbSync(SyncDBObject syncDBObject, boolean waitForResponse)
	{
		try
		{
			DBServerIpCred userRowStoreCred = RowStoreUtil.getUserCredentials(syncDBObject.zsoId);
			DBServerIpCred userRowStoreCredOtherGrid = null;
			syncDBObject.clusterIp = userRowStoreCred.ipAddr;
			syncDBObject.userRowStoreAdapter = new ReUseRowStoreAdapter(userRowStoreCred);
			if(DataGridInstanceFetchUtil.isReadOnlyDataGrid()) {
				userRowStoreCredOtherGrid = RowStoreUtil.getOtherGridUserCredentials(syncDBObject.zsoId);
				syncDBObject.userRowStoreAdapterOtherGrid = new ReUseRowStoreAdapter(userRowStoreCredOtherGrid);
			}

			//Skip the DB sync while physical lookup migration is running for the user
			Long zuid = syncDBObject.zuId;
			String zuidRunningMig = System.getProperty("physical.lookup.mig.running.users", "");
			// The user id is matched as "#id#" inside the property, so "#77#" is found in
			// "#12#77#". The early return still passes through finally.
			if (zuidRunningMig.contains("#" + zuid.toString() + "#")){
				log("ZUID::"+zuid+" present in blocking property as physical migration is running. Hence DB not synced.");
				return;
			}

			// A read-write grid skips the cross-grid check, while a read-only grid requires both
			// grids to be synced for this DB.
			if (DataGridInstanceFetchUtil.isReadWriteDataGrid() || SyncUtil.isAllDataGridsSynced(syncDBObject.dbId, userRowStoreCred,userRowStoreCredOtherGrid))
			{
				if(!SyncUtil.isDBSynced(syncDBObject.dbId, userRowStoreCred))
				{
	        		if(!isVWReadOnly && !toBeCleanupSyncQueue)
	        		{	
	        			List<Long> dbQueryTableList = RelationalAPI.getDBQueryTableList(syncDBObject.dbId, syncDBObject.userRowStoreAdapter);
	        			// The materialization flags are computed only when the DB has query tables
	        			// and materialization is enabled; otherwise the object keeps its current
	        			// values.
	        			if(dbQueryTableList!=null && isMaterializationNeeded)
						{
							DBObject dbObject = DBObjectCache.getDBObject(syncDBObject.dbId, syncDBObject.userRowStoreAdapter);
							boolean[] materializeAllowArr = SyncUtil.isMaterializedQueryTable(dbObject, dbQueryTableList, syncDBObject.dbId, syncDBObject.zuId);
							syncDBObject.isMaterialize = materializeAllowArr[0];
							syncDBObject.isFallbackAllow = syncDBObject.emailSchedulerResponseTimeOut != null ? false : materializeAllowArr[1]; // No Fallback for email scheduler requests
						}
	        			// waitForResponse picks the blocking queue call.
	        			if(waitForResponse)
	        			{
	        				syncQueue.addDBAndWaitForResponse(syncDBObject);
	        			}else{
	        				syncQueue.addDB(syncDBObject);
	        			}
	        		}
	        		else
	        		{
	        			syncDBObject.setResponse(14);
	        		}
				}
				else
				{
					syncDBObject.setResponse(0);
				}
			}
			else
			{
				log("Data GRIDS are not in SYNC so skipped DBSYNC for DBID "+ syncDBObject.dbId);
			}
		}
		catch(Exception e)
		{
			syncDBObject.setResponse(6);
			log(e);
		}
		finally
		{
			// Runs on every path, including after the object was queued and after the early
			// return.
			syncDBObject.closeAll();
		}
	}
	
	/**
	 * Logs any message at INFO through toString(). A null msg throws NullPointerException.
	 */
	private static void log(Object msg){
		LOGGER.log(Level.INFO, msg.toString());
	}
	
	/**
	 * Sync metadata lives in the column store by default, because
	 * use.colstore.tables.for.sync.meta defaults to true. Boolean.valueOf treats only "true", in
	 * any case, as true, so any other value returns the admin credentials.
	 */
	public static DBServerIpCred getSyncMetaAdapterCredentials()
	{
		if(Boolean.valueOf(System.getProperty("use.colstore.tables.for.sync.meta", "true")))
		{
			return colDBServerIpCred;
		}
		return adminCredential;
	}
	
	/**
	 * Each call builds a new adapter from the chosen credentials.
	 */
	public static Adapter getSyncMetaAdapter()
	{
		return new RptSlaveAdapter(getSyncMetaAdapterCredentials());
	}
	
	public static Adapter getAdminAdapter()
	{
		return new RptSlaveAdapter(adminCredential);
	}
	
	/**
	 * Sets 6 for every failure, then upgrades it to 16 for a query-table sync whose exception
	 * message SyncConfigurationUtil recognises. tableType 3 here also covers types 4 to 6 after
	 * processInvolvedTableSync relabels them, while type 8 keeps 6.
	 */
	public static void setSyncResponseWhileException(String exceptionMessage, SyncDBObject syncDBObject)
	{
		syncDBObject.setResponse(6);
		if(syncDBObject.tableType == 3 && SyncConfigurationUtil.isExceptionTypeAvailable(exceptionMessage))
		{
			syncDBObject.setResponse(16);
			log("exception type available so returning no need fallback response");
		}
	}
	
	/**
	 * True only when both scheduler switches are on, no queue cleanup is pending and the store is
	 * not read-only.
	 */
	public static boolean isDefaultSchedulerAllowed()
	{
		if(isDefaultSchedulerAllowed && isSchedulerAllowed && !toBeCleanupSyncQueue && !isVWReadOnly)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * With the default newExistSyncModelType of 1, type 1 is allowed and type 2 is not. Raising it
	 * to 3 allows types 1 to 3.
	 */
	public static boolean isNewSyncModelAllowed(int tableType){
		if(newExistSyncModelType >= tableType){
			return true;
		}
		return false;
	}
	
	/**
	 * Writes a metadata row using SQL templates named from queryName plus an engine suffix. When
	 * isVectorwiseEngine is true, it tries the Insert template and, on any exception, runs the
	 * Update template with the same arguments; queryName "X" tries "InsertX_vw" and then
	 * "UpdateX_vw". The other engine only runs "UpdateX_pgsql". An exception from the update
	 * propagates.
	 */
	public static void updateColStoreMeta(String queryName, Adapter adapter, Object[][] arg) throws Exception
	{
		if(isVectorwiseEngine)
		{
			try
			{
				String sql = QueryUtil.getSQLString("Insert"+queryName+"_vw", arg);
				SQLQueryAPI.executeUpdate(sql, adapter);
			}
			catch (Exception e)
			{
				String sql = QueryUtil.getSQLString("Update"+queryName+"_vw", arg);
				SQLQueryAPI.executeUpdate(sql, adapter);
			}
		}
		else
		{
			String sql = QueryUtil.getSQLString("Update"+queryName+"_pgsql", arg);
			SQLQueryAPI.executeUpdate(sql, adapter);
		}
	}
	/**
	 * Returns the smallest getLastSyncTimeIfOld among the query table object's details, or -1 when
	 * the map is null or empty. The -1 start value is replaced by the first entry, so 500, 300 and
	 * 800 give 300.
	 */
	private static long getLastSyncTimeForTableList(SyncDBObject syncDBObject){
		long lastSyncTime = -1l,tempTime;
		Map<Long,TableModDetails> tdmMap = syncDBObject.syncQueryTableObject.getTableModDetailsMap();
		if(tdmMap != null && !tdmMap.isEmpty())
		{
			for(Map.Entry temp:tdmMap.entrySet())
			{
				TableModDetails tdm = (TableModDetails)temp.getValue();
				tempTime = tdm.getLastSyncTimeIfOld();
				if((lastSyncTime == -1l) || (lastSyncTime > tempTime))
				{
					lastSyncTime = tempTime;
				}
				
			}
		}
		return lastSyncTime;	
	}
	/**
	 * Returns only the error type from getSyncFailureDetails, which is QUERY_SYNTAX_ERROR when
	 * nothing more specific matches.
	 */
	public static String getSyncFailureReason(Exception e)
	{
		return (String)getSyncFailureDetails(e)[0];
	}
	
	
	
	/**
	 * Reads the coldb.enable.citext property stored for the DB through the user adapter.
	 * Boolean.parseBoolean gives false for null or for any value other than "true" ignoring case,
	 * and a result that is not a String throws ClassCastException.
	 */
	public static boolean isCitextEnabled(long dbId,Adapter userAdapter) throws Exception
	{
		String sql = QueryUtil.getSQLString("GetZDBDataBaseProps", new Object[][]{{"DBID", dbId},{"PROPKEY", "coldb.enable.citext"}});
		return Boolean.parseBoolean((String) SQLQueryAPI.getFirstValue(sql, userAdapter));
	}
	
	/**
	 * True only when coldb.lock.only.needed.tables is true and the DB id is not listed as "#id#"
	 * in coldb.lock.disabled.list. For example, dbId 42 with "#42#77#" gives false.
	 */
	public static boolean isLockNeededTablesAloneEnabled(long dbId)
	{
		return Boolean.parseBoolean(System.getProperty("coldb.lock.only.needed.tables","false")) && !System.getProperty("coldb.lock.disabled.list","").contains("#"+dbId+"#");
	}
	
	/**
	 * Uses the same exclusion list as isLockNeededTablesAloneEnabled, with its own global switch.
	 */
	public static boolean isRemoveSyncedTablesEnabled(long dbId)
	{
		return Boolean.parseBoolean(System.getProperty("coldb.lock.remove.synced.tables","false")) && !System.getProperty("coldb.lock.disabled.list","").contains("#"+dbId+"#");
	}
	
	/**
	 * Classifies a sync exception and returns {errorType, errorCode, sqlState}. Known exception
	 * classes are checked first. An SQLException is then classified from its cause's message, its
	 * SQL state and its vendor code, with separate rules depending on isPostgresEngine. Anything
	 * unmatched keeps QUERY_SYNTAX_ERROR with code -1 and an empty state.
	 */
	public static Object[] getSyncFailureDetails(Exception e)
	{
		int errorCode = -1;
		String sqlState = "";
		String message = "";
		String errorType = "QUERY_SYNTAX_ERROR";
		// Any exception while classifying is logged, and the values assigned so far are returned.
		try {
			if (e instanceof QueryConversionException) 
			{
				errorType = "QUERY_PARSING_TIMED_OUT_ERROR";
			} 
			else if (e instanceof QueryKilledException || e instanceof UnsupportedViewCreationException || e instanceof QTRefreshSkipException) 
			{
				errorType = "QUERY_EXECUTION_TIMED_OUT_ERROR";
			} 
			else if (e instanceof QueryParseException) 
			{
				errorType = "QUERY_PARSING_FAILED_ERROR";
			} 
			else if (e instanceof TableStructureModifiedException) 
			{
				errorType = "TABLE_DATA_LOAD_ERROR";
			} 
			else if (e instanceof UnsupportedQueryTableException) 
			{
				errorType = "UNSUPPORTED_QUERY_TABLE_ERROR";
			} 
			else if (e instanceof ColumnDataTypeMismatchException)
			{
				errorType = "ALTER_COLUMN_DATA_TYPE_MISMATCH_ERROR";
			}
			else if (e instanceof SQLException)
			{
				SQLException sqlEx = (SQLException) e;
				errorCode = sqlEx.getErrorCode();
				sqlState = sqlEx.getSQLState();
				// Only the cause's message is checked. An SQLException without a cause has an
				// empty message, so only the state and code tests can match it.
				message = sqlEx.getCause()!=null ? String.valueOf(sqlEx.getCause().getMessage()) : "";
				if (isPostgresEngine) 
				{
					// The message checks run before the SQL state switch and take priority over
					// it.
					if (message.contains("value too long for type character varying"))
					{
						errorType = "TABLE_DATA_LOAD_ERROR";
					} 
					else if (message.contains("function") && (message.contains("does not exist") || message.contains("is not unique")))
					{
						errorType = "FUNCTION_MISMATCH_ERROR";
					} 
					else if (message.contains("relation") && message.contains("does not exist")) 
					{
						errorType = "TABLE_DOES_NOT_EXISTS_ERROR";
					} 
					else 
					{
						// A state without a listed case, or whose message check fails, keeps the
						// default type. For example, state 22P02 always gives
						// QUERY_STRING_TO_NUMERIC_ERROR, while 42P10 also needs the matching
						// message.
						switch (sqlState) 
						{
						case "42803":
							errorType = "QUERY_COMMON_ERROR";
							break;
						case "42P10":
							if (message.contains("ORDER BY expressions must appear in select list"))
							{
								errorType = "QUERY_NON_SELECT_IN_ORDERBY_ERROR";
							}
							break;
						case "42804":
							if (message.contains("cannot be matched"))
							{
								errorType = "QUERY_DATATYPE_MISMATCH_COMPARISION_ERROR";
							}
							break;
						case "42846":
							if (message.contains("ERROR: cannot cast type")) 
							{
								errorType = "QUERY_DATATYPE_MISMATCH_COMPARISION_ERROR";
							}
							break;
						case "57P01":
							if (message.contains("terminating connection due to administrator command"))
							{
								errorType = "QUERY_TIME_EXCEEDED_ERROR";
							}
							break;
						case "57P03":
							if (message.contains("FATAL: the database system is in recovery mode"))
							{
								errorType = "TEMPORARILY_UNAVAILABLE";
							}
							break;
						case "08006":
							if (message.contains("An I/O error occurred while sending to the backend")) 
							{
								errorType = "UNEXPECTED_ERROR";
							}
							break;
						case "42883":
						case "22007":
						case "22008":
							errorType = "QUERY_DATATYPE_MISMATCH_COMPARISION_ERROR";
							break;
						case "42703":
							errorType = "QUERY_NON_GROUPING_IN_HAVING";
							break;
						case "21000":
							errorType = "SUBQUERY_RETURNS _MORETHAN_1ROW_ERROR";
							break;
						case "22003":
							errorType = "INTEGER_OVERFLOW";
							break;
						case "42601":
							if (message.contains("subquery has too many columns")|| message.contains("subquery must return only one column"))
							{
								errorType = "SUBQUERY_ER_OPERAND_COLUMNS_ERROR";
							}
							break;
						case "22P02":
							errorType = "QUERY_STRING_TO_NUMERIC_ERROR";
							break;
						case "53200":
						case "XX000":
                         // Both 53200 and XX000 need one of the memory messages; otherwise the
                         // default type stays.
                         if (message.contains("invalid memory alloc") || message.contains("invalid join memory alloc") || message.contains("Out of memory"))
                         {
                           errorType = "JOIN_DUPLICATES";
                         }
                          break;
                        default:
						} 
					}
				} 
				else 
				{
					// Without isPostgresEngine, the checks form an else-if chain, so the first
					// match wins. For example, a "does not exist or is not owned by you" table
					// message outranks state 08004.
					if (message.contains("Table") && message.contains("does not exist or is not owned by you")) {
						errorType = "TABLE_DOES_NOT_EXISTS_ERROR";
					} 
					else if (sqlState.equals("08004"))
					{
						errorType = "QUERY_TIME_EXCEEDED_ERROR";
					} 
					else if (errorCode == 2915 || errorCode == 2184) 
					{
						errorType = "QUERY_COMMON_ERROR";
					} 
					else if (errorCode == 4111) 
					{
						errorType = "QUERY_STRING_TO_NUMERIC_ERROR";
					} 
					else if (sqlState.equals("42501")) 
					{
						errorType = "QUERY_INVALID_MIX_OF_GROUP_FUNC_AND_FIELDS";
					} 
					else if (errorCode == 2916) 
					{
						errorType = "SUBQUERY_ER_OPERAND_COLUMNS_ERROR";
					} 
					else if (errorCode == 2907 || errorCode == 2908 || errorCode == 4322) 
					{
						errorType = "QUERY_INVALID_DATE_STRINGLITERAL_ERROR";
					} 
					else if (sqlState.equals("22008") || sqlState.equals("22007"))
					{
						errorType = "QUERY_INVALID_DATE_COLUMN_ERROR";
					} 
					else if (errorCode == 328801) 
					{
						errorType = "QUERY_INVALID_COLUMN_OPERATION_ERROR";
					} 
					else if (sqlState.contains("5000B") && message.contains("Not enough memory"))
					{
						errorType = "QUERY_OUT_OF_MEMORY_ERROR";
					}
				}
			}
		} catch (Exception ex) 
		{
			LOGGER.log(Level.SEVERE, "Exception while logging failure reason", e);
		}
		// errorCode is boxed to Integer in the array, and callers cast element 0 to String.
		return new Object[]{errorType,errorCode,sqlState};
	}
	
	
}
