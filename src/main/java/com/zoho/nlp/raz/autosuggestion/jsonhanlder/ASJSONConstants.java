/*
 * Holds shared constants for building and reading JSON: string keys, many shortened to two or
 * three letters, and several families of small integer codes and flag values. The class has no
 * methods and no instance state, and every member is a public static final field. Each key value
 * is the literal text used as a JSON field name, so any code that writes a field and any code that
 * reads it must use the same constant.
 */
package com.zoho.nlp.raz.autosuggestion.jsonhanlder;

public class ASJSONConstants {
	
	/**
	 * Keys in this block are the literal JSON field names, and several are abbreviations (eq, peq,
	 * sugaf, tp, tsa, rid, qit), so any match on them must use these exact, case-sensitive
	 * strings.
	 */
	public static final String JSON_AUTOSUGGESTION = "autoSuggestion";
	
	public static final String JSON_ENTEREDQUERY = "eq";
	
	public static final String JSON_SUGGESTIONSAFTER = "sugaf";
	
	public static final String JSON_NEXTTEMPLATE = "nextTemplate";
	
	public static final String JSON_PARTIALENTEREDQUERY = "peq";
	
	public static final String JSON_COMMENT = "comment";
	
	public static final String JSON_TIMELOG = "timelog";
	
	public static final String JSON_NLPTRACE = "nlptrace";
	
	public static final String JSON_NLPTRACERINJSON = "nlpTracerJson";
	
	public static final String JSON_TEMPLATE = "template";
	
	public static final String JSON_STDTEMPLATE = "stdTemplate";
	
	public static final String JSON_NEXTTEMPLATES = "nextTemplates";
	
	public static final String JSON_OTHERSUGGESTIONS = "otherSuggestions";
	
	public static final String JSON_WILDCARDSUGGESTIONS = "wildCardSuggestions";
	
	public static final String JSON_TARGETPOSITION = "tp";
	
	public static final String JSON_TARGETTYPE = "targetType";
	
	public static final String JSON_ISTOKENSELECTEDBYALTERNATESUGGESTIONS = "tsa";
	
	public static final String JSON_REQUESTID = "rid";
	
	public static final String JSON_QUERY_INPUT_TYPE = "qit";
	
	/**
	 * Suggestion category codes run from 0 to 11, and SUG_DIMENSION and SUG_MEASURE both hold 0,
	 * so a test on the code alone matches either name. These are boxed Integers: compare them with
	 * equals or after unboxing, since == on Integer objects compares references and only agrees
	 * here because of the small-value Integer cache.
	 */
	public static final Integer SUG_DIMENSION = 0;
	
	public static final Integer SUG_MEASURE = 0;
	
	public static final Integer SUG_COLUMN = 1;
	
	public static final Integer SUG_FUNCTION = 2;
	
	public static final Integer SUG_DATECR = 3;
	
	public static final Integer SUG_NUMCR = 4;
	
	public static final Integer SUG_STRCR = 5;
	
	public static final Integer SUG_CRITERIAKEY = 6;
	
	public static final Integer SUG_REPORTSTYPE = 7;
	
	public static final Integer SUG_SORT = 8;
	
	public static final Integer SUG_MISC = 9;
	
	public static final Integer SUG_TOPBOT = 10;
	
	public static final Integer SUG_DATEFUNCTION = 11;
	
	public static final String JSON_PREFIX = "prefix";
	
	public static final String JSON_TOKENS = "tk";
	
	public static final String JSON_ICONTYPE = "ic";

	public static final String JSON_ADDITIONALINFOTEMPLATE = "ut";

	/**
	 * Holds the same string as JSON_TOKENTYPE_OTHER further down, so both names address one key.
	 */
	public static final String JSON_OTHER = "other";
	
	/**
	 * In these flag values, ASP and VT use Integer 1 and 0 while TS uses Boolean, so the flag type
	 * depends on the prefix; the prefixes match the key strings asp, vt and ts defined below.
	 */
	public static final Integer ASP_TRUE = 1;

	public static final Integer ASP_FALSE = 0;
	
	public static final Boolean TS_TRUE = Boolean.TRUE;
	
	public static final Boolean TS_FALSE = Boolean.FALSE;
	
	public static final Integer VT_TRUE = 1;
	
	public static final Integer VT_FALSE = 0;
	
	public static final String JSON_COLUMN = "column";
	
	public static final String JSON_SUGGESTIONSTARTINDEX = "ssi";
	
	public static final String JSON_SUGGESTIONENDINDEX = "sei";
	
	public static final String JSON_CURRENTPHRASE = "currentPhrase";
	
	public static final String JSON_NEXTPHRASE = "nextPhrase";
	
	public static final String JSON_QUERY = "query";
	
	public static final String JSON_CURRENTQUERY = "currentquery";
	
	public static final String JSON_CURRENTENTEREDQUERYTOKENS = "eqt";
	
	public static final String JSON_PREVENTEREDQUERYTOKENS = "peqt";
	
	public static final String JSON_SUGGESTIONS = "sug";
	
	public static final String JSON_TABLE_VS_COLUMNS = "tc";

	public static final String JSON_PRIROTIZEDCATEGORIES = "pc";
	
	public static final String JSON_ERROR = "er";
	
	public static final String JSON_TOKENTYPE = "tt";
	
	public static final String JSON_TOKENVALUE = "tv";
	
	public static final String JSON_ISVALIDTOKEN = "vt";

	public static final String JSON_ISTOKENSELECTED = "ts";
	
	public static final String JSON_PARTIALCOLUMNNAME = "partialColumnName";
	
	public static final String JSON_UNKNOWN = "unknown";
	
	public static final String JSON_TOKENVALUENER = "ner";
	
	public static final String JSON_HIDETOKEN = "hideToken";
	
	public static final String JSON_MEASURE_FUNCTION = "measureFunction";
	
	public static final String JSON_DATE_FUNCTION = "dateFunction";
	
	public static final String JSON_TOKENTYPE_OTHER = "other";
	
	public static final String JSON_COLUMNDETAILS = "columnDetails";

	public static final String JSON_COLUMNNAME = "cn";
	
	public static final String JSON_COLUMNID = "cid";
	
	public static final String JSON_ISSYNONYM = "isSynonym";
	
	public static final String JSON_METADATA = "md";
	
	public static final String JSON_AREALTERNATESUGGESTIONSPOSSIBLE = "asp";
	
	public static final String JSON_ISDATA = "isData";
	
	public static final String JSON_INVALIDTOKENVALUE = "itv";
	
	public static final String JSON_INVALIDCRITERIAENTITY = "vce";
	
	public static final String JSON_COLUMNTYPE="ct";
	
	public static final String JSON_COLUMNPROPERTY="cp";
	
	/**
	 * Has the same value as JSON_SYNONYMS further down, so both names map to the key syn.
	 */
	public static final String JSON_COLUMNSYNONYMS="syn";

	/**
	 * Token type codes form an unbroken range from 0 to 21, with each value used once; a new type
	 * can take the next free number, 22, without changing the meaning of the existing codes.
	 */
	public static final Integer TYPE_DIMENSION_CODE = 0;
	
	public static final Integer TYPE_DATEFUNCTION_CODE = 1;
	
	public static final Integer TYPE_MEASURE_CODE = 2;
	
	public static final Integer TYPE_GROUP_CODE = 3;
	
	public static final Integer TYPE_CRITERIA_CODE = 4;
	
	public static final Integer TYPE_NEGATION_CODE = 5;
	
	public static final Integer TYPE_DATECRITERIA_CODE = 6;
	
	public static final Integer TYPE_TOPBOTTOM_CODE = 7;
	
	public static final Integer TYPE_NUMERICCRITERIA_CODE = 8;
	
	public static final Integer TYPE_RANGE_CODE = 9;
	
	public static final Integer TYPE_GREATER_CODE = 10;
	
	public static final Integer TYPE_LESSER_CODE = 11;
	
	public static final Integer TYPE_FUNCTION_CODE = 12;
	
	public static final Integer TYPE_CRITERIAKEY_CODE = 13;
	
	public static final Integer TYPE_SORT_CODE = 14;
	
	public static final Integer TYPE_REPORTTYPE_CODE = 15;
	
	public static final Integer TYPE_TABLE_CODE = 16;
	
	public static final Integer TYPE_OTHER_CODE = 17;
	
	public static final Integer TYPE_WINDOWFUNCTION_CODE = 18;

    public static final Integer TYPE_QUERYSUGGESTION = 19;
	
    public static final Integer TYPE_COLUMN = 20;
    
    public static final Integer TYPE_WHTYPE=21;
	
	/**
	 * Column data type codes run from 0 to 16 with no gaps, and NO_TYPE_CODE is the last.
	 */
	public static final Integer PLAIN_CODE = 0;
	
	public static final Integer MULTI_LINE_CODE = 1;
	
	public static final Integer EMAIL_CODE = 2;
	
	public static final Integer URL_CODE = 3;

	public static final Integer AUTO_CODE = 4;

	public static final Integer NUMBER_CODE = 5;
	
	public static final Integer POSITIVE_NUMBER_CODE = 6;
	
	public static final Integer DECIMAL_NUMBER_CODE = 7;
	
	public static final Integer CURRENCY_CODE = 8;
	
	public static final Integer PERCENT_CODE = 9;
	
	public static final Integer GEO_CODE = 10;
	
	public static final Integer DATE_CODE = 11;
	
	public static final Integer BOOLEAN_CODE = 12;
	
	public static final Integer PERSON_CODE = 13;
	
	public static final Integer ORG_CODE = 14;
	
	public static final Integer ENUM_CODE = 15;
	
	public static final Integer NO_TYPE_CODE = 16;


	public static final String JSON_TESTCASE_ADDITION_TIME = "testCaseAdditionTime";
	
	/**
	 * Among the UI template codes, UITEMPLATE_NO_TABLE_COLUMN_CODE is null rather than a number.
	 * It must be tested with == null or Objects.equals, because unboxing it to int, or calling
	 * equals on it, throws NullPointerException.
	 */
	public static final Integer UITEMPLATE_TABLE_CODE = 0;
	
	public static final Integer UITEMPLATE_TABLECOLUMN_CODE = 1;
	
	public static final Integer UITEMPLATE_NO_TABLE_COLUMN_CODE = null;

	/**
	 * Keys for table and column metadata follow. JSON_NLPTEXT and the constant after it hold
	 * upper-case values, unlike the camel-case keys around them, so lookups must use exactly these
	 * forms.
	 */
	public static final String JSON_SYNONYMS = "syn";
	public static final String JSON_TABLENAME = "tn";
	public static final String JSON_COLUMNIDMETA = "columnIDMeta";
	public static final String JSON_NLPTEXTCOLUMNIDMETA = "nlpTextColumnIDMeta";
	public static final String JSON_ZOHOTOKENSCOLUMNIDMETA = "zohoTokensColumnIDMeta";
	public static final String JSON_TABLEID = "tableID";
	public static final String JSON_NLPTEXT = "NLPTEXT";
    public static final String JSON_ZOHOTOKENS = "ZOHO_TOKENS";

	/**
	 * Input type codes are primitive int constants, unlike the boxed Integer codes above, so they
	 * are compile-time constants that can serve as switch case labels and can never be null.
	 */
	public static final int INPUT_TYPE_TEXT=0;
	public static final int INPUT_TYPE_VOICE=1;
	public static final int INPUT_TYPE_QUERY_SUGGESTION=2;
	
}
