/*
 * Keeps the dimensions, measures and criteria of one query and produces its narration on demand.
 * Each narration getter first calls createInterpretedQuery. That method picks an engine by
 * narrationType and asks it for an InterpretedQuery built from the current members and both
 * visualization types. updateNarratedQuery swaps in new members and sets isModified, so the next
 * getter builds the narration again from them.
 */
package com.zoho.nlp.raz.narration.dataHolder;

import com.zoho.nlp.raz.dataholder.Criteria;
import com.zoho.nlp.raz.dataholder.Dimension;
import com.zoho.nlp.raz.dataholder.Measure;
import com.zoho.nlp.raz.interpretation.VisualizationType;
import com.zoho.nlp.raz.narration.ConversationalNarration;
import com.zoho.nlp.raz.narration.NarrationEngine1;
import com.zoho.nlp.trashhandler.TrashedEntityDetails;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.json.JSONArray;

public class NarratedQueryHolder {    
	private NarrationType narrationType = NarrationType.RAZ;
        
	private Long dbID;
        
	private InterpretedQuery interpretedQuery;
  private boolean areAllColsUnique;	
	private LinkedHashSet<Dimension> dimensions;
	private LinkedHashSet<Measure> measures;
	private LinkedHashSet<Criteria> criteria;
	
	private TrashedEntityDetails[] trashedEntitiesDetails;
	private VisualizationType queryVisualizationType;
	private VisualizationType visualizationTypeAppliedByGraphEngine;
	
	// True when the query is a single table-only dimension without measures
	private boolean isTable = false;
	private boolean isModified = true;
	
	/**
	 * Copies each array into a LinkedHashSet, which drops duplicates by equals and keeps
	 * first-seen order. The Boolean argument is unboxed into the primitive field, so it must not
	 * be null. Example: one dimension whose isTableAlone() is true plus an empty measures array
	 * marks the query as table-only.
	 */
	public NarratedQueryHolder(Dimension[] dimensions, Measure[] measures, Criteria[] criteria, TrashedEntityDetails[] entityDetails, VisualizationType visualizationType, Boolean areAllColsUnique, Long dbID) {
		this.dimensions = new LinkedHashSet<>(Arrays.asList(dimensions));
		this.measures = new LinkedHashSet<>(Arrays.asList(measures));
		this.criteria = new LinkedHashSet<>(Arrays.asList(criteria));
		trashedEntitiesDetails = entityDetails;
		queryVisualizationType = visualizationType;
		visualizationTypeAppliedByGraphEngine = VisualizationType.UNKNOWN;
		this.areAllColsUnique = areAllColsUnique;
                this.dbID = dbID;
                
                if(dimensions.length == 1 && measures.length == 0 && dimensions[0].isTableAlone()) {
                    isTable = true;
                }
	}
	
        public NarrationType getNarrationType() {
            return this.narrationType;
        }
        
        public void setNarrationType(NarrationType narrationType) {
            this.narrationType = narrationType;
        }

	private void createInterpretedQuery() {
		// Builds the narration when none exists yet or when isModified is set. The engine receives
		// fresh array copies of the three sets along with both visualization types.
		if(interpretedQuery == null || isModified) {
			interpretedQuery = getNarrationEngine(narrationType).getInterpretedQuery(getMeasures(), getDimensions(), 
																										 getCriteria(), getTrashedEntityDetails(), 
																										 queryVisualizationType, areAllColsUnique, 
                                                                                                                                                                 dbID,
																							visualizationTypeAppliedByGraphEngine);
		}
	}
	
        
        /**
         * RAZ_CONVERSATION selects ConversationalNarration, while RAZ and any other value fall
         * through to NarrationEngine1. A new engine is created on each call.
         */
        private NarrationEngine1 getNarrationEngine(NarrationType narrationType) {
            switch(narrationType) {
                case RAZ_CONVERSATION: 
                    return new ConversationalNarration();
                case RAZ:
                default: 
                    return new NarrationEngine1();
            }
        }
	
	public String getNarratedQueryString() {
	  createInterpretedQuery(); 
	  return interpretedQuery.getNarratedQueryString();
	}

	public String getNarratedQueryHtmlInString() {
	  createInterpretedQuery(); 
	  return interpretedQuery.getNarratedQueryHtmlInString();
	}
	
	public JSONArray getNarratedQueryWithMetaJSON() {
	  createInterpretedQuery(); 
	  return interpretedQuery.getNarratedQueryWithMetaJSON();
	}
	
	public Boolean areAllColsUnique() {
		return this.areAllColsUnique;
	}
	
	public void setVisualizationTypeAppliedByGraphEngine(VisualizationType appliedVisualizationType) {
		visualizationTypeAppliedByGraphEngine = appliedVisualizationType;
	}
	
	public VisualizationType getQueryVisualizationType() {
		return queryVisualizationType;
	}
	
	public VisualizationType getVisualizationTypeAppliedByGraphEngine() {
		return visualizationTypeAppliedByGraphEngine;
	}
	
	/**
	 * Returns a new array in insertion order, so editing the array does not change the stored set.
	 */
	public Dimension[] getDimensions() {
		return dimensions.toArray(new Dimension[dimensions.size()]);
	}
	
	public Measure[] getMeasures() {
		return measures.toArray(new Measure[measures.size()]);
	}
	
	public Criteria[] getCriteria() {
		return criteria.toArray(new Criteria[criteria.size()]);
	}
	
	public TrashedEntityDetails[] getTrashedEntityDetails() {
		return trashedEntitiesDetails;
	}
	
	/**
	 * The given sets are stored by reference, not copied, and isTable keeps the value set by the
	 * constructor. Example: a table-only query holds one dimension and gets an empty new measure
	 * set. A new set of two dimensions is then ignored, while a set of one replaces the old one.
	 */
	public void updateNarratedQuery(LinkedHashSet<Dimension> dimensions, LinkedHashSet<Measure> measures, LinkedHashSet<Criteria> criteria, TrashedEntityDetails[] entityDetails) {
		isModified = true;
		// A table-only query keeps its dimensions unless the new set is not larger
		if(isTable && measures.isEmpty()) {
			if(dimensions.size() <= this.dimensions.size()) {
				this.dimensions = dimensions;
			}
		}
		else {
			this.dimensions = dimensions;			
		}
		this.measures = measures;
		this.criteria = criteria;
		trashedEntitiesDetails = entityDetails;
	}
}
