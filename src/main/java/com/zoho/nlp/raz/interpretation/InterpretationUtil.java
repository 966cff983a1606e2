/*
 * Translates between short lowercase text names and the enum constants for functions, window
 * functions, criteria types and visualization types, using four two-way maps that are filled once
 * in the static initializer and written nowhere else. Each pair of methods looks up one direction:
 * text to enum through getVal, and enum back to text through getKey. The class also groups column
 * types into dimension and measure sets, tests function names for aggregates, maps date criteria
 * names to date function names, picks a criteria kind from a column's type, and checks names
 * against a set of backup date columns. All state is static, so no setup call is needed before any
 * lookup.
 */
package com.zoho.nlp.raz.interpretation;

import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.datamodel.meta.ColumnDetails;
import com.zoho.nlp.datastructure.BidirectionalMap;
import com.zoho.nlp.function.Function;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.raz.dataholder.core.QDCriteria;
import com.zoho.nlp.raz.function.EntityFunction;
import com.zoho.nlp.raz.function.WindowFunctionType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class InterpretationUtil
{
    /**
     * Function names such as "sum" or "dc", paired with Function constants; each key is an exact
     * lowercase spelling.
     */
    private static final BidirectionalMap<String, Function> FUNCTION_TYPE_MAP     = new BidirectionalMap<>();

    /**
     * Window function phrases, several containing spaces, such as "running total", paired with
     * WindowFunctionType constants.
     */
    private static final BidirectionalMap<String, WindowFunctionType> WINDOWFUNCTION_TYPE_MAP = new BidirectionalMap<>();

    /**
     * Criteria names paired with CriteriaType constants; some keys, such as "range" or "month",
     * are also keys of the function map, but the two maps are looked up separately.
     */
    private static final BidirectionalMap<String, CriteriaType> CRITERIA_TYPE_MAP = new BidirectionalMap<>();

    /**
     * Keys have the form group, underscore, subtype, such as "chart_pie";
     * getVisualizationTypeInString depends on that single underscore.
     */
    private static final BidirectionalMap<String, VisualizationType> VISUALIZATION_TYPE_MAP = new BidirectionalMap<>();

    /**
     * Filled from InterpretationEngineConstants.BACKUP_DATE_COLUMNS, so that isBackupDatecolumn is
     * a set lookup rather than an array scan.
     */
    private static final Set<String> BACKUP_DATE_COLUMNS           = new HashSet<>();

    /**
     * Column types treated as dimensions; as listed, none of them is also in the measure set.
     */
    private static final Set<ColumnType> DIMENSION_COLUMN_TYPES = new HashSet<>();

    private static final Set<ColumnType> MEASURE_COLUMN_TYPES = new HashSet<>();

    /**
     * Returns the shared set built in the static block, not a copy, so a change made through it is
     * seen by every later caller.
     */
    public static Set<ColumnType> getDimensionColumnTypes()
	{
		return DIMENSION_COLUMN_TYPES;
	}
	
	/**
	 * Like getDimensionColumnTypes, this hands out the shared measure set itself.
	 */
	public static Set<ColumnType> getMeasureColumnTypes()
	{
		return MEASURE_COLUMN_TYPES;
	}

	/**
	 * Runs once when the class loads, after the field initializers above, so every map and set
	 * already exists when it is filled.
	 */
	static
    {
        // Callers must use these exact keys, for example "dc" for a distinct count and "stddev"
        // for a standard deviation.
        FUNCTION_TYPE_MAP.put("dimension", Function.DIMENSION);
        FUNCTION_TYPE_MAP.put("measure", Function.MEASURE);
        FUNCTION_TYPE_MAP.put("range", Function.RANGE);
        FUNCTION_TYPE_MAP.put("max", Function.MAXIMUM);
        FUNCTION_TYPE_MAP.put("min", Function.MINIMUM);
        FUNCTION_TYPE_MAP.put("sum", Function.SUM);
        FUNCTION_TYPE_MAP.put("average", Function.AVERAGE);
        FUNCTION_TYPE_MAP.put("count", Function.COUNT);
        FUNCTION_TYPE_MAP.put("dc", Function.DISTINCT_COUNT);
        FUNCTION_TYPE_MAP.put("variance", Function.VARIANCE);
        FUNCTION_TYPE_MAP.put("stddev", Function.STANDARD_DEVIATION);
        FUNCTION_TYPE_MAP.put("median", Function.MEDIAN);
        FUNCTION_TYPE_MAP.put("mode", Function.MODE);
        FUNCTION_TYPE_MAP.put("median", Function.MEDIAN);
        FUNCTION_TYPE_MAP.put("frequency", Function.FREQUENCY);
        FUNCTION_TYPE_MAP.put("absolute", Function.ABSOLUTE);
        FUNCTION_TYPE_MAP.put("acos", Function.ACOS);
        FUNCTION_TYPE_MAP.put("acosh", Function.ACOSH);
        FUNCTION_TYPE_MAP.put("acot", Function.ACOT);
        FUNCTION_TYPE_MAP.put("asin", Function.ASIN);
        FUNCTION_TYPE_MAP.put("asinh", Function.ASINH);
        FUNCTION_TYPE_MAP.put("atan", Function.ATAN);
        FUNCTION_TYPE_MAP.put("atanh", Function.ATANH);
        FUNCTION_TYPE_MAP.put("year", Function.YEAR);
        FUNCTION_TYPE_MAP.put("absquarter", Function.ABS_QUARTER);
        FUNCTION_TYPE_MAP.put("absmonth", Function.ABS_MONTH);
        FUNCTION_TYPE_MAP.put("absweek", Function.ABS_WEEK);
        FUNCTION_TYPE_MAP.put("fulldate", Function.FULLDATE);
        FUNCTION_TYPE_MAP.put("quarter", Function.QUARTER);
        FUNCTION_TYPE_MAP.put("month", Function.MONTH);
        FUNCTION_TYPE_MAP.put("week", Function.WEEK);
        FUNCTION_TYPE_MAP.put("weekday", Function.WEEKDAY);
        FUNCTION_TYPE_MAP.put("day", Function.DAY);
        FUNCTION_TYPE_MAP.put("hour", Function.HOUR);
        FUNCTION_TYPE_MAP.put("minute", Function.MINUTE);
        FUNCTION_TYPE_MAP.put("datetime", Function.DATE_TIME);
        FUNCTION_TYPE_MAP.put("actual", Function.ACTUAL);
        FUNCTION_TYPE_MAP.put("seasonal", Function.SEASONAL);
        FUNCTION_TYPE_MAP.put("relative", Function.RELATIVE);

        // Geographic levels, from the broad "geo" down to "zipcode".
        FUNCTION_TYPE_MAP.put("geo", Function.GEO);
        FUNCTION_TYPE_MAP.put("continent", Function.CONTINENT);
        FUNCTION_TYPE_MAP.put("country", Function.COUNTRY);
        FUNCTION_TYPE_MAP.put("state_province", Function.STATE_PROVINCE);
        FUNCTION_TYPE_MAP.put("county", Function.COUNTY);
        FUNCTION_TYPE_MAP.put("city", Function.CITY);
        FUNCTION_TYPE_MAP.put("zipcode",Function.ZIP_CODE);

        // Short codes for distinct counts of date parts; for example "mydc" maps to
        // MONTH_YEAR_DISCTINCT_COUNT and "dtdc" maps to DATE_TIME_DISTINCT_COUNT.
        FUNCTION_TYPE_MAP.put("ydc", Function.YEAR_DISTINCT_COUNT);
        FUNCTION_TYPE_MAP.put("mdc", Function.MONTH_DISTINCT_COUNT);
        FUNCTION_TYPE_MAP.put("qdc", Function.QUARTER_DISCTINCT_COUNT);
        FUNCTION_TYPE_MAP.put("wdc", Function.WEEK_DISTINCT_COUNT);
        FUNCTION_TYPE_MAP.put("hdc", Function.HOUR_DISTINCT_COUNT);
        FUNCTION_TYPE_MAP.put("wddc", Function.WEEKDAY_DISTINCT_COUNT);
        FUNCTION_TYPE_MAP.put("qydc", Function.QUARTER_YEAR_DISTINCT_COUNT);
        FUNCTION_TYPE_MAP.put("wydc", Function.WEEK_YEAR_DISTINCT_COUNT);
        FUNCTION_TYPE_MAP.put("mydc", Function.MONTH_YEAR_DISCTINCT_COUNT);
        FUNCTION_TYPE_MAP.put("ddc", Function.DATE_DISTINCT_COUNNT);
        FUNCTION_TYPE_MAP.put("dtdc", Function.DATE_TIME_DISTINCT_COUNT);

        // These keys are matched whole, spaces and symbols included, so "100% group" must arrive
        // exactly as written.
        WINDOWFUNCTION_TYPE_MAP.put("normal", WindowFunctionType.NORMAL);
        WINDOWFUNCTION_TYPE_MAP.put("running total", WindowFunctionType.RUNNING_TOTAL);
        WINDOWFUNCTION_TYPE_MAP.put("total percentage", WindowFunctionType.TOTAL_PERCENTAGE);
        WINDOWFUNCTION_TYPE_MAP.put("difference", WindowFunctionType.DIFFERENCE);
        WINDOWFUNCTION_TYPE_MAP.put("difference percentage", WindowFunctionType.DIFFERENCE_PERCENTAGE);
        WINDOWFUNCTION_TYPE_MAP.put("previous value percentage", WindowFunctionType.PREVIOUS_PERCENTAGE);
        WINDOWFUNCTION_TYPE_MAP.put("100% group", WindowFunctionType.GROUP_100_PERCENTAGE);
        WINDOWFUNCTION_TYPE_MAP.put("moving total", WindowFunctionType.MOVING_SUM);
        WINDOWFUNCTION_TYPE_MAP.put("moving average", WindowFunctionType.MOVING_AVERAGE);
        WINDOWFUNCTION_TYPE_MAP.put("moving maximum", WindowFunctionType.MOVING_MAXIMUM);
        WINDOWFUNCTION_TYPE_MAP.put("moving minimum", WindowFunctionType.MOVING_MINIMUM);


        // A "month" looked up here gives CriteriaType.MONTH, while the same word in the function
        // map gives Function.MONTH.
        CRITERIA_TYPE_MAP.put("individualvalues",CriteriaType.INDIVIDUAL_VALUES);
        CRITERIA_TYPE_MAP.put("range",CriteriaType.RANGE);
        CRITERIA_TYPE_MAP.put("ranking",CriteriaType.RANKING);
        CRITERIA_TYPE_MAP.put("rankingpct",CriteriaType.RANKING_PCT);

        CRITERIA_TYPE_MAP.put("year",CriteriaType.YEAR);
        CRITERIA_TYPE_MAP.put("quarter",CriteriaType.QUARTER);
        CRITERIA_TYPE_MAP.put("month",CriteriaType.MONTH);
        CRITERIA_TYPE_MAP.put("week",CriteriaType.WEEK);
        CRITERIA_TYPE_MAP.put("day",CriteriaType.DAY);
		CRITERIA_TYPE_MAP.put("hour",CriteriaType.HOUR);
        CRITERIA_TYPE_MAP.put("weekday",CriteriaType.WEEKDAY);

        CRITERIA_TYPE_MAP.put("absquarter",CriteriaType.ABS_QUARTER);
        CRITERIA_TYPE_MAP.put("absweek",CriteriaType.ABS_WEEK);
        CRITERIA_TYPE_MAP.put("absmonth",CriteriaType.ABS_MONTH);

        CRITERIA_TYPE_MAP.put("fulldate",CriteriaType.FULLDATE);
        CRITERIA_TYPE_MAP.put("date",CriteriaType.DATE);
        CRITERIA_TYPE_MAP.put("datetime",CriteriaType.DATE_TIME);

        // Each key has exactly one underscore; "summary_" splits into {"summary"}, and
        // "chart_stacked bar" splits into {"chart", "stacked bar"}.
        VISUALIZATION_TYPE_MAP.put("summary_", VisualizationType.SUMMARY);
        VISUALIZATION_TYPE_MAP.put("pivot_", VisualizationType.PIVOT);
        VISUALIZATION_TYPE_MAP.put("widget_", VisualizationType.WIDGET);
        VISUALIZATION_TYPE_MAP.put("chart_table chart", VisualizationType.CHART__TABLE);
        VISUALIZATION_TYPE_MAP.put("chart_pie", VisualizationType.CHART__PIE);
        VISUALIZATION_TYPE_MAP.put("chart_ring", VisualizationType.CHART__RING);
        VISUALIZATION_TYPE_MAP.put("chart_bar", VisualizationType.CHART__BAR);
        VISUALIZATION_TYPE_MAP.put("chart_stacked bar", VisualizationType.CHART__STACKED_BAR);
        VISUALIZATION_TYPE_MAP.put("chart_stacked area with points", VisualizationType.CHART__STACKED_AREA_WITH_POINTS);
        VISUALIZATION_TYPE_MAP.put("chart_stacked smooth area", VisualizationType.CHART__STACKED_SMOOTH_AREA);
        VISUALIZATION_TYPE_MAP.put("chart_stacked smooth area with points", VisualizationType.CHART__STACKED_SMOOTH_AREA_WITH_POINTS);
        VISUALIZATION_TYPE_MAP.put("chart_stacked area", VisualizationType.CHART__STACKED_AREA);
        VISUALIZATION_TYPE_MAP.put("chart_line", VisualizationType.CHART__LINE);
        VISUALIZATION_TYPE_MAP.put("chart_line with points", VisualizationType.CHART__LINE_WITH_POINTS);
        VISUALIZATION_TYPE_MAP.put("chart_smooth line", VisualizationType.CHART__SMOOTH_LINE);
        VISUALIZATION_TYPE_MAP.put("chart_smooth line with points", VisualizationType.CHART__SMOOTH_LINE_WITH_POINTS);
        VISUALIZATION_TYPE_MAP.put("chart_step", VisualizationType.CHART__STEP);
        VISUALIZATION_TYPE_MAP.put("chart_scatter", VisualizationType.CHART__SCATTER);
        VISUALIZATION_TYPE_MAP.put("chart_area", VisualizationType.CHART__AREA);
        VISUALIZATION_TYPE_MAP.put("chart_area with points", VisualizationType.CHART__AREA_WITH_POINTS);
        VISUALIZATION_TYPE_MAP.put("chart_smooth area", VisualizationType.CHART__SMOOTH_AREA);
        VISUALIZATION_TYPE_MAP.put("chart_smooth area with points", VisualizationType.CHART__SMOOTH_AREA_WITH_POINTS);
        VISUALIZATION_TYPE_MAP.put("chart_funnel", VisualizationType.CHART__FUNNEL);
        VISUALIZATION_TYPE_MAP.put("chart_web", VisualizationType.CHART__WEB);
        VISUALIZATION_TYPE_MAP.put("chart_web without fill", VisualizationType.CHART__WEB_WITHOUT_FILL);
        VISUALIZATION_TYPE_MAP.put("chart_combo", VisualizationType.CHART__COMBO);
        VISUALIZATION_TYPE_MAP.put("chart_combo stacked bar", VisualizationType.CHART__COMBO_STACKED_BAR);
        VISUALIZATION_TYPE_MAP.put("chart_combo bar with smooth line", VisualizationType.CHART__COMBO_STACKED_BAR_WITH_SMOOTH_LINE);
        VISUALIZATION_TYPE_MAP.put("chart_map scatter", VisualizationType.CHART__MAP_SCATTER);
        VISUALIZATION_TYPE_MAP.put("chart_map bubble", VisualizationType.CHART__MAP_BUBBLE);
        VISUALIZATION_TYPE_MAP.put("chart_map filled", VisualizationType.CHART__MAP_FILLED);
        VISUALIZATION_TYPE_MAP.put("chart_bubble", VisualizationType.CHART__BUBBLE);
        VISUALIZATION_TYPE_MAP.put("chart_packed bubble", VisualizationType.CHART__PACKED_BUBBLE);
        VISUALIZATION_TYPE_MAP.put("chart_butterfly", VisualizationType.CHART__BUTTERFLY);

        // Copies the constant array, so entries match by exact, case-sensitive string equality.
        BACKUP_DATE_COLUMNS.addAll(
                Arrays.asList(InterpretationEngineConstants.BACKUP_DATE_COLUMNS));


        DIMENSION_COLUMN_TYPES.add( ColumnType.PLAIN);
        DIMENSION_COLUMN_TYPES.add(  ColumnType.MULTI_LINE);
        DIMENSION_COLUMN_TYPES.add( ColumnType.EMAIL);
        DIMENSION_COLUMN_TYPES.add(ColumnType.URL);
        DIMENSION_COLUMN_TYPES.add( ColumnType.AUTO);
        DIMENSION_COLUMN_TYPES.add(ColumnType.GEO);
        DIMENSION_COLUMN_TYPES.add( ColumnType.DATE);
        DIMENSION_COLUMN_TYPES.add( ColumnType.BOOLEAN);
        DIMENSION_COLUMN_TYPES.add(  ColumnType.PERSON);
        DIMENSION_COLUMN_TYPES.add( ColumnType.ORG);
        DIMENSION_COLUMN_TYPES.add(  ColumnType.ENUM);
        DIMENSION_COLUMN_TYPES.add(  ColumnType.NO_TYPE);

        // Numeric types, currency and percent count as measures.
        MEASURE_COLUMN_TYPES.add( ColumnType.NUMBER);
        MEASURE_COLUMN_TYPES.add( ColumnType.POSITIVE_NUMBER);
        MEASURE_COLUMN_TYPES.add(  ColumnType.DECIMAL_NUMBER);
        MEASURE_COLUMN_TYPES.add( ColumnType.CURRENCY);
        MEASURE_COLUMN_TYPES.add( ColumnType.PERCENT);
    }

    /**
     * Forward lookup from a function name, such as "absmonth", to its Function constant.
     */
    public static Function getFunctionType(String function)
    {
        return FUNCTION_TYPE_MAP.getVal(function);
    }

    /**
     * A null name returns null before the map is reached, so the lookup never receives null.
     */
    public static WindowFunctionType getWindowFunctionType(String windowFunction)
    {
        if(windowFunction != null) {
            return WINDOWFUNCTION_TYPE_MAP.getVal(windowFunction);
        }
        return null;
    }

    /**
     * Reverse lookup; for Function.DISTINCT_COUNT it gives "dc", the same key getFunctionType
     * accepts.
     */
    public static String getFunctionTypeInString(Function function)
    {
        return FUNCTION_TYPE_MAP.getKey(function);
    }

    /**
     * Null in gives null out, mirroring getWindowFunctionType.
     */
    public static String getWindowFunctionTypeInString(WindowFunctionType windowFunction)
    {
        if(windowFunction != null) {
            return WINDOWFUNCTION_TYPE_MAP.getKey(windowFunction);
        }
        return null;
    }

    /**
     * Forward lookup of a criteria name, such as "rankingpct", to its CriteriaType.
     */
    public static CriteriaType getCriteriaType(String function)
    {
        return CRITERIA_TYPE_MAP.getVal(function);
    }

    /**
     * Reverse lookup from a CriteriaType to its criteria name.
     */
    public static String getCriteriaTypeInString(CriteriaType function)
    {
        return CRITERIA_TYPE_MAP.getKey(function);
    }

    /**
     * The argument must be the full key including the underscore, for example "chart_bar" rather
     * than "bar".
     */
    public static VisualizationType getVisualizationType(String visualizationType)
    {
        return VISUALIZATION_TYPE_MAP.getVal(visualizationType);
    }

    /**
     * Always returns a two-element array; the elements stay null when the enum has no key, and the
     * second stays null for keys ending in an underscore.
     */
    public static String[] getVisualizationTypeInString(VisualizationType visualizationEnumType)
    {
        String[] visualizationTypes = new String[2];
        String visualizationType = VISUALIZATION_TYPE_MAP.getKey(visualizationEnumType);
        if(visualizationType != null) {
            // String.split drops trailing empty strings, so "summary_" yields one token, while
            // "chart_line with points" yields "chart" and "line with points".
            String[] tempTokens = visualizationType.split("_");
            for (int i = 0; i < tempTokens.length; i++) {
                visualizationTypes[i] = tempTokens[i];
            }
        }
        return visualizationTypes;
    }

    /**
     * Returns TRUE only when the translated name set holds one of eight aggregate names, and FALSE
     * otherwise; a null name gives FALSE without a lookup, and the result is never null.
     */
    public static Boolean isMeasureAggregateFunction(String function) {
        if (function != null)
        {
            // Translating first lets a caller's wording count as long as its translated set
            // contains an aggregate name.
            Set<String> functionTypes = EntityFunction.getTranslatedFunctions(function);
            // These tests use "avg", while the function map's key for Function.AVERAGE is
            // "average".
            if (functionTypes.contains("sum") ||  functionTypes.contains("max") ||  functionTypes.contains("min") ||
                    functionTypes.contains("avg") ||  functionTypes.contains("stddev") ||
                    functionTypes.contains("variance") ||  functionTypes.contains("count") || functionTypes.contains("dc"))
            {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Scans the names in order and stops at the first aggregate, so the names after it are never
     * translated; a null or empty array gives FALSE.
     */
    public static Boolean isAggFunctionPresent(String[] functions)
    {
        Boolean isAggFunctionPresent = Boolean.FALSE;
        if(functions != null){
            for(String function : functions){
                // Null entries are passed through, and isMeasureAggregateFunction returns FALSE
                // for them.
                isAggFunctionPresent = isMeasureAggregateFunction(function);
                if(Objects.equals(isAggFunctionPresent, Boolean.TRUE)){
                    return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        }
        return Boolean.FALSE;
    }

    /**
     * Converts a date criteria name into a date function name that is a key of the function map,
     * so the result can be passed straight to getFunctionType.
     */
    public static String getDimensionFunctionUsingDateCriteriaType(String criteriaFilterType) {

        String dimensionDateFunction;
        // Switching on a null string throws NullPointerException before any case is tried.
        switch (criteriaFilterType){
            case "year":  dimensionDateFunction = "year";break;
            case "absquarter":  dimensionDateFunction = "absquarter";break;
            // Coarse criteria map to their absolute form; for example "quarter" gives "absquarter"
            // and "month" gives "absmonth".
            case "quarter":  dimensionDateFunction = "absquarter";break;
            case "absmonth": dimensionDateFunction = "absmonth";break;
            case "month": dimensionDateFunction = "absmonth";break;
            case "absweek": dimensionDateFunction = "absweek";break;
            case "week": dimensionDateFunction = "absweek";break;
            case "date": dimensionDateFunction = "fulldate";break;
            // Finer criteria such as "weekday", "day", "date", "datetime" and "range" all fall
            // back to "fulldate", while "hour" keeps its own function.
            case "weekday": dimensionDateFunction = "fulldate";break;
            case "day": dimensionDateFunction = "fulldate";break;
            case "hour": dimensionDateFunction = "hour";break;
            case "datetime": dimensionDateFunction = "fulldate";break;
            case "range": dimensionDateFunction = "fulldate";break;
            case "fulldate": dimensionDateFunction = "fulldate";break;
            // Any name not listed throws IllegalArgumentException.
            default :  throw new IllegalArgumentException("Invalid dateCriteria Filter Type");
        }
        return dimensionDateFunction;
    }

    /**
     * Picks string, numeric or date criteria from the column's type; a null columnDetails throws
     * NullPointerException, and a type that passes none of the tests returns null.
     */
    public static QDCriteria.QDCriteriaType  getCriteriaTypeUsingColDetails(ColumnDetails columnDetails) {
        ColumnType columnType = columnDetails.getColumnType();
        // The date test runs first, so a type that would pass more than one test gets
        // DATE_CRITERIA.
        if(DataModelUtil.isEntityTypeDate(columnType)) {
            return QDCriteria.QDCriteriaType.DATE_CRITERIA;
        } else if(DataModelUtil.isEntityTypeNumeric(columnType) || DataModelUtil.isEntityTypePercent(columnType)) {
            return QDCriteria.QDCriteriaType.NUMERIC_CRITERIA;
        } else if(DataModelUtil.isEntityTypeText(columnType)) {
            return QDCriteria.QDCriteriaType.STRING_CRITERIA;
        }
        return null;
    }

    /**
     * Returns true only for an exact match in the backup set; null returns false without a lookup.
     */
    public static Boolean isBackupDatecolumn(String candidate) {

        if (candidate != null) {
            // The primitive results are autoboxed into the declared Boolean return type.
            if(BACKUP_DATE_COLUMNS.contains(candidate)) {
                return true;
            }else {
                return false;
            }
        }

        return false;
    }
}
