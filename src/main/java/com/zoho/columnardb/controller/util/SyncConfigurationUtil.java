/*
 * Reads sync thread, cluster connection, materialization, exception type, active hour,
 * partitioning and auto-materialization settings from database query results into public static
 * maps and fields, and answers lookups from them. loadSyncConfigurationUtil must run first: it
 * replaces every map except the active-hour map with a fresh one and seeds default entries under
 * key 0L or "DEFAULT". It then calls the loaders, which fill those maps and return text that is
 * logged and concatenated. The lookup methods fall back to the seeded defaults, so calling them
 * before the reset leaves them reading null maps or missing keys. Each loader here catches its own
 * exceptions instead of throwing.
 */
package com.zoho.columnardb.controller.util;

import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.flag.SyncFlagType;
import com.zoho.columnardb.sync.lock.thread.ThreadCountLock;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyncConfigurationUtil {
	private static final Logger LOGGER = Logger.getLogger(SyncConfigurationUtil.class.getName());
	/**
	 * Replaced by the thread configuration rows; otherwise it keeps the controller default set at
	 * class load and again at each reset.
	 */
	public static int maximumCoreThreadsAllowed = ChangeDataController.defaultSyncWorkerThreadCount;
	public static int maximumRunnableThreadsAtTime = ChangeDataController.defaultMaxSyncWorkerThreadCount;
	/**
	 * Keyed by cluster IP text; the "DEFAULT" entry seeded on reset is the fallback for any IP not
	 * listed.
	 */
	public static Map<String, Integer> clusterIpConnectionConfigurationMap = null;
	/**
	 * Keyed by query table id, DBID or ZUID, which share one Long key space; key 0L holds the
	 * default and must be present for lookups to work.
	 */
	public static Map<Long, Integer> materializationLevelConfigurationMap = null;
	/**
	 * Filled from the same rows and keys as the materialization level map, from their third
	 * column.
	 */
	public static Map<Long, Integer> queryKillTimeConfigurationMap = null;
	/**
	 * Maps an exception type id to a text fragment that is matched as a substring of an exception
	 * root cause.
	 */
	public static Map<Integer, String> queryTableExceptionTypeMap = null;
	/**
	 * ZUID to active-hours text, which may be null; it is rebuilt by its own loader rather than by
	 * the reset.
	 */
	public static Map<Long, String> userActiveHourMap = null;
	/**
	 * Table name to column name text, taken from the partition configuration rows.
	 */
	public static Map<String, String> partitioningTableConfigurationMap = null;
	/**
	 * Same table name keys as the partitioning map, pointing to the node id from the third column
	 * of the row.
	 */
	public static Map<String, Long> partitioningTableNodeIdMap = null;
	//First Level
	public static Set<Long> firstLevelQTMaterializationExcludedSet = null;
	/**
	 * Keyed by ZUID or DBID; each value is a whole configuration row that getValue indexes into,
	 * and key 0L holds the default row.
	 */
	public static Map<Long, Object[]> firstLevelQTMaterializationConfigurationMap = null;
	//Order By
	public static Map<Long, Integer> orderByQTMaterializationConfigurationMap = null;
	/**
	 * Holds the IDs from rows whose flag is 0; the limit and union excluded sets below are filled
	 * the same way for their own types.
	 */
	public static Set<Long> orderByQTMaterializationExcludedSet = null;

	//Limit
	public static Map<Long, Integer> limitQTMaterializationConfigurationMap = null;
	public static Set<Long> limitQTMaterializationExcludedSet = null;

	//Union
	public static Map<Long, Integer> unionQTMaterializationConfigurationMap = null;
	public static Set<Long> unionQTMaterializationExcludedSet = null;

	/*
	 * Resets all configuration maps to their defaults and then loads the thread, cluster connection,
	 * materialization level, exception type, user active time, partitioning and QT auto materialization
	 * configurations. Returns the collected log messages.
	 */
	public static StringBuffer loadSyncConfigurationUtil() {
		// The returned buffer starts with this header and then gains each loader's message in call
		// order.
		StringBuffer logMsg = new StringBuffer("Configuring Thread, Cluster Connection, Materialization Level & Query Table Exception Types");
		// Restoring the defaults first means that, after a reload with no thread rows, the
		// controller defaults apply rather than the values from an earlier load.
		maximumCoreThreadsAllowed = ChangeDataController.defaultSyncWorkerThreadCount;
		maximumRunnableThreadsAtTime = ChangeDataController.defaultMaxSyncWorkerThreadCount;
		// Fresh maps drop every entry from a previous load, so rows removed from the tables stop
		// applying after a reload.
		clusterIpConnectionConfigurationMap	= new HashMap<String, Integer>();
		materializationLevelConfigurationMap = new HashMap<Long, Integer>();
		partitioningTableConfigurationMap = new HashMap<String, String>();
		partitioningTableNodeIdMap = new HashMap<String, Long>();
		queryKillTimeConfigurationMap = new HashMap<Long, Integer>();
		queryTableExceptionTypeMap = new HashMap<Integer, String>();

		// Seeded before the loaders so getMaximumAllowedClusterConnection can unbox the "DEFAULT"
		// entry even when no cluster rows exist.
		clusterIpConnectionConfigurationMap.put("DEFAULT", ChangeDataController.defaultClusterConnectionCount);
		// Level 0 passes the >= 0 check in hasToMaterializeQueryTable, so query tables are
		// materialized unless a row sets a negative level.
		materializationLevelConfigurationMap.put(0L, 0); //default materialization level
		// getConfiguredValueFromMap unboxes the 0L entry first, so without this seed any kill time
		// lookup would throw.
		queryKillTimeConfigurationMap.put(0L, 6); //default query kill time

		// Auto Materialization
		firstLevelQTMaterializationExcludedSet = new HashSet<Long>();
		firstLevelQTMaterializationConfigurationMap = new HashMap<Long, Object[]>();
		orderByQTMaterializationExcludedSet = new HashSet<Long>();
		orderByQTMaterializationConfigurationMap = new HashMap<Long, Integer>();
		limitQTMaterializationExcludedSet = new HashSet<Long>();
		limitQTMaterializationConfigurationMap = new HashMap<Long, Integer>();
		unionQTMaterializationExcludedSet = new HashSet<Long>();
		unionQTMaterializationConfigurationMap = new HashMap<Long, Integer>();

		// Default row in the auto-materialization column layout: getValue reads the kill time at
		// index 1, the involved tables limit at 2 and the max level at 3, with type 1 and flag 1
		// at indexes 4 and 5.
		firstLevelQTMaterializationConfigurationMap.put(0L, new Object[]{0, ChangeDataController.autoMaterializationLevelQueryKillTime, ChangeDataController.firstLevelQTInvolvedTablesLimit, ChangeDataController.autoMaterializationMaxLevel, 1, 1});

		// These 0L entries give getQueryTableKillTime an order by, limit or union kill time when
		// no DBID or ZUID matches.
		orderByQTMaterializationConfigurationMap.put(0L, ChangeDataController.autoMaterializationOrderByQueryKillTime);

		limitQTMaterializationConfigurationMap.put(0L, ChangeDataController.autoMaterializationLimitQueryKillTime);

		unionQTMaterializationConfigurationMap.put(0L, ChangeDataController.autoMaterializationUnionQueryKillTime);
		// The loaders write into the maps created above. The thread loader runs first and also
		// passes thread counts to ThreadCountLock.
		logMsg.append(loadThreadConfigurationDetails());
		logMsg.append(loadClusterIpConnectionConfigurationDetails());
		logMsg.append(loadMaterializationLevelConfigurationDetails());
		logMsg.append(loadQueryTableExceptionTypes());
		logMsg.append(loadUserActiveTimeDetails());
		logMsg.append(loadPartitioningTableConfigurationDetails());
		logMsg.append(loadQTAutoMaterializeConfigurationDetails());
		logMsg.append(SyncFlagType.initSyncWithoutFlagSet());
		return logMsg;
	}

	public static String loadThreadConfigurationDetails(){
		try {
			// Type 3 selects the thread branch of loadConfigurationDetails, and the NODEID
			// parameter restricts the query to this node.
			return loadConfigurationDetails(QueryUtil.getSQLString("GetThreadConfiguration", new Object[][]{{"NODEID", ChangeDataController.nodeID}}),3);
		} catch (Exception e) {
			// Reached when building the query throws; failures while running the query are caught
			// and reported inside loadConfigurationDetails.
			return "\nException while fetching thread configuration";
		}
	}

	/**
	 * Creates a map holding a new lock object under the key "LockObject"
	 */
	public static Map<String, Object> initializeThreadCountLockMap() {
		// Each call creates a distinct Object, so only code that shares the same returned map
		// synchronizes on the same monitor.
		Map<String, Object> threadLockMap = new HashMap<String, Object>();

		threadLockMap.put("LockObject", new Object());
		return threadLockMap;
	}

	public static String loadClusterIpConnectionConfigurationDetails(){
		try {
			// Type 1 maps column 0, the IP text, to column 1, an Integer connection count,
			// alongside the "DEFAULT" entry seeded during the reset.
			return loadConfigurationDetails(QueryUtil.getSQLString("GetClusterConfiguration", new Object[][]{{"NODEID", ChangeDataController.nodeID}}),1);
		} catch (Exception e) {
			return "\nException while fetching cluster configuration";
		}
	}

	public static String loadPartitioningTableConfigurationDetails(){
		String resultString = "";
		try {
			String configSelectQuery = QueryUtil.getSQLString("GetPartitionConfiguration", new Object[][]{{"NODEID", ChangeDataController.nodeID}});
			// Type 4 fills both partitioning maps from each row: the table name, the column names
			// and the node id.
			resultString = loadConfigurationDetails(configSelectQuery,4);
		} catch (Exception e) {
			resultString = "\nException while fetching partition configuration";
		}
		return resultString;
	}
	public static String loadMaterializationLevelConfigurationDetails(){
		String resultString = "";
		try {
			Object[][] data = {
					{"NODEID",ChangeDataController.nodeID }
			};
			// Two queries feed the same level and kill time maps, so a row from the second query
			// overwrites a row from the first that has the same ID.
			String configSelectQuery = SQLQueryAPI.getSQLString("ZDBGetMaterializationInfo", data);
			resultString = loadConfigurationDetails(configSelectQuery,2);


			resultString+="\nConfiguration Materialization Levels for VectorwiseDBAlone\n";
			configSelectQuery = SQLQueryAPI.getSQLString("ZDBGetMaterializationInfoForVWDBAlone", data);
			resultString += loadConfigurationDetails(configSelectQuery,2);
		} catch (Exception e) {
			// If building either query throws, the text gathered so far is returned and the
			// failure is only logged, not added to the message.
			log("Exception while getting default Customer IDs for this Node" + ChangeDataController.nodeID);
		}
		return resultString;
	}

	/**
	 * Runs the query through a slave adapter with admin credentials and stores each row by type: 1
	 * for cluster connections, 2 for materialization level and kill time, 4 for partitioning, and
	 * any other value, including 3, for thread counts.
	 */
	public static String loadConfigurationDetails(String confQuery, int type){

		// This wording stays for type 1 and for any type not matched below; types 2, 3 and 4
		// replace it.
		String logMsg = "Configuring MySQL Cluster IP Connection \n";
		try{
			List<Object[]> configList = SQLQueryAPI.getAsListOfArray(confQuery, new RptSlaveAdapter(ChangeDataController.adminCredential));
			String logMsgElse = "Please configure No of Connections per MySQL Cluster IP through ClusterMaxConnectionConfiguration table\n";
			if(type == 2){
				logMsg = "Configuring MaterializationLevelConfiguration\n";
				logMsgElse = "Please configure the level to which query tables to be materialized on the table MaterializationLevelConfiguration\n";
			} else if(type == 3){
				logMsg = "Configuring SyncThreadConfiguration\n";
				logMsgElse = "Please configure the maximum core threads & maximum runnable threads at a time through SyncThreadConfiguration table\n";
			} else if(type == 4){
				logMsg = "Configuring Partitioning Data\n";
				logMsgElse = "Please configure the Table and Column Names through the ColDBPartitioningCustomer table\n";
			}

			// An empty or null result leaves the maps holding only their seeded defaults and adds
			// the prompt text to the message instead.
			if(configList != null && configList.size()>0){
				for(int i=0; i<configList.size(); i++){
					Object[] configArray = configList.get(i);
					if(type == 1){
						// The casts assume the column types. A mismatch throws ClassCastException,
						// which the catch below turns into message text, and the remaining rows
						// are skipped.
						clusterIpConnectionConfigurationMap.put(configArray[0].toString(), (Integer)configArray[1]);
						logMsg += "Configured "+configArray[1].toString()+"No of Connections per MySQL Cluster IP : "+configArray[0].toString()+" through CLUSTER_CONNECT_CONFIG table \n";
					} else if(type == 2){
						// Column 0 is the ZUID or DBID key, column 1 the level and column 2 the
						// kill time. For example, a row (42, -1, 10) makes lookups for DBID 42
						// with no matching query table id return level -1 and kill time 10.
						materializationLevelConfigurationMap.put((Long)configArray[0], (Integer)configArray[1]);
						queryKillTimeConfigurationMap.put((Long)configArray[0], (Integer)configArray[2]);
						logMsg += "Configured Materialization Level : "+configArray[1].toString()+" & Query Kill Time : "+configArray[2].toString()+" For ZUID or DBID : "+configArray[0].toString()+" through MaterializationLevelConfiguration table \n";
					} else if(type == 4){
						partitioningTableConfigurationMap.put(configArray[0].toString(), configArray[1].toString());
						partitioningTableNodeIdMap.put(configArray[0].toString(), (Long)configArray[2]);
						logMsg += "Configured Partition Data Table Name: "+configArray[0].toString()+" & Column Name(s) : "+configArray[1].toString()+" through ColDBPartitioningCustomer table \n";
					} else {
						// Each row overwrites the counts, so with several rows the last one wins,
						// and the pools are reset once for every row.
						maximumCoreThreadsAllowed = (Integer)configArray[0];
						maximumRunnableThreadsAtTime = (Integer)configArray[1];
						//Core and max pool sizes are reset to the same value
						ThreadCountLock.resetCorePoolThreads(maximumCoreThreadsAllowed, maximumCoreThreadsAllowed, 1);
						// The second and third calls take their sizes from controller values, not
						// from the row, so only the first call depends on the configuration.
						ThreadCountLock.resetCorePoolThreads(ChangeDataController.noOfWorkerThread, ChangeDataController.noOfWorkerThread, 2);
						ThreadCountLock.resetCorePoolThreads(ChangeDataController.noOfRelatedTablesSyncThreads, ChangeDataController.noOfRelatedTablesSyncThreads, 3);
						logMsg += "Configured Maximum Core Threads Allowed : "+maximumCoreThreadsAllowed+" & Maximum Runnable Threads At a Time : "+maximumRunnableThreadsAtTime+"\n";
					}
				}
			} else {
				logMsg += logMsgElse;
			}
		} catch(Exception e) {
			// Rows stored before the failure stay in the maps; only the remaining rows are lost.
			logMsg += "Exception caught during loading connection configuration details into the confmap "+e;
		}
		log(logMsg);
		return logMsg;
	}

	/**
	 * Returns the configured Max Connection for the passed cluster ip
	 * if no connections configured returns the "DEFAULT" entry
	 */
	public static int getMaximumAllowedClusterConnection(String clusterIp){
		// Unboxing requires the reset to have seeded "DEFAULT". With DEFAULT 5 and one listed IP
		// set to 8, that IP gets 8, and any other IP, including null, gets 5.
		int maxConnection = clusterIpConnectionConfigurationMap.get("DEFAULT");
		if(clusterIpConnectionConfigurationMap.containsKey(clusterIp)) {
			maxConnection = clusterIpConnectionConfigurationMap.get(clusterIp);
		}
		return maxConnection;
	}

	/**
	 * Returns the configured value from the map with the passed queryTableId or DBID or ZUID 
	 * if no configurations are made, returns the value for key 0 ie default value
	 */
	public static int getConfiguredValueFromMap(Long queryTableId,Long dbId, Long zuId, Map<Long, Integer> configurationMap) {
		// Priority runs query table id, then DBID, then ZUID, then key 0L. For example, with {0:6,
		// 42:10, 7:3}, a null query table id, dbId 42 and zuId 7, the result is 10. All IDs share
		// one key space.
		int configuredValue = configurationMap.get(0L);
		//To prioritise the query table level than dbid or zuid
		if(queryTableId != null && configurationMap.containsKey(queryTableId)) {
			configuredValue = configurationMap.get(queryTableId);
		} else if(dbId!=null && configurationMap.containsKey(dbId)) { 
			configuredValue = configurationMap.get(dbId);
		} else if(zuId!=null && configurationMap.containsKey(zuId)) { 
			configuredValue = configurationMap.get(zuId);
		} 
		return configuredValue;
	}

	/**
	 * Returns the configured Max Materialization Level for the passed QueryTableId or DBID or ZUID
	 * if no configurations are made, returns the default value
	 */
	public static int getMaximumAllowedMaterializationLevel(Long queryTableId,Long dbId, Long zuId) {
		return getConfiguredValueFromMap(queryTableId, dbId, zuId, SyncConfigurationUtil.materializationLevelConfigurationMap);
	}

	public static int getQueryTableKillTime(Long queryTableId,Long dbId, Long zuId) {
		// Returns the seeded 6 when no ID matches and no row sets key 0L.
		return getConfiguredValueFromMap(queryTableId, dbId, zuId, SyncConfigurationUtil.queryKillTimeConfigurationMap);
	}

	/**
	 * Types 1 to 4 are first level, order by, limit and union. Any other type falls back to the
	 * global kill time.
	 */
	public static int getQueryTableKillTime(Long dbId, Long zuId,int materializationType) {
		int killTime = ChangeDataController.autoMaterializationLevelQueryKillTime;
		if(materializationType == 1){
			// Type 1 reads index 1 of the first-level row chosen by DBID, then ZUID, then the
			// default; there is no query-table level for these types.
			killTime = getValue(dbId, zuId, 1);
		} else if(materializationType == 2){
			// A null query table id means only the DBID, ZUID or 0L entry can apply.
			killTime = getConfiguredValueFromMap(null,dbId, zuId, orderByQTMaterializationConfigurationMap);
		} else if(materializationType == 3){
			killTime = getConfiguredValueFromMap(null,dbId, zuId, limitQTMaterializationConfigurationMap);
		} else if(materializationType == 4){
			killTime = getConfiguredValueFromMap(null,dbId, zuId, unionQTMaterializationConfigurationMap);
		}
		return killTime;
	}

	/**
	 * Returns true if the configured MaterializationLevel is greater than or equal to 0
	 * Returns false if the configured MaterializationLevel is less than 0
	 */
	public static boolean hasToMaterializeQueryTable(Long dbId, Long zuId) {
		// The cast selects the single-Long overload; a bare null would be ambiguous with the List
		// overload.
		return hasToMaterializeQueryTable((Long)null,dbId, zuId);	
	}

	public static boolean hasToMaterializeQueryTable(Long queryTableId,Long dbId, Long zuId) {
		boolean hasToMaterializeQT = false;
		int maxLevel = getMaximumAllowedMaterializationLevel(queryTableId, dbId,zuId);
		// Only a negative configured level disables materialization; the seeded default of 0
		// enables it.
		if(maxLevel >= 0) {
			hasToMaterializeQT = true;
		}
		return hasToMaterializeQT;
	}

	public static boolean hasToMaterializeQueryTable(List<Long> queryTableIdsList, Long dbId, Long zuId) {
		boolean hasToMaterializeQT = false;
		// A null list skips straight to the DBID and ZUID fallback below.
		if(queryTableIdsList != null) {
			// Stops at the first query table whose lookup gives a non-negative level.
			for(Long queryTableId : queryTableIdsList) {
				hasToMaterializeQT = hasToMaterializeQueryTable(queryTableId, dbId, zuId);
				if(hasToMaterializeQT) {
					break;
				}
			}
		}
		// When no listed table gives true, the result comes from the DBID, the ZUID or the 0L
		// default alone.
		if(!hasToMaterializeQT) {
			hasToMaterializeQT = hasToMaterializeQueryTable(dbId,zuId);
		}
		return hasToMaterializeQT;
	}

	/**
	 * loads the configured exception types into the exception type map
	 * and returns the log message
	 */
	public static String loadQueryTableExceptionTypes() {
		String logMsg = "Configuring Exception Types \n";
		try {
			// Rows hold the Integer id at column 0 and the fragment at column 1. A null result
			// list, or a map not yet created by the reset, throws inside the try and is reported.
			String exceptionTypeQuery = QueryUtil.getSQLString("GetExceptionConfiguration");
			List<Object[]> exceptionTypesList = SQLQueryAPI.getAsListOfArray(exceptionTypeQuery, new RptSlaveAdapter(ChangeDataController.adminCredential));
			for(Object[] exceptionType : exceptionTypesList) {
				logMsg += "exception type configured : "+exceptionType[1].toString()+"\n";
				queryTableExceptionTypeMap.put((Integer)exceptionType[0], exceptionType[1].toString());
			}

		} catch(Exception e) {
			logMsg += "exception caught while loading exception types "+e;
		}
		log(logMsg);
		return logMsg;
	}

	/**
	 * returns the loaded exception id for the passed exception root cause string
	 * returns 0 if exception root cause string doesn't matches any exception configured
	 */
	public static int getQueryTableExceptionId(String exceptionRootCause) {
		int queryTableExceptionId = 0;
		if(!queryTableExceptionTypeMap.isEmpty()) {
			Set<Integer> keySet = queryTableExceptionTypeMap.keySet();
			// HashMap iteration order is unspecified, so when several fragments occur in the root
			// cause, insertion order does not decide which id is returned.
			for(Integer exceptionTypeId : keySet) {
				String exceptionTypeValue = queryTableExceptionTypeMap.get(exceptionTypeId);
				// exceptionRootCause must be non-null whenever the map has entries, since indexOf
				// is called on it.
				if(exceptionTypeValue !=null && exceptionRootCause.indexOf(exceptionTypeValue) != -1) {
					queryTableExceptionId = exceptionTypeId;
					break;
				}
			}
		} 
		return queryTableExceptionId;
	}

	/**
	 * returns the exception type string value for the passed exception id
	 */
	public static String getQueryTableExceptionTypeString(Integer exceptionTypeId) {
		// Returns null for an id that is not configured.
		return queryTableExceptionTypeMap.get(exceptionTypeId);
	}

	/**
	 * returns true if the passed query table exception type matches with any of the configured exception type
	 */
	public static boolean isExceptionTypeAvailable(String exceptionRootCause) {
		boolean isExceptionTypeAvailable = false;
		// A null root cause returns false here rather than throwing.
		if(!queryTableExceptionTypeMap.isEmpty() && exceptionRootCause != null) {
			String[] exceptionTypesConfiguredArray =  queryTableExceptionTypeMap.values().toArray(new String[0]);
			if(exceptionTypesConfiguredArray != null && exceptionTypesConfiguredArray.length > 0) {
				for(String exceptionType : exceptionTypesConfiguredArray) {
					if(exceptionType !=null && exceptionRootCause.indexOf(exceptionType) != -1) {
						isExceptionTypeAvailable = true;
						break;
					}
				}
			}
		} 
		return isExceptionTypeAvailable;
	}

	/**
	 * Loads the user active details for the DBID or ZUID
	 */
	public static String loadUserActiveTimeDetails() {
		String logMsg = "User Active Time Details \n";
		// Rebuilt here rather than in the reset, so this loader can run on its own; if the query
		// fails, the map stays empty.
		userActiveHourMap = new HashMap<Long, String>();
		try {
			String userActiveTimeConfQry = QueryUtil.getSQLString("GetActiveHourConfiguration", true);
			List<Object[]> userActiveTimeList = SQLQueryAPI.getAsListOfArray(userActiveTimeConfQry, new RptSlaveAdapter(ChangeDataController.adminCredential));
			if(userActiveTimeList != null){
				Long zuId;
				for(Object[] userActiveTime: userActiveTimeList){
					zuId = (Long)userActiveTime[0];
					// Null active hours stay null in the map rather than becoming the text "null".
					userActiveHourMap.put(zuId, userActiveTime[1] == null? null:userActiveTime[1].toString());
					logMsg += "Configured User Active Time for ZUID : "+zuId+" AS ACTIVEHOURS : "+userActiveTime[1]+"\n";
				}
			} else {
				logMsg += "No Active Hours has been configured for any users\n";
			}
		} catch(Exception e) {
			logMsg += "exception caught while loading user active times "+e;
		}
		log(logMsg);
		return logMsg;
	}

	/*
	 * Each config row: [0] ZUID or DBID, [1] kill time, [2] max table count, [3] max level,
	 * [4] type (1 level, 2 order by, 3 limit, 4 union), [5] flag (0 excludes the ZUID or DBID)
	 */
	public static String loadQTAutoMaterializeConfigurationDetails(){
		String logMsg = "Initializing QT Auto Materialization Config Details\n";

		try {
			// Rows accumulate into the sets and maps created by the reset, so running this twice
			// without a reset keeps the earlier entries.
			String query = SQLQueryAPI.getSQLString("ZDBFirstLevelQTConfig");
			List<Object[]> autoMaterializeQTConfigList = SQLQueryAPI.getAsListOfArray(query, new RptSlaveAdapter(ChangeDataController.adminCredential));
			if(autoMaterializeQTConfigList != null) {
				for(Object[] configArr : autoMaterializeQTConfigList) {
					if(configArr!=null) {
						// The flag, id, kill time and type columns are unboxed for every row, so a
						// null in any of them throws and ends the loop, keeping the rows read so
						// far.
						int flag = (Integer)configArr[5];
						long zuIdOrDBId = (Long)configArr[0];
						int killTime = (Integer)configArr[1];
						int type = (Integer)configArr[4];
						// Flag 0 adds the ID to the excluded set for its type; any other flag
						// stores it as configured settings. Types outside 1 to 4 are skipped
						// either way.
						if(flag == 0) {
							if(type == 1) {
								firstLevelQTMaterializationExcludedSet.add(zuIdOrDBId);
								logMsg += "Configured QT Auto Materialization LEVEL Excluded List based on zuId or DBId for "+zuIdOrDBId+"\n";
							} else if(type == 2) {
								orderByQTMaterializationExcludedSet.add(zuIdOrDBId);
								logMsg += "Configured QT Auto Materialization ORDER BY Excluded List based on zuId or DBId for "+zuIdOrDBId+"\n";
							}else if(type == 3) {
								limitQTMaterializationExcludedSet.add(zuIdOrDBId);
								logMsg += "Configured QT Auto Materialization LIMIT Excluded List based on zuId or DBId for "+zuIdOrDBId+"\n";
							}else if(type == 4) {
								unionQTMaterializationExcludedSet.add(zuIdOrDBId);
								logMsg += "Configured QT Auto Materialization UNION Excluded List based on zuId or DBId for "+zuIdOrDBId+"\n";
							}
						} else {
							if(type == 1) {
								// The whole row is kept so that getValue can read the kill time,
								// table count and max level from it.
								firstLevelQTMaterializationConfigurationMap.put(zuIdOrDBId, configArr);
								logMsg += "Configured QT Auto Materialization LEVEL Config Map based on zuId or DBID for "+zuIdOrDBId+" for KILLTIME "+configArr[1]+" for MAXTABLECOUNT "+configArr[2]+"\n";
							} else if(type == 2) {
								// For order by, limit and union, only the kill time is kept.
								orderByQTMaterializationConfigurationMap.put(zuIdOrDBId, killTime);
								logMsg += "Configured QT Auto Materialization ORDER BY based on ZUID or DBID for "+zuIdOrDBId+" for KILLTIME "+configArr[1]+"\n";
							} else if(type == 3) {
								limitQTMaterializationConfigurationMap.put(zuIdOrDBId, killTime);
								logMsg += "Configured QT Auto Materialization LIMIT based on ZUID or DBID for "+zuIdOrDBId+" for KILLTIME "+configArr[1]+"\n";
							} else if(type == 4) {
								unionQTMaterializationConfigurationMap.put(zuIdOrDBId, killTime);
								logMsg += "Configured QT Auto Materialization UNION based on ZUID or DBID for "+zuIdOrDBId+" for KILLTIME "+configArr[1]+"\n";
							}
						}
					}
				}
			} else {
				logMsg += "No configuration details found for QT Auto materialization for LEVEL, ORDER BY, LIMIT & UNION so Default Settings will be applied\n";
			}
		} catch(Exception e){
			// The exception detail itself is not included in the message.
			logMsg += "Exception caught while loading QT Auto Materialization configuration details\n";
		}
		log(logMsg);
		return logMsg;
	}

	public static boolean isQTExcludedForAutoMaterialization(Long queryTableId, Set excludedSet) {
		return excludedSet.contains(queryTableId);
	}
	public static boolean isQTExcludedForAutoMaterialization(Long dbId, Long zuId, Set excludedSet, Map includedMap) {
		// A DBID exclusion always wins, and a ZUID exclusion applies unless that DBID is included.
		// For example, with excluded {7} and included keys {42}: dbId 42 with zuId 7 gives false,
		// and dbId 43 with zuId 7 gives true.
		return excludedSet.contains(dbId)? true:(excludedSet.contains(zuId)? !includedMap.containsKey(dbId):false);
	}

	public static boolean isQTIncludedForAutoMaterialization(Long dbId, Long zuId, Set excludedSet, Map includedMap) {
		// Mirrors the exclusion check: a DBID inclusion wins, and a ZUID inclusion applies unless
		// the DBID is excluded. For example, with included {7} and excluded {43}: dbId 42 with
		// zuId 7 gives true, and dbId 43 with zuId 7 gives false.
		return includedMap.containsKey(dbId) ? true:(includedMap.containsKey(zuId)? !excludedSet.contains(dbId):false);
	}

	public static int getMaxTableCountForAutoMaterialization(Long dbId, Long zuId) {
		// Reads index 2 of the selected first-level row; when no DBID or ZUID row exists, the
		// default row's involved tables limit is returned.
		return getValue(dbId, zuId, 2);
	}

	public static int getMaxLevelConfiguredForAutoMaterialization(Long dbId, Long zuId) {
		return getValue(dbId, zuId, 3);
	}

	public static int getValue(Long dbId,Long zuId,int index) {
		// 1 is returned only when not even the 0L default row exists.
		int returnValue = 1;
		Object[] configArr = firstLevelQTMaterializationConfigurationMap.get(0L);
		// The DBID is checked before the ZUID. For example, with a row for ZUID 7 holding max
		// level 4, dbId 42 and zuId 7 with index 3 give 4.
		if(firstLevelQTMaterializationConfigurationMap.containsKey(dbId)) {
			configArr = firstLevelQTMaterializationConfigurationMap.get(dbId);
		} else if(firstLevelQTMaterializationConfigurationMap.containsKey(zuId)) {
			configArr = firstLevelQTMaterializationConfigurationMap.get(zuId);
		}
		if(configArr !=  null) {
			// The cast assumes an Integer at the index, in both the default row and the database
			// rows.
			returnValue = (Integer)configArr[index];
		}
		return returnValue;
	}
	private static void log(String msg){
		// Every loader message is written at INFO level.
		LOGGER.log(Level.INFO, msg);
	}
}
