/*
 * Finds dictionary matches in a tokenized sentence by combining spans from database metadata,
 * column data and constant dictionaries with any spans already supplied, then merging overlaps
 * through a MergeSpansInterface. The overloads chain down to the eight-parameter method, which
 * runs the lookups on either the raw tokens or a preprocessed re-tokenization. The seven-parameter
 * method that takes existing spans runs the raw pass. When preprocessing alters the sentence, it
 * also runs a preprocessed pass, whose spans DictionaryUtil maps back to original token positions
 * before both results are merged again.
 */
package com.zoho.nlp.datamodel.dict;

import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.datamodel.data.ColumnDataAPI;
import com.zoho.nlp.datamodel.data.NLPDMData;
import com.zoho.nlp.datamodel.meta.NLPDMMeta;
import com.zoho.nlp.matchfinder.data.DataDictSpan;
import com.zoho.nlp.matchfinder.dbdata.DBDataDictSpan;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaDictSpan;
import com.zoho.nlp.ner.MergeSpansInterface;
import com.zoho.nlp.treedatastructure.TreeUtil;
import com.zoho.nlp.util.NLPUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

public class NERDictMatcher {

    private static final Logger LOGGER = Logger.getLogger(NERDictMatcher.class.getName());

    /**
     * Uses the service's default merge implementation; any failure, including one while obtaining
     * it, is logged and yields an empty array.
     */
    public static Span[] getDictionaryMatches(String[] tokens, Boolean useStemmer, Long dbID, Long groupID, Boolean usePartialMatches) {
        
        try {
            MergeSpansInterface mergeSpanImpl = NLPUtil.getDefaultMergeSpansImplForService();
            return getDictionaryMatches(tokens, useStemmer, mergeSpanImpl, dbID, groupID, usePartialMatches);
        } 
        catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while finding spans using NERDictionaryMathcer", e); //No I18N
        }     
        return new Span[0];
    }

    /**
     * Starts with no existing spans, and a caught failure is logged and gives an empty array.
     */
    public static Span[] getDictionaryMatches(String[] tokens, Boolean useStemmer, MergeSpansInterface mergeSpanImpl, Long dbID, Long groupID, Boolean usePartialMatches) {
        try {
            return getDictionaryMatches(tokens, new Span[0], useStemmer, mergeSpanImpl, dbID, groupID, usePartialMatches);
        } 
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while finding spans using NERDictionaryMathcer", e);  //No I18N     
        }
        return new Span[0];
    }

    public static Span[] getDictionaryMatches(String[] tokens, Span [] existingNERSpanArr, Boolean useStemmer, MergeSpansInterface mergeSpanImpl, Long dbID, Long groupID, Boolean usePartialMatcehs) {
        Span[] nerSpanArr = new Span[0];
        try {
            // The raw pass comes first: its spans index the original tokens directly, and the
            // existing spans are merged in here.
            nerSpanArr = getDictionaryMatches(tokens, existingNERSpanArr, useStemmer, mergeSpanImpl, Boolean.FALSE, dbID, groupID, usePartialMatcehs);
            String currentSentence = DataModelUtil.arrayToString(tokens);

            // The second pass runs only when preprocessing the joined sentence changes it.
            Boolean canBePreProcessed = DictionaryUtil.preProcessCheck(currentSentence); 
            if(canBePreProcessed) { 
                // The HashSet drops spans that both passes found before they are merged.
                Set<Span> nerSpanList = new HashSet();
                nerSpanList.addAll(Arrays.asList(nerSpanArr));
                nerSpanList.addAll(Arrays.asList(getDictionaryMatches(tokens, useStemmer, mergeSpanImpl, canBePreProcessed, dbID, groupID, usePartialMatcehs)));
                nerSpanArr = mergeSpanImpl.mergeSpans(nerSpanList.toArray(new Span[nerSpanList.size()]));
            }
        }
        catch(Exception e) {
            // Any failure falls back to a single raw pass without the existing spans.
            nerSpanArr = getDictionaryMatches(tokens, useStemmer, mergeSpanImpl, Boolean.FALSE, dbID, groupID, usePartialMatcehs);
        }
        return nerSpanArr;
    }

    public static  Span[] getDictionaryMatches(String[] tokens, Boolean useStemmer, MergeSpansInterface mergeSpanImpl, Boolean canBePreProcessed, Long dbID, Long groupID, Boolean usePartialMatcehs) { 
        return getDictionaryMatches(tokens, new Span[0], useStemmer, mergeSpanImpl, canBePreProcessed, dbID, groupID, usePartialMatcehs);
    }
        
    /**
     * Spans from every source index dictionaryTokens, so in the preprocessed case they are mapped
     * back before returning. On failure the method logs and returns nerSpanArr as last assigned,
     * which is empty unless the failure came after the collected spans were assigned.
     */
    public static Span[] getDictionaryMatches(String[] tokens, Span [] existingNERSpanArr, Boolean useStemmer, MergeSpansInterface mergeSpanImpl, Boolean canBePreProcessed, Long dbID, Long groupID, Boolean usePartialMatches) {

        Span[] nerSpanArr = new Span[0]; 
        NLPUtil.getNLPInterpreterImpl();
        NLPDMMeta nlpDMMeta = NLPUtil.getNLPDMMetaImpl();
        NLPDMData nlpDMData = NLPUtil.getNLPDMDataImpl();
        try {     
            Set<Span> dictSpanArr = new HashSet();
            String [] dictionaryTokens; 
            // Joins, preprocesses and re-splits the tokens on whitespace, so the token count can
            // differ from that of tokens.
            if(canBePreProcessed) {  
                String currentSentence = DataModelUtil.arrayToString(tokens);
                String preprocessedQuery = TreeUtil.preProcessValue(currentSentence);              
                dictionaryTokens = preprocessedQuery.split("\\s+");  //No i18n               
            }
            else {
                dictionaryTokens = tokens;
            }           
            DBMetaDictSpan metDictSpans = null;
            DBDataDictSpan dataDictSpans = null;
            DataDictSpan constantDictSpans = null;
            
            // Metadata and column-data lookups run only when dbID is non-null, and groupID is
            // passed through as it is, possibly null; constant dictionaries are consulted in every
            // case.
            if(dbID != null && groupID != null) {
                metDictSpans = DataModelAPI.getDictionarySpans(dictionaryTokens, Boolean.FALSE, useStemmer, dbID, groupID);
            }
            else if(dbID != null) {
                metDictSpans = DataModelAPI.getDictionarySpans(dictionaryTokens, Boolean.FALSE, useStemmer, dbID, groupID);
            }
            
            if(dbID != null && groupID != null) {
                dataDictSpans = ColumnDataAPI.getDictSpans(dictionaryTokens, Boolean.FALSE, useStemmer, dbID, groupID);
            }
            else if(dbID != null) {
                dataDictSpans = ColumnDataAPI.getDictSpans(dictionaryTokens, Boolean.FALSE, useStemmer, dbID, groupID);
            }
            
            constantDictSpans = NLPConstantDictionaryUtil.getConstantDictSpans(dictionaryTokens, Boolean.FALSE, useStemmer);
           
            
            if(metDictSpans != null) {
                Span[] metaSpans = nlpDMMeta.getDictMetaSpansForNER(metDictSpans.getSpanMetaDictSpanCategoryMap(), usePartialMatches);
                updateSpansForTokens(metaSpans, dictSpanArr);
            }
            // When getNLPDMDataImpl returns null, column-data matches are skipped.
            if (dataDictSpans != null && nlpDMData != null) {
                Span[] dataSpans = nlpDMData.getDictDataSpansForNER(dataDictSpans.getSpanVSDataDictSpanCategoryMap(), usePartialMatches);
                updateSpansForTokens(dataSpans, dictSpanArr);
            }
            if(constantDictSpans != null) {
                Span[] orgTokensConstantsSpanArr = NLPConstantDictionaryUtil.getExactlyMatchedConstantDictSpans(constantDictSpans, usePartialMatches);
                updateSpansForTokens(orgTokensConstantsSpanArr, dictSpanArr);
            } 
            // Existing spans are added before merging, so that mergeSpans resolves their overlaps
            // with the dictionary matches.
            if(existingNERSpanArr != null) { 
                Collections.addAll(dictSpanArr, existingNERSpanArr); 
            }     
            nerSpanArr = dictSpanArr.toArray(new Span[dictSpanArr.size()]);
            nerSpanArr = mergeSpanImpl.mergeSpans(nerSpanArr); 
            // Sorted into Span's natural order after merging.
            Arrays.sort(nerSpanArr); 
            if(canBePreProcessed) {  
                // Converts indices from dictionaryTokens back to tokens; spans that do not line up
                // with original token boundaries are dropped there.
                nerSpanArr = DictionaryUtil.rebuildSpanArr(tokens , dictionaryTokens, nerSpanArr);      
            }                
        } 
        catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while finding spans using NERDictionaryMathcer", e); //No I18N
        }
        return nerSpanArr; 
    }   
  
    /**
     * Adds a copy of each span, with the same start, end, type and probability, to the set; a null
     * array adds nothing, and spans that are equal collapse into one.
     */
    private static void updateSpansForTokens(Span[] orgSpanArr, Set<Span> dictSpanArr) {
        if (orgSpanArr != null) {
            for (Span span : orgSpanArr) {
                int start = span.getStart();
                int end = span.getEnd();
                Double probability = span.getProb();
                String type = span.getType();

                dictSpanArr.add( new Span(start, end, type, probability));
            }
        }
    }
    
}
