package com.zoho.nlp.wordprediction.markov.datastructure;

import com.zoho.nlp.wordprediction.datastructure.WordPredictionType;

/**
 * A serialized Markov model read by MarkovWordPredictor.
 */
public interface MarkovModelInterface {

    /**
     * Words following (or preceding) the space-separated context, most probable first; null when
     * the context was never seen.
     */
    public PredictedWordWithProb[] getPredictedWordWithProb(String context, WordPredictionType wordPredictionType);
}
