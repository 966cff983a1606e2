package com.zoho.nlp.raz.engine;

import com.zoho.nlp.aql.query.queryBuilder.AQLQBConstants;
import com.zoho.nlp.translation.datastructure.date.DateCriteria;
import com.zoho.nlp.translation.datastructure.date.DateIndvCriteria;
import com.zoho.nlp.translation.datastructure.date.DateRangeCriteria;

import java.time.Month;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Turns the criteria values of a RAZ query into the filter values of an AQL filter column. Values
 * of a date part (years, months, ...) are given in the form of the part's select expression;
 * ranges become [operator code, value] pairs (codes of AQLQBConstants).
 */
public class RAZQueryToExpressionUtil implements AQLQBConstants {

	/**
	 * Two-character operators come first. If ">" came first, ">=100" would read as ">" with the
	 * value "=100".
	 */
	private static final Pattern OPERATOR_VALUE = Pattern.compile("^(>=|<=|!=|<>|>|<|=)\\s*(.+)$");
	/**
	 * Groups 1 to 6 are year, month, day, hour, minute, second. Matches "2010", "2011-06" and
	 * "2011-06-15 10:30:00".
	 */
	private static final Pattern DATE_PARTS = Pattern.compile("(\\d{4})(?:-(\\d{2})(?:-(\\d{2})(?: (\\d{2}):(\\d{2}):(\\d{2}))?)?)?");
	/**
	 * Word boundaries keep "to" and "and" inside a word from splitting it.
	 */
	private static final Pattern RANGE_SEPARATOR = Pattern.compile("\\s*(?:;|,|\\bto\\b|\\band\\b)\\s*", Pattern.CASE_INSENSITIVE);

	/**
	 * A value is either "op value" (e.g. ">= 100") or "from,to" ("from;to", "from to to", "from and
	 * to"), where a blank side leaves that end open. A bare value is an equality.
	 */
	public static JSONArray getRangeNumVals(String[] values) {
		JSONArray conditions = new JSONArray();
		if (values == null) {
			return conditions;
		}
		for (String value : values) {
			// Null and blank values add no condition.
			if (value == null || value.trim().isEmpty()) {
				continue;
			}
			String val = value.trim();
			Matcher opMatcher = OPERATOR_VALUE.matcher(val);
			if (opMatcher.matches()) {
				conditions.put(new JSONArray().put(getOpCode(opMatcher.group(1))).put(opMatcher.group(2).trim()));
				continue;
			}
			// Splits only at the first separator. "10 to 20" gives >= 10 and <= 20; "10," gives
			// only >= 10.
			String[] sides = RANGE_SEPARATOR.split(val, 2);
			if (sides.length == 2) {
				if (!sides[0].trim().isEmpty()) {
					conditions.put(new JSONArray().put(OP_GREATER_OR_EQUAL).put(sides[0].trim()));
				}
				if (!sides[1].trim().isEmpty()) {
					conditions.put(new JSONArray().put(OP_LESSER_OR_EQUAL).put(sides[1].trim()));
				}
			} else {
				conditions.put(new JSONArray().put(OP_EQUAL).put(val));
			}
		}
		return conditions;
	}

	private static int getOpCode(String operator) {
		switch (operator) {
		case ">=":
			return OP_GREATER_OR_EQUAL;
		case "<=":
			return OP_LESSER_OR_EQUAL;
		case ">":
			return OP_GREATER;
		case "<":
			return OP_LESSER;
		case "!=":
		case "<>":
			return OP_NOT_EQUAL;
		// Only "=" reaches here, since the pattern admits no other operator.
		default:
			return OP_EQUAL;
		}
	}

	/**
	 * As getRangeNumVals, over dates: a bound given in part ("2010", "2011-06", as the reports plugin
	 * writes a date range) becomes its first second on a lower bound and its last on an upper one.
	 */
	public static JSONArray getDateRanges(String[] values) {
		JSONArray conditions = getRangeNumVals(values);
		for (int i = 0; i < conditions.length(); i++) {
			JSONArray condition = conditions.getJSONArray(i);
			int op = condition.getInt(0);
			Matcher date = DATE_PARTS.matcher(condition.getString(1));
			// Equality keeps the value as typed. Only bounds are widened.
			if (op != OP_EQUAL && op != OP_NOT_EQUAL && date.matches()) {
				Integer[] parts = new Integer[6];
				for (int p = 0; p < parts.length; p++) {
					parts[p] = date.group(p + 1) == null ? null : Integer.valueOf(date.group(p + 1));
				}
				DateIndvCriteria bound = new DateIndvCriteria(parts[0], parts[1], parts[2], parts[3], parts[4], parts[5]);
				// A lower bound (>=) or strict upper bound (<) takes the period's first second; <=
				// and > take its last. So "> 2010" becomes "> 2010-12-31 23:59:59".
				condition.put(1, getDateTime(bound, op == OP_GREATER_OR_EQUAL || op == OP_LESSER));
			}
		}
		return conditions;
	}

	public static JSONArray getYears(String[] values) {
		return getValues(values);
	}

	public static JSONArray getQuarters(String[] values) {
		JSONArray quarters = new JSONArray();
		for (Object value : getValues(values)) {
			String quarter = value.toString();
			// the select expression gives "Q1".."Q4"
			quarters.put(quarter.matches("\\d") ? "Q" + quarter : quarter.toUpperCase());
		}
		return quarters;
	}

	public static JSONArray getMonths(String[] values) {
		JSONArray months = new JSONArray();
		for (Object value : getValues(values)) {
			String month = value.toString();
			// the select expression gives the month's name (MONTHNAME: "December")
			months.put(month.matches("\\d{1,2}") ? getMonthName(Integer.parseInt(month)) : month);
		}
		return months;
	}

	public static JSONArray getWeeks(String[] values) {
		return getValues(values);
	}

	public static JSONArray getDays(String[] values) {
		return getValues(values);
	}

	public static JSONArray getHours(String[] values) {
		return getValues(values);
	}

	public static JSONArray getWeekdays(String[] values) {
		return getValues(values);
	}

	public static JSONArray getAbsQuarters(String[] values) {
		return getValues(values);
	}

	public static JSONArray getAbsWeeks(String[] values) {
		return getValues(values);
	}

	public static JSONArray getAbsMonths(String[] values) {
		JSONArray months = new JSONArray();
		for (Object value : getValues(values)) {
			Matcher date = DATE_PARTS.matcher(value.toString());
			// the select expression gives the short month name and the year ("Dec 2011")
			months.put(date.matches() && date.group(2) != null
					? getMonthName(Integer.parseInt(date.group(2))).substring(0, 3) + " " + date.group(1) : value);
		}
		return months;
	}

	private static String getMonthName(int month) {
		// English names whatever the default locale, so they line up with the select expression's
		// names.
		return Month.of(month).getDisplayName(TextStyle.FULL, Locale.ENGLISH);
	}

	public static JSONArray getFullDates(String[] values) {
		return getValues(values);
	}

	public static JSONArray getFullDateTimes(String[] values) {
		return getValues(values);
	}

	/**
	 * Each date range of the criteria gives a lower and an upper bound as "yyyy-MM-dd HH:mm:ss";
	 * a part the criteria leaves open takes its first value at the start and its last at the end.
	 */
	public static JSONArray getRelativeDates(DateCriteria dateCriteria) {
		JSONArray conditions = new JSONArray();
		if (dateCriteria == null) {
			return conditions;
		}
		DateRangeCriteria[] ranges = dateCriteria.getDateRangeCriteria();
		if (ranges != null) {
			for (DateRangeCriteria range : ranges) {
				if (range.getStartDate() != null) {
					conditions.put(new JSONArray().put(OP_GREATER_OR_EQUAL).put(getDateTime(range.getStartDate(), true)));
				}
				if (range.getEndDate() != null) {
					conditions.put(new JSONArray().put(OP_LESSER_OR_EQUAL).put(getDateTime(range.getEndDate(), false)));
				}
			}
		}
		DateIndvCriteria[] dates = dateCriteria.getIndvDateCriteria();
		// Individual dates count only when no range gave a bound.
		if (dates != null && conditions.length() == 0) {
			for (DateIndvCriteria date : dates) {
				// Each date covers its whole period: year 2012 alone gives 2012-01-01 00:00:00 to
				// 2012-12-31 23:59:59.
				conditions.put(new JSONArray().put(OP_GREATER_OR_EQUAL).put(getDateTime(date, true)));
				conditions.put(new JSONArray().put(OP_LESSER_OR_EQUAL).put(getDateTime(date, false)));
			}
		}
		return conditions;
	}

	private static String getDateTime(DateIndvCriteria date, boolean start) {
		// A missing year opens the bound: 0001 at the start, 9999 at the end.
		int year = date.getYear() != null ? date.getYear() : (start ? 1 : 9999);
		int month = date.getMonth() != null ? date.getMonth() : (start ? 1 : 12);
		// Computed after the month is filled, so February 2012 ends on 29.
		int day = date.getDay() != null ? date.getDay() : (start ? 1 : java.time.YearMonth.of(year, month).lengthOfMonth());
		int hour = date.getHour() != null ? date.getHour() : (start ? 0 : 23);
		int minute = date.getMinute() != null ? date.getMinute() : (start ? 0 : 59);
		int second = date.getSecond() != null ? date.getSecond() : (start ? 0 : 59);
		return String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
	}

	private static JSONArray getValues(String[] values) {
		JSONArray valArray = new JSONArray();
		if (values != null) {
			for (String value : values) {
				if (value != null) {
					// Null is skipped, but a blank value is kept as an empty string.
					valArray.put(value.trim());
				}
			}
		}
		return valArray;
	}
}
