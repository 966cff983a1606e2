/*
 * Checks InsightSQLiteAPIImpl queries against a SQLite table that is filled before each test: max
 * and min rows, ties, aggregates, grouping, sorting, row and group filters, counts and empty
 * cases. Each test gets a fresh database file in its own temporary directory, named through the
 * nlp.sqlite.db property before the handler is fetched. Table sales2 starts with four rows: 120.5
 * in 2015, 80 and 200 in 2016, and 95.5 in 2017.
 */
package com.zoho.nlp.raz.insights;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.nlp.function.Function;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.raz.insights.sql.QueryColumn;
import com.zoho.nlp.raz.insights.sql.sqlite.InsertRowData;
import com.zoho.nlp.raz.insights.sql.sqlite.QueryRowData;
import com.zoho.nlp.raz.insights.sql.sqlite.SQLFunction;
import com.zoho.nlp.sqlite.SQLiteDataType;
import com.zoho.nlp.sqlite.SQLiteHandler;
import com.zoho.nlp.sqlite.Sort;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InsightSQLiteAPIImplTest {

    @TempDir
    Path dir;

    /**
     * Both columns belong to table sales2; sales holds doubles, and the date column holds big
     * integers read with the YEAR function.
     */
    private final InsightColumn sales = new InsightColumn("sales2", "sales",
            SQLiteDataType.keyOf(SQLiteDataType.DOUBLE), ColumnType.DECIMAL_NUMBER, Function.AVERAGE);
    private final InsightColumn year = new InsightColumn("sales2", "date",
            SQLiteDataType.keyOf(SQLiteDataType.BIG_INT_20), ColumnType.DATE, Function.YEAR);
    private final InsightSQLiteAPIImpl api = new InsightSQLiteAPIImpl();

    @BeforeEach
    void loadTable() {
        // JUnit gives each test method a new @TempDir, so rows added by one test never carry into
        // another.
        System.setProperty("nlp.sqlite.db", dir.resolve("insights.db").toString());
        SQLiteHandler handler = SQLiteHandler.getInstance();
        assertTrue(handler.createTable("test", "sales2", new InsightColumn[] {sales, year}, Boolean.TRUE));
        String[][] rows = {{"120.5", "2015"}, {"80", "2016"}, {"200", "2016"}, {"95.5", "2017"}};
        for (String[] row : rows) {
            InsertRowData rowData = new InsertRowData();
            rowData.addData(sales, row[0]);
            rowData.addData(year, row[1]);
            assertTrue(handler.insertRow("sales2", rowData));
        }
    }

    /**
     * Result cells are keyed by the column's display name, so each QueryColumn reads its own cell.
     */
    private static String cell(QueryRowData row, QueryColumn column) {
        return row.getData(column.getDispColName()).getValue();
    }

    @Test
    void findsTheRowsOfTheLargestAndSmallestValue() {
        QueryColumn value = new QueryColumn(sales, SQLFunction.ACTUAL);
        QueryColumn date = new QueryColumn(year, SQLFunction.ACTUAL);

        QueryRowData[] max = api.getMaxValue(new QueryColumn[] {value, date}, value).getSQLRowData();
        // Max and min return whole rows: 200 and 80 are single rows, both from 2016, not per-year
        // totals.
        assertEquals(1, max.length);
        assertEquals(200.0, Double.parseDouble(cell(max[0], value)));
        assertEquals("2016", cell(max[0], date));

        QueryRowData[] min = api.getMinValue(new QueryColumn[] {value, date}, value).getSQLRowData();
        assertEquals(80.0, Double.parseDouble(cell(min[0], value)));
        assertEquals("2016", cell(min[0], date));
    }

    @Test
    void keepsEveryDateOfATieButSumsPerDate() {
        InsertRowData tie = new InsertRowData();
        tie.addData(sales, "200");
        tie.addData(year, "2017");
        assertTrue(SQLiteHandler.getInstance().insertRow("sales2", tie));
        QueryColumn value = new QueryColumn(sales, SQLFunction.ACTUAL);
        QueryColumn date = new QueryColumn(year, SQLFunction.ACTUAL);

        QueryRowData[] max = api.getMaxValue(new QueryColumn[] {value, date}, value).getSQLRowData();
        // The extra 200 in 2017 ties the maximum, so both rows come back, 2016 first and then
        // 2017.
        assertEquals(2, max.length);
        assertEquals("2016", cell(max[0], date));
        assertEquals("2017", cell(max[1], date));

        QueryColumn sum = new QueryColumn(sales, SQLFunction.SUM);
        // Here the date is maximized and sales is summed for it, so the latest year, 2017, gives
        // 95.5 + 200 = 295.5.
        QueryRowData[] lastYear = api.getMaxValue(new QueryColumn[] {date, sum}, date).getSQLRowData();
        assertEquals(1, lastYear.length);
        assertEquals(295.5, Double.parseDouble(cell(lastYear[0], sum)));
    }

    @Test
    void aggregatesGroupsSortsAndFilters() {
        QueryColumn avg = new QueryColumn(sales, SQLFunction.AVG);
        QueryRowData[] avgRows = api.getQueryData(new QueryColumn[] {avg}, null, null, null, null, null).getSQLRowData();
        assertEquals(1, avgRows.length);
        // The average of 120.5, 80, 200 and 95.5 is 496 / 4 = 124.
        assertEquals(124.0, Double.parseDouble(cell(avgRows[0], avg)), 1e-9);

        QueryColumn sum = new QueryColumn(sales, SQLFunction.SUM);
        QueryColumn date = new QueryColumn(year, SQLFunction.ACTUAL);
        // Grouped by date and sorted by descending sum, the totals are 2016 = 280, then 2015 =
        // 120.5, then 2017 = 95.5.
        QueryRowData[] perYear = api.getQueryData(new QueryColumn[] {sum, date}, new QueryColumn[] {date}, sum,
                Sort.DESCENDING, null, null).getSQLRowData();
        assertEquals(3, perYear.length);
        assertEquals("2016", cell(perYear[0], date));
        assertEquals(280.0, Double.parseDouble(cell(perYear[0], sum)));
        assertEquals("2017", cell(perYear[2], date));

        FilterColumn<String> only2015 = new FilterColumn<>(year, SQLFunction.ACTUAL);
        only2015.addFilterData("2015");
        QueryRowData[] filtered = api.getQueryData(new QueryColumn[] {sum}, null, null, null,
                new FilterColumn[] {only2015}, null).getSQLRowData();
        assertEquals(120.5, Double.parseDouble(cell(filtered[0], sum)));
    }

    @Test
    void filtersTheGroupsBeforeSortingThem() {
        QueryColumn sum = new QueryColumn(sales, SQLFunction.SUM);
        QueryColumn date = new QueryColumn(year, SQLFunction.ACTUAL);
        FilterColumn<String> twoYears = new FilterColumn<>(year, SQLFunction.ACTUAL);
        twoYears.addFilterData("2015");
        twoYears.addFilterData("2017");
        // The sixth argument filters the groups: only 2015 (120.5) and 2017 (95.5) remain, still
        // sorted by descending sum.
        QueryRowData[] rows = api.getQueryData(new QueryColumn[] {sum, date}, new QueryColumn[] {date}, sum,
                Sort.DESCENDING, null, new FilterColumn[] {twoYears}).getSQLRowData();
        assertEquals(2, rows.length);
        assertEquals("2015", cell(rows[0], date));
        assertEquals("2017", cell(rows[1], date));
    }

    @Test
    void joinsTheFiltersOfTwoColumns() {
        QueryColumn sum = new QueryColumn(sales, SQLFunction.SUM);
        FilterColumn<String> in2016 = new FilterColumn<>(year, SQLFunction.ACTUAL);
        in2016.addFilterData("2016");
        FilterColumn<String> of80 = new FilterColumn<>(sales, SQLFunction.ACTUAL);
        of80.addFilterData("80");
        // Both filters must hold for a row to count, so 2016 together with 80 leaves only the 80
        // row.
        QueryRowData[] rows = api.getQueryData(new QueryColumn[] {sum}, null, null, null,
                new FilterColumn[] {in2016, of80}, null).getSQLRowData();
        assertEquals(1, rows.length);
        assertEquals(80.0, Double.parseDouble(cell(rows[0], sum)));
    }

    @Test
    void givesNoRowsForNoColumnsOrAMissingTable() {
        // Passing no columns gives null rather than an empty result, while a table that doesn't
        // exist gives an empty row array.
        assertNull(api.getQueryData(null, null, null, null, null, null));

        InsightColumn missing = new InsightColumn("nosuchtable", "sales",
                SQLiteDataType.keyOf(SQLiteDataType.DOUBLE), ColumnType.DECIMAL_NUMBER, Function.SUM);
        QueryColumn column = new QueryColumn(missing, SQLFunction.SUM);
        assertEquals(0, api.getQueryData(new QueryColumn[] {column}, null, null, null, null, null).getSQLRowData().length);
    }

    @Test
    void countsTheRowsAndTheDistinctValues() {
        QueryColumn count = new QueryColumn(year, SQLFunction.COUNT);
        QueryColumn distinct = new QueryColumn(year, SQLFunction.DISTINCT_COUNT);
        QueryRowData[] rows = api.getQueryData(new QueryColumn[] {count, distinct}, null, null, null, null, null).getSQLRowData();
        // COUNT counts all four rows and DISTINCT_COUNT counts the three years; values come back
        // as strings.
        assertEquals("4", cell(rows[0], count));
        assertEquals("3", cell(rows[0], distinct));
    }
}
