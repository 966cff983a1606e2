/*
 * Builds, once per database, a map from column IDs to a summary of each column's values read from
 * a MySQL schema, and serves it whole or filtered by cluster. getSRLData loads the per-database
 * MySQLRAZDMCache, and, when that cache is marked as NLP-created but not yet populated, connects
 * to MySQL, walks information_schema.columns, gives each table and column an ID, and predicts each
 * column's scalar type from its name. Numeric kinds get min and max, dates get a millisecond
 * range, and text kinds get their distinct values when there are at most 500. Results are stored
 * in the cache's own map, so later calls reuse them.
 */
package com.zoho.nlp.raz.remotedb.mysql;

import com.zoho.nlp.datamodel.data.ColumnData;
import com.zoho.nlp.datamodel.data.DataQuery;
import com.zoho.nlp.datamodel.data.DateColumnData;
import com.zoho.nlp.datamodel.data.NumericColumnData;
import com.zoho.nlp.datamodel.data.StringColumnData;
import com.zoho.nlp.datamodel.meta.NLPColumn;
import com.zoho.nlp.datastructure.BidirectionalMap;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.raz.SetupRAZAQL;
import com.zoho.nlp.raz.datamodel.data.RAZDMData;
import com.zoho.nlp.raz.demo.SQLRAZDemo;
import com.zoho.nlp.scalarIdentifier.ScalarIdentifierEngine;
import com.zoho.nlp.scalarIdentifier.datamodel.ColumnBaseType;
import com.zoho.nlp.scalarIdentifier.datamodel.Datatype;
import com.zoho.nlp.scalarIdentifier.datamodel.PredictedScalarInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MySQLRAZDMData extends RAZDMData {

	/**
	 * Both fields are reassigned by loadCache on every getSRLData call, so they describe only the
	 * most recently requested database.
	 */
	private MySQLRAZDMCacheHandler cacheHandler;
	private MySQLRAZDMCache cache;
	private Map<IDHolder, ColumnData> columnDataMap;

	private static final Logger LOGGER = Logger.getLogger(MySQLRAZDMData.class.getName());

	public MySQLRAZDMData() {

		cacheHandler = MySQLRAZDMCacheHandler.getInstance();
	}

	@Override
	public Map<IDHolder, ColumnData> getSRLData(Long dbID) {
		loadCache(dbID);
		// The flag is set TRUE after createRAZDM even when it returned early or logged an
		// exception, so population is attempted only once per cache.
		if (cache.isNlpDBCreated() && !cache.isDataPopulated()) {
			createRAZDM(dbID);
			cache.setIsDataPopulated(Boolean.TRUE);
		}
		return columnDataMap;
	}

	@Override
	public Map<IDHolder, ColumnData> getSRLData(Long dbID, Long clusterID) {
		loadCache(dbID);
		if (cache.isNlpDBCreated() && !cache.isDataPopulated()) {
			createRAZDM(dbID);
			cache.setIsDataPopulated(Boolean.TRUE);
		}
		Map<Integer, Set<Long>> clusterIDVSTblIDs = cache.getClusterIDVSTblIDs();
		// Cluster keys are Integer, so the Long argument is narrowed; a Long key would never match
		// an entry.
		Set<Long> tableIDs = clusterIDVSTblIDs.get(clusterID.intValue());
		Map<Long, Map<Long, NLPColumn>> nlpColMap = cache.getNlpColMap();
		Map<IDHolder, ColumnData> filteredColumnDataMap = new HashMap<>();
		if (tableIDs != null) {
			for (Long tableID : tableIDs) {
				for (Long columnId : nlpColMap.get(tableID).keySet()) {
					// An entry matches only if getData stored this table under the same cluster
					// ID; columns skipped during population have no entry and are left out.
					IDHolder iDHolder = new IDHolder(clusterID, tableID, columnId);
					ColumnData columnData = columnDataMap.get(iDHolder);
					if (columnData != null) {
						filteredColumnDataMap.put(iDHolder, columnData);
					}
				}
			}
		}
		return filteredColumnDataMap;
	}

	@Override
	public Boolean isSRLDataModified(Long createdTime, Long dbID) {
		return Boolean.FALSE;
	}

	@Override
	public ColumnData getColumnData(Long dbID, IDHolder colID) {
		return null;
	}

	@Override
	public Map<IDHolder, StringColumnData> getColumnData(DataQuery dataQuery, Long dbID) {
		return null;
	}

	@Override
	public Map<IDHolder, StringColumnData> getColumnDta(DataQuery dataQuery, Long dbID, Long clusterID) {
		return null;
	}

	private void createRAZDM(Long dbID) {

		Connection conn = null;

		try {
			String url = SetupRAZAQL.dbURL;
			String uName = SetupRAZAQL.userName;
			String password = SetupRAZAQL.password;
			String dbName = SQLRAZDemo.getDBName(dbID);

			Class.forName("com.mysql.jdbc.Driver");

			// With any setting missing, nothing is read and columnDataMap keeps whatever it
			// already held.
			if (url == null || dbName == null || uName == null || password == null) {
				return;
			}

			// The schema name is appended as a path segment, e.g. a base URL U and schema sales
			// give U/sales.
			conn = DriverManager.getConnection(url + "/" + dbName, uName, password);
			LOGGER.log(Level.INFO, " Database connection established successfully");

			getData(conn, dbName);

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured", e);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ex) {
					LOGGER.log(Level.SEVERE, "Exception occured", ex);
				}
			}
		}
	}

	private void getData(Connection conn, String dbName) throws SQLException {

		String tblNameHdr = "TABLE_NAME";
		String colNameHdr = "COLUMN_NAME";
		String dataTypeHdr = "DATA_TYPE";
		String charMaxLenHdr = "CHARACTER_MAXIMUM_LENGTH";
		String columnKeyHdr = "COLUMN_KEY";

		// One row per column of every table in the given schema; the schema is bound as a
		// parameter.
		String query = "SELECT " + tblNameHdr + "," + colNameHdr + "," + dataTypeHdr + "," + charMaxLenHdr + ","
				+ columnKeyHdr + " FROM information_schema.columns WHERE table_schema = ?";

		PreparedStatement stmt = null;
		ResultSet rs = null;
		BidirectionalMap<Long, Integer> tblIDVSClusterID = cache.getTblIDVSClusterID();
		try {
			stmt = conn.prepareStatement(query);
			stmt.setString(1, dbName);
			rs = stmt.executeQuery();

			if (rs != null) {
				while (rs.next()) {
					String tableName = rs.getString(tblNameHdr);
					// IDs are taken from the bare table name before it is qualified below. For a
					// fresh cache the first row gives table ID 0 and column ID 1; a second column
					// of that table reuses 0 and gets 2.
					Long tableID = getTblID(tableName);
					String columnName = rs.getString(colNameHdr);
					Long columnID = getColID(tableName, columnName);
					String dataType = rs.getString(dataTypeHdr);
					// Key and length values are read but not used.
					rs.getString(columnKeyHdr);
					rs.getString(charMaxLenHdr);

					// The schema-qualified name, e.g. sales.orders, is what the per-column queries
					// select from.
					tableName = dbName + "." + tableName;

					ColumnData columnData = getColumnData(tableName, columnName, dataType, conn);
					if (columnData != null) {
						// Needs the cache's table-to-cluster map to be set and to hold this table
						// ID.
						Integer clusterID = tblIDVSClusterID.getVal(tableID);
						IDHolder idHolder = new IDHolder(clusterID.longValue(), tableID, columnID);
						// The first summary stored for a given ID is kept; later duplicates are
						// ignored.
						if (!columnDataMap.containsKey(idHolder)) {
							columnDataMap.put(idHolder, columnData);
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while reading table meta info", e);
		}finally {
			stmt.close();
			rs.close();
		}
	}

	private Long getTblID(String tableName) {
		Map<String, Long> tblNameVSTblID = cache.getTblNameVSTblID();
		// Lowercasing makes Orders and orders share one ID.
		tableName = tableName.toLowerCase();
		if (tblNameVSTblID.containsKey(tableName)) {
			return tblNameVSTblID.get(tableName);
		}
		Long tblID = cache.getUniqueID();
		tblNameVSTblID.put(tableName, tblID);
		return tblNameVSTblID.get(tableName);
	}

	private Long getColID(String tableName, String columnName) {
		Map<String, Long> colNameVSColID = cache.getColNameVSColID();
		tableName = tableName.toLowerCase();
		columnName = columnName.toLowerCase();
		// Key is lowercase table.column, e.g. orders.id, so the same column name in two tables
		// gets two IDs.
		String tblColName = getTblColName(tableName, columnName);
		if (colNameVSColID.containsKey(tblColName)) {
			return colNameVSColID.get(tblColName);
		}
		Long colID = cache.getUniqueID();
		colNameVSColID.put(tblColName, colID);
		return colNameVSColID.get(tblColName);
	}

	private String getTblColName(String tableName, String columnName) {
		return tableName + "." + columnName;
	}

	private ColumnData getColumnData(String tableName, String columnName, String dataType, Connection conn) {
		ColumnData columnData = null;
		// The predicted Datatype, not the MySQL type, picks the summary kind; a null prediction or
		// a Datatype without a case yields null and the column is skipped.
		ColumnBaseType columnBaseType = getColumnBaseType(dataType);
		PredictedScalarInfo predictedScalarInfo = getScalarInfo(columnName, columnBaseType);
		Datatype datatype = predictedScalarInfo.getDatatype();
		try {
			if (datatype == null) {
				return columnData;
			}
			switch (datatype) {
			case NUMBER:
			case POSITIVE_NUMBER:
			case DECIMAL_NUMBER:
			case CURRENCY:
			case PERCENT:
			case TEMPERATURE:
			case AGE:
				columnData = getNumericColumnData(tableName, columnName, conn);
				break;
			case DATE:
				columnData = getDateColumnData(tableName, columnName, conn);
				break;
			case EMAIL:
			case PLAIN:
			case URL:
			case BOOLEAN:
			case PERSON:
			case NAME:
			case ORG:
			case ENUM:
			case UNIDENTIFIED:
				columnData = getStringColumnData(tableName, columnName, conn);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured", e);
		}

		return columnData;
	}

	/**
	 * Matches MySQL DATA_TYPE names; any other name, such as tinyint or char, and null all count
	 * as TEXT.
	 */
	private ColumnBaseType getColumnBaseType(String dataType) {
		if (dataType != null) {
			switch (dataType) {
			case "decimal":
			case "int":
			case "bigint":
			case "double":
			case "float":
				return ColumnBaseType.NUMERIC;
			case "date":
			case "time":
			case "timestamp":
			case "datetime":
				return ColumnBaseType.DATE;
			case "text":
			case "varchar":
			case "longtext":
				return ColumnBaseType.TEXT;
			default:
				break;
			}
		}
		return ColumnBaseType.TEXT;
	}

	private PredictedScalarInfo getScalarInfo(String columnName, ColumnBaseType columnBaseType) {
		// Only the column name, as a one-element array, and the base type are given to the engine;
		// no column values are examined.
		ScalarIdentifierEngine scalarIdentifierEngine = new ScalarIdentifierEngine();
		boolean useSplitter = true;
		return scalarIdentifierEngine.findScalarInfo(new String[] { columnName },
				columnBaseType, useSplitter);
	}

	private ColumnData getStringColumnData(String tableName, String columnName, Connection conn) {

		try {
			Long distinctCount = getDistinctCount(tableName, columnName, conn);
			// Columns with more than 500 distinct non-null values, or whose count could not be
			// read, get no summary.
			if (distinctCount == null || distinctCount > 500l) {
				return null;
			}
			String[] distinctData = getDistinctData(tableName, columnName, conn);
			// An empty result, such as from an empty table, also yields no summary.
			if (distinctData == null || distinctData.length <= 0) {
				return null;
			}
			ColumnData stringDistData = new StringColumnData();
			stringDistData.setDistinctData(distinctData);
			// Marked complete because every distinct value was read.
			stringDistData.setCompleteDistinctData(true);
			return stringDistData;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while reading table meta info", e);
		}
		return null;
	}

	private ColumnData getDateColumnData(String tableName, String columnName, Connection conn) throws SQLException {

		// UNIX_TIMESTAMP gives epoch seconds, and the values are turned into milliseconds below. For
		// example, 3600 becomes 3,600,000.
		String distinctCountQuery = "SELECT MIN(UNIX_TIMESTAMP(" + columnName + ")) , MAX(UNIX_TIMESTAMP(" + columnName
				+ ")) from " + tableName;

		Statement stmt = null;
		ResultSet rs = null;
		Long minVal = null;
		Long maxVal = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(distinctCountQuery);

			if (rs != null) {
				while (rs.next()) {
					// Per JDBC, getLong returns 0 for SQL NULL, so an empty table or all-NULL
					// column gives a range of 0 to 0.
					minVal = rs.getLong("MIN(UNIX_TIMESTAMP(" + columnName + "))");
					maxVal = rs.getLong("MAX(UNIX_TIMESTAMP(" + columnName + "))");
				}
			}
			return new DateColumnData(minVal * 1000, maxVal * 1000);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while reading table meta info", e);
		}finally {
			stmt.close();
			rs.close();
		}

		return null;
	}

	private ColumnData getNumericColumnData(String tableName, String columnName, Connection conn) throws SQLException {
		String distinctCountQuery = "SELECT MIN(" + columnName + ") , MAX(" + columnName + ") from " + tableName;

		Statement stmt = null;
		ResultSet rs = null;
		Object minVal = null;
		Object maxVal = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(distinctCountQuery);

			if (rs != null) {
				while (rs.next()) {
					// getObject keeps the driver's own type for the bounds, and both are null when
					// the table has no non-null values.
					minVal = rs.getObject("MIN(" + columnName + ")");
					maxVal = rs.getObject("MAX(" + columnName + ")");
				}
			}
			return new NumericColumnData(minVal, maxVal);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while reading table meta info", e);
		}finally {
			stmt.close();
			rs.close();
		}
		return null;
	}

	private String[] getDistinctData(String tableName, String columnName, Connection conn) throws SQLException {
		String distinctCountQuery = "SELECT DISTINCT " + columnName + " from " + tableName;

		Statement stmt = null;
		ResultSet rs = null;
		// LinkedHashSet drops repeats while keeping the order the rows arrived in.
		Set<String> distinctData = new LinkedHashSet<>();
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(distinctCountQuery);

			if (rs != null) {
				while (rs.next()) {
					// A NULL value comes back as null and is kept as one entry, so the array can
					// hold one more entry than the COUNT(DISTINCT) check, which skips NULLs.
					String data = rs.getString(columnName);
					distinctData.add(data);
				}
			}
			return distinctData.toArray(new String[distinctData.size()]);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while reading table meta info", e);
		}finally {
			stmt.close();
			rs.close();
		}

		return null;
	}

	private Long getDistinctCount(String tableName, String columnName, Connection conn) throws SQLException {

		String distinctCountQuery = "SELECT COUNT(DISTINCT(" + columnName + ")) from " + tableName;

		Statement stmt = null;
		ResultSet rs = null;

		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(distinctCountQuery);

			if (rs != null && rs.next()) {
				// The label used here is the same expression text as in the query, since the query
				// gives the column no alias.
				Long distinctCount = rs.getLong("COUNT(DISTINCT(" + columnName + "))");
				return distinctCount;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while reading table meta info", e);
		}finally {
			stmt.close();
			rs.close();
		}

		return null;
	}

	private void loadCache(Long dbID) {
		// One cache exists per dbID in the static handler, so later calls for the same database
		// see earlier results.
		if (cacheHandler.contains(dbID)) {
			cache = cacheHandler.getCache(dbID);
		} else {
			cache = new MySQLRAZDMCache();
			cacheHandler.addCache(dbID, cache);
		}

		// This field aliases the cache's map rather than copying it, so puts in getData land in
		// the cache.
		columnDataMap = cache.getColumnDataMap();
	}

}
