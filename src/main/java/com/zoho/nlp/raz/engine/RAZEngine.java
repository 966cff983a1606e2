/*
 * Turns a natural-language query into ranked RAZQuery candidates and the QueryDetails they were
 * built from. The query arrives either as plain text or as a JSON auto-suggestion payload.
 * interpret sets up a per-thread context. JSON input goes through ASInterpreter and
 * NLPInterpreterUtil, optionally refined by IncompleteInterpreter; plain text goes to
 * interpretQuery; either path can then attach database query strings. Results, traces, stats and
 * queued NLPExceptions are copied into instance fields before the thread-local context is closed,
 * so the getters reflect the last interpret call, and any failure leaves an empty query array and
 * null details.
 */
package com.zoho.nlp.raz.engine;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.jalvevia.exception.ErrorCode;
import com.jalvevia.exception.NLPException;
import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.NLPConstants;
import com.zoho.nlp.NLPDetails;
import com.zoho.nlp.aql.dataholder.AQLQuery;
import com.zoho.nlp.aql.dbquery.DBQueryType;
import com.zoho.nlp.autosuggestion.datastructure.ASMetaDataHolder;
import com.zoho.nlp.autosuggestion.datastructure.ASQueryDetails;
import com.zoho.nlp.autosuggestion.datastructure.ASSpan;
import com.zoho.nlp.datamodel.data.ColumnDataAPI;
import com.zoho.nlp.engine.NLPEngine;
import com.zoho.nlp.interpreter.NLPInterpreterUtil;
import com.zoho.nlp.query.NLPQuery;
import com.zoho.nlp.querydetails.QueryDetails;
import com.zoho.nlp.raz.aql.AQLQueryExtractor;
import com.zoho.nlp.raz.autosuggestion.interpretation.ASInterpreter;
import com.zoho.nlp.raz.autosuggestion.jsonhanlder.JSONToASQueryDetails;
import com.zoho.nlp.raz.autosuggestion.jsonhanlder.SuggestionToJSON;
import com.zoho.nlp.raz.dataholder.RAZQuery;
import com.zoho.nlp.raz.datamodelapi.RAZDataModelAPI;
import com.zoho.nlp.raz.dbquery.DBQuery;
import com.zoho.nlp.raz.dbquery.DBQueryFactory;
import com.zoho.nlp.raz.incomplete.IncompleteInterpreter;
import com.zoho.nlp.raz.interpretation.InterpretationEngineConstants;
import com.zoho.nlp.raz.narration.dataHolder.RAZQueryWithChartInfo;
import com.zoho.nlp.raz.querydetails.RAZQueryDetails;
import com.zoho.nlp.raz.tools.LogSentence;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.stats.LongStats;
import com.zoho.nlp.stats.StatsConstants;
import com.zoho.nlp.stats.StringStats;
import com.zoho.nlp.threadlocal.NLPThreadLocal;
import com.zoho.nlp.trace.LogTextColor;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.dataholder.TimeNotation;
import com.zoho.nlp.util.NLPUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RAZEngine extends NLPEngine {
	private static final Logger LOGGER = Logger.getLogger(RAZEngine.class.getName());
	/**
	 * Defaults to true, but every JSON interpret overwrites it with RAZUtil.isIncompleteHandled(),
	 * so a value given through the setter lasts only until the next JSON query.
	 */
	private Boolean handleIncomplete = true;
	/**
	 * Published to the thread-local context at the start of interpret so code further down the
	 * pipeline can read it during that call.
	 */
	private Boolean isForecastEnabled=false;

	public RAZEngine() {
		super();
		// An empty array rather than null, so getQueries, toString and getRAZDetails can iterate
		// before interpret has run.
		this.nlpQueries = new RAZQuery[0];// Non null
		this.queryDetails = null;
	}

	public RAZEngine(Long dbID) {
		// With DBQueryType.NONE, interpret skips updatedDBQueries, so the candidates carry no DB
		// or AQL query.
		super(dbID,DBQueryType.NONE);
	}
	public RAZEngine(Long dbID,Boolean detectVisualization) {
		super(dbID,DBQueryType.NONE);
		// Passed on to NLPInterpreterUtil.interpret in the JSON path; constructors without this
		// argument keep the inherited value.
		this.detectVisualization=detectVisualization;
	}
	public RAZEngine(Long dbID,DBQueryType queryType) {
		super(dbID,queryType);
	}
	public RAZEngine(Long dbID,DBQueryType queryType,Boolean detectVisualization) {
		super(dbID,queryType);
		this.detectVisualization=detectVisualization;
	}
	public RAZEngine(Long dbID,Long clusterID) {
		super(dbID, clusterID);
	}
	public RAZEngine(Long dbID,Long clusterID,Boolean detectVisualization) {
		super(dbID, clusterID);
		this.detectVisualization=detectVisualization;
	}
	public RAZEngine(Long dbID,Long clusterID,DBQueryType queryType) {
		super(dbID, clusterID,queryType);
	}
	public RAZEngine(Long dbID,Long clusterID,DBQueryType queryType,Boolean detectVisualization) {
		super(dbID, clusterID,queryType);
		this.detectVisualization=detectVisualization;
	}
	public RAZEngine(Long dbID,Long clusterID,Long tableID) {
		super(dbID, clusterID, tableID);
	}
	public RAZEngine(Long dbID,Long clusterID,Long tableID,Boolean detectVisualization) {
		super(dbID, clusterID ,tableID);
		this.detectVisualization=detectVisualization;
	}
	public RAZEngine(Long dbID,Long clusterID,Long tableID,DBQueryType queryType) {
		super(dbID, clusterID, tableID,queryType);
	}
	public RAZEngine(Long dbID,Long clusterID,Long tableID,DBQueryType queryType,Boolean detectVisualization) {
		super(dbID, clusterID, tableID,queryType);
		this.detectVisualization=detectVisualization;
	}

	public void interpret(String query, Object serviceContext) throws Exception {
		Long startRAZTime = System.currentTimeMillis();
		try {
			this.nlpConversation = NLPUtil.getNLPConvImpl(this, query);
			// The context must be initialised before any setAttribute call; the exception list
			// stored here is read back after interpretation.
			NLPThreadLocal.init();
			NLPThreadLocal.setAttribute("NLP_THREADLOCAL_REQUEST_CONTEXT", serviceContext);
			NLPThreadLocal.setAttribute("NLP_THREADLOCAL_NLPEXCEPTIONS", new LinkedList<NLPException>());
			NLPThreadLocal.setAttribute("NLP_THREADLOCAL_ISFORECAST",this.isForecastEnabled);
			NLPTracer.startMethodAction("RAZEngine.interpret", new StringTrace("processing  " + query), true,
					LogTextColor.RED);
			// Decided by a parse attempt: only text that parses as a JSON object takes the
			// auto-suggestion path.
			if(isJSONObject(query)) {
				ASInterpreter asInterpreter=new ASInterpreter();
				ASMetaDataHolder metaDataHolder=new ASMetaDataHolder(this.dbID, this.clusterID, this.tableID);
				JSONToASQueryDetails.updatedMetaDataHolder(query, false, metaDataHolder, true);
				ASQueryDetails asQueryDetails=metaDataHolder.getASQueryDetails();
				String userQuery=asQueryDetails.getCurrentQuery();
				ASSpan currentOrgASSpans[]=asQueryDetails.getCurrentASSpans();
				// Queries whose length reaches the limit are rejected; the exception lands in the
				// outer catch, which resets the results. A null query skips this check.
				if (userQuery != null && userQuery.length() >= NLPConstants.MAX_CHARACTERS_ALLOWED_IN_QUERY.intValue()) {
					throw new Exception("Query is size exceeds 500. So, request is killed");
				}
				NLPThreadLocal.setAttribute("NLP_THREADLOCAL_ISCONVERSATION",
						nlpConversation != null ? nlpConversation.isConversationQuery() : false);
				// Tokenized spans drive interpretation; the refined spans realign them to the
				// original span indices and are used only for the entered-token JSON built below.
				ASSpan tokenizedOrgASSpans[]=asInterpreter.getModifiedOrgASSpans(metaDataHolder, false);
				//changing the indices based on orgASSpans after updating tokens
				ASSpan refinedASSpans[]=asInterpreter.getRefinedOrgSpans(currentOrgASSpans, tokenizedOrgASSpans);
				queryDetails= asInterpreter.getNLPQueryDetails(userQuery,asQueryDetails.getOrgQueryTokens(),asQueryDetails.getStdQueryTokens(),asQueryDetails.getStemmedQueryTokens(),tokenizedOrgASSpans,this.dbID,clusterID);
				if (nlpConversation != null) {
					// For a conversational follow-up, the fresh details are merged with the
					// earlier turn before templates and graphs are built.
					queryDetails = nlpConversation.getFollowUpQueryDetails(queryDetails, dbID);
				}
				asInterpreter.getCurrentQueryTemplate(tokenizedOrgASSpans, queryDetails, dbID, clusterID);
				// The cast requires the interpreter to return a RAZQuery array; a different array
				// type raises ClassCastException and ends in the outer catch.
				nlpQueries = (RAZQuery[]) NLPInterpreterUtil.interpret(queryDetails,
						InterpretationEngineConstants.BEST_GRAPHS_LIMITCOUNT, false,detectVisualization, dbID,clusterID,tableID);
				handleIncomplete = RAZUtil.isIncompleteHandled();
				if (handleIncomplete) {
					IncompleteInterpreter incompleteEngine = new IncompleteInterpreter((RAZQueryDetails)queryDetails,dbID,clusterID,tableID);
					// The incomplete interpreter receives the earlier candidates, and its result
					// replaces them.
					incompleteEngine.setOldRazQueries((RAZQuery[]) nlpQueries);
					nlpQueries = incompleteEngine.interpret();
				}
				String connectorList[]=RAZDataModelAPI.getIntegrationConnectorList(dbID,clusterID);
				String dbConnectortype="NO_CONNECTOR";
				try {
					// A null or empty list gives NO_CONNECTOR, two or more give MULTI_CONNECTOR,
					// and exactly one is mapped by StatsConstants; for example, a single connector
					// gives that connector's mapped type.
					if(connectorList!=null){
						if(connectorList.length==0) {
							dbConnectortype="NO_CONNECTOR";
						}
						else if(connectorList.length > 1){
							dbConnectortype="MULTI_CONNECTOR";
						}
						else {
							dbConnectortype=StatsConstants.getConnectorType(connectorList[0]);
						}
					}
					NLPTracer.updateStats("DB_CONNECTOR_TYPE", new StringStats(dbConnectortype));
					User user = IAMUtil.getCurrentUser();
					if(user != null)
					{
						String userCountry = user.getCountry();
						String userLanguage = user.getLanguage();
						String userTimeZone = user.getTimezone();
						NLPTracer.updateStats("USER_COUNTRY", new StringStats(userCountry));
						NLPTracer.updateStats("USER_LANGUAGE", new StringStats(userLanguage));
						NLPTracer.updateStats("USER_TIMEZONE", new StringStats(userTimeZone));
					}
				}catch(Exception e) {
					LOGGER.log(Level.INFO, "Error occurred in uploading stats");
				}
				// Runs after the final candidates are set, because getRAZDetails reads nlpQueries
				// to attach column metadata to the spans.
				JSONArray enteredQueryTokens=getEnteredQueryTokens(refinedASSpans,this.dbID);
				this.queryDetails.setEnteredQueryJSONArr(enteredQueryTokens);
			}
			else {
				interpretQuery(query);
			}
			// A null or NONE query type leaves candidates without DB queries.
			if(this.queryType!=null && this.queryType!=DBQueryType.NONE) {
				updatedDBQueries();
			}
			Long endRAZTime = System.currentTimeMillis();
			NLPTracer.endMethodAction("RAZEngine.interpret", new StringTrace(""), true, startRAZTime, endRAZTime,
					TimeNotation.MILLI_SECOND, true, LogTextColor.RED);
			NLPTracer.updateStats("RAZEngine.interpret", new LongStats(endRAZTime - startRAZTime));

			// Both input paths reach this point, so queryDetails is expected to be set by now; if
			// it is null, the exception is caught below and the results are reset.
			LogSentence.logSentence(query, queryDetails.getSentence().getTokensAfterTokenization(),
					queryDetails.getNERTags());
			// Read inside the try, before the finally closes the thread-local context, so callers
			// can inspect exceptions, traces and stats afterwards.
			nLPExceptionsQueue = (Queue<NLPException>) NLPThreadLocal.getAttribute("NLP_THREADLOCAL_NLPEXCEPTIONS");
			nlpTracerInHTML = NLPTracer.getHTMLTraceString();
			traceManager = NLPThreadLocal.getTraceManager();
			nlpStats = NLPTracer.getStats();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Some Exception occured in RAZ ", e);
			// Any failure, including the length rejection, leaves an empty non-null array and null
			// details.
			nlpQueries = new RAZQuery[0];// Non null
			queryDetails = null;
		} finally {
			// Runs on success and failure alike, so each interpret call leaves the thread-local
			// context closed.
			NLPThreadLocal.close();
		}
	}

	/**
	 * For each candidate, the factory is asked for a DBQuery; when it returns null, that candidate
	 * is left unchanged. Otherwise the AQL form is extracted first and then rendered into a
	 * DB-specific query string, and both are stored on the candidate.
	 */
	private void updatedDBQueries() {
		if(nlpQueries!=null) {
			for(int i=0;i<nlpQueries.length;i++) {
				DBQuery dbQuery= DBQueryFactory.getDBQuery(this.queryType);
				if(dbQuery!=null) {
					AQLQueryExtractor aQLQueryExtractor=new AQLQueryExtractor((RAZQuery)nlpQueries[i],dbID,clusterID);
					AQLQuery aqlQuery=aQLQueryExtractor.getAQLQuery();
					String query=dbQuery.getQuery(aqlQuery,dbID,clusterID);
					nlpQueries[i].setDBQuery(query);
					nlpQueries[i].setAQLQuery(aqlQuery);
				}
			}
		}
		
	}

	/**
	 * Combines span metadata from the current candidates with the refined spans to produce JSON
	 * for the tokens the user entered. Any failure is logged and yields an empty JSONArray rather
	 * than null.
	 */
	private JSONArray getEnteredQueryTokens(ASSpan[] refinedASSpans, Long dbID) {
		try {
			Map<Span, List<MetaDataInfo>> existingSpanWiseColDetails=new HashMap<>();
			Map<Span, List<MetaDataInfo>> topMostCombExistingSpanWiseColDetails=new HashMap<>();
			// Passed empty; nothing in this method fills it.
			Map<String,Set<String>> tableVSColumns=new HashMap<>();
			ASInterpreter asInterpreter=new ASInterpreter();
			asInterpreter.appendExistingSpanWiseMetaDataInformation(getRAZDetails(), topMostCombExistingSpanWiseColDetails, existingSpanWiseColDetails);
			SuggestionToJSON suggestionsToJson=new SuggestionToJSON();
			return suggestionsToJson.getCurrentQueryJSON(refinedASSpans, existingSpanWiseColDetails, tableVSColumns, dbID, clusterID);
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while getting entered query tokens", e);
		}
		return new JSONArray();
	}
	/**
	 * One NLPDetails per candidate, in the same order as nlpQueries.
	 */
	private NLPDetails[] getRAZDetails() {
		List<NLPDetails> nlpDetailsList=new ArrayList<>();
		for(NLPQuery nlpQuery:this.nlpQueries) {
			nlpDetailsList.add(nlpQuery.getNLPDetails());
		}
		return nlpDetailsList.toArray(new NLPDetails[nlpDetailsList.size()]);
	}

	public RAZQuery[] getQueries() {
		return (RAZQuery[]) nlpQueries;
	}

	public QueryDetails getQueryDetails() {
		return queryDetails;
	}

	public static RAZQueryWithChartInfo convertToRAZQueryWithChartInfo(RAZQuery razQuery) {
		return new RAZQueryWithChartInfo(razQuery);
	}

	/**
	 * Wraps each query in order; the result has the same length as the input array.
	 */
	public static RAZQueryWithChartInfo[] convertToRAZQueryWithChartInfo(RAZQuery[] razQueries) {
		RAZQueryWithChartInfo[] razQueryWithChartInfo = new RAZQueryWithChartInfo[razQueries.length];
		for (int i = 0; i < razQueries.length; i++) {
			razQueryWithChartInfo[i] = new RAZQueryWithChartInfo(razQueries[i]);
		}
		return razQueryWithChartInfo;
	}

	/**
	 * Non-JSON text is returned unchanged. For JSON, eq and peq are concatenated; for example, eq
	 * "sales by" and peq " region" give "sales by region". JSON without eq, or where eq or peq is
	 * not a string, returns null.
	 */
	public static String getUserQuery(String query) throws JSONException {
		try {
			if (!isJSONObject(query)) {
				return query;
			}
			JSONObject jsonObject = new JSONObject(query);
			if (jsonObject.has("eq")) {
				String eq = (String) jsonObject.get("eq");
				String peq = "";
				if (jsonObject.has("peq")) {
					peq = (String) jsonObject.get("peq");
				}
				if (peq != null) {
					eq = eq + peq;
				}
				return eq;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while getting the user query from the json", e);
		}
		return null;
	}

	/**
	 * Returns true only when the text parses as a JSON object; a JSON array or plain words make
	 * the constructor throw JSONException, so the result is false.
	 */
	public static Boolean isJSONObject(String query) {
		try {
			JSONObject jsonObject = new JSONObject(query);
		} catch (JSONException e) {
			return false;
		}
		return true;
	}

	public Boolean getHandleIncomplete() {
		return handleIncomplete;
	}

	public void setHandleIncomplete(Boolean handleIncomplete) {
		this.handleIncomplete = handleIncomplete;
	}

	/**
	 * One line per candidate, each ending with the platform line separator; the result is an empty
	 * string when there are no queries.
	 */
	public String toString() {
		String newLine = System.getProperty("line.separator");
		StringBuilder queriesBuilder = new StringBuilder("");
		if (this.nlpQueries != null) {
			for (NLPQuery query : this.nlpQueries) {
				queriesBuilder.append(query.toString());
				queriesBuilder.append(newLine);
			}
		}
		return queriesBuilder.toString();
	}
	/**
	 * Marks the data model and column data of this database as modified inside its own
	 * thread-local context; failures are logged, not thrown.
	 */
	public void refreshNLPDataModel(Object serviceContext) {
		try {
			NLPThreadLocal.init();
			NLPThreadLocal.setAttribute("NLP_THREADLOCAL_REQUEST_CONTEXT", serviceContext);
			RAZDataModelAPI.setDataModelModified(this.dbID,null);
			ColumnDataAPI.setColumnDataModified(this.dbID,null);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"Exception occured while refreshing the nlp datamodels",ex);
		} finally {
			NLPThreadLocal.close();
		}
	}
	
	/**
	 * Groups the exceptions queued by the last interpret call by error code, keeping queue order
	 * within each list. Returns an empty map if interpret has not run or recorded none.
	 */
	public Map<ErrorCode,List<NLPException>> getCodeWiseExceptions() {
		Map<ErrorCode,List<NLPException>> codeWiseExceptions=new HashMap<>();
		if(nLPExceptionsQueue!=null) {
			for(NLPException nlpEx:nLPExceptionsQueue) {
				if(codeWiseExceptions.containsKey(nlpEx.getErrorCode())) {
					List<NLPException> exceptionList=codeWiseExceptions.get(nlpEx.getErrorCode());
					exceptionList.add(nlpEx);
				}
				else {
					List<NLPException> exceptionList=new ArrayList<>();
					exceptionList.add(nlpEx);
					codeWiseExceptions.put(nlpEx.getErrorCode(),exceptionList);
				}
				
			}
		}
		return codeWiseExceptions;
	}

	public Boolean getIsForecastEnabled() {
		return isForecastEnabled;
	}
	
	public void setIsForecastEnabled(Boolean isForecastEnabled) {
		this.isForecastEnabled = isForecastEnabled;
	}

}
