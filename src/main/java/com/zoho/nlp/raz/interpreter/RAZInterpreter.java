/*
 * Scores how far apart, in the relational graph of a cluster, the tables behind a query's
 * dimension, measure and criteria entities lie, and hands the other interpreter hooks to RAZ
 * helpers. Both public distance entry points reduce their input to per-role maps of table ID to
 * occurrence count, merge them, and average shortest BFS distances weighted by those counts. Any
 * pair at the maximum relational distance ends the computation early with that maximum. Query
 * generation goes to RAZInterpretationEngine, multi-pass span preference to RAZMultiPassUtil, and
 * unstructured column queries to RAZUnStrQrySup. The minimum characters for spelling correction
 * come from a property, with a constant fallback.
 */
package com.zoho.nlp.raz.interpreter;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.NLPDetails;
import com.zoho.nlp.datamodel.DataModelConstants;
import com.zoho.nlp.datamodel.NLPDataModelUtil;
import com.zoho.nlp.datamodel.meta.NLPCluster;
import com.zoho.nlp.datamodel.meta.RelationalInformation;
import com.zoho.nlp.interpreter.NLPInterpreter;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.query.NLPQuery;
import com.zoho.nlp.querydetails.QueryDetails;
import com.zoho.nlp.querydetails.Sentence;
import com.zoho.nlp.raz.mapper.RAZEntityInfo;
import com.zoho.nlp.raz.mapper.RAZMapperUtil;
import com.zoho.nlp.raz.multipass.RAZMultiPassUtil;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;
import com.zoho.nlp.raz.unstructured.RAZUnStrQrySup;
import com.zoho.nlp.raz.util.RAZConstants;
import com.zoho.nlp.unstructured.StrQryInfo;
import com.zoho.nlp.util.NLPUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

/**
 * RAZInterpreter Class is extended from com.zoho.nlp.interpreter.NLPInterpreter
 */

public class RAZInterpreter extends NLPInterpreter {
	private static final Logger LOGGER = Logger.getLogger(RAZInterpreter.class.getName()); 
	/**
	 * @param entityInfoArr - EntityInfo[] object 
	 * @param nlpCluster - accessing NLPCluster object  
	 * @return - RelationalInformation object //weighted relational distance between the tables of the entities
	 * <br><code> public RelationalInformation getRelationalInformation(EntityInfo[] entityInfoArr, NLPCluster nlpCluster)	 </code>
	 */

	@Override
	public RelationalInformation getRelationalInformation(EntityInfo[] entityInfoArr, NLPCluster nlpCluster) {
		// Entities are split by role so each role's tables can be counted separately. The measure
		// set later decides which averaging scheme is used.
		RAZEntityInfo[] dimensionEntityInformationArr = RAZMapperUtil.getTargetEntityInfo(entityInfoArr, RAZQDEntityType.DIMENSION);
		RAZEntityInfo[] measureEntityInformationArr = RAZMapperUtil.getTargetEntityInfo(entityInfoArr, RAZQDEntityType.MEASURE);
		RAZEntityInfo[] criteriaEntityInformationArr = RAZMapperUtil.getTargetEntityInfo(entityInfoArr, RAZQDEntityType.CRITERIA);
		// Each map counts how many entities of that role sit on each table. These counts become
		// the weights in the distance average.
		HashMap<IDHolder, Integer> distinctDimensionTableIDWeightMap = getDistinctTableIDs(dimensionEntityInformationArr);
		HashMap<IDHolder, Integer> distinctMeasureTableIDWeightMap = getDistinctTableIDs(measureEntityInformationArr);
		HashMap<IDHolder, Integer> distinctCriteriaTableIDWeightMap = getDistinctTableIDs(criteriaEntityInformationArr);
		return getRelationalInformation(distinctDimensionTableIDWeightMap, distinctMeasureTableIDWeightMap, distinctCriteriaTableIDWeightMap, nlpCluster);
	}

	/**
	 * Gives the same score as the entity-based overload for callers that already hold table IDs.
	 * Repeated IDs in a list raise that table's weight.
	 */
	public static RelationalInformation getRelationalInformation(List<IDHolder> dimensionTableIDs, List<IDHolder> measureTableIDs, List<IDHolder> criteriaTableIDs, NLPCluster nlpCluster) {
		HashMap<IDHolder, Integer> distinctDimensionTableIDWeightMap = getDistinctTableIDs(dimensionTableIDs);
		HashMap<IDHolder, Integer> distinctMeasureTableIDWeightMap = getDistinctTableIDs(measureTableIDs);
		HashMap<IDHolder, Integer> distinctCriteriaTableIDWeightMap = getDistinctTableIDs(criteriaTableIDs);		
		return getRelationalInformation(distinctDimensionTableIDWeightMap, distinctMeasureTableIDWeightMap, distinctCriteriaTableIDWeightMap, nlpCluster);
	}
	
	private static RelationalInformation getRelationalInformation(HashMap<IDHolder, Integer> distinctDimensionTableIDWeightMap, HashMap<IDHolder, Integer> distinctMeasureTableIDWeightMap, HashMap<IDHolder, Integer> distinctCriteriaTableIDWeightMap, NLPCluster nlpCluster) {
		HashMap<IDHolder, Integer> allTabelIDWeightMap = new HashMap<>();
		NLPDataModelUtil.mergeHashMaps(allTabelIDWeightMap,distinctDimensionTableIDWeightMap);
		NLPDataModelUtil.mergeHashMaps(allTabelIDWeightMap,distinctMeasureTableIDWeightMap);
		NLPDataModelUtil.mergeHashMaps(allTabelIDWeightMap,distinctCriteriaTableIDWeightMap);
		// Counted after merging, so the same table named under several roles is one distinct
		// table.
		Integer numberOfDistinctTablesInvolved = allTabelIDWeightMap.size();
		Double relDistance = 0.0;
		if(numberOfDistinctTablesInvolved <= 1) {
			// a single table has no relational distance
		}
		else {
			Double distance = 0.0;
			IDHolder anyTableID;
			IDHolder[] idArr;
			Integer numberOfElements = 0;
			Integer weight;
			Integer currentRelationalDistance;
			// When measures exist, distances are measured only from each measure table to every
			// involved table. Otherwise every unordered pair of tables is used.
			if(distinctMeasureTableIDWeightMap.isEmpty() == Boolean.FALSE) {
				for(IDHolder measureTableID : distinctMeasureTableIDWeightMap.keySet()) {
					for(Iterator<IDHolder> iter = allTabelIDWeightMap.keySet().iterator(); iter.hasNext();) {
						anyTableID = iter.next();
						// The pair weight is the sum of both tables' merged counts.
						weight = allTabelIDWeightMap.get(measureTableID) + allTabelIDWeightMap.get(anyTableID);
						if(measureTableID.equals(anyTableID) == Boolean.FALSE) {
							currentRelationalDistance = NLPDataModelUtil.getShortestDistanceByBFS(measureTableID, anyTableID, nlpCluster);
							// An unreachable pair ends the whole computation. The result is the
							// maximum distance plus the table count, not an average.
							if(Objects.equals(currentRelationalDistance,DataModelConstants.MAPPER_MAX_RELATIONAL_DISTANCE)) {
								return new RelationalInformation(currentRelationalDistance.doubleValue(), numberOfDistinctTablesInvolved);
							}
							distance = distance + currentRelationalDistance * weight;
						}
						// The weight is added even when the measure table is compared with itself,
						// which contributes distance 0. Example: measure table M with count 2 and
						// dimension table D with count 1 at distance 1: M to M adds 4 to the
						// denominator, and M to D adds 1*3 and 3, so the result is 3/7, about
						// 0.43.
						numberOfElements += weight;
					}
				}
				relDistance = distance / numberOfElements;
			}
			else {
				// The key set is copied into an array so that index pairs i<j visit each unordered
				// table pair once.
				idArr = allTabelIDWeightMap.keySet().toArray(new IDHolder[numberOfDistinctTablesInvolved]);
				for(int i=0; i<numberOfDistinctTablesInvolved; i++) {
					for(int j=i+1; j<numberOfDistinctTablesInvolved; j++) {
						weight = allTabelIDWeightMap.get(idArr[i]) + allTabelIDWeightMap.get(idArr[j]);
						currentRelationalDistance = NLPDataModelUtil.getShortestDistanceByBFS(idArr[i], idArr[j], nlpCluster);
						if(Objects.equals(currentRelationalDistance,DataModelConstants.MAPPER_MAX_RELATIONAL_DISTANCE)) {
							return new RelationalInformation(currentRelationalDistance.doubleValue(), numberOfDistinctTablesInvolved);
						}
						// Both the numerator and the denominator are doubled, so the factor
						// cancels. Example: counts A=1, B=1, C=2 with distances AB=1, AC=2, BC=1
						// give weights 2, 3, 3, and (2+6+3)/(2+3+3) = 11/8 = 1.375.
						distance = distance + currentRelationalDistance * weight * 2;
						numberOfElements += weight * 2;						
					}
				}
				relDistance = distance / numberOfElements;
			}
		}
		return new RelationalInformation(relDistance, numberOfDistinctTablesInvolved);
	}
	
	/**
	 * Each occurrence of a table ID adds one to its count, so an empty list yields an empty map.
	 */
	private static HashMap<IDHolder, Integer> getDistinctTableIDs(List<IDHolder> tableIDs) {
		HashMap<IDHolder, Integer> tableIDWeightMap = new HashMap<>();
		Integer value;
		for(IDHolder tableID : tableIDs) {
			value = tableIDWeightMap.containsKey(tableID) ? tableIDWeightMap.get(tableID)+1 : 1;
			tableIDWeightMap.put(tableID, value);
		}
		return tableIDWeightMap;
	}

	private static HashMap<IDHolder, Integer> getDistinctTableIDs(EntityInfo[] entityInformationArr) {
		HashMap<IDHolder, Integer> tableIDWeightMap = new HashMap<>();
		IDHolder tableID;
		Integer value;
		for(EntityInfo entityInformation : entityInformationArr) {
			// The key is built only from the cluster and table IDs, with the third part null.
			// Entities in different columns of one table therefore share one key and one count.
			tableID = new IDHolder(entityInformation.getMetaDataInformation().getClusterID(), entityInformation.getMetaDataInformation().getTableID(), null);
			value = tableIDWeightMap.containsKey(tableID) ? tableIDWeightMap.get(tableID)+1 : 1;
			tableIDWeightMap.put(tableID, value);
		}
		return tableIDWeightMap;
	}

	/**This method is used to get MetaDataInfo array object for given Span and MapperCombination
	 * 
	 * @param sentence - Sentence object
	 * @param mappercombination - MapperCombination object
	 * @return Map<Span, MetaDataInfo[]> 
	 */
	@Override 
	public Map<Span, MetaDataInfo[]> getPreferredSpanMetaDataInfoForMultiPass(Sentence sentence, MapperCombination mappercombination) {
		return RAZMultiPassUtil.getPreferredSpanMetaDataInfoForMultiPass(sentence, mappercombination);
	}
	
	/**This method is used to get interpreted query set for the given QueryDetails,NLPDetails array
	 * 
	 * @param queryDetails - QueryDetails that help to interpret
	 * @param nlpDetails - NLPDetails array
	 * @return NLPQuery array 
	 */
	@Override
	public NLPQuery[] generateNLPQuery(QueryDetails queryDetails,NLPDetails[] nlpDetails,Boolean detectVisualization,Long zdbID,Long clusterID){
		
		// A fresh engine is built for every call, so no interpretation state carries over between
		// queries.
		RAZInterpretationEngine razInterpreter = new RAZInterpretationEngine();

		return razInterpreter.interpret(queryDetails,nlpDetails,detectVisualization,zdbID,clusterID,zdbID);
	}
		
	/**This method is used to get minimum possible characters to spell correction
	 * 
	 * @return minimum characters
	 */
	
	@Override
		public Integer getMinCharactersToMatchForSpellingCorrection() {
			// The constant default is returned when the property is absent, is not an integer, or
			// cannot be read.
			Integer minCharacters = RAZConstants.SPELLING_CORRECTION_MINIMUM_INITIAL_CHARACTERS_DEFAULT;
			
			try {
				String property = NLPUtil.getPropertyValue("SPELLING_CORRECTION_MINIMUM_INITIAL_CHARACTERS");

				if(property != null) {
					// The inner catch handles only a non-numeric value. It logs the error and
					// keeps the default.
					try {
						minCharacters = Integer.parseInt(property);
					}catch(Exception e) {
						LOGGER.log(Level.SEVERE,"Property value for SPELLING_CORRECTION_MINIMUM_INITIAL_CHARACTERS is not integer",e);
					}
				}
				
			}catch (Exception e) {
				LOGGER.log(Level.SEVERE,"Exception occured while getting minimum characters match for fuzzy match",e);
			}
			
			return minCharacters;
		}
	
	/**This method is used to get unstructured column fuzzy based query 
	 * 
	 * @param tokens 
	 * @param dictSpans - dict matched span info
	 * @param autosuggestSpanArr - autosuggested span info
	 * @return string query information
	 */
	@Override
	public StrQryInfo getStrQryInfo(String[] tokens,Span[] dictSpans,Span[] autosuggestSpanArr,Boolean useParialDictMatches,Long dbID,Long clusterID) {
		
		// A new helper is created per call, and every argument is passed through unchanged.
		RAZUnStrQrySup razUnStrQrySup = new RAZUnStrQrySup();
		
		return razUnStrQrySup.getStrQryInfo(tokens, dictSpans, autosuggestSpanArr, useParialDictMatches,dbID,clusterID);
	}
	
}
