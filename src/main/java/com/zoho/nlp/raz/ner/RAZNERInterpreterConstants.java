/*
 * Holds the exact token texts that turn a concept span into a forecast span.
 */
package com.zoho.nlp.raz.ner;

import java.util.HashSet;

public class RAZNERInterpreterConstants {

	public static final HashSet<String> FORECAST_ACTION_TYPES_ARR = new HashSet<String>() {
		{
			add("forecast");
		}
	};

}
