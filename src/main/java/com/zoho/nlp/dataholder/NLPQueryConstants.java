/*
 * Holds string constants, mostly short codes, that serve as JSON property names for query-detail
 * objects; QDWhType, for example, passes the QDWHTYPE keys to Jackson's @JsonProperty.
 */
package com.zoho.nlp.dataholder;

public interface NLPQueryConstants
{
	/**
	 * The three *_FILTER values are full words rather than short codes, unlike the property keys
	 * around them.
	 */
	public static final String QD_FILTER = "querydetailsfilter";
	public static final String QD_WHTYPE = "wt";
	public static final String QD_SENTENCE = "qs";
	
	public static final String QD_CHUNKSPAN = "csp";
	public static final String QD_AUTOSUGGESTSPANS = "asp";
	public static final String QD_NERTYPE = "nt";
	public static final String QD_CHUNKTYPE = "ct";
	
	public static final String QD_ENTEREDQUERYJSON = "qj";
	
	public static final String QD_ENTITYINFOS = "el";
	public static final String QD_PREFERREDMETADATA = "pmd";
	public static final String QD_NERSPAN = "nsp";
	public static final String QD_USERQUERY = "uq";
	public static final String QD_STANDARDQUERY = "sq";
	public static final String QD_QRYFROMSTDTOKENS = "qfsdt";
	public static final String QD_QRYFROMSTEMMEDTOKENS = "qfsmt";
	public static final String QD_STANDARDTOKENS = "sdt";
	public static final String QD_TOKENSAFTERTOKENIZATION = "tat";
	public static final String QD_STEMMEDTOKENS = "smt";
	
	public static final String QD_SENTENCE_FILTER = "qdSentenceFilter";

	
	//QDEntityInfo
	public static final String QDENTITYINFO_FILTER = "qdEntityInfoFilter";
	public static final String QDENTITYINFO_TOKENS = "tk";
	public static final String QDENTITYINFO_META = "mt";
	public static final String QDENTITYINFO_SPAN = "sp";
	public static final String QDENTITYINFO_ISSELECTED = "sd";
	public static final String QDENTITYINFO_ENABLETHRASHCHECK = "tc";
	public static final String QDENTITYINFO_CONVACTION = "ca";
	public static final String QDENTITYINFO_ID = "id";
	public static final String QDENTITYINFO_TYPE = "ty";
	
	//QDWHTYpe
	public static final String QDWHTYPE_WHTYPE = "wt";
	/**
	 * QDWhType is written and read under "rs", so changing this value stops JSON saved under the
	 * old key from binding to relatedNERSpans.
	 */
	public static final String QDWHTYPE_RELATED_NER_SPANS = "rs";

}
