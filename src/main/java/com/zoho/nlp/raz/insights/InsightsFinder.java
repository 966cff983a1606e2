/*
 * Builds candidate insight descriptors for a parsed query and derives date-trend data from chart
 * points. getInsights takes the query's dimensions, measures and criteria and picks a path. With
 * both measures and dimensions, it adds date-comparison insights grouped by a single date
 * dimension and statistics insights grouped by text dimensions, then attaches the criteria to
 * every insight as filter columns. With dimensions only, it adds distinct-count insights, scanning
 * the whole table when a dimension has no column type. getDateInsights works separately on chart
 * data, turning each colour-axis series into per-measure timestamp maps and one trend insight
 * each, while tracking the overall time range.
 */
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.datamodel.data.ColumnData;
import com.zoho.nlp.datamodel.data.ColumnDataAPI;
import com.zoho.nlp.datamodel.meta.ColumnProperty;
import com.zoho.nlp.function.Function;
import com.zoho.nlp.genericnumber.Numeric;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.raz.dataholder.Criteria;
import com.zoho.nlp.raz.dataholder.Dimension;
import com.zoho.nlp.raz.dataholder.Measure;
import com.zoho.nlp.raz.dataholder.RAZQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every field is a static final constant and each call builds its own lists and maps, so calls
 * share no mutable state beyond the logger.
 */
public class InsightsFinder {

    /**
     * Group names returned by getColumnGroupType serve as keys of the map built by
     * getColumnTypeWiseDimensions; of these keys, only the date key is read back, by
     * updateMultiDateComparatorWidgetWithoutCriteria.
     */
    private static final String COLUMN_GROUP_NUMERIC = "numeric";
    private static final String COLUMN_GROUP_CURRENCY = "currency";
    private static final String COLUMN_GROUP_PERCENT = "percent";
    private static final String COLUMN_GROUP_TEXT = "text";
    private static final String COLUMN_GROUP_GEO = "geo";
    private static final String COLUMN_GROUP_DATE = "date";
    private static final Logger LOGGER = Logger.getLogger(InsightsFinder.class.getName());

    /**
     * Returns the insights for the given input query
     * @param razQuery
     * @param dbID
     * @param clusterID
     * @return InsightDep[]
     */
    public static InsightDep[] getInsights(RAZQuery razQuery, Long dbID, Long clusterID) {
        // Any exception from the query accessors or the builders below, including a null query, is
        // caught, logged and turned into an empty array, so this method returns an array rather
        // than throwing.
        try {
            Dimension[] dimensions =  razQuery.getDimensions();
            Measure[] measures = razQuery.getMeasures();
            Criteria[] criteria = razQuery.getCriteria();
            return getInsightsBySecondApproach(dimensions, measures, criteria, dbID, clusterID);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while finding the insights", e);
        }
        return new InsightDep[0];
    }

    /**
     * To find the insights for the given input
     * @param dimensions
     * @param measures
     * @param criteria
     * @param dbID
     * @param clusterID
     * @return InsightDep[]
     */
    private static InsightDep[] getInsightsBySecondApproach(Dimension[] dimensions,
    Measure[] measures, Criteria[] criteria, Long dbID, Long clusterID) {
        // This single list is the accumulator that every builder below appends to, so insights
        // appear in the order the builders run.
        List<InsightDep> insightList = new ArrayList<InsightDep>();
        // Measures take precedence: when both arrays are non-empty, only the measure path runs. A
        // query with measures but no dimensions, or with neither, yields an empty array.
        if (measures.length > 0 && dimensions.length > 0) {
            getInsightsForMultiMeasuresDimensions(dimensions, measures, criteria, insightList);
        } else if (dimensions.length > 0) {
            getInsightsForDimensions(dimensions, insightList, dbID, clusterID);
        }
        return insightList.toArray(new InsightDep[insightList.size()]);
    }

    /**
     * To find the insights for the given dimension columns
     * @param dimensions
     * @param insightList
     * @param dbID
     * @param clusterID
     */
    private static void getInsightsForDimensions(Dimension[] dimensions, List<InsightDep> insightList, Long dbID, Long clusterID) {
        // An exception from any dimension ends the loop, but insights already added stay in the
        // caller's list and are still returned.
        try {
            for (Dimension dimension : dimensions) {
                if (dimension != null) {
                    ColumnType colType = dimension.getColumnType();
                    // A dimension with no column type stands for its whole table. Every column of
                    // that table is examined: the first primary column found gets one
                    // distinct-count insight, and each plain text or geo column with loaded
                    // distinct data gets one too.
                    if (colType == null) {
                        IDHolder colIDHolder = dimension.getMetaDataInformation().getIDHolder();
                        MetaDataInfo[] metaDataArr = DataModelAPI.getAllColumnsFromTable(dbID, colIDHolder.getClusterID(), colIDHolder.getTableID());
                        // Keeps the result to at most one primary-column insight per untyped
                        // dimension, even if the table metadata lists several primary columns.
                        Boolean primaryColAdded = false;
                        for (MetaDataInfo metaDataInfo : metaDataArr) {
                            ColumnType columnType = metaDataInfo.getColumnType();
                            ColumnProperty columnProperty = metaDataInfo.getColumnProperty();
                            if (columnProperty == ColumnProperty.PRIMARY) {
                                if (primaryColAdded == false) {
                                    InsightDataColumn insightDataColumn = new InsightDataColumn(metaDataInfo,
                                    Function.DISTINCT_COUNT);
                                    InsightDep insight = new InsightDep(insightDataColumn);
                                    insightList.add(insight);
                                    primaryColAdded = true;
                                }
                            } else {
                                // A column is excluded when either its property says lookup or
                                // isPrimaryOrLookupColumn reports true, so only ordinary text or
                                // geo columns reach the data lookup.
                                if (columnProperty != ColumnProperty.LOOKUP
                                        && (DataModelUtil.isEntityTypeText(columnType) || (DataModelUtil.isEntityTypeGEO(columnType)))
                                        && !metaDataInfo.isPrimaryOrLookupColumn()) {
                                    // The column's data is read for the caller's database and
                                    // cluster IDs; a column whose data or distinct data is null
                                    // adds nothing, so columns with nothing loaded are left out.
                                    ColumnData columnData = ColumnDataAPI.getColumnData(metaDataInfo.getIDHolder(), true,
                                        dbID, clusterID);
                                    if (columnData != null && columnData.getDistinctData() != null) {
                                        InsightDataColumn insightDataColumn = new InsightDataColumn(metaDataInfo,
                                        Function.DISTINCT_COUNT);
                                        InsightDep insight = new InsightDep(insightDataColumn);
                                        insightList.add(insight);
                                    }
                                }
                            }
                        }
                    } else if (DataModelUtil.isEntityTypeText(colType)
                    || (DataModelUtil.isEntityTypeGEO(colType))) {
                        InsightDataColumn insightDataColumn = new InsightDataColumn(dimension.getMetaDataInformation(),
                        Function.DISTINCT_COUNT);
                        InsightDep insight = new InsightDep(insightDataColumn);
                        insightList.add(insight);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured ", e);
        }
    }

    /**
     * To get the insights when there are multiple dimensions and measure columns are present
     * @param dimensions
     * @param measures
     * @param criteria
     * @param insightList
     */
    private static void getInsightsForMultiMeasuresDimensions(Dimension[] dimensions, Measure[] measures,
    Criteria[] criteria, List<InsightDep> insightList) {
        // An empty criteria array takes the plain path. That path runs the same two builders but
        // always includes date comparisons and attaches no filters.
        if (criteria.length > 0) {
            getInsightsForMultiMeasuresDimensionsWithCriteria(dimensions, measures, criteria, insightList);
        } else {
            getInsightsForMultiMeasuresDimensionsWithoutCriteria(dimensions, measures, insightList);
        }
    }

    /**
     * To get the insights when there are multiple dimensions and measure columns are present
     * with criteria
     * @param dimensions
     * @param measures
     * @param criteria
     * @param insightList
     */
    private static void getInsightsForMultiMeasuresDimensionsWithCriteria(Dimension[] dimensions, Measure[] measures,
            Criteria[] criteria, List<InsightDep> insightList) {
        Map<String, List<Dimension>> columnGroupTypeVSDimensions = getColumnTypeWiseDimensions(dimensions);
        // Date-comparison insights are added only when no criterion targets a column whose type is
        // exactly DATE; the statistics insights below are added either way.
        if (!containsDateCriteria(criteria)) {
            updateMultiDateComparatorWidgetWithoutCriteria(dimensions, measures, columnGroupTypeVSDimensions, insightList);
        }
        updateMultiStatsComparatorWidgetWithoutCriteria(dimensions, measures, columnGroupTypeVSDimensions, insightList);
        // Runs after both builders so the filter columns reach every insight they added. Any
        // insights already in the list are affected too.
        updateCriteriaInInisights(criteria, insightList);
    }

    /**
     * To update the createria in the insights
     * @param criteria
     * @param insightList
     */
    private static void updateCriteriaInInisights(Criteria[] criteria, List<InsightDep> insightList) {
        // The filter columns are built once and each insight gets its own clone of the array. The
        // clone is shallow, so the InsightFilterColumn objects themselves are shared between
        // insights.
        InsightFilterColumn[] insightFilterColumns = getInsightFilterColumns(criteria);
        for (InsightDep insight : insightList) {
            insight.setInsightFilterColumns(insightFilterColumns.clone());
        }
    }

    /**
     * To get the insight filter columns
     * @param criteria
     * @return
     */
    private static InsightFilterColumn[] getInsightFilterColumns(Criteria[] criteria) {
        List<InsightFilterColumn> insightFilterColumns = new ArrayList<InsightFilterColumn>();
        for (Criteria criterion : criteria) {
            // Each filter column is built on a clone of the criterion's metadata rather than on
            // the instance the criterion holds.
            MetaDataInfo metaDataInfo =  criterion.getMetaDataInformation().clone();
            InsightFilterColumn insightFilterColumn = new InsightFilterColumn(metaDataInfo,
            criterion.getFunction(), criterion.getCriteriaType(), criterion.getCriteriaValue(),
            criterion.getStandardCriteria(), criterion.isCriteriaIncluded());
            insightFilterColumns.add(insightFilterColumn);
        }
        return insightFilterColumns.toArray(new InsightFilterColumn[insightFilterColumns.size()]);
    }

    /**
     * To find whether the given criterias contains the date column or not
     * @param criteria
     * @return
     */
    private static Boolean containsDateCriteria(Criteria[] criteria) {
        // Returns true at the first criterion whose metadata has a column ID and whose type is
        // exactly DATE. Criteria without metadata or without a column ID are ignored, and an empty
        // array gives false.
        for (Criteria criterion : criteria) {
            MetaDataInfo metaDataInfo = criterion.getMetaDataInformation();
            if (metaDataInfo != null && metaDataInfo.getColumnID() != null) {
                ColumnType columnType = metaDataInfo.getColumnType();
                if (columnType != null && columnType == ColumnType.DATE) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * To get the insights when there are multiple dimensions and measure columns are present
     * without criteria
     * @param dimensions
     * @param measures
     * @param insightList
     */
    private static void getInsightsForMultiMeasuresDimensionsWithoutCriteria(Dimension[] dimensions, Measure[] measures,
     List<InsightDep> insightList) {
        // The group map is built first because the date builder reads its date entry to choose a
        // group-by column.
        Map<String, List<Dimension>> columnGroupTypeVSDimensions = getColumnTypeWiseDimensions(dimensions);
        updateMultiDateComparatorWidgetWithoutCriteria(dimensions, measures, columnGroupTypeVSDimensions, insightList);
        updateMultiStatsComparatorWidgetWithoutCriteria(dimensions, measures, columnGroupTypeVSDimensions, insightList);
    }

    /**
     * To update the insight for the passed metahdata info
     * @param metaDataInformation
     * @param insightSet
     * @param eligibleFunctions
     */
    private static void updateInsightsForFunctions(MetaDataInfo metaDataInformation, List<InsightDep> insightSet,
    Function... eligibleFunctions) {
        // Adds one insight per function, each with its own data column over the same metadata and
        // with no group-by or values set; passing no functions adds nothing.
        for (Function function : eligibleFunctions) {
            InsightDataColumn insightDataCol = new InsightDataColumn(
            metaDataInformation, function);
            InsightDep sumInsight = new InsightDep(insightDataCol);
            insightSet.add(sumInsight);
        }
    }

    /**
     * To update the multi stats comparator widget without criteria
     * Min, Max, Count, Sum, Average based on present column group and column type
     * @param dimensions
     * @param measures
     * @param columnGroupTypeVSDimensions
     * @param insightList
     */
    private static void updateMultiStatsComparatorWidgetWithoutCriteria(Dimension[] dimensions, Measure[] measures,
     Map<String, List<Dimension>> columnGroupTypeVSDimensions, List<InsightDep> insightList) {
        // Group-by candidates are text dimensions other than email, boolean, multi-line and URL
        // types; dimensions with a null type are skipped. For example, dimensions [Region (text),
        // OrderDate (date)] yield one group-by column, Region.
        List<InsightGroupByColumn> ingishtGroupByColumnList = new ArrayList<InsightGroupByColumn>();
        for (Dimension dimension : dimensions) {
            ColumnType columnType = dimension.getColumnType();
            if (columnType != null && DataModelUtil.isEntityTypeText(columnType)
                    && columnType != ColumnType.EMAIL && columnType != ColumnType.BOOLEAN
                    && columnType != ColumnType.MULTI_LINE && columnType != ColumnType.URL) {
                InsightGroupByColumn insightGroupByColumn = new InsightGroupByColumn(dimension.getMetaDataInformation(),
                dimension.getFunction());
                ingishtGroupByColumnList.add(insightGroupByColumn);
            }
        }
        // When no dimension qualifies as a group-by, each numeric measure gets four ungrouped
        // insights (SUM, MAXIMUM, MINIMUM and COUNT), whatever its own function. For example,
        // dimensions [OrderDate] with a numeric measure Amount add those four insights, and the
        // last block then adds a distinct count for OrderDate.
        if (dimensions.length > 0 && ingishtGroupByColumnList.isEmpty()) {
            for (Measure measure : measures) {
                ColumnType columnType = measure.getColumnType();
                if (columnType != null && DataModelUtil.isEntityTypeNumeric(columnType)) {
                    updateInsightsForFunctions(measure.getMetaDataInformation(), insightList, Function.SUM, 
                    Function.MAXIMUM, Function.MINIMUM, Function.COUNT);
                }
            }
        }
        // Pairs every qualifying group-by column with every measure that has a column ID. A SUM or
        // COUNT measure yields two insights, a MAXIMUM measure yields one, and other functions
        // such as MINIMUM or AVERAGE yield none. For example, two text dimensions and one SUM
        // measure give four insights.
        for (InsightGroupByColumn insightGroupByColumn : ingishtGroupByColumnList) {
            for (Measure measure : measures) {
                MetaDataInfo metaDataInformation = measure.getMetaDataInformation();
                if (metaDataInformation.getColumnID() != null) {
                    Function function = measure.getFunction();
                    // The first insight of the pair carries sum, maximum and minimum as its
                    // primary, secondary and ternary values over the grouped measure.
                    if (function == Function.SUM || function == Function.COUNT) {
                        InsightDataColumn insightDataCol = new InsightDataColumn(metaDataInformation,
                        measure.getFunction());
                        InsightDep insight = new InsightDep(insightDataCol);
                        insight.setInsightGroupByColumn(insightGroupByColumn);
                        InsightValue primaryInsight = new InsightValue(InsightFunction.SUM);
                        InsightValue secondarInsight = new InsightValue(InsightFunction.MAXIMUM);
                        InsightValue ternaryInsight = new InsightValue(InsightFunction.MINIMUM);
                        insight.setPrimaryValue(primaryInsight);
                        insight.setSecondaryValue(secondarInsight);
                        insight.setTernaryValue(ternaryInsight);
                        insightList.add(insight);

                        // The average insight keeps the measure's own function on its data column,
                        // unlike the date builder, which uses Function.AVERAGE for its average
                        // insight.
                        InsightDataColumn insightAvgDataCol = new InsightDataColumn(metaDataInformation,
                        measure.getFunction());
                        InsightDep avgInsight = new InsightDep(insightAvgDataCol);
                        avgInsight.setInsightGroupByColumn(insightGroupByColumn);
                        InsightValue avgInsightPrimaryInsight = new InsightValue(
                        InsightFunction.AVERAGE);
                        avgInsight.setPrimaryValue(avgInsightPrimaryInsight);
                        insightList.add(avgInsight);
                    } else if (function == Function.MAXIMUM) {
                        InsightDataColumn insightDataCol = new InsightDataColumn(metaDataInformation,
                        measure.getFunction());
                        InsightDep insight = new InsightDep(insightDataCol);
                        insight.setInsightGroupByColumn(insightGroupByColumn);
                        InsightValue primaryInsight = new InsightValue(InsightFunction.MAXIMUM);
                        InsightValue secondarInsight = new InsightValue(InsightFunction.MINIMUM);
                        insight.setPrimaryValue(primaryInsight);
                        insight.setSecondaryValue(secondarInsight);
                        insightList.add(insight);
                    }
                }
            }
        }
        // Uses the same condition as the fallback above: when no group-by column was found, every
        // dimension, whatever its type, also gets an ungrouped distinct-count insight.
        if (ingishtGroupByColumnList.isEmpty() && dimensions.length > 0) {
            for (Dimension dimension : dimensions) {
                InsightDataColumn insightDataCol = new InsightDataColumn(dimension.getMetaDataInformation(),
                Function.DISTINCT_COUNT);
                InsightDep insight = new InsightDep(insightDataCol);
                insightList.add(insight);
            }
        }
    }

    /**
     * To update the multi date time widget without the criteria present
     * DIFF percentage, Lastest and Previous based on present column group and column type
     * @param dimensions
     * @param measures
     * @param columnGroupTypeVSDimensions
     * @param insightList
     */
    private static void updateMultiDateComparatorWidgetWithoutCriteria(Dimension[] dimensions,
    Measure[] measures, Map<String, List<Dimension>> columnGroupTypeVSDimensions, List<InsightDep> insightList) {
        List<InsightGroupByColumn> ingishtGroupByColumnList = new ArrayList<InsightGroupByColumn>();
        // A date group-by is used only when exactly one dimension falls in the date group. With
        // zero date dimensions, or two or more such as [OrderDate, ShipDate], no date-comparison
        // insight is added.
        if (columnGroupTypeVSDimensions.containsKey(COLUMN_GROUP_DATE)) {
            List<Dimension> dateDimensions = columnGroupTypeVSDimensions.get(COLUMN_GROUP_DATE);
            if (dateDimensions.size() == 1) {
                for (Dimension dimension : dateDimensions) {
                    InsightGroupByColumn insightGroupByColumn = new InsightGroupByColumn(dimension.getMetaDataInformation(),
                    dimension.getFunction());
                    ingishtGroupByColumnList.add(insightGroupByColumn);
                }
            }
        }
        // For each measure with a column ID, adds two insights grouped by the date. The first
        // carries difference percentage, latest and previous values over the measure's own
        // function. The second averages the measure.
        for (InsightGroupByColumn insightGroupByColumn : ingishtGroupByColumnList) {
            for (Measure measure : measures) {
                MetaDataInfo metaDataInformation = measure.getMetaDataInformation();
                if (metaDataInformation.getColumnID() != null) {
                    InsightDataColumn insightDataCol = new InsightDataColumn(metaDataInformation, measure.getFunction());
                    InsightDep insight = new InsightDep(insightDataCol);
                    insight.setInsightGroupByColumn(insightGroupByColumn);
                    InsightValue primaryInsight = new InsightValue(InsightFunction.DIFFERENCE_PERCENTAGE);
                    InsightValue secondarInsight = new InsightValue(InsightFunction.LATEST);
                    InsightValue ternaryInsight = new InsightValue(InsightFunction.PREVIOUS);
                    insight.setPrimaryValue(primaryInsight);
                    insight.setSecondaryValue(secondarInsight);
                    insight.setTernaryValue(ternaryInsight);
                    insightList.add(insight);

                    InsightDataColumn avgInsightDataCol = new InsightDataColumn(metaDataInformation, Function.AVERAGE);
                    InsightDep avgInsight = new InsightDep(avgInsightDataCol);
                    avgInsight.setInsightGroupByColumn(insightGroupByColumn);
                    InsightValue avgPrimaryInsight = new InsightValue(InsightFunction.AVERAGE);
                    avgInsight.setPrimaryValue(avgPrimaryInsight);
                    insightList.add(avgInsight);
                }
            }
        }
    }

    /**
    * To get the List of columns grouped by column group type
    * @param dimensions
    * @return
    */
    private static Map<String, List<Dimension>> getColumnTypeWiseDimensions(Dimension[] dimensions) {
        // Dimensions whose type maps to no group, including a null type, are left out. Within each
        // group the input order is kept.
        Map<String, List<Dimension>> columnTypeVSDimensions = new HashMap<String, List<Dimension>>();
        for (Dimension dimension : dimensions) {
            ColumnType columnType = dimension.getColumnType();
            String columnGroupType = getColumnGroupType(columnType);
            if (columnGroupType != null) {
                if (columnTypeVSDimensions.containsKey(columnGroupType)) {
                    columnTypeVSDimensions.get(columnGroupType).add(dimension);
                } else {
                    List<Dimension> dimList = new ArrayList<Dimension>();
                    dimList.add(dimension);
                    columnTypeVSDimensions.put(columnGroupType, dimList);
                }
            } 
        }
        return columnTypeVSDimensions;
    }

    /**
     * To get the column group type by passing column type
     * Column group like - date, currency, percent, numeric, geo, text
     * @param columnType
     * @return String
     */
    private static String getColumnGroupType(ColumnType columnType) {
        // Order matters because the first matching check wins: date, then currency, percent,
        // numeric, geo and text. A type accepted by both the currency and numeric checks would be
        // grouped as currency.
        if (columnType != null) {
            if (DataModelUtil.isEntityTypeDate(columnType)) {
                return COLUMN_GROUP_DATE;
            } else if (DataModelUtil.isEntityTypeCurrency(columnType)) {
                return COLUMN_GROUP_CURRENCY;
            } else if (DataModelUtil.isEntityTypePercent(columnType)) {
                return COLUMN_GROUP_PERCENT;
            } else if (DataModelUtil.isEntityTypeNumeric(columnType)) {
                return COLUMN_GROUP_NUMERIC;
            } else if (DataModelUtil.isEntityTypeGEO(columnType)) {
                return COLUMN_GROUP_GEO;
            } else if (DataModelUtil.isEntityTypeText(columnType)) {
                return COLUMN_GROUP_TEXT;
            }
        }
        return null;
    }
    

    /**
     * To get the insights by using the first approach
     * @param dimensions
     * @param measures
     * @return InsightDep[]
     */
    private static InsightDep[] getInsightsByFirstApproach(Dimension[] dimensions,
    Measure[] measures) {
        // Builds insights from each measure's own function. When there are valid insight
        // dimensions and measures, a measure with a valid function gets an insight grouped by a
        // dimension. When there are valid dimensions but no measures, every dimension gets count
        // and distinct-count insights.
        List<InsightDep> insightList = new ArrayList<InsightDep>();
        Integer[] insightDimensions = getInsightDimensions(dimensions);
        // With no dimension of a valid insight type, nothing is produced, even when measures are
        // present.
        if (insightDimensions.length > 0) {
            if (measures.length > 0) {
                for (Measure measure: measures) {
                    InsightDep insight = null;
                    InsightDataColumn insightDataColumn = new InsightDataColumn(measure.getMetaDataInformation(),
                    measure.getFunction());
                    // The insight is created inside the loop, so a measure whose function fails
                    // this check leaves insight null and adds nothing.
                    if (InsightsFinderUtil.isValidDataColumnFunction(measure.getFunction())) {
                        // Each pass replaces insight with a new one, so only the insight built for
                        // the last index reaches the list below.
                        for (int i = 0; i < insightDimensions.length; i++) {
                            Dimension dimension = dimensions[i];
                            ColumnType columnType = dimension.getColumnType();
                            InsightGroupByColumn insightGroupByColumn = null;
                            insight = new InsightDep(insightDataColumn);
                            insight.setInsightGroupByColumn(insightGroupByColumn);
                            if (columnType == ColumnType.DATE) {
                                insightGroupByColumn = new InsightGroupByColumn(dimension.getMetaDataInformation(),
                                dimension.getFunction());
                                insight.setInsightGroupByColumn(insightGroupByColumn);
                                // A date group-by with an unsupported date function sets insight
                                // to null for this pass.
                                if (InsightsFinderUtil.isValidDateColumnFunction(dimension.getFunction())) {
                                    insight.setPrimaryValue(new InsightValue(InsightFunction.DIFFERENCE_PERCENTAGE));
                                    insight.setSecondaryValue(new InsightValue(InsightFunction.LATEST));
                                    insight.setTernaryValue(new InsightValue(InsightFunction.LATEST));
                                } else {
                                    insight = null;
                                }
                            } else {
                                insightGroupByColumn = new InsightGroupByColumn(dimension.getMetaDataInformation(),
                                dimension.getFunction());
                                insight.setInsightGroupByColumn(insightGroupByColumn);
                                // When the measure function maps to no insight function, the
                                // insight keeps its group-by but gets no values and is still
                                // added.
                                InsightFunction insightValue = InsightsFinderUtil.getInsightValue(measure.getFunction());
                                if (insightValue != null) {
                                    insight.setPrimaryValue(new InsightValue(insightValue));
                                    InsightFunction[] nonPrimaryInsightValues = getNonPrimaryInsightvalue(measure.getFunction());
                                    // The first non-primary function becomes the secondary value
                                    // and the second becomes the ternary value; an empty list
                                    // discards the insight.
                                    if (nonPrimaryInsightValues.length > 0) {
                                        for (int j = 0; j < nonPrimaryInsightValues.length; j++) {
                                            if (j == 0) {
                                                insight.setSecondaryValue(new InsightValue(nonPrimaryInsightValues[j]));
                                            } else if (j == 1) {
                                                insight.setTernaryValue(new InsightValue(nonPrimaryInsightValues[j]));
                                            }
                                        }
                                    } else {
                                        insight = null;
                                    }
                                }
                            }
                        }
                    }
                    if (insight != null) {
                        insightList.add(insight);
                    }
                }
            } else {
                // This loop covers every dimension, not only the valid-type ones counted above,
                // and adds a COUNT insight and a DISTINCT_COUNT insight for each.
                for (Dimension dimension : dimensions) {
                    InsightDataColumn insightDataColumn = new InsightDataColumn(dimension.getMetaDataInformation(),
                    Function.COUNT);
                    InsightDep insight = new InsightDep(insightDataColumn);
                    insightList.add(insight);
                    InsightDataColumn insightDataColumn2 = new InsightDataColumn(dimension.getMetaDataInformation(),
                    Function.DISTINCT_COUNT);
                    InsightDep insight2 = new InsightDep(insightDataColumn2);
                    insightList.add(insight2);
                }
            }
        }
        return insightList.toArray(new InsightDep[insightList.size()]);
    }

    /**
     * To get the other insight values based on the primary insight value
     * Except primary
     *
     * @param function
     * @return
     */
    private static InsightFunction[] getNonPrimaryInsightvalue(Function function) {
        // Returns the two companion functions that go with a primary measure function. For
        // example, MAXIMUM pairs with minimum and average. A null or unlisted function gives an
        // empty array, which makes the caller drop the insight.
        if (null != function) {
            switch (function) {
                case SUM:
                case COUNT:
                case DISTINCT_COUNT:
                    return new InsightFunction[]{
                        InsightFunction.MINIMUM,
                        InsightFunction.MAXIMUM
                    };
                case MAXIMUM:
                    return new InsightFunction[]{
                        InsightFunction.MINIMUM,
                        InsightFunction.AVERAGE
                    };
                case MINIMUM:
                    return new InsightFunction[]{
                        InsightFunction.MAXIMUM,
                        InsightFunction.AVERAGE
                    };
                case AVERAGE:
                    return new InsightFunction[]{
                        InsightFunction.MINIMUM,
                        InsightFunction.MAXIMUM
                    };
                default:
                    break;
            }
        }
        return new InsightFunction[0];
    }

    /**
     * To get the insight dimensions
     * which are valid insight dimensions by their column type
     * @param dimensions
     * @return Integer[] - Index of the dimensions which having the above described characterisics
     */
    private static Integer[] getInsightDimensions(Dimension[] dimensions) {
        // Collects the positions in the input array of dimensions whose type passes
        // isValidInsightDimension, in ascending order; an empty input gives an empty array.
        ArrayList<Integer> insightDimIndeces = new ArrayList<Integer>();
        for (int i = 0; i < dimensions.length; i++) {
            Dimension dimension =  dimensions[i];
            ColumnType columnType = dimension.getColumnType();
            if (InsightsFinderUtil.isValidInsightDimension(columnType)) {
                insightDimIndeces.add(i);
            }
        }
        return insightDimIndeces.toArray(new Integer[insightDimIndeces.size()]);
    }

    /**
     * To find the time data insights
     *
     * @param chartData
     */
    public static TrendInsightData1 getDateInsights(ChartData1 chartData) {
        // The points map is keyed by colour-axis value, then by x-axis timestamp string, with a
        // list holding one value per measure column, in measure order.
        ChartDataPoints chartDataPoints = chartData.getChartDataPoints();
        InsightColumn2 xAxisCol = chartData.getFirstGroupByCol();
        InsightColumn2 colorAxisCol = chartData.getSecondGroupByCol();
        InsightColumn2[] yAxisCols = chartData.getMeasureColumns();
        Map<String, Map<String, List<Numeric>>> chartDataPointsMap = chartDataPoints.getChartDataPointsMap();
        Boolean xAxisDateColumn = isDateColumn(xAxisCol);
        Boolean colorAxisDateColumn = isDateColumn(colorAxisCol);
        // isDateColumn gives null for an unknown type. Taken together, the branches handle the
        // chart only when the x-axis is known to be DATE and the colour axis is not known to be
        // DATE. For example, x=DATE with an untyped colour axis is handled, x=DATE with
        // colour=DATE is empty, and a text x-axis is empty.
        if (colorAxisDateColumn == null || xAxisDateColumn == null) {
            if (xAxisDateColumn != null) {
                if (Objects.equals(xAxisDateColumn, true)) {
                    return handleXAxisDateInsight(
                        xAxisCol, colorAxisCol, yAxisCols, chartDataPointsMap
                    );
                }
            }
        } else {
            // Both axes being date columns yields an empty result
            if (Objects.equals(xAxisDateColumn, true) && Objects.equals(colorAxisDateColumn, true)) {
                return new TrendInsightData1();
            } 
            if (Objects.equals(xAxisDateColumn, true)) {
                return handleXAxisDateInsight(
                    xAxisCol, colorAxisCol, yAxisCols, chartDataPointsMap
                );
            }
        }
        // Reached when the x-axis is not a known date column; the result is an empty
        // TrendInsightData1.
        return new TrendInsightData1();
    }

    /**
     * To handle the time insights if the x axis column is date column
     *
     * @param xAxisCol
     * @param colorAxisCol
     * @param yAxisCols
     * @param chartDataPointsMap
     * @return
     */
    private static TrendInsightData1 handleXAxisDateInsight(InsightColumn2 xAxisCol, InsightColumn2 colorAxisCol,
     InsightColumn2[] yAxisCols, Map<String, Map<String, List<Numeric>>> chartDataPointsMap) {
        Map<Integer, List<TrendInsight1>> yAxisIndexVSTrendInsights = new HashMap<Integer, List<TrendInsight1>>();
        // The overall range is the smallest start and the largest end over all trend insights;
        // both stay null when the points map is empty.
        Long startTimeStamp = null, endTimeStamp = null;
        Map<String, Map<Integer, Map<Long, Numeric>>> groupByColumnVSDateData = new LinkedHashMap<String, Map<Integer, Map<Long, Numeric>>>();
        for (Iterator iterator = chartDataPointsMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, Map<String, List<Numeric>>> entry = (Map.Entry<String, Map<String, List<Numeric>>>) iterator.next();
            String colorAxisValue = entry.getKey();
            Map<Integer, Map<Long, Numeric>> dataIndexVSDateData = getTimeStampVSData(entry.getValue());
            groupByColumnVSDateData.put(colorAxisValue, dataIndexVSDateData);
            // Each measure index of the current colour-axis series becomes one TrendInsight1 over
            // that measure's timestamp map, so every measure gets one trend per colour-axis value.
            for (Iterator dateIterator = dataIndexVSDateData.entrySet().iterator(); dateIterator.hasNext();) {
                Map.Entry<Integer, Map<Long, Numeric>> dateEntry = (Map.Entry<Integer, Map<Long, Numeric>>) dateIterator.next();
                Integer yAxisIndex = dateEntry.getKey();

                // Each value list in the chart data must be no longer than yAxisCols; otherwise
                // this lookup throws, and nothing in this call path catches the exception.
                InsightColumn2 yAxisColumn = yAxisCols[yAxisIndex];
                TrendInsight1 trendInsight = new TrendInsight1(colorAxisCol, colorAxisValue, xAxisCol,
                     yAxisColumn, dateEntry.getValue());
                if (trendInsight != null) {
                    // The comparisons below unbox, so each trend must report non-null start and
                    // end timestamps.
                    Long tempStartTimeStamp = trendInsight.getStartTimeStamp();
                    Long tempEndTimeStamp = trendInsight.getEndTimeStamp();
                    if (startTimeStamp == null || tempStartTimeStamp < startTimeStamp) {
                        startTimeStamp = tempStartTimeStamp;
                    }
                    if (endTimeStamp == null || tempEndTimeStamp > endTimeStamp) {
                        endTimeStamp = tempEndTimeStamp;
                    }
                }
                // Trends for the same measure index accumulate in colour-axis iteration order
                // across all series.
                if (yAxisIndexVSTrendInsights.containsKey(yAxisIndex)) {
                    yAxisIndexVSTrendInsights.get(yAxisIndex).add(trendInsight);
                } else {
                    List<TrendInsight1> trendInsights = new ArrayList<TrendInsight1>();
                    trendInsights.add(trendInsight);
                    yAxisIndexVSTrendInsights.put(yAxisIndex, trendInsights);
                }
            }
        }
        return new TrendInsightData1(
            yAxisIndexVSTrendInsights, startTimeStamp, endTimeStamp
        );
    }

    /**
     * To split the per x axis timestamp data into a timestamp to value map for each data index,
     * ordered by timestamp descending
     *
     * @param xAxisVSYAxisData
     * @return
     */
    private static Map<Integer, Map<Long, Numeric>> getTimeStampVSData(
    Map<String, List<Numeric>> xAxisVSYAxisData) {
        // Transposes one series from timestamp-to-values into measure-index-to-timestamp-map. For
        // example, {"100":[5,7], "200":[6,8]} becomes {0:{200:6, 100:5}, 1:{200:8, 100:7}}, with
        // each inner map sorted newest first.
        Map<Integer, Map<Long, Numeric>> timeStampVSDataMap = new LinkedHashMap<Integer, Map<Long, Numeric>>();
        try {
            for (Iterator iterator = xAxisVSYAxisData.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, List<Numeric>> entry = (Map.Entry<String, List<Numeric>>) iterator.next();
                String timeStamp = entry.getKey();
                Long timeStampLong = null;
                // A non-numeric key makes parseLong throw, and a null key fails on the
                // reverse-order TreeMap put. Either exception is caught below, and the entries
                // processed before it are returned.
                if (timeStamp != null) {
                    timeStampLong = Long.parseLong(timeStamp);
                }
                List<Numeric> data = entry.getValue();
                for (int i = 0; i < data.size(); i++) {
                    // A measure index gets its map the first time any timestamp has a value at
                    // that position, so lists of different lengths yield maps of different sizes.
                    if (timeStampVSDataMap.containsKey(i)) {
                        Map<Long, Numeric> timeStampVsData = timeStampVSDataMap.get(i);
                        timeStampVsData.put(timeStampLong, data.get(i));
                    } else {
                        // The reverse-order comparator keeps the newest timestamp first, and a
                        // repeated timestamp overwrites the earlier value.
                        Map<Long, Numeric> timeStampVsData = new TreeMap<Long, Numeric>(Collections.reverseOrder());
                        timeStampVsData.put(timeStampLong, data.get(i));
                        timeStampVSDataMap.put(i, timeStampVsData);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured", e);
        }
        return timeStampVSDataMap;
    }

    /**
     * To check whether the specified column is date column or not
     *
     * @param insightColumn
     * @return
     */
    private static Boolean isDateColumn(InsightColumn2 insightColumn) {
        // Gives three answers: null when the column or its type is missing, true only for the
        // exact DATE type, and false otherwise.
        if (insightColumn == null) {
            return null;
        }
        if (insightColumn.getColumnType() != null) {
            return insightColumn.getColumnType() == ColumnType.DATE;
        }
        return null;
    }

}
