/*
 * Converts chart settings and date-grouped values into the forms a chart renderer uses:
 * visualization types become chart type names, AQL date function names become their ZC names, and
 * date bucket values become epoch milliseconds or display labels. The name mapping uses the static
 * DATE_AQL_VS_ZC_FUN table filled once when the class loads, while the ABS and seasonal checks use
 * sets from ChartConstants. getSeasonalDateVal sends each seasonal function to a small formatter
 * that builds its label.
 */
package com.zoho.nlp.raz.chart;

import com.zoho.nlp.raz.interpretation.VisualizationType;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class ChartUtil {
    private static final Logger LOGGER = Logger.getLogger(ChartUtil.class.getName());

    /**
     * Keys are AQL date function names and values are ZC function names, for example WEEKDAY maps
     * to ABSDAY and HOUR to ABSHOUR, while YEAR, ABSQUARTER, ABSMONTH, ABSWEEK and DATE keep their
     * names.
     */
    public static final Map<String, String> DATE_AQL_VS_ZC_FUN = new HashMap<>();

    static {
        DATE_AQL_VS_ZC_FUN.put("YEAR", "YEAR");
        DATE_AQL_VS_ZC_FUN.put("ABSQUARTER", "ABSQUARTER");
        DATE_AQL_VS_ZC_FUN.put("ABSMONTH", "ABSMONTH");
        DATE_AQL_VS_ZC_FUN.put("ABSWEEK", "ABSWEEK");
        DATE_AQL_VS_ZC_FUN.put("WEEKDAY", "ABSDAY");
        DATE_AQL_VS_ZC_FUN.put("HOUR", "ABSHOUR");
        DATE_AQL_VS_ZC_FUN.put("MINUTE", "ABSMINUTE");
        DATE_AQL_VS_ZC_FUN.put("SECOND", "ABSSECOND");
        DATE_AQL_VS_ZC_FUN.put("DATE", "DATE");
    }

    /**
     * Combo and map variants collapse into the base "bar" type, and any visualization type not
     * listed returns null.
     */
    public static String getZohoChartsFormat(VisualizationType visualizationType) {
        switch (visualizationType) {

            case CHART__BAR:
            case CHART__STACKED_BAR:
            case CHART__COMBO:
            case CHART__COMBO_STACKED_BAR:
            case CHART__COMBO_BAR_WITH_SMOOTH_LINE:
            case CHART__COMBO_STACKED_BAR_WITH_SMOOTH_LINE:
            case CHART__MAP_SCATTER:
            case CHART__MAP_BUBBLE:
            case CHART__MAP_FILLED:
                return "bar";
            case CHART__LINE:
            case CHART__LINE_WITH_POINTS:
            case CHART__SMOOTH_LINE:
            case CHART__SMOOTH_LINE_WITH_POINTS:
            case CHART__STEP:
                return "line";
            case CHART__AREA:
            case CHART__AREA_WITH_POINTS:
            case CHART__SMOOTH_AREA:
            case CHART__SMOOTH_AREA_WITH_POINTS:
            case CHART__STACKED_AREA:
            case CHART__STACKED_AREA_WITH_POINTS:
            case CHART__STACKED_SMOOTH_AREA:
            case CHART__STACKED_SMOOTH_AREA_WITH_POINTS:
                return "area";
            case CHART__PIE:
            case CHART__RING:
                return "pie";
            case CHART__WEB:
            case CHART__WEB_WITHOUT_FILL:
                return "web";
            case CHART__SCATTER:
                return "scatter";
            case CHART__BUBBLE:
                return "bubble";
            case CHART__PACKED_BUBBLE:
                return "packedbubble";
            case CHART__FUNNEL:
                return "funnel";
            default:
                return null;
        }
    }

    /**
     * A name missing from the table, such as "QUARTER", or a null name gives "AUTO", while
     * "WEEKDAY" gives "ABSDAY".
     */
    public static String getZCDateFun(String aqlDateFun) {
        if (DATE_AQL_VS_ZC_FUN.containsKey(aqlDateFun)) {
            return DATE_AQL_VS_ZC_FUN.get(aqlDateFun);
        } else {
            return "AUTO";
        }
    }

    public static Boolean isABSDateFun(String function) {
        if (ChartConstants.ABS_DATE_FUN_SET.contains(function)) {
            return true;
        }
        return false;
    }

    public static Boolean isSeasonalDateFun(String function) {
        if (ChartConstants.SEASONAL_DATE_FUN_SET.contains(function)) {
            return true;
        }
        return false;
    }

    /**
     * The value is parsed as a long before the switch, so a non-numeric value throws
     * NumberFormatException for every function except TIMESTAMP. The calendar starts at the current time, so fields
     * not set below keep the values of the moment of the call.
     */
    public static Long getTimeStamp(String value, String function) throws ParseException {
        // TIMESTAMP values are date-time strings, not numbers, so they skip the long parse and are
        // handled in their own case.
        Long val = "TIMESTAMP".equals(function) ? null : Long.valueOf(value);
        Calendar calendar = Calendar.getInstance();
        switch (function) {
            case "DATE":
                return val;
            case "YEAR":
                // Only the year changes, so month, day and time of day keep the values of the
                // current moment.
                calendar.set(Calendar.YEAR, val.intValue());
                return calendar.getTimeInMillis();
            case "ABSQUARTER":
                // The last digit is the one-based quarter, for example 20233 gives year 2023,
                // quarter 3, and MONTH 6.
                int year = (int) (val / 10);
                int quarter = (int) (val % 10);
                // getFirstMonth expects a zero-based quarter, so quarter 3 becomes index 2, which
                // maps to MONTH 6, that is July.
                int quarterFirstMonth = getFirstMonth(quarter - 1);
                // Setting the day to 1 keeps a current day such as 31 from rolling the result into
                // the following month when the target month is shorter.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, quarterFirstMonth);
                return calendar.getTimeInMillis();
            case "ABSMONTH":
                // The last two digits are the one-based month, for example 202305 gives year 2023
                // and Calendar MONTH 4.
                year = (int) (val / 100);
                int month = (int) (val % 100);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month - 1);
                return calendar.getTimeInMillis();
            case "ABSWEEK":
                // The year and week are read from the raw string, so "202315" gives year 2023 and
                // week 15, and a string shorter than six characters throws
                // StringIndexOutOfBoundsException.
                year = Integer.valueOf(value.substring(0, 4));
                int week = Integer.valueOf(value.substring(4, 6));
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.WEEK_OF_YEAR, week);
                return calendar.getTimeInMillis();
            case "TIMESTAMP":
                // Timestamp.valueOf expects the yyyy-[m]m-[d]d hh:mm:ss[.f...] form and throws
                // IllegalArgumentException for any other text.
                Timestamp timeStamp = Timestamp.valueOf(value);
                return timeStamp.getTime();
            default:
                // Any function not listed above returns the parsed number unchanged.
                return val;

        }
    }

    /**
     * A zero-based quarter from 0 to 3 maps to Calendar months 0, 3, 6 and 9, and anything else
     * falls back to 0, so a value of 20235 starts in January.
     */
    private static int getFirstMonth(int quarter) {
        switch (quarter) {
            case 0:
                return 0;
            case 1:
                return 3;
            case 2:
                return 6;
            case 3:
                return 9;
            default:
                return 0;
        }

    }

    /**
     * A value and its seasonal function become a display label, for example MONTH with "3" gives
     * "Mar" and QUARTER with "2" gives "Q 2", and an unknown function returns the value unchanged.
     */
    public static String getSeasonalDateVal(String value, String function) {
        switch (function) {
            case "WEEK":
                return getWeek(value);
            case "MONTH":
                return getMonth(value);
            case "QUARTER":
                return getSeasonalQuarter(value);
            case "DAY":
                return getDay(value);
            case "WEEKDAY":
                return getWeekDay(value);
            case "HOUR":
                return getHour(value);

            case "MINUTE":
                return getMinute(value);
            case "SECOND":
                return getSecond(value);
            default:
                return value;
        }

    }

    public static String getWeek(String content) {
        return "W " + content;
    }

    public static String getMonth(String content) {
        // A non-numeric value throws NumberFormatException, and a number outside 1 to 12 is
        // returned as the original text.
        int monthVal = Integer.parseInt(content);
        switch (monthVal) {
            case 1:
                return "Jan";
            case 2:
                return "Feb";
            case 3:
                return "Mar";
            case 4:
                return "Apr";
            case 5:
                return "May";
            case 6:
                return "Jun";
            case 7:
                return "Jul";
            case 8:
                return "Aug";
            case 9:
                return "Sep";
            case 10:
                return "Oct";
            case 11:
                return "Nov";
            case 12:
                return "Dec";
            default:
                return content;
        }

    }

    public static String getWeekDay(String content) {
        // Days are counted from "0" for Sunday, and the match is on exact text, so "7" or "00" is
        // returned unchanged.
        switch (content) {
            case "0":
                return "Sunday";
            case "1":
                return "Monday";
            case "2":
                return "Tuesday";
            case "3":
                return "Wednesday";
            case "4":
                return "Thursday";
            case "5":
                return "Friday";
            case "6":
                return "Saturday";
            default:
                return content;
        }
    }

    public static String getSeasonalQuarter(String content) {
        return "Q " + content;
    }

    public static String getDay(String content) {
        return "Day " + content;
    }

    public static String getHour(String content) {
        return "Hour " + content;
    }

    public static String getMinute(String content) {
        return "Min " + content;
    }

    public static String getSecond(String content) {
        return "Sec " + content;
    }
}
