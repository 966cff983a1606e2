package com.zoho.nlp.wordprediction.ndfa.datastructure;

/**
 * State of an NDFA: an entity tag ("measure", "dimension") or a state code ("datecriteria") whose
 * synonym states the NDFAHolder lists. Two states are equal when their primary states are.
 */
public class NDFAState {

    private final String primaryState;

    public NDFAState(String primaryState) {
        // Trimmed, so " measure" and "measure" are the same state. A null name throws here, unlike
        // NDFASymbol.
        this.primaryState = primaryState.trim();
    }

    public String getPrimaryState() {
        return primaryState;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NDFAState && ((NDFAState) obj).primaryState.equals(primaryState);
    }

    @Override
    public int hashCode() {
        return primaryState.hashCode();
    }

    @Override
    public String toString() {
        return primaryState;
    }
}
