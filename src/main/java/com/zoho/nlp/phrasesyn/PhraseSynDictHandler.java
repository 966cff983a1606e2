/*
 * Keeps the phrase-synonym dictionary as lazily loaded class state: dictionary name finders with
 * their Double values, a shared pattern map, and a regex finder built over those patterns. Every
 * method is synchronized on the class. The getters load from NLPUtil's path on first use and only
 * then build the regex finder.
 */
package com.zoho.nlp.phrasesyn;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.resource.models.FileLoaderProperties;
import com.zoho.nlp.resource.models.LoaderPropertiesUtil;
import com.zoho.nlp.translation.core.DictionaryHandlerUtil;
import com.zoho.nlp.util.NLPUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import opennlp.tools.namefind.DictionaryNameFinder;
import opennlp.tools.namefind.RegexNameFinder;

import org.xml.sax.SAXException;

public class PhraseSynDictHandler {
	private final static Logger LOGGER = Logger.getLogger(PhraseSynDictHandler.class.getName());

	/**
	 * Stays null until a load finishes; it is the only loaded flag the methods check.
	 */
	public static HashMap<DictionaryNameFinder, Double> phraseSynNameFinder = null;
	/**
	 * Filled during extraction and read when the regex finder is built, so the patterns must be in
	 * place before that first build.
	 */
	public static HashMap<String, Pattern[]> phraseSynPatternMap = new HashMap<String, Pattern[]>();
	public static RegexNameFinder phraseSynRegexNameFinder = null;
	
    /**
     * Loads only when the loader properties enable it; if loading is disabled, nothing is loaded
     * here and the getters later fall back to NLPUtil's path.
     */
    public synchronized static void loadPhraseSynDict() throws NLPException, ParserConfigurationException, SAXException, IOException {
		FileLoaderProperties properties = LoaderPropertiesUtil.getFileLoaderProperties("NLP_PHRASE_SYNONYMS_FILE_PATH");
		if(properties.isLoadingEnabled()){
            loadPhraseSynDict(properties.getFilePath());
        }
	}
    
    public synchronized static RegexNameFinder getPhraseSynRegexNameFinder() throws NLPException {
        if (phraseSynNameFinder == null) {
            String markovTemplateDictFile = NLPUtil.getPhraseSynonymsDictionaryPath();
            loadPhraseSynDict(markovTemplateDictFile);
        }
        // Built after loading so that it sees the extracted patterns; once set, it is not rebuilt.
        if (phraseSynRegexNameFinder == null) {
        	phraseSynRegexNameFinder = new RegexNameFinder(phraseSynPatternMap);
        }
        return phraseSynRegexNameFinder;
    }
    
    public synchronized static Map<DictionaryNameFinder, Double> getPhraseSynDictionaryMap() throws NLPException {
        if (phraseSynNameFinder == null) {
            String markovTemplateDictFile = NLPUtil.getPhraseSynonymsDictionaryPath();
            loadPhraseSynDict(markovTemplateDictFile);
        }
        if (phraseSynRegexNameFinder == null) {
        	phraseSynRegexNameFinder = new RegexNameFinder(phraseSynPatternMap);
        }
        return phraseSynNameFinder;
    }
    
    public synchronized static void loadPhraseSynDict(String file) throws NLPException {
        if(phraseSynNameFinder == null) {
        	// Finders go into a local map that is published only after extraction returns, so an
        	// exception leaves the field null and the next call tries again.
        	HashMap<DictionaryNameFinder, Double> nameFinder = new HashMap<DictionaryNameFinder, Double>();
        	DictionaryHandlerUtil.extractAndAddSynonymsToDict(file, nameFinder, phraseSynPatternMap);
        	phraseSynNameFinder = nameFinder;
		}
	}
}
