/*
 * Turns an epoch-millisecond timestamp into English narration text at the granularity named by a
 * date Function. It reads calendar fields in the given time zone and locale and formats them
 * through small private helpers; functions it does not handle, including WEEKDAY, yield null.
 */
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.function.Function;
import com.zoho.nlp.translation.translator.date.util.QuarterUtil;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateNarrationUtil {

	/**
	 * Fixed English names indexed by month number minus one, used whatever locale is passed.
	 */
	public static String[] monthName = { "January", "February", "March",
			"April", "May", "June", "July", "August", "September", "October",
			"November", "December" };

	public static String convertTimeStamp(Long timeStamp,
			Function dateFunction, TimeZone timeZone, Locale locale) {
		// The locale sets the first day of the week and the minimal days in the first week, so
		// WEEK and ABS_WEEK can differ between locales for the same instant.
		Calendar calendar = Calendar.getInstance(timeZone, locale);
		calendar.setTimeInMillis(timeStamp);
		switch (dateFunction) {
		case YEAR:
			return String.valueOf(calendar.get(Calendar.YEAR));
		case QUARTER:
			int seasonalQuarterNo = QuarterUtil.getSeasonalQuarterNo(calendar);
			return getSeasonalQuarterNarration(seasonalQuarterNo);
		case MONTH:
			// Calendar months are zero-based, so January's 0 becomes 1 before the helper subtracts
			// one to index monthName.
			int monthNo = calendar.get(Calendar.MONTH) + 1;
			return getSeasonalMonthNarration(monthNo);
		case WEEK:
			// WEEK_OF_YEAR and DAY_OF_MONTH are already 1-based; HOUR and MINUTE get one added.
			int weekNo = calendar.get(Calendar.WEEK_OF_YEAR);
			return getSeasonalWeekNarration(weekNo);
		case DAY:
			int dayNo = calendar.get(Calendar.DAY_OF_MONTH);
			return getSeasonalDayNarration(dayNo);
		case HOUR:
			int hourNo = calendar.get(Calendar.HOUR_OF_DAY) + 1;
			return getSeasonalHourNarration(hourNo);
		case MINUTE:
			int minuteNo = calendar.get(Calendar.MINUTE) + 1;
			return getSeasonalMinuteNarration(minuteNo);
		case WEEKDAY:
			return null;
		case ABS_QUARTER:
			int quarterNo = QuarterUtil.getSeasonalQuarterNo(calendar);
			int year = calendar.get(Calendar.YEAR);
			return getABSQuarterNarration(year, quarterNo);
		case ABS_WEEK:
			int absWeekNo = calendar.get(Calendar.WEEK_OF_YEAR);
			// Uses the week-based year when the calendar supports it, so a late-December day
			// counted in week 1 is labelled with the next year.
			int absYear = calendar.isWeekDateSupported() ? calendar.getWeekYear()
					: calendar.get(Calendar.YEAR);
			return getABSWeekNarration(absYear, absWeekNo);
		case ABS_MONTH:
			int absMonth = calendar.get(Calendar.MONTH) + 1;
			int absMonthYear = calendar.get(Calendar.YEAR);
			return getABSMonthNarration(absMonthYear, absMonth);
		case FULLDATE:
			// DAY_OF_MONTH is already 1-based; only MONTH needs the offset
			int fullDateDay = calendar.get(Calendar.DAY_OF_MONTH);
			int fullDateMonth = calendar.get(Calendar.MONTH) + 1;
			int fullDateYear = calendar.get(Calendar.YEAR);
			return getYear(fullDateYear, fullDateMonth, fullDateDay);
		case DATE_TIME:
			int fullDateTimeDay = calendar.get(Calendar.DAY_OF_MONTH);
			int fullDateTimeMonth = calendar.get(Calendar.MONTH) + 1;
			int fullDateTimeYear = calendar.get(Calendar.YEAR);
			// Hour runs 0 to 23 here with no offset, unlike the HOUR case.
			int fullDateTimeHour = calendar.get(Calendar.HOUR_OF_DAY);
			int fullDateTimeMinute = calendar.get(Calendar.MINUTE);
			return getFullDateTime(fullDateTimeYear, fullDateTimeMonth,
					fullDateTimeDay, fullDateTimeHour, fullDateTimeMinute);
		default:
			break;
		}
		return null;
	}

	private static String getSeasonalQuarterNarration(int quarterNo) {
		switch (quarterNo) {
		case 1:
			return "first quarter";
		case 2:
			return "second quarter";
		case 3:
			return "third quarter";
		case 4:
			return "fourth quarter";
		default:
			return "invalid quarter";
		}
	}

	/**
	 * Expects 1 to 12; any other number throws ArrayIndexOutOfBoundsException.
	 */
	private static String getSeasonalMonthNarration(int monthNo) {
		return monthName[monthNo - 1];
	}

	private static String getSeasonalWeekNarration(int weekNo) {
		return "week " + weekNo;
	}

	private static String getSeasonalDayNarration(int dayNo) {
		return "day " + dayNo;
	}

	private static String getSeasonalHourNarration(int hourNo) {
		return "hour " + hourNo;
	}

	private static String getSeasonalMinuteNarration(int minuteNo) {
		return "minute " + minuteNo;

	}

	/**
	 * Quarter 3 gives "Q3", then a space and the year.
	 */
	private static String getABSQuarterNarration(int year, int quarter) {
		return "Q" + quarter + " " + year;
	}

	/**
	 * There is no space between "week" and the number, so week 5 gives "week5", then a space and
	 * the year.
	 */
	private static String getABSWeekNarration(int year, int week) {
		return "week" + week + " " + year;
	}

	private static String getABSMonthNarration(int year, int month) {
		return getSeasonalMonthNarration(month) + " " + year;
	}

	private static String getYear(int year, int month, int day) {
		return getSeasonalMonthNarration(month) + " " + day + ", " + year;
	}

	/**
	 * The fields are concatenated without padding, so hour 9 and minute 5 give "9:5" after the
	 * date.
	 */
	private static String getFullDateTime(int year, int month, int day,
			int hour, int minute) {
		return getSeasonalMonthNarration(month) + " " + day + ", "
				+ year + " " + hour + ":" + minute;
	}
}
