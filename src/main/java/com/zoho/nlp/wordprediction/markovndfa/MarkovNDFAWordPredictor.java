package com.zoho.nlp.wordprediction.markovndfa;

/**
 * Predictor of WordPredictionAlgorithm.MARKOV_AND_NDFA, held by WordPredictor; that algorithm
 * loads the Markov model only, so nothing is built here.
 */
public class MarkovNDFAWordPredictor {
}
