package com.zoho.columnardb.controller.qa;

import com.zoho.reports.framework.common.LoadSystemProperty;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 *         A helper class to connect the Rowstore and Columnar Datbase.
 */
public class ConnectionHandler {
	/**
	 * Rowstore connection.
	 */
	public Connection sourceCon;
	/**
	 * Columnar connection.
	 */
	public Connection destCon;

	static {
		try {
			String serverDir = System.getProperty("server.dir", "../");

			// Resolves against server.dir, which defaults to "../", so the file is looked up
			// relative to the working directory unless server.dir is set before this class loads.
			String fileName = serverDir + "conf/coldb_test.properties";
			LoadSystemProperty.loadSystemProperties(fileName);
		} catch (Exception e) {
			// A missing or unreadable properties file is only printed; later lookups of the
			// "_drivername" and "_url" keys then come back null.
			e.printStackTrace();
		}
	}

	/**
	 * Creates a connection from the driver, url and credentials configured for the given prefix
	 * @param prefix
	 * @return Connection
	 * @throws Exception
	 */
	public static Connection createConnection(String prefix) throws Exception {
		// Keys are built as prefix + "_drivername", "_url", "_username", "_password"; for example
		// "coldb" reads coldb_url.
		Class.forName(System.getProperty(prefix + "_drivername"));
		return DriverManager.getConnection(System.getProperty(prefix + "_url"),
				System.getProperty(prefix + "_username"), System.getProperty(prefix + "_password"));
	}

	/**
	 * rowstore admin adapter
	 */
	public static RptSlaveAdapter adminAdapter;

	public RptSlaveAdapter userAdapter = null;

	/**
	 * To get the rowstore user adapter
	 * @return RptSlaveAdapter
	 */
	public RptSlaveAdapter getUserAdapter() {
		return this.userAdapter;
	}

	/**
	 * Constructor
	 * @throws Exception
	 */
	public ConnectionHandler() throws Exception {
		// Each instance opens two fresh connections, and the caller must release them with
		// closeConnections.
		this.sourceCon = createConnection("rowstore");
		this.destCon = createConnection("coldb");
	}

	/**
	 * closing the connection
	 */
	public void closeConnections() {

		// Both closes share one try, so if closing the source connection throws, the destination
		// connection is left open.
		try {
			if (sourceCon != null) {
				sourceCon.close();
			}
			if (destCon != null) {
				destCon.close();
			}
		} catch (Exception e) {
			log("Exception while closing the connections");
		}

	}

	/**
	 * closes the statement,resultset and connection
	 * @param rs
	 * @param st
	 * @param conn
	 */
	public static void closeAll(ResultSet rs, Statement st, Connection conn) {
		// Each close has its own try, so one failure does not stop the rest; null arguments are
		// skipped.
		if (rs != null) {
			try {
				rs.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (st != null) {
			try {
				st.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * logs the given input to system.out
	 * @param msg
	 */
	private static void log(Object msg) {
		System.out.println(msg);
	}

}
