/*
 * Holds the constant-entity dictionaries in one static map that is filled once and then shared.
 * Both public methods are synchronized and load only while the map is still null, so whichever
 * runs first decides the source: a caller-supplied stream, or the constant entities file path from
 * NLPUtil.
 */
package com.zoho.nlp.training;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.resource.NLPResourceExceptions;
import com.zoho.nlp.util.NLPUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

import opennlp.tools.namefind.DictionaryNameFinder;

/**
 * The constant entities (functions, connectors, ...) as NER training dictionaries: loaded once,
 * from the stream a training resource loader gives or else from the reports constant entities
 * file of the NLP properties.
 */
public class NERTrainingConstantDictionaryHandler {

    /**
     * Stays null until a load succeeds.
     */
    private static HashMap<DictionaryNameFinder, Double> constantDictionaryMap = null;

    public static synchronized void loadConstantDictionaries(InputStream inputStream) throws NLPException {
        // Once a map exists, any later stream is ignored.
        if (constantDictionaryMap == null) {
            loadReportsConstantDictionary(inputStream);
        }
    }

    /**
     * Falls back to loading from the properties file when no stream was loaded first.
     */
    public static synchronized HashMap<DictionaryNameFinder, Double> getReportsConstantDictionary() throws NLPException {
        if (constantDictionaryMap == null) {
            loadReportsConstantDictionary(null);
        }
        return constantDictionaryMap;
    }

    private static void loadReportsConstantDictionary(InputStream inputStream) throws NLPException {
        try {
            if (inputStream == null) {
                inputStream = new FileInputStream(new File(NLPUtil.getPathToReportsConstantEntitiesDictFile()));
            }
            HashMap<DictionaryNameFinder, Double> dictionaryMap = new HashMap<>();
            NERTrainingDictionaryCreator.loadDictionaryFromXMLFile(inputStream, dictionaryMap);
            // Assigned only after a full parse, so a failed load leaves the map null and the next
            // call tries again.
            constantDictionaryMap = dictionaryMap;
        } catch (NLPException ex) {
            // NLPException passes through unchanged; any other failure, such as a missing file, is
            // wrapped as a constants dictionary error.
            throw ex;
        } catch (Exception ex) {
            throw new NLPException(NLPResourceExceptions.CONSTANTS_DICTIONARY_EXCEPTION, ex);
        }
    }
}
