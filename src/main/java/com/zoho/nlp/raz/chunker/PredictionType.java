package com.zoho.nlp.raz.chunker;

/**
 * Whether a chunk span came from the chunker model or was added by the chunker rules.
 */
public enum PredictionType {
    ACTUAL,
    RECOMMENDED
}
