/*
 * Turns each measure entity of a mapper combination into measure, dimension or table entries in
 * the sets passed in by the caller. addExplicitMeasuresInfo splits the combination into measure,
 * dimension and criteria arrays and computes two flags once for the whole query: whether there are
 * no dimensions, and whether a top/bottom criterion exists. It then calls handleMeasureLocation
 * for each measure, which reads the column type, formula flag, ranked functions and query-detail
 * tokens. processMeasureLocation either adds the whole table, or resolves a column when none is
 * set, and then adds one entry for each ranked function.
 */
package com.zoho.nlp.raz.interpretation.explicitentities;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.DataModelUtil;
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
import com.zoho.nlp.raz.dataholder.core.QDMeasure;
import com.zoho.nlp.raz.dataholder.interpreter.CriteriaInfo;
import com.zoho.nlp.raz.dataholder.interpreter.DimensionInfo;
import com.zoho.nlp.raz.dataholder.interpreter.MeasureInfo;
import com.zoho.nlp.raz.dataholder.ranking.FunctionRank;
import com.zoho.nlp.raz.function.EntityFunction;
import com.zoho.nlp.raz.mapper.RAZEntityInfo;
import com.zoho.nlp.raz.mapper.RAZMapperUtil;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;
import com.zoho.nlp.raz.util.RAZUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import opennlp.tools.util.Span;

public class ExplicitMeasuresHandler extends AbstractExplicitEntitiesHanlder {


	public void addExplicitMeasuresInfo(MapperCombination mapperCombination,
			Map<Integer, QDEntityInfo> idWiseQueryDetails, Set<DimensionInfo> dimensionInfoSet,
			Set<MeasureInfo> measureInfoSet, Set<CriteriaInfo> criterionInfoSet, Long dbID) throws IOException, Exception {
		RAZEntityInfo[] measureEntityInfoArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination,RAZQDEntityType.MEASURE);
		RAZEntityInfo[] dimensionEntityInfoArr=RAZMapperUtil.getTargetEntityInfo(mapperCombination,RAZQDEntityType.DIMENSION);
		RAZEntityInfo[] criteriaEntityInfoArr=RAZMapperUtil.getTargetEntityInfo(mapperCombination,RAZQDEntityType.CRITERIA);
		Boolean areEmptyDimensions = Boolean.FALSE;//this variable is to validate the absent of dimensions across the report 
		Boolean containsTopBotCriteria  = containsTopBotCriteria(criteriaEntityInfoArr);
		// The flag is true only when the mapper yields no dimension entities, and the same value
		// is used for every measure.
		if(dimensionEntityInfoArr.length==0) {
			areEmptyDimensions= Boolean.TRUE;
		}
		for(int i=0;i<measureEntityInfoArr.length;i++) {
			EntityInfo measureEntityInformation = measureEntityInfoArr[i];
			// For index i both arrays are passed on; only the array from removeSpecifiedEntityInfo
			// reaches getPossibleEntityType.
			RAZEntityInfo[] refinedMeasureEntityInfoArr = removeSpecifiedEntityInfo(measureEntityInfoArr,i);
			handleMeasureLocation(measureEntityInformation.getMetaDataInformation(),measureInfoSet,idWiseQueryDetails,dimensionInfoSet,
					criterionInfoSet,areEmptyDimensions,containsTopBotCriteria,measureEntityInfoArr,refinedMeasureEntityInfoArr,
					dimensionEntityInfoArr,criteriaEntityInfoArr,dbID);
		}
	}


	private void handleMeasureLocation(MetaDataInfo columnDetails,Set<MeasureInfo> measureInfoSet,
			Map<Integer, QDEntityInfo> idWiseQueryDetails, Set<DimensionInfo> dimensionInfoSet,
			Set<CriteriaInfo> criterionInfoSet,Boolean areEmptyDimensions,Boolean containsTopBotCriteria,
			RAZEntityInfo[] measureEntityInfoArr,RAZEntityInfo[] refinedMeasureEntityInfoArr,
			RAZEntityInfo[] dimensionEntityInfoArr,RAZEntityInfo[] criteriaEntityInfoAr,Long dbID) throws Exception {
		Boolean formulaColumn = Boolean.FALSE;
		ColumnType locationColumnType =null;
		Long columnID = columnDetails.getColumnID();
		// With no column ID the metadata describes a table rather than a column, so the formula
		// flag stays false and the column type stays null.
		if(columnID!=null) {
			ColumnProperty locationColumnProperty = columnDetails.getColumnProperty();
			locationColumnType = columnDetails.getColumnType();
			formulaColumn=isFormulaColumn(locationColumnProperty);
		}
		// The Function-stage rank must be a FunctionRank, or the cast throws.
		FunctionRank functionRankHolder =(FunctionRank) columnDetails.getRank(RankStage.Function);
		List<RankedFunction> rankedFunctions=functionRankHolder.getFunctionRank();
		Integer measureID = columnDetails.getUniqueID();
		// The map must hold a QDMeasure under this measure's unique ID; otherwise the cast throws,
		// or reading the tokens below fails on null.
		QDMeasure qdMeasure =(QDMeasure) idWiseQueryDetails.get(measureID);
		// This is computed from the whole query-detail map, so it gives the same result for every
		// measure.
		Boolean containsMultipleDimensionsOrMeasures = containsMultipleDimensionsOrMeasures(idWiseQueryDetails);
		processMeasureLocation(columnDetails,formulaColumn,locationColumnType,rankedFunctions, measureInfoSet, qdMeasure.getSortTokens(), qdMeasure.getSpan(), qdMeasure.getFunctionTokens(), 
				dimensionInfoSet,criterionInfoSet,areEmptyDimensions,containsTopBotCriteria,measureEntityInfoArr,refinedMeasureEntityInfoArr,
				dimensionEntityInfoArr,criteriaEntityInfoAr,containsMultipleDimensionsOrMeasures,dbID);
	}


	private void processMeasureLocation(MetaDataInfo metaDataInformation, Boolean formulaColumn,
			ColumnType columnType, List<RankedFunction> rankedFunctions, Set<MeasureInfo> measureInfoSet, String[][] sortTokens, Span colSpan,
			String[][] functionTokens, Set<DimensionInfo> dimensionInfoSet, Set<CriteriaInfo> criterionInfoSet,
			Boolean areEmptyDimensions, Boolean containsTopBotCriteria, RAZEntityInfo[] measureEntityInfoArr,
			RAZEntityInfo[] refinedMeasureInfoArr, RAZEntityInfo[] dimensionEntityInfoArr, RAZEntityInfo[] criteriaEntityInfoAr,
			Boolean containsMultipleDimensionsOrMeasures, Long dbID) throws Exception {
		Long clusterID = metaDataInformation.getClusterID();
		Long tableID = metaDataInformation.getTableID();
		Long columnID = metaDataInformation.getColumnID();
		Integer uniqueID = metaDataInformation.getUniqueID();
		Span matchSpan = metaDataInformation.getMatchSpan();
		String query = metaDataInformation.getQuery();
		// Table view is used only when it is allowed, no external function is ranked, the query
		// does not have multiple dimensions or measures, and no column is set. The table is then
		// added as a dimension and the function loop is skipped.
		if((RAZUtil.isTableViewAllowed())&&(!isExternalFunctionPresent(rankedFunctions))&&(!containsMultipleDimensionsOrMeasures)
				&&(metaDataInformation.getColumnID()==null)) {
			addTable(metaDataInformation,colSpan,dimensionInfoSet);
			return;
		}else if(columnID==null) {
			metaDataInformation=getMeasureTableColumn(rankedFunctions, metaDataInformation, matchSpan,query,
					functionTokens,uniqueID,dbID,clusterID,tableID);
			if(metaDataInformation==null) {
				return;
			}
			formulaColumn=isFormulaColumn(metaDataInformation.getColumnProperty());
		}
		// The possible categories are computed once per measure and shared by all of its ranked
		// functions.
		Set<EntityCategory> possibleEntityCategories =  MapperEngineUtil.getPossibleEntityType(refinedMeasureInfoArr,dimensionEntityInfoArr,  
				criteriaEntityInfoAr, metaDataInformation, dbID, clusterID);
		for(RankedFunction rankedFunction : rankedFunctions) {
			// The type is read again on each pass from the resolved metadata, replacing the
			// parameter, which was null for a table-level measure.
			columnType = metaDataInformation.getColumnType();
			Double functionRank = rankedFunction.getFunctionRank();
			String function = rankedFunction.getFunction();
			String windowFunction=rankedFunction.getWindowFunction();
			Span windowFunctionSpan=rankedFunction.getWindowFunctionSpan();
			Boolean isDefaultFunction= rankedFunction.isDefaultFunction();
			Span functionSpan = rankedFunction.getFunctionSpan();
			// A default function, with no dimensions and a top/bottom criterion, is replaced by a
			// function chosen from the column type. For example, a numeric or percent column gets
			// "dimension" and a text column gets "actual"; any other type keeps the default
			// function.
			if((Objects.equals(isDefaultFunction, Boolean.TRUE))&&(dimensionEntityInfoArr.length==0)
					&&(containsTopBotCriteria(criteriaEntityInfoAr))){
				if(DataModelUtil.isEntityTypeNumeric(columnType)||DataModelUtil.isEntityTypePercent(columnType)) {
					function = "dimension";
				}else if(DataModelUtil.isEntityTypeText(columnType)) {
					function = "actual";
				}
			}
			EntityFunction.EntityFunctionType reportsFunctionType =EntityFunction.getEntityFunctionType(function);
			// The sort type is derived for each function from the measure's sort tokens and that
			// function's window function.
			SortType sortType=getSortType(sortTokens,windowFunction);			
			// Frequency is checked before the dimension flags, so it is routed the same way
			// whether dimensions exist or not; function must not be null here.
			if(function.equals("frequency")) {
				addEntitiesUsingFrequency(metaDataInformation,formulaColumn,columnType, functionRank, dimensionInfoSet,
						measureInfoSet, sortType, colSpan, functionSpan, possibleEntityCategories,
						"measure");
			}else if((areEmptyDimensions)&&(!containsTopBotCriteria)){//will check the dimension is absent across the query
				addEntity(reportsFunctionType, metaDataInformation, function, windowFunction, windowFunctionSpan, formulaColumn, columnType, functionRank, 
						dimensionInfoSet, measureInfoSet, sortType, colSpan, functionSpan, possibleEntityCategories, "measure");
			}else {
				addEntityBasedOnReportsFuntionType(reportsFunctionType, metaDataInformation, function, windowFunction, windowFunctionSpan, formulaColumn, columnType,
						functionRank, dimensionInfoSet, measureInfoSet, sortType, colSpan, functionSpan, possibleEntityCategories);
			}
		}

	}


}
