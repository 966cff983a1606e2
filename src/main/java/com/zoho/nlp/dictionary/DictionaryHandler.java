/*
 * Caches one SynonymDictionary per DictionaryType in a static map and loads it lazily on first
 * request. Type constants resolve their file path from a configuration property through NLPUtil.
 * getRegexNameFinder and getDictionaryMap each trigger a load and then read from the cache.
 * Because loadDictionary is synchronized and checks the map first, a type is loaded at most once
 * successfully.
 */
package com.zoho.nlp.dictionary;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.util.NLPUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import opennlp.tools.namefind.DictionaryNameFinder;
import opennlp.tools.namefind.RegexNameFinder;

import org.xml.sax.SAXException;

public class DictionaryHandler
{
	/**
	 * Each constant stores a property name, not a path; getFilePath resolves it through NLPUtil on
	 * every call.
	 */
	public static enum Type implements DictionaryType
	{
		PHRASE_SYNONYM("NLP_PHRASE_SYNONYMS_FILE_PATH"),
		CONVERSATION_SYNONYM("CONV_SYNONYMS"),
		CONVERSATION_CHITCHAT_SYNONYM("CONV_CHITCHAT_SYNONYMS");
		
		private String filePathProperty;
		
		Type(String filePathProperty)
		{
			this.filePathProperty = filePathProperty;
		}
		
		public String getFilePath() throws IOException, NLPException
		{
			return NLPUtil.getPathForProp(filePathProperty);
		}
	}
	
	/**
	 * Written only inside the synchronized loadDictionary methods, and nothing in this class
	 * removes an entry once it is stored.
	 */
	private static Map<DictionaryType, SynonymDictionary> synonymDictionaries = new HashMap<>();
	
	public static synchronized void loadDictionary(DictionaryType dictionaryType, String filePath) throws IOException, ParserConfigurationException, SAXException, NLPException
	{
		// The first load for a type wins: a later call with a different path for the same type is
		// ignored.
		if(!synonymDictionaries.containsKey(dictionaryType))
		{
			SynonymDictionary dic = new SynonymDictionary(filePath);
			// Loading before the put means a failing load throws with no entry stored, so the next
			// request tries again.
			dic.loadDictionary();
			synonymDictionaries.put(dictionaryType, dic);
		}
	}
	
	public static synchronized void loadDictionary(DictionaryType dictionaryType) throws IOException, ParserConfigurationException, SAXException, NLPException
	{
		if(!synonymDictionaries.containsKey(dictionaryType))
		{
			// The path is looked up only when the type is not cached yet; the nested call
			// re-enters the same class lock, which Java allows.
			loadDictionary(dictionaryType, dictionaryType.getFilePath());
		}
	}
	
	public static RegexNameFinder getRegexNameFinder(DictionaryType dictionaryType) throws IOException, ParserConfigurationException, SAXException, NLPException
	{
		// Loads on demand, so callers need no separate load call; the lookup that follows happens
		// outside the lock.
		loadDictionary(dictionaryType);
		SynonymDictionary dic = synonymDictionaries.get(dictionaryType);
		
		return dic != null ? dic.getRegexNameFinder() : null;
	}

	public static HashMap<DictionaryNameFinder, Double> getDictionaryMap(DictionaryType dictionaryType) throws IOException, ParserConfigurationException, SAXException, NLPException
	{
		loadDictionary(dictionaryType);
		SynonymDictionary dic = synonymDictionaries.get(dictionaryType);
		
		return dic != null ? dic.getPhraseSynDictionaryMap() : null;
	}
}
