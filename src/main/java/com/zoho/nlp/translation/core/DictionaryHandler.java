/*
 * Loads and caches the date, numeric and top/bottom criteria dictionaries, each parsed from an XML
 * file by DictionaryHandlerUtil into a map from DictionaryNameFinder to weight. The same parse
 * fills a static pattern map for that criteria, keyed by each group's default value. The regex
 * name-finder getters build a RegexNameFinder from that map on first request and return the same
 * instance afterward, so loading the dictionary first means the map already holds its patterns
 * when the finder is built. All public methods are static synchronized and so share one class-wide
 * lock.
 */
package com.zoho.nlp.translation.core;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.translation.TranslationEngine;
import com.zoho.nlp.translation.model.TranslationModelConstants;
import com.zoho.nlp.translation.model.TranslationModelUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import opennlp.tools.namefind.DictionaryNameFinder;
import opennlp.tools.namefind.RegexNameFinder;

import org.json.JSONException;

public class DictionaryHandler {
    
    /**
     * Null until the matching load succeeds; this null check is what keeps each load to a single
     * run.
     */
    public static HashMap<DictionaryNameFinder, Double> dateCriteriaDictionary = null;
    public static HashMap<DictionaryNameFinder, Double> numericCriteriaDictionary = null;
    public static HashMap<DictionaryNameFinder, Double> topBottomCriteriaDictionary = null;

    /**
     * Created eagerly so the loaders can add to them during parsing; each value holds the regexes
     * of one default value.
     */
    public static HashMap<String, Pattern[]> dateCriteriaPatternMap = new HashMap<String, Pattern[]>();
    public static HashMap<String, Pattern[]> numericCriteriaPatternMap = new HashMap<String, Pattern[]>();
    public static HashMap<String, Pattern[]> topBottomCriteriaPatternMap = new HashMap<String, Pattern[]>();

    /**
     * Built lazily by the getters below and then reused.
     */
    public static RegexNameFinder dateCriteriaNameFinder = null;
    public static RegexNameFinder numericCriteriaNameFinder = null;
    public static RegexNameFinder topBottomCriteriaNameFinder = null;
    
    private static final Logger LOGGER = Logger.getLogger(DictionaryHandler.class.getName());
    
    /**
     * A null file returns without loading anything, and types other than the three criteria types
     * are ignored; unlike the getters, there is no fallback to a configured path.
     */
    public static synchronized void loadTranslationDictionary(String dictFile, TranslationEngine.TranslationType translationType) throws NLPException {
        if (dictFile == null) {
            return;
        }
        
        switch (translationType) {
            case DATE_CRITERIA:
                loadDateCriteriaDictionary(dictFile);
                break;
            case NUMERIC_CRITERIA:
                loadNumericCriteriaDictionary(dictFile);
                break;
            case TOP_BOTTOM_CRITERIA:
                loadTopBotCriteriaDictionary(dictFile);
                break;
            default:
                break;
        }
    }
    
    /**
     * Creates the finder from dateCriteriaPatternMap on the first call and returns that same
     * instance on every later call.
     */
    public static synchronized RegexNameFinder getDateCriteriaNameFinder(String file) throws Exception{
        if(dateCriteriaNameFinder == null){
            dateCriteriaNameFinder = new RegexNameFinder(dateCriteriaPatternMap);
        }
        return dateCriteriaNameFinder;
    }
    
    public static synchronized RegexNameFinder getNumericCriteriaNameFinder(String file) throws Exception{
        if(numericCriteriaNameFinder == null){
            numericCriteriaNameFinder = new RegexNameFinder(numericCriteriaPatternMap);
        }
        return numericCriteriaNameFinder;
    }
     public static synchronized RegexNameFinder getTopBottomCriteriaNameFinder(String file) throws Exception{
        if(topBottomCriteriaNameFinder == null){
            topBottomCriteriaNameFinder = new RegexNameFinder(topBottomCriteriaPatternMap);
        }
        return topBottomCriteriaNameFinder;
    }
    
    
    /**
     * When file is null the path comes from the configured date dictionary property; once the
     * dictionary is cached, a later call with another path still returns the first dictionary.
     */
    public static synchronized HashMap<DictionaryNameFinder, Double> getDateCriteriaDictionary(String file) throws JSONException, Exception {
        if (dateCriteriaDictionary == null) {
            String dateDictFile = file;
            if(dateDictFile == null){
                dateDictFile = TranslationModelUtil.getPathForProperty(TranslationModelConstants.TRANSLATION_DATEDICTIONARY_FILE);
            }
            loadDateCriteriaDictionary(dateDictFile);
        }
        return dateCriteriaDictionary;
    }
    
    /**
     * Loads only once; the map is assigned only after parsing succeeds, so a failed load is
     * retried by a later call.
     */
    public static synchronized void loadDateCriteriaDictionary(String file) throws NLPException {
        if (dateCriteriaDictionary == null) {
            HashMap<DictionaryNameFinder, Double> dict = new HashMap<DictionaryNameFinder, Double>();
            DictionaryHandlerUtil.extractAndAddSynonymsToDict(file, dict, dateCriteriaPatternMap);
            dateCriteriaDictionary = dict;
        } 
    }
    
    /**
     * Same caching as the date getter, with the numeric dictionary property as the fallback path.
     */
    public static synchronized HashMap<DictionaryNameFinder, Double> getNumericCriteriaDictionary(String file) throws JSONException, Exception{
        if (numericCriteriaDictionary == null) {
            String numericDictFile = file;
            if(numericDictFile == null){
                numericDictFile = TranslationModelUtil.getPathForProperty(TranslationModelConstants.TRANSLATION_NUMERICDICTIONARY_FILE);
            }
            loadNumericCriteriaDictionary(numericDictFile);
        }
        return numericCriteriaDictionary;
    }

    /**
     * After a successful load a second call does nothing, even with a different file; the map is
     * published only once extractAndAddSynonymsToDict returns.
     */
    public static synchronized void loadNumericCriteriaDictionary(String file) throws NLPException {
        if (numericCriteriaDictionary == null) {
            HashMap<DictionaryNameFinder, Double> dict = new HashMap<DictionaryNameFinder, Double>();
            DictionaryHandlerUtil.extractAndAddSynonymsToDict(file, dict, numericCriteriaPatternMap);
            numericCriteriaDictionary = dict;
        }
    }
    
    /**
     * This getter is synchronized, like its siblings and the load it calls.
     */
    public static synchronized HashMap<DictionaryNameFinder, Double> getTopBotCriteriaDictionary(String file) throws JSONException, Exception{
        if (topBottomCriteriaDictionary == null) {
            String topBottomDictFile = file;
            // Falls back to the top/bottom dictionary property only when no file is given.
            if(topBottomDictFile == null){
                topBottomDictFile = TranslationModelUtil.getPathForProperty(TranslationModelConstants.TRANSLATION_TOPBOTTOMDICTIONARY_FILE);
            }
            loadTopBotCriteriaDictionary(topBottomDictFile);
        }

        return topBottomCriteriaDictionary;
    }

    /**
     * Same once-only load as the date and numeric loaders, feeding topBottomCriteriaPatternMap.
     */
    public static synchronized void loadTopBotCriteriaDictionary(String file) throws NLPException {
        if (topBottomCriteriaDictionary == null) {
            HashMap<DictionaryNameFinder, Double> dict = new HashMap<DictionaryNameFinder, Double>();
            DictionaryHandlerUtil.extractAndAddSynonymsToDict(file, dict, topBottomCriteriaPatternMap);
            topBottomCriteriaDictionary = dict;
        }
    }
    
    /**
     * General form that leaves the static fields alone: dictionaryMap is only read to decide
     * whether to load, and a non-null map comes back unchanged, so the caller must keep the
     * returned map. Its fallback path comes from getCanonicalPathForAppProp rather than
     * getPathForProperty.
     */
    public static synchronized HashMap<DictionaryNameFinder, Double> getCriteriaDictionary(String file, HashMap<DictionaryNameFinder, Double> dictionaryMap, String translationModelConstants, HashMap<String, Pattern[]> criteriaPatternMap) {
        if (dictionaryMap == null) {
            dictionaryMap = new HashMap<DictionaryNameFinder, Double>();
            try {                
                String dictFile;
                if(file != null){
                    dictFile = file;
                }
                else{                    
                    dictFile = TranslationModelUtil.getCanonicalPathForAppProp(translationModelConstants);
                }
                DictionaryHandlerUtil.extractAndAddSynonymsToDict(dictFile, dictionaryMap, criteriaPatternMap);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Failed to load " + translationModelConstants + " dictionary");
            }
        }
        return dictionaryMap;
    }

}
