package com.zoho.nlp.engine.unstructured;

import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.datastructure.BidirectionalMap;
import com.zoho.nlp.matchfinder.DBMetaDictSpanCategory;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaDictSpan;
import com.zoho.nlp.treedatastructure.TreeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import opennlp.tools.util.Span;

/**
 * Steps of rebuilding a query into a structured sentence: the entity spans by their token range,
 * and the map from structured token index to pre-processed token index.
 */
public class RefineSentenceUtil {

    /**
     * The spans grouped by their (start, end), in ascending order of start and then end.
     */
    public static Map<Pair<Integer, Integer>, List<Span>> getStartEndIndexSpans(Span[] spans) {
        Map<Pair<Integer, Integer>, List<Span>> startEndIndexSpans = new LinkedHashMap<>();
        // Null input gives an empty map, not an exception.
        if (spans == null) {
            return startEndIndexSpans;
        }
        // Sorting a copy leaves the caller's array in its own order.
        Span[] sorted = spans.clone();
        Arrays.sort(sorted, Comparator.comparingInt(Span::getStart).thenComparingInt(Span::getEnd));
        for (Span span : sorted) {
            // Spans with the same start and end share one list. Example: (2,4), (0,3), (2,4) give
            // keys (0,3) then (2,4), the latter with two spans.
            startEndIndexSpans.computeIfAbsent(new Pair<>(span.getStart(), span.getEnd()), k -> new ArrayList<>()).add(span);
        }
        return startEndIndexSpans;
    }

    /**
     * Maps the next structured tokens to the pre-processed tokens start to end (exclusive) and
     * returns the next structured token index.
     */
    public static int updateStructuredTokenVSPreProcessedTokensIndexMap(BidirectionalMap<Integer, Integer> structuredTokenVSPreProcessedTokenIndexMap,
            Integer start, Integer end, int structuredTokensIndexCounter) {
        // Example: start 3, end 6 and counter 10 map 10→3, 11→4, 12→5 and return 13. A start not
        // below end maps nothing.
        for (int i = start; i < end; i++) {
            structuredTokenVSPreProcessedTokenIndexMap.put(structuredTokensIndexCounter, i);
            structuredTokensIndexCounter++;
        }
        return structuredTokensIndexCounter;
    }

    /**
     * A separator put into the structured sentence stands for no pre-processed token: it only
     * takes the next structured token index.
     */
    public static int updateStructuredTokenVSPreProcessedTokensIndexMapForComma(BidirectionalMap<Integer, Integer> structuredTokenVSPreProcessedTokenIndexMap,
            int structuredTokensIndexCounter) {
        // Nothing is put, so getVal for the separator's index returns null.
        return structuredTokensIndexCounter + 1;
    }

    public static Boolean isTargetEntityPresent(List<Span> spans, String entityType) {
        if (spans != null) {
            for (Span span : spans) {
                if (entityType.equals(span.getType())) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Whether one meta dictionary entry matches the tokens start to end (exclusive) fully.
     */
    public static Boolean isFullMatch(DBMetaDictSpan dbMetaDictSpan, Integer start, Integer end) {
        if (dbMetaDictSpan == null) {
            return Boolean.FALSE;
        }
        for (DBMetaDictSpanCategory category : dbMetaDictSpan.getDictSpanCategories()) {
            Span span = category.getSpan();
            // The Integer bounds are unboxed against int, so values are compared, and a null bound
            // throws NullPointerException. A null full-match result counts as no match.
            if (span.getStart() == start && span.getEnd() == end && Boolean.TRUE.equals(TreeUtil.isFullMatch(category.getMetaMatchStage()))) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
}
