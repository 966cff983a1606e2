/*
 * Static helpers shared across the query-interpretation engine. They read properties with fixed
 * defaults, resolve configured relative paths under the NLP resource base path, and re-express a
 * date, numeric or string filter as another criteria kind for a column whose values are of a
 * different type. They also do span and token arithmetic, pick date, numeric and geographic
 * columns from a mapper combination before searching the wider data model, build table-ID
 * combinations from autosuggestion spans, and fold data-match results into column metadata ranks.
 * Nearly all methods are stateless. The shared state is two fixed thread pools handed out by
 * getters and the string-criteria resource path cached in a RAZConstants field.
 */
package com.zoho.nlp.raz.util;
import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.datamodel.data.ColumnData;
import com.zoho.nlp.datamodel.data.ColumnDataAPI;
import com.zoho.nlp.datamodel.data.ColumnDataUtil;
import com.zoho.nlp.datamodel.data.StringColumnData;
import com.zoho.nlp.function.Function;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.scalarIdentifier.datamodel.Datatype;
import com.zoho.nlp.translation.TranslationEngine;
import com.zoho.nlp.translation.datastructure.StandardCriteria;
import com.zoho.nlp.translation.datastructure.date.DateCriteria;
import com.zoho.nlp.translation.datastructure.date.DateIndvCriteria;
import com.zoho.nlp.translation.datastructure.date.DateRangeCriteria;
import com.zoho.nlp.translation.datastructure.string.StringCriteria;
import com.zoho.nlp.translation.datastructure.string.StringIndvCriteria;
import com.zoho.nlp.translation.plugin.TranslationPlugin;
import com.zoho.nlp.translation.plugin.reports.ReportsStringPlugin;
import com.zoho.nlp.translation.querydetails.TranslationQueryDetails;
import com.zoho.nlp.translation.translator.properties.date.DateProperty;
import com.zoho.nlp.util.NLPUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.translation.datastructure.numeric.NumericCriteria;
import com.zoho.nlp.translation.datastructure.numeric.NumericIndvCriteria;
import com.zoho.nlp.translation.datastructure.numeric.NumericRangeCriteria;
import com.zoho.nlp.treedatastructure.trie.TreeConstants;
import java.util.LinkedHashMap;
import com.jalvevia.exception.NLPException;
import com.zoho.nlp.datamodel.DataModelConstants;
import com.zoho.nlp.resource.NLPResource;
import com.zoho.nlp.resource.NLPResourceManager;
import com.zoho.nlp.stats.StatsPushInterface;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import org.json.JSONArray;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.raz.DataModelRequestInterface;
import com.zoho.nlp.raz.autosuggestion.phrasepredictor.TemplateConstants;
import com.zoho.nlp.raz.dataholder.core.QDCriteria;
import com.zoho.nlp.raz.dataholder.core.QDCriteriaSubHolder;
import com.zoho.nlp.raz.datamodel.meta.MetaDataCollection;
import com.zoho.nlp.raz.datamodelapi.RAZDataModelAPI;
import com.zoho.nlp.raz.interpretation.InterpretationEngineConstants;
import com.zoho.nlp.raz.interpretation.InterpretationUtil;
import com.zoho.nlp.translation.translator.util.TranslatorsUtil;
import java.util.Iterator;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONException;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.nlp.datamodel.DataModelHandler;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.matchfinder.dbmeta.RankStage;
import com.zoho.nlp.matchfinder.idholder.RankHolder;
import com.zoho.nlp.raz.dataholder.RAZEntityType;
import com.zoho.nlp.raz.mapper.RAZMapperUtil;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;
import java.io.BufferedWriter;
import java.io.FileWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import com.zoho.nlp.autosuggestion.datastructure.ASSpan;
import com.zoho.nlp.matchfinder.dbdata.DBDataMatch;
import com.zoho.nlp.matchfinder.dbdata.DBDataMatchStage;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchSubStage;
import com.zoho.nlp.raz.autosuggestion.suggester.SuggestionValueHolder;
import com.zoho.nlp.raz.trie.dictionary.dbmeta.RAZMetaMatch;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.dataholder.TimeNotation;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import com.zoho.nlp.NLPCoreEngine;
import com.zoho.nlp.engine.unstructured.RefineSentenceUtil;
import com.zoho.nlp.matchfinder.ranking.FinderRankCollector;
import com.zoho.nlp.matchfinder.ranking.FinderRankStage;
import com.zoho.nlp.matchfinder.ranking.NLPRankStage;
import com.zoho.nlp.matchfinder.ranking.dbdata.DBDataMatchRankHolder;
import com.zoho.nlp.raz.dataholder.ranking.DataMatchRank;
import com.zoho.nlp.raz.querydetails.RAZQueryDetails;
import java.util.Collection;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import com.zoho.nlp.dataholder.core.QDWhType;
import com.zoho.nlp.datamodel.meta.ColumnPriority;
import com.zoho.nlp.datamodel.meta.ColumnProperty;
import com.zoho.nlp.engine.unstructured.RefineSentenceInterface;
import com.zoho.nlp.function.RankedFunction;
import com.zoho.nlp.raz.confusion.ResolveConfusion;
import com.zoho.nlp.raz.dataholder.Dimension;
import com.zoho.nlp.raz.dataholder.SortType;
import com.zoho.nlp.raz.dataholder.core.QDDimension;
import com.zoho.nlp.raz.dataholder.core.QDForecast;
import com.zoho.nlp.raz.dataholder.core.QDMeasure;
import com.zoho.nlp.raz.function.EntityFunction;
import com.zoho.nlp.raz.incomplete.DynamicRefine;
import com.zoho.nlp.raz.incomplete.RefineSentenceDefaultImpl;
import com.zoho.nlp.raz.incomplete.RefineSentenceImpl;
import com.zoho.nlp.raz.mapper.RAZEntityInfo;
import com.zoho.nlp.threadlocal.NLPThreadLocal;

public class RAZUtil {

    private static final Logger LOGGER = Logger.getLogger(RAZUtil.class.getName());

    /**
     * Shared pools of 10 and 40 worker threads, created once when the class loads. Every caller of
     * the two getters below submits to these same pools, and a fixed pool queues extra tasks, so
     * work from one request waits behind others while all threads are busy.
     */
    private static ExecutorService rankingEngineExecutor = Executors.newFixedThreadPool(10);
    private static ExecutorService templateChunkerExecutor = Executors.newFixedThreadPool(40);

    /**
     * Returns the shared pool itself rather than a new one, so shutting it down would stop every
     * later submission in the process.
     */
    public static ExecutorService getRankingEngineExecutorService() {
        return rankingEngineExecutor;
    }

    public static ExecutorService getTemplateChunkerExecutorService() {
        return templateChunkerExecutor;
    }

    /**
     * Aggregations that isMeasureFunction treats as measure functions. The set below is built once
     * from this array at class load, so later writes into the public array do not reach it.
     */
    public static final Function[] MEASURE_FUNCTIONS = {Function.SUM, Function.MAXIMUM, Function.MINIMUM, Function.AVERAGE, Function.STANDARD_DEVIATION, Function.MEDIAN, Function.MODE, Function.VARIANCE, Function.COUNT, Function.DISTINCT_COUNT};
    public static final Set<Function> MEASURE_FUNCTION_SET = new HashSet<>(Arrays.asList(MEASURE_FUNCTIONS));

    /**
     * Scalar datatype groups behind the get*Datatypes sets and the isEntityScalarType* checks. The
     * text and date groups together make the dimension set, and the numeric and percent groups
     * make the measure set.
     */
    public static final Datatype[] TEXT_SCALAR_DATATYPES = {Datatype.PLAIN, Datatype.MULTI_LINE, Datatype.EMAIL, Datatype.URL, Datatype.GEO, Datatype.BOOLEAN, Datatype.AUTO, Datatype.ENUM, Datatype.ORG, Datatype.PERSON, Datatype.PHONE, Datatype.PINCODE, Datatype.NAME, Datatype.CONTINENT, Datatype.COUNTRY, Datatype.STATE_PROVINCE, Datatype.COUNTY, Datatype.CITY_TOWN};
    public static final Datatype[] NUMERIC_SCALAR_DATATYPES = {Datatype.NUMBER, Datatype.DECIMAL_NUMBER, Datatype.POSITIVE_NUMBER, Datatype.CURRENCY, Datatype.SEMI_AGGREGATIVE, Datatype.TEMPERATURE};
    public static final Datatype[] PERCENTAGE_SCALAR_DATATYPES = {Datatype.PERCENT};
    public static final Datatype[] DATE_SCALAR_DATATYPES = {Datatype.DATE, Datatype.DAY, Datatype.MONTH, Datatype.MONTH_YEAR, Datatype.MONTH_YEAR, Datatype.QUARTER, Datatype.QUARTER_YEAR, Datatype.WEEK, Datatype.WEEKDAY, Datatype.WEEK_YEAR, Datatype.YEAR};

    public static Pair<Span, Span> getColumnEntityUsingDictionary(Span originalSpan, String value, Long zdbID, Long clusterID) {
        Pair<Span, Span> columnEntityAndCriteriaSpans = null;
        if (value != null) {
            RAZUtil.splitByWhiteSpace(value);
        }
        return columnEntityAndCriteriaSpans;
    }

    private static Span getRemainingSpan(Span originalSpan, Span firstSpan) {
        if (firstSpan.getStart() == originalSpan.getStart()) {
            return new Span(firstSpan.getEnd(), originalSpan.getEnd(), originalSpan.getType());
        } else if (firstSpan.getEnd() == originalSpan.getEnd()) {
            return new Span(originalSpan.getStart(), firstSpan.getStart(), originalSpan.getType());
        }
        return null;
    }

    /**
     * Rebuilds the text without the tokens from startIndex through endIndex, both inclusive,
     * joined by single spaces. Example: tokens [top, 5, sales, 2020] with start 1 and end 2 give
     * "top 2020". An endIndex below startIndex removes nothing, because every index then passes
     * the test.
     */
    public static String removeTokensUsingStartAndEndIndex(Integer startIndex, Integer endIndex, String[] tokens) {
        StringBuilder stringBuilder = new StringBuilder("");
        for (int i = 0; i < tokens.length; i++) {
            if (i < startIndex || i > endIndex) {
                stringBuilder.append(tokens[i]).append(" ");
            }
        }
        return stringBuilder.toString().trim();
    }

    /**
     * Spans for the tokens left outside [startIndex, endIndex), shifted by baseIndex so they
     * address the enclosing sentence. Here endIndex is exclusive, since it is compared with
     * tokens.length. Example: five tokens, start 1, end 3 and base 10 give [10,11) and [13,15). A
     * range covering all five tokens gives an empty array.
     */
    public static Span[] getMissingTokenSpans(Integer startIndex, Integer endIndex, String[] tokens, Integer baseIndex, String spanType) {
        List<Span> missingSpans = new ArrayList<>();
        if (startIndex != 0) {
            Span leftSpan = new Span(0 + baseIndex, startIndex + baseIndex, spanType);
            missingSpans.add(leftSpan);
        }
        if (endIndex != tokens.length) {
            Span rightSpan = new Span(endIndex + baseIndex, (tokens.length + baseIndex), spanType);
            missingSpans.add(rightSpan);
        }
        return missingSpans.toArray(new Span[missingSpans.size()]);
    }

    /**
     * Finds character-level gaps in token that the spans do not cover and returns each gap as a
     * span whose type field carries the uncovered text. Spans must be sorted by start and must not
     * overlap, and at least one must be present, because the tail check reads the last span.
     * Example: "total sales 2020" with spans [0,5) and [6,11) yields [5,6) typed " " and [11,16)
     * typed " 2020".
     */
    public static List<Span> getMissingSpans(List<Span> inputSpanArr, String token) {
        List<Span> missingSpans = new ArrayList<>();
        Span previousSpan = null;
        int start = -1, end = -1;
        for (Span currSpan : inputSpanArr) {
            if (previousSpan != null) {
                start = previousSpan.getEnd();
                end = currSpan.getStart();
                if (previousSpan.getEnd() != currSpan.getStart()) {
                    missingSpans.add(new Span(start, end, token.substring(start, end)));
                }
            }
            previousSpan = currSpan;
        }
        // Text after the last span becomes a final gap. Nothing is added when the last span
        // already ends at the string's end.
        if ((start = previousSpan.getEnd()) < (end = token.length())) {
            missingSpans.add(new Span(start, end, token.substring(start, end)));
        }
        return missingSpans;
    }

    /**
     * Token-level counterpart: every token not covered by a span comes back as its own one-token
     * span, including tokens before the first span and after the last. Spans must be ordered by
     * start. Example: five tokens with spans [1,2) and [3,4) give [0,1), [2,3) and [4,5). An empty
     * span list gives one span per token.
     */
    public static List<Span> getMissingSpans(List<Span> inputSpanArr, String[] tokens) {

        List<Span> missingSpans = new ArrayList<>();
        Span previousSpan = null;
        int start, end, index = 0;
        for (Span currSpan : inputSpanArr) {
            start = 0;
            end = currSpan.getStart();
            if (previousSpan != null) {
                start = previousSpan.getEnd();
            }
            if (start != currSpan.getStart()) {
                for (int i = start; i < end; i++) {
                    missingSpans.add(new Span(i, i + 1));
                }
            }
            // index tracks the end of the latest span, so the trailing loop starts right after the
            // last covered token.
            index = currSpan.getEnd();
            previousSpan = currSpan;
        }
        for (; index < tokens.length; index++) {
            missingSpans.add(new Span(index, index + 1));
        }
        return missingSpans;
    }

    /**
     * Joins tokens with single spaces. Null input gives null and an empty array gives an empty
     * string. Only the ends of the result are trimmed; blanks inside tokens stay.
     */
    public static String mergeStringArrToString(String[] tokens) {
        if (tokens != null) {
            StringBuilder stringBuilder = new StringBuilder("");
            for (int i = 0; i < tokens.length; i++) {
                stringBuilder.append(" ").append(tokens[i]);
            }
            return stringBuilder.toString().trim();
        }
        return null;
    }

    /**
     * Turns a pair of numeric bounds into text filter values for a text column. If the column
     * exposes distinct values, the raw criteria text is kept alone when it is one of them.
     * Otherwise every distinct value that parses as a number inside the inclusive bounds is kept,
     * and values that do not parse are skipped. A null bound leaves that side open. With no
     * distinct values, the raw text is kept and numbers are enumerated in steps of one, written in
     * Double form.
     */
    private static StringIndvCriteria[] convertNumericStartAndEndToStringCriteria(Double startValue, Double endValue, String rawCriteriaTokens, MetaDataInfo columnDetails, Long dbID, Long clusterId) throws InstantiationException, IllegalAccessException, Exception {
        ColumnData columnData = ColumnDataAPI.getColumnData(new IDHolder(columnDetails.getClusterID(), columnDetails.getTableID(), columnDetails.getColumnID()), dbID, clusterId);
        List<StringIndvCriteria> stringIndvCriteria = new ArrayList<>();
        Boolean areDistinctDataAvailable = Boolean.FALSE;
        if (columnData != null && columnData instanceof StringColumnData) {
            StringColumnData stringColumnData = (StringColumnData) columnData;
            String[] distinctData = stringColumnData.getDistinctData();
            Set<String> distinctDataSet = new LinkedHashSet<>(Arrays.asList(distinctData));
            if (distinctDataSet.size() > 0) {
                areDistinctDataAvailable = Boolean.TRUE;
            }
            // An exact textual hit on the raw criteria wins outright and the range scan does not
            // run, so only that one value is returned.
            if (distinctDataSet.contains(rawCriteriaTokens)) {
                StringIndvCriteria stringIndvCiterion = new StringIndvCriteria();
                stringIndvCiterion.setStringValue(rawCriteriaTokens);
                stringIndvCriteria.add(stringIndvCiterion);
            } else {
                for (String indvData : distinctData) {
                    try {
                        Double numericData = Double.parseDouble(indvData);
                        if (startValue != null && endValue != null && startValue <= numericData && endValue >= numericData) {
                            StringIndvCriteria stringIndvCiterion = new StringIndvCriteria();
                            stringIndvCiterion.setStringValue(indvData);
                            stringIndvCriteria.add(stringIndvCiterion);
                        } else if (startValue != null && endValue == null && startValue <= numericData) {
                            StringIndvCriteria stringIndvCiterion = new StringIndvCriteria();
                            stringIndvCiterion.setStringValue(indvData);
                            stringIndvCriteria.add(stringIndvCiterion);
                        } else if (endValue != null && startValue == null && endValue >= numericData) {
                            StringIndvCriteria stringIndvCiterion = new StringIndvCriteria();
                            stringIndvCiterion.setStringValue(indvData);
                            stringIndvCriteria.add(stringIndvCiterion);
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.FINE, "failed to convert to numeric data");
                    }
                }
            }
        }
        // Reached when the column is not a text column, has no column data, or has an empty
        // distinct list. A column that has distinct values but none in range returns an empty
        // array instead of enumerating.
        if (Objects.equals(areDistinctDataAvailable, Boolean.FALSE)) {
            StringIndvCriteria stringRawCriteria = new StringIndvCriteria();
            stringRawCriteria.setStringValue(rawCriteriaTokens);
            stringIndvCriteria.add(stringRawCriteria);
            // Example: start 3.0 and end 5.0 add "3.0", "4.0" and "5.0" after the raw text. A
            // fractional start such as 2.5 steps 2.5, 3.5, 4.5 while staying at or below the end.
            if (startValue != null && endValue != null) {
                for (double i = startValue; i <= endValue; i++) {
                    StringIndvCriteria stringIndvCiterion = new StringIndvCriteria();
                    stringIndvCiterion.setStringValue(String.valueOf(i));
                    stringIndvCriteria.add(stringIndvCiterion);
                }
            } else if (startValue != null) {
                // Only a lower bound: ten values from the start upward, so start 7.0 gives "7.0"
                // through "16.0".
                for (double i = startValue; i < (startValue + 10); i++) {
                    StringIndvCriteria stringIndvCiterion = new StringIndvCriteria();
                    stringIndvCiterion.setStringValue(String.valueOf(i));
                    stringIndvCriteria.add(stringIndvCiterion);
                }
            } else if (endValue != null) {
                // Only an upper bound: the ten values below it, so end 20.0 gives "10.0" through
                // "19.0".
                for (double i = endValue - 10; i < endValue; i++) {
                    StringIndvCriteria stringIndvCiterion = new StringIndvCriteria();
                    stringIndvCiterion.setStringValue(String.valueOf(i));
                    stringIndvCriteria.add(stringIndvCiterion);
                }
            }
        }
        return stringIndvCriteria.toArray(new StringIndvCriteria[stringIndvCriteria.size()]);
    }

    /**
     * Date counterpart of the numeric conversion. The bounds are integer date parts such as a year
     * or month, matched against the text distinct values that parse as integers. The original
     * criteria text is first looked up among the distinct values through
     * ColumnDataUtil.getMatchedData, and a hit is used alone. With no distinct values, the
     * original text plus an integer enumeration is returned. Start 2018 and end 2020 give "2018",
     * "2019", "2020". A lone start of 2018 gives 2018 through 2027, and a lone end of 2020 gives
     * 2010 through 2019.
     */
    private static StringIndvCriteria[] convertDateStartAndEndToStringCriteria(Integer startValue, Integer endValue, String stdCriteria, String orgCriteria, MetaDataInfo columnDetails, Long dbID, Long clusterId) throws InstantiationException, IllegalAccessException, Exception {
        ColumnData columnData = ColumnDataAPI.getColumnData(new IDHolder(columnDetails.getClusterID(), columnDetails.getTableID(), columnDetails.getColumnID()), dbID, clusterId);
        List<StringIndvCriteria> stringIndvCriteria = new ArrayList<>();
        Boolean distinctDataAvaiable = Boolean.FALSE;
        if (columnData != null && columnData instanceof StringColumnData) {
            StringColumnData stringColumnData = (StringColumnData) columnData;

            String[] distinctData = stringColumnData.getDistinctData();
            if (distinctData.length > 0) {
                distinctDataAvaiable = Boolean.TRUE;
            }
            // The match uses orgCriteria, the user's original text, rather than the raw-token
            // exact test used by the numeric variant.
            String transCriteria = ColumnDataUtil.getMatchedData(distinctData, orgCriteria);
            if (transCriteria != null) {
                StringIndvCriteria stringIndvCiterion = new StringIndvCriteria();
                stringIndvCiterion.setStringValue(transCriteria);
                stringIndvCriteria.add(stringIndvCiterion);
            } else {
                for (String indvData : distinctData) {
                    try {
                        Integer numericData = Integer.parseInt(indvData);

                        if (startValue != null && endValue != null && startValue <= numericData && endValue >= numericData) {
                            StringIndvCriteria stringIndvCiterion = new StringIndvCriteria();
                            stringIndvCiterion.setStringValue(indvData);
                            stringIndvCriteria.add(stringIndvCiterion);
                        } else if (startValue != null && endValue == null && startValue <= numericData) {
                            StringIndvCriteria stringIndvCiterion = new StringIndvCriteria();
                            stringIndvCiterion.setStringValue(indvData);
                            stringIndvCriteria.add(stringIndvCiterion);
                        } else if (endValue != null && startValue == null && endValue >= numericData) {
                            StringIndvCriteria stringIndvCiterion = new StringIndvCriteria();
                            stringIndvCiterion.setStringValue(indvData);
                            stringIndvCriteria.add(stringIndvCiterion);
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.FINE, "failed to convert to numeric data");
                    }
                }
            }
        }
        if (Objects.equals(distinctDataAvaiable, Boolean.FALSE)) {
            StringIndvCriteria stringRawCriteria = new StringIndvCriteria();
            stringRawCriteria.setStringValue(orgCriteria);
            stringIndvCriteria.add(stringRawCriteria);
            if (startValue != null && endValue != null) {
                for (int i = startValue; i <= endValue; i++) {
                    StringIndvCriteria stringIndvCiterion = new StringIndvCriteria();
                    stringIndvCiterion.setStringValue(String.valueOf(i));
                    stringIndvCriteria.add(stringIndvCiterion);
                }
            } else if (startValue != null) {

                for (int i = startValue; i < (startValue + 10); i++) {
                    StringIndvCriteria stringIndvCiterion = new StringIndvCriteria();
                    stringIndvCiterion.setStringValue(String.valueOf(i));
                    stringIndvCriteria.add(stringIndvCiterion);
                }
            } else if (endValue != null) {
                for (int i = endValue - 10; i < endValue; i++) {
                    StringIndvCriteria stringIndvCiterion = new StringIndvCriteria();
                    stringIndvCiterion.setStringValue(String.valueOf(i));
                    stringIndvCriteria.add(stringIndvCiterion);
                }
            }
        }
        return stringIndvCriteria.toArray(new StringIndvCriteria[stringIndvCriteria.size()]);
    }

    /**
     * Re-reads the raw criteria text as a date filter. It runs the translation engine in
     * date-criteria mode with the reports plugin and the current time zone and locale, and returns
     * whatever criteria that translation holds.
     */
    public static StandardCriteria convertStringToDateFilter(StringCriteria stringCriteria, String rawCriteriaTokens, MetaDataInfo columnDetails, Long dbID) throws IllegalAccessException, Exception {
        DateProperty dateProperty = new DateProperty(NLPUtil.getTimeZone(), NLPUtil.getLocale());
        TranslationEngine translationEngine = new TranslationEngine(TranslationPlugin.ZohoPlugin.ZOHO_REPORTS, dateProperty);
        TranslationQueryDetails transaltionQueryDetails = translationEngine.translate(rawCriteriaTokens, TranslationEngine.TranslationType.DATE_CRITERIA);
        return transaltionQueryDetails.getCriteria();
    }

    /**
     * Performs the same translation as the string variant: numeric text such as "2020" is handed
     * to the date-criteria translator unchanged.
     */
    public static StandardCriteria convertNumericToDateFilter(StringCriteria stringCriteria, String rawCriteriaTokens, MetaDataInfo columnDetails, Long dbID) throws IllegalAccessException, Exception {
        DateProperty dateProperty = new DateProperty(NLPUtil.getTimeZone(), NLPUtil.getLocale());
        TranslationEngine translationEngine = new TranslationEngine(TranslationPlugin.ZohoPlugin.ZOHO_REPORTS, dateProperty);
        TranslationQueryDetails transaltionQueryDetails = translationEngine.translate(rawCriteriaTokens, TranslationEngine.TranslationType.DATE_CRITERIA);
        return transaltionQueryDetails.getCriteria();
    }

    /**
     * Rewrites a date filter as a text filter for a column whose values are text. Each individual
     * date becomes one text value, taken from the single date part the NER spans point to, such as
     * the year. Duplicates collapse while first-seen order is kept. BETWEEN, FROM and TO ranges go
     * through the distinct-data conversion. If nothing results, a boolean column gets its matching
     * boolean value, and any other column falls back to the reports string plugin's lookup on the
     * original text.
     */
    public static StandardCriteria convertDateToStringFilter(DateCriteria dateCriterion, Span[] nerSpans, String[] tokens, String stdCriteria, String orgCriteria, MetaDataInfo columnDetails, Long dbID, Long clusterId) throws IllegalAccessException, Exception {
        StringCriteria stringCriteria = new StringCriteria();
        List<StringIndvCriteria> stringIndvCriteria = new ArrayList<>();
        if (dateCriterion != null) {
            // pluginFormatMap is read with the same position for the individual array and the
            // range array, so it needs an entry at every position of whichever array is longer.
            HashMap[] pluginFormatMap = dateCriterion.getPluginFormat();
            if (dateCriterion.getIndvDateCriteria() != null) {
                Set<Integer> targetNumericValues = new LinkedHashSet<>();
                DateIndvCriteria[] dateIndvCriteria = dateCriterion.getIndvDateCriteria();
                for (int i = 0; i < dateIndvCriteria.length; i++) {
                    DateIndvCriteria dateIndvCriterion = dateIndvCriteria[i];
                    // A date part that cannot be picked, for instance when the spans suggest no
                    // column name or two of them, yields null and is dropped.
                    Integer targetValue = getIndvNumericValue(dateIndvCriterion, pluginFormatMap[i], nerSpans, tokens);
                    if (targetValue != null) {
                        targetNumericValues.add(targetValue);
                    }
                }
                for (Integer targetNumericValue : targetNumericValues) {
                    StringIndvCriteria stringIndvCriterion = new StringIndvCriteria();
                    stringIndvCriterion.setStringValue(String.valueOf(targetNumericValue));
                    stringIndvCriteria.add(stringIndvCriterion);
                }
            }

            if (dateCriterion.getDateRangeCriteria() != null) {
                DateRangeCriteria[] dateRangeCriteria = dateCriterion.getDateRangeCriteria();
                for (int i = 0; i < dateRangeCriteria.length; i++) {
                    DateRangeCriteria dateRangeCriterion = dateRangeCriteria[i];
                    DateRangeCriteria.RangeType rangeType = dateRangeCriterion.getRangeType();
                    if (rangeType != null) {
                        switch (rangeType) {
                            case BETWEEN: {
                                // Either bound may come back null, and the conversion treats a
                                // null side as open. When both are null and there are no distinct
                                // values, only the original text is added.
                                Integer startValue = getIndvNumericValue(dateRangeCriterion.getStartDate(), pluginFormatMap[i], nerSpans, tokens);
                                Integer endValue = getIndvNumericValue(dateRangeCriterion.getEndDate(), pluginFormatMap[i], nerSpans, tokens);
                                StringIndvCriteria[] stringIndvCriterionArr = convertDateStartAndEndToStringCriteria(startValue, endValue, stdCriteria, orgCriteria, columnDetails, dbID, clusterId);
                                stringIndvCriteria.addAll(Arrays.asList(stringIndvCriterionArr));
                                break;
                            }
                            case FROM: {
                                Integer startValue = getIndvNumericValue(dateRangeCriterion.getStartDate(), pluginFormatMap[i], nerSpans, tokens);
                                if (startValue != null) {
                                    StringIndvCriteria[] stringIndvCriterionArr = convertDateStartAndEndToStringCriteria(startValue, null, stdCriteria, orgCriteria, columnDetails, dbID, clusterId);
                                    stringIndvCriteria.addAll(Arrays.asList(stringIndvCriterionArr));
                                }
                                break;
                            }
                            case TO: {
                                Integer endValue = getIndvNumericValue(dateRangeCriterion.getEndDate(), pluginFormatMap[i], nerSpans, tokens);
                                if (endValue != null) {
                                    StringIndvCriteria[] stringIndvCriterionArr = convertDateStartAndEndToStringCriteria(null, endValue, stdCriteria, orgCriteria, columnDetails, dbID, clusterId);
                                    stringIndvCriteria.addAll(Arrays.asList(stringIndvCriterionArr));
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        }
        // Fallback used only when neither individual nor range criteria produced a value.
        if (stringIndvCriteria.isEmpty()) {
            if (columnDetails.getColumnType() == ColumnType.BOOLEAN) {
                String booleanData = ReportsStringPlugin.getBooleanColumnData(orgCriteria, columnDetails, dbID, clusterId);
                if (booleanData != null) {
                    StringIndvCriteria stringIndcCriterion = new StringIndvCriteria();
                    stringIndcCriterion.setStringValue(booleanData);
                    stringIndvCriteria.add(stringIndcCriterion);
                }
            } else {
                stringIndvCriteria.addAll(ReportsStringPlugin.getStringCriteria(orgCriteria, columnDetails, dbID, clusterId));
            }
        }
        stringCriteria.setStringCriteria(stringIndvCriteria.toArray(new StringIndvCriteria[stringIndvCriteria.size()]));
        return stringCriteria;
    }

  /**
   * Rewrites a numeric filter as a text filter. Individual numbers become their Double text, so 5
   * becomes "5.0"; they are de-duplicated and followed by stdCriteria itself as one more value.
   * Range criteria are matched against the column's distinct values, with stdCriteria standing in
   * as the raw text. An empty result falls back to boolean or string-plugin lookups on
   * orgCriteria, as in the date conversion.
   */
  public static StandardCriteria convertNumericToStringFilter(NumericCriteria numericCriterion, String stdCriteria, String orgCriteria, MetaDataInfo columnDetails, Long dbID, Long clusterId) throws IllegalAccessException, Exception {
    StringCriteria stringCriteria = new StringCriteria();
    List<StringIndvCriteria> stringIndvCriteria = new ArrayList<>();
    if(numericCriterion != null) {
      if(numericCriterion.getNumericIndvCriteria() != null) {
        Set<String> targetStringValues = new LinkedHashSet<>();
        NumericIndvCriteria[] numericIndvCriteria = numericCriterion.getNumericIndvCriteria();
        for(NumericIndvCriteria numericIndvCriterion : numericIndvCriteria) {
          Double targetValue = numericIndvCriterion.getNumValue();
          if(targetValue != null) {
            targetStringValues.add(String.valueOf(targetValue));
          }
        }
        for(String targetStringValue : targetStringValues) {
          StringIndvCriteria stringIndvCriterion = new StringIndvCriteria();
          stringIndvCriterion.setStringValue(targetStringValue);
          stringIndvCriteria.add(stringIndvCriterion);
        }
        StringIndvCriteria stringRawCriteria = new StringIndvCriteria();
        stringRawCriteria.setStringValue(stdCriteria);
        stringIndvCriteria.add(stringRawCriteria);
      }
      if(numericCriterion.getNumericRangeCriteria() != null) {
        for(NumericRangeCriteria numericRangeCriterion : numericCriterion.getNumericRangeCriteria()) {
          NumericRangeCriteria.RangeType rangeType = numericRangeCriterion.getRangeType();
          if(rangeType != null) {
            switch(rangeType) {
              case BETWEEN : {
                // BETWEEN needs both the start and end holders to exist. Their numbers may still
                // be null, which leaves that side open in the conversion.
                Double startValue = numericRangeCriterion.getStartValue().getNumValue();
                Double endValue = numericRangeCriterion.getEndValue().getNumValue();
                StringIndvCriteria[] stringIndvCriterionArr = convertNumericStartAndEndToStringCriteria(startValue, endValue, stdCriteria, columnDetails, dbID, clusterId);
                stringIndvCriteria.addAll(Arrays.asList(stringIndvCriterionArr));
                break;
              }
              case ABOVE : {
                Double startValue = numericRangeCriterion.getStartValue().getNumValue();
                if(startValue != null) {
                  StringIndvCriteria[] stringIndvCriterionArr = convertNumericStartAndEndToStringCriteria(startValue, null, stdCriteria, columnDetails, dbID, clusterId);
                  stringIndvCriteria.addAll(Arrays.asList(stringIndvCriterionArr));
                }
                break;
              }
              case BELOW : {
                Double endValue = numericRangeCriterion.getEndValue().getNumValue();
                if(endValue != null) {
                  StringIndvCriteria[] stringIndvCriterionArr = convertNumericStartAndEndToStringCriteria(null, endValue, stdCriteria, columnDetails, dbID, clusterId);
                  stringIndvCriteria.addAll(Arrays.asList(stringIndvCriterionArr));
                }
                break;
              }
            }
          }
        }
      }
    }
    if(stringIndvCriteria.isEmpty()) {
      if(columnDetails.getColumnType() == ColumnType.BOOLEAN) {
        String booleanData = ReportsStringPlugin.getBooleanColumnData(orgCriteria, columnDetails, dbID, clusterId);
        if(booleanData != null)  {
          StringIndvCriteria stringIndcCriterion = new StringIndvCriteria();
          stringIndcCriterion.setStringValue(booleanData);
          stringIndvCriteria.add(stringIndcCriterion);
        }
      }
      else {
        stringIndvCriteria.addAll(ReportsStringPlugin.getStringCriteria(orgCriteria, columnDetails, dbID, clusterId));
      }
    }
    stringCriteria.setStringCriteria(stringIndvCriteria.toArray(new StringIndvCriteria[stringIndvCriteria.size()]));
    return stringCriteria;
  }
  
  /**
   * Rewrites a date filter as a numeric filter over one date part, such as year numbers.
   * Individual dates become de-duplicated individual numbers. BETWEEN becomes a numeric BETWEEN,
   * FROM becomes ABOVE and TO becomes BELOW. The criteria type is INDIVIDUAL_AND_RANGE, INDIVIDUAL
   * or RANGE depending on which lists are non-empty. Null comes back for null input or when no
   * date part could be resolved.
   */
  public static StandardCriteria convertDateToNumericFilter(DateCriteria dateCriterion, Span[] nerSpans, String[] criteriaTokens) {
    if(dateCriterion != null) {
      List<NumericIndvCriteria> numericIndvCriteria = new ArrayList<>();
      List<NumericRangeCriteria> numericRangeCriteria = new ArrayList<>();
      HashMap[] pluginFormatMap = dateCriterion.getPluginFormat();
      if(dateCriterion.getIndvDateCriteria() != null) {
        Set<Integer> targetNumericValues = new LinkedHashSet<>();
        DateIndvCriteria[] dateIndvCriteria = dateCriterion.getIndvDateCriteria();
        for(int i=0;i<dateIndvCriteria.length;i++) {
          DateIndvCriteria dateIndvCriterion = dateIndvCriteria[i];
          Integer targetValue = getIndvNumericValue(dateIndvCriterion, pluginFormatMap[i], nerSpans, criteriaTokens);
          if(targetValue != null) {
            targetNumericValues.add(targetValue);
          }
        }
        for(Integer targetNumericValue : targetNumericValues) {
          NumericIndvCriteria numericIndvCriterion = new NumericIndvCriteria();
          numericIndvCriterion.addNumValue(targetNumericValue.doubleValue());
          numericIndvCriteria.add(numericIndvCriterion);
        }
      }
      if(dateCriterion.getDateRangeCriteria() != null) {
        DateRangeCriteria[] dateRangeCriteria =  dateCriterion.getDateRangeCriteria();
        for(int i=0;i<dateRangeCriteria.length;i++) {
          DateRangeCriteria dateRangeCriterion = dateRangeCriteria[i];
          DateRangeCriteria.RangeType rangeType = dateRangeCriterion.getRangeType();
          if(rangeType != null) {
            switch(rangeType) {
              case BETWEEN : {
                Integer startValue = getIndvNumericValue(dateRangeCriterion.getStartDate(), pluginFormatMap[i], nerSpans, criteriaTokens);
                Integer endValue = getIndvNumericValue(dateRangeCriterion.getEndDate(), pluginFormatMap[i], nerSpans, criteriaTokens);
                // A BETWEEN with an unresolved bound is dropped entirely rather than turned into
                // an open-ended range.
                if(startValue != null && endValue != null) {
                  NumericRangeCriteria numericRangeCriterion = new NumericRangeCriteria();
                  // When both bounds resolve to the same number, for example both to year 2020,
                  // the value is recorded as an individual value instead of a BETWEEN.
                  if(!Objects.equals(startValue, endValue)) {
                    NumericIndvCriteria startNumIndvCriterion = new NumericIndvCriteria();
                    startNumIndvCriterion.addNumValue(startValue.doubleValue());
                    NumericIndvCriteria endNumIndvCriterion = new NumericIndvCriteria();
                    endNumIndvCriterion.addNumValue(endValue.doubleValue());
                    numericRangeCriterion.addStartValue(startNumIndvCriterion);
                    numericRangeCriterion.addEndValue(endNumIndvCriterion);
                    numericRangeCriterion.addRangeType(NumericRangeCriteria.RangeType.BETWEEN);
                    numericRangeCriteria.add(numericRangeCriterion);
                  }
                  else {
                    NumericIndvCriteria numericIndvCriterion = new NumericIndvCriteria();
                    numericIndvCriterion.addNumValue(startValue.doubleValue());
                    numericIndvCriteria.add(numericIndvCriterion);
                  }
                }
                break;
              }
              case FROM : {
                Integer startValue = getIndvNumericValue(dateRangeCriterion.getStartDate(), pluginFormatMap[i], nerSpans, criteriaTokens);
                if(startValue != null) {
                  NumericRangeCriteria numericRangeCriterion = new  NumericRangeCriteria();
                  NumericIndvCriteria startNumIndvCriterion = new NumericIndvCriteria();
                  startNumIndvCriterion.addNumValue(startValue.doubleValue());
                  numericRangeCriterion.addStartValue(startNumIndvCriterion);
                  numericRangeCriterion.addRangeType(NumericRangeCriteria.RangeType.ABOVE);
                  numericRangeCriteria.add(numericRangeCriterion);
                }
                break;
              }
              case TO : {
                Integer endValue = getIndvNumericValue(dateRangeCriterion.getEndDate(), pluginFormatMap[i], nerSpans, criteriaTokens);
                if(endValue != null) {
                  NumericRangeCriteria numericRangeCriterion = new NumericRangeCriteria();
                  NumericIndvCriteria endNumIndvCriterion = new NumericIndvCriteria();
                  endNumIndvCriterion.addNumValue(endValue.doubleValue());
                  numericRangeCriterion.addEndValue(endNumIndvCriterion);
                  numericRangeCriterion.addRangeType(NumericRangeCriteria.RangeType.BELOW);
                  numericRangeCriteria.add(numericRangeCriterion);
                }
                break;
              }
            }
          }
        }
      }
      // When both kinds are present, one NumericCriteria carries both arrays and is typed
      // INDIVIDUAL_AND_RANGE.
      if(numericIndvCriteria.size() > 0 && numericRangeCriteria.size() > 0) {
        NumericCriteria numeriCriteria = new NumericCriteria();
        numeriCriteria.setNumericIndvCriteria(numericIndvCriteria.toArray(new NumericIndvCriteria[numericIndvCriteria.size()]));
        numeriCriteria.setNumericRangeCriteria(numericRangeCriteria.toArray(new NumericRangeCriteria[numericRangeCriteria.size()]));
        numeriCriteria.setNumericCriteriaType(NumericCriteria.NumericCriteriaType.INDIVIDUAL_AND_RANGE);
        return numeriCriteria;
      }
      if(numericIndvCriteria.size() > 0) {
        NumericCriteria numeriCriteria = new NumericCriteria();
        numeriCriteria.setNumericIndvCriteria(numericIndvCriteria.toArray(new NumericIndvCriteria[numericIndvCriteria.size()]));
        numeriCriteria.setNumericCriteriaType(NumericCriteria.NumericCriteriaType.INDIVIDUAL);
        return numeriCriteria;
      }
      if(numericRangeCriteria.size() > 0) {
        NumericCriteria numeriCriteria = new NumericCriteria();
        numeriCriteria.setNumericRangeCriteria(numericRangeCriteria.toArray(new NumericRangeCriteria[numericRangeCriteria.size()]));
        numeriCriteria.setNumericCriteriaType(NumericCriteria.NumericCriteriaType.RANGE);
        return numeriCriteria;
      }
    }
    return null;
  }
  
  /**
   * Runs each text value through the numeric-criteria translator and pools every individual and
   * range criterion found. One value read as a single number and another read as a range together
   * give INDIVIDUAL_AND_RANGE. Values that translate to nothing are skipped. Null input, or no
   * numeric reading at all, returns null.
   */
  public static StandardCriteria convertStringToNumericFilter(StringCriteria stringCriterion) throws Exception {
    if(stringCriterion != null) {
      List<NumericIndvCriteria> numericIndvCriteria = new ArrayList<>();
      List<NumericRangeCriteria> numericRangeCriteria = new ArrayList<>();
      if(stringCriterion.getStringCriteria() != null) {
        StringIndvCriteria[] stringIndvCriteria = stringCriterion.getStringCriteria();
        for(StringIndvCriteria stringIndvCriterion : stringIndvCriteria) {
          NumericCriteria tempNumericCriteria = getIndvNumericValue(stringIndvCriterion);
          if(tempNumericCriteria != null) {
            if(tempNumericCriteria.getNumericIndvCriteria() != null && tempNumericCriteria.getNumericIndvCriteria().length > 0) {
              numericIndvCriteria.addAll(Arrays.asList(tempNumericCriteria.getNumericIndvCriteria()));
            }
            if(tempNumericCriteria.getNumericRangeCriteria() != null && tempNumericCriteria.getNumericRangeCriteria().length > 0) {
              numericRangeCriteria.addAll(Arrays.asList(tempNumericCriteria.getNumericRangeCriteria()));
            }
          }
        }
      }
      if(numericIndvCriteria.size() > 0 && numericRangeCriteria.size() > 0) {
        NumericCriteria numeriCriteria = new NumericCriteria();
        numeriCriteria.setNumericIndvCriteria(numericIndvCriteria.toArray(new NumericIndvCriteria[numericIndvCriteria.size()]));
        numeriCriteria.setNumericRangeCriteria(numericRangeCriteria.toArray(new NumericRangeCriteria[numericRangeCriteria.size()]));
        numeriCriteria.setNumericCriteriaType(NumericCriteria.NumericCriteriaType.INDIVIDUAL_AND_RANGE);
        return numeriCriteria;
      }
      if(numericIndvCriteria.size() > 0) {
        NumericCriteria numeriCriteria = new NumericCriteria();
        numeriCriteria.setNumericIndvCriteria(numericIndvCriteria.toArray(new NumericIndvCriteria[numericIndvCriteria.size()]));
        numeriCriteria.setNumericCriteriaType(NumericCriteria.NumericCriteriaType.INDIVIDUAL);
        return numeriCriteria;
      }
      if(numericRangeCriteria.size() > 0) {
        NumericCriteria numeriCriteria = new NumericCriteria();
        numeriCriteria.setNumericRangeCriteria(numericRangeCriteria.toArray(new NumericRangeCriteria[numericRangeCriteria.size()]));
        numeriCriteria.setNumericCriteriaType(NumericCriteria.NumericCriteriaType.RANGE);
        return numeriCriteria;
      }
    }
    return null;
  }
  
  /**
   * Picks one numeric date part from an individual date, guided by the column names predicted from
   * the NER spans, and acts only when exactly one name is predicted. Year, month, day, hour,
   * minute and second come from the date object; quarter and week come from the plugin format map.
   * Example: spans naming only "year" on a date in 2020 give 2020, while spans predicting both
   * year and month give null.
   */
  private static Integer getIndvNumericValue(DateIndvCriteria dateIndvCriterion, HashMap pluginFormat, Span[] nerSpans, String[] tokens) {
    String[] colNameUsingSpans = getDateCriteriaColumnName(nerSpans, tokens);
    if(colNameUsingSpans.length == 1) {
      String predictedType = colNameUsingSpans[0];
      if(predictedType.equals("year")) {
        return dateIndvCriterion.getYear();
      }
      else if(predictedType.equals("quarter")) {
        // Quarter and week are never read from the date object, so without a map entry these
        // branches end in null.
        if(pluginFormat != null && pluginFormat.containsKey("quarter")) {
          return (Integer) pluginFormat.get("quarter");
        }
      }
      else if(predictedType.equals("month")) {
        return dateIndvCriterion.getMonth();
      }
      else if(predictedType.equals("week")) {
        if(pluginFormat != null && pluginFormat.containsKey("week")) {
          return (Integer) pluginFormat.get("week");
        }
      }
      else if(predictedType.equals("day")) {
        return dateIndvCriterion.getDay();
      }
      else if(predictedType.equals("hour")) {
        return dateIndvCriterion.getHour();
      }
      else if(predictedType.equals("minute") || predictedType.equals("minutes")) {
        return dateIndvCriterion.getMinute();
      }
      else if(predictedType.equals("second") || predictedType.equals("seconds")) {
        return dateIndvCriterion.getSecond();
      }
    }
    return null;
  }
  
  /**
   * Translates one text value with a default-configured engine in numeric-criteria mode. The cast
   * assumes that this mode always yields a NumericCriteria.
   */
  private static NumericCriteria getIndvNumericValue(StringIndvCriteria stringIndvCriteria) throws Exception {
    TranslationEngine translationEngine = new TranslationEngine();
    return (NumericCriteria)translationEngine.translate(stringIndvCriteria.getStringValue(), TranslationEngine.TranslationType.NUMERIC_CRITERIA).getCriteria();
  }
  
  /**
   * Keeps the first entry for each column ID in input order. Later entries with the same ID are
   * dropped even if their other fields differ. A null list gives an empty array.
   */
  public static MetaDataInfo[] getDeDuplicatedMetaDataInformation(List<MetaDataInfo> columnDetailsList) {
    Set<Long> colIDS = new LinkedHashSet<>();
    List<MetaDataInfo> deDuplicatedMetaDataInformationList = new ArrayList<>();
    if(columnDetailsList != null) {
      for(MetaDataInfo columnDetails : columnDetailsList) {
        Long columnID = columnDetails.getColumnID();
        if(!colIDS.contains(columnID)) {
          deDuplicatedMetaDataInformationList.add(columnDetails);
        }
        colIDS.add(columnID);
      }
    }
    return deDuplicatedMetaDataInformationList.toArray(new MetaDataInfo[deDuplicatedMetaDataInformationList.size()]);
  }
  
  /**
   * Fetches every column of the database and keeps those whose cluster and table appear in
   * tableIDSet, replacing each with the data model's refined candidate. Set entries are compared
   * against holders built with a null column ID, so the set must hold table-level holders built
   * the same way. Columns with no refined candidate are skipped.
   */
  public static MetaDataInfo[] getAllColumnsForTables(Set<IDHolder> tableIDSet, Long dbID, Long clusterId) throws ClassNotFoundException, InstantiationException, IllegalAccessException, Exception {
    MetaDataInfo[] allMetaDataInformation = DataModelAPI.getAllColumns(dbID, clusterId);
    List<MetaDataInfo> tableMetaDataInformation = new ArrayList<>();
    for(MetaDataInfo columnDetail : allMetaDataInformation) {
      Long clusterID = columnDetail.getClusterID();
      Long tableID = columnDetail.getTableID(); 
      IDHolder tempIDHolder = new IDHolder(clusterID, tableID, null);
      if(tableIDSet.contains(tempIDHolder)) {
        MetaDataInfo refinedMetaDataInformation = DataModelAPI.getMetaCandidate(dbID, columnDetail.getClusterID(), tableID, columnDetail.getColumnID());
        if (refinedMetaDataInformation != null) {
          tableMetaDataInformation.add(refinedMetaDataInformation);
        }
      }
    }
    return tableMetaDataInformation.toArray(new MetaDataInfo[tableMetaDataInformation.size()]);
  }
  
  /**
   * The \h class matches horizontal whitespace, including the no-break space that String.trim
   * leaves alone. Leading and trailing runs are first turned into a plain space, which trim then
   * removes, and inner spacing is untouched. Example: a no-break space, "sales", and a no-break
   * space becomes "sales".
   */
  public static String getSpaceTrimmedValue(String orgValue) {
    String spaceTrimmedValue = orgValue.replaceAll("(^\\h*)|(\\h*$)"," ");
    return spaceTrimmedValue.trim();
  }
  
  /**
   * Holders in array order. Duplicates collapse and the first position wins.
   */
  public static LinkedHashSet<IDHolder> getColIDSFromColDetails(MetaDataInfo[] columnDetails) {
    LinkedHashSet<IDHolder> colIDS = new LinkedHashSet<>();
    for(MetaDataInfo columnDetail : columnDetails) {
      colIDS.add(new IDHolder(columnDetail.getClusterID(), columnDetail.getTableID(), columnDetail.getColumnID()));
    }
    return colIDS;
  }
  
  /**
   * Keyed by each entry's own holder. When two entries share a holder, the later value replaces
   * the earlier one while the key keeps its first insertion position.
   */
  public static LinkedHashMap<IDHolder, MetaDataInfo> getExistingMetaDataInfo(MetaDataInfo[] metaDataInfoArr) {
    LinkedHashMap<IDHolder, MetaDataInfo> metaDataInfoMap = new LinkedHashMap<>();
    for(MetaDataInfo metaDataInfo : metaDataInfoArr) {
      metaDataInfoMap.put(metaDataInfo.getIDHolder(), metaDataInfo);
    }
    return metaDataInfoMap;
  }
  
  /**
   * Returns the first preprocessing marker from TreeConstants that does not occur anywhere in the
   * query, so it can be inserted without clashing with user text. A null query, or one containing
   * every candidate, gives null.
   */
  public static String getSpecialCharacterForPreProcessing(String query) {
    if(query != null) {
      for(String NER_PREPROCESSING_SPECIAL_CHAR : TreeConstants.NER_PREPROCESSING_SPECIAL_CHAR) {
        if(!query.contains(NER_PREPROCESSING_SPECIAL_CHAR)) {
          return NER_PREPROCESSING_SPECIAL_CHAR;
        }
      }
    }
    return null;
  }
  
  public static Boolean canUseDistinctQuriesForEnumData()
  {
    // Only the exact lowercase value "true" enables this; an unset property gives FALSE.
    String canUseDicstinctQueries = NLPUtil.getPropertyValue("RAZ_USE_DISTINCT_QUERY_FOR_ENUM");
    if(canUseDicstinctQueries != null)
    {
      return canUseDicstinctQueries.equals("true");
    }
    return Boolean.FALSE;
  }
  
  public static Boolean canUseDefaultValuesForBooleanColumn()
  {
    // Same rule: exact "true" enables it, anything else or unset gives FALSE.
    String canUseDefaultValuesForBooleanColumn = NLPUtil.getPropertyValue("USE_DEFAULT_VALUES_FOR_BOOLEAN");
    if(canUseDefaultValuesForBooleanColumn != null)
    {
      return canUseDefaultValuesForBooleanColumn.equals("true");
    }
    return Boolean.FALSE;
  }
  
  public static String getDefaultBooleanTrueValue()
  {
    // Returns the configured text for a true boolean cell, with "Yes" when unset.
    String defautltBooleanTrueValue = NLPUtil.getPropertyValue("DEFAULT_BOOLEAN_COLUMN_TRUE_VALUE");
    if(defautltBooleanTrueValue != null)
    {
      return defautltBooleanTrueValue;
    }
    return "Yes";
  }
  
  public static String getDefaultBooleanFalseValue()
  {
    // Returns the configured text for a false boolean cell, with "False" when unset.
    String defautltBooleanFalseValue = NLPUtil.getPropertyValue("DEFAULT_BOOLEAN_COLUMN_FALSE_VALUE");
    if(defautltBooleanFalseValue != null)
    {
      return defautltBooleanFalseValue;
    }
    return "False";
  }
	
	/**
	 * An exact "true" turns testing mode on; any other value, or no property, leaves it off.
	 */
	public static Boolean isNLPReportsInTestingMode() throws IOException {
		String isTestingMode = null;
		if (isTestingMode==null) {
			isTestingMode = NLPUtil.getPropertyValue("REPORTS_NLP_TESTING_MODE");
		}
		if(isTestingMode != null) {
			if(isTestingMode.equals("true")) {
				return Boolean.TRUE;
			}else {
				return Boolean.FALSE;
			}
		}
		return Boolean.FALSE;
	}
	
	public static Boolean isNLPConversationEnabledForUser(String emailId) {
		try {
			// Any exception, including the one raised when the property is absent, results in
			// FALSE. The check is a text containment test on the raw property value.
			String nlpUserListStr = NLPUtil.getPropertyValue("nlp.conversation.userslist");
			return nlpUserListStr.contains(emailId);
		}catch(Exception ex) {
			
		}
		return Boolean.FALSE;
	}
	//NDFA
	public static String getNDFATransitionTablePath() throws NLPException {
		// Resolves the configured relative path against the NLP resource base path. The model path
		// getters below all follow this pattern: property lookup, then NLPUtil.getFullPath with
		// the base path.
		String relativePath = NLPUtil.getPropertyValue("NDFA_TRANSITION_FILE_PATH");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}

	public static String getNLPReportsTestCasesPath() throws NLPException {
		return NLPUtil.getCanonicalPathForAppProp("REPORTS_NLP_TESTCASES_FILE_PATH");
	}

	public static String getNLPReportsAutoSuggestTestCasesPath() throws NLPException {
		return NLPUtil.getCanonicalPathForAppProp("REPORTS_NLP_AUTOSUGGEST_TESTCASES_FILE_PATH");
	}
	
	public static StatsPushInterface getStatsPushClass() {
		try {
			// Instantiates the named class through its no-argument constructor on every call, so
			// each caller gets a new instance. An unset property gives null. A missing class, a
			// failed construction or a class of the wrong type is logged and also gives null.
			String statsPushClass = NLPUtil.getPropertyValue("RAZ_STATSPUSH_CLASS_TYPE");
			if(statsPushClass == null) {
				return null;
			}
			return (StatsPushInterface) Class.forName(statsPushClass).newInstance();
		}
		catch(Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception occured while getting the statsPushClass", exception);
		}
		return null;
	}
	
	/**
	 *  if this is true, then it applies the criteria displayed as implicit date_criteria
	 *  as part of the query.
	 *        
	 * @return TRUE when the property is set to "true", FALSE otherwise
	 */
	public static Boolean useImplicitDateCriteriaForDateFunction() {
		// An exact "true" enables it. The property is read again on each call.
		String useStaticCriteria = null;
		if(useStaticCriteria == null) {
			useStaticCriteria = NLPUtil.getPropertyValue("APPLY_IMPLICITDATECRITERIA_FOR_DATEFUNCTION");
		}
		if(useStaticCriteria != null) {
			if(useStaticCriteria.equals("true")) {
				return Boolean.TRUE;
			}else {
				return Boolean.FALSE;
			}
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Creates TrainingTempDir directly under the WEB-INF directory when it is absent, using a
	 * single-level mkdir whose result is not checked, and returns its canonical path.
	 */
	public static String getPathToTempDir() throws NLPException, IOException {
		String pathToWebInf = NLPUtil.getCanonicalPathToWEBINFDir();
		File file = new File(pathToWebInf, "TrainingTempDir");
		
		if(!file.exists()) {
			file.mkdir();
		}
		return file.getCanonicalPath();
	}

	public static String getPathToNERModel() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("NER_MODEL_GENERAL");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}

	public static String getPathToDateDetectorConstantEntitiesDictFile() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("DATE_DETECTOR_CONSTANT_DICTIONARY_FILE");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}
	
	public static String getPathToAutoSuggestCreamyModel() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("RAZ_CREAMY_AUTOSUGGEST_MODEL");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}

	public static String getPathToAutoSuggestNonCreamyModel() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("RAZ_NONCREAMY_AUTOSUGGEST_MODEL");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}

	public static String getPathToAutoSuggestBackupModel() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("RAZ_BACKUP_AUTOSUGGEST_MODEL");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}
	
	public static String getPathToTranslationDateCriteriaNERModel() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("TRANSLATION_NER_MODEL_DATE");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}
	
	public static String getPathToTranslationMultiDateCriteriaNERModel() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("TRANSLATION_NER_MODEL_MULTIDATECRITERIA");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}
	
	public static String getPathToTranslationMultiCriteriaNERModel() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("TRANSLATION_NER_MODEL_MULTICRITERIA");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}
	
	public static String getPathToTranslationNumericCriteriaNERModel() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("TRANSLATION_NER_MODEL_NUMERICCRITERIA");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}

	public static String getPathToTranslationDateCriteriaChunkerModel() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("TRANSLATION_CHUNKER_MODEL_DATE");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}
		
	public static String getPathToTranslationMultiDateCriteriaChunkerModel() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("TRANSLATION_CHUNKER_MODEL_MULTIDATECRITERIA");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}
	
	public static String getPathToTranslationNumericCriteriaChunkerModel() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("TRANSLATION_CHUNKER_MODEL_NUMERICCRITERIA");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}
	
	public static String getPathToUnbiasedNERModel() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("NER_MODEL_GENERAL_UNBIASED");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}
	
	public static String getPathToDateDetectorNERModel() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("DATE_DETECTOR_NER_MODEL");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}
	
	public static String getPathToStringDetectorNERModel() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("STRING_DETECTOR_NER_MODEL");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}

	public static String getPathToNumericDetectorNERModel() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("NUMERIC_DETECTOR_NER_MODEL");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}
	
	public static String getPathToPOSModel() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("POS_MODEL");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}
	
	public static String getNERModelType() {
		// Falls back to NORMAL when unset.
		String modelType = NLPUtil.getPropertyValue("NERMODEL_TYPE");
		if(modelType == null) return "NORMAL";
		return modelType;
	}
	
	
	/**
	 * This returns the path to the Custom Feature XML which is given in the application properties
	 * 
	 * @return customFeatureXML
	 * @throws NLPException
	 */
	public static String getPathToCustomFeatureXML() throws NLPException {
		return NLPUtil.getCanonicalPathForAppProp("CUSTOM_FEATURE_XML");
	}

	/**
	 * These three return the raw property value, not a path resolved against the base path.
	 */
	public static String getPathToDateDetectorCustomFeatureXML() throws IOException{
		return NLPUtil.getPropertyValue("DATE_DETECTOR_CUSTOM_FEATURE_XML");
	}

	public static String getPathToStringDetectorCustomFeatureXML() throws IOException{
		return NLPUtil.getPropertyValue("STRING_DETECTOR_CUSTOM_FEATURE_XML");
	}

	public static String getPathToNumericDetectorCustomFeatureXML() throws IOException{
		return NLPUtil.getPropertyValue("NUMERIC_DETECTOR_CUSTOM_FEATURE_XML");
	}
	
	/**
	 * Returns umbcData file Path 
	 * @return umbcData file Path
	 * @throws NLPException
	 */
	public static String getPathToUmbcData() throws NLPException {
		return NLPUtil.getCanonicalPathForAppProp("PATH_TO_UMBC_DATA");
	}
	
	/**
	 * Returns 0 when unset; a non-integer value throws NumberFormatException to the caller.
	 */
	public static Integer getEditDistance() {
		String editDistanceKey = NLPUtil.getPropertyValue("EDIT_DISTANCE");
		if(editDistanceKey != null) {
			return Integer.parseInt(editDistanceKey);
		}
		return 0;
	}

	public static Boolean isCheckinEnabled() {
		// Boolean.valueOf maps only a case-insensitive "true" to TRUE, so an unset property gives
		// FALSE.
		return Boolean.valueOf(NLPUtil.getPropertyValue("IS_TRAINING_FILE_CHECKIN_ENABLED"));
	}

	public static String getCheckInScript() throws IOException {
		return NLPUtil.getPropertyValue("CHECKIN_FILE");
	}

	public static String getTargetAddress() throws IOException {
		return NLPUtil.getPropertyValue("TARGET_ADDRESS");
	}

	public static String getCheckinLogFilePath() throws IOException {
		return NLPUtil.getPropertyValue("CHECKIN_LOGFILE");
	}
	

	
	/**
	 * Returns similarCriteria File Path
	 * @return similarCriteria File Path
	 * @throws NLPException
	 */
	public static String getPathToSimilarCriteria() throws NLPException {
		return NLPUtil.getCanonicalPathForAppProp("SIMILAR_CRITERIA_PATH");
	}
	
	/**
	 * Get the pattern limit for suggesting different format of each pattern
	 * @return the configured pattern limit
	 */
	public static Integer getSimpleNLGPatternLimit() {
		// The property is required. When unset, Integer.valueOf receives null and throws
		// NumberFormatException.
		return Integer.valueOf(NLPUtil.getPropertyValue("PATTERN_LIMIT"));
	}
	
	


	/**
	 * Get the path of Lex entities Data file
	 * @return path of the Lex entities Data file
	 * @throws NLPException
	 */
	public static String getPathToLexData() throws NLPException {
		
		return NLPUtil.getCanonicalPathForAppProp("LEXDATA");
	}

	public static Double getDimensionDictProb() {
		// An unparsable value falls back to the data model default, just as a missing property
		// does.
		String value = NLPUtil.getPropertyValue("NER_DICTIONARY_DIMENSION_PROB");
		if(value != null) {
			try {
				return Double.valueOf(value);
			}catch(Exception ex) {
				
			}
		}
		return DataModelConstants.DEFAULT_DIMENSION_DICTIONARY_PROB;
	}

	public static Double getMeasureDictProb() {
		// Same fallback rule as the dimension probability.
		String value = NLPUtil.getPropertyValue("NER_DICTIONARY_MEASURE_PROB");
		if(value != null) {
			try {
				return Double.valueOf(value);
			}catch(Exception ex) {
				
			}
		}
		return DataModelConstants.DEFAULT_MEASURE_DICTIONARY_PROB;
	}
	
	/**
	 * Get the threshold limit for the queries that has combination columns and column list resource 
	 * @return the configured threshold, or the default one when missing or invalid
	 */
	public static Integer getMapperCombThresholdLimit(){
		try {
			String defaultValue = NLPUtil.getPropertyValue("NLP_MAPPER_COMBINATION_THRESHOLD");
			if(defaultValue != null) {
				return Integer.valueOf(defaultValue);
			}
			return RAZConstants.DEFAULT_MAX_MAPPER_COMBINATIONS_THRESHOLD;
		}
		catch(Exception e) {
			// Also covers values that are not integers.
			return RAZConstants.DEFAULT_MAX_MAPPER_COMBINATIONS_THRESHOLD;
		}
	}

	
	public static Double getCriteriaProb() {
		String nerMeasureDictProbKey = NLPUtil.getPropertyValue("NER_DICTIONARY_MEASURE_PROB");
		if(nerMeasureDictProbKey != null) {
			Double nerMeasureDictProb = Double.valueOf(nerMeasureDictProbKey);
			return nerMeasureDictProb;
		}
		return DataModelConstants.DEFAULT_CRITERIA_DICTIONARY_PROB;
	}
	
	public static Boolean canUseReportsColumnData() throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// Boolean.valueOf does not throw, so only a missing value or one other than "true" gives
		// FALSE.
		String value = 	NLPUtil.getPropertyValue("reports.nlp.can.use.data");
		try {
			if(value != null) {
				return Boolean.valueOf(value);
			}
			return Boolean.FALSE;
		}catch(Exception ex) {
			
		}
		return Boolean.FALSE;
	}

	public static Boolean canUseReportsColumnDataForAutoSuggestValidation() {
		// Same rule as canUseReportsColumnData, under its own property.
		String value = 	NLPUtil.getPropertyValue("reports.nlp.can.use.data.autosuggestvalidation");
		try {
			if(value != null) {
				return Boolean.valueOf(value);
			}
			return Boolean.FALSE;
		}catch(Exception ex) {
			
		}
		return Boolean.FALSE;
	}

	public static String getColumnDataRequestImplClass() {
		return NLPUtil.getPropertyValue("COLUMNVALUES_CLASS");
	}
	
	public static String getDataModelVersion() {
		return NLPUtil.getPropertyValue("DATAMODEL_VERSION");
	}
	
	public static String getDataModelRequestImplClass() {
		return NLPUtil.getPropertyValue("DATAMODEL_CREATOR_IMPL");
	}
	
	public static String getRankingEngineMultiThreadFlow() {
		// Returns the raw text; isRankingEngineMultiThreadFlowEnabled interprets it.
		return NLPUtil.getPropertyValue("RANKING_ENGINE_MULTITHREADFLOW_ENABLED");
	}
	public static String isNewRankingEngineImplEnabled() {
		return NLPUtil.getPropertyValue("RANKING_ENGINE_IMPL");
	}

	/**
	 * Get the enabled flow of narration engine.
	 * @return the configured property value
	 */
	public static String getNarrationEngineFlow() {
		return NLPUtil.getPropertyValue("NARRATION_ENGINE_NEW_FLOW_ENABLED");
	}
	
	public static String getPathToChunkerModel() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("CHUNKER_MODEL");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}
	
	public static String getPathToUnbiasedChunkerModel() throws NLPException {
		String relativePath =  NLPUtil.getPropertyValue("CHUNKER_MODEL_UNBIASED");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}
	
	public static String getPathToExplicitChunkerModel() throws NLPException {
		String relativePath =  NLPUtil.getPropertyValue("EXPLICIT_CHUNKER_MODEL");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}

	public static String getPathToIntegratedDBQuerySuggestionTemplates ()throws NLPException {
		// Resolved with NLPUtil's one-argument getFullPath, without the resource base path that
		// the sibling template getters use. Null when unset.
		String relativePath =  NLPUtil.getPropertyValue("RAZ_INTEGRATED_QUERY_SUGGESTION_TEMPLATE_FILE_PATH");
		if(relativePath != null){
			return NLPUtil.getFullPath(relativePath);
		}

		return null;
	}

	public static String getPathToIntegratedDBQuerySuggestionTemplatesXML ()throws NLPException {
		String relativePath =  NLPUtil.getPropertyValue("RAZ_INTEGRATED_QUERY_SUGGESTION_TEMPLATE_XML_FILE_PATH");
		if(relativePath != null){
			return NLPUtil.getFullPath(relativePath);
		}

		return null;
	}

	/**
	 * Get the path of query suggestion templates under the NLP resource base path
	 * @return the full path, or null when the property is not set
	 * @throws NLPException
	 */
	public static String getPathToQuerySuggestionTemplates() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("RAZ_QUERY_SUGGESTION_TEMPLATE_FILE_PATH");
		if(relativePath != null) {
			NLPResource nlpResource = NLPResourceManager.getNLPResource();
			return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
		}
		return null;
	}

	/**
	 * Get the path of query suggestion templates XML under the NLP resource base path
	 * @return the full path, or null when the property is not set
	 * @throws NLPException
	 */
	public static String getPathToQuerySuggestionTemplatesXML() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("RAZ_QUERY_SUGGESTION_TEMPLATE_XML_FILE_PATH");
		if(relativePath != null) {
			NLPResource nlpResource = NLPResourceManager.getNLPResource();
			return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
		}
		return null;
	}

	// The property may hold several comma separated template paths
	public static String[] getPathToAllQuerySuggestionTemplates() throws NLPException {
		// Each comma-separated entry is resolved against the base path on its own, with no
		// trimming, and the resolved paths are written back into the split array. Null when unset.
		String [] filePaths = null;
		String file1Path = NLPUtil.getPropertyValue("RAZ_QUERY_SUGGESTION_TEMPLATE_FILE_PATH");
		if(file1Path != null) {
			NLPResource nlpResource = NLPResourceManager.getNLPResource();
			filePaths = file1Path.split(",");
			for (int i = 0; i < filePaths.length; i++) {
				filePaths[i] = NLPUtil.getFullPath(filePaths[i],nlpResource.getBasePath());
			}
		}
		
		return filePaths;
	}
	
	/**
	 * Get the path of keywords of columnTypeFinder under the NLP resource base path
	 * @return the full path of the keywords file
	 * @throws NLPException
	 */
	public static String getPathToColumnTypeFinderKeywords() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("SCALARIDENTIFIER_KEYWORDS_FILE_PATH");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}
	
	public static String getPathToGeoData() throws NLPException {
		String relativePath =  NLPUtil.getPropertyValue("SCALARIDENTIFIER_GEODATA");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}

	public static String getPathToWordnetDictionary() throws IOException {
		return NLPUtil.getPropertyValue("WORDNET_PATH");
	}
	
	public static String getPathToChunkerModelImplClass() {
		return NLPUtil.getPropertyValue("CHUNKER_TYPE");
	}
	
	/**
	 * Method to get the formatted string to be logged
	 * @param spanArr the Span array
	 * @param tokens String array of the tokenized query
	 * @return String containing the full query with spans being appropriately tagged
	 */
	public static String getLoggerString(Span[] spanArr, String[] tokens) {
		// Walks the spans once, copying uncovered tokens and wrapping each span's tokens in start
		// and end tags. Spans must be ordered by start and must not overlap. Example: tokens [top,
		// 5, sales] with span [2,3) labelled measure at 0.9 give "top 5 <start(.90):measure> sales
		// <end> ". The "#.00" pattern drops the leading zero.
		StringBuilder loggerStr = new StringBuilder();
		DecimalFormat formatter = new DecimalFormat("#.00"); 
		int tokenCounter = 0;
		for(Span span : spanArr) {
			int start = span.getStart();
			int end = span.getEnd();
			String label = span.getType();
			double prob = span.getProb();
			
			for(; tokenCounter<start; tokenCounter++) {
				loggerStr.append(tokens[tokenCounter]).append(" ");
			}
			loggerStr.append("<start(").append(formatter.format(prob)).append("):").append(label).append("> ");
			for(; tokenCounter<end; tokenCounter++) {
				loggerStr.append(tokens[tokenCounter]).append(" ");
			}
			loggerStr.append("<end> ");
		}
		for(; tokenCounter<tokens.length; tokenCounter++) {
			loggerStr.append(tokens[tokenCounter]).append(" ");
		}
		return loggerStr.toString();
	}
	
	/**
	 * Method to get the formatted string to be logged
	 * @param strArr String array
	 * @param doubleArr double arr
	 * @return String with each string followed by its value in brackets, or null when the lengths differ
	 */
	public static String getLoggerString(String [] strArr, double[] doubleArr) {
		// Example: [a, b] with [0.5, 1.0] gives "a(0.5) b(1.0)". Arrays of different lengths log a
		// warning and return null.
		StringBuilder loggerStr = new StringBuilder();
		if (strArr.length==doubleArr.length) {
			for(int i=0;i<strArr.length;i++) {
				loggerStr.append(strArr[i]).append("(").append(doubleArr[i]).append(")").append(" ");
			}
			return loggerStr.toString().trim();
		}
		else {
			LOGGER.log(Level.WARNING, "String array and double array have different lengths.");
			return null;
		}
	}
	
	/**
	 * Utility method to check if a value is present in the array
	 * @param <T> the type of the array elements
	 * @param value the value to be checked in the array
	 * @param arr the array to check for the value
	 * @return Boolean TRUE when the value is in the array and FALSE otherwise
	 */
	public static <T> Boolean isValueInArray(T value, T[] arr) {
		// value must be non-null, since equals is called on it; null elements in the array are
		// fine.
		for(T valueInArr : arr) {
			if(value.equals(valueInArr)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Utility method to convert an array to a JSON array
	 * @param <T> The data type of the elements of the input array
	 * @param valueArr The array to be converted to a JSON array
	 * @return The created JSONArray or null in case of an empty or null input array
	 */
	public static <T> JSONArray getJSONArrForArray(T[] valueArr){
		if(valueArr !=null && valueArr.length>0) {
			JSONArray jsonArr = new JSONArray();
			for(T value : valueArr) {
				jsonArr.put(value);
			}
			return jsonArr;
		}
		return null;
	}

	/**
	 * Each inner array becomes a nested JSON array through the one-dimensional overload, which
	 * maps a null or empty inner array to null.
	 */
	public static <T> JSONArray getJSONArrForArray(T[][] value2DArr) {
		if (value2DArr != null && value2DArr.length > 0) {
			JSONArray jsonArr = new JSONArray();
			for(T[] valueArr: value2DArr){
				jsonArr.put(getJSONArrForArray(valueArr));
			}
			return jsonArr;
		}
		return null;
	}

	/**
	 * Dispatches on the runtime class name of dataType, so any String instance selects the string
	 * branch and other types throw UnsupportedOperationException. Null or empty JSON gives null.
	 * dataType must be non-null whenever the array has elements.
	 */
	public static Object[] getArrayForJsonArr(JSONArray jsonArr, Object dataType) throws JSONException {
		if (jsonArr != null && jsonArr.length() > 0) {
			switch(dataType.getClass().toString()){
				case "class java.lang.String":
					ArrayList<String> list = new ArrayList<String>();
					for(int i=0;i<jsonArr.length();i++){
						list.add(jsonArr.getString(i));
					}
					return list.toArray(new String[list.size()]);
				default:
					throw new UnsupportedOperationException("Cannot get data from json array. Data type: \""+dataType.getClass().toString()+"\"");
			}
		}
		return null;
	}

	/**
	 * Each nested JSON array is converted with the one-dimensional method, so an empty nested
	 * array becomes a null row.
	 */
	public static Object[][] get2DArrayForJsonArr(JSONArray jsonArr, Object dataType) throws JSONException {
		if (jsonArr != null && jsonArr.length() > 0) {
			switch(dataType.getClass().toString()){
				case "class java.lang.String":
					ArrayList<String[]> list = new ArrayList<String[]>();
					for(int i=0;i<jsonArr.length();i++){
						list.add((String[]) getArrayForJsonArr(jsonArr.getJSONArray(i),dataType));
					}
					return list.toArray(new String[list.size()][]);
				default:
					throw new UnsupportedOperationException("Cannot get data from json array. Data type: \""+dataType.getClass().toString()+"\"");
			}
		}
		return null;
	}

	public static String getAssociatedMatchLimiterType() {
		try {
			// Falls back to HOP_LIMIT when unset or unreadable.
			String limiter = NLPUtil.getPropertyValue("ASSOCIATED_MATCH_LIMITER_TYPE");
			return limiter == null ? "HOP_LIMIT" : limiter;
		} catch (final Exception e) {
		}
		return "HOP_LIMIT";
	}

	public static Integer getAssociatedMatchLimit() {
		try {
			// Falls back to 10 when the property is missing or not an integer, since
			// Integer.parseInt(null) also throws NumberFormatException.
			return Integer.parseInt(NLPUtil.getPropertyValue("ASSOCIATED_MATCH_LIMIT"));
		} catch (final Exception e) {
		}
		return 10;
	}

	public static Integer getAssociatedMatchHOPLimit() {
		try {
			// Falls back to 5 by the same rule.
			return Integer.parseInt(NLPUtil.getPropertyValue("ASSOCIATED_MATCH_HOP_LIMIT"));
		} catch (final Exception e) {
		}
		return 5;
	}

	public static DataModelRequestInterface getDataModelRequest() throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		// Reflectively creates a new instance of the configured class on every call, and
		// exceptions propagate. An unset property makes Class.forName throw NullPointerException.
		String dateModelRequestImplClass = getDataModelRequestImplClass();
		return (DataModelRequestInterface) Class.forName(dateModelRequestImplClass).newInstance();
	}

	public static Boolean isRankingEngineMultiThreadFlowEnabled() {
		// Default implementations force the multithreaded flow on. Otherwise only a
		// case-insensitive "false" disables it, so an unset property also means enabled.
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		if (Objects.equals(nlpResource.getUseDefaultImplementations(), Boolean.TRUE)) {
			return true;
		}
		String value = getRankingEngineMultiThreadFlow();
		if (value != null) {
			if (value.equalsIgnoreCase("false")) {
				return false;
			}
		}
		return true;
	}

	public static Boolean isNewNarrationEngineFlowEnabled() {
		// Same rule as the ranking flow, under the narration property.
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		if (Objects.equals(nlpResource.getUseDefaultImplementations(), Boolean.TRUE)) {
			return true;
		}
		String value = getNarrationEngineFlow();
		if (value != null) {
			if (value.equalsIgnoreCase("false")) {
				return false;
			}
		}
		return true;
	}

	public static Integer getMapperClusterCombinationLimit() {
		// Returns -1 when unset; a non-integer value throws NumberFormatException.
		String combinationPropertyValue = NLPUtil.getPropertyValue("MAPPER_CLUSTER_COMBINATION_LIMIT");
		if(combinationPropertyValue == null) {
			return -1;
		}
		Integer combinatonLimit = Integer.parseInt(combinationPropertyValue);
		return combinatonLimit;
	}

	public static String getTrimmedValue(final String value) {
		// value must be non-null.
		return value.trim();
	}

	/**
	 * Joins with delimiter between all pairs except the last, which gets endDelimiter instead.
	 * Example: ", " and " and " over [a, b, c] give "a, b and c". A single element comes back
	 * alone, and no elements give an empty string.
	 */
	public static String joinStrings(final CharSequence delimiter, final CharSequence endDelimiter, final CharSequence... elements) {
		return joinStrings(delimiter, endDelimiter, Arrays.asList(elements));
	}

	public static String joinStrings(final CharSequence delimiter, final CharSequence endDelimiter, final Iterable<? extends CharSequence> elements) {
		// endDelimiter is cast to String, so another CharSequence type throws ClassCastException
		// once there are two or more elements.
		final Iterator<? extends CharSequence> it = elements.iterator();
		final StringJoiner joiner = new StringJoiner(delimiter);
	    while (it.hasNext()) {
			final String value = it.next().toString();
			// The last element is attached with the end delimiter instead of the regular one
			if (!it.hasNext()) {
				final String joinedString = joiner.toString();
				return joinedString.isEmpty() ? value : joinedString.concat((String) endDelimiter).concat(value);
			}
			joiner.add(value);
		}
	    return joiner.toString();
	}

	/**
	 * Trims the ends and splits on single spaces, so internal runs of spaces produce empty tokens:
	 * "a  b" gives [a, , b]. Null or empty input gives an empty array.
	 */
	public static String[] splitByWhiteSpace(final String value) {
		if (value != null && value.length() > 0) {
			final String trimmedValue = RAZUtil.getTrimmedValue(value);
			return trimmedValue.split(" ");
		}
		return new String[0];
	}
	public static String[] splitByWhiteSpaceAndQuotes(final String value) {
		if (value != null && value.length() > 0) {
			List<String> tokenstemp=new ArrayList<>();
			// Single-quoted phrases stay one token, with the quotes removed
			Matcher m=Pattern.compile("([^']\\S*|'.+?')\\s*").matcher(value);
			while (m.find()) {
				tokenstemp.add(m.group(1).replace("'", ""));
			}
			return tokenstemp.toArray(new String[tokenstemp.size()]);
		}
		return new String[0];
	}

	/**
	 * Collects probable date column names from NER spans. Span types that InterpretationUtil
	 * treats as backup date columns are taken as they are. "format" spans add the standardized
	 * format of their covered tokens when there is one. A HashSet removes duplicates, so array
	 * order is unspecified. Callers such as getIndvNumericValue act only when exactly one name
	 * results.
	 */
	public static String[] getDateCriteriaColumnName(final Span[] nerSpans, final String[] tokens) {
		final Set<String> probableColumnNames = new HashSet<String>();
		if (nerSpans != null) {
			for (Span nerSpan : nerSpans) {
				final String spanType = nerSpan.getType();
				if (InterpretationUtil.isBackupDatecolumn(spanType)) {
					probableColumnNames.add(spanType);
				} else if (spanType.equals("format")) {
					// A span end is exclusive, hence end minus one for the inclusive token lookup.
					final String formatType = TranslatorsUtil.getStandardizedFormat(NLPUtil.getTokenUsingStartAndEndIndex(nerSpan.getStart(), nerSpan.getEnd()-1, tokens));
					if (formatType != null) {
						probableColumnNames.add(formatType);
					}
				}
			}
		}
		return probableColumnNames.toArray(new String[probableColumnNames.size()]);
	}

	public static String convertToLowerCase(final String sourceString) {
		return sourceString.toLowerCase();
	}

	public static Boolean areEntitiesReorderingAllowed() {
		// A case-insensitive "true" allows reordering, any other set value forbids it, and an
		// unset property uses the RAZConstants default.
		final String reorderingAllowed = NLPUtil.getPropertyValue("RAZ_ENTITIES_REORDERING_ALLOWED");
		if (reorderingAllowed != null) {
			return reorderingAllowed.equalsIgnoreCase("true");
		}
		return RAZConstants.RAZPROPERTY_ENTITIES_REORDERING_ALLOWED_DEFAULT;
	}

	public static String getRAZNerFactoryClassName() {
		// Fixed fully qualified class names that properties cannot change.
		return "com.zoho.nlp.raz.features.CustomTokenNameFinderFactory";
	}

	public static String getDateDetectorNerFactoryClassName() {
		return "com.zoho.nlp.translation.translator.datedetector.features.CustomTokenNameFinderFactory";
	}

	public static String getStringDetectorNerFactoryClassName() {
		return "com.zoho.nlp.translation.translator.stringcriteriadetector.features.StringCriteriaDetectorTokenNameFinderFactory";
	}

	public static String getNumericDetectorNerFactoryClassName() {
		return "com.zoho.nlp.translation.translator.numericdetector.features.CustomTokenNameFinderFactory";
	}
	
	public static String getRAZNerBioCodecClassName() {
		return "com.zoho.nlp.features.CustomBioCodec";
	}

	/**
	 * Clones element by element into a new array. The input must have no null entries.
	 */
	public static MetaDataInfo[] getClonedColumnDetails(MetaDataInfo[] columnDetailsArr) {
		List<MetaDataInfo> clonedColumnDetails = new ArrayList<MetaDataInfo>();
		for (MetaDataInfo columnDetails : columnDetailsArr) {
			clonedColumnDetails.add(columnDetails.clone());
		}
		return clonedColumnDetails.toArray(new MetaDataInfo[clonedColumnDetails.size()]);
	}

	public static Integer getMaxCandidatesForFuzzyMatch() {
		Integer maxCandidates = RAZConstants.DEFAULT_MAX_CANDIDATES_FUZZY_MATCH;
		try {
			String property = NLPUtil.getPropertyValue("MAX_CANDIDATES_FUZZY_MATCH");
			if(property != null) {
				try {
					maxCandidates = Integer.parseInt(property);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Property value for MAX_CANDIDATES_FUZZY_MATCH is not integer", e);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occured while getting max candidates for fuzzy match", e);
		}
		return maxCandidates;
	}

	public static Integer getMaxColumnsStartEndDate() {
		String value = NLPUtil.getPropertyValue("MAX_COLUMNS_START_END_TIME");
		if (value != null) {
			try {
				return Integer.parseInt(value);
			} catch (Exception e) {
				return RAZConstants.DEFAULT_COLUMNS_START_END_TIME;
			}
		}
		return RAZConstants.DEFAULT_COLUMNS_START_END_TIME;
	}


	/**
	 * Stamps one metadata object with the unique ID; null metadata is ignored.
	 */
	public static void populateID(final Integer id, MetaDataInfo columnDetails) {
		setUniqueIDForMetaDataInformation(columnDetails, id);
	}


	/**
	 * Stamps every entry with the same ID and registers the whole array in the collection under
	 * that ID, so the ID names the group.
	 */
	public static void populateID(final Integer id, final MetaDataInfo[] columnDetailsArr, final MetaDataCollection metaDataCollection) {
		setUniqueIDForMetaDataInformation(columnDetailsArr, id);
		metaDataCollection.set(id, columnDetailsArr);
	}

	public static void setUniqueIDForMetaDataInformation(final MetaDataInfo[] columnDetailsArr, final Integer uniqueID) {
		for (final MetaDataInfo columnDetails : columnDetailsArr) {
			setUniqueIDForMetaDataInformation(columnDetails, uniqueID);
		}
	}

	public static void setUniqueIDForMetaDataInformation(final MetaDataInfo columnDetails, final Integer uniqueID) {
		if (columnDetails != null) {
			columnDetails.setUniqueID(uniqueID);
		}
	}


	/**
	 * Fills a criterion's candidate columns from its own text. For a date criterion, each
	 * sub-holder's raw text is translated as a date, and each predicted date part name such as
	 * "year" is searched as a column entity. Date criteria then drop function tokens and related
	 * dimensions and measures. If no candidate column was found, every backup date column name is
	 * searched instead. The collected candidates, de-duplicated by column ID, are stored on the
	 * criterion.
	 */
	public static void updateQDCriteriaWithColumns(final QDCriteria qdCriteria, final Long dbID, final Long clusterID) {
		List<MetaDataInfo> columnDetailsList = new ArrayList<MetaDataInfo>();
		final QDCriteria.QDCriteriaType qdCriteriaType = qdCriteria.getCriteriaType();
		final QDCriteriaSubHolder[] qdCriteriaSubHolders = qdCriteria.getQDCriteriaSubHolders();
		for (final QDCriteriaSubHolder qdCriteriaSubHolder : qdCriteriaSubHolders) {
			final String rawCriteria = RAZUtil.mergeStringArrToString(qdCriteriaSubHolder.getUserTokens());
			final Span orgCriteriaValSpan = qdCriteriaSubHolder.getCriteriaValSpan();
			// Criteria value span shifted to start at index 0
			final Span tempCriteriaValSpan = new Span(orgCriteriaValSpan.getStart()-orgCriteriaValSpan.getStart(), orgCriteriaValSpan.getEnd()-orgCriteriaValSpan.getStart(), orgCriteriaValSpan.getType());
			final Pair<Span,Span> columnEntitySpan = getColumnEntityUsingDictionary(tempCriteriaValSpan, rawCriteria, dbID, clusterID);
			if (columnEntitySpan != null) {
				final Span criteriaColSpan = columnEntitySpan.getFirst();
				final String columnEntity = NLPUtil.getTokenUsingStartAndEndIndex(criteriaColSpan.getStart(), criteriaColSpan.getEnd()-1, qdCriteriaSubHolder.getUserTokens());
				final QDEntityInfo qdEntityInfo = new QDEntityInfo();
				qdEntityInfo.setTokens(RAZUtil.splitByWhiteSpace(columnEntity));
				final String searchString = DataModelUtil.arrayToString(qdEntityInfo.getTokens());
				final Span span = qdEntityInfo.getSpan();
				final MetaDataInfo[] metaDataInfoArr = RAZDataModelAPI.getMetaCandidatesByEntity(searchString, true, (span!=null)?span.getType():null, dbID, clusterID).getRankedMatches();
				qdEntityInfo.setMetaDataInformation(metaDataInfoArr);
				columnDetailsList.addAll(Arrays.asList(qdEntityInfo.getMetaDataInformation()));
			}
			if(qdCriteriaType == QDCriteria.QDCriteriaType.DATE_CRITERIA) {
				final TranslationEngine translationEngine = new TranslationEngine();
				final TranslationQueryDetails translationQueryDetails = translationEngine.translate(rawCriteria, TranslationEngine.TranslationType.DATE_CRITERIA);
				String[] backupColNamesUsingData = RAZUtil.getDateCriteriaColumnName(translationQueryDetails.getNERTags(), translationQueryDetails.getTokens());
				for(String backupColNamesUsingDatum:backupColNamesUsingData) {
					final QDEntityInfo qdEntityInfo = new QDEntityInfo();
					qdEntityInfo.setTokens(RAZUtil.splitByWhiteSpace(backupColNamesUsingDatum));
					final String searchString = DataModelUtil.arrayToString(qdEntityInfo.getTokens());
					final Span span = qdEntityInfo.getSpan();
					final MetaDataInfo[] metaDataInfoArr = RAZDataModelAPI.getMetaCandidatesByEntity(searchString, true, (span!=null)?span.getType():null, dbID, clusterID).getRankedMatches();
					qdEntityInfo.setMetaDataInformation(metaDataInfoArr);
					columnDetailsList.addAll(Arrays.asList(qdEntityInfo.getMetaDataInformation()));
				}
			}
		}
		// Cleared after all sub-holders are processed, whether or not any column was found.
		if(qdCriteriaType == QDCriteria.QDCriteriaType.DATE_CRITERIA) {
			qdCriteria.emptyFunctionTokens();
			qdCriteria.emptyRelatedDimensions();
			qdCriteria.emptyRelatedMeasures();
		}

		if(columnDetailsList.isEmpty() && qdCriteriaType == QDCriteria.QDCriteriaType.DATE_CRITERIA) {
			for(String probableDateColumn:InterpretationEngineConstants.BACKUP_DATE_COLUMNS) {
				final QDEntityInfo qdEntityInfo = new QDEntityInfo();
				qdEntityInfo.setTokens(RAZUtil.splitByWhiteSpace(probableDateColumn));
				final String searchString = DataModelUtil.arrayToString(qdEntityInfo.getTokens());
				final Span span = qdEntityInfo.getSpan();
				final MetaDataInfo[] metaDataInfoArr = RAZDataModelAPI.getMetaCandidatesByEntity(searchString, true, (span!=null)?span.getType():null, dbID, clusterID).getRankedMatches();
				qdEntityInfo.setMetaDataInformation(metaDataInfoArr);
				columnDetailsList.addAll(Arrays.asList(qdEntityInfo.getMetaDataInformation()));
			}
		}
		// Replaces any earlier metadata on the criterion. Duplicates across sub-holders keep their
		// first occurrence.
		qdCriteria.setMetaDataInformation(getDeDuplicatedMetaDataInformation(columnDetailsList));
	}

	/**
	 * Each call builds a fresh set, so callers may change it. The isEntityType* checks below pay
	 * that cost on every call.
	 */
	public static Set<ColumnType> getDimensionColumnTypes() {
		Set<ColumnType> dimensionColumnTypes = new LinkedHashSet<ColumnType>();
		dimensionColumnTypes.addAll(Arrays.asList(DataModelUtil.TEXT_COLUMNTYPES));
		dimensionColumnTypes.addAll(Arrays.asList(DataModelUtil.DATE_COLUMNTYPES));
		return dimensionColumnTypes;
	}

	public static Set<ColumnType> getMeasureColumnTypes() {
		Set<ColumnType> measureColumnTypes = new LinkedHashSet<ColumnType>();
		measureColumnTypes.addAll(Arrays.asList(DataModelUtil.NUMBER_COLUMNTYPES));
		measureColumnTypes.addAll(Arrays.asList(DataModelUtil.PERCENTAGE_COLUMNTYPES));
		return measureColumnTypes;
	}
	
	public static Set<Datatype > getDimensionDatatypes() {
		final Set<Datatype > dimensionColumnTypes = new LinkedHashSet<Datatype >();
		dimensionColumnTypes.addAll(Arrays.asList(TEXT_SCALAR_DATATYPES));
		dimensionColumnTypes.addAll(Arrays.asList(DATE_SCALAR_DATATYPES));
		return dimensionColumnTypes;
	}
	
	public static Set<Datatype > getDateDimensionDatatypes() {
		final Set<Datatype > dimensionColumnTypes = new LinkedHashSet<Datatype >();
		dimensionColumnTypes.addAll(Arrays.asList(DATE_SCALAR_DATATYPES));
		return dimensionColumnTypes;
	}
	
	public static Set<Datatype > getTextDimensionDatatypes() {
		final Set<Datatype > dimensionColumnTypes = new LinkedHashSet<Datatype >();
		dimensionColumnTypes.addAll(Arrays.asList(TEXT_SCALAR_DATATYPES));
		return dimensionColumnTypes;
	}

	public static Set<Datatype> getMeasureDatatypes() {
		final Set<Datatype> measureColumnTypes = new LinkedHashSet<Datatype>();
		measureColumnTypes.addAll(Arrays.asList(NUMERIC_SCALAR_DATATYPES));
		measureColumnTypes.addAll(Arrays.asList(PERCENTAGE_SCALAR_DATATYPES));
		return measureColumnTypes;
	}
	public static Set<Datatype> getNumberMeasureDatatypes() {
		final Set<Datatype> measureColumnTypes = new LinkedHashSet<Datatype>();
		measureColumnTypes.addAll(Arrays.asList(NUMERIC_SCALAR_DATATYPES));
		return measureColumnTypes;
	}
	public static Set<Datatype> getPercentMeasureDatatypes() {
		final Set<Datatype> measureColumnTypes = new LinkedHashSet<Datatype>();
		measureColumnTypes.addAll(Arrays.asList(PERCENTAGE_SCALAR_DATATYPES));
		return measureColumnTypes;
	}

	public static Boolean isEntityTypeMeasure(ColumnType columnType) {
		return getMeasureColumnTypes().contains(columnType);
	}

	public static Boolean isEntityTypeDimension(ColumnType columnType) {
		return getDimensionColumnTypes().contains(columnType);
	}

	public static Boolean isEntityScalarTypeMeasure(final Datatype datatype) {
		return getMeasureDatatypes().contains(datatype);
	}
	
	public static Boolean isEntityScalarTypeDimension(final Datatype datatype) {
		return getDimensionDatatypes().contains(datatype);
	}
	
	public static Boolean isEntityScalarTypeText(final Datatype datatype) {
		return getTextDimensionDatatypes().contains(datatype);
	}
	
	public static Boolean isEntityScalarTypeDate(final Datatype datatype) {
		return getDateDimensionDatatypes().contains(datatype);
	}
	
	public static Boolean isEntityScalarTypePercent(final Datatype datatype) {
		return getPercentMeasureDatatypes().contains(datatype);
	}
	
	public static Boolean isEntityScalarTypeNumeric(final Datatype datatype) {
		return getNumberMeasureDatatypes().contains(datatype);
	}
	
	/**
	 * Tests membership in the autosuggestion template's column entity set.
	 */
	public static Boolean isColumnEntity(final String entity) {
		if(TemplateConstants.COLUMN_ENTITIES_SET.contains(entity)) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Looks among the combination's measure entities for a table-level one, with no column ID,
	 * whose Function rank is exactly 1.0, and returns its data model candidate. Finding none gives
	 * null, and so does any exception, which is logged.
	 */
	private static MetaDataInfo getTableMeasure(MapperCombination mapperCombination, Long dbID ){
		try{
			if ( mapperCombination != null ){
				EntityInfo[] measureEntityInfoArr = RAZMapperUtil.getTargetEntityInfo( mapperCombination, RAZQDEntityType.MEASURE );
				for ( EntityInfo entityInfo : measureEntityInfoArr ){
					MetaDataInfo metaDataInfo = entityInfo.getMetaDataInformation();
					Long columnID = metaDataInfo.getColumnID();					
					RankHolder rankHolder = metaDataInfo.getRank( RankStage.Function );
					if ( columnID == null && rankHolder != null ){
						Double functionRank = rankHolder.getRank();
						if ( functionRank != null && functionRank.equals( 1.0 ) ){ 
							return DataModelAPI.getMetaCandidate( dbID, metaDataInfo.getClusterID(), metaDataInfo.getTableID(), metaDataInfo.getColumnID() );
						}	
					}
				}
			}
			return null;
		}
		
		catch ( Exception e ){
			LOGGER.log(Level.SEVERE, "Exception occured while getting the table measure column for applying top bot", e);
			return null;
		}
	}
	
	/**
	 * Tries a chain of sources in order: numeric columns already in the combination (measure, then
	 * criteria, then dimension entities); a table-level measure with full function rank; the best
	 * number columns associated with the combination; and finally the best number columns in the
	 * whole database. A null combination goes straight to the database-wide search. Exceptions are
	 * logged and give an empty array.
	 */
	public static MetaDataInfo[] getBestNumericColumns( MapperCombination mapperCombination, Integer totalColumns, Long dbID, Long clusterID){
		try{
			if ( mapperCombination != null ){
				MetaDataInfo[] existingNumericCols = getExistingNumericColumns( mapperCombination, dbID );
				if ( existingNumericCols.length > 0 ){
					return existingNumericCols;
				}
				MetaDataInfo tableMeasureColumn = getTableMeasure( mapperCombination, dbID );
				if ( tableMeasureColumn != null ){
					return new MetaDataInfo[] { tableMeasureColumn };
				}
				
				List<MetaDataInfo> numericColumns = RAZDataModelAPI.getBestAssociatedColumns( mapperCombination, DataModelHandler.getNumberMeasureColumnTypes(), RAZEntityType.NUMERIC_CRITERIA, RAZConstants.IMPLICIT_COLUMNS_COUNT, true , dbID, clusterID );
				if ( numericColumns.size() == 0 ){
					return RAZDataModelAPI.getBestColumns( DataModelHandler.getNumberMeasureColumnTypes(), RAZConstants.IMPLICIT_COLUMNS_COUNT, dbID, clusterID );
				}
				return numericColumns.toArray( new MetaDataInfo[ numericColumns.size() ] );
			}
			MetaDataInfo[] numericColumns = new MetaDataInfo[0];
			numericColumns = RAZDataModelAPI.getBestColumns( DataModelHandler.getNumberMeasureColumnTypes(), RAZConstants.IMPLICIT_COLUMNS_COUNT, dbID, clusterID );
			
			return numericColumns;

		}catch ( Exception e ){
			LOGGER.log(Level.SEVERE, "Exception occured while getting best numeric columns", e);
			return new MetaDataInfo[0];
		}
	}
	public static void copyID( MetaDataInfo sourceMetaDataInfo, MetaDataInfo destinationMetaDataInfo ){
		destinationMetaDataInfo.setUniqueID( sourceMetaDataInfo.getUniqueID() );
	}
	public static int getNumberofImplicitColumns( MapperCombination[] mapperCombinations ){
		// More than one combination limits each to a single implicit column; otherwise the
		// RAZConstants count applies.
		if ( mapperCombinations.length > 1 ){
			return 1;
		}	
		return RAZConstants.IMPLICIT_COLUMNS_COUNT;
	}
	
	/**
	 * Returns the first of the ranked date columns, or null when there are none.
	 */
	public static MetaDataInfo getBestDateColumn( MapperCombination mapperCombination, Long dbID, Long clusterId ){
		MetaDataInfo[] bestDateColumns = getBestDateColumns( mapperCombination, dbID, clusterId);
		if ( bestDateColumns.length > 0 ){
			return bestDateColumns[0];
		}
		return null;
	}
	
	/**
	 * Truncates the ranked date columns to limitColumns and keeps their order.
	 */
	public static MetaDataInfo[] getBestDateColumns( MapperCombination mapperCombination, Integer limitColumns, Long dbID, Long clusterID ){
		MetaDataInfo[] bestDateColumns = getBestDateColumns( mapperCombination, dbID, clusterID );
		List<MetaDataInfo> metaDataInfoList = new ArrayList<MetaDataInfo>(); 
		for ( int i = 0; i < bestDateColumns.length && i < limitColumns; i++){
			metaDataInfoList.add( bestDateColumns[ i ] );	
		}
		return metaDataInfoList.toArray(  new MetaDataInfo[ metaDataInfoList.size() ] );
	}
	
	/**
	 * A date column already used in the combination wins and is returned alone as a fresh data
	 * model candidate; clusterID is overwritten with that column's cluster. Otherwise the best
	 * associated date columns are searched. Exceptions are logged and give an empty array.
	 */
	public static MetaDataInfo[] getBestDateColumns( MapperCombination mapperCombination, Long dbID, Long clusterID ){
		try{
			MetaDataInfo existingDateCol = getExistingDateColumn( mapperCombination );
			if ( existingDateCol != null ){
				clusterID = existingDateCol.getClusterID();
				Long tableID = existingDateCol.getTableID();
				Long columnID = existingDateCol.getColumnID();
				return new MetaDataInfo[]{ DataModelAPI.getMetaCandidate( dbID, clusterID, tableID, columnID ) }; 
			}
			
			List<MetaDataInfo> dateColumns = RAZDataModelAPI.getBestAssociatedColumns( mapperCombination, DataModelUtil.getDateDimensionColumnTypes(), RAZEntityType.DATE_CRITERIA,  true , dbID, clusterID );
			return dateColumns.toArray( new MetaDataInfo[ dateColumns.size() ] );

		}catch ( Exception e ){
			LOGGER.log(Level.SEVERE, "Exception occured while finding best column", e);
			return new MetaDataInfo[0];
		}
	}

	/**
	 * Searches dimension entities first, then criteria, then measures. The first entity with a
	 * column ID and the DATE column type wins.
	 */
	private static MetaDataInfo getExistingDateColumn( MapperCombination mapperCombination ) {
		EntityInfo[] dimensionEntityInfoArr = RAZMapperUtil.getTargetEntityInfo( mapperCombination, RAZQDEntityType.DIMENSION );
		if ( dimensionEntityInfoArr.length > 0 ){
			MetaDataInfo dateDimCol = getDateCol( dimensionEntityInfoArr );
			if ( dateDimCol != null ){
				return dateDimCol;
			}
		}

		// Check for criteria column if dimension column is not present.
		EntityInfo[] criteriaEntityInfoArr = RAZMapperUtil.getTargetEntityInfo( mapperCombination, RAZQDEntityType.CRITERIA );
		if ( criteriaEntityInfoArr.length > 0 ){
			MetaDataInfo dateDimCol = getDateCol( criteriaEntityInfoArr );
			if ( dateDimCol != null ){
				return dateDimCol;
			}
		}

		// Check for measure column if dimension and criteria column is not present.
		EntityInfo[] measureEntityInfoArr = RAZMapperUtil.getTargetEntityInfo( mapperCombination, RAZQDEntityType.MEASURE );
		if ( measureEntityInfoArr.length > 0 ){
			MetaDataInfo dateDimCol = getDateCol( measureEntityInfoArr );
			if ( dateDimCol != null ){
				return dateDimCol;
			}
		}
		return null;
	}
	
	/**
	 * Returns null when any entity of the combination already uses a geographic column, so no
	 * further geo column is proposed. Otherwise it fetches up to ten columns of GEO type or a
	 * where-clause scalar type and removes the geographic column already used as a filter.
	 * Exceptions are logged and give null.
	 */
	public static MetaDataInfo[] getBestGeoColumns( MapperCombination mapperCombination, Long dbID, Long clusterId ){
		try{
			MetaDataInfo existingGeoDimensionCol = getExistingGeoDimensionColumns( mapperCombination );
			if ( existingGeoDimensionCol != null ){
				return null;
			}		
			Set<ColumnType> columnTypesArr = new HashSet<ColumnType>();
			columnTypesArr.add( ColumnType.GEO );
			Set<Datatype> scalarTypesArr = RAZConstants.WHERE_SCALAR_TYPE_SET;
			List<MetaDataInfo> bestGeoColumnsArr = RAZDataModelAPI.getBestColumnsForWhType( mapperCombination, columnTypesArr, scalarTypesArr, 10, RAZEntityType.MEASURE, dbID, clusterId );
			HashSet<Long> existingColumIds = new HashSet<Long>();
			MetaDataInfo existingGeoFilterCol = getExistingGeoFilterColumns( mapperCombination );
			if ( existingGeoFilterCol != null ){
				Long columnID = existingGeoFilterCol.getColumnID();
				existingColumIds.add( columnID );
			}
			List<MetaDataInfo> filteredColumnsArr = new ArrayList<MetaDataInfo>();
			for ( MetaDataInfo metaDataInformation : bestGeoColumnsArr ){ 
				if ( existingColumIds.contains( metaDataInformation.getColumnID() ) ){
					continue;
				}
				filteredColumnsArr.add( metaDataInformation );
			}
			bestGeoColumnsArr = filteredColumnsArr;
			return bestGeoColumnsArr.toArray( new MetaDataInfo[bestGeoColumnsArr.size()] );
		}catch ( Exception e ){
			LOGGER.log(Level.SEVERE, "Exception occured while finding best column", e);
			return null;
		}
	}

	/**
	 * Searches by the NAME scalar type alone, with an empty column type set, for up to ten
	 * columns. Exceptions are logged and give null.
	 */
	public static MetaDataInfo[] getBestPersonColumns( MapperCombination mapperCombination, Long dbID, Long clusterId ){
		try{
			HashSet<ColumnType> columnTypesArr = new HashSet<ColumnType>();
			HashSet<Datatype> scalarTypesArr = new HashSet<Datatype>();
			scalarTypesArr.add( Datatype.NAME );
			List<MetaDataInfo> bestPersonColumnsArr = RAZDataModelAPI.getBestColumnsForWhType( mapperCombination, columnTypesArr, scalarTypesArr, 10, RAZEntityType.MEASURE, dbID, clusterId );
			return bestPersonColumnsArr.toArray( new MetaDataInfo[ bestPersonColumnsArr.size() ] );
		}catch ( Exception e ){
			LOGGER.log(Level.SEVERE, "Exception occured while finding best person column", e);
			return null;
		}
	}	
	
	/**
	 * Returns the first criteria entity whose column is geographic, or null.
	 */
	public static MetaDataInfo getExistingGeoFilterColumns( MapperCombination mapperCombination ){
		if ( mapperCombination != null ){
			EntityInfo[] criteriaEntityInfoArr = RAZMapperUtil.getTargetEntityInfo( mapperCombination, RAZQDEntityType.CRITERIA );
			if ( criteriaEntityInfoArr.length > 0 ){
				MetaDataInfo dateDimCol = getGeoCol( criteriaEntityInfoArr );
				if ( dateDimCol != null ){
					return dateDimCol;
				}
			}
		}
		return null;
	}
	
	/**
	 * Scans every entity of the combination, not only dimensions, for a geographic column.
	 */
	public static MetaDataInfo getExistingGeoDimensionColumns( MapperCombination mapperCombination ){
		if ( mapperCombination != null ){
			if ( mapperCombination.getEntityInfoArr().length > 0 ){
				EntityInfo[] dimColInfoArr = mapperCombination.getEntityInfoArr();
				MetaDataInfo dateDimCol = getGeoCol( dimColInfoArr );
				if ( dateDimCol != null ){
					return dateDimCol;
				}
			}
		}
		return null;

	}

	/**
	 * An entity counts as geographic when it has a column ID and either the GEO column type or one
	 * of the place scalar types from GEO down to CITY_TOWN. The first such entity wins.
	 */
	private static MetaDataInfo getGeoCol( EntityInfo[] entityInfoArr ){
		for ( EntityInfo entityInfo : entityInfoArr ) {
			Long columnID = entityInfo.getMetaDataInformation().getColumnID();
			if ( columnID != null ){
				Datatype scalarType = entityInfo.getMetaDataInformation().getScalarType();
				if ( entityInfo.getMetaDataInformation().getColumnType() == ColumnType.GEO ) {
					return entityInfo.getMetaDataInformation();
				} else if ( scalarType != null && (  scalarType == Datatype.GEO ||
													 scalarType == Datatype.CONTINENT ||
													 scalarType == Datatype.COUNTRY || 
													 scalarType == Datatype.STATE_PROVINCE ||
													 scalarType == Datatype.COUNTY ||
													 scalarType == Datatype.CITY_TOWN ) ){
					return entityInfo.getMetaDataInformation();
				}
			}
		}
		return null;
	}
	
	/**
	 * Uses the reverse of the date search's group order: measures, then criteria, then dimensions.
	 * It returns every numeric column of the first group that has any.
	 */
	private static MetaDataInfo[] getExistingNumericColumns( MapperCombination mapperCombination, Long dbID ){
		EntityInfo[] measureEntityInfoArr = RAZMapperUtil.getTargetEntityInfo( mapperCombination, RAZQDEntityType.MEASURE );
		if ( measureEntityInfoArr.length > 0 ){
			MetaDataInfo[] numericMeaCols = getNumericCols( measureEntityInfoArr, dbID );
			if ( numericMeaCols.length > 0 ){
				return numericMeaCols;
			}
		}
		
		// Check for criteria column if measure column is not present.
		EntityInfo[] criteriaEntityInfoArr = RAZMapperUtil.getTargetEntityInfo( mapperCombination, RAZQDEntityType.CRITERIA );
		if ( criteriaEntityInfoArr.length > 0 ){
			MetaDataInfo[] numericMeaCols = getNumericCols( criteriaEntityInfoArr, dbID );
			if ( numericMeaCols.length > 0 ){
				return numericMeaCols;
			}
		}
		
		// Check for dimension column if measure and criteria column is not present.
		EntityInfo[] dimensionEntityInfoArr = RAZMapperUtil.getTargetEntityInfo( mapperCombination, RAZQDEntityType.DIMENSION );
		if ( dimensionEntityInfoArr.length > 0 ){
			MetaDataInfo[] numericMeaCols = getNumericCols( dimensionEntityInfoArr, dbID );
			if ( numericMeaCols.length > 0 ){
				return numericMeaCols;
			}
		}
		return new MetaDataInfo[0];
	}

	/**
	 * Entities without a column ID, such as table-level ones, are passed over.
	 */
	private static MetaDataInfo getDateCol( EntityInfo[] entityInfoArr ){
		for ( EntityInfo entityInfo : entityInfoArr ) {
			Long columnID = entityInfo.getMetaDataInformation().getColumnID();
			if ( columnID != null ){
				if ( entityInfo.getMetaDataInformation().getColumnType() == ColumnType.DATE ){
					return entityInfo.getMetaDataInformation();
				}
			}
		}
		return null;
	}

	/**
	 * Replaces each numeric entity with a fresh data model candidate for its column, in input
	 * order.
	 */
	private static MetaDataInfo[] getNumericCols( EntityInfo[] entityInfoArr, Long dbID ) {
		List<MetaDataInfo> metaDataInfoList = new ArrayList<MetaDataInfo>();
		for ( EntityInfo entityInfo : entityInfoArr ) {
			ColumnType columnType = entityInfo.getMetaDataInformation().getColumnType();
			MetaDataInfo metaDataInfo = entityInfo.getMetaDataInformation();	
			if ( DataModelUtil.isEntityTypeNumeric( columnType ) ){
				metaDataInfoList.add( DataModelAPI.getMetaCandidate( dbID, metaDataInfo.getClusterID(), metaDataInfo.getTableID(), metaDataInfo.getColumnID() ) );
			}
		}
		return metaDataInfoList.toArray( new MetaDataInfo[ metaDataInfoList.size() ] );
	}	
	
	private static MetaDataInfo getNumericCol( EntityInfo[] entityInfoArr, Long dbID ) {
		for ( EntityInfo entityInfo : entityInfoArr ) {
			ColumnType columnType = entityInfo.getMetaDataInformation().getColumnType();
			MetaDataInfo metaDataInfo = entityInfo.getMetaDataInformation();	
			if ( DataModelUtil.isEntityTypeNumeric( columnType ) ){
				return DataModelAPI.getMetaCandidate( dbID, metaDataInfo.getClusterID(), metaDataInfo.getTableID(), metaDataInfo.getColumnID() );
			}
		}
		return null;
	}	
	
	public static String getHtmlSpan(String entity, String color) {
		// Entity text is HTML-encoded before insertion and padded with a space on each side inside
		// the span.
		return "<span style=\"color: "+color+";\"> "+IAMEncoder.encodeHTML(entity)+" </span>";
	}
    
    public static void writeToFile( String line, String file) {
		writeToFile(line, file, Boolean.TRUE);
	}
	
	/**
	 * Opens the file, writes one line plus a newline, and closes it on each call, appending unless
	 * append is FALSE. Any exception is caught and ignored.
	 */
	public static void writeToFile(String line, String file, Boolean append) {
		try {
			File outputSingleDatePattern = new File(file);            		    
			BufferedWriter br = new  BufferedWriter(new FileWriter(outputSingleDatePattern, append));
			br.write(line);
		    br.write("\n");
			br.close();
		} catch (Exception e) {

		}
	}
    
	/**
	 * Serialises the DOM to the file as indented XML, four spaces per level through a
	 * processor-specific output property. Returns TRUE on success, and FALSE when the transformer
	 * cannot be built or the transform fails.
	 */
	public static Boolean writeToXMLFile( File file, Document doc ){
		try {
			Transformer tf = TransformerFactory.newInstance().newTransformer();
			tf.setOutputProperty( OutputKeys.INDENT, "yes" );
			tf.setOutputProperty( OutputKeys.METHOD, "xml" );
			tf.setOutputProperty( "{http://xml.apache.org/xslt}indent-amount","4" );
			DOMSource domSource = new DOMSource( doc );
			StreamResult sr = new StreamResult( file );
			tf.transform( domSource, sr );
			return Boolean.TRUE;
		} catch ( IllegalArgumentException | TransformerException e ) {

		}
		return Boolean.FALSE;
	}

	public static String getPathToTrainingDictionaryFile() throws IOException{
		// Each training file path joins the resources directory, or a given directory, with a
		// fixed file name using a forward slash.
		return ( getPathToResources() ) + "/training_dictionary.xml";
	}
	public static String getPathToTrainingDictionaryFile( String pathToTrainingDictionaryDir ) throws IOException{
	  return ( pathToTrainingDictionaryDir ) + "/training_dictionary.xml";
	  }
	public static String getPathToTrainingConfictingTagsFile() throws IOException{
		return ( getPathToResources() ) + "/conflicting_tags.txt";
	}
    public static String getPathToTrainingConfictingTagsFile( String pathToTrainingDictionaryDir ) throws IOException{
      return ( pathToTrainingDictionaryDir ) + "/conflicting_tags.txt";
    }
	public static String getPathToPOSTrainFileForNER()throws IOException{
		return ( getPathToResources() ) + "/training_pos_dictionary.txt";
	}
	public static String getPathToPOSTrainFileForNER( String pathToTrainingDictionaryDir ) throws IOException{
      return ( pathToTrainingDictionaryDir ) + "/training_pos_dictionary.txt";
    }
	public static String getPathToTokenClassFeatureTrainFileForNER() throws IOException{
		return ( getPathToResources() ) + "/training_tokenclass_dictionary.txt";
	}
    public static String getPathToTokenClassFeatureTrainFileForNER( String pathToTrainingDictionaryDir ) throws IOException{
      return ( pathToTrainingDictionaryDir ) + "/training_tokenclass_dictionary.txt";
    }
    public static String getPathToResources() {
    	return NLPUtil.getPathToResources();
	}
	
	/**
	 * Cached in a shared static field: the property is read only while the field is null, and
	 * setPathToStringCriteriaResources replaces it for all later callers. An unset property keeps
	 * the field null and is read again on the next call.
	 */
	public static String getPathToStringCriteriaResources() throws IOException{
		if ( RAZConstants.stringCriteriaTrainingDictionaryResourcePath == null ){
			setPathToStringCriteriaResources( NLPUtil.getPropertyValue( "STRING_CRITERIA_TRAINING_RESOURCE_PATH" )  );
		}
		return RAZConstants.stringCriteriaTrainingDictionaryResourcePath;
	}

	public static void setPathToStringCriteriaResources( String pathToResources ) throws IOException{
	    RAZConstants.stringCriteriaTrainingDictionaryResourcePath = pathToResources;
	}

	public static String getPathToStringCriteriaTrainingDictionaryFile() throws IOException{
		return ( getPathToStringCriteriaResources() ) + "/training_dictionary.xml";
	}

	public static String getPathToTokenClassFeatureTrainFileForDateDetectorNER() throws IOException{
		return NLPUtil.getPropertyValue( "DATE_DETECTOR_TOKEN_CLASS_FILE" );
	}

	public static String getPathToTokenClassFeatureTrainFileForStringDetectorNER() throws IOException{
		return NLPUtil.getPropertyValue( "STRING_DETECTOR_TOKEN_CLASS_FILE" );
	}

	public static String getPathToTokenClassFeatureTrainFileForNumericDetectorNER() throws IOException{
		return NLPUtil.getPropertyValue( "NUMERIC_DETECTOR_TOKEN_CLASS_FILE" );
	}

	/**
	 * Maps template names to table IDs, using only valid spans that resolve to exactly one column.
	 * Column and key spans keep their own type as the key. Date functions count as dimension, date
	 * criteria as datecriteriakey, criteria as stringcriteriakey, and numeric criteria as
	 * numericcriteriakey. Example: a valid measure span on table 7 and a criteria span on table 9
	 * give {measure: {7}, stringcriteriakey: {9}}.
	 */
	public static Map<String, HashSet<Long>> getEntityWiseTableIDS(ASSpan[] asSpanArr) {

		Map<String, HashSet<Long>> entityWiseTableIDS = new HashMap<String, HashSet<Long>>();
		for(ASSpan asSpan : asSpanArr){

			String asSpanType = asSpan.getSpanType();
			if(asSpan.isValidToken()) {

				MetaDataInfo[] metaDataInformation = asSpan.getMetaInfo();
				if(metaDataInformation.length == 1) {

					Long tableID = metaDataInformation[0].getTableID();
					if(asSpanType.equals("dimension") || asSpanType.equals("measure") || asSpanType.equals("stringcriteriakey") || asSpanType.equals("datecriteriakey") || asSpanType.equals("numericcriteriakey")) {

						updateEntityTableIDMap(asSpanType, tableID, entityWiseTableIDS);
					}
					else if(asSpanType.equals("datefunction") || asSpanType.equals("datefunctiontype2")) {

						updateEntityTableIDMap("dimension", tableID, entityWiseTableIDS);
					}
					else if(asSpanType.equals("datecriteria")) {

						updateEntityTableIDMap("datecriteriakey", tableID, entityWiseTableIDS);
					}
					else if(asSpanType.equals("criteria")) {

						updateEntityTableIDMap("stringcriteriakey", tableID, entityWiseTableIDS);
					}
					else if(asSpanType.equals("numericcriteria")) {

						updateEntityTableIDMap("numericcriteriakey", tableID, entityWiseTableIDS);
					}
				}
			}
		}
		return entityWiseTableIDS;
	}

	private static void updateEntityTableIDMap(String template, Long tableID, Map<String, HashSet<Long>> entityWiseTableIDS) {

		// Adds to the existing set for the key, or starts a new one.
		if(entityWiseTableIDS.containsKey(template)) {

			entityWiseTableIDS.get(template).add(tableID);
		}
		else {

			HashSet<Long> tableIDSet = new HashSet<Long>();
			tableIDSet.add(tableID);
			entityWiseTableIDS.put(template, tableIDSet);
		}
	}

	/**
	 * Collects one set of candidate table IDs per span, grouped into dimension, measure,
	 * dimension-filter and measure-filter lists, then builds every pairing of one table per span.
	 * Criteria-key spans are split by column type into dimension and measure filters. When a
	 * criteria key is not a valid token, its text is searched in the data model and only
	 * exact-match stages count. On an exception, it logs and returns an empty list; the trace is
	 * closed either way.
	 */
	public static ArrayList<HashMap<String, HashSet<Long>>> getExactlyMatchedCombinations(ASSpan[] asSpans, Long dbID, Long clusterId) throws Exception {
        
        NLPTracer.startMethodAction(RAZUtil.class.getSimpleName()+"."+"getExactlyMatchedCombinations", new StringTrace(""), Boolean.TRUE);
		ArrayList<HashMap<String, HashSet<Long>>> combinations = new ArrayList<HashMap<String, HashSet<Long>>>();

        Long startTime = System.currentTimeMillis();
		try {

			List<Set<Long>> dimensionTableIDs = new LinkedList<Set<Long>>();
			List<Set<Long>> measureTableIDs = new LinkedList<Set<Long>>();
			List<Set<Long>> dimensionFilterTableIDs = new LinkedList<Set<Long>>();
			List<Set<Long>> measureFilterTableIDs = new LinkedList<Set<Long>>();

			for(ASSpan asSpan : asSpans) {

				String spanType = asSpan.getSpanType();
				String asSpanValue = asSpan.getSpanValue();
				Boolean isValidToken = asSpan.isValidToken();
	
				if(spanType.equals("dimension")) {
	
					Set<Long> tempTableIDS = getTableIDS(asSpan, dbID, clusterId);
					if(tempTableIDS .size() > 0) {
	
						dimensionTableIDs.add(tempTableIDS);
					}
				}
				else if(spanType.equals("measure")) {
	
					Set<Long> tempTableIDS = getTableIDS(asSpan, dbID, clusterId);
					if(tempTableIDS .size() > 0) {
	
						measureTableIDs.add(tempTableIDS);
					}
				}
				else if(spanType.equals("criteriaKey")) {

					MetaDataInfo[] existingMetaDataInfo = new MetaDataInfo[0];
					Pair<Set<Long>, Set<Long>> filterTableIDS = null;
					
					if(isValidToken) {
	
						existingMetaDataInfo = asSpan.getMetaInfo();
						filterTableIDS = getFilterTableIDS(existingMetaDataInfo);
					}
					else {
	
						RAZMetaMatch metaMatches = RAZDataModelAPI.getMetaCandidatesByEntity(asSpanValue, Boolean.TRUE, dbID, clusterId);
						filterTableIDS = getFilterTableIDS(metaMatches.getStageWiseMatches());
					}
					if(filterTableIDS != null) {

						if(filterTableIDS.getFirst().size() > 0) {
	
							dimensionFilterTableIDs.add(filterTableIDS.getFirst());
						}
						if(filterTableIDS.getSecond().size() > 0) {
	
							measureFilterTableIDs.add(filterTableIDS.getSecond());
						}
					}
				}
				else if(spanType.equals("datefunction")) {
	
					// Date functions without a valid token add nothing; unlike dimensions, they
					// are not searched in the data model.
					if(isValidToken) {

						MetaDataInfo[] existingMetaDataInfo = asSpan.getMetaInfo();
						Set<Long> dateFunTableIDS = getUniqueTableIDS(existingMetaDataInfo);
						if(dateFunTableIDS.size() > 0) {
	
							dimensionTableIDs.add(dateFunTableIDS);
						}
					}
				}
				else if(spanType.equals("datecriteria") || spanType.equals("criteria")) {
	
					if(isValidToken) {
	
						MetaDataInfo[] existingMetaDataInfo = asSpan.getMetaInfo();
						Set<Long> criteriaTableIDS = getUniqueTableIDS(existingMetaDataInfo);
						if(criteriaTableIDS.size() > 0) {
	
							dimensionFilterTableIDs.add(criteriaTableIDS);
						}
					}
				}
				else if(spanType.equals("numericcriteria")) {
	
					if(isValidToken) {
	
						MetaDataInfo[] existingMetaDataInfo = asSpan.getMetaInfo();
						Set<Long> criteriaTableIDS = getUniqueTableIDS(existingMetaDataInfo);
						if(criteriaTableIDS.size() > 0) {
	
							measureFilterTableIDs.add(criteriaTableIDS);
						}
					}
				}
			}
			combinations = getExactlyMatchedCombinations(dimensionTableIDs, measureTableIDs, dimensionFilterTableIDs, measureFilterTableIDs);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occured while doing combinations for column suggestion",e);
		}
		Long endTime = System.currentTimeMillis();
		NLPTracer.endMethodAction(RAZUtil.class.getSimpleName()+"."+"getExactlyMatchedCombinations", new StringTrace(""),  startTime, endTime,TimeNotation.MILLI_SECOND, Boolean.TRUE);
		return combinations;
	}

	/**
	 * Uses the tables of the span's own columns when it is a valid token. Otherwise, or when those
	 * give none, it uses the tables from the exact-match stages of a data model search on the span
	 * text.
	 */
	private static Set<Long> getTableIDS(ASSpan asSpan, Long dbID, Long clusterID) throws Exception{

		Set<Long> uniqueTableIDS = new HashSet<Long>();
		Boolean isValidToken = asSpan.isValidToken();
		String spanValue = asSpan.getSpanValue();

		if(isValidToken) {

			uniqueTableIDS.addAll(getUniqueTableIDS(asSpan.getMetaInfo()));
		}

		if(uniqueTableIDS.isEmpty()) {

			RAZMetaMatch metaMatches = RAZDataModelAPI.getMetaCandidatesByEntity(spanValue, Boolean.TRUE, dbID, clusterID);
			uniqueTableIDS = getViewTableIDS(metaMatches.getStageWiseMatches());
		}

		return uniqueTableIDS;
	}

	private static Set<Long> getUniqueTableIDS(MetaDataInfo[] metaDataInformationArr) {

		// A null array gives an empty set.
		Set<Long> uniqueTableIDS = new HashSet<Long>();
		if(metaDataInformationArr != null) {

			for(MetaDataInfo metaDataInformation : metaDataInformationArr) {
	
				uniqueTableIDS.add(metaDataInformation.getTableID());
			}
		}
		return uniqueTableIDS;
	}

	/**
	 * Folds each span's table set into the growing combinations in a fixed order: dimensions,
	 * measures, then dimension and measure filters. Every set must be non-empty, because an empty
	 * set would clear all combinations; the caller adds only non-empty sets. Dimension filters go
	 * under stringcriteriakey and measure filters under numericcriteriakey.
	 */
	private static ArrayList<HashMap<String, HashSet<Long>>> getExactlyMatchedCombinations(List<Set<Long>> dimensionTableIDs, List<Set<Long>> measureTableIDs, 
																			List<Set<Long>> dimensionFilterTableIDs, List<Set<Long>> measureFilterTableIDs) {

		ArrayList<HashMap<String, HashSet<Long>>> combinations = new ArrayList<HashMap<String, HashSet<Long>>>();

		for(int i = 0; i < dimensionTableIDs.size(); i++) {

			Set<Long> indvDimTableIDS = dimensionTableIDs.get(i);
			ArrayList<HashMap<String, HashSet<Long>>> tempCombiations = getCombinations(indvDimTableIDS, "dimension", combinations);
			combinations = tempCombiations;
		}
		for(int i = 0; i < measureTableIDs.size(); i++) {

			Set<Long> indvMeaTableIDs = measureTableIDs.get(i);
			ArrayList<HashMap<String, HashSet<Long>>> tempCombiations = getCombinations(indvMeaTableIDs, "measure", combinations);
			combinations = tempCombiations;
		}
		for(int i = 0; i < dimensionFilterTableIDs.size(); i++) {

			Set<Long> indvDimFilterTableIDS = dimensionFilterTableIDs.get(i);
			ArrayList<HashMap<String, HashSet<Long>>> tempCombiations = getCombinations(indvDimFilterTableIDS, "stringcriteriakey", combinations);
			combinations = tempCombiations;
		}
		for(int i = 0; i < measureFilterTableIDs.size(); i++) {

			Set<Long> indMeaFilterTableIDS =  measureFilterTableIDs.get(i);
			ArrayList<HashMap<String, HashSet<Long>>> tempCombiations = getCombinations(indMeaFilterTableIDS, "numericcriteriakey", combinations);
			combinations = tempCombiations;
		}

		return combinations;
	}
	
	/**
	 * Performs one step of a cartesian product: every existing combination is copied once per
	 * table ID, with that ID added to the template's set. Example: existing [{dimension:{1}},
	 * {dimension:{2}}] with measure IDs {3, 4} give four maps pairing 1 and 2 with 3 and 4. With
	 * no existing combinations, each ID starts a new map, so a first set {1, 2} yields two maps.
	 */
	private static ArrayList<HashMap<String, HashSet<Long>>> getCombinations(Set<Long> tableIDS, String template, ArrayList<HashMap<String, HashSet<Long>>> existingCombinations) {

		ArrayList<HashMap<String, HashSet<Long>>> newCombinations = new ArrayList<HashMap<String, HashSet<Long>>>();
		for(Long tableID : tableIDS) {

			if(existingCombinations.size() > 0) {

				for(int i = 0; i < existingCombinations.size(); i++) {

					HashMap<String, HashSet<Long>> clonedExistingComb = (HashMap<String, HashSet<Long>>) existingCombinations.get(i).clone();

					if(clonedExistingComb.containsKey(template)) {

						// the clone is shallow, so the set is copied before it is extended
						HashSet<Long> tempTableIDS = new HashSet<Long>(clonedExistingComb.get(template));
						tempTableIDS.add(tableID);
						clonedExistingComb.put(template, tempTableIDS);
					}
					else {

						HashSet<Long> tempTableIDS = new HashSet<Long>();
						tempTableIDS.add(tableID);
						clonedExistingComb.put(template, tempTableIDS);
					}
					newCombinations.add(clonedExistingComb);
				}
			}
			else {

				HashMap<String, HashSet<Long>> temp = new HashMap<String, HashSet<Long>>();
				HashSet<Long> tempTableIDS = new HashSet<Long>();
				tempTableIDS.add(tableID);
				temp.put(template, tempTableIDS);
				newCombinations.add(temp);
			}
		}
		return newCombinations;
	}

	// get the table IDs of the exact match stages

	private static Set<Long> getViewTableIDS (Map<DBMetaMatchSubStage, List<MetaDataInfo>> metaMatchStageVSMetaDataInfo) {

		List<MetaDataInfo> metaDataInfoList = new ArrayList<MetaDataInfo>();
		Set<Long> tableIDS = new HashSet<Long>();
		if(metaMatchStageVSMetaDataInfo != null) {

			for(DBMetaMatchSubStage metaMatchStage : RAZConstants.EXACT_MATCH_STAGES) {
	
				if(metaMatchStageVSMetaDataInfo.containsKey(metaMatchStage)) {
	
					metaDataInfoList.addAll(metaMatchStageVSMetaDataInfo.get(metaMatchStage));
				}
			}
	
			for(MetaDataInfo metaDataInfo : metaDataInfoList) {
	
				tableIDS.add(metaDataInfo.getTableID());
			}
		}
		return tableIDS;
	}

	/**
	 * Splits the columns' tables into dimension-filter tables and measure-filter tables. Null
	 * input gives two empty sets.
	 */
	private static Pair<Set<Long>, Set<Long>> getFilterTableIDS(MetaDataInfo[] metaDataInformationArr) {

		Set<Long> dimensionFilterTableIDS = new HashSet<Long>();
		Set<Long> measureFilterTableIDS = new HashSet<Long>();
		if(metaDataInformationArr != null) {

			updateDimMeaFilters(metaDataInformationArr, dimensionFilterTableIDS, measureFilterTableIDS);
		}
		return new Pair<Set<Long>, Set<Long>>(dimensionFilterTableIDS, measureFilterTableIDS);
	}

	/**
	 * Makes the same split, restricted to candidates from the exact-match stages. A null map gives
	 * two empty sets.
	 */
	private static Pair<Set<Long>, Set<Long>> getFilterTableIDS(Map<DBMetaMatchSubStage, List<MetaDataInfo>> metaMatchStageVSMetaDataInfo) {

		List<MetaDataInfo> metaDataInfoList = new ArrayList<MetaDataInfo>();
		Set<Long> filterDimensiontableIDS = new HashSet<Long>();
		Set<Long> filterMeasuretableIDS = new HashSet<Long>();
		if(metaMatchStageVSMetaDataInfo != null) {

			for(DBMetaMatchSubStage metaMatchStage : RAZConstants.EXACT_MATCH_STAGES) {

				if(metaMatchStageVSMetaDataInfo.containsKey(metaMatchStage)) {

					metaDataInfoList.addAll(metaMatchStageVSMetaDataInfo.get(metaMatchStage));
				}
			}
			updateDimMeaFilters(metaDataInfoList.toArray(new MetaDataInfo[metaDataInfoList.size()]), filterDimensiontableIDS, filterMeasuretableIDS);
		}
		return new Pair<Set<Long>, Set<Long>>(filterDimensiontableIDS, filterMeasuretableIDS);
	}

	/**
	 * Numeric and percent columns count as measure filters. Every other type, and a missing type,
	 * counts as a dimension filter. A table holding both kinds ends up in both sets.
	 */
	private static void updateDimMeaFilters(MetaDataInfo[] metaDataInfoArr, Set<Long> filterDimensiontableIDS, Set<Long> filterMeasuretableIDS) {

		for(MetaDataInfo metaDataInfo : metaDataInfoArr) {

			ColumnType columnType = metaDataInfo.getColumnType();
			if(columnType != null) {

				if(DataModelUtil.isEntityTypeNumeric(columnType) || DataModelUtil.isEntityTypePercent(columnType)) {

					filterMeasuretableIDS.add(metaDataInfo.getTableID());
				}
				else {

					filterDimensiontableIDS.add(metaDataInfo.getTableID());
				}
			}
			else {

				filterDimensiontableIDS.add(metaDataInfo.getTableID());
			}
		}
	}

	/**
	 * Orders spans by start through a TreeMap keyed on the start index. Spans sharing a start
	 * collapse to the last one in the input: [0,2) followed by [0,1) keeps only [0,1).
	 */
	public static Span[] getSortedSpans(Span[] nerSpans) {

		Map<Integer, Span> startIndexVSSpan = new TreeMap<Integer, Span>();
		for(int i = 0; i < nerSpans.length; i++){

			startIndexVSSpan.put(nerSpans[i].getStart(), nerSpans[i]);
		}
		List<Span> sortedSpanList = new ArrayList<Span>();
		for (Map.Entry<Integer, Span> entry : startIndexVSSpan.entrySet()) {

			sortedSpanList.add(entry.getValue());
		}

		return sortedSpanList.toArray(new Span[sortedSpanList.size()]);
	}

	public static SuggestionValueHolder getStringCriteriaHolder(String[] distinctData) {

		return new SuggestionValueHolder(distinctData);
	}

	/**
	 * Direct and stemmed data matches count as exact; partial matches do not.
	 */
	public static Set<DBDataMatchStage> getExactMetaDataStages(){

		Set<DBDataMatchStage> dataMatchStages = new HashSet<DBDataMatchStage>();
		dataMatchStages.add(DBDataMatchStage.DATA_ACTUAL_DIRECT);
		dataMatchStages.add(DBDataMatchStage.DATA_ACTUAL_STEMMED);
		return dataMatchStages;
	}
	
	/**
	 * Keeps direct and stemmed matches in input order.
	 */
	public static DBDataMatch[] getExactlyMatchedDataMatches(DBDataMatch[] dataMatches) {

		List<DBDataMatch> exactDataMatchList = new ArrayList<DBDataMatch>();
		for(DBDataMatch dataMatch : dataMatches) {

			if(dataMatch.getDataMatchStage() == DBDataMatchStage.DATA_ACTUAL_DIRECT || dataMatch.getDataMatchStage() == DBDataMatchStage.DATA_ACTUAL_STEMMED) {

				exactDataMatchList.add(dataMatch);
			}
		}
		return exactDataMatchList.toArray(new DBDataMatch[exactDataMatchList.size()]);
	}

	/**
	 * Keeps matches of any stage, exact ones included, whose probability reaches the threshold.
	 * The threshold property is read again for every match.
	 */
	public static DBDataMatch[] getPartialMatchedDataMatches(DBDataMatch[] dataMatches) {

		List<DBDataMatch> partialDataMatchList = new ArrayList<DBDataMatch>();
		for(DBDataMatch dataMatch : dataMatches) {

			if(dataMatch.getProbability() >= getDataThresholdMatchProb()) {

				partialDataMatchList.add(dataMatch);
			}
		}
		return partialDataMatchList.toArray(new DBDataMatch[partialDataMatchList.size()]);
	}

	/**
	 * Uses the RAZConstants default when the property is unset or unparsable; an unparsable value
	 * also logs a warning.
	 */
	public static Double getDataThresholdMatchProb() {

		String dataThresholdValue = NLPUtil.getPropertyValue("THRESHOLD_DATA_MATCH_PROB");
		Double dataThresholdProb = RAZConstants.THRESHOLD_DATA_MATCH_PROB;

		if(dataThresholdValue != null) {

			try{

				dataThresholdProb = Double.valueOf(dataThresholdValue);
			}
			catch(Exception e) {
				LOGGER.log(Level.WARNING, "Exception occured while reading the THRESHOLD_DATA_MATCH_PROB_KEY");
			}
		}
		return dataThresholdProb;
	}

	/**
	 * Returns distinct holders in first-seen order.
	 */
	public static Set<IDHolder> getIDHolders(DBDataMatch[] dataMatches){

		Set<IDHolder> idHolderList = new LinkedHashSet<IDHolder>();
		for(DBDataMatch dataMatch : dataMatches) {

			idHolderList.add(dataMatch.getIDHolder());
		}
		return idHolderList;
	}

	/**
	 * Returns distinct original data texts in first-seen order.
	 */
	public static Set<String> getData(DBDataMatch[] dataMatches){

		Set<String> dataMatchSet = new LinkedHashSet<String>();
		for(DBDataMatch dataMatch : dataMatches) {

			dataMatchSet.add(dataMatch.getOrgData());
		}
		return dataMatchSet;
	}

	/**
	 * Applies the grouped match data to each metadata object that has entries under its holder;
	 * the others are left unchanged.
	 */
	public static void setDataInMetaDataInfo(Map<IDHolder, Map<DBDataMatchStage, TreeMap<Double, Set<String>>>> idHolderVSDataSet, MetaDataInfo... metaDataInforamtionArr) {

		for(MetaDataInfo metaDataInfo : metaDataInforamtionArr) {

			IDHolder idHolder = metaDataInfo.getIDHolder();
			if(idHolderVSDataSet.containsKey(idHolder)) {

				Map<DBDataMatchStage, TreeMap<Double, Set<String>>> dbDataMatchStageVSDataSet = idHolderVSDataSet.get(idHolder);
				setDataInMetaDataInfo(metaDataInfo, dbDataMatchStageVSDataSet);
			}
		}
	}

	/**
	 * Applies each stage map in list order through the single-map overload.
	 */
	public static void setDataInMetaDataInfo(MetaDataInfo metaDataInfo, List<Map<DBDataMatchStage, TreeMap<Double, Set<String>>>> dbDataMatchStageVSDataSetMap) {

		for(Map<DBDataMatchStage, TreeMap<Double, Set<String>>> dbDataMatchStageVSDataSetIndvMap : dbDataMatchStageVSDataSetMap) {

			setDataInMetaDataInfo(metaDataInfo, dbDataMatchStageVSDataSetIndvMap);
		}
	}

	/**
	 * This method will set the value got by DBDataMatch to metaDataInfo
	 *
	 * @param metaDataInfo
	 * @param dbDataMatchStageVSDataSetMap
	 * 
	 */
	public static void setDataInMetaDataInfo(MetaDataInfo metaDataInfo,
			Map<DBDataMatchStage, TreeMap<Double, Set<String>>> dbDataMatchStageVSDataSetMap) {

		Set<String> dataSet = new LinkedHashSet<String>();

		RankHolder rankHolder = null;

		DBDataMatchRankHolder dBDataMatchRankHolder = null;

		// Stage priority: direct beats stemmed, which beats partial. The map must hold at least
		// one of the three, because the partial branch reads its entry without a check.
		if (dbDataMatchStageVSDataSetMap.containsKey(DBDataMatchStage.DATA_ACTUAL_DIRECT)) {

			TreeMap<Double, Set<String>> probabilityVSDataSet = dbDataMatchStageVSDataSetMap
					.get(DBDataMatchStage.DATA_ACTUAL_DIRECT);

			// TreeMap keys ascend, so lastEntry holds the highest probability, and only the texts
			// at that probability are recorded. Example: {0.8: [NY], 1.0: [New York]} records New
			// York with rank 1.0.
			Map.Entry<Double, Set<String>> temp = probabilityVSDataSet.lastEntry();

			rankHolder = new DataMatchRank(DBDataMatchStage.DATA_ACTUAL_DIRECT, temp.getKey());

			dBDataMatchRankHolder = new DBDataMatchRankHolder(DBDataMatchStage.DATA_ACTUAL_DIRECT, temp.getKey());

			dataSet = temp.getValue();

		} else if (dbDataMatchStageVSDataSetMap.containsKey(DBDataMatchStage.DATA_ACTUAL_STEMMED)) {

			TreeMap<Double, Set<String>> probabilityVSDataSet = dbDataMatchStageVSDataSetMap
					.get(DBDataMatchStage.DATA_ACTUAL_STEMMED);

			Map.Entry<Double, Set<String>> temp = probabilityVSDataSet.lastEntry();

			rankHolder = new DataMatchRank(DBDataMatchStage.DATA_ACTUAL_STEMMED, temp.getKey());

			dBDataMatchRankHolder = new DBDataMatchRankHolder(DBDataMatchStage.DATA_ACTUAL_STEMMED, temp.getKey());

			dataSet = temp.getValue();

		} else {

			TreeMap<Double, Set<String>> probabilityVSDataSet = dbDataMatchStageVSDataSetMap
					.get(DBDataMatchStage.DATA_ACTUAL_PARTIAL);

			Map.Entry<Double, Set<String>> temp = probabilityVSDataSet.lastEntry();

			rankHolder = new DataMatchRank(DBDataMatchStage.DATA_ACTUAL_PARTIAL, temp.getKey());

			dBDataMatchRankHolder = new DBDataMatchRankHolder(DBDataMatchStage.DATA_ACTUAL_PARTIAL, temp.getKey());

			dataSet = temp.getValue();
		}

		// The same stage and probability feed the DataMatch rank and the finder collector's
		// DBDATARANK slot.
		metaDataInfo.addColumnDataUsed(dataSet);

		metaDataInfo.updateRank(RankStage.DataMatch, rankHolder);

		FinderRankCollector finderRankCollector = (FinderRankCollector) metaDataInfo
				.getRankHolder(NLPRankStage.FINDER);

		// A finder collector is created when the metadata has none yet, and it is stored back
		// afterwards either way.
		if (finderRankCollector == null) {

			finderRankCollector = new FinderRankCollector();
		}

		finderRankCollector.setRankHolder(dBDataMatchRankHolder,
				Byte.valueOf(FinderRankStage.DBDATARANK.getRankStage()));

		metaDataInfo.setRankHolder(finderRankCollector, NLPRankStage.FINDER);
	}

	/**
	 * This method will return the IDHolder vs match stage vs probability vs dataSet for given dataMatches array
	 *
	 * @param dataMatches
	 * 
	 */
	public static Map<IDHolder, Map<DBDataMatchStage, TreeMap<Double, Set<String>>>> getIDHolderVSMatchStageVSProbabilityVSDataSet(
			DBDataMatch[] dataMatches) {

		Map<IDHolder, Map<DBDataMatchStage, TreeMap<Double, Set<String>>>> idHolderVSProbabilityVSDataSet = new HashMap<IDHolder, Map<DBDataMatchStage, TreeMap<Double, Set<String>>>>();

		// Groups matches by column holder, then stage, then probability, and keeps each group's
		// original texts in first-seen order. Example: two direct matches on one column, "NY" at
		// 0.8 and "New York" at 1.0, give {holder: {DIRECT: {0.8: [NY], 1.0: [New York]}}}.
		for (DBDataMatch dataMatch : dataMatches) {

			IDHolder idHolder = dataMatch.getIDHolder();

			Map<DBDataMatchStage, TreeMap<Double, Set<String>>> temp;

			if (idHolderVSProbabilityVSDataSet.containsKey(idHolder)) {

				temp = idHolderVSProbabilityVSDataSet.get(idHolder);

			} else {

				temp = new HashMap<DBDataMatchStage, TreeMap<Double, Set<String>>>();
			}

			TreeMap<Double, Set<String>> probabilityVSOrgData;

			if (temp.containsKey(dataMatch.getDataMatchStage())) {

				probabilityVSOrgData = temp.get(dataMatch.getDataMatchStage());

				if (probabilityVSOrgData.containsKey(dataMatch.getProbability())) {

					probabilityVSOrgData.get(dataMatch.getProbability()).add(dataMatch.getOrgData());

				}

				else {

					Set<String> orgDataSet = new LinkedHashSet<String>();

					orgDataSet.add(dataMatch.getOrgData());

					probabilityVSOrgData.put(dataMatch.getProbability(), orgDataSet);

				}

			} else {

				probabilityVSOrgData = new TreeMap<Double, Set<String>>();

				Set<String> orgDataSet = new LinkedHashSet<String>();

				orgDataSet.add(dataMatch.getOrgData());

				probabilityVSOrgData.put(dataMatch.getProbability(), orgDataSet);

			}

			// Put back on every pass so a newly created inner map or TreeMap gets attached; for
			// existing ones it rewrites the same reference.
			temp.put(dataMatch.getDataMatchStage(), probabilityVSOrgData);

			idHolderVSProbabilityVSDataSet.put(idHolder, temp);

		}
		return idHolderVSProbabilityVSDataSet;
	}
	
	/**
	 * Builds one fresh metadata object per distinct column holder and attaches every matched text
	 * to it. The first match of a column fetches its data model candidate; later matches only add
	 * their text. Columns whose lookup fails or returns null are left out, and a later match of
	 * such a column tries the lookup again. Output order follows the HashMap, not the input.
	 */
	public static MetaDataInfo[] getMetaInfoForDataMatches(DBDataMatch[] dataMatches, Long dbID) {
		Map<IDHolder, MetaDataInfo> idHolderVSMetaDataInfo = new HashMap<IDHolder, MetaDataInfo>();
		List<MetaDataInfo> metaDataInfoList = new ArrayList<MetaDataInfo>();
		for(DBDataMatch dataMatch : dataMatches) {
			String orgData = dataMatch.getOrgData();
			IDHolder idHolder = dataMatch.getIDHolder();
			try {
				if(idHolderVSMetaDataInfo.containsKey(idHolder)) {
					MetaDataInfo metaDataInformation = idHolderVSMetaDataInfo.get(idHolder);
					metaDataInformation.addColumnDataUsed(orgData);
				} else {
					MetaDataInfo metaDataInformation = DataModelAPI.getMetaCandidate(dbID, idHolder.getClusterID(), idHolder.getTableID(), idHolder.getColumnID());
					if(metaDataInformation != null) {
						metaDataInformation.addColumnDataUsed(orgData);
						idHolderVSMetaDataInfo.put(idHolder, metaDataInformation);
					}
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occured while getting metadatainformation for idholder", e);
			}
		}
		
		Iterator iterator = idHolderVSMetaDataInfo.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<IDHolder, MetaDataInfo> entry = (Map.Entry<IDHolder, MetaDataInfo>) iterator.next();
			MetaDataInfo metaDataInfo = entry.getValue();
			metaDataInfoList.add(metaDataInfo);
		}
		return metaDataInfoList.toArray(new MetaDataInfo[metaDataInfoList.size()]);
		
	}
	
	/**
	 * Looks up each holder in order. Failed lookups are logged and skipped, like lookups that
	 * return null.
	 */
	public static MetaDataInfo[] getMetaDataInfoArr(IDHolder[] idHolders, Long dbID) {
		List<MetaDataInfo> metaDataInformationList = new ArrayList<MetaDataInfo>();
		for(IDHolder idHolder : idHolders) {
			MetaDataInfo metaDataInformation = null;
			try {
				metaDataInformation = DataModelAPI.getMetaCandidate(dbID, idHolder.getClusterID(), idHolder.getTableID(), idHolder.getColumnID());
				
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occured at getMetaDataInfoArr", e);
			}
			if(metaDataInformation != null) {
				metaDataInformationList.add(metaDataInformation);
			}
		}
		return metaDataInformationList.toArray(new MetaDataInfo[metaDataInformationList.size()]);
	}
	
	/**
	 * Returns one holder per entry, duplicates kept, in input order.
	 */
	public static IDHolder[] getIDHolders(MetaDataInfo[] metaDataInfoArr) {
		List<IDHolder> idHolderList = new ArrayList<IDHolder>();
		for(MetaDataInfo metaDataInfo : metaDataInfoArr) {
			idHolderList.add(metaDataInfo.getIDHolder());
		}
		return idHolderList.toArray(new IDHolder[idHolderList.size()]);
		
	}
	
	/**
	 * Returns the pair of idholder and synonym index of each metadatainfo
	 * @param metaDataInfoArr
	 * @return
	 */
	public static List<Pair<IDHolder, Byte>> getIDHoldersWithSynonymIndex(MetaDataInfo[] metaDataInfoArr) {
		// Pairs each column holder with the entry's synonym index, in input order.
		List<Pair<IDHolder, Byte>> idHolderAndSynonymIndexList = new ArrayList<Pair<IDHolder, Byte>>();
		for(MetaDataInfo metaDataInfo : metaDataInfoArr) {
			Pair<IDHolder, Byte> pair = new Pair<IDHolder, Byte>(metaDataInfo.getIDHolder(), metaDataInfo.getIndex());
			idHolderAndSynonymIndexList.add(pair);
		}
		return idHolderAndSynonymIndexList;
	}
	
	/**
	 * Returns distinct holders in first-seen order.
	 */
	public static Set<IDHolder> getIDHolderSet(MetaDataInfo[] metaDataInfoArr) {
		Set<IDHolder> idHolderSet = new LinkedHashSet<IDHolder>();
		for(MetaDataInfo metaDataInfo : metaDataInfoArr) {
			idHolderSet.add(metaDataInfo.getIDHolder());
		}
		return idHolderSet;
	}
	
	/**
	 * Scans from the last span backwards, skipping "other" spans. Example: [dimension, criteria,
	 * other] returns the criteria span, while [criteria, measure] returns null because the measure
	 * span stops the scan first.
	 */
	public static ASSpan getLatestCriteriaASSpan(ASSpan[] asSpans) {
		for(int i= asSpans.length -1;i>=0;i--) {
			ASSpan asSpan = asSpans[i];
			String spanType = asSpan.getSpanType();
			if(spanType.equals("other")) {
				continue;
			} else if(spanType.equals("criteria")) {
				return asSpan;
			} else {
				//If it is neither criteria nor other span, break the loop and return null
				break;
			}
		}
		
		return null;
	}
	
	/**
	 * This is to get the approximate arraylist<string> object size
	 * @param size
	 * @return
	 */
	public static int getArrayListStringApproxMemInBytes(int size) {
		// Uses a flat estimate of 80 bytes per element, so 100 strings count as 8000 bytes.
		return 80 * size;
	}
	
	/**
	 * Runs full sentence processing on the query, then translates the original tokens of every
	 * date criterion as a date criterion and of every numeric criterion as a numeric one. Other
	 * criterion types are ignored. A failure anywhere is logged, and the translations gathered so
	 * far are returned.
	 */
	public static TranslationQueryDetails[] getDateCriteria(String query, TranslationPlugin.ZohoPlugin zohoPlugin) {
		List<TranslationQueryDetails> translationQueryDetailsList = new ArrayList<TranslationQueryDetails>();
		TranslationEngine translationEngine = new TranslationEngine(zohoPlugin);
		NLPCoreEngine nlpCoreEngine = new NLPCoreEngine();
		try {
			RAZQueryDetails queryDetails = (RAZQueryDetails)nlpCoreEngine.processSentence(query, Boolean.FALSE);
			QDCriteria[] qdCriteria = queryDetails.getCriterias();
			for(QDCriteria qdCriterion : qdCriteria) {
				QDCriteria.QDCriteriaType qdCriteriaType = qdCriterion.getCriteriaType();
				if(qdCriteriaType == QDCriteria.QDCriteriaType.DATE_CRITERIA) {
					String[][] criteriaTokens = qdCriterion.getOrgCriteriaTokens();
					for(String[] criterionTokens : criteriaTokens) {
						TranslationQueryDetails transQueryDetails = translationEngine.translate(mergeStringArrToString(criterionTokens), TranslationEngine.TranslationType.DATE_CRITERIA);
						if(transQueryDetails != null) {
							translationQueryDetailsList.add(transQueryDetails);
						}
						
					}
				} else if(qdCriteriaType == QDCriteria.QDCriteriaType.NUMERIC_CRITERIA){
					String[][] criteriaTokens = qdCriterion.getOrgCriteriaTokens();
					for(String[] criterionTokens : criteriaTokens) {
						TranslationQueryDetails transQueryDetails = translationEngine.translate(mergeStringArrToString(criterionTokens), TranslationEngine.TranslationType.NUMERIC_CRITERIA);
						if(transQueryDetails != null) {
							translationQueryDetailsList.add(transQueryDetails);
						}
					}
				}
			}
			
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while getting date criteria from query", e);
		}
		return translationQueryDetailsList.toArray(new TranslationQueryDetails[translationQueryDetailsList.size()]);
	}
	
	/**
	 * Appends the sentence as one line to the configured log file under the resource base path. It
	 * is skipped for null or empty sentences or an unset property, and write failures stay inside
	 * writeToFile.
	 */
	public static void logSentence(String sentence) {
		try {
			if (sentence != null && !sentence.equals("")) {
				String relativePath = NLPUtil.getPropertyValue("SENTENCE_LOG_FILE_PATH");
				if (relativePath != null) {
					NLPResource nlpResource = NLPResourceManager.getNLPResource();
					String pathToLogFile = NLPUtil.getFullPath(relativePath, nlpResource.getBasePath());
					writeToFile(sentence, pathToLogFile);
				}
			}
		} catch (NLPException ex) {
			Logger.getLogger(RAZUtil.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
	
	
	public static String getMetaMatcherApproach() {
		// Only the exact value APPROACH1 selects that approach; every other value, and an unset
		// property, gives APPROACH2.
		String approach =  NLPUtil.getPropertyValue("RAZ_COLUMN_MATCHER_APPROACH");
		if (approach != null) {
			try {
				if (approach.equals("APPROACH1")) {
					return "APPROACH1";
				} else if (approach.equals("APPROACH2")) {
					return "APPROACH2";
				} else {
					return "APPROACH2";
				}
			} catch (Exception e) {
				return "APPROACH2";
			}
		} else {
			return "APPROACH2";
		}
	}
	
	public static Boolean isPreProcessingEnabled() {
		// Only a case-insensitive "false" disables preprocessing; an unset property or any other
		// value leaves it on.
		String preProcessingEnabled =  NLPUtil.getPropertyValue("RAZ_TOKENIZER_PREPROCESSING_ENABLE");
		if (preProcessingEnabled != null) {
			try {
				if (preProcessingEnabled.equalsIgnoreCase("true")) {
					return Boolean.TRUE;
				} else if (preProcessingEnabled.equalsIgnoreCase("false")) {
					return Boolean.FALSE;
				} else {
					return Boolean.TRUE;
				}
			} catch (Exception e) {
				return Boolean.TRUE;
			}
		} else {
			return Boolean.TRUE;
		}
	}
	
	/**
	 * Refetches each entry as a fresh data model candidate. Entries whose lookup fails or returns
	 * null are left out without logging.
	 */
	public static MetaDataInfo[] getClonedMetaDataInfo(Collection<MetaDataInfo> metaDataInfoCollection, Long dbID) {
		List<MetaDataInfo> metaDataInfoList = new ArrayList<MetaDataInfo>();
		for(MetaDataInfo metaDataInfo : metaDataInfoCollection) {
			try {
				MetaDataInfo tempMetaDataInfo = DataModelAPI.getMetaCandidate(dbID, metaDataInfo.getClusterID(), metaDataInfo.getTableID(), metaDataInfo.getColumnID());
				if(tempMetaDataInfo != null) {
					metaDataInfoList.add(tempMetaDataInfo);
				}
			} catch (Exception e) {
				
			}
		}
		return metaDataInfoList.toArray(new MetaDataInfo[metaDataInfoList.size()]);
	}
	
	public static Integer getMaxDataForEndsContainsCheck() {
		// Non-integer text throws NumberFormatException; unset uses the RAZConstants default.
		String propertyVal =  NLPUtil.getPropertyValue("MAX_DATA_FOR_ENDS_CONTAINS_CHECK");
		if(propertyVal != null) {
			return Integer.parseInt(propertyVal);
		} else {
			return RAZConstants.DEFAULT_MAX_DATA_ENDSWITH_CONTAINS_CHECK;
		}
	}
	
	/**
	 * A null function gives FALSE; otherwise the result is membership in MEASURE_FUNCTION_SET.
	 */
	public static Boolean isMeasureFunction(Function function) {
		if(function!= null) {
			return MEASURE_FUNCTION_SET.contains(function);
		} else {
			return Boolean.FALSE;
		}
	}
	
	/**
	 * Keeps, in order, the entries whose column type is in the given set.
	 */
	public static MetaDataInfo[] getRestrictedColumns(MetaDataInfo[] metaDataInfoArr, Set<ColumnType> restrictedColumnTypes) {
		List<MetaDataInfo> metaDataInfoList = new ArrayList<MetaDataInfo>();
		for(MetaDataInfo metaDataInfo : metaDataInfoArr) {
			if(restrictedColumnTypes.contains(metaDataInfo.getColumnType())) {
				metaDataInfoList.add(metaDataInfo);
			}
		}
		return metaDataInfoList.toArray(new MetaDataInfo[metaDataInfoList.size()]);
	}
	
	public static Boolean handleThrashedEntities() {
		// A case-insensitive "true" enables it, any other set value disables it, and an unset
		// property keeps the default.
		Boolean handleThrashedEntities = RAZConstants.DEFAULT_THRASHED_ENTITIES_HANDLING;
		String propertyVal = NLPUtil.getPropertyValue("THRASHED_ENTITIES_HANDLING");
		if(propertyVal != null) {
			if(propertyVal.equalsIgnoreCase("true")) {
				handleThrashedEntities = Boolean.TRUE;
			} else {
				handleThrashedEntities = Boolean.FALSE;
			}
		}
		return handleThrashedEntities;
	}
	
	public static Integer getTotalCombinationsForHandlingThrashedEntities() {
		// Unparsable values are logged and the default is kept.
		Integer totalCombinationsToHandleThrashedEntities = RAZConstants.DEFAULT_THRASHED_ENTITIES_HANDLING_COUNT;
		String propertyVal = NLPUtil.getPropertyValue("THRASHED_ENTITIES_HANDLING_COUNT");
		if (propertyVal != null) {
			try {
				totalCombinationsToHandleThrashedEntities = Integer.parseInt(propertyVal);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occured while getting the thrashed entities handling count", e);
			}
		}
		return totalCombinationsToHandleThrashedEntities;
	}
	
	/**
	 * This method will return true if any span is resolved to measure or dimension, otherwise returns false
	 * 
	 * @param spanList
	 * @return
	 */
	public static Boolean isColumnEntity(List<Span> spanList) {
		for(Span span : spanList) {
			String spanType = span.getType();
			if(spanType.equals("dimension") || spanType.equals("measure"))  {
				return Boolean.TRUE;
			}     			
 		}
 		return Boolean.FALSE;
	}
		
	/**
	 * This method will return true if any span is resolved to criteria, numericcriteria or datecriteria 
	 * otherwise returns false
	 * 
	 * @param spanList
	 * @return
	 */
	public static Boolean isCriteriaEntity(List<Span> spanList) {
		for(Span span : spanList) {
			String spanType = span.getType();
			if(spanType.equals("criteria") 
					|| spanType.equals("datecriteria")
					|| spanType.equals("numericcriteria")) {
				return Boolean.TRUE;
			}
 		}
 		return Boolean.FALSE;
	}
		
	/**
	 * This method will return true if first span is resolved to criteria, numericcriteria or datecriteria and second span also resolved to criteria, numericcriteria or datecriteria 
	 * otherwise returns false
	 * @param firstSpanList
	 * @param secondSpanList
	 * @return
	 */
	public static Boolean areFirstSecondSpansAreCriteria(List<Span> firstSpanList, List<Span> secondSpanList) {
		Boolean firstSpanCriteriaEntity = isCriteriaEntity(firstSpanList);
		Boolean secondSpanCriteriaEntity = isCriteriaEntity(secondSpanList);
		if(firstSpanCriteriaEntity && secondSpanCriteriaEntity) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	/**
	 * This method will return true if first span is resolved to function and second span also resolved to function 
	 * otherwise returns false
	 * @param firstSpanList
	 * @param secondSpanList
	 * @return
	 */
	public static Boolean areFirstSecondSpansAreFunctions(List<Span> firstSpanList, List<Span> secondSpanList) {
		Boolean firstSpanFunctionEntity = RefineSentenceUtil.isTargetEntityPresent(firstSpanList, "function");
		Boolean secondSpanFunctionEntity = RefineSentenceUtil.isTargetEntityPresent(secondSpanList, "function");
		if(firstSpanFunctionEntity && secondSpanFunctionEntity) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	/**
	 * True only when each list holds at least one dimension or measure span.
	 */
	public static Boolean areFirstSecondSpansAreColumnEntities(List<Span> firstSpanList, List<Span> secondSpanList) {
		Boolean firstSpanColumnEntity = isColumnEntity(firstSpanList);
		Boolean secondSpanColumnEntity = isColumnEntity(secondSpanList);
		if(firstSpanColumnEntity && secondSpanColumnEntity) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Sorts the caller's array in place and returns a span from the first sorted span's start to
	 * the last sorted span's end, with the given type. Example: [4,6) and [1,2) give [1,6). The
	 * array must not be empty.
	 */
	public Span mergeAndGetLongestIndexSpan(Span[] spans, String type) {
		if(spans != null) {
			Arrays.sort( spans );
			Integer startIndex = spans[0].getStart();
			Integer endIndex = spans[spans.length - 1].getEnd();
			
			return new Span(startIndex, endIndex, type);
		}
		return null;
	}

  /**
   * Indexes the query's entities by ID in the order measures, dimensions, criteria, wh type, then
   * forecasts. A later entity with an ID already used replaces the earlier one. All arrays must be
   * non-null; only the wh type may be absent.
   */
  public static HashMap<Integer, QDEntityInfo> getIdQDEntityMap(RAZQueryDetails queryDetails) {
    HashMap<Integer, QDEntityInfo> idQDEntityMap = new HashMap<>();

    // measure
    QDMeasure[] qDMeasureArr = queryDetails.getMeasures();
    for (QDMeasure qDMeasure : qDMeasureArr) {
      idQDEntityMap.put(qDMeasure.getId(), qDMeasure);
    }

    // dimension
    QDDimension[] qDDimensionArr = queryDetails.getDimensions();
    for (QDDimension qDDimension : qDDimensionArr) {
      idQDEntityMap.put(qDDimension.getId(), qDDimension);
    }

    // criteria
    QDCriteria[] qDCriteriaArr = queryDetails.getCriterias();
    for (QDCriteria qDCriteria : qDCriteriaArr) {
      idQDEntityMap.put(qDCriteria.getId(), qDCriteria);
    }

    // whtype
    QDWhType qDWhType = queryDetails.getQdWhType();
    if (qDWhType != null) {
      idQDEntityMap.put(qDWhType.getId(), qDWhType);
    }

    // forecast
    QDForecast[] qdForecastArr = queryDetails.getForecasts();
    for (QDForecast qdForecast : qdForecastArr) {
      idQDEntityMap.put(qdForecast.getId(), qdForecast);
    }
    return idQDEntityMap;
  }

  public static String getDataMatcherApproach() {
    // Defaults to RAZ_DATA_MATCHER_APPROACH_2 unless the property overrides it; any set value is
    // returned as it is.
    String dataMatchApproach = "RAZ_DATA_MATCHER_APPROACH_2";
    String propertyVal = NLPUtil.getPropertyValue("RAZ_DATA_MATCHER_APPROACH");
    if (propertyVal != null) {
      dataMatchApproach = propertyVal;
    }
    return dataMatchApproach;
  }

  public static void writeDatabaseDetailsToFile(Long dbID, Long clusterId) throws Exception {
    // Dumps every column of the database to a CSV file through writeColumnDetailsToFile.
    MetaDataInfo[] metaDataInformations = DataModelAPI.getAllColumns(dbID, clusterId);
    writeColumnDetailsToFile(metaDataInformations, dbID);
  }

  public static void writeColumnDetailsToFile(MetaDataInfo[] metaDataInformations, Long dbID) throws NLPException {
    // Appends a header and then one row per column to <dbID>_Columns.csv under the fixed models
    // directory. The file is opened in append mode, so a second run adds another header and
    // another set of rows.
    String heading = "Table Name, Table ID, Column Name, Column ID, Column Priority, Default Function, Synonyms";
    writeToFile(heading, getPathToWriteDatabaseDetails() + "/" + dbID.toString() + "_Columns.csv");
    for (MetaDataInfo metaDataInformation : metaDataInformations) {
      writeToFile(getColumnDetails(metaDataInformation), getPathToWriteDatabaseDetails() + "/" + dbID.toString() + "_Columns.csv");
    }
  }

  /**
   * Builds one CSV row: table name, table ID, column name, column ID, priority (blank when
   * DEFAULT), default function (the dimension function when set, else the measure function, else
   * blank), then the synonyms quoted so their commas stay in one field. Example:
   * Orders,12,Region,34,,,"area,zone". The IDs and the priority must be non-null.
   */
  public static String getColumnDetails(MetaDataInfo metaDataInformation) {
    String details = "";
    details = details + metaDataInformation.getTableName();
    details = details + "," + metaDataInformation.getTableID().toString();
    details = details + "," + metaDataInformation.getColumnName();
    details = details + "," + metaDataInformation.getColumnID().toString();
    String columnPriority = "";
    if (!metaDataInformation.getColumnPriority().equals(ColumnPriority.DEFAULT)) {
      columnPriority = metaDataInformation.getColumnPriority().toString();
    }
    details = details + "," + columnPriority;
    String defaultFunction = "";
    if (metaDataInformation.getDefaultUserDimensionFunction() != null) {
      defaultFunction = metaDataInformation.getDefaultUserDimensionFunction().toString();
    } else if (metaDataInformation.getDefaultUserMeasureFunction() != null) {
      defaultFunction = metaDataInformation.getDefaultUserMeasureFunction().toString();
    }
    details = details + "," + defaultFunction;
    details = details + ",\"" + arrayToCommaSeparatedString(metaDataInformation.getSynonyms()) + "\"";
    return details;
  }

  /**
   * A null or empty array gives an empty string; otherwise the elements are joined by commas with
   * no spaces.
   */
  public static String arrayToCommaSeparatedString(String[] strings) {
    if (strings != null && strings.length > 0) {
      String output = strings[0];
      for (int i = 1; i < strings.length; i++) {
        output = output + "," + strings[i];
      }
      return output;
    }
    return "";
  }

  public static String getTableDetails(MetaDataInfo metaDataInformations) {
    return "";
  }

  public static String getPathToWriteDatabaseDetails() throws NLPException {
    // Resolves a fixed relative directory under the resource base path.
    NLPResource nlpResource = NLPResourceManager.getNLPResource();
    return NLPUtil.getFullPath("./conf/nlp/models/zreports", nlpResource.getBasePath());
  }

  public static Boolean isTableViewAllowed() {
    // A case-insensitive "true" allows table views, any other set value forbids them, and an unset
    // property uses the default.
    Boolean tableViewAllowed = RAZConstants.DEFAULT_RAZ_TABLE_VIEW_ALLOWED;
    String propertyVal = NLPUtil.getPropertyValue("RAZ_TABLE_VIEW_ALLOWED");
    if (propertyVal != null) {
      if (propertyVal.equalsIgnoreCase("true")) {
        tableViewAllowed = TRUE;
      } else {
        tableViewAllowed = FALSE;
      }
    }
    return tableViewAllowed;
  }

  private static String getStringCriteriaSpanKey(String[] tokens) {
    String dateSpansKey = null;
    try {
      dateSpansKey = "StringCriteriaspans tokens=" + Arrays.toString(tokens);
      return dateSpansKey;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception occured while finding the dateSpansKey ", e);
      return null;
    }
  }

  /**
   * Lists a table's columns with its first primary column, when there is one, placed first, and
   * every other column after it once. Exceptions are logged and the columns gathered so far are
   * returned.
   */
  public static MetaDataInfo[] getBestMetaDataInfoForTable(MetaDataInfo table, Long dbID) throws Exception {
    List<MetaDataInfo> metaDataInfoList = new ArrayList<>();
    int count = 0;
    try {
      if (table != null) {
        Long clusterID = table.getClusterID();
        Long tableID = table.getTableID();
        MetaDataInfo[] primaryColumns = DataModelAPI.getPrimaryColumns(dbID, clusterID, tableID);
        Set<IDHolder> visitedIDHolder = new HashSet<>();
        if (primaryColumns != null && primaryColumns.length > 0) {
          visitedIDHolder.add(primaryColumns[0].getIDHolder());
          metaDataInfoList.add(primaryColumns[0]);
          count++;
        }
        MetaDataInfo[] bestColumns = DataModelAPI.getAllColumnsFromTable(dbID, clusterID, tableID, FALSE);
        if (bestColumns != null && bestColumns.length > 0) {
          for (MetaDataInfo bestColumn : bestColumns) {
            if (!visitedIDHolder.contains(bestColumn.getIDHolder())) {
              metaDataInfoList.add(bestColumn);
              visitedIDHolder.add(bestColumn.getIDHolder());
              count++;
            }
          }
        }
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception occured while getting the metaDataInfo for table", e);
    }
    return metaDataInfoList.toArray(new MetaDataInfo[metaDataInfoList.size()]);
  }

  /**
   * Uses the same ordering as getBestMetaDataInfoForTable, but turns each column into a Dimension
   * and keeps at most ten. A column whose Dimension cannot be built is skipped and stays
   * unvisited. Exceptions are logged and the dimensions built so far are returned.
   */
  public static Dimension[] getBestDimensionsForTable(MetaDataInfo table, Long dbID) {
    List<Dimension> dimensionList = new ArrayList<>();
    int count = 0;
    try {
      if (table != null) {
        Long clusterID = table.getClusterID();
        Long tableID = table.getTableID();
        MetaDataInfo[] primaryColumns = DataModelAPI.getPrimaryColumns(dbID, clusterID, tableID);
        Set<IDHolder> visitedIDHolder = new HashSet<>();
        if (primaryColumns != null && primaryColumns.length > 0) {
          Dimension dimension = getDimension(primaryColumns[0], dbID);
          if (dimension != null && count < 10) {
            visitedIDHolder.add(primaryColumns[0].getIDHolder());
            dimensionList.add(dimension);
            count++;
          }
        }
        MetaDataInfo[] bestColumns = DataModelAPI.getAllColumnsFromTable(dbID, clusterID, tableID, FALSE);
        if (bestColumns != null && bestColumns.length > 0) {
          for (MetaDataInfo bestColumn : bestColumns) {
            if (!visitedIDHolder.contains(bestColumn.getIDHolder())) {
              Dimension dimension = getDimension(bestColumn, dbID);
              if (dimension != null && count < 10) {
                dimensionList.add(dimension);
                visitedIDHolder.add(bestColumn.getIDHolder());
                count++;
              }
            }
          }
        }
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception occured while getting the dimensions for table", e);
    }
    return dimensionList.toArray(new Dimension[dimensionList.size()]);
  }

  /**
   * Builds an unsorted Dimension from one column. Text, percent and numeric columns ask for the
   * "actual" function and date columns for "fulldate". The function is set only when exactly one
   * ranked function comes back, and a null function name returns null so the caller skips the
   * column. Formula columns are flagged.
   */
  private static Dimension getDimension(MetaDataInfo metaDataInformation, Long dbID) {
    Dimension dimension = new Dimension();
    dimension.setColumnName(metaDataInformation.getColumnName());
    dimension.setColumnType(metaDataInformation.getColumnType());
    ColumnProperty columnProperty = metaDataInformation.getColumnProperty();
    if (columnProperty != null && columnProperty == ColumnProperty.FORMULA_COLUMN) {
      dimension.setFormulaColumnStatus(TRUE);
    } else {
      dimension.setFormulaColumnStatus(FALSE);
    }
    String[] rawFunctionTokens = null;
    if (DataModelUtil.isEntityTypeText(metaDataInformation.getColumnType()) || DataModelUtil.isEntityTypePercent(metaDataInformation.getColumnType())
       || DataModelUtil.isEntityTypeNumeric(metaDataInformation.getColumnType())) {
      rawFunctionTokens = new String[]{"actual"};
    } else if (DataModelUtil.isEntityTypeDate(metaDataInformation.getColumnType())) {
      rawFunctionTokens = new String[]{"fulldate"};
    }
    RankedFunction[] rankedFunctions = EntityFunction.getDimensionFunctions(metaDataInformation, rawFunctionTokens, null, dbID);
    if (rankedFunctions != null && rankedFunctions.length == 1) {
      String function = rankedFunctions[0].getFunction();
      if (function == null) {
        return null;
      }
      dimension.setFunction(InterpretationUtil.getFunctionType(function));
    }
    dimension.setMetaDataInformation(metaDataInformation);
    dimension.setSortType(SortType.NO_SORT);
    dimension.setTableName(metaDataInformation.getTableName());
    return dimension;
  }

  public static Boolean doAutoSuggestCallAfterCreateReport() {
    // Returns TRUE unless the property says otherwise.
    return NLPUtil.getBooleanPropertyValue(TRUE, "RAZ_ASENGINE_AFTER_CREATEREPORT");
  }

  public static Boolean isServiceConfPresent() {
    // Presence of the property is enough; its value is not read.
    String propertyVal = NLPUtil.getPropertyValue("RAZ_SERVICE_CONF_FILE_PATH");
    if (propertyVal != null) {
      return TRUE;
    }
    return FALSE;
  }

  public static String[] getServiceStatsLabels() {
    // Returns the comma-split labels, or an empty array when unset or on failure.
    String[] labels = {};
    try {
      String propertyVal = NLPUtil.getPropertyValue("RAZ_SERVICE_STATS_LABELS");
      if (propertyVal != null) {
        labels = NLPUtil.splitByComma(propertyVal);
      }
      return labels;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception occured while reading service stats labels", e);
      return labels;
    }
  }

  public static String getPathToCorporaConnectorWordsFile() {
    // Returns the full path of the connector words file under the resource base path, or null when
    // unset or on failure.
    try {
      String propertyVal = NLPUtil.getPropertyValue("CORPORA_CONNECTOR_WORDS_FILE");
      if (propertyVal == null) {
        return null;
      }
      NLPResource nlpResource = NLPResourceManager.getNLPResource();
      return NLPUtil.getFullPath(propertyVal, nlpResource.getBasePath());
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception occured while getting the corpora connector words File", e);
      return null;
    }
  }

  public static Boolean isSentenceLoggingEnabled() {
    try {
      // Only an exact "true" enables sentence logging.
      String propertyVal = NLPUtil.getPropertyValue("RAZ_STATS_LOG_SENTENCE");
      if (propertyVal != null) {
        if (propertyVal.equals("true")) {
          return TRUE;
        }
        return FALSE;
      }
      return FALSE;
    } catch (Exception e) {
      return FALSE;
    }
  }

  /**
   * Two gates must pass: the property must be exactly "true", and the current thread must carry
   * the forecast attribute, whose value is returned. If either is missing the result is FALSE, so
   * the answer can differ from one request thread to another.
   */
  public static Boolean isForecastEnabled() {
    try {
      String propertyVal = NLPUtil.getPropertyValue("RAZ_IS_FORECAST_ENABLED");
      if (propertyVal != null) {
        if (propertyVal.equals("true")) {
          if (NLPThreadLocal.hasAttribute("NLP_THREADLOCAL_ISFORECAST")) {
            return (Boolean) NLPThreadLocal.getAttribute("NLP_THREADLOCAL_ISFORECAST");
          }
          return FALSE;
        }
        return FALSE;
      }
      return FALSE;
    } catch (Exception e) {
      return FALSE;
    }
  }

  public static Boolean useConnectorSynonyms() {
    String propertyVal = NLPUtil.getPropertyValue("USE_CONNECTOR_SYNONYMS");
    if (propertyVal != null && propertyVal.equals("false")) {
      return FALSE;
    }
    return FALSE;
  }

  public static Boolean doUploadRAZStats() {
    try {
      // Only an exact "false" stops the upload; an unset property or any other value allows it.
      String propertyVal = NLPUtil.getPropertyValue("UPLOAD_RAZ_STATS");
      if (propertyVal != null) {
        if (propertyVal.equals("false")) {
          return FALSE;
        }
        return TRUE;
      }
      return TRUE;
    } catch (Exception e) {
      return TRUE;
    }
  }

  public static Boolean findInsights() {
    try {
      // FALSE unless the property enables it, and also FALSE on any failure.
      return NLPUtil.getBooleanPropertyValue(FALSE, "RAZ_FIND_INSIGHTS");
    } catch (Exception e) {
      return FALSE;
    }
  }

  public static Boolean areBlackListedTablesAllowedForRelationship() {
    return NLPUtil.getBooleanPropertyValue(FALSE,"RAZ_ALLOW_BLACKLISTED_TABLES_FOR_RELATIONSHIP");
  }

  public static String[] getTestCaseTags() {
    try {
      // Splits on commas without trimming; defaults apply when unset or on failure.
      String propertyVal = NLPUtil.getPropertyValue("RAZ_TESTCASE_TAGS");
      if (propertyVal != null) {
        return propertyVal.split(",");
      }
      return RAZConstants.DEFAULT_TESTCASE_TAGS;
    } catch (Exception e) {
      return RAZConstants.DEFAULT_TESTCASE_TAGS;
    }
  }

  public static Integer getNumberOfLimitedTables() {
    try {
      // Uses the default when unset or not an integer.
      String propertyVal = NLPUtil.getPropertyValue("NUMBER_OF_TABLES_LIMIT");
      if (propertyVal != null) {
        return Integer.parseInt(propertyVal);
      }
      return RAZConstants.DEFAULT_NUMBER_OF_TABLES_LIMIT;
    } catch (Exception e) {
      return RAZConstants.DEFAULT_NUMBER_OF_TABLES_LIMIT;
    }
  }

  /**
   * Caps each side of the pair on its own.
   */
  public static Pair<Set<IDHolder>, Set<IDHolder>> limitNumberOfTables(Pair<Set<IDHolder>, Set<IDHolder>> tableIdsPair) {
    Set<IDHolder> firstTableIds = limitNumberOfTables(tableIdsPair.getFirst());
    Set<IDHolder> secondTableIds = limitNumberOfTables(tableIdsPair.getSecond());
    return new Pair<Set<IDHolder>, Set<IDHolder>>(firstTableIds, secondTableIds);
  }

  /**
   * Sets at or under the limit come back as the same object. Larger ones are copied into a new
   * HashSet holding the first limit entries in the input's iteration order, so a limit of 3 on a
   * five-entry set keeps its first three. Null stays null.
   */
  public static Set<IDHolder> limitNumberOfTables(Set<IDHolder> tableIdsArr) {
    Integer numberOfLimitedTableIds = getNumberOfLimitedTables();
    if (tableIdsArr != null) {
      if (tableIdsArr.size() <= numberOfLimitedTableIds) {
        return tableIdsArr;
      }
      Set<IDHolder> limitedTableIds = new HashSet<>();
      int count = 0;
      for (IDHolder tableId : tableIdsArr) {
        count++;
        limitedTableIds.add(tableId);
        if (count >= numberOfLimitedTableIds) {
          break;
        }
      }
      return limitedTableIds;
    }

    return tableIdsArr;
  }

  /**
   * Property "1" selects RefineSentenceImpl, "2" selects DynamicRefine, and anything else,
   * including unset, selects the default implementation. A new object is built on each call.
   */
  public static RefineSentenceInterface getRedefineSentenceImpl() {
    String propertyVal = NLPUtil.getPropertyValue("RAZ_ALLOW_ADVANCED_UNSTRUCTURED_TO_STRUCTURED_IMPL");
    if (propertyVal != null) {
      if (propertyVal.equals("1")) {
        return new RefineSentenceImpl();
      } else if (propertyVal.equals("2")) {
        return new DynamicRefine();
      }
    }
    return new RefineSentenceDefaultImpl();
  }

  public static Boolean isIncompleteHandled() {
    // Presence of the property turns handling on, whatever its value.
    String propertyVal = NLPUtil.getPropertyValue("RAZ_ALLOW_INCOMPLETE_SENTENCE_HANDLING");
    if (propertyVal != null) {
      return TRUE;
    }
    return FALSE;
  }

  public static Boolean isAggregateChunkingAllowed() {
    return FALSE;
  }

  /**
   * Joins tokens from startIndex through endIndex, both inclusive: [a, b, c, d] with 1 and 2 gives
   * "b c". Indexes past the array throw ArrayIndexOutOfBoundsException.
   */
  public static String getTokenUsingStartAndEndIndex(Integer startIndex, Integer endIndex, String[] tokens) {
    StringBuilder stringBuilder = new StringBuilder("");
    for (int i = startIndex; i <= endIndex; i++) {
      stringBuilder.append(tokens[i]).append(" ");
    }
    return stringBuilder.toString().trim();
  }

  public static RAZEntityInfo[] toArray(List<RAZEntityInfo> entityInfoList) {
    // A null list gives an empty array.
    if (entityInfoList != null) {
      return entityInfoList.toArray(new RAZEntityInfo[entityInfoList.size()]);
    }
    return new RAZEntityInfo[0];
  }

  /**
   * Returns null whenever default implementations are in use, the property is unset, or
   * instantiation fails. Otherwise it returns a new instance of the configured class on each call.
   */
  public static ResolveConfusion getResolveConfusionImpl() {
    try {
      NLPResource nlpResource = NLPResourceManager.getNLPResource();
      if (Objects.equals(nlpResource.getUseDefaultImplementations(), TRUE)) {
        LOGGER.log(Level.SEVERE, "Using NLP Chunker. There is no Chunker Implementaiton key in properties");
        return null;
      }
      String resvConfProp = NLPUtil.getPropertyValue("RESOLVECONFUSION_CLASS");
      if (resvConfProp == null) {
        return null;
      }
      return (ResolveConfusion) Class.forName(resvConfProp).newInstance();
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception occured while getting chunker so using the default NLPChunker", e);
      return null;
    }
  }

  public static String getCombinationValidatorImplClass() {
    return NLPUtil.getPropertyValue("COMBINATION_VALIDATOR_IMPL");
  }

  public static Boolean isPartialMatchEnabled() {
    // Presence of the property alone enables partial matches; its value is not read.
    String partialMatchValue = NLPUtil.getPropertyValue("RAZ_ALLOW_PARTIAL_MATCHES");
    if (partialMatchValue != null) {
      return TRUE;
    }
    return FALSE;
  }}
