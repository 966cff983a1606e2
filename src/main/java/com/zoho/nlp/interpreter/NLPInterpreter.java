/*
 * Declares the pluggable interpretation steps that NLPInterpreterUtil obtains through
 * NLPUtil.getNLPInterpreterImpl, together with relation lookup, spelling-correction length and
 * unstructured-query hooks, all within an NLPRequestContext.
 */
package com.zoho.nlp.interpreter;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.NLPDetails;
import com.zoho.nlp.NLPRequestContext;
import com.zoho.nlp.datamodel.meta.NLPCluster;
import com.zoho.nlp.datamodel.meta.RelationalInformation;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.query.NLPQuery;
import com.zoho.nlp.querydetails.QueryDetails;
import com.zoho.nlp.querydetails.Sentence;
import com.zoho.nlp.unstructured.StrQryInfo;

import java.util.Map;

import opennlp.tools.util.Span;

public abstract class NLPInterpreter extends NLPRequestContext {

    /**
     * This method will give relation between the entities. The relation is returned using an object of type RelationalInformation
     *
     * @param entities
     *            entities
     * @param nlpCluster
     *            nlpCluster
     * @return relational information
     */
    public abstract RelationalInformation getRelationalInformation(EntityInfo[] entities, NLPCluster nlpCluster);

    public abstract Integer getMinCharactersToMatchForSpellingCorrection();

    /**
     * Its keys serve as the spans already identified by the previous pass, and the whole map is
     * passed into processSentence when a further pass refines the query.
     */
    public abstract Map<Span, MetaDataInfo[]> getPreferredSpanMetaDataInfoForMultiPass(Sentence sentence,
            MapperCombination mapperCombination);

    /**
     * Receives the NLPDetails already ranked and trimmed by getNLPDetails, and returns the queries
     * that interpret hands back unchanged.
     */
    public abstract NLPQuery[] generateNLPQuery(QueryDetails queryDetails, NLPDetails[] nlpDetailsArr,
            Boolean isAutoSuggestFlow,  Long zdbID, Long clusterID);

    public abstract StrQryInfo getStrQryInfo( String[] stringTokens, Span[] usedNERSpans, Span[] chunkSpans, Boolean flagForAutoSuggest, Long zdbID, Long clusterID );

}
