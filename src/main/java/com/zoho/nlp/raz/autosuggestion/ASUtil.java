/*
 * Static helpers for query auto-suggestion: a class-load initializer fills fixed lookup tables,
 * and the methods read them or reshape the engine's spans, templates and column metadata. The
 * tables hold example values per template, their stemmed forms, function sets, date-granularity
 * restrictions, code tables, column-type groups and preposition-to-column-type sets. Span methods
 * turn ASSpan arrays into NER spans and back, merging NER and historical spans through
 * conflict-removed annotations. Template methods filter candidate phrases using the current
 * template's tokens. Column methods filter MetaDataInfo candidates by ID, display name, column
 * type, preposition or mapper-combination validity. All state is static and written only during
 * class initialisation; getters return copies of some tables and the live object for others.
 */
package com.zoho.nlp.raz.autosuggestion;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.NLPCoreAPI;
import com.zoho.nlp.NLPCoreFactory;
import com.zoho.nlp.NLPDetails;
import com.zoho.nlp.autosuggestion.datastructure.ASSpan;
import com.zoho.nlp.autosuggestion.datastructure.GroupInfo;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.datamodel.data.string.CriteriaPreposition;
import com.zoho.nlp.datastructure.BidirectionalMap;
import com.zoho.nlp.engine.Annotation;
import com.zoho.nlp.engine.AnnotationType;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.mapper.Mapper;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchStage;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.raz.MapperEngineUtil;
import com.zoho.nlp.raz.autosuggestion.jsonhanlder.ASJSONConstants;
import com.zoho.nlp.raz.autosuggestion.phrasepredictor.PhrasePredictor;
import com.zoho.nlp.raz.autosuggestion.phrasepredictor.PhrasePredictorPosition;
import com.zoho.nlp.raz.autosuggestion.phrasepredictor.PhrasePredictorUtil;
import com.zoho.nlp.raz.autosuggestion.phrasepredictor.TemplateConstants;
import com.zoho.nlp.raz.autosuggestion.ranking.SuggestionRankingEngine;
import com.zoho.nlp.raz.autosuggestion.suggester.SuggestionValueHolder;
import com.zoho.nlp.raz.datamodelapi.RAZDataModelAPI;
import com.zoho.nlp.raz.function.EntityFunction;
import com.zoho.nlp.raz.mapper.RAZMapperUtil;
import com.zoho.nlp.raz.ner.RAZNERUtil;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.treedatastructure.trie.TreeConstants;
import com.zoho.nlp.util.NLPUtil;
import com.zoho.nlp.wordprediction.QueryCursorPos;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import opennlp.tools.util.Span;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * @packagename com.zoho.nlp.raz.autosuggestion<br><br>
 *
 * To get the valid column details for the templates. <br><br>
 *
 */
public class ASUtil {

    /**
     * Function-name sets loaded from ASEngineConstants arrays in array order; LinkedHashSet keeps
     * that order, and the getters return clones, so callers receive ordered copies and cannot
     * change these sets.
     */
    private static final LinkedHashSet<String> MEASUREFUNCTIONS_SET = new LinkedHashSet<>();
    private static final LinkedHashSet<String> DIMENSIONFUNCTIONS_SET = new LinkedHashSet<>();
    private static final LinkedHashSet<String> DATEFUNCTIONS_SET = new LinkedHashSet<>();
    private static final LinkedHashSet<String> BEST_DATEFUNCTIONS_SET = new LinkedHashSet<>();
    private static final LinkedHashSet<String> DATE_TYPE2_FUNCTIONS_SET = new LinkedHashSet<>();
    private static final LinkedHashSet<String> BEST_DATE_TYPE2_FUNCTIONS_SET = new LinkedHashSet<>();
    private static final LinkedHashSet<String> INITIAL_MEASUREFUNCTIONS_SET = new LinkedHashSet<>();
    /**
     * Template token to a sample value shown for it, such as "measure" to "sales"; the static
     * block also derives a stemmed copy of each value into the map below, keyed the same way.
     */
    private static final HashMap<String, String> TEMPLATE_WISE_DEFAULTVALUE = new HashMap<>();
    private static final HashMap<String, String> TEMPLATE_WISE_DEFAULTSTEMMEDVALUE = new HashMap<>();
    /**
     * Category membership sets used by the isDateCriteriaCategory, isNumericCriteriaCategory and
     * isStringCriteriaCategory checks; they are filled from TemplateConstants phrase arrays.
     */
    private static final Set<String> DATE_CRITERIA_CATEGORIES = new HashSet<>();
    private static final Set<String> NUMERIC_CRITERIA_CATEGORIES = new HashSet<>();
    private static final Set<String> STRING_CRITERIA_WITHOUTPARENT_CATEGORIES = new HashSet<>();
    /**
     * Date-criteria category to the phrase form of that category, with and without a leading
     * preposition; LinkedHashMap keeps the insertion order, which the cloning getters pass on.
     */
    private static final LinkedHashMap<String, String> DATECATEGORY_WISE_PHRASEWITHPREP = new LinkedHashMap<>();
    private static final LinkedHashMap<String, String> DATECATEGORY_WISE_PHRASEWITHOUTPREP = new LinkedHashMap<>();
    /**
     * Date-criteria template to the date functions it restricts, and date-function type to the
     * date-criteria templates it restricts; several keys share one set instance, and the getters
     * return those live sets.
     */
    private static final Map<String, Set<String>> DATETEMPLATE_WISE_RESTRICTEDFUNCTIONS = new HashMap<>();
    private static final Map<String, Set<String>> DATEFUNCTION_WISE_RESTRICTEDDATEFUNCTIONS = new HashMap<>();
    /**
     * Public and mutable: suggestion category name to its numeric code; getSuggestionCategoryCode
     * reads it and falls back to SUG_MISC for missing names.
     */
    public static final Map<String, Integer> SUGGESTION_VS_SUGGESTIONCODE = new HashMap<>();
    /**
     * Two-way code tables: each maps a name or ColumnType to a numeric code and is read in both
     * directions by the getTemplate/getTemplateCode style pairs below.
     */
    private static final BidirectionalMap<String, Integer> TOKEN_TYPEVSCODE = new BidirectionalMap<>();
    private static final BidirectionalMap<ColumnType, Integer> COLUMN_TYPEVSCODE = new BidirectionalMap<>();
    private static final BidirectionalMap<String, Integer> UITEMPLATE_TYPEVSCODE = new BidirectionalMap<>();

    /**
     * Column-type groups handed out as live sets by getDimensionColumnTypes and
     * getMeasureColumnTypes; any change a caller makes is seen by every later caller.
     */
    private static final Set<ColumnType> DIMENSION_COLUMNTYPE_SET = new HashSet<>();
    private static final Set<ColumnType> MEASURE_COLUMNTYPE_SET = new HashSet<>();

    /**
     * Matches text ending in one whitespace character; group 1 is an optional prefix that must
     * start with a non-whitespace character, group 2 is that final whitespace. For "sales " group
     * 1 is "sales"; for "  " group 1 is null.
     */
    private static Pattern startsWithAlphaNumEndsWithSpacePattern = Pattern.compile("(^\\S.*)?([\\t\\r\\n\\s])$");
    /**
     * Matches only strings made entirely of whitespace, at least one character long, so "" does
     * not match.
     */
    private static Pattern startsWithWhiteSpacePattern = Pattern.compile("^[\\t\\s]+$");
    /**
     * Matches a single ASCII space only; removeWhiteSpaces uses it, so tabs and newlines survive
     * removal.
     */
    private static Pattern replaceWhiteSpacePattern = Pattern.compile(" ");
    /**
     * Criteria preposition to the column types whose columns getMetaDataInfoForPrep fetches;
     * filled at the end of the static block.
     */
    private static final Map<CriteriaPreposition, Set<ColumnType>> CRITERIAPREPOSITION_VS_COLUMNTYPES = new HashMap<>();

    private final static Logger LOGGER = Logger.getLogger(ASUtil.class.getName());

    static {
        // Runs once at class load; the stemming pass further down calls NLPCoreFactory, so a
        // failure there surfaces as an ExceptionInInitializerError on first use of ASUtil.
        MEASUREFUNCTIONS_SET.addAll(Arrays.asList(ASEngineConstants.POSSIBLE_MEASURE_FUNCTIONS));
        DIMENSIONFUNCTIONS_SET.addAll(Arrays.asList(ASEngineConstants.POSSIBLE_DIMENSION_FUNCTIONS));
        DATEFUNCTIONS_SET.addAll(Arrays.asList(ASEngineConstants.POSSIBLE_DATE_FUNCTIONS));
        BEST_DATEFUNCTIONS_SET.addAll(Arrays.asList(ASEngineConstants.BEST_DATE_FUNCTIONS));
        DATE_TYPE2_FUNCTIONS_SET.addAll(Arrays.asList(ASEngineConstants.POSSIBLE_DATETYPE2_FUNCTIONS));
        BEST_DATE_TYPE2_FUNCTIONS_SET.addAll(Arrays.asList(ASEngineConstants.BEST_DATETYPE2_FUNCTIONS));
        INITIAL_MEASUREFUNCTIONS_SET.addAll(Arrays.asList(ASEngineConstants.INITIAL_MEASUREFUNCTIONS));

        //Default values for Template.
        TEMPLATE_WISE_DEFAULTVALUE.put("dimension", "product");
        TEMPLATE_WISE_DEFAULTVALUE.put("measure", "sales");
        TEMPLATE_WISE_DEFAULTVALUE.put("datecriteriakey", "order-date");
        TEMPLATE_WISE_DEFAULTVALUE.put("stringcriteriakey", "category");
        TEMPLATE_WISE_DEFAULTVALUE.put("numericcriteriakey", "profit");
        TEMPLATE_WISE_DEFAULTVALUE.put("measurefunction", "total");
        TEMPLATE_WISE_DEFAULTVALUE.put("dimensionfunction", "actual");
        TEMPLATE_WISE_DEFAULTVALUE.put("datefunction", "yearly");
        TEMPLATE_WISE_DEFAULTVALUE.put("datefunctiontype2", "year");
        TEMPLATE_WISE_DEFAULTVALUE.put("datecriteria", "2016");
        TEMPLATE_WISE_DEFAULTVALUE.put("implicit", "today");
        TEMPLATE_WISE_DEFAULTVALUE.put("relativedate", "last year");
        TEMPLATE_WISE_DEFAULTVALUE.put("month", "march");
        TEMPLATE_WISE_DEFAULTVALUE.put("quarter", "first quarter");
        TEMPLATE_WISE_DEFAULTVALUE.put("weekname", "sunday");
        TEMPLATE_WISE_DEFAULTVALUE.put("year", "2016");
        TEMPLATE_WISE_DEFAULTVALUE.put("month_year", "march 2016");
        TEMPLATE_WISE_DEFAULTVALUE.put("day_month_year", "2nd march 2016");
        TEMPLATE_WISE_DEFAULTVALUE.put("day_year", "2nd 2016");
        TEMPLATE_WISE_DEFAULTVALUE.put("date", "02/03/1994");
        TEMPLATE_WISE_DEFAULTVALUE.put("week", "week 1");
        TEMPLATE_WISE_DEFAULTVALUE.put("week_year", "week 1 OF 2016");
        TEMPLATE_WISE_DEFAULTVALUE.put("quarter_year", "1st quarter of 2016");
        TEMPLATE_WISE_DEFAULTVALUE.put("rangedate", "from 2010 to 2016");
        TEMPLATE_WISE_DEFAULTVALUE.put("numericcriteria", "10000");
        TEMPLATE_WISE_DEFAULTVALUE.put("greater", "above 10000");
        TEMPLATE_WISE_DEFAULTVALUE.put("lesser", "below 10000");
        TEMPLATE_WISE_DEFAULTVALUE.put("range", "between 10000 and 20000");
        TEMPLATE_WISE_DEFAULTVALUE.put("criteria", "acme");
        TEMPLATE_WISE_DEFAULTVALUE.put("in_criteria", "acme");
        TEMPLATE_WISE_DEFAULTVALUE.put("on_criteria", "acme");
        TEMPLATE_WISE_DEFAULTVALUE.put("for_criteria", "acme");
        TEMPLATE_WISE_DEFAULTVALUE.put("by_criteria", "acme");
        TEMPLATE_WISE_DEFAULTVALUE.put("criteria_withparent", "acme");
        TEMPLATE_WISE_DEFAULTVALUE.put("topbottom", "top 10");

        // Builds the stemmed default for each template by splitting the sample value on spaces,
        // stemming every token and rejoining with single spaces; "last year" becomes the stems of
        // "last" and "year" joined by one space.
        for (Iterator<Map.Entry<String, String>> iterator = TEMPLATE_WISE_DEFAULTVALUE.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, String> entry = iterator.next();
            String key = entry.getKey();
            String value = entry.getValue();
            String[] valueTokens = splitByWhilteSpace(value);
            String[] stemmedTokens = getStemmedTokens(valueTokens);
            String stemmedValue = mergeByWhiteSpace(stemmedTokens);
            TEMPLATE_WISE_DEFAULTSTEMMEDVALUE.put(key, stemmedValue);
        }

        // These three sets decide which category names count as date, numeric or string criteria
        // for the membership checks near the end of the class.
        DATE_CRITERIA_CATEGORIES.addAll(Arrays.asList(TemplateConstants.ASTEMPLATE_DC_WITHOUT_PREP_PHRASES));
        NUMERIC_CRITERIA_CATEGORIES.addAll(Arrays.asList(TemplateConstants.ASTEMPLATE_NC_ALL_WITHOUT_PREP_PHRASES));
        STRING_CRITERIA_WITHOUTPARENT_CATEGORIES.addAll(Arrays.asList(TemplateConstants.ASTEMPLATE_SC_WITHOUT_PREP_PHRASES));

        // With-preposition forms: month and year style categories take "in", day style ones "on",
        // implicit and rangedate take "is", relativedate takes "for".
        DATECATEGORY_WISE_PHRASEWITHPREP.put("year", "in year");
        DATECATEGORY_WISE_PHRASEWITHPREP.put("month_year", "in month_year");
        DATECATEGORY_WISE_PHRASEWITHPREP.put("month", "in month");
        DATECATEGORY_WISE_PHRASEWITHPREP.put("day", "on day");
        DATECATEGORY_WISE_PHRASEWITHPREP.put("day_month_year", "on day_month_year");
        DATECATEGORY_WISE_PHRASEWITHPREP.put("day_year", "on day_year");
        DATECATEGORY_WISE_PHRASEWITHPREP.put("day_month", "on day_month");
        DATECATEGORY_WISE_PHRASEWITHPREP.put("date", "on date");
        DATECATEGORY_WISE_PHRASEWITHPREP.put("week", "in week");
        DATECATEGORY_WISE_PHRASEWITHPREP.put("week_year", "in week_year");
        DATECATEGORY_WISE_PHRASEWITHPREP.put("quarter", "in quarter");
        DATECATEGORY_WISE_PHRASEWITHPREP.put("quarter_year", "in quarter_year");
        DATECATEGORY_WISE_PHRASEWITHPREP.put("weekname", "on weekname");
        DATECATEGORY_WISE_PHRASEWITHPREP.put("implicit", "is implicit");
        DATECATEGORY_WISE_PHRASEWITHPREP.put("rangedate", "is rangedate");
        DATECATEGORY_WISE_PHRASEWITHPREP.put("relativedate", "for relativedate");

        // Without-preposition forms map each category to its own name, giving callers the same key
        // order as the map above.
        DATECATEGORY_WISE_PHRASEWITHOUTPREP.put("year", "year");
        DATECATEGORY_WISE_PHRASEWITHOUTPREP.put("month_year", "month_year");
        DATECATEGORY_WISE_PHRASEWITHOUTPREP.put("month", "month");
        DATECATEGORY_WISE_PHRASEWITHOUTPREP.put("day", "day");
        DATECATEGORY_WISE_PHRASEWITHOUTPREP.put("day_month_year", "day_month_year");
        DATECATEGORY_WISE_PHRASEWITHOUTPREP.put("day_year", "day_year");
        DATECATEGORY_WISE_PHRASEWITHOUTPREP.put("day_month", "day_month");
        DATECATEGORY_WISE_PHRASEWITHOUTPREP.put("date", "date");
        DATECATEGORY_WISE_PHRASEWITHOUTPREP.put("week", "week");
        DATECATEGORY_WISE_PHRASEWITHOUTPREP.put("week_year", "week_year");
        DATECATEGORY_WISE_PHRASEWITHOUTPREP.put("quarter", "quarter");
        DATECATEGORY_WISE_PHRASEWITHOUTPREP.put("quarter_year", "quarter_year");
        DATECATEGORY_WISE_PHRASEWITHOUTPREP.put("weekname", "weekname");
        DATECATEGORY_WISE_PHRASEWITHOUTPREP.put("implicit", "implicit");
        DATECATEGORY_WISE_PHRASEWITHOUTPREP.put("rangedate", "rangedate");
        DATECATEGORY_WISE_PHRASEWITHOUTPREP.put("relativedate", "relativedate");

        //Restricted Functions for the Calendar type template
        Set<String> restrictedFunctionsForYear = new HashSet<>();
        // Each finer calendar grain restricts everything coarser plus its own names: year holds 2
        // entries, quarter 5, month 8, week 11, day 14 and hour 17, each set extending the
        // previous one.
        restrictedFunctionsForYear.add("yearly");
        restrictedFunctionsForYear.add("year");

        Set<String> restrictedFunctionsForQuarter = new HashSet<>();
        restrictedFunctionsForQuarter.add("yearly");
        restrictedFunctionsForQuarter.add("year");
        restrictedFunctionsForQuarter.add("quarterly");
        restrictedFunctionsForQuarter.add("seasonal quarter");
        restrictedFunctionsForQuarter.add("quarter");

        Set<String> restrictedFunctionsForMonth = new HashSet<>();
        restrictedFunctionsForMonth.add("yearly");
        restrictedFunctionsForMonth.add("year");
        restrictedFunctionsForMonth.add("quarterly");
        restrictedFunctionsForMonth.add("seasonal quarter");
        restrictedFunctionsForMonth.add("quarter");
        restrictedFunctionsForMonth.add("monthly");
        restrictedFunctionsForMonth.add("seasonal month");
        restrictedFunctionsForMonth.add("month");

        Set<String> restrictedFunctionsForWeek = new HashSet<>();
        restrictedFunctionsForWeek.add("yearly");
        restrictedFunctionsForWeek.add("year");
        restrictedFunctionsForWeek.add("quarterly");
        restrictedFunctionsForWeek.add("seasonal quarter");
        restrictedFunctionsForWeek.add("quarter");
        restrictedFunctionsForWeek.add("monthly");
        restrictedFunctionsForWeek.add("seasonal month");
        restrictedFunctionsForWeek.add("month");
        restrictedFunctionsForWeek.add("weekly");
        restrictedFunctionsForWeek.add("seasonal week");
        restrictedFunctionsForWeek.add("week");

        Set<String> restrictedFunctionsForDay = new HashSet<>();
        restrictedFunctionsForDay.add("yearly");
        restrictedFunctionsForDay.add("year");
        restrictedFunctionsForDay.add("quarterly");
        restrictedFunctionsForDay.add("seasonal quarter");
        restrictedFunctionsForDay.add("quarter");
        restrictedFunctionsForDay.add("monthly");
        restrictedFunctionsForDay.add("seasonal month");
        restrictedFunctionsForDay.add("month");
        restrictedFunctionsForDay.add("weekly");
        restrictedFunctionsForDay.add("seasonal week");
        restrictedFunctionsForDay.add("week");
        restrictedFunctionsForDay.add("daily");
        restrictedFunctionsForDay.add("day");
        restrictedFunctionsForDay.add("date");

        Set<String> restrictedFunctionsForHour = new HashSet<>();
        restrictedFunctionsForHour.add("yearly");
        restrictedFunctionsForHour.add("year");
        restrictedFunctionsForHour.add("quarterly");
        restrictedFunctionsForHour.add("seasonal quarter");
        restrictedFunctionsForHour.add("quarter");
        restrictedFunctionsForHour.add("monthly");
        restrictedFunctionsForHour.add("seasonal month");
        restrictedFunctionsForHour.add("month");
        restrictedFunctionsForHour.add("weekly");
        restrictedFunctionsForHour.add("seasonal week");
        restrictedFunctionsForHour.add("week");
        restrictedFunctionsForHour.add("daily");
        restrictedFunctionsForHour.add("day");
        restrictedFunctionsForHour.add("date");
        restrictedFunctionsForHour.add("hourly");
        restrictedFunctionsForHour.add("hour");
        restrictedFunctionsForHour.add("date and time");

        // Templates of the same grain share one set object, for example "quarter" and
        // "quarter_year"; "implicit" uses the day set, and templates such as "weekname",
        // "rangedate" and "relativedate" have no entry, so the getter returns null for them.
        DATETEMPLATE_WISE_RESTRICTEDFUNCTIONS.put("year", restrictedFunctionsForYear);
        DATETEMPLATE_WISE_RESTRICTEDFUNCTIONS.put("quarter", restrictedFunctionsForQuarter);
        DATETEMPLATE_WISE_RESTRICTEDFUNCTIONS.put("quarter_year", restrictedFunctionsForQuarter);
        DATETEMPLATE_WISE_RESTRICTEDFUNCTIONS.put("month", restrictedFunctionsForMonth);
        DATETEMPLATE_WISE_RESTRICTEDFUNCTIONS.put("month_year", restrictedFunctionsForMonth);
        DATETEMPLATE_WISE_RESTRICTEDFUNCTIONS.put("week_year", restrictedFunctionsForWeek);
        DATETEMPLATE_WISE_RESTRICTEDFUNCTIONS.put("week", restrictedFunctionsForWeek);
        DATETEMPLATE_WISE_RESTRICTEDFUNCTIONS.put("day", restrictedFunctionsForDay);
        DATETEMPLATE_WISE_RESTRICTEDFUNCTIONS.put("day_month_year", restrictedFunctionsForDay);
        DATETEMPLATE_WISE_RESTRICTEDFUNCTIONS.put("day_year", restrictedFunctionsForDay);
        DATETEMPLATE_WISE_RESTRICTEDFUNCTIONS.put("day_month", restrictedFunctionsForDay);
        DATETEMPLATE_WISE_RESTRICTEDFUNCTIONS.put("date", restrictedFunctionsForDay);
        DATETEMPLATE_WISE_RESTRICTEDFUNCTIONS.put("implicit", restrictedFunctionsForDay);
        DATETEMPLATE_WISE_RESTRICTEDFUNCTIONS.put("hour", restrictedFunctionsForHour);
        DATETEMPLATE_WISE_RESTRICTEDFUNCTIONS.put("hour", restrictedFunctionsForHour);

        /*
         Restricted Date Criteria templates for the Calendar type functions.
         */
        Set<String> restictedDateCriteriaForYearFunction = new HashSet<>();
        // Date-criteria templates blocked for each date-function grain: a year function blocks
        // every listed template, while finer functions block fewer, for example the date-time set
        // holds only the day-level templates and "implicit".
        restictedDateCriteriaForYearFunction.add("year");
        restictedDateCriteriaForYearFunction.add("month_year");
        restictedDateCriteriaForYearFunction.add("month");
        restictedDateCriteriaForYearFunction.add("day");
        restictedDateCriteriaForYearFunction.add("day_month_year");
        restictedDateCriteriaForYearFunction.add("day_year");
        restictedDateCriteriaForYearFunction.add("day_month");
        restictedDateCriteriaForYearFunction.add("date");
        restictedDateCriteriaForYearFunction.add("week");
        restictedDateCriteriaForYearFunction.add("week_year");
        restictedDateCriteriaForYearFunction.add("quarter");
        restictedDateCriteriaForYearFunction.add("quarter_year");
        restictedDateCriteriaForYearFunction.add("weekname");
        restictedDateCriteriaForYearFunction.add("implicit");
        restictedDateCriteriaForYearFunction.add("hour");

        Set<String> restictedDateCriteriaForQuarterFunction = new HashSet<>();
        restictedDateCriteriaForQuarterFunction.add("month_year");
        restictedDateCriteriaForQuarterFunction.add("month");
        restictedDateCriteriaForQuarterFunction.add("day");
        restictedDateCriteriaForQuarterFunction.add("day_month_year");
        restictedDateCriteriaForQuarterFunction.add("day_year");
        restictedDateCriteriaForQuarterFunction.add("day_month");
        restictedDateCriteriaForQuarterFunction.add("date");
        restictedDateCriteriaForQuarterFunction.add("week");
        restictedDateCriteriaForQuarterFunction.add("week_year");
        restictedDateCriteriaForQuarterFunction.add("quarter");
        restictedDateCriteriaForQuarterFunction.add("quarter_year");
        restictedDateCriteriaForQuarterFunction.add("weekname");
        restictedDateCriteriaForQuarterFunction.add("implicit");
        restictedDateCriteriaForQuarterFunction.add("hour");

        Set<String> restictedDateCriteriaForMonthFunction = new HashSet<>();
        restictedDateCriteriaForMonthFunction.add("month_year");
        restictedDateCriteriaForMonthFunction.add("month");
        restictedDateCriteriaForMonthFunction.add("day");
        restictedDateCriteriaForMonthFunction.add("day_month_year");
        restictedDateCriteriaForMonthFunction.add("day_year");
        restictedDateCriteriaForMonthFunction.add("day_month");
        restictedDateCriteriaForMonthFunction.add("date");
        restictedDateCriteriaForMonthFunction.add("week");
        restictedDateCriteriaForMonthFunction.add("week_year");
        restictedDateCriteriaForMonthFunction.add("weekname");
        restictedDateCriteriaForMonthFunction.add("implicit");
        restictedDateCriteriaForMonthFunction.add("hour");

        Set<String> restictedDateCriteriaForWeekFunction = new HashSet<>();
        restictedDateCriteriaForWeekFunction.add("day");
        restictedDateCriteriaForWeekFunction.add("day_month_year");
        restictedDateCriteriaForWeekFunction.add("day_year");
        restictedDateCriteriaForWeekFunction.add("day_month");
        restictedDateCriteriaForWeekFunction.add("date");
        restictedDateCriteriaForWeekFunction.add("week");
        restictedDateCriteriaForWeekFunction.add("week_year");
        restictedDateCriteriaForWeekFunction.add("weekname");
        restictedDateCriteriaForWeekFunction.add("implicit");
        restictedDateCriteriaForWeekFunction.add("hour");

        Set<String> restictedDateCriteriaForDateFunction = new HashSet<>();
        restictedDateCriteriaForDateFunction.add("day");
        restictedDateCriteriaForDateFunction.add("day_month_year");
        restictedDateCriteriaForDateFunction.add("day_year");
        restictedDateCriteriaForDateFunction.add("day_month");
        restictedDateCriteriaForDateFunction.add("date");
        restictedDateCriteriaForDateFunction.add("implicit");
        restictedDateCriteriaForDateFunction.add("hour");

        Set<String> restictedDateCriteriaForDateTimeFunction = new HashSet<>();
        restictedDateCriteriaForDateTimeFunction.add("day");
        restictedDateCriteriaForDateTimeFunction.add("day_month_year");
        restictedDateCriteriaForDateTimeFunction.add("day_year");
        restictedDateCriteriaForDateTimeFunction.add("day_month");
        restictedDateCriteriaForDateTimeFunction.add("date");
        restictedDateCriteriaForDateTimeFunction.add("implicit");

        // Keys are date-function types; absolute and plain forms of one grain share a set, "day"
        // shares the set used for "week" and "absweek", and "fulldate" and "datetime" use their
        // own sets.
        DATEFUNCTION_WISE_RESTRICTEDDATEFUNCTIONS.put("year", restictedDateCriteriaForYearFunction);
        DATEFUNCTION_WISE_RESTRICTEDDATEFUNCTIONS.put("absquarter", restictedDateCriteriaForQuarterFunction);
        DATEFUNCTION_WISE_RESTRICTEDDATEFUNCTIONS.put("quarter", restictedDateCriteriaForQuarterFunction);
        DATEFUNCTION_WISE_RESTRICTEDDATEFUNCTIONS.put("absmonth", restictedDateCriteriaForMonthFunction);
        DATEFUNCTION_WISE_RESTRICTEDDATEFUNCTIONS.put("month", restictedDateCriteriaForMonthFunction);
        DATEFUNCTION_WISE_RESTRICTEDDATEFUNCTIONS.put("absweek", restictedDateCriteriaForWeekFunction);
        DATEFUNCTION_WISE_RESTRICTEDDATEFUNCTIONS.put("week", restictedDateCriteriaForWeekFunction);
        DATEFUNCTION_WISE_RESTRICTEDDATEFUNCTIONS.put("fulldate", restictedDateCriteriaForDateFunction);
        DATEFUNCTION_WISE_RESTRICTEDDATEFUNCTIONS.put("day", restictedDateCriteriaForWeekFunction);
        DATEFUNCTION_WISE_RESTRICTEDDATEFUNCTIONS.put("datetime", restictedDateCriteriaForDateTimeFunction);

        // Token type name to its JSON code; getTemplate and getTemplateCode read this table in
        // opposite directions, so each code must map to one name.
        TOKEN_TYPEVSCODE.put("dimension", ASJSONConstants.TYPE_DIMENSION_CODE);
        TOKEN_TYPEVSCODE.put("datefunction", ASJSONConstants.TYPE_DATEFUNCTION_CODE);
        TOKEN_TYPEVSCODE.put("measure", ASJSONConstants.TYPE_MEASURE_CODE);
        TOKEN_TYPEVSCODE.put("group", ASJSONConstants.TYPE_GROUP_CODE);
        TOKEN_TYPEVSCODE.put("criteria", ASJSONConstants.TYPE_CRITERIA_CODE);
        TOKEN_TYPEVSCODE.put("negation", ASJSONConstants.TYPE_NEGATION_CODE);
        TOKEN_TYPEVSCODE.put("datecriteria", ASJSONConstants.TYPE_DATECRITERIA_CODE);
        TOKEN_TYPEVSCODE.put("topbottom", ASJSONConstants.TYPE_TOPBOTTOM_CODE);
        TOKEN_TYPEVSCODE.put("numericcriteria", ASJSONConstants.TYPE_NUMERICCRITERIA_CODE);
        TOKEN_TYPEVSCODE.put("range", ASJSONConstants.TYPE_RANGE_CODE);
        TOKEN_TYPEVSCODE.put("greater", ASJSONConstants.TYPE_GREATER_CODE);
        TOKEN_TYPEVSCODE.put("lesser", ASJSONConstants.TYPE_LESSER_CODE);
        TOKEN_TYPEVSCODE.put("function", ASJSONConstants.TYPE_FUNCTION_CODE);
        TOKEN_TYPEVSCODE.put("windowfunction", ASJSONConstants.TYPE_WINDOWFUNCTION_CODE);
        TOKEN_TYPEVSCODE.put("criteriaKey", ASJSONConstants.TYPE_CRITERIAKEY_CODE);
        TOKEN_TYPEVSCODE.put("sort", ASJSONConstants.TYPE_SORT_CODE);
        TOKEN_TYPEVSCODE.put("reporttype", ASJSONConstants.TYPE_REPORTTYPE_CODE);
        TOKEN_TYPEVSCODE.put("table", ASJSONConstants.TYPE_TABLE_CODE);
        TOKEN_TYPEVSCODE.put("other", ASJSONConstants.TYPE_OTHER_CODE);
        TOKEN_TYPEVSCODE.put("querysuggestion", ASJSONConstants.TYPE_QUERYSUGGESTION);
        TOKEN_TYPEVSCODE.put("column", ASJSONConstants.TYPE_COLUMN);
        TOKEN_TYPEVSCODE.put("whType", ASJSONConstants.TYPE_WHTYPE);

        // Every ColumnType used by the suggestion JSON gets a numeric code here; getColTypeCode
        // and getColType translate in each direction.
        COLUMN_TYPEVSCODE.put(ColumnType.PLAIN, ASJSONConstants.PLAIN_CODE);
        COLUMN_TYPEVSCODE.put(ColumnType.MULTI_LINE, ASJSONConstants.MULTI_LINE_CODE);
        COLUMN_TYPEVSCODE.put(ColumnType.EMAIL, ASJSONConstants.EMAIL_CODE);
        COLUMN_TYPEVSCODE.put(ColumnType.URL, ASJSONConstants.URL_CODE);
        COLUMN_TYPEVSCODE.put(ColumnType.AUTO, ASJSONConstants.AUTO_CODE);
        COLUMN_TYPEVSCODE.put(ColumnType.NUMBER, ASJSONConstants.NUMBER_CODE);
        COLUMN_TYPEVSCODE.put(ColumnType.POSITIVE_NUMBER, ASJSONConstants.POSITIVE_NUMBER_CODE);
        COLUMN_TYPEVSCODE.put(ColumnType.DECIMAL_NUMBER, ASJSONConstants.DECIMAL_NUMBER_CODE);
        COLUMN_TYPEVSCODE.put(ColumnType.CURRENCY, ASJSONConstants.CURRENCY_CODE);
        COLUMN_TYPEVSCODE.put(ColumnType.PERCENT, ASJSONConstants.PERCENT_CODE);
        COLUMN_TYPEVSCODE.put(ColumnType.GEO, ASJSONConstants.GEO_CODE);
        COLUMN_TYPEVSCODE.put(ColumnType.DATE, ASJSONConstants.DATE_CODE);
        COLUMN_TYPEVSCODE.put(ColumnType.BOOLEAN, ASJSONConstants.BOOLEAN_CODE);
        COLUMN_TYPEVSCODE.put(ColumnType.PERSON, ASJSONConstants.PERSON_CODE);
        COLUMN_TYPEVSCODE.put(ColumnType.ORG, ASJSONConstants.ORG_CODE);
        COLUMN_TYPEVSCODE.put(ColumnType.ENUM, ASJSONConstants.ENUM_CODE);
        COLUMN_TYPEVSCODE.put(ColumnType.NO_TYPE, ASJSONConstants.NO_TYPE_CODE);

        // UI template names and their codes, read by getUITemplate and getUITemplateCode.
        UITEMPLATE_TYPEVSCODE.put("table", ASJSONConstants.UITEMPLATE_TABLE_CODE);
        UITEMPLATE_TYPEVSCODE.put("tableAndColumn", ASJSONConstants.UITEMPLATE_TABLECOLUMN_CODE);
        UITEMPLATE_TYPEVSCODE.put("noTableAndColumn", ASJSONConstants.UITEMPLATE_NO_TABLE_COLUMN_CODE);

        // Suggestion category names accepted by getSuggestionCategoryCode; note that "filter" maps
        // to the criteria-key code.
        SUGGESTION_VS_SUGGESTIONCODE.put("dimension", ASJSONConstants.SUG_DIMENSION);
        SUGGESTION_VS_SUGGESTIONCODE.put("measure", ASJSONConstants.SUG_MEASURE);
        SUGGESTION_VS_SUGGESTIONCODE.put("column", ASJSONConstants.SUG_COLUMN);
        SUGGESTION_VS_SUGGESTIONCODE.put("filter", ASJSONConstants.SUG_CRITERIAKEY);
        SUGGESTION_VS_SUGGESTIONCODE.put("function", ASJSONConstants.SUG_FUNCTION);
        SUGGESTION_VS_SUGGESTIONCODE.put("datecriteria", ASJSONConstants.SUG_DATECR);
        SUGGESTION_VS_SUGGESTIONCODE.put("criteria", ASJSONConstants.SUG_STRCR);
        SUGGESTION_VS_SUGGESTIONCODE.put("numericcriteria", ASJSONConstants.SUG_NUMCR);
        SUGGESTION_VS_SUGGESTIONCODE.put("reporttype", ASJSONConstants.SUG_REPORTSTYPE);
        SUGGESTION_VS_SUGGESTIONCODE.put("sort", ASJSONConstants.SUG_SORT);
        SUGGESTION_VS_SUGGESTIONCODE.put("misc", ASJSONConstants.SUG_MISC);
        SUGGESTION_VS_SUGGESTIONCODE.put("topbottom", ASJSONConstants.SUG_TOPBOT);
        SUGGESTION_VS_SUGGESTIONCODE.put("datefunction", ASJSONConstants.SUG_DATEFUNCTION);
        SUGGESTION_VS_SUGGESTIONCODE.put("querysuggestion", ASJSONConstants.TYPE_QUERYSUGGESTION);

        // Column types treated as dimensions; DATE and GEO are included here, while numeric types
        // belong to the measure set below.
        DIMENSION_COLUMNTYPE_SET.add(ColumnType.PLAIN);
        DIMENSION_COLUMNTYPE_SET.add(ColumnType.MULTI_LINE);
        DIMENSION_COLUMNTYPE_SET.add(ColumnType.EMAIL);
        DIMENSION_COLUMNTYPE_SET.add(ColumnType.URL);
        DIMENSION_COLUMNTYPE_SET.add(ColumnType.GEO);
        DIMENSION_COLUMNTYPE_SET.add(ColumnType.DATE);
        DIMENSION_COLUMNTYPE_SET.add(ColumnType.BOOLEAN);

        // Column types treated as measures: the numeric, currency and percent types.
        MEASURE_COLUMNTYPE_SET.add(ColumnType.NUMBER);
        MEASURE_COLUMNTYPE_SET.add(ColumnType.POSITIVE_NUMBER);
        MEASURE_COLUMNTYPE_SET.add(ColumnType.DECIMAL_NUMBER);
        MEASURE_COLUMNTYPE_SET.add(ColumnType.CURRENCY);
        MEASURE_COLUMNTYPE_SET.add(ColumnType.PERCENT);

        /**
         * For Criteria prepositions 'by' and 'for' -> PERSON, ORG, ENUM, PLAIN,
         * EMAIL and URL Columns; 'for' also takes GEO Columns.
         */
        HashSet<ColumnType> prepByColumnTypes = new LinkedHashSet();
        // Base set for 'by' in the order PERSON, ORG, ENUM, PLAIN, EMAIL, URL; clone keeps the
        // LinkedHashSet runtime class, so each stored copy iterates in this order.
        prepByColumnTypes.add(ColumnType.PERSON);
        prepByColumnTypes.add(ColumnType.ORG);
        prepByColumnTypes.add(ColumnType.ENUM);
        prepByColumnTypes.add(ColumnType.PLAIN);
        prepByColumnTypes.add(ColumnType.EMAIL);
        prepByColumnTypes.add(ColumnType.URL);
        // BY gets its own copy so adding GEO to the FOR copy on the next lines does not leak into
        // BY.
        CRITERIAPREPOSITION_VS_COLUMNTYPES.put(CriteriaPreposition.BY, (HashSet<ColumnType>) prepByColumnTypes.clone());
        HashSet<ColumnType> prepForColumnTypes = (HashSet<ColumnType>) prepByColumnTypes.clone();
        prepForColumnTypes.add(ColumnType.GEO);
        CRITERIAPREPOSITION_VS_COLUMNTYPES.put(CriteriaPreposition.FOR, prepForColumnTypes);

        /**
         * For Criteria prepositions 'in', 'at' and 'on' -> GEO Columns
         */
        HashSet<ColumnType> prepInColumnTypes = new LinkedHashSet();
        // IN, AT and ON each receive a separate copy of the single-GEO set, so the three map
        // values are distinct objects.
        prepInColumnTypes.add(ColumnType.GEO);
        CRITERIAPREPOSITION_VS_COLUMNTYPES.put(CriteriaPreposition.IN, (HashSet<ColumnType>) prepInColumnTypes.clone());
        CRITERIAPREPOSITION_VS_COLUMNTYPES.put(CriteriaPreposition.AT, (HashSet<ColumnType>) prepInColumnTypes.clone());
        CRITERIAPREPOSITION_VS_COLUMNTYPES.put(CriteriaPreposition.ON, (HashSet<ColumnType>) prepInColumnTypes.clone());
    }

    /**
     *
     * To get the virtual ID for the given original ID relative to the DB ID.
     * Original IDs below the DB ID are mapped to negative virtual IDs.
     *
     * @param dbID
     * @param originalID
     * @return
     */
    public static Long getVirtualID(Long dbID, Long originalID) {
        // Round trip with getOriginalID: for dbID 1000 and originalID 1005 the result is 5; for
        // originalID 7 the difference is -993, so -(7 + 1) = -8 is returned. Null arguments fail
        // on unboxing.
        Long virtualColumnID = originalID - dbID;
        if (virtualColumnID < 0) {
            return -(originalID + 1);
        }
        return virtualColumnID;
    }

    /**
     * To get the original ID for the given virtual ID.
     *
     * @param dbID
     * @param virtualID
     * @return
     */
    public static Long getOriginalID(Long dbID, Long virtualID) {
        // Reverses getVirtualID: a negative virtual ID v gives -(v + 1), so -8 gives 7; a
        // non-negative one is added to dbID, so 5 with dbID 1000 gives 1005.
        if (virtualID < 0) {
            return -(virtualID + 1);
        }
        return dbID + virtualID;
    }

    /**
     * To get the UI Template for the given UI template code.
     *
     * @param uiTemplateCode
     * @return
     */
    public static String getUITemplate(Integer uiTemplateCode) {
        // Null code returns null without touching the table; otherwise the code is looked up on
        // the value side of the two-way map.
        if (uiTemplateCode != null) {
            return UITEMPLATE_TYPEVSCODE.getKey(uiTemplateCode);
        }
        return null;
    }

    /**
     * To get the UI Template code for the given UI Template.
     *
     * @param uiTemplate
     * @return
     */
    public static Integer getUITemplateCode(String uiTemplate) {
        // Null template name returns null; otherwise the name is looked up on the key side to get
        // its code.
        if (uiTemplate != null) {
            return UITEMPLATE_TYPEVSCODE.getVal(uiTemplate);
        }
        return null;
    }

    /**
     * To get the Column Type for the given Column code.
     *
     * @param colTypeCode
     * @return
     */
    public ColumnType getColType(Integer colTypeCode) {
        // Instance method, unlike its neighbours, so a caller needs an ASUtil object; the lookup
        // itself reads only the static table.
        if (colTypeCode != null) {
            return COLUMN_TYPEVSCODE.getKey(colTypeCode);
        }
        return null;
    }

    /**
     * To get the Column Type code for the given Column type.
     *
     * @param columnType
     * @return
     */
    public static Integer getColTypeCode(ColumnType columnType) {
        // Null column type returns null; otherwise the type's JSON code comes from the two-way
        // column table.
        if (columnType != null) {
            return COLUMN_TYPEVSCODE.getVal(columnType);
        }
        return null;
    }

    /**
     * To get the template for the given template code
     *
     * @param templateCode
     * @return
     */
    public static String getTemplate(Integer templateCode) {
        // Code to template-token name through the token table; null returns null.
        if (templateCode != null) {
            return TOKEN_TYPEVSCODE.getKey(templateCode);
        }
        return null;
    }

    /**
     * To get the template code for the given template.
     *
     * @param template
     * @return
     */
    public static Integer getTemplateCode(String template) {
        // Template-token name to code through the token table; null returns null.
        if (template != null) {
            return TOKEN_TYPEVSCODE.getVal(template);
        }
        return null;
    }

    /**
     * To get the suggestion category code for the given suggestion category.
     *
     * @param suggestionCategory
     * @return
     */
    public static Integer getSuggestionCategoryCode(String suggestionCategory) {
        // Unknown names fall back to SUG_MISC; a null category also does, because
        // HashMap.containsKey(null) is false here. Example: "sort" gives SUG_SORT, "xyz" gives
        // SUG_MISC.
        if (SUGGESTION_VS_SUGGESTIONCODE != null) {
            if (SUGGESTION_VS_SUGGESTIONCODE.containsKey(suggestionCategory)) {
                return SUGGESTION_VS_SUGGESTIONCODE.get(suggestionCategory);
            } else {
                return ASJSONConstants.SUG_MISC;
            }
        }
        return ASJSONConstants.SUG_MISC;
    }

    /**
     * To get valid column details among possible column details.
     *
     * @param possibleMetaDataInformation
     * @param candidateMetaDataInformation
     * @return
     */
    public static MetaDataInfo[] getValidMetaDataInformation(MetaDataInfo[] possibleMetaDataInformation, MetaDataInfo[] candidateMetaDataInformation) {
        // Keeps entries of the possible array whose column ID appears among the candidates, in the
        // possible array's order.
        List<MetaDataInfo> validMetaDataInformation = new ArrayList<>();
        Set<Long> candidateColumnIDS = new HashSet<>();
        if (candidateMetaDataInformation != null) {
            for (int i = 0; i < candidateMetaDataInformation.length; i++) {
                candidateColumnIDS.add(candidateMetaDataInformation[i].getColumnID());
            }
        }
        // With no candidate IDs (null or empty candidate array) the possible array itself is
        // returned, the same reference and possibly null, rather than a filtered copy.
        if (candidateColumnIDS.isEmpty()) {
            return possibleMetaDataInformation;
        }
        // A null possible array with non-empty candidates yields an empty array.
        if (possibleMetaDataInformation != null) {
            for (MetaDataInfo columnDetails : possibleMetaDataInformation) {
                Long columnID = columnDetails.getColumnID();
                if (candidateColumnIDS.contains(columnID)) {
                    validMetaDataInformation.add(columnDetails);
                }
            }
        }
        return validMetaDataInformation.toArray(new MetaDataInfo[validMetaDataInformation.size()]);
    }

    /**
     * To get the column details among the given column IDS.
     *
     * @param columnIDS
     * @param dbID
     * @param clusterId
     * @return
     */
    public static MetaDataInfo[] getMetaDataInformationForIDS(Set<IDHolder> columnIDS, Long dbID, Long clusterId) {
        // Thin pass-through to DataModelAPI; the IDHolder set, database ID and cluster ID are
        // forwarded unchanged.
        return DataModelAPI.getMetaCandidates(columnIDS, dbID, clusterId);
    }

    /**
     * To get the display name wise column details.
     *
     * @param columnDetails
     * @return
     */
    public static Map<String, List<MetaDataInfo>> getDisplayNameWiseMetaDataInformation(MetaDataInfo[] columnDetails) {
        // First pass groups columns by lower-cased query name, keeping first-seen order through
        // LinkedHashMap.
        Map<String, List<MetaDataInfo>> lowerCasedDispNameWiseMetaDataInformationMap = new LinkedHashMap<>();
        if (columnDetails != null) {
            for (MetaDataInfo columnDetail : columnDetails) {
                String autoSuggestDispName = columnDetail.getColumnNameUsedInQuery();
                String lowerCasedDispName = RAZUtil.convertToLowerCase(autoSuggestDispName);
                // Columns whose names differ only in case end up in the same list here.
                if (lowerCasedDispNameWiseMetaDataInformationMap.containsKey(lowerCasedDispName)) {
                    lowerCasedDispNameWiseMetaDataInformationMap.get(lowerCasedDispName).add(columnDetail);
                } else {
                    List<MetaDataInfo> columnDetailsList = new ArrayList<>();
                    columnDetailsList.add(columnDetail);
                    lowerCasedDispNameWiseMetaDataInformationMap.put(lowerCasedDispName, columnDetailsList);
                }
            }
        }
        // Second pass picks the key: a lone column keeps its original-case name, a group of
        // several uses the lower-cased name. Example: "Sales" alone stays "Sales"; "Region" and
        // "REGION" together become "region" with both entries.
        Map<String, List<MetaDataInfo>> dipaWiseMetaDataInformationMap = new LinkedHashMap<>();

        for (Iterator<Map.Entry<String, List<MetaDataInfo>>> iterator = lowerCasedDispNameWiseMetaDataInformationMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, List<MetaDataInfo>> entry = iterator.next();
            String lowerCasedDispValue = entry.getKey();
            List<MetaDataInfo> metaDataInfoList = entry.getValue();
            if (metaDataInfoList.size() == 1) {
                String tempOrgDispValue = metaDataInfoList.get(0).getColumnNameUsedInQuery();
                dipaWiseMetaDataInformationMap.put(tempOrgDispValue, metaDataInfoList);
            } else {
                dipaWiseMetaDataInformationMap.put(lowerCasedDispValue, metaDataInfoList);
            }
        }
        return dipaWiseMetaDataInformationMap;
    }

    /**
     * To get the location among the set of locations suitable for the given
     * template
     *
     * @param nextTemplate
     * @param colEntityWiseMetaDataInformationMap
     * @return
     */
    public static MetaDataInfo[] getMetaDataInformationForColEntity(String nextTemplate, Map<String, MetaDataInfo[]> colEntityWiseMetaDataInformationMap) {
        // The first entry of COLUMN_ENTITIES that occurs as a substring of the template wins, and
        // its map value is returned even if the map holds no entry and that value is null.
        for (String columnEntity : TemplateConstants.COLUMN_ENTITIES) {
            if (nextTemplate.contains(columnEntity)) {
                return colEntityWiseMetaDataInformationMap.get(columnEntity);
            }
        }
        // Only when no column entity matched does the plain "column" key apply, and only if the
        // map holds it.
        if (nextTemplate.contains("column")) {
            if (colEntityWiseMetaDataInformationMap.containsKey("column")) {
                return colEntityWiseMetaDataInformationMap.get("column");
            }
        }
        // Neither match gives an empty array, not null.
        return new MetaDataInfo[0];
    }

    /**
     * To get the granular criteria key templates for the locations.
     *
     * @param columnDetails
     * @return
     */
    public static Set<String> getGranularCriteriaKey(MetaDataInfo[] columnDetails) {
        // Collects at most three keys, one per column family present, in a HashSet so order is not
        // kept.
        Set<String> granularCriteriaKeys = new HashSet<>();
        if (columnDetails != null) {
            for (MetaDataInfo columnDetail : columnDetails) {
                // Date is tested first, then numeric or percent, then text; a column of any other
                // type adds nothing.
                if (DataModelUtil.isEntityTypeDate(columnDetail.getColumnType())) {
                    granularCriteriaKeys.add("datecriteriakey");
                } else if (DataModelUtil.isEntityTypeNumeric(columnDetail.getColumnType()) || DataModelUtil.isEntityTypePercent(columnDetail.getColumnType())) {
                    granularCriteriaKeys.add("numericcriteriakey");
                } else if (DataModelUtil.isEntityTypeText(columnDetail.getColumnType())) {
                    granularCriteriaKeys.add("stringcriteriakey");
                }
            }
        }
        return granularCriteriaKeys;
    }

    /**
     * To get the existing functions of the first column entity.
     *
     * @param nextTemplate
     * @param templateTokenWisegroupInfoList
     * @param asSpans
     * @return
     */
    public static Set<String> getExistingFunctions(String nextTemplate, Map<String, List<GroupInfo>> templateTokenWisegroupInfoList, ASSpan[] asSpans) {
        // Returns from inside the loop on its first pass, so only the group list of the first
        // entry in COLUMN_ENTITIES is read; null spans, a null map or an empty COLUMN_ENTITIES
        // give an empty set.
        if (asSpans != null) {
            if (templateTokenWisegroupInfoList != null) {
                for (String columnEntity : TemplateConstants.COLUMN_ENTITIES) {
                    List<GroupInfo> groupInfoList = templateTokenWisegroupInfoList.get(columnEntity);
                    Set<String> existingFunctions = new HashSet<>();
                    if (groupInfoList != null) {
                        for (int i = 0; i < groupInfoList.size(); i++) {
                            GroupInfo groupInfo = groupInfoList.get(i);
                            Integer asSpanIndex = groupInfo.getASSpanIndex();
                            if (asSpanIndex != null) {
                                ASSpan asSpan = asSpans[asSpanIndex];
                                // Function, date-function and window-function span values all
                                // count here; spans are indexed straight into asSpans without
                                // filtering.
                                if (asSpan.getSpanType().equals("function") || asSpan.getSpanType().equals("datefunction") || asSpan.getSpanType().equals("windowfunction")) {
                                    existingFunctions.add(asSpan.getSpanValue());
                                }
                            }
                        }
                    }
                    return existingFunctions;
                }
            }
        }
        return new HashSet<>();
    }

    /**
     * To get the exact functions values using the typed partial value.
     *
     * @param partialFunction
     * @param functions
     * @return
     */
    public static String[] getRefinedFunctionsUsingPartialValue(String partialFunction, Set<String> functions) {
        // Only the partial text is lower-cased, so the function names must already be lower-case
        // to match; "To" matches "total". Result order follows the input set's iteration order.
        String lowerCasedPartialFunName = partialFunction.toLowerCase();
        Set<String> refinedFunctions = new LinkedHashSet<>();
        for (String tempFunction : functions) {
            if (tempFunction.startsWith(lowerCasedPartialFunName)) {
                refinedFunctions.add(tempFunction);
            }
        }
        return refinedFunctions.toArray(new String[refinedFunctions.size()]);
    }

    /**
     * To extract the existing functions in the query.
     *
     * @param groupInfoList
     * @param asSpans
     * @return
     */
    public static Set<String> extractExistingFunctions(List<GroupInfo> groupInfoList, ASSpan[] asSpans) {
        // Zero-width spans are dropped first and the group indices are then applied to the
        // filtered array, so they must count only spans whose start differs from end.
        asSpans = removeDirtyASSpans(asSpans);
        Set<String> existingFunctions = new HashSet<>();
        if (groupInfoList != null) {
            for (int i = 0; i < groupInfoList.size(); i++) {
                GroupInfo groupInfo = groupInfoList.get(i);
                Integer asSpanIndex = groupInfo.getASSpanIndex();
                if (asSpanIndex != null) {
                    ASSpan asSpan = asSpans[asSpanIndex];
                    // Unlike getExistingFunctions, window functions are not collected here.
                    if (asSpan.getSpanType().equals("function") || asSpan.getSpanType().equals("datefunction")) {
                        existingFunctions.add(asSpan.getSpanValue());
                    }
                }
            }
        }
        return existingFunctions;
    }

    /**
     * To remove ASSpan which has same start and end index values. Those spans
     * are considered as dirty tokens.
     *
     * @param dirtyASSpans
     * @return
     */
    public static ASSpan[] removeDirtyASSpans(ASSpan[] dirtyASSpans) {
        // Keeps spans in their original order; an ASSpan whose start equals its end covers no
        // tokens and is dropped.
        List<ASSpan> refinedASSpans = new ArrayList<>();
        for (ASSpan aSSpan : dirtyASSpans) {
            if (aSSpan.getStart() != aSSpan.getEnd()) {
                refinedASSpans.add(aSSpan);
            }
        }
        return refinedASSpans.toArray(new ASSpan[refinedASSpans.size()]);
    }

    /**
     * To get the partially entered column entity.
     *
     * @param templateTokens
     * @param partialEnteredQuery
     * @return
     */
    public static String getPartialEnteredColumnEntity(String[] templateTokens, String partialEnteredQuery) {
        // Returns the lower-cased partial text only when the template has exactly one token and
        // that token is a column entity; any other shape, or null text, gives null.
        if (templateTokens.length == 1) {
            String firstToken = templateTokens[0];
            if (partialEnteredQuery != null) {
                if (TemplateConstants.COLUMN_ENTITIES_SET.contains(firstToken)) {
                    return convertToLowerCase(partialEnteredQuery);
                }
            }
        }
        return null;
    }

    /**
     * To get the partially entered entity.
     *
     * @param templateTokens
     * @param partialEnteredQuery
     * @return
     */
    public static String getPartialEnteredEntity(String[] templateTokens, String partialEnteredQuery) {
        // Same as the column-entity variant but without checking what the single template token
        // is.
        if (templateTokens.length == 1) {
            if (partialEnteredQuery != null) {
                return convertToLowerCase(partialEnteredQuery);
            }
        }
        return null;
    }

    /**
     * To get the time log as JSONObject.
     *
     * @param startTime
     * @param endTime
     * @param operation
     * @param jsonObject
     * @throws JSONException
     */
    public static void appendTimeLog(Long startTime, Long endTime, String operation, JSONObject jsonObject) throws JSONException {
        // Stores the difference as a string suffixed with "ms" under the operation key; start 1000
        // and end 1250 give "250ms". The unit is whatever the caller passed.
        jsonObject.put(operation, (endTime - startTime) + "ms");
    }

    /**
     * To get the top most location among the list of locations.
     *
     * @param columnDetails
     * @return
     */
    public static MetaDataInfo getTopMostMetaDataInformation(MetaDataInfo[] columnDetails) {
        // The array is taken as already ranked, so the first element is the top one; null or empty
        // gives null.
        if (columnDetails != null) {
            if (columnDetails.length > 0) {
                return columnDetails[0];
            }
        }
        return null;
    }

    /**
     * To get the top most location among the list of locations.
     *
     * @param columnDetailsList
     * @return
     */
    public static MetaDataInfo getTopMostMetaDataInformation(List<MetaDataInfo> columnDetailsList) {
        // List form of the above: first element, or null when the list is null or empty.
        if (columnDetailsList != null) {
            if (columnDetailsList.size() > 0) {
                return columnDetailsList.get(0);
            }
        }
        return null;
    }

    /**
     * Comparator to compare suggestion categories by their weight.
     */
    public static class SuggestionComparator implements Comparator {

        @Override
        public int compare(Object category1, Object category2) {
            // Orders category names ascending by weight from SuggestionRankingEngine, so
            // lower-weight categories sort first; every compared category must have a weight, or
            // unboxing the null fails.
            Integer category1Weight = SuggestionRankingEngine.CATEGORY_WISE_WEIGHT.get((String) category1);
            Integer category2Weight = SuggestionRankingEngine.CATEGORY_WISE_WEIGHT.get((String) category2);
            return category1Weight.compareTo(category2Weight);
        }
    }

    /**
     * To get Previous Location Details.
     *
     * @param spanWiseMetaDataInformationMap
     * @return
     */
    public static MetaDataInfo[] getPrevColumDetails(Map<Span, MetaDataInfo> spanWiseMetaDataInformationMap) {
        // Copies the map's values in its iteration order, so order depends on the map type the
        // caller supplies; duplicate values are kept.
        Iterator<Map.Entry<Span, MetaDataInfo>> iterator = spanWiseMetaDataInformationMap.entrySet().iterator();
        List<MetaDataInfo> columnDetailsList = new ArrayList<>();
        while (iterator.hasNext()) {
            Map.Entry<Span, MetaDataInfo> entry = iterator.next();
            columnDetailsList.add(entry.getValue());
        }
        return columnDetailsList.toArray(new MetaDataInfo[columnDetailsList.size()]);
    }

    /**
     * To get column entities for the given templates
     *
     * @param templates
     * @return
     */
    public static String[] getColumnEntities(String[] templates) {
        // Each template contributes at most one entity, the first COLUMN_ENTITIES entry found as a
        // substring; the result comes from a HashSet, so its order does not follow the input.
        Set<String> locationEntities = new HashSet<>();
        for (String template : templates) {
            for (String columnEntity : TemplateConstants.COLUMN_ENTITIES) {
                if (template.contains(columnEntity)) {
                    locationEntities.add(columnEntity);
                    break;
                }
            }
        }
        return locationEntities.toArray(new String[locationEntities.size()]);
    }

    /**
     * To get the templates for each column entity available in the set of
     * templates
     *
     * @param templates
     * @return
     */
    public static Map<String, List<String>> getTemplatesForColumnEntity(String[] templates) {
        // Unlike getColumnEntities, tokens are matched exactly against ENTITY_VS_COLUMNENTITY
        // keys.
        Map<String, List<String>> columnEntityVSTemplates = new HashMap<>();
        Map<String, String> entityVSColumnEntity = TemplateConstants.ENTITY_VS_COLUMNENTITY;
        for (String template : templates) {
            String[] templateTokens = splitByWhilteSpace(template);
            for (String templateToken : templateTokens) {
                // A template is appended once per matching token, so a template with two tokens of
                // the same column entity appears twice in that entity's list.
                if (entityVSColumnEntity.containsKey(templateToken)) {
                    String columnEntity = entityVSColumnEntity.get(templateToken);
                    if (columnEntityVSTemplates.containsKey(columnEntity)) {
                        columnEntityVSTemplates.get(columnEntity).add(template);
                    } else {
                        List<String> tempTemplates = new ArrayList<>();
                        tempTemplates.add(template);
                        columnEntityVSTemplates.put(columnEntity, tempTemplates);
                    }
                }
            }
        }
        return columnEntityVSTemplates;
    }

    /**
     * To get the locations which are directly matched for the given value.
     *
     * @param rawToken
     * @param dbId
     * @param clusterId
     * @return
     * @throws Exception
     */
    public static MetaDataInfo[] getDirectMatchLocations(String rawToken, Long dbId, Long clusterId) throws Exception {
        // Matches the raw token against column metadata in the DIRECT match stage only and returns
        // the ranked matches.
        return RAZDataModelAPI.getMetaCandidatesByEntity(rawToken, true, DBMetaMatchStage.DIRECT, dbId, clusterId).getRankedMatches();
    }

    /**
     * To get the directly matched LOCATIONS for the Template.
     *
     * @param tokenType
     * @param tokenValue
     * @param zdbID
     * @param clusterId
     * @return
     * @throws Exception
     */
    public static MetaDataInfo[] getDirectMatchedLocations(String tokenType, String tokenValue, Long zdbID, Long clusterId) throws Exception {
        // Only the six column-like token types trigger a metadata lookup; any other type returns
        // an empty array without querying.
        MetaDataInfo[] locations = new MetaDataInfo[0];
        if (tokenType.equals("dimension") || tokenType.equals("measure") || tokenType.equals("criteriaKey") || tokenType.equals("datecriteriakey") || tokenType.equals("stringcriteriakey") || tokenType.equals("numericcriteriakey")) {
            if (locations.length == 0) {
                locations = getDirectMatchLocations(tokenValue, zdbID, clusterId);
            }
        }
        return locations;
    }

    /**
     * To get NER spans using ASSpans. ASSpans of type 'other' are skipped.
     *
     * @param asSpans
     * @return
     */
    public static Span[] getNERSpansUsingASSpans(ASSpan[] asSpans) {
        // Each kept span becomes an OpenNLP Span with the same start, end and type and probability
        // 1; spans typed "other" are skipped.
        List<Span> nerSpanList = new ArrayList<>();
        for (ASSpan asSpan : asSpans) {
            String asSpanType = asSpan.getSpanType();
            if (asSpanType.equals("other")) {
                continue;
            }
            Span nerSpan = new Span(asSpan.getStart(), asSpan.getEnd(), asSpan.getSpanType(), 1);
            nerSpanList.add(nerSpan);
        }
        return nerSpanList.toArray(new Span[nerSpanList.size()]);
    }

    /**
     * To get the historical Spans using ASSpans.
     *
     * @param asSpans
     * @return
     */
    public static Map<Integer, Span> getHistoricalNERSpansUsingASSpans(ASSpan[] asSpans) {
        // Map keys are positions in the input array, kept in that order by LinkedHashMap; only
        // spans flagged valid are included, so the keys can have gaps.
        Map<Integer, Span> indexWiseSpan = new LinkedHashMap<>();
        for (int i = 0; i < asSpans.length; i++) {
            ASSpan asSpan = asSpans[i];
            String asSpanType = asSpan.getSpanType();
            MetaDataInfo[] metaInfo = asSpan.getMetaInfo();
            if (asSpan.isValidToken()) {
                Span nerSpan = new Span(asSpan.getStart(), asSpan.getEnd(), asSpan.getSpanType(), 1);
                indexWiseSpan.put(i, nerSpan);
            }
        }
        return indexWiseSpan;
    }

    /**
     * To get the final ASSpans using the NER Spans & Historical Spans.
     *
     * @param nerSpanList
     * @param indexWiseHistoricalSpan
     * @param asSpans
     * @param queryTokens
     * @return
     * @throws Exception
     */
    public static List<ASSpan> getASSpansUsingNERSpans(List<Span> nerSpanList, Map<Integer, Span> indexWiseHistoricalSpan, ASSpan[] asSpans, String[] queryTokens) throws Exception {
        // Indexes the original spans by their "start_end" key so flags can be looked up after the
        // rebuilt spans are produced.
        Map<String, ASSpan> spanWiseASSpan = new HashMap<>();
        Iterator<Map.Entry<Integer, Span>> iterator = indexWiseHistoricalSpan.entrySet().iterator();

        Set<String> columnTypeSelectedTokens = new HashSet<>();

        // Each historical key must be below asSpans.length; the span at that position is read for
        // its type right away.
        while (iterator.hasNext()) {
            Map.Entry<Integer, Span> entry = iterator.next();
            Integer key = entry.getKey();
            Span value = entry.getValue();
            String spanWiseASSpanKey = getSpanStartEnd(value);
            ASSpan asSpan = null;
            if (key < asSpans.length) {
                asSpan = asSpans[key];
            }
            String asSpanType = asSpan.getSpanType();
            if (asSpanType != null) {
                // Valid historical spans typed "unknown" are remembered by position:
                // getHistoricalSpans leaves them out of the annotations, and this set is the only
                // way they still mark an NER span valid.
                if (asSpanType.equals("unknown")) {
                    if (asSpan.isValidToken()) {
                        columnTypeSelectedTokens.add(spanWiseASSpanKey);
                    }
                }
            }
            spanWiseASSpan.put(spanWiseASSpanKey, asSpan);
        }

        List<ASSpan> newASSpanList = new ArrayList<>();
        // NER spans and typed historical spans become annotations, and conflicts between them are
        // removed before any ASSpan is rebuilt.
        List<Annotation> refinedAnnotationList = getAnnotations(nerSpanList.toArray(new Span[nerSpanList.size()]), getHistoricalSpans(indexWiseHistoricalSpan));
        for (int i = 0; i < refinedAnnotationList.size(); i++) {
            Annotation annotation = refinedAnnotationList.get(i);
            AnnotationType annotationType = annotation.getType();
            Span span = annotation.getSpan();
            ASSpan asSpan = getASSpanUsingNERSpan(span, queryTokens);
            String spanKey = getSpanStartEnd(span);
            // Each survivor is rebuilt from its position, type and token text; the only original
            // state copied here is the alternate-suggestion flag. Example: tokens
            // ["sales","by","region"], historical (0,1,"measure") valid and NER (2,3,"dimension")
            // give "sales" as valid and "region" unflagged.
            if (annotationType == AnnotationType.AUTOSUGGEST) {
                ASSpan orgAsSpan = spanWiseASSpan.get(spanKey);
                if (orgAsSpan != null) {
                    if (orgAsSpan.isTokenSelectedByAlternateSuggestions()) {
                        asSpan.setTokenSelectedByAlternateSuggestions(Boolean.TRUE);
                    }
                }
                asSpan.setValidToken(Boolean.TRUE);
            } else {
                if (columnTypeSelectedTokens.contains(spanKey)) {
                    asSpan.setValidToken(Boolean.TRUE);
                }
            }
            newASSpanList.add(asSpan);
        }
        return newASSpanList;
    }

    /**
     * To get Historical Spans
     *
     * @param indexWiseHistoricalSpan
     * @return
     */
    private static Span[] getHistoricalSpans(Map<Integer, Span> indexWiseHistoricalSpan) {
        // Null spans and spans typed "unknown" are left out; the result keeps the map's iteration
        // order.
        List<Span> historicalSpans = new ArrayList<>();
        if (indexWiseHistoricalSpan != null) {
            Iterator<Map.Entry<Integer, Span>> iterator = indexWiseHistoricalSpan.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, Span> entry = iterator.next();
                Span span = entry.getValue();
                if (span != null) {
                    if (!span.getType().equals("unknown")) {
                        historicalSpans.add(span);
                    }
                }
            }
        }
        return historicalSpans.toArray(new Span[historicalSpans.size()]);
    }

    /**
     * Convert the NER & Historical Spans to Annotations
     *
     * @param nerSpans
     * @param historicalSpans
     * @return
     */
    private static List<Annotation> getAnnotations(Span[] nerSpans, Span[] historicalSpans) {
        // NER annotations keep their own probability; historical ones are given 1.0.
        List<Annotation> annotationList = new ArrayList<>();
        try {
            for (Span nerSpan : nerSpans) {
                Annotation annotation = new Annotation(nerSpan, nerSpan.getProb(), AnnotationType.NER);
                annotationList.add(annotation);
            }
            for (Span hisSpan : historicalSpans) {
                Integer startHisSpan = hisSpan.getStart();
                Integer endHisSpan = hisSpan.getEnd();
                // Historical spans of zero width are not turned into annotations.
                if (!(startHisSpan == null || endHisSpan == null || Objects.equals(startHisSpan, endHisSpan))) {
                    Annotation annotation = new Annotation(hisSpan, 1.0, AnnotationType.AUTOSUGGEST);
                    annotationList.add(annotation);
                }
            }
            // removeConflicts works on the list passed in; if anything in this block throws, the
            // list is returned as built up to that point.
            RAZNERUtil.removeConflicts(annotationList);

        } catch (Exception ex) {
        }
        return annotationList;
    }

    /**
     * To get the ASSPAN for the given NER Span
     *
     * @param nerSpan
     * @param queryTokens
     * @return
     */
    public static ASSpan getASSpanUsingNERSpan(Span nerSpan, String[] queryTokens) {
        // The value is the covered tokens joined by single spaces; (1,3) over
        // ["sales","by","region"] gives "by region". The span's end must not exceed the token
        // count.
        int start = nerSpan.getStart();
        int end = nerSpan.getEnd();
        String spanType = nerSpan.getType();
        String spanValue = getValueBasedOnStartAndEndIndex(start, end, queryTokens);
        return new ASSpan(start, end, spanType, spanValue);
    }

    /**
     * To get Spanwise locations using ASSpans.
     *
     * @param asSpans
     * @return
     */
    public static Map<Span, MetaDataInfo[]> getSpanWiseLocationsUsingASpans(ASSpan[] asSpans) {
        // One entry per span, keyed by a new Span of start, end and type; if two spans produce
        // equal keys, the later span's metadata replaces the earlier.
        Map<Span, MetaDataInfo[]> spanWiseMetaDataInformation = new HashMap<>();
        for (ASSpan asSpan : asSpans) {
            updateSpanWiseLocationsUsingASSpan(asSpan, spanWiseMetaDataInformation);
        }
        return spanWiseMetaDataInformation;
    }

    /**
     * To update the ASSpan values for the span wise locations.
     *
     * @param asSpan
     * @param spanWiseLocations
     */
    private static void updateSpanWiseLocationsUsingASSpan(ASSpan asSpan, Map<Span, MetaDataInfo[]> spanWiseLocations) {
        // The span key carries no probability, and the metadata array is stored as returned by
        // getMetaInfo.
        MetaDataInfo[] columnDetails = asSpan.getMetaInfo();
        Span span = new Span(asSpan.getStart(), asSpan.getEnd(), asSpan.getSpanType());
        spanWiseLocations.put(span, columnDetails);
    }

    /**
     * Covers tokens from start up to but not including end; start equal to end gives "".
     */
    private static String getValueBasedOnStartAndEndIndex(int start, int end, String[] tokens) {
        StringBuilder stringBuilder = new StringBuilder("");
        for (int i = start; i < end; i++) {
            stringBuilder.append(" ").append(tokens[i]);
        }
        return stringBuilder.toString().trim();
    }

    /**
     * To merge 'n' Number of tokens to a Query.
     *
     * @param tokens
     * @return
     */
    public static String mergeTokensToAQuery(String[] tokens) {
        // Joins with one space between tokens; the final trim also removes leading or trailing
        // whitespace in the first or last token. ["top","10"] gives "top 10".
        StringBuilder builder = new StringBuilder("");
        for (String token : tokens) {
            builder.append(token).append(" ");
        }
        String sentence = builder.toString();
        sentence = sentence.trim();
        return sentence;
    }

    /**
     * Check if the string consists only of white space.
     *
     * @param soureString
     * @return
     */
    public static boolean isWhiteSpace(String soureString) {
        // True only when the whole string is whitespace; "" and " a" both give false.
        Matcher matcher = startsWithWhiteSpacePattern.matcher(soureString);
        return matcher.find();
    }

    /**
     * Check if the candidate is a special character.
     *
     * @param candidate
     * @return
     */
    public static boolean isSpecialCharacter(String candidate) {
        // Membership test against the NER preprocessing special-character set; the input must be
        // the whole character as a string.
        if (TreeConstants.NER_PREPROCESSING_SPECICL_CHAR_SET.contains(candidate)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Convert String array to LinkedHashSet.
     *
     * @param values
     * @return
     */
    public static Set<String> convertArrayToLinkedHashSet(String[] values) {
        // Keeps the array's order and drops repeated values after their first occurrence.
        return new LinkedHashSet<>(Arrays.asList(values));
    }

    /**
     * Replace each space with the given special character.
     *
     * @param query
     * @param specialChar
     * @return
     */
    public static String mergeBySpecialChar(String query, String specialChar) {
        // Uses String.replaceAll, so the space is a regex and the replacement is a regex
        // replacement string where "$" and "\" have special meaning; "order date" with "-" gives
        // "order-date".
        return query.replaceAll(" ", specialChar);
    }

    /**
     * To Join the string tokens with white space.
     *
     * @param tokens
     * @return
     */
    public static String mergeByWhiteSpace(String[] tokens) {
        // Same join as mergeTokensToAQuery, but a null array gives "" instead of failing.
        StringBuilder stringBuilder = new StringBuilder("");
        if (tokens != null) {
            for (String token : tokens) {
                stringBuilder.append(token).append(" ");
            }
        }
        return stringBuilder.toString().trim();
    }

    /**
     * Split the Query by White Space.
     *
     * @param query
     * @return
     */
    public static String[] splitByWhiteSpace(String query) {
        // Splits on single spaces and drops empty pieces, so "a  b" gives ["a","b"]; only the
        // space character separates, and null input returns null.
        if (query != null) {
            ArrayList<String> tokens = new ArrayList<>();
            String[] whiteSpaceSplittedTokens = query.split(" ");
            for (String whiteSpaceSplittedToken : whiteSpaceSplittedTokens) {
                if (!whiteSpaceSplittedToken.isEmpty()) {
                    tokens.add(whiteSpaceSplittedToken);
                }
            }
            return tokens.toArray(new String[tokens.size()]);
        }
        return null;
    }

    /**
     * To get the tokens with white space.
     *
     * @param sourceString
     * @return
     */
    public static String[] getEndSpacedTokens(String sourceString) {
        // Returns [prefix, final whitespace] when the text ends in whitespace, else null; "sales "
        // gives ["sales"," "], and whitespace-only text gives a null first element.
        String[] tokens = null;
        Matcher matcher = startsWithAlphaNumEndsWithSpacePattern.matcher(sourceString);
        if (matcher.find()) {
            tokens = new String[]{matcher.group(1), matcher.group(2)};
        }
        return tokens;
    }

    /**
     * To get the String values for the given 'n' number of ASSPANs.
     *
     * @param asSpans
     * @return
     * @throws IOException
     */
    public static String getStringValueFromASSpans(ASSpan[] asSpans) throws IOException {
        // Concatenates span values with no separator, so spacing must already be inside the
        // values.
        StringBuilder stringBuilder = new StringBuilder("");
        for (ASSpan asSpan : asSpans) {
            stringBuilder.append(asSpan.getSpanValue());
        }
        return stringBuilder.toString();
    }

    /**
     * To get Lower-Cased and Trimmed String values for the given 'n' number of
     * ASSPANs.
     *
     * @param asSpans
     * @return
     * @throws IOException
     */
    public static String getTrimmedStringValueFromASSpans(ASSpan[] asSpans) throws IOException {
        // Each value is lower-cased and its spaces removed before concatenation; spans "Order" and
        // " Date" give "orderdate".
        StringBuilder stringBuilder = new StringBuilder("");
        for (ASSpan asSpan : asSpans) {
            String lowerCasedValue = asSpan.getSpanValue().toLowerCase();
            stringBuilder.append(removeWhiteSpaces(lowerCasedValue));
        }
        return stringBuilder.toString();
    }

    /**
     * Check if Query Token ends with Space.
     *
     * @param sourceString
     * @return
     */
    public static boolean isTokenEndingWithSpace(String sourceString) {
        // True when the last character is whitespace, whatever comes before it; "" gives false.
        Matcher matcher = startsWithAlphaNumEndsWithSpacePattern.matcher(sourceString);
        return matcher.find();
    }

    /**
     * Convert the Query to Lower-Case.
     *
     * @param sourceString
     * @return
     */
    public static String convertToLowerCase(String sourceString) {
        // Uses the default locale's lower-casing; null input fails.
        return sourceString.toLowerCase();
    }

    /**
     * To get the Query with Trimming Spaces.
     *
     * @param value
     * @return
     */
    public static String getTrimmedValue(String value) {
        // Null input fails; callers such as splitByWhilteSpace test for null first.
        return value.trim();
    }

    /**
     * Remove White Space from the Query.
     *
     * @param sourceString
     * @return
     */
    public static String removeWhiteSpaces(String sourceString) {
        // Removes only ASCII spaces; when none are found the original string object is returned.
        Matcher matcher = replaceWhiteSpacePattern.matcher(sourceString);
        if (matcher.find()) {
            sourceString = matcher.replaceAll("");
        }
        return sourceString;
    }

    /**
     * To get the criteria Type for the given span types.
     *
     * @param spanTypeTokens
     * @return
     */
    public static String getCriteriaType(String[] spanTypeTokens) {
        // Only the first span type is examined; it returns "datecriteria" when that type is one of
        // DATECRITERIA_TYPES and null otherwise. An empty array fails on the first access.
        String criteriaType = null;
        String firstSpanType = spanTypeTokens[0];
        for (String dateCriteriaType : TemplateConstants.DATECRITERIA_TYPES) {
            if (firstSpanType.equals(dateCriteriaType)) {
                return "datecriteria";
            }
        }
        return criteriaType;
    }

    /**
     * To get the column ID list using List of locations.
     *
     * @param prevLocations
     * @return
     */
    public static List<Long> getColIDList(MetaDataInfo[] prevLocations) {
        // One ID per location in array order, duplicates included.
        List<Long> prevColList = new ArrayList<>();
        for (MetaDataInfo prevLocation : prevLocations) {
            prevColList.add(prevLocation.getColumnID());
        }
        return prevColList;
    }

    /**
     * Update the valid templates
     *
     * @param currentTemplate
     * @param template
     * @param legalTemplateList
     * @param useOnlyColTemplates
     */
    private static void updateLegalTemplates(String currentTemplate, String template, Set<String> legalTemplateList, Boolean useOnlyColTemplates) {
        // The flags come from substrings of the current template, so any token containing
        // "reporttype" or "sort" sets them.
        Boolean containsReportsType = false;
        Boolean containsSortType = false;

        if (currentTemplate.contains("reporttype")) {
            containsReportsType = true;
        }

        if (currentTemplate.contains("sort")) {
            containsSortType = true;
        }
        if (isLegalTemplate(template, containsReportsType, containsSortType, useOnlyColTemplates)) {
            legalTemplateList.add(template);
        }
    }

    /**
     * Check if ASSPAN and it's refined Tokenized ASSPAN values are equal.
     *
     * @param orgASSpans
     * @param tokenizedASSpans
     * @return
     * @throws IOException
     */
    private static Boolean areOrgASSpanAndTokenizedASSpanValuesEqual(ASSpan[] orgASSpans, ASSpan[] tokenizedASSpans) throws IOException {
        // Spans that split the same text differently still compare equal here, because spaces are
        // removed before comparing: one span "Order Date" and spans "order","date" both give
        // "orderdate".
        String trimmedOrgASSpansValue = getTrimmedStringValueFromASSpans(orgASSpans);
        String lowerCasedTrimmedOrgASSpansValue = trimmedOrgASSpansValue.toLowerCase();
        String trimmedRefinedASSpansValue = getTrimmedStringValueFromASSpans(tokenizedASSpans);
        String lowerCasedTrimmedRefinedASSpansValue = trimmedRefinedASSpansValue.toLowerCase();
        return lowerCasedTrimmedOrgASSpansValue.equals(lowerCasedTrimmedRefinedASSpansValue);
    }

    /**
     * To check valid entity type is present in the Template.
     *
     * @param template
     * @return
     */
    public static boolean isValidEntityPresentInTemplate(String template) {
        // True when any token is one of six entity names; tokens come from splitByWhiteSpace, so
        // extra spaces do not create empty tokens.
        String[] templateTokens = splitByWhiteSpace(template);
        for (String templateToken : templateTokens) {
            if (templateToken.equals("dimension") || templateToken.equals("measure") || templateToken.equals("datefunction") || templateToken.equals("datefunctiontype2") || templateToken.equals("measurefunction") || templateToken.equals("topbottom")) {
                return true;
            }
        }
        return false;
    }

    /**
     * To get the Legal Templates/Phrases for the given Query.
     *
     * @param currentTemplate
     * @param templates
     * @param partialEnteredQuery
     * @return
     */
    public static String[] getLegalTemplates(String currentTemplate, String[] templates, String partialEnteredQuery) {
        // Passes false for the partial-value flag, so isLegalTemplate applies the reporttype and
        // sort checks; partialEnteredQuery is not read here.
        Boolean useOnlyColTemplates = false;
        Set<String> legalTemplateList = new LinkedHashSet<>();
        for (String template : templates) {
            updateLegalTemplates(currentTemplate, template, legalTemplateList, useOnlyColTemplates);
        }
        // Once a plain dimension phrase is legal, the string-criteria-key phrase is dropped;
        // likewise a legal measure phrase drops the numeric-criteria-key phrase. The output keeps
        // the input order.
        if (legalTemplateList.contains("dimension")) {
            legalTemplateList.remove("stringcriteriakey");
        }
        if (legalTemplateList.contains("measure")) {
            legalTemplateList.remove("numericcriteriakey");
        }

        return legalTemplateList.toArray(new String[legalTemplateList.size()]);
    }

    /**
     * To split the Template with White Space.
     *
     * @param value
     * @return
     */
    public static String[] splitByWhilteSpace(String value) {
        // Trims and then splits on single spaces without dropping empty pieces: "a  b" gives
        // ["a","","b"], "" gives [""], and null gives an empty array.
        if (value != null) {
            String trimmedValue = getTrimmedValue(value);
            return trimmedValue.split(" ");
        }
        return new String[0];
    }

    /**
     * To get the Templates that have default starters(First Words).
     *
     * @param templates
     * @return
     */
    public static String[] getTemplatesThatHaveStarters(String[] templates) {
        // A template is kept when its first token is in the next-word whitelist; an empty template
        // yields the token "", so no index error occurs.
        Set<String> templatesWithStarters = new LinkedHashSet<>();
        for (String template : templates) {
            String[] templateTokens = splitByWhilteSpace(template);
            if (PhrasePredictorUtil.isEntityPresentInNextWordWhiteListedSet(templateTokens[0])) {
                templatesWithStarters.add(template);
            }
        }
        return templatesWithStarters.toArray(new String[templatesWithStarters.size()]);
    }

    /**
     * To get the builder of the original ASSpan values.
     *
     * @param orgASSpans
     * @return
     */
    public static StringBuilder getOrgValueBuilder(ASSpan[] orgASSpans) {
        // Appends the values unchanged, with no separator or case change, and returns the builder
        // so callers can extend it.
        StringBuilder lowerCasedOrgValueBuilder = new StringBuilder();
        for (ASSpan orgASSpan : orgASSpans) {
            String tempOrgValue = orgASSpan.getSpanValue();
            lowerCasedOrgValueBuilder.append(tempOrgValue);
        }
        return lowerCasedOrgValueBuilder;
    }

    /**
     * To check it is a valid Template for the Query.
     *
     * @param template
     * @param containtsReportsType
     * @param containsSortType
     * @param usePartialValue
     * @return
     */
    private static Boolean isLegalTemplate(String template, Boolean containtsReportsType, Boolean containsSortType, Boolean usePartialValue) {
        // Partial-value mode checks only the first token against the partial-entity whitelist; an
        // empty template is rejected.
        String[] templateTokens = splitByWhiteSpace(template);
        if (usePartialValue) {
            if (templateTokens.length > 0) {
                return PhrasePredictorUtil.isEntityPresentInWhiteListedPartialEntities(templateTokens[0]);
            }
            return Boolean.FALSE;

        } else {
            // After a report type, any blacklisted token rejects the template.
            if (containtsReportsType) {
                for (String templateToken : templateTokens) {
                    if (PhrasePredictorUtil.isEntityPresentInBlackListedAfterReportsTypesSet(templateToken)) {
                        return Boolean.FALSE;
                    }
                }
            }
            // After a sort, any template token containing "sort" rejects it, so "measure sort" as
            // the current template rejects "sort dimension".
            if (containsSortType) {
                for (String templateToken : templateTokens) {
                    if (templateToken.contains("sort")) {
                        return Boolean.FALSE;
                    }
                }
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Phrases are generated(Predicted) based on query position and other
     * details.
     *
     * @param currentQuery
     * @param template
     * @param partialEnteredQuery
     * @param suggestionsAfter
     * @param asSpans
     * @param containsPartialEnteredQuery
     * @param queryEndType
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static String[] getPredictedPhrases(String currentQuery, String template, String partialEnteredQuery, String suggestionsAfter, ASSpan[] asSpans, Boolean containsPartialEnteredQuery, QueryCursorPos queryEndType) throws IOException, ClassNotFoundException {
        // Mirrors getPhrasePredictorPosition: start position (empty suggestionsAfter) and middle
        // position return empty arrays, and only the end position, where the whole query is the
        // suggestion anchor, asks a new PhrasePredictor for end phrases.
        Boolean isPartialEnteredQueryEndsWithNot = Boolean.FALSE;
        PhrasePredictor phrasePredictor = new PhrasePredictor();
        if (suggestionsAfter.isEmpty()) {
            return new String[0];
        } else if (currentQuery.equals(suggestionsAfter)) {
            return phrasePredictor.getPredictedEndPhrases(asSpans, template, partialEnteredQuery, containsPartialEnteredQuery, queryEndType);
        }
        return new String[0];
    }

    /**
     * To check the query position based on suggestionsAfter.
     *
     * @param searchQuery
     * @param suggestionsAfter
     * @return
     */
    public static PhrasePredictorPosition getPhrasePredictorPosition(String searchQuery, String suggestionsAfter) {
        // Empty anchor means suggesting at the start, an anchor equal to the query means the end,
        // and anything else is treated as the middle.
        if (suggestionsAfter.isEmpty()) {
            return PhrasePredictorPosition.START;
        } else if (searchQuery.equals(suggestionsAfter)) {
            return PhrasePredictorPosition.END;
        } else {
            return PhrasePredictorPosition.MID;
        }
    }

    /**
     * To check if Extra Space required after the Query.
     *
     * @param suggestionsAfter
     * @param asSpans
     * @return
     */
    public static boolean isExtraSpaceRequired(String suggestionsAfter, ASSpan[] asSpans) {
        // With no spans no space is added; otherwise one is needed when the anchor text does not
        // end in whitespace, so "sales" gives true and "sales " gives false.
        if (asSpans.length == 0) {
            return Boolean.FALSE;
        } else {
            return !isTokenEndingWithSpace(suggestionsAfter);
        }
    }

    /**
     * To get the translated Template from Server Template. Templates to align
     * with UI Templates are translated.
     *
     * @param template
     * @return
     */
    public static String getTranslatedTemplate(String template) {
        // Server templates with a UI counterpart are translated; others pass through unchanged.
        if (PhrasePredictorUtil.isTemplatePresentInUIvsServerTemplate(template)) {
            return PhrasePredictorUtil.getTemplateFromUIVsServerTemplate(template);
        }
        return template;
    }

    /**
     * To check the partial Query is present.
     *
     * @param partialEnteredQuery
     * @return
     */
    public static Boolean containsPartialEnteredQuery(String partialEnteredQuery) {
        // Null and "" count as absent; whitespace such as " " counts as present.
        if (partialEnteredQuery == null) {
            return Boolean.FALSE;
        } else if (partialEnteredQuery.isEmpty()) {
            return Boolean.FALSE;
        } else {
            return Boolean.TRUE;
        }
    }

    /**
     * To get the Span Start and End index joined by '_'.
     *
     * @param span
     * @return
     */
    public static String getSpanStartEnd(Span span) {
        // Key "start_end", such as "2_5", used to match spans by position alone; the type is not
        // part of it, so spans of different types at one position share a key.
        return span.getStart() + "_" + span.getEnd();
    }

    /**
     * To get the ASSpan Start and End index joined by '_'.
     *
     * @param asSpan
     * @return
     */
    public static String getASSpanStartEnd(ASSpan asSpan) {
        // Same "start_end" key format for ASSpans, so an ASSpan and a Span at the same position
        // give equal keys.
        return asSpan.getStart() + "_" + asSpan.getEnd();
    }

    /**
     * To get the Spans using the Start and End Index.
     *
     * @param spans
     * @return
     */
    public static Map<String, Span> getStartEndSpanMap(Span[] spans) {
        // When two spans share a position, the later one replaces the earlier in the map.
        Map<String, Span> startEndSpanMap = new HashMap<>();
        for (int i = 0; i < spans.length; i++) {
            String startEnd = getSpanStartEnd(spans[i]);
            startEndSpanMap.put(startEnd, spans[i]);
        }
        return startEndSpanMap;
    }

    /**
     * To get the column details for the criteria values.
     *
     * @param columnDetailsCriteriaHolderMap
     * @return
     */
    public static Map<String, Set<IDHolder>> getMultipleMetaDataInformationForCriteriaValue(Map<MetaDataInfo, SuggestionValueHolder> columnDetailsCriteriaHolderMap) {
        // Inverts column to values into value to column IDs, in first-seen value order. Example:
        // column A with {"acme","beta"} and column B with {"acme"} give "acme" to {A,B} and "beta"
        // to {A}.
        Map<String, Set<IDHolder>> criteriaValueWiseMetaDataInformation = new LinkedHashMap<>();
        for (Iterator<Map.Entry<MetaDataInfo, SuggestionValueHolder>> iterator = columnDetailsCriteriaHolderMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<MetaDataInfo, SuggestionValueHolder> entry = iterator.next();
            MetaDataInfo columnDetails = entry.getKey();
            SuggestionValueHolder criteriaHolder = entry.getValue();
            Set<String> criteriaValues = criteriaHolder.getValues();
            for (Iterator<String> valuesIterator = criteriaValues.iterator(); valuesIterator.hasNext();) {
                String criteriaValue = valuesIterator.next();
                // A null column key still registers its values, but with an empty ID set.
                if (criteriaValueWiseMetaDataInformation.containsKey(criteriaValue)) {
                    if (columnDetails != null) {
                        criteriaValueWiseMetaDataInformation.get(criteriaValue).add(columnDetails.getIDHolder());
                    }
                } else {
                    Set<IDHolder> idHolderSet = new LinkedHashSet<>();
                    if (columnDetails != null) {
                        idHolderSet.add(columnDetails.getIDHolder());
                    }
                    criteriaValueWiseMetaDataInformation.put(criteriaValue, idHolderSet);
                }
            }
        }
        return criteriaValueWiseMetaDataInformation;
    }

    /**
     * To remove the duplicated values from the given list of column details.
     *
     * @param columnDetailsList
     * @return
     */
    public static Set<MetaDataInfo> getDeDuplicatedMetaDataInformationByColId(List<MetaDataInfo> columnDetailsList) {
        // Keeps the first entry per column ID in first-seen order; later entries with the same ID
        // are ignored.
        Map<Long, MetaDataInfo> colIDWiseMetaDataInformation = new LinkedHashMap<>();
        for (int i = 0; i < columnDetailsList.size(); i++) {
            MetaDataInfo columnDetails = columnDetailsList.get(i);
            Long colId = columnDetails.getColumnID();
            if (!colIDWiseMetaDataInformation.containsKey(colId)) {
                colIDWiseMetaDataInformation.put(colId, columnDetails);
            }
        }
        return new LinkedHashSet<>(colIDWiseMetaDataInformation.values());
    }

    /**
     * To get the Measure Functions.
     *
     * @return
     */
    public static Set<String> getPossibleMeasureFunctions() {
        // Each function getter returns a fresh clone, so callers can add or remove names without
        // changing the class-wide set.
        return (Set<String>) MEASUREFUNCTIONS_SET.clone();
    }

    /**
     * To get the POSSIBLE Dimension Functions that can be used as Aggregate
     * Functions.
     *
     * @return
     */
    public static Set<String> getPossibleDimensionFunctions() {
        return (Set<String>) DIMENSIONFUNCTIONS_SET.clone();
    }

    /**
     * To get the POSSIBLE Date Functions.
     *
     * @return
     */
    public static Set<String> getPossibleDateFunctions() {
        return (Set<String>) DATEFUNCTIONS_SET.clone();
    }

    /**
     * To get the BEST Date Functions.
     *
     * @return
     */
    public static Set<String> getBestDateFunctions() {
        return (Set<String>) BEST_DATEFUNCTIONS_SET.clone();
    }

    /**
     * To get the POSSIBLE Date TYPE 2 Functions.
     *
     * @return
     */
    public static Set<String> getPossibleDateType2Functions() {
        return (Set<String>) DATE_TYPE2_FUNCTIONS_SET.clone();
    }

    /**
     * To get the Best Date TYPE 2 Functions.
     *
     * @return
     */
    public static Set<String> getBestDateType2Functions() {
        return (Set<String>) BEST_DATE_TYPE2_FUNCTIONS_SET.clone();
    }

    /**
     * To get the Initial Functions that can be used while sugeesting Measures.
     *
     * @return
     */
    public static Set<String> getInitialMeasureFunctions() {
        return (Set<String>) INITIAL_MEASUREFUNCTIONS_SET.clone();
    }

    /**
     * To get the Template vs Default Value.
     *
     * @return
     */
    public static Map<String, String> getTemplateWiseDefaultValue() {
        // The map getters return shallow clones; the keys and values are strings, so edits to the
        // copy do not reach the shared table.
        return (Map<String, String>) TEMPLATE_WISE_DEFAULTVALUE.clone();
    }

    /**
     * To get the Template vs Default Stemmed Value.
     *
     * @return
     */
    public static Map<String, String> getTemplateWiseDefaultStemmedValue() {
        return (Map<String, String>) TEMPLATE_WISE_DEFAULTSTEMMEDVALUE.clone();
    }

    /**
     * To get the Date Template vs Phrases with Preposition
     *
     * @return
     */
    public static Map<String, String> getDateCriteriaPhrasesWithPreposition() {
        return (Map<String, String>) DATECATEGORY_WISE_PHRASEWITHPREP.clone();
    }

    /**
     * To get the Date Templates vs Phrases without Preposition
     *
     * @return
     */
    public static Map<String, String> getDateCriteriaPhrasesWithoutPreposition() {
        return (Map<String, String>) DATECATEGORY_WISE_PHRASEWITHOUTPREP.clone();
    }

    /**
     * To check the category a Date category.
     *
     * @param category
     * @return
     */
    public static Boolean isDateCriteriaCategory(String category) {
        // Plain membership tests; null or unknown categories give FALSE.
        if (DATE_CRITERIA_CATEGORIES.contains(category)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * To check the category is a String category.
     *
     * @param category
     * @return
     */
    public static Boolean isStringCriteriaCategory(String category) {
        if (STRING_CRITERIA_WITHOUTPARENT_CATEGORIES.contains(category)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * To check the category is a numeric category.
     *
     * @param category
     * @return
     */
    public static Boolean isNumericCriteriaCategory(String category) {
        if (NUMERIC_CRITERIA_CATEGORIES.contains(category)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * To check any one of the category is a date category.
     *
     * @param templateTokens
     * @return
     */
    public static Boolean isDateCriteriaCategory(Set<String> templateTokens) {
        // The set forms return TRUE on the first matching token and FALSE for an empty set.
        for (String template : templateTokens) {
            if (isDateCriteriaCategory(template)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * To check any one of the category is a numeric category.
     *
     * @param templateTokens
     * @return
     */
    public static Boolean isNumericCriteriaCategory(Set<String> templateTokens) {
        for (String template : templateTokens) {
            if (isNumericCriteriaCategory(template)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * To check any one of the category is a string category.
     *
     * @param templateTokens
     * @return
     */
    public static Boolean isStringCriteriaCategory(Set<String> templateTokens) {
        for (String template : templateTokens) {
            if (isStringCriteriaCategory(template)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * To get the restricted date functions for Date criteria template.
     *
     * @param dateCriteriaTemplate
     * @return
     */
    public static Set<String> getRestictedDateFunctionsForDateCriteriaTemplate(String dateCriteriaTemplate) {
        // Returns the live shared set, so changes by a caller affect every template sharing it;
        // templates with no entry give null.
        if (dateCriteriaTemplate != null) {
            return DATETEMPLATE_WISE_RESTRICTEDFUNCTIONS.get(dateCriteriaTemplate);
        }
        return null;
    }

    /**
     * To get the restricted Date Criteria templates for the Date Function.
     *
     * @param dateCriteriaTemplate
     * @return
     */
    public static Set<String> getRestrictedDateCriteriaTemplateForDateFunctions(String dateCriteriaTemplate) {
        // Despite the parameter name, keys are date-function types such as "absmonth" or
        // "fulldate"; the result is the live shared set, or null when absent.
        if (dateCriteriaTemplate != null) {
            return DATEFUNCTION_WISE_RESTRICTEDDATEFUNCTIONS.get(dateCriteriaTemplate);
        }
        return null;
    }

    /**
     * To get the Date Function type using the Date Function value.
     *
     * @param functionValue
     * @return
     */
    public static String getDateFunctionType(String functionValue) {
        // Delegates to EntityFunction to turn a function value into its type; null input returns
        // null.
        if (functionValue != null) {
            return EntityFunction.translateDateFunction(functionValue);
        }
        return null;
    }

    /**
     * To get the Stemmed value using the Tokens.
     *
     * @param tokens
     * @return
     */
    public static String[] getStemmedTokens(String[] tokens) {
        // Gets the NLP core implementation on each call and stems token by token, so the output
        // has the same length and order as the input.
        NLPCoreAPI nlpCoreImpl = NLPCoreFactory.getNLPCoreImpl();
        String[] stemmedToknes = new String[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            stemmedToknes[i] = nlpCoreImpl.stem(tokens[i]);
        }
        return stemmedToknes;
    }

    /**
     * To get the existing Locations and existing functions.
     *
     * @param groupInfoList
     * @param asSpans
     * @param existingFunctions
     * @return
     */
    public static MetaDataInfo[] getExistingMetaDataInformation(List<GroupInfo> groupInfoList, ASSpan[] asSpans, Set<String> existingFunctions) {
        // Adds every "function" span value into the caller's set as a side effect, and returns the
        // metadata of the last dimension, measure or criteria-key span found, replacing any
        // earlier one.
        MetaDataInfo[] existingColDetails = new MetaDataInfo[0];
        if (groupInfoList != null) {
            for (GroupInfo groupInfo : groupInfoList) {
                Integer asSpanIndex = groupInfo.getASSpanIndex();
                ASSpan asSpan = null;
                if (asSpanIndex != null) {
                    // An index outside asSpans, or a null asSpans, is caught and that group entry
                    // is skipped.
                    try {
                        asSpan = asSpans[asSpanIndex];
                    } catch (Exception e) {
                    }
                    if (asSpan != null) {
                        String asSpanType = asSpan.getSpanType();
                        String asSpanValue = asSpan.getSpanValue();
                        if (asSpanType.equals("function")) {
                            existingFunctions.add(asSpanValue);
                        } else if (asSpanType.equals("dimension") || asSpanType.equals("measure") || asSpanType.equals("criteriaKey")) {
                            existingColDetails = asSpan.getMetaInfo();
                        }
                    }
                }
            }
        }
        return existingColDetails;
    }

    /**
     * To get valid column details for the mapper combinations.
     *
     * @param razDetailsArr
     * @param nextEntityType
     * @param nextColumnDetails
     * @param dbID
     * @param clusterID
     * @return
     * @throws JSONException
     */
    public static MetaDataInfo[] getValidColumnDetailsForCombs(NLPDetails[] razDetailsArr, String nextEntityType, MetaDataInfo[] nextColumnDetails, Long dbID, Long clusterID) throws JSONException {
        // Unions the valid columns of every combination and removes repeated column IDs, keeping
        // first-seen order; with no combinations the input candidates are returned unchanged.
        if (razDetailsArr.length > 0) {
            List<MetaDataInfo> columnDetailsList = new ArrayList<>();
            for (int i = 0; i < razDetailsArr.length; i++) {
                MetaDataInfo[] tempColDetails = getValidColumnDetailsForComb(razDetailsArr[i].getMapperCombination(), nextEntityType, nextColumnDetails, dbID, clusterID);
                columnDetailsList.addAll(Arrays.asList(tempColDetails));
            }
            return getDeDuplicatedColDetails(columnDetailsList);
        }
        return nextColumnDetails;
    }

    /**
     * To get the De-Duplicated Locations for given list of Locations.
     *
     * @param columnDetailsList
     * @return
     */
    public static MetaDataInfo[] getDeDuplicatedColDetails(List<MetaDataInfo> columnDetailsList) {
        // Array form of the ID de-duplication: the first entry per column ID wins and order is
        // preserved.
        Set<Long> colIDS = new HashSet<>();
        List<MetaDataInfo> deDuplicatedCols = new ArrayList<>();
        for (MetaDataInfo columnDetails : columnDetailsList) {
            Long colID = columnDetails.getColumnID();
            if (!colIDS.contains(colID)) {
                deDuplicatedCols.add(columnDetails);
                colIDS.add(colID);
            }
        }
        return deDuplicatedCols.toArray(new MetaDataInfo[deDuplicatedCols.size()]);
    }

    /**
     * To get the Valid Column details for the Mapper Combination.
     *
     * @param mapperCombination
     * @param nextEntityType
     * @param nextColumnDetails
     * @param dbID
     * @param clusterID
     * @return
     * @throws JSONException
     */
    public static MetaDataInfo[] getValidColumnDetailsForComb(MapperCombination mapperCombination, String nextEntityType, MetaDataInfo[] nextColumnDetails, Long dbID, Long clusterID) throws JSONException {
        // Time is measured in nanoseconds and logged under "restricting colums" at the end.
        Mapper mapper = NLPUtil.getNLPMapperImpl();
        Long startTime = System.nanoTime();
        List<MetaDataInfo> validColumnDetails = new ArrayList<>();
        HashSet<IDHolder> dimensionTableIDS = new HashSet<IDHolder>();
        HashSet<IDHolder> measureTableIDS = new HashSet<IDHolder>();

        HashSet<IDHolder> filterDimensionTableIDS = new HashSet<IDHolder>();
        HashSet<IDHolder> filterMeasureTableIDS = new HashSet<IDHolder>();

        // Table IDs are built with a null third field, so candidates are compared at table level;
        // a null combination leaves all four base sets empty.
        if (mapperCombination != null) {
            EntityInfo[] dimEntityInformation = mapperCombination.getEntityInfoArr();
            for (EntityInfo dimEntityInfo : dimEntityInformation) {
                dimensionTableIDS.add(new IDHolder(dimEntityInfo.getMetaDataInformation().getClusterID(), dimEntityInfo.getMetaDataInformation().getTableID(), null));
            }

            // Measure and criteria entities come from RAZMapperUtil by target entity type.
            EntityInfo[] meaEntityInformation = RAZMapperUtil.getTargetEntityInfo(mapperCombination, RAZQDEntityType.MEASURE);
            for (EntityInfo meaEntityInfo : meaEntityInformation) {
                measureTableIDS.add(new IDHolder(meaEntityInfo.getMetaDataInformation().getClusterID(), meaEntityInfo.getMetaDataInformation().getTableID(), null));
            }

            EntityInfo[] criteriaEntityInformation = RAZMapperUtil.getTargetEntityInfo(mapperCombination, RAZQDEntityType.CRITERIA);
            for (EntityInfo criteriaEntityInfo : criteriaEntityInformation) {
                MetaDataInfo columnDetails = criteriaEntityInfo.getMetaDataInformation();
                ColumnType columnType = columnDetails.getColumnType();

                // Criteria on numeric or percent columns count as measure filters; all other
                // criteria count as dimension filters.
                if (!DataModelUtil.isEntityTypeNumeric(columnType) && !DataModelUtil.isEntityTypePercent(columnType)) {
                    filterDimensionTableIDS.add(new IDHolder(columnDetails.getClusterID(), columnDetails.getTableID(), null));
                } else {
                    filterMeasureTableIDS.add(new IDHolder(columnDetails.getClusterID(), columnDetails.getTableID(), null));
                }
            }
        }

        // Caches mapper answers by candidate table ID, so later candidates from the same table
        // reuse the first answer without calling the mapper again.
        Map<IDHolder, Boolean> colVSCombStatus = new HashMap<>();
        for (MetaDataInfo nextColumnDetail : nextColumnDetails) {
            ColumnType columnType = nextColumnDetail.getColumnType();
            IDHolder tableID = new IDHolder(nextColumnDetail.getClusterID(), nextColumnDetail.getTableID(), null);
            Boolean isValidComb;

            // The base sets hold IDHolder table IDs and are copied per candidate through clone
            // casts, so each candidate table is added to its own copy.
            HashSet<IDHolder> targetDimensionTableIDS = (HashSet<IDHolder>) dimensionTableIDS.clone();
            HashSet<IDHolder> targeMeasureTableIDS = (HashSet<IDHolder>) measureTableIDS.clone();
            HashSet<IDHolder> targetFilterDimensionTableIDS = (HashSet<IDHolder>) filterDimensionTableIDS.clone();
            HashSet<IDHolder> targetFilterMeasureTableIDS = (HashSet<IDHolder>) filterMeasureTableIDS.clone();

            // The next entity type decides which bucket receives the candidate's table; string and
            // date criteria keys both go to the dimension-filter set, numeric criteria keys to the
            // measure-filter set.
            if (nextEntityType.equals("dimension")) {
                targetDimensionTableIDS.add(tableID);
            } else if (nextEntityType.equals("measure")) {
                targeMeasureTableIDS.add(tableID);
            } else if (nextEntityType.equals("stringcriteriakey")) {
                targetFilterDimensionTableIDS.add(tableID);
            } else if (nextEntityType.equals("datecriteriakey")) {
                targetFilterDimensionTableIDS.add(tableID);
            } else if (nextEntityType.equals("numericcriteriakey")) {
                targetFilterMeasureTableIDS.add(tableID);
            } else {
                // For any other type the column decides: numeric goes to measures, everything
                // else, percent included, to dimensions.
                if (DataModelUtil.isEntityTypeNumeric(columnType)) {
                    targeMeasureTableIDS.add(tableID);
                } else {
                    targetDimensionTableIDS.add(tableID);
                }
            }
            try {
                // If the mapper throws for a candidate, that candidate is left out and no answer
                // is cached for its table.
                if (colVSCombStatus.containsKey(tableID)) {
                    isValidComb = colVSCombStatus.get(tableID);
                } else {
                    isValidComb = mapper.isCombinationValid(MapperEngineUtil.getHashMapOfColumnIds(targetDimensionTableIDS.toArray(new IDHolder[targetDimensionTableIDS.size()]), targeMeasureTableIDS.toArray(new IDHolder[targeMeasureTableIDS.size()]), targetFilterDimensionTableIDS.toArray(new IDHolder[targetFilterDimensionTableIDS.size()]), targetFilterMeasureTableIDS.toArray(new IDHolder[targetFilterMeasureTableIDS.size()])), dbID);
                    colVSCombStatus.put(tableID, isValidComb);
                }
                if (isValidComb) {
                    validColumnDetails.add(nextColumnDetail);
                }
            } catch (Exception ex) {
            }
        }
        // Only a positive elapsed time is passed to the tracer.
        Long endTime = System.nanoTime();
        Long totalTime = endTime - startTime;
        if (totalTime > 0) {
            NLPTracer.updatedModuleTimeLog("restricting colums", totalTime);
        }

        return validColumnDetails.toArray(new MetaDataInfo[validColumnDetails.size()]);
    }

    /**
     * To get all the locations for corresponding column types. column types as
     * key and locations as Values.
     *
     * @param columnTypeVSMetaDataInfoArr
     * @return
     * @throws JSONException
     */
    public static MetaDataInfo[] getAllMetaInfoArr(Map<ColumnType, MetaDataInfo[]> columnTypeVSMetaDataInfoArr) throws JSONException {
        // Flattens all arrays in the map's iteration order; a null array value fails in
        // Arrays.asList.
        List<MetaDataInfo> metaDataInformationList = new ArrayList<>();
        for (Iterator<Map.Entry<ColumnType, MetaDataInfo[]>> iterator = columnTypeVSMetaDataInfoArr.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<ColumnType, MetaDataInfo[]> entry = iterator.next();
            MetaDataInfo[] metaDataInfoArr = entry.getValue();
            metaDataInformationList.addAll(Arrays.asList(metaDataInfoArr));
        }
        return metaDataInformationList.toArray(new MetaDataInfo[metaDataInformationList.size()]);
    }

    /**
     * To get the locations for the restricted column types.
     *
     * @param columnTypeVSMetaDataInfoArr
     * @param restrictedColumnTypes
     * @return
     */
    public static MetaDataInfo[] getMetaDataInfoArrForColumnTypes(Map<ColumnType, MetaDataInfo[]> columnTypeVSMetaDataInfoArr, Set<ColumnType> restrictedColumnTypes) {
        // Same flattening, limited to entries whose column type is in the given set.
        List<MetaDataInfo> metaDataInformationList = new ArrayList<>();
        for (Iterator<Map.Entry<ColumnType, MetaDataInfo[]>> iterator = columnTypeVSMetaDataInfoArr.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<ColumnType, MetaDataInfo[]> entry = iterator.next();
            ColumnType columnType = entry.getKey();
            if (restrictedColumnTypes.contains(columnType)) {
                MetaDataInfo[] metaDataInfoArr = entry.getValue();
                metaDataInformationList.addAll(Arrays.asList(metaDataInfoArr));
            }
        }
        return metaDataInformationList.toArray(new MetaDataInfo[metaDataInformationList.size()]);
    }

    /**
     * To get all locations for the column types
     *
     * @param columnTypeVSMetaDataInfoArr
     * @return
     */
    public static MetaDataInfo[] getAllMeta(Map<ColumnType, MetaDataInfo[]> columnTypeVSMetaDataInfoArr) {
        // Does the same as getAllMetaInfoArr but declares no checked exception.
        List<MetaDataInfo> metaDataInformationList = new ArrayList<>();
        for (Iterator<Map.Entry<ColumnType, MetaDataInfo[]>> iterator = columnTypeVSMetaDataInfoArr.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<ColumnType, MetaDataInfo[]> entry = iterator.next();
            MetaDataInfo[] metaDataInfoArr = entry.getValue();
            metaDataInformationList.addAll(Arrays.asList(metaDataInfoArr));
        }
        return metaDataInformationList.toArray(new MetaDataInfo[metaDataInformationList.size()]);
    }

    /**
     * To get the dimension column types.
     *
     * @return
     */
    public static Set<ColumnType> getDimensionColumnTypes() {
        // Returns the live set, not a copy; edits by callers change it for everyone.
        return DIMENSION_COLUMNTYPE_SET;
    }

    /**
     * To get the Measure column types.
     *
     * @return
     */
    public static Set<ColumnType> getMeasureColumnTypes() {
        // Live set, as with the dimension types.
        return MEASURE_COLUMNTYPE_SET;
    }

    /**
     * To get the column details for prepositions like BY, FOR, ON, AT and IN.
     *
     * @param criteriaPreposition
     * @param dbID
     * @param clusterId
     * @return
     */
    public static MetaDataInfo[] getMetaDataInfoForPrep(CriteriaPreposition criteriaPreposition, Long dbID, Long clusterId) {
        // Fetches columns for each type tied to the preposition, in set order, merging them in a
        // LinkedHashSet so equal entries appear once; a preposition without an entry gives an
        // empty array.
        Set<ColumnType> columnTypes = CRITERIAPREPOSITION_VS_COLUMNTYPES.get(criteriaPreposition);
        LinkedHashSet<MetaDataInfo> metaDataInfoList = new LinkedHashSet<>();
        try {
            if (columnTypes != null) {
                for (ColumnType columnType : columnTypes) {
                    MetaDataInfo[] metaDataInformation = null;
                    // A failure for one column type is logged and the remaining types are still
                    // queried.
                    try {
                        metaDataInformation = DataModelAPI.getMetaCandidatesByType(columnType, dbID, clusterId);
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "Exception occured getColIDSForPrepositon", ex);
                    }
                    // A type that returns null contributes nothing.
                    if (metaDataInformation != null) {
                        metaDataInfoList.addAll(Arrays.asList(metaDataInformation));
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured getColIDSForPrepositon", ex);
        }
        return metaDataInfoList.toArray(new MetaDataInfo[metaDataInfoList.size()]);
    }
}
