package com.zoho.nlp.engine;

import opennlp.tools.util.Span;

/**
 * A span found in the query by one source (NER, dictionary, auto-suggest) with its probability.
 * Annotations sort by their spans: by start, the longer span first.
 */
public class Annotation implements Comparable<Annotation> {

    private final Span span;
    private final double prob;
    private final AnnotationType type;

    public Annotation(Span span, double prob, AnnotationType type) {
        this.span = span;
        this.prob = prob;
        this.type = type;
    }

    public Span getSpan() {
        return span;
    }

    public double getProb() {
        return prob;
    }

    public AnnotationType getType() {
        return type;
    }

    @Override
    public int compareTo(Annotation other) {
        // Only the spans are compared; the probability and source type of the annotations play no
        // part in the order.
        return span.compareTo(other.span);
    }

    @Override
    public String toString() {
        return type + " " + span + " " + prob;
    }
}
