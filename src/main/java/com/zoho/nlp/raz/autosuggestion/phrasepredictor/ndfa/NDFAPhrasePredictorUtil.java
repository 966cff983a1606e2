/*
 * Checks and normalises query templates against a nondeterministic automaton whose transitions map
 * a state name and a connecting symbol to next states. A template is a space-separated string that
 * mixes state names, such as measure or dimension, with symbol words. convertToStdTemplate picks a
 * start state with getStandardizedTemplate and reduces the template to its state tokens with
 * getStateTemplate. It then takes that start state's transition table from the loader's shared
 * holder and rewrites each symbol between two states into one the automaton accepts. Other methods
 * filter template lists by a connector word or test whether a template can be walked through the
 * transitions.
 */
package com.zoho.nlp.raz.autosuggestion.phrasepredictor.ndfa;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.raz.autosuggestion.phrasepredictor.PhrasePredictorUtil;
import com.zoho.nlp.raz.autosuggestion.phrasepredictor.TemplateConstants;
import com.zoho.nlp.wordprediction.QueryCursorPos;
import com.zoho.nlp.wordprediction.datastructure.PredictedWord;
import com.zoho.nlp.wordprediction.ndfa.NDFATransitionLoader;
import com.zoho.nlp.wordprediction.ndfa.NDFAUtil;
import com.zoho.nlp.wordprediction.ndfa.NDFAWordPredictor;
import com.zoho.nlp.wordprediction.ndfa.StateAndSymbol;
import com.zoho.nlp.wordprediction.ndfa.StateWrapper;
import com.zoho.nlp.wordprediction.ndfa.datastructure.NDFAHolder;
import com.zoho.nlp.wordprediction.ndfa.datastructure.NDFAState;
import com.zoho.nlp.wordprediction.ndfa.datastructure.NDFASymbol;
import com.zoho.nlp.wordprediction.ndfa.datastructure.NDFATransition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class NDFAPhrasePredictorUtil {

    private static final Logger LOGGER = Logger.getLogger(NDFAPhrasePredictorUtil.class.getName());
    /**
     * Filled once from the constants class in the static block below. Reading that class also runs
     * its own static block, which loads the transition table. A raw template containing any of
     * these states makes getStateTemplate return null.
     */
    private static final HashSet<String> YETTOBESUPPORTED_STATES_SET = new HashSet<>();
    private static final HashSet<String> POSSIBLE_STATES_SET = new HashSet<>();
    
    static {
        YETTOBESUPPORTED_STATES_SET.addAll(Arrays.asList(RAZNDFAPhrasePredictorConstants.YETTOBESUPPORTED_STATES));
        POSSIBLE_STATES_SET.addAll(Arrays.asList(RAZNDFAPhrasePredictorConstants.POSSIBLE_STATES));
    }
    
    /**
     * Splits on single spaces only, so consecutive spaces yield empty tokens. A null token gives
     * an empty array rather than null.
     */
    public static String[] splitByWhiteSpace(String token) {
        if(token != null){
            return token.split(" ");
        }
        return new String[]{};
    }
    
    /**
     * Keeps only the criteria template that matches the connector. For "by", in_criteria,
     * on_criteria and for_criteria are removed, leaving by_criteria and every non-criteria
     * template in their original order. Duplicates collapse through the LinkedHashSet, so an
     * unknown connector returns a deduplicated copy. A null connector returns the input array
     * itself.
     */
    public static String[] getRestrictedStringTemplatesUsingConnector(String connector, String[] templates){
        if(connector == null){
            return templates;
        }
        Set<String> templateSet = new LinkedHashSet<>(Arrays.asList(templates));
        if(connector.equals("in")){
            templateSet.remove("on_criteria");
            templateSet.remove("by_criteria");
            templateSet.remove("for_criteria");
        } else if(connector.equals("on")){
            templateSet.remove("in_criteria");
            templateSet.remove("by_criteria");
            templateSet.remove("for_criteria");
        } else if(connector.equals("by")){
            templateSet.remove("in_criteria");
            templateSet.remove("on_criteria");
            templateSet.remove("for_criteria");
        } else if(connector.equals("for")){
            templateSet.remove("in_criteria");
            templateSet.remove("on_criteria");
            templateSet.remove("by_criteria");
        }
        return templateSet.toArray(new String[templateSet.size()]);
    }
    
    /**
     * "in" drops day-level and point-in-time templates and "on" drops period-level ones; rangedate
     * is removed in both cases. Any other connector only deduplicates, and null returns the same
     * array.
     */
    public static String[] getRestrictedDateTemplatesUsingConnector(String connector, String[] templates){
        if(connector == null){
            return templates;
        }
        Set<String> templateSet = new LinkedHashSet<>(Arrays.asList(templates));
        if(connector.equals("in")){
            templateSet.remove("day");
            templateSet.remove("day_month_year");
            templateSet.remove("day_year");
            templateSet.remove("day_month");
            templateSet.remove("date");
            templateSet.remove("weekname");
            templateSet.remove("hour");
            templateSet.remove("rangedate");
        } else if(connector.equals("on")){
            templateSet.remove("year");
            templateSet.remove("month_year");
            templateSet.remove("week");
            templateSet.remove("week_year");
            templateSet.remove("quarter");
            templateSet.remove("quarter_year");
            templateSet.remove("implicit");
            templateSet.remove("rangedate");
            templateSet.remove("relativedate");
        }
        return templateSet.toArray(new String[templateSet.size()]);
    }
    
    /**
     * The first token must validate against the start nodes. After that, each state from
     * getStateAndSymbols must validate against the states reachable from the previous accepted
     * state. Any exception yields false, including an empty or null refined state for the first
     * token.
     */
    public static boolean isValidStateTemplate(String query, String stateName, NDFATransition ndfaTransition, 
            Set<String> ndfaStates, Map<String, Set<String>> symbolCodeWiseSynonymSymbols, 
            Map<String, Set<String>> stateCodeWiseSynonymStates) {
        try {
            String[] templateTokens = query.split(" ");
            Set<NDFAState> validStates = ndfaTransition.getNDFAStartNodes();
            String firstState = templateTokens[0];
            StateWrapper stateWrapper = new StateWrapper(firstState);
            NDFAUtil.validateState(stateWrapper, validStates,
                    symbolCodeWiseSynonymSymbols, stateCodeWiseSynonymStates);
            Boolean isValidTemplateStart = stateWrapper.isValidState();
            firstState = stateWrapper.getRefinedState()[0];
            Map<String, Map<NDFASymbol, Set<NDFAState>>> ndfaStateTransMap = ndfaTransition.getNDFATransitionMap();
            if(isValidTemplateStart){
                // validStates still holds the start nodes for the first pair and is replaced after
                // each accepted state.
                StateAndSymbol[] stateAndSymbols = NDFAUtil.getStateAndSymbols(templateTokens, ndfaStates);
                for(StateAndSymbol stateAndSymbol : stateAndSymbols){
                    StateWrapper tempStateWrapper = new StateWrapper(stateAndSymbol.getState());
                    NDFAUtil.validateState(tempStateWrapper, validStates, 
                            symbolCodeWiseSynonymSymbols, stateCodeWiseSynonymStates);
                    if(!tempStateWrapper.isValidState()){
                        return Boolean.FALSE;
                    }
                    // A valid state with no refined name leaves validStates as it was, so the
                    // following state is checked against the same set.
                    if(tempStateWrapper.getRefinedState() == null || tempStateWrapper.getRefinedState().length <= 0){
                        continue;
                    }
                    String state = tempStateWrapper.getRefinedState()[0];
                     // Reachable states are the union of targets over every symbol leaving this
                     // state, so the symbol written in the template plays no part in this step.
                     validStates = getStatesFromNDFAMap(ndfaStateTransMap, state);
                }
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }
    
    /**
     * Returns an empty set rather than null when the state has no entry in the transition map.
     */
    private static Set<NDFAState> getStatesFromNDFAMap(
            Map<String, Map<NDFASymbol, Set<NDFAState>>> ndfaStateTransMap, String targetState){
         Set<NDFAState> ndfaStates = new LinkedHashSet<>();
         if(ndfaStateTransMap.containsKey(targetState)){
             Map<NDFASymbol, Set<NDFAState>> ndfaSymbolStateMap = ndfaStateTransMap.get(targetState);
             Iterator iterator = ndfaSymbolStateMap.entrySet().iterator();
             while(iterator.hasNext()){
                 Map.Entry<NDFASymbol, Set<NDFAState>> entry = (Map.Entry) iterator.next();
                 Set<NDFAState> tempNDFAStates = entry.getValue();
                 ndfaStates.addAll(tempNDFAStates);
             }
         }
         return ndfaStates;
    }
    
    /**
     * Builds the same union as getStatesFromNDFAMap, but over a symbol map the caller has already
     * selected; null gives an empty set. Unlike the other helpers it is an instance method.
     */
    public Set<NDFAState> getAllNDFAStates(Map<NDFASymbol, Set<NDFAState>> symbolStateTransMap){
        Set<NDFAState> ndfaStates = new LinkedHashSet<>();
        if(symbolStateTransMap != null){
            Iterator it = symbolStateTransMap.entrySet().iterator();
            while(it.hasNext()){
                Map.Entry<NDFASymbol, Set<NDFAState>> entry = (Map.Entry) it.next();
                ndfaStates.addAll(entry.getValue());
            }
        }
        return ndfaStates;
    }

    /**
     * Keeps only tokens recognised as states, in order, so "measure by dimension" becomes "measure
     * dimension". A yet-to-be-supported state anywhere makes the result null, because the break
     * skips the rest and the builder is discarded.
     */
    public static String getStateTemplate(String rawTemplate) {
        String[] templateTokens = rawTemplate.split(" ");
        StringBuilder stringBuilder = new StringBuilder("");
        boolean status = true;
        for(int i=0; i<templateTokens.length; i++){
            if (PhrasePredictorUtil.isStatePresentInStateSet(templateTokens[i])) {
                stringBuilder.append(" ").append(templateTokens[i]);
            }
            if (YETTOBESUPPORTED_STATES_SET.contains(templateTokens[i])) {
                status = false;
                break;
            }
        }
        if (!status) {
            return null;
        }
        return stringBuilder.toString().trim();
    }
    
    public static boolean isValidNDFATemplate(String stdTemplate, String stateName, 
            String partialEnteredQuery, NDFATransition ndfaTransition,
            Set<String> ndfaStates, Map<String, Set<String>> symbolCodeWiseSynonymSymbols, 
            Map<String, Set<String>> stateCodeWiseSynonymStates, Boolean useAllSynonymSymbols,
            QueryCursorPos queryCursorPos){
        PredictedWord[] predictedWords = NDFAWordPredictor.getCreamyTemplates(
                stdTemplate, partialEnteredQuery, stateName, ndfaTransition, 
                ndfaStates, symbolCodeWiseSynonymSymbols, stateCodeWiseSynonymStates,
                useAllSynonymSymbols, queryCursorPos);
        return predictedWords.length > 0;
    }

    /**
     * Finds the first raw token equal to any entry of TemplateConstants.NDFA_STATES. If that token
     * is in supportedTypes, it returns the template from that token onward, with the token as its
     * type. For example, "total measure by dimension" gives "measure by dimension" when measure is
     * supported. If the first state token is not supported, the result is null even when a later
     * token is, because the search never looks past it.
     */
    public static TemplateTypePair getStandardizedTemplate(String rawTemplate, String[] supportedTypes) {
        TemplateTypePair templateTypePair = null;
        String[] rawTemplateTokens = rawTemplate.split(" ");
        for(String supportedType : supportedTypes){
            String firstTemplateToken = null;
            StringBuilder stringBuilder = new StringBuilder();
            Integer startIndex = null;
            for(int i=0; i<rawTemplateTokens.length; i++){
                for(String ndfaStates : TemplateConstants.NDFA_STATES){
                    if (rawTemplateTokens[i].equals(ndfaStates)) {
                        firstTemplateToken = ndfaStates;
                        startIndex = i;
                        break;
                    }
                }
                if (startIndex != null) {
                    break;
                }
            }
            if(firstTemplateToken != null && supportedType.equals(firstTemplateToken)){
                for(int k=startIndex; k<rawTemplateTokens.length; k++){
                    stringBuilder.append(rawTemplateTokens[k]).append(" ");
                }
                templateTypePair = new TemplateTypePair();
                templateTypePair.setTemplate(stringBuilder.toString().trim());
                templateTypePair.setTemplateType(firstTemplateToken);
            }
            if(templateTypePair != null){
                return templateTypePair;
            }
        }
        return templateTypePair;
    }
    
    /**
     * Returns null on any failure. This covers no supported start state (the null pair throws and
     * the exception is caught), no loaded holder, and an error inside the rewrite.
     */
    public static String convertToStdTemplate(String rawTemplate, 
            Map<String, Set<String>> symbolCodeWiseSynonymSymbols, Map<String, Set<String>> stateCodeWiseSynonymStates){
        try {
            TemplateTypePair stdTemplateData = getStandardizedTemplate(rawTemplate, RAZNDFAPhrasePredictorConstants.POSSIBLE_NDFA_START_STATES);
            String templateStart = stdTemplateData.getStartState();
            String stdTemplate = stdTemplateData.getTemplate();
            String stateTemplate = NDFAPhrasePredictorUtil.getStateTemplate(rawTemplate);
            // A datefunction prefix is handled by dropping the first token of the standardized
            // template and standardizing again. The following state's automaton is then used, and
            // the state template is rebuilt from the shortened text. rawTemplate still holds the
            // datefunction token, and the rewrite copies it unchanged.
            if (templateStart.equals("datefunction")) {
                String[] stdTemplateTokens = stdTemplate.split(" ");
                stdTemplateData = NDFAPhrasePredictorUtil.getStandardizedTemplate(
                        getString(1, stdTemplateTokens), RAZNDFAPhrasePredictorConstants.POSSIBLE_NDFA_START_STATES);
                templateStart = stdTemplateData.getStartState();
                stdTemplate = stdTemplateData.getTemplate();
                stateTemplate = NDFAPhrasePredictorUtil.getStateTemplate(stdTemplate);
            }
            NDFAHolder ndfaHolder = NDFATransitionLoader.ndfaHolder;
            if(ndfaHolder == null){
                return null;
            }
            Map<String, NDFATransition> ndfaTransisitonMap = ndfaHolder.getNDFATransitionMap();
            // A start state without its own table gives null here. The rewrite then fails as soon
            // as a symbol between two states needs standardizing.
            NDFATransition ndfaTransition = ndfaTransisitonMap.get(templateStart);
            return convertToStdTemplate(ndfaTransition, rawTemplate, stateTemplate, 
                    symbolCodeWiseSynonymSymbols, stateCodeWiseSynonymStates);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Joins tokens from startIndex to the end with single spaces. A startIndex at or past the
     * length gives an empty string.
     */
    private static String getString(int startIndex, String[] stdTemplateTokens){
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = startIndex; i < stdTemplateTokens.length; i++) {
            stringBuilder.append(" ").append(stdTemplateTokens[i]);
        }
        return stringBuilder.toString().trim();
    }

    /**
     * Rebuilds the raw template, keeping every token before the first state and every state token,
     * but replacing the words between consecutive states with the result of getStdSymbol. For raw
     * "measure with dimension" and state template "measure dimension", "with" is looked up on
     * measure's transitions. If it cannot reach dimension, the default symbols of transitions that
     * do reach it are collected and one is chosen. Raw tokens after the last state are dropped.
     */
    public static String convertToStdTemplate(NDFATransition ndfaTransition, String rawTemplate, 
            String stateTemplate, Map<String, Set<String>> symbolCodeWiseSynonymSymbols, 
            Map<String, Set<String>> stateCodeWiseSynonymStates) throws NLPException {
        String[] stateTemplateTokens = stateTemplate.split(" ");
        String[] rawTemplateTokens = rawTemplate.split(" ");
        StringBuilder stdTemplateBuilder = new StringBuilder();
        String prevState = stateTemplateTokens[0];
        int rawTemplateTokensCounter = 0;
        int stateTemplateTokensCounter = 1;
        // Tokens before the first state, such as a leading datefunction, are copied through
        // unchanged.
        while(!rawTemplateTokens[rawTemplateTokensCounter].equals(prevState)){
            stdTemplateBuilder.append(rawTemplateTokens[rawTemplateTokensCounter]).append(" ");
            rawTemplateTokensCounter++;
        }
        // The counter is moved past the first state token. Otherwise the symbol scan below would
        // begin on the state itself.
        rawTemplateTokensCounter++;
        stdTemplateBuilder.append(stateTemplateTokens[0]);
        while (rawTemplateTokensCounter < rawTemplateTokens.length && 
                stateTemplateTokensCounter < stateTemplateTokens.length) {
            StringBuilder symbolBuilder = new StringBuilder(" ");
            if(stateTemplateTokens.length > stateTemplateTokensCounter){
                String nextState = stateTemplateTokens[stateTemplateTokensCounter];
                // Everything up to the next state token is the typed symbol. It may be several
                // words, or empty when two states are adjacent.
                while(!rawTemplateTokens[rawTemplateTokensCounter].equals(nextState)){
                    symbolBuilder.append(rawTemplateTokens[rawTemplateTokensCounter]).append(" ");
                    rawTemplateTokensCounter++;
                }
                String symbol = symbolBuilder.toString().trim();
                rawTemplateTokensCounter++;
                stateTemplateTokensCounter++;
                String stdSymbol = getStdSymbol(ndfaTransition, prevState, symbol, nextState,
                        symbolCodeWiseSynonymSymbols, stateCodeWiseSynonymStates);
                // An empty standard symbol joins the two states directly, which avoids a double
                // space.
                if (stdSymbol.length() > 0) {
                    stdTemplateBuilder.append(" ").append(stdSymbol).append(" ").append(nextState);
                } else {
                    stdTemplateBuilder.append(" ").append(nextState);
                }
                // prevState advances so the next symbol is looked up on the transitions leaving
                // this state.
                prevState = nextState;
            }
        }
        return stdTemplateBuilder.toString().trim();
    }
    
    /**
     * Keeps the typed symbol when a transition from prevState on exactly that symbol reaches a
     * state whose primary name equals nextState, or that passes the synonym-set lookup. Otherwise
     * it gathers the default symbol of every transition from prevState that reaches such a state,
     * at most one per symbol key. A single candidate is returned directly; zero or several go to
     * pickBestSymbol.
     */
    private static String getStdSymbol(NDFATransition ndfaTransition, String prevState, String orgSymbol,
            String nextState, Map<String, Set<String>> symbolCodeWiseSynonymSymbols,
            Map<String, Set<String>> stateCodeWiseSynonymStates) throws NLPException{
        Map<NDFASymbol, Set<NDFAState>> stateSymbolMap = 
                ndfaTransition.getNDFATransitionMap().get(prevState);
        ArrayList<String> symbolsList = new ArrayList<>();
        NDFASymbol ndfaSymbol = new NDFASymbol(orgSymbol);
        if(stateSymbolMap.containsKey(ndfaSymbol)){
            Set<NDFAState> possibleNextStates = stateSymbolMap.get(ndfaSymbol);
            for(NDFAState possibleNextState : possibleNextStates){
                String primaryState = possibleNextState.getPrimaryState();
                Set<String> synonymStates = NDFAUtil.getSynonymStates(nextState, stateCodeWiseSynonymStates);
                if(primaryState.equals(nextState) || synonymStates.contains(nextState)){
                    return orgSymbol;
                }
            }
        }
         Iterator iterator = stateSymbolMap.entrySet().iterator();
         while(iterator.hasNext()){
             Map.Entry<NDFASymbol, Set<NDFAState>> entry = (Map.Entry)iterator.next();
             NDFASymbol tempNDFASymbol = entry.getKey();
             Set<NDFAState> tempStates = entry.getValue();
             String tempSymbol = tempNDFASymbol.getDefaultSymbol();
             for(NDFAState tempState : tempStates){
                 String primaryState = tempState.getPrimaryState();
                 Set<String> synonymStates = NDFAUtil.getSynonymStates(nextState, stateCodeWiseSynonymStates);
                 if(primaryState.equals(nextState) || synonymStates.contains(nextState)){
                     symbolsList.add(tempSymbol);
                     break;
                 }
             }
         }
         if(symbolsList.size() == 1){
             return symbolsList.get(0);
         } else {
             return pickBestSymbol(symbolsList, orgSymbol);
         }
    }
    
    /**
     * Prefers the first candidate, in list order, that contains the typed symbol or is contained
     * in it. For typed "in" and candidates ["on", "in the"], "in the" wins. An empty typed symbol
     * matches the first candidate. Failing that, the candidate that appears earliest in
     * ORDERED_SYMBOLS wins, and with no candidates the result is empty.
     */
    private static String pickBestSymbol(ArrayList<String> symbolsList, String orgSymbol){
        for(int i=0; i<symbolsList.size(); i++){
            String tempSymbol = symbolsList.get(i);
            if(tempSymbol.contains(orgSymbol)){
                return tempSymbol;
            } else if(orgSymbol.contains(tempSymbol)){
                return tempSymbol;
            }
        }
        for(int i=0; i<RAZNDFAPhrasePredictorConstants.ORDERED_SYMBOLS.length; i++){
            for(int j=0; j<symbolsList.size(); j++){
                if(symbolsList.get(j).equals(RAZNDFAPhrasePredictorConstants.ORDERED_SYMBOLS[i])){
                    return symbolsList.get(j);
                }
            }
        }
       return "";
    }
    
    /**
     * Returns a copy so callers cannot change the shared set.
     */
    public static Set<String> getYetToBeSupportedStates(){
        return (Set<String>)YETTOBESUPPORTED_STATES_SET.clone();
    }
    
    public static Set<String> getPossiblesStates(){
        return (Set<String>)POSSIBLE_STATES_SET.clone();
    }
}
