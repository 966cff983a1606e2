package com.zoho.nlp.matchfinder;

import opennlp.tools.util.Span;

/**
 * How a span of the query matched a dictionary.
 */
public abstract class DictSpanCategory {

    protected final Span span;

    public DictSpanCategory(Span span) {
        this.span = span;
    }

    public Span getSpan() {
        return span;
    }
}
