/*
 * Holds connecting words and a comma as string constants. Each is padded with one space on both
 * sides, except WHITESPACE, so phrases can be joined by plain concatenation.
 */
package com.zoho.nlp.engine.unstructured;

/**
 * <p>
 * This class represent the connecting words
 * </p>
 * 
 *
 */
public class Connectors {
	public static final String WHITESPACE = " ";

	public static final String COMMA = " , ";

	public static final String ON = " on ";

	public static final String IN = " in ";

	public static final String IS = " is ";

	public static final String AS = " as ";

	public static final String AND = " and ";

	public static final String OF = " of ";
}
