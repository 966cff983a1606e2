/*
 * Contract for turning gold and model NER spans over a token array into final spans, and for
 * resolving conflicting model spans.
 */
package com.zoho.nlp.ner;

import opennlp.tools.util.Span;

public interface NERInterpreter {
	
	public Span[] interpretNERTags(String[] tokens, Span[] fullGoldNERSpans, Span[] partialGoldNERSpans, Span[] modelSpans);

	public Span[] resolveConfusions(String[] tokens, Span[] modelSpanArr);

}
