/*
 * Caches table- and database-level modification and sync timestamps in Redis hashes, converted SQL
 * text in expiring string keys, data-cache key mappings in hashes, and pregeneration jobs in
 * sorted sets scored by enqueue time. A static initializer picks the Redis host whose replication
 * info reports the master role, and canUseRedis gates most metadata calls on that choice. Most
 * operations open a new Jedis connection, select either the column-DB or the general database
 * index, and close it in finally. Metadata reads return null when a required field is missing, so
 * callers can treat null as a cache miss. Metadata writes are pipelined, and a failed write sets a
 * cache-clear flag through SyncUtil.
 */
package com.zoho.columnardb.metadata.redis.cache;

import com.zoho.columnardb.controller.util.DataGridInstanceFetchUtil;
import com.zoho.columnardb.controller.util.SyncUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.TableModDetails;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.Tuple;

public class RedisQueryAPI {

	/**
	 * Port used by every Jedis connection this class opens; host is chosen once in the static
	 * block, and isRWHostAvailable becomes false there when neither candidate host answers as
	 * master.
	 */
	private static int port = 6379;
	private static String host = null;
	private static boolean isRWHostAvailable = true;

	/**
	 * Names of the Redis hashes that hold per-database and per-table timestamps; the field inside
	 * each hash comes from getMemberKey.
	 */
	public static final String REDIS_DB_DML = "VWDBDML";
	public static final String REDIS_OBJ_DML = "VWOBJDML";
	public static final String REDIS_DB_DDL = "VWDBDDL";
	public static final String REDIS_OBJ_DDL = "VWOBJDDL";
	public static final String REDIS_OBJ_LDDL = "VWOBJLDDL";
	public static final String REDIS_DB_SYNC = "VWDBSYNC";
	public static final String REDIS_OBJ_SYNC = "VWOBJSYNC";
	public static final String REDIS_QOBJ_SYNC = "VWQOBJSYNC";
	public static final String REDIS_DB_SYNC_STATUS = "VWDBSYNCSTATUS";
	public static final String REDIS_OBJ_SYNC_FLAG = "VWOBJSYNCFLAG";
	public static final String REDIS_CONV_SQL = "VWCONVSQL";

	/**
	 * Suffixes that getMemberKey appends to a table id, a database id or an instance-and-table id
	 * to build the hash field name.
	 */
	public static final String REDIS_MEMBER_DDL = "_DDL";
	public static final String REDIS_MEMBER_LDDL = "_LDDL";
	public static final String REDIS_MEMBER_DML = "_DML";
	public static final String REDIS_MEMBER_SYNC = "_SYNC";
	public static final String REDIS_MEMBER_STATUS = "_STATUS";
	public static final String REDIS_MEMBER_SYNC_FLAG = "_FLAG";

	/**
	 * Order matters: getTableModDetailsObject reads index 0 as DDL, 1 as DML, 2 as LDDL, 3 as sync
	 * time and 4 as sync flag. The query-table variant has no flag entry, so its results have four
	 * slots.
	 */
	public static final String[] REDIS_TABLE_KEYS = { REDIS_OBJ_DDL, REDIS_OBJ_DML, REDIS_OBJ_LDDL, REDIS_OBJ_SYNC, REDIS_OBJ_SYNC_FLAG };
	public static final String[] REDIS_QTABLE_KEYS = { REDIS_OBJ_DDL, REDIS_OBJ_DML, REDIS_OBJ_LDDL, REDIS_QOBJ_SYNC };
	/**
	 * Holds both sync hashes; getResultSet in all-tables mode keeps at most one of the two sync
	 * values, so its result has one slot fewer than this array (five).
	 */
	public static final String[] REDIS_ALL_TABLE_KEYS = { REDIS_OBJ_DDL, REDIS_OBJ_DML, REDIS_OBJ_LDDL, REDIS_OBJ_SYNC, REDIS_QOBJ_SYNC, REDIS_OBJ_SYNC_FLAG };
	/**
	 * Same layout as the table arrays, except that the first two entries read database-level DDL
	 * and DML times keyed by dbId instead of table-level ones.
	 */
	public static final String[] REDIS_DB_TABLE_KEYS = { REDIS_DB_DDL, REDIS_DB_DML, REDIS_OBJ_LDDL, REDIS_OBJ_SYNC, REDIS_OBJ_SYNC_FLAG };
	public static final String[] REDIS_DB_QTABLE_KEYS = { REDIS_DB_DDL, REDIS_DB_DML, REDIS_OBJ_LDDL, REDIS_QOBJ_SYNC };
	public static final String[] REDIS_DB_KEYS = { REDIS_DB_DDL, REDIS_DB_DML };

	public static final String REDIS_SQL_KEY_PREFIX = "CONV_SQL_";
	public static final String REDIS_DC_CONV_SQL_KEY_PREFIX = "DC_CONV_SQL_";
	/**
	 * 60 * 60 * 24 * 7 = 604800 seconds, so converted SQL entries expire after seven days.
	 */
	public static final int REDIS_CONV_SQL_EXPIRE_SEC = 60 * 60 * 24 * 7;

	public static final String PREGENERATION_QUEUE = "PREGENERATION_QUEUE";
	public static final String PROCESS_SYNCED = "PROCESS_SYNCED";
	public static final String DATACACHE_SUCCESS_ENTRY = "DATACACHE_SUCCESS_ENTRY";
	public static final String CLUSTERID = "CLUSTERID";
	public static final String DBID = "DBID";
	public static final String TABLEIDS = "TABLEIDS";
	public static final String PREGEN_DC_COLUMNAR_ADDITION_KEYS = "PREGEN_DC_COLUMNAR_ADDITION_KEYS";
	public static final String PREGEN_DC_COLUMNAR_ADDITION = "DC_COLUMNAR_ADDITION";
	public static final String PREGEN_DC_COLUMNAR_DELETION = "DC_COLUMNAR_DELETION";
	public static final String PREGEN_SPEED_STATS = "PREGEN_SPEED_STATS";
	public static final String STRING_SPLITTER = "::";
	public static final String DC_CREATETABLEKEY_VS_DCKEY = "DC_CREATETABLEKEY_VS_DCKEY";
	public static final String DC_LAST_SYNC_TIME = "DC_LAST_SYNC_TIME";
	/**
	 * Millisecond spans; for example DAY_CONSTANT is 86,400,000 and HOUR_CONSTANT is 3,600,000,
	 * used as look-back windows for the job queues.
	 */
	public static final long DAY_CONSTANT = 1000 * 60 * 60 * 24l;
	public static final long HOUR_CONSTANT = 1000 * 60 * 60l;
	public static final long MINUTE_CONSTANT = 1000 * 60l;
	public static final long SECOND_CONSTANT = 1000 * 1l;
	
	public static final String COLDB_ON_THE_FLY_SLOW_DBS = "COLDB_ON_THE_FLY_SLOW_DBS_";

	public static final Logger LOGGER = Logger.getLogger(RedisQueryAPI.class.getName());
	/**
	 * Formats today's date into the name of the daily hash written by storePregenStartTimeStats.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	
	static {
		// Tries the primary host first and falls back to the other grid's host; if neither reports
		// master, canUseRedis returns false for the life of the class.
		host = getRedisRWHost(ChangeDataController.colDBRedisHost);
		if(host == null) 
		{
			host = getRedisRWHost(ChangeDataController.colDBOtherGridRedisHost);
			if (host == null)
			{
				isRWHostAvailable = false;
			} 
		}
		 
		LOGGER.log(Level.INFO, "redis selected host :: {0}", host);
	}

	/**
	 * Returns the given host only when its INFO replication section contains "role:master";
	 * on-premise builds, a null or empty host, and any connection or command failure all yield
	 * null.
	 */
	public static String getRedisRWHost(String host) {
		String hostIp = null;
		try {
			if (!(ChangeDataController.isOnPremiseBuild) && (host != null) && (!host.isEmpty())) {
				Jedis jedis = new Jedis(host, RedisQueryAPI.port, ChangeDataController.colDBRedisConnectionTimeout);
				String role = jedis.info("replication");
				if (role != null && role.contains("role:master")) {
					hostIp = host;
				} 	
			}
		} catch (Exception e) {
			hostIp = null;
		}
		return hostIp;
	}

	/**
	 * All three conditions must hold: a master host was found at class load, this grid is
	 * read-write, and the controller allows Redis metadata.
	 */
	public static boolean canUseRedis() {
		return (isRWHostAvailable && DataGridInstanceFetchUtil.isReadWriteDataGrid() && ChangeDataController.canUseRedisMeta);
	}

	public static Jedis getGeneralRedisConnection() {
		return RedisQueryAPI.getRedisConnection(ChangeDataController.generalRedisDatabaseIndex);	
	}

	public static Jedis getColDBRedisConnection() {
		return RedisQueryAPI.getRedisConnection(ChangeDataController.colDBRedisDatabaseIndex);
	}

	/**
	 * Returns a connection on the requested database index, or null for on-premise builds, a
	 * SELECT reply other than OK, or any exception. The caller owns the returned connection and
	 * must pass it to closeRedisConnection.
	 */
	public static Jedis getRedisConnection(int dbIndex) {
		if (!(ChangeDataController.isOnPremiseBuild)) {
			Jedis jedis = null;
			try {					
				jedis = new Jedis(host, port, ChangeDataController.colDBRedisConnectionTimeout);
				String status = jedis.select(dbIndex);
				if ((status == null) || (!status.equalsIgnoreCase("OK"))) {

					return null;
				}
			} catch (Exception ex) {

				LOGGER.log(Level.SEVERE, "Stack Trace {0}", ex);
				return null;
			}
			return jedis;
		}
		return null;

	}

	public static void closeRedisConnection(Jedis jedis) {
		if (jedis != null) {
			jedis.close();

		}
	}

	/**
	 * Reads keys[i]/members[i] pairs one HGET at a time and parses each value as a long. A missing
	 * or empty LDDL field counts as 0, but any other missing field makes the whole result null. In
	 * all-tables mode only one of the two sync values is kept: table sync wins, the query-table
	 * sync is used only when table sync is absent, and a missing flag is filled with 1 for query
	 * tables. For example, sync absent, query sync 500 and no flag gives [ddl, dml, lddl, 500, 1],
	 * while sync 700, query sync 500 and flag 0 gives [ddl, dml, lddl, 700, 0].
	 */
	public static long[] getResultSet(String[] keys, String[] members, Jedis jedis, boolean isAllTablesMode) {
		// In all-tables mode one of the two sync keys never takes a slot, so the array is one
		// shorter than members; j tracks the next free slot independently of i.
		int length = isAllTablesMode ? members.length - 1 : members.length;
		long[] metaDataResult = new long[length];
		boolean isQueryTable = false;
		String tableSyncTime = null;
		String queryTableSyncTime = null;
		int j = 0;
		for (int i = 0; i < members.length; i++) {
			String meta = jedis.hget(keys[i], members[i]);
			if ((meta != null) && (!meta.isEmpty())) {
				if (isAllTablesMode) {
					if (keys[i].equalsIgnoreCase(REDIS_OBJ_SYNC)) {
						tableSyncTime = meta;
					} else if ((tableSyncTime != null) && (keys[i].equalsIgnoreCase(REDIS_QOBJ_SYNC))) {
						continue;
					} else if (keys[i].equalsIgnoreCase(REDIS_QOBJ_SYNC)) {
						queryTableSyncTime = meta;
						isQueryTable = true;
					}
				}
				metaDataResult[j++] = Long.parseLong(meta);
			}
			else {
				if (keys[i].equalsIgnoreCase(REDIS_OBJ_LDDL)) {
					metaDataResult[j++] = 0;
				}
				else {
					boolean isMetaDataNull = true;
					if (isAllTablesMode) {
						// A missing table sync is tolerated here because the query-table sync that
						// follows may supply the value.
						if (keys[i].equalsIgnoreCase(REDIS_OBJ_SYNC)) {
							tableSyncTime = null;
							isMetaDataNull = false;
						}
						else if (keys[i].equalsIgnoreCase(REDIS_QOBJ_SYNC)) {
							queryTableSyncTime = null;
							// Missing query sync is only fatal when table sync was missing too;
							// otherwise no slot is needed.
							if (tableSyncTime != null) {
								isMetaDataNull = false;
							}
						}
						else if (keys[i].equalsIgnoreCase(REDIS_OBJ_SYNC_FLAG) && (isQueryTable)) {
							metaDataResult[j++] = 1;
							isMetaDataNull = false;
						}
					}
					if (isMetaDataNull) {
						metaDataResult = null;
						break;
					}
				}
			}
		}
		return metaDataResult;
	}

	/**
	 * Requires equal-length, non-null arrays and canUseRedis; otherwise returns null without
	 * contacting Redis. Opens its own connection on the column-DB index and always closes it; any
	 * exception, including a value that fails Long.parseLong, yields null.
	 */
	public static long[] hget(String[] keys, String[] members) {
		Jedis jedis = null;
		long[] metaDataResult = null;
		if ((canUseRedis()) && (members != null) && (keys != null) && (members.length == keys.length)) {
			metaDataResult = new long[members.length];

			try {
				jedis = new Jedis(host, RedisQueryAPI.port, ChangeDataController.colDBRedisConnectionTimeout);

				String status = jedis.select(ChangeDataController.colDBRedisDatabaseIndex);
				if ((status != null) && (status.equalsIgnoreCase("OK"))) {
					metaDataResult = getResultSet(keys, members, jedis, false);
				}

			} catch (Exception ex) {
				metaDataResult = null;
				LOGGER.log(Level.SEVERE, "Stack Trace {0}", ex);
			} finally {
				if (jedis != null) {
					jedis.close();
				}
			}
		}
		return metaDataResult;
	}

	/**
	 * Returns [database DDL time, database DML time] for the id, or null when either field is
	 * missing or Redis is unavailable.
	 */
	public static long[] getDBModTime(long dbId) {
		long[] dbModDetails = null;
		String[] keys = new String[] { REDIS_DB_DDL, REDIS_DB_DML };
		String[] members = new String[] { dbId + REDIS_MEMBER_DDL, dbId + REDIS_MEMBER_DML };
		return hget(keys, members);
	}

	/**
	 * Builds the field names parallel to keys, so the result can be passed directly to hget or
	 * getResultSet with the same keys array.
	 */
	public static String[] getMemberKeys(long tableId, long dbId, String[] keys) {
		String[] memberKeys = new String[keys.length];
		for (int i = 0; i < memberKeys.length; i++) {
			memberKeys[i] = getMemberKey(tableId, dbId, keys[i]);
		}
		return memberKeys;
	}

	/**
	 * Table hashes use the table id (table 42 gives "42_DDL"), database hashes use the db id, and
	 * both sync hashes share the field "<instanceID>_42_SYNC" so table and query-table sync times
	 * for the same table use one field name. REDIS_DB_SYNC_STATUS and any key not listed give
	 * null.
	 */
	public static String getMemberKey(long tableId, long dbId, String key) {
		String memberKey = null;
		String syncKey = ChangeDataController.instanceID + "_" + tableId;
		switch (key) {
		case REDIS_DB_DDL:
			memberKey = dbId + REDIS_MEMBER_DDL;
			break;
		case REDIS_DB_DML:
			memberKey = dbId + REDIS_MEMBER_DML;
			break;
		case REDIS_OBJ_LDDL:
			memberKey = tableId + REDIS_MEMBER_LDDL;
			break;
		case REDIS_OBJ_DDL:
			memberKey = tableId + REDIS_MEMBER_DDL;
			break;
		case REDIS_OBJ_DML:
			memberKey = tableId + REDIS_MEMBER_DML;
			break;
		case REDIS_OBJ_SYNC:
		case REDIS_QOBJ_SYNC:
			memberKey = syncKey + REDIS_MEMBER_SYNC;
			break;
		case REDIS_DB_SYNC_STATUS:
			break;
		case REDIS_OBJ_SYNC_FLAG:
			memberKey = syncKey + REDIS_MEMBER_SYNC_FLAG;
			break;
		}
		return memberKey;
	}

	/**
	 * Fetches the values and wraps them; a null from hget gives a null result.
	 */
	public static TableModDetails getTableModDetailsObject(String[] keys, String[] members, boolean isQueryTable) {
		long[] tableMetaInfo = hget(keys, members);
		return getTableModDetailsObject(tableMetaInfo, keys.length, isQueryTable);
	}

	/**
	 * Returns null unless all length slots were filled. Query tables have no flag slot and get
	 * flag 1; other tables take the flag from index 4. The constructor receives index 3 (sync
	 * time) and the flag first, then the DDL, DML and LDDL times, and 0 as its final argument.
	 */
	public static TableModDetails getTableModDetailsObject(long[] tableMetaInfo, int length, boolean isQueryTable) {
		TableModDetails tmd = null;
		if ((tableMetaInfo != null) && (length == tableMetaInfo.length)) {
			int syncFlag = 1;
			if (!isQueryTable) {
				syncFlag = Long.valueOf(tableMetaInfo[4]).intValue();
			}
			tmd = new TableModDetails(tableMetaInfo[3], syncFlag, tableMetaInfo[0], tableMetaInfo[1], tableMetaInfo[2],
					0);
		}
		return tmd;
	}

	/**
	 * Table-level hashes ignore the database id, so -1 is passed for it.
	 */
	public static TableModDetails getTableModDetails(long tableId, boolean isQueryTable) {
		String[] keys = REDIS_TABLE_KEYS;
		if (isQueryTable) {
			keys = REDIS_QTABLE_KEYS;
		}
		return getTableModDetailsObject(keys, getMemberKeys(tableId, -1, keys), isQueryTable);
	}

	/**
	 * Combines database-level DDL/DML times with table-level truncate and sync data for one table.
	 */
	public static TableModDetails getTableDBModDetails(long tableId, long dbId, boolean isQueryTable) {
		String[] keys = REDIS_DB_TABLE_KEYS;
		if (isQueryTable) {
			keys = REDIS_DB_QTABLE_KEYS;
		}

		return getTableModDetailsObject(keys, getMemberKeys(tableId, dbId, keys), isQueryTable);
	}

	/**
	 * Reuses one connection for all tables and is all-or-nothing: if any table lacks a required
	 * field, or an exception occurs, the whole map is null rather than partial.
	 */
	public static Map<Long, TableModDetails> getTableModDetailsMap(List<Long> tableIds, boolean isQueryTable) {
		Map<Long, TableModDetails> tableModDetailsMap = null;
		Jedis jedis = null;
		boolean isMetaDataFetched = false;
		if ((canUseRedis()) && (tableIds != null) && (!tableIds.isEmpty())) {

			try {
				jedis = getColDBRedisConnection();
				if (jedis != null) {
					String[] keys = REDIS_TABLE_KEYS;
					if (isQueryTable) {
						keys = REDIS_QTABLE_KEYS;
					}
					tableModDetailsMap = new HashMap<Long, TableModDetails>();
					long[] tableMetaInfo = null;
					TableModDetails tmd = null;
					for (Long tableId : tableIds) {
						tableMetaInfo = getResultSet(keys, getMemberKeys(tableId, -1, keys), jedis, false);
						tmd = getTableModDetailsObject(tableMetaInfo, keys.length, isQueryTable);
						if (tmd == null) {
							tableModDetailsMap = null;
							isMetaDataFetched = false;
							break;
						}
						tableModDetailsMap.put(tableId, tmd);
						isMetaDataFetched = true;
					}
				}
			} catch (Exception e) {
				tableModDetailsMap = null;
				isMetaDataFetched = false;
				LOGGER.log(Level.SEVERE, "Exception while getting result from Redis : ", e);

			} finally {
				closeRedisConnection(jedis);
			}
		}

		return tableModDetailsMap;
	}

	/**
	 * Handles a mix of ordinary and query tables by reading both sync hashes in all-tables mode.
	 * The expected length is keys.length - 1 = 5, and isQueryTable is false so index 4 is read as
	 * the flag; getResultSet has already put 1 there for query tables.
	 */
	public static Map<Long, TableModDetails> getTableModDetailsMap(Set<Long> tableIds) {
		Map<Long, TableModDetails> tableModDetailsMap = null;
		Jedis jedis = null;
		boolean isMetaDataFetched = false;
		if ((canUseRedis()) && (tableIds != null) && (!tableIds.isEmpty())) {

			try {
				jedis = getColDBRedisConnection();
				if (jedis != null) {
					String[] keys = REDIS_ALL_TABLE_KEYS;
					tableModDetailsMap = new HashMap<Long, TableModDetails>();
					long[] tableMetaInfo = null;
					TableModDetails tmd = null;
					for (Long tableId : tableIds) {
						tableMetaInfo = getResultSet(keys, getMemberKeys(tableId, -1, keys), jedis, true);
						tmd = getTableModDetailsObject(tableMetaInfo, keys.length - 1, false);
						if (tmd == null) {
							tableModDetailsMap = null;
							isMetaDataFetched = false;
							break;
						}
						tableModDetailsMap.put(tableId, tmd);
						isMetaDataFetched = true;
					}
				}
			} catch (Exception e) {
				tableModDetailsMap = null;
				isMetaDataFetched = false;
				LOGGER.log(Level.SEVERE, "Exception while getting result from Redis : ", e);
			} finally {
				closeRedisConnection(jedis);
			}
		}

		return tableModDetailsMap;
	}

	/**
	 * Returns 0 when Redis is unavailable or the field is missing, so callers cannot tell a miss
	 * from a stored zero.
	 */
	public static long getTableDDLModTime(long tableId) {
		long tableDDLModTime = 0l;
		long[] tableModDetails = hget(new String[] { REDIS_OBJ_DDL }, new String[] { tableId + REDIS_MEMBER_DDL });
		tableDDLModTime = tableModDetails != null ? tableModDetails[0] : tableDDLModTime;
		return tableDDLModTime;
	}

	/**
	 * Same 0-on-miss behaviour as getTableDDLModTime, reading the truncate/add time from the LDDL
	 * hash.
	 */
	public static long getTableTruncateAddTime(long tableId) {
		long truncateAddTime = 0l;
		long[] tableModDetails = hget(new String[] { REDIS_OBJ_LDDL }, new String[] { tableId + REDIS_MEMBER_LDDL });
		truncateAddTime = tableModDetails != null ? tableModDetails[0] : truncateAddTime;
		return truncateAddTime;
	}

	public static Map<Long, Long> getTableDDLModTime(List<Long> tableIds) {
		return getTableModOrSyncTime(tableIds, RedisQueryAPI.REDIS_OBJ_DDL, false);
	}

	/**
	 * Copies the set into a list and enables the fallback to query-table sync times, so tables of
	 * either kind can be looked up together.
	 */
	public static Map<Long, Long> getTableSyncTime(Set<Long> tableIds) {
		List<Long> tableList = new ArrayList<Long>();
		if (tableIds != null) {
			tableList.addAll(tableIds);
		}

		return getTableSyncTime(tableList, true);
	}

	public static Map<Long, Long> getTableSyncTime(List<Long> tableIds) {
		return getTableModOrSyncTime(tableIds, RedisQueryAPI.REDIS_OBJ_SYNC, false);
	}

	public static Map<Long, Long> getTableSyncTime(List<Long> tableIds, boolean withQueryTablesSyncTime) {
		return getTableModOrSyncTime(tableIds, RedisQueryAPI.REDIS_OBJ_SYNC, withQueryTablesSyncTime);
	}

	/**
	 * Reads one field per table over a single connection. When the main field is missing and
	 * withQueryTablesSyncTime is set, the same field name is tried in the query-table sync hash;
	 * for REDIS_OBJ_SYNC both hashes use "<instanceID>_<tableId>_SYNC". Any table still missing,
	 * or any exception, makes the whole map null.
	 */
	public static Map<Long, Long> getTableModOrSyncTime(List<Long> tableIds, String key, boolean withQueryTablesSyncTime) {
		Map<Long, Long> tableModMap = null;
		String tableDDLModOrSyncTime = null;
		Jedis jedis = null;
		boolean metaFetch = false;
		if ((canUseRedis()) && (tableIds != null) && (!tableIds.isEmpty())) {

			try {
				jedis = getColDBRedisConnection();
				if (jedis != null) {
					tableModMap = new HashMap<Long, Long>();
					for (Long tableId : tableIds) {
						tableDDLModOrSyncTime = jedis.hget(key, RedisQueryAPI.getMemberKey(tableId, -1, key));
						if (tableDDLModOrSyncTime == null) {
							boolean isMetaDataNull = true;
							if (withQueryTablesSyncTime) {
								tableDDLModOrSyncTime = jedis.hget(RedisQueryAPI.REDIS_QOBJ_SYNC,
										RedisQueryAPI.getMemberKey(tableId, -1, key));
								if (tableDDLModOrSyncTime != null) {
									tableModMap.put(tableId, Long.parseLong(tableDDLModOrSyncTime));
									isMetaDataNull = false;
								}
							}
							if (isMetaDataNull) {
								tableModMap = null;
								metaFetch = false;
								break;
							}
						} else {
							tableModMap.put(tableId, Long.parseLong(tableDDLModOrSyncTime));
							metaFetch = true;
						}
					}
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while getting result from Redis : ", e);
				tableModMap = null;
				metaFetch = false;
			} finally {
				closeRedisConnection(jedis);
			}
		}
		return tableModMap;
	}

	/**
	 * Looks up "CONV_SQL_" + sqlKey on the column-DB index; returns null when Redis is
	 * unavailable, the key is blank, the entry has expired, or the read fails.
	 */
	public static String getConvertedSQLQuery(String sqlKey) {
		Jedis jedis = null;
		String convertedSQLQuery = null;
		if ((canUseRedis()) && (sqlKey != null) && (!sqlKey.isEmpty())) {

			try {
				jedis = getColDBRedisConnection();
				if (jedis != null) {
					convertedSQLQuery = jedis.get(REDIS_SQL_KEY_PREFIX + sqlKey);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while getting result from Redis : ", e);
			} finally {
				closeRedisConnection(jedis);
			}
		}
		return convertedSQLQuery;
	}
	
	/**
	 * Skips the canUseRedis check and rethrows failures instead of returning null. The rethrow
	 * compiles without a throws clause because the try body throws only unchecked exceptions.
	 */
	public static String getConvertedSQLQueryForDC(String sqlKey) {
		Jedis jedis = null;
		String convertedSQLQuery = null;
		if  ((sqlKey != null) && (!sqlKey.isEmpty())) {

			try {
				jedis = getColDBRedisConnection();
				if (jedis != null) {
					convertedSQLQuery = jedis.get(REDIS_DC_CONV_SQL_KEY_PREFIX + sqlKey);
				}
				LOGGER.log(Level.INFO, "getConvertedSQLQueryForDC for key : {0} Converted Query : {1}", 
						new Object[]{sqlKey, convertedSQLQuery});
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while getting result from Redis : ", e);
				throw e;
			} finally {
				closeRedisConnection(jedis);
			}
		}
		return convertedSQLQuery;
	}
	
	/**
	 * Reads from the general database hash "DC_CREATETABLEKEY_VS_DCKEY" + dbId, field dcKey;
	 * errors propagate to the caller after logging.
	 */
	public static String getDCCreateTableKeyForDCKey(String dbId, String dcKey) {
		Jedis jedis = null;
		String createTableKey = null;
		if  ((dcKey != null) && (!dcKey.isEmpty())) {

			try {
				jedis = getGeneralRedisConnection();
				if (jedis != null) {
					createTableKey = jedis.hget(DC_CREATETABLEKEY_VS_DCKEY + dbId, dcKey);
				}
				LOGGER.log(Level.INFO, "getDCCreateTableKeyForDCKey for dbId {0} key : {1} Converted Query : {2}",
						new Object[] { dbId, dcKey, createTableKey });
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while getting result from Redis : ", e);
				throw e;
			} finally {
				closeRedisConnection(jedis);
			}
		}
		return createTableKey;
	}
	
	/**
	 * Writes the mapping read by getDCCreateTableKeyForDCKey; a null or empty dcKey writes
	 * nothing, and errors are rethrown.
	 */
	public static void setDCCreateTableKeyForDCKey(String dbId, String dcKey, String createTableKey) {
		Jedis jedis = null;
		if (dcKey != null && (!dcKey.isEmpty())) {
			try {
				jedis = getGeneralRedisConnection();
				if (jedis != null) {
					jedis.hset(DC_CREATETABLEKEY_VS_DCKEY + dbId, dcKey, createTableKey);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while getting result from Redis : ", e);
				throw e;
			} finally {
				closeRedisConnection(jedis);
			}
		}
	}
	 /**
	  * Reads dcKey's score in the sorted set "DC_LAST_SYNC_TIME" + dbId and truncates it to a
	  * long; null means no score or no connection.
	  */
	 public static Long getLastSyncTimeForDC(String dbId,String dcKey) {
	        Jedis jedis = null;
	        if  ((dcKey != null) && (!dcKey.isEmpty())) {
	            try {
	                jedis = getGeneralRedisConnection();
	                if (jedis != null) {
	                	Double res = jedis.zscore(DC_LAST_SYNC_TIME+dbId, dcKey);
	                	if(res != null)
	                	{
	                		return res.longValue();	
	                	}
	                }
	            } catch (Exception e) {
	                LOGGER.log(Level.SEVERE, "Exception while getting result from Redis : ", e);
	                throw e;
	            } finally {
	                closeRedisConnection(jedis);
	            }
	        }
	        return null;
	    }
	

	/**
	 * Stores under the same "CONV_SQL_" prefix that getConvertedSQLQuery reads, with a seven-day
	 * expiry; failures are only logged.
	 */
	public static void updateConvertedSQLQueryToRedis(String sqlKey, String convertedSQLQuery) {
		Jedis jedis = null;
		if ((canUseRedis()) && (sqlKey != null) && (convertedSQLQuery != null)) {

			try {
				jedis = getColDBRedisConnection();
				if (jedis != null) {
					jedis.setex(REDIS_SQL_KEY_PREFIX + sqlKey, REDIS_CONV_SQL_EXPIRE_SEC, convertedSQLQuery);
					LOGGER.log(Level.INFO, "converted SQL saved into Redis");
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while saving meta data into redis : ", e);
			} finally {
				closeRedisConnection(jedis);
			}
		}
	}

	/**
	 * tmdMap must not be null. A table counts as a query table only when queryTableList is
	 * non-empty and contains it; tables without an entry in tmdMap are skipped.
	 */
	public static void updateTableMetaDataToRedis(Set<Long> tableIds, Set<Long> queryTableList, Map<Long, TableModDetails> tmdMap) {
		if ((canUseRedis()) && (tableIds != null)) {
			for (Long tableId : tableIds) {
				if (tmdMap.get(tableId) != null) {
					boolean isQueryTable = ((queryTableList != null) && (!queryTableList.isEmpty())) ? queryTableList.contains(tableId) : false;
					updateTableMetaDataToRedis(tableId, isQueryTable, tmdMap.get(tableId));
				}
			}
		}
	}

	/**
	 * Treats every listed table as an ordinary table, so the sync flag is written and the
	 * query-table sync hash is not touched.
	 */
	public static void updateTableMetaDataToRedis(List<Long> tableIds, Map<Long, TableModDetails> tmdMap) {
		if ((canUseRedis()) && (tableIds != null)) {
			for (Long tableId : tableIds) {
				if (tmdMap.get(tableId) != null) {
					updateTableMetaDataToRedis(tableId, false, tmdMap.get(tableId));
				}
			}
		}
	}

	/**
	 * Queues all field writes in one pipeline and sends them with sync(). Query tables write to
	 * the query-table sync hash and get no flag; other tables write sync time and flag. Because a
	 * pipeline that fails may leave the hashes partly updated, the catch sets the
	 * coldb.redis.metadata.clearcache flag to true through SyncUtil.
	 */
	public static void updateTableMetaDataToRedis(long tableId, boolean isQueryTable, TableModDetails tmd) {
		Jedis jedis = null;
		if ((canUseRedis()) && (tmd != null)) {

			try {
				jedis = getColDBRedisConnection();
				if (jedis != null) {
					Pipeline pipe = jedis.pipelined();
					pipe.hset(REDIS_OBJ_DDL, getMemberKey(tableId, -1, REDIS_OBJ_DDL),
							"" + tmd.getLastDDLModTime());
					pipe.hset(REDIS_OBJ_DML, getMemberKey(tableId, -1, REDIS_OBJ_DML),
							"" + tmd.getLastDMLModTime());
					pipe.hset(REDIS_OBJ_LDDL, getMemberKey(tableId, -1, REDIS_OBJ_LDDL),
							"" + tmd.getLastTruncateAddTime());
					if (isQueryTable) {
						pipe.hset(REDIS_QOBJ_SYNC, getMemberKey(tableId, -1, REDIS_QOBJ_SYNC),
								"" + tmd.getLastSyncTime());
					} else {
						pipe.hset(REDIS_OBJ_SYNC, getMemberKey(tableId, -1, REDIS_OBJ_SYNC),
								"" + tmd.getLastSyncTime());
						pipe.hset(REDIS_OBJ_SYNC_FLAG, getMemberKey(tableId, -1, REDIS_OBJ_SYNC_FLAG),
								"" + tmd.getLastSyncFlag());
					}
					pipe.sync();
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while saving meta data into redis : ", e);
				SyncUtil.updateRedisCacheClearFlag("coldb.redis.metadata.clearcache", "true");
			} finally {
				closeRedisConnection(jedis);
			}
		}
	}

	/**
	 * syncDetails[0] is the sync time written to either sync hash; for ordinary tables
	 * syncDetails[1] is written as the flag, so that array needs at least two entries.
	 */
	public static void updateTableSyncDataToRedis(long tableId, boolean isQueryTable, String[] syncDetails) {
		Jedis jedis = null;
		if ((canUseRedis()) && (syncDetails != null)) {
			try {
				jedis = getColDBRedisConnection();
				if (jedis != null) {
					Pipeline pipe = jedis.pipelined();
					if (isQueryTable) {
						pipe.hset(REDIS_QOBJ_SYNC, getMemberKey(tableId, -1, REDIS_QOBJ_SYNC), syncDetails[0]);
					}
					else {
						pipe.hset(REDIS_OBJ_SYNC, getMemberKey(tableId, -1, REDIS_OBJ_SYNC), syncDetails[0]);
						pipe.hset(REDIS_OBJ_SYNC_FLAG, getMemberKey(tableId, -1, REDIS_OBJ_SYNC_FLAG), syncDetails[1]);
					}					
					pipe.sync();
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while saving meta data into redis : ", e);
				SyncUtil.updateRedisCacheClearFlag("coldb.redis.metadata.clearcache", "true");
			} finally {
				closeRedisConnection(jedis);
			}
		}
	}

	/**
	 * Writes only when both times are positive; for example [0, 5] is ignored, so a zero never
	 * overwrites a stored database time.
	 */
	public static void updateDBMetaDataToRedis(long dbId, long[] dbModDetails) {
		Jedis jedis = null;
		if ((canUseRedis()) && (dbModDetails != null) && (dbModDetails[0] > 0) && (dbModDetails[1] > 0)) {

			try {
				jedis = getColDBRedisConnection();
				if (jedis != null) {
					Pipeline pipe = jedis.pipelined();
					pipe.hset(REDIS_DB_DDL, getMemberKey(-1, dbId, REDIS_DB_DDL), "" + dbModDetails[0]);
					pipe.hset(REDIS_DB_DML, getMemberKey(-1, dbId, REDIS_DB_DML), "" + dbModDetails[1]);
					pipe.sync();
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while saving meta data into redis : ", e);
				SyncUtil.updateRedisCacheClearFlag("coldb.redis.metadata.clearcache", "true");
			} finally {
				closeRedisConnection(jedis);
			}
		}
	}

	/**
	 * Only checks the read-write grid, not canUseRedis. Clears every field of the sync-related
	 * hashes, leaving DDL/DML/LDDL hashes untouched, and returns 1 whenever a connection was
	 * obtained and no exception escaped.
	 */
	public static int clearSyncDetailsCache() {
		Jedis jedis = null;
		int result = 0;
		if (DataGridInstanceFetchUtil.isReadWriteDataGrid()) {
			try {
				jedis = getColDBRedisConnection();
				if (jedis != null) {
					String[] keyArray = { REDIS_DB_SYNC, REDIS_DB_SYNC_STATUS, REDIS_OBJ_SYNC, REDIS_OBJ_SYNC_FLAG, REDIS_QOBJ_SYNC };
					for (String key : keyArray) {
						// The loop ends at the first hash from which nothing was deleted, so the
						// order of keyArray decides which hashes are reached.
						if (hdelByPattern(jedis, key, "*") == 0) {
							break;
						}
					}
					result = 1;
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while clearing the cache from redis ", e);
			} finally {
				closeRedisConnection(jedis);
			}
		}
		return result;
	}

	/**
	 * Walks the hash with HSCAN using MATCH pattern and a COUNT hint of 10000, deleting matched
	 * fields after each page. It stops when the cursor returns to 0 or after 400 pages, whichever
	 * comes first. Fields already deleted stay in temp and are passed to HDEL again, which counts
	 * only fields actually removed, so the total is not inflated. On an exception, the count
	 * accumulated so far is returned.
	 */
	public static Long hdelByPattern(Jedis jedis, String key, String pattern) {
		long result = 0;
		try {
			Set<String> temp = new HashSet<String>();
			if (jedis != null) {
				ScanParams params = new ScanParams();
				params.count(10000);
				params.match(pattern);
				int cursor = 0;
				int count = 0;
				do {
					ScanResult<Map.Entry<String, String>> res = jedis.hscan(key, String.valueOf(cursor), params);
					List<Map.Entry<String, String>> resultSet = res.getResult();
					Iterator<Map.Entry<String, String>> itr = resultSet.iterator();
					while (itr.hasNext()) {
						Map.Entry<String, String> entry = itr.next();
						temp.add(entry.getKey());
					}
					if (temp.size() > 0) {
						result += jedis.hdel(key, temp.toArray(new String[temp.size()]));
					}
					count += 1;
					cursor = Integer.parseInt(res.getStringCursor());
				} while (cursor != 0 && count < 400);
				return result;
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while clearing meta data from Redis Stack Trace {0}", ex);
		}
		return result;
	}
	
	public static void main(String args[]) {
		
	}

	/**
	 * Adds the job to the per-cluster success sorted set with the current time as score; adding
	 * the same job string again only updates its score.
	 */
	public static void addToDCSuccessQueue(String job, String clusterId) {
		Jedis jedis = null;
		try {
			jedis = RedisQueryAPI.getGeneralRedisConnection();
			if (jedis != null) {
				jedis.zadd(PREGENERATION_QUEUE + DATACACHE_SUCCESS_ENTRY + clusterId, System.currentTimeMillis(), job);
				LOGGER.log(Level.INFO, "addToDCSuccessQueue for Job : {0}", new Object[] { job });
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while addToDCSuccessQueue in Redis ", ex);
		} finally {
			RedisQueryAPI.closeRedisConnection(jedis);
		}
	}

	/**
	 * Builds a JSON job of comma-joined table ids, cluster id and db id, for example ids [3, 7]
	 * give TABLEIDS "3,7", and adds it to the per-cluster PROCESS_SYNCED queue scored by the
	 * current time. The early return on an empty list keeps the trailing-comma substring from
	 * running on an empty string.
	 */
	public static void addToCacheGenQueue(List<Long> tableIds, String clusterID, long dbId) {
		Jedis jedis = null;
		boolean status = false;
		if (tableIds == null || tableIds.size() < 1) {
			return;
		}
		try {
			jedis = RedisQueryAPI.getGeneralRedisConnection();
			if (jedis != null) {
				StringBuffer sb = new StringBuffer();
				for (Long tableId : tableIds) {
					sb.append(tableId).append(",");
				}
				String tableString = sb.toString();
				tableString = tableString.substring(0, tableString.length() - 1);
				JSONObject jobJson = new JSONObject();
				jobJson.put(TABLEIDS, tableString);
				jobJson.put(CLUSTERID, clusterID);
				jobJson.put(DBID, dbId);
				jedis.zadd(PREGENERATION_QUEUE + PROCESS_SYNCED + clusterID, System.currentTimeMillis(),
						jobJson.toString());
				status = true;
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while adding sync lock in Redis ", ex);
		} finally {
			RedisQueryAPI.closeRedisConnection(jedis);
		}
		LOGGER.log(Level.INFO,
				"Adding to cachegen queue for tableIds : {0} ClusterID : {1} DBID : {2} : Success : {3}",
				new Object[] { tableIds.toString(), clusterID, dbId, status });
	}

	/**
	 * Converts the scored range into element-to-score pairs; a null connection or null reply gives
	 * an empty map, never null.
	 */
	protected static Map<String, Double> zrangeByScoreWithScores(Jedis jedis, String key, double min, double max,
			int offset, int count) {
		Map<String, Double> result = new HashMap<String, Double>();
		if (jedis != null) {
			Set<Tuple> temp = jedis.zrangeByScoreWithScores(key, min, max, offset, count);
			if (temp != null) {
				for (Tuple tuple : temp) {
					result.put(tuple.getElement(), tuple.getScore());
				}
			}
		}
		return result;
	}

	/**
	 * Claims up to maxCount jobs scored within [now - timeDiff, now], lowest score first, then
	 * removes them from the queue. Jobs older than the window are never fetched. For example,
	 * timeDiff = HOUR_CONSTANT and now = 10,000,000 selects scores from 6,400,000 to 10,000,000.
	 * If ZREM removes nothing, an empty set is returned instead of the jobs read.
	 */
	public static Set<String> getJobsToProcess(String key, int maxCount, long timeDiff) {
		long curTime = System.currentTimeMillis();
		Jedis jedis = null;
		Set<String> actualJobs = new HashSet<String>();
		try {
			jedis = getGeneralRedisConnection();
			if (jedis == null) {
				return actualJobs;
			}
			Map<String, Double> result = zrangeByScoreWithScores(jedis, key, curTime - timeDiff, curTime, 0, maxCount);
			if (result == null || result.size() < 1) {
				return actualJobs;
			}
			// actualJobs becomes the key view of result, so an exception after this point returns
			// the jobs already read.
			actualJobs = result.keySet();
			int size = actualJobs.size();
			long res = jedis.zrem(key, actualJobs.toArray(new String[size]));
			if (res <= 0) {
				LOGGER.log(Level.INFO,
						"Removing from queue returns : {0}. But actual jobs size is {1}. So returning empty set for key : {2}",
						new Object[] { res, size, key });
				return new HashSet<String>();
			}
			// Each claimed job's score is its enqueue time, which feeds the per-day wait-time
			// statistics.
			for (Map.Entry m : result.entrySet()) {
				Double setTime = (Double) m.getValue();
				storePregenStartTimeStats(jedis, key, setTime.longValue());
			}
			LOGGER.log(Level.INFO, "Fetched  : {0} Jobs for key : {1} With max count : {2}", new Object[] { size, key, maxCount });
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while getting jobs from Redis {0}", ex);
		} finally {
			closeRedisConnection(jedis);
		}
		return actualJobs;
	}


	public static Set<String> getDCCreationQueueKeys() {
		Jedis jedis = null;
		try {
			jedis = getGeneralRedisConnection();
			if (jedis == null) {
				return null;
			}
			return jedis.smembers(PREGEN_DC_COLUMNAR_ADDITION_KEYS);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while getting Dc creation queue keys from Redis {0}", ex);
		} finally {
			RedisQueryAPI.closeRedisConnection(jedis);
		}
		return null;
	}

	/**
	 * Queue key is PREGENERATION_QUEUE + "DC_COLUMNAR_ADDITION" + "::" + nodeID + "::" + dbKey,
	 * with a one-hour look-back window.
	 */
	public static Set<String> getDCCreationJobsToPrcoess(String dbKey, int maxCount) {
		String key = PREGENERATION_QUEUE + PREGEN_DC_COLUMNAR_ADDITION + STRING_SPLITTER + ChangeDataController.nodeID
				+ STRING_SPLITTER + dbKey;
		return getJobsToProcess(key, maxCount, HOUR_CONSTANT);
	}

	/**
	 * Unlike the addition queue, this key has no "::" separator and no database part; the
	 * look-back window is 15 days, or 1,296,000,000 ms.
	 */
	public static Set<String> getDCDeletionJobsToPrcoess(int maxCount) {
		String ip = ChangeDataController.colDBHost;
		String key = PREGENERATION_QUEUE + PREGEN_DC_COLUMNAR_DELETION + ChangeDataController.nodeID;
		return getJobsToProcess(key, maxCount, DAY_CONSTANT * 15);
	}

	/**
	 * Uses the general database index; the private overload closes the connection it is given.
	 */
	public static Set<String> smembers(String key) {
		return smembers(key, getGeneralRedisConnection());
	}

	/**
	 * Takes ownership of jedis and closes it in finally, so callers must not reuse the connection
	 * they pass in.
	 */
	private static Set<String> smembers(String key, Jedis jedis) {
		try {
			if (jedis == null) {
				return null;
			}
			return jedis.smembers(key);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in Redis smembers {0}", ex);
		} finally {
			RedisQueryAPI.closeRedisConnection(jedis);
		}
		return null;
	}

	/**
	 * Like the smembers helper, closes the supplied connection; returns 0 when there is no
	 * connection or the removal fails.
	 */
	private static long srem(String key, String value, Jedis jedis) {
		try {
			if (jedis == null) {
				return 0;
			}
			return jedis.srem(key, value);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while removing set member key {0}  value {1}", new Object[] { key, value });
		} finally {
			RedisQueryAPI.closeRedisConnection(jedis);
		}
		return 0;
	}

	/**
	 * Returns the number of members removed, or null when no connection could be opened or the
	 * command failed.
	 */
	public static Long zrem(String key, String... members) {
		Jedis jedis = null;
		try {
			jedis = RedisQueryAPI.getGeneralRedisConnection();
			if (jedis == null) {
				return null;
			}
			return jedis.zrem(key, members);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "RedisAPI Stack Trace {0}", ex);
		} finally {
			if (jedis != null) {
				RedisQueryAPI.closeRedisConnection(jedis);
			}
		}
		return null;
	}

	/**
	 * Double.MIN_VALUE is the smallest positive double, so members with a score of zero or below
	 * fall outside this range.
	 */
	public static Set<String> zrevrangeByScore(String key, int count) {
		return zrevrangeByScore(key, Double.MAX_VALUE, Double.MIN_VALUE, 0, count);
	}

	/**
	 * Returns up to count members from highest to lowest score within [min, max] after skipping
	 * offset; null on no connection or error.
	 */
	public static Set<String> zrevrangeByScore(String key, double max, double min, int offset, int count) {
		Jedis jedis = null;
		try {
			jedis = RedisQueryAPI.getGeneralRedisConnection();
			if (jedis == null) {
				return null;
			}
			return jedis.zrevrangeByScore(key, max, min, offset, count);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "RedisAPI Stack Trace {0}", ex);
		} finally {
			if (jedis != null) {
				RedisQueryAPI.closeRedisConnection(jedis);
			}
		}
		return null;
	}

	/**
	 * Converts the job's wait into whole minutes, buckets it, and increments that bucket in a hash
	 * named by today's date + PREGEN_SPEED_STATS + queue key. For example, a job enqueued 7
	 * minutes ago increments "5-10".
	 */
	private static void storePregenStartTimeStats(Jedis jedis, String key, long setTime) {
		long diff = (System.currentTimeMillis() - setTime) / MINUTE_CONSTANT;
		String res = getDiffTimeWindow(diff);
		String dateStr = DATE_FORMAT.format(new Date());
		jedis.hincrBy(dateStr + PREGEN_SPEED_STATS + key, res, 1);
		LOGGER.log(Level.INFO, "Pregen Speed stats for key : {0} Window : {1}", new Object[] { key, res });
	}

	/**
	 * Lower bounds are inclusive and upper bounds exclusive: 2 gives "2-5", 45 gives "45-60", 60
	 * or more gives ">1 hour", and a negative difference falls into "0-2".
	 */
	private static String getDiffTimeWindow(long diff) {
		return diff < 2 ? "0-2"
				: (diff < 5 ? "2-5"
						: (diff < 10 ? "5-10"
								: (diff < 20 ? "10-20"
										: (diff < 30 ? "20-30"
												: (diff < 45 ? "30-45" : (diff < 60 ? "45-60" : ">1 hour"))))));
	}

	/**
	 * Reads from the column-DB index, unlike the public smembers, which uses the general index.
	 */
	public static Set<String> getDowngradedDatabasesForDeletionTask(String key) {
		return smembers(key, getColDBRedisConnection());
	}

	/**
	 * Removes one member from the set on the column-DB index and returns the count removed, 0 on
	 * failure.
	 */
	public static long removeDowgradedDatabasesFromSet(String key, String value) {
		return srem(key, value, getColDBRedisConnection());
	}

}
