/*
 * Builds and serves an NLP data model of a MySQL database: its tables, typed columns, foreign-key
 * relations, and clusters of related tables. Each public getter first calls loadCache, which binds
 * every map field to the MySQLRAZDMCache kept for that dbID by a shared handler. If that cache is
 * not yet marked as built, the getter then calls createRAZDM. createRAZDM reads
 * information_schema, gives each lowercased table and column name an ID from the cache's unique-ID
 * source, and passes the relations to NLPClusterCreator to group tables into clusters. Results
 * stay in the cache, so later calls for the same dbID reuse them, while the instance fields always
 * point at the cache loaded last.
 */
package com.zoho.nlp.raz.remotedb.mysql;

import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.datamodel.graph.DBParentChildRelData;
import com.zoho.nlp.datamodel.meta.ColumnProperty;
import com.zoho.nlp.datamodel.meta.DefaultType;
import com.zoho.nlp.datamodel.meta.NLPColumn;
import com.zoho.nlp.datamodel.meta.NLPTable;
import com.zoho.nlp.datamodel.meta.NLPTableRelation;
import com.zoho.nlp.datamodel.meta.TablePriority;
import com.zoho.nlp.datastructure.BidirectionalMap;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.raz.SetupRAZAQL;
import com.zoho.nlp.raz.datamodel.NLPClusterCreator;
import com.zoho.nlp.raz.datamodel.meta.RAZDMMeta;
import com.zoho.nlp.raz.datamodel.meta.RAZDefaultType;
import com.zoho.nlp.raz.demo.SQLRAZDemo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MySQLRAZDMMeta extends RAZDMMeta {

	/**
	 * Shared handler that keeps one MySQLRAZDMCache per dbID; lookups and registration happen in
	 * loadCache.
	 */
	private MySQLRAZDMCacheHandler cacheHandler = MySQLRAZDMCacheHandler.getInstance();
	/**
	 * Cache of the dbID passed to the current call, replaced on every loadCache.
	 */
	private MySQLRAZDMCache cache;

	/**
	 * These collections are the cache's own, fetched in loadCache, so writes through them land in
	 * the cache directly. This map is keyed by the table name as MySQL reports it, not lowercased.
	 */
	private Map<String,NLPTable>	tblNameVSNLPTable;
	private Map<Long,NLPTable>		tableIDVSNLPTable;

	/**
	 * Keyed by lowercased table name; colNameVSColID below is keyed by lowercased "table.column".
	 */
	private Map<String,Long>		tblNameVSTblID;
	/**
	 * Maps each lowercased name back to the original-case name, so relation data can carry the
	 * names MySQL reported.
	 */
	private Map<String,String>		lcTblVSOrgTbl;

	private Map<String,Long>		colNameVSColID;
	private Map<String,String>		lcTblColVSOrgTblCol;

	/**
	 * Both cluster maps come from NLPClusterCreator in createNLPDatabase, which also stores them
	 * into the cache because it replaces these field references.
	 */
	private BidirectionalMap<Long, Integer> tblIDVSClusterID;
	private Map<Integer, Set<Long>> clusterIDVSTblIDs;

	private Map<Long,Map<Long,NLPColumn>>	nlpColMap;

	private Set<DBParentChildRelData> dbRelInfoSet;
	/**
	 * Relations grouped under the cluster ID of the referencing table.
	 */
	private Map<Long, List<NLPTableRelation>> nlpTblRelMap;

	private Set<String> pkTblCols;
	/**
	 * Lowercased "table.column" names of referencing foreign-key columns, filled by getDBRelInfo
	 * and read by getColumnProperty.
	 */
	private Set<String> fkTblCols;

	private static final Logger LOGGER = Logger.getLogger(MySQLRAZDMMeta.class.getName());

	@Override
	public Long[] getNLPClusterIDs(Long dbID) {

		loadCache(dbID);

		if(!cache.isNlpDBCreated()) {
			createRAZDM(dbID);
		}

		// Cluster IDs are stored as Integer keys and widened to Long for the returned array.
		Set<Integer> clusterIDSet = clusterIDVSTblIDs.keySet();

		if(clusterIDSet != null) {

			List<Long> clusterIDs = new ArrayList<>();
			for(Integer clusterID : clusterIDSet) {
				clusterIDs.add(Long.valueOf(clusterID));
			}
			return clusterIDs.toArray( new Long[clusterIDs.size()] );
		}

		return new Long[0];
	}

	@Override
	public NLPTable[] getNLPTables(Long dbID, Long clusterID) {

		loadCache(dbID);

		if(!cache.isNlpDBCreated()) {
			createRAZDM(dbID);
		}

		// The Long cluster ID is narrowed with intValue to match the Integer keys; an unknown
		// cluster gives an empty array.
		Set<Long> tableIDs = clusterIDVSTblIDs.get(clusterID.intValue());
		List<NLPTable> nlpTables = new ArrayList<>();

		if(tableIDs != null) {

			for(Long tableID : tableIDs) {
				NLPTable nlpTable = tableIDVSNLPTable.get(tableID);
				nlpTables.add(nlpTable);
			}
		}
		return nlpTables.toArray( new NLPTable[nlpTables.size()] );
	}

	@Override
	public NLPColumn[] getNLPColumns(Long dbID, Long clusterID, Long tableID) {

		loadCache(dbID);

		if(!cache.isNlpDBCreated()) {
			createRAZDM(dbID);
		}

		// Columns are found by table ID alone; the clusterID argument is not consulted.
		Map<Long,NLPColumn> nlpTblMap = nlpColMap.get(tableID);
		Collection<NLPColumn> nlpCols = nlpTblMap.values();
		return nlpCols.toArray( new NLPColumn[nlpCols.size()] );
	}

	@Override
	public NLPTableRelation[] getNLPTableRelations(Long dbID, Long clusterID) {

		loadCache(dbID);

		if(!cache.isNlpDBCreated()) {
			createRAZDM(dbID);
		}

		// Unlike clusterIDVSTblIDs, this map is keyed by Long, so clusterID is used as given.
		List<NLPTableRelation> nlpTblRels = nlpTblRelMap.get(clusterID);

		if(nlpTblRels != null) {
			return nlpTblRels.toArray( new NLPTableRelation[nlpTblRels.size()] );
		}

		return new NLPTableRelation[0];
	}

	@Override
	public Boolean isDBMetaModified(Long createdTime, Long dbID) {

		loadCache(dbID);

		if(!cache.isNlpDBCreated()) {
			createRAZDM(dbID);
		}

		// Always reports the metadata as unmodified; the call only makes sure the model has been
		// built for this dbID.
		return Boolean.FALSE;
	}

	/**
	 * Columns must be read before relations, because getDBRelInfo resolves original names through
	 * the maps that updateTableColumns fills. Any failure is logged and swallowed, and the
	 * database is then left unmarked so a later call builds it again. Nothing is built when a connection setting or the
	 * database name is null.
	 */
	private void createRAZDM(Long dbID) {

		Connection conn = null;

		try {

			String url = SetupRAZAQL.dbURL;
			String uName = SetupRAZAQL.userName;
			String password = SetupRAZAQL.password;
			String dbName = SQLRAZDemo.getDBName(dbID);
          
			// Loads the MySQL JDBC driver class by name before DriverManager is asked for a
			// connection.
			Class.forName("com.mysql.jdbc.Driver");
			if (url != null && dbName != null && uName != null && password != null) {

			    // The database name is appended to the base URL as a path segment, so the
			    // connection is opened on that schema.
			    conn = DriverManager.getConnection(url+"/"+dbName, uName, password);
				LOGGER.log(Level.INFO, " Database connection established successfully");

				// This first pass creates the tables, IDs and original-name maps that getDBRelInfo
				// resolves names through.
				updateTableColumns(conn, dbName);
				Set<DBParentChildRelData> dbRelMetaDataSet = getDBRelInfo(conn, dbName);
				// The second pass reuses the IDs already assigned, because getTblID and getColID
				// return existing entries. Each column is rebuilt under the same ID, replacing the
				// first-pass NLPColumn, while the NLPTable objects are kept.
				updateTableColumns(conn, dbName);
				createNLPDatabase(dbRelMetaDataSet, dbID);
			}
			// This line is also reached when a setting is null, so an empty model is marked built.
			// Query errors are caught inside the two readers, so they do not stop the mark either.
			cache.setNlpDBCreated(Boolean.TRUE);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occured", e);
		}
		finally {

			if(conn != null) {

				try {
					conn.close();
				}
				catch(SQLException ex) {
					LOGGER.log(Level.SEVERE,"Exception occured", ex);
				}
			}
		}
	}

	/**
	 * Reads every column of the schema from information_schema.columns. For each row it registers
	 * the table and column IDs and names, then builds an NLPColumn from the MySQL type, the key
	 * flag and the known foreign keys.
	 */
	private void updateTableColumns(Connection conn, String dbName) throws SQLException{

		String tblNameHdr = "TABLE_NAME";
		String colNameHdr = "COLUMN_NAME";
		String dataTypeHdr = "DATA_TYPE";
		String charMaxLenHdr = "CHARACTER_MAXIMUM_LENGTH";
		String columnKeyHdr = "COLUMN_KEY";

		String query = "SELECT " + tblNameHdr + "," + colNameHdr + "," + dataTypeHdr + "," + charMaxLenHdr +
		"," + columnKeyHdr + " " + "FROM information_schema.columns WHERE table_schema = ?";

		PreparedStatement stmt = null;		
		ResultSet rs = null;
		
		try{	

			stmt = conn.prepareStatement(query);
			stmt.setString(1, dbName);
			rs = stmt.executeQuery();

			if(rs != null) {

				while(rs.next()) {

					String tableName = rs.getString(tblNameHdr);
					// IDs come from the lowercased name, so "Orders" and "ORDERS" share one ID.
					Long tableID = getTblID(tableName);

					String columnName = rs.getString(colNameHdr);
					Long columnID = getColID(tableName, columnName);

					String dataType = rs.getString(dataTypeHdr);
					String columnKey = rs.getString(columnKeyHdr);
					String charMaxLen = rs.getString(charMaxLenHdr);

					updateLowerCasedTblVSOrgTblName(tableName);
					updateLowerCasedColVSOrgColName(tableName, columnName);
					ColumnType columnType = getColumnType(dataType, charMaxLen);
					Boolean primaryKey = isPrimaryKey(columnKey);
					// The lookup lists in fkTblCols are filled later by getDBRelInfo, so createRAZDM
					// reads the columns again after it to assign LOOKUP.
					ColumnProperty columnProperty = getColumnProperty(tableName, columnName, primaryKey);

					DefaultType defaultType = getDefaultType(columnType);

					NLPTable nlpTable = null;
					// This lookup uses the original-case name, so each distinct spelling from
					// MySQL gets its own NLPTable entry.
					if(tblNameVSNLPTable.containsKey(tableName)) {
						nlpTable = tblNameVSNLPTable.get(tableName);
					} else {
						nlpTable = new NLPTable(tableID, tableName, new HashSet<>(), TablePriority.DEFAULT, Boolean.TRUE, null);
						tblNameVSNLPTable.put(tableName, nlpTable);
						tableIDVSNLPTable.put(tableID, nlpTable);
					}

					NLPColumn nlpColumn = new NLPColumn(columnID, columnName, columnType, columnProperty, defaultType);

					// put overwrites any column with the same ID, which is how the second read
					// replaces first-pass columns.
					if(nlpColMap.containsKey(tableID)) {

						Map<Long,NLPColumn> nlpTblMap = nlpColMap.get(tableID);
						nlpTblMap.put(columnID, nlpColumn);
					}
					else {

						Map<Long,NLPColumn> nlpTblMap = new HashMap<>();
						nlpTblMap.put(columnID, nlpColumn);
						nlpColMap.put(tableID, nlpTblMap);

					}
				}
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occured while reading table meta info", e);
		}
		finally {	       	
			stmt.close();
			rs.close();
		}
	}

	/**
	 * Reads KEY_COLUMN_USAGE rows whose referenced schema is dbName, that is, foreign keys
	 * pointing into this database. The referencing table and column are called parent here, and
	 * the referenced ones child.
	 */
	private Set<DBParentChildRelData> getDBRelInfo(Connection conn, String dbName) throws SQLException {

		String tableNameHdr = "TABLE_NAME";
		String columnNameHdr = "COLUMN_NAME";
		String refTableNameHdr = "REFERENCED_TABLE_NAME";
		String refColNameHdr = "REFERENCED_COLUMN_NAME";

		String metaQuery = "SELECT " + tableNameHdr + "," + columnNameHdr + "," + 
		" " + refTableNameHdr + "," + refColNameHdr + " " + "FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE WHERE REFERENCED_TABLE_SCHEMA=?";

		PreparedStatement stmt = null;		
		ResultSet rs = null;
		
		try{	

			stmt = conn.prepareStatement(metaQuery);
			stmt.setString(1, dbName);
			rs = stmt.executeQuery();

			if(rs != null) {

				while(rs.next()) {

					String parentTblName = rs.getString(tableNameHdr);
					// Names are lowercased before ID lookup so they resolve to the IDs assigned in
					// updateTableColumns.
					parentTblName = parentTblName.toLowerCase();
					Long parentTblID = getTblID(parentTblName);

					String parentColName = rs.getString(columnNameHdr);
					parentColName = parentColName.toLowerCase();
					Long parentColID = getColID(parentTblName, parentColName);

					String childTblName = rs.getString(refTableNameHdr);
					childTblName = childTblName.toLowerCase();
					Long childTblID = getTblID(childTblName);

					String childColName = rs.getString(refColNameHdr);
					childColName = childColName.toLowerCase();
					Long childColID = getColID(childTblName, childColName);

					String fkCol = getTblColName(parentTblName, parentColName);
					String lowerCasedTblCol = fkCol.toLowerCase();
					// Marks the referencing column so the second column pass gives it the LOOKUP
					// property.
					fkTblCols.add(lowerCasedTblCol);

					// Original-case names come from the maps filled by the preceding
					// updateTableColumns call.
					String orgParentTblName = getOrgTblName(parentTblName);
					String orgChildTblName = getOrgTblName(childTblName);
					String orgParentColName = getOrgColName(parentTblName, parentColName);
					String orgChildColName = getOrgColName(childTblName, childColName);

					DBParentChildRelData dbRelInfo = new DBParentChildRelData(parentTblID, 
                                             orgParentTblName, childTblID, orgChildTblName, parentColID, 
															orgParentColName, childColID, orgChildColName);
					// dbRelInfoSet belongs to the cache, and this same set is what the method
					// returns.
					dbRelInfoSet.add(dbRelInfo);
				}
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occured while reading table meta info", e);
		}
		finally {	       	
			stmt.close();
			rs.close();
		}

		return dbRelInfoSet;
	}

	/**
	 * Every known table ID is passed to the cluster creator, including tables with no relation,
	 * alongside the relation data.
	 */
	private void createNLPDatabase(Set<DBParentChildRelData> dbRelMetaDataSet, Long dbID) throws Exception{

		Collection<Long> tableIDs = tblNameVSTblID.values();

		NLPClusterCreator nlpClusterCreator = new NLPClusterCreator();
		nlpClusterCreator.updateRelMetaData(dbRelMetaDataSet, new HashSet<Long>(tableIDs));
		nlpClusterCreator.createDBGraphModel(Boolean.TRUE);
		clusterIDVSTblIDs = nlpClusterCreator.getClusterIDVSTableIDMap();
		cache.setClusterIDVSTblIDs(clusterIDVSTblIDs);
		tblIDVSClusterID = nlpClusterCreator.getTableIDVSClusterIDMap();
		cache.setTblIDVSClusterID(tblIDVSClusterID);

		// dbRelInfoSet is the same cache-held set that getDBRelInfo returned as dbRelMetaDataSet.
		if(dbRelInfoSet != null) {

			for(DBParentChildRelData dbParentChildRelData : dbRelInfoSet) {

				NLPTableRelation nlpTableRelation = new NLPTableRelation(dbParentChildRelData.getParentTblID(),
										dbParentChildRelData.getParentColID(), 
										dbParentChildRelData.getChildTblID(),
										dbParentChildRelData.getChildColID());

				Long parentTblID = nlpTableRelation.getParentTableID();
				// Each relation is filed under the cluster of its referencing table; the Integer
				// cluster ID is widened to Long to match nlpTblRelMap's keys.
				Long clusterID = tblIDVSClusterID.getVal(parentTblID).longValue();

				if(nlpTblRelMap.containsKey(clusterID)) {
					nlpTblRelMap.get(clusterID).add(nlpTableRelation);
				}
				else {
					List<NLPTableRelation> nlpTblRels = new ArrayList<>();
					nlpTblRels.add(nlpTableRelation);
					nlpTblRelMap.put(clusterID, nlpTblRels);
				}
			}
		}
	}

	/**
	 * Returns the existing ID for a lowercased name, or draws the next one from cache.getUniqueID
	 * and stores it.
	 */
	private Long getTblID(String tableName) {
		tableName = tableName.toLowerCase();
		if(tblNameVSTblID.containsKey(tableName)) {
			return tblNameVSTblID.get(tableName);
		}
		else {
			Long tblID = cache.getUniqueID();
			tblNameVSTblID.put(tableName, tblID);
		}
		return tblNameVSTblID.get(tableName);
	}

	/**
	 * Key is the lowercased "table.column", for example "orders.customerid", so case variants
	 * share one column ID.
	 */
	private Long getColID(String tableName, String columnName) {
		tableName = tableName.toLowerCase();
		columnName = columnName.toLowerCase();
		String tblColName = getTblColName(tableName, columnName);

		if(colNameVSColID.containsKey(tblColName)) {
			return colNameVSColID.get(tblColName);
		}
		else {
			Long colID = cache.getUniqueID();
			colNameVSColID.put(tblColName, colID);
		}
		return colNameVSColID.get(tblColName);
	}

	/**
	 * Joins with a dot; getOrgColName relies on this separator when it splits the stored name.
	 */
	private String getTblColName(String tableName, String columnName) {
		return tableName + "." + columnName;
	}

	private void updateLowerCasedTblVSOrgTblName(String tableName) {

		String lowerCasedTblName = tableName.toLowerCase();
		// If two spellings lower to the same name, the later row overwrites the earlier one.
		lcTblVSOrgTbl.put(lowerCasedTblName, tableName);
	}

	private String getOrgTblName(String tableName) {

		String lowerCasedTblName = tableName.toLowerCase();
		return lcTblVSOrgTbl.get(lowerCasedTblName);
	}

	private void updateLowerCasedColVSOrgColName(String tableName, String colName) {

		String lowerCasedTblName = tableName.toLowerCase();
		String lowerCasedColName = colName.toLowerCase();

		String lcTblColName = getTblColName(lowerCasedTblName, lowerCasedColName);
		String tblColName = getTblColName(tableName, colName);
		lcTblColVSOrgTblCol.put(lcTblColName, tblColName);
	}

	/**
	 * Maps a MySQL DATA_TYPE to a ColumnType. For text types the maximum length decides the type:
	 * varchar(50) reports "50" and gives PLAIN, while varchar(255) reports "255" and gives
	 * MULTI_LINE. Unlisted types such as tinyint, and a null type, give PLAIN.
	 */
	private ColumnType getColumnType(String dataType, String charMax) {

		if(dataType != null) {

			switch(dataType) {

				case "int": 
				case "bigint":
					return ColumnType.NUMBER;

				case "varchar":
				case "text":
				case "longtext":
					if(isText(charMax)) {
						return ColumnType.PLAIN;
					}
					else {
						return ColumnType.MULTI_LINE;
					}

				case "double":
				case "float":
				case "decimal":
					return ColumnType.DECIMAL_NUMBER;

				case "date":
				case "time":
				case "datetime":
				case "timestamp":
					return ColumnType.DATE;

				default:
					return ColumnType.PLAIN;
			}
		}
		return ColumnType.PLAIN;
	}

	/**
	 * A null or "null" length counts as short. A length longer than three characters, such as
	 * "65535" for text, is rejected without parsing. Otherwise the length must be at most 100:
	 * "100" gives TRUE and "255" gives FALSE. A parse failure gives FALSE.
	 */
	private Boolean isText(String characterCount) {

		try {

			if(characterCount == null) {
				return Boolean.TRUE;
			}
			else if(characterCount.equalsIgnoreCase("null")) {
				return Boolean.TRUE;
			}
			else if(characterCount.length()>3) {
				return Boolean.FALSE;
			}
			Integer charCount = Integer.parseInt(characterCount);
			if(charCount<=100) { 
				return Boolean.TRUE;
			}
			else {
				return Boolean.FALSE;
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occured",e);
			return Boolean.FALSE; 
		}
	}

	private Boolean isPrimaryKey(String columnKey) {
		// COLUMN_KEY is "PRI" for primary-key columns; other values such as "UNI" or "MUL" count
		// as not primary.
		return columnKey != null && columnKey.equals("PRI");
	}

	/**
	 * A column that is both a primary key and a foreign key gets PRIMARY, because that test comes
	 * first.
	 */
	private ColumnProperty getColumnProperty(String tableName, String columnName, Boolean primaryKey) {

		if(primaryKey != null && primaryKey) {
			return ColumnProperty.PRIMARY;
		}
		String tblColName = getTblColName(tableName, columnName).toLowerCase();
		if(fkTblCols.contains(tblColName)) {
			return ColumnProperty.LOOKUP;
		}
		return ColumnProperty.NO_PROPERTY;
	}

	/**
	 * Date-like types become DATE, types DataModelUtil treats as numeric become MEASURE, and
	 * everything else becomes DIMENSION.
	 */
	private DefaultType getDefaultType(ColumnType columnType) {

		if(DataModelUtil.isEntityTypeDate(columnType)) {

			return RAZDefaultType.DATE;

		}
		else if(DataModelUtil.isEntityTypeNumeric(columnType)) {

			return RAZDefaultType.MEASURE;

		}
		return RAZDefaultType.DIMENSION;
	}

    private String getOrgColName(String tableName, String columnName) {

    	String lowerCasedTblName = tableName.toLowerCase();
    	String lowerCasedColName = columnName.toLowerCase();
    	String lcTblColName = getTblColName(lowerCasedTblName, lowerCasedColName);
		String orgTblCol = lcTblColVSOrgTblCol.get(lcTblColName);
		// Keeps only the part after the dot: "Orders.CustomerID" gives "CustomerID".
		return orgTblCol.split("\\.")[1];
	}

	/**
	 * On first use of a dbID this creates and registers an empty cache. Every field is then
	 * rebound to that cache's collections, so all later work writes into the cache for this dbID.
	 */
	private void loadCache(Long dbID) {

		if(cacheHandler.contains(dbID)) {
			cache = cacheHandler.getCache(dbID);
		}
		else {
			cache = new MySQLRAZDMCache();
			cacheHandler.addCache(dbID, cache);
		}

		tblNameVSNLPTable = cache.getTblNameVSNLPTable();
		pkTblCols = cache.getPkTblCols();
		fkTblCols = cache.getFkTblCols();

		tblNameVSTblID = cache.getTblNameVSTblID();
		lcTblColVSOrgTblCol = cache.getLcTblColVSOrgTblCol();
		lcTblVSOrgTbl = cache.getLcTblVSOrgTbl();

		colNameVSColID = cache.getColNameVSColID();

		tableIDVSNLPTable = cache.getTableIDVSNLPTable();
		nlpColMap = cache.getNlpColMap();

		dbRelInfoSet = cache.getDbRelInfoSet();
		nlpTblRelMap = cache.getNlpTblRelMap();
		tblIDVSClusterID = cache.getTblIDVSClusterID();
		clusterIDVSTblIDs = cache.getClusterIDVSTblIDs();
	}
}
