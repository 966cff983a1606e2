/*
 * Generates per-token dictionary-match features for an OpenNLP name finder. On the first call for
 * a new sentence, it gathers dictionary spans. In training these come from the meta dictionaries
 * plus detected dates; otherwise they come from the thread-local DictionaryHolder's dictionary and
 * autosuggest spans, with conflicts removed. It then resolves confusions and turns each span into
 * position labels stored per token in dictFeaturesArr. Every call then appends the stored labels
 * for the requested index. init must run before createFeatures, since it fixes the mode and the
 * data sources.
 */
package com.zoho.nlp.raz.ner.features;

import com.zoho.nlp.DictionaryHolder;
import com.zoho.nlp.engine.AggregateNamedEntityRecognizer;
import com.zoho.nlp.engine.Annotation;
import com.zoho.nlp.engine.AnnotationType;
import com.zoho.nlp.ner.MergeSpansInterface;
import com.zoho.nlp.ner.merge.NERMergeSpansImpl;
import com.zoho.nlp.raz.confusion.RAZResolveConfusionsImpl;
import com.zoho.nlp.raz.confusion.ResolveConfusion;
import com.zoho.nlp.raz.ner.RAZNERUtil;
import com.zoho.nlp.threadlocal.NLPThreadLocal;
import com.zoho.nlp.training.NERTrainingDictionaryMatcher;
import com.zoho.nlp.raz.training.NERTrainingMetaDictionaryHandler;
import com.zoho.nlp.translation.translator.datedetector.DateDetector;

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

public class RAZCustomDictionaryFeature extends CustomFeatureGenerator {

    /**
     * Joined text of the sentence whose labels are held in dictFeaturesArr; starts empty so the
     * first real sentence triggers a computation.
     */
    private String memory;
    /**
     * Suffix marking a span type that stands for several tags, looked up in conflictingTagsMap by
     * the text before the suffix.
     */
    private static final String CONFLICT_ENTRY = "_conflict";

    private Boolean isTraining;
    /**
     * Training dictionaries with a Double per dictionary, handed as a whole to the training
     * matcher.
     */
    private HashMap<DictionaryNameFinder, Double> trainingDictionaryMap;
    private DictionaryHolder dictionaryHolder;

    /**
     * Maps a base tag to every tag that should be emitted for a conflict span; only filled in
     * training mode.
     */
    private HashMap<String, String[]> conflictingTagsMap;
    /**
     * One label list per token index of the cached sentence; replaced whenever a new sentence
     * arrives.
     */
    private ArrayList<ArrayList<String>> dictFeaturesArr;
    private static final Logger LOGGER = Logger.getLogger(RAZCustomDictionaryFeature.class.getName());

    @Override
    public void init(Map<String, String> map, FeatureGeneratorResourceProvider fgrp) throws InvalidFormatException {

        LOGGER.log(Level.FINE, "CustomDictionaryFeature.initialize");

        memory = "";
        isTraining = Boolean.FALSE;
        Object threadLocalDictionaryHolder = NLPThreadLocal.getAttribute("NLP_THREADLOCAL_DICTIONARY_HOLDER");
        if (threadLocalDictionaryHolder != null && threadLocalDictionaryHolder instanceof DictionaryHolder) {
            Boolean trainingMode = ((DictionaryHolder) threadLocalDictionaryHolder).getTrainingMode();
            if (trainingMode != null && trainingMode) {
                isTraining = Boolean.TRUE;
                try {
                    LOGGER.log(Level.INFO, "Loading Meta Dictionaries for Training");
                    trainingDictionaryMap = NERTrainingMetaDictionaryHandler.getNERDictionary();
                    conflictingTagsMap = NERTrainingMetaDictionaryHandler.getConflictingTagsMap();
                } catch (Exception ex) {
                    Logger.getLogger(RAZCustomDictionaryFeature.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else {
                LOGGER.log(Level.FINE, "Initializing features dictionaries for user DB");
                try {
                    dictionaryHolder = (DictionaryHolder) threadLocalDictionaryHolder;
                } catch (Exception ex) {
                    LOGGER.log(Level.WARNING, "Exception in reading dictionary data");
                }
            }
        }
    }

    @Override
    public void createFeatures(List<String> features, String[] tokens, int index, String[] previousOutcomes) {
        LOGGER.log(Level.FINE, "Adding Dictionary features");

        String currentSentence = array2String(tokens);
        // The comparison ignores case, so "Show Sales" followed by "show sales" reuses the first
        // sentence's labels.
        if (currentSentence.equalsIgnoreCase(memory) == Boolean.FALSE) {
            // Reset first so labels from the previous sentence cannot leak into this one.
            inititalizeDictionaryFeaturesArr(tokens.length);

            AggregateNamedEntityRecognizer rs = new AggregateNamedEntityRecognizer();

            ResolveConfusion resolveConfusionsImpl = new RAZResolveConfusionsImpl();// interface ResolveConfusion and its implementation RAZResolveConfusionsImpl
            MergeSpansInterface mp = new NERMergeSpansImpl(isTraining);

            // Starts empty so a failure caught in either branch still hands an array to the
            // confusion resolver.
            Span[] dictCombinedSpanArr = new Span[0];
            if (isTraining) {
                try {
                    // Detected dates go to the matcher together with the dictionaries, so both
                    // take part in its span matching.
                    Span[] dateSpanArr = DateDetector.detectDatesWithDictionaryProbability(tokens);

                    dictCombinedSpanArr = NERTrainingDictionaryMatcher.getDictionaryMatches(trainingDictionaryMap, tokens, dateSpanArr, mp);

                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception occured while creating dictionary features for dimension", ex);
                }
            } else {
                try {
                    Span[] dictionarySpanArr = dictionaryHolder.getDictionarySpanArr();
                    Span[] autosuggestSpanArr = removeOtherTags(dictionaryHolder.getAutoSugestSpanArr());

                    ArrayList<Annotation> allAnnotations = new ArrayList<>();

                    allAnnotations.addAll(RAZNERUtil.spanToAnnotation(dictionarySpanArr, AnnotationType.DICTIONARY));
                    allAnnotations.addAll(RAZNERUtil.spanToAnnotation(autosuggestSpanArr, AnnotationType.AUTOSUGGEST));

                    // Conflicts are removed across both sources together, before converting the
                    // annotations back to spans.
                    RAZNERUtil.removeConflicts(allAnnotations);

                    dictCombinedSpanArr = RAZNERUtil.annotationToSpanArr(allAnnotations);

                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception occured while creating dictionary features for measure", ex);
                }
            }

            // Confusion resolution runs in both modes, on whatever the branch produced.
            dictCombinedSpanArr = resolveConfusionsImpl.resolveNERConfusions(tokens, dictCombinedSpanArr);

            for (Span span : dictCombinedSpanArr) {

                int start = span.getStart();
                int end = span.getEnd();
                String type = span.getType();

                String[] nerTypesArr = new String[]{type};

                //handle conflict. Example : STYLE_conflict = ITEM, STYLE, where
                //ITEM and STYLE are conflicting tags
                if (isTraining && type.contains(CONFLICT_ENTRY)) {

                    // split keeps only the text before the first occurrence of the suffix; that
                    // base tag is the map key.
                    String nerType = type.split(CONFLICT_ENTRY)[0];
                    if (conflictingTagsMap != null) {
                        nerTypesArr = conflictingTagsMap.get(nerType);
                    }
                }

                for (String nerType : nerTypesArr) {

                    // Span end is exclusive: a span 2..5 labels token 2 START, 3 CONTINUE and 4
                    // END, while a span 2..3 gives token 2 START_END.
                    for (int i = start; i < end; i++) {

                        // Copying through a HashSet drops duplicate labels when overlapping spans
                        // produce the same one, but the list order is not kept.
                        HashSet<String> currDictFeaturesArr = new HashSet(dictFeaturesArr.get(i));

                        //Assiging Start for the first Word
                        if (i == start) {
                            if (i == end - 1) {
                                currDictFeaturesArr.add("DICT_" + nerType + "_START_END");
                            } else {
                                currDictFeaturesArr.add("DICT_" + nerType + "_START");
                            }
                        } //Assiging continue for middle Word
                        else if (i > start && i < (end - 1)) {
                            currDictFeaturesArr.add("DICT_" + nerType + "_CONTINUE");
                        } //Assiging end for the last Word
                        else if (i == (end - 1)) {
                            currDictFeaturesArr.add("DICT_" + nerType + "_END");
                        }

                        dictFeaturesArr.set(i, new ArrayList(currDictFeaturesArr));
                    }
                }
            }

            // Recorded only after all labels are built, so later calls for this sentence skip
            // straight to addFeatures.
            memory = currentSentence;

        }

        // Runs on every call, whether or not the labels were just rebuilt.
        addFeatures(features, index, tokens, previousOutcomes);
    }

    private void addFeatures(List<String> features, int index, String[] tokens, String[] previousOutcomes) {

        // The index must be within the cached sentence's token count.
        ArrayList<String> dictFeatures = dictFeaturesArr.get(index);

        if (dictFeatures.size() > 0) {
            for (String feature : dictFeatures) {
                features.add(feature);
            }
        }
    }

    /**
     * Adds "has-topbottom" at most once, on the first previous outcome equal to "topbottom-start".
     */
    private static void addTopBottomFeature(List<String> features, String[] previousOutcomesArr) {

        String topBotFeature = "topbottom-start";

        for (String prevOutcome : previousOutcomesArr) {

            if (prevOutcome.equals(topBotFeature)) {
                features.add("has-topbottom");
                break;
            }
        }
    }

    private void inititalizeDictionaryFeaturesArr(int size) {
        // Filling one empty list per token makes set(i, …) valid for every index a span can cover.
        dictFeaturesArr = new ArrayList<>();

        for (int i = 0; i < size; i++) {
            dictFeaturesArr.add(new ArrayList<>());
        }
    }

    /**
     * Returns the tokens joined by single spaces, trimmed.
     *
     * @param tokens
     * @return sentence
     */
    private static String array2String(String tokens[]) {

        StringBuilder sb = new StringBuilder();

        for (String s : tokens) {
            sb.append(s);
            sb.append(" ");
        }

        String sentence = sb.toString();
        // trim removes the space appended after the last token, e.g. ["a","b"] gives "a b".
        sentence = sentence.trim();

        return sentence;
    }

    /**
     * Keeps spans whose type is not exactly "other" (case-sensitive); a null input gives an empty
     * array.
     */
    public Span[] removeOtherTags(Span[] spanArr) {

        ArrayList<Span> spanList = new ArrayList();

        if (spanArr != null) {
            for (Span span : spanArr) {
                String type = span.getType();
                if (!type.equals("other")) {
                    spanList.add(span);
                }
            }
        }

        return spanList.toArray(new Span[spanList.size()]);
    }

    /**
     * Adaptive hooks do nothing; no data is carried between documents.
     */
    public void updateAdaptiveData(String[] tokens, String[] outcomes) {
    }

    public void clearAdaptiveData() {
    }
}
