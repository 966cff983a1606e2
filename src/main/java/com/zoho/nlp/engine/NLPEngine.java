/*
 * Abstract base for an engine that turns a natural-language query into NLPQuery results for a
 * given database, cluster and optional table. interpretQuery runs NLPCoreEngine.processSentence to
 * get QueryDetails, then passes them with the stored IDs to NLPInterpreterUtil.interpret, keeping
 * both results in protected fields for subclasses. The other methods read back trace, stats,
 * conversation and exception state held in the protected fields, returning null where the holder
 * is absent.
 */
package com.zoho.nlp.engine;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.NLPCoreEngine;
import com.zoho.nlp.aql.dbquery.DBQueryType;
import com.zoho.nlp.conversation.NLPConversation;
import com.zoho.nlp.interpreter.NLPInterpreterUtil;
import com.zoho.nlp.query.NLPQuery;
import com.zoho.nlp.querydetails.QueryDetails;
import com.zoho.nlp.raz.interpretation.InterpretationEngineConstants;
import com.zoho.nlp.stats.IntegerStats;
import com.zoho.nlp.stats.LongStats;
import com.zoho.nlp.stats.Stats;
import com.zoho.nlp.trace.TraceManager;
import com.zoho.nlp.util.NLPUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NLPEngine {

	private static final Logger LOGGER = Logger.getLogger(NLPEngine.class.getName());

	protected Long dbID;
	protected Long clusterID;
	protected Long tableID;

	protected TraceManager traceManager;
	/**
	 * Two slots: index 0 holds the trace HTML and index 1 the time log HTML, as read by
	 * getNLPTraceHTML and getTimeLogHTML.
	 */
	protected String nlpTracerInHTML[];
	/**
	 * Keyed by module name; a LinkedHashMap keeps insertion order when the no-argument constructor
	 * creates it.
	 */
	protected Map<String, Stats> nlpStats;
	protected NLPConversation nlpConversation;
	protected NLPQuery nlpQueries[];
	protected QueryDetails queryDetails;
	protected Boolean detectVisualization;
	protected DBQueryType queryType;
	protected Queue<NLPException> nLPExceptionsQueue;

	/**
	 * Only this constructor creates the two-slot HTML array and the stats map; the others leave
	 * them null, so the HTML getters then return null.
	 */
	public NLPEngine() {
		super();
		dbID = null;
		clusterID = null;
		tableID = null;
		traceManager = null;
		nlpTracerInHTML = new String[2];
		queryType = DBQueryType.NONE;
		nlpStats = new LinkedHashMap<>();
	}


	public NLPEngine(Long dbID, DBQueryType queryType) {
		super();
		this.dbID = dbID;
		this.queryType = queryType;
	}

	public NLPEngine(Long dbID, Long clusterID) {
		this(dbID, clusterID, DBQueryType.NONE);
	}

	public NLPEngine(Long dbID, Long clusterID, DBQueryType queryType) {
		super();
		this.dbID = dbID;
		this.clusterID = clusterID;
		this.queryType = queryType;
	}

	public NLPEngine(Long dbID, Long clusterID, Long tableID) {
		this(dbID, clusterID, tableID, DBQueryType.NONE);
	}

	public NLPEngine(Long dbID, Long clusterID, Long tableID, DBQueryType queryType) {
		super();
		this.dbID = dbID;
		this.clusterID = clusterID;
		this.tableID = tableID;
		this.queryType = queryType;
	}

	public String getNLPTimeStats() {
		if (traceManager != null) {
			return traceManager.getTimeStatsJson();
		}
		return null;
	}

	public String getNLPTraceJSON() {
		if (traceManager != null) {
			// The regex \\\\ matches a single backslash, so every backslash is stripped from the
			// serialized JSON, escape sequences included.
			return traceManager.toJSONArray().toString().replaceAll("\\\\", "");
		}
		return null;
	}

	public String getNLPTraceHTML() {
		// The length check guards the two fixed slots, so a missing or short array yields null
		// instead of an exception.
		if (nlpTracerInHTML != null && nlpTracerInHTML.length >= 2) {
			return nlpTracerInHTML[0];
		}
		return null;
	}

	public String getTimeLogHTML() {
		if (nlpTracerInHTML != null && nlpTracerInHTML.length >= 2) {
			return nlpTracerInHTML[1];
		}
		return null;
	}

	public NLPConversation getNLPConversation() {
		return nlpConversation;
	}

	public Map<String, Stats> getNLPStats() {
		return nlpStats;
	}

	/**
	 * Only IntegerStats and LongStats entries are written, each as its string form under its
	 * module name; other Stats types are skipped. Any exception while building is logged and
	 * whatever was added so far is still returned as JSON text.
	 */
	public String getPerformanceStatsJSON() {
		JSONObject jsonObj = new JSONObject();
		try {
			for (Map.Entry entry : nlpStats.entrySet()) {
				String moduleName = (String) entry.getKey();
				Stats stats = (Stats) entry.getValue();
				if (stats instanceof IntegerStats || stats instanceof LongStats) {
					jsonObj.put(moduleName, stats.getStatsInStr());
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured", e);
		}
		return jsonObj.toString();
	}

	public Queue<NLPException> getnLPExceptionQueue() {
		return nLPExceptionsQueue;
	}

	/**
	 * The order matters because interpret consumes the QueryDetails produced by processSentence.
	 * Both results overwrite those of any earlier call, and exceptions from either stage propagate
	 * to the caller.
	 */
	public void interpretQuery(String query) throws JSONException, Exception {
		NLPCoreEngine nlpCoreEngine = new NLPCoreEngine();
		// Partial dictionary matching comes from a global NLPUtil setting, not from this engine's
		// state.
		Boolean usePartialDictMatches = NLPUtil.usePartialDictionaryMatches();
		queryDetails = nlpCoreEngine.processSentence(query, usePartialDictMatches, dbID, clusterID);
		nlpQueries = NLPInterpreterUtil.interpret(queryDetails, InterpretationEngineConstants.BEST_GRAPHS_LIMITCOUNT,
				Boolean.FALSE, detectVisualization, dbID, clusterID, tableID);
	}
}
