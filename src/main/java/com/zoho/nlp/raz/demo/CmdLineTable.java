/*
 * Prints a JDBC result as a bordered text table. The headers are worked out first, then every row
 * is read into strings, each column's width is set to its longest header or cell, and the borders,
 * padded lines and a row count are written.
 */
package com.zoho.nlp.raz.demo;

import com.zoho.nlp.aql.dataholder.AQLDispColumn;
import com.zoho.nlp.aql.dataholder.AQLQuery;

import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Prints a query result as a text table on the console. The headers are the display columns of
 * the AQL query (function and column name), or the result's own labels when there is no AQL query.
 */
public class CmdLineTable {

	public static void printSQLResult(ResultSet rs, AQLQuery aqlQuery) throws SQLException {
		printSQLResult(rs, aqlQuery, System.out);
	}

	static void printSQLResult(ResultSet rs, AQLQuery aqlQuery, PrintStream out) throws SQLException {
		ResultSetMetaData metaData = rs.getMetaData();
		int columnCount = metaData.getColumnCount();
		String[] headers = new String[columnCount];
		AQLDispColumn[] dispCols = aqlQuery != null ? aqlQuery.getDispCols() : new AQLDispColumn[0];
		for (int i = 0; i < columnCount; i++) {
			if (i < dispCols.length) {
				AQLDispColumn dispCol = dispCols[i];
				String function = dispCol.getFunction();
				// A display column with no function, or a GROUPBY one, shows its bare name;
				// otherwise the header reads like SUM(Sales).
				headers[i] = function == null || "GROUPBY".equals(function) ? dispCol.getColName() : function + "(" + dispCol.getColName() + ")";
			} else {
				// Columns beyond the AQL display columns take the result's own label; JDBC columns
				// are numbered from 1, hence i + 1.
				headers[i] = metaData.getColumnLabel(i + 1);
			}
		}
		List<String[]> rows = new ArrayList<>();
		while (rs.next()) {
			String[] row = new String[columnCount];
			for (int i = 0; i < columnCount; i++) {
				Object value = rs.getObject(i + 1);
				// SQL NULL becomes an empty cell, so the width and padding steps never meet null.
				row[i] = value == null ? "" : value.toString();
			}
			rows.add(row);
		}
		int[] widths = new int[columnCount];
		for (int i = 0; i < columnCount; i++) {
			// Starting from the header makes an empty result still as wide as its headers; for
			// example header Region with cells East and Northwest gives width 9.
			widths[i] = headers[i].length();
			for (String[] row : rows) {
				widths[i] = Math.max(widths[i], row[i].length());
			}
		}
		String border = getBorder(widths);
		out.println(border);
		out.println(getLine(headers, widths));
		out.println(border);
		for (String[] row : rows) {
			out.println(getLine(row, widths));
		}
		out.println(border);
		out.println(rows.size() + (rows.size() == 1 ? " row" : " rows"));
	}

	private static String getBorder(int[] widths) {
		StringBuilder border = new StringBuilder("+");
		for (int width : widths) {
			// The two extra dashes match the space padded on each side of every cell.
			for (int i = 0; i < width + 2; i++) {
				border.append('-');
			}
			border.append('+');
		}
		return border.toString();
	}

	private static String getLine(String[] cells, int[] widths) {
		StringBuilder line = new StringBuilder("|");
		for (int i = 0; i < cells.length; i++) {
			// %-Ns left-justifies the cell and pads it with spaces to the column's width.
			line.append(' ').append(String.format("%-" + widths[i] + "s", cells[i])).append(" |");
		}
		return line.toString();
	}
}
