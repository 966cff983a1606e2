/*
 * Holds one suggested query as an ordered list of fragments. Two suggestions count as equal when
 * their fragment lists match element by element, so equal suggestions collapse in sets and maps.
 */
package com.zoho.nlp.autosuggestion.datastructure;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One suggested query, as the list of its fragments (tokens with their types).
 */
public class Suggestion {

    private final List<SuggestionFragment> suggestionFragList;

    public Suggestion(List<SuggestionFragment> suggestionFragList) {
        // Copies the given list, so later changes to the caller's list do not alter this
        // suggestion.
        this.suggestionFragList = new ArrayList<>(suggestionFragList);
    }

    public List<SuggestionFragment> getSuggestionFragList() {
        return suggestionFragList;
    }

    @Override
    public boolean equals(Object obj) {
        // Order matters, and equality of each fragment depends on SuggestionFragment's own equals.
        return obj instanceof Suggestion && Objects.equals(suggestionFragList, ((Suggestion) obj).suggestionFragList);
    }

    @Override
    public int hashCode() {
        // Hashes the same list that equals compares, which keeps the two consistent.
        return Objects.hashCode(suggestionFragList);
    }

    @Override
    public String toString() {
        return String.valueOf(suggestionFragList);
    }
}
