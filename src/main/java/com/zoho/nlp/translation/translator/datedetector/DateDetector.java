/*
 * Finds date expressions in a token array by combining a statistical name finder with dictionary
 * matches. detectDates lowercases and re-splits the tokens, then runs the "date_detector" NER
 * model over them. It also matches the tokens against the aggregate constant dictionary. The core
 * implementation then resolves conflicts between the model spans and the dictionary spans, and
 * spans typed "other" are dropped. detectDatesWithDictionaryProbability reuses that result and
 * gives every span one fixed probability. A failed dictionary step is logged and counts as no
 * matches, while an NLPException elsewhere yields an empty array.
 */
package com.zoho.nlp.translation.translator.datedetector;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.NLPCoreAPI;
import com.zoho.nlp.NLPCoreFactory;
import com.zoho.nlp.datamodel.DataModelConstants;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.engine.AggregateNamedEntityRecognizer;
import com.zoho.nlp.ner.MergeSpansInterface;
import com.zoho.nlp.ner.merge.TranslationNERMergeSpansImpl;
import com.zoho.nlp.training.NERTrainingDictionaryMatcher;
import com.zoho.nlp.translation.model.ModelHandler;
import com.zoho.nlp.translation.translator.datedetector.features.ConstantDictionaryHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.namefind.DictionaryNameFinder;
import opennlp.tools.namefind.NameFinderME;
import opennlp.tools.namefind.TokenNameFinderModel;
import opennlp.tools.util.Span;

@SuppressWarnings("UseSpecificCatch")
public class DateDetector {

    private static final Logger LOGGER = Logger.getLogger(DateDetector.class.getName());

    /**
     * Uses a new TranslationNERMergeSpansImpl as the strategy for merging dictionary matches.
     */
    public static Span[] detectDates(String[] tokensArr) {
        MergeSpansInterface translationMergeSpanImpl = new TranslationNERMergeSpansImpl();
        return detectDates(tokensArr, translationMergeSpanImpl);
    }

    /**
     * detectDates detect dates in a String[] array.
     *
     * @param tokensArr
     * @param translationMergeSpanImpl
     * @return A Span[] array of detected dateCriteria
     */
    public static Span[] detectDates(String[] tokensArr, MergeSpansInterface translationMergeSpanImpl) {
        try {
            // Returned spans index into these standardized tokens, because the joined sentence is
            // re-split on whitespace; if a token holds internal whitespace, the count can differ
            // from the caller's array.
            tokensArr = standardizeTokens(tokensArr);
            TokenNameFinderModel tokenNameFinderModel = ModelHandler.getNERModel("date_detector");
            NameFinderME nameFinder = new NameFinderME(tokenNameFinderModel);
            Span[] nerSpanArr = nameFinder.find(tokensArr);
            
            HashMap<DictionaryNameFinder, Double> trainingDictionaryMap = ConstantDictionaryHandler.getConstantDictionary(ConstantDictionaryHandler.DICTIONARY_TYPE_AGGREGATE_DICTIONARY);
            // Starts empty so that, if dictionary matching throws, conflict resolution still runs
            // with the model spans alone.
            Span[] dictSpanArr = new Span[0];
            try {
                dictSpanArr = NERTrainingDictionaryMatcher.getDictionaryMatches(trainingDictionaryMap, tokensArr, translationMergeSpanImpl);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception occured while creating dictionary features for dimension", ex);
            }
            
            new AggregateNamedEntityRecognizer();
            NLPCoreAPI nlpCoreImpl = NLPCoreFactory.getNLPCoreImpl();
            // Merges the model spans and dictionary spans into one array through the core NLP
            // implementation.
            nerSpanArr = nlpCoreImpl.resolveNERConflicts(nerSpanArr, dictSpanArr, null);
            
            // Filtering runs after conflict resolution, so an "other" span can still win a
            // conflict before being discarded here.
            nerSpanArr = removeOtherTags(nerSpanArr);
            return nerSpanArr;
        } catch (NLPException ex) {
            Logger.getLogger(DateDetector.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Reached only when an NLPException was caught above.
        return new Span[0];
    }

    /**
     * detectDatesWithDictionaryProbability detect Dates in a String[] array and
     * set its probability value same as dictionary.
     *
     * @param tokensArr
     * @return A Span[] array of detected dateCriteria with dictionary
     * probability.
     */
    public static Span[] detectDatesWithDictionaryProbability(String[] tokensArr) {

        // The array returned by detectDates is overwritten in place, so no copy is made.
        Span[] nerSpanArr = detectDates(tokensArr);
        for (int i = 0; i < nerSpanArr.length; i++) {
            Span currSpan = nerSpanArr[i];
            int start = currSpan.getStart();
            int end = currSpan.getEnd();
            String type = currSpan.getType();
            // Span is rebuilt because its probability is set through the constructor; start, end
            // and type carry over unchanged.
            Span updatedSpan = new Span(start, end, type, DataModelConstants.DEFAULT_DATE_DETECTOR_DICTIONARY_PROB);
            nerSpanArr[i] = updatedSpan;
        }
        return nerSpanArr;
    }

    /**
     * removeOtherTags remove the detected dateCriteria whose type is "other".
     *
     * @param nerSpanArr
     * @return A Span[] array of detected dateriteria whose type is "other"
     * removed.
     */
    private static Span[] removeOtherTags(Span[] nerSpanArr) {
        // Keeps span order and matches "other" exactly and case-sensitively; every span must have
        // a non-null type.
        ArrayList<Span> nerSpanList = new ArrayList<Span>();
        for (Span span : nerSpanArr) {
            String type = span.getType();
            if (!type.equals("other")) {
                nerSpanList.add(span);
            }
        }
        return nerSpanList.toArray(new Span[nerSpanList.size()]);
    }

    /**
     * For example, the sentence "Last  Month" becomes ["last", "month"]; an empty or all-blank
     * input yields a one-element array holding an empty string.
     */
    private static String[] standardizeTokens(String[] tokensArr) {
        String sentence =  DataModelUtil.arrayToString(tokensArr).trim();
        sentence = sentence.toLowerCase();
        return sentence.split("\\s+");
    }
}
