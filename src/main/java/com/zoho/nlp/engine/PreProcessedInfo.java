/*
 * Carries the result of double-quote preprocessing: the rewritten query and tokens, its stemmed
 * form, the dictionary spans found on those tokens, and two maps of per-position change counts
 * that let span positions be translated between original and rewritten tokens.
 * PreprocessDoubleQuotes.getPreProcessedInfo builds it in one constructor call and it is read only
 * through getters, which hand out the stored arrays and maps themselves.
 */
package com.zoho.nlp.engine;

import com.zoho.nlp.datastructure.BidirectionalMap;
import com.zoho.nlp.util.NLPUtil;

import java.util.HashMap;

import opennlp.tools.util.Span;

public class PreProcessedInfo {

	private String[] preProcessedTokens;

	private String preProcessedQuery;

	private String stemmedPreProcessedQuery;

	/**
	 * Keyed by the original-token index where a quoted phrase's content begins; used to shift
	 * spans from original to rewritten positions.
	 */
	private HashMap<Integer, DoubleQuotesChangeInfo> autosuggestSpanRebuildMap = new HashMap<Integer, DoubleQuotesChangeInfo>();

	/**
	 * Keyed by the rewritten-token index of each merged phrase; used to expand spans from
	 * rewritten back to original positions.
	 */
	private HashMap<Integer, DoubleQuotesChangeInfo> nerOutputSpanRebuildMap = new HashMap<Integer, DoubleQuotesChangeInfo>();

	private Boolean hasDoubleQuotes = Boolean.FALSE;

	/**
	 * The constructor does not set this map, so it holds only entries put into it through its
	 * getter.
	 */
	private BidirectionalMap<Integer, Integer> structuredTokenVSPreProcessedTokenIndexMap = new BidirectionalMap<Integer, Integer>();
	private Span[] preProcessedDictSpans = new Span[0];

	public PreProcessedInfo(String preProcessedQuery, String stemmedPreProcessedQuery, String[] preProcessedTokens,
			HashMap<Integer, DoubleQuotesChangeInfo> autosuggestSpanRebuildMap,
			HashMap<Integer, DoubleQuotesChangeInfo> nerOutputSpanRebuildMap, Boolean hasDoubleQuotes,
			Span[] dictSpans) {
		super();
		this.preProcessedQuery = preProcessedQuery;
		this.stemmedPreProcessedQuery = stemmedPreProcessedQuery;
		this.preProcessedTokens = preProcessedTokens;
		this.autosuggestSpanRebuildMap = autosuggestSpanRebuildMap;
		this.nerOutputSpanRebuildMap = nerOutputSpanRebuildMap;
		this.hasDoubleQuotes = hasDoubleQuotes;
		preProcessedDictSpans = dictSpans;
	}

	public String[] getPreProcessedTokens() {
		return preProcessedTokens;
	}

	public HashMap<Integer, DoubleQuotesChangeInfo> getAutosuggestSpanRebuildMap() {
		return autosuggestSpanRebuildMap;
	}

	public HashMap<Integer, DoubleQuotesChangeInfo> getNEROutputSpanRebuildMap() {
		return nerOutputSpanRebuildMap;
	}

	public Boolean hasDoubleQuotes() {
		return hasDoubleQuotes;
	}

	public Span[] getPreProcessedDictSpans() {
		return preProcessedDictSpans;
	}

	/**
	 * @return the preProcessedQuery
	 */
	public String getPreProcessedQuery() {
		return preProcessedQuery;
	}

	/**
	 * @return the stemmedPreProcessedQuery
	 */
	public String getStemmedPreProcessedQuery() {
		return stemmedPreProcessedQuery;
	}

	/**
	 * Recomputed on every call by splitting the stemmed query on whitespace; returns an empty
	 * array instead of null when no stemmed query is held.
	 */
	public String[] getStemmedPreProcessedQueryTokens() {
		String[] stemmedPreProcessedQueryTokens = new String[0];
		if (stemmedPreProcessedQuery != null) {
			stemmedPreProcessedQueryTokens = NLPUtil.splitByWhiteSpace(stemmedPreProcessedQuery);
		}
		return stemmedPreProcessedQueryTokens;
	}

	/**
	 * @return the structuredTokenVSPreProcessedTokenIndexMap
	 */
	public BidirectionalMap<Integer, Integer> getStructuredTokenVSorgTokenIndexMap() {
		return structuredTokenVSPreProcessedTokenIndexMap;
	}

}
