package com.zoho.nlp.wordprediction.ndfa;

import com.zoho.nlp.wordprediction.ndfa.datastructure.NDFAState;
import com.zoho.nlp.wordprediction.ndfa.datastructure.NDFASymbol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helpers to match template states and symbols against the states and symbols of an NDFA, with
 * the synonym states of state codes and the synonym words of symbol codes.
 */
public class NDFAUtil {

    /**
     * Marks the wrapped state valid when one of validStates is that state, or is a state code
     * listing it as a synonym; the refined states are those primary states, the exact one first.
     * An invalid state gets an empty refined array.
     */
    public static void validateState(StateWrapper stateWrapper, Set<NDFAState> validStates,
            Map<String, Set<String>> symbolCodeWiseSynonymSymbols, Map<String, Set<String>> stateCodeWiseSynonymStates) {
        String state = stateWrapper.getState();
        Set<String> refinedStates = new LinkedHashSet<>();
        // A null state or a null validStates leaves the wrapper invalid, with an empty refined
        // array.
        if (state != null && validStates != null) {
            // Exact matches are collected in a first pass, so they come before any state code in
            // the refined order.
            for (NDFAState validState : validStates) {
                if (validState.getPrimaryState().equals(state)) {
                    refinedStates.add(state);
                }
            }
            for (NDFAState validState : validStates) {
                String primaryState = validState.getPrimaryState();
                // A state code listing the state adds the code, e.g. datecriteria for year.
                if (getSynonymStates(primaryState, stateCodeWiseSynonymStates).contains(state)) {
                    refinedStates.add(primaryState);
                }
            }
        }
        stateWrapper.setValidState(!refinedStates.isEmpty());
        stateWrapper.setRefinedState(refinedStates.toArray(new String[refinedStates.size()]));
    }

    /**
     * The synonym states listed under a state code; empty for a plain state.
     */
    public static Set<String> getSynonymStates(String stateCode, Map<String, Set<String>> stateCodeWiseSynonymStates) {
        Set<String> synonymStates = stateCodeWiseSynonymStates == null ? null : stateCodeWiseSynonymStates.get(stateCode);
        return synonymStates == null ? Collections.<String>emptySet() : synonymStates;
    }

    /**
     * The words a symbol stands for: the synonyms of its symbol code, or the symbol itself.
     */
    public static Set<String> getSynonymSymbols(NDFASymbol ndfaSymbol, Map<String, Set<String>> symbolCodeWiseSynonymSymbols) {
        String defaultSymbol = ndfaSymbol.getDefaultSymbol();
        Set<String> synonymSymbols = symbolCodeWiseSynonymSymbols == null ? null : symbolCodeWiseSynonymSymbols.get(defaultSymbol);
        // A code with synonyms does not contain itself here; isMatchingSymbol checks the code
        // separately.
        return synonymSymbols == null ? Collections.singleton(defaultSymbol) : synonymSymbols;
    }

    /**
     * True when the typed symbol is the NDFA symbol, its code, or one of the code's synonyms.
     */
    public static boolean isMatchingSymbol(NDFASymbol ndfaSymbol, String symbol, Map<String, Set<String>> symbolCodeWiseSynonymSymbols) {
        return ndfaSymbol.getDefaultSymbol().equals(symbol) || getSynonymSymbols(ndfaSymbol, symbolCodeWiseSynonymSymbols).contains(symbol);
    }

    /**
     * Splits template tokens into its states, each with the words between it and the previous
     * state as its symbol. Words after the last state are left out.
     */
    public static StateAndSymbol[] getStateAndSymbols(String[] templateTokens, Set<String> ndfaStates) {
        // With states measure and dimension, "measure by dimension" gives (measure, "") and
        // (dimension, "by").
        List<StateAndSymbol> stateAndSymbols = new ArrayList<>();
        StringBuilder symbol = new StringBuilder();
        for (String token : templateTokens) {
            if (ndfaStates.contains(token)) {
                // The first state's symbol is whatever words come before it in the template.
                stateAndSymbols.add(new StateAndSymbol(token, symbol.toString().trim()));
                symbol = new StringBuilder();
            } else {
                symbol.append(token).append(" ");
            }
        }
        return stateAndSymbols.toArray(new StateAndSymbol[stateAndSymbols.size()]);
    }

    /**
     * The words of the template after its last state ("by" in "measure by"); empty if it ends
     * with a state.
     */
    public static String getTrailingSymbol(String[] templateTokens, Set<String> ndfaStates) {
        StringBuilder symbol = new StringBuilder();
        for (String token : templateTokens) {
            if (ndfaStates.contains(token)) {
                // Reset at each state, so "measure by dimension over" leaves "over".
                symbol = new StringBuilder();
            } else {
                symbol.append(token).append(" ");
            }
        }
        return symbol.toString().trim();
    }
}
