package com.zoho.nlp.raz.incomplete;

import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.datastructure.BidirectionalMap;
import com.zoho.nlp.engine.unstructured.RefineSentenceInterface;

import opennlp.tools.util.Span;

/**
 * Refinement chosen by RAZ_ALLOW_ADVANCED_UNSTRUCTURED_TO_STRUCTURED_IMPL=2: the sentence is kept
 * as the user typed it, each token mapped to itself.
 */
public class DynamicRefine implements RefineSentenceInterface {

	@Override
	public Pair<String[], BidirectionalMap<Integer, Integer>> getPreProcessedTokensAndStructuredPreProcessedTokensIndexMapPair(Span[] tokenSpans, String[] tokens, Long dbId, Long vId) {
		BidirectionalMap<Integer, Integer> indexMap = new BidirectionalMap<>();
		// Each token maps to its own index.
		for (int i = 0; i < tokens.length; i++) {
			indexMap.put(i, i);
		}
		// A clone, so later changes to the returned array do not reach the caller's tokens.
		return new Pair<>(tokens.clone(), indexMap);
	}
}
