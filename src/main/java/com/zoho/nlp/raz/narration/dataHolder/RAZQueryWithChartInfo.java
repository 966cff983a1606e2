/*
 * Extends RAZQuery so its dimensions, measures and criteria are chart holders that can carry sort
 * information. It adds the visualization type chosen by the graph engine next to the one chosen by
 * RAZ. Instances are built either from typed sets or by wrapping every member of an existing
 * RAZQuery. Before the parent produces the interpreted query, the current member sets are pushed
 * into the inherited narratedQueryHolder, so the narration follows any later change.
 */
package com.zoho.nlp.raz.narration.dataHolder;

import com.zoho.nlp.NLPDetails;
import com.zoho.nlp.raz.dataholder.Criteria;
import com.zoho.nlp.raz.dataholder.Dimension;
import com.zoho.nlp.raz.dataholder.Measure;
import com.zoho.nlp.raz.dataholder.RAZQuery;
import com.zoho.nlp.raz.insights.InsightDep;
import com.zoho.nlp.raz.interpretation.VisualizationType;
import com.zoho.nlp.trashhandler.TrashedEntityDetails;

import java.util.LinkedHashSet;

public class RAZQueryWithChartInfo extends RAZQuery {
	
	/**
	 * Stays UNKNOWN until a graph engine result is supplied through the full constructor or the
	 * setter.
	 */
	private VisualizationType visualizationTypeFromGraphEngine;
	
	public RAZQueryWithChartInfo(LinkedHashSet<DimensionChartInfoHolder> dimensionSet, LinkedHashSet<MeasureChartInfoHolder> measureSet, 
								 LinkedHashSet<CriteriaChartInfoHolder> criteriaSet,TrashedEntityDetails[] thrashedEntityDetails, 
								 VisualizationType visualizationTypeByRAZ, InsightDep insights[],
                                                                 NLPDetails nlpDetails, Long dbID) {
		// Delegates with VisualizationType.UNKNOWN as the graph engine's type.
		this(dimensionSet, measureSet, criteriaSet, thrashedEntityDetails, visualizationTypeByRAZ, 
			 VisualizationType.UNKNOWN, insights, nlpDetails, dbID);
	}
	
	public RAZQueryWithChartInfo(LinkedHashSet<DimensionChartInfoHolder> dimensionSet, LinkedHashSet<MeasureChartInfoHolder> measureSet, 
								 LinkedHashSet<CriteriaChartInfoHolder> criteriaSet,TrashedEntityDetails[] thrashedEntityDetails, 
								 VisualizationType visualizationTypeByRAZ, VisualizationType visualizationTypeApplied, InsightDep insights[],
                                                                 NLPDetails nlpDetails, Long dbID) {
            super(nlpDetails);
            // Each set is turned into an array of its holder type and passed to the parent's bulk
            // add methods in the set's iteration order.
            addMultipleDimensions(dimensionSet.toArray(new DimensionChartInfoHolder[dimensionSet.size()]));
            addMultipleMeasures(measureSet.toArray(new MeasureChartInfoHolder[measureSet.size()]));
            addMultipleCriteria(criteriaSet.toArray(new CriteriaChartInfoHolder[criteriaSet.size()]));
		
            setThrashedEntities(thrashedEntityDetails);
            setVisualizationType(visualizationTypeByRAZ);
            visualizationTypeFromGraphEngine = visualizationTypeApplied;
            setDBID(dbID);
	}
	
	/**
	 * Wraps each member of razQuery in a new holder through the one-argument constructors, so
	 * every dimension and measure starts with SortType.NO_SORT. The DB query, AQL query and
	 * narrated query are carried over from razQuery as well.
	 */
	public RAZQueryWithChartInfo(RAZQuery razQuery) {
		super(razQuery.getNLPDetails());
		for(Dimension dimension : razQuery.getDimensions()) {
			DimensionChartInfoHolder dimensionInfo = new DimensionChartInfoHolder(dimension);
			addDimension(dimensionInfo);
		}
		for(Measure measure : razQuery.getMeasures()) {
			MeasureChartInfoHolder measureInfo = new MeasureChartInfoHolder(measure);
			addMeasure(measureInfo);
		}
		for(Criteria criterion : razQuery.getCriteria()) {
			CriteriaChartInfoHolder criteriaInfo = new CriteriaChartInfoHolder(criterion);
			addCriteria(criteriaInfo);
		}
		setThrashedEntities(razQuery.getThrashedEntityDetails());
		setVisualizationType(razQuery.getVisualizationType());
		visualizationTypeFromGraphEngine = VisualizationType.UNKNOWN;
                setDBID(razQuery.getDBID());
                setDBQuery(razQuery.getDBQuery());
                setAQLQuery(razQuery.getAQLQuery());
                setNarratedQuery(razQuery.getNarratedQuery());
	}
	
	public void setVisualizationTypeAppliedInGraphEngine(VisualizationType visualizationType) {
		visualizationTypeFromGraphEngine = visualizationType;
	}
	
	public VisualizationType getVisualizationTypeAppliedInGraphEngine() {
		return visualizationTypeFromGraphEngine;
	}
	
	@Override
	public String getInterpretedQuery() {
		// Hands the current sets and trashed-entity details to the holder first, so the parent's
		// result reflects members added or replaced since construction.
		narratedQueryHolder.updateNarratedQuery(dimensionSet, measureSet, criteriaSet, trashedEntitiesDetails);
		return super.getInterpretedQuery();
	}
        
        /**
         * Starts measureSet as a new empty set before adding, so measures held earlier are dropped
         * and the given ones replace them. The dimension and criteria versions below do the same
         * for their sets. Plain Measure objects are accepted here, not only chart holders.
         */
        public void addMeasuresWithChartInfo(Measure[] measures) {
            measureSet = new LinkedHashSet<>();
            addMultipleMeasures(measures);
        }
        
        public void addDimensionsWithChartInfo(Dimension[] dimensions) {
            dimensionSet = new LinkedHashSet<>();
            addMultipleDimensions(dimensions);
        }
        
        public void addCriteriaWithChartInfo(Criteria[] criteria) {
            criteriaSet = new LinkedHashSet<>();
            addMultipleCriteria(criteria);
        }

	@Override
	public String toString() {
		String newLine = System.getProperty("line.separator");
		StringBuilder stringBuilder = new StringBuilder();
		
            stringBuilder.append(super.toString());
            stringBuilder.append("visualizationType Applied in GraphEngine: ");
            stringBuilder.append(visualizationTypeFromGraphEngine);
            stringBuilder.append(newLine);
		
		return stringBuilder.toString();
	}
	
}
