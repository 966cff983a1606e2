/*
 * Reads a MySQL schema's tables, columns and foreign keys from information_schema and turns them
 * into NLPTable, NLPColumn and NLPTableRelation objects, grouped into clusters by
 * NLPClusterCreator. The constructor does all the work through createRAZDM, and the overridden
 * getters then only read the filled maps. Each column is also sampled, as its distinct values or a
 * min/max range, and kept by table and column ID for getColumnDataHolder. Table and column IDs
 * come from one shared counter and are keyed by lower-cased names, while separate maps keep the
 * original spellings for the relation data.
 */
package com.zoho.nlp.raz.remotedb;

import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.datamodel.data.ColumnData;
import com.zoho.nlp.datamodel.data.DateColumnData;
import com.zoho.nlp.datamodel.data.NumericColumnData;
import com.zoho.nlp.datamodel.data.StringColumnData;
import com.zoho.nlp.datamodel.graph.DBParentChildRelData;
import com.zoho.nlp.datamodel.meta.ColumnProperty;
import com.zoho.nlp.datamodel.meta.DefaultType;
import com.zoho.nlp.datamodel.meta.NLPColumn;
import com.zoho.nlp.datamodel.meta.NLPTable;
import com.zoho.nlp.datamodel.meta.NLPTableRelation;
import com.zoho.nlp.datamodel.meta.TablePriority;
import com.zoho.nlp.datastructure.BidirectionalMap;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.raz.datamodel.NLPClusterCreator;
import com.zoho.nlp.raz.datamodel.meta.RAZDefaultType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MySQLToRAZDataModel extends DBToRAZDataModel{

	/**
	 * Counter behind getUniqueID; it starts at 0 and each new table or column name takes the next
	 * value.
	 */
	private long uniqueID;

	/**
	 * Tables keyed by the name exactly as information_schema returns it; cleared between the two
	 * updateTableColumns passes so the second pass builds fresh NLPTable objects.
	 */
	private Map<String, NLPTable> tblNameVSNLPTable;
	
	/**
	 * The same tables keyed by ID; it is not cleared, because the second pass reuses the IDs and
	 * its put replaces each entry.
	 */
	private Map<Long,NLPTable> tableIDVSNLPTable;
	
	/**
	 * Lower-cased table name to ID; kept across both passes so a table keeps its ID, and "Orders"
	 * and "orders" share one ID.
	 */
	private Map<String,Long> tblNameVSTblID;
	/**
	 * Lower-cased table name to its original spelling, read by getOrgTblName.
	 */
	private Map<String, String> lcTblVSOrgTbl;
	/**
	 * Lower-cased "table.column" key to column ID.
	 */
	private Map<String,Long> colNameVSColID;

	/**
	 * Lower-cased "table.column" to the original "Table.Column" text, which getOrgColName splits
	 * to recover the column's spelling.
	 */
	private Map<String,String> lcTblColVSOrgTblCol;
	
	/**
	 * Table ID to cluster ID as NLPClusterCreator reports it; remains null until createNLPDatabase
	 * assigns it.
	 */
	private BidirectionalMap<Long,Integer> tblIDVSClusterID;
	
	/**
	 * Cluster ID to the IDs of its tables; the cluster getters read it, and it remains null until
	 * createNLPDatabase assigns it.
	 */
	private Map<Integer,Set<Long>> clusterIDVSTblIDs;
	
	/**
	 * Table ID to column ID to the NLPColumn built for that column.
	 */
	private Map<Long,Map<Long,NLPColumn>> nlpColMap;
	
	/**
	 * Table ID to column ID to sampled data; only columns whose sampling returned a non-null
	 * result get an entry.
	 */
	private Map<Long,Map<Long,ColumnData>> columnDataMap = new HashMap<>();	
	
	/**
	 * Relations collected by getDBRelInfo; getDBRelInfo returns this same set object, and
	 * createNLPDatabase iterates it.
	 */
	private Set<DBParentChildRelData> dbRelInfoSet;
	
	/**
	 * Relations bucketed by the cluster of their parent table, keyed by Long so
	 * getNLPTableRelations can look them up with its Long argument.
	 */
	private Map<Long,List<NLPTableRelation>> nlpTblRelMap;
	
	private Set<String> pkTblCols;
	
	/**
	 * Lower-cased "table.column" of each foreign-key column, filled by getDBRelInfo and read by
	 * getColumnProperty to mark LOOKUP.
	 */
	private Set<String> fkTblCols;
	
	private static final Logger LOGGER = Logger.getLogger(MySQLToRAZDataModel.class.getName());
	
	/**
	 * Sets up every map and then runs createRAZDM, so the model is already filled when the
	 * constructor returns.
	 */
	public MySQLToRAZDataModel(RemoteDBInterface remoteDBInterface,String dbName,Long dbID) throws SQLException {
		super(remoteDBInterface,dbName,dbID);
		this.uniqueID = 0l;
		this.tblNameVSNLPTable = new TreeMap<>();
		this.pkTblCols = new HashSet<>();
		this.fkTblCols = new HashSet<>();
		this.tblNameVSTblID = new HashMap<>();
		this.lcTblColVSOrgTblCol = new HashMap<>();
		this.lcTblVSOrgTbl = new TreeMap<>();
		this.colNameVSColID = new TreeMap<>();
		this.tableIDVSNLPTable = new TreeMap<>();
		this.nlpColMap = new HashMap<>();
		this.dbRelInfoSet = new HashSet<>();
		this.nlpTblRelMap = new HashMap<>();
		createRAZDM(remoteDBInterface, dbName, dbID);
	}
	
	/**
	 * Order matters: updateTableColumns assigns the IDs and records the original-case names that
	 * getDBRelInfo then looks up, the tables are then built again so the foreign keys getDBRelInfo
	 * found make their columns LOOKUP, and createNLPDatabase needs the table IDs and relations from
	 * both. Any exception is logged and not rethrown, so the object can come out partly filled.
	 */
	public void createRAZDM(RemoteDBInterface remoteDBInterface,String dbName,Long dbID)
			throws SQLException {
		Connection conn = null;
		try
		{
			String url = remoteDBInterface.getDBUrl();
			String uName= remoteDBInterface.getDBUserName();
			String password = remoteDBInterface.getPassword();
			
			// Loads the MySQL JDBC driver class by name so DriverManager can find it.
			Class.forName("com.mysql.jdbc.Driver");
			// If any connection setting is null, nothing is read and the model stays empty.
			if(url!=null && dbName!=null && uName!=null && password!=null)
			{
				// The database name is appended to the base URL, so a base "url" and database
				// "sales" connect to "url/sales".
				conn = DriverManager.getConnection(url+"/"+dbName,uName,password);
				LOGGER.log(Level.INFO," Database connection established successfully");
				updateTableColumns(conn, dbName);
				Set<DBParentChildRelData> dbRelMetaDataSet = getDBRelInfo(conn,dbName);
				// Clearing makes the second pass create new NLPTable objects instead of adding
				// each column again to the old ones; that pass now sees fkTblCols filled.
				tblNameVSNLPTable.clear();
				updateTableColumns(conn, dbName);
				createNLPDatabase(dbRelMetaDataSet,dbID);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception occured",e);
		}finally {
			if(conn != null)
			{
				conn.close();
			}
		}
	}
	
	@Override
	public Map<IDHolder, ColumnData> getColumnDataHolder() throws SQLException {
		Map<IDHolder, ColumnData> idHolderVSColData = new HashMap<>();
		Iterator iterator = clusterIDVSTblIDs.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, Set<Long>> entry = (Map.Entry) iterator.next();
			Integer clusterID = entry.getKey();
			Set<Long> tableIDs = entry.getValue();
			for(Long tblID : tableIDs)
			{
				// Each table ID in a cluster is expected to have an entry in nlpColMap from
				// updateTableColumns.
				Map<Long,NLPColumn> colIDVSColData = nlpColMap.get(tblID);
				Iterator colIterator = colIDVSColData.entrySet().iterator();
				while(colIterator.hasNext())
				{
					Map.Entry<Long, NLPColumn> colEntry = (Map.Entry)colIterator.next();
					Long colID = colEntry.getKey();
					IDHolder idHolder = new IDHolder(clusterID.longValue(),tblID,colID);
					if(columnDataMap.containsKey(tblID))
					{
						Map<Long,ColumnData> colData = columnDataMap.get(tblID);
						if(colData.containsKey(colID))
						{
							idHolderVSColData.put(idHolder, colData.get(colID));
						}
						
					}
				}
			}
		}
		return idHolderVSColData;
	}
	
	/**
	 * Counts distinct values first and loads them only when there are at most 500, so 500 values
	 * are loaded and 501 give null; the result is marked complete because every distinct value was
	 * read.
	 */
	private ColumnData getStringColumnData(String tableName,String columnName,Connection conn)
	{
		try
		{
			Long distinctCount = getDistinctCount(tableName,columnName,conn);
			if(distinctCount == null || distinctCount > 500)
			{
				return null;
			}
			String[] distinctData = getDistinctData(tableName,columnName,conn);
			// A column with no rows gives an empty array and therefore no data.
			if(distinctData == null || distinctData.length <= 0)
			{
				return null;
			}
			ColumnData stringDistData = new StringColumnData();
			stringDistData.setDistinctData(distinctData);
			stringDistData.setCompleteDistinctData(Boolean.TRUE);
			return stringDistData;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception occured while reading table meta info",e);
		}
		return null;
	}
	
	/**
	 * Returns the range as UNIX_TIMESTAMP seconds times 1000. For example, 3600 seconds becomes
	 * 3600000.
	 */
	private ColumnData getDateColumnData(String tableName,String columnName,Connection conn) throws SQLException
	{
		// UNIX_TIMESTAMP turns each value into epoch seconds, so MIN and MAX give the earliest and
		// latest time of the column.
		String distinctCountQuery = "SELECT MIN(UNIX_TIMESTAMP("+columnName+")) , MAX(UNIX_TIMESTAMP("+columnName+")) from "+tableName;
		Statement stmt = null;
		ResultSet rs = null;
		Long minVal = null;
		Long maxVal = null;
		try
		{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(distinctCountQuery);
			if(rs!=null)
			{
				while(rs.next())
				{
					// Result columns are read by labels built from the same expression text used
					// in the query.
					minVal = rs.getLong("MIN(UNIX_TIMESTAMP("+columnName+"))");
					maxVal = rs.getLong("MAX(UNIX_TIMESTAMP("+columnName+"))");
				}
			}
			return new DateColumnData(minVal*1000, maxVal*1000);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception occured while reading table meta info",e);
		}
		finally {
			stmt.close();
			rs.close();
		}
		return null;
	}
	
	private ColumnData getNumericColumnData(String tableName,String columnName,Connection conn) throws SQLException
	{
		// Unlike the date query, MIN and MAX are read as whatever objects the driver returns, so
		// the range keeps the column's own numeric type.
		String distinctCountQuery = "SELECT MIN("+columnName+") , MAX("+columnName+") from "+tableName;
		Statement stmt = null;
		ResultSet rs = null;
		Object minVal = null;
		Object maxVal = null;
		try
		{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(distinctCountQuery);
			if(rs!=null)
			{
				// An aggregate query yields one row; the loop keeps its values.
				while(rs.next())
				{
					minVal = rs.getObject("MIN("+columnName+")");
					maxVal = rs.getObject("MAX("+columnName+")");
				}
			}
			return new NumericColumnData(minVal,maxVal);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception occured while reading table meta info",e);
		}
		finally
		{
			stmt.close();
			rs.close();
		}
		return null;
	}
	
	private String[] getDistinctData(String tableName,String columnName,Connection conn) throws SQLException
	{
		// Returns every distinct value of the column as a string, in the order the result set
		// gives them.
		String distinctCountQuery = "SELECT DISTINCT "+columnName+" from "+tableName;
		Statement stmt = null;
		ResultSet rs = null;
		// LinkedHashSet keeps the result order; a SQL NULL value is added as a null entry.
		Set<String> distinctData = new LinkedHashSet<>();
		try
		{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(distinctCountQuery);
			if(rs !=null)
			{
				while(rs.next())
				{
					String data = rs.getString(columnName);
					distinctData.add(data);
				}
			}
			return distinctData.toArray(new String[distinctData.size()]);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception occured while reading table meta info",e);
		}
		finally {
			stmt.close();
			rs.close();
		}
		return null;
	}
	
	private Long getDistinctCount(String tableName,String columnName,Connection conn) throws SQLException
	{
		// COUNT(DISTINCT ...) does not count NULLs, so the limit in getStringColumnData applies to
		// non-null values only.
		String distinctCountQuery = "SELECT COUNT(DISTINCT("+columnName+")) from "+tableName;
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(distinctCountQuery);
			// No result row gives null, which getStringColumnData treats as too many values.
			if(rs == null || !rs.next())
			{
				return null;
			}
			Long distinctCount = rs.getLong("COUNT(DISTINCT("+columnName+"))");
			return distinctCount;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception occured while reading table meta info",e);
		}
		finally
		{
			stmt.close();
			rs.close();
		}
		return null;
	}
	
	private Connection getConnection(RemoteDBInterface remoteDBInterface,String dbName) throws ClassNotFoundException, SQLException
	{
		String url = remoteDBInterface.getDBUrl();
		String uName= remoteDBInterface.getDBUserName();
		String password = remoteDBInterface.getPassword();
			
		Class.forName("com.mysql.jdbc.Driver");
		return DriverManager.getConnection(url+"/"+dbName,uName,password);
	}
	
	/**
	 * Gives NLPClusterCreator every relation and every table ID, then reads back both cluster maps
	 * and files each relation under the cluster of its parent table.
	 */
	private void createNLPDatabase(Set<DBParentChildRelData> dbRelMetaDataSet,Long dbID) throws Exception
	{
		//created table IDs if exists
		Collection<Long> tableIDs = tblNameVSTblID.values();
		NLPClusterCreator nlpClusterCreator = new NLPClusterCreator();
		// All table IDs are passed, not only the ones that appear in relations, so tables without
		// foreign keys reach the creator too.
		nlpClusterCreator.updateRelMetaData(dbRelMetaDataSet, new HashSet<>(tableIDs));
		nlpClusterCreator.createDBGraphModel(Boolean.TRUE);
		clusterIDVSTblIDs = nlpClusterCreator. getClusterIDVSTableIDMap();
		tblIDVSClusterID =  nlpClusterCreator.getTableIDVSClusterIDMap();
		if(dbRelInfoSet != null)
		{
			for(DBParentChildRelData dbParentChildRelData : dbRelInfoSet)
			{
				NLPTableRelation nlpTableRelation = new NLPTableRelation(dbParentChildRelData.getParentTblID(),dbParentChildRelData.getParentColID(),
						dbParentChildRelData.getChildTblID(),dbParentChildRelData.getChildColID());
				Long parentTblID = nlpTableRelation.getParentTableID();
				// The Integer cluster ID is widened to long so the key matches the Long clusterID
				// that getNLPTableRelations receives.
				Long clusterID  = tblIDVSClusterID.getVal(parentTblID).longValue();
				if(nlpTblRelMap.containsKey(clusterID))
				{
					nlpTblRelMap.get(clusterID).add(nlpTableRelation);
				}
				else
				{
					List<NLPTableRelation> nlpTblRels = new ArrayList<>();
					nlpTblRels.add(nlpTableRelation);
					nlpTblRelMap.put(clusterID, nlpTblRels);
				}
			}
		}
	}
	
	/**
	 * Each KEY_COLUMN_USAGE row with a referenced schema equal to dbName is a foreign-key column;
	 * the referencing TABLE_NAME/COLUMN_NAME is stored as parent and the REFERENCED_ pair as
	 * child.
	 */
	private Set<DBParentChildRelData> getDBRelInfo(Connection conn,String dbName) throws SQLException
	{
		String tableNameHdr = "TABLE_NAME";
		String columnNameHdr = "COLUMN_NAME";
		String refTableNameHdr = "REFERENCED_TABLE_NAME";
		String refColNameHdr = "REFERENCED_COLUMN_NAME";
		String metaQuery = "SELECT "+tableNameHdr+","+columnNameHdr+
				", "+refTableNameHdr+","+refColNameHdr+
				" FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE WHERE REFERENCED_TABLE_SCHEMA=?";
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = conn.prepareStatement(metaQuery);
			stmt.setString(1, dbName);
			rs = stmt.executeQuery();
			if(rs!=null)
			{
				while(rs.next())
				{
					String parentTblName = rs.getString(tableNameHdr);
					// Names are lower-cased before getTblID and getColID so they resolve to the
					// IDs from updateTableColumns; a name not seen there would be given a new ID.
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
					Long childColID = getColID(childTblName,childColName);
					String fkCol = getTblColName(parentTblName,parentColName);
					String lowerCasedTblCol = fkCol.toLowerCase();
					// Marking the referencing column here is what turns it into LOOKUP on the
					// second updateTableColumns pass.
					fkTblCols.add(lowerCasedTblCol);
					// Original spellings come from the maps updateTableColumns filled, so
					// relations report names in their database case.
					String orgParentTblName = getOrgTblName(parentTblName);
					String orgChildTblName = getOrgTblName(childTblName);
					String orgParentColName = getOrgColName(parentTblName, parentColName);
					String orgChildColName = getOrgColName(childTblName, childColName);
					DBParentChildRelData dbRelInfo = new DBParentChildRelData(parentTblID,orgParentTblName,childTblID,orgChildTblName,
							parentColID,orgParentColName,childColID,orgChildColName);
					dbRelInfoSet.add(dbRelInfo);
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception occured while reading table meta info",e);
		}
		finally
		{
			stmt.close();
			rs.close();
		}
		// Returns the field itself, so the caller's set and dbRelInfoSet are the same object.
		return dbRelInfoSet;
	}
	
	/**
	 * Reads one information_schema.columns row per column and, for each row, assigns IDs, records
	 * original names, derives type, property and default type, gets or creates the NLPTable,
	 * samples column data and registers the NLPColumn in both the table and nlpColMap.
	 */
	private void updateTableColumns(Connection conn,String dbName) throws SQLException
	{
		String tblNameHdr="TABLE_NAME";
		String colNameHdr="COLUMN_NAME";
		String dataTypeHdr="DATA_TYPE";
		String charMaxLenHdr="CHARACTER_MAXIMUM_LENGTH";
		String columnKeyHdr="COLUMN_KEY";
		String query= "SELECT "+tblNameHdr+","+colNameHdr+","+dataTypeHdr+","+charMaxLenHdr+","+columnKeyHdr+
				" FROM information_schema.columns WHERE table_schema = ?";
		PreparedStatement stmt = null;
		ResultSet rs =null;
		try
		{
			stmt = conn.prepareStatement(query);
			stmt.setString(1, dbName);
			rs = stmt.executeQuery();
			if(rs!=null)
			{
				while(rs.next())
				{
					String tableName = rs.getString(tblNameHdr);
					// getTblID lower-cases the name, so IDs match across case variants, while
					// tblNameVSNLPTable below is keyed by the name as returned.
					Long tableID = getTblID(tableName);
					String columnName = rs.getString(colNameHdr);
					Long columnID = getColID(tableName, columnName);
					String dataType = rs.getString(dataTypeHdr);
					String columnKey = rs.getString(columnKeyHdr);
					String charMaxLen = rs.getString(charMaxLenHdr);
					
					updateLowerCasedTblVSOrgTblName(tableName);
				
					updateLowerCasedColVSOrgColName(tableName, columnName);
					ColumnType columnType = getColumnType(dataType,charMaxLen);
                    Boolean primaryKey = isPrimaryKey(columnKey);
				    // fkTblCols is empty on the first pass, so only the second pass can give
				    // LOOKUP.
				    ColumnProperty columnProperty = getColumnProperty(tableName, columnName, primaryKey);
					DefaultType defaultType = getDefaultType(columnType);
					NLPTable nlpTable = null;
					if(tblNameVSNLPTable.containsKey(tableName))
					{
						nlpTable = tblNameVSNLPTable.get(tableName);
						
					}
					else
					{
						// A new table starts with an empty column set and DEFAULT priority; it is
						// stored under both its name and its ID.
						nlpTable = new NLPTable(tableID,tableName,new HashSet<>(),TablePriority.DEFAULT,Boolean.TRUE,null);
						tblNameVSNLPTable.put(tableName, nlpTable);
						tableIDVSNLPTable.put(tableID,nlpTable);
						
					}
					ColumnData columnData;
					// Sampling queries the database for every column, on both passes; the second
					// pass overwrites the first pass's entries.
					columnData = getColumnData(dbName,tableName, columnName,columnType,conn);
					if(columnData != null)
					{
					if(columnDataMap.containsKey(tableID))
					{
						Map<Long,ColumnData> colIDVSColumnData = columnDataMap.get(tableID);
						colIDVSColumnData.put(columnID, columnData);
					}
					else
					{
						Map<Long,ColumnData> colIDVSColumnData = new HashMap<>();
						colIDVSColumnData.put(columnID, columnData);
						columnDataMap.put(tableID, colIDVSColumnData);
					}
					}
				    NLPColumn nlpColumn = new NLPColumn(columnID, columnName,columnType , columnProperty, defaultType);
				    // The column goes into the NLPTable and into nlpColMap, which getNLPColumns
				    // and getColumnDataHolder read.
				    nlpTable.addNLPColumn(nlpColumn);
				    
				    if(nlpColMap.containsKey(tableID))
				    {
				    	Map<Long,NLPColumn> nlpTblMap = nlpColMap.get(tableID);
				    	nlpTblMap.put(columnID, nlpColumn);	
				    }
				    else
				    {
				    	Map<Long,NLPColumn> nlpTblMap = new HashMap<>();
				    	nlpTblMap.put(columnID, nlpColumn);
				    	nlpColMap.put(tableID, nlpTblMap);
				    	
				    }
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception occured while reading table meta info",e);
		}
		finally
		{
			stmt.close();
			rs.close();
		}
	}
	
	/**
	 * Picks the sampling method by column type; MULTI_LINE and any type not listed fall through to
	 * null, so those columns get no data.
	 */
	private ColumnData getColumnData(String dbName,String tableName,String columnName,ColumnType columnType,Connection conn)
	{
		try
		{
			if(columnType == null) {
				return null;
			}
			switch(columnType)
			{
			case DATE:
				return getDateColumnData(tableName, columnName,conn);
			case NUMBER:
			case POSITIVE_NUMBER:
			case DECIMAL_NUMBER:
			case CURRENCY:
			case PERCENT:
				return  getNumericColumnData(tableName, columnName,conn);
			case PLAIN:
			case EMAIL:
			case URL:
			case BOOLEAN:
			case PERSON:
			case ORG:
			case ENUM: return getStringColumnData(tableName, columnName,conn);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception occured",e);
		}
		return null;
	}
	
	public Long getUniqueID()
	{
		// Post-increment: the first call returns 0, the next 1. IDs therefore interleave, so row
		// Orders.id gives table 0 and column 1, and row Orders.total reuses table 0 and gets
		// column 2.
		return uniqueID++;
	}
	
	/**
	 * Maps a MySQL DATA_TYPE to a ColumnType; text types are split by CHARACTER_MAXIMUM_LENGTH, so
	 * varchar with "20" is PLAIN and with "255" is MULTI_LINE. A null or unlisted type such as
	 * "tinyint" is PLAIN.
	 */
	private ColumnType getColumnType(String dataType,String charMax)
	{
		if(dataType != null)
		{
			switch(dataType)
			{
				
				case "int" : case "bigint" : return ColumnType.NUMBER;
				case "varchar" : case "text" : case "longtext": 
				                   if(isText(charMax)) {
				                	   return ColumnType.PLAIN;
				                   }
				                   else {
				                   return ColumnType.MULTI_LINE;
				                   }
				case "double" : case "float" : case "decimal" : return ColumnType.DECIMAL_NUMBER;
				case "date" : case "time" : case "datetime" : case"timestamp" : return ColumnType.DATE;
				default : return ColumnType.PLAIN;
			}	 
		}
		return ColumnType.PLAIN;
	}
	
	/**
	 * A null or "null" length counts as short text; three or more characters means at least 100
	 * and is long without parsing, so "32" is short, while "33" and "255" are long. A parse
	 * failure is logged and counts as long.
	 */
	private Boolean isText(String characterCount)
	{
		try {
			if(characterCount == null)
			{
				return Boolean.TRUE;
			}
			if(characterCount.equalsIgnoreCase("null"))
			{
				return Boolean.TRUE;
			}
			
			if(characterCount.length() >= 3)
			{
				return Boolean.FALSE;
			}
			Integer charCount = Integer.parseInt(characterCount);
			
			if(charCount <= 32)
			{
				return Boolean.TRUE;
			}
			else {
				return Boolean.FALSE;
			}
		}
	     catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception occured",e);
		}
		return Boolean.FALSE;
	}
	
	public   Boolean isPrimaryKey(String columnKey)
	{
		// information_schema marks primary-key columns with COLUMN_KEY "PRI"; the match is exact
		// and case-sensitive.
		return columnKey !=null && columnKey.equals("PRI") ? true : false;
	}
	
	/**
	 * Primary key takes precedence over lookup. The lookup check uses the lower-cased table.column
	 * key, as getDBRelInfo records it.
	 */
	public ColumnProperty getColumnProperty(String tableName,String columnName,Boolean primaryKey)
	{
		if(primaryKey != null && primaryKey)
		{
			return ColumnProperty.PRIMARY;
		}
		String tblColName = getTblColName(tableName,columnName).toLowerCase();
		if(fkTblCols.contains(tblColName))
		{
			return ColumnProperty.LOOKUP;
		}
		return ColumnProperty.NO_PROPERTY;
	}
	
	public String getTblColName(String tableName,String columnName)
	{
		// Joins with a dot, so getOrgColName can later split the column back out.
		return tableName+"."+columnName;
	}
	
	public DefaultType getDefaultType(ColumnType columnType)
	{
		// The date check runs first, so a type that both helpers accept would be DATE.
		if(DataModelUtil.isEntityTypeDate(columnType))
		{
			return RAZDefaultType.DATE;
		}
		if(DataModelUtil.isEntityTypeNumeric(columnType))
		{
			return RAZDefaultType.MEASURE;
		}
		return RAZDefaultType.DIMENSION;
	}
	
    public void updateLowerCasedTblVSOrgTblName(String tableName)
    {
    	String lowerCasedTblName = tableName.toLowerCase();
    	// The last spelling recorded for a lower-cased name wins.
    	lcTblVSOrgTbl.put(lowerCasedTblName, tableName);
    }		
    
    public String getOrgTblName(String tableName)
    {
    	String lowerCasedTblName = tableName.toLowerCase();
    	return lcTblVSOrgTbl.get(lowerCasedTblName);
    }
    
	
	public Long getTblID(String tableName)
	{
		// Lower-cases the name and assigns an ID only the first time it appears; "ORDERS" after
		// "Orders" gets the same ID.
		tableName = tableName.toLowerCase();
		if(tblNameVSTblID.containsKey(tableName))
		{
			return tblNameVSTblID.get(tableName);
		}
		Long tblID = getUniqueID();
		tblNameVSTblID.put(tableName, tblID);
		return tblNameVSTblID.get(tableName);
	}
	
	public void updateLowerCasedColVSOrgColName(String tableName,String colName)
	{
		String lowerCasedTblName = tableName.toLowerCase();
		String lowerCasedColName = colName.toLowerCase();
		String lcTblColName = getTblColName(lowerCasedTblName,lowerCasedColName);
		String tblColName = getTblColName(tableName,colName);
		lcTblColVSOrgTblCol.put(lcTblColName, tblColName);
	}
	
	/**
	 * Builds the lower-cased key, finds for example "Orders.CustomerID" and returns the part after
	 * the first dot, "CustomerID"; the pair must have been recorded by
	 * updateLowerCasedColVSOrgColName first.
	 */
	public String getOrgColName(String tableName,String columnName)
	{
		String lowerCasedTblName = tableName.toLowerCase();
		String lowerCasedColName = columnName.toLowerCase();
		String lcTblColName = getTblColName(lowerCasedTblName,lowerCasedColName);
		String orgTblCol = lcTblColVSOrgTblCol.get(lcTblColName);
		return orgTblCol.split("\\.")[1];
	}
	
	public Long getColID(String tableName, String columnName)
	{
		// Keyed by lower-cased "table.column", so case variants of the same pair share one ID.
		tableName = tableName.toLowerCase();
		columnName = columnName.toLowerCase();
		String tblColName = getTblColName(tableName,columnName);
		if(colNameVSColID.containsKey(tblColName))
		{
			return colNameVSColID.get(tblColName);
		}
		Long colID = getUniqueID();
		colNameVSColID.put(tblColName, colID);
		return colNameVSColID.get(tblColName);
	}

	@Override
	public Long[] getNLPClusterIDs(Long dbID) {
		Set<Integer> clusterIDSet = clusterIDVSTblIDs.keySet();
		if(clusterIDSet!=null)
		{
			List<Long> clusterIDs = new ArrayList<>();
			for(Integer clusterID : clusterIDSet)
			{
				clusterIDs.add(Long.valueOf(clusterID));
			}
			return clusterIDs.toArray(new Long[clusterIDs.size()]);
		}
		return new Long[0];
	}

	@Override
	public NLPTable[] getNLPTables(Long dbID, Long clusterID) {
		// The Long cluster ID is narrowed to int to match the Integer keys; an unknown cluster
		// gives an empty array.
		Set<Long> tableIDs = clusterIDVSTblIDs.get(clusterID.intValue());
		List<NLPTable> nlpTables = new ArrayList<>();
		if(tableIDs !=null)
		{
			for(Long tableID: tableIDs)
			{
				NLPTable nlpTable = tableIDVSNLPTable.get(tableID);
				nlpTables.add(nlpTable);
			}
		}
			return nlpTables.toArray(new NLPTable[nlpTables.size()]);
	}

	@Override
	public NLPColumn[] getNLPColumns(Long dbID, Long clusterID, Long tableID) {
		// Only tableID is used; the columns come back in map iteration order.
		Map<Long,NLPColumn> nlpTblMap = nlpColMap.get(tableID);
		Collection<NLPColumn> nlpCols = nlpTblMap.values();
		return nlpCols.toArray(new NLPColumn[nlpCols.size()]);
	}

	@Override
	public NLPTableRelation[] getNLPTableRelations(Long dbID, Long clusterID) {
		// Looks up the Long keys that createNLPDatabase stored; a cluster without relations gives
		// an empty array.
		List<NLPTableRelation> nlpTblRels = nlpTblRelMap.get(clusterID);
		if(nlpTblRels == null)
		{
			return new NLPTableRelation[0];
		}
		return nlpTblRels.toArray(new NLPTableRelation[nlpTblRels.size()]);
	}

	@Override
	public Boolean isDBMetaModified(Long createdTime, Long dbID) {
		// Always returns FALSE, so callers are never told the metadata changed.
		return Boolean.FALSE;
	}

}
