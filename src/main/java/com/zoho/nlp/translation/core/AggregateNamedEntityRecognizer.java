package com.zoho.nlp.translation.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import opennlp.tools.namefind.DictionaryNameFinder;
import opennlp.tools.namefind.NameFinderME;
import opennlp.tools.namefind.TokenNameFinderModel;
import opennlp.tools.util.Span;

/**
 * Tags the tokens of a criteria with the criteria's NER model and its dictionary finders together.
 * Where their spans overlap, the more probable one is kept (a dictionary finder's probability is
 * its weight in the dictionary map), then the longer one.
 */
public class AggregateNamedEntityRecognizer {

    public Span[] find(TokenNameFinderModel nerModel, HashMap<DictionaryNameFinder, Double> dictionary, String[] tokens) {
        List<Span> candidates = new ArrayList<Span>();
        if (nerModel != null) {
            NameFinderME nameFinder = new NameFinderME(nerModel);
            Span[] spans = nameFinder.find(tokens);
            // The probabilities line up with the spans by index.
            double[] probs = nameFinder.probs(spans);
            for (int i = 0; i < spans.length; i++) {
                candidates.add(new Span(spans[i], probs[i]));
            }
        }
        if (dictionary != null) {
            for (Map.Entry<DictionaryNameFinder, Double> entry : dictionary.entrySet()) {
                // A null weight counts as 0, so such a span loses every overlap with a model span
                // of higher probability.
                double prob = entry.getValue() == null ? 0 : entry.getValue();
                for (Span span : entry.getKey().find(tokens)) {
                    candidates.add(new Span(span, prob));
                }
            }
        }
        // The sort orders spans by probability first, then by length. List.sort is stable, so
        // exact ties keep the order they were added in.
        candidates.sort(Comparator.comparingDouble(Span::getProb).reversed().thenComparing(Comparator.comparingInt(Span::length).reversed()));
        List<Span> kept = new ArrayList<Span>();
        for (Span candidate : candidates) {
            boolean overlaps = false;
            for (Span span : kept) {
                // The selection is greedy: a candidate that overlaps any span already kept is
                // dropped, even if it is longer.
                if (candidate.intersects(span)) {
                    overlaps = true;
                    break;
                }
            }
            if (!overlaps) {
                kept.add(candidate);
            }
        }
        Span[] result = kept.toArray(new Span[0]);
        // The kept spans are put back in token order.
        Arrays.sort(result);
        return result;
    }
}
