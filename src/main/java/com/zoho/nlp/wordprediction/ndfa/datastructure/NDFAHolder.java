package com.zoho.nlp.wordprediction.ndfa.datastructure;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The loaded transition table: the automata keyed by their start state, and the synonym words of
 * each symbol code and the synonym states of each state code.
 */
public class NDFAHolder {

    /**
     * Linked maps keep load order, so iterating automata and synonyms follows the order they were
     * read in.
     */
    private final Map<String, NDFATransition> ndfaTransitionMap = new LinkedHashMap<>();
    private final Map<String, Set<String>> symbolCodeWiseSynonymSymbols = new LinkedHashMap<>();
    private final Map<String, Set<String>> stateCodeWiseSynonymStates = new LinkedHashMap<>();

    /**
     * Returns the live map, which the loader fills in place; no copy is made.
     */
    public Map<String, NDFATransition> getNDFATransitionMap() {
        return ndfaTransitionMap;
    }

    public Map<String, Set<String>> getSymbolCodeWiseSynonymSymbols() {
        return symbolCodeWiseSynonymSymbols;
    }

    public Map<String, Set<String>> getStateCodeWiseSynonymStates() {
        return stateCodeWiseSynonymStates;
    }
}
