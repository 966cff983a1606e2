/*
 * Holds connector codes, entity type names and lookup tables for the unstructured-query code,
 * filled once by a static initializer when the class loads. The initializer maps each connector
 * code to template phrase arrays and groups date function names by two function types. It also
 * builds the allowed state set, then loads synonym maps from the NDFA transition table and adjusts
 * the empty-string synonym for "where" and dc_conn.
 */
package com.zoho.nlp.raz.incomplete;

import com.zoho.nlp.raz.autosuggestion.ASEngineConstants;
import com.zoho.nlp.raz.autosuggestion.phrasepredictor.PhrasePredictorUtil;
import com.zoho.nlp.raz.autosuggestion.phrasepredictor.TemplateConstants;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.wordprediction.ndfa.NDFATransitionLoader;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UnstructuredConstants {
	
	private static final Logger LOGGER = Logger.getLogger(UnstructuredConstants.class.getName());
	
	public static final String DC_CONN = "dc_conn" ;
	public static final String NC_CONN = "nc_conn" ;
	public static final String SC_CONN = "sc_conn" ;
	
	/*
	 * Symbol codes from NDFA Transition Table
	 */
	
	public static final String DATEFUNCTION_TYPE1 = "datefunction";
	public static final String DATEFUNCTION_TYPE2 = "datefunctiontype2";
	
	public static final String MEASURE_FUNCTION = "measurefunction";

	public static final String DIMENSION_FUNCTION = "dimensionfunction";

	public static final String SYMBOL_CODE_WHERE = "where" ;
	
	private static Set<String> new_synonyms_for_symbol_code_where;
	
	private static Set<String> new_synonyms_for_smbol_code_dc_conn;
	
	/**
	 * A LinkedHashSet keeps iteration in the order dc_conn, nc_conn, sc_conn.
	 */
	public static final Set<String> ALLOWED_GRANULAR_TYPES = new LinkedHashSet<String>(Arrays.asList(new String[]{DC_CONN,NC_CONN,SC_CONN}));
	public static final Set<String> ALLOWED_DIMENSION_FUNCTIONS = new HashSet<>();
	public static final HashMap<String, String[]> PHRASE_MAP = new HashMap<>();
	
	public static final Map<String, Set<String>> TRANSLATION_MAP = new HashMap<>();
	
	public static final Map<String, Set<String>> DATE_FUNCTION_TYPE_MAP = new HashMap<>();
	
	/**
	 * This blank final is assigned in the static block outside the try, so an exception from
	 * PhrasePredictorUtil.getStatesSet fails class initialization instead of being logged.
	 */
	public static final Set<String> ALLOWED_STATES_FOR_STATE_AND_SYMBOLS ;
	
	public static final String[] ALLOWED_STATES_FOR_QUERY_STANDARDIZATION ; 
	
	/**
	 * Left null if NDFA loading fails, and reassignable by any caller since it is not final.
	 */
	public static Map<String, Set<String>> symbol_code_wise_synonym_symbols;

	public static Map<String, Set<String>> state_code_wise_synonym_symbols;
	
	static 
	{
		PHRASE_MAP.put(DC_CONN,TemplateConstants.ASTEMPLATE_DC_WITH_PREP_PHRASES);
		PHRASE_MAP.put(NC_CONN,TemplateConstants.ASTEMPLATE_NC_WITH_PREP_PHRASES);
		PHRASE_MAP.put(SC_CONN,TemplateConstants.ASTEMPLATE_SC_WITH_PREP_PHRASES);
		
		TRANSLATION_MAP.put("datecriteria",new HashSet<String>(Arrays.asList(TemplateConstants.ASTEMPLATE_DC_WITHOUT_PREP_PHRASES)));
		
		
		DATE_FUNCTION_TYPE_MAP.put(DATEFUNCTION_TYPE1,new HashSet<String>(Arrays.asList(ASEngineConstants.POSSIBLE_DATE_FUNCTIONS)));
		DATE_FUNCTION_TYPE_MAP.put(DATEFUNCTION_TYPE2,new HashSet<String>(Arrays.asList(ASEngineConstants.POSSIBLE_DATETYPE2_FUNCTIONS)));
		
		ALLOWED_DIMENSION_FUNCTIONS.add("actual");
		ALLOWED_DIMENSION_FUNCTIONS.add("dimension");
		ALLOWED_DIMENSION_FUNCTIONS.add("measure");
		ALLOWED_DIMENSION_FUNCTIONS.add("range");
		ALLOWED_DIMENSION_FUNCTIONS.add("count");
		ALLOWED_DIMENSION_FUNCTIONS.add("distinct count");

		
		ALLOWED_STATES_FOR_STATE_AND_SYMBOLS = PhrasePredictorUtil.getStatesSet();
		// Adds to the set returned by getStatesSet directly rather than to a separate copy made
		// here.
		ALLOWED_STATES_FOR_STATE_AND_SYMBOLS.add("whType");
		ALLOWED_STATES_FOR_STATE_AND_SYMBOLS.add("negation");
		// The array is a snapshot taken after the two additions; later changes to the set do not
		// appear in it.
		ALLOWED_STATES_FOR_QUERY_STANDARDIZATION = ALLOWED_STATES_FOR_STATE_AND_SYMBOLS.toArray(new String[ALLOWED_STATES_FOR_STATE_AND_SYMBOLS.size()]);
		
		try
		{
		
			// getNDFA is called twice with the same path, once for symbol synonyms and once for
			// state synonyms.
			symbol_code_wise_synonym_symbols = NDFATransitionLoader.getNDFA(RAZUtil.getNDFATransitionTablePath()).getSymbolCodeWiseSynonymSymbols();
			state_code_wise_synonym_symbols = NDFATransitionLoader.getNDFA(RAZUtil.getNDFATransitionTablePath()).getStateCodeWiseSynonymStates();
			
			//the empty synonym makes 'where' optional, while dc_conn must not be empty
			new_synonyms_for_symbol_code_where = symbol_code_wise_synonym_symbols.get(SYMBOL_CODE_WHERE);
		    // If the table has no "where" entry, get returns null and this add throws. The dc_conn
		    // adjustment is then skipped while both maps keep their loaded values.
		    new_synonyms_for_symbol_code_where.add("");
		    symbol_code_wise_synonym_symbols.put(SYMBOL_CODE_WHERE, new_synonyms_for_symbol_code_where);
		     
			
			new_synonyms_for_smbol_code_dc_conn = symbol_code_wise_synonym_symbols.get(DC_CONN);
		    new_synonyms_for_smbol_code_dc_conn.remove("");
		    symbol_code_wise_synonym_symbols.put(DC_CONN, new_synonyms_for_smbol_code_dc_conn);
		    
		}
		catch(Exception e)
		{
			// The failure is logged and not rethrown, so the class still loads with whatever maps
			// were set before it.
			LOGGER.log(Level.SEVERE,"Exception while loding constants from NDFA",e);
		}
		
	}
}
