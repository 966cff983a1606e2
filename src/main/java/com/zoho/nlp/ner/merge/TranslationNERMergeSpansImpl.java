package com.zoho.nlp.ner.merge;

import com.zoho.nlp.ner.MergeSpansInterface;

import java.util.Comparator;

import opennlp.tools.util.Span;

/**
 * Merge for the criteria translators: the longest phrase wins ("last 3 months" over "months"),
 * then the more probable one.
 */
public class TranslationNERMergeSpansImpl implements MergeSpansInterface {

    @Override
    public Span[] mergeSpans(Span[] rawSpans) {
        // [0,3) p0.6 beats [2,3) p0.9 because length is compared before probability.
        return DefaultMergeSpansImpl.keepNonOverlapping(rawSpans, Comparator.comparingInt(Span::length).reversed()
                .thenComparing(Comparator.comparingDouble(Span::getProb).reversed())
                .thenComparingInt(Span::getStart));
    }
}
