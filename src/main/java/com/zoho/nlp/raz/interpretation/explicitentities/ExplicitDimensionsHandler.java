/*
 * Decides, for each dimension the mapper found, which functions apply to it and how it is added to
 * the dimension and measure sets passed in by the caller. addExplicitDimensionsInfo splits the
 * mapper combination into dimension, measure and criteria entities, notes whether measures are
 * absent and whether a top/bottom criterion is present, and hands each dimension to
 * handleDimensionLocation. That method reads the dimension's ranked functions, which
 * getRankedFunctions can replace with a date function derived from a criterion on the same date
 * column, and its function and sort tokens from the query details. processDimensionLocation then
 * adds a whole table, resolves a table to one of its columns, or adds entities per ranked
 * function. The route depends on whether measures exist, whether a top/bottom criterion exists and
 * whether the function is frequency.
 */
package com.zoho.nlp.raz.interpretation.explicitentities;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.meta.ColumnProperty;
import com.zoho.nlp.function.RankedFunction;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.dbmeta.RankStage;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.raz.EntityCategory;
import com.zoho.nlp.raz.MapperEngineUtil;
import com.zoho.nlp.raz.dataholder.SortType;
import com.zoho.nlp.raz.dataholder.core.QDDimension;
import com.zoho.nlp.raz.dataholder.interpreter.CriteriaInfo;
import com.zoho.nlp.raz.dataholder.interpreter.DimensionInfo;
import com.zoho.nlp.raz.dataholder.interpreter.MeasureInfo;
import com.zoho.nlp.raz.dataholder.ranking.FunctionRank;
import com.zoho.nlp.raz.function.EntityFunction;
import com.zoho.nlp.raz.interpretation.InterpretationUtil;
import com.zoho.nlp.raz.mapper.RAZEntityInfo;
import com.zoho.nlp.raz.mapper.RAZMapperUtil;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;
import com.zoho.nlp.raz.util.RAZUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import opennlp.tools.util.Span;

/*
 * This class is responsible for identifying the dimensions and the default function 
 */
public class ExplicitDimensionsHandler extends AbstractExplicitEntitiesHanlder {

    /**
     * Entity whose metadata supplies the ranked functions for a date dimension given without
     * explicit function tokens; while it is null, the dimension keeps its own functions. As
     * instance state, its value applies to every dimension this handler processes.
     */
    private EntityInfo dateFunctionEntityInformation = null;

    /**
     * The criterion set is only read on this path: getRankedFunctions matches date dimensions
     * against criteria already in it, so criteria must be interpreted before dimensions if a date
     * criterion is to shape a dimension's function.
     */
    public void addExplicitDimensionsInfo(MapperCombination mapperCombination, Map<Integer, QDEntityInfo> idWiseQueryDetails, Set<DimensionInfo> dimensionInfoSet, Set<MeasureInfo> measureInfoSet, Set<CriteriaInfo> criterionInfoSet, Long dbID) throws IOException, Exception {
        RAZEntityInfo[] dimensionEntityInformationArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination, RAZQDEntityType.DIMENSION);
        RAZEntityInfo[] measureEntityInformationArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination, RAZQDEntityType.MEASURE);
        RAZEntityInfo[] criteriaEntityInformationArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination, RAZQDEntityType.CRITERIA);
        Boolean areEmptyMeasures = Boolean.FALSE;
        // Computed once for all dimensions; a top/bottom criterion keeps every dimension out of
        // the no-measure route in processDimensionLocation, even when no measure was mapped.
        Boolean containsTopBotCriteria = containsTopBotCriteria(criteriaEntityInformationArr);
        if (measureEntityInformationArr.length == 0) {
            areEmptyMeasures = Boolean.TRUE;
        }
        // Each dimension gets its own refined array, built from the full array and index i;
        // processDimensionLocation passes that array, rather than the full one, as the dimensions
        // when judging entity categories.
        for (int i = 0; i < dimensionEntityInformationArr.length; i++) {
            EntityInfo[] refinedDimensionEntityInfoArr = removeSpecifiedEntityInfo(dimensionEntityInformationArr, i);
            EntityInfo dimensionEntityInformation = dimensionEntityInformationArr[i];
            handleDimensionLocation(dimensionEntityInformation.getMetaDataInformation(), dimensionInfoSet, measureInfoSet, criterionInfoSet, idWiseQueryDetails, areEmptyMeasures,
                    containsTopBotCriteria, measureEntityInformationArr, dimensionEntityInformationArr, refinedDimensionEntityInfoArr, criteriaEntityInformationArr, dbID);
        }
    }

    private void handleDimensionLocation(MetaDataInfo metaDataInformation, Set<DimensionInfo> dimensionInfoSet, Set<MeasureInfo> measureInfoSet, Set<CriteriaInfo> criterionInfoSet, Map<Integer, QDEntityInfo> idWiseQueryDetails, Boolean areEmptyMeasures, Boolean containsTopBotCriteria, EntityInfo[] measureEntityInfoArr,
            EntityInfo[] dimensionEntityInfoArr, EntityInfo[] refinedDimensionEntityInfoArr, EntityInfo[] criteriaEntityInfoAr, Long dbID) throws Exception {

        Long columnID = metaDataInformation.getColumnID();
        Boolean formulaColumn = Boolean.FALSE;
        ColumnType locationColumnType = null;
        // A null column ID marks a table location, which keeps no formula flag and no column type
        // until processDimensionLocation resolves a column.
        if (columnID != null) {
            ColumnProperty locationColumnProperty = metaDataInformation.getColumnProperty();
            locationColumnType = metaDataInformation.getColumnType();
            formulaColumn = isFormulaColumn(locationColumnProperty);
        }
        List<RankedFunction> rankedFunctions = getRankedFunctions(criterionInfoSet, metaDataInformation);
        Integer dimensionID = metaDataInformation.getUniqueID();
        // The query-details map must hold an entry for the dimension's unique ID, since its span
        // is read unconditionally; function and sort tokens come only from a QDDimension entry and
        // stay null otherwise.
        QDEntityInfo currEntity = idWiseQueryDetails.get(dimensionID);
        String[] functionTokens = null;
        String[][] sortTokens = (String[][]) null;
        Span span = currEntity.getSpan();
        if (currEntity instanceof QDDimension) {
            QDDimension qdDimension = (QDDimension) currEntity;
            functionTokens = qdDimension.getFunctionTokens();
            sortTokens = qdDimension.getSortTokens();
        }
        // Whether the query has more than one explicit dimension or measure
        Boolean containsMultipleDimensionsOrMeasures = containsMultipleDimensionsOrMeasures(idWiseQueryDetails);
        processDimensionLocation(metaDataInformation, formulaColumn, locationColumnType, rankedFunctions, dimensionInfoSet, measureInfoSet, criterionInfoSet, sortTokens, span, areEmptyMeasures,
                containsTopBotCriteria, functionTokens, measureEntityInfoArr, dimensionEntityInfoArr, refinedDimensionEntityInfoArr, criteriaEntityInfoAr, containsMultipleDimensionsOrMeasures, dbID);

    }

    /**
     * Starts from the column's function-stage ranking, which must be a FunctionRank; only date
     * columns that have a column ID can have that list replaced.
     */
    private List<RankedFunction> getRankedFunctions(Set<CriteriaInfo> criteriaInfoSet, MetaDataInfo columnDetails) {
        FunctionRank functionRankHolder = (FunctionRank) columnDetails.getRank(RankStage.Function);
        List<RankedFunction> rankedFunctionsList = functionRankHolder.getFunctionRank();
        RankedFunction orgRankedFunction = null;
        if (rankedFunctionsList.size() > 0) {
            orgRankedFunction = rankedFunctionsList.get(0);
        }
        // To override the existing function to treat date criteria
        Boolean overrideExistingFunction = true;
        // Only an exact rank of 1.0 on the first function blocks the override; an empty list or a
        // lower top rank such as 0.8 lets a matching date criterion replace the list.
        if (orgRankedFunction != null && orgRankedFunction.getFunctionRank().doubleValue() == 1d) {
            overrideExistingFunction = false;
        }

        Long columnID = columnDetails.getColumnID();

        if (columnID != null && columnDetails.getColumnType() == ColumnType.DATE) {
            //Dimension details
            String dimColName = columnDetails.getColumnName();
            String dimTableName = columnDetails.getTableName();
            Iterator iterator = criteriaInfoSet.iterator();
            while (iterator.hasNext()) {
                CriteriaInfo criteriaInfo = (CriteriaInfo) iterator.next();
                String criteriaColName = criteriaInfo.getColumnName();
                String criteriaTableName = criteriaInfo.getTableName();
                // Criteria are matched to the dimension by column name and table name, not by ID.
                if (dimColName.equals(criteriaColName) && dimTableName.equals(criteriaTableName)) {
                    String criteriaFunction = criteriaInfo.getCriteriaType();
                    String translatedCriteriaFunction = InterpretationUtil.getDimensionFunctionUsingDateCriteriaType(criteriaFunction);
                    if (overrideExistingFunction) {
                        // A fresh single-entry list at rank 1.0 replaces the previous list on each
                        // matching criterion, so when several criteria match the same date column,
                        // the last one in the set's iteration order decides the function.
                        RankedFunction rankedFunction = new RankedFunction(translatedCriteriaFunction, null, 1d, Boolean.TRUE);
                        rankedFunctionsList = new ArrayList();
                        rankedFunctionsList.add(rankedFunction);
                    }
                }
            }
        }
        return rankedFunctionsList;
    }

    /**
     * Null and empty token arrays both count as no explicit function.
     */
    private Boolean isExplicitFunctionAbsent(String[] functionTokens) {
        if (functionTokens == null) {
            return Boolean.TRUE;
        }
        if (functionTokens.length == 0) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * TRUE only with more than one dimension and no top/bottom criterion; a single dimension, or
     * any top/bottom criterion, gives FALSE.
     */
    private Boolean canTreatTableAsMeasure(EntityInfo[] dimensionEntityInfoArr, Boolean containsTopBotCriteria) {
        if (dimensionEntityInfoArr.length > 1) {
            if (containsTopBotCriteria) {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * This method is used to process a dimension location and add the resulting entities for each ranked function
     * @throws Exception
     */
    private void processDimensionLocation(MetaDataInfo metaDataInformation, Boolean formulaColumn, ColumnType columnType, List<RankedFunction> rankedFunctions, Set<DimensionInfo> dimensionInfoSet, Set<MeasureInfo> measureInfoSet, Set<CriteriaInfo> criterionInfoSet, String[][] sortTokens, Span colSpan, Boolean areEmptyMeasures, Boolean containsTopBotCriteria, String[] functionTokens,
            EntityInfo[] measureEntityInfoArr, EntityInfo[] dimensionEntityInfoArr, EntityInfo[] refinedDimensionEntityInfoArr, EntityInfo[] criteriaEntityInfoAr, Boolean containsMultipleDimensionsOrMeasures, Long dbID) throws Exception {
        Long clusterID = metaDataInformation.getClusterID();
        Long tableID = metaDataInformation.getTableID();
        Long columnID = metaDataInformation.getColumnID();
        Integer uniqueID = metaDataInformation.getUniqueID();
        Span matchSpan = metaDataInformation.getMatchSpan();
        String query = metaDataInformation.getQuery();
        String preferredEntity = "dimension";
        // The below check is used to verify whether the location is table or not. 
        // The table is added directly only when no external function is present and the query has a single dimension or measure.
        if (RAZUtil.isTableViewAllowed() && !isExternalFunctionPresent(rankedFunctions) && !containsMultipleDimensionsOrMeasures && metaDataInformation.getColumnID() == null) {
            // Adding the table ends processing of this location: no column is resolved and no
            // ranked function is applied.
            addTable(metaDataInformation, colSpan, dimensionInfoSet);
            return;
        }
        if (columnID == null) {
            Boolean status = Boolean.FALSE;
            // For a table location not taken by the shortcut, one column of the table is chosen
            // from the ranked functions, the match span and the query text; a null result drops
            // this dimension entirely. The ranked functions are not recomputed for the chosen
            // column.
            metaDataInformation = getDimensionTableColumn(rankedFunctions, metaDataInformation, matchSpan, query, areEmptyMeasures, functionTokens, uniqueID, dbID, clusterID, tableID);
            if (metaDataInformation == null) {
                return;
            }
            // The formula flag is recomputed because the resolved column's metadata replaces the
            // table's.
            formulaColumn = isFormulaColumn(metaDataInformation.getColumnProperty());
        }

        // The categories are judged with all measures and criteria together with the refined
        // dimension array, not the full one.
        Set<EntityCategory> possibleEntityCategories = MapperEngineUtil.getPossibleEntityType(measureEntityInfoArr, refinedDimensionEntityInfoArr, criteriaEntityInfoAr, metaDataInformation, dbID, clusterID);

        /*
         * If user has not specified any function for date
         * column we have to take the function of the date function entity.
         */
        if (metaDataInformation.getColumnType() == ColumnType.DATE && isExplicitFunctionAbsent(functionTokens)) {
            // The date entity's functions are ranked against the same criteria set, so a date
            // criterion on that entity's column can still override them.
            if (dateFunctionEntityInformation != null) {
                MetaDataInfo tempMetaDataInformation = dateFunctionEntityInformation.getMetaDataInformation();
                List<RankedFunction> tempRankedFunctions = getRankedFunctions(criterionInfoSet, tempMetaDataInformation);
                rankedFunctions = tempRankedFunctions;
            }

        }
        // Column type is re-read from the current metadata, since the passed-in value is null for
        // a table location and a resolved column has its own type.
        columnType = metaDataInformation.getColumnType();
        for (RankedFunction rankedFunction : rankedFunctions) {
            Span functionSpan = rankedFunction.getFunctionSpan();
            // The sort type depends only on the sort tokens, so every ranked function of this
            // dimension gets the same sort type.
            SortType sortType = getSortType(sortTokens, null);
            Double functionRank = rankedFunction.getFunctionRank();
            String function = rankedFunction.getFunction();
            EntityFunction.EntityFunctionType reportsFunctionType = EntityFunction.getEntityFunctionType(function);
            // The order of branches matters: with no measures and no top/bottom criterion, every
            // function, frequency included, goes through addEntity with dimension as the preferred
            // entity. Only otherwise is frequency split out, and the remaining functions are
            // routed by their reports function type without a preferred entity. Example: no
            // measures plus a top/bottom criterion sends frequency to addEntitiesUsingFrequency.
            if (areEmptyMeasures && !containsTopBotCriteria) {
                addEntity(reportsFunctionType, metaDataInformation, function, formulaColumn, columnType, functionRank, dimensionInfoSet, measureInfoSet, sortType, colSpan, functionSpan, possibleEntityCategories, preferredEntity);
            } else if (function.equals("frequency")) {
                addEntitiesUsingFrequency(metaDataInformation, formulaColumn, columnType, functionRank, dimensionInfoSet, measureInfoSet, sortType, colSpan, functionSpan, possibleEntityCategories, preferredEntity);
            } else {
                addEntityBasedOnReportsFuntionType(reportsFunctionType, metaDataInformation, function, formulaColumn, columnType, functionRank, dimensionInfoSet, measureInfoSet, sortType, colSpan, functionSpan, possibleEntityCategories);
            }

        }
    }

}
