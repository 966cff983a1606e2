package com.zoho.nlp.unstructured;

import com.zoho.nlp.datastructure.BidirectionalMap;

/**
 * A query rewritten into a structured form: its tokens and which original token each one came
 * from.
 */
public class StrQryInfo {

    private final String[] structuredQueryTokens;
    private final BidirectionalMap<Integer, Integer> actualQueryVSRefinedQueryTokens;

    /**
     * Both values are stored as passed, so the array stays shared with the caller.
     */
    public StrQryInfo(String[] structuredQueryTokens, BidirectionalMap<Integer, Integer> actualQueryVSRefinedQueryTokens) {
        this.structuredQueryTokens = structuredQueryTokens;
        this.actualQueryVSRefinedQueryTokens = actualQueryVSRefinedQueryTokens;
    }

    public String[] getStructuredQueryTokens() {
        // Returns the stored array itself, so changes by the caller alter this object.
        return structuredQueryTokens;
    }

    public BidirectionalMap<Integer, Integer> getActualQueryVSRefinedQueryTokens() {
        return actualQueryVSRefinedQueryTokens;
    }
}
