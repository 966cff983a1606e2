/*
 * Walks every entity of every mapper combination. For each entity whose metadata id has an entry
 * in the query-details map, it asks the function implementation for ranked functions and passes
 * each one back to update that metadata's rank. Tracer start and end calls bracket the whole walk
 * and record the elapsed time in milliseconds.
 */
package com.zoho.nlp.function;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.dataholder.TimeNotation;
import com.zoho.nlp.util.NLPUtil;

import java.util.Map;

public class FunctionHandler {

	public static void handleFunctions(MapperCombination[] mapperCombinations, 
			Map<Integer, QDEntityInfo> qdEntityInfoMap, Long dbID) {
		
		NLPTracer.startMethodAction(
				"FunctionFinder.setFunctionsForEveryMetaDataInformation", new StringTrace(""),
				Boolean.TRUE);
		
		Long startTime = System.currentTimeMillis();
		
		for (MapperCombination mapperCombination : mapperCombinations) {
			
			EntityInfo[] entityInfoArr = mapperCombination.getEntityInfoArr();
			
			// One implementation is fetched per combination and reused for all of that
			// combination's entities.
			NLPFunction nlpFunction = NLPUtil.getNLPFunctionImpl();
			
			for (EntityInfo entityInfo : entityInfoArr) {

				MetaDataInfo metaDataInfo = entityInfo.getMetaDataInformation();

				// An entity is skipped with no error if it has no metadata, its metadata has no
				// id, or the map has no entry for that id.
				if (metaDataInfo != null) {

					Integer id = metaDataInfo.getUniqueID();
					if (id != null) {
						QDEntityInfo qdEntityInfo = qdEntityInfoMap.get(id);
						if (qdEntityInfo != null) {

							RankedFunction[] rankedFunctions = 
									nlpFunction.getFunctions(entityInfo, qdEntityInfo, Boolean.FALSE, dbID);
							
							// A null result means the entity gets no rank updates; an empty array
							// has the same effect.
							if(rankedFunctions != null) {
								
								for(RankedFunction rankedFunction : rankedFunctions) {
									
									nlpFunction.updateFunctionRank(rankedFunction, metaDataInfo, Boolean.FALSE);
								}
							}
						}
					}
				}
			}
		}

		NLPTracer.endMethodAction("FunctionFinder.setFunctionsForEveryMetaDataInformation",
				new StringTrace(""), startTime, System.currentTimeMillis(),
				TimeNotation.MILLI_SECOND, Boolean.TRUE);
	}
}
