/*
 * Shared string keys and phrase names for NDFA phrase prediction; as interface fields, all are
 * implicitly public static final, so the repeated modifiers change nothing.
 */
package com.zoho.nlp.wordprediction.ndfa;

public interface NDFAPhrasePredictorConstants {
	public final String NODE_IDENTIFIER_SEPARATOR = "$";
	/**
	 * Regex-escaped form of the separator, needed because a bare "$" is an end anchor in Java
	 * regex; use this with split and the plain form when joining.
	 */
	public final String NODE_IDENTIFIER_SEPARATOR_WITHESACPESEQ = "\\$";

	public final String NDFA_NODE = "NDFA";
	public final String NDFA_NODE_SYMBOL = "NDFA_SYMBOL";
	public final String NDFA_NODE_STATES = "NDFA_STATES";

	public final String NDFA_NODE_SYMBOLCODE = "synonnymSymbolCode";
	public final String NDFA_NODE_STATECODE = "stateCode";
	public final String NDFA_NODE_SYMBOLS = "symbols";

	public final String NDFA_STARTNODE = "startState";
	public final String NDFA_MAINNDFA = "mainNDFA";

	public final String NDFA_STARTSTATE_NAME = "stateName";
	public final String NDFA_STATE_SYMBOL = "symbol";

	public final String NDFA_SUB_TRANSITIONS = "subNDFATransitions";
	public final String NDFA_STARTNODES = "ndfaStartNodes";

	public final String NDFA_MAINNDFA_TRUE = "true";

	/**
	 * Each WITH_PREP_PHRASE value is its WITHOUT_PREP_PHRASE counterpart prefixed by a connector
	 * token and a space, e.g. "nc_conn " + "range".
	 */
	public static final String NDFA_DC_WITH_PREP_PHRASE = "dc_conn datecriteria";
	public static final String NDFA_NC_WITH_PREP_PHRASE = "nc_conn numericcriteria";
	public static final String NDFA_NCR_WITH_PREP_PHRASE = "nc_conn range";
	public static final String NDFA_SC_WITH_PREP_PHRASE = "sc_conn criteria";
	public static final String NDFA_SC_WITH_PARENT_PREP_PHRASE = "sc_conn criteria_withparent";

	public static final String NDFA_DC_WITHOUT_PREP_PHRASE = "datecriteria";
	public static final String NDFA_NC_WITHOUT_PREP_PHRASE = "numericcriteria";
	public static final String NDFA_NCR_WITHOUT_PREP_PHRASE = "range";
	public static final String NDFA_SC_WITHOUT_PREP_PHRASE = "criteria";
	public static final String NDFA_SC_PARENT_WITHOUT_PREP_PHRASE = "criteria_withparent";
}
