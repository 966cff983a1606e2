package com.zoho.nlp.translation.translator.forecast;

import com.zoho.nlp.translation.TranslationEngine;
import com.zoho.nlp.translation.datastructure.StandardCriteria;
import com.zoho.nlp.translation.datastructure.date.DateCriteria;
import com.zoho.nlp.translation.datastructure.date.DateIndvCriteria;
import com.zoho.nlp.translation.datastructure.date.DateIndvCriteria.DateType;
import com.zoho.nlp.translation.datastructure.date.DateRangeCriteria;
import com.zoho.nlp.translation.plugin.reports.ReportsDatePluginUtil;
import com.zoho.nlp.translation.querydetails.TranslationQueryDetails;
import com.zoho.nlp.translation.translator.properties.date.DatePropertyAPI;

import java.util.Calendar;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The date of a forecast question ("sales of next 3 months", "revenue in 2030"): how many periods
 * of its own granularity it lies ahead of now (0 or less for a date that is not in the future),
 * and its details in the reports filter form (individual / range, actual / seasonal / relative).
 */
public class ForeCastDateCriteria {

    private static final Logger LOGGER = Logger.getLogger(ForeCastDateCriteria.class.getName());

    /**
     * These stay 0 and null when the input gives no date criteria or no year, or when the
     * translation fails.
     */
    private long duration = 0L;
    private DateType type;
    private JSONObject criteriaDetails;

    /**
     * Translates the date words and works out their granularity and how far ahead their last
     * period lies.
     */
    public void processDateInput(String dateInput) {
        try {
            TranslationQueryDetails queryDetails = new TranslationEngine().translate(dateInput, TranslationEngine.TranslationType.DATE_CRITERIA, Boolean.TRUE);
            StandardCriteria criteria = queryDetails == null ? null : queryDetails.getCriteria();
            if (!(criteria instanceof DateCriteria)) {
                return;
            }
            DateCriteria dateCriteria = (DateCriteria) criteria;
            HashMap[] pluginFormats = dateCriteria.getPluginFormat();
            // Set before the year check, so it is kept even when no duration can be worked out.
            criteriaDetails = ReportsDatePluginUtil.getValueJson(pluginFormats);
            DateIndvCriteria lastDate = getLastDate(dateCriteria);
            if (lastDate == null || lastDate.getYear() == null) {
                return;
            }
            type = getType(pluginFormats, lastDate);
            Calendar now = DatePropertyAPI.getCalendar();
            // A copy of now keeps its time zone; clear drops every field, so only the ones set
            // below make the date.
            Calendar date = (Calendar) now.clone();
            date.clear();
            // No month means the year's last one; Calendar months are 0-based, hence the -1.
            // "2030" gives December 2030.
            date.set(lastDate.getYear(), lastDate.getMonth() == null ? Calendar.DECEMBER : lastDate.getMonth() - 1, 1);
            if (lastDate.getDay() != null) {
                date.set(Calendar.DAY_OF_MONTH, lastDate.getDay());
            } else if (lastDate.getMonth() != null || type == DateType.DAY || type == DateType.WEEK || type == DateType.WEEKDAY) {
                // A month, or a day or week format, takes the month's last day: February 2028
                // gives the 29th.
                date.set(Calendar.DAY_OF_MONTH, date.getActualMaximum(Calendar.DAY_OF_MONTH));
            } else {
                // Only reached with no month given, so the month is December and the 31st is its
                // last day.
                date.set(Calendar.DAY_OF_MONTH, 31);
            }
            // Missing time parts are 0, the start of the day.
            date.set(Calendar.HOUR_OF_DAY, lastDate.getHour() == null ? 0 : lastDate.getHour());
            date.set(Calendar.MINUTE, lastDate.getMinute() == null ? 0 : lastDate.getMinute());
            date.set(Calendar.SECOND, lastDate.getSecond() == null ? 0 : lastDate.getSecond());
            duration = getDuration(now, date, type);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while processing the forecast date " + dateInput, e);
        }
    }

    /**
     * The latest date the criteria reaches: the end of its last range, else its last date.
     */
    private DateIndvCriteria getLastDate(DateCriteria dateCriteria) {
        // Any range end overrides the single dates, and the last range listed wins, whatever its
        // date.
        DateIndvCriteria lastDate = null;
        for (DateIndvCriteria date : dateCriteria.getIndvDateCriteria()) {
            lastDate = date;
        }
        for (DateRangeCriteria range : dateCriteria.getDateRangeCriteria()) {
            if (range.getEndDate() != null) {
                lastDate = range.getEndDate();
            }
        }
        return lastDate;
    }

    /**
     * A relative date counts in its format (days, weeks, months, quarter, years, a weekday); any
     * other date in the finest part it gives.
     */
    private DateType getType(HashMap[] pluginFormats, DateIndvCriteria date) {
        // The first format naming a weekday or a known unit decides; startsWith lets plurals such
        // as "months" match.
        for (HashMap pluginFormat : pluginFormats) {
            if (pluginFormat.containsKey("weekname")) {
                return DateType.WEEKDAY;
            }
            Object format = pluginFormat.get("format");
            if (format != null) {
                String unit = format.toString().toLowerCase();
                if (unit.startsWith("day")) {
                    return DateType.DAY;
                } else if (unit.startsWith("week")) {
                    return DateType.WEEK;
                } else if (unit.startsWith("month")) {
                    return DateType.MONTH;
                } else if (unit.startsWith("quarter")) {
                    return DateType.QUARTER;
                } else if (unit.startsWith("year")) {
                    return DateType.YEAR;
                }
            }
        }
        // Without a format, the finest part the date gives decides.
        if (date.getSecond() != null) {
            return DateType.SECOND;
        } else if (date.getMinute() != null) {
            return DateType.MINUTE;
        } else if (date.getHour() != null) {
            return DateType.HOUR;
        } else if (date.getDay() != null) {
            return DateType.DAY;
        } else if (date.getMonth() != null) {
            return DateType.MONTH;
        }
        return DateType.YEAR;
    }

    /**
     * The number of whole periods of the given type from the start to the end (negative when the
     * end comes first); calendar periods (year, quarter, month) count by their numbers, so
     * 31 January to 1 February is one month.
     */
    public static long getDuration(Calendar start, Calendar end, DateType type) {
        // Missing input gives 0, the same as a date in the current period.
        if (start == null || end == null || type == null) {
            return 0L;
        }
        // Calendar periods compare field numbers only: May 2025 to February 2026 is 1 * 4 + 0 - 1
        // = 3 quarters.
        long years = end.get(Calendar.YEAR) - start.get(Calendar.YEAR);
        switch (type) {
            case YEAR:
                return years;
            case QUARTER:
                return years * 4L + end.get(Calendar.MONTH) / 3 - start.get(Calendar.MONTH) / 3;
            case MONTH:
                return years * 12L + end.get(Calendar.MONTH) - start.get(Calendar.MONTH);
            default:
                break;
        }
        // The start counts from the beginning of its own day (hour, minute) as the end does.
        Calendar from = (Calendar) start.clone();
        from.set(Calendar.MILLISECOND, 0);
        from.set(Calendar.SECOND, 0);
        if (type != DateType.MINUTE) {
            from.set(Calendar.MINUTE, 0);
            if (type != DateType.HOUR) {
                from.set(Calendar.HOUR_OF_DAY, 0);
            }
        }
        long millis = end.getTimeInMillis() - (type == DateType.SECOND ? start.getTimeInMillis() : from.getTimeInMillis());
        if (type == DateType.DAY || type == DateType.WEEK || type == DateType.WEEKDAY) {
            // Adds the change in zone and DST offset, so a day across a DST switch counts whole: a
            // 23-hour spring day still gives 1.
            millis += (long) end.get(Calendar.ZONE_OFFSET) + end.get(Calendar.DST_OFFSET) - from.get(Calendar.ZONE_OFFSET) - from.get(Calendar.DST_OFFSET);
        }
        // Division truncates toward zero, so a partial period counts as none in either direction.
        switch (type) {
            case WEEK:
                // Weeks are runs of 7 days from the start's day, not calendar weeks.
                return millis / (7L * 24 * 60 * 60 * 1000);
            case DAY:
            case WEEKDAY:
                return millis / (24L * 60 * 60 * 1000);
            case HOUR:
                return millis / (60L * 60 * 1000);
            case MINUTE:
                return millis / (60L * 1000);
            default:
                return millis / 1000L;
        }
    }

    public long getDuration() {
        return duration;
    }

    public DateType getType() {
        return type;
    }

    public JSONObject getCriteriaDetails() {
        return criteriaDetails;
    }
}
