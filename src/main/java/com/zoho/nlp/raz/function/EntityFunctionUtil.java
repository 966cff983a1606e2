/*
 * Chooses a date-grouping function name for a date column from the number of whole days between
 * its start and end dates, and maps that name to an interval label. The two metadata-and-IDs entry
 * points fetch the column data through ColumnDataAPI, using the metadata's cluster, table and
 * column IDs, and then pass it to the ColumnData overload. Non-date columns, missing dates and
 * exceptions inside that overload all end as null.
 */
package com.zoho.nlp.raz.function;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.data.ColumnData;
import com.zoho.nlp.datamodel.data.ColumnDataAPI;
import com.zoho.nlp.datamodel.data.DateColumnData;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.raz.interpretation.InterpretationEngineConstants;

public class EntityFunctionUtil {

	/**
	 * The fetch runs outside any try block, so an exception from ColumnDataAPI reaches the caller
	 * instead of becoming null.
	 */
	public static String getDateFunctionBasedOnStartAndEndDate(MetaDataInfo columnDetails, Long dbID, Long clusterId) throws Exception {

		ColumnData columnValues = ColumnDataAPI.getColumnData(new IDHolder(columnDetails.getClusterID(), columnDetails.getTableID(), columnDetails.getColumnID()), dbID, clusterId);
		return getDateFunctionBasedOnStartAndEndDate(columnDetails, columnValues, dbID);
	}

	// Picks a date function from the number of days between the column's start and end dates
	public static String getDateFunctionBasedOnStartAndEndDate(MetaDataInfo columnDetails, ColumnData columnValues, Long dbID) throws Exception {

		// Catching everything here means a null result can stand for a non-date column, a missing
		// date or a failure.
		try {
			if (columnValues == null || !(columnValues instanceof DateColumnData)) {
				return null;
			}
			DateColumnData dateColumnValues = (DateColumnData) columnValues;
			Long startTime = dateColumnValues.getStartDateInMilliSecs();
			Long endTime = dateColumnValues.getEndDateInMilliSecs();
			if (startTime == null || endTime == null) {
				return null;
			}
			Long diffTime = endTime - startTime;
			// Integer division truncates partial days, so 36 hours gives 1 day ("datetime") and
			// 101.9 days gives 101 ("absweek").
			Long noOfDays = diffTime / InterpretationEngineConstants.DAY_IN_MS;
			if (noOfDays == 0) {
				return "datetime";
			} else if (noOfDays == 1) {
				return "datetime";
			} else if (noOfDays > 1 && noOfDays <= 100) {
				return "fulldate";
			} else if (noOfDays > 100 && noOfDays <= 182) {
				return "absweek";
			} else if (noOfDays > 182 && noOfDays <= 1095) {
				return "absmonth";
			} else if (noOfDays > 1095 && noOfDays <= 1825) {
				return "absquarter";
			} else if (noOfDays <= 1825) {
			} else {
				// Spans over 1825 days, such as 2000, get "year".
				return "year";
			}
			// Reached only for a negative day count, where the end date comes before the start
			// date.
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	public static String getInitialDateFunctionBasedOnStartAndEndDate(MetaDataInfo columnDetails, Long dbID, Long clusterId) throws Exception {
		ColumnData columnValues = ColumnDataAPI.getColumnData(new IDHolder(columnDetails.getClusterID(), columnDetails.getTableID(), columnDetails.getColumnID()), dbID, clusterId);
		String function = getDateFunctionBasedOnStartAndEndDate(columnDetails, columnValues, dbID);
		if (function == null) {
			return null;
		}
		// Each of the six names the ColumnData overload can return maps to an interval label, such
		// as "fulldate" to "daily".
		switch (function) {
		case "datetime":
			return "hourly";
		case "fulldate":
			return "daily";
		case "absweek":
			return "weekly";
		case "absmonth":
			return "monthly";
		case "absquarter":
			return "quarterly";
		case "year":
			return "yearly";
		default:
			return null;
		}
	}
}
