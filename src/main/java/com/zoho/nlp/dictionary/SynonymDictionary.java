/*
 * Holds one synonym file's data. loadDictionary hands a map from DictionaryNameFinder to Double,
 * together with a map of pattern arrays, to DictionaryHandlerUtil.extractAndAddSynonymsToDict, and
 * does so only once. The RegexNameFinder is built from patternMap on the first getRegexNameFinder
 * call and then reused, so the order of calls matters.
 */
package com.zoho.nlp.dictionary;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.translation.core.DictionaryHandlerUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import opennlp.tools.namefind.DictionaryNameFinder;
import opennlp.tools.namefind.RegexNameFinder;

import org.xml.sax.SAXException;

public class SynonymDictionary
{
	private HashMap<DictionaryNameFinder, Double> dictionaryMap= null;
	private HashMap<String, Pattern[]> patternMap = new HashMap<>();
	private RegexNameFinder regexNameFinder = null;
	private String filePath;
	
	public SynonymDictionary(String filePath)
	{
        this.filePath = filePath;
	}
	
	public String getFilePath()
	{
		return this.filePath;
	}
	public RegexNameFinder getRegexNameFinder() throws IOException, ParserConfigurationException, SAXException
    {
    	// Built once from patternMap and cached; a call before loadDictionary builds it from the
    	// still-empty map, and it is never rebuilt.
    	if(regexNameFinder ==null)
    	{
    		regexNameFinder = new RegexNameFinder(patternMap);
    	}
    	return regexNameFinder;
    }
    
    public HashMap<DictionaryNameFinder, Double> getPhraseSynDictionaryMap() throws IOException, ParserConfigurationException, SAXException
    {
    	// Called for its side effect of building the cached regex finder; the returned map is null
    	// if loadDictionary has not run.
    	getRegexNameFinder();
    	
    	return dictionaryMap;
    }
    
    public void loadDictionary() throws ParserConfigurationException, SAXException, IOException, NLPException
    {
		if(dictionaryMap==null)
	    {
			// Assigned before extraction, so if extraction throws, the map stays non-null and
			// later loadDictionary calls skip loading.
			dictionaryMap = new HashMap<DictionaryNameFinder, Double>();
	    	DictionaryHandlerUtil.extractAndAddSynonymsToDict(filePath, dictionaryMap, patternMap);
	    }
    }
}
