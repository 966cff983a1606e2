package com.zoho.nlp.translation.plugin.reports;

import com.zoho.nlp.translation.datastructure.IndvCriteria;
import com.zoho.nlp.translation.datastructure.StandardCriteria;
import com.zoho.nlp.translation.datastructure.date.DateCriteria;
import com.zoho.nlp.translation.datastructure.date.DateIndvCriteria;
import com.zoho.nlp.translation.datastructure.date.DateRangeCriteria;
import com.zoho.nlp.translation.plugin.AbstractPlugin;
import com.zoho.nlp.translation.plugin.PluginFilter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Search plugin: a date criteria becomes search range queries over time in milliseconds,
 * "[start TO end]", one for each date (the whole year, month, day, hour, ... it names) and each
 * range, read in the user's time zone.
 */
public class SearchPlugin extends AbstractPlugin {

    @Override
    public PluginFilter[] getFilters(StandardCriteria standardCriteria, TimeZone timeZone, Locale locale) {
        if (!(standardCriteria instanceof DateCriteria)) {
            // A criteria that is not a date gives an empty SearchQuery[].
            return new SearchQuery[0];
        }
        DateCriteria dateCriteria = (DateCriteria) standardCriteria;
        List<String> queries = new ArrayList<String>();
        for (DateIndvCriteria date : dateCriteria.getIndvDateCriteria()) {
            // A date covers its whole span: "2024-03" runs from 1 March 00:00:00.000 to 31 March
            // 23:59:59.999. A date with no year, month or day gives "[* TO *]".
            queries.add(getRangeQuery(getTime(date, timeZone, locale, false), getTime(date, timeZone, locale, true)));
        }
        for (DateRangeCriteria range : dateCriteria.getDateRangeCriteria()) {
            // An open end leaves its date out: "after march" starts when march ends, "before
            // march" ends when it starts.
            boolean open = range.getInterval() == IndvCriteria.Interval.OPEN_INTERVAL;
            // TO has no start and FROM has no end, and both print as "*". For "after march" the
            // start is March's last millisecond plus 1, which is 1 April 00:00:00.000.
            Long start = range.getRangeType() == DateRangeCriteria.RangeType.TO ? null : getTime(range.getStartDate(), timeZone, locale, open);
            Long end = range.getRangeType() == DateRangeCriteria.RangeType.FROM ? null : getTime(range.getEndDate(), timeZone, locale, !open);
            if (open && start != null) {
                start++;
            }
            if (open && end != null) {
                end--;
            }
            queries.add(getRangeQuery(start, end));
        }
        // All queries go into one SearchQuery.
        return new SearchQuery[] {new SearchQuery(queries.toArray(new String[0]))};
    }

    private String getRangeQuery(Long start, Long end) {
        return "[" + (start == null ? "*" : start) + " TO " + (end == null ? "*" : end) + "]";
    }

    /**
     * The first (or last) millisecond of the date; the parts it leaves out span their whole
     * range, e.g. "2024-03" ends on 31 March 23:59:59.999. A month or day with no year is taken in
     * the current year (and a day with no month in the current month), as the translation's
     * defaults take it; a date with none of them gives no bound.
     */
    private Long getTime(DateIndvCriteria date, TimeZone timeZone, Locale locale, boolean end) {
        if (date == null || (date.getYear() == null && date.getMonth() == null && date.getDay() == null)) {
            return null;
        }
        Calendar calendar = Calendar.getInstance(timeZone == null ? TimeZone.getDefault() : timeZone, locale == null ? Locale.getDefault() : locale);
        Integer year = date.getYear();
        Integer month = date.getMonth();
        // The current year and month are read before clear(), which would otherwise wipe them.
        if (year == null) {
            year = calendar.get(Calendar.YEAR);
            month = month == null ? calendar.get(Calendar.MONTH) + 1 : month;
        }
        // Unset fields become zero, so a start falls at 00:00:00.000 of the first day in the span.
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        int unit = Calendar.YEAR;
        // Parts are read only from the year down, so a day given with a year but no month is
        // ignored.
        if (month != null) {
            // Calendar months count from 0.
            calendar.set(Calendar.MONTH, month - 1);
            unit = Calendar.MONTH;
            if (date.getDay() != null) {
                calendar.set(Calendar.DAY_OF_MONTH, date.getDay());
                unit = Calendar.DAY_OF_MONTH;
                if (date.getHour() != null) {
                    calendar.set(Calendar.HOUR_OF_DAY, date.getHour());
                    unit = Calendar.HOUR_OF_DAY;
                    if (date.getMinute() != null) {
                        calendar.set(Calendar.MINUTE, date.getMinute());
                        unit = Calendar.MINUTE;
                        if (date.getSecond() != null) {
                            calendar.set(Calendar.SECOND, date.getSecond());
                            unit = Calendar.SECOND;
                        }
                    }
                }
            }
        }
        if (end) {
            // Adding one unit rolls over correctly: December's end is next January 1st minus 1 ms.
            calendar.add(unit, 1);
            calendar.add(Calendar.MILLISECOND, -1);
        }
        return calendar.getTimeInMillis();
    }
}
