/*
 * Adapts the general mapper to measures, dimensions and criteria. It wraps a query entity and a
 * chosen metadata option into an RAZEntityInfo, and counts a criteria as one entity per value
 * holder. It sorts entities into measure, dimension, measure-criteria and dimension-criteria
 * kinds. For an auto-suggest query that has only criteria, it builds every cross product of the
 * criteria's metadata options itself; any other query goes to the parent's combination logic.
 * Subclasses decide which combinations are valid, and combinations are ordered by
 * RAZMapperCombinationComparator.
 */
package com.zoho.nlp.raz.mapper;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.mapper.MapperEntityType;
import com.zoho.nlp.mapper.NLPMapper;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.raz.dataholder.core.QDCriteria;
import com.zoho.nlp.raz.dataholder.core.QDCriteriaSubHolder;
import com.zoho.nlp.raz.dataholder.core.QDDimension;
import com.zoho.nlp.raz.dataholder.core.QDMeasure;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.dataholder.TimeNotation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

public abstract class RAZMapper extends NLPMapper {

	private static final Logger LOGGER = Logger.getLogger(RAZMapper.class.getName());
	/**
	 * Criteria types in this set are mapped as measure criteria; every other criteria type becomes
	 * a dimension criteria.
	 */
	private static final HashSet<QDCriteria.QDCriteriaType> MEASURE_CRITEIRA_SET = new HashSet<QDCriteria.QDCriteriaType>(Arrays.asList(QDCriteria.QDCriteriaType.NUMERIC_CRITERIA,QDCriteria.QDCriteriaType.TOP_BOTTOM_CRITERIA));
	
	@Override
	public EntityInfo getEntityInformation(QDEntityInfo qdEntityInfo , MetaDataInfo columnDetails){
		
		RAZEntityInfo entityInformation = null;
		
		// Only criteria carry their value spans and data-selected flag; anything else gets an
		// empty span array and FALSE.
		if(qdEntityInfo instanceof QDCriteria){
			QDCriteria qDCriteria = (QDCriteria) qdEntityInfo;
			entityInformation = new RAZEntityInfo(qdEntityInfo.getTokens(), qdEntityInfo.getSpan(),qDCriteria.getCriteriaValSpan(),columnDetails, qdEntityInfo.getEntityType(),qdEntityInfo.isSelected(),qDCriteria.isDataSelected());
		} else {
			entityInformation = new RAZEntityInfo(qdEntityInfo.getTokens(), qdEntityInfo.getSpan(),new Span[] {},columnDetails, qdEntityInfo.getEntityType(),qdEntityInfo.isSelected(),Boolean.FALSE);
		}
		
		return entityInformation;
		
	}
	
	@Override
	public Boolean isQDEntityAllowedForMapper(QDEntityInfo entityInfo){
		
		if(entityInfo instanceof QDMeasure || entityInfo instanceof QDDimension || entityInfo instanceof QDCriteria ){ 

			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}
	
	@Override
	public Integer getNumberOfEntities(QDEntityInfo entityInfo){
		
		if(entityInfo instanceof QDCriteria){
			
			QDCriteria qDCriteria = (QDCriteria)entityInfo;
			
			List<QDCriteriaSubHolder> criteriaValueHolder = qDCriteria.getQDCriteriaSubHolderList();
			
			// A criteria with 3 value holders counts as 3, and a null or empty holder list counts
			// as 1. This counts sub-holders, while RAZEntityInfo counts value spans.
			return criteriaValueHolder == null || criteriaValueHolder.isEmpty() ? 1 : criteriaValueHolder.size();
		} else {
			return 1;
		}
	}
	
	@Override
	public MapperEntityType getMapperEntityType(QDEntityInfo entityInfo){
		
		if(entityInfo instanceof QDMeasure){
			return RAZMapperEntityType.MEASURE;
		} else if(entityInfo instanceof QDDimension){
			return RAZMapperEntityType.DIMENSION;
		} else if(entityInfo instanceof QDCriteria){
			
			QDCriteria qDCriteria = (QDCriteria) entityInfo;
			
			if(MEASURE_CRITEIRA_SET.contains(qDCriteria.getCriteriaType())){
				return RAZMapperEntityType.MEASURE_CRITERIA;
			} else {
				return RAZMapperEntityType.DIMENSION_CRITERIA;
			}
		} else {
			return RAZMapperEntityType.NONE;
		}
	}
	
	@Override
	public List<MapperCombination> getMapperCombinations(QDEntityInfo[] qdColumnDetailsArr,Boolean isAutoSuggestFlow, Long dbID){
		// Delegates with a null cluster id.
		return this.getMapperCombinations(qdColumnDetailsArr, isAutoSuggestFlow, dbID, null);
	}
	
	@Override
	public List<MapperCombination> getMapperCombinations(QDEntityInfo[] qdColumnDetailsArr,Boolean isAutoSuggestFlow,Long dbID, Long clusterID) {
		
		// The end action is traced only when no exception occurs; otherwise the catch records an
		// exception end instead.
		NLPTracer.startMethodAction("InterpretationEngine.getMapperCombinations", new StringTrace(""));
		Long startTime = System.currentTimeMillis();
		
		List<MapperCombination> mapperCombinationList = new ArrayList<MapperCombination>();

		try {
			
			// Entities are split by type here, and the sizes of these arrays choose the path
			// below.
			QDEntityInfo[] qDDimensionArray = RAZMapperUtil.getTargetQDEntityInfo(qdColumnDetailsArr, RAZQDEntityType.DIMENSION); 
			QDEntityInfo[] qDMeasureArray = RAZMapperUtil.getTargetQDEntityInfo(qdColumnDetailsArr, RAZQDEntityType.MEASURE);
			QDEntityInfo[] qDCriteriaArray = RAZMapperUtil.getTargetQDEntityInfo(qdColumnDetailsArr, RAZQDEntityType.CRITERIA);
			

       	    // Only auto-suggest queries made up solely of criteria take the local path. For
       	    // example, 2 criteria with 2 and 3 metadata options give 2 * 3 = 6 combinations, each
       	    // built with the fixed values 0.0 and 1. A null isAutoSuggestFlow throws on unboxing,
       	    // which the catch turns into an empty list.
       	    if(isAutoSuggestFlow && qDDimensionArray.length == 0 && qDMeasureArray.length == 0 && qDCriteriaArray.length > 0) { 

       	    	EntityInfo[][] criteriaColumnDetailsCombs = getCriteriaColumnDetailsComb(qDCriteriaArray);
       	    	
       	    	for(EntityInfo[] criteriaColumnDetailsComb : criteriaColumnDetailsCombs) {

       	    		MapperCombination mapperComb = new MapperCombination(criteriaColumnDetailsComb,0.0,1);
           			mapperCombinationList.add(mapperComb);
           		}
       	    }

       	    else {
			
       	    	// The parent's result replaces the list outright and may be null, which the return
       	    	// handles.
       	    	mapperCombinationList = super.getMapperCombinations(qdColumnDetailsArr, isAutoSuggestFlow, dbID, clusterID);
       	    	
       	    }
			
       	    Long endTime = System.currentTimeMillis();
       	    
       	 	NLPTracer.endMethodAction("InterpretationEngine.getMapperCombinations", new StringTrace(""),Boolean.TRUE,startTime,endTime,TimeNotation.MILLI_SECOND,Boolean.FALSE);
		
       	} catch (Exception e) {
       		
       		// On failure the list returned holds only the combinations added before the error; on
       		// the parent path that is none.
       		NLPTracer.exceptionEndMethodAction("InterpretationEngine.getMapperCombinations", new StringTrace(""));
        	LOGGER.log(Level.SEVERE, "Exception occured while getting mapper combinations", e);
       	}
		
		return mapperCombinationList != null ? mapperCombinationList : new ArrayList<MapperCombination>();
	}

	/**
	 * The first criteria opens one list per metadata option. Each later criteria extends every list
	 * with each of its options in turn, giving one list per combination of options.
	 */
	private static EntityInfo[][] getCriteriaColumnDetailsComb(QDEntityInfo[] qdEntityInfoArr) {
		
        ArrayList<ArrayList<EntityInfo>> entityInformationCombs = new ArrayList<ArrayList<EntityInfo>>();

        for (int i = 0; i < qdEntityInfoArr.length; i++) {
        	
        	// The cast relies on every entry being a QDCriteria; the caller passes only entries
        	// selected as CRITERIA.
        	QDCriteria qdCriteria = (QDCriteria) qdEntityInfoArr[i];
        	
        	MetaDataInfo[] metaDataInformationArr = qdCriteria.getMetaDataInformation();
        	qdCriteria.getTokens();
            // If the first criteria has no metadata options, no list is opened and every later
            // step adds nothing, so the result is an empty array.
            if (i == 0) {
                for (int j = 0; j < metaDataInformationArr.length; j++) {
                    ArrayList<EntityInfo> entityInformationList = new ArrayList<EntityInfo>();
                    EntityInfo entityInformation = getEntityInformation(qdCriteria, metaDataInformationArr[j]);
                    entityInformationList.add(entityInformation);
                    entityInformationCombs.add(entityInformationList);
                }
            } else {
                ArrayList<ArrayList<EntityInfo>> nextCombs = new ArrayList<ArrayList<EntityInfo>>();
                // Each existing list is copied before appending, so lists sharing a prefix stay
                // separate. With options A1, A2 then B1, B2, the order is [A1,B1], [A1,B2],
                // [A2,B1], [A2,B2].
                for (int j = 0; j < entityInformationCombs.size(); j++) {
                    for (int k = 0; k < metaDataInformationArr.length; k++) {
                        
                    	// A new entity is built for each list, so no entity object is shared
                    	// between combinations, though the same metadata object is reused.
                    	EntityInfo entityInformation = getEntityInformation(qdCriteria, metaDataInformationArr[k]);
                        ArrayList<EntityInfo> entityInformationList = new ArrayList<EntityInfo>(entityInformationCombs.get(j));
                        entityInformationList.add(entityInformation);
                        nextCombs.add(entityInformationList);
                    }
                }
                entityInformationCombs = nextCombs;
            }
        }
        
        ArrayList<EntityInfo[]> entityInformationCombList = new ArrayList<EntityInfo[]>();
        
        for (ArrayList<EntityInfo> entityInformationComb : entityInformationCombs) {
        	entityInformationCombList.add(entityInformationComb.toArray(new EntityInfo[entityInformationComb.size()]));
        }
        
        // One row per combination; an empty input gives an empty outer array.
        return entityInformationCombList.toArray(new EntityInfo[entityInformationCombList.size()][]);
    }

	private static EntityInfo getEntityInformation(QDCriteria qdCriteria, MetaDataInfo metaDataInformation) {

		String[] tokens = qdCriteria.getTokens();
		Span span = qdCriteria.getSpan();
		Span[] criteriaValSpanArr = qdCriteria.getCriteriaValSpan();
		
		// Always typed CRITERIA, while the instance method takes the type from the entity itself.
		EntityInfo entityInformation = new RAZEntityInfo(tokens, span, criteriaValSpanArr, metaDataInformation, RAZQDEntityType.CRITERIA,qdCriteria.isSelected(),qdCriteria.isDataSelected());
        return entityInformation;
	}
	
	@Override
	public abstract Boolean isCombinationValid(Map<MapperEntityType, ArrayList<IDHolder>> entityIdHolderMap, Long clusterID);
	
	@Override
	public Comparator<MapperCombination> getMapperCombinationComparator(){
		// A new comparator is created on each call.
		return new RAZMapperCombinationComparator();
	}
}
