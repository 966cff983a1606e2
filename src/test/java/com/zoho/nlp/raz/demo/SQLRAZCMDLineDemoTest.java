/*
 * Runs the command-line demo end to end and checks both the SQL it prints and the table of results
 * from running that SQL. Each test feeds the demo a data-model name, one or more questions and
 * "exit", then searches the captured output. The sales_test tests first reload the Orders table,
 * so their sums come from conf/raz/Order.csv. The sales_region tests read whatever the
 * sales_region database holds.
 */
package com.zoho.nlp.raz.demo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * SQLRAZCMDLineDemo as a user starts it: the question is turned into SQL over the data model
 * read from the database (sales_test, or sales_region of two related tables), and the SQL's
 * result is printed.
 */
class SQLRAZCMDLineDemoTest {

	@Test
	void questionGivesItsSQLAndResult() throws Exception {
		// The models are trained before each run, so any test can be run alone.
		RAZDemoModels.train();
		// Empties Orders and loads the CSV again, so sums such as 60693.84 do not depend on
		// earlier tests.
		SQLRAZDemoUtilTest.loadOrders();
		// Starts the demo class with the SQL base path and the database login as JVM options, then
		// feeds the lines that follow it as input in order. "Enter The " is the prompt text the
		// runner is given.
		String output = RAZDemoModels.run("com.zoho.nlp.raz.demo.SQLRAZCMDLineDemo", "Enter The ",
				Arrays.asList("-Draz.basepath=conf/raz/sql", "-Draz.db.user=security", "-Draz.db.password=security"), Collections.emptyList(),
				"sales_test", "sales where ship mode is regular air", "exit");
		// The ship-mode value in the question becomes an IN filter on the stored text 'Regular
		// Air', and the measure is summed per matching group.
		assertTrue(output.contains("(SELECT TC_1.ship_mode, SUM(TC_1.Sales) FROM `Orders` AS TC_1 WHERE (TC_1.ship_mode IN ('Regular Air')) GROUP BY TC_1.ship_mode"), output);
		// The demo prints the result as a table row, so the check includes the column padding.
		assertTrue(output.contains("| Regular Air | 60693.84   |"), output);
	}

	@Test
	void topOrBottomNQuestionKeepsTheGroupsOfTheNLargestOrSmallestValues() throws Exception {
		RAZDemoModels.train();
		SQLRAZDemoUtilTest.loadOrders();
		String output = RAZDemoModels.run("com.zoho.nlp.raz.demo.SQLRAZCMDLineDemo", "Enter The ",
				Arrays.asList("-Draz.basepath=conf/raz/sql", "-Draz.db.user=security", "-Draz.db.password=security"), Collections.emptyList(),
				"sales_test", "top 5 customers by sales", "bottom 2 ship mode by profit", "exit");
		// "top 5" becomes a HAVING lower bound equal to the 5th largest per-customer sum,
		// 9632.220, rather than a LIMIT.
		assertTrue(output.contains("(SELECT TC_1.Customer_ID, SUM(TC_1.Sales) FROM `Orders` AS TC_1 GROUP BY TC_1.Customer_ID HAVING (SUM(TC_1.Sales) >= 9632.220)"), output);
		// Because a bound is used and not a LIMIT, exactly 5 rows holds only while no other
		// customer ties the fifth sum.
		assertTrue(output.contains("5 rows"), output);
		// the 2nd smallest sum, 3613.3199999999997, is kept: the bound is cut upward
		assertTrue(output.contains("GROUP BY TC_1.ship_mode HAVING (SUM(TC_1.profit) <= 3613.320)"), output);
		// The bottom-2 bound keeps exactly two ship modes, so rounding the bound upward did not
		// let in a third.
		assertTrue(output.contains("2 rows"), output);
	}

	@Test
	void questionOverTwoTablesJoinsThemOnTheirForeignKey() throws Exception {
		RAZDemoModels.train();
		String output = RAZDemoModels.run("com.zoho.nlp.raz.demo.SQLRAZCMDLineDemo", "Enter The ",
				Arrays.asList("-Draz.basepath=conf/raz/sql", "-Draz.db.user=security", "-Draz.db.password=security"), Collections.emptyList(),
				"sales_region", "sales by region", "exit");
		// Region belongs to Customers, so Customers is TC_1 and the LEFT JOIN brings in Orders on
		// Customer_ID.
		assertTrue(output.contains(" FROM `Customers` AS TC_1 LEFT JOIN `Orders` AS TC_2 ON TC_1.Customer_ID=TC_2.Customer_ID GROUP BY TC_1.Region"), output);
		// East totals 130 and West totals 50 across the orders of the sales_region database.
		assertTrue(output.contains("| East   | 130.0      |"), output);
		assertTrue(output.contains("| West   | 50.0       |"), output);
	}

	@Test
	void monthQuestionsFilterOnTheMonthInTheFormOfItsSelect() throws Exception {
		RAZDemoModels.train();
		String output = RAZDemoModels.run("com.zoho.nlp.raz.demo.SQLRAZCMDLineDemo", "Enter The ",
				Arrays.asList("-Draz.basepath=conf/raz/sql", "-Draz.db.user=security", "-Draz.db.password=security"), Collections.emptyList(),
				"sales_region", "sales in december", "sales in december 2011", "exit");
		// December of every year: the orders of 2010-12-15 (100) and 2011-12-02 (25)
		assertTrue(output.contains(" WHERE (MONTHNAME(TC_1.Order_Date) IN ('December')) "), output);
		assertTrue(output.contains("| Dec 2010             | 100.0      |"), output);
		assertTrue(output.contains("| Dec 2011             | 25.0       |"), output);
		// When a year is given, the filter uses the same '%b %Y' format as the grouped select, so
		// only 'Dec 2011' matches.
		assertTrue(output.contains(" WHERE (DATE_FORMAT(TC_1.Order_Date, '%b %Y') IN ('Dec 2011')) "), output);
		// Only the order of 2011-12-02 is left, giving 25.
		assertTrue(output.contains("| 25.0       |"), output);
	}

	@Test
	void dateColumnIsGroupedByTheGrainOfItsDateRange() throws Exception {
		RAZDemoModels.train();
		String output = RAZDemoModels.run("com.zoho.nlp.raz.demo.SQLRAZCMDLineDemo", "Enter The ",
				Arrays.asList("-Draz.basepath=conf/raz/sql", "-Draz.db.user=security", "-Draz.db.password=security"), Collections.emptyList(),
				"sales_region", "sales by order date", "exit");
		// the orders run from 2010-12-15 to 2012-01-09, some 13 months: one row a month
		assertTrue(output.contains("(SELECT DATE_FORMAT(TC_1.Order_Date, '%b %Y'), SUM(TC_1.Sales) FROM `Orders` AS TC_1 GROUP BY DATE_FORMAT(TC_1.Order_Date, '%b %Y')"), output);
		// Every order of June 2011 falls into one month bucket, summing to 50.
		assertTrue(output.contains("| Jun 2011             | 50.0       |"), output);
	}

	@Test
	void dateRangeQuestionFiltersOnTheDateColumnFromTheFirstToTheLastSecondOfItsBounds() throws Exception {
		RAZDemoModels.train();
		String output = RAZDemoModels.run("com.zoho.nlp.raz.demo.SQLRAZCMDLineDemo", "Enter The ",
				Arrays.asList("-Draz.basepath=conf/raz/sql", "-Draz.db.user=security", "-Draz.db.password=security"), Collections.emptyList(),
				"sales_region", "sales by region between 2010 and 2011", "exit");
		// The year bounds become the first second of 2010 and the last second of 2011. Order_Date
		// here is TC_2, because Orders is the joined table.
		assertTrue(output.contains(" WHERE (TC_2.Order_Date >= '2010-01-01 00:00:00' AND TC_2.Order_Date <= '2011-12-31 23:59:59') GROUP BY TC_1.Region"), output);
		// the order of 2012-01-09 (East, 5) is left out
		assertTrue(output.contains("| East   | 125.0      |"), output);
		assertTrue(output.contains("| West   | 50.0       |"), output);
	}
}
