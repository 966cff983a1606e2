package com.zoho.nlp.training;

import com.zoho.nlp.ner.MergeSpansInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import opennlp.tools.namefind.DictionaryNameFinder;
import opennlp.tools.util.Span;

/**
 * Finds the dictionary entries in a sentence: every finder's matches, with the finder's weight as
 * their probability, and any spans given beside them, merged into one set by the merge
 * implementation.
 */
public class NERTrainingDictionaryMatcher {

    public static Span[] getDictionaryMatches(HashMap<DictionaryNameFinder, Double> trainingDictionaryMap, String[] tokens, MergeSpansInterface mergeSpansImpl) {
        // With no extra spans, only the dictionary matches are merged.
        return getDictionaryMatches(trainingDictionaryMap, tokens, new Span[0], mergeSpansImpl);
    }

    public static Span[] getDictionaryMatches(HashMap<DictionaryNameFinder, Double> trainingDictionaryMap, String[] tokens, Span[] additionalSpans, MergeSpansInterface mergeSpansImpl) {
        List<Span> rawSpans = new ArrayList<>();
        // HashMap order, so spans reach the merge in no fixed order.
        for (Map.Entry<DictionaryNameFinder, Double> entry : trainingDictionaryMap.entrySet()) {
            for (Span span : entry.getKey().find(tokens)) {
                // The span is rebuilt with the finder's weight as its probability, replacing
                // whatever the finder gave.
                rawSpans.add(new Span(span.getStart(), span.getEnd(), span.getType(), entry.getValue()));
            }
        }
        // Null extra spans are skipped. Extra spans keep their own probabilities.
        if (additionalSpans != null) {
            rawSpans.addAll(Arrays.asList(additionalSpans));
        }
        return mergeSpansImpl.mergeSpans(rawSpans.toArray(new Span[rawSpans.size()]));
    }
}
