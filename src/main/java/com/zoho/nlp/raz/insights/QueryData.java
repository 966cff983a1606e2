/*
 * Gathers query result rows in the order they are added. It returns them as an array or as text
 * with one row per line.
 */
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.raz.insights.sql.sqlite.QueryRowData;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryData {
	private List<QueryRowData> rowDataList;

	private static final Logger LOGGER = Logger.getLogger(QueryData.class.getName());

	public QueryData() {
		this.rowDataList = new ArrayList<>();
	}

	public void addRowData(QueryRowData sqlRowData) {
		this.rowDataList.add(sqlRowData);
	}

	/**
	 * Builds a new array on each call, in insertion order, so changing the array does not affect
	 * the stored list.
	 */
	public QueryRowData[] getSQLRowData() {
		return rowDataList.toArray(new QueryRowData[rowDataList.size()]);
	}

	@Override
	public String toString() {
		// If any row's toString throws, the exception is logged and an empty string is returned
		// instead of partial text.
		try {

			StringBuilder stringBuilder = new StringBuilder("");
			if (rowDataList != null) {

				for (QueryRowData rowData : rowDataList) {
					stringBuilder.append(rowData.toString());
					stringBuilder.append("\n");
				}
			}
			return stringBuilder.toString();

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured", e);
		}
		return "";
	}
}
