package com.zoho.nlp.wordprediction.ndfa.datastructure;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * One automaton of the transition table: its start nodes and its transition function
 * T(state, symbol) = set of next states. A main automaton is one a template may start in; the
 * others are only merged into main ones as sub transitions.
 */
public class NDFATransition {

    private final String startState;
    /**
     * A Boolean object, so it may be null; callers that test it as a boolean unbox it.
     */
    private final Boolean mainNDFA;
    private final Set<NDFAState> ndfaStartNodes = new LinkedHashSet<>();
    /**
     * Keyed by the from-state name as a String, while targets are NDFAState objects; symbols and
     * targets keep insertion order.
     */
    private final Map<String, Map<NDFASymbol, Set<NDFAState>>> ndfaTransitionMap = new LinkedHashMap<>();

    public NDFATransition(String startState, Boolean mainNDFA) {
        this.startState = startState;
        this.mainNDFA = mainNDFA;
    }

    public String getStartState() {
        return startState;
    }

    public Boolean isMainNDFA() {
        return mainNDFA;
    }

    public Set<NDFAState> getNDFAStartNodes() {
        return ndfaStartNodes;
    }

    public Map<String, Map<NDFASymbol, Set<NDFAState>>> getNDFATransitionMap() {
        return ndfaTransitionMap;
    }

    public void addTransition(String fromState, NDFASymbol symbol, NDFAState toState) {
        // Creates the inner map and set on first use. Adding a target that is already there
        // changes nothing, because targets are a set.
        ndfaTransitionMap.computeIfAbsent(fromState, k -> new LinkedHashMap<>())
                .computeIfAbsent(symbol, k -> new LinkedHashSet<>()).add(toState);
    }

    /**
     * Adds every transition of the other automaton to this one.
     */
    public void addTransitions(NDFATransition other) {
        // Only transitions are merged; the other automaton's start nodes are not. Merging the same
        // automaton twice adds nothing the second time.
        for (Map.Entry<String, Map<NDFASymbol, Set<NDFAState>>> entry : other.ndfaTransitionMap.entrySet()) {
            for (Map.Entry<NDFASymbol, Set<NDFAState>> symbolEntry : entry.getValue().entrySet()) {
                for (NDFAState state : symbolEntry.getValue()) {
                    addTransition(entry.getKey(), symbolEntry.getKey(), state);
                }
            }
        }
    }
}
