package com.zoho.nlp.translation.model;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.resource.models.FileLoaderProperties;
import com.zoho.nlp.resource.models.LoaderPropertiesUtil;
import com.zoho.nlp.translation.TranslationEngine;
import com.zoho.nlp.translation.core.DictionaryHandler;
import com.zoho.nlp.translation.translator.string.StringCriteriaPatternHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import opennlp.tools.chunker.ChunkerModel;
import opennlp.tools.namefind.TokenNameFinderModel;

import org.xml.sax.SAXException;

/**
 * This class loads and holds all the models needed for translation.
 */
public class ModelHandler {

	/**
	 * These static maps are read and written without locking outside loadTranslationModels, so
	 * concurrent getters can race.
	 */
	private static HashMap<String, TokenNameFinderModel> nerModelMap = new HashMap<String, TokenNameFinderModel>();
	private static HashMap<String, ChunkerModel> chunkerModelMap = new HashMap<String, ChunkerModel>();

	private static final Logger LOGGER = Logger.getLogger(ModelHandler.class.getName());

	/**
	 * Loads the NER, Chunker models and the dictionary Files specific to each
	 * TranslationType.
	 * 
	 * @param translationTypes
	 * @throws NLPException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public static synchronized void loadTranslationModels(TranslationEngine.TranslationType[] translationTypes) throws NLPException, IOException, ParserConfigurationException, SAXException {
		for (TranslationEngine.TranslationType translationType : translationTypes) {
			String key;
			// Unboxing throws NullPointerException if the returned Boolean is null.
			Boolean isLoadEnabled = LoaderPropertiesUtil.isModelLoadingEnabled(LoaderPropertiesUtil.getLoadingPropertyKey(translationType.toString()));
			if (isLoadEnabled) {
				Map<String, String> props = TranslationEngine.translationPropertiesMap;
				// Translation types may share models; models already loaded
				// under the same key are not loaded again.
				key = TranslationModelUtil.getValue(translationType, TranslationModelConstants.TRANSLATION_NER);
				FileLoaderProperties properties;

				if (props.containsKey(key)) {
					properties = TranslationModelUtil.getFileLoaderProperties(key);
					// The property key is turned into the map key, so two types that map to the
					// same key share one model.
					key = TranslationModelUtil.getNERModelKey(key);
					ModelHandler.loadNERModel(key, properties);
				}
				
				key = TranslationModelUtil.getValue(translationType, TranslationModelConstants.TRANSLATION_CHUNKER);
				if (props.containsKey(key)) {
					properties = TranslationModelUtil.getFileLoaderProperties(key);
					key = TranslationModelUtil.getChunkerModelKey(key);
					ModelHandler.loadChunkerModel(key, properties);
				}
				
				key = TranslationModelUtil.getValue(translationType, TranslationModelConstants.TRANSLATION_DICTIONARY);
				if (props.containsKey(key)) {
					// String criteria patterns come through their own handler and skip the
					// dictionary file path.
					if (translationType == TranslationEngine.TranslationType.STRING_CRITERIA)
						StringCriteriaPatternHandler.loadStringCriteriaPatterns();
					else {
						properties = TranslationModelUtil.getFileLoaderProperties(key);
						// The dictionary is skipped quietly when the loading flag is off.
						if (properties.isLoadingEnabled())
							DictionaryHandler.loadTranslationDictionary(properties.getFilePath(), translationType);
					}
				}
				
				// Detector NER models go into the same map as the translation NER models, so their
				// keys must not clash.
				key = TranslationModelUtil.getValue(translationType,TranslationModelConstants.DETECTOR_NER);
				if (props.containsKey(key))
				{
					properties = TranslationModelUtil.getFileLoaderProperties(key);
					key = TranslationModelUtil.getNERModelKey(key);
					ModelHandler.loadNERModel(key,properties);
				}
			}
		}
	}

	/**
	 * It returns the Token Name Finder model specific to the given
	 * NER_model_key.
	 * 
	 * @param ner_model_key
	 * @return the loaded NER model
	 * @throws NLPException
	 */
	public static TokenNameFinderModel getNERModel(String ner_model_key) throws NLPException {
		// The model is loaded lazily on a miss; if loading is turned off the map has no entry and
		// this returns null.
		if (!nerModelMap.containsKey(ner_model_key)) {
			ModelHandler.loadNERModel(ner_model_key, TranslationModelUtil.getPathToNERModel(ner_model_key));
		}
		return nerModelMap.get(ner_model_key);
	}

	/**
	 * Loads the Named Entity Recognition (NER) models.
	 * 
	 * @param ner_model_key
	 * @param properties
	 * @throws NLPException
	 */
	public static void loadNERModel(String ner_model_key, FileLoaderProperties properties) throws NLPException {
		// When loading is turned off nothing is stored, and later lookups return null.
		if (properties.isLoadingEnabled()) {
			// Only the first model loaded under a key is kept; later calls with other paths are
			// ignored.
			if (!nerModelMap.containsKey(ner_model_key)) {
				LOGGER.log(Level.INFO, "Loading translation ner model for: {0}", ner_model_key);
				TokenNameFinderModel nerModel = ModelLoader.loadAndGetNERModel(properties.getFilePath());
				nerModelMap.put(ner_model_key, nerModel);
			}
		}
	}

	/**
	 * It returns the Chunker model specific to the given
	 * chunker_model_key.
	 * 
	 * @param chunker_model_key
	 * @return the loaded chunker model
	 * @throws NLPException
	 */
	public static ChunkerModel getChunkerModel(String chunker_model_key) throws NLPException {
		if (!chunkerModelMap.containsKey(chunker_model_key)) {
			ModelHandler.loadChunkerModel(chunker_model_key, TranslationModelUtil.getPathToChunkerModel(chunker_model_key));
		}
		return chunkerModelMap.get(chunker_model_key);
	}

	/**
	 * Loads the chunking models.
	 * 
	 * @param chunker_model_key
	 * @param properties
	 * @throws NLPException
	 */
	public static void loadChunkerModel(String chunker_model_key, FileLoaderProperties properties) throws NLPException {
		if (properties.isLoadingEnabled()) {
			if (!chunkerModelMap.containsKey(chunker_model_key)) {
				LOGGER.log(Level.INFO, "Loading translation chunker model for: {0}", chunker_model_key);
				ChunkerModel chunkerModel = ModelLoader.loadAndGetChunkerModel(properties.getFilePath());
				chunkerModelMap.put(chunker_model_key, chunkerModel);
			}
		}
	}

}
