/*
 * Runs the implicit-entity rules by creating a fresh criteria, dimension, measure, wh and forecast
 * engine in turn and handing each the same sets, entity map and visualization holder. Those
 * arguments are mutable and shared, so each engine sees what the ones before it changed, and the
 * call order is part of the result.
 */
package com.zoho.nlp.raz.interpretation.implicitentities;

import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.raz.dataholder.interpreter.CriteriaInfo;
import com.zoho.nlp.raz.dataholder.interpreter.DimensionInfo;
import com.zoho.nlp.raz.dataholder.interpreter.MeasureInfo;
import com.zoho.nlp.raz.dataholder.interpreter.VisualizationTypeInfo;

import java.util.Map;
import java.util.Set;

public class RulesEngine {
	
	public void applyRules(Set<MeasureInfo> measureInfoSet, Set<DimensionInfo> dimensionInfoSet, Set<CriteriaInfo> criteriaInfoSet, MapperCombination mapperCombination, Map<Integer, QDEntityInfo> clonedIDQDEntityMap, VisualizationTypeInfo visualizationType, Long dbID, Long clusterId) throws Exception {

		/*
		 * CriteriaRules Engine
		 */
		CriteriaRulesEngine criteriaRulesEngine = new CriteriaRulesEngine();
		// An exception from any engine propagates out of applyRules, and the engines after it do
		// not run.
		criteriaRulesEngine.applyRules(measureInfoSet, dimensionInfoSet, criteriaInfoSet, mapperCombination, clonedIDQDEntityMap, visualizationType, dbID, clusterId);
		DimensionRulesEngine dimensionRulesEngine = new DimensionRulesEngine();
		dimensionRulesEngine.applyRules(measureInfoSet, dimensionInfoSet, criteriaInfoSet, mapperCombination, clonedIDQDEntityMap, visualizationType, dbID, clusterId);
		MeasureRulesEngine measureRulesEngine = new MeasureRulesEngine();
		measureRulesEngine.applyRules(measureInfoSet, dimensionInfoSet, criteriaInfoSet, mapperCombination, clonedIDQDEntityMap, visualizationType, dbID, clusterId);
		WhRulesEngine whRulesEngine = new WhRulesEngine();
		// WhRulesEngine runs after the measure rules, so its measure-count and empty-dimension
		// checks for WIDGET see the sets as the earlier engines left them.
		whRulesEngine.applyRules(measureInfoSet, dimensionInfoSet, criteriaInfoSet, mapperCombination, clonedIDQDEntityMap, visualizationType, dbID, clusterId);
		ForecastRulesEngine forecastRulesEngine = new ForecastRulesEngine();
		forecastRulesEngine.applyRules(measureInfoSet, dimensionInfoSet, criteriaInfoSet, mapperCombination, clonedIDQDEntityMap, visualizationType, dbID, clusterId);

	}

}
