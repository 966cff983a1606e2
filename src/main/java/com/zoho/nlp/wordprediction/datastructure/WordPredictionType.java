package com.zoho.nlp.wordprediction.datastructure;

/**
 * Direction of a prediction: the words after the query or the words before it.
 */
public enum WordPredictionType {
    NEXT_WORD_PREDICTION,
    /**
     * MarkovModel answers this from the counts of the words that precede a context.
     */
    PREV_WORD_PREDICTION
}
