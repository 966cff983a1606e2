/*
 * Applies question-word rules: for every QDWhType in the cloned entity map it adjusts the caller's
 * measure and dimension sets and the visualization holder by WhType. HOW_MANY and HOW_MUCH first
 * drop a measure whose column also has a numeric filter and may switch to WIDGET; HOW_MANY can
 * also add a dimension for a related column. WHO may swap the wh column's dimension for a
 * table-level one. Since the whole map is walked, a later wh entity can overwrite the type set by
 * an earlier one.
 */
package com.zoho.nlp.raz.interpretation.implicitentities;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.dataholder.core.QDWhType;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.function.RankedFunction;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.raz.dataholder.core.QDCriteria;
import com.zoho.nlp.raz.dataholder.core.QDDimension;
import com.zoho.nlp.raz.dataholder.interpreter.CriteriaInfo;
import com.zoho.nlp.raz.dataholder.interpreter.DimensionInfo;
import com.zoho.nlp.raz.dataholder.interpreter.MeasureInfo;
import com.zoho.nlp.raz.dataholder.interpreter.VisualizationTypeInfo;
import com.zoho.nlp.raz.function.EntityFunction;
import com.zoho.nlp.raz.interpretation.VisualizationType;
import com.zoho.nlp.raz.matchfinder.ImplicitEntityMatchFinder;
import com.zoho.nlp.wh.WhType;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import opennlp.tools.util.Span;

public class WhRulesEngine extends AbstractRulesEngine {
	
	
	@Override
	public void applyRules(Set<MeasureInfo> measureInfoSet, Set<DimensionInfo> dimensionInfoSet, Set<CriteriaInfo> criteriaInfoSet, MapperCombination mapperCombination, Map<Integer, QDEntityInfo> clonedIDQDEntityMap, VisualizationTypeInfo visualizationType, Long dbID, Long clusterId) throws Exception {
		for(Integer key:clonedIDQDEntityMap.keySet()){
			QDEntityInfo qdEntityInfo = clonedIDQDEntityMap.get(key);
			if(qdEntityInfo instanceof QDWhType){
				QDWhType qDWhType = (QDWhType) qdEntityInfo;
				WhType whType = qDWhType.getWhType();
				if(qDWhType.getWhType()!=null && whType!=null){
					switch (whType) {
					// The measure is removed before the visualization check, so it no longer
					// counts toward the single-measure WIDGET rule, and the dimension is added
					// after that check, so it cannot block WIDGET.
					case HOW_MANY:
						removeMeasureOfNumericFilter(measureInfoSet, criteriaInfoSet, mapperCombination, clonedIDQDEntityMap);
						updateVisualizationType(whType, visualizationType, measureInfoSet, dimensionInfoSet, criteriaInfoSet);
						Span[] relatedNERSpans = qDWhType.getRelatedNERSpans();
						Span relatedMeasure = ImplicitEntityMatchFinder.getRelatedColumnSpan(relatedNERSpans);
						if(relatedMeasure != null) {
							QDEntityInfo relatedqdEntityInfo = ImplicitEntityMatchFinder.getQDEntityInfo(relatedMeasure, clonedIDQDEntityMap);
							if(relatedqdEntityInfo != null){
								addDimensionforHowMany(dimensionInfoSet, criteriaInfoSet, relatedqdEntityInfo, mapperCombination, dbID);
							}
						}
						break;
					case HOW_MUCH:
						removeMeasureOfNumericFilter(measureInfoSet, criteriaInfoSet, mapperCombination, clonedIDQDEntityMap);
						updateVisualizationType(whType, visualizationType, measureInfoSet, dimensionInfoSet, criteriaInfoSet);
						break;
					case WHO:
						rulesForWHTypeWho(qdEntityInfo, mapperCombination, dimensionInfoSet, measureInfoSet, criteriaInfoSet, clonedIDQDEntityMap, Boolean.FALSE, dbID, clusterId);
						updateVisualizationType(whType, visualizationType, measureInfoSet, dimensionInfoSet, criteriaInfoSet);
						break;
					case WHERE:
					case WHEN:
					case WHICH:
						updateVisualizationType(whType, visualizationType, measureInfoSet, dimensionInfoSet, criteriaInfoSet);
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * WHEN, WHICH, WHERE and WHO always give SUMMARY; HOW_MANY or HOW_MUCH gives WIDGET only with
	 * exactly one measure and no dimension, e.g. measures {a} and no dimensions gives WIDGET,
	 * while {a, b} leaves the type unchanged.
	 */
	private void updateVisualizationType(WhType whType, VisualizationTypeInfo visualizationType, Set<MeasureInfo> measureInfoSet, Set<DimensionInfo> dimensionInfoSet, Set<CriteriaInfo> criteriaInfoSet) {
		if(whType==WhType.WHEN || whType==WhType.WHICH || whType==WhType.WHERE || whType==WhType.WHO){
			visualizationType.setVisualizationType(VisualizationType.SUMMARY);
		} else if((whType==WhType.HOW_MANY || whType==WhType.HOW_MUCH) && measureInfoSet.size()==1 && dimensionInfoSet.isEmpty()){
			visualizationType.setVisualizationType(VisualizationType.WIDGET);
		}
	}

	private void rulesForWHTypeWho(QDEntityInfo qdEntityInfo, MapperCombination mapperCombination, Set<DimensionInfo> dimensionInfoSet, Set<MeasureInfo> measureInfoSet, Set<CriteriaInfo> criteriaInfoSet, Map<Integer, QDEntityInfo> clonedIDQDEntityMap, Boolean handleOnlyExplicitEntities, Long dbID, Long clusterId) {
		EntityInfo whEntityInformation = ImplicitEntityMatchFinder.getEntityinformation(qdEntityInfo, mapperCombination);
		int numberOfWhEntities = getNumberOfWhEntities(clonedIDQDEntityMap);
		// With two wh entities in the map, or no mapped EntityInfo, this rule changes nothing.
		if(whEntityInformation!=null &&  numberOfWhEntities==1){
			Long whEntityTableId = whEntityInformation.getMetaDataInformation().getTableID();
			Long whEntityColumnId = whEntityInformation.getMetaDataInformation().getColumnID();
			Long whEntityClusterId = whEntityInformation.getMetaDataInformation().getClusterID();
			DimensionInfo whDimensionInfo = null;
			DimensionInfo sameTableDimensionInfo = null;
			Boolean hasSameTable = Boolean.FALSE;
			// The last dimension on the wh entity's own column wins; dimensions with a null column
			// ID are compared only by table ID.
			for(DimensionInfo dimensionInfo: dimensionInfoSet){
				Long currentColumnId = dimensionInfo.getMetaDataInformation().getColumnID();
				if(currentColumnId!=null && currentColumnId.equals(whEntityColumnId)){
					whDimensionInfo = dimensionInfo;
				} else if(dimensionInfo.getMetaDataInformation().getTableID().equals(whEntityTableId)){
					sameTableDimensionInfo = dimensionInfo;
					hasSameTable = Boolean.TRUE;
				}
			}
			// The swap needs handleOnlyExplicitEntities false, the wh column's dimension as the
			// only dimension, at least one criteria and no measures; the replacement comes from
			// getMetaCandidate with a null column for that table.
			if(handleOnlyExplicitEntities==false && whDimensionInfo!=null && dimensionInfoSet.size()==1 && criteriaInfoSet.size()>0 && measureInfoSet.isEmpty()){
				MetaDataInfo tableMeta = DataModelAPI.getMetaCandidate(dbID, whEntityClusterId, whDimensionInfo.getMetaDataInformation().getTableID(), null);
				DimensionInfo tableDimensionInfo = new DimensionInfo(tableMeta, null, Boolean.FALSE, Boolean.FALSE, null, null);
				dimensionInfoSet.add(tableDimensionInfo);
				dimensionInfoSet.remove(whDimensionInfo);
			} 
		}
	}

	/**
	 * Adds a dimension for the column a HOW_MANY question relates to, built from fresh
	 * getMetaCandidate metadata and the top-ranked dimension function.
	 */
	private void addDimensionforHowMany(Set<DimensionInfo> dimensionInfoSet, Set<CriteriaInfo> criteriaInfoSet, QDEntityInfo relatedqdEntityInfo,  MapperCombination mapperCombination, Long dbID) {
		int numberOfEntities = 0;
		if(relatedqdEntityInfo instanceof QDDimension){
			numberOfEntities = 1;
		}
		EntityInfo[] dimensionEntityInformationArr = mapperCombination.getEntityInfoArr();
		HashSet<Long> numericCriteriaIds = getNumericCriteriaIdsArr(criteriaInfoSet);
		// The entity array must have length 1 for a related QDDimension and 0 otherwise, and a
		// numeric criteria must exist; e.g. a QDDimension with two mapped entities stops here.
		if(numericCriteriaIds.size()>0 && dimensionEntityInformationArr.length==numberOfEntities){
			EntityInfo relatedEntityInformation = ImplicitEntityMatchFinder.getEntityinformation(relatedqdEntityInfo, mapperCombination);
			MetaDataInfo existingMetaDataInformation = relatedEntityInformation.getMetaDataInformation();
			// A related entity without a column ID, or a column with no dimension functions, adds
			// nothing.
			if(existingMetaDataInformation.getColumnID()!=null){
				MetaDataInfo updatedMetaDataInformation = DataModelAPI.getMetaCandidate(dbID, existingMetaDataInformation.getClusterID(), existingMetaDataInformation.getTableID(), existingMetaDataInformation.getColumnID());
				RankedFunction[] rankedFunctions = EntityFunction.getDimensionFunctions(updatedMetaDataInformation, null, (Span) null, dbID);
				if(rankedFunctions.length>0){
					DimensionInfo dimensionInfo = new DimensionInfo(updatedMetaDataInformation, rankedFunctions[0].getFunction(), Boolean.FALSE, Boolean.FALSE, null, null);
					dimensionInfoSet.add(dimensionInfo);
				}
			}
		}
	}

	//removes the first measure whose column is also used in a numeric filter
	private void removeMeasureOfNumericFilter(Set<MeasureInfo> measureInfoSet, Set<CriteriaInfo> criteriaInfoSet, MapperCombination mapperCombination, Map<Integer, QDEntityInfo> clonedIDQDEntityMap) {
		HashSet<Long> numericCriteriaIds = getNumericCriteriaIdsArr(criteriaInfoSet);
		if(numericCriteriaIds.size()>0){
			for(MeasureInfo measureInfo:measureInfoSet){
				Long measureColumnId = measureInfo.getMetaDataInformation().getColumnID();
				if(measureColumnId!=null && numericCriteriaIds.contains(measureColumnId)){
					// Breaking right after the removal means only the first match in iteration
					// order is dropped and the iterator never advances over the changed set.
					measureInfoSet.remove(measureInfo);
					break;
				}
			}
		}
	}
	
	/**
	 * A null column ID can enter this set; removeMeasureOfNumericFilter is unaffected because it
	 * skips null measure column IDs.
	 */
	private HashSet<Long> getNumericCriteriaIdsArr(Set<CriteriaInfo> criteriaInfoSet) {
		HashSet<Long> numericCriteriaIds = new HashSet<>();
		for(CriteriaInfo criteriaInfo:criteriaInfoSet){
			if(criteriaInfo.getQDCriteriaType()==QDCriteria.QDCriteriaType.NUMERIC_CRITERIA){
				numericCriteriaIds.add(criteriaInfo.getMetaDataInformation().getColumnID());
			}
		}
		return numericCriteriaIds;
	}
	
	/**
	 * Counts QDWhType values so the WHO rule applies only when the query has a single wh entity.
	 */
	private int getNumberOfWhEntities(Map<Integer, QDEntityInfo> clonedIDQDEntityMap) {
		int numberOfWhEntities = 0;
		for(Map.Entry<Integer, QDEntityInfo> entry:clonedIDQDEntityMap.entrySet()){
			QDEntityInfo entityInfo =  entry.getValue();
			if(entityInfo instanceof QDWhType){
				numberOfWhEntities++;
			}
		}
		return numberOfWhEntities;
	}

}
