package com.zoho.nlp.raz.autosuggestion.suggester.criteria;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Sets of the date criteria values, and the standard name of a month written in a short form.
 * Every set returned is a fresh copy, so callers may remove values from it.
 */
public class DateCriteriaSuggesterUtil {

	/**
	 * Keys are lower case: each full name and its first three letters, so "january" and "jan" both
	 * map to "January".
	 */
	private static final Map<String, String> STD_MONTHS = new HashMap<String, String>();

	static {
		for (String month : DateCriteriaSuggesterConstants.MONTH_NAMES) {
			String lowerCased = month.toLowerCase();
			STD_MONTHS.put(lowerCased, month);
			// For "may" the short form equals the full name, so the same key is put twice with the
			// same value.
			STD_MONTHS.put(lowerCased.substring(0, 3), month);
		}
		// The only four-letter short form accepted.
		STD_MONTHS.put("sept", "September");
	}

	/**
	 * The full month name for a month token such as "jan" or "JANUARY", or null for any other
	 * token.
	 */
	public static String getStdMonth(String monthToken) {
		if (monthToken == null) {
			return null;
		}
		// Dots are removed before the lookup, so "Jan." matches; surrounding spaces are not
		// trimmed, so " jan" gives null.
		return STD_MONTHS.get(monthToken.toLowerCase().replace(".", ""));
	}

	public static LinkedHashSet<String> getSeasonalMonthsSet() {
		return toSet(DateCriteriaSuggesterConstants.SEASONAL_MONTHS_SUGGESTIONS);
	}

	public static String[] getSeasonalWeekSuggestions() {
		// Labels run from "week 1" to "week 53", as a year can touch 53 weeks; a new array is
		// built on each call.
		String[] weeks = new String[53];
		for (int i = 0; i < weeks.length; i++) {
			weeks[i] = "week " + (i + 1);
		}
		return weeks;
	}

	public static LinkedHashSet<String> getSeasonalWeeksSet() {
		return toSet(getSeasonalWeekSuggestions());
	}

	public static LinkedHashSet<String> getSeasonalQuartersSet() {
		return toSet(DateCriteriaSuggesterConstants.SEASONAL_QUARTERS_SUGGESTIONS);
	}

	public static LinkedHashSet<String> getImplicitDatesSet() {
		return toSet(DateCriteriaSuggesterConstants.IMPLICITDATE_SUGGESTIONS);
	}

	public static LinkedHashSet<String> getWeeknamesSet() {
		return toSet(DateCriteriaSuggesterConstants.WEEKNAMES_SUGGESTIONS);
	}

	private static LinkedHashSet<String> toSet(String[] values) {
		return new LinkedHashSet<String>(Arrays.asList(values));
	}
}
