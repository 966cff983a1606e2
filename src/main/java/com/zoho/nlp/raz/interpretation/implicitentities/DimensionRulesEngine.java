/*
 * Adjusts the measure, dimension and criteria sets of an interpreted query in place, adding
 * implicit entities around the dimensions. applyRules runs four passes in a fixed order, and each
 * pass reads the sets as the earlier passes left them. First, a lone non-numeric dimension that
 * also appears in a criterion is swapped for a table entity or a representative column of its
 * table. Second, a lone boolean dimension with no measure is also added as a measure. Third, date
 * dimensions with an exact explicit function gain a relative date criterion. Fourth, measures
 * using a window function with no dimension gain the best date column as a dimension.
 */
package com.zoho.nlp.raz.interpretation.implicitentities;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.datamodel.meta.ColumnProperty;
import com.zoho.nlp.function.RankedFunction;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.raz.dataholder.core.QDDimension;
import com.zoho.nlp.raz.dataholder.core.QDMeasure;
import com.zoho.nlp.raz.dataholder.interpreter.CriteriaInfo;
import com.zoho.nlp.raz.dataholder.interpreter.DimensionInfo;
import com.zoho.nlp.raz.dataholder.interpreter.MeasureInfo;
import com.zoho.nlp.raz.dataholder.interpreter.VisualizationTypeInfo;
import com.zoho.nlp.raz.datamodelapi.RAZDataModelAPI;
import com.zoho.nlp.raz.function.EntityFunction;
import com.zoho.nlp.raz.interpretation.InterpretationEngineConstants;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class DimensionRulesEngine extends AbstractRulesEngine {

    /**
     * This method is used to apply rules associate with implicit enitites of Dimension information
     */
    @Override
    public void applyRules(Set<MeasureInfo> measureInfoSet, Set<DimensionInfo> dimensionInfoSet, Set<CriteriaInfo> criteriaInfoSet, MapperCombination mapperCombination, Map<Integer, QDEntityInfo> idQDEntityMap, VisualizationTypeInfo visualizationType,Long dbID,Long clusterID) throws Exception {

        NLPTracer.addMessageAction("ImplicitEntitesHandler.applyDimensionRules", new StringTrace("applying dimensionRules."));

        /* Handle  0) There is only one dimension , and no measure.  User wants to see List of Dimension entities */
        if(dimensionInfoSet.size() == 1 && measureInfoSet.isEmpty()){
            // With exactly one element in the set, the first element in iteration order is the
            // only dimension.
            DimensionInfo dimensionInfo = getTopDimensionInfo(dimensionInfoSet);
            // The swap happens only when some criterion uses the same column, compared by IDHolder
            // equality; a dimension without a matching criterion is left unchanged.
            if(dimensionInfo != null && isCriteriaColumnUsedForDimension(dimensionInfo, criteriaInfoSet)){
                Long columnID = dimensionInfo.getMetaDataInformation().getColumnID();
                ColumnType columnType = dimensionInfo.getMetaDataInformation().getColumnType();
                // Table-level entities (null column ID), numeric columns and percent columns are
                // kept as they are.
                if (columnID != null && !DataModelUtil.isEntityTypeNumeric(columnType) && !DataModelUtil.isEntityTypePercent(columnType)) {
                    // The unique ID and IDHolder are read before the dimension is removed, because
                    // the later steps still need them.
                    Integer dimensionID = dimensionInfo.getMetaDataInformation().getUniqueID();
                    IDHolder dimensionIDHolder = dimensionInfo.getMetaDataInformation().getIDHolder();
                    // The original dimension is removed before any replacement is looked up, so if
                    // no replacement column is found below, the dimension set is left empty.
                    dimensionInfoSet.remove(dimensionInfo);

                    // When table view is allowed, the whole table is added in place of the column,
                    // requested with a null column ID.
                    if(RAZUtil.isTableViewAllowed()){
                        MetaDataInfo tableMetaDataInfo = DataModelAPI.getMetaCandidate(dbID, dimensionIDHolder.getClusterID(), dimensionIDHolder.getTableID(), null);
                        addTable(tableMetaDataInfo, null, dimensionInfoSet);
                    }
                    else{
                        MetaDataInfo bestMetaDataInformation = null;

                        // The replacement column is chosen in this order: the table's default
                        // dimension column, then the first primary column, then the first column
                        // of the table.
                        bestMetaDataInformation = RAZDataModelAPI.getDefaultDimensionMetaCandidates(dbID, dimensionIDHolder.getClusterID(), dimensionIDHolder.getTableID());

                        if(bestMetaDataInformation == null){
                            MetaDataInfo[] primaryColumns = DataModelAPI.getPrimaryColumns(dbID, dimensionIDHolder.getClusterID(), dimensionIDHolder.getTableID());
                            if(primaryColumns != null && primaryColumns.length > 0){
                                bestMetaDataInformation = primaryColumns[0];
                            }
                        }

                        if(bestMetaDataInformation == null){
                            MetaDataInfo[] bestTextColumns = DataModelAPI.getAllColumnsFromTable(dbID,dimensionIDHolder.getClusterID(), dimensionIDHolder.getTableID());
                            if(bestTextColumns != null && bestTextColumns.length > 0){
                                bestMetaDataInformation = bestTextColumns[0];
                            }
                        }
                        if(bestMetaDataInformation != null){
                            // The chosen column's candidate is fetched again by cluster, table and
                            // column ID before it is used.
                            MetaDataInfo newMetaDataInfo = DataModelAPI.getMetaCandidate(dbID, bestMetaDataInformation.getClusterID(), bestMetaDataInformation.getTableID(), bestMetaDataInformation.getColumnID());

                            if(newMetaDataInfo != null){

                                // The first entry of the ranked dimension functions for the new
                                // column is taken as its function.
                                RankedFunction rankedFunction = EntityFunction.getDimensionFunctions(newMetaDataInfo, null, null, dbID)[0];
                                Boolean isFormulaColumn = Boolean.FALSE;
                                if(newMetaDataInfo.getColumnProperty() == ColumnProperty.FORMULA_COLUMN){
                                    isFormulaColumn = Boolean.TRUE;
                                }

                                // The entity that produced the removed dimension has its
                                // thrashed-entity check turned off, whether it was mapped as a
                                // QDDimension or a QDMeasure; other entity types are untouched.
                                if(dimensionID != null && idQDEntityMap.containsKey(dimensionID)){
                                    Object obj = idQDEntityMap.get(dimensionID);

                                    if (obj instanceof QDDimension){
                                        QDDimension qdDimension = (QDDimension) obj;
                                        qdDimension.setThrashedEntityCheckEnabled(Boolean.FALSE);
                                    }else if (obj instanceof QDMeasure){
                                        QDMeasure qdMeasure = (QDMeasure) obj;
                                        qdMeasure.setThrashedEntityCheckEnabled(Boolean.FALSE);
                                    }
                                }
                                addDimensionInfo(measureInfoSet, dimensionInfoSet, criteriaInfoSet, newMetaDataInfo, rankedFunction.getFunction(), Boolean.FALSE, null, null, dbID, clusterID);
                            }
                        }
                    }
                }
            }
        }

        /* Bool(Group by bool) - When there is only one dimension and no measure and the dimension is bool,
                 add the bool column as a measure as well.
        */
        if(dimensionInfoSet.size() == 1 && measureInfoSet.isEmpty()){
            // This pass sees the set after the first pass, so the dimension examined may be the
            // replacement column; with size 1 it is never null here.
            DimensionInfo dimensionInfo = getTopDimensionInfo(dimensionInfoSet);
            MetaDataInfo metaDataInformation = dimensionInfo.getMetaDataInformation();
            if(metaDataInformation.getColumnID() != null){

                // The measure function is computed for any column, but it is used only when the
                // column is boolean.
                RankedFunction rankedFunction = EntityFunction.getMeasureFunction(metaDataInformation, null, null, dbID);

                // A boolean dimension is added as a measure on the same column, so the query both
                // groups by and measures that column.
                if(metaDataInformation.getColumnType().equals(ColumnType.BOOLEAN))
                    addMeasureInfo(measureInfoSet, dimensionInfoSet, criteriaInfoSet, metaDataInformation, rankedFunction.getFunction(), Boolean.FALSE, null, null, dbID, clusterID);
            }
        }

        /* Date Group By Criteria */
        for (DimensionInfo dimensionInfo : dimensionInfoSet) {
            // Dimensions without a column ID, such as table entities, are skipped.
            Long columnID = dimensionInfo.getMetaDataInformation().getColumnID();
            if(columnID != null){
                String function = dimensionInfo.getFunction();
                Boolean isFormulaColumn = dimensionInfo.isFormulaColumn();
                ColumnType locationColumnType = dimensionInfo.getColumnType();
                Double functionRank = dimensionInfo.getFunctionRank();

                /* LastNDays date group*/
                if(locationColumnType == ColumnType.DATE && functionRank.equals(InterpretationEngineConstants.EXACT_EXPLICIT_FUNCTION)){
                    // Only date dimensions whose function rank equals EXACT_EXPLICIT_FUNCTION get
                    // an implicit date criterion.
                    addImplicitCriteriaForDateDimension(measureInfoSet, dimensionInfoSet, criteriaInfoSet, function, dimensionInfo.getMetaDataInformation(), isFormulaColumn, dbID, clusterID);
                }
            }
        }

        // This runs last, so a dimension added by any earlier pass prevents the implicit date
        // dimension.
        if(containsWindowFunction(measureInfoSet) && !containsDimension(dimensionInfoSet)){
            addImplicitDimensionForWindowFunction(measureInfoSet, dimensionInfoSet, criteriaInfoSet, mapperCombination, dbID, clusterID);
        }
    }

    /**
     * Returns the first element in iteration order, or null for an empty set; the loop body
     * returns on its first pass.
     */
    private DimensionInfo getTopDimensionInfo(Set<DimensionInfo> dimensionInfoSet){

        for(Iterator<DimensionInfo> iterator = dimensionInfoSet.iterator(); iterator.hasNext();){
            return iterator.next();
        }
        return null;
    }

    /**
     * Returns TRUE as soon as any criterion's IDHolder equals the dimension's IDHolder, and FALSE
     * when the dimension is null or there are no criteria.
     */
    private Boolean isCriteriaColumnUsedForDimension(DimensionInfo dimensionInfo, Set<CriteriaInfo> criteriaInfoSet){

        if(dimensionInfo != null && criteriaInfoSet.size() > 0){
            IDHolder dimensionIDHolder = dimensionInfo.getMetaDataInformation().getIDHolder();

            for(CriteriaInfo criteriaInfo : criteriaInfoSet){
                IDHolder criteriaIDHolder = criteriaInfo.getMetaDataInformation().getIDHolder();
                if(dimensionIDHolder.equals(criteriaIDHolder)){
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Matches criteria by table name and column name strings, not by IDs.
     */
    private Boolean isCriteriaAlreadyExist(Set<CriteriaInfo> criteriaInfoSet , MetaDataInfo columnDetails){
        String tableName = columnDetails.getTableName();
        String columnName = columnDetails.getColumnName();

        for(Iterator<CriteriaInfo> iterator = criteriaInfoSet.iterator(); iterator.hasNext();){
            CriteriaInfo criteriaInfo = iterator.next();
            if(criteriaInfo.getTableName().equals(tableName) && criteriaInfo.getColumnName().equals(columnName)){
                return true;
            }
        }
        return false;
    }

    /**
     * The best date column from RAZUtil for the mapper combination becomes a new dimension using
     * its top-ranked function; nothing is added when no date column is found.
     */
    private void addImplicitDimensionForWindowFunction(Set<MeasureInfo> measureInfoSet, Set<DimensionInfo> dimensionInfoSet, Set<CriteriaInfo> criteriaInfoSet, MapperCombination mapperCombination, Long dbID,Long clusterId) throws Exception {

        MetaDataInfo bestDateColumn = RAZUtil.getBestDateColumn(mapperCombination, dbID, clusterId);
        if (bestDateColumn != null) {
            RankedFunction rankedFunction = EntityFunction.getDimensionFunctions(bestDateColumn, null, null, dbID)[0];
            DimensionInfo dimensionInfo = new DimensionInfo(bestDateColumn, rankedFunction.getFunction(), false, false, null, null);
            dimensionInfo.setFunctionRank(rankedFunction.getFunctionRank());
            dimensionInfo.setColumnType(bestDateColumn.getColumnType());
            // The dimension is put straight into the set rather than through addDimensionInfo, so
            // its function rank and column type are set by hand beforehand.
            dimensionInfoSet.add(dimensionInfo);
        }
    }

    /**
     * Adds a relative date criterion on a date dimension's column, whose range depends on the
     * dimension's date function.
     */
    private void addImplicitCriteriaForDateDimension(Set<MeasureInfo> measureInfoSet, Set<DimensionInfo> dimensionInfoSet, Set<CriteriaInfo> criteriaInfoSet, String dateFunction,MetaDataInfo columnDetails, Boolean isFormulaColumn, Long dbID,Long clusterID) {
        NLPTracer.addMessageAction("ImplicitEntitesHandler.addImplicitCriteriaToDateDimension", new StringTrace("applying implicit criteria to date dimension"));

        // No criterion is added when one already exists on the same table and column, or when the
        // date column is the only entity (no measures and a single dimension).
        Boolean criteriaAlreadyExists = isCriteriaAlreadyExist(criteriaInfoSet, columnDetails);

        // Will not add criteria when criteria with same date column already exist
        if (!criteriaAlreadyExists && (measureInfoSet.size() > 0 || dimensionInfoSet.size() > 1)) {
            String function = "relative";
            String criteriaType = null;
            Set<String> criteriaValue = new LinkedHashSet<String>();
            Boolean isCriteriaIncluded = Boolean.TRUE;

            // When this setting is off, criteriaType stays null and nothing is added. For example,
            // "absmonth" gives type "month" with the value "Last 24 Months". Any function not
            // listed in the switch also adds nothing.
            if(RAZUtil.useImplicitDateCriteriaForDateFunction()) {
                switch (dateFunction) {
                    case "hour":
                        criteriaType = "day";
                        criteriaValue.add("Today");
                        break;
                    case "fulldate":
                        criteriaType = "day";
                        criteriaValue.add("Last 30 Days");
                        break;
                    case "datetime":
                        criteriaType = "day";
                        criteriaValue.add("Last 30 Days");
                        break;
                    case "absweek":
                        criteriaType = "week";
                        criteriaValue.add("Last 100 Weeks");
                        break;
                    case "absmonth":
                        criteriaType = "month";
                        criteriaValue.add("Last 24 Months");
                        break;
                    case "absquarter":
                        criteriaType = "quarter";
                        criteriaValue.add("Last 10 Quarters");
                        break;
                    case "year":
                        criteriaType = "year";
                        criteriaValue.add("Last 10 Years");
                        break;
                }
            }

            if (criteriaType != null) {
                // The criterion is included (not excluded) and is added through the shared helper,
                // together with the current measure and dimension sets.
                CriteriaInfo criteriaInfo = new CriteriaInfo(columnDetails, function, criteriaValue,criteriaType, isCriteriaIncluded, isFormulaColumn, Boolean.FALSE, null, null, null, null, null, Boolean.FALSE);
                addToCriteriaInfoList(measureInfoSet, dimensionInfoSet, criteriaInfoSet, criteriaInfo, Boolean.FALSE, null, null, null, null, null, dbID, clusterID);
            }
        }
    }
}
