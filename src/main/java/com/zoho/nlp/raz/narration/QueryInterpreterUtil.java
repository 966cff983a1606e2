/*
 * Static helpers that turn an interpreted query into narration. Lookup tables map internal keys
 * (function names, date criteria types, short month, weekday and quarter forms, window functions,
 * visualization types) to readable words. Span builders wrap those words in colored HTML spans,
 * taking the color from the entity-type table through getColorType. JSON builders emit one token
 * object per piece of the query, keyed "tt", "tv", "asp" and sometimes "cid", "ts", "vt",
 * "isData", which callers gather with updateEnteredQueryTokensJSONArr. The only shared state is
 * the set of static maps filled once in the static block, and every lookup reads them.
 */
package com.zoho.nlp.raz.narration;

import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.function.Function;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.raz.autosuggestion.ASUtil;
import com.zoho.nlp.raz.autosuggestion.jsonhanlder.ASJSONConstants;
import com.zoho.nlp.raz.dataholder.SortType;
import com.zoho.nlp.raz.interpretation.InterpretationUtil;
import com.zoho.nlp.raz.interpretation.VisualizationType;
import com.zoho.nlp.treedatastructure.TreeUtil;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every member is static and works from its arguments and the maps filled
 * in the static block below.
 */
public class QueryInterpreterUtil
{
    /**
     * Maps an entity type to a CSS hex color. getColorType reads it and falls back to grey for any
     * key not listed, so a new entity type needs an entry here to get its own color. Keys are
     * case-sensitive: "criteriaKey" and "thrashedEntity" must be passed with that exact casing.
     */
    public static final Map<String, String> ENTITY_WISE_COLOR = new HashMap<String, String>();
    /**
     * Maps a date criteria type to the word placed before it in a sentence. For example,
     * "relativeDate" gives "for" and "weekday" gives "on"; getPrePreposition returns null for
     * types not listed.
     */
    public static final Map<String, String> ENTITY_WISE_PRE_PREPOSITION = new HashMap<String, String>();
    /**
     * The weekday, month and quarter tables below are keyed by lowercase short forms. HashMap keys
     * are case-sensitive, so "Mon" or "Jan" finds nothing and the full-form getters return null.
     */
    public static final Map<String, String> WEEKNAME_SHORTFORM_VS_FULLFORM = new HashMap<String, String>();
    public static final Map<String, String> MONTH_SHORTFORM_VS_FULLFORM = new HashMap<String, String>();
    public static final Map<String, String> SEASONALQUARTER_SHORTFORM_VS_FULLFORM = new HashMap<String, String>();
    /**
     * Maps a window function key to its display words. The values are what getWindowFunctionPos
     * compares, e.g. "difference percentage" displays as "percentage of difference".
     */
    public static final Map<String, String> WINDOWFUNCTION_SHORTFORM_VS_FULLFORM = new HashMap<String, String>();
    /**
     * Maps a function or date-function key to the word used in narration, e.g. "count" reads as
     * "number", "dc" as "distinct count" and "absmonth" as "month".
     */
    public static final Map<String, String> FUNCTION_VS_DISPLAYSTRING = new HashMap<String, String>();
    /**
     * Maps a date criteria type to its unit word. Several types collapse to one word: "weekday"
     * and "day" both give "day", and "fulldate" and "date" both give "date".
     */
    public static final Map<String, String> CRITERIATYPE_VS_DISPLAYSTRING = new HashMap<String, String>();
    /**
     * Maps a date criteria type to the date function it can merge with, e.g. "weekday" to
     * "fulldate". Types with no entry, such as "year" or "date", make
     * getMergableDateFunctionForDateCriteriaType return "".
     */
    public static final Map<String, String> MERGABLED_DATECRITERIATYPE_VS_DATEFUNCTION = new HashMap<String, String>();
    /**
     * Maps each listed VisualizationType constant to a narration phrase. Constants not listed fall
     * back to the enum's toString in getVisualizationTypeDisplayString.
     */
    public static final Map<VisualizationType, String> VISUALIZATIONTYPE_VS_STRING = new HashMap<VisualizationType, String>();
    
    /**
     * Runs once when the class is loaded, so every lookup method sees these entries from its first
     * call.
     */
    static
    {
        ENTITY_WISE_COLOR.put("dimension", "#a37272");
        ENTITY_WISE_COLOR.put("datefunction", "#34a850");
        ENTITY_WISE_COLOR.put("measure", "#6688cf");
        ENTITY_WISE_COLOR.put("function", "#34a850");
        ENTITY_WISE_COLOR.put("windowfunction", "#34a850");
        ENTITY_WISE_COLOR.put("criteriaKey", "#b6833c");
        ENTITY_WISE_COLOR.put("criteria", "#65acc1");
        ENTITY_WISE_COLOR.put("negation", "#df7987");
        ENTITY_WISE_COLOR.put("datecriteria", "#65acc1");
        ENTITY_WISE_COLOR.put("topbottom", "#65acc1");
        ENTITY_WISE_COLOR.put("numericcriteria", "#65acc1");
        ENTITY_WISE_COLOR.put("range", "#65acc1");
        ENTITY_WISE_COLOR.put("greater", "#65acc1");
        ENTITY_WISE_COLOR.put("lesser", "#65acc1");
        ENTITY_WISE_COLOR.put("sort", "#c380ba");
        ENTITY_WISE_COLOR.put("reporttype", "#f29981");
        ENTITY_WISE_COLOR.put("thrashedEntity", "#f29981");
        
        // The second puts of "day" and "hour" further down store the same value again, so the map
        // still holds one entry for each.
        ENTITY_WISE_PRE_PREPOSITION.put("today", "is");
        ENTITY_WISE_PRE_PREPOSITION.put("yesterday", "was");
        ENTITY_WISE_PRE_PREPOSITION.put("relativeDate", "for");
        ENTITY_WISE_PRE_PREPOSITION.put("quarter", "in");
        ENTITY_WISE_PRE_PREPOSITION.put("month", "in");
        ENTITY_WISE_PRE_PREPOSITION.put("week", "in");
        ENTITY_WISE_PRE_PREPOSITION.put("weekday", "on");
        ENTITY_WISE_PRE_PREPOSITION.put("day", "on");
        ENTITY_WISE_PRE_PREPOSITION.put("hour", "on");
        ENTITY_WISE_PRE_PREPOSITION.put("year", "in");
        ENTITY_WISE_PRE_PREPOSITION.put("absquarter", "in");
        ENTITY_WISE_PRE_PREPOSITION.put("absmonth", "in");
        ENTITY_WISE_PRE_PREPOSITION.put("absweek", "in");
        ENTITY_WISE_PRE_PREPOSITION.put("fulldate", "on");
        ENTITY_WISE_PRE_PREPOSITION.put("date", "on");
        ENTITY_WISE_PRE_PREPOSITION.put("datetime", "on");
        ENTITY_WISE_PRE_PREPOSITION.put("day", "on");
        ENTITY_WISE_PRE_PREPOSITION.put("hour", "on");
        
        MONTH_SHORTFORM_VS_FULLFORM.put("jan", "January");
        MONTH_SHORTFORM_VS_FULLFORM.put("feb", "February");
        MONTH_SHORTFORM_VS_FULLFORM.put("mar", "March");
        MONTH_SHORTFORM_VS_FULLFORM.put("apr", "April");
        MONTH_SHORTFORM_VS_FULLFORM.put("may", "may");
        MONTH_SHORTFORM_VS_FULLFORM.put("jun", "June");
        MONTH_SHORTFORM_VS_FULLFORM.put("jul", "July");
        MONTH_SHORTFORM_VS_FULLFORM.put("aug", "August");
        MONTH_SHORTFORM_VS_FULLFORM.put("sep", "September");
        MONTH_SHORTFORM_VS_FULLFORM.put("oct", "October");
        MONTH_SHORTFORM_VS_FULLFORM.put("nov", "November");
        MONTH_SHORTFORM_VS_FULLFORM.put("dec", "December");
        
        SEASONALQUARTER_SHORTFORM_VS_FULLFORM.put("q1", "first quarter");
        SEASONALQUARTER_SHORTFORM_VS_FULLFORM.put("q2", "second quarter");
        SEASONALQUARTER_SHORTFORM_VS_FULLFORM.put("q3", "third quarter");
        SEASONALQUARTER_SHORTFORM_VS_FULLFORM.put("q4", "fourth quarter");
        
        WEEKNAME_SHORTFORM_VS_FULLFORM.put("sun", "Sunday");
        WEEKNAME_SHORTFORM_VS_FULLFORM.put("mon", "Monday");
        WEEKNAME_SHORTFORM_VS_FULLFORM.put("tue", "Tuesday");
        WEEKNAME_SHORTFORM_VS_FULLFORM.put("wed", "Wednesday");
        WEEKNAME_SHORTFORM_VS_FULLFORM.put("thu", "Thursday");
        WEEKNAME_SHORTFORM_VS_FULLFORM.put("fri", "Friday");
        WEEKNAME_SHORTFORM_VS_FULLFORM.put("sat", "Saturday");
        
        WINDOWFUNCTION_SHORTFORM_VS_FULLFORM.put("normal", null); // since there is not modification for normal it is null
        WINDOWFUNCTION_SHORTFORM_VS_FULLFORM.put("running total", "running total");
        WINDOWFUNCTION_SHORTFORM_VS_FULLFORM.put("total percentage", "total percentage");
        WINDOWFUNCTION_SHORTFORM_VS_FULLFORM.put("difference", "difference");
        WINDOWFUNCTION_SHORTFORM_VS_FULLFORM.put("difference percentage", "percentage of difference");
        WINDOWFUNCTION_SHORTFORM_VS_FULLFORM.put("previous value percentage", "previous value percentage");
        WINDOWFUNCTION_SHORTFORM_VS_FULLFORM.put("100% group", "100% group");
        WINDOWFUNCTION_SHORTFORM_VS_FULLFORM.put("moving total", "moving total");
        WINDOWFUNCTION_SHORTFORM_VS_FULLFORM.put("moving average", "moving average");
        WINDOWFUNCTION_SHORTFORM_VS_FULLFORM.put("moving maximum", "moving maximum");
        WINDOWFUNCTION_SHORTFORM_VS_FULLFORM.put("moving minimum", "moving minimum");
        
        FUNCTION_VS_DISPLAYSTRING.put("sum", "total");
        FUNCTION_VS_DISPLAYSTRING.put("max", "maximum");
        FUNCTION_VS_DISPLAYSTRING.put("min", "minimum");
        FUNCTION_VS_DISPLAYSTRING.put("average", "average");
        FUNCTION_VS_DISPLAYSTRING.put("stddev", "standard deviation");
        FUNCTION_VS_DISPLAYSTRING.put("variance", "variance");
        FUNCTION_VS_DISPLAYSTRING.put("median", "median");
        FUNCTION_VS_DISPLAYSTRING.put("mode", "mode");
        FUNCTION_VS_DISPLAYSTRING.put("frequency", "frequency");
        FUNCTION_VS_DISPLAYSTRING.put("absolute", "absolute");
        FUNCTION_VS_DISPLAYSTRING.put("count", "number");
        FUNCTION_VS_DISPLAYSTRING.put("dc", "distinct count");
        FUNCTION_VS_DISPLAYSTRING.put("measure", "measure");
        FUNCTION_VS_DISPLAYSTRING.put("range", "range");
        FUNCTION_VS_DISPLAYSTRING.put("dimension", "dimension");
        FUNCTION_VS_DISPLAYSTRING.put("fulldate", "day");
        FUNCTION_VS_DISPLAYSTRING.put("absmonth", "month");
        FUNCTION_VS_DISPLAYSTRING.put("absquarter", "quarter");
        FUNCTION_VS_DISPLAYSTRING.put("absweek", "week");
        
        CRITERIATYPE_VS_DISPLAYSTRING.put("day", "day");
        CRITERIATYPE_VS_DISPLAYSTRING.put("hour", "hour");
        CRITERIATYPE_VS_DISPLAYSTRING.put("week", "week");
        CRITERIATYPE_VS_DISPLAYSTRING.put("weekday", "day");
        CRITERIATYPE_VS_DISPLAYSTRING.put("month", "month");
        CRITERIATYPE_VS_DISPLAYSTRING.put("quarter", "quarter");
        CRITERIATYPE_VS_DISPLAYSTRING.put("range", "range");
        CRITERIATYPE_VS_DISPLAYSTRING.put("datetime", "datetime");
        CRITERIATYPE_VS_DISPLAYSTRING.put("date", "date");
        CRITERIATYPE_VS_DISPLAYSTRING.put("fulldate", "date");
        CRITERIATYPE_VS_DISPLAYSTRING.put("absweek", "week");
        CRITERIATYPE_VS_DISPLAYSTRING.put("absmonth", "month");
        CRITERIATYPE_VS_DISPLAYSTRING.put("absquarter", "quarter");
        CRITERIATYPE_VS_DISPLAYSTRING.put("year", "year");
        
        
        MERGABLED_DATECRITERIATYPE_VS_DATEFUNCTION.put("day", "fulldate");
        MERGABLED_DATECRITERIATYPE_VS_DATEFUNCTION.put("weekday", "fulldate");
        MERGABLED_DATECRITERIATYPE_VS_DATEFUNCTION.put("week", "absweek");
        MERGABLED_DATECRITERIATYPE_VS_DATEFUNCTION.put("month", "absmonth");
        MERGABLED_DATECRITERIATYPE_VS_DATEFUNCTION.put("quarter", "absquarter");
        MERGABLED_DATECRITERIATYPE_VS_DATEFUNCTION.put("hour", "hour");
        
        VISUALIZATIONTYPE_VS_STRING.put(VisualizationType.SUMMARY, "summary view");
        VISUALIZATIONTYPE_VS_STRING.put(VisualizationType.PIVOT, "pivot view");
        VISUALIZATIONTYPE_VS_STRING.put(VisualizationType.CHART__TABLE, "table view");
        VISUALIZATIONTYPE_VS_STRING.put(VisualizationType.CHART__PIE, "pie chart");
        VISUALIZATIONTYPE_VS_STRING.put(VisualizationType.CHART__RING, "ring chart");
        VISUALIZATIONTYPE_VS_STRING.put(VisualizationType.CHART__BAR, "bar chart");
        VISUALIZATIONTYPE_VS_STRING.put(VisualizationType.CHART__STACKED_BAR, "stacked bar chart");
        VISUALIZATIONTYPE_VS_STRING.put(VisualizationType.CHART__STACKED_AREA_WITH_POINTS, "stacked area chart with points");
        VISUALIZATIONTYPE_VS_STRING.put(VisualizationType.CHART__STACKED_SMOOTH_AREA, "stacked smooth area chart");
        VISUALIZATIONTYPE_VS_STRING.put(VisualizationType.CHART__STACKED_SMOOTH_AREA_WITH_POINTS, "stacked smooth area chart with points");
        VISUALIZATIONTYPE_VS_STRING.put(VisualizationType.CHART__STACKED_AREA, "stacked area chart");
        VISUALIZATIONTYPE_VS_STRING.put(VisualizationType.CHART__LINE, "line chart");
        VISUALIZATIONTYPE_VS_STRING.put(VisualizationType.CHART__LINE_WITH_POINTS, "line chart with points");
        VISUALIZATIONTYPE_VS_STRING.put(VisualizationType.CHART__SMOOTH_LINE, "smoothed line chart");
        VISUALIZATIONTYPE_VS_STRING.put(VisualizationType.CHART__SMOOTH_LINE_WITH_POINTS, "smoothed line chart with points");
        VISUALIZATIONTYPE_VS_STRING.put(VisualizationType.CHART__STEP, "step chart");
        VISUALIZATIONTYPE_VS_STRING.put(VisualizationType.CHART__SCATTER, "scatter chart");
        VISUALIZATIONTYPE_VS_STRING.put(VisualizationType.CHART__AREA, "area chart");
        VISUALIZATIONTYPE_VS_STRING.put(VisualizationType.CHART__AREA_WITH_POINTS, "area chart with points");
        VISUALIZATIONTYPE_VS_STRING.put(VisualizationType.CHART__SMOOTH_AREA, "smoothed area chart");
        VISUALIZATIONTYPE_VS_STRING.put(VisualizationType.CHART__SMOOTH_AREA_WITH_POINTS, "smoothed area chart with points");
        VISUALIZATIONTYPE_VS_STRING.put(VisualizationType.CHART__FUNNEL, "funnel chart");
        VISUALIZATIONTYPE_VS_STRING.put(VisualizationType.CHART__WEB, "web chart");
        VISUALIZATIONTYPE_VS_STRING.put(VisualizationType.CHART__WEB_WITHOUT_FILL, "web chart without fill");
        VISUALIZATIONTYPE_VS_STRING.put(VisualizationType.CHART__COMBO, "combo chart");
        VISUALIZATIONTYPE_VS_STRING.put(VisualizationType.CHART__COMBO_STACKED_BAR, "combo stacked bar chart");
        VISUALIZATIONTYPE_VS_STRING.put(VisualizationType.CHART__COMBO_STACKED_BAR_WITH_SMOOTH_LINE, "combo bar chart with smooth line");
        VISUALIZATIONTYPE_VS_STRING.put(VisualizationType.CHART__MAP_SCATTER, "scattered map chart");
        VISUALIZATIONTYPE_VS_STRING.put(VisualizationType.CHART__MAP_BUBBLE, "bubble map chart");
        VISUALIZATIONTYPE_VS_STRING.put(VisualizationType.CHART__MAP_FILLED, "filled map chart");
        VISUALIZATIONTYPE_VS_STRING.put(VisualizationType.CHART__BUBBLE, "bubble chart");
        VISUALIZATIONTYPE_VS_STRING.put(VisualizationType.CHART__PACKED_BUBBLE, "packed bubble chart");
        VISUALIZATIONTYPE_VS_STRING.put(VisualizationType.CHART__BUTTERFLY, "butterfly chart");
        
    }
    
    /*=================================================
     * this function returns the windowfuntion postion:-
     *       0: no movement at all ex: median by EmailID
     *       1: move to after 2nd last token of phrase ex: difference of total income by product
     *       2: move to last of the query ex:median income by employeeID
     ==================================================*/
    public static Integer getWindowFunctionPos(String windowFunction)
    {
        // Only the two display forms "difference" and "percentage of difference" give 1. The short
        // key "difference percentage" is not matched and gives 2, so the comparison expects the
        // value as returned by getDisplayWindowFunction.
        if(windowFunction != null)
        {
            if(!windowFunction.equals("difference") && !windowFunction.equals("percentage of difference"))
            {
                return 2;
            }
            else
            {
                return 1;
            }
        }
        else
        {
            return 0;
        }
    }
    
    public static String getDisplayWindowFunction(String windowFunction)
    {
        if(windowFunction != null)
        {
            // Returns null for "normal" and for any unknown key as well as for null input, so
            // callers can't tell these apart. Any of them then makes getWindowFunctionPos return
            // 0.
            return QueryInterpreterUtil.WINDOWFUNCTION_SHORTFORM_VS_FULLFORM.get(windowFunction);
        }
        else
        {
            return null;
        }
    }
    
    public static String getFunctionDisplayName(Function function)
    {
        // The Function is first reduced to its type string. A null string short-circuits to null
        // instead of reaching the map lookup in the String overload.
        String functionString = InterpretationUtil.getFunctionTypeInString(function);
        if(functionString != null)
        {
            return getFunctionDisplayName(functionString);
        }
        else
        {
            return null;
        }
    }
    
    public static String getFunctionDisplayName(String function)
    {
        // Unmapped names pass through unchanged: "sum" gives "total", while a name not in the
        // table comes back as given. A null key is not in the map, so null is returned.
        if(FUNCTION_VS_DISPLAYSTRING.containsKey(function))
        {
            return FUNCTION_VS_DISPLAYSTRING.get(function);
        }
        return function;
    }
    
    public static String getDateCriteriaTypeDisplayName(String criteriaType)
    {
        // Same pass-through rule: "absweek" gives "week", and an unlisted type is returned as
        // given.
        if(CRITERIATYPE_VS_DISPLAYSTRING.containsKey(criteriaType))
        {
            return CRITERIATYPE_VS_DISPLAYSTRING.get(criteriaType);
        }
        return criteriaType;
    }
    
    public static String getMergableDateFunctionForDateCriteriaType(String criteriaType)
    {
        // Returns "" rather than null when no merge exists, e.g. "week" gives "absweek" and "year"
        // gives "".
        if(MERGABLED_DATECRITERIATYPE_VS_DATEFUNCTION.containsKey(criteriaType))
        {
            return MERGABLED_DATECRITERIATYPE_VS_DATEFUNCTION.get(criteriaType);
        }
        return "";
    }
    
    public static String getColorType(String entity)
    {
        if(ENTITY_WISE_COLOR.containsKey(entity))
        {
            return ENTITY_WISE_COLOR.get(entity);
        }
        else
        {
            // The same grey is hard-coded in getDefaultHtmlSpan and getMiscSentenceHtmlSpan, so
            // the fallback color matches the default spans.
            return "#757575"; // GREY COLOR
        }
    }
    
    public static String getPrePreposition(String entity)
    {
        // For example, "month" gives "in", and a type not listed gives null.
        if(ENTITY_WISE_PRE_PREPOSITION.containsKey(entity))
        {
            return ENTITY_WISE_PRE_PREPOSITION.get(entity);
        }
        else
        {
            return null;
        }
    }
    
    
    public static String getWeeknameFullForm(String weeknameShortForm)
    {
        return getValueFromMap(weeknameShortForm, WEEKNAME_SHORTFORM_VS_FULLFORM);
    }
    
    public static String getMonthFullForm(String monthShortForm)
    {
        return getValueFromMap(monthShortForm, MONTH_SHORTFORM_VS_FULLFORM);
    }
    

    public static String getQuarterFullForm(String quarterShortForm)
    {
        return getValueFromMap(quarterShortForm, SEASONALQUARTER_SHORTFORM_VS_FULLFORM);
    }
    
    
    /**
     * None of the maps passed here stores a null value, so a null result always means the key is
     * absent.
     */
    private static String getValueFromMap(String key, Map<String, String> map)
    {
        if(map.containsKey(key))
        {
            return map.get(key);
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Drops a zero fractional part from a numeric string and otherwise tries to tidy the number.
     * The value must be non-null. A value with no dot, such as "42", is returned as is.
     */
    public static String getNumValue(String value)
    {
        if(value.contains("."))
        {
            // The dot check runs on the untrimmed value but the split runs on the trimmed one. For
            // "2.5.1", index 1 is "5", so the whole value is returned.
            String[] valueTokens = value.trim().split("\\."); // "." single dot is special character so escaped with "\\"
            try
            {
                // "12.00" splits into "12" and "00"; parseInt gives 0, so "12" is returned.
                // "12.50" gives 50, so "12.50" is returned unchanged. A negative part such as
                // "1.-5" matches neither branch and falls through to the final return.
                Integer decimalValue = Integer.parseInt(valueTokens[1]);
                if(decimalValue > 0)  // return the actual value
                {
                    return value;
                }
                else if(decimalValue == 0)
                {
                    return valueTokens[0]; //Ignore the decimal and return the value
                }
            }
            catch(Exception e) // the error if caught means the valueTokens[1] is not a number (i.e like myvaule.a )
            {
                // This catch also handles "12.": split drops the trailing empty part, so reading
                // index 1 throws, and Double.parseDouble then gives 12.0, which formats as "12".
                // For "1.5e3" the "#" pattern with at most two fraction digits gives "1500". If
                // double parsing also fails, as for "abc.x", the original string comes back.
                try{
                    Double doubleValue = Double.parseDouble(value);
                    DecimalFormat df = new DecimalFormat("#");
                    df.setMaximumFractionDigits(2);
                    value = df.format(doubleValue);
                }catch(Exception e1){}
                return value;
            }
        }
        return value;
    }
    
    
    /**
     * Only the entity text is HTML-encoded, and only when encode is true; the color is inserted as
     * given. encode is unboxed, so it must be non-null. The text is padded with one space on each
     * side inside the span.
     */
    public static String getHtmlSpan(String entity, String color, Boolean encode)
    {
        if(encode)
        {
            return "<span style=\"color: "+color+";\"> "+IAMEncoder.encodeHTML(entity)+" </span>";
        }
        else
        {
            return "<span style=\"color: "+color+";\"> "+entity+" </span>";
        }
    }
    
    public static String getHtmlSpan(String entity, String color)
    {
        // Defaults to encoding the entity text.
        return getHtmlSpan(entity, color, true);
    }
    
    public static String getHtmlSpanWithAltTag(String entity, String altValue, String color, Boolean encode)
    {
        if(encode)
        {
            // The title value goes through attribute encoding and the entity text through HTML
            // encoding. The unencoded branch inserts both raw.
            return "<span style=\"color: "+color+";\" title=\""+IAMEncoder.encodeHTMLAttribute(altValue)+"\"> "+IAMEncoder.encodeHTML(entity)+" </span>";
        }
        else
        {
            return "<span style=\"color: "+color+";\" title=\""+altValue+"\"> "+entity+" </span>";
        }
    }
    
    public static String getHtmlSpanWithAltTag(String entity, String altValue, String color)
    {
        return getHtmlSpanWithAltTag(entity, altValue, color, true);
    }
    
    
    public static String getSortTypeHTML(String sortType)
    {
        // A null or empty sort type produces "" instead of an empty span.
        if(sortType != null && sortType.length() > 0)
        {        
            return getHtmlSpan(sortType, getColorType("sort"));
        }
        else
        {
            return "";
        }
    }
    
    /**
     * sortType and entityType must be non-null, since equals is called on them. A "measure" entity
     * or a numeric column type gives increasing or decreasing order, and a "dimension" with a
     * non-numeric column gives the alphabetical forms. Any other entity type with a non-numeric
     * column returns null, e.g. ASCENDING with "criteria".
     */
    public static String getSortingTypeString(SortType sortType, String entityType, ColumnType columnType)
    {
        ColumnType columnTypeTemp = columnType != null ? columnType : ColumnType.NO_TYPE;
        if(sortType.equals(SortType.ASCENDING))
        {
            if(entityType.equals("measure") || DataModelUtil.isEntityTypeNumeric(columnType))
            {
                return "increasing order";
            }
            else if(entityType.equals("dimension"))
            {
                return "alphabetical order (A-Z)";
            }
        }
        else if(sortType.equals(SortType.DESCENDING))
        {
            if(entityType.equals("measure") || DataModelUtil.isEntityTypeNumeric(columnType))
            {
                return "decreasing order";
            }
            else if(entityType.equals("dimension"))
            {
                return "alphabetical order (Z-A)";
            }
        }
        return null;
    }
    
    
    /**
     * Builds a date criteria token: the criteria text as "tv", a one-element array holding the
     * column ID as "cid", and the asp, ts and vt flags from the constants, plus isData true.
     */
    public static JSONObject getDateCriteriaJSON(String dateCriteria, MetaDataInfo columnDetails) throws JSONException
    {
        JSONArray colIDArr = new JSONArray();
        colIDArr.put(columnDetails.getColumnID());
     
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("tt", ASJSONConstants.TYPE_DATECRITERIA_CODE);
        jsonObject.put("tv", dateCriteria);
        jsonObject.put("cid", colIDArr);
        jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
        jsonObject.put("ts", ASJSONConstants.TS_TRUE);
        jsonObject.put("isData", true);
        jsonObject.put("vt", ASJSONConstants.VT_TRUE);
        return jsonObject;
    }
    
    /**
     * Report type token with only type, value and asp; the string passed as negationValue becomes
     * "tv".
     */
    public static JSONObject getReportTypeJSON(String negationValue) throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("tt", ASJSONConstants.TYPE_REPORTTYPE_CODE);
        jsonObject.put("tv", negationValue);
        jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
        return jsonObject;
    }
    
    public static JSONObject getFunctionJSON(String function) throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("tt", ASJSONConstants.TYPE_FUNCTION_CODE);
        jsonObject.put("tv", function);
        jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
        jsonObject.put("ts", ASJSONConstants.TS_TRUE);
        return jsonObject;
    }

    /**
     * Same shape as getDateCriteriaJSON but with the numeric criteria type code.
     */
    public static JSONObject getNumericCriteriaJSON(String numericCriteria, MetaDataInfo columnDetails) throws JSONException
    {
        JSONArray colIDArr = new JSONArray();
        colIDArr.put(columnDetails.getColumnID());
     
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("tt", ASJSONConstants.TYPE_NUMERICCRITERIA_CODE);
        jsonObject.put("tv", numericCriteria);
        jsonObject.put("cid", colIDArr);
        jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
        jsonObject.put("ts", ASJSONConstants.TS_TRUE);
        jsonObject.put("isData", true);
        jsonObject.put("vt", ASJSONConstants.VT_TRUE);
        return jsonObject;
    }
    
    /**
     * Same fields as getFunctionJSON; only the type code differs.
     */
    public static JSONObject getDateFunctionJSON(String function) throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("tt", ASJSONConstants.TYPE_DATEFUNCTION_CODE);
        jsonObject.put("tv", function);
        jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
        jsonObject.put("ts", ASJSONConstants.TS_TRUE);
        return jsonObject;
    }
    
    /**
     * The top/bottom token takes asp from ASP_FALSE and carries no ts flag or column IDs.
     */
    public static JSONObject getTopBotJSON(String negationValue) throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("tt", ASJSONConstants.TYPE_TOPBOTTOM_CODE);
        jsonObject.put("tv", negationValue);
        jsonObject.put("asp", ASJSONConstants.ASP_FALSE);
        return jsonObject;
    }
    
    
    public static JSONObject getNegationJSON(String negationValue) throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("tt", ASJSONConstants.TYPE_NEGATION_CODE);
        jsonObject.put("tv", negationValue);
        jsonObject.put("asp", ASJSONConstants.ASP_FALSE);
        return jsonObject;
    }
    
    /**
     * Builds a column or table token. The token type string is turned into its numeric code, and
     * the column details decide both "tv" and what goes into the "cid" array.
     */
    public static JSONObject getColumnJSON(String tokenType, MetaDataInfo columnDetails, Long dbID, NarrationEngine narrationEngine) throws JSONException
    {
        int tokenTypeCode = ASUtil.getTemplateCode(tokenType);
        String tokenValue = null;
        JSONArray colIDArr = new JSONArray();
        if(columnDetails.getColumnID() != null)
        {
            tokenValue = columnDetails.getColumnName();
            // When the engine reports that all columns are unique, the ID is derived from dbID and
            // the column ID through getVirtualID; otherwise the raw column ID is used.
            if(narrationEngine.areAllColumnsUnique())
            {
                colIDArr.put(ASUtil.getVirtualID(dbID, columnDetails.getColumnID()));
            }
            else
            {
                colIDArr.put(columnDetails.getColumnID());
            }
        }
        else
        {
            // A null column ID makes this a table-level token, so the table's name and ID are used
            // instead.
            tokenValue = columnDetails.getTableName();
            colIDArr.put(columnDetails.getTableID());
        }
        
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("tt", tokenTypeCode);
        jsonObject.put("tv", tokenValue);
        jsonObject.put("cid", colIDArr);
        jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
        jsonObject.put("ts", ASJSONConstants.TS_TRUE);
        return jsonObject;
    }

    /**
     * Plain-text token with asp from ASP_FALSE; getMiscSentenceJSON also uses it for the space
     * between words.
     */
    public static JSONObject getOtherJSON(String tokenValue) throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("tt", ASJSONConstants.TYPE_OTHER_CODE);
        jsonObject.put("tv", tokenValue);
        jsonObject.put("asp", ASJSONConstants.ASP_FALSE);
        return jsonObject;
    }
    
    
    /**
     * Same shape as the negation and top/bottom tokens, with the sort type code.
     */
    public static JSONObject getSortJSON(String negationValue) throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("tt", ASJSONConstants.TYPE_SORT_CODE);
        jsonObject.put("tv", negationValue);
        jsonObject.put("asp", ASJSONConstants.ASP_FALSE);
        return jsonObject;
    }
    
    public static void updateEnteredQueryTokensJSONArr(JSONArray parentJSONArr, JSONArray phraseJSONArr) throws JSONException
    {
        // Appends each phrase token in order to the end of parentJSONArr, which is changed in
        // place.
        for(int i=0; i<phraseJSONArr.length(); i++)
        {
            parentJSONArr.put(phraseJSONArr.get(i));
        }
    }
    
    public static void updateEnteredQueryTokensJSONArr(JSONArray newJSONArr, JSONArray parentJSONArr, JSONArray phraseJSONArr) throws JSONException
    {
        // Fills newJSONArr with the parent tokens first and the phrase tokens after them. Neither
        // input array gets new entries.
        for(int i=0; i<parentJSONArr.length(); i++)
        {
            newJSONArr.put(parentJSONArr.get(i));
        }
        
        for(int i=0; i<phraseJSONArr.length(); i++)
        {
            newJSONArr.put(phraseJSONArr.get(i));
        }
    }
    
    
    /**
     * Same shape as the date and numeric criteria tokens, with the plain criteria type code.
     */
    public static JSONObject getCriteriaJSON(String criteriaData, MetaDataInfo columnDetails) throws JSONException
    {
        JSONArray colIDArr = new JSONArray();
        colIDArr.put(columnDetails.getColumnID());
     
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("tt", ASJSONConstants.TYPE_CRITERIA_CODE);
        jsonObject.put("tv", criteriaData);
        jsonObject.put("cid", colIDArr);
        jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
        jsonObject.put("ts", ASJSONConstants.TS_TRUE);
        jsonObject.put("isData", true);
        jsonObject.put("vt", ASJSONConstants.VT_TRUE);
        return jsonObject;
    }
    
    /**
     * Carries the same fields as getFunctionJSON, with the window function type code.
     */
    public static JSONObject getWindowFunctionJSON(String windowFunction) throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("tt", ASJSONConstants.TYPE_WINDOWFUNCTION_CODE);
        jsonObject.put("tv", windowFunction);
        jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
        jsonObject.put("ts", ASJSONConstants.TS_TRUE);
        return jsonObject;
    }
    
    /**
     * Lowercases the value and removes every word that is exactly "1": "Last 1 Month" becomes
     * "last month". "last 10 days" keeps "10" because only an exact match is dropped. Consecutive
     * spaces produce empty tokens that are still appended with a space, so inner double spaces
     * stay; trim only removes the ends.
     */
    public static String getRelativeDateValue(String value)
    {
        value = value.toLowerCase();
        String[] tokens = value.split(" ");
        StringBuilder valueBuilder = new StringBuilder("");
        for(int i=0; i<tokens.length; i++)
        {
            if(!(tokens[i].equals("1")))
            {
                valueBuilder.append(tokens[i]).append(" ");
            }
        }
        return valueBuilder.toString().trim();
    }

    /**
     * true gives "" and false gives "not"; a null argument fails when unboxed.
     */
    public static String getIncludePhrase(Boolean isCriteriaIncluded)
    {
        if(isCriteriaIncluded)
        {
            return "";
        }
        else
        {
            return "not"; 
        }
    }
    
    /**
     * Reads the second word as an integer: "last 3 days" gives true and "last 1 day" gives false.
     * "yesterday" has no second word and "last week" has no number there; the exception is caught
     * in both cases, so they give false.
     */
    public static Boolean isPlural(String value)
    {
        String[] tokens = value.split(" ");
        try
        {
            Integer tempValue = Integer.parseInt(tokens[1]);
            if(tempValue > 1)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch(Exception e)
        {
            return false;
        }
    }
    
    /**
     * This is a substring test, not a whole-word test, so "this month" is true and so is any value
     * with "this" inside a longer word.
     */
    public static Boolean isContainingThis(String value)
    {
        if(value.contains("this"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Package-private. Null gives null, a listed type gives its phrase, and any other constant
     * gives its toString.
     */
    static String getVisualizationTypeDisplayString(VisualizationType visualizationType)
    {
        if(visualizationType != null)
        {    
            if(VISUALIZATIONTYPE_VS_STRING.containsKey(visualizationType))
            {
                return VISUALIZATIONTYPE_VS_STRING.get(visualizationType);
            }
            else
            {
                return visualizationType.toString();
            }
        }
        else
        {
            return null;
        }
    }
    
    public static String getDefaultHtmlSpan(String value)
    {
        if(value != null && value.length() > 0)
        {        
            // Uses the same grey as getColorType's fallback, and the text is HTML-encoded through
            // the two-argument getHtmlSpan.
            return getHtmlSpan(value, "#757575"); //Default color for an html span
        }
        else
        {
            return "";
        }
    }

    /**
     * reportType must be non-null, since length() is called on it directly; an empty string gives
     * "".
     */
    public static String getReportTypeHtmlSpan(String reportType)
    {
        if(reportType.length() > 0)
        {
            return getHtmlSpan(reportType, getColorType("reporttype"));
        }
        else
        {
            return "";
        }
    }

    public static String getDateCriteriaHtmlSpan(String dateCriteria, String columnValue, String tableValue)
    {
        if(dateCriteria != null && dateCriteria.length() > 0)
        {
            // The hover title is built as "table.column" from the arguments, and the color comes
            // from the "datecriteria" key.
            return getHtmlSpanWithAltTag(dateCriteria,tableValue+"."+columnValue, getColorType("datecriteria"));
        }
        else
        {
            return "";
        }
    }
    
    public static String getDateFunctionHtmlSpan(String function, String columnValue, String tableValue)
    {
        if(function != null && function.length() > 0)
        {
            // Colored with the "function" key; the "datefunction" key is not read here.
            return getHtmlSpanWithAltTag(function,tableValue+"."+columnValue, getColorType("function"));
        }
        else
        {
            return "";
        }
    }

    public static String getNegationHtmlSpan(String negation)
    {
        if(negation != null && negation.length() > 0)
        {
            return getHtmlSpan(negation, getColorType("negation"));
        }
        else
        {
            return "";
        }
    }

    public static String getWindowFunctionHtmlSpan(String windowFunction)
    {
        if(windowFunction != null && windowFunction.length() > 0)
        {
            return getHtmlSpan(windowFunction, getColorType("windowfunction"));
        }
        else
        {
            return "";
        }
    }
    
    public static String getFunctionHtmlSpan(String function)
    {
        if(function != null && function.length() > 0)
        {
            return getHtmlSpan(function, getColorType("function"));
        }
        else
        {
            return "";
        }
    }
    
    /**
     * tableValue and columnValue must be non-null. An empty table name gives "" even when a column
     * is set. The title is the table alone or "table.column", and columnType doubles as the color
     * key, with unknown types going grey. For example, ("amount", "Amount", "sales", "measure")
     * gives the title "sales.amount" in the measure color.
     */
    public static String getColumnHtmlSpan(String columnValue, String displayValue, String tableValue, String columnType)
    {
        if(tableValue.length() > 0)
        {
            String combinedName = tableValue;
            if(columnValue.length() > 0)
            {
                combinedName = combinedName+"."+columnValue;
            }
            return getHtmlSpanWithAltTag(displayValue, combinedName, getColorType(columnType));
        }
        else
        {
            return "";
        }
    }
    
    
    /**
     * Puts each whitespace-separated word in its own grey, encoded span followed by a space, so
     * the result ends with a trailing space; "total by region" gives three spans.
     */
    public static String getMiscSentenceHtmlSpan(String miscPhrase)
    {
        String[] splitSentence = TreeUtil.splitByWhiteSpace(miscPhrase);
        String outputHtmlSpan = "";
        for(int i=0; i<splitSentence.length; i++)
        {
            outputHtmlSpan = outputHtmlSpan + getHtmlSpan(splitSentence[i], "#757575")+" ";
        }
        return outputHtmlSpan; 
    }
    
    /**
     * Emits two entries per word: a text token and then a space token, including after the last
     * word. For example, "by region" gives four entries.
     */
    public static JSONArray getMiscSentenceJSON(String miscSentence) throws JSONException
    {// tt,tv,asp
        JSONArray jsonArray = new JSONArray(); 
        String[] splitSentences = TreeUtil.splitByWhiteSpace(miscSentence);
        
        for(int i=0; i<splitSentences.length; i++)
        {
            JSONObject jsonObject = new JSONObject();
            // Built inline with the same fields getOtherJSON sets.
            jsonObject.put("tt", ASJSONConstants.TYPE_OTHER_CODE);
            jsonObject.put("tv", splitSentences[i]);
            jsonObject.put("asp", ASJSONConstants.ASP_FALSE);
            jsonArray.put(jsonObject);
            jsonArray.put(getOtherJSON(" "));
        }
        return jsonArray;
    }
    
    /**
     * Works like the NarrationEngine overload, but the uniqueness flag is passed in directly. A
     * null flag counts as false, so the raw column ID is used.
     */
    public static JSONObject getColumnJSON(String tokenType, MetaDataInfo columnDetails, Long dbID, Boolean areAllColumnUnique) throws JSONException
    {
        int tokenTypeCode = ASUtil.getTemplateCode(tokenType);
        String tokenValue = null;
        JSONArray colIDArr = new JSONArray();
        if(columnDetails.getColumnID() != null)
        {
            tokenValue = columnDetails.getColumnName();
            if(areAllColumnUnique != null && areAllColumnUnique)
            {
                colIDArr.put(ASUtil.getVirtualID(dbID, columnDetails.getColumnID()));
            }
            else
            {
                colIDArr.put(columnDetails.getColumnID());
            }
        }
        else
        {
            tokenValue = columnDetails.getTableName();
            colIDArr.put(columnDetails.getTableID());
        }
        
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("tt", tokenTypeCode);
        jsonObject.put("tv", tokenValue);
        jsonObject.put("cid", colIDArr);
        jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
        jsonObject.put("ts", ASJSONConstants.TS_TRUE);
        return jsonObject;
    }
    
    public static String getThrashedEntitiesSpan(String thrashedEntity)
    {
        if(thrashedEntity != null && thrashedEntity.length() > 0)
        {
            // The "thrashedEntity" key shares its color with "reporttype" in the color table.
            return getHtmlSpan(thrashedEntity, getColorType("thrashedEntity"));
        }
        else
        {
            return "";
        }
    }
    
}
