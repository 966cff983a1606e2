/*
 * Builds a RAZQuery from the measure, dimension and criteria info sets produced by interpretation,
 * keeping only entries whose metadata passes DataModelUtil's permission check for the given
 * database and cluster. getQuery drives the flow: each measure goes through getMeasure, dimensions
 * are optionally regrouped geo first, then date, then the rest, before addDimensions converts them
 * through getDimension, and each permitted criterion goes through getCriteria. Date dimensions may
 * have their function rewritten in place on the caller's DimensionInfo when start and end time use
 * is requested. The three result lists are handed to the query as arrays at the end.
 */
package com.zoho.nlp.raz.interpretation;

import com.zoho.nlp.NLPDetails;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.raz.dataholder.Criteria;
import com.zoho.nlp.raz.dataholder.Dimension;
import com.zoho.nlp.raz.dataholder.Measure;
import com.zoho.nlp.raz.dataholder.RAZQuery;
import com.zoho.nlp.raz.dataholder.interpreter.CriteriaInfo;
import com.zoho.nlp.raz.dataholder.interpreter.DimensionInfo;
import com.zoho.nlp.raz.dataholder.interpreter.MeasureInfo;
import com.zoho.nlp.raz.function.EntityFunctionUtil;
import com.zoho.nlp.raz.function.WindowFunction;
import com.zoho.nlp.raz.util.RAZUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PopulateQuery {

	/**
	 * Input order is kept within each group, because the groups are LinkedHashSets and the results
	 * are ArrayLists; a measure for which getMeasure returns null is left out of the query.
	 */
	public static RAZQuery getQuery(Set<MeasureInfo> measureInfoSet, Set<DimensionInfo> dimensionInfoSet, Set<CriteriaInfo> criteriaInfoSet, Boolean useStartAndEndTime, NLPDetails razDetails, Long dbID, Long clusterId) throws Exception {
		RAZQuery query = new RAZQuery(razDetails);
		
		ArrayList<Measure> measureList = new ArrayList<Measure>();
		ArrayList<Dimension> dimensionList = new ArrayList<Dimension>();
		ArrayList<Criteria> criteriaList = new ArrayList<Criteria>();
		
		Iterator measureInfoSetIterator = measureInfoSet.iterator();
		while(measureInfoSetIterator.hasNext()){
			MeasureInfo measureInfo = (MeasureInfo) measureInfoSetIterator.next();
			Measure measure = getMeasure(measureInfo, dbID, clusterId);
			if(measure != null) {
				measureList.add(measure);
			}
		}
		// When reordering is allowed, permitted dimensions are split by column type so the final
		// order is geo, then date, then everything else; for example, input [Region (other type),
		// OrderDate (DATE), Country (GEO)] comes out as [Country, OrderDate, Region].
		if (RAZUtil.areEntitiesReorderingAllowed() ) {
			Set<DimensionInfo> dateDimensionInfo = new LinkedHashSet<>();
			Set<DimensionInfo> geoDimensionInfo = new LinkedHashSet<>();
			Set<DimensionInfo> otherDimensionInfo = new LinkedHashSet<>();
			Iterator dimensionInfoSetIterator = dimensionInfoSet.iterator();
			while(dimensionInfoSetIterator.hasNext()) {
				DimensionInfo dimensionInfo = (DimensionInfo) dimensionInfoSetIterator.next();
				ColumnType columnType = dimensionInfo.getMetaDataInformation().getColumnType();
				Boolean isPermittedDim = DataModelUtil.isPermissionAvailable(dimensionInfo.getMetaDataInformation().getIDHolder(), Boolean.FALSE, Boolean.FALSE, dbID, clusterId);		   		
				if(isPermittedDim) {   			
					// A switch on a null enum would throw, so a dimension with no column type is
					// sent straight to the other group.
					if (columnType != null) {
						switch (columnType) {
							case DATE:
								dateDimensionInfo.add(dimensionInfo);
								// The function is only rewritten when the caller asks for start
								// and end time use and the current rank is not exactly 1.0, and a
								// null result from EntityFunctionUtil keeps the existing function.
								// The change is made on the caller's DimensionInfo, so it stays
								// visible after this method returns.
								if (useStartAndEndTime) {
									Double existingFunRank = dimensionInfo.getFunctionRank();
									if (!existingFunRank.equals(1.0)) {
										String functionBasedOnStartAndEndTime = EntityFunctionUtil.getDateFunctionBasedOnStartAndEndDate(dimensionInfo.getMetaDataInformation(), dbID, clusterId);
										if (functionBasedOnStartAndEndTime != null) {
											dimensionInfo.setFunction(functionBasedOnStartAndEndTime);
										}
									}
								}
								break;
							case GEO:
								geoDimensionInfo.add(dimensionInfo);
								break;
							default:
								otherDimensionInfo.add(dimensionInfo);
								break;
						}
					} else{				
						otherDimensionInfo.add(dimensionInfo);
					}
				}
			}
			// The groups already passed the permission check above, so the check inside
			// addDimensions passes again here; the order of these three calls sets the output
			// order.
			addDimensions(dimensionList, geoDimensionInfo, dbID, clusterId);
			addDimensions(dimensionList, dateDimensionInfo, dbID, clusterId);
			addDimensions(dimensionList, otherDimensionInfo, dbID, clusterId);
		} else {
			// Without reordering, the dimensions keep the input set order and unpermitted ones
			// are dropped inside addDimensions.
			addDimensions(dimensionList, dimensionInfoSet, dbID, clusterId);
		}
		Iterator criteriaInfoSetIterator = criteriaInfoSet.iterator();
		while(criteriaInfoSetIterator.hasNext()){
			CriteriaInfo criterionInfo = (CriteriaInfo) criteriaInfoSetIterator.next();
			// Like measures, a criterion without permission is skipped.
			if(DataModelUtil.isPermissionAvailable(criterionInfo.getMetaDataInformation().getIDHolder(), Boolean.FALSE, Boolean.FALSE, dbID, clusterId)) {
				criteriaList.add(getCriteria(criterionInfo, dbID, clusterId));
			}
		}
		// Criteria, dimensions and measures are handed over as arrays sized to their lists, and
		// any of them may be empty if nothing was permitted.
		query.addMultipleCriteria(criteriaList.toArray(new Criteria[criteriaList.size()]));
		query.addMultipleDimensions(dimensionList.toArray(new Dimension[dimensionList.size()]));
		query.addMultipleMeasures(measureList.toArray(new Measure[measureList.size()]));
		return query;

	}
	
	/**
	 * Converts measure info to measure
	 * @param measureInfo - measure info
	 */
	private static Measure getMeasure(MeasureInfo measureInfo, Long dbID, Long clusterID){
		// Returns null when permission is denied, which getQuery uses to drop the measure. Spans,
		// sort type, metadata and forecast are copied as they are, while the function strings are
		// turned into typed values through InterpretationUtil.
		if(DataModelUtil.isPermissionAvailable(measureInfo.getMetaDataInformation().getIDHolder(), Boolean.FALSE, Boolean.FALSE, dbID, clusterID)){
			Measure measure = new Measure();
			measure.setTableName(measureInfo.getTableName());
			measure.setColumnName(measureInfo.getColumnName());
			measure.setColumnSpan(measureInfo.getColumnSpan());
			measure.setColumnFunctionSpan(measureInfo.getColumnFunctionSpan());
			measure.setWindowFunctionSpan(measureInfo.getWindowFunctionSpan());
			String function = measureInfo.getFunction();
			measure.setFunction(InterpretationUtil.getFunctionType(function));
			// A window function is only attached when one was named, and it is always built with
			// the fixed second argument 1.
			if(measureInfo.getWindowFunction() != null) {
				WindowFunction windowFunction = new WindowFunction(InterpretationUtil.getWindowFunctionType(measureInfo.getWindowFunction()), 1);
				measure.setWindowFunction(windowFunction);
			}
			measure.setFormulaColumnStatus(measureInfo.isFormulaColumn());
			measure.setSortType(measureInfo.getSortType());
			measure.setColumnType(measureInfo.getColumnType());
			measure.setMetaDataInformation(measureInfo.getMetaDataInformation());
			measure.setForecast(measureInfo.getForecast());
			return measure;
		}
		return null;
	}
	
	/**
	 * Converts criterion info to criterion
	 * @param criterionInfo
	 */
	public static Criteria getCriteria(CriteriaInfo criterionInfo, Long dbID, Long clusterID){
		// Unlike getMeasure, a denied permission still returns a Criteria, just with none of its
		// fields set; getQuery checks permission itself before calling, so from there only
		// populated ones are added.
		Criteria criteria = new Criteria();
		if(DataModelUtil.isPermissionAvailable(criterionInfo.getMetaDataInformation().getIDHolder(), Boolean.FALSE, Boolean.FALSE, dbID, clusterID)){
			criteria.setTableName(criterionInfo.getTableName());
			criteria.setColumnName(criterionInfo.getColumnName());
			String function = criterionInfo.getFunction();
			criteria.setFunction(InterpretationUtil.getFunctionType(function));
			String criteriaType = criterionInfo.getCriteriaType();
			criteria.setCriteriaType(InterpretationUtil.getCriteriaType(criteriaType));
			criteria.setCriteriaValue(criterionInfo.getCriteriaValues());
			criteria.setStandardCriteria(criterionInfo.getStdCriteria());
			criteria.setCriteriaInclusion(criterionInfo.isCriteriaIncluded());
			criteria.setFormulaColumnStatus(criterionInfo.isFormulaColumn());
			criteria.setColumnType(criterionInfo.getColumnType());
			criteria.setMetaDataInformation(criterionInfo.getMetaDataInformation());
			criteria.setColumnSpan(criterionInfo.getColumnSpan());
			criteria.setColumnFunctionSpan(criterionInfo.getColumnFunctionSpan());
			criteria.setCriteriaValSpan(criterionInfo.getCriteriaValSpan());
			criteria.setCriteriaNegationSpan(criterionInfo.getNegationSpan());
			return criteria;

		}	
		return criteria;
	}

	/**
	 * Converts dimension info to dimension
	 * @param dimensionInfo
	 */
	private static Dimension getDimension(DimensionInfo dimensionInfo, Long dbID, Long clusterID){
		// Same pattern as getCriteria: a denied permission yields an empty Dimension rather than
		// null, so addDimensions checks permission before calling.
		Dimension dimension = new Dimension();
		if(DataModelUtil.isPermissionAvailable(dimensionInfo.getMetaDataInformation().getIDHolder(), Boolean.FALSE, Boolean.FALSE, dbID, clusterID)){
			dimension.setTableName(dimensionInfo.getTableName());
			dimension.setColumnName(dimensionInfo.getColumnName());
			String function = dimensionInfo.getFunction();
			dimension.setFunction(InterpretationUtil.getFunctionType(function));
			dimension.setFormulaColumnStatus(dimensionInfo.isFormulaColumn());
			dimension.setSortType(dimensionInfo.getSortType());
			dimension.setColumnType(dimensionInfo.getColumnType());
			dimension.setMetaDataInformation(dimensionInfo.getMetaDataInformation());
			dimension.setColumnSpan(dimensionInfo.getColumnSpan());
			dimension.setColumnFunctionSpan(dimensionInfo.getColumnFunctionSpan());
		}
		return dimension;
	}
	
	/**
	 * Appends to the caller's list in the set's iteration order, so successive calls concatenate
	 * their groups; entries without permission are skipped.
	 */
	private static void addDimensions(List<Dimension> dimensionList, Set<DimensionInfo> dimensionInfoSet, Long dbID, Long clusterID) {
		Iterator dimensionInfoSetIterator = dimensionInfoSet.iterator();
		while(dimensionInfoSetIterator.hasNext()){
			DimensionInfo dimensionInfo = (DimensionInfo) dimensionInfoSetIterator.next();
			if(DataModelUtil.isPermissionAvailable(dimensionInfo.getMetaDataInformation().getIDHolder(), Boolean.FALSE, Boolean.FALSE, dbID, clusterID)) {
				dimensionList.add(getDimension(dimensionInfo, dbID, clusterID));
			}
		}
	}
}
