/*
 * Holds one report filter: its function, filter type, value text and an inclusion flag, which the
 * constructor sets and setNegation can later invert; the flag may be null.
 */
package com.zoho.nlp.translation.plugin.reports;

import com.zoho.nlp.translation.plugin.PluginFilter;

public class ReportsFilter extends PluginFilter {

	private String function, filtertype;
	private String value;
	private Boolean isIncluded;

	public ReportsFilter(String function, String filtertype, String values, Boolean isIncluded) {
		this.function = function;
		this.filtertype = filtertype;
		this.value = values;
		this.isIncluded = isIncluded;
	}

	public void setNegation(Boolean isNegation) {
		// Stores the inverse, so a negation of true means excluded, and null stays null.
		this.isIncluded = isNegation == null ? null : !isNegation;
	}
	public String getFunction() {
		return function;
	}
	public String getFilterType() {
		return filtertype;
	}
	public String getValue() {
		return value;
	}
	public Boolean isIncluded() {
		return isIncluded;
	}
	
	@Override
	public String toString(){
		return "value="+value+
				" function="+function+
				" filtertype="+filtertype+
				" isIncluded="+isIncluded;
	}
}
