package com.zoho.nlp.translation.translator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import opennlp.tools.util.Span;

/**
 * Base of the translators that turn the NER spans of a query into criteria values.
 */
public abstract class AbstractTranslator {

    /**
     * The tokens that the span covers, joined with single spaces.
     */
    protected String getTokensCorrespondingToSpan(Span span, String[] tokens) {
        StringBuilder builder = new StringBuilder();
        // The span end is exclusive, and indexes past the token array are ignored.
        for (int i = span.getStart(); i < span.getEnd() && i < tokens.length; i++) {
            builder.append(tokens[i]).append(" ");
        }
        // An empty span gives "".
        return builder.toString().trim();
    }

    /**
     * The named entity spans by their start token.
     */
    protected TreeMap<Integer, Span> createMap(Span[] namedEntitySpans) {
        TreeMap<Integer, Span> spanMap = new TreeMap<Integer, Span>();
        if (namedEntitySpans != null) {
            for (Span span : namedEntitySpans) {
                // Of two spans with the same start, the later one replaces the earlier.
                spanMap.put(span.getStart(), span);
            }
        }
        return spanMap;
    }

    /**
     * The group (chunk) spans by their type, in query order.
     */
    protected HashMap<String, Span[]> getIndvGroupSpans(Span[] groupSpans) {
        Map<String, List<Span>> groups = new HashMap<String, List<Span>>();
        if (groupSpans != null) {
            for (Span span : groupSpans) {
                // The order of types is not kept, but spans keep their order within each type.
                groups.computeIfAbsent(span.getType(), type -> new ArrayList<Span>()).add(span);
            }
        }
        HashMap<String, Span[]> groupSpanMap = new HashMap<String, Span[]>();
        for (Map.Entry<String, List<Span>> entry : groups.entrySet()) {
            groupSpanMap.put(entry.getKey(), entry.getValue().toArray(new Span[0]));
        }
        return groupSpanMap;
    }

    /**
     * The named entity spans that lie within the given groups, by their type.
     */
    protected HashMap<String, Span[]> getNerSpans(Span[] groupSpans, TreeMap<Integer, Span> namedEntitiesMap) {
        List<Span> spans = new ArrayList<Span>();
        // Unlike getIndvGroupSpans, this needs non-null groups.
        for (Span group : groupSpans) {
            // The submap keeps spans that start inside the group; contains then drops any that run
            // past its end.
            for (Span span : namedEntitiesMap.subMap(group.getStart(), group.getEnd()).values()) {
                if (group.contains(span)) {
                    spans.add(span);
                }
            }
        }
        return getIndvGroupSpans(spans.toArray(new Span[0]));
    }
}
