/*
 * Fixed arrays of date criteria values the suggester can offer: month, weekday and quarter names,
 * implicit and relative dates, relative dates grouped by the date function applied to the column,
 * and a one-value default for each kind. The arrays are public and can be written to, and
 * DateCriteriaSuggesterUtil copies them into new sets before callers remove values.
 */
package com.zoho.nlp.raz.autosuggestion.suggester.criteria;

/**
 * Date criteria values that the suggester offers for each kind of date criteria.
 */
public class DateCriteriaSuggesterConstants {

	/**
	 * Calendar order, index 0 being January; DateCriteriaSuggesterUtil maps each lowercased name
	 * and its first three letters to these names, so "jan" and "JANUARY" both give "January".
	 */
	public static final String[] MONTH_NAMES = new String[] { "January", "February", "March", "April", "May", "June",
			"July", "August", "September", "October", "November", "December" };

	/**
	 * The same array object as MONTH_NAMES, not a copy, so writing to an element of one changes
	 * the other.
	 */
	public static final String[] SEASONAL_MONTHS_SUGGESTIONS = MONTH_NAMES;

	public static final String[] SEASONAL_QUARTERS_SUGGESTIONS = new String[] { "quarter 1", "quarter 2", "quarter 3", "quarter 4" };

	public static final String[] WEEKNAMES_SUGGESTIONS = new String[] { "Monday", "Tuesday", "Wednesday", "Thursday", "Friday",
			"Saturday", "Sunday" };

	public static final String[] IMPLICITDATE_SUGGESTIONS = new String[] { "today", "yesterday", "tomorrow" };

	public static final String[] RELATIVEDATES_SUGGESTIONS = new String[] { "last 7 days", "last 30 days", "this week",
			"last week", "this month", "last month", "this quarter", "last quarter", "this year", "last year" };

	// Relative dates that still hold several values of the date function used in the query
	public static final String[] RELATIVEDATES_SUGGESTIONS_HOUR_FUNCTION = new String[] { "last 24 hours", "today", "yesterday",
			"last 7 days" };
	/**
	 * Each list offers periods spanning several units of its function, e.g. the day function gets
	 * "last 7 days" rather than a single day, and the lists for neighbouring functions overlap
	 * ("this month" is in both the day and the week lists).
	 */
	public static final String[] RELATIVEDATES_SUGGESTIONS_DAY_FUNCTION = new String[] { "last 7 days", "last 30 days", "this week",
			"last week", "this month", "last month" };
	public static final String[] RELATIVEDATES_SUGGESTIONS_WEEK_FUNCTION = new String[] { "last 4 weeks", "last 12 weeks", "this month",
			"last month", "this quarter", "last quarter" };
	public static final String[] RELATIVEDATES_SUGGESTIONS_MONTH_FUNCTION = new String[] { "last 6 months", "last 12 months",
			"this quarter", "last quarter", "this year", "last year" };
	public static final String[] RELATIVEDATES_SUGGESTIONS_QUARTER_FUNCTION = new String[] { "last 4 quarters", "this year",
			"last year" };
	public static final String[] RELATIVEDATES_SUGGESTIONS_YEAR_FUNCTION = new String[] { "last 3 years", "last 5 years" };

	/**
	 * Each default is a one-element array of the same type as the full lists, and its value is
	 * also one of that kind's full suggestions, such as "last year" in RELATIVEDATES_SUGGESTIONS
	 * or "quarter 1" in SEASONAL_QUARTERS_SUGGESTIONS.
	 */
	public static final String[] DEFAULT_RELATIVEDATE = new String[] { "last year" };
	public static final String[] DEFAULT_IMPLICITDATE = new String[] { "yesterday" };
	public static final String[] DEFAULT_MONTH = new String[] { "January" };
	public static final String[] DEFAULT_WEEKNAME = new String[] { "Monday" };
	public static final String[] DEFAULT_QUARTER = new String[] { "quarter 1" };
}
