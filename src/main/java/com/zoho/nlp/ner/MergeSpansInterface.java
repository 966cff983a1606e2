package com.zoho.nlp.ner;

import opennlp.tools.util.Span;

/**
 * Merges overlapping spans found by several recognizers into one set of spans.
 */
public interface MergeSpansInterface {

    /**
     * Both implementations shown return spans in token order and an empty array for null input.
     */
    public Span[] mergeSpans(Span[] rawSpans);
}
