package com.zoho.nlp.wordprediction.markov.model;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.wordprediction.markov.MarkovWordPredictor;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Model Handler for NextWordFinder Model
 */
public class NWFModelHandler {
	
	private static Map<String, MarkovWordPredictor> nextWordFinderMap = null;
	private static final Logger LOGGER = Logger.getLogger(NWFModelHandler.class.getName());
        
        /**
         * Loads each model type at most once and reuses it; the map and the check-then-put are
         * synchronized, so concurrent first calls load each model only once.
         */
        public static synchronized MarkovWordPredictor getNextWordFinderModel(String modelType) throws NLPException {
            // The map starts null and is created lazily on the first request.
            if(nextWordFinderMap == null) {
                LOGGER.log(Level.SEVERE, "NextWordFinder Model map cannot be null. Initializing HashMap object");
                nextWordFinderMap = new HashMap<>();
            }
            if(!nextWordFinderMap.containsKey(modelType)) {
                LOGGER.log(Level.WARNING, "Loading NextWord Finder models for type: "+modelType+". ");
                // An unknown model type resolves to a null path, which is passed on to the loader
                // as it is.
                MarkovWordPredictor nextWordFinder = ModelLoader.loadAndGetNextWordFinderModel( NextWordFinderModelUtil.getPathToNextWordFinderModel(modelType) );
                // Only successful loads are cached; if the loader throws, nothing is stored and
                // the next call retries.
                nextWordFinderMap.put(modelType, nextWordFinder);
                return nextWordFinder;
            }
            return nextWordFinderMap.get(modelType);
	}
}
