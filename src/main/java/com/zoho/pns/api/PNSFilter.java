package com.zoho.pns.api;

import java.util.Hashtable;

public class PNSFilter {

	/**
	 * "__cond" shares this table with property names, so a property named "__cond" would overwrite
	 * the ALL/ANY condition.
	 */
	private Hashtable<String, String> filter = new Hashtable<String, String>();

	/**
	 * Creates a filter that matches all properties by default.
	 */

	public PNSFilter() {

		matchAll();

	}

	/**
	 * Sets up a condition that a push-notification must have all properties.
	 */

	public void matchAll() {

		filter.put("__cond", "ALL");

	}

	/**
	 * Sets up a condition that a push-notification must have 1 or more properties
	 * to match.
	 */

	public void matchAny() {

		filter.put("__cond", "ANY");

	}

	/**
	 * Sets up a condition for a regular expression the push-notification property
	 * must match (on any value)
	 *
	 * @param propName The name of the property that the push-notification contains.
	 * @param regEX    A regular expression that must be matched with the property
	 *                 value, and this is for every-value.
	 *
	 * @return a boolean "true" if the condition is set-up, else "false".
	 */

	public boolean matchProperty(String propName, String regEX) {

		// Null or empty names and patterns are rejected without changing the filter; a repeated
		// property name replaces its earlier pattern.
		if (propName == null || propName.isEmpty() || regEX == null || regEX.isEmpty())
			return false;
		else {

			filter.put(propName, regEX);
			return true;

		}

	}

	/**
	 * @return a Hash in which...

	 						1. If the PN should match all the property:<br>
								__cond=ALL:property=regular expression
			
				 			2. If the PN should match any of the property:<br>
				 					__cond=ANY:property=regular expression

	 */

	public Hashtable getHash() {

		// The live table is returned, so changes made by the caller alter this filter.
		return filter;

	}

}
