/*
 * Bundles the results of a suggestion step that proposes other possible columns: refined query
 * spans, suggestions grouped by category, and a suggestionsAfter string. The values are set once
 * in the constructor and only read through the getters.
 */
package com.zoho.nlp.raz.autosuggestion.suggester.column;

import com.zoho.nlp.autosuggestion.datastructure.ASSpan;
import com.zoho.nlp.autosuggestion.datastructure.Suggestion;

import java.util.Map;
import java.util.Set;

public class OtherPossibleColumnsDataHolder {

	private ASSpan[] refinedASSpans;
	/**
	 * Map from category name to its suggestions.
	 */
	private Map<String, Set<Suggestion>> categoryWiseSuggestions;
	private String suggestionsAfter;

	public OtherPossibleColumnsDataHolder(ASSpan[] refinedASSpans, Map<String, Set<Suggestion>> categoryWiseSuggestions, String suggestionsAfter) {
		this.refinedASSpans = refinedASSpans;
		this.categoryWiseSuggestions = categoryWiseSuggestions;
		this.suggestionsAfter = suggestionsAfter;
	}

	public String getSuggestionsAfter() {
		return suggestionsAfter;
	}

	public Map<String, Set<Suggestion>> getCategoryWiseSuggestions() {
		return categoryWiseSuggestions;
	}

	public ASSpan[] getRefinedASSpans() {
		return refinedASSpans;
	}

}
