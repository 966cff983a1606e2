package com.zoho.nlp.matchfinder;

import opennlp.tools.util.Span;

/**
 * How a span of the query matched a dictionary, with the probability of the match.
 */
public abstract class DictSpanCategory {

    protected final Span span;
    protected Double probability;

    public DictSpanCategory(Span span) {
        this.span = span;
        // The probability starts from the span's own; span must not be null here.
        this.probability = span.getProb();
    }

    public Span getSpan() {
        return span;
    }

    public Double getProbability() {
        return probability;
    }

    public void setProbability(Double probability) {
        this.probability = probability;
    }
}
