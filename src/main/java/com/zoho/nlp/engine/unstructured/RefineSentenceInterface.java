/*
 * Declares one method that takes token spans, tokens and two ids, and returns a new token array
 * paired with a two-way integer index map.
 */
package com.zoho.nlp.engine.unstructured;

import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.datastructure.BidirectionalMap;

import opennlp.tools.util.Span;

public interface RefineSentenceInterface {
	public Pair<String[], BidirectionalMap<Integer, Integer>> getPreProcessedTokensAndStructuredPreProcessedTokensIndexMapPair(
			Span[] tokenSpans, String[] tokens, Long dbId, Long vId);
}
