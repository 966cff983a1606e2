/*
 * OpenNLP custom feature generator that adds dictionary-match features for each token. init loads
 * the "custom_dictionary" map, and createFeatures is then called once per token index. When the
 * sentence text changes, it matches the whole sentence against the dictionary once and stores
 * per-token START, CONTINUE, END or START_END features for each matched type. Those stored
 * features are served for later indexes of the same sentence. A between/and feature is added on
 * top. Because the cache lives in instance fields, calls for one sentence should not interleave
 * with another sentence's calls on the same instance.
 */
package com.zoho.nlp.translation.translator.datedetector.features;

import com.zoho.nlp.ner.MergeSpansInterface;
import com.zoho.nlp.ner.merge.TranslationNERMergeSpansImpl;
import com.zoho.nlp.training.NERTrainingDictionaryMatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.namefind.DictionaryNameFinder;
import opennlp.tools.util.InvalidFormatException;
import opennlp.tools.util.Span;
import opennlp.tools.util.featuregen.CustomFeatureGenerator;
import opennlp.tools.util.featuregen.FeatureGeneratorResourceProvider;

@SuppressWarnings("UseSpecificCatch")
public class CustomDictionaryFeature extends CustomFeatureGenerator {

    /**
     * Text of the last processed sentence; it starts null, so the first call always computes
     * features.
     */
    private String memory;
    /**
     * One feature list per token, aligned with token indexes of the cached sentence.
     */
    private ArrayList<ArrayList<String>> dictFeaturesArr;
    private HashMap<DictionaryNameFinder, Double> trainingDictionaryMap;

    private static final Logger LOGGER = Logger.getLogger(CustomDictionaryFeature.class.getName());

    @Override
    public void init(Map<String, String> properties, FeatureGeneratorResourceProvider resourceProvider) throws InvalidFormatException {
        try {
            // On failure the map stays null and the error is only logged; later matching errors
            // are caught in createFeatures.
            this.trainingDictionaryMap = ConstantDictionaryHandler.getConstantDictionary(ConstantDictionaryHandler.DICTIONARY_TYPE_CUSTOM_DICTIONARY);
        } catch (Exception ex) {
            Logger.getLogger(CustomDictionaryFeature.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void createFeatures(List<String> features, String[] tokens, int index, String[] previousOutcomes) {
        MergeSpansInterface translationMergeSpanImpl = new TranslationNERMergeSpansImpl();
        this.createFeatures(features, tokens, index, previousOutcomes, translationMergeSpanImpl);
    }

    /**
     * createFeatures() It generates dictionary features for training of NER for
     * a input tokens.
     *
     * @param features
     * @param tokens
     * @param index
     * @param previousOutcomes
     * @param translationMergeSpanImpl
     */
    public void createFeatures(List<String> features, String[] tokens, int index, String[] previousOutcomes, MergeSpansInterface translationMergeSpanImpl) {

        String currentSentence = array2String(tokens);
        // The comparison ignores case, so sentences that differ only in case reuse the cached
        // features.
        if (currentSentence.equalsIgnoreCase(this.memory) == Boolean.FALSE) {
            inititalizeDictionaryFeaturesArr(tokens.length);

            MergeSpansInterface mergeSpansImpl = new TranslationNERMergeSpansImpl();
            Span[] dictCombinedSpanArr = new Span[0];
            try {
                // A matching failure leaves the span array empty, so tokens get no dictionary
                // features apart from the between/and one.
                dictCombinedSpanArr = NERTrainingDictionaryMatcher.getDictionaryMatches(trainingDictionaryMap, tokens, mergeSpansImpl);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception occured while creating dictionary features for dimension", ex);
            }

            // For span (2,5,"x"), token 2 gets DICT_x_START, token 3 DICT_x_CONTINUE and token 4
            // DICT_x_END; a single-token span (3,4) gets DICT_x_START_END. Each feature is also
            // added with a "_1" suffix.
            for (Span span : dictCombinedSpanArr) {

                int start = span.getStart();
                int end = span.getEnd();
                String nerType = span.getType();
                for (int i = start; i < end; i++) {
                    // The set removes duplicates when overlapping spans repeat a feature; list
                    // order is not kept when copied back.
                    HashSet<String> currDictFeaturesArr = new HashSet<String>(this.dictFeaturesArr.get(i));

                    if (i == start) {
                        if (i == end - 1) {
                            currDictFeaturesArr.add("DICT_" + nerType + "_START_END");
                            currDictFeaturesArr.add("DICT_" + nerType + "_START_END" + "_1");
                        } else {
                            currDictFeaturesArr.add("DICT_" + nerType + "_START");
                            currDictFeaturesArr.add("DICT_" + nerType + "_START" + "_1");
                        }
                    } else if ((i > start) && (i < end - 1)) {
                        currDictFeaturesArr.add("DICT_" + nerType + "_CONTINUE");
                        currDictFeaturesArr.add("DICT_" + nerType + "_CONTINUE" + "_1");
                    } else if (i == end - 1) {
                        currDictFeaturesArr.add("DICT_" + nerType + "_END");
                        currDictFeaturesArr.add("DICT_" + nerType + "_END" + "_1");
                    }
                    this.dictFeaturesArr.set(i, new ArrayList<String>(currDictFeaturesArr));
                }
            }
            // Recorded only after every span is processed, so the cache matches the stored
            // features.
            this.memory = currentSentence;
        }
        // index must lie within the cached sentence's token count.
        features.addAll(this.dictFeaturesArr.get(index));
        addExtraFeature(tokens, index, features);
    }

    /**
     * array2String() Converts the tokens to String
     *
     * @param tokens
     * @return String formed by tokens.
     */
    private static String array2String(String[] tokens) {

        // Joins tokens with single spaces and trims the trailing one, producing the cache key
        // text.
        StringBuilder builder = new StringBuilder();
        for (String str : tokens) {
            builder.append(str).append(" ");
        }
        String sentence = builder.toString();
        sentence = sentence.trim();
        return sentence;
    }

    private void inititalizeDictionaryFeaturesArr(int size) {

        this.dictFeaturesArr = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            ArrayList<String> features = new ArrayList<>();
            this.dictFeaturesArr.add(features);
        }
    }

    /**
     * Adds has-between features to an "and" token when "between" occurs among up to five tokens
     * before it. For example, with [between, jan, and, feb] and index 2, the window spans indexes
     * 0 and 1 and finds "between"; at index 7 the window covers indexes 2 through 6. Matching is
     * case-sensitive.
     */
    private static void addExtraFeature(String[] tokens, int index, List<String> features) {
        if (tokens[index].equals("and")) {
            int startIndex = (index - 5 > 0) ? index - 5 : 0;
            Boolean hasBetween = Boolean.FALSE;
            for (int i = startIndex; i < index; i++) {
                if (tokens[i].equals("between")) {
                    hasBetween = Boolean.TRUE;
                    break;
                }
            }
            if (hasBetween) {
                features.add("has-between");
                features.add("has-between1");
            }
            return;
        }
    }
}
