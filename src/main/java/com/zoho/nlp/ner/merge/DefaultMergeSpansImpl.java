package com.zoho.nlp.ner.merge;

import com.zoho.nlp.ner.MergeSpansInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import opennlp.tools.util.Span;

/**
 * Keeps the most probable spans that do not overlap: spans are taken by probability, then by
 * length, and a span overlapping one already kept is dropped. The result is in token order.
 */
public class DefaultMergeSpansImpl implements MergeSpansInterface {

    @Override
    public Span[] mergeSpans(Span[] rawSpans) {
        // Ordered by probability, then by length, then by start. Spans [0,3) p0.9, [2,4) p0.95 and
        // [4,5) p0.5 keep [2,4) and [4,5).
        return keepNonOverlapping(rawSpans, Comparator.comparingDouble(Span::getProb).reversed()
                .thenComparing(Comparator.comparingInt(Span::length).reversed())
                .thenComparingInt(Span::getStart));
    }

    static Span[] keepNonOverlapping(Span[] rawSpans, Comparator<Span> order) {
        if (rawSpans == null) {
            return new Span[0];
        }
        // Sorts a copy so the caller's array keeps its order.
        Span[] sorted = rawSpans.clone();
        Arrays.sort(sorted, order);
        List<Span> kept = new ArrayList<>();
        for (Span span : sorted) {
            boolean overlaps = false;
            for (Span keptSpan : kept) {
                // Touching spans such as [2,4) and [4,5) do not intersect, so both are kept.
                if (span.intersects(keptSpan)) {
                    overlaps = true;
                    break;
                }
            }
            if (!overlaps) {
                kept.add(span);
            }
        }
        // Selection order is by rank, but the result is returned by start.
        kept.sort(Comparator.comparingInt(Span::getStart));
        return kept.toArray(new Span[kept.size()]);
    }
}
