/*
 * Supplies the shared vocabulary of a template-driven phrase predictor as static constants:
 * numeric limits, connector words, entity names, template strings that pair a preposition with an
 * entity name, and arrays and a map that group those names. Comparisons depend on the values, not
 * on the constant names, and several constants share a value; for example ASTEMPLATE_GREATER and
 * ASTEMPLATE_NUM_ABOVE are both "greater", so either can be used. A static block fills
 * ENTITY_VS_COLUMNENTITY when the class loads, folding each listed entity into one of the five
 * names in COLUMN_ENTITIES. Every user shares the arrays and the map, and final fixes only the
 * reference, so changing an element changes it for all of them.
 */
package com.zoho.nlp.raz.autosuggestion.phrasepredictor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Has no instance fields or methods. The String fields with literal or concatenated-literal values
 * are compile-time constants, so code that reads them holds its own copy and must be recompiled
 * when a value here changes.
 */
public class TemplateConstants {
	/**
	 * These are boxed Integer and Double rather than int and double, so they are not compile-time
	 * constants and are read at run time; they unbox wherever they meet arithmetic or comparison
	 * operators.
	 */
	public static final Integer TOTAL_SUGGESTIONS = 100;
	/**
	 * LIMIT1 (3) sits below LIMIT2 (10), and together with the probability cut-off of .1 they form
	 * one group. The BACKUP group below uses the wider pair 5 and 15.
	 */
	public static final Integer ASTEMPLATE_INPUTQUERY_NONCREAMYAPPROACH_THRESHOLD_LIMIT1 = 3;
	public static final Integer ASTEMPLATE_INPUTQUERY_NONCREAMYAPPROACH_THRESHOLD_LIMIT2 = 10;
	public static final Double ASTEMPLATE_INPUTQUERY_NONCREAMYAPPROACH_PROB_THRESHOLD = .1;
	
	public static final Integer ASTEMPLATE_INPUTQUERY_BACKUP_THRESHOLD_LIMIT1 = 5;
	public static final Integer ASTEMPLATE_INPUTQUERY_BACKUP_THRESHOLD_LIMIT2 = 15;
	public static final Double ASTEMPLATE_INPUTQUERY_BACKUP_PROB_THRESHOLD_LIMIT1 = .1;
	/**
	 * Both backup probability thresholds are .1, so the two backup levels differ only in their
	 * count limits.
	 */
	public static final Double ASTEMPLATE_INPUTQUERY_BACKUP_PROB_THRESHOLD_LIMIT2 = .1;
	public static final Integer NEXT_TEMPLATES_THRESHOLD = 5;
	

	public static final String ASTEMPLATECONNECTOR_AND="and";
	public static final String ASTEMPLATECONNECTOR_OR="or";
	public static final String ASTEMPLATECONNECTOR_HYPEN="-";
	public static final String ASTEMPLATECONNECTOR_COMMA=",";
	public static final String ASTEMPLATECONNECTOR_BY="by";
	public static final String ASTEMPLATECONNECTOR_FOR="for";
	public static final String ASTEMPLATECONNECTOR_WISE="wise";
	public static final String ASTEMPLATECONNECTOR_OF="of";
	public static final String ASTEMPLATECONNECTOR_AS="as";
	public static final String ASTEMPLATECONNECTOR_WHERE="where";
	public static final String ASTEMPLATECONNECTOR_IN="in";
	public static final String ASTEMPLATECONNECTOR_ON="on";
	/**
	 * This is the only two-word connector, with one space between "in" and "the". The quarter and
	 * quarter_year prepositions below alias it.
	 */
	public static final String ASTEMPLATECONNECTOR_INTHE="in the";
	public static final String ASTEMPLATECONNECTOR_EMPTY="";

	/**
	 * Holds the same value as ASTEMPLATE_PREPOSITION_IS and as the "is" that begins the numeric,
	 * implicit and rangedate templates below.
	 */
	public static final String ASTEMPLATECONNECTOR_IS="is";
	public static final String ASTEMPLATECONNECTOR_ARE="are";

	/**
	 * Capitalized, unlike the other names here. String.equals is case-sensitive, so "start" would
	 * not match. MEASURE_START and its neighbours below append it to build "measure_Start" and
	 * similar.
	 */
	public static final String ASTEMPLATE_START="Start";
	public static final String ASTEMPLATE_CONTINUE="Continue";
	public static final String ASTEMPLATE_INITIALSTARTERS="initialStarters";
	public static final String ASTEMPLATE_MEASUREFUNCTION = "measurefunction";
	public static final String ASTEMPLATE_WINDOWFUNCTION ="windowfunction";
	public static final String ASTEMPLATE_MEASUREFUNCTION_TYPE1 = "measureFunctionType1";
	public static final String ASTEMPLATE_MEASUREFUNCTION_TYPE2 = "measureFunctionType2";
	public static final String ASTEMPLATE_NUMERICCRITERIAFUNCTION = "numericfilterfunction";
	public static final String ASTEMPLATE_MEASURE = "measure";
	public static final String ASTEMPLATE_COLUMN = "column";
	public static final String ASTEMPLATE_GROUP="group";
	/**
	 * Holds "by", the same value as ASTEMPLATECONNECTOR_BY.
	 */
	public static final String ASTEMPLATE_BY="by";
	public static final String ASTEMPLATE_DIMENSION="dimension";
	public static final String ASTEMPLATE_FILTER="filter";
	public static final String ASTEMPLATE_MISC="misc";
	public static final String ASTEMPLATE_NEGATION="negation";
	public static final String ASTEMPLATE_SORT="sort";
	public static final String ASTEMPLATE_MEASURESORT ="measuresort";
	public static final String ASTEMPLATE_DIMENSIONSORT ="dimensionsort";
	public static final String ASTEMPLATE_DIMENSIONFUNCTION="dimensionfunction";
	public static final String ASTEMPLATE_DATEFUNCTION="datefunction";
	public static final String ASTEMPLATE_DATEFUNCTION_TYPE2="datefunctiontype2";
	/**
	 * Written in mixed case as "criteriaKey", unlike the all-lower-case datecriteriakey,
	 * stringcriteriakey and numericcriteriakey below.
	 */
	public static final String ASTEMPLATE_CRITERIAKEY="criteriaKey";
	public static final String ASTEMPLATE_FUNCTION="function";
	/**
	 * The value is "limit", whatever the name suggests. ASTEMPLATE_TOPBOT below holds "topbottom".
	 */
	public static final String ASTEMPLATE_TOPBOTCATEGORY = "limit";
	public static final String ASTEMPLATE_DATECRITERIAKEY="datecriteriakey";
	public static final String ASTEMPLATE_STRINGCRITERIAKEY="stringcriteriakey";
	public static final String ASTEMPLATE_NUMERICCRITERIAKEY="numericcriteriakey";
	public static final String ASTEMPLATE_REPORTSTYPE="reporttype";
	public static final String ASTEMPLATE_TOPBOT = "topbottom";
	public static final String ASTEMPLATE_OTHER = "other";
	public static final String ASTEMPLATE_WHTYPE = "whType";
	
	public static final String ASTEMPLATE_DATECRITERIA="datecriteria";
	/**
	 * The four numeric names here reappear under other constant names below; for example
	 * ASTEMPLATE_NUM_ABOVE equals ASTEMPLATE_GREATER. ASTEMPLATE_DATE_RANGE is "rangedate", so a
	 * numeric "range" and a date range never compare equal.
	 */
	public static final String ASTEMPLATE_RANGE="range";
	public static final String ASTEMPLATE_LESSER="lesser";
	public static final String ASTEMPLATE_GREATER="greater";
	public static final String ASTEMPLATE_NUMERICCRITERIA="numericcriteria";
	/**
	 * Holds "criteria", the same value as ASTEMPLATE_STR_VAL and ASTEMPLATE_SC_INDV_2_WITH_PREP.
	 * It is also the stem from which the in_, on_, by_ and for_ string entity names are built.
	 */
	public static final String ASTEMPLATE_STRINGCRITERIA="criteria";

	/**
	 * These alias ASTEMPLATE_GREATER, ASTEMPLATE_LESSER, ASTEMPLATE_RANGE and
	 * ASTEMPLATE_NUMERICCRITERIA. Each pair holds one string, so the two names in a pair are
	 * interchangeable in equals checks and as map keys.
	 */
	public static final String ASTEMPLATE_NUM_ABOVE = "greater";
		public static final String ASTEMPLATE_NUMBELOW = "lesser";
		public static final String ASTEMPLATE_NUMRANGE = "range";
		public static final String ASTEMPLATE_NUMVAL = "numericcriteria";
		
		/**
		 * Date granularities. Compound ones join their parts with underscores; for example day,
		 * month and year give "day_month_year".
		 */
		public static final String ASTEMPLATE_DATE_YEAR = "year";
		public static final String ASTEMPLATE_DATE_MONTHYEAR = "month_year";
		public static final String ASTEMPLATE_DATE_MONTH = "month";
		public static final String ASTEMPLATE_DATE_DAY = "day";
		public static final String ASTEMPLATE_DATE_DAYMONTHYEAR = "day_month_year";
		public static final String ASTEMPLATE_DATE_DAYYEAR = "day_year";
		public static final String ASTEMPLATE_DATE_DAYMONTH = "day_month";
		public static final String ASTEMPLATE_DATE_DATE = "date";
		public static final String ASTEMPLATE_DATE_WEEK = "week";
		public static final String ASTEMPLATE_DATE_WEEKYEAR = "week_year";
		public static final String ASTEMPLATE_DATE_QUARTER = "quarter";
		public static final String ASTEMPLATE_DATE_QUARTERYEAR = "quarter_year";
		public static final String ASTEMPLATE_DATE_WEEKNAME = "weekname";
		public static final String ASTEMPLATE_DATE_IMPLICIT = "implicit";
		public static final String ASTEMPLATE_DATE_HOUR = "hour";
		public static final String ASTEMPLATE_DATE_RANGE = "rangedate";
		public static final String ASTEMPLATE_DATE_RELATIVE = "relativedate";
	
	/**
	 * Each is a concatenation of constants and so a compile-time constant: "measure_Start",
	 * "dimension_Start", "measure_Continue" and "dimension_Continue". The first two use a literal
	 * prefix and the last two build theirs from ASTEMPLATE_MEASURE and ASTEMPLATE_DIMENSION, which
	 * gives the same pattern.
	 */
	public static final String MEASURE_START = "measure_"+ASTEMPLATE_START;
	public static final String DIMENSION_START = "dimension_"+ASTEMPLATE_START;
	public static final String MEASURE_CONTINUTE=ASTEMPLATE_MEASURE+"_"+ASTEMPLATE_CONTINUE;
	public static final String DIMENSION_CONTINUTE = ASTEMPLATE_DIMENSION+"_"+ASTEMPLATE_CONTINUE;

	/**
	 * ASTEMPLATE_SC_WITH_PARENT and ASTEMPLATE_SC_PARENT_WITHOUT_PREP hold the same string. So do
	 * ASTEMPLATE_SC_INDV_WITH_PARENT_PREP and ASTEMPLATE_SC_PARENT_WITH_PREP.
	 */
	public static final String ASTEMPLATE_SC_WITH_PARENT ="criteria_withparent";
	/**
	 * A template with a preposition is the preposition, one space, then the entity name; for
	 * example "is" plus "criteria" gives "is criteria". A template without one is the bare entity
	 * name.
	 */
	public static final String ASTEMPLATE_SC_INDV_WITH_PREP ="is criteria";
	public static final String ASTEMPLATE_SC_INDV_WITH_PARENT_PREP ="is criteria_withparent";
	public static final String ASTEMPLATE_SC_PARENT_WITHOUT_PREP ="criteria_withparent";
	public static final String ASTEMPLATE_SC_INDV_2_WITH_PREP ="criteria";

	/**
	 * Each string entity name has its preposition folded in with an underscore, so "in_criteria"
	 * and "on_criteria" are distinct entities. The WITH_PREP forms below then put the plain word
	 * in front, giving "in in_criteria".
	 */
	public static final String ASTEMPLATE_SC_IN_WITHOUT_PREP ="in_criteria";
	public static final String ASTEMPLATE_SC_ON_WITHOUT_PREP ="on_criteria";
	public static final String ASTEMPLATE_SC_BY_WITHOUT_PREP ="by_criteria";
	public static final String ASTEMPLATE_SC_FOR_WITHOUT_PREP ="for_criteria";

	public static final String ASTEMPLATE_SC_WITH_PREP ="in in_criteria";
	public static final String ASTEMPLATE_SC_ON_WITH_PREP ="on on_criteria";
	public static final String ASTEMPLATE_SC_BY_WITH_PREP ="by by_criteria";
	public static final String ASTEMPLATE_SC_FOR_WITH_PREP ="for for_criteria";

	public static final String ASTEMPLATE_SC_PARENT_WITH_PREP ="is criteria_withparent";

	/**
	 * Every numeric template is "is", a space, and a numeric entity name; for example "is
	 * greater".
	 */
	public static final String ASTEMPLATE_NC_INDV_WITH_PREP ="is numericcriteria";

	public static final String ASTEMPLATE_NC_ABOVE_WITH_PREP ="is greater";
	public static final String ASTEMPLATE_NC_BELOW_WITH_PREP ="is lesser";
	public static final String ASTEMPLATE_NC_RANGE_WITH_PREP ="is range";

	/**
	 * Date templates use "in" for year, month, week and quarter types, and "on" for the day-level
	 * types and weekname.
	 */
	public static final String ASTEMPLATE_DC_YEAR_WITH_PREP ="in year";
	public static final String ASTEMPLATE_DC_MONTHYEAR_WITH_PREP ="in month_year";
	public static final String ASTEMPLATE_DC_MONTH_WITH_PREP ="in month";
	/**
	 * This is a second variant with no preposition. MONTH_2, QUARTER_2, IMPLICIT_2 and RELATIVE_2
	 * each hold only the entity name, which equals the matching ASTEMPLATE_DATE_* value.
	 */
	public static final String ASTEMPLATE_DC_MONTH_2_WITH_PREP ="month";
	public static final String ASTEMPLATE_DC_DAY_WITH_PREP ="on day";

	public static final String ASTEMPLATE_DC_DMY_WITH_PREP ="on day_month_year";
	public static final String ASTEMPLATE_DC_DAYYEAR_WITH_PREP ="on day_year";
	public static final String ASTEMPLATE_DC_DAYMONTH_WITH_PREP ="on day_month";
	public static final String ASTEMPLATE_DC_DATE_WITH_PREP ="on date";
	public static final String ASTEMPLATE_DC_WEEK_WITH_PREP ="in week";

	public static final String ASTEMPLATE_DC_WEEKYEAR_WITH_PREP ="in week_year";
	public static final String ASTEMPLATE_DC_QUARTER_WITH_PREP ="in quarter";
	public static final String ASTEMPLATE_DC_QUARTER_2_WITH_PREP ="quarter";
	public static final String ASTEMPLATE_DC_QY_WITH_PREP ="in quarter_year";
	public static final String ASTEMPLATE_DC_WEEKNAME_WITH_PREP ="on weekname";

	/**
	 * "is" precedes implicit and rangedate. "for" precedes relativedate, the only date template
	 * that uses "for".
	 */
	public static final String ASTEMPLATE_DC_IMPLICIT_WITH_PREP ="is implicit";
	public static final String ASTEMPLATE_DC_IMPLICIT_2_WITH_PREP ="implicit";
	public static final String ASTEMPLATE_DC_RANGE_WITH_PREP ="is rangedate";
	public static final String ASTEMPLATE_DC_RELATIVE_WITH_PREP ="for relativedate";
	public static final String ASTEMPLATE_DC_RELATIVE_2_WITH_PREP  = "relativedate";


	/**
	 * Folds an entity name into the column-level key it belongs to. For example "month_year" gives
	 * "datecriteriakey", "greater" gives "numericcriteriakey" and "criteria" gives
	 * "stringcriteriakey". Each of the five column keys gives itself, so mapping a result again
	 * returns the same key. A name that was never put, such as "measurefunction" or "in_criteria",
	 * gives null from get. The static block below fills the map while the class initializes,
	 * before any other class can read it.
	 */
	public static final Map<String,String> ENTITY_VS_COLUMNENTITY = new HashMap<>();
	static {
		 
		// Identity entries, so the five column-level keys come back unchanged from a lookup.
		ENTITY_VS_COLUMNENTITY.put(ASTEMPLATE_DIMENSION,ASTEMPLATE_DIMENSION);
		ENTITY_VS_COLUMNENTITY.put(ASTEMPLATE_MEASURE,ASTEMPLATE_MEASURE);
		ENTITY_VS_COLUMNENTITY.put(ASTEMPLATE_DATECRITERIAKEY,ASTEMPLATE_DATECRITERIAKEY);
		ENTITY_VS_COLUMNENTITY.put(ASTEMPLATE_NUMERICCRITERIAKEY,ASTEMPLATE_NUMERICCRITERIAKEY);
		ENTITY_VS_COLUMNENTITY.put(ASTEMPLATE_STRINGCRITERIAKEY,ASTEMPLATE_STRINGCRITERIAKEY);
		
		// The two date functions, "datecriteria" and every ASTEMPLATE_DATE_* value fold into the
		// date key, which makes 20 puts in this group.
		ENTITY_VS_COLUMNENTITY.put(ASTEMPLATE_DATEFUNCTION,ASTEMPLATE_DATECRITERIAKEY);
		ENTITY_VS_COLUMNENTITY.put(ASTEMPLATE_DATEFUNCTION_TYPE2,ASTEMPLATE_DATECRITERIAKEY);
		ENTITY_VS_COLUMNENTITY.put(ASTEMPLATE_DATECRITERIA,ASTEMPLATE_DATECRITERIAKEY);
		ENTITY_VS_COLUMNENTITY.put(ASTEMPLATE_DATE_YEAR,ASTEMPLATE_DATECRITERIAKEY);
		ENTITY_VS_COLUMNENTITY.put(ASTEMPLATE_DATE_MONTHYEAR,ASTEMPLATE_DATECRITERIAKEY);
		ENTITY_VS_COLUMNENTITY.put(ASTEMPLATE_DATE_MONTH,ASTEMPLATE_DATECRITERIAKEY);
		ENTITY_VS_COLUMNENTITY.put(ASTEMPLATE_DATE_DAY,ASTEMPLATE_DATECRITERIAKEY);
		ENTITY_VS_COLUMNENTITY.put(ASTEMPLATE_DATE_DAYMONTHYEAR,ASTEMPLATE_DATECRITERIAKEY);
		ENTITY_VS_COLUMNENTITY.put(ASTEMPLATE_DATE_DAYYEAR,ASTEMPLATE_DATECRITERIAKEY);
		ENTITY_VS_COLUMNENTITY.put(ASTEMPLATE_DATE_DAYMONTH,ASTEMPLATE_DATECRITERIAKEY);
		ENTITY_VS_COLUMNENTITY.put(ASTEMPLATE_DATE_DATE,ASTEMPLATE_DATECRITERIAKEY);
		ENTITY_VS_COLUMNENTITY.put(ASTEMPLATE_DATE_WEEK,ASTEMPLATE_DATECRITERIAKEY);
		ENTITY_VS_COLUMNENTITY.put(ASTEMPLATE_DATE_WEEKYEAR,ASTEMPLATE_DATECRITERIAKEY);
		ENTITY_VS_COLUMNENTITY.put(ASTEMPLATE_DATE_QUARTER,ASTEMPLATE_DATECRITERIAKEY);
		ENTITY_VS_COLUMNENTITY.put(ASTEMPLATE_DATE_QUARTERYEAR,ASTEMPLATE_DATECRITERIAKEY);
		ENTITY_VS_COLUMNENTITY.put(ASTEMPLATE_DATE_WEEKNAME,ASTEMPLATE_DATECRITERIAKEY);
		ENTITY_VS_COLUMNENTITY.put(ASTEMPLATE_DATE_IMPLICIT,ASTEMPLATE_DATECRITERIAKEY);
		ENTITY_VS_COLUMNENTITY.put(ASTEMPLATE_DATE_HOUR,ASTEMPLATE_DATECRITERIAKEY);
		ENTITY_VS_COLUMNENTITY.put(ASTEMPLATE_DATE_RANGE,ASTEMPLATE_DATECRITERIAKEY);
		ENTITY_VS_COLUMNENTITY.put(ASTEMPLATE_DATE_RELATIVE,ASTEMPLATE_DATECRITERIAKEY);
	
		// The last four puts repeat the first four keys, because ASTEMPLATE_NUM_ABOVE equals
		// ASTEMPLATE_GREATER and so on. HashMap.put replaces each value with the same one, so
		// these eight puts leave four entries.
		ENTITY_VS_COLUMNENTITY.put(ASTEMPLATE_NUMERICCRITERIA,ASTEMPLATE_NUMERICCRITERIAKEY);
		ENTITY_VS_COLUMNENTITY.put(ASTEMPLATE_GREATER,ASTEMPLATE_NUMERICCRITERIAKEY);
		ENTITY_VS_COLUMNENTITY.put(ASTEMPLATE_LESSER,ASTEMPLATE_NUMERICCRITERIAKEY);
		ENTITY_VS_COLUMNENTITY.put(ASTEMPLATE_RANGE,ASTEMPLATE_NUMERICCRITERIAKEY);
		ENTITY_VS_COLUMNENTITY.put(ASTEMPLATE_NUM_ABOVE,ASTEMPLATE_NUMERICCRITERIAKEY);
		ENTITY_VS_COLUMNENTITY.put(ASTEMPLATE_NUMBELOW,ASTEMPLATE_NUMERICCRITERIAKEY);
		ENTITY_VS_COLUMNENTITY.put(ASTEMPLATE_NUMRANGE,ASTEMPLATE_NUMERICCRITERIAKEY);
		ENTITY_VS_COLUMNENTITY.put(ASTEMPLATE_NUMVAL,ASTEMPLATE_NUMERICCRITERIAKEY);

		
		// Only the bare "criteria" is folded here. The prefixed and parent forms, such as
		// "in_criteria" and "criteria_withparent", have no entry.
		ENTITY_VS_COLUMNENTITY.put(ASTEMPLATE_STRINGCRITERIA,ASTEMPLATE_STRINGCRITERIAKEY);

	}
/**
 * Holds the bare date entity names, 17 in all, and the trailing comments show the phrase each one
 * stands for. The WITH_PREP array below has 19 entries, adds month, quarter and implicit variants
 * and has no hour, so an index into one array does not pick the same type in the other.
 */
public static final String[] ASTEMPLATE_DC_WITHOUT_PREP_PHRASES = new String[] {
		ASTEMPLATE_DATE_YEAR, 								  //in <year>	
		ASTEMPLATE_DATE_MONTHYEAR, 					 	     //in <month> <year>	  
		ASTEMPLATE_DATE_MONTH, 								//in <month>
		ASTEMPLATE_DATE_DAY, 								//on <day>
		ASTEMPLATE_DATE_DAYMONTHYEAR, 						//on <day> <month> <year>	
		ASTEMPLATE_DATE_DAYYEAR, 					    	//on <day> <year>
		ASTEMPLATE_DATE_DAYMONTH, 				    	//on <day> <month>
		ASTEMPLATE_DATE_DATE,								// on <dd/mm/yyyy>
		ASTEMPLATE_DATE_WEEK, 								//in <weekYear>/ in <week>
		ASTEMPLATE_DATE_WEEKYEAR, 						 	//in <weekYear>/ in <week>
		ASTEMPLATE_DATE_QUARTER, 						    //in quarter 1
		ASTEMPLATE_DATE_QUARTERYEAR, 					//in quarter 1 2018
		ASTEMPLATE_DATE_WEEKNAME,							// on Monday
		ASTEMPLATE_DATE_IMPLICIT,							//implicit
		ASTEMPLATE_DATE_HOUR,								// hour 
		ASTEMPLATE_DATE_RANGE, 								//rangedate
		ASTEMPLATE_DATE_RELATIVE							//relativedate
		
	};
	/**
	 * Holds the single-value numeric name. The range, above and below forms are in the NCR array,
	 * and the ALL array joins both groups into four names.
	 */
	public static final String[] ASTEMPLATE_NC_WITHOUT_PREP_PHRASES = new String[] {
		ASTEMPLATE_NUMVAL								//is <number><metatype>
				
	};
	public static final String[] ASTEMPLATE_NCR_WITHOUT_PREP_PHRASES = new String[] {
		    ASTEMPLATE_NUMRANGE,                   //is between <number><metatype> and <number><metatype>
			ASTEMPLATE_NUM_ABOVE, 					//is above <number><metatype>
			ASTEMPLATE_NUMBELOW						//is below <number><metatype>
	};
	
	/**
	 * Holds the same four strings as the two arrays above, with the single-value form first.
	 */
	public static final String[] ASTEMPLATE_NC_ALL_WITHOUT_PREP_PHRASES = new String[] {
			ASTEMPLATE_NUMVAL,			//is <number><metatype>
		    ASTEMPLATE_NUMRANGE,        //is between <number><metatype> and <number><metatype>
			ASTEMPLATE_NUM_ABOVE, 		//is above <number><metatype>
			ASTEMPLATE_NUMBELOW			//is below <number><metatype>
	};
	/**
	 * Holds the four preposition-tagged string entity names. The parent form is kept in its own
	 * one-element array.
	 */
	public static final String[] ASTEMPLATE_SC_WITHOUT_PREP_PHRASES = new String[] {
		ASTEMPLATE_SC_IN_WITHOUT_PREP,							//<string>
		ASTEMPLATE_SC_ON_WITHOUT_PREP,							//<string>
		ASTEMPLATE_SC_BY_WITHOUT_PREP,							//<string>
		ASTEMPLATE_SC_FOR_WITHOUT_PREP,							//<string>
		
	};
	public static final String[] ASTEMPLATE_SC_PARENT_WITHOUT_PREP_PHRASES = new String[] {
		ASTEMPLATE_SC_PARENT_WITHOUT_PREP							//<stringWithParent>
		
	};
	/**
	 * Mixes prepositional and bare forms. Month, quarter, implicit and relativedate also appear
	 * bare, so not every element begins with a preposition and a space.
	 */
	public static final String[] ASTEMPLATE_DC_WITH_PREP_PHRASES = new String[] {
			ASTEMPLATE_DC_YEAR_WITH_PREP, 	    						//in <year>	
			ASTEMPLATE_DC_MONTHYEAR_WITH_PREP,							//in <month> <year>	  
			ASTEMPLATE_DC_MONTH_WITH_PREP, 								//in <month>
			ASTEMPLATE_DC_MONTH_2_WITH_PREP,							//month
			ASTEMPLATE_DC_DAY_WITH_PREP, 								// on < day >
			ASTEMPLATE_DC_DMY_WITH_PREP, 								//  on <day> <month> <year>
			ASTEMPLATE_DC_DAYYEAR_WITH_PREP, 							// on day_year
			ASTEMPLATE_DC_DAYMONTH_WITH_PREP, 							//   on day_month
			ASTEMPLATE_DC_DATE_WITH_PREP, 								// on <dd/mm/yyyy>
			ASTEMPLATE_DC_WEEK_WITH_PREP, 								// in week
			ASTEMPLATE_DC_WEEKYEAR_WITH_PREP, 							// in week_year
			ASTEMPLATE_DC_QUARTER_WITH_PREP, 							//in quarter
			ASTEMPLATE_DC_QUARTER_2_WITH_PREP,							// quarter 1
			ASTEMPLATE_DC_QY_WITH_PREP, 								// in quarter_year
			ASTEMPLATE_DC_WEEKNAME_WITH_PREP, 							// on weekname	
			ASTEMPLATE_DC_IMPLICIT_WITH_PREP, 							// is implicit 
			ASTEMPLATE_DC_IMPLICIT_2_WITH_PREP,							// implicit 
			ASTEMPLATE_DC_RANGE_WITH_PREP, 								// 	is rangedate 
			ASTEMPLATE_DC_RELATIVE_2_WITH_PREP 	
				
	};

	/**
	 * These are the "is"-prefixed counterparts of ASTEMPLATE_NC_WITHOUT_PREP_PHRASES and
	 * ASTEMPLATE_NCR_WITHOUT_PREP_PHRASES in the same order, so element i of each pair names the
	 * same numeric type; for example "range" pairs with "is range".
	 */
	public static final String[] ASTEMPLATE_NC_WITH_PREP_PHRASES = new String[] {
		    ASTEMPLATE_NC_INDV_WITH_PREP						//is <number><metatype>
				
	};
	
	public static final String[] ASTEMPLATE_NCR_WITH_PREP_PHRASES = new String[] {
		ASTEMPLATE_NC_RANGE_WITH_PREP,                   //is between <number><metatype> and <number><metatype>
		ASTEMPLATE_NC_ABOVE_WITH_PREP, 					//is above <number><metatype>
		ASTEMPLATE_NC_BELOW_WITH_PREP						//is below <number><metatype>
};
	/**
	 * Uses the same order as ASTEMPLATE_SC_WITHOUT_PREP_PHRASES (in, on, by, for), so element i
	 * here is the preposition plus element i there; for example "in" plus "in_criteria".
	 */
	public static final String[] ASTEMPLATE_SC_WITH_PREP_PHRASES = new String[] {
		ASTEMPLATE_SC_WITH_PREP,									//in <string>
		ASTEMPLATE_SC_ON_WITH_PREP,									//on <string>
		ASTEMPLATE_SC_BY_WITH_PREP,									//by <string>
		ASTEMPLATE_SC_FOR_WITH_PREP,								//for <string>
			
	};
	
	/**
	 * The single parent template, "is" plus the element of
	 * ASTEMPLATE_SC_PARENT_WITHOUT_PREP_PHRASES.
	 */
	public static final String[] ASTEMPLATE_SC_PARENT_WITH_PREP_PHRASES = new String[] {
		ASTEMPLATE_SC_PARENT_WITH_PREP									//is <stringWithParent>
	
		
};
	public static final String ASTEMPLATE_PREPOSITION_IN = "in";
	public static final String ASTEMPLATE_PREPOSITION_ON = "on";
	public static final String ASTEMPLATE_PREPOSITION_IS = "is";
	public static final String ASTEMPLATE_PREPOSITION_FOR= "for";
	
	/**
	 * Each date type's preposition aliases one of the four words above, except quarter and
	 * quarter_year, which alias ASTEMPLATECONNECTOR_INTHE, and rangedate, which has its own
	 * literal.
	 */
	public static final String ASTEMPLATE_YEAR_PREPOSITION = ASTEMPLATE_PREPOSITION_IN;
	public static final String ASTEMPLATE_MONTHYEAR_PREPOSITION = ASTEMPLATE_PREPOSITION_IN;
	public static final String ASTEMPLATE_MONTH_PREPOSITION = ASTEMPLATE_PREPOSITION_IN;
	public static final String ASTEMPLATE_DAY_PREPOSITION = ASTEMPLATE_PREPOSITION_ON;
	
	public static final String ASTEMPLATE_DAYMONTHYEAR_PREPOSITION = ASTEMPLATE_PREPOSITION_ON;
	public static final String ASTEMPLATE_DAYYEAR_PREPOSITION = ASTEMPLATE_PREPOSITION_ON;
	public static final String ASTEMPLATE_DAYMONTH_PREPOSITION = ASTEMPLATE_PREPOSITION_ON;
	public static final String ASTEMPLATE_DATE_PREPOSITION = ASTEMPLATE_PREPOSITION_ON;
	public static final String ASTEMPLATE_WEEK_PREPOSITION = ASTEMPLATE_PREPOSITION_IN;
	
	public static final String ASTEMPLATE_WEEKYEAR_PREPOSITION = ASTEMPLATE_PREPOSITION_IN;
	public static final String ASTEMPLATE_QUARTER_PREPOSITION = ASTEMPLATECONNECTOR_INTHE;
	public static final String ASTEMPLATE_QUARTERYEAR_PREPOSITION = ASTEMPLATECONNECTOR_INTHE;
	public static final String ASTEMPLATE_WEEKNAME_PREPOSITION = ASTEMPLATE_PREPOSITION_ON;
	public static final String ASTEMPLATE_IMPLICIT_PREPOSITION = ASTEMPLATE_PREPOSITION_IS;
	public static final String ASTEMPLATE_RANGE_PREPOSITION = "";

	public static final String ASTEMPLATE_RELATIVE_PREPOSITION = ASTEMPLATE_PREPOSITION_FOR;
	
	/**
	 * These are literals equal to ASTEMPLATE_DATE_* values, so changing one of those constants
	 * does not change this list. It has nine types, among them day_month, which has no year part,
	 * and rangedate.
	 */
	public static final String [] DATERANGEREQUIRED_DATETYPES = new String [] {
		"year",
		"month_year",
		"day_month_year",
		"day_year",
		"day_month",
		"date",
		"week_year",
		"quarter_year",
		"rangedate"
	};
	/**
	 * Holds the same value, "criteria", as ASTEMPLATE_STRINGCRITERIA. The whitelist below refers
	 * to it by this name.
	 */
	public static final String ASTEMPLATE_STR_VAL="criteria";
	
	public static final String TEXT_COL_MEASURE_FUNCTION= "textcolmeasurefunction";
	public static final String TOTAL_FUNCTION = "totalfunction";
	
	//date criteria
	public static final String UI_DATECRITERIA_YEAR_TEMPLATE = "in <year>";
	/**
	 * Angle-bracketed words mark slots for date parts. DATE_TEMPLATE1 and DATE_TEMPLATE2 differ
	 * only in the order of day and month.
	 */
	public static final String UI_DATECRITERIA_MONTHYEAR_TEMPLATE = "in <month> <year>";
	public static final String UI_DATECRITERIA_DAYMONTHYEAR_TEMPLATE = "on <day> <month> <year>";
	public static final String UI_DATECRITERIA_DATE_TEMPLATE1 = "on <dd/mm/yyyy>";
	public static final String UI_DATECRITERIA_DATE_TEMPLATE2 = "on <mm/dd/yyyy>";
	
	//numeric criteria
	public static final String UI_NUMERICCRITERIA_ABOVE_TEMPLATE = "is above #";
	/**
	 * "#" marks a number slot, and the range template has two of them.
	 */
	public static final String UI_NUMERICCRITERIA_BELOW_TEMPLATE = "is below #";
	public static final String UI_NUMERICCRITERIA_RANGE_TEMPLATE = "is between # and #";
	public static final String UI_NUMERICCRITERIA_VALUE_TEMPLATE = "is #";
	
	//string criteria
	public static final String UI_STRINGCRITERIA_VALUE_TEMPLATE = "is <value>";
	
	//relative NLG
	public static final String UI_DATECRITERIA_RELATIVE_TEMPLATE1 = "in the last # days";
	/**
	 * The five relative templates differ only in the time unit after the number slot.
	 */
	public static final String UI_DATECRITERIA_RELATIVE_TEMPLATE2 = "in the last # weeks";
	public static final String UI_DATECRITERIA_RELATIVE_TEMPLATE3 = "in the last # months";
	public static final String UI_DATECRITERIA_RELATIVE_TEMPLATE4 = "in the last # quarters";
	public static final String UI_DATECRITERIA_RELATIVE_TEMPLATE5 = "in the last # years";
	
	//date criteria
		public static final String SERVER_DATECRITERIA_YEAR_TEMPLATE = ASTEMPLATE_DC_YEAR_WITH_PREP;
		/**
		 * Each SERVER template aliases an entity-level template above; for example the UI "in
		 * <month> <year>" pairs with "in month_year". Both UI date templates pair with "on date",
		 * so the server side does not keep the day-month order.
		 */
		public static final String SERVER_DATECRITERIA_MONTHYEAR_TEMPLATE = ASTEMPLATE_DC_MONTHYEAR_WITH_PREP;
		public static final String SERVER_DATECRITERIA_DAYMONTHYEAR_TEMPLATE = ASTEMPLATE_DC_DMY_WITH_PREP;
		public static final String SERVER_DATECRITERIA_DATE_TEMPLATE1 = ASTEMPLATE_DC_DATE_WITH_PREP;
		public static final String SERVER_DATECRITERIA_DATE_TEMPLATE2 = ASTEMPLATE_DC_DATE_WITH_PREP;
		
		//numeric criteria
		public static final String SERVER_NUMERICCRITERIA_ABOVE_TEMPLATE = ASTEMPLATE_NC_ABOVE_WITH_PREP;
		/**
		 * The above, below, range and single-value numeric UI templates pair with "is greater",
		 * "is lesser", "is range" and "is numericcriteria".
		 */
		public static final String SERVER_NUMERICCRITERIA_BELOW_TEMPLATE = ASTEMPLATE_NC_BELOW_WITH_PREP;
		public static final String SERVER_NUMERICCRITERIA_RANGE_TEMPLATE = ASTEMPLATE_NC_RANGE_WITH_PREP;
		public static final String SERVER_NUMERICCRITERIA_VALUE_TEMPLATE = ASTEMPLATE_NC_INDV_WITH_PREP;
		
		//string criteria
		public static final String SERVER_STRINGCRITERIA_VALUE_TEMPLATE = ASTEMPLATE_SC_INDV_WITH_PREP;
		
		//relative NLG
		public static final String SERVER_DATECRITERIA_RELATIVE_TEMPLATE1 = "in the relativedate";
		/**
		 * All five relative templates share "in the relativedate", so the time unit on the UI
		 * side, from days to years, has no counterpart here. This string begins with "in the",
		 * whereas ASTEMPLATE_DC_RELATIVE_WITH_PREP begins with "for".
		 */
		public static final String SERVER_DATECRITERIA_RELATIVE_TEMPLATE2 = "in the relativedate";
		public static final String SERVER_DATECRITERIA_RELATIVE_TEMPLATE3 = "in the relativedate";
		public static final String SERVER_DATECRITERIA_RELATIVE_TEMPLATE4 = "in the relativedate";
		public static final String SERVER_DATECRITERIA_RELATIVE_TEMPLATE5 = "in the relativedate";
		
		
	public static final String ADDITIONAL_INFORMATION_TEMPLATE1 = "table";
	public static final String ADDITIONAL_INFORMATION_TEMPLATE2 = "tableAndColumn";
	public static final String ADDITIONAL_INFORMATION_TEMPLATE3 = "noTableAndColumn";

	/**
	 * Holds twenty names: the entity and key names, "criteria", the date types given as literals,
	 * and ASTEMPLATE_INITIALSTARTERS. Day, date and their compounds, hour and rangedate are
	 * absent.
	 */
	public static final String[] WHITE_LISTED_PARTIAL_ENTITIES = new String[] {
			ASTEMPLATE_MEASURE,
		    ASTEMPLATE_DIMENSION,			    // dim	
		    ASTEMPLATE_MEASUREFUNCTION,			// sum
			ASTEMPLATE_DATEFUNCTION,
			ASTEMPLATE_DATEFUNCTION_TYPE2,
			ASTEMPLATE_DATECRITERIAKEY, 		//dates
			ASTEMPLATE_NUMERICCRITERIAKEY,		//num
			ASTEMPLATE_STRINGCRITERIAKEY,		//str
			ASTEMPLATE_STR_VAL,					//string values
			"year",								//specific years
			"month_year",
			"month",
			"week",
			"week_year",
			"quarter",
			"quarter_year",
			"implicit",
			"weekname",
			"relativedate",
			ASTEMPLATE_INITIALSTARTERS
		    

			
		
		
	};
	
	/**
	 * Holds four names: measure, dimension, measurefunction and dimensionfunction.
	 */
	public static final String[] BLACK_LISTED_ENTITIES_AFTER_REPORTSTYPE = new String[] {
			ASTEMPLATE_MEASURE,
		    ASTEMPLATE_DIMENSION,			    // dim	
		    ASTEMPLATE_MEASUREFUNCTION,			// sum
			ASTEMPLATE_DIMENSIONFUNCTION

		
	};
	
	/**
	 * Holds exactly the five values that ENTITY_VS_COLUMNENTITY maps to, so any non-null lookup
	 * result from that map is a member.
	 */
	public static final String[] COLUMN_ENTITIES = new String[] {
		ASTEMPLATE_DIMENSION,			    // dim	
		ASTEMPLATE_MEASURE,
		ASTEMPLATE_DATECRITERIAKEY,
		ASTEMPLATE_NUMERICCRITERIAKEY,
		ASTEMPLATE_STRINGCRITERIAKEY,


	};
	
	/**
	 * Holds the five column entities plus the two date functions, which the map folds into
	 * datecriteriakey.
	 */
	public static final String[] COLUMN_SUB_ENTITIES = new String[] {
			ASTEMPLATE_DIMENSION,			    // dim	
			ASTEMPLATE_MEASURE,
			ASTEMPLATE_DATECRITERIAKEY,
			ASTEMPLATE_NUMERICCRITERIAKEY,
			ASTEMPLATE_STRINGCRITERIAKEY,
			ASTEMPLATE_DATEFUNCTION,			//datefunc
			ASTEMPLATE_DATEFUNCTION_TYPE2,		


		};
	
	/**
	 * Built from COLUMN_ENTITIES while the class initializes, it keeps the array's order and gives
	 * fast contains checks. It must stay below COLUMN_ENTITIES, because static fields initialize
	 * in textual order and the compiler rejects this simple-name reference above the declaration.
	 * The set holds its own copy of the elements, so later changes to the array do not reach it.
	 */
	public static final Set<String> COLUMN_ENTITIES_SET = new LinkedHashSet<>(Arrays.asList(COLUMN_ENTITIES));
	
	/**
	 * Holds dimension and measure plus "column", which is not among COLUMN_ENTITIES.
	 */
	public static final String[] DISPLAY_COLUMN_ENTITIES = new String[] {
			ASTEMPLATE_DIMENSION,			    // dim	
			ASTEMPLATE_MEASURE,
			ASTEMPLATE_COLUMN,
	};
	
	/**
	 * The "in_"+ASTEMPLATE_STRINGCRITERIA entries and their three neighbours are compile-time
	 * constants equal to ASTEMPLATE_SC_IN_WITHOUT_PREP and its neighbours. Of the date types, day,
	 * day_year, day_month and hour are not listed.
	 */
	public static final String[] NEXTWORD_WHITELISTED_LIST = new String[] {
			ASTEMPLATE_MEASURE,
		    ASTEMPLATE_DIMENSION,			    // dim
		    ASTEMPLATE_MEASUREFUNCTION,			// sum
		    ASTEMPLATE_WINDOWFUNCTION,
		    ASTEMPLATE_DATECRITERIAKEY,
		    ASTEMPLATE_NUMERICCRITERIAKEY,
		    ASTEMPLATE_NUMERICCRITERIAFUNCTION, //higher in total sales 
		    ASTEMPLATE_STRINGCRITERIAKEY,
			ASTEMPLATE_DATEFUNCTION,
			ASTEMPLATE_DATEFUNCTION_TYPE2,
			ASTEMPLATE_DATE_IMPLICIT,
			ASTEMPLATE_DATE_RELATIVE,
			ASTEMPLATE_DATE_YEAR,
			ASTEMPLATE_DATE_MONTHYEAR,
			ASTEMPLATE_DATE_DAYMONTHYEAR,
			ASTEMPLATE_DATE_DATE,
			ASTEMPLATE_DATE_WEEK,
			ASTEMPLATE_DATE_WEEKYEAR,
			ASTEMPLATE_DATE_QUARTERYEAR,
			ASTEMPLATE_DATE_MONTH,
			ASTEMPLATE_DATE_QUARTER,
			ASTEMPLATE_DATE_WEEKNAME,
			ASTEMPLATE_DATE_RANGE,
			ASTEMPLATE_NUM_ABOVE,
			ASTEMPLATE_NUMBELOW,
			ASTEMPLATE_NUMRANGE,
			ASTEMPLATE_NUMVAL,
			ASTEMPLATE_STRINGCRITERIA,
			ASTEMPLATE_SC_WITH_PARENT,
			"in_"+ASTEMPLATE_STRINGCRITERIA, 
			"on_"+ASTEMPLATE_STRINGCRITERIA, 
			"by_"+ASTEMPLATE_STRINGCRITERIA, 
			"for_"+ASTEMPLATE_STRINGCRITERIA,
			ASTEMPLATE_TOPBOT,
			ASTEMPLATE_REPORTSTYPE,
			ASTEMPLATE_NEGATION,
			ASTEMPLATE_MEASURESORT,  
			ASTEMPLATE_DIMENSIONSORT
	};
	/**
	 * Covers functions, column keys, ASTEMPLATE_TOPBOT, date types as literals, and numeric and
	 * string names. It lists day_year, which the next-word list lacks, but has no window function,
	 * sort names or prefixed string forms.
	 */
	public static final String[] PREVWORD_WHITELISTED_LIST = new String[] {
			ASTEMPLATE_MEASUREFUNCTION,			// sum
			ASTEMPLATE_MEASURE,
			ASTEMPLATE_NUMERICCRITERIAFUNCTION,
		    ASTEMPLATE_DIMENSION,			    // dim
		    ASTEMPLATE_DIMENSIONFUNCTION,
			ASTEMPLATE_DATECRITERIAKEY,
			ASTEMPLATE_STRINGCRITERIAKEY,
			ASTEMPLATE_NUMERICCRITERIAKEY,		
			ASTEMPLATE_TOPBOT,
			"year",
			"month_year",
			"month",
			"day_month_year",
			"day_year",
			"date",
			"week",
			"week_year",
			"quarter",
			"quarter_year",
			"weekname",
			"implicit",
			"rangedate",
			"relativedate",
			ASTEMPLATE_NUM_ABOVE,
			ASTEMPLATE_NUMBELOW,
			ASTEMPLATE_NUMRANGE,
			ASTEMPLATE_NUMVAL,
			ASTEMPLATE_STRINGCRITERIA


	};
	
	/**
	 * Holds 14 date types. Day, day_month and hour map to datecriteriakey in
	 * ENTITY_VS_COLUMNENTITY without being listed here, so membership here is not the same as
	 * mapping to the date key.
	 */
	public static final String[] DATECRITERIA_TYPES = new String[] {
			ASTEMPLATE_DATE_YEAR,
			ASTEMPLATE_DATE_MONTHYEAR,
			ASTEMPLATE_DATE_MONTH,
			ASTEMPLATE_DATE_DAYMONTHYEAR,
			ASTEMPLATE_DATE_DAYYEAR,
			ASTEMPLATE_DATE_DATE,
			ASTEMPLATE_DATE_WEEKNAME,
			ASTEMPLATE_DATE_QUARTER,
			ASTEMPLATE_DATE_QUARTERYEAR,
			ASTEMPLATE_DATE_WEEK,
			ASTEMPLATE_DATE_WEEKYEAR,
			ASTEMPLATE_DATE_IMPLICIT,
			ASTEMPLATE_DATE_RANGE,
			ASTEMPLATE_DATE_RELATIVE
	};
	
	/**
	 * Holds the four numeric names. SIMPLE_NUMERICCRITERIA_TYPES keeps only the one-sided greater
	 * and lesser, leaving out range and the single value.
	 */
	public static final String[] NUMERICCRITERIA_TYPES = new String[] {
			ASTEMPLATE_GREATER,
			ASTEMPLATE_LESSER,
			ASTEMPLATE_RANGE,
			ASTEMPLATE_NUMERICCRITERIA
	};
	
	public static final String[] SIMPLE_NUMERICCRITERIA_TYPES = new String[] {
			ASTEMPLATE_GREATER,
			ASTEMPLATE_LESSER
	};
	
	/**
	 * Holds eleven string forms: the bare "criteria", the four underscore-tagged names, the four
	 * templates of a preposition plus a tagged name, and the two parent forms.
	 */
	public static final String[] STRINGCRITERIA_TYPES = new String[] {
			ASTEMPLATE_STRINGCRITERIA,
			"in_"+ASTEMPLATE_STRINGCRITERIA,
			"on_"+ASTEMPLATE_STRINGCRITERIA,
			"by_"+ASTEMPLATE_STRINGCRITERIA,
			"for_"+ASTEMPLATE_STRINGCRITERIA,
			ASTEMPLATE_SC_WITH_PREP,
			ASTEMPLATE_SC_ON_WITH_PREP,
			ASTEMPLATE_SC_BY_WITH_PREP,
			ASTEMPLATE_SC_FOR_WITH_PREP,
			ASTEMPLATE_SC_WITH_PARENT,
			ASTEMPLATE_SC_INDV_WITH_PARENT_PREP
	};
	
	/**
	 * Holds 35 names: functions and column keys, reporttype, every date type except day_year and
	 * hour, the numeric names, topbottom, the bare and parent string names, and whType.
	 */
	public static final String[] NDFA_STATES = new String[] {
			ASTEMPLATE_MEASUREFUNCTION,
			ASTEMPLATE_WINDOWFUNCTION,
			ASTEMPLATE_MEASURE,
			ASTEMPLATE_DIMENSION,
			ASTEMPLATE_DIMENSIONFUNCTION,
			ASTEMPLATE_DATEFUNCTION,
			ASTEMPLATE_DATEFUNCTION_TYPE2,
			ASTEMPLATE_DATECRITERIAKEY,
			ASTEMPLATE_STRINGCRITERIAKEY,
			ASTEMPLATE_NUMERICCRITERIAKEY,
			ASTEMPLATE_REPORTSTYPE,
			
			ASTEMPLATE_DATE_YEAR,
			ASTEMPLATE_DATE_MONTH,
			ASTEMPLATE_DATE_DAYMONTH,
			ASTEMPLATE_DATE_MONTHYEAR,
			ASTEMPLATE_DATE_DAYMONTHYEAR,
			ASTEMPLATE_DATE_DATE,
			ASTEMPLATE_DATE_DAY,
			ASTEMPLATE_DATE_WEEK,
			ASTEMPLATE_DATE_WEEKYEAR,
			ASTEMPLATE_DATE_QUARTER,
			ASTEMPLATE_DATE_QUARTERYEAR,
			ASTEMPLATE_DATE_WEEKNAME,
			ASTEMPLATE_DATE_RANGE,
			ASTEMPLATE_DATE_IMPLICIT,
			ASTEMPLATE_DATE_RELATIVE,
			
			ASTEMPLATE_NUMERICCRITERIAFUNCTION,
			ASTEMPLATE_GREATER,
			ASTEMPLATE_LESSER,
			ASTEMPLATE_RANGE,
			ASTEMPLATE_NUMERICCRITERIA,
			ASTEMPLATE_TOPBOT,
			ASTEMPLATE_STRINGCRITERIA,

			ASTEMPLATE_SC_WITH_PARENT,
			ASTEMPLATE_WHTYPE
	};
	
	/**
	 * Plain literals that no other constant here refers to. "date", "quarter", "week", "day",
	 * "month", "year" and "hour" equal ASTEMPLATE_DATE_* values, but "relative" is not
	 * "relativedate".
	 */
	public static final String[] AS_ORDERED_DATECRITERIA = new String[] {
		"startinclude",                      
		"startdontinclude",                         
		"endinclude",                                 
		"enddontinclude",                                 
		"relative",                                 
		"date",
		"quarter",
		"week",
		"informaldate",
		"day",
		"month",
		"year",
		"partsoftheday",
		"time",
		"hour",
		"minute",
		"second"
	};
	
	/**
	 * Holds eleven lower-case words, and equals checks against them are case-sensitive.
	 */
	public static final String[] DEFAULT_INITIAL_STARTERS = new String[] {
		"what",                      
		"how",                         
		"who",                                 
		"which",                                 
		"compare",                                 
		"list",
		"print",
		"show",
		"project",
		"display",
		"give"
	};
	
	/**
	 * Holds three names: dimension, measure and "for_criteria", the for-tagged string entity.
	 */
	public static final String[] UNSTRUCTURED_TEMPLATES = new String[] {
		ASTEMPLATE_DIMENSION,                      
		ASTEMPLATE_MEASURE,                         
		ASTEMPLATE_SC_FOR_WITHOUT_PREP                                
	};
}
