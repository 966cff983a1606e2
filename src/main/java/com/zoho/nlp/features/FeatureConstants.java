/*
 * Defines short string labels for token classes and two meridiem markers. It also builds two
 * lookup sets: one of the labels counted as numeric, and one of comparison operators. Callers
 * compare against these exact strings, so changing a value changes which labels match.
 */
package com.zoho.nlp.features;

import java.util.Arrays;
import java.util.HashSet;

public class FeatureConstants {

	public static final String TOKEN_CLASS_FEATURE_LOWER_CASE_LETTERS = "lc";
	public static final String TOKEN_CLASS_FEATURE_ALL_CAPITAL_LETTERS_LENGTH_ONE = "sc";
	public static final String TOKEN_CLASS_FEATURE_ALL_CAPITAL_LETTERS = "ac";
	public static final String TOKEN_CLASS_FEATURE_INITIAL_CAPITAL_LETTERS = "ic";
	public static final String TOKEN_CLASS_FEATURE_NUMBER_TWO_DIGIT = "2d";
	public static final String TOKEN_CLASS_FEATURE_NUMBER_FOUR_DIGIT = "4d";
	public static final String TOKEN_CLASS_FEATURE_NUMBER_FOUR_DIGIT_DATE = "4d-d";
	public static final String TOKEN_CLASS_FEATURE_NUMBER = "num";
	public static final String TOKEN_CLASS_FEATURE_NUMBER_WITH_HYPHENS = "dh";
	public static final String TOKEN_CLASS_FEATURE_NUMBER_WITH_SLASH = "ds";
	public static final String TOKEN_CLASS_FEATURE_NUMBER_WITH_COMMA = "dc";
	public static final String TOKEN_CLASS_FEATURE_NUMBER_WITH_PERIOD_TYPE_NUMERIC = "num-dp";
	public static final String TOKEN_CLASS_FEATURE_NUMBER_WITH_PERIOD_TYPE_DATE = "dp";
	public static final String TOKEN_CLASS_FEATURE_TIME = "time";
	public static final String TOKEN_CLASS_FEATURE_IP_ADDRESS = "ip-add";
	/**
	 * Has the same value "ac" as TOKEN_CLASS_FEATURE_ALL_CAPITAL_LETTERS, so the two labels cannot
	 * be told apart by value.
	 */
	public static final String TOKEN_CLASS_FEATURE_ALPHA_NUMERIC = "ac";
	public static final String TOKEN_CLASS_FEATURE_LETTERS_OTHER = "alpha-other";
	public static final String TOKEN_CLASS_FEATURE_NUMBER_OTHER = "num-other";
	public static final String TOKEN_CLASS_FEATURE_OTHER = "other";
	public final static String TOKEN_CLASS_FEATURE_GREATER_SYMBOL = "greater_sym";
	public final static String TOKEN_CLASS_FEATURE_EMAIL = "email";

	public static final String CONSTANT_AM = "am";
	public static final String CONSTANT_PM = "pm";

	/**
	 * Covers only the two-digit, four-digit, plain number and comma-separated labels; the hyphen,
	 * slash, period, time and other numeric labels are not members.
	 */
	public static final HashSet<String> NUMERIC_TOKEN_CLASS_ARR = new HashSet<String>(
			Arrays.asList(TOKEN_CLASS_FEATURE_NUMBER_TWO_DIGIT, TOKEN_CLASS_FEATURE_NUMBER_FOUR_DIGIT,
					TOKEN_CLASS_FEATURE_NUMBER, TOKEN_CLASS_FEATURE_NUMBER_WITH_COMMA));

	/**
	 * Entries are whole strings, so ">=" is one member and is not matched as ">" followed by "=".
	 */
	public static final HashSet<String> NUMERIC_GREATER_SYMBOLS_ARR = new HashSet<String>(
			Arrays.asList(">", ">=", "<", "<=", "="));
}
