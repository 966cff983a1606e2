package com.zoho.columnardb.controller.qa;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *         Compares the data in the mysql and vectorwise DB. this will be done through their dump file.
 * 
 */
public class FileComparator {

	/**
	 * RowStore Connection.
	 */
	public Connection sourceCon;
	/**
	 * Columnar Connection.
	 */
	public Connection destCon;

	/**
	 * DB ID.
	 */
	private long dbid;

	/**
	 * Constructor
	 * @param dbid
	 * @throws Exception
	 */
	public FileComparator(long dbid) throws Exception {
		this.dbid = dbid;
		this.sourceCon = ConnectionHandler.createConnection("rowstore");
		this.destCon = ConnectionHandler.createConnection("coldb");
	}

	/**
	 * Get the table list.
	 * @return List<String>
	 * @throws Exception
	 */
	private List<String> getTableList() throws Exception {
		List<String> tblList = new ArrayList<>();
		Statement stmt = null;
		ResultSet srcRs = null;
		try {
			stmt = this.sourceCon.createStatement();
			srcRs = stmt.executeQuery("select td.TABLE_NAME from ZDBDBObject dbobj "
					+ "inner join ZDBTable zdt on zdt.OBJID=dbobj.ID "
					+ "inner join TableDetails td on td.TABLE_ID=zdt.ID " + "where dbobj.DBID="
					+ this.dbid
					+ " and dbobj.STATUS=1 and dbobj.TYPE=" + 0);
			while (srcRs.next()) {
				tblList.add(srcRs.getString(1));
			}

		} finally {
			closeAll(srcRs, stmt, null);

		}
		return tblList;
	}

	/**
	 * Create file for specified table in Rowstore DB
	 * @param queryStr
	 * @throws Exception
	 */
	private void createRowFile(String queryStr) throws Exception {
		Statement st = null;
		ResultSet rs = null;
		try {
			// Forward-only and read-only with fetch size Integer.MIN_VALUE, which makes the MySQL
			// driver stream rows instead of loading all of them.
			st = this.sourceCon.createStatement(1003, 1007);
			st.setFetchSize(-2147483648);
			rs = st.executeQuery(queryStr);
			// Both dumps use fixed names in the working directory, so each table overwrites the
			// last and parallel runs would clash.
			writeIntoFile(rs, "mysql.txt");
			log(" Row File Written..");

		} finally {
			closeAll(rs, st, null);

		}

	}

	/**
	 * Create file for specified table in columnar DB.
	 * @param queryStr
	 * @throws Exception
	 */
	private void createColumnFile(String queryStr) throws Exception {
		Statement st = null;
		ResultSet rs = null;
		try {
			st = this.destCon.createStatement();
			rs = st.executeQuery(queryStr);
			writeIntoFile(rs, "vectorwise.txt");
			log("columnar File Written..");
		} finally {
			closeAll(rs, st, null);

		}
	}

	/**
	 * write the result set in to the file.
	 * @param rs
	 * @param fileName
	 * @throws Exception
	 */
	public static void writeIntoFile(ResultSet rs, String fileName) throws Exception {
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(fileName), "UTF8"));
			ResultSetMetaData rsMeta = rs.getMetaData();
			int colCount = rsMeta.getColumnCount();
			while (rs.next()) {
				StringBuilder val = new StringBuilder();
				for (int i = 1; i <= colCount; i++) {
					// A null value is written as the text "null", and commas inside values are not
					// escaped.
					val.append(rs.getString(i));
					if (i != colCount) {
						val.append(",");
					} else {
						val.append("\n");
					}
				}
				out.write(val.toString());
			}
		} finally {
			if (out != null) {
				out.close();
			}
			// Closes the caller's result set as well; callers closing it again is harmless.
			closeAll(rs, null, null);
		}
	}

	/**
	 * Closes the resultset,statement and Connection.
	 * @param rs
	 * @param st
	 * @param conn
	 */
	static void closeAll(ResultSet rs, Statement st, Connection conn) {
		ConnectionHandler.closeAll(rs, st, conn);
	}

	/**
	 * Compares the data in the mysql and vectorwise db for the entire columns in their respective table.
	 * @return boolean
	 * @throws Exception
	 */
	public boolean compareFile() throws Exception {
		boolean boo = true;
		List<String> tableNames = getTableList();
		for (String tableName : tableNames) {
			// Ordering by __ZDBID on both sides makes line-by-line diff possible.
			String queryStr = "Select * from " + tableName + " order by __ZDBID";
			createRowFile(queryStr);
			createColumnFile(queryStr);

			// diff -q prints only when files differ, so any output line means a mismatch; the
			// process is not waited for and its reader is skipped on break.
			String cmnd = "diff -q mysql.txt vectorwise.txt";
			Process p = Runtime.getRuntime().exec(cmnd);
			BufferedReader in = new BufferedReader(
					new InputStreamReader(p.getInputStream()));
			String line;
			if ((line = in.readLine()) != null) {
				boo = false;
				log(line);

				break;
			}
			in.close();
		}
		return boo;
	}

	/**
	 * Compares the contents of the row count dump files written from rowstore and columnar for each table.
	 * @return boolean
	 * @throws Exception
	 */
	public boolean compareFileSize() throws Exception {
		boolean boo = true;
		List<String> tableNames = getTableList();
		for (String tableName : tableNames) {
			String queryStr = "Select count(*) from " + tableName + "";
			log("tableName:" + tableName);
			createRowFile(queryStr);
			createColumnFile(queryStr);

			File mysql = new File("mysql.txt");
			File vectorwise = new File("vectorwise.txt");
			// Compares the count text itself, byte for byte.
			if (!Arrays.equals(Files.readAllBytes(mysql.toPath()), Files.readAllBytes(vectorwise.toPath()))) {

				boo = false;
				break;
			}

		}
		return boo;
	}

	private static void log(Object msg) {
		System.out.print(msg);
	}

	public static void main(String[] args) throws Exception {

	}

}
