package com.zoho.nlp.raz.chunker;

import opennlp.tools.util.Span;

/**
 * A chunk span marked with where it came from.
 */
public class ChunkSpan extends Span {

    private final PredictionType predictionType;

    /**
     * Start is inclusive and end exclusive, as in any OpenNLP Span.
     */
    public ChunkSpan(int start, int end, String type, PredictionType predictionType) {
        super(start, end, type);
        this.predictionType = predictionType;
    }

    public PredictionType getPredictionType() {
        return predictionType;
    }
}
