/*
 * Resolves which aggregate, dimension, date or criteria function applies to a column mentioned in
 * a natural-language query. Fixed tables of regex patterns are loaded once into shared OpenNLP
 * RegexNameFinder instances; the pattern-map keys become the span types used as function names.
 * getDimensionFunctions, getMeasureFunction and getCriteriaFunction choose an allowed-function
 * list and a fallback from the column's property and type. getEntityFunction then picks an
 * explicit or implicit path: the user's phrase is tried first, then the user default, then the
 * predicted default, then the fallback. Date columns follow their own path, which falls back to
 * "year". The remaining public helpers translate or classify raw phrases against single finders.
 */
package com.zoho.nlp.raz.function;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.datamodel.meta.ColumnProperty;
import com.zoho.nlp.function.Function;
import com.zoho.nlp.function.RankedFunction;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.raz.autosuggestion.ASUtil;
import com.zoho.nlp.raz.dataholder.core.QDCriteria;
import com.zoho.nlp.raz.interpretation.InterpretationEngineConstants;
import com.zoho.nlp.raz.interpretation.InterpretationUtil;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.scalarIdentifier.datamodel.Datatype;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.translation.plugin.reports.ReportsPluginConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import opennlp.tools.namefind.RegexNameFinder;
import opennlp.tools.util.Span;

public class EntityFunction {
    /**
     * Coarse category returned by getEntityFunctionType, decided only by membership in the three
     * static name sets below.
     */
    public enum EntityFunctionType {
        DIMENSION_TEXT_FUNCTION, DIMENSION_DATE_FUNCTION, MEASURE_NUMERIC_FUNCTION, UNKNOWN_FUNCTION;
    };
    
    /**
     * Every finder is built once in the static initializer and only read afterwards, so all
     * callers share the same instances. Each finder reports a match as a Span whose type is the
     * key of its pattern map.
     */
    private static RegexNameFinder dateFuntionReportsFormat = null;
    private static RegexNameFinder functionReportsFormat = null;
    private static RegexNameFinder totalFunctionReportsFormat = null;
    private static RegexNameFinder functionAutoSuggestReportsFormat = null;
    private static RegexNameFinder windowFuntionReportsFormat = null;
    private static RegexNameFinder entityFunctionSubType = null;
    private static RegexNameFinder entityFunctionType = null;
    private static RegexNameFinder entityDateFunctionType = null;
    private static RegexNameFinder entityTextColMeaFunctions = null;
    private static RegexNameFinder entityTotalFunctions = null;
    private static RegexNameFinder entityNumericColMeaFunctions = null;
    
    /**
     * Canonical function names, grouped by the category getEntityFunctionType reports; they match
     * keys of the function and date pattern maps.
     */
    private static Set<String> measureNumericFunctions = new HashSet<String>();
    private static Set<String> dimensionTextFunctions = new HashSet<String>();
    private static Set<String> dimensionDateFunctions = new HashSet<String>();
    
    private static final Logger LOGGER = Logger.getLogger(EntityFunction.class.getName());
    
    static {
        // Keys here are the values translateDateFunction can return. Besides the date parts,
        // "count" and "dc" are included, so a phrase matching COUNT_PATTERNS on a date column
        // translates to "count" instead of a date part.
        HashMap<String, Pattern[]> dateFunctionHashMap = new HashMap<String, Pattern[]>();
        dateFunctionHashMap.put("year", ReportsPluginConstants.ABSYEAR_PATTERNS);
        dateFunctionHashMap.put("absquarter", ReportsPluginConstants.ABSQUARTER_PATTERNS);
        dateFunctionHashMap.put("absmonth", ReportsPluginConstants.ABSMONTH_PATTERNS);
        dateFunctionHashMap.put("absweek", ReportsPluginConstants.ABSWEEK_PATTERNS);
        dateFunctionHashMap.put("fulldate", ReportsPluginConstants.FULLDATE_PATTERNS);
        dateFunctionHashMap.put("datetime", ReportsPluginConstants.DATETIME_PATTERNS);
        dateFunctionHashMap.put("week", ReportsPluginConstants.SEASONALWEEK_PATTERNS);
        dateFunctionHashMap.put("weekday", ReportsPluginConstants.WEEKDAY_PATTERNS);
        dateFunctionHashMap.put("minute", ReportsPluginConstants.SEASONALMINUTE_PATTERNS);
        dateFunctionHashMap.put("hour", ReportsPluginConstants.SEASONALHOUR_PATTERNS);
        dateFunctionHashMap.put("day", ReportsPluginConstants.SEASONAL_DAY_PATTERNS);
        dateFunctionHashMap.put("month", ReportsPluginConstants.SEASONALMONTH_PATTERNS);
        dateFunctionHashMap.put("quarter", ReportsPluginConstants.SEASONALQUARTER_PATTERNS);
        dateFunctionHashMap.put("count", ReportsPluginConstants.COUNT_PATTERNS);
        dateFunctionHashMap.put("dc", ReportsPluginConstants.DC_PATTERNS);

        dateFuntionReportsFormat = new RegexNameFinder(dateFunctionHashMap);

        
        // Window-function labels read by getTranslatedWindowFunction. The keys contain spaces and
        // a percent sign and are returned to the caller verbatim.
        HashMap<String, Pattern[]> windowFuntionsHashMap = new HashMap<String, Pattern[]>();
        windowFuntionsHashMap.put("normal", ReportsPluginConstants.NORMAL_PATTERNS);
        windowFuntionsHashMap.put("running total", ReportsPluginConstants.RUNNING_TOTAL_PATTERNS);
        windowFuntionsHashMap.put("total percentage", ReportsPluginConstants.PERCENTAGE_OF_TOTAL_PATTERNS);
        windowFuntionsHashMap.put("difference", ReportsPluginConstants.DIFFERENCE_PATTERNS);
        windowFuntionsHashMap.put("difference percentage", ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERNS);
        windowFuntionsHashMap.put("previous value percentage", ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_VALUE_PATTERNS);
        windowFuntionsHashMap.put("100% group", ReportsPluginConstants.PERCENT_100_GROUP_PATTERNS);
        windowFuntionsHashMap.put("moving total", ReportsPluginConstants.MOVING_SUM_PATTERNS);
        windowFuntionsHashMap.put("moving average", ReportsPluginConstants.MOVING_AVG_PATTERNS);
        windowFuntionsHashMap.put("moving maximum", ReportsPluginConstants.MOVING_MAX_PATTERNS);
        windowFuntionsHashMap.put("moving minimum", ReportsPluginConstants.MOVING_MIN_PATTERNS);

        windowFuntionReportsFormat = new RegexNameFinder(windowFuntionsHashMap);

        
        // Main translation table used by isValidFunction and getTranslatedFunctions. Its keys are
        // the candidates that getValidFunction compares against the ReportsPluginConstants
        // allowed-function arrays, so a key renamed here must also be renamed in those arrays.
        HashMap<String, Pattern[]> functionHashMap = new HashMap<String, Pattern[]>();
        functionHashMap.put("sum", ReportsPluginConstants.SUM_PATTERNS);
        functionHashMap.put("max", ReportsPluginConstants.MAX_PATTERNS);
        functionHashMap.put("min", ReportsPluginConstants.MIN_PATTERNS);
        functionHashMap.put("average", ReportsPluginConstants.AVG_PATTERNS);
        functionHashMap.put("stddev", ReportsPluginConstants.STD_DEV_PATTERNS);
        functionHashMap.put("variance", ReportsPluginConstants.VARIANCE_PATTERNS);
        functionHashMap.put("count", ReportsPluginConstants.COUNT_PATTERNS);
        functionHashMap.put("dc", ReportsPluginConstants.DC_PATTERNS);
        functionHashMap.put("measure", ReportsPluginConstants.MEASURE_PATTERNS);
        functionHashMap.put("dimension", ReportsPluginConstants.DIMENSION_PATTERNS);
        functionHashMap.put("range", ReportsPluginConstants.RANGE_PATTERNS);
        functionHashMap.put("actual", ReportsPluginConstants.ACTUAL_PATTERNS);
        functionHashMap.put("median", ReportsPluginConstants.MEDIAN_PATTERNS);
        functionHashMap.put("mode", ReportsPluginConstants.MODE_PATTERNS);
        functionHashMap.put("frequency", ReportsPluginConstants.FREQUENCY_PATTERNS);
        functionHashMap.put("absolute", ReportsPluginConstants.ABS_PATTERNS);
        functionHashMap.put("acos", ReportsPluginConstants.ACOS_PATTERNS);
        functionHashMap.put("acosh", ReportsPluginConstants.ACOSH_PATTERNS);
        functionHashMap.put("acot", ReportsPluginConstants.ACOT_PATTERNS);
        functionHashMap.put("asin", ReportsPluginConstants.ASIN_PATTERNS);
        functionHashMap.put("asinh", ReportsPluginConstants.ASINH_PATTERNS);
        functionHashMap.put("atan", ReportsPluginConstants.ATAN_PATTERNS);
        functionHashMap.put("atanh", ReportsPluginConstants.ATANH_PATTERNS);
        functionHashMap.put("geo", ReportsPluginConstants.GEO_PATTERNS);
        functionHashMap.put("continent", ReportsPluginConstants.GEO_CONTINENT_PATTERNS);
        functionHashMap.put("country", ReportsPluginConstants.GEO_COUNTRY_PATTERNS);
        functionHashMap.put("state_province", ReportsPluginConstants.GEO_STATE_PROVINCE_PATTERNS);
        functionHashMap.put("county", ReportsPluginConstants.GEO_COUNTY_PATTERNS);
        functionHashMap.put("city", ReportsPluginConstants.GEO_CITY_PATTERNS);
        functionHashMap.put("zipcode", ReportsPluginConstants.GEO_ZIPCODE_PATTERNS);

        functionReportsFormat = new RegexNameFinder(functionHashMap);
        
        // Reuses the same pattern arrays as the main table but under display labels, e.g.
        // SUM_PATTERNS maps to "total" here and to "sum" there. translateAutoSuggestFunction
        // therefore returns these labels, not the canonical names.
        HashMap<String, Pattern[]> autoSuggestFunctionHashMap = new HashMap<String, Pattern[]>();
        autoSuggestFunctionHashMap.put("total", ReportsPluginConstants.SUM_PATTERNS);
        autoSuggestFunctionHashMap.put("maximum", ReportsPluginConstants.MAX_PATTERNS);
        autoSuggestFunctionHashMap.put("minimum", ReportsPluginConstants.MIN_PATTERNS);
        autoSuggestFunctionHashMap.put("average", ReportsPluginConstants.AVG_PATTERNS);
        autoSuggestFunctionHashMap.put("standard deviation", ReportsPluginConstants.STD_DEV_PATTERNS);
        autoSuggestFunctionHashMap.put("variance", ReportsPluginConstants.VARIANCE_PATTERNS);
        autoSuggestFunctionHashMap.put("count", ReportsPluginConstants.COUNT_PATTERNS);
        autoSuggestFunctionHashMap.put("distinct count", ReportsPluginConstants.DC_PATTERNS);
        autoSuggestFunctionHashMap.put("measure", ReportsPluginConstants.MEASURE_PATTERNS);
        autoSuggestFunctionHashMap.put("dimension", ReportsPluginConstants.DIMENSION_PATTERNS);
        autoSuggestFunctionHashMap.put("range", ReportsPluginConstants.RANGE_PATTERNS);
        autoSuggestFunctionHashMap.put("actual", ReportsPluginConstants.ACTUAL_PATTERNS);

        functionAutoSuggestReportsFormat = new RegexNameFinder(autoSuggestFunctionHashMap);

        
        // Single-key finder for isFunctionTotal; only whether a match exists is ever checked.
        HashMap<String, Pattern[]> totalFunctionPatterns = new HashMap<String, Pattern[]>();
        totalFunctionPatterns.put("total", ReportsPluginConstants.TOTAL_PATTERNS);

        totalFunctionReportsFormat = new RegexNameFinder(totalFunctionPatterns);

        
        // Used by getMeasureFunctionType, which checks only whether there are any spans, never
        // their type.
        HashMap<String, Pattern[]> functionSubTypes = new HashMap<String, Pattern[]>();
        functionSubTypes.put("measureFunctionType1", ReportsPluginConstants.MEASUREFUNCTION_TYPE1_PATTERNS);

        entityFunctionSubType = new RegexNameFinder(functionSubTypes);

        
        // Classifier read by getFunctionType; when several of these patterns match, the longest
        // span decides which of the four keys is returned.
        HashMap<String, Pattern[]> functionTypes = new HashMap<String, Pattern[]>();
        functionTypes.put("measurefunction", ReportsPluginConstants.MEASURE_FUNCTION_PATTERNS);
        functionTypes.put("dimensionfunction", ReportsPluginConstants.DIMENSION_FUNCTION_PATTERNS);
        functionTypes.put("datefunction", ReportsPluginConstants.DATE_FUNCTION_PATTERNS);
        functionTypes.put("datefunctiontype2", ReportsPluginConstants.DATE_FUNCTION_TYPE2_PATTERNS);

        entityFunctionType = new RegexNameFinder(functionTypes);

        
        // Its only key is "datefunction", so getDateFunctionType returns either that key or its
        // own "datefunctiontype2" default.
        HashMap<String, Pattern[]> dateFunctionTypes = new HashMap<String, Pattern[]>();
        dateFunctionTypes.put("datefunction", ReportsPluginConstants.DATE_FUNCTION_PATTERNS);

        entityDateFunctionType = new RegexNameFinder(dateFunctionTypes);

        
        // isMeasureFunOfTextCol reads only the number of spans, so the key label is never
        // returned.
        HashMap<String, Pattern[]> textColMeasureFunctions = new HashMap<String, Pattern[]>();
        textColMeasureFunctions.put("textcolmeasurefunction", ReportsPluginConstants.TEXT_COLUMN_MEASURE_FUNCTIONS);
    
        entityTextColMeaFunctions = new RegexNameFinder(textColMeasureFunctions);
        
        // isMeasureFunOfNumCol, like the text-column finder, only counts spans, so this key label
        // is never read.
        HashMap<String, Pattern[]> numericColMeasureFunctions = new HashMap<String, Pattern[]>();
        numericColMeasureFunctions.put("textcolmeasurefunction", ReportsPluginConstants.NUMERIC_COLUMN_MEASURE_FUNCTIONS);
    
        entityNumericColMeaFunctions = new RegexNameFinder(numericColMeasureFunctions);
        
        // Backs isTotalFunction, which reports only whether any span was found.
        HashMap<String, Pattern[]> totalFunctions = new HashMap<String, Pattern[]>();
        totalFunctions.put("totalfunction", ReportsPluginConstants.TOTAL_FUNCTION_PATTERNS);

        entityTotalFunctions = new RegexNameFinder(totalFunctions);
        
        // "count" and "dc" appear both here and as keys in the date finder; getEntityFunctionType
        // checks this set first, so both classify as MEASURE_NUMERIC_FUNCTION.
        measureNumericFunctions.add("sum");
        measureNumericFunctions.add("max");
        measureNumericFunctions.add("min");
        measureNumericFunctions.add("average");
        measureNumericFunctions.add("stddev");
        measureNumericFunctions.add("variance");
        measureNumericFunctions.add("count");
        measureNumericFunctions.add("dc");
        measureNumericFunctions.add("median");
        measureNumericFunctions.add("mode");
        measureNumericFunctions.add("frequency");
        measureNumericFunctions.add("absolute");
        measureNumericFunctions.add("acos");
        measureNumericFunctions.add("acosh");
        measureNumericFunctions.add("acot");
        measureNumericFunctions.add("asin");
        measureNumericFunctions.add("asinh");
        measureNumericFunctions.add("atan");
        measureNumericFunctions.add("atanh");
        
        // Includes the geographic keys of the main function table together with the "measure",
        // "dimension", "range" and "actual" pseudo-functions.
        dimensionTextFunctions.add("measure");
        dimensionTextFunctions.add("dimension");
        dimensionTextFunctions.add("range");
        dimensionTextFunctions.add("actual");
        dimensionTextFunctions.add("geo");
        dimensionTextFunctions.add("continent");
        dimensionTextFunctions.add("country");
        dimensionTextFunctions.add("state_province");
        dimensionTextFunctions.add("county");
        dimensionTextFunctions.add("city");
        dimensionTextFunctions.add("zipcode");

        // Date-part names; these are the values of the date finder other than "count", "dc" and
        // "minute".
        dimensionDateFunctions.add("year");
        dimensionDateFunctions.add("absquarter");
        dimensionDateFunctions.add("absmonth");
        dimensionDateFunctions.add("absweek");
        dimensionDateFunctions.add("fulldate");
        dimensionDateFunctions.add("datetime");
        dimensionDateFunctions.add("quarter");
        dimensionDateFunctions.add("month");
        dimensionDateFunctions.add("week");
        dimensionDateFunctions.add("weekday");
        dimensionDateFunctions.add("day");
        dimensionDateFunctions.add("hour");
    }

    /**
     * Checks the sets in a fixed order, measure then text then date, and returns the first hit; a
     * null or unrecognised name yields UNKNOWN_FUNCTION. For example "dc" gives
     * MEASURE_NUMERIC_FUNCTION and "geo" gives DIMENSION_TEXT_FUNCTION.
     */
    public static EntityFunctionType getEntityFunctionType(String function) {
        if(measureNumericFunctions.contains(function)) {
            return EntityFunctionType.MEASURE_NUMERIC_FUNCTION;
        } else if(dimensionTextFunctions.contains(function)) {
            return EntityFunctionType.DIMENSION_TEXT_FUNCTION;
        } else if(dimensionDateFunctions.contains(function)) {
            return EntityFunctionType.DIMENSION_DATE_FUNCTION;
        } else {
            return EntityFunctionType.UNKNOWN_FUNCTION;
        }
    }
    
    /**
     * Chooses the function for a column used as a grouping dimension. Column-bound entities branch
     * on column property and type, and table-level entities (no column ID) get the table list with
     * "actual". The result is wrapped in a one-element array, and timing is reported to NLPTracer
     * under "Finding Dimension Function".
     */
    public static RankedFunction[] getDimensionFunctions(MetaDataInfo columnDetails, String rawFunctionTokens[], Span functionSpan,Long dbID) {
        Long startTime = System.nanoTime();

        // A null column ID means the entity is a whole table rather than a column, which sends
        // control to the else branch at the end.
        Long columnID = columnDetails.getColumnID();
        RankedFunction rankedFunction = null;
        // A null token array stays null, and that makes getEntityFunction take the implicit path
        // instead of parsing user text.
        String rawFunction = concatStrValues(rawFunctionTokens);
        List<RankedFunction> rankedFunctions = new ArrayList<RankedFunction>();
        if(columnID != null) {
            ColumnType columnType = columnDetails.getColumnType();
            ColumnProperty locationColumnProperty = columnDetails.getColumnProperty();
            Datatype datatype = columnDetails.getPredictedBaseDataType();
            Function defaultDimensionFunction = columnDetails.getScalarDimensionFunction();
            String defaultDimensionFunctionString = null;
            Function defaultUserDimensionFunction = columnDetails.getDefaultUserDimensionFunction();
            String defaultUserDimensionFunctionString = null;
            // Both stored defaults are turned into strings so they can be passed through the same
            // translation finder as the user's phrase. A null Function stays a null string and is
            // skipped later.
            if(defaultDimensionFunction != null){
                defaultDimensionFunctionString = InterpretationUtil.getFunctionTypeInString(defaultDimensionFunction);
            }
            if(defaultUserDimensionFunction != null){
                defaultUserDimensionFunctionString = InterpretationUtil.getFunctionTypeInString(defaultUserDimensionFunction);
            }

            // Lookup and primary-key columns share one branch and use a type-based fallback.
            // Formula columns ignore the user's phrase entirely. All other columns are matched by
            // type in the default branch.
            switch(locationColumnProperty) {
                case LOOKUP:
                case PRIMARY:
                    // A text or percent lookup column falls back to "actual"; any other type falls
                    // back to "dimension".
                    String defaultFunction = getDimensionTaggedDefaultLookupFunction(columnType);
                    if(RAZUtil.isEntityTypeMeasure(columnType)) {
                        rankedFunction = getEntityFunction(rawFunction, functionSpan, ReportsPluginConstants.ALLOWED_DIMENSIONTAGGED_NUMERIC_LOOKUPCOLUMNFUNCTIONS, defaultDimensionFunctionString, defaultUserDimensionFunctionString, defaultFunction);
                    } else if(DataModelUtil.isEntityTypeText(columnType)) {
                        rankedFunction = getEntityFunction(rawFunction, functionSpan, ReportsPluginConstants.ALLOWED_DIMENSIONTAGGED_TEXT_LOOKUPCOLUMNFUNCTIONS, defaultDimensionFunctionString, defaultUserDimensionFunctionString, defaultFunction);
                    } else if(DataModelUtil.isEntityTypeDate(columnType)) {
                        rankedFunction = getDateColumnFunction(rawFunction, functionSpan, columnDetails, dbID);
                    }
                    break;
                case FORMULA_COLUMN:
                    // Passing null raw text and, through the 4-argument overload, null defaults
                    // means getImplicitFunction always ends on "actual" for formula columns,
                    // whatever the user typed.
                    rankedFunction = getEntityFunction(null,null,ReportsPluginConstants.ALLOWED_FORMULACOLUMNFUNCTIONS, "actual");
                    break;
                default:
                    // The type checks run in the order date, numeric, text, percent, and the first
                    // match wins. A column that matches none leaves rankedFunction null.
                    if(DataModelUtil.isEntityTypeDate(columnType)) {
                        rankedFunction = getDateColumnFunction(rawFunction, functionSpan, columnDetails,dbID);
                    } else if(DataModelUtil.isEntityTypeNumeric(columnType)) {
                        rankedFunction = getEntityFunction(rawFunction, functionSpan, ReportsPluginConstants.ALLOWED_DIMENSIONTAGGED_NUMERICCOLUMNFUNCTIONS, defaultDimensionFunctionString, defaultUserDimensionFunctionString, "dimension");
                    } else if(DataModelUtil.isEntityTypeText(columnType)) {
                        rankedFunction = getEntityFunction(rawFunction, functionSpan, ReportsPluginConstants.ALLOWED_DIMENSIONTAGGED_TEXTCOLUMNFUNCTIONS, defaultDimensionFunctionString, defaultUserDimensionFunctionString, "actual");
                    } else if(DataModelUtil.isEntityTypePercent(columnType) || datatype.equals(Datatype.PERCENT))  {
                        rankedFunction = getEntityFunction(rawFunction, functionSpan, ReportsPluginConstants.ALLOWED_DIMENSIONTAGGED_PERCENTOLUMNFUNCTIONS, defaultDimensionFunctionString, defaultUserDimensionFunctionString, "dimension");
                    }
            } 
        }
        else {
            // Table-level entities have no stored defaults, so the 4-argument overload is used and
            // only the user's phrase or "actual" can result.
            rankedFunction = getEntityFunction(rawFunction, functionSpan, ReportsPluginConstants.ALLOWED_DIMENSIONTAGGED_TABLE, "actual");
        }
        // Elapsed nanoseconds are logged regardless of which branch ran.
        Long endTime = System.nanoTime();
	NLPTracer.updatedModuleTimeLog("Finding Dimension Function",endTime-startTime);
        // The returned array always has exactly one element, and that element is null whenever no
        // branch above assigned a function.
        rankedFunctions.add(rankedFunction);

        return rankedFunctions.toArray(new RankedFunction[rankedFunctions.size()]);
    }

    /**
     * Same structure as getDimensionFunctions, but uses the measure-tagged allowed lists and
     * measure defaults. It returns a single RankedFunction, which may be null, and logs timing as
     * "Finding Measure Function".
     */
    public static RankedFunction getMeasureFunction(MetaDataInfo columnDetails, String rawFunctionTokens[], Span functionSpan,Long dbID) {
        Long startTime = System.nanoTime();
        Long columnID = columnDetails.getColumnID();
        RankedFunction rankedFunction = null;
        String rawFunction = concatStrValues(rawFunctionTokens);
        if(columnID != null) {
            ColumnType columnType = columnDetails.getColumnType();
            ColumnProperty locationColumnProperty = columnDetails.getColumnProperty();
            Datatype datatype = columnDetails.getPredictedBaseDataType();
            Function defaultMeasureFunction = columnDetails.getScalarMeasureFunction();
            String defaultMeasureFunctionString = null;
            Function defaultUserMeasureFunction = columnDetails.getDefaultUserMeasureFunction();
            String defaultUserMeasureFunctionInString = null;
            if(defaultMeasureFunction != null){
                defaultMeasureFunctionString = InterpretationUtil.getFunctionTypeInString(defaultMeasureFunction);
            }
            if(defaultUserMeasureFunction != null){
                defaultUserMeasureFunctionInString = InterpretationUtil.getFunctionTypeInString(defaultUserMeasureFunction);
            }

            switch(locationColumnProperty) {
                case LOOKUP:
                case PRIMARY:
                    // For measure-tagged lookup columns, text and percent fall back to "actual"
                    // and every other type falls back to "count".
                    String defaultFunction = getMeasureTaggedDefaultLookupFunction(columnType);
                    if(RAZUtil.isEntityTypeMeasure(columnType)) {
                        rankedFunction = getEntityFunction(rawFunction, functionSpan, ReportsPluginConstants.ALLOWED_MEASURETAGGED_NUMERIC_LOOKUPCOLUMNFUNCTIONS, defaultMeasureFunctionString, defaultUserMeasureFunctionInString, defaultFunction);
                    } else if(DataModelUtil.isEntityTypeText(columnType)) {
                        rankedFunction = getEntityFunction(rawFunction, functionSpan, ReportsPluginConstants.ALLOWED_MEASURETAGGED_TEXT_LOOKUPCOLUMNFUNCTION, defaultMeasureFunctionString, defaultUserMeasureFunctionInString, defaultFunction);
                    } else if(DataModelUtil.isEntityTypeDate(columnType)) {
                        rankedFunction = getDateColumnFunction(rawFunction, functionSpan, columnDetails,dbID);
                    }
                    break;
                case FORMULA_COLUMN:
                    // Formula columns always resolve to "actual" with the implicit rank, as in the
                    // dimension case.
                    rankedFunction = getEntityFunction(null,null,ReportsPluginConstants.ALLOWED_FORMULACOLUMNFUNCTIONS, "actual");
                    break;
                default:
                    if(DataModelUtil.isEntityTypeDate(columnType)) {
                        rankedFunction = getDateColumnFunction(rawFunction, functionSpan, columnDetails,dbID);
                    } else if(DataModelUtil.isEntityTypeNumeric(columnType)) {
                        // Numeric columns aggregate to "sum" by default, while text columns below
                        // default to "count".
                        rankedFunction = getEntityFunction(rawFunction, functionSpan, ReportsPluginConstants.ALLOWED_MEASURETAGGED_NUMERICCOLUMNFUNCTIONS, defaultMeasureFunctionString, defaultUserMeasureFunctionInString, "sum");
                    } else if(DataModelUtil.isEntityTypeText(columnType)) {
                        rankedFunction = getEntityFunction(rawFunction, functionSpan, ReportsPluginConstants.ALLOWED_MEASURETAGGED_TEXTCOLUMNFUNCTIONS, defaultMeasureFunctionString, defaultUserMeasureFunctionInString, "count");
                    } else if(DataModelUtil.isEntityTypePercent(columnType) || datatype.equals(Datatype.PERCENT))  {
                        // Percent columns default to "dimension" even when tagged as a measure.
                        rankedFunction = getEntityFunction(rawFunction, functionSpan, ReportsPluginConstants.ALLOWED_MEASURETAGGED_PERCENTCOLUMNFUNCTIONS, defaultMeasureFunctionString, defaultUserMeasureFunctionInString, "dimension");
                    }
            }
            
        } 
        else {
            // A table mentioned as a measure defaults to "count" when the phrase gives no allowed
            // function.
            rankedFunction = getEntityFunction(rawFunction, functionSpan, ReportsPluginConstants.ALLOWED_MEASURETAGGED_TABLE, "count");
        }
        Long endTime = System.nanoTime();
	NLPTracer.updatedModuleTimeLog("Finding Measure Function",endTime-startTime);
        return rankedFunction;
    }
    
    /**
     * An explicit, known criteria type from the caller is kept. Otherwise the type is inferred
     * from the column type: date gives DATE, numeric gives NUMERIC, and percent or text gives
     * STRING. Anything else returns null, which makes getCriteriaFunction skip its switch and
     * return null.
     */
    private static QDCriteria.QDCriteriaType getCriteriaType(QDCriteria.QDCriteriaType qdCriteriaType, ColumnType columnType) {
        if(qdCriteriaType != null && qdCriteriaType != QDCriteria.QDCriteriaType.UNKNOWN_CRITERIA) {
            return qdCriteriaType;
        } else if(DataModelUtil.isEntityTypeDate(columnType)) {
            return QDCriteria.QDCriteriaType.DATE_CRITERIA;
        } else if(DataModelUtil.isEntityTypeNumeric(columnType)) {
            return QDCriteria.QDCriteriaType.NUMERIC_CRITERIA;
        } else if (DataModelUtil.isEntityTypePercent(columnType) || DataModelUtil.isEntityTypeText(columnType)) {
            return QDCriteria.QDCriteriaType.STRING_CRITERIA;
        } else {
            return null;
        }
    }
    
    /**
     * Resolves the function applied to a column inside a filter or ranking criterion. Formula
     * columns return "actual" early. Otherwise the criteria type, given or inferred, picks an
     * allowed list per column kind. Table-level entities use the table criteria list.
     */
    public static RankedFunction getCriteriaFunction(MetaDataInfo metaDataInformation, String[] rawFunctionTokens, Span functionSpan, QDCriteria.QDCriteriaType qdCriteriaType, Long dbID) {
        Long startTime = System.nanoTime();

        Long columnID = metaDataInformation.getColumnID();
        RankedFunction rankedFunction = null;
        String rawFunction = concatStrValues(rawFunctionTokens);
        if(columnID != null) {
            ColumnType columnType = metaDataInformation.getColumnType();
            ColumnProperty locationColumnProperty = metaDataInformation.getColumnProperty();
            // The early return still records timing under the same trace label before leaving, so
            // formula columns are counted too.
            if(locationColumnProperty == ColumnProperty.FORMULA_COLUMN){
                RankedFunction tempRankedFunction = getEntityFunction(null,null,ReportsPluginConstants.ALLOWED_FORMULACOLUMNFUNCTIONS, "actual");
                Long endTime = System.nanoTime();
                NLPTracer.updatedModuleTimeLog("Finding Criteria Function",endTime-startTime);
                return tempRankedFunction;
            }
            // Overwrites the parameter, so from here on the switch sees the inferred type when the
            // caller passed null or UNKNOWN_CRITERIA.
            qdCriteriaType = getCriteriaType(qdCriteriaType, metaDataInformation.getColumnType());
            
            // Criteria types without a case below, and a null inferred type, leave rankedFunction
            // null.
            if(qdCriteriaType != null) {
                switch(qdCriteriaType) {
                    case STRING_CRITERIA:
                    case DATE_CRITERIA:
                        // All three criteria cases send lookup and primary columns to the same
                        // allowed list, with "actual" for text or percent and "dimension"
                        // otherwise.
                        if(locationColumnProperty == ColumnProperty.LOOKUP || locationColumnProperty == ColumnProperty.PRIMARY) {
                            String defaultFunction = getCriteriaTaggedDefaultLookupFunction(metaDataInformation.getColumnType());
                            rankedFunction =  getEntityFunction(rawFunction, functionSpan, ReportsPluginConstants.ALLOWED_CRITERIAKEYTAGGED_LOOKUPCOLUMNFUNCTIONS, defaultFunction);
                        } else if(DataModelUtil.isEntityTypeDate(columnType)) {
                            // Date columns under string or date criteria always get "year" at
                            // exact rank, and the user's phrase is not examined.
                            rankedFunction = getCriteriaTaggedDateColumnFunction(rawFunction, functionSpan);
                        } else if(DataModelUtil.isEntityTypeNumeric(columnType)) {
                            rankedFunction = getEntityFunction(rawFunction, functionSpan, ReportsPluginConstants.ALLOWED_CRITERIATAGGED_NUMERICCOLUMNFUNCTIONS, "actual");
                        } else if(DataModelUtil.isEntityTypeText(columnType)) {
                            rankedFunction = getEntityFunction(rawFunction, functionSpan, ReportsPluginConstants.ALLOWED_CRITERIATAGGED_TEXTCOLUMNFUNCTIONS, "actual");
                        } else if(DataModelUtil.isEntityTypePercent(columnType)) {
                            rankedFunction = getEntityFunction(rawFunction, functionSpan, ReportsPluginConstants.ALLOWED_NUMERICCRITERIATAGGED_PERCENTCOLUMNFUNCTIONS, "actual");

                        }
                        break;
                    case NUMERIC_CRITERIA:
                        if(locationColumnProperty == ColumnProperty.LOOKUP || locationColumnProperty == ColumnProperty.PRIMARY) {
                            String defaultFunction = getCriteriaTaggedDefaultLookupFunction(metaDataInformation.getColumnType());
                            rankedFunction =  getEntityFunction(rawFunction, functionSpan, ReportsPluginConstants.ALLOWED_CRITERIAKEYTAGGED_LOOKUPCOLUMNFUNCTIONS, defaultFunction);
                        } else if(DataModelUtil.isEntityTypeNumeric(columnType)) {
                            rankedFunction = getEntityFunction(rawFunction, functionSpan, ReportsPluginConstants.ALLOWED_NUMERICCRITERIATAGGED_NUMERICCOLUMNFUNCTIONS, "actual");
                        } else if(DataModelUtil.isEntityTypeText(columnType)) {
                            rankedFunction = getEntityFunction(rawFunction, functionSpan, ReportsPluginConstants.ALLOWED_NUMERICCRITERIATAGGED_TEXTCOLUMNFUNCTIONS, "actual");
                        } else if(DataModelUtil.isEntityTypePercent(columnType)) {
                            rankedFunction = getEntityFunction(rawFunction, functionSpan, ReportsPluginConstants.ALLOWED_NUMERICCRITERIATAGGED_PERCENTCOLUMNFUNCTIONS, "actual");
                        }
                        break;
                    // For top/bottom ranking, numeric columns default to "sum" and text columns to
                    // "count", because ranking needs an aggregate.
                    case TOP_BOTTOM_CRITERIA:
                        if(locationColumnProperty == ColumnProperty.LOOKUP || locationColumnProperty == ColumnProperty.PRIMARY) {
                            String defaultFunction = getCriteriaTaggedDefaultLookupFunction(metaDataInformation.getColumnType());
                            rankedFunction =  getEntityFunction(rawFunction, functionSpan, ReportsPluginConstants.ALLOWED_CRITERIAKEYTAGGED_LOOKUPCOLUMNFUNCTIONS, defaultFunction);
                        } else if(DataModelUtil.isEntityTypeNumeric(columnType)) {
                            rankedFunction = getEntityFunction(rawFunction, functionSpan, ReportsPluginConstants.ALLOWED_TOPBOTCRITERIATAGGED_NUMERICCOLUMNFUNCTIONS, "sum");
                        } else if(DataModelUtil.isEntityTypeText(columnType)) {
                            rankedFunction = getEntityFunction(rawFunction, functionSpan, ReportsPluginConstants.ALLOWED_TOPBOTCRITERIATAGGED_TEXTCOLUMNFUNCTIONS, "count");
                        } else if(DataModelUtil.isEntityTypePercent(columnType)) {
                            rankedFunction = getEntityFunction(rawFunction, functionSpan, ReportsPluginConstants.ALLOWED_TOPBOTCRITERIATAGGED_PERCENTCOLUMNFUNCTIONS, "actual");
                        }
                        break;
                }
            }
        } 
        else {
            // Table-level criteria fall back to "actual" when the phrase matches nothing allowed.
            rankedFunction = getEntityFunction(rawFunction, functionSpan, ReportsPluginConstants.ALLOWED_CRITERIAKEYTAGGED_TABLE, "actual");
        }
        Long endTime = System.nanoTime();
        NLPTracer.updatedModuleTimeLog("Finding Criteria Function",endTime-startTime);
	    return rankedFunction;
    }
    
    /**
     * Text or percent lookup columns give "actual"; every other type, including numeric and date,
     * gives "dimension".
     */
    private static String getDimensionTaggedDefaultLookupFunction(ColumnType locationColumnType) {
        Boolean defaultFunction = Boolean.FALSE;
        if(DataModelUtil.isEntityTypeText(locationColumnType) || DataModelUtil.isEntityTypePercent(locationColumnType))
            defaultFunction = Boolean.TRUE;
        return defaultFunction ? "actual" : "dimension";
    }
    
    /**
     * Same test as the dimension variant, but non-text, non-percent lookup columns give "count".
     */
    private static String getMeasureTaggedDefaultLookupFunction(ColumnType locationColumnType) {
        Boolean defaultFunction = Boolean.FALSE;
        if(DataModelUtil.isEntityTypeText(locationColumnType) || DataModelUtil.isEntityTypePercent(locationColumnType))
            defaultFunction = Boolean.TRUE;
        return defaultFunction ? "actual" : "count";
    }
    
    /**
     * Returns the same values as getDimensionTaggedDefaultLookupFunction; it is kept separate for
     * the criteria callers.
     */
    private static String getCriteriaTaggedDefaultLookupFunction(ColumnType locationColumnType) {
        Boolean defaultFunction = Boolean.FALSE;
        if(DataModelUtil.isEntityTypeText(locationColumnType) || DataModelUtil.isEntityTypePercent(locationColumnType))
            defaultFunction = Boolean.TRUE;
        return defaultFunction ?  "actual" : "dimension";
    }
    
    /**
     * A non-null phrase, even one that matches nothing, takes the explicit path, so an unmatched
     * phrase still ends as "year" with NO_EXPLICIT_FUNCTION rank instead of coming from the
     * implicit branch.
     */
    public static RankedFunction getDateColumnFunction(String rawFunction, Span functionSpan, MetaDataInfo columnDetails,Long dbID) {
        if(rawFunction != null) {
            LOGGER.log(Level.FINER,"detecting the function for Date Column Entity with the external function ({0})", rawFunction);
            return getExplicitDateColumnFunction(rawFunction, functionSpan);
        } else {
            LOGGER.log(Level.FINER,"detecting the function for Date Column Entity without any external function");
            return getImplicitDateColumnFunction(columnDetails,dbID);
        }
    }
    
    /**
     * A phrase that translates gets EXACT_EXPLICIT_FUNCTION rank and TRUE as the last constructor
     * argument. An untranslatable phrase becomes "year" with NO_EXPLICIT_FUNCTION rank and FALSE.
     * The translated name is not checked against any allowed list.
     */
    private static RankedFunction getExplicitDateColumnFunction(String rawFunction, Span functionSpan) {
        RankedFunction rankedFunction;
        String function = translateDateFunction(rawFunction);
        if(function == null) {
            function = "year";
            Double functionRank = InterpretationEngineConstants.NO_EXPLICIT_FUNCTION;
            rankedFunction = new RankedFunction(function, functionSpan, functionRank, Boolean.FALSE);
        } else {
            Double functionRank = InterpretationEngineConstants.EXACT_EXPLICIT_FUNCTION;
            rankedFunction = new RankedFunction(function, functionSpan, functionRank, Boolean.TRUE);
        }
        return rankedFunction;
    }
    
    /**
     * Always yields "year" with no span, NO_EXPLICIT_FUNCTION rank and TRUE as the last argument,
     * independent of its parameters.
     */
    private static RankedFunction getImplicitDateColumnFunction(MetaDataInfo columnDetails,Long dbID) {
        String function = "year";
        Double functionRank = InterpretationEngineConstants.NO_EXPLICIT_FUNCTION;
    
        return new RankedFunction(function, null, functionRank, Boolean.TRUE);
    }

    /**
     * Shorthand for callers with no stored defaults; only the user's phrase or the fallback can
     * then be chosen.
     */
    private static RankedFunction getEntityFunction(String rawFunction, Span functionSpan, String possibleFunctions[], String defaultFunction){
        return getEntityFunction(rawFunction, functionSpan, possibleFunctions, null, null, defaultFunction);
    }

    /**
     * Dispatches on whether raw text exists. The explicit path ranks a match as exact and a
     * default as converted, while the implicit path gives every outcome NO_EXPLICIT_FUNCTION rank.
     */
    private static RankedFunction getEntityFunction(String rawFunction, Span functionSpan, String possibleFunctions[], String predictedDefaultFunction, String defaultUserFunction, String defaultFunction){
        if(rawFunction != null) {
            LOGGER.log(Level.FINER,"detecting the function for Entity with the external function ({0}) ", rawFunction);
            return getExplicitFunction(rawFunction, functionSpan, possibleFunctions, predictedDefaultFunction, defaultUserFunction, defaultFunction);
        } else {
            return getImplicitFunction(possibleFunctions, predictedDefaultFunction, defaultUserFunction, defaultFunction);	
        }
    }   
    
    /**
     * Criteria on date columns always resolve to "year" at exact rank, keeping the caller's span.
     */
    private static RankedFunction getCriteriaTaggedDateColumnFunction(String rawFunction, Span functionSpan) {
        String function = "year";
        Double functionRank = InterpretationEngineConstants.EXACT_EXPLICIT_FUNCTION;
    
        return new RankedFunction(function, functionSpan, functionRank, Boolean.FALSE);
    }
    
    /**
     * Returns the key of the longest date-pattern match, or null when nothing matches. When
     * several matches tie for length, the first one in getBestSpan's list is returned.
     */
    public static String translateDateFunction(String rawDateFunction) {
        // The phrase is matched as given; this method does not lowercase it, unlike
        // getFunctionType and getTranslatedWindowFunction.
        Span dateFunctionSpan[] = dateFuntionReportsFormat.find(rawDateFunction);
        List<Span> bestSpans = getBestSpan(dateFunctionSpan);
        if(bestSpans.isEmpty()){
            LOGGER.log(Level.FINER,"RegexNameFinder failed to identify the type of function");
            return null;
        }
        LOGGER.log(Level.FINER,"RegexNameFinder identified the function as {0}", dateFunctionSpan[0].getType() );
        return bestSpans.get(0).getType();
    }

    // Groups the spans by length and keeps only those of the greatest length
    private static List<Span> getBestSpan(Span[] spans){
        List<Span> bestSpans = new ArrayList<Span>();
        int tempSpanDiff;
        List<Span> tempSpanList;
        // Keys are span lengths (end minus start) sorted in descending order, so the first entry
        // holds the longest matches. For example, spans of length 3, 7 and 7 give the two length-7
        // spans. An empty input array gives an empty list.
        Map<Integer , List<Span>> spanLengthWiseSpans = new TreeMap(Collections.reverseOrder()); 
        for(Span span : spans){
            tempSpanDiff = span.getEnd() - span.getStart();
            if(spanLengthWiseSpans.containsKey(tempSpanDiff)){
                spanLengthWiseSpans.get(tempSpanDiff).add(span);
                        
            } else {
                tempSpanList = new ArrayList<Span>();
                tempSpanList.add(span);
                spanLengthWiseSpans.put(tempSpanDiff,tempSpanList);
            }
        }
        // The loop stops after the first entry, which keeps only the longest-length group.
        for (Iterator iterator = spanLengthWiseSpans.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<Integer, List<Span>> entry = (Map.Entry<Integer, List<Span>>) iterator.next();
            bestSpans.addAll(entry.getValue());
            break;
        }
        return bestSpans;
    }
    
    /**
     * True when the main function finder matches anything at all, at any length. The phrase is not
     * lowercased here.
     */
    public static Boolean isValidFunction(String rawFunction) {
        Span functionSpans[] = functionReportsFormat.find(rawFunction);
         if(functionSpans != null && functionSpans.length > 0 ) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }
    
    /**
     * Collects the types of all longest matches into a set, so several canonical names can be
     * returned when spans of equal length tie. No match gives an empty set, never null.
     */
    public static Set<String> getTranslatedFunctions(String rawFunction) {
        Span functionSpans[] = functionReportsFormat.find(rawFunction);
        Set<String> translatedFunctions = new HashSet<String>();
        if(functionSpans != null && functionSpans.length > 0 ) {
            List<Span> bestSpans = getBestSpan(functionSpans);
            for(int i=0;i<bestSpans.size();i++)
                translatedFunctions.add(bestSpans.get(i).getType());
        }
        return translatedFunctions;
    }
    
    /**
     * Null input returns FALSE without calling the finder.
     */
    public static Boolean isFunctionTotal(String rawFunction) {
        if(rawFunction != null) {
            Span functionSpans[] = totalFunctionReportsFormat.find(rawFunction);
             if(functionSpans != null && functionSpans.length > 0 ) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
    
    /**
     * Returns a display label such as "distinct count" rather than the canonical "dc", or null
     * when nothing matches.
     */
    public static String translateAutoSuggestFunction(String rawFunction) {
        Span functionSpans[] = functionAutoSuggestReportsFormat.find(rawFunction);
        if(functionSpans != null){
            List<Span> bestSpans = getBestSpan(functionSpans);
            if(bestSpans.size() > 0){
                return bestSpans.get(0).getType();
            }
        }
        return null;
    }
    
    /**
     * Tries the candidates in a fixed order: the user's phrase, then the user default, then the
     * predicted default. Each is translated and filtered through getValidFunction, and the first
     * allowed one wins. If none is allowed, defaultFunction is used without checking the allowed
     * list. The result keeps the caller's span and FALSE as the last constructor argument, and is
     * null only when defaultFunction is null.
     */
    private static RankedFunction getExplicitFunction(String rawFunction, Span functionSpan, String[] validFunctions, String predictedDefaultFunction, String defaultUserFunction, String defaultFunction){
        LOGGER.log(Level.FINER,"handling explicit function");
        String function=null;
        Set<String> translatedFunctions;
        String refinedExplicitFunction;
        Double functionRank = null;
        // Only a match taken directly from the user's words earns EXACT_EXPLICIT_FUNCTION. For
        // example, "sum of" on a numeric column whose allowed list contains "sum" yields "sum" at
        // exact rank.
        if(rawFunction != null){
            translatedFunctions = getTranslatedFunctions(rawFunction);
            refinedExplicitFunction = getValidFunction(translatedFunctions,validFunctions);
            if(refinedExplicitFunction != null){
                LOGGER.log(Level.FINER, "explict function can be applied on this column");
                LOGGER.log(Level.FINER, "translated explicit function ={0}",  translatedFunctions);
                function = refinedExplicitFunction;
                functionRank = InterpretationEngineConstants.EXACT_EXPLICIT_FUNCTION;
            }
        }
        // A stored user default is preferred to the predicted default, but both rank
        // CONVERTED_EXPLICIT_FUNCTION because the user's own words did not match.
        if(function == null && defaultUserFunction != null) {
            LOGGER.log(Level.FINER,"explicit function can't be applied on this column so user default function ( {0}) is tried", defaultUserFunction);
            translatedFunctions = getTranslatedFunctions(defaultUserFunction);
            refinedExplicitFunction = getValidFunction(translatedFunctions,validFunctions);
            if(refinedExplicitFunction != null){
                LOGGER.log(Level.FINER, "explict function can be applied on this column");
                LOGGER.log(Level.FINER, "translated explicit function ={0}",  translatedFunctions);
                function = refinedExplicitFunction;
                functionRank = InterpretationEngineConstants.CONVERTED_EXPLICIT_FUNCTION;
            }
        }
        // The predicted default runs through the same translate-and-filter step, so a prediction
        // outside validFunctions is skipped.
        if(function == null && predictedDefaultFunction != null){
            LOGGER.log(Level.FINER,"explicit function can't be applied on this column so predicted default function ({0}) is tried", predictedDefaultFunction);
            translatedFunctions = getTranslatedFunctions(predictedDefaultFunction);
            refinedExplicitFunction = getValidFunction(translatedFunctions,validFunctions);
            if(refinedExplicitFunction != null){
                LOGGER.log(Level.FINER, "Predicted default function can be applied on this column");
                LOGGER.log(Level.FINER, "Predicted Default function ={0}",  translatedFunctions);
                function = refinedExplicitFunction;
                functionRank = InterpretationEngineConstants.CONVERTED_EXPLICIT_FUNCTION;
            }
        }
        // The last resort also ranks CONVERTED_EXPLICIT_FUNCTION, so callers cannot tell it apart
        // by rank from an allowed default.
        if(function == null){
            LOGGER.log(Level.FINER,"Default function is applied on this column : {0}", defaultFunction);
            function = defaultFunction;
            functionRank = InterpretationEngineConstants.CONVERTED_EXPLICIT_FUNCTION;
        }
        RankedFunction rankedFunction = null;
        // defaultFunction is the only value that can still be null here; in that case no
        // RankedFunction is built and null is returned.
        if(function != null && functionRank != null) {
            rankedFunction = new RankedFunction(function, functionSpan, functionRank, Boolean.FALSE);
            LOGGER.log(Level.FINER, "function ={0}",  function);
        }

        return rankedFunction;
    }
    
    /**
     * Lowercases the phrase before matching, then returns the key of the longest window-pattern
     * match. A null phrase or no match gives null.
     */
    public static String getTranslatedWindowFunction(String rawWindowFunction) {
        Span[] spans;
        String lowerCasedRawWindowFunction;
        if(rawWindowFunction != null){
            lowerCasedRawWindowFunction = ASUtil.convertToLowerCase(rawWindowFunction);
            spans = windowFuntionReportsFormat.find(lowerCasedRawWindowFunction);
            if(spans != null && spans.length >0){
                List<Span> bestSpans = getBestSpan(spans);
                if(bestSpans.size() > 0){
                    return bestSpans.get(0).getType();
                }
            }
        }
        return null;
    }
    
    /**
     * Same cascade as getExplicitFunction without the user's phrase: user default, then predicted
     * default, then defaultFunction. Every outcome has NO_EXPLICIT_FUNCTION rank, a null span and
     * TRUE as the last constructor argument. For example, a text column with no stored defaults
     * resolves to its fallback, e.g. "actual".
     */
    private static RankedFunction getImplicitFunction(String[] validFunctions, String predictedDefaultFunction,String defaultUserFunction, String defaultFunction) {
        LOGGER.log(Level.FINER,"handling implicit function");
        String function=null;
        Set<String> translatedFunctions;
        String refinedExplicitFunction;
        Double functionRank = null;
        if(defaultUserFunction != null) {
            translatedFunctions = getTranslatedFunctions(defaultUserFunction);
            refinedExplicitFunction = getValidFunction(translatedFunctions,validFunctions);
            if(refinedExplicitFunction != null){
                LOGGER.log(Level.FINER, "User default function can be applied on this column");
                LOGGER.log(Level.FINER, "User Default function ={0}",  translatedFunctions);
                function = refinedExplicitFunction;
                functionRank =  InterpretationEngineConstants.NO_EXPLICIT_FUNCTION;
            }
        }
        if(function == null && predictedDefaultFunction != null){
            translatedFunctions = getTranslatedFunctions(predictedDefaultFunction);
            refinedExplicitFunction = getValidFunction(translatedFunctions,validFunctions);
            if(refinedExplicitFunction != null){
                LOGGER.log(Level.FINER, "Predicted default function can be applied on this column");
                LOGGER.log(Level.FINER, "Predicted Default function ={0}",  translatedFunctions);
                function = refinedExplicitFunction;
                functionRank = InterpretationEngineConstants.NO_EXPLICIT_FUNCTION;
            }
        }
        if(function == null){
            LOGGER.log(Level.FINER,"Default function is applied on this column : {0}", defaultFunction);
            function = defaultFunction;
            functionRank = InterpretationEngineConstants.NO_EXPLICIT_FUNCTION;
        }
        RankedFunction rankedFunction = null;
        if(function != null && functionRank != null) {
            rankedFunction = new RankedFunction(function, null, functionRank, Boolean.TRUE);
            LOGGER.log(Level.FINER, "default function = {0}", function);
        }

        return rankedFunction;
    }
    
    /**
     * Joins tokens with single spaces and trims the result, e.g. ["running","total"] becomes
     * "running total". A null array returns null, which callers rely on to choose the implicit
     * path.
     */
    public static String concatStrValues(String[] values) {
        if(values != null) {
            StringBuilder builder = new StringBuilder();
            for(String str : values) {
                builder.append(str).append(" ");
            }
            return builder.toString().trim();
        } else {
            return null;
        }
    }
    
    /**
     * The order of validFunctions sets the priority, not the order of the candidate set. If
     * candidates are {"max","sum"} and the allowed list is ["sum","max"], the result is "sum". A
     * null allowed list or no overlap returns null.
     */
    private static String getValidFunction(Set<String> functionCandidates, String validFunctions[]) {
        if(validFunctions != null) {
            for(int i = 0; i < validFunctions.length; i++) {
                if(functionCandidates.contains(validFunctions[i]))
                    return validFunctions[i];
            }
        }
        return null;
    }
    
    /**
     * Lowercases the input and returns the type of the longest classifier match. It returns null
     * when the input is null or nothing matches.
     */
    public static String getFunctionType(String function) {
        String functionType=null;
        String lowerCasedFunction;
        if(function != null){
            lowerCasedFunction = ASUtil.convertToLowerCase(function);
            Span functionSpan[] = entityFunctionType.find(lowerCasedFunction);
            List<Span> bestSpans = getBestSpan(functionSpan);
            if(bestSpans.isEmpty()){
                LOGGER.log(Level.FINER,"RegexNameFinder failed to identify the type of function");
                return null;
            }
            LOGGER.log(Level.FINER,"RegexNameFinder identified the function as {0}", bestSpans.get(0).getType() );
            return bestSpans.get(0).getType();
        
        }
        return functionType;
    }
    
    /**
     * True when at least one text-column measure pattern matches. The finder is called directly on
     * the argument, so a null argument is not guarded here.
     */
    public static boolean isMeasureFunOfTextCol(String function) {
        Span functionSpan[] = entityTextColMeaFunctions.find(function);
        if(functionSpan.length != 0){
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Reports only whether any TOTAL_FUNCTION pattern matches; the span positions are ignored.
     */
    public static boolean isTotalFunction(String function) {
        Span functionSpan[] = entityTotalFunctions.find(function);
        if(functionSpan.length != 0){
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Same check as isMeasureFunOfTextCol, but against the numeric-column measure patterns.
     */
    public static boolean isMeasureFunOfNumCol(String function) {
        Span functionSpan[] = entityNumericColMeaFunctions.find(function);
        if(functionSpan.length != 0){
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Starts from "datefunctiontype2" and replaces it with the first span's type, which can only
     * be "datefunction", when DATE_FUNCTION_PATTERNS match. Anything unmatched is therefore
     * treated as the second date-function type.
     */
    public static String getDateFunctionType(String function) {
        String functionType = "datefunctiontype2";
        Span functionSpan[] = entityDateFunctionType.find(function);
        if(functionSpan.length != 0){
           functionType = functionSpan[0].getType();
        }
        return functionType;
    }
    /**
     * The result depends only on whether any type-1 pattern matches: a match gives
     * "measureFunctionType1" and no match gives "measureFunctionType2".
     */
    public static String getMeasureFunctionType(String measureFunction) {
        String functionType = null;
        Span functionSpan[] = entityFunctionSubType.find(measureFunction);
        if(functionSpan.length != 0){
           return "measureFunctionType1";
        }
        else {
           return "measureFunctionType2";
        }
    }
}
