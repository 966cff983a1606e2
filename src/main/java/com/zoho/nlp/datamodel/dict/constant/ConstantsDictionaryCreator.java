/*
 * Holds the process-wide constant dictionary and polarity table in static fields and loads them
 * either from configuration or lazily on first use. loadConstantDictionaries reads two loader
 * properties and loads each source whose loading is enabled. The dictionary is built by passing a
 * stream to NLPConstantDictionaryUtil.updateConstantDataTrieFromXML, which fills a fresh model and
 * id-to-text map. The polarity table maps "first#second" keys to integers read from a
 * tab-separated file; it is loaded once, and later load calls keep the existing map.
 */
package com.zoho.nlp.datamodel.dict.constant;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.datamodel.dict.NLPConstantDictionaryUtil;
import com.zoho.nlp.matchfinder.data.DataMatchFinderModel;
import com.zoho.nlp.resource.NLPResourceExceptions;
import com.zoho.nlp.resource.models.FileLoaderProperties;
import com.zoho.nlp.resource.models.LoaderPropertiesUtil;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.util.NLPUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ConstantsDictionaryCreator {

	private static final Logger LOGGER = Logger.getLogger(ConstantsDictionaryCreator.class.getName());

	/**
	 * Set together with idVSConstantData by the stream loader; readers get both through the static
	 * getters.
	 */
	private static DataMatchFinderModel constantDataMatchFinderModel;
	private static Map<Long, String> idVSConstantData;
	public static final String CONSTANT_DICT_MODEL_KEY = "constantDictModelKey";


	/**
	 * The dictionary and the polarity file are loaded independently, each only when its own
	 * property enables loading.
	 */
	public static void loadConstantDictionaries() throws NLPException {
		FileLoaderProperties constantDictFileProperties = LoaderPropertiesUtil.getFileLoaderProperties("RAZ_CONSTANT_SYNONYMS_FILE_PATH");
		if(constantDictFileProperties.isLoadingEnabled()) {
			ConstantsDictionaryCreator.loadReportsConstantDictionary(constantDictFileProperties.getFilePath());
		}

		FileLoaderProperties polarityDictFileProperties = LoaderPropertiesUtil.getFileLoaderProperties("POLARITY_DATA");
		if(polarityDictFileProperties.isLoadingEnabled()) {
			ConstantsDictionaryCreator.loadPolarityMap(polarityDictFileProperties.getFilePath());
		}
	}

	/**
	 * The stream is used only when no model exists yet; otherwise it is ignored and the existing
	 * model is returned. A null stream means the default configured file.
	 */
	public static DataMatchFinderModel getReportsConstantDictionary(InputStream inputStream) throws NLPException {
		if(constantDataMatchFinderModel == null) {
			loadReportsConstantDictionary(inputStream);
		}
		return ConstantsDictionaryCreator.constantDataMatchFinderModel;
	}

	public static synchronized void loadReportsConstantDictionary(InputStream inputStream) throws NLPException {
		// Both objects are replaced before parsing, so a failed parse leaves an empty or partly
		// filled model rather than the previous one.
		constantDataMatchFinderModel = new DataMatchFinderModel(CONSTANT_DICT_MODEL_KEY);       
		idVSConstantData = new HashMap<Long, String>();
		try {
			// Without a stream, fall back to the configured dictionary file
			if(inputStream == null) {
				final String constantsDictFile = NLPUtil.getPathToReportsConstantEntitiesDictFile();
				inputStream = new FileInputStream(new File(constantsDictFile)); 
			}
			NLPConstantDictionaryUtil.updateConstantDataTrieFromXML(inputStream, constantDataMatchFinderModel, idVSConstantData);
		}
		catch (IOException ex) {
			// Load failures are logged as warnings and not thrown, so callers carry on with
			// whatever the model holds.
			NLPException nlpExp = new NLPException(NLPResourceExceptions.CONSTANTS_DICTIONARY_EXCEPTION, ex); 
			LOGGER.log(Level.WARNING, "Failed to load the path for function dictionary", nlpExp);
		} catch (ParserConfigurationException ex) {
			NLPException nlpExp = new NLPException(NLPResourceExceptions.CONSTANTS_DICTIONARY_EXCEPTION, ex); 
			LOGGER.log(Level.WARNING, "Failed to parse the dictionary file for function", nlpExp);
		} catch (SAXException ex) {
			NLPException nlpExp = new NLPException(NLPResourceExceptions.CONSTANTS_DICTIONARY_EXCEPTION, ex); 
			LOGGER.log(Level.WARNING, "Failed to parse the dictionary file for function", nlpExp);
		}
	}
	
	/**
	 * Runs only when no model exists yet; both overloads lock on the class, and the nested call
	 * re-enters that lock.
	 */
	public static synchronized void loadReportsConstantDictionary(String file) throws NLPException {
		if(constantDataMatchFinderModel == null) {
			// The stream overload called below replaces both of these with its own fresh
			// instances.
			constantDataMatchFinderModel = new DataMatchFinderModel(CONSTANT_DICT_MODEL_KEY);       
			idVSConstantData = new HashMap<Long, String>();
			try {
				// A missing file raises FileNotFoundException, an IOException, which is logged
				// below.
				InputStream inputStream = new FileInputStream(new File(file));
				loadReportsConstantDictionary(inputStream);
			}
			catch (IOException ex) {
				NLPException nlpExp = new NLPException(NLPResourceExceptions.CONSTANTS_DICTIONARY_EXCEPTION, ex); 
				LOGGER.log(Level.WARNING, "Failed to load the path for function dictionary", nlpExp);
			} 
		}
	}

	/**
	 * Stays null until the first load; once set it is never reloaded.
	 */
	private static HashMap<String, Integer> polarityMap = null;
	
	public static HashMap<String, Integer> getPolarityMap() {
		if(polarityMap == null) {
			polarityMap = getPolarityMap(null);
		}
		return polarityMap;
	}
	
	/**
	 * If the map is already loaded, the path argument is ignored; a null path falls back to the
	 * configured default.
	 */
	public static HashMap<String, Integer> getPolarityMap(String pathToPolarityData) {
		if(polarityMap == null) {
			try {
				if(pathToPolarityData == null) {
					pathToPolarityData = NLPUtil.getPathToPolarityData();
				}
				loadPolarityMap(pathToPolarityData);
			} catch (NLPException ex) {
				Logger.getLogger(ConstantsDictionaryCreator.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		return polarityMap;
	}

	// Each line is tab separated: two key parts followed by an integer polarity
	public static void loadPolarityMap(String polarityFilePath) {
		if(polarityMap == null) {
			// The map is created before reading, so a missing file leaves an empty, non-null map
			// and later calls do not retry.
			polarityMap = new HashMap<String, Integer>();
			try (BufferedReader reader = new BufferedReader(new FileReader(polarityFilePath))) {
				String line;
				while ( (line = reader.readLine()) != null) {
					String[] values = line.trim().split("\t");
					// A line with fewer than three tab-separated parts, including a blank line, is
					// skipped. A non-integer third part throws NumberFormatException, which is not
					// caught here.
					if(values.length < 3) {
						continue;
					}
					// E.g. the line "good\tadj\t1" stores key "good#adj" with value 1. Parts after
					// the third are ignored, and a repeated key takes the value from its last
					// line.
					polarityMap.put(values[0]+"#"+values[1], Integer.parseInt(values[2]));
				}
			} catch (FileNotFoundException ex) {
				Logger.getLogger(ConstantsDictionaryCreator.class.getName()).log(Level.SEVERE, null, ex);
			} catch (IOException ex) {
				Logger.getLogger(ConstantsDictionaryCreator.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

	/**
	 * Returns the live map, which is null until a dictionary has been loaded.
	 */
	public static Map<Long, String> getIDVsOrgConstantData() {
		return idVSConstantData;
	}

	/**
	 * Passes null so the first call loads the default file. The elapsed nanoseconds are traced on
	 * every call, including calls that only return the cached model.
	 */
	public static DataMatchFinderModel getReportsConstantDataMatchFinderModel() throws NLPException {
		Long startTime = System.nanoTime();
		DataMatchFinderModel trie = getReportsConstantDictionary(null);
		Long endTime = System.nanoTime();
		NLPTracer.updatedModuleTimeLog("ConstantDictionaryCreator.getReportsConstantDictionary", (endTime-startTime));
		return trie;    
	}

}
