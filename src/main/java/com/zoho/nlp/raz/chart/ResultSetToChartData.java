package com.zoho.nlp.raz.chart;

import com.zoho.nlp.aql.dataholder.AQLColumnCategory;
import com.zoho.nlp.aql.dataholder.AQLDispColumn;
import com.zoho.nlp.aql.dataholder.AQLQuery;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the rows of a query's result into chart data: one entry per display column saying how it
 * is plotted, and the rows with dimension values put on the chart's axis (time stamps for absolute
 * dates, labels for seasonal dates) and measures as numbers.
 */
public class ResultSetToChartData {

	/**
	 * The result set columns are read in the order of the query's display columns.
	 */
	public static JSONObject convertSQLResultSetToChartData(AQLQuery aqlQuery, ResultSet rs, String chartType) throws SQLException, ParseException {
		AQLDispColumn[] dispCols = aqlQuery.getDispCols();
		JSONArray columns = new JSONArray();
		for (int i = 0; i < dispCols.length; i++) {
			AQLDispColumn dispCol = dispCols[i];
			JSONObject column = new JSONObject();
			// The 0-based position of this column in every row of data.
			column.put("dataindex", i);
			column.put("columnname", dispCol.getColName());
			column.put("category", String.valueOf(dispCol.getAqlColumnCategory()));
			column.put("datatype", getDataType(dispCol));
			if (ChartUtil.isABSDateFun(dispCol.getFunction()) || ChartUtil.isSeasonalDateFun(dispCol.getFunction())) {
				column.put("datefunction", ChartUtil.getZCDateFun(dispCol.getFunction()));
			}
			columns.put(column);
		}

		JSONArray data = new JSONArray();
		while (rs.next()) {
			JSONArray row = new JSONArray();
			for (int i = 0; i < dispCols.length; i++) {
				// JDBC columns are 1-based, so display column i is read from result column i + 1;
				// the select list must follow the display column order.
				row.put(getValue(dispCols[i], rs.getString(i + 1)));
			}
			data.put(row);
		}

		JSONObject chartData = new JSONObject();
		// org.json drops a key put with null, so JSONObject.NULL keeps "type" present.
		chartData.put("type", chartType == null ? JSONObject.NULL : chartType);
		chartData.put("columns", columns);
		chartData.put("data", data);
		return chartData;
	}

	private static String getDataType(AQLDispColumn dispCol) {
		// Measures are numeric even with a date function; seasonal date dimensions and plain
		// dimensions are ordinal.
		if (dispCol.getAqlColumnCategory() == AQLColumnCategory.MEASURE) {
			return "numeric";
		}
		if (ChartUtil.isABSDateFun(dispCol.getFunction())) {
			return "time";
		}
		return "ordinal";
	}

	private static Object getValue(AQLDispColumn dispCol, String value) throws ParseException {
		// SQL NULL becomes JSON null in every kind of column.
		if (value == null) {
			return JSONObject.NULL;
		}
		String function = dispCol.getFunction();
		if (dispCol.getAqlColumnCategory() == AQLColumnCategory.MEASURE) {
			// A measure that does not parse as a double is kept as its text, so a column can mix
			// numbers and strings.
			try {
				return Double.valueOf(value);
			} catch (NumberFormatException e) {
				return value;
			}
		}
		if (ChartUtil.isABSDateFun(function)) {
			// Only NumberFormatException falls back to the text; a ParseException goes to the
			// caller.
			try {
				return ChartUtil.getTimeStamp(value, function);
			} catch (NumberFormatException e) {
				return value;
			}
		}
		if (ChartUtil.isSeasonalDateFun(function)) {
			return ChartUtil.getSeasonalDateVal(value, function);
		}
		return value;
	}
}
