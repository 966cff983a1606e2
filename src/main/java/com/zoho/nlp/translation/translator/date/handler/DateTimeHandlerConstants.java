package com.zoho.nlp.translation.translator.date.handler;

/**
 * Tags and defaults of the relative date translation.
 */
public class DateTimeHandlerConstants {

    /**
     * Relative spans translated by their own rules rather than by a unit ("format"): an implicit
     * day (today, yesterday), a day name, a month name.
     */
    public static final String[] RELATIVE_DATE_FORMATS_TYPES = {"implicit", "weekname", "relativemonth"};

    /**
     * Units moved on the calendar directly; the others (week, quarter, decade, weekday, weekend)
     * are worked out from the calendar's week and quarter boundaries.
     */
    public static final String[] SIMPLE_RELATIVE = {"seconds", "minutes", "hour", "day", "month", "year"};

    /**
     * The weekday names, in lower case; WEEKENDS holds the other two.
     */
    public static final String[] WEEKDAYS = {"monday", "tuesday", "wednesday", "thursday", "friday"};
    public static final String[] WEEKENDS = {"saturday", "sunday"};

    /**
     * A unit with no relative word ("this month") stands for the current one.
     */
    public static final Integer RELATIVE_DATE_RELATIVE_DEFAULT_VALUE = 0;

    /**
     * A unit with no number ("last month") stands for one unit.
     */
    public static final Integer RELATIVE_DATE_RELATIVE_DEFUALT_TIMESTOPROCESS_VALUE = 1;

    /**
     * Counts for a number word that is no figure ("last few days").
     */
    public static final Integer RELATIVE_DATE_SEC_DEFAULT = 30;
    /**
     * With RELATIVE_DATE_SEC_DEFAULT: "last few minutes" counts 5 minutes and "last few weeks"
     * counts 2 weeks.
     */
    public static final Integer RELATIVE_DATE_MINUTE_DEFAULT = 5;
    public static final Integer RELATIVE_DATE_HOUR_DEFAULT = 3;
    public static final Integer RELATIVE_DATE_DAY_DEFAULT = 3;
    public static final Integer RELATIVE_DATE_WEEK_DEFAULT = 2;
    public static final Integer RELATIVE_DATE_MONTH_DEFAULT = 3;
    public static final Integer RELATIVE_DATE_QUARTER_DEFAULT = 2;
    public static final Integer RELATIVE_DATE_YEAR_DEFAULT = 3;
    /**
     * The count for a unit with no count of its own above.
     */
    public static final Integer RELATIVE_DATE_DEFAULT = 3;
}
