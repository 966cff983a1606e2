package com.zoho.nlp.wordprediction.ndfa.datastructure;

/**
 * Symbol on an NDFA transition: a connecting word ("by", "of", "") or a symbol code
 * ("dc_conn", "where") whose synonym words the NDFAHolder lists. Two symbols are equal when
 * their default symbols are.
 */
public class NDFASymbol {

    private final String defaultSymbol;

    public NDFASymbol(String defaultSymbol) {
        // Null becomes the empty symbol, so an unlabelled transition and "" are equal and hash
        // alike; surrounding spaces are dropped.
        this.defaultSymbol = defaultSymbol == null ? "" : defaultSymbol.trim();
    }

    public String getDefaultSymbol() {
        return defaultSymbol;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NDFASymbol && ((NDFASymbol) obj).defaultSymbol.equals(defaultSymbol);
    }

    @Override
    public int hashCode() {
        return defaultSymbol.hashCode();
    }

    @Override
    public String toString() {
        return defaultSymbol;
    }
}
