/*
 * Immutable holder that bundles tokens, their NER spans and a map of chunker models so they travel
 * as one argument; the arrays and map are stored and returned by reference, not copied.
 */
package com.zoho.nlp.chunker;

import java.util.Map;

import opennlp.tools.chunker.ChunkerModel;
import opennlp.tools.util.Span;

public class ChunkerProp {

    private final Map<Integer, ChunkerModel> chunkerModelMap;
    private final String[] tokens;
    private final Span[] nerTags;

    public ChunkerProp(String[] tokens, Span[] nerTags, Map<Integer, ChunkerModel> chunkerModelMap) {

        this.chunkerModelMap = chunkerModelMap;
        this.nerTags = nerTags;
        this.tokens = tokens;
    }

    public Map<Integer, ChunkerModel> getChunkerModelMap() {

        return chunkerModelMap;
    }

    public String[] getTokens() {

        return tokens;
    }

    public Span[] getNERTags() {

        return nerTags;
    }
}
