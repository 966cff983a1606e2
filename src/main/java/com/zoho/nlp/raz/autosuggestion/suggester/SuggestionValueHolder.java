/*
 * Holds an insertion-ordered, duplicate-free set of string values; the set-taking constructor and
 * setter keep the given set itself, while the array constructor copies.
 */
package com.zoho.nlp.raz.autosuggestion.suggester;

import java.util.Arrays;
import java.util.LinkedHashSet;

public class SuggestionValueHolder {
	private LinkedHashSet<String> values;

	public SuggestionValueHolder() {
		values = new LinkedHashSet<String>();
	}

	public SuggestionValueHolder(LinkedHashSet<String> values) {
		this.values = values;
	}

	public SuggestionValueHolder(String[] values) {
		this.values = new LinkedHashSet<String>(Arrays.asList(values));
	}

	public void addValue(String value) {
		values.add(value);
	}

	public void setValues(LinkedHashSet<String> values) {
		this.values = values;
	}

	public LinkedHashSet<String> getValues() {
		return values;
	}
}
