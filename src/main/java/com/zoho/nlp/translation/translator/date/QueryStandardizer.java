package com.zoho.nlp.translation.translator.date;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import opennlp.tools.namefind.RegexNameFinder;
import opennlp.tools.util.Span;

/**
 * Rewrites the synonyms of a criteria dictionary in a query to their default value (for example
 * "yday" to "yesterday"), so that the models see one form of each word.
 */
public class QueryStandardizer {

    /**
     * The finder's patterns are keyed by default value, so each match carries the value that
     * replaces it. Where matches overlap, the longest (then the first) is kept.
     */
    public static String getStandardizedQuery(String query, RegexNameFinder nameFinder) {
        if (query == null || nameFinder == null) {
            return query;
        }
        Span[] matches = nameFinder.find(query);
        List<Span> sorted = new ArrayList<Span>(Arrays.asList(matches));
        sorted.sort(Comparator.comparingInt(Span::length).reversed().thenComparingInt(Span::getStart));
        List<Span> kept = new ArrayList<Span>();
        for (Span match : sorted) {
            if (match.length() == 0 || !isWholeWords(query, match)) {
                continue;
            }
            boolean overlaps = false;
            for (Span other : kept) {
                if (match.intersects(other)) {
                    overlaps = true;
                    break;
                }
            }
            if (!overlaps) {
                kept.add(match);
            }
        }
        kept.sort(Comparator.comparingInt(Span::getStart));
        StringBuilder builder = new StringBuilder();
        int position = 0;
        for (Span match : kept) {
            builder.append(query, position, match.getStart()).append(match.getType());
            position = match.getEnd();
        }
        builder.append(query.substring(position));
        return builder.toString();
    }

    /**
     * A synonym stands for a whole word, so a match inside a longer word ("mon" in "month") is
     * left alone.
     */
    private static boolean isWholeWords(String query, Span match) {
        boolean startsWord = match.getStart() == 0 || !Character.isLetterOrDigit(query.charAt(match.getStart() - 1));
        boolean endsWord = match.getEnd() == query.length() || !Character.isLetterOrDigit(query.charAt(match.getEnd()));
        return startsWord && endsWord;
    }
}
