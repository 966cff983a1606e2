/*
 * Classifies column types and aggregate functions for insight finding, and maps each data-column
 * aggregate to the InsightFunction used to combine its values. In the static block, the fixed
 * arrays are copied into hash sets, so each check is a single set lookup. The sets and the map are
 * private and only filled during class loading, so every call sees the same contents.
 */
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.function.Function;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InsightsFinderUtil {

    private static final ColumnType[] INSIGHTS_DIMENSION_COLUMNTYPES = new ColumnType[] {ColumnType.GEO, ColumnType.PLAIN};
    
    private static final Function[] VALID_DATA_COLUMN_FUNCTIONS = new Function[] { Function.SUM, Function.AVERAGE,
            Function.MAXIMUM, Function.MINIMUM, Function.COUNT, Function.DISTINCT_COUNT };
        
    private static final Function[] VALID_DATE_COLUMN_FUNCTIONS = new Function[] { Function.YEAR, Function.ABS_QUARTER, Function.ABS_MONTH,
        Function.ABS_WEEK, Function.DATE_TIME, Function.QUARTER, Function.MONTH, Function.WEEK, Function.WEEKDAY,
        Function.DAY,Function.HOUR };
        
    private static final Set<ColumnType> INSIGTH_DIMENSION_COLUMNTYPES_SET = new HashSet<>();
        
    private static final Set<Function> VALID_DATA_COLUMN_FUNCTIONS_SET = new HashSet<>();

    /**
     * COUNT and DISTINCT_COUNT both map to SUM, so per-group counts are combined by adding them.
     * Any function missing here, such as every date function, yields null from getInsightValue.
     */
    private static final Map<Function, InsightFunction> DATACOLUMNFUNCTION_VS_INSIGHTVALUE = new HashMap<>();
    
    private static final Set<Function> VALID_DATE_COLUMN_FUNCTIONS_SET = new HashSet<>();

    
    static {
        INSIGTH_DIMENSION_COLUMNTYPES_SET.addAll(Arrays.asList(INSIGHTS_DIMENSION_COLUMNTYPES));
        
        VALID_DATA_COLUMN_FUNCTIONS_SET.addAll(Arrays.asList(VALID_DATA_COLUMN_FUNCTIONS));
        
        VALID_DATE_COLUMN_FUNCTIONS_SET.addAll(Arrays.asList(VALID_DATE_COLUMN_FUNCTIONS));
        
        DATACOLUMNFUNCTION_VS_INSIGHTVALUE.put(Function.SUM, InsightFunction.SUM);
        DATACOLUMNFUNCTION_VS_INSIGHTVALUE.put(Function.AVERAGE, InsightFunction.AVERAGE);
        DATACOLUMNFUNCTION_VS_INSIGHTVALUE.put(Function.MINIMUM, InsightFunction.MINIMUM);
        DATACOLUMNFUNCTION_VS_INSIGHTVALUE.put(Function.MAXIMUM, InsightFunction.MAXIMUM);
        DATACOLUMNFUNCTION_VS_INSIGHTVALUE.put(Function.COUNT, InsightFunction.SUM);
        DATACOLUMNFUNCTION_VS_INSIGHTVALUE.put(Function.DISTINCT_COUNT, InsightFunction.SUM);
    }
    
    /**
     * Only GEO and PLAIN give TRUE. A null columnType gives FALSE, because a HashSet lookup of
     * null is allowed.
     */
    public static Boolean isValidInsightDimension(ColumnType columnType) {
        if(INSIGTH_DIMENSION_COLUMNTYPES_SET.contains(columnType)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public static Boolean isValidDataColumnFunction(Function function) {
        if(VALID_DATA_COLUMN_FUNCTIONS_SET.contains(function)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
    
    /**
     * FULLDATE and MINUTE are not in this list, so they give FALSE here even though InsightsUtil
     * has narration words for them.
     */
    public static Boolean isValidDateColumnFunction(Function function) {
        if(VALID_DATE_COLUMN_FUNCTIONS_SET.contains(function)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
    
    /**
     * Returns null for any function without a mapping, for example YEAR.
     */
    public static InsightFunction getInsightValue(Function function) {
        return DATACOLUMNFUNCTION_VS_INSIGHTVALUE.get(function);
    }
}
