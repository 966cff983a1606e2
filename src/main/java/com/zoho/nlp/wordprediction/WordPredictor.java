/*
 * Records which word-prediction algorithm to use and, when a model file is given, loads the
 * matching predictor from that file. The two-argument constructor delegates to the one-argument
 * one to store the algorithm first, then picks the predictor to build from that choice.
 */
package com.zoho.nlp.wordprediction;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.wordprediction.datastructure.WordPredictionAlgorithm;
import com.zoho.nlp.wordprediction.markov.MarkovWordPredictor;
import com.zoho.nlp.wordprediction.markovndfa.MarkovNDFAWordPredictor;
import com.zoho.nlp.wordprediction.ndfa.NDFAWordPredictor;

public class WordPredictor {

    private final WordPredictionAlgorithm wordPredictionAlgorithm;

    private MarkovWordPredictor markovWordPredictor;

    private NDFAWordPredictor ndfaWordPredicor;

    private MarkovNDFAWordPredictor markovNDFAPredictor;

    /**
     * Stores only the algorithm and loads no model, so every predictor field stays null.
     */
    public WordPredictor(WordPredictionAlgorithm wordPredictionAlgorithm) {
        this.wordPredictionAlgorithm = wordPredictionAlgorithm;
    }

    public WordPredictor(WordPredictionAlgorithm wordPredictionAlgorithm, String wordPredictorFile) throws NLPException {
        this(wordPredictionAlgorithm);
        // MARKOV and MARKOV_AND_NDFA both build a Markov predictor from the file, and NDFA builds
        // the NDFA predictor. Any other value leaves all three predictor fields null, and a failed
        // load propagates as NLPException out of the constructor.
        if (wordPredictionAlgorithm == WordPredictionAlgorithm.MARKOV || wordPredictionAlgorithm == WordPredictionAlgorithm.MARKOV_AND_NDFA) {
            markovWordPredictor = new MarkovWordPredictor(wordPredictorFile);
        } else if (wordPredictionAlgorithm == WordPredictionAlgorithm.NDFA) {
            ndfaWordPredicor = new NDFAWordPredictor(wordPredictorFile);
        }
    }

}
