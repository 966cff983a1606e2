package com.zoho.nlp.raz.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

/**
 * SQLRAZDemoUtil loads conf/raz/Order.csv into the Orders table of the local sales_test database
 * (.ci/setup/30-nlp-raz.sh), a date as its milliseconds.
 */
class SQLRAZDemoUtilTest {

	static final String DB_URL = "jdbc:mysql://localhost";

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
			assertEquals(40, rs.getInt(1));
			assertEquals(1050, rs.getInt(2));
		}
		try (Connection conn = DriverManager.getConnection(DB_URL + "/sales_test", "security", "security");
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("select Order_Date, ship_mode, Sales from Orders where Order_ID = 1001")) {
			rs.next();
			assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2011-11-28 10:00:00").getTime(), rs.getLong(1));
			assertEquals("Regular Air", rs.getString(2));
			assertEquals(5095.48, rs.getDouble(3), 0.001);
		}
	}
}
