/*
 * Checks that SQLRAZDemoUtil loads a CSV of orders into the Orders table of the local sales_test
 * database. It covers the row count, the summed quantities, one sample row with its date stored as
 * epoch milliseconds, and empty number and date fields stored as NULL. The file path and database
 * login are passed through system properties that are set before SQLRAZDemoUtil.main is called.
 * loadOrders is shared with the demo test so both start from the same table contents.
 */
package com.zoho.nlp.raz.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * SQLRAZDemoUtil loads conf/raz/Order.csv into the Orders table of the local sales_test database
 * (.ci/setup/30-nlp-raz.sh), a date as its milliseconds.
 */
class SQLRAZDemoUtilTest {

	/**
	 * The server URL has no database in it; each connection adds "/sales_test".
	 */
	static final String DB_URL = "jdbc:mysql://localhost";

	/**
	 * Points the loader at conf/raz/Order.csv with the test login, empties Orders, then runs the
	 * loader. Emptying first makes the counts read afterwards come from this single load.
	 */
	static void loadOrders() throws Exception {
		System.setProperty("raz.demo.csv", "conf/raz/Order.csv");
		System.setProperty("raz.db.user", "security");
		System.setProperty("raz.db.password", "security");
		try (Connection conn = DriverManager.getConnection(DB_URL + "/sales_test", "security", "security"); Statement stmt = conn.createStatement()) {
			stmt.executeUpdate("delete from Orders");
		}
		SQLRAZDemoUtil.main(new String[0]);
	}

	@Test
	void loadsEveryRowOfTheFile() throws Exception {
		loadOrders();
		try (Connection conn = DriverManager.getConnection(DB_URL + "/sales_test", "security", "security");
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("select count(*), sum(Order_Quantity) from Orders")) {
			rs.next();
			// Order.csv holds 40 rows whose Order_Quantity values add up to 1050.
			assertEquals(40, rs.getInt(1));
			assertEquals(1050, rs.getInt(2));
		}
		try (Connection conn = DriverManager.getConnection(DB_URL + "/sales_test", "security", "security");
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("select Order_Date, ship_mode, Sales from Orders where Order_ID = 1001")) {
			rs.next();
			// The expected milliseconds are parsed in the JVM's default time zone, so this holds
			// only when the loader reads dates in that same zone.
			assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2011-11-28 10:00:00").getTime(), rs.getLong(1));
			assertEquals("Regular Air", rs.getString(2));
			assertEquals(5095.48, rs.getDouble(3), 0.001);
		}
	}

	@Test
	void emptyNumberAndDateFieldsAreLoadedAsNull() throws Exception {
		Path csv = Files.createTempFile("orders", ".csv");
		// A header line plus one row whose Order_Date, Order_Quantity and profit fields are empty.
		Files.write(csv, Arrays.asList("Order_ID,Product_ID,Customer_ID,Order_Date,Order_Priority,Order_Quantity,unit_price,profit,Sales,Discount,ship_mode,shipping_cost",
				"9001,10,101,,Low,,1.5,,10.0,0.0,Regular Air,1.0"));
		System.setProperty("raz.demo.csv", csv.toString());
		System.setProperty("raz.db.user", "security");
		System.setProperty("raz.db.password", "security");
		try {
			// Orders is not emptied first, so row 9001 is added to whatever rows are already there
			// and is then read back by its ID.
			SQLRAZDemoUtil.main(new String[0]);
			try (Connection conn = DriverManager.getConnection(DB_URL + "/sales_test", "security", "security");
					Statement stmt = conn.createStatement();
					ResultSet rs = stmt.executeQuery("select Order_Date, Order_Quantity, profit, Sales from Orders where Order_ID = 9001")) {
				assertTrue(rs.next());
				assertNull(rs.getObject(1));
				assertNull(rs.getObject(2));
				assertNull(rs.getObject(3));
				// A field that is filled in on the same row still loads normally.
				assertEquals(10.0, rs.getDouble(4), 0.001);
			}
		} finally {
			// Removes the added row and points the property back at the shared file, so later
			// loads see the usual data.
			try (Connection conn = DriverManager.getConnection(DB_URL + "/sales_test", "security", "security"); Statement stmt = conn.createStatement()) {
				stmt.executeUpdate("delete from Orders where Order_ID = 9001");
			}
			System.setProperty("raz.demo.csv", "conf/raz/Order.csv");
			Files.delete(csv);
		}
	}
}
