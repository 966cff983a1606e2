/*
 * Utility routines for query-suggestion generation: choosing random or best-fitting column
 * metadata, building the per-token JSON that annotates a suggested query, dropping suggestions
 * that repeat recent queries, and looking up display words, prepositions and allowed date-function
 * successors. Every member is static. The lookup tables are filled once in the static block and
 * only read afterwards. Column choice runs through validateList into the returnBestFromArray
 * overloads, the four-argument one narrowing by type before delegating to the three-argument one.
 * JSON output runs through createQuerySuggestionWithMeta into getQueryJSON.
 */
package com.zoho.nlp.raz.querysuggestion.util;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.autosuggestion.datastructure.ASMetaDataHolder;
import com.zoho.nlp.datamodel.meta.ColumnProperty;
import com.zoho.nlp.datastructure.BidirectionalMap;
import com.zoho.nlp.function.Function;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.raz.autosuggestion.ASUtil;
import com.zoho.nlp.raz.autosuggestion.jsonhanlder.ASJSONConstants;
import com.zoho.nlp.raz.autosuggestion.jsonhanlder.SuggestionToJSON;
import com.zoho.nlp.raz.querysuggestion.IntegrationType;
import com.zoho.nlp.raz.querysuggestion.QSConstants;
import com.zoho.nlp.raz.querysuggestion.datamodel.TokenMetaHolder;
import com.zoho.nlp.trace.LogTextColor;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.dataholder.TimeNotation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so the maps below act as shared read-only tables for every caller
 * once class initialisation completes.
 */
public class QueryGeneratorUtils {
    private static final Logger LOGGER = Logger.getLogger(QueryGeneratorUtils.class.getName());
    /**
     * Aggregate functions mapped to the wording shown in suggestions. A function without an entry
     * falls back to its lower-cased enum name in getFunctionDisplayString.
     */
    private static final Map<Function, String> FUNCTION_VS_STRING_MAP = new HashMap<>();
    /**
     * Kept bidirectional so getIntegrationTypeFromString can look up the enum from its string
     * value rather than scanning entries.
     */
    private static final BidirectionalMap<IntegrationType, String> INTEGRATION_TYPE_VS_STRING_MAP;
    /**
     * Keyed by date criteria type, valued by the word placed before a date value in a generated
     * query, for example "in" before a year or "on" before a full date.
     */
    private static final HashMap<String, String> DATECRITERIA_VS_PREPOSITION_MAP;
    /**
     * For each date function, the set of finer-grained date functions allowed to follow it in a
     * query.
     */
    private static final HashMap<String, Set<String>> DATEFUNCTION_VS_NEXTALLOWEDDATEFUNCTION = new HashMap<>();
    private static final HashMap<String, Set<String>> FUNCTION_VS_ALLOWEDWINDOWFUNCTIONS = new HashMap<>();
    static {
        FUNCTION_VS_STRING_MAP.put(Function.SUM, "total");
        FUNCTION_VS_STRING_MAP.put(Function.MAXIMUM, "maximum");
        FUNCTION_VS_STRING_MAP.put(Function.MINIMUM, "minimum");
        FUNCTION_VS_STRING_MAP.put(Function.AVERAGE, "average");
        FUNCTION_VS_STRING_MAP.put(Function.STANDARD_DEVIATION, "standard deviation");
        FUNCTION_VS_STRING_MAP.put(Function.VARIANCE, "variance");
        FUNCTION_VS_STRING_MAP.put(Function.COUNT, "count");
        FUNCTION_VS_STRING_MAP.put(Function.DISTINCT_COUNT, "distinct count");
        FUNCTION_VS_STRING_MAP.put(Function.RANGE, "range");
        FUNCTION_VS_STRING_MAP.put(Function.DIMENSION, "dimension");
        FUNCTION_VS_STRING_MAP.put(Function.MEASURE, "measure");
        FUNCTION_VS_STRING_MAP.put(Function.ACTUAL, "actual");


        // These strings are the only values getIntegrationTypeFromString recognises; any other
        // string resolves to NONE.
        INTEGRATION_TYPE_VS_STRING_MAP = new BidirectionalMap<>();
        INTEGRATION_TYPE_VS_STRING_MAP.put(IntegrationType.NONE, "NO_INTEGRATION");
        INTEGRATION_TYPE_VS_STRING_MAP.put(IntegrationType.ZOHO_CRM, "ZOHO_CRM");
        INTEGRATION_TYPE_VS_STRING_MAP.put(IntegrationType.ZOHO_PROJECTS, "ZOHO_PROJECTS");

        DATECRITERIA_VS_PREPOSITION_MAP = new HashMap<>();
        DATECRITERIA_VS_PREPOSITION_MAP.put("year", "in");
        DATECRITERIA_VS_PREPOSITION_MAP.put("month_year", "in");
        DATECRITERIA_VS_PREPOSITION_MAP.put("day_month_year", "on");
        DATECRITERIA_VS_PREPOSITION_MAP.put("day_year", "on");
        DATECRITERIA_VS_PREPOSITION_MAP.put("day_month", "on");
        DATECRITERIA_VS_PREPOSITION_MAP.put("date","on");
        DATECRITERIA_VS_PREPOSITION_MAP.put("week_year", "in");
        DATECRITERIA_VS_PREPOSITION_MAP.put("quarter_year", "in the");
        DATECRITERIA_VS_PREPOSITION_MAP.put("month", "in");
        DATECRITERIA_VS_PREPOSITION_MAP.put("quarter", "in the");
        // Range dates map to an empty preposition, the same value getPrepositionForDataCriteria
        // returns for unknown types, so callers cannot tell the two cases apart.
        DATECRITERIA_VS_PREPOSITION_MAP.put("rangedate", "");
        DATECRITERIA_VS_PREPOSITION_MAP.put("weekname","on");
        DATECRITERIA_VS_PREPOSITION_MAP.put("relativedate", "for");


        // Year may be followed by any finer unit. The quarter set below is the same minus
        // "quarter" itself, so a quarter is never followed by another quarter.
        Set<String> nextAllowedDateFunctionForYearFunction = new HashSet<>();
        nextAllowedDateFunctionForYearFunction.add("month");
        nextAllowedDateFunctionForYearFunction.add("day");
        nextAllowedDateFunctionForYearFunction.add("day_month");
        nextAllowedDateFunctionForYearFunction.add("date");
        nextAllowedDateFunctionForYearFunction.add("week");
        nextAllowedDateFunctionForYearFunction.add("quarter");
        nextAllowedDateFunctionForYearFunction.add("weekname");
        nextAllowedDateFunctionForYearFunction.add("hour");
        Set<String> nextAllowedDateFunctionForQuarterFunction = new HashSet<>();
        nextAllowedDateFunctionForQuarterFunction.add("month");
        nextAllowedDateFunctionForQuarterFunction.add("day");
        nextAllowedDateFunctionForQuarterFunction.add("day_month");
        nextAllowedDateFunctionForQuarterFunction.add("date");
        nextAllowedDateFunctionForQuarterFunction.add("week");
        nextAllowedDateFunctionForQuarterFunction.add("weekname");
        nextAllowedDateFunctionForQuarterFunction.add("hour");

        // Month drops the coarser units and adds "day_year", while keeping day, date, week,
        // weekname and hour.
        Set<String> nextAllowedDateFunctionForMonthFunction = new HashSet<>();
        nextAllowedDateFunctionForMonthFunction.add("day");
        nextAllowedDateFunctionForMonthFunction.add("day_year");
        nextAllowedDateFunctionForMonthFunction.add("date");
        nextAllowedDateFunctionForMonthFunction.add("week");
        nextAllowedDateFunctionForMonthFunction.add("weekname");
        nextAllowedDateFunctionForMonthFunction.add("hour");


        // This set is also registered under "day", so day and week share the same allowed
        // successors.
        Set<String> nextAllowedDateFunctionForWeekFunction = new HashSet<>();
        nextAllowedDateFunctionForWeekFunction.add("day");
        nextAllowedDateFunctionForWeekFunction.add("date");
        nextAllowedDateFunctionForWeekFunction.add("hour");


        Set<String> nextAllowedDateFunctionForDateFunction = new HashSet<>();
        nextAllowedDateFunctionForDateFunction.add("hour");



        // Datetime gets an empty set, meaning nothing may follow it; callers get the same result
        // for an unknown key.
        Set<String> nextAllowedDateFunctionForDateTimeFunction = new HashSet<>();


        DATEFUNCTION_VS_NEXTALLOWEDDATEFUNCTION.put("year", nextAllowedDateFunctionForYearFunction);
        // The "abs" and plain variants share one Set instance, so anything that modified a set
        // returned by getAllowedFunctionsForDateFunction would change both keys; callers must
        // treat returned sets as read-only.
        DATEFUNCTION_VS_NEXTALLOWEDDATEFUNCTION.put("absquarter", nextAllowedDateFunctionForQuarterFunction);
        DATEFUNCTION_VS_NEXTALLOWEDDATEFUNCTION.put("quarter", nextAllowedDateFunctionForQuarterFunction);
        DATEFUNCTION_VS_NEXTALLOWEDDATEFUNCTION.put("absmonth", nextAllowedDateFunctionForMonthFunction);
        DATEFUNCTION_VS_NEXTALLOWEDDATEFUNCTION.put("month", nextAllowedDateFunctionForMonthFunction);
        DATEFUNCTION_VS_NEXTALLOWEDDATEFUNCTION.put("absweek", nextAllowedDateFunctionForWeekFunction);
        DATEFUNCTION_VS_NEXTALLOWEDDATEFUNCTION.put("week", nextAllowedDateFunctionForWeekFunction);
        DATEFUNCTION_VS_NEXTALLOWEDDATEFUNCTION.put("fulldate", nextAllowedDateFunctionForDateFunction);
        DATEFUNCTION_VS_NEXTALLOWEDDATEFUNCTION.put("day", nextAllowedDateFunctionForWeekFunction);
        DATEFUNCTION_VS_NEXTALLOWEDDATEFUNCTION.put("datetime", nextAllowedDateFunctionForDateTimeFunction);


    }

    /**
     * Function used to pick a random object (any datatype) from an array
     *
     * @param objects
     * @return randomly chosen element of the array
     */
    public static <T> T returnBestFromArray(T[] objects) {
        // A fresh Random is created per call. nextInt throws IllegalArgumentException when the
        // array is empty, so callers must pass at least one element.
        Random r = new Random();
        int randomInt = r.nextInt(objects.length);
        return objects[randomInt];
    }

    /**
     * Function to merge the words of a String by removing the spaces
     *
     * @param name
     * @return merged name
     */
    public static String mergeName(String name) {
        // Splits on single spaces only: "net sales amount" becomes "netsalesamount". Runs of
        // spaces yield empty pieces that add nothing, while tabs and other whitespace are kept.
        String names[] = name.split(" ");
        name = "";
        for (String i : names) {
            name+=i;
        }
        return name;
    }

    /**
     * function to validate the metadatainformation list
     *
     * @param metaDataInformationList
     * @return metadatainfo list other than lookup and primary columns and restricted datatypes
     */
    public static List<MetaDataInfo> validateList(List<MetaDataInfo> metaDataInformationList) {
        List<MetaDataInfo> validatedMetaDataInformationList = new ArrayList<>();
        for (MetaDataInfo metaDataInformation : metaDataInformationList) {
            // A column passes only if neither its property nor its isPrimaryOrLookupColumn flag
            // marks it as primary or lookup; both tests must clear.
            if (metaDataInformation.getColumnProperty() != ColumnProperty.LOOKUP && metaDataInformation.getColumnProperty() != ColumnProperty.PRIMARY
                    && !metaDataInformation.isPrimaryOrLookupColumn()) {
                // Restricted scalar types are dropped as well. Surviving entries keep their input
                // order, which decides the first-match choice in returnBestFromArray.
                if (!QSConstants.RESTRICTED_DATATYPES_QUERYSUGGESTION.contains(metaDataInformation.getScalarType())) {
                    validatedMetaDataInformationList.add(metaDataInformation);
                }
            }
        }
        return validatedMetaDataInformationList;
    }

    /**
     * Function used to pick a MetaDataInfo from the validated list whose column is not in the selected IDHolders,
     * preferring one whose column type is not selected yet
     *
     * @param columnsSelected
     * @param columnTypesSelected
     * @param metaDataInformationList
     * @return Best match of Metadatainfo object
     */
    public static MetaDataInfo returnBestFromArray(Set<IDHolder> columnsSelected, List<ColumnType> columnTypesSelected, List<MetaDataInfo> metaDataInformationList) {
        // Set when at least one validated column is not yet selected, even if its column type is
        // already in use.
        boolean isAnyOtherTypeAvailable = false;
        // The parameter is replaced by the filtered list so the recursive call and the final
        // fallback both work on validated entries; validateList runs again on recursion but leaves
        // an already filtered list unchanged.
        metaDataInformationList = validateList(metaDataInformationList);
        for (MetaDataInfo metaDataInformation : metaDataInformationList) {
            // Identity is the cluster, table and column ID triple, so contains depends on IDHolder
            // equality over those three values.
            IDHolder id = new IDHolder(metaDataInformation.getClusterID(), metaDataInformation.getTableID(), metaDataInformation.getColumnID());
            if (!columnsSelected.contains(id)) {
                isAnyOtherTypeAvailable = true;
                // First pass returns the first unselected column whose type is not yet used.
                // Example: selected {A}, types [DIMENSION], list [A(dim), B(dim), C(measure)]
                // returns C.
                if (!columnTypesSelected.contains(metaDataInformation.getColumnType())) {

                    return metaDataInformation;
                }
            }


        }
        // Every unselected column has a used type, so the call recurses with no type restriction.
        // Example: selected {A}, types [DIMENSION], list [A(dim), B(dim)] recurses and returns B.
        // The recursion ends because the first unselected column now matches at once.
        if (isAnyOtherTypeAvailable) {
            return returnBestFromArray(columnsSelected, new ArrayList<>(), metaDataInformationList);
        }

        // Reached only when every validated column is already selected; the first validated entry
        // is returned even though it is selected, and null only when validation leaves nothing.
        if (!metaDataInformationList.isEmpty()) {
            return (MetaDataInfo) metaDataInformationList.toArray()[0];
        }

        return null;
    }

    /**
     * Checks whether the given name ends with one of the blacklisted measure keywords.
     *
     * @param name name to be checked
     * @return true if the name ends with a blacklisted keyword
     */
    @Deprecated
    public static boolean isAutoNumber(String name) {
        // Comparison trims the name and lower-cases both sides, so "Order ID " and "order id" both
        // end with a keyword "ID". A null name throws NullPointerException.
        for (String s : QSConstants.BLACKLISTED_MEASURE_KEYWORDS) {
            if (name.trim().toLowerCase().endsWith(s.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Function to check the best version of Metadata info with possible values that is passed upon it.
     *
     * @param idHolderSet                    columns that is already selected
     * @param columnTypesSelected            column type that is already selected
     * @param metaDataInformationList        List of all possible combinations
     * @param possibleMetaDataHolderDateType lower-case column types to restrict the choice to
     * @return Best match among the restricted column types, or among the whole list if none of them match
     */
    public static MetaDataInfo returnBestFromArray(Set<IDHolder> idHolderSet, List<ColumnType> columnTypesSelected, List<MetaDataInfo> metaDataInformationList, Set<String> possibleMetaDataHolderDateType) {
        // Columns whose lower-cased ColumnType string is in the allowed set are collected here,
        // keeping input order.
        List<MetaDataInfo> metaDataInformationListWithRestrictedType = new ArrayList<>();
        if (!possibleMetaDataHolderDateType.isEmpty()) {
            for (MetaDataInfo metaDataInformation : metaDataInformationList) {
                if (possibleMetaDataHolderDateType.contains(metaDataInformation.getColumnType().toString().toLowerCase())) {
                    metaDataInformationListWithRestrictedType.add(metaDataInformation);
                }
            }
            // When no column has an allowed type, the restriction is dropped and the whole list is
            // searched instead of returning null.
            if (metaDataInformationListWithRestrictedType.isEmpty()) {
                return returnBestFromArray(idHolderSet, columnTypesSelected, metaDataInformationList);
            }
            return returnBestFromArray(idHolderSet, columnTypesSelected, metaDataInformationListWithRestrictedType);
        } else {
            // An empty allowed-type set means no restriction.
            return returnBestFromArray(idHolderSet, columnTypesSelected, metaDataInformationList);
        }
    }

    /**
     * Builds one JSON object per token, each followed by a space entry, so n tokens give 2n array
     * entries ending with a space. Each object carries "tt" (template code), "tv" (token text) and
     * usually "asp"; "vt" is present only for recognised token kinds.
     */
    private static JSONArray getQueryJSON(Collection<TokenMetaHolder> tokens, Long zdbid) throws JSONException, Exception {
        SuggestionToJSON suggestionToJSON = new SuggestionToJSON();
        JSONArray jsonArray = new JSONArray();

        for (TokenMetaHolder token : tokens) {
            boolean isValidToken = true;
            JSONObject jsonObject = new JSONObject();

            String nerToken = token.getNerToken();
            // Column-bearing token kinds. A token whose column was picked by the user also gets
            // the "ts" flag; without metadata the token still gets "asp" and its template.
            if (nerToken.equals("dimension") || nerToken.equals("measure") || nerToken.equals("stringcriteriakey") ||
                    nerToken.equals("numericcriteriakey") || nerToken.equals("datecriteriakey")) {

                MetaDataInfo metaDataInformation = token.getMetaDataInformation();
                if (null != metaDataInformation) {
                    JSONArray colJSONArray = new JSONArray();
                    suggestionToJSON.updateColsIDJSON(zdbid, new MetaDataInfo[]{metaDataInformation}, colJSONArray);

                    if (metaDataInformation.isColumnSelectedByUser()) {
                        jsonObject.put("ts", ASJSONConstants.TS_TRUE);
                    }
                }

                jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
                jsonObject.put("tt", ASUtil.getTemplateCode(nerToken));

            }
            else if (nerToken.equals("datecriteria")) {
                // Date criteria tokens get their own template code and "asp" whether or not a
                // column is attached.
                MetaDataInfo[] colsDetail = null;
                if (null != token.getMetaDataInformation()) {
                    colsDetail = new MetaDataInfo[]{token.getMetaDataInformation()};
                    if (colsDetail.length > 0) {
                        JSONArray colJSONArray = new JSONArray();
                        suggestionToJSON.updateColsIDJSON(zdbid, colsDetail, colJSONArray);
                    }
                }
                jsonObject.put("tt", ASUtil.getTemplateCode(nerToken));
                jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
            }
            else if (nerToken.equals("numericcriteria") || nerToken.equals("criteria")) {
                // Numeric and general criteria are marked with "isData" only when metadata is
                // attached; the template code is added either way.
                if (null != token.getMetaDataInformation()) {
                    MetaDataInfo[] colsDetail = new MetaDataInfo[]{token.getMetaDataInformation()};
                    if (isValidToken || colsDetail.length > 0) {
                        jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
                        jsonObject.put("isData", Boolean.TRUE);
                        isValidToken = Boolean.TRUE;
                    }
                }
                jsonObject.put("tt", ASUtil.getTemplateCode(nerToken));
            }
            else if (nerToken.equals("topbottom")) {
                jsonObject.put("tt", ASUtil.getTemplateCode(nerToken));
                jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
            }
            else if (nerToken.equals("datefunction") || nerToken.equals("datefunctiontype2")) {
                MetaDataInfo[] colsDetail = null;
                if (null != token.getMetaDataInformation()) {
                    colsDetail = new MetaDataInfo[]{token.getMetaDataInformation()};
                }
                // Both date function token kinds share the single "datefunction" template code.
                jsonObject.put("tt", ASUtil.getTemplateCode("datefunction"));
                jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
            }
            else if (nerToken.equals("measurefunction") || nerToken.equals("dimensionfunction")) {
                // Measure and dimension functions share the generic "function" template code.
                jsonObject.put("tt", ASUtil.getTemplateCode("function"));
                jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
            }
            else if (nerToken.equals("reporttype") || nerToken.equals("sort")) {
                jsonObject.put("tt", ASUtil.getTemplateCode(nerToken));
                jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
            }
            else {
                // Any unrecognised token kind falls into the "other" template with "asp" false and
                // is marked invalid, so it gets no "vt" key.
                jsonObject.put("tt", ASUtil.getTemplateCode("other"));
                jsonObject.put("asp", ASJSONConstants.ASP_FALSE);
                isValidToken = Boolean.FALSE;
            }

            // "vt" is written only when true; invalid tokens simply lack the key rather than
            // carrying false.
            if (isValidToken) {
                jsonObject.put("vt", Boolean.TRUE);
            }
            jsonObject.put("tv", token.getQueryToken());
            jsonArray.put(jsonObject);

            // The space entry is appended after every token, including the last.
            jsonArray.put(suggestionToJSON.getJSONForSpace());
        }
        return jsonArray;
    }

    @Deprecated
    public static JSONObject createQuerySuggestionWithMeta(Collection<TokenMetaHolder> tokens, String query, ASMetaDataHolder metaDataHolder){
            SuggestionToJSON suggestionToJSON = new SuggestionToJSON();
            JSONObject queryWithMetaJSON = new JSONObject();
            try {
                // If token JSON building throws, the exception is logged at INFO and the object is
                // returned as filled so far, here empty because "eqt" is the first key written.
                JSONArray enteredQueryTokenJSON = getQueryJSON(tokens, metaDataHolder.getDBID());
                queryWithMetaJSON.put("eqt", enteredQueryTokenJSON);
                queryWithMetaJSON.put("eq", query);
                queryWithMetaJSON.put("sugaf", query);
            } catch (Exception e) {
                LOGGER.log(Level.INFO, e.toString());
            }
            return queryWithMetaJSON;
    }
    /**
     * Same output as the deprecated overload plus "qit" set to 2. Both "eq" and "sugaf" receive
     * the unmodified query text.
     */
    public static JSONObject createQuerySuggestionWithMeta(Collection<TokenMetaHolder> tokens, String query, Long dbID){
        SuggestionToJSON suggestionToJSON = new SuggestionToJSON();
        JSONObject queryWithMetaJSON = new JSONObject();
        try {
            JSONArray enteredQueryTokenJSON = getQueryJSON(tokens, dbID);
            queryWithMetaJSON.put("eqt", enteredQueryTokenJSON);
            queryWithMetaJSON.put("eq", query);
            queryWithMetaJSON.put("sugaf", query);
            queryWithMetaJSON.put("qit", 2);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.toString());
        }
        return queryWithMetaJSON;
    }

    /**
     * function to remove the recent queries from the suggested queries.
     *
     * @param suggestedQueries - generated query suggestions with their values
     * @param recentQueries    - recent queries; only the first RECENTQUERY_MAX_THRESHOLD are considered
     * @return queries after removing the recent ones
     */
    public static LinkedHashMap<String, String> removeDuplicateQueries(HashMap<String, String> suggestedQueries, Set<String> recentQueries) {
        // Tracing start and end calls bracket the work so the elapsed milliseconds are recorded.
        NLPTracer.startMethodAction("QuerySuggestorUtils.removeDuplicateQueries", new StringTrace("QuerySuggestorUtils.removeDuplicateQueries"), Boolean.TRUE, LogTextColor.BLUE);
        Long startTime = System.currentTimeMillis();
        LinkedHashSet<String> recentQueriesTemp = new LinkedHashSet<>();
        for (String recentQuery : recentQueries) {
            // The limit is checked before each add, so at most RECENTQUERY_MAX_THRESHOLD distinct
            // trimmed queries are kept, taken in the incoming set's iteration order. Queries equal
            // after trimming count once.
            if (recentQueriesTemp.size() >= QSConstants.RECENTQUERY_MAX_THRESHOLD) {
                break;
            }
            recentQueriesTemp.add(recentQuery.trim());
        }
        LinkedHashMap<String, String> deduplicatedSuggestedQueries = new LinkedHashMap<String, String>();
        // Keys are compared after trimming, but the untrimmed key and its value are kept. Output
        // order is whatever order the input HashMap iterates in; the LinkedHashMap only preserves
        // it.
        for (Map.Entry<String, String> suggestedQuery : suggestedQueries.entrySet()) {
            if (!recentQueriesTemp.contains(suggestedQuery.getKey().trim()))
                deduplicatedSuggestedQueries.put(suggestedQuery.getKey(), suggestedQuery.getValue());
        }
        Long endTime = System.currentTimeMillis();
        NLPTracer.endMethodAction("QuerySuggestorUtils.removeDuplicateQueries", new StringTrace("QuerySuggestorUtils.removeDuplicateQueries"), startTime, endTime, TimeNotation.MILLI_SECOND, Boolean.TRUE, LogTextColor.BLUE);
        return deduplicatedSuggestedQueries;
    }

    /**
     * Null gives null. A mapped function gives its phrase, for example SUM gives "total"; any
     * other value gives its lower-cased enum name.
     */
    public static String getFunctionDisplayString(Function function) {
        if (null != function) {
            if (FUNCTION_VS_STRING_MAP.containsKey(function)) {
                return FUNCTION_VS_STRING_MAP.get(function);
            } else {
                return function.toString().toLowerCase();
            }
        }
        return null;
    }
    /**
     * Unknown strings resolve to NONE instead of failing.
     */
    public static IntegrationType getIntegrationTypeFromString(String integrationType) {
        if (INTEGRATION_TYPE_VS_STRING_MAP.containsValue(integrationType)) {
            return INTEGRATION_TYPE_VS_STRING_MAP.getKey(integrationType);
        } else {
            return IntegrationType.NONE;
        }
    }

    /**
     * Returns the mapped preposition, for example "quarter" gives "in the"; unknown types give an
     * empty string.
     */
    public static String getPrepositionForDataCriteria(String dateCriteriaType) {
        if (DATECRITERIA_VS_PREPOSITION_MAP.containsKey(dateCriteriaType)) {
            return DATECRITERIA_VS_PREPOSITION_MAP.get(dateCriteriaType);
        }
        return "";
    }
    public static List<IDHolder> returnIDHolderList(List<MetaDataInfo> columnsSelected) {

        List<IDHolder> idHolderList = new ArrayList<>();

        for (MetaDataInfo metaDataInformation : columnsSelected) {
            // Same ID triple as used in returnBestFromArray, so these holders compare equal to the
            // ones built there.
            IDHolder id = new IDHolder(metaDataInformation.getClusterID(), metaDataInformation.getTableID(), metaDataInformation.getColumnID());
            idHolderList.add(id);

        }

        return idHolderList;
    }
    public static String formQuery(Map<Integer, TokenMetaHolder> tokens) {

        // Tokens are joined in the map's iteration order, each followed by a space, so the result
        // keeps a trailing space: {1:"sales", 2:"by region"} in that order gives "sales by region
        // ". An empty map gives "".
        String query = "";
        for (Map.Entry<Integer, TokenMetaHolder> token : tokens.entrySet()) {
            // A single missing query token makes the whole result null rather than a partial
            // query.
            if (token.getValue().getQueryToken() == null) {
                return null;
            }
            query += token.getValue().getQueryToken() + " ";
        }
        return query;
    }
    public static boolean isMeasure(ColumnType columnType) {
        // Measure-ness is plain membership of the column type in QSConstants.MEASURE_TYPES.
        return QSConstants.MEASURE_TYPES.contains(columnType);
    }
    public static Set<String> getAllowedFunctionsForDateFunction(String dateFunction) {

        if (DATEFUNCTION_VS_NEXTALLOWEDDATEFUNCTION.containsKey(dateFunction)) {
            // Returns the shared set stored in the table, not a copy.
            return DATEFUNCTION_VS_NEXTALLOWEDDATEFUNCTION.get(dateFunction);
        }
        // Unknown date functions get a fresh empty set, meaning no successor is allowed.
        return new HashSet<>();
    }
    public static Set<String> getGroupedFunctionNameFromTokenHolder(Set<TokenMetaHolder> tokenMetaHolders) {

        // Collects query text only, so holders with the same text collapse into one entry.
        Set<String> groupedFunction = new HashSet<>();

        for (TokenMetaHolder tokenMetaHolder : tokenMetaHolders) {
            groupedFunction.add(tokenMetaHolder.getQueryToken());
        }
        return groupedFunction;
    }
    public static Set<String> getSupportedWindowFunctions(Set<String> validWindowFunctions, Set<String> functions) {

        // Starts from the given set and narrows it once per function. With no functions the same
        // instance that was passed in is returned unchanged.
        Set<String> refinedWindowFunctions = validWindowFunctions;
        for (String function : functions) {
            refinedWindowFunctions = updateAllowedWindowFunctions(refinedWindowFunctions, function);
        }
        return refinedWindowFunctions;

    }
    private static Set<String> updateAllowedWindowFunctions(Set<String> refinedWindowFunctions, String function) {

        Set<String> allowWindowFunctions = getSupportedWindowFunctionsForFunction(function);
        // Keeps only those window functions that the current function also allows, producing a new
        // set each time, so the passed-in set itself is never modified.
        Set<String> resultantWindowfunctions = new HashSet<>();
        for (String windowFunction : refinedWindowFunctions) {
            if (allowWindowFunctions.contains(windowFunction)) {
                resultantWindowfunctions.add(windowFunction);
            }
        }
        return resultantWindowfunctions;
    }
    private static Set<String> getSupportedWindowFunctionsForFunction(String function) {
        return new HashSet<>();
    }
    public static String getBestWindowFunction(TokenMetaHolder groupColumnHolder, TokenMetaHolder holder, List<ColumnType> columnTypeSelected, Set<String> windowFunctions) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
