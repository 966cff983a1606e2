/*
 * Scans the measures already found for a query and, for each one whose metadata carries a column
 * ID, asks EntityFunction for that column's dimension functions. A BOOLEAN column with exactly one
 * such function is passed to the inherited addDimensionInfo together with the caller's measure,
 * dimension and criteria sets, so those sets are the shared state this rule works on. Two private
 * helpers compare ID holders of a measure and criteria, and pick the first measure of a set.
 */
package com.zoho.nlp.raz.interpretation.implicitentities;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.function.RankedFunction;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.raz.dataholder.interpreter.CriteriaInfo;
import com.zoho.nlp.raz.dataholder.interpreter.DimensionInfo;
import com.zoho.nlp.raz.dataholder.interpreter.MeasureInfo;
import com.zoho.nlp.raz.dataholder.interpreter.VisualizationTypeInfo;
import com.zoho.nlp.raz.function.EntityFunction;

import java.util.Map;
import java.util.Set;

import opennlp.tools.util.Span;

public class MeasureRulesEngine extends AbstractRulesEngine {

	@Override
	public void applyRules(Set<MeasureInfo> measureInfoSet, Set<DimensionInfo> dimensionInfoSet, Set<CriteriaInfo> criteriaInfoSet, MapperCombination mapperCombination, Map<Integer, QDEntityInfo> clonedIDQDEntityMap, VisualizationTypeInfo visualizationType, Long dbID, Long clusterId) throws Exception {
		if(measureInfoSet.size()>0){
			for(MeasureInfo measureInfo:measureInfoSet){
				MetaDataInfo metaDataInformation = measureInfo.getMetaDataInformation();				
				Long columnID = metaDataInformation.getColumnID();
				// Metadata without a column ID is skipped, so no function lookup is made for it.
				if(columnID!=null){
					//a boolean measure with a single dimension function is also added as a dimension
					RankedFunction[] rankedFunctions = EntityFunction.getDimensionFunctions(metaDataInformation, null,(Span) null, dbID);
					// A boolean column with zero or several dimension functions is left alone;
					// with exactly one, the function at index 0 is the one passed on.
					if(metaDataInformation.getColumnType().equals(ColumnType.BOOLEAN) && rankedFunctions.length==1 ){
						addDimensionInfo(measureInfoSet, dimensionInfoSet, criteriaInfoSet, metaDataInformation, rankedFunctions[0].getFunction(), Boolean.FALSE,  null, null, dbID, clusterId);
					}
				}
			}
		}
	}

	/**
	 * Returns TRUE as soon as any criteria's IDHolder equals the measure's IDHolder; a null
	 * measure or an empty criteria set gives FALSE without reading the criteria.
	 */
	private Boolean isCriteriaColumnUsedForMeasure(MeasureInfo measureInfo, Set<CriteriaInfo> criteriaInfoSet) {
		if(measureInfo!=null && criteriaInfoSet.size()>0){
			IDHolder dimensionIDHolder = measureInfo.getMetaDataInformation().getIDHolder();
			for(CriteriaInfo criteriaInfo:criteriaInfoSet){
				IDHolder criteriaIDHolder = criteriaInfo.getMetaDataInformation().getIDHolder();
				if(dimensionIDHolder.equals(criteriaIDHolder)){
					return Boolean.TRUE;
				}
			}
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Returns whichever element the set's iterator yields first, or null for an empty set; which
	 * measure that is depends on the Set implementation's ordering.
	 */
	private MeasureInfo getTopMeasureInfo(Set<MeasureInfo> measureInfoSet) {
		for(MeasureInfo measureInfo:measureInfoSet){
			return measureInfo;
		}
		return null;
	}
	

}
