/*
 * Gathers the explicit criteria, measures and dimensions of one mapper combination into three
 * insertion-ordered sets that this object owns and shares with three handlers. Call
 * handledExplicitEntities first, then read the results through the getters. The criteria handler
 * runs first, then the measures handler, then the dimensions handler, and each receives all three
 * sets, so each can add to any of them and can see what earlier handlers added.
 */
package com.zoho.nlp.raz.interpretation.explicitentities;

import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.raz.dataholder.interpreter.CriteriaInfo;
import com.zoho.nlp.raz.dataholder.interpreter.DimensionInfo;
import com.zoho.nlp.raz.dataholder.interpreter.MeasureInfo;
import com.zoho.nlp.raz.interpretation.CriteriaContent;
import com.zoho.nlp.raz.interpretation.CriteriaInReportsFormat;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class ExplicitEntitiesHandler {

	private Set<MeasureInfo> measureInfoSet ;
	private Set<DimensionInfo> dimensionInfoSet;
	private Set<CriteriaInfo> criterionInfoSet;
	private static final Logger LOGGER = Logger.getLogger(ExplicitEntitiesHandler.class.getName());

	/**
	 * LinkedHashSet keeps entries in the order the handlers add them, and an entry equal to one
	 * already present is not added again.
	 */
	public ExplicitEntitiesHandler() {
		this.measureInfoSet = new LinkedHashSet<>();
		this.dimensionInfoSet = new LinkedHashSet<>();
		this.criterionInfoSet = new LinkedHashSet<>();
	}

	/**
	 * The sets are never cleared, so a second call on the same instance adds to the results of the
	 * first.
	 */
	public void handledExplicitEntities(MapperCombination mapperCombination,
			Map<Integer, QDEntityInfo> idQDEntityMap,
			Map<CriteriaContent, CriteriaInReportsFormat> rawCriteriaVsTranslatedCriteria, Long dbID,
			Long clusterId) throws IOException, Exception {

		ExplicitCriteriaHandler explicitCriteriaHandler = new ExplicitCriteriaHandler();
		explicitCriteriaHandler.addExplicitCriteriaInfo(mapperCombination,idQDEntityMap,rawCriteriaVsTranslatedCriteria,
				dimensionInfoSet,measureInfoSet,criterionInfoSet,dbID,clusterId);

		ExplicitMeasuresHandler explicitMeasuresHandler = new ExplicitMeasuresHandler();
		explicitMeasuresHandler.addExplicitMeasuresInfo(mapperCombination,idQDEntityMap,dimensionInfoSet,measureInfoSet,criterionInfoSet,dbID);

		ExplicitDimensionsHandler explicitDimensionsHandler =new ExplicitDimensionsHandler();
		explicitDimensionsHandler.addExplicitDimensionsInfo(mapperCombination,idQDEntityMap,dimensionInfoSet,measureInfoSet,criterionInfoSet,dbID);
	}

	/**
	 * Returns the live set rather than a copy, so changes made by the caller change this handler's
	 * state.
	 */
	public Set<CriteriaInfo> getExplicitCriteriaInfo() {
		return this.criterionInfoSet;
	}

	public Set<MeasureInfo> getExplicitMeasuresInfo() {
		return this.measureInfoSet;
	}

	public Set<DimensionInfo> getExplicitDimensionsInfo() {
		return this.dimensionInfoSet;
	}
}
