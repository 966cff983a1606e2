/*
 * Collects the string keys that name parts of a query: dimensions, measures, criteria, spans, sort
 * and window-function details, entity info and token lists. The first group uses readable
 * camelCase keys. The groups prefixed QDENTITYINFO, QDCRITERIA, QDSUBHOLDER, QDDIMENSION,
 * QDMEASURE, QD and QD_SENTENCE mostly use codes of two to five letters. The class also implements
 * NLPQueryConstants, so that interface's constants can be reached through this class name too.
 */
package com.zoho.nlp.raz.dataholder;

import com.zoho.nlp.dataholder.NLPQueryConstants;

public class QueryConstants implements NLPQueryConstants {
    /**
     * Most values here are the camelCase spelling of the constant name, so a value can usually be
     * found from the name.
     */
    public static final String DIMENSION = "dimension";
    public static final String MEASURE = "measure";
    public static final String CRITERIA = "criteria";
    public static final String VISUALIZATION_TYPE = "visualizationType";
    public static final String TABLE_NAME = "tableName";
    public static final String COLUMN_NAME = "columnName";
    public static final String FUNCTION = "function";
    public static final String WINDOW_FUNCTION_SPAN = "windowFunctionSpan";
    public static final String COLUMN_SPAN = "columnSpan";
    public static final String COLUMN_FUNCTION_SPAN = "columnFunctionSpan";
    public static final String CRITERIA_VALUE_SPAN = "criteriaValueSpan";
    public static final String NEGATION_SPAN = "negationSpan";
    public static final String START_INDEX = "startIndex";
    public static final String END_INDEX = "endIndex";
    public static final String SPAN_TYPE = "spanType";
    public static final String WINDOW_FUNCTION = "windowFunction";
    public static final String WINDOW_FUNCTION_TYPE = "windowFunctionType";
    /**
     * The value ends in BaseCol, not BaseIndex, so trace this key by its string rather than by the
     * constant name.
     */
    public static final String WINDOW_FUNCTION_BASEINDEX = "windowFunctionBaseCol";
    public static final String IS_FORMULA_COLUMN = "isFormulaColumn";
    public static final String SORT_TYPE = "sortType";
    public static final String CRITERIA_TYPE = "criteriaType";
    public static final String CRITERIA_VALUES = "criteriaValues";
    public static final String IS_CRITERIA_INCLUDED = "isCriteriaIncluded";

    /**
     * Only the QDENTITYINFO, QD and QD_SENTENCE groups have a *_FILTER key, and each holds a full
     * name rather than a short code.
     */
    public static final String QDENTITYINFO_FILTER = "qdEntityInfoFilter";
    /**
     * Short codes repeat across groups: sp is also QDSUBHOLDER_CRITERIASPAN, and ct is both
     * QDCRITERIA_CRITERIATYPE and QD_CHUNKTYPE. Keys from two groups therefore cannot share one
     * map without colliding.
     */
    public static final String QDENTITYINFO_TOKENS = "tk";
    public static final String QDENTITYINFO_META = "mt";
    public static final String QDENTITYINFO_SPAN = "sp";
    public static final String QDENTITYINFO_ISSELECTED = "sd";
    public static final String QDENTITYINFO_ENABLETHRASHCHECK = "tc";
    public static final String QDENTITYINFO_CONVACTION = "ca";
    public static final String QDENTITYINFO_ID = "id";
    public static final String QDENTITYINFO_TYPE = "ty";

    /**
     * ft, dt and fs also appear in the QDDIMENSION and QDMEASURE groups under the same constant
     * suffixes.
     */
    public static final String QDCRITERIA_FUNCTIONTOKENS = "ft";
    public static final String QDCRITERIA_SUBHOLDERS = "sh";
    public static final String QDCRITERIA_DATATYPE = "dt";
    public static final String QDCRITERIA_CRITERIATYPE = "ct";
    public static final String QDCRITERIA_RELATEDMEASURE = "rm";
    public static final String QDCRITERIA_RELATEDDIMENSION = "rd";
    public static final String QDCRITERIA_RELATEDID = "rid";
    public static final String QDCRITERIA_NEEDTOEXCLUDE = "ex";
    public static final String QDCRITERIA_DATAMETA = "dm";
    public static final String QDCRITERIA_FUNCTIONSPAN = "fs";
    public static final String QDCRITERIA_DATASELECTED = "ds";

    /**
     * st is also QDDIMENSION_SORTTOKENS and QDMEASURE_SORTTOKENS, and sp is also
     * QDENTITYINFO_SPAN.
     */
    public static final String QDSUBHOLDER_STANDARDTOKENS = "st";
    public static final String QDSUBHOLDER_USERTOKENS = "ut";
    public static final String QDSUBHOLDER_ORIGTOKENS = "ot";
    public static final String QDSUBHOLDER_CRITERIASPAN = "sp";

    public static final String QDDIMENSION_FUNCTIONTOKENS = "ft";
    public static final String QDDIMENSION_DATATYPE = "dt";
    public static final String QDDIMENSION_SORTTOKENS = "st";
    public static final String QDDIMENSION_BESTDATECOLUMN = "bdc";
    public static final String QDDIMENSION_FUNCTIONSPAN = "fs";

    public static final String QDMEASURE_FUNCTIONTOKENS = "ft";
    /**
     * wft and wfs appear only in this group; the other measure codes reuse ones from the dimension
     * and criteria groups.
     */
    public static final String QDMEASURE_WINDOWFUNCTIONTOKENS = "wft";
    public static final String QDMEASURE_SORTTOKENS = "st";
    public static final String QDMEASURE_DATATYPE = "dt";
    public static final String QDMEASURE_FUNCTIONSPANS = "fs";
    public static final String QDMEASURE_WINDOWFUNCTIONSPANS = "wfs";

    /**
     * Top-level codes; a new one must differ from every other code in this group, and ct is
     * already taken by QD_CHUNKTYPE.
     */
    public static final String QD_FILTER = "querydetailsfilter";
    public static final String QD_ENTITYINFOS = "el";
    public static final String QD_PREFERREDMETADATA = "pmd";
    public static final String QD_DIMENSIONS = "dl";
    public static final String QD_MEASURES = "ml";
    public static final String QD_CRITERIAS = "cl";
    public static final String QD_WHTYPE = "wt";
    public static final String QD_REPORTTYPETOKENS = "rt";
    public static final String QD_USERQUERY = "uq";
    public static final String QD_STANDARDQUERY = "sq";
    public static final String QD_QRYFROMSTDTOKENS = "qfsdt";
    public static final String QD_QRYFROMSTEMMEDTOKENS = "qfsmt";
    public static final String QD_STANDARDTOKENS = "sdt";
    public static final String QD_TOKENSAFTERTOKENIZATION = "tat";
    public static final String QD_STEMMEDTOKENS = "smt";
    public static final String QD_NERSPAN = "nsp";
    public static final String QD_CHUNKSPAN = "csp";
    public static final String QD_AUTOSUGGESTSPANS = "asp";
    public static final String QD_NERTYPE = "nt";
    public static final String QD_CHUNKTYPE = "ct";
    public static final String QD_VACANTID = "vid";
    public static final String QD_ENTEREDQUERYJSON = "qj";

    /**
     * A separate sentence filter with its single key, kept apart from QD_FILTER.
     */
    public static final String QD_SENTENCE_FILTER = "qdSentenceFilter";
    public static final String QD_SENTENCE = "qs";

}
