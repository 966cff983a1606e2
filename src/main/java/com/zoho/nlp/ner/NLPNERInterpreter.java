/*
 * Pass-through interpreter: interpretNERTags returns the full gold spans as given, ignoring
 * tokens, partial gold and model spans, and resolveConfusions returns the model spans unchanged.
 */
package com.zoho.nlp.ner;

import opennlp.tools.util.Span;

public class NLPNERInterpreter implements NERInterpreter {

	@Override
	public Span[] interpretNERTags(String[] tokens, Span[] fullGoldNERSpans, Span[] partialGoldNERSpans,
			Span[] modelSpans) {
		return fullGoldNERSpans;
	}

	@Override
	public Span[] resolveConfusions(String[] tokens, Span[] modelSpanArr) {
		return modelSpanArr;
	}

}
