package com.zoho.nlp.wordprediction.markov.model;

/**
 * Next-word-finder models: the property holding each model's path, paired by index with the
 * model type it is loaded for.
 */
public class ModelConstants {

    /**
     * A new model needs an entry in both arrays at the same index.
     */
    public static final String[] APPPROPERTY_NFW_MODEL = {"RAZ_CREAMY_AUTOSUGGEST_MODEL", "RAZ_NONCREAMY_AUTOSUGGEST_MODEL"};

    public static final String[] MODEL_TYPES = {"creamy", "noncreamy"};
}
