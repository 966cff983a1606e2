/*
 * Loads tab-separated sales data into SQLite tables and prints the narrated insights found on
 * them. main resets logging, checks that a database connection opens, rebuilds the sales2 table
 * and passes its columns to finder. finder runs InsightFinder and prints each narration after its
 * group key. Each table builder drops, creates and truncates its table, then inserts the rows of a
 * file in dataDir, so the column array must follow the file's column order.
 */
package com.zoho.nlp.raz.insights;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.function.Function;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.raz.insights.sql.sqlite.InsertRowData;
import com.zoho.nlp.sql.Column;
import com.zoho.nlp.sqlite.SQLiteDataType;
import com.zoho.nlp.sqlite.SQLiteHandler;
import com.zoho.nlp.util.NLPUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.LogManager;

public class Test {

	/**
	 * Passed to createTable and truncateTable, while dropTable and insertRow take only the table
	 * name.
	 */
	private static String dbName = "test";

	// Folder of the tab-separated data files
	private static String dataDir = System.getProperty("insights.data.dir", "/Users/sample-user/Downloads");

	public static void main(String[] args) throws Exception {
		// Resetting the log manager removes its handlers, so only the printed narrations reach the
		// console.
		LogManager.getLogManager().reset();

		sqlite();
		InsightColumn[] columns = getSales2Columns();
		finder(columns);
	}

	/**
	 * Same layout as sales2, but sales and profit are stored as BIG_INT_20 integers and summed.
	 */
	private static InsightColumn[] getSales1Columns() throws NLPException, ParseException {
		String tableName = "sales1";
		dropTable(tableName);

		InsightColumn sales1_sales = new InsightColumn(tableName, "sales",
				SQLiteDataType.keyOf(SQLiteDataType.BIG_INT_20), ColumnType.NUMBER, Function.SUM);
		InsightColumn sales1_profit = new InsightColumn(tableName, "profit",
				SQLiteDataType.keyOf(SQLiteDataType.BIG_INT_20), ColumnType.NUMBER, Function.SUM);
		InsightColumn sales1_date = new InsightColumn(tableName, "date",
				SQLiteDataType.keyOf(SQLiteDataType.BIG_INT_20), ColumnType.DATE, Function.YEAR);

		InsightColumn[] columns = new InsightColumn[] { sales1_sales, sales1_profit, sales1_date };

		createTable(dbName, tableName, columns);
		truncateTable(dbName, tableName);

		insertTableData(dataDir + "/sales1.csv", dbName, tableName, columns);

		return columns;
	}

	/**
	 * Sales and profit are stored as DOUBLE and averaged, and the date as BIG_INT_20 grouped by
	 * year. The order sales, profit, date must match the cell order in sales2.csv.
	 */
	private static InsightColumn[] getSales2Columns() throws NLPException, ParseException {
		String tableName = "sales2";
		// Dropping first means each run builds the table afresh from the current column
		// definitions.
		dropTable(tableName);

		InsightColumn sales1_sales = new InsightColumn(tableName, "sales",
				SQLiteDataType.keyOf(SQLiteDataType.DOUBLE), ColumnType.DECIMAL_NUMBER, Function.AVERAGE);
		InsightColumn sales1_profit = new InsightColumn(tableName, "profit",
				SQLiteDataType.keyOf(SQLiteDataType.DOUBLE), ColumnType.DECIMAL_NUMBER, Function.AVERAGE);
		InsightColumn sales1_date = new InsightColumn(tableName, "date",
				SQLiteDataType.keyOf(SQLiteDataType.BIG_INT_20), ColumnType.DATE, Function.YEAR);

		InsightColumn[] columns = new InsightColumn[] { sales1_sales, sales1_profit, sales1_date };

		createTable(dbName, tableName, columns);
		truncateTable(dbName, tableName);

		insertTableData(dataDir + "/sales2.csv", dbName, tableName, columns);

		return columns;
	}
	
	/**
	 * Uses the JVM's default time zone and a fixed US locale. The group map is read after
	 * findSInsights has run, and each narration prints as "group: text".
	 */
	public static void finder(InsightColumn[] columns){
		Long startTime = System.currentTimeMillis();
		TimeZone timeZone = TimeZone.getDefault();
		Locale locale = Locale.US;
		InsightFinder insightFinder = new InsightFinder(columns, timeZone, locale);
		insightFinder.findSInsights();

		Map<String, InsightGroup> insightGroupMap = insightFinder.getInsightGroupMap();
		for (Iterator<Map.Entry<String, InsightGroup>> iterator = insightGroupMap.entrySet().iterator(); iterator
				.hasNext();) {
			Map.Entry<String, InsightGroup> entry = iterator.next();
			String group = entry.getKey();
			InsightGroup insightGroup = entry.getValue();
			for (String narration : insightGroup.getInsightsNarration()) {
				System.out.println(group + ": " + narration);
			}
		}
	}
	
	
	/**
	 * Loads the SQLite JDBC driver, then opens and closes one connection to the file named by
	 * nlp.sqlite.db (default test.db). If either step fails, the JVM exits with status 0.
	 */
	public static void sqlite() throws SQLException {
		Connection c = null;

		try {
			Class.forName("org.sqlite.JDBC");
			c = DriverManager.getConnection("jdbc:sqlite:" + System.getProperty("nlp.sqlite.db", "test.db"));
		} catch (Exception e) {
			System.exit(0);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public static void createTable(String dbName, String tblName, Column[] columns) {
		SQLiteHandler sqliteHandler = SQLiteHandler.getInstance();
		sqliteHandler.createTable(dbName, tblName, columns, Boolean.TRUE);
	}

	public static void truncateTable(String dbName, String tblName) {
		SQLiteHandler sqliteHandler = SQLiteHandler.getInstance();
		sqliteHandler.truncateTable(dbName, tblName);
	}

	public static void dropTable(String tableName) {
		SQLiteHandler sqliteHandler = SQLiteHandler.getInstance();
		sqliteHandler.dropTable(tableName);
	}

	/**
	 * The window SUM adds amounts over rows ordered by month, so amounts 10, 20, 5 for months 1,
	 * 2, 3 give running totals 10, 30, 35.
	 */
	public static void runningTot() throws SQLException {
		String sqlQuery = "SELECT month, amount, SUM(amount) OVER ( ORDER BY month) RunningTotal FROM SalesInfo";
		disp(sqlQuery, "month", "amount", "RunningTotal");
	}

	/**
	 * Runs the query with auto-commit off and reads each named column of every row as a string.
	 * Any failure exits the JVM with status 0.
	 */
	public static void disp(String sqlQuery, String... keys) throws SQLException {
		Connection c = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			Class.forName("org.sqlite.JDBC");
			c = DriverManager.getConnection("jdbc:sqlite:" + System.getProperty("nlp.sqlite.db", "test.db"));
			c.setAutoCommit(false);

			stmt = c.createStatement();
			rs = stmt.executeQuery(sqlQuery);
			while (rs.next()) {
				for (String key : keys) {
					String val = rs.getString(key);
				}
			}

			rs.close();
			stmt.close();
			c.close();
		} catch (Exception e) {
			System.exit(0);
		} finally {
			c.close();
			stmt.close();
			rs.close();
		}
	}

	/**
	 * Skips the header line and blank lines. Cell j of each line pairs with columns[j], so a line
	 * with more cells than columns throws ArrayIndexOutOfBoundsException.
	 */
	private static void insertTableData(String fileName, String dbName, String tableName, InsightColumn[] columns)
			throws NLPException, ParseException {
		String[] contents = NLPUtil.readFileContents(fileName);

		for (int i = 0; i < contents.length; i++) {
			String content = contents[i];
			// The first line is the header row
			if (content == null || content.length() <= 0 || i == 0) {
				continue;
			}

			String[] queryData = splitByTabSpace(content);

			InsertRowData rowData = new InsertRowData();
			for (int j = 0; j < queryData.length; j++) {
				String data = queryData[j];
				data = data.trim();

				InsightColumn column = columns[j];
				ColumnType columnType = column.getColumnType();

				String cellValue = null;

				// A date cell holds only a year and is stored as epoch milliseconds for midnight
				// on 1 January of that year in the default time zone. For example "2019" becomes
				// the millis of 2019-01-01 00:00 local time.
				if (columnType == ColumnType.DATE) {
					long time = new SimpleDateFormat("yyyy").parse(data).getTime();
					cellValue = time + "";
				} else {
					cellValue = data;
				}

				rowData.addData(columns[j], cellValue);
			}
			// Each line is inserted as soon as its row is built, one insert per line.
			SQLiteHandler.getInstance().insertRow(tableName, rowData);
		}
	}

	/**
	 * String.split drops trailing empty strings, so a line ending in empty cells gives fewer
	 * values than there are columns.
	 */
	private static String[] splitByTabSpace(String content) {
		return content.split("\t");
	}
}
