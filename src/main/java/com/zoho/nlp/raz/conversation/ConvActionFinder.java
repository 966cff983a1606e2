/*
 * Tags query entities with conversation actions found in the query's tokens. Each NER entity's
 * tokens are first collapsed into its span type. The result is standardized with the conversation
 * synonym dictionary and run through the conversation NER model. Action spans are then mapped back
 * through index maps that link each collapsed token to the span it replaced.
 */
package com.zoho.nlp.raz.conversation;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.conversation.Action;
import com.zoho.nlp.conversation.resources.ConvModelHandler;
import com.zoho.nlp.dictionary.DictionaryHandler;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.raz.conversation.util.ConvUtil;
import com.zoho.nlp.raz.querydetails.RAZQueryDetails;
import com.zoho.nlp.translation.translator.util.TranslatorsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.namefind.NameFinderME;
import opennlp.tools.namefind.RegexNameFinder;
import opennlp.tools.util.Span;

/**
 * <p>
 * This is Class helps to find Conversation keywords (actions) in a query.
 * The found action is attached to the matching query entity.
 * </p>
 */
public class ConvActionFinder {

    /**
     * Only cqd is read and returned, and its entities are changed in place. An action's start, an
     * index in the NER-collapsed tokens, finds the NER span placed there, and that span's original
     * start finds the entity. An entity keeps the first action in span order, so later actions on
     * it are ignored.
     */
    public static RAZQueryDetails findActions(RAZQueryDetails pqd, RAZQueryDetails cqd) {
        Span[] nerSpans = cqd.getNERTags();
        String[] tokens = cqd.getSentence().getTokensAfterTokenization();
        Map<Integer, QDEntityInfo> nerMap = new HashMap<>();
        Map<Integer, Span> nerModifiedMap = new HashMap<>();
        // After this, nerModifiedMap maps each type token's index in the shortened list to the NER
        // span it replaced.
        tokens = replaceTokensBySpanType(tokens, nerSpans, nerModifiedMap);
        ConvUtil.applyForAllQDSpans(cqd, (s, q) -> nerMap.put(s.getStart(), q));
        // Action spans come back in NER-collapsed token coordinates, matching the keys of
        // nerModifiedMap.
        Span[] actionspans = getActionsAfterStandardization(tokens);
        Arrays.stream(actionspans).forEach(s -> {
            String type = s.getType();
            Action action = Action.valueOf(type);
            if (nerModifiedMap.containsKey(s.getStart())) {
                Span spanToModify = nerModifiedMap.get(s.getStart());
                QDEntityInfo entity = nerMap.get(spanToModify.getStart());
                if (entity != null && entity.getConvAction() == null) {
                    entity.setConvAction(action);
                }
            }
        });
        return cqd;
    }

    public static String[] replaceTokensBySpanType(String[] tokens, Span[] nerSpans) {
        return replaceTokensBySpanType(tokens, nerSpans, new HashMap<>());
    }

    /**
     * Expects spans sorted by start and not overlapping. Each span's tokens collapse into one
     * token holding the span type, and nerMap records that token's new index against the span.
     * Example: [show, total, sales, by, region] with span [1,3) typed measure gives [show,
     * measure, by, region] and nerMap {1 -> [1,3)}.
     */
    public static String[] replaceTokensBySpanType(String[] tokens, Span[] nerSpans, Map<Integer, Span> nerMap) {
        List<String> result = new ArrayList<>();
        List<String> tokenList = ConvUtil.toList(tokens);
        int prevIndex = 0;
        for (Span span : nerSpans) {
            int start = span.getStart();
            if (prevIndex != start) {
                result.addAll(tokenList.subList(prevIndex, start));
            }
            result.add(span.getType());
            nerMap.put(result.size() - 1, span);
            prevIndex = span.getEnd();
        }
        // Copies the tokens after the last span; with no spans the whole input is copied.
        if (prevIndex < tokens.length) {
            result.addAll(tokenList.subList(prevIndex, tokens.length));
        }

        return result.toArray(new String[result.size()]);
    }

    private static Span[] getNERSpansWithActions(String[] tokens) throws IOException, NLPException {
        // A new finder is built on each call from the model stored under UNBIASED's value. IO and
        // NLP exceptions pass to the caller, which logs them.
        NameFinderME finder = new NameFinderME(ConvModelHandler.getConversationNERModel().get(ConvModelType.UNBIASED.getConvModelType()));
        Span[] spans = finder.find(tokens);
        return spans;
    }

    public static String[] getStandardizedTokens(String[] tokens, DictionaryHandler.Type dicType) {
        return getStandardizedTokens(tokens, new HashMap<>(), dicType);
    }

    /**
     * Returns the input unchanged when the dictionary type has no regex finder or when any step
     * fails, because tokens is reassigned only at the end. stdKeysMap gets each merged span, keyed
     * by its replacement token's index.
     */
    private static String[] getStandardizedTokens(String[] tokens, Map<Integer, Span> stdKeysMap, DictionaryHandler.Type dicType) {
        try {
            RegexNameFinder templateRegexNameFinder = DictionaryHandler.getRegexNameFinder(dicType);
            if (templateRegexNameFinder != null) {
                Span[] templateDictionarySpans = templateRegexNameFinder.find(tokens);
                Span[] stdSpans = TranslatorsUtil.mergeSpans(templateDictionarySpans);
                tokens = replaceTokensBySpanType(tokens, stdSpans, stdKeysMap);
            }
        } catch (Exception e) {
            Logger.getLogger(ConvActionFinder.class.getName()).log(Level.WARNING, "Failed To Standardize", e);
        }
        return tokens;
    }

    /**
     * Example: [a, b, c, d] with a synonym span [1,3) standardizes to [a, X, d]. The loop then
     * maps 0 to [0,1), keeps 1 as [1,3) and maps 2 to [3,4), so an action found at index 2 is
     * returned as [3,4). On failure, actionSpans is returned as it stands; it is empty if the
     * model never ran.
     */
    public static Span[] getActionsAfterStandardization(String[] tokens) {
        Span[] actionSpans = new Span[0];
        try {
            Map<Integer, Span> stdKeysMap = new HashMap<>();
            tokens = getStandardizedTokens(tokens, stdKeysMap, DictionaryHandler.Type.CONVERSATION_SYNONYM);
            actionSpans = getNERSpansWithActions(tokens);
            int totalTokensModified = 0;
            for (int i = 0; i < tokens.length; i++) {
                if (stdKeysMap.containsKey(i)) {
                    Span span = stdKeysMap.get(i);
                    // A replaced token stood for end minus start original tokens, so every later
                    // index shifts by that count minus one.
                    totalTokensModified += (span.getEnd() - span.getStart()) - 1; //one span represents a single token, so was decreased
                } else {
                    stdKeysMap.put(i, new Span(i + totalTokensModified, i + totalTokensModified + 1, null));
                }
            }
            for (int i = 0; i < actionSpans.length; i++) {
                Span actionSpan = actionSpans[i];
                Span spanToModify = stdKeysMap.get(actionSpan.getStart());
                // Start and end come from the token at the action's start, while type and
                // probability come from the action.
                actionSpans[i] = new Span(spanToModify.getStart(), spanToModify.getEnd(), actionSpan.getType(), actionSpan.getProb());
            }
        } catch (Exception e) {
            Logger.getLogger(ConvActionFinder.class.getName()).log(Level.WARNING, "Failed To get Actions After Standardization", e);
        }
        return actionSpans;
    }

}
