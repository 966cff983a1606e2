/*
 * Walks a translated criteria and appends one reports filter per value or range to a single list,
 * which getFilters returns as an array in the order met. addFilters dispatches on the criteria's
 * type and recurses into each translation criteria of a multi criteria, so nested criteria are
 * flattened into the same list; a criteria of any other type adds nothing. Numeric and ranking
 * filters pass a null function, while date filters set "actual" when a year is given and
 * "seasonal" when it is not.
 */
package com.zoho.nlp.translation.plugin.reports;

import com.zoho.nlp.translation.datastructure.IndvCriteria;
import com.zoho.nlp.translation.datastructure.StandardCriteria;
import com.zoho.nlp.translation.datastructure.date.DateCriteria;
import com.zoho.nlp.translation.datastructure.date.DateIndvCriteria;
import com.zoho.nlp.translation.datastructure.date.DateRangeCriteria;
import com.zoho.nlp.translation.datastructure.multicriteria.MultiCriteria;
import com.zoho.nlp.translation.datastructure.multicriteria.MultiIndvCriteria;
import com.zoho.nlp.translation.datastructure.numeric.NumericCriteria;
import com.zoho.nlp.translation.datastructure.numeric.NumericIndvCriteria;
import com.zoho.nlp.translation.datastructure.numeric.NumericRangeCriteria;
import com.zoho.nlp.translation.datastructure.string.StringCriteria;
import com.zoho.nlp.translation.datastructure.topbot.TopBottomCriteria;
import com.zoho.nlp.translation.datastructure.topbot.TopBottomIndvCriteria;
import com.zoho.nlp.translation.plugin.AbstractPlugin;
import com.zoho.nlp.translation.plugin.PluginFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reports plugin: a criteria becomes the reports filters, each a function, a filter type and a
 * value. A value or a date is an "individualvalues" filter (a date by its granularity: "year",
 * "absmonth", "fulldate", "datetime", or the seasonal "month", "day"); a range is a "range" filter
 * with the value "start,end" (an open end left empty), and the months of one quarter with no year
 * the seasonal "quarter"; top/bottom is "ranking" ("rankingpct" for
 * a percentage) with the value "top N" or "bottom N"; strings go through ReportsStringPlugin.
 * Filters with no function of their own take the column's function.
 */
public class ReportsPlugin extends AbstractPlugin {

    private static final String INDIVIDUAL_VALUES = "individualvalues";
    private static final String RANGE = "range";

    @Override
    public PluginFilter[] getFilters(StandardCriteria standardCriteria, TimeZone timeZone, Locale locale) {
        List<ReportsFilter> filters = new ArrayList<ReportsFilter>();
        addFilters(standardCriteria, filters);
        // A criteria that adds nothing yields an empty array rather than null.
        return filters.toArray(new ReportsFilter[filters.size()]);
    }

    private void addFilters(StandardCriteria criteria, List<ReportsFilter> filters) {
        if (criteria instanceof StringCriteria) {
            filters.addAll(Arrays.asList(new ReportsStringPlugin().pluginOperation((StringCriteria) criteria)));
        } else if (criteria instanceof NumericCriteria) {
            addNumericFilters((NumericCriteria) criteria, filters);
        } else if (criteria instanceof TopBottomCriteria) {
            addTopBottomFilters((TopBottomCriteria) criteria, filters);
        } else if (criteria instanceof DateCriteria) {
            addDateFilters((DateCriteria) criteria, filters);
        } else if (criteria instanceof MultiCriteria && ((MultiCriteria) criteria).getMultiCriteria() != null) {
            for (MultiIndvCriteria multiIndvCriteria : ((MultiCriteria) criteria).getMultiCriteria()) {
                if (multiIndvCriteria.getTranslationCriteria() != null) {
                    for (StandardCriteria translationCriteria : multiIndvCriteria.getTranslationCriteria()) {
                        addFilters(translationCriteria, filters);
                    }
                }
            }
        }
    }

    private void addNumericFilters(NumericCriteria criteria, List<ReportsFilter> filters) {
        if (criteria.getNumericIndvCriteria() != null) {
            for (NumericIndvCriteria value : criteria.getNumericIndvCriteria()) {
                // Each individual number gets its own filter; an excluded one keeps the same type
                // with the flag false.
                filters.add(new ReportsFilter(null, INDIVIDUAL_VALUES, getNumber(value), isIncluded(value)));
            }
        }
        if (criteria.getNumericRangeCriteria() != null) {
            for (NumericRangeCriteria range : criteria.getNumericRangeCriteria()) {
                // BELOW leaves the start empty and ABOVE leaves the end empty, so ABOVE 50 gives
                // "50,"; other types fill both ends. Ranges are always included.
                String start = range.getRangeType() == NumericRangeCriteria.RangeType.BELOW ? "" : getNumber(range.getStartValue());
                String end = range.getRangeType() == NumericRangeCriteria.RangeType.ABOVE ? "" : getNumber(range.getEndValue());
                filters.add(new ReportsFilter(null, RANGE, start + "," + end, Boolean.TRUE));
            }
        }
    }

    /**
     * A whole number without its ".0" ("100", "2.5").
     */
    private String getNumber(NumericIndvCriteria value) {
        // A missing number yields an empty string, which inside a range reads as an open end.
        if (value == null || value.getNumValue() == null) {
            return "";
        }
        Double number = value.getNumValue();
        // rint equals the value only for whole numbers, so 100.0 prints as "100" through
        // longValue. Infinities also equal their rint, hence the explicit check, and NaN never
        // equals itself, so it prints as "NaN".
        return number == Math.rint(number) && !Double.isInfinite(number) ? String.valueOf(number.longValue()) : String.valueOf(number);
    }

    private void addTopBottomFilters(TopBottomCriteria criteria, List<ReportsFilter> filters) {
        String filterType = criteria.getTopBottomValueType() == TopBottomCriteria.TopBottomValueType.PERCENTAGE ? "rankingpct" : "ranking";
        TopBottomIndvCriteria[] values = criteria.getTopBottomIndvCriterias();
        // With no individual entries, the criteria's own type and value stand in as a single
        // entry.
        if (values == null || values.length == 0) {
            values = new TopBottomIndvCriteria[] {new TopBottomIndvCriteria(criteria.getTypeTopBottom(), criteria.getValue())};
        }
        for (TopBottomIndvCriteria value : values) {
            // An entry missing its type or its number is skipped rather than giving a partial
            // value.
            if (value.getTopBottomType() != null && value.getNumericValue() != null) {
                filters.add(new ReportsFilter(null, filterType, value.getTopBottomType().toString().toLowerCase() + " " + value.getNumericValue(), Boolean.TRUE));
            }
        }
    }

    private void addDateFilters(DateCriteria criteria, List<ReportsFilter> filters) {
        for (DateIndvCriteria date : criteria.getIndvDateCriteria()) {
            String filterType = getDateFilterType(date);
            // A date with no year, month or day gets no type and is dropped.
            if (filterType != null) {
                String function = date.getYear() == null ? "seasonal" : "actual";
                // With no year only one number is sent: the month, or the day when there is no
                // month, so month 3 gives seasonal "month" "3". With a year the full text form is
                // sent, e.g. "2024-03".
                String value = date.getYear() == null ? String.valueOf(date.getMonth() != null ? date.getMonth() : date.getDay()) : date.toString();
                filters.add(new ReportsFilter(function, filterType, value, isIncluded(date)));
            }
        }
        for (DateRangeCriteria range : criteria.getDateRangeCriteria()) {
            // The quarter check runs first, so a month-only range spanning exactly one quarter
            // never becomes a generic range.
            Integer quarter = getSeasonalQuarter(range);
            if (quarter != null) {
                filters.add(new ReportsFilter("seasonal", "quarter", String.valueOf(quarter), Boolean.TRUE));
                continue;
            }
            // The range type is not read here: a null end just leaves its side empty, e.g.
            // "2024-01," for a range with only a start.
            String start = range.getStartDate() == null ? "" : range.getStartDate().toString();
            String end = range.getEndDate() == null ? "" : range.getEndDate().toString();
            filters.add(new ReportsFilter("actual", RANGE, start + "," + end, Boolean.TRUE));
        }
    }

    /**
     * The quarter (1 to 4) of a range from its first month to its last, both with no year or day
     * ("q1"); null for any other range.
     */
    private Integer getSeasonalQuarter(DateRangeCriteria range) {
        DateIndvCriteria start = range.getStartDate();
        DateIndvCriteria end = range.getEndDate();
        // Both ends must be month-only, the start must be a quarter's first month (1, 4, 7 or 10),
        // and the end must be two months later.
        if (start == null || end == null || start.getYear() != null || end.getYear() != null || start.getDay() != null || end.getDay() != null
                || start.getMonth() == null || end.getMonth() == null || start.getMonth() % 3 != 1 || end.getMonth() != start.getMonth() + 2) {
            return null;
        }
        // The end month divided by three gives the quarter, e.g. months 4 to 6 give 6 / 3 = 2.
        return end.getMonth() / 3;
    }

    /**
     * The date's granularity as a reports date filter type; null for a date with no part.
     */
    private String getDateFilterType(DateIndvCriteria date) {
        // Parts are checked from the year downwards, so a year with a day but no month still
        // counts as "year" and its day is not read.
        if (date.getYear() == null) {
            return date.getMonth() != null ? "month" : date.getDay() != null ? "day" : null;
        } else if (date.getMonth() == null) {
            return "year";
        } else if (date.getDay() == null) {
            return "absmonth";
        } else if (date.getHour() == null) {
            return "fulldate";
        }
        return "datetime";
    }

    /**
     * A null relational condition counts as included; only NOT_EQUAL turns the flag false.
     */
    private Boolean isIncluded(IndvCriteria value) {
        return value.getRelCondition() != IndvCriteria.RelCondition.NOT_EQUAL;
    }
}
