/*
 * Turns a list of parsed date-expression maps into a nested JSON description of a report date
 * filter. getValueJson passes each map to getRangeType, which turns its "type" bound into a from,
 * to, after or before key, and to getOperationsDetails, which walks the actual, seasonal and
 * relative categories in order. For each category, getFilterTypesDetails claims a filter type only
 * when all of its component keys are present and valid. It copies those keys into the JSON,
 * turning month numbers into names, and removes them from a working copy, so a key used by an
 * earlier type or category is not reported again.
 */
package com.zoho.nlp.translation.plugin.reports;

import com.zoho.nlp.translation.datastructure.date.DateCriteria;
import com.zoho.nlp.translation.plugin.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ReportsDatePluginUtil {
    private static final Logger LOGGER = Logger.getLogger(ReportsDatePluginUtil.class.getName());

    //CONSTANTS
    public static final String[] ACTUAL_DATETIME = new String[]{"second", "minute", "hour", "day", "month", "year"};
    public static final String[] ACTUAL_DATE = new String[]{"day", "month", "year"};
    public static final String[] ACTUAL_WEEK = new String[]{"week", "year"};
    public static final String[] ACTUAL_MONTH = new String[]{"month", "year"};
    public static final String[] ACTUAL_QUARTER = new String[]{"quarter", "year"};
    public static final String[] ACTUAL_YEAR = new String[]{"year"};
    public static final String[] SEASONAL_QUARTER = new String[]{"quarter"};
    public static final String[] SEASONAL_MONTH = new String[]{"month"};
    public static final String[] SEASONAL_WEEK = new String[]{"week"};
    public static final String[] SEASONAL_WEEKDAY = new String[]{"weekname"};
    public static final String[] SEASONAL_DAYOFMONTH = new String[]{"day"};
    public static final String[] SEASONAL_HOUR = new String[]{"hour"};
    public static final String[] RELATIVE_FORMAT = new String[]{"relative", "format"};
    public static final String[] RELATIVE_NUMBER_FORMAT = new String[]{"relative", "number", "format"};
    public static final String[] RELATIVE_IMPLICIT = new String[]{"implicit"};

    //MAPS - ACTUAL SEASONAL RELATIVE
    public static final Map<String, String[]> ACTUAL_FILTER_TYPES = new LinkedHashMap<String, String[]>();
    public static final Map<String, String[]> SEASONAL_FILTER_TYPES = new LinkedHashMap<String, String[]>();
    public static final Map<String, String[]> RELATIVE_FILTER_TYPES = new LinkedHashMap<String, String[]>();
    /**
     * All four maps are linked maps, so their put order below is the matching order; reordering
     * the puts changes which filter type claims keys that several types share.
     */
    public static final Map<String, Map<String, String[]>> OPERATIONS = new LinkedHashMap<String, Map<String, String[]>>();


    //static block to initialize those maps
    static {
		/* ACTUAL CATEGORIES */
        ACTUAL_FILTER_TYPES.put("datetime", ACTUAL_DATETIME);
        // datetime is tried before date, so a map holding all six parts from second to year is
        // claimed whole by datetime, and date then finds day, month and year already removed.
        ACTUAL_FILTER_TYPES.put("date", ACTUAL_DATE);
        ACTUAL_FILTER_TYPES.put("absweek", ACTUAL_WEEK);
        ACTUAL_FILTER_TYPES.put("absmonth", ACTUAL_MONTH);
        ACTUAL_FILTER_TYPES.put("absquarter", ACTUAL_QUARTER);
        ACTUAL_FILTER_TYPES.put("year", ACTUAL_YEAR);
		/* SEASONAL CATEGORIES */
        SEASONAL_FILTER_TYPES.put("hour", SEASONAL_HOUR);
        SEASONAL_FILTER_TYPES.put("day", SEASONAL_DAYOFMONTH);
        SEASONAL_FILTER_TYPES.put("weekday", SEASONAL_WEEKDAY);
        SEASONAL_FILTER_TYPES.put("week", SEASONAL_WEEK);
        SEASONAL_FILTER_TYPES.put("month", SEASONAL_MONTH);
        SEASONAL_FILTER_TYPES.put("quarter", SEASONAL_QUARTER);
		/* RELATIVE CATEGORIES */
        RELATIVE_FILTER_TYPES.put("relative_number", RELATIVE_NUMBER_FORMAT);
        RELATIVE_FILTER_TYPES.put("relative_number_format", RELATIVE_FORMAT);
        RELATIVE_FILTER_TYPES.put("implicit", RELATIVE_IMPLICIT);
		/* ALL FILTERS */
        OPERATIONS.put("actual", ACTUAL_FILTER_TYPES);
        OPERATIONS.put("seasonal", SEASONAL_FILTER_TYPES);
        OPERATIONS.put("relative", RELATIVE_FILTER_TYPES);
    }


    /**
     * method to get all operations in equivalent json format
     *
     * @param pluginFormats all expressions
     * @return JSONObject equivalent json
     */
    public static JSONObject getValueJson(HashMap[] pluginFormats) {
        // Can end up holding the range key, whose object is keyed by from, to, after or before,
        // and the individual key, side by side.
        JSONObject filterDetails = new JSONObject();
        try {
            for (HashMap pluginFormat : pluginFormats) {
                String rangeType = getRangeType(pluginFormat);

                if (rangeType != null && !rangeType.isEmpty()) {
                    String range = DateCriteria.TranslationValueType.RANGE.toString().toLowerCase();
                    JSONObject rangeObject = new JSONObject();
                    // Reuses the range object built for earlier maps so start and end bounds
                    // collect under one key; a repeated bound keeps the later map's details.
                    if (filterDetails.has(range)) {
                        rangeObject = filterDetails.getJSONObject(range);
                    }

                    rangeObject.put(rangeType, getOperationsDetails(pluginFormat));
                    filterDetails.put(range, rangeObject);
                } else {
                    String individual = DateCriteria.TranslationValueType.INDIVIDUAL.toString().toLowerCase();
                    // put replaces the earlier entry, so when several maps carry no bound only the
                    // last one's details survive.
                    filterDetails.put(individual, getOperationsDetails(pluginFormat));
                }
            }
        } catch (Exception e) {
            // An exception ends the loop, and the maps already handled stay in the returned
            // object.
            LOGGER.log(Level.SEVERE, "Exception occured", e);
        }
        return filterDetails;
    }

    /**
     * method to get the range type
     *
     * @param pluginFormat expression details
     * @return String  range type
     */
    private static String getRangeType(HashMap pluginFormat) {
        // Without a "type" key the result is null; a type outside the four cases gives the empty
        // string; getValueJson treats both as an individual value.
        if (pluginFormat.containsKey("type")) {
            String rangeType = (String) pluginFormat.get("type");
            String rangeValue = new String();
            switch (rangeType) {
                case "startinclude":
                    rangeValue = "from";
                    break;
                case "endinclude":
                    rangeValue = "to";
                    break;
                case "startdontinclude":
                    rangeValue = "after";
                    break;
                case "enddontinclude":
                    rangeValue = "before";
                    break;
            }
            return rangeValue;
        }
        return null;
    }

    /**
     * method to convert each operation details to JSON
     *
     * @param origPluginFormat for operation details
     * @return JSONObject equivalent json
     */
    private static JSONObject getOperationsDetails(HashMap origPluginFormat) {
        // Works on a copy so the removals made while matching never change the caller's map.
        HashMap pluginFormat = new HashMap(origPluginFormat);
        JSONObject operationJson = new JSONObject();

        try {
            for (Map.Entry<String, Map<String, String[]>> operation : OPERATIONS.entrySet()) {
                String key = operation.getKey();
                JSONObject CurrOperationJSON = getFilterTypesDetails(operation.getValue(), pluginFormat);
                // Categories with no matched filter type are left out, so a map matching nothing
                // gives an empty object.
                if (CurrOperationJSON.length() > 0) {
                    operationJson.put(key, CurrOperationJSON);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured", e);
        }
        return operationJson;
    }

    /**
     * method which used to convert maps into json
     *
     * @param filterTypesMap and pluginFormat is taken
     * @return JSONObject equivalent JSON
     */
    private static JSONObject getFilterTypesDetails(Map<String, String[]> filterTypesMap, HashMap pluginFormat) {
        JSONObject operation = new JSONObject();

        try {
            for (Map.Entry<String, String[]> entry : filterTypesMap.entrySet()) {
                String[] values = entry.getValue();
                // Matching is all or nothing: no key is copied or removed until every component of
                // the type has passed.
                Boolean allFound = true;

                for (String value : values) {
                    if (!pluginFormat.containsKey(value) || !isValidValue(value, pluginFormat.get(value))) {
                        allFound = false;
                        break;
                    }
                }

                if (allFound) {
                    for (String value : values) {
                        // Output keys are the component names rather than the filter-type name, so
                        // a date match gives {"day": ..., "month": [...], "year": ...}.
                        operation.put(value, getValidValue(value, pluginFormat.get(value)));
                        // Removing the key here is what stops later types, in this category and in
                        // later ones, from claiming it again.
                        pluginFormat.remove(value);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured", e);
        }
        return operation;
    }

    /**
     * method which used to get valid response
     *
     * @param filterType, value are given
     * @return boolean value
     */
    private static boolean isValidValue(String filterType, Object value) {
        boolean isValid = true;
        try {
            // Only the six time units are checked; any other component key, such as week, quarter,
            // weekname or format, passes whenever it is present.
            switch (filterType) {
                case "second":
                case "minute":
                case "hour":
                case "day":
                case "month":
                case "year":
                    ArrayList<Integer> values = (ArrayList<Integer>) value;
                    // A first element of -1 rejects the key; for example day = [-1] stops both
                    // datetime and date from matching.
                    isValid = values.get(0) != -1;
                    break;
            }
        } catch (Exception e) {

        }
        // When the value cannot be read as an integer list the exception is swallowed and the key
        // counts as valid.
        return isValid;
    }

    /**
     * method which used to get equivalent value
     *
     * @param filterType, value are given
     * @return Object equivalent value
     */
    private static Object getValidValue(String filterType, Object value) {
        try {
            switch (filterType) {
                // Only month is converted, each number through Utilities.getMonthString, giving a
                // list of strings; on any failure, or for any other key, the value comes back
                // unchanged.
                case "month":
                    ArrayList<Integer> values = (ArrayList<Integer>) value;
                    ArrayList<String> equivMonthValues = new ArrayList<String>();

                    for (Integer monthVal : values) {
                        equivMonthValues.add(Utilities.getMonthString(monthVal));
                    }
                    return equivMonthValues;
            }
        } catch (Exception e) {
            return value;
        }
        return value;
    }
}
