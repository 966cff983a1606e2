/*
 * Turns a standard template of states, and the words between them, into suggestions of what may
 * follow. Both public entry points split the template with NDFAUtil and choose a set of current
 * automaton states. They pass these to getNextTemplates, which reads the transitions out of those
 * states, filters their symbols against the trailing template words or the partly typed query, and
 * gives each distinct phrase an equal share of probability. States and symbols are matched through
 * the synonym maps supplied by the caller. An instance only holds the shared holder; the
 * prediction methods are static and take the transition table as arguments.
 */
package com.zoho.nlp.wordprediction.ndfa;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.wordprediction.QueryCursorPos;
import com.zoho.nlp.wordprediction.datastructure.PredictedWord;
import com.zoho.nlp.wordprediction.ndfa.datastructure.NDFAHolder;
import com.zoho.nlp.wordprediction.ndfa.datastructure.NDFAState;
import com.zoho.nlp.wordprediction.ndfa.datastructure.NDFASymbol;
import com.zoho.nlp.wordprediction.ndfa.datastructure.NDFATransition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Predicts the next "symbol state" phrases of a template of entity states with an NDFA.
 * Creamy templates follow the whole template through the automaton from its start node;
 * non-creamy templates only look at the transitions out of the template's last state.
 */
public class NDFAWordPredictor {

    /**
     * The holder NDFATransitionLoader returned at construction; reloading another path there later
     * does not change this reference.
     */
    private final NDFAHolder ndfaHolder;

    public NDFAWordPredictor(String ndfaTransitionFile) throws NLPException {
        this.ndfaHolder = NDFATransitionLoader.getNDFA(ndfaTransitionFile);
    }

    public static PredictedWord[] getCreamyTemplates(String stdTemplate, String partialEnteredQuery, String startState,
            NDFATransition ndfaTransition, Set<String> ndfaStates, Map<String, Set<String>> symbolCodeWiseSynonymSymbols,
            Map<String, Set<String>> stateCodeWiseSynonymStates, Boolean useAllSynonymSymbols, QueryCursorPos queryCursorPos) {
        String[] templateTokens = stdTemplate.trim().split(" ");
        StateAndSymbol[] stateAndSymbols = NDFAUtil.getStateAndSymbols(templateTokens, ndfaStates);
        // A template containing no NDFA state yields no predictions.
        if (stateAndSymbols.length == 0) {
            return new PredictedWord[0];
        }
        /* Follow the template from the start nodes: T(q, a) for each state and the symbol before it */
        Set<String> currentStates = refine(stateAndSymbols[0].getState(), ndfaTransition.getNDFAStartNodes(), symbolCodeWiseSynonymSymbols, stateCodeWiseSynonymStates);
        Map<String, Map<NDFASymbol, Set<NDFAState>>> transitionMap = ndfaTransition.getNDFATransitionMap();
        // Example with T(measure, by) = {dimension, datefunction}: for "measure by dimension", the
        // start nodes are refined against measure. The transition whose symbol matches "by" is
        // then followed, and its targets are refined against dimension, leaving {dimension}. The
        // loop stops early once no state survives.
        for (int i = 1; i < stateAndSymbols.length && !currentStates.isEmpty(); i++) {
            Set<String> nextStates = new LinkedHashSet<>();
            for (String currentState : currentStates) {
                // States with no outgoing transitions drop out of the walk.
                Map<NDFASymbol, Set<NDFAState>> symbolStateMap = transitionMap.get(currentState);
                if (symbolStateMap == null) {
                    continue;
                }
                for (Map.Entry<NDFASymbol, Set<NDFAState>> entry : symbolStateMap.entrySet()) {
                    if (NDFAUtil.isMatchingSymbol(entry.getKey(), stateAndSymbols[i].getSymbol(), symbolCodeWiseSynonymSymbols)) {
                        // refine keeps only targets that are the template state or a state code
                        // listing it, so a code state stands in for its synonyms.
                        nextStates.addAll(refine(stateAndSymbols[i].getState(), entry.getValue(), symbolCodeWiseSynonymSymbols, stateCodeWiseSynonymStates));
                    }
                }
            }
            currentStates = nextStates;
        }
        // Creamy predictions report the template's token count as grams used.
        return getNextTemplates(stdTemplate, templateTokens, currentStates, transitionMap, partialEnteredQuery, ndfaStates,
                symbolCodeWiseSynonymSymbols, useAllSynonymSymbols, queryCursorPos, templateTokens.length, Boolean.TRUE);
    }

    public static PredictedWord[] getNonCreamyTemplates(String stdTemplate, String partialEnteredQuery, String startState,
            NDFATransition ndfaTransition, Set<String> ndfaStates, Map<String, Set<String>> symbolCodeWiseSynonymSymbols,
            Map<String, Set<String>> stateCodeWiseSynonymStates, Boolean useAllSynonymSymbols, QueryCursorPos queryCursorPos) {
        String[] templateTokens = stdTemplate.trim().split(" ");
        StateAndSymbol[] stateAndSymbols = NDFAUtil.getStateAndSymbols(templateTokens, ndfaStates);
        if (stateAndSymbols.length == 0) {
            return new PredictedWord[0];
        }
        /* Any state of the automaton that is, or stands for, the template's last state */
        String lastState = stateAndSymbols[stateAndSymbols.length - 1].getState();
        Set<String> currentStates = new LinkedHashSet<>();
        // Only states that have outgoing transitions are candidates, so a last state with none
        // gives no predictions.
        for (String state : ndfaTransition.getNDFATransitionMap().keySet()) {
            // A state matches when it is the last state or a state code listing it; for example,
            // datecriteria matches a template ending in year.
            if (state.equals(lastState) || NDFAUtil.getSynonymStates(state, stateCodeWiseSynonymStates).contains(lastState)) {
                currentStates.add(state);
            }
        }
        // Non-creamy predictions report one gram, since only the last state is used.
        return getNextTemplates(stdTemplate, templateTokens, currentStates, ndfaTransition.getNDFATransitionMap(), partialEnteredQuery, ndfaStates,
                symbolCodeWiseSynonymSymbols, useAllSynonymSymbols, queryCursorPos, 1, Boolean.FALSE);
    }

    /**
     * Wraps NDFAUtil.validateState; an invalid state gives an empty set, which ends the walk in
     * getCreamyTemplates.
     */
    private static Set<String> refine(String state, Set<NDFAState> validStates, Map<String, Set<String>> symbolCodeWiseSynonymSymbols,
            Map<String, Set<String>> stateCodeWiseSynonymStates) {
        StateWrapper stateWrapper = new StateWrapper(state);
        NDFAUtil.validateState(stateWrapper, validStates, symbolCodeWiseSynonymSymbols, stateCodeWiseSynonymStates);
        Set<String> refinedStates = new LinkedHashSet<>();
        for (String refinedState : stateWrapper.getRefinedState()) {
            refinedStates.add(refinedState);
        }
        return refinedStates;
    }

    /**
     * The phrases "symbol nextState" out of the current states. A template ending in a symbol
     * ("measure by") keeps the transitions on that symbol and predicts the states alone. A
     * partly typed word keeps the phrases whose symbol words start with it (equal it, when the
     * query ends with a space); phrases with no symbol always stay. With all synonym symbols,
     * each word of a symbol code makes its own phrase.
     */
    private static PredictedWord[] getNextTemplates(String stdTemplate, String[] templateTokens, Set<String> currentStates,
            Map<String, Map<NDFASymbol, Set<NDFAState>>> transitionMap, String partialEnteredQuery, Set<String> ndfaStates,
            Map<String, Set<String>> symbolCodeWiseSynonymSymbols, Boolean useAllSynonymSymbols, QueryCursorPos queryCursorPos,
            int noOfGramsUsed, Boolean ngramsUsed) {
        // For "measure by" this is "by"; when present, it selects the transitions and is not
        // repeated in the phrase.
        String trailingSymbol = NDFAUtil.getTrailingSymbol(templateTokens, ndfaStates);
        // A null query counts as nothing typed, which lets every symbol through.
        String partial = partialEnteredQuery == null ? "" : partialEnteredQuery.trim();
        // putIfAbsent drops a phrase already reached from another current state or synonym word,
        // and the map keeps first-seen order.
        Map<String, String> phraseVsState = new LinkedHashMap<>();
        for (String currentState : currentStates) {
            Map<NDFASymbol, Set<NDFAState>> symbolStateMap = transitionMap.get(currentState);
            if (symbolStateMap == null) {
                continue;
            }
            for (Map.Entry<NDFASymbol, Set<NDFAState>> entry : symbolStateMap.entrySet()) {
                NDFASymbol ndfaSymbol = entry.getKey();
                List<String> symbols = new ArrayList<>();
                if (!trailingSymbol.isEmpty()) {
                    if (!NDFAUtil.isMatchingSymbol(ndfaSymbol, trailingSymbol, symbolCodeWiseSynonymSymbols)) {
                        continue;
                    }
                    // The empty symbol makes the phrase the bare next state, because the matching
                    // words are already in the template.
                    symbols.add("");
                } else if (Boolean.TRUE.equals(useAllSynonymSymbols)) {
                    for (String word : NDFAUtil.getSynonymSymbols(ndfaSymbol, symbolCodeWiseSynonymSymbols)) {
                        // An empty synonym word always passes, giving a phrase made of the state
                        // alone.
                        if (word.isEmpty() || isTypedWord(word, partial, queryCursorPos)) {
                            symbols.add(word);
                        }
                    }
                } else if (isTypedSymbol(ndfaSymbol, partial, symbolCodeWiseSynonymSymbols, queryCursorPos)) {
                    // Only the symbol code itself is shown, even when one of its synonyms is what
                    // matched the typed text.
                    symbols.add(ndfaSymbol.getDefaultSymbol());
                }
                for (String symbol : symbols) {
                    for (NDFAState nextState : entry.getValue()) {
                        // Trimming turns the empty symbol plus "dimension" into "dimension" rather
                        // than " dimension".
                        phraseVsState.putIfAbsent((symbol + " " + nextState.getPrimaryState()).trim(), nextState.getPrimaryState());
                    }
                }
            }
        }
        List<PredictedWord> predictedWords = new ArrayList<>();
        for (Map.Entry<String, String> entry : phraseVsState.entrySet()) {
            // Each of n phrases gets probability 1/n, for example 0.25 for four phrases; the
            // category is the target state and the query count is null.
            predictedWords.add(new PredictedWord(stdTemplate, entry.getKey(), noOfGramsUsed, ngramsUsed, 1.0 / phraseVsState.size(), entry.getValue(), null));
        }
        return predictedWords.toArray(new PredictedWord[predictedWords.size()]);
    }

    private static boolean isTypedSymbol(NDFASymbol ndfaSymbol, String partial, Map<String, Set<String>> symbolCodeWiseSynonymSymbols, QueryCursorPos queryCursorPos) {
        // With nothing typed, or a transition on the empty symbol, there is nothing to compare, so
        // the symbol is accepted.
        if (partial.isEmpty() || ndfaSymbol.getDefaultSymbol().isEmpty()) {
            return true;
        }
        for (String word : NDFAUtil.getSynonymSymbols(ndfaSymbol, symbolCodeWiseSynonymSymbols)) {
            if (isTypedWord(word, partial, queryCursorPos)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isTypedWord(String word, String partial, QueryCursorPos queryCursorPos) {
        // After a trailing space the word must equal the typed text; otherwise a prefix is enough,
        // so "du" keeps "during" while the word is being typed, but not once a space follows it.
        return partial.isEmpty() || (queryCursorPos == QueryCursorPos.QUERY_ENDS_WITH_SPACE ? word.equals(partial) : word.startsWith(partial));
    }
}
