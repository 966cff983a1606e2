package com.zoho.nlp.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import opennlp.tools.util.Span;

/**
 * Helpers over token spans.
 */
public class SpanUtil {

    /**
     * The tokens covered by the span, joined with single spaces.
     */
    public static String getTokenFromSpan(String[] tokens, Span span) {
        // Start is inclusive and end exclusive; a span 2..4 over "a b c d e" gives "c d".
        return String.join(" ", Arrays.copyOfRange(tokens, span.getStart(), span.getEnd()));
    }

    /**
     * Spans whose type equals the given type, in input order. Null spans give an empty array, and
     * a span with a null type never matches.
     */
    public static Span[] getFilteredNERTagsByType(Span[] spans, String type) {
        List<Span> filtered = new ArrayList<>();
        if (spans != null) {
            for (Span span : spans) {
                if (type.equals(span.getType())) {
                    filtered.add(span);
                }
            }
        }
        return filtered.toArray(new Span[filtered.size()]);
    }

    /**
     * The chunk spans that contain the span.
     */
    public static Span[] getChunkSpanArr(Span span, Span[] chunkSpans) {
        List<Span> containing = new ArrayList<>();
        if (chunkSpans != null) {
            for (Span chunkSpan : chunkSpans) {
                // A chunk with the same bounds as the span also counts as containing it.
                if (chunkSpan.contains(span)) {
                    containing.add(chunkSpan);
                }
            }
        }
        return containing.toArray(new Span[containing.size()]);
    }

    /**
     * The first chunk span that contains the span; null when none does.
     */
    public static Span getChunkSpan(Span span, Span[] chunkSpans) {
        Span[] containing = getChunkSpanArr(span, chunkSpans);
        return containing.length > 0 ? containing[0] : null;
    }
}
