package com.zoho.nlp.translation.translator.date.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The dates on which a day of the week (Calendar.SUNDAY to Calendar.SATURDAY) falls in given
 * weeks, months or years. Months passed as numbers are 0-based, as Calendar counts them.
 */
public class DayOfWeekUtil {

    /**
     * Every date of that month falling on the day: 2024, Calendar.MARCH, Calendar.MONDAY gives 4,
     * 11, 18 and 25 March.
     */
    public static List<Calendar> getMonthWiseDayOfWeek(int year, int month, int dayOfWeek) {
        Calendar calendar = new GregorianCalendar(year, month, 1);
        return getDaysOfWeek(calendar, Calendar.MONTH, dayOfWeek);
    }

    public static List<Calendar> getYearWiseDayOfWeek(int year, int dayOfWeek) {
        Calendar calendar = new GregorianCalendar(year, Calendar.JANUARY, 1);
        return getDaysOfWeek(calendar, Calendar.YEAR, dayOfWeek);
    }

    /**
     * The day in the current week (relative value 0), or in each of the next or last weeks the
     * count names (the sign of the relative value gives the direction).
     */
    public static List<Calendar> getWeekWiseDayOfWeek(Calendar calendar, int dayOfWeek, int relativeNumericValue, int count) {
        List<Calendar> dates = new ArrayList<Calendar>();
        for (int offset : getOffsets(relativeNumericValue, count)) {
            // A copy per offset, so the caller's calendar and the dates already added stay
            // unchanged.
            Calendar date = (Calendar) calendar.clone();
            date.add(Calendar.WEEK_OF_YEAR, offset);
            // The day is taken within the calendar's own week, which begins on its first day of
            // week.
            date.set(Calendar.DAY_OF_WEEK, dayOfWeek);
            // Forces the pending field change to be resolved now, before the date is stored.
            date.getTime();
            dates.add(date);
        }
        return dates;
    }

    public static List<Calendar> getMonthWiseDayOfWeek(Calendar calendar, int dayOfWeek, int relativeNumericValue, int count) {
        List<Calendar> dates = new ArrayList<Calendar>();
        for (int offset : getOffsets(relativeNumericValue, count)) {
            Calendar date = (Calendar) calendar.clone();
            date.set(Calendar.DAY_OF_MONTH, 1);
            date.add(Calendar.MONTH, offset);
            dates.addAll(getMonthWiseDayOfWeek(date.get(Calendar.YEAR), date.get(Calendar.MONTH), dayOfWeek));
        }
        return dates;
    }

    public static List<Calendar> getYearWiseDayOfWeek(Calendar calendar, int dayOfWeek, int relativeNumericValue, int count) {
        List<Calendar> dates = new ArrayList<Calendar>();
        for (int offset : getOffsets(relativeNumericValue, count)) {
            dates.addAll(getYearWiseDayOfWeek(calendar.get(Calendar.YEAR) + offset, dayOfWeek));
        }
        return dates;
    }

    /**
     * Offsets of the units from the current one, in date order: this (0), next 1..n, last -n..-1.
     */
    private static List<Integer> getOffsets(int relativeNumericValue, int count) {
        // A nonzero value with a count of 0 or less gives no offsets, and so no dates; the count
        // is ignored for 0. Example: value -1, count 3 gives -3, -2, -1.
        List<Integer> offsets = new ArrayList<Integer>();
        int direction = Integer.signum(relativeNumericValue);
        if (direction == 0) {
            offsets.add(0);
        } else if (direction > 0) {
            for (int i = 1; i <= count; i++) {
                offsets.add(i);
            }
        } else {
            for (int i = count; i >= 1; i--) {
                offsets.add(-i);
            }
        }
        return offsets;
    }

    private static List<Calendar> getDaysOfWeek(Calendar first, int field, int dayOfWeek) {
        List<Calendar> dates = new ArrayList<Calendar>();
        // A word that is no day of the week falls on no date.
        if (dayOfWeek < Calendar.SUNDAY || dayOfWeek > Calendar.SATURDAY) {
            return dates;
        }
        Calendar date = (Calendar) first.clone();
        int unit = date.get(field);
        // Steps to the first matching day, at most six days on; the range check above keeps this
        // loop finite.
        while (date.get(Calendar.DAY_OF_WEEK) != dayOfWeek) {
            date.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Stops at the first date past the unit: four or five dates for a month, 52 or 53 for a
        // year.
        while (date.get(field) == unit) {
            dates.add((Calendar) date.clone());
            date.add(Calendar.DAY_OF_MONTH, 7);
        }
        return dates;
    }
}
