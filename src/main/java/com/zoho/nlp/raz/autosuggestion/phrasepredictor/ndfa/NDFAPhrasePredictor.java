/*
 * Turns a typed query into suggested phrases that could come after it or before it, using NDFA
 * transition tables held by NDFATransitionLoader. The public entry reduces the query to a start
 * state and a standardized template, then branches on the prediction type. Forward prediction
 * picks the main automaton that accepts the start state and asks NDFAWordPredictor for candidate
 * templates. Backward prediction scans the transitions of each possible start state for tokens
 * that lead into the template's first token, then prepends them and validates the result. Both
 * paths expand placeholder phrases through getGranularPhraseTokens, using either a caller-supplied
 * phrase map or fixed tables in TemplateConstants.
 */
package com.zoho.nlp.raz.autosuggestion.phrasepredictor.ndfa;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.autosuggestion.datastructure.ASSpan;
import com.zoho.nlp.raz.autosuggestion.phrasepredictor.ASApproach;
import com.zoho.nlp.raz.autosuggestion.phrasepredictor.PhrasePredictorInterface;
import com.zoho.nlp.raz.autosuggestion.phrasepredictor.PhrasePredictorUtil;
import com.zoho.nlp.raz.autosuggestion.phrasepredictor.TemplateConstants;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.wordprediction.QueryCursorPos;
import com.zoho.nlp.wordprediction.datastructure.PredictedWord;
import com.zoho.nlp.wordprediction.datastructure.WordPredictionType;
import com.zoho.nlp.wordprediction.ndfa.NDFATransitionLoader;
import com.zoho.nlp.wordprediction.ndfa.NDFAUtil;
import com.zoho.nlp.wordprediction.ndfa.NDFAWordPredictor;
import com.zoho.nlp.wordprediction.ndfa.StateWrapper;
import com.zoho.nlp.wordprediction.ndfa.datastructure.NDFAHolder;
import com.zoho.nlp.wordprediction.ndfa.datastructure.NDFAState;
import com.zoho.nlp.wordprediction.ndfa.datastructure.NDFASymbol;
import com.zoho.nlp.wordprediction.ndfa.datastructure.NDFATransition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Keeps no instance state, so every call works only from its arguments and the shared NDFA holder.
 */
public class NDFAPhrasePredictor implements PhrasePredictorInterface {
    
    /**
     * Passes a null phraseMap, so placeholder phrases are expanded from the fixed
     * TemplateConstants tables.
     */
    @Override
    public PredictedWord[] getPredictedPhrases(ASApproach asApproach, ASSpan[] asSpan, String query, String partialEnteredQuery, WordPredictionType wordPredictionType, boolean useSupportingTag, Set<String> ndfaStates, Boolean useAllSynonymSymbols, QueryCursorPos queryCursorPos) throws IOException, ClassNotFoundException {
        return getPredictedPhrases(asApproach, asSpan, query, partialEnteredQuery, wordPredictionType, useSupportingTag, ndfaStates, useAllSynonymSymbols, queryCursorPos, null);
    }

    /**
     * Returns an empty array, never null, when the query cannot be standardized, the prediction
     * type is neither next nor previous, or a caught checked exception is logged. IOException and
     * ClassNotFoundException still reach the caller.
     */
    @Override
    public PredictedWord[] getPredictedPhrases(ASApproach asApproach, ASSpan[] asSpan, String query, String partialEnteredQuery, WordPredictionType wordPredictionType, boolean useSupportingTag, Set<String> ndfaStates, Boolean useAllSynonymSymbols, QueryCursorPos queryCursorPos, HashMap<String, String[]> phraseMap) throws IOException, ClassNotFoundException {
        // Starts empty so that every branch that produces nothing, including a logged failure,
        // still returns a usable array.
        PredictedWord[] predictedPhrases = new PredictedWord[0];
        /* Standardize the template using the parameters passed as input */
        TemplateTypePair standardTemplate = NDFAPhrasePredictorUtil.getStandardizedTemplate(query, TemplateConstants.NDFA_STATES);
        // Both the start state and the standardized template come from this one pair. Forward
        // prediction needs the start state to choose an automaton, while backward prediction
        // ignores it and loops over a fixed list of start states.
        if (standardTemplate != null) {
            String startState = standardTemplate.getStartState();
            String stdTemplate = standardTemplate.getTemplate();
            if (wordPredictionType == WordPredictionType.NEXT_WORD_PREDICTION) {
                // Get the next phrase in case of forward prediction
                try {
                    // Any checked exception thrown while loading or walking the NDFA is logged
                    // below and leaves predictedPhrases as the empty array.
                    predictedPhrases = getPredictedNextPhrases(asSpan, stdTemplate, startState, partialEnteredQuery, asApproach, ndfaStates, useAllSynonymSymbols, queryCursorPos, phraseMap);
                } catch (CloneNotSupportedException ex) {
                    Logger.getLogger(NDFAPhrasePredictor.class.getName()).log(Level.SEVERE, null, ex);
                } catch (SAXException ex) {
                    Logger.getLogger(NDFAPhrasePredictor.class.getName()).log(Level.SEVERE, null, ex);
                } catch (ParserConfigurationException ex) {
                    Logger.getLogger(NDFAPhrasePredictor.class.getName()).log(Level.SEVERE, null, ex);
                } catch (NLPException ex) {
                    Logger.getLogger(NDFAPhrasePredictor.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else if (wordPredictionType == WordPredictionType.PREV_WORD_PREDICTION) {
                // Get the previous phrases in case of backward prediction
                try {
                    // The standardized template is passed here, so backward prediction matches
                    // against the standardized text.
                    predictedPhrases = getPredictedPrevPhrases(asSpan, stdTemplate, partialEnteredQuery, ndfaStates, useAllSynonymSymbols, queryCursorPos, phraseMap);
                } catch (NLPException ex) {
                    Logger.getLogger(NDFAPhrasePredictor.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return predictedPhrases;
    }

    /**
     * Same as the full version, but with no phrase map, so the fixed placeholder tables are used.
     */
    private PredictedWord[] getPredictedPrevPhrases(ASSpan[] asSpan, String stdTemplate, String partialEnteredQuery, Set<String> ndfaStates, Boolean useAllSynonymSymbols, QueryCursorPos queryCursorPos) throws NLPException {
       return getPredictedPrevPhrases(asSpan, stdTemplate, partialEnteredQuery, ndfaStates, useAllSynonymSymbols, queryCursorPos, null);
    }
    
    /**
     * For each listed start state, collects every template of the form "token [symbol]
     * stdTemplate" whose token is whitelisted for backward prediction and whose transition lands
     * on the template's first token. It validates each one against the partial query and turns the
     * prefix that was added into predictions. Results from all start states are merged into one
     * array in discovery order.
     */
    private PredictedWord[] getPredictedPrevPhrases(ASSpan[] asSpan, String stdTemplate, String partialEnteredQuery, Set<String> ndfaStates, Boolean useAllSynonymSymbols, QueryCursorPos queryCursorPos, HashMap<String, String[]> phraseMap) throws NLPException {
        // Shared across all start states, so predictions from earlier start states survive into
        // later iterations and into an early fail-safe return.
        ArrayList<PredictedWord> predictedWordList = new ArrayList<PredictedWord>();
        /* Iterate through all possible NDFA start states */
        for (String startState : RAZNDFAPhrasePredictorConstants.POSSIBLE_NDFA_START_STATES) {
            // Only the first space-separated token matters: a prepended token is kept only when
            // its transition's primary state equals that token.
            String[] standardizedTemplateTokens = stdTemplate.split(" ");
            /* Standardized start token */
            String startToken = standardizedTemplateTokens[0];
            /* Get all NDFA transitions */
            NDFAHolder ndfaHolder = NDFATransitionLoader.ndfaHolder;
            // Uses the already loaded static holder directly instead of calling getNDFA, so it
            // reads whatever tables the loader currently holds.
            Map<String, NDFATransition> ndfaTree = ndfaHolder.getNDFATransitionMap();
            /* Get NDFA tree based on the start state */
            NDFATransition ndfaTransition = ndfaTree.get(startState);
            /* T(q,a) function*/
            Map<String, Map<NDFASymbol, Set<NDFAState>>> ndfaTransitionMap = ndfaTransition.getNDFATransitionMap();
            /*
             * Get symbolcodewisesynonymsymbols of particular NDFAHolder
             */
            Map<String, Set<String>> symbolCodeWiseSynonymSymbols = ndfaHolder.getSymbolCodeWiseSynonymSymbols();
            /*
             * Get statecodewisesynonymstates of particular NDFAHolder
             */
            Map<String, Set<String>> stateCodeWiseSynonymStates = ndfaHolder.getStateCodeWiseSynonymStates();
            // The outer map goes from a token to its symbol-to-states map, which is the T(q,a)
            // relation described above, walked from each source token.
            Iterator iterator = ndfaTransitionMap.entrySet().iterator();
            /*
             * List to store the possible templates which can be used as prev phrases to the string which has been entered till the predicted word.
             */
            ArrayList<String> possibleTemplates = new ArrayList<String>();
            // Counts the search for one start state only, because it is reset each time the outer
            // loop begins.
            int failSafeCounter = 0;
            while (iterator.hasNext()) {
                /* Token */
                Map.Entry<String, Map<NDFASymbol, Set<NDFAState>>> entry = (Map.Entry) iterator.next();
                String key = entry.getKey();
                Map<NDFASymbol, Set<NDFAState>> values = entry.getValue();
                // Each token, symbol entry and target state adds one to the counter, so a wide
                // table reaches the limit sooner than a deep one.
                failSafeCounter++;
                /* States and Symbols reachable from the tokens */
                Iterator internalIterator = values.entrySet().iterator();
                while (internalIterator.hasNext()) {
                    failSafeCounter++;
                    Map.Entry<NDFASymbol, Set<NDFAState>> internalEntry = (Map.Entry) internalIterator.next();
                    NDFASymbol ndfaSymbol = internalEntry.getKey();
                    String symbol = ndfaSymbol.getDefaultSymbol();
                    Set<NDFAState> states = internalEntry.getValue();
                    for (NDFAState state : states) {
                        /* Primary state reachable from the key token*/
                        String primaryState = state.getPrimaryState();
                        failSafeCounter++;
                        /* Generate the template by combining the token and 
                            symbol if it matches with start token*/
                        if (PhrasePredictorUtil.isEntityPresentInPrevWhiteListedSet(key) && startToken.equals(primaryState)) {
                            // Worked example: key "A", symbol "s" and stdTemplate "B C" give "A s
                            // B C". With an empty symbol it gives "A B C", with no doubled space.
                            StringBuilder templateBuilder = new StringBuilder();
                            templateBuilder.append(key).append(" ");
                            // An empty default symbol marks a transition that consumes no symbol
                            // text, so only the token is prepended.
                            if (symbol.length() > 0) {
                                templateBuilder.append(symbol).append(" ");
                            }
                            templateBuilder.append(stdTemplate);
                            /* Add template to the list */
                            possibleTemplates.add(templateBuilder.toString());
                        }
                        if (failSafeCounter > 100) {
                            // Once more than 100 token, symbol and state visits have been counted
                            // across the whole map, the search gives up and returns the
                            // predictions gathered so far as an array.
                            return predictedWordList.toArray(new PredictedWord[predictedWordList.size()]);
                        }
                    }
                    // Also catches the case where a symbol entry has no states, so the state loop
                    // never ran its own check.
                    if (failSafeCounter > 100) {
                        return predictedWordList.toArray(new PredictedWord[predictedWordList.size()]);
                    }
                }
                // Also catches tokens whose symbol map is empty. An early return skips validating
                // this start state's templates and skips every later start state.
                if (failSafeCounter > 100) {
                    return predictedWordList.toArray(new PredictedWord[predictedWordList.size()]);
                }
            }
            /*
             * Iterate through all the generated templates and check if they can
             * be used as prev phrases
             */
            for (int k = 0; k < possibleTemplates.size(); k++) {
                String possibleTemplate = possibleTemplates.get(k);
                // Validation reruns the whole combined template through the chosen start state's
                // automaton, checked against the partial query, the allowed state set and the
                // synonym maps.
                Boolean isVaildTemplate = NDFAPhrasePredictorUtil.isValidNDFATemplate(possibleTemplate, startState, partialEnteredQuery, ndfaTransition, ndfaStates, symbolCodeWiseSynonymSymbols, stateCodeWiseSynonymStates, useAllSynonymSymbols, queryCursorPos);
                if (isVaildTemplate) {
                    // Removes the trailing standardized template by length, not by search. For
                    // example, "A s B C" minus the length of "B C" leaves "A s ", which trims to
                    // "A s".
                    String predictedPhrase = possibleTemplate.substring(0, possibleTemplate.length() - stdTemplate.length()).trim();
                    /*
                     * Get granular predicted phrases
                     */
                    String[] granularPredictedPhrases = getGranularPhraseTokens(predictedPhrase, stdTemplate, phraseMap);
                    // A single validated prefix can become several predictions once placeholders
                    // are expanded.
                    for (String granularPredictedPhrase : granularPredictedPhrases) {
                        /*
                         * Split the granular predicted phrases by white spaces
                         */
                        String[] phraseTokens = NDFAPhrasePredictorUtil.splitByWhiteSpace(granularPredictedPhrase);
                        /*
                         * Add the prev phrase to predictedword list
                         */
                        PredictedWord finalPredictedPhrase = new PredictedWord(stdTemplate, granularPredictedPhrase, phraseTokens.length, true, 1.0, phraseTokens[phraseTokens.length - 1], null);
                        // Each prediction records the standardized template as the query it was
                        // made from, the token count as its gram count, a fixed probability of 1.0
                        // and its last token as the category.
                        predictedWordList.add(finalPredictedPhrase);
                    }
                }
            }
        }
        return predictedWordList.toArray(new PredictedWord[predictedWordList.size()]);
    }

    /**
     * Takes the last space-separated token of the template, so "x y z" gives "z". A null template
     * gives null. The result narrows the date and string criteria tables below.
     */
    private static String getCriteriaConnector(String template) {
        String connector = null;
        if (template != null) {
            String[] templateTokens = template.split(" ");
            if (templateTokens.length >= 0) {
                connector = templateTokens[templateTokens.length - 1];
            }
        }
        return connector;
    }

    private String[] getGranularPhraseTokens(String predictedPhrase, String template) {
       return getGranularPhraseTokens(predictedPhrase, template, null);
    }
    
    /**
     * Maps a predicted phrase to its concrete variants. When a phrase map is given, it is the only
     * source used. Otherwise a few fixed placeholder phrases are looked up in TemplateConstants,
     * and any other phrase comes back unchanged as a single-element array.
     */
    public static String[] getGranularPhraseTokens(String predictedPhrase, String template, HashMap<String, String[]> phraseMap) {
        if(phraseMap != null) {
            // A whole-phrase entry wins and is returned as-is, without any per-token expansion.
            if(phraseMap.containsKey(predictedPhrase)) {
                return phraseMap.get(predictedPhrase);
            }
            // Each mapped token yields its own variants, with only that token replaced. For
            // example, "X Y" with X to [a] and Y to [b, c] gives "a Y", "X b" and "X c", never "a
            // b".
            List<String> predictedPhrases = new ArrayList<String>();
            String[] tokens = RAZUtil.splitByWhiteSpace(predictedPhrase);
            
            for(String token : tokens) {
                String[] granTemplates = new String[0];
                if(phraseMap.containsKey(token)) {
                    granTemplates = phraseMap.get(token);
                    for(String granularTemplate : granTemplates) {
                        // String.replace substitutes every occurrence of the token text, including
                        // occurrences inside other words. A token that appears twice in the phrase
                        // is handled twice, so its variants are added twice.
                        predictedPhrases.add(predictedPhrase.replace(token, granularTemplate));
                    }
                }
            }
            // When no token has an entry, the phrase is kept as the only variant rather than
            // dropped.
            if(predictedPhrases.isEmpty()) {
                return new String[] { predictedPhrase };
            }
            return predictedPhrases.toArray(new String[predictedPhrases.size()]);
        }
        // Worked only out of the template here, because the criteria placeholders without a
        // preposition depend on how the template ends.
        String connector = getCriteriaConnector(template);
        // Placeholders that are already preceded by their connector map to the tables that include
        // prepositions. Those tables are returned without filtering.
        if (predictedPhrase.equals("dc_conn datecriteria")) {
            return TemplateConstants.ASTEMPLATE_DC_WITH_PREP_PHRASES;
        } else if (predictedPhrase.equals("nc_conn numericcriteria")) {
            return TemplateConstants.ASTEMPLATE_NC_WITH_PREP_PHRASES;
        } else if (predictedPhrase.equals("nc_conn range")) {
            return TemplateConstants.ASTEMPLATE_NCR_WITH_PREP_PHRASES;
        } else if (predictedPhrase.equals("sc_conn criteria")) {
            return TemplateConstants.ASTEMPLATE_SC_WITH_PREP_PHRASES;
        } else if (predictedPhrase.equals("sc_conn criteria_withparent")) {
            return TemplateConstants.ASTEMPLATE_SC_PARENT_WITH_PREP_PHRASES;
        } else if (predictedPhrase.equals("datecriteria")) {
            String[] dateTemplates = TemplateConstants.ASTEMPLATE_DC_WITHOUT_PREP_PHRASES;
            // Only the date placeholder without a preposition is narrowed by the connector that
            // ends the template.
            return NDFAPhrasePredictorUtil.getRestrictedDateTemplatesUsingConnector(connector, dateTemplates);
        } else if (predictedPhrase.equals("numericcriteria")) {
            return TemplateConstants.ASTEMPLATE_NC_WITHOUT_PREP_PHRASES;
        } else if (predictedPhrase.equals("range")) {
            return TemplateConstants.ASTEMPLATE_NCR_WITHOUT_PREP_PHRASES;
        } else if (predictedPhrase.equals("criteria")) {
            String[] stringTemplates = TemplateConstants.ASTEMPLATE_SC_WITHOUT_PREP_PHRASES;
            // Likewise, the string criteria placeholder is narrowed by the template's final token.
            return NDFAPhrasePredictorUtil.getRestrictedStringTemplatesUsingConnector(connector, stringTemplates);
        } else if (predictedPhrase.equals("criteria_withparent")) {
            return TemplateConstants.ASTEMPLATE_SC_PARENT_WITHOUT_PREP_PHRASES;
        }
        // Any phrase that is not a known placeholder is passed through unchanged.
        return new String[] { predictedPhrase };
    }

    /**
     * Picks the creamy or non-creamy candidate generator in NDFAWordPredictor with identical
     * arguments. Any other approach gives no candidates.
     */
    private PredictedWord[] getPredictedNextPhrasesBasedOnApporach(String stdTemplate, String startState, String partialEnteredQuery, NDFATransition ndfaTransition, ASApproach asApproach, Set<String> ndfaStates, Map<String, Set<String>> symbolCodeWiseSynonymSymbols, Map<String, Set<String>> stateCodeWiseSynonymStates, Boolean useAllSynonymSymbols, QueryCursorPos queryCursorPos) {
        if (asApproach == ASApproach.CREAMY_APPROACH) {
            return NDFAWordPredictor.getCreamyTemplates(stdTemplate, partialEnteredQuery, startState, ndfaTransition, ndfaStates, symbolCodeWiseSynonymSymbols, stateCodeWiseSynonymStates, useAllSynonymSymbols, queryCursorPos);
        } else if (asApproach == ASApproach.NONCREAMY_APPROACH) {
            return NDFAWordPredictor.getNonCreamyTemplates(stdTemplate, partialEnteredQuery, startState, ndfaTransition, ndfaStates, symbolCodeWiseSynonymSymbols, stateCodeWiseSynonymStates, useAllSynonymSymbols, queryCursorPos);
        }
        return new PredictedWord[0];
    }

    /**
     * Returns the first transition table that is flagged as the main NDFA and whose start nodes
     * accept startState after synonym states and symbols are considered. Which table wins among
     * several matches follows the map's iteration order. It returns null when none match.
     */
    public static NDFATransition getNDFATransition(Map<String, NDFATransition> ndfaTransMap, String startState, Map<String, Set<String>> symbolCodeWiseSynonymSymbols, Map<String, Set<String>> stateCodeWiseSynonymStates) {
        Iterator iterator = ndfaTransMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, NDFATransition> entry = (Map.Entry) iterator.next();
            String startNode = entry.getKey();
            NDFATransition ndfaTrans = entry.getValue();
            Boolean isMainNDFA = ndfaTrans.isMainNDFA();
            Set<NDFAState> startNodes = ndfaTrans.getNDFAStartNodes();
            // A fresh wrapper per table is needed because validateState records its verdict on the
            // wrapper, and a verdict from a previous table must not carry over.
            StateWrapper stateWrapper = new StateWrapper(startState);
            NDFAUtil.validateState(stateWrapper, startNodes, symbolCodeWiseSynonymSymbols, stateCodeWiseSynonymStates);
            /**
             * If startState is valid and ndfaTransition is main automata
             */
            if (stateWrapper.isValidState() && isMainNDFA) {
                return ndfaTrans;
            }
        }
        return null;
    }

    /**
     * Same as the full version, but with no phrase map, so the fixed placeholder tables are used.
     */
    private PredictedWord[] getPredictedNextPhrases(ASSpan[] asSpan, String stdTemplate, String startState, String partialEnteredQuery, ASApproach asApproach, Set<String> ndfaStates, Boolean useAllSynonymSymbols, QueryCursorPos queryCursorPos) throws IOException, CloneNotSupportedException, SAXException, ParserConfigurationException, NLPException {
       return getPredictedNextPhrases(asSpan, stdTemplate, startState, partialEnteredQuery, asApproach, ndfaStates, useAllSynonymSymbols, queryCursorPos, null);
    }
    
    /**
     * Loads the NDFA holder from the configured table path, finds the main automaton for the start
     * state and gets candidate templates for the chosen approach. It keeps at most 101 of them and
     * expands each through getGranularPhraseTokens. A null start state or no matching automaton
     * gives an empty array.
     */
    private PredictedWord[] getPredictedNextPhrases(ASSpan[] asSpan, String stdTemplate, String startState, String partialEnteredQuery, ASApproach asApproach, Set<String> ndfaStates, Boolean useAllSynonymSymbols, QueryCursorPos queryCursorPos, HashMap<String, String[]> phraseMap) throws IOException, CloneNotSupportedException, SAXException, ParserConfigurationException, NLPException {
        List<PredictedWord> predictedNextTemplates = new ArrayList<PredictedWord>();
        if (startState != null) {
            // Unlike backward prediction, this path goes through getNDFA with the configured path
            // rather than reading the loader's field directly.
            NDFAHolder ndfaHolder = NDFATransitionLoader.getNDFA(RAZUtil.getNDFATransitionTablePath());
            Map<String, NDFATransition> ndfaTransitionMap = ndfaHolder.getNDFATransitionMap();
            Map<String, Set<String>> symbolCodeWiseSynonymSymbols = ndfaHolder.getSymbolCodeWiseSynonymSymbols();
            Map<String, Set<String>> stateCodeWiseSynonymStates = ndfaHolder.getStateCodeWiseSynonymStates();
            NDFATransition ndfaTransition = getNDFATransition(ndfaTransitionMap, startState, symbolCodeWiseSynonymSymbols, stateCodeWiseSynonymStates);
            if (ndfaTransition != null) {
                /* Initialize a queue for manipulation and storage */
                Queue<PredictedWord> predictedWordList = new LinkedList<PredictedWord>();
                // The generator's array is copied into a queue, and draining the queue preserves
                // the generator's order.
                predictedWordList.addAll(Arrays.asList(getPredictedNextPhrasesBasedOnApporach(stdTemplate, startState, partialEnteredQuery, ndfaTransition, asApproach, ndfaStates, symbolCodeWiseSynonymSymbols, stateCodeWiseSynonymStates, useAllSynonymSymbols, queryCursorPos)));
                PredictedWord predictedWord;
                // The counter is raised before the check and the item is added before the break,
                // so the 101st candidate is still kept and the rest are dropped.
                int failSafeCounter = 0;
                /* Poll the elements from queue until it is empty */
                while ((predictedWord = predictedWordList.poll()) != null) {
                    failSafeCounter++;
                    String state = predictedWord.getPredictedWord();
                    predictedNextTemplates.add(predictedWord);
                    if (failSafeCounter > 100) {
                        break;
                    }
                }
            }
        }
        /*
         * Get granular phrases
         */
        List<PredictedWord> granularPredictedPhrases = new ArrayList<PredictedWord>();
        // Every granular variant copies all metadata from its source template and differs only in
        // the predicted text.
        for (PredictedWord predictedNextTemplate : predictedNextTemplates) {
            /*
             * Get granular phrases
             */
            String queryBeforePrediction = predictedNextTemplate.getQueryBeforePrediction();
            Integer noOfGrams = predictedNextTemplate.getNoOfGramsUsed();
            boolean isNgramsUsed = predictedNextTemplate.isNgramsUsed();
            double probabality = predictedNextTemplate.getPredictedWordProb();
            String category = predictedNextTemplate.getPredictedWordCategory();
            Integer inputQueryCount = predictedNextTemplate.getInputQueryCount();
            String predictedTemplate = predictedNextTemplate.getPredictedWord();
            // The standardized template, not the raw query, supplies the connector that narrows
            // date and string criteria.
            String[] granularPredictedTemplates = getGranularPhraseTokens(predictedTemplate, stdTemplate, phraseMap);
            for (String granularPredictedTemplate : granularPredictedTemplates) {
                PredictedWord predictedWord = new PredictedWord(queryBeforePrediction, granularPredictedTemplate, noOfGrams, isNgramsUsed, probabality, category, inputQueryCount);
                granularPredictedPhrases.add(predictedWord);
            }
        }
        // Variants appear grouped per source template, in the same order as the candidates.
        return granularPredictedPhrases.toArray(new PredictedWord[granularPredictedPhrases.size()]);
    }
}
