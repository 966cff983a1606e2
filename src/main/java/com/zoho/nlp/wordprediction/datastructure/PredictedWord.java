/*
 * Holds one suggestion: the query it extends, the predicted phrase, how many grams produced it,
 * whether n-grams were used, its probability, an optional category and an optional query count.
 * Only the query and the phrase can be changed after construction, through their setters.
 */
package com.zoho.nlp.wordprediction.datastructure;

/**
 * One predicted word (or phrase) with the query it was predicted for, the n-gram context used and
 * its probability.
 */
public class PredictedWord {

    private String queryBeforePrediction;
    private String predictedWord;
    /**
     * NDFAWordPredictor sets this to the template's token count for creamy templates and to 1 for
     * non-creamy ones.
     */
    private final int noOfGramsUsed;
    private final Boolean ngramsUsed;
    private final Double predictedWordProb;
    /**
     * NDFAWordPredictor stores here the primary state the phrase leads to; it stays null when the
     * shorter constructor is used.
     */
    private String predictedWordCategory;
    /**
     * May be null; NDFAWordPredictor always passes null here.
     */
    private final Integer inputQueryCount;

    public PredictedWord(String queryBeforePrediction, String predictedWord, int noOfGramsUsed, Boolean ngramsUsed, Double predictedWordProb, Integer inputQueryCount) {
        // Delegates with a null category.
        this(queryBeforePrediction, predictedWord, noOfGramsUsed, ngramsUsed, predictedWordProb, null, inputQueryCount);
    }

    public PredictedWord(String queryBeforePrediction, String predictedWord, int noOfGramsUsed, Boolean ngramsUsed, Double predictedWordProb, String predictedWordCategory, Integer inputQueryCount) {
        this.queryBeforePrediction = queryBeforePrediction;
        this.predictedWord = predictedWord;
        this.noOfGramsUsed = noOfGramsUsed;
        this.ngramsUsed = ngramsUsed;
        this.predictedWordProb = predictedWordProb;
        this.predictedWordCategory = predictedWordCategory;
        this.inputQueryCount = inputQueryCount;
    }

    public String getQueryBeforePrediction() {
        return queryBeforePrediction;
    }

    public void setQueryBeforePrediction(String queryBeforePrediction) {
        this.queryBeforePrediction = queryBeforePrediction;
    }

    public String getPredictedWord() {
        return predictedWord;
    }

    public void setPredictedWord(String predictedWord) {
        this.predictedWord = predictedWord;
    }

    public int getNoOfGramsUsed() {
        return noOfGramsUsed;
    }

    public Boolean isNgramsUsed() {
        return ngramsUsed;
    }

    public Double getPredictedWordProb() {
        return predictedWordProb;
    }

    public String getPredictedWordCategory() {
        return predictedWordCategory;
    }

    public Integer getInputQueryCount() {
        return inputQueryCount;
    }

    @Override
    public String toString() {
        // Category and query count are left out of this text.
        return queryBeforePrediction + " -> " + predictedWord + " (p=" + predictedWordProb + ", grams=" + noOfGramsUsed + ")";
    }
}
