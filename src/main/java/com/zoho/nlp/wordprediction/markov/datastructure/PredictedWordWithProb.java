package com.zoho.nlp.wordprediction.markov.datastructure;

import java.io.Serializable;

/**
 * A word the Markov model gives for a context, its probability and how often the context was
 * seen.
 */
public class PredictedWordWithProb implements Serializable {

    /**
     * Stored inside the serialized MarkovModel; an incompatible change to the fields makes stored
     * models fail to load.
     */
    private static final long serialVersionUID = 1L;

    private final String predictedWord;
    private final Double probability;
    /**
     * The total count of the context, the same for every word predicted from it.
     */
    private final Integer queryCount;

    public PredictedWordWithProb(String predictedWord, Double probability, Integer queryCount) {
        this.predictedWord = predictedWord;
        this.probability = probability;
        this.queryCount = queryCount;
    }

    public String getPredictedWord() {
        return predictedWord;
    }

    public Double getProbability() {
        return probability;
    }

    public Integer getQueryCount() {
        return queryCount;
    }
}
