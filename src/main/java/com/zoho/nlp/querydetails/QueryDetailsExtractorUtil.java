package com.zoho.nlp.querydetails;

import java.util.Arrays;
import java.util.TreeMap;

import opennlp.tools.util.Span;

/**
 * Helpers used while extracting query details from spans.
 */
public class QueryDetailsExtractorUtil {

    /**
     * The end is exclusive: [1,3) of [show, total, sales, by] gives [total, sales].
     */
    public static String[] getTokensCorrespondingToSpan(Span span, String[] tokens) {
        return Arrays.copyOfRange(tokens, span.getStart(), span.getEnd());
    }

    /**
     * The spans by their start token; of two spans starting at the same token the later one is
     * kept.
     */
    public static TreeMap<Integer, Span> createMapWithStart(Span[] spans) {
        // A TreeMap keeps the spans ordered by start. Null input gives an empty map.
        TreeMap<Integer, Span> startVSSpan = new TreeMap<>();
        if (spans != null) {
            for (Span span : spans) {
                startVSSpan.put(span.getStart(), span);
            }
        }
        return startVSSpan;
    }
}
