/*
 * Builds a MarkovWordPredictor from a model file path, logging the path at FINER first; if
 * construction throws NLPException, it logs the error at SEVERE and rethrows it unchanged.
 */
package com.zoho.nlp.wordprediction.markov.model;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.wordprediction.markov.MarkovWordPredictor;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads model for given file path
 */
public class ModelLoader {
    private static final Logger LOGGER = Logger.getLogger(ModelLoader.class.getName());
    
    public static MarkovWordPredictor loadAndGetNextWordFinderModel(String pathToTokenizerModel) throws NLPException {
        LOGGER.log(Level.FINER, "ModelLoader - Loading NextWordFinder model. Path - "+pathToTokenizerModel);
        
        MarkovWordPredictor nextWordFinder = null;
        try {
            nextWordFinder = new MarkovWordPredictor(pathToTokenizerModel);
        }catch(NLPException ex) {
            LOGGER.log(Level.SEVERE, "Unable to find NextWordFinder model. ", ex);
            throw ex;
        }
        // Never null here, because a failed construction leaves through the rethrow above.
        return nextWordFinder;
    }
}
