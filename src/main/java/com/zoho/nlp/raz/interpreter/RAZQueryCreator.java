/*
 * Turns each ranked query description into a finished query. For each entry it runs the rules
 * engine over that entry's measure, dimension and criteria sets, then builds the query from those
 * same sets. It then attaches the thrashed-entity details, a chosen visualization type and the
 * database id. Queries are kept in input order in a linked set, so a query equal (by equals) to an
 * earlier one is not added twice. Whether a query may use start and end date data depends on its
 * position in the ranked array. Any exception stops the loop, and only the queries built so far
 * are returned.
 */
package com.zoho.nlp.raz.interpreter;

import com.zoho.nlp.NLPDetails;
import com.zoho.nlp.raz.RAZGraphEngine;
import com.zoho.nlp.raz.dataholder.QueryInfo;
import com.zoho.nlp.raz.dataholder.RAZQuery;
import com.zoho.nlp.raz.dataholder.interpreter.CriteriaInfo;
import com.zoho.nlp.raz.dataholder.interpreter.DimensionInfo;
import com.zoho.nlp.raz.dataholder.interpreter.MeasureInfo;
import com.zoho.nlp.raz.dataholder.interpreter.VisualizationTypeInfo;
import com.zoho.nlp.raz.interpretation.PopulateQuery;
import com.zoho.nlp.raz.interpretation.VisualizationType;
import com.zoho.nlp.raz.interpretation.implicitentities.RulesEngine;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RAZQueryCreator {
	private static final Logger LOGGER = Logger.getLogger(RAZQueryCreator.class.getName());
	
	public static RAZQuery[] getQueries(QueryInfo[] sortedQueriesInfo,Boolean detectVisualization,VisualizationType visualizationType, Long dbID, Long clusterId){
		// LinkedHashSet keeps the ranked order of the input while dropping queries that compare
		// equal to one already added.
		Set<RAZQuery> queriesSet = new LinkedHashSet<RAZQuery>();
		try {
			for(int i = 0 ; i < sortedQueriesInfo.length ; i++){
				
				QueryInfo sortedQueryInfo = sortedQueriesInfo[i];
				Set<MeasureInfo> measureInfoSet = sortedQueryInfo.getMeasureInfoSet();
				Set<DimensionInfo> dimensionInfoSet = sortedQueryInfo.getDimensionInfoSet();
				Set<CriteriaInfo> criteriaInfoSet = sortedQueryInfo.getCriteriaInfoSet();
				// A fresh holder per query, seeded with the caller's visualization type. It is
				// handed to the rules engine before its type is read when the visualization is
				// chosen below.
				VisualizationTypeInfo visualizationTypeInfo = new VisualizationTypeInfo(visualizationType);
				
				NLPDetails razDetails = sortedQueryInfo.getRAZDetails();
				
				/**
				 * Apply Rules to get implicit entities data
				 */
				RulesEngine implicitEntitiesHandler = new RulesEngine();
				// The rules run on the same set objects fetched above, so anything they add to or
				// change in those sets is what PopulateQuery sees next; this call has to stay
				// before getQuery.
				implicitEntitiesHandler.applyRules(sortedQueryInfo.getMeasureInfoSet(), sortedQueryInfo.getDimensionInfoSet(), sortedQueryInfo.getCriteriaInfoSet(), razDetails.getMapperCombination(), razDetails.getIDVSQDEntityInfoMap(), visualizationTypeInfo, dbID, clusterId);
				
				NLPTracer.addMessageAction("InterpretationEngine.interpret",new StringTrace("entities information after applying rules"));
				
				/**
				 * Create query using the query's info
				 */
				RAZQuery query = PopulateQuery.getQuery(measureInfoSet,dimensionInfoSet,criteriaInfoSet,canUseStartAndEndTimeForDateFun(i),razDetails,dbID,clusterId);
				query.setThrashedEntities(razDetails.getThrashedEntityDetails());
				query.setVisualizationType(RAZGraphEngine.getVisualizationType(query.getDimensions(),query.getMeasures(), query.getCriteria(), detectVisualization,visualizationTypeInfo.getVisualizationType()));
				query.setDBID(dbID);
				
				NLPTracer.addMessageAction("InterpretationEngine.interpret",new StringTrace("Query " + (i+1)));
				NLPTracer.addMessageAction("InterpretationEngine.interpret",new StringTrace(query.toString()));
				
				queriesSet.add(query);
			}
				
		} catch (Exception e) {
			// An exception from any one query ends the whole loop; queries added before it are
			// still returned, and none after it. A null input array also lands here.
			LOGGER.log(Level.SEVERE, "Exception occured ", e);
		}
		
		// Sized from the set, so an empty or failed run yields an empty array rather than null.
		return queriesSet.toArray(new RAZQuery[queriesSet.size()]);
	}
	
	/**
	 * Start and end date data can be used only in the first few queries  
	 * @param queryIndex index of the query in the sorted list
	 * @return whether start and end date data can be used for the query
	 */
	private static Boolean canUseStartAndEndTimeForDateFun(Integer queryIndex) {
		if(queryIndex < RAZUtil.getMaxColumnsStartEndDate()) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}
	
}
