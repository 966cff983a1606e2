/*
 * Produces part-of-speech and polarity features for a token and its neighbours in an OpenNLP
 * feature generator. Tags for a whole sentence are fetched once per new sentence, judged by a
 * case-insensitive compare with memory. In training mode they come from a file preloaded into
 * posTagsMap; otherwise the POS tagger model supplies them. mergedPOSTag then coarsens each tag.
 * createFeatures emits the current token's coarse tag, a polarity number from a word#pos lookup,
 * and prefixed tags of neighbouring tokens. init must run first to set the mode and load the map.
 */
package com.zoho.nlp.raz.ner.features;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.DictionaryHolder;
import com.zoho.nlp.datamodel.dict.constant.ConstantsDictionaryCreator;
import com.zoho.nlp.engine.POSTagger;
import com.zoho.nlp.features.CustomFastTokenClassFeatureGenerator;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.resource.models.ModelHandler;
import com.zoho.nlp.threadlocal.NLPThreadLocal;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.InvalidFormatException;
import opennlp.tools.util.featuregen.CustomFeatureGenerator;
import opennlp.tools.util.featuregen.FeatureGeneratorResourceProvider;

public class RAZCustomPOSFeature extends CustomFeatureGenerator {
    
    /**
     * Both window loops use strict bounds, so a window of 2 yields only one neighbour on each
     * side.
     */
    private static final Integer LEFT_WINDOW = 2;
    private static final Integer RIGHT_WINDOW = 2;
    /**
     * Joined text of the sentence whose tags are in posTags; repeated calls for the same sentence
     * reuse them.
     */
    private String memory = "";
    private String[] posTags;
    /**
     * Sentence text as trimmed from the training file, mapped to its tags.
     */
    private HashMap<String, String[]> posTagsMap;
    /**
     * Set only in init; stays null until init runs.
     */
    Boolean isTraining;

    private static final Logger LOGGER = Logger.getLogger(RAZCustomPOSFeature.class.getName());

    /**
     * Joins with single spaces and trims, the same form used as the posTagsMap key.
     */
    public static String array2String(String tokens[]) {
        StringBuilder sb = new StringBuilder();
        for (String s : tokens) {
            sb.append(s);
            sb.append(" ");
        }

        String sentence = sb.toString();
        sentence = sentence.trim();
        return sentence;
    }

    /**
     * Builds a new tagger on each call and tags the whole sentence with the model from
     * ModelHandler.
     */
    public String[] getPOSTags(String[] tokens)
            throws NLPException {
        POSTagger sampleposTagger = new POSTagger();
        return sampleposTagger.tag(ModelHandler.getPOSModel(), tokens);
    }
    
    private String getPOSFeature(String[] tokens, Integer index) {
        
        String curSent = array2String(tokens);
        
        // The map lookup in training is exact and case-sensitive, even though this cache check
        // ignores case.
        if (curSent.equalsIgnoreCase(memory)==Boolean.FALSE) {     
            try {  
                memory = curSent;
                if(isTraining)
                   posTags = posTagsMap.get(curSent);
                else
                   posTags = getPOSTags(tokens);
            } catch (NLPException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
        }
        String posFeature = null;
        try {
            posFeature = mergedPOSTag(posTags[index], tokens[index]);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to Find POS Features for the sentences : {0}", curSent);
        }
        posFeature = mergedPOSTag(posTags[index], tokens[index]);
        return posFeature;

    }
    
    /**
     * Looks up the key word#pos, e.g. "good#a", using the token as given; a missing key yields 0.
     */
    private Integer extractPolarity(String word, char pos) {

        HashMap<String, Integer> polarityMap = ConstantsDictionaryCreator.getPolarityMap();

        Integer polarity;

        if (polarityMap.containsKey(word+"#"+pos)) {
            polarity = polarityMap.get(word+"#"+pos);
        } else {
            polarity = null;
        }

        return polarity == null ? 0 : polarity;
    }
    
    /**
     * Collapses Penn Treebank variants, e.g. "VBD" to "VB" and "NNP" to "NN", while unlisted tags
     * such as "IN" pass through. A token whose class feature is "an" is then relabelled "AN"
     * whatever its tag.
     */
    private String mergedPOSTag(String posTag, String token) {
        String mergedPOSTag = null;
        switch (posTag) {
            case "NN":
            case "NNS":
            case "NNP":
                mergedPOSTag = "NN";
                break;
            case "VB":
            case "VBD":
            case "VBN":
            case "VBZ":
            case "VBG":
            case "VBP":
                mergedPOSTag = "VB";
                break;
            case "RP":
            case "RB":
            case "RBR":
            case "RBS":
                mergedPOSTag = "RB";
                break;
            case "JJ":
            case "JJR":
            case "JJS":
                mergedPOSTag = "JJ";
                break;
            case "CD":
                mergedPOSTag = "CD";
                break;
            case "DT":
            case "PDT":
            case "WDT":
                mergedPOSTag = "DT";
                break;
            default:
                mergedPOSTag = posTag;
                break;
        }

        String classFeature = CustomFastTokenClassFeatureGenerator.tokenFeature(token);
        switch (classFeature) {
            case "an":
                mergedPOSTag = "AN";
                break;
            default:
                break;
        }
            
        return mergedPOSTag;
    }
    
    /**
     * Maps a tag to a one-letter code for the polarity key; 'x' means no polarity is looked up.
     */
    private static char getSentiPOSTag(String posTag) {
        
        switch (posTag) {
            
            case "JJ":
            case "JJR":
            case "JJS":
                return 'a';
            case "RP":
            case "RB":
            case "RBR":
            case "RBS":
                return 'r';
            case "VB":
            case "VBD":
            case "VBN":
            case "VBZ":
            case "VBG":
            case "VBP":
            case "VERB_PHRASE":
                return 'v';
            case "IN":
                return 'p';
            default:
                LOGGER.log(Level.FINE, "Either polarity is not considered for this POS tag or invalid POS tag");
                return 'x';
                
        }
    }
    
    /**
     * It receives the merged tag: a "VBD" token becomes "VB", then 'v', then the key "word#v".
     * "NN" and "AN" map to 'x' and give 0.
     */
    private Integer getPolarityFeature(String[] tokens, Integer position) {
        
        String posTag = getPOSFeature(tokens, position);
        char sentiPOSTag = getSentiPOSTag(posTag);
        
        if (sentiPOSTag!='x') {
            return extractPolarity(tokens[position], sentiPOSTag);
        }
        
        return 0;
    }
    
    @Override
    public void createFeatures(List<String> features, String[] tokens, int index, String[] previousOutcomes) {
        LOGGER.log(Level.FINE, "Adding POS features");
        
        // Example: index 5 gives limits 3 and 7, so the loops below visit only tokens 4 and 6.
        Integer leftLimit = index - LEFT_WINDOW;
        Integer rightLimit = index + RIGHT_WINDOW;
        Integer tokenLength = tokens.length;
        
        //POS(0)
        String feature = getPOSFeature(tokens, index);
        features.add(feature);
        LOGGER.log(Level.FINE, "Adding POS feature : {0} : {1}", new Object[]{tokens[index], feature});
        
        //Polarity
        String polarityFeature = getPolarityFeature(tokens, index).toString();
        features.add(polarityFeature);
        LOGGER.log(Level.FINE, "Adding Polarity feature : {0} : {1}", new Object[]{tokens[index], polarityFeature});

        //POS Left
        for (int i = index - 1; (i >= 0 && i > leftLimit); i--) {
            feature = "PREV_POS" + (index - i) + getPOSFeature(tokens, i);
            features.add(feature);
            LOGGER.log(Level.FINE, "Adding POS feature : {0}", feature);

        }
        
        //POS Right
        for (int i = index + 1; (i < tokenLength && i < rightLimit); i++) {
            feature = "POST_POS" + (i - index) + getPOSFeature(tokens, i);
            features.add(feature);
            LOGGER.log(Level.FINE, "Adding POS feature : {0}", feature);
        }

        LOGGER.log(Level.FINE, "POS Features added");

    }
    
    @Override
    public void init(Map<String, String> map, FeatureGeneratorResourceProvider fgrp) throws InvalidFormatException {
        // Outside training posTagsMap stays null and tags come from the tagger.
        isTraining = Boolean.FALSE;
           
        Object threadLocalDictionaryHolder = NLPThreadLocal.getAttribute("NLP_THREADLOCAL_DICTIONARY_HOLDER");
        if(threadLocalDictionaryHolder != null && threadLocalDictionaryHolder instanceof DictionaryHolder)
        {
            Boolean trainingMode = ((DictionaryHolder)threadLocalDictionaryHolder).getTrainingMode();         
            if(trainingMode!=null && trainingMode)
            {
                isTraining = Boolean.TRUE;
                // The map exists before loading, so it is non-null even if the file fails to load.
                posTagsMap = new HashMap<>();
                loadPOSMap();
                
            }   
        }    
    }
    
    /**
     * Reads the file given by RAZUtil: the text before the tab is trimmed and used as the key, and
     * the text after it is split on whitespace into tags. A later line with the same sentence
     * overwrites an earlier one. Any exception ends loading and keeps the lines already read.
     */
    private void loadPOSMap(){

        BufferedReader br = null;

        try {

                String pathToFile = RAZUtil.getPathToPOSTrainFileForNER();
                LOGGER.log(Level.INFO, "Loading POS Data for Training from File : {0}", pathToFile);

                br = new BufferedReader(new FileReader(pathToFile));

                String line;

                while ((line = br.readLine()) != null) {
                        // tab separates the sentence from its space-separated POS tags
                        String[] tokens = line.split("\t");
                        posTagsMap.put(tokens[0].trim(),tokens[1].split("\\s+"));
                }

        }  catch (Exception ex) {
            Logger.getLogger(RAZCustomPOSFeature.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // Closes the reader whether loading succeeded or not; a close failure is only logged.
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(RAZCustomPOSFeature.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        
    }
    
    /**
     * Adaptive hooks do nothing; no data is carried between documents.
     */
    public void updateAdaptiveData(String[] tokens, String[] outcomes) {
    }
    
    public void clearAdaptiveData() {
    }
}
