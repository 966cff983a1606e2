/*
 * Holds the date criteria type and partial query the caller passes in and, once in the
 * constructor, looks up the column's data through ColumnDataAPI and turns its start and end
 * milliseconds into Calendars in the default time zone; the getters only return these values.
 */
package com.zoho.nlp.raz.autosuggestion.suggester.criteria;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.data.ColumnData;
import com.zoho.nlp.datamodel.data.ColumnDataAPI;
import com.zoho.nlp.datamodel.data.DateColumnData;

import java.util.Calendar;

/**
 * The first and last date of a date column, read from the column data of the data model. Both
 * calendars are null when the column has no date range.
 */
public class DateCriteriaHolder {

	private final String dateCriteriaType;
	private final String partialEnteredQuery;
	private Calendar startCalendar;
	private Calendar endCalendar;

	public DateCriteriaHolder(MetaDataInfo columnDetails, String dateCriteriaType, String partialEnteredQuery, Long zdbid, Long clusterId) {
		this.dateCriteriaType = dateCriteriaType;
		this.partialEnteredQuery = partialEnteredQuery;
		// With null column details, or column data that is not DateColumnData (including null),
		// both calendars stay null, so callers must check them before use.
		if (columnDetails != null) {
			ColumnData columnData = ColumnDataAPI.getColumnData(columnDetails.getIDHolder(), zdbid, clusterId);
			if (columnData instanceof DateColumnData) {
				DateColumnData dateColumnData = (DateColumnData) columnData;
				startCalendar = toCalendar(dateColumnData.getStartDateInMilliSecs());
				endCalendar = toCalendar(dateColumnData.getEndDateInMilliSecs());
			}
		}
	}

	/**
	 * Null milliseconds give a null calendar, so one end of the range can be known while the other
	 * is null; each call builds a new Calendar, so the two ends never share an instance.
	 */
	private static Calendar toCalendar(Long timeInMillis) {
		if (timeInMillis == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeInMillis);
		return calendar;
	}

	public Calendar getStartCalendar() {
		return startCalendar;
	}

	public Calendar getEndCalendar() {
		return endCalendar;
	}

	public String getDateCriteriaType() {
		return dateCriteriaType;
	}

	public String getPartialEnteredQuery() {
		return partialEnteredQuery;
	}
}
