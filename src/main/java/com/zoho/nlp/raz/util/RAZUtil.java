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

public class RAZUtil {

    private static final Logger LOGGER = Logger.getLogger(RAZUtil.class.getName());

    /**
     * These are shared fixed-size pools, never shut down here. Callers get the same instance
     * through the getters below.
     */
    private static ExecutorService rankingEngineExecutor = Executors.newFixedThreadPool(10);
    private static ExecutorService templateChunkerExecutor = Executors.newFixedThreadPool(40);

    public static ExecutorService getRankingEngineExecutorService() {
        return rankingEngineExecutor;
    }

    public static ExecutorService getTemplateChunkerExecutorService() {
        return templateChunkerExecutor;
    }

    /**
     * MEASURE_FUNCTION_SET holds the same functions for constant-time membership checks. Keep the
     * two in step when editing.
     */
    public static final Function[] MEASURE_FUNCTIONS = {Function.SUM, Function.MAXIMUM, Function.MINIMUM, Function.AVERAGE, Function.STANDARD_DEVIATION, Function.MEDIAN, Function.MODE, Function.VARIANCE, Function.COUNT, Function.DISTINCT_COUNT};
    public static final Set<Function> MEASURE_FUNCTION_SET = new HashSet<>(Arrays.asList(MEASURE_FUNCTIONS));

    public static final Datatype[] TEXT_SCALAR_DATATYPES = {Datatype.PLAIN, Datatype.MULTI_LINE, Datatype.EMAIL, Datatype.URL, Datatype.GEO, Datatype.BOOLEAN, Datatype.AUTO, Datatype.ENUM, Datatype.ORG, Datatype.PERSON, Datatype.PHONE, Datatype.PINCODE, Datatype.NAME, Datatype.CONTINENT, Datatype.COUNTRY, Datatype.STATE_PROVINCE, Datatype.COUNTY, Datatype.CITY_TOWN};
    public static final Datatype[] NUMERIC_SCALAR_DATATYPES = {Datatype.NUMBER, Datatype.DECIMAL_NUMBER, Datatype.POSITIVE_NUMBER, Datatype.CURRENCY, Datatype.SEMI_AGGREGATIVE, Datatype.TEMPERATURE};
    public static final Datatype[] PERCENTAGE_SCALAR_DATATYPES = {Datatype.PERCENT};
    public static final Datatype[] DATE_SCALAR_DATATYPES = {Datatype.DATE, Datatype.DAY, Datatype.MONTH, Datatype.MONTH_YEAR, Datatype.MONTH_YEAR, Datatype.QUARTER, Datatype.QUARTER_YEAR, Datatype.WEEK, Datatype.WEEKDAY, Datatype.WEEK_YEAR, Datatype.YEAR};

    /**
     * The split result is discarded, so the return value is always null.
     */
    public static Pair<Span, Span> getColumnEntityUsingDictionary(Span originalSpan, String value, Long zdbID, Long clusterID) {
        Pair<Span, Span> columnEntityAndCriteriaSpans = null;
        if (value != null) {
            RAZUtil.splitByWhiteSpace(value);
        }
        return columnEntityAndCriteriaSpans;
    }

    /**
     * Only a firstSpan that shares the start or the end of originalSpan gives a remainder. A
     * firstSpan in the middle gives null, and so does an identical span with no text left.
     */
    private static Span getRemainingSpan(Span originalSpan, Span firstSpan) {
        if (firstSpan.getStart() == originalSpan.getStart()) {
            return new Span(firstSpan.getEnd(), originalSpan.getEnd(), originalSpan.getType());
        } else if (firstSpan.getEnd() == originalSpan.getEnd()) {
            return new Span(originalSpan.getStart(), firstSpan.getStart(), originalSpan.getType());
        }
        return null;
    }

    /**
     * startIndex and endIndex are both inclusive here, unlike getMissingTokenSpans. Removing 1..2
     * from [a,b,c,d] gives "a d". Null indices throw on unboxing.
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
     * Returns up to two spans, for the tokens before startIndex and from endIndex to the end. Both
     * are shifted by baseIndex so they address the enclosing token sequence. With 5 tokens,
     * indices 1..3 and base 10, the result is [10,11) and [13,15).
     */
    public static Span[] getMissingTokenSpans(Integer startIndex, Integer endIndex, String[] tokens, Integer baseIndex, String spanType) {
        List<Span> missingSpans = new ArrayList<>();
        if (startIndex != 0) {
            Span leftSpan = new Span(0 + baseIndex, startIndex + baseIndex, spanType);
            missingSpans.add(leftSpan);
        }
        // endIndex is treated as exclusive here. The right span is left out only when the covered
        // range reaches the last token.
        if (endIndex != tokens.length) {
            Span rightSpan = new Span(endIndex + baseIndex, (tokens.length + baseIndex), spanType);
            missingSpans.add(rightSpan);
        }
        return missingSpans.toArray(new Span[missingSpans.size()]);
    }

    public static List<Span> getMissingSpans(List<Span> inputSpanArr, String token) {
        List<Span> missingSpans = new ArrayList<>();
        Span previousSpan = null;
        int start = -1, end = -1;
        for (Span currSpan : inputSpanArr) {
            if (previousSpan != null) {
                // start and end keep the last gap's bounds, but the check below reassigns both, so
                // their values after the loop do not matter.
                start = previousSpan.getEnd();
                end = currSpan.getStart();
                if (previousSpan.getEnd() != currSpan.getStart()) {
                    // Each gap between neighbouring spans becomes its own span, typed with the
                    // gap's own text. Spans must be sorted by start and lie within token, or
                    // substring throws.
                    missingSpans.add(new Span(start, end, token.substring(start, end)));
                }
            }
            previousSpan = currSpan;
        }
        // Requires a non-empty span list, because previousSpan is dereferenced here. This adds the
        // tail after the last span. With spans [0,3) and [5,8) over "abc  defgh", it adds [8,10).
        if ((start = previousSpan.getEnd()) < (end = token.length())) {
            missingSpans.add(new Span(start, end, token.substring(start, end)));
        }
        return missingSpans;
    }

    /**
     * Returns one single-token span for every token index that no input span covers. Input spans
     * are token indices and must be sorted. With 6 tokens and spans [1,2) and [3,4), the result is
     * [0,1), [2,3), [4,5) and [5,6).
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
            // This also skips the gap when start is past currSpan's start, which happens for
            // overlapping spans, because the inner loop runs only while i < end.
            if (start != currSpan.getStart()) {
                for (int i = start; i < end; i++) {
                    missingSpans.add(new Span(i, i + 1));
                }
            }
            // index holds the end of the last span seen, so the trailing loop begins after it.
            // With an empty span list it stays 0 and every token becomes a missing span.
            index = currSpan.getEnd();
            previousSpan = currSpan;
        }
        for (; index < tokens.length; index++) {
            missingSpans.add(new Span(index, index + 1));
        }
        return missingSpans;
    }

    /**
     * Joins tokens with single spaces. It returns null for a null array, and an empty string for
     * an empty array.
     */
    public static String mergeStringArrToString(String[] tokens) {
        if (tokens != null) {
            StringBuilder stringBuilder = new StringBuilder("");
            for (int i = 0; i < tokens.length; i++) {
                stringBuilder.append(" ").append(tokens[i]);
            }
            // trim drops the leading separator, and any whitespace at the outer ends of the first
            // or last token.
            return stringBuilder.toString().trim();
        }
        return null;
    }

    private static StringIndvCriteria[] convertNumericStartAndEndToStringCriteria(Double startValue, Double endValue, String rawCriteriaTokens, MetaDataInfo columnDetails, Long dbID, Long clusterId) throws InstantiationException, IllegalAccessException, Exception {
        ColumnData columnData = ColumnDataAPI.getColumnData(new IDHolder(columnDetails.getClusterID(), columnDetails.getTableID(), columnDetails.getColumnID()), dbID, clusterId);
        List<StringIndvCriteria> stringIndvCriteria = new ArrayList<>();
        Boolean areDistinctDataAvailable = Boolean.FALSE;
        if (columnData != null && columnData instanceof StringColumnData) {
            StringColumnData stringColumnData = (StringColumnData) columnData;
            String[] distinctData = stringColumnData.getDistinctData();
            // The LinkedHashSet is used only for the size and contains checks. The loop below
            // walks the original array, duplicates included.
            Set<String> distinctDataSet = new LinkedHashSet<>(Arrays.asList(distinctData));
            if (distinctDataSet.size() > 0) {
                areDistinctDataAvailable = Boolean.TRUE;
            }
            // An exact match of the raw text against a distinct value wins, and numeric comparison
            // is skipped.
            if (distinctDataSet.contains(rawCriteriaTokens)) {
                StringIndvCriteria stringIndvCiterion = new StringIndvCriteria();
                stringIndvCiterion.setStringValue(rawCriteriaTokens);
                stringIndvCriteria.add(stringIndvCiterion);
            } else {
                for (String indvData : distinctData) {
                    // Distinct values that do not parse as numbers are skipped one by one, so a
                    // single bad value does not end the scan.
                    try {
                        Double numericData = Double.parseDouble(indvData);
                        if (startValue != null && endValue != null && startValue >= numericData && endValue <= numericData) {
                            StringIndvCriteria stringIndvCiterion = new StringIndvCriteria();
                            stringIndvCiterion.setStringValue(indvData);
                            stringIndvCriteria.add(stringIndvCiterion);
                        } else if (startValue != null && startValue >= numericData) {
                            StringIndvCriteria stringIndvCiterion = new StringIndvCriteria();
                            stringIndvCiterion.setStringValue(indvData);
                            stringIndvCriteria.add(stringIndvCiterion);
                        } else if (endValue != null && endValue <= numericData) {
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
        // This branch runs only when no distinct column values were found, either because the
        // column is not string data or because it has no distinct values. The raw text is always
        // kept as the first criterion.
        if (Objects.equals(areDistinctDataAvailable, Boolean.FALSE)) {
            StringIndvCriteria stringRawCriteria = new StringIndvCriteria();
            stringRawCriteria.setStringValue(rawCriteriaTokens);
            stringIndvCriteria.add(stringRawCriteria);
            // Both bounds are inclusive here. With start 2.0 and end 4.0 it adds "2.0", "3.0" and
            // "4.0", since String.valueOf on a double keeps the ".0".
            if (startValue != null && endValue != null) {
                for (double i = startValue; i <= endValue; i++) {
                    StringIndvCriteria stringIndvCiterion = new StringIndvCriteria();
                    stringIndvCiterion.setStringValue(String.valueOf(i));
                    stringIndvCriteria.add(stringIndvCiterion);
                }
            } else if (startValue != null) {
                // An open-ended start is widened to ten values. With start 5.0 it adds 5.0 through
                // 14.0.
                for (double i = startValue; i < (startValue + 10); i++) {
                    StringIndvCriteria stringIndvCiterion = new StringIndvCriteria();
                    stringIndvCiterion.setStringValue(String.valueOf(i));
                    stringIndvCriteria.add(stringIndvCiterion);
                }
            } else if (endValue != null) {
                // An open-ended end adds the ten values before it, leaving out the end itself.
                // With end 20.0 it adds 10.0 through 19.0.
                for (double i = endValue - 10; i < endValue; i++) {
                    StringIndvCriteria stringIndvCiterion = new StringIndvCriteria();
                    stringIndvCiterion.setStringValue(String.valueOf(i));
                    stringIndvCriteria.add(stringIndvCiterion);
                }
            }
        }
        return stringIndvCriteria.toArray(new StringIndvCriteria[stringIndvCriteria.size()]);
    }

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
            // A distinct value that matches the original criteria text takes the place of any
            // numeric range matching.
            String transCriteria = ColumnDataUtil.getMatchedData(distinctData, orgCriteria);
            if (transCriteria != null) {
                StringIndvCriteria stringIndvCiterion = new StringIndvCriteria();
                stringIndvCiterion.setStringValue(transCriteria);
                stringIndvCriteria.add(stringIndvCiterion);
            } else {
                for (String indvData : distinctData) {
                    try {
                        // Integer.parseInt rejects decimal text such as "2020.0", so those values
                        // are skipped through the catch below.
                        Integer numericData = Integer.parseInt(indvData);

                        if (startValue != null && endValue != null && startValue >= numericData && endValue <= numericData) {
                            StringIndvCriteria stringIndvCiterion = new StringIndvCriteria();
                            stringIndvCiterion.setStringValue(indvData);
                            stringIndvCriteria.add(stringIndvCiterion);
                        } else if (startValue != null && startValue >= numericData) {
                            StringIndvCriteria stringIndvCiterion = new StringIndvCriteria();
                            stringIndvCiterion.setStringValue(indvData);
                            stringIndvCriteria.add(stringIndvCiterion);
                        } else if (endValue != null && endValue <= numericData) {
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
        // This is the same fallback as the numeric variant, but on integers. Start 2020 with no
        // end gives "2020" through "2029", and end 2020 with no start gives "2010" through "2019".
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
     * stringCriteria, columnDetails and dbID are not read. The result comes only from translating
     * the raw text as a date criterion.
     */
    public static StandardCriteria convertStringToDateFilter(StringCriteria stringCriteria, String rawCriteriaTokens, MetaDataInfo columnDetails, Long dbID) throws IllegalAccessException, Exception {
        // A fresh engine is built for each call, using the current time zone and locale from
        // NLPUtil.
        DateProperty dateProperty = new DateProperty(NLPUtil.getTimeZone(), NLPUtil.getLocale());
        TranslationEngine translationEngine = new TranslationEngine(TranslationPlugin.ZohoPlugin.ZOHO_REPORTS, dateProperty);
        TranslationQueryDetails transaltionQueryDetails = translationEngine.translate(rawCriteriaTokens, TranslationEngine.TranslationType.DATE_CRITERIA);
        return transaltionQueryDetails.getCriteria();
    }

    /**
     * This has the same body as convertStringToDateFilter. Only rawCriteriaTokens is used, and the
     * other parameters are ignored.
     */
    public static StandardCriteria convertNumericToDateFilter(StringCriteria stringCriteria, String rawCriteriaTokens, MetaDataInfo columnDetails, Long dbID) throws IllegalAccessException, Exception {
        DateProperty dateProperty = new DateProperty(NLPUtil.getTimeZone(), NLPUtil.getLocale());
        TranslationEngine translationEngine = new TranslationEngine(TranslationPlugin.ZohoPlugin.ZOHO_REPORTS, dateProperty);
        TranslationQueryDetails transaltionQueryDetails = translationEngine.translate(rawCriteriaTokens, TranslationEngine.TranslationType.DATE_CRITERIA);
        return transaltionQueryDetails.getCriteria();
    }

    /**
     * Turns a date criterion into string criteria, so that a string column holding numbers such as
     * years can be filtered. Individual dates become exact values, and ranges expand through
     * column data. If nothing is produced, it falls back to plain string or boolean matching on
     * orgCriteria.
     */
    public static StandardCriteria convertDateToStringFilter(DateCriteria dateCriterion, Span[] nerSpans, String[] tokens, String stdCriteria, String orgCriteria, MetaDataInfo columnDetails, Long dbID, Long clusterId) throws IllegalAccessException, Exception {
        StringCriteria stringCriteria = new StringCriteria();
        List<StringIndvCriteria> stringIndvCriteria = new ArrayList<>();
        if (dateCriterion != null) {
            HashMap[] pluginFormatMap = dateCriterion.getPluginFormat();
            if (dateCriterion.getIndvDateCriteria() != null) {
                // The LinkedHashSet drops repeated target values while keeping their first-seen
                // order.
                Set<Integer> targetNumericValues = new LinkedHashSet<>();
                DateIndvCriteria[] dateIndvCriteria = dateCriterion.getIndvDateCriteria();
                for (int i = 0; i < dateIndvCriteria.length; i++) {
                    DateIndvCriteria dateIndvCriterion = dateIndvCriteria[i];
                    // pluginFormatMap is indexed in parallel with the criteria arrays. It must
                    // have at least as many entries as the individual criteria and the range
                    // criteria.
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
                                // BETWEEN does not check for null bounds. A null value makes the
                                // called method fall to its single-bound or raw-text-only branch.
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
        // The fallback applies only when no date-derived value was produced. Boolean columns
        // resolve to a single value or to nothing.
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

}
