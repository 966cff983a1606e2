/*
 * Serves query suggestions for a database, or for one cluster in it, as a JSON string. It first
 * reads previously stored generated queries. It regenerates and stores them when none are stored,
 * the stored list is empty, or its selected columns are not permitted. It then drops queries found
 * in recentQueries and wraps the rest with timing data. Integrated databases get an
 * IntegrationSpecificQueryGenerator and the others a plain QueryGenerator. Thread-local request
 * state is set up before any lookup and closed in a finally block.
 */
package com.zoho.nlp.raz.querysuggestion;

import com.zoho.nlp.datamodel.DataModelHandler;
import com.zoho.nlp.querysuggestion.GeneratedQueryInfo;
import com.zoho.nlp.raz.autosuggestion.jsonhanlder.SuggestionToJSON;
import com.zoho.nlp.raz.datamodelapi.RAZDataModelAPI;
import com.zoho.nlp.raz.querysuggestion.util.QueryGeneratorUtils;
import com.zoho.nlp.threadlocal.NLPThreadLocal;
import com.zoho.nlp.trace.LogTextColor;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.Util.NLPTracerUtil;
import com.zoho.nlp.trace.dataholder.TimeNotation;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class QueryGeneratorEngine {

	private static final Logger LOGGER = Logger.getLogger(QueryGeneratorEngine.class.getName());

	// Id of the NLP database
	private final Long dbID;

	// Id of the cluster, if the NLP database uses clusters
	private final Long clusterID;

	// To generate query suggestions for the NLP DB
	public QueryGeneratorEngine(Long dbID) {
		this.dbID = dbID;
		this.clusterID = null;
	}

	// To generate query suggestions for the cluster in the NLP DB
	public QueryGeneratorEngine(Long dbID, Long clusterID) {
		this.dbID = dbID;
		this.clusterID = clusterID;
	}

	/**
	 * Any failure while checking for integrations or reading the connector list is logged, and the
	 * plain generator is used instead.
	 */
	private QueryGenerator getQueryGeneratorInstance(Long dbID, Long clusterId, Object serviceRequestContext) throws Exception {
		try {
			if(RAZDataModelAPI.isIntegratedDB(dbID, clusterId)) {
				return new IntegrationSpecificQueryGenerator(dbID, RAZDataModelAPI.getIntegrationConnectorList(dbID, clusterId));
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error in creating query generator instance");
		}
		return new QueryGenerator(dbID, clusterId);
	}

	// To generate query suggestions for whole database
	public String getQuerySuggestion(Object serviceContext) throws Exception {
		// An empty set means no suggestion is filtered out as a recent query.
		return getQuerySuggestion(new HashSet<String>(), serviceContext);
	}

	// To generate query suggestions for whole database
	public String getQuerySuggestion(Set<String> recentQueries, Object serviceRequestContext) throws Exception {

		JSONObject querySuggestionJSON = new JSONObject();
		LinkedHashMap<String, String> suggestedQueries = new LinkedHashMap<String, String>();
		Long startTime = System.currentTimeMillis();
		
		try {
			NLPThreadLocal.init();
			// The context is stored before tracing and data access so that code further down this
			// call can read it from the current thread.
			NLPThreadLocal.setAttribute("NLP_THREADLOCAL_REQUEST_CONTEXT", serviceRequestContext);
			NLPTracer.startMethodAction("QuerySuggestor.getQuerySuggestions", new StringTrace("QuerySuggestor.getQuerySuggestions"),
					Boolean.TRUE, LogTextColor.BLUE);
			GeneratedQueryInfo generatedQueryInfo;
			
			if(clusterID == null) {
				generatedQueryInfo = DataModelHandler.getGeneratedQueries(dbID);
			}
			else {
				generatedQueryInfo = DataModelHandler.getGeneratedQueries(dbID, clusterID);
			}
			
			// Stays true when nothing is stored; regeneration is then triggered by the null check
			// anyway.
			Boolean isAllSelectedColumnsPermitted = Boolean.TRUE;
			if(generatedQueryInfo != null) {
				isAllSelectedColumnsPermitted = DataModelHandler.isPermitted(generatedQueryInfo.getSelectedIDHolders(), dbID);
			}
			
			QueryGenerator queryGenerator = getQueryGeneratorInstance(dbID, clusterID, serviceRequestContext);
			
			// Regenerate and store queries when none are stored or the stored ones use columns that aren't permitted
			if(generatedQueryInfo == null || generatedQueryInfo.getGeneratedQueries().isEmpty() || !isAllSelectedColumnsPermitted) {
				
				if(queryGenerator instanceof IntegrationSpecificQueryGenerator) {
					IntegrationSpecificQueryGenerator generator = (IntegrationSpecificQueryGenerator) queryGenerator;
					generatedQueryInfo = generator.createQuerySuggestions();
				}
				else {
					generatedQueryInfo = queryGenerator.createQuerySuggestions();
				}
				// Stored under the same dbID or dbID and clusterID key that was read above, so the
				// next call can reuse these queries without generating them again.
				if(clusterID == null) {
					DataModelHandler.storeGeneratedQueries(dbID, generatedQueryInfo);
				}
				else {
					DataModelHandler.storeGeneratedQueries(dbID, clusterID, generatedQueryInfo);
				}
			}
			
			// Only the stored or newly generated queries not in recentQueries are kept, in their
			// stored order.
			suggestedQueries = QueryGeneratorUtils.removeDuplicateQueries(generatedQueryInfo.getGeneratedQueries(), recentQueries);
		}
		catch(Exception e) {
			// After any failure suggestedQueries is still the empty map, so the response below is
			// built with no queries.
			LOGGER.log(Level.SEVERE, "Exception occurred while getting suggested queries");
		}
		finally {
			// Closed even on failure so thread-local state from this request does not carry over
			// to later work on the same thread.
			NLPThreadLocal.close();
		}
		
		SuggestionToJSON suggestionToJSON = new SuggestionToJSON();
		querySuggestionJSON = suggestionToJSON.getInitialQuerySuggestionJSON(suggestedQueries);
		
		Long endTime = System.currentTimeMillis();
		NLPTracer.endMethodAction("QuerySuggestor.getQuerySuggestions", new StringTrace("QuerySuggestor.getQuerySuggestions"),
				startTime, endTime, TimeNotation.MILLI_SECOND, Boolean.TRUE, LogTextColor.BLUE);

		Long timeTaken = NLPTracerUtil.getTimeInMilliseconds(TimeNotation.MILLI_SECOND, startTime, endTime);
		// Elapsed milliseconds over the whole call, including JSON building; for example, a start
		// of 1000 and an end of 1250 give 250.
		querySuggestionJSON.put("nlplogs", timeTaken);

		String[] nlpTracers = NLPTracer.getHTMLTraceString();
		// The timing log is added only when the tracer returns at least two strings; the second
		// one is used.
		if (nlpTracers != null && nlpTracers.length >= 2) {
			querySuggestionJSON.put("timelog", nlpTracers[1]);
		}

		return querySuggestionJSON.toString();
	}
	
}
