package com.zoho.nlp.wordprediction.datastructure;

/**
 * Model a WordPredictor uses.
 */
public enum WordPredictionAlgorithm {
    MARKOV,
    NDFA,
    /**
     * MarkovNDFAWordPredictor serves this algorithm and builds nothing of its own.
     */
    MARKOV_AND_NDFA
}
