/*
 * A timer task that makes random changes to one database's tables in the row store on each run, so
 * the columnar copy has changes to sync. The constructor reads the database's flat and relational
 * tables and opens a row store connection and a columnar connection. Each run picks a flat table,
 * a relational parent or one of its children, then inserts, updates or deletes a row or only
 * touches the DDL timestamps. It then stamps the database's data modification time. The `__ZDBID`
 * bounds are read from the columnar side and cached in `TestScheduler`'s static maps, which all
 * instances share; `close` releases both connections.
 */
package com.zoho.columnardb.controller.qa;

import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.zoho.columnardb.controller.relmodel.DBObject;
import com.zoho.columnardb.controller.relmodel.RelationalAPI;
import com.zoho.columnardb.controller.relmodel.RelationalObject;
import com.zoho.columnardb.controller.util.RowStoreUtil;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimerTask;

/**
 *         Schedules the data change events in rowstore either DDL, DML
 * 
 */
public class DataChanger extends TimerTask {

	/**
	 * All writes go through `sourceCon`; `destCon` is only read, to find the `__ZDBID` bounds.
	 */
	private Connection sourceCon;
	private Connection destCon;

	private Random random = new Random();

	/**
	 * List of flat tables.
	 */
	private List<Long> flatTableIDs;
	/**
	 * List of relational objects.
	 */
	private List<RelationalObject> relObjectList;

	/**
	 * Identifies the `ZDBDatabase` row whose timestamps are updated.
	 */
	private long dbid;

	/**
	 * Constructor
	 * @param dbid
	 * @param zuId
	 * @param zsoId
	 * @throws Exception
	 */

	public DataChanger(long dbid, long zuId, long zsoId) throws Exception {
		// Table lists are read once here, so tables added later are never picked by this instance.
		this.dbid = dbid;
		DBServerIpCred userRowStoreCred = RowStoreUtil.getUserCredentials(zsoId);
		DBObject dbo = RelationalAPI.getDBObject(dbid, new RptSlaveAdapter(userRowStoreCred));
		this.flatTableIDs = dbo.getFlatTableIDs();
		this.relObjectList = dbo.getRelationalTableList();

		// Connection settings come from the system properties with these prefixes, which
		// `ConnectionHandler` loads.
		this.sourceCon = ConnectionHandler.createConnection("rowstore");
		this.destCon = ConnectionHandler.createConnection("coldb");

	}

	/**
	 * This method helps to change the data in Rowstore. It includes insert,update,delete and DDL.
	 * 
	 */
	public void run() {
		// Catching everything here stops an exception from ending the `Timer` thread, which would
		// cancel every later run.
		try {

			log(" DataChanger :Executing  ");
			long tableID = 0;
			long childTableID = 0;
			Map<String, Long> columnParentMap = null;
			// Flat and relational tables are equally likely.
			switch (random.nextInt(2)) {
			case 0:
				// get random flat table
				log("flat table part");
				if ((this.flatTableIDs == null) || (this.flatTableIDs.isEmpty())) {
					log("no flat  table found");
					// Returning here also skips `updateDATAMODTime`.
					return;
				}

				tableID = this.flatTableIDs.get(random.nextInt(this.flatTableIDs.size()));
				break;

			case 1:
				// get random relational table
				log("relational table part");

				if ((this.relObjectList == null) || (this.relObjectList.isEmpty())) {
					log("no relational table found");
					return;
				}
				RelationalObject relObject = this.relObjectList
						.get(random.nextInt(this.relObjectList.size()));
				List parentChildList = relObject.getParentChildChangesList();
				// Each entry is an `Object[]` of parent ID, child ID and a list of relation
				// strings. An empty list makes `nextInt` throw, which ends the run in the catch
				// below.
				Object[] parentChildRel = (Object[]) parentChildList.get(random.nextInt(parentChildList.size()));
				tableID = ((Long) parentChildRel[0]).longValue();
				// Half the time the child is changed, with its foreign-key columns mapped to
				// parents. Otherwise the parent is changed and `columnParentMap` stays null.
				switch (random.nextInt(2)) {
				case 0:
					childTableID = ((Long) parentChildRel[1]).longValue();
					columnParentMap = getRelationalColumnNamesAndParentTable(Long.valueOf(childTableID),
							parentChildList);
					break;
				case 1:
					childTableID = 0;
				}

				break;
			}

			// choose the operation
			int randomChoice = random.nextInt(20);

			// `randomChoice` is 0 to 19, so insert gets 11 of 20 runs, update 5, delete 3 and DDL
			// 1.
			if (randomChoice <= 10) {// insert
				log("insert");
				if (childTableID != 0) {// Child Table
					log("child table");
					insert(childTableID, columnParentMap);

				} else { // Parent Table
					log("Parent Table");
					insert(tableID, columnParentMap);
				}

			} else if ((randomChoice >= 11) && (randomChoice <= 15)) {// update
				log("update");
				if (childTableID != 0) {// Child Table
					log("child table");

					update(childTableID);
				} else { // Parent Table
					update(tableID);
				}

			} else if ((randomChoice >= 16) && (randomChoice <= 18)) {// delete
				log("delete");
				if (childTableID != 0) {// Child Table
					log("child table");
					delete(childTableID);
				} else { // Parent Table
					delete(tableID);
				}

			} else {// DDL Change
				// When DDL is off, the DDL slot changes nothing, but the database timestamp below
				// is still written.
				if (TestScheduler.isDDLEnabled == true) {
					log("DDL Change");

					if (childTableID != 0) {// Child Table
						log("child table");
						changeDDL(childTableID);
					} else { // Parent Table
						changeDDL(tableID);
					}
				}
			}
			// Reached after every operation branch; only the early returns above skip it.
			updateDATAMODTime();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Changes the DDL in rowstore db.
	 * @param tableID
	 * @throws Exception
	 */
	private void changeDDL(long tableID) throws Exception {
		// No schema is altered; only the modification timestamps in the metadata tables move, in
		// epoch milliseconds from `unix_timestamp()*1000`.
		Statement srcStmt = null;
		try {
			srcStmt = this.sourceCon.createStatement();
			String updateString = "update ZDBDBObject obj inner join ZDBTable zt on obj.ID=zt.OBJID set LASTDDLMODTIME=unix_timestamp()*1000  where zt.ID="
					+ tableID;
			log(updateString);
			int status = srcStmt.executeUpdate(updateString);
			log("No of rows affected:" + status);

			updateString = "update ZDBDBObject obj inner join ZDBTable zt on obj.ID=zt.OBJID set LASTDATAMODTIME=unix_timestamp()*1000  where zt.ID="
					+ tableID;
			log(updateString);
			status = srcStmt.executeUpdate(updateString);
			log("No of rows affected:" + status);
			updateString = "update ZDBDatabase set LASTDDLMODTIME=unix_timestamp()*1000  where ID=" + dbid;
			log(updateString);
			status = srcStmt.executeUpdate(updateString);
			log("No of rows affected:" + status);
		} finally {
			DataChanger.closeAll(null, srcStmt, null);

		}

	}

	/**
	 * closes the connection
	 */
	public void close() {
		DataChanger.closeAll(null, null, this.sourceCon);
		DataChanger.closeAll(null, null, this.destCon);
	}

	/**
	 * Does the insert operation in rowstore
	 * @param tableID
	 * @param columnParentMap
	 * @throws Exception
	 */
	private void insert(long tableID, Map<String, Long> columnParentMap) throws Exception {
		// A bound of 0 is read as an empty table, and nothing is inserted.
		long maxID = getMaxID(tableID);
		long minID = getMinID(tableID);
		log(maxID);
		if (maxID != 0) {

			Statement srcStmt = null;
			ResultSet srcRs = null;
			PreparedStatement pstmt = null;

			try {

				srcStmt = this.sourceCon.createStatement();
				// The row to copy is picked at random between the bounds. If that ID no longer
				// exists, nothing is inserted on this run.
				srcRs = srcStmt.executeQuery("select * from T_" + tableID + " where " + "__ZDBID"
						+ "=" + getRandomLong(minID, maxID));

				if (srcRs.next()) {
					log("Generated ID is present");
					ResultSetMetaData resultMeta = srcRs.getMetaData();
					int colCount = resultMeta.getColumnCount();
					StringBuilder prepareStmtString = new StringBuilder("insert into ").append("T_" + tableID)
							.append(" values ( ");
					for (int i = 1; i <= colCount; i++) {
						if (i == colCount) {
							prepareStmtString.append("? )");
						} else {
							prepareStmtString.append(" ? ,");
						}
					}
					log("Prepare Stmt:" + prepareStmtString);
					pstmt = this.sourceCon.prepareStatement(prepareStmtString.toString());
					// Turning auto-commit on again below commits the open transaction, including
					// the timestamp update, before the batch runs.
					this.sourceCon.setAutoCommit(false);

					for (int i = 1; i <= colCount; i++) {
						int dataType = resultMeta.getColumnType(i);
						String columnName = resultMeta.getColumnName(i);
						long parentID = 0;
						if (columnParentMap != null) {
							Long parentLong = columnParentMap.get(columnName);
							if (parentLong != null) {
								log("parent id part");

								parentID = parentLong.longValue();
								log("Parent table ID:" + parentID);
							}

						}
						switch (dataType) {

						case Types.INTEGER:
							// Each column gets a changed copy of the source value: INTEGER plus
							// 10, VARCHAR plus "a", and other non-BIGINT types unchanged.
							pstmt.setInt(i, srcRs.getInt(i) + 10);
							break;

						case Types.VARCHAR:
							pstmt.setString(i, srcRs.getString(i) + "a");
							break;
						case Types.BIGINT:
							// The first column gets the next ID. With a cached max of 500, the new
							// row gets 501.
							if (i == 1) {
								log("Primary Key");
								pstmt.setLong(i, maxID + 1);
								log(maxID + 1);

							} else if (parentID == 0) {

								long newLong = srcRs.getLong(i) + 10;
								pstmt.setLong(i, newLong);

							} else {
								log("Getting parent table max id");
								long max = getMaxID(parentID);
								long min = getMinID(parentID);
								log("max:" + max);
								log("min:" + min);
								// A foreign-key column points at a random ID within the parent
								// table's cached bounds, so it can match a parent row.
								long ids = getRandomLong(min, max);
								pstmt.setLong(i, ids);
							}

							break;
						default:
							pstmt.setObject(i, srcRs.getObject(i));
							break;

						}
					}
					pstmt.addBatch();
					updateDMLTime(tableID, srcStmt);
					this.sourceCon.setAutoCommit(true);
					pstmt.executeBatch();
					maxID++;
					log("Row inserted sucessfully");
					// The cache now holds the new max, so the next insert uses the following ID
					// without querying again.
					TestScheduler.maxTableMap.put(Long.valueOf(tableID), Long.valueOf(maxID));
				}

			} finally {

				DataChanger.closeAll(srcRs, srcStmt, null);
				DataChanger.closeAll(null, pstmt, null);
			}
		}
	}

	/**
	 * Update the data modification time in rowstore.
	 * @throws Exception
	 */
	private void updateDATAMODTime() throws Exception {
		Statement st = null;
		try {
			st = this.sourceCon.createStatement();
			// Failures here are only logged, so they do not stop the run.
			String updateString = "update ZDBDatabase  set LASTDATAMODTIME=unix_timestamp()*1000  where ID=" + dbid;
			st.executeUpdate(updateString);
			log(updateString);
		} catch (Exception e) {
			log(e);
		} finally {
			if (st != null)
				st.close();
		}
	}

	/**
	 * upates the data modification time for dml operation.
	 * @param tableID
	 * @param st
	 * @throws Exception
	 */
	private void updateDMLTime(long tableID, Statement st) throws Exception {

		// Runs on the caller's statement, so it must be called before that statement is closed.
		String updateString = "update ZDBDBObject obj inner join ZDBTable zt on obj.ID=zt.OBJID set LASTDATAMODTIME=unix_timestamp()*1000  where zt.ID="
				+ tableID;
		st.executeUpdate(updateString);
		log(updateString);

	}

	/**
	 * Changes one column of a random row by writing its new value straight into the SQL text.
	 */
	private void update(long tableID) throws Exception {

		long maxID = getMaxID(tableID);
		long minID = getMinID(tableID);
		if (maxID != 0) {

			Statement srcStmt = null;
			ResultSet srcRs = null;

			try {
				srcStmt = this.sourceCon.createStatement();
				long zdbid = getRandomLong(minID, maxID);
				StringBuilder updateString = new StringBuilder();

				boolean updateFlag = false;
				srcRs = srcStmt.executeQuery("select * from T_" + tableID + " where " + "__ZDBID"
						+ "=" + zdbid);

				if (srcRs.next()) {
					updateFlag = true;
					updateString.append("UPDATE T_" + tableID + " SET ");
					ResultSetMetaData resultMeta = srcRs.getMetaData();
					int colCount = resultMeta.getColumnCount();
					// Column 1 is never updated: a pick of 1 moves to column 2.
					int randomColumn = random.nextInt(colCount) + 1;
					if (randomColumn == 1) {
						randomColumn = randomColumn + 1;
					}

					int dataType = resultMeta.getColumnType(randomColumn);
					String columnName = resultMeta.getColumnName(randomColumn);
					switch (dataType) {

					case Types.INTEGER:
						updateString.append(columnName + "=" + (srcRs.getInt(randomColumn) + 10) + " where "
								+ "__ZDBID" + "=" + zdbid);
						break;

					case Types.VARCHAR:
						updateString.append(columnName + "= '" + srcRs.getString(randomColumn) + "a" + "' where "
								+ "__ZDBID" + "=" + zdbid);
						break;
					case Types.BIGINT:
						updateString.append(columnName + "=" + (srcRs.getLong(randomColumn) + 10) + " where " + "__ZDBID"
								+ "=" + zdbid);
						break;
					default:
						// Columns of other types are left alone, and no update runs.
						updateFlag = false;
						log("no update");
						break;

					}

				}
				if (updateFlag) {

					log(updateString);
					int status = srcStmt.executeUpdate(updateString.toString());
					log("no of rows updated:" + status);
					updateDMLTime(tableID, srcStmt);

				}

			} finally {
				DataChanger.closeAll(srcRs, srcStmt, null);

			}
		}

	}

	/**
	 * Deletes the row at a random ID between the bounds; if no row has that ID, 0 rows are
	 * affected.
	 */
	private void delete(long tableID) throws Exception {
		long maxID = getMaxID(tableID);
		long minID = getMinID(tableID);
		log("delete called");
		if (maxID != 0) {
			Statement srcStmt = null;

			try {
				srcStmt = this.sourceCon.createStatement();
				String delString = "delete from T_" + tableID + " where " + "__ZDBID" + "="
						+ getRandomLong(minID, maxID);
				log(delString);
				int status = srcStmt.executeUpdate(delString);
				log("No of rows affected:" + status);
				updateDMLTime(tableID, srcStmt);
			} finally {
				DataChanger.closeAll(null, srcStmt, null);
			}
		}
	}

	/**
	 * Fetches the max(__ZDBID) from columnar database for the given table ID.
	 * @param tableID
	 * @return long
	 * @throws Exception
	 */
	private long getMaxID(long tableID) throws Exception {
		// The first call per table queries the columnar side and caches the result. Later calls,
		// from any instance, use the cache.
		long maxID = 0;
		Long max = TestScheduler.maxTableMap.get(Long.valueOf(tableID));
		if (max == null) {
			Statement destStmt = null;
			ResultSet rs = null;
			try {
				destStmt = this.destCon.createStatement();
				rs = destStmt.executeQuery("select max(__ZDBID) from T_" + tableID);
				if (rs.next()) {
					// On an empty table `max` returns SQL NULL, which `getLong` reads as 0. That 0
					// is cached too.
					maxID = rs.getLong(1);
				}
				log("maxID:" + maxID);

			} finally {
				DataChanger.closeAll(rs, destStmt, null);

			}
			TestScheduler.maxTableMap.put(Long.valueOf(tableID), Long.valueOf(maxID));
		} else {
			maxID = max.longValue();
		}
		return maxID;

	}

	/**
	 * Same caching as `getMaxID`, but over `TestScheduler.minTableMap`.
	 */
	private long getMinID(long tableID) throws Exception {
		long minID = 0;
		Long max = TestScheduler.minTableMap.get(Long.valueOf(tableID));
		if (max == null) {
			Statement destStmt = null;
			ResultSet rs = null;
			try {
				destStmt = this.destCon.createStatement();
				rs = destStmt.executeQuery("select min(__ZDBID) from T_" + tableID);
				if (rs.next()) {
					minID = rs.getLong(1);
				}
				log("minID:" + minID);

			} finally {
				DataChanger.closeAll(rs, destStmt, null);

			}
			TestScheduler.minTableMap.put(Long.valueOf(tableID), Long.valueOf(minID));
		} else {
			minID = max.longValue();
		}
		return minID;

	}

	/**
	 * generated a random long from given range .
	 * @param aStart
	 * @param aEnd
	 * @return long
	 */
	private long getRandomLong(long aStart, long aEnd) {

		if (aStart > aEnd) {
			throw new IllegalArgumentException("Start cannot exceed End.");
		}

		// Both ends are included. For 100 to 104 the range is 5, and a `nextDouble` of 0.73 gives
		// 3 after truncation, so the result is 103.
		long range = aEnd - aStart + 1L;

		long fraction = (long) (range * random.nextDouble());
		long randomNumber = fraction + aStart;
		log("Generated : " + randomNumber);
		return randomNumber;
	}

	/**
	 * closes the resultset,statement and connection.
	 * @param rs
	 * @param st
	 * @param conn
	 */
	static void closeAll(ResultSet rs, Statement st, Connection conn) {
		ConnectionHandler.closeAll(rs, st, conn);
	}

	private static void log(Object msg) {
		System.out.println(msg);
	}

	/**
	 * gives the list for associated parent table names and column names from the parent child relation for a
	 * particular child.
	 * @param childId
	 * @param parenChildRelation
	 * @return Map<String,Long>
	 */
	public static Map<String, Long> getRelationalColumnNamesAndParentTable(Long childId, List parenChildRelation) {
		// Maps each child column to its parent table ID for every relation whose child ID matches.
		// A column listed twice keeps the last parent.
		Map<String, Long> colParentMap = new HashMap<>();
		int n = parenChildRelation.size();
		for (int i = 0; i < n; i++) {
			Object[] parentChildrel = (Object[]) parenChildRelation.get(i);
			log((Long) parentChildrel[1]);

			if (((Long) parentChildrel[1]).longValue() == childId.longValue()) {
				long parentID = ((Long) parentChildrel[0]).longValue();
				List<String> parentChildRelationList = (List<String>) parentChildrel[2];
				if (parentChildRelationList != null) {
					int k = parentChildRelationList.size();
					for (int j = 0; j < k; j++) {
						String columnName = getChildColumnName(parentChildRelationList.get(j));
						colParentMap.put(columnName, Long.valueOf(parentID));
					}
				}

			}

		}

		return colParentMap;
	}

	/**
	 * Get the child column name from the parent child relationship
	 * @param parentChildRelationship
	 * @return String
	 */
	public static String getChildColumnName(String parentChildRelationship) {
		// Takes the text from "C_" up to one character before '='. For "T_9.C_4 = T_2.C_1" this
		// cuts 4 to 7, giving "C_4".
		return parentChildRelationship.substring(parentChildRelationship.indexOf("C_"),
				parentChildRelationship.indexOf('=') - 1);
	}

	public static void main(String[] args) throws Exception {

	}

}
