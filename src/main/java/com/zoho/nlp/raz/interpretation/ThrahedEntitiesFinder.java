/*
 * Turns query criteria that were thrashed into a top/bottom reading into top/bottom filters on the
 * query. For each sub-holder of a criterion, handleTopBotThrashedEntity joins the standardized
 * tokens and translates them as a top/bottom criterion. It groups the resulting report filters by
 * filter type with getCriteriaValue and, when any group exists, asks
 * getBestMetaDataInfoForTopBotCriteria for the column to rank by. That column is the first usable
 * explicit measure, or else the first measure-type column of the base table (or its cluster). One
 * criterion per filter type is then added to the passed RAZQuery, the only shared state this code
 * changes.
 */
package com.zoho.nlp.raz.interpretation;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.datamodel.meta.ColumnProperty;
import com.zoho.nlp.function.RankedFunction;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.raz.dataholder.Criteria;
import com.zoho.nlp.raz.dataholder.RAZQuery;
import com.zoho.nlp.raz.dataholder.core.QDCriteria;
import com.zoho.nlp.raz.dataholder.core.QDCriteriaSubHolder;
import com.zoho.nlp.raz.dataholder.interpreter.CriteriaInfo;
import com.zoho.nlp.raz.dataholder.interpreter.DimensionInfo;
import com.zoho.nlp.raz.dataholder.interpreter.MeasureInfo;
import com.zoho.nlp.raz.function.EntityFunction;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.translation.TranslationEngine;
import com.zoho.nlp.translation.datastructure.StandardCriteria;
import com.zoho.nlp.translation.plugin.TranslationPlugin;
import com.zoho.nlp.translation.plugin.reports.ReportsFilter;
import com.zoho.nlp.translation.querydetails.TranslationQueryDetails;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThrahedEntitiesFinder {
    private static final Logger LOGGER = Logger.getLogger(ThrahedEntitiesFinder.class.getName());

    // This method is used to find the best candidate column which matches with the particular
    // TopBot criteria.
    private MetaDataInfo getBestMetaDataInfoForTopBotCriteria(Set<DimensionInfo> dimensionInfoSet, Set<MeasureInfo> measureInfoSet, Long dbID) {
        IDHolder baseIDHolder = null;
        MetaDataInfo bestMeasureColumn = null;
        try {
            if (measureInfoSet.size() > 0) {
                Iterator iterator = measureInfoSet.iterator();
                while (iterator.hasNext()) {
                    MeasureInfo measureInfo = (MeasureInfo) iterator.next();
                    ColumnType columnType = measureInfo.getColumnType();
                    ColumnProperty columnProperty = measureInfo.getMetaDataInformation().getColumnProperty();

                    // Returns at the first measure whose column type is known and whose column is
                    // neither a lookup nor a primary column; the result is fetched from
                    // DataModelAPI by cluster, table and column ID, not taken from the measure's
                    // own metadata.
                    if (columnType != null && columnProperty != ColumnProperty.LOOKUP && columnProperty != ColumnProperty.PRIMARY) {
                        MetaDataInfo tempMetaDataInfo = measureInfo.getMetaDataInformation();
                        return DataModelAPI.getMetaCandidate(dbID, tempMetaDataInfo.getClusterID(), tempMetaDataInfo.getTableID(), tempMetaDataInfo.getColumnID());

                    }
                    // Reached only for measures that were skipped, so when none qualifies the base
                    // table is that of the last measure in iteration order.
                    baseIDHolder = measureInfo.getMetaDataInformation().getIDHolder();
                }
            }
            // A dimension takes priority over any measure for the base table: the first dimension
            // in iteration order replaces the ID holder set above.
            if (dimensionInfoSet.size() > 0) {
                Iterator iterator = dimensionInfoSet.iterator();
                if (iterator.hasNext()) {
                    DimensionInfo dimensionInfo = (DimensionInfo) iterator.next();
                    baseIDHolder = dimensionInfo.getMetaDataInformation().getIDHolder();
                }
            }
            // With neither measures nor dimensions the ID holder stays null and the method returns
            // null.
            if (baseIDHolder != null) {
                MetaDataInfo[] tableColumns = DataModelAPI.getAllColumnsFromTable(dbID, baseIDHolder.getClusterID(), baseIDHolder.getTableID(), Boolean.TRUE);
                // Only measure-type columns are kept, and the first element of the restricted
                // array is chosen, so the order returned by the data model decides the pick; a
                // table whose columns are all non-measure types leaves the choice to the cluster
                // list below.
                tableColumns = RAZUtil.getRestrictedColumns(tableColumns, RAZUtil.getMeasureColumnTypes());
                if (tableColumns.length > 0) {
                    bestMeasureColumn = tableColumns[0];
                }
                // The cluster-wide list is checked after the table list and is used only when the
                // table yields no measure-type column.
                MetaDataInfo[] clusterColumns = DataModelAPI.getAllColumns(dbID, baseIDHolder.getClusterID(), Boolean.TRUE);
                clusterColumns = RAZUtil.getRestrictedColumns(clusterColumns, RAZUtil.getMeasureColumnTypes());
                if (bestMeasureColumn == null && clusterColumns.length > 0) {
                    bestMeasureColumn = clusterColumns[0];
                }

            }
        } catch (Exception e) {
            // Any failure is logged and swallowed; a column already picked from the table before
            // the failure is still returned, otherwise null.
            LOGGER.log(Level.SEVERE, "Exception occured while finding the column for the thrashed top bot entity", e);
        }
        return bestMeasureColumn;
    }

    /**
     * This method is used to handle if entity is thrashed to top bot criteria
     *
     */
    private Boolean handleTopBotThrashedEntity(QDCriteria qdCriteria, Set<MeasureInfo> measureInfoSet, Set<DimensionInfo> dimensionInfoSet, Set<CriteriaInfo> criteriaInfoSet, RAZQuery query, Long dbID, Long clusterID) {
        try {
            QDCriteriaSubHolder[] qdCriteriaSubHolders = qdCriteria.getQDCriteriaSubHolders();
            // Each sub-holder is translated on its own, so a criterion with several sub-holders
            // can add criteria from each of them to the same query.
            for (QDCriteriaSubHolder qdCriteriaSubHolder : qdCriteriaSubHolders) {
                String rawCriteria = DataModelUtil.concatStrValues(qdCriteriaSubHolder.getStandardizedTokens());
                if (rawCriteria != null) {
                    // A new engine bound to the reports plugin is built for each sub-holder, and a
                    // top/bottom translation is requested for the joined tokens.
                    TranslationEngine translationEngine = new TranslationEngine(TranslationPlugin.ZohoPlugin.ZOHO_REPORTS);
                    TranslationQueryDetails transaltionQueryDetails = translationEngine.translate(rawCriteria, TranslationEngine.TranslationType.TOP_BOTTOM_CRITERIA);
                    StandardCriteria stdCriteria = transaltionQueryDetails.getCriteria();
                    ReportsFilter[] reportsFilters = null;
                    Boolean isCriteriaIncluded = Boolean.TRUE;
                    // The inclusion flag applies to every criterion built from this sub-holder, so
                    // an excluded criterion yields criteria marked as not included.
                    if (qdCriteria.isCriterionNeedToBeExclude()){
                        isCriteriaIncluded = Boolean.FALSE;
                    }
                    // Plugin filters are cast to ReportsFilter[]; without them this sub-holder
                    // adds nothing.
                    if(transaltionQueryDetails.getPluginFilters() != null){
                       reportsFilters = (ReportsFilter[])transaltionQueryDetails.getPluginFilters();
                    }
                    if (reportsFilters != null) {
                        Map<String, Set<String>> criteriaTypeVSCriteriaValues = getCriteriaValue(reportsFilters);
                        if (criteriaTypeVSCriteriaValues.size() > 0) {
                            // The best column is looked up again for each sub-holder that yields
                            // filters; a null result skips the sub-holder while the method still
                            // returns TRUE.
                            MetaDataInfo bestMeasureColumn = getBestMetaDataInfoForTopBotCriteria(dimensionInfoSet, measureInfoSet, dbID);
                            if (bestMeasureColumn != null) {
                                Boolean isFormulaColumn = Boolean.FALSE;
                                if (bestMeasureColumn.getColumnProperty() == ColumnProperty.FORMULA_COLUMN) {
                                    isFormulaColumn = Boolean.TRUE;
                                }
                                // One ranked function, built for the top/bottom criteria type on
                                // the chosen column, is shared by all criteria from this
                                // sub-holder.
                                RankedFunction rankedFunction = EntityFunction.getCriteriaFunction(bestMeasureColumn, null, null, QDCriteria.QDCriteriaType.TOP_BOTTOM_CRITERIA, dbID);
                                Iterator iterator = criteriaTypeVSCriteriaValues.entrySet().iterator();
                                while (iterator.hasNext()) {
                                    Map.Entry<String, Set<String>> entry = (Map.Entry) iterator.next();
                                    String criteriaType = entry.getKey();
                                    Set<String> criteriaValues = entry.getValue();

                                    // One criterion is added per filter type: filters grouped as
                                    // {top=[5], bottom=[3]} add two criteria, each carrying its
                                    // own value set plus the translated standard criteria.
                                    CriteriaInfo criteriaInfo = new CriteriaInfo(bestMeasureColumn, rankedFunction.getFunction(), criteriaValues, criteriaType, isCriteriaIncluded, isFormulaColumn, Boolean.TRUE, stdCriteria, null, null, null, null, Boolean.TRUE);
                                    Criteria criteria = PopulateQuery.getCriteria(criteriaInfo, dbID, clusterID);
                                    query.addCriteria(criteria);
                                }

                            }
                        }

                    }

                }
            }
            // TRUE means no exception was thrown, not that any criterion was added.
            return Boolean.TRUE;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while resolving thrashed entity top bot", e);
        }
        // On failure, criteria already added to the query stay there.
        return Boolean.FALSE;
    }

    /**
     * Groups filter values by filter type, keeping the first-seen order of both types and values;
     * filters with a null value or type are skipped and repeated values collapse. Example:
     * (top,5), (top,5), (bottom,3) gives {top=[5], bottom=[3]}; a null array gives an empty map.
     */
    private Map<String, Set<String>> getCriteriaValue(ReportsFilter[] reportsFilterArr) {
        Map<String, Set<String>> criteriaTypeVSCriteriaValues = new LinkedHashMap();
        if (reportsFilterArr != null) {
            for (ReportsFilter reportsFilter : reportsFilterArr) {
                String criteriaValue = reportsFilter.getValue();
                String criteriaType = reportsFilter.getFilterType();
                if (criteriaValue != null && criteriaType != null) {
                    if (criteriaTypeVSCriteriaValues.containsKey(criteriaType)) {
                        criteriaTypeVSCriteriaValues.get(criteriaType).add(criteriaValue);
                    } else {
                        Set<String> criteriaValues = new LinkedHashSet();
                        criteriaValues.add(criteriaValue);
                        criteriaTypeVSCriteriaValues.put(criteriaType, criteriaValues);
                    }
                }
            }
        }
        return criteriaTypeVSCriteriaValues;
    }

    /**
     * Returns the first dimension in the set's iteration order, or null for a null or empty set.
     */
    private DimensionInfo getTopMostDimensionInfo(Set<DimensionInfo> dimensionInfoSet) {
        if (dimensionInfoSet != null) {
            Iterator iterator = dimensionInfoSet.iterator();
            if (iterator.hasNext()) {
                return (DimensionInfo) iterator.next();
            }
        }
        return null;
    }

    /**
     * Joins the strings with single spaces and trims the result: ["top", "5"] builds " top 5" and
     * returns "top 5"; an empty array gives "" and a null array gives null.
     */
    private String concatString(String[] strArr) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (strArr != null) {
            for (int i = 0; i < strArr.length; i++) {
                stringBuilder.append(" ").append(strArr[i]);
            }
            return stringBuilder.toString().trim();
        }
        return null;
    }

    /**
     * Appends each row's space-joined text with no separator between rows, so
     * [["top","5"],["sales"]] gives "top 5sales"; a null row adds the text "null", as
     * StringBuilder.append does for a null String.
     */
    private String concatString(String[][] strArr) {
        StringBuilder stringBuilder = new StringBuilder("");

        for (int i = 0; i < strArr.length; i++) {
            stringBuilder.append(concatString(strArr[i]));
        }

        return stringBuilder.toString();
    }

}
