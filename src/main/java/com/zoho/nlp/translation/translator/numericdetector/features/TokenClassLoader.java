package com.zoho.nlp.translation.translator.numericdetector.features;

/**
 * The token class map of the numeric detector's training: the same word-to-class map, and the
 * same loading, as the date detector's.
 */
public class TokenClassLoader extends com.zoho.nlp.translation.translator.datedetector.features.TokenClassLoader {
}
