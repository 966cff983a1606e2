/*
 * Carries one suggestion result: an insertion-ordered map of generated query strings paired with
 * the set of IDHolder objects chosen for them, stored exactly as passed in.
 */
package com.zoho.nlp.querysuggestion;

import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Will hold the generated queries along with the selected ID holders.
 */
public class GeneratedQueryInfo implements Serializable {

	/**
	 * Its LinkedHashMap keeps queries in insertion order, and the getter hands back this same
	 * instance, so caller edits show here.
	 */
	private final LinkedHashMap<String, String> generatedQueries;
	private final Set<IDHolder> selectedIDHolders;

	public GeneratedQueryInfo(LinkedHashMap<String, String> generatedQueries,
			Set<IDHolder> selectedIDHolders) {
		this.generatedQueries = generatedQueries;
		this.selectedIDHolders = selectedIDHolders;
	}

	public LinkedHashMap<String, String> getGeneratedQueries() {
		return generatedQueries;
	}

	public Set<IDHolder> getSelectedIDHolders() {
		return selectedIDHolders;
	}
}
