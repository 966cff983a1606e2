package com.zoho.nlp.translation.translator.stringcriteriadetector.features;

import com.zoho.nlp.translation.translator.datedetector.features.TokenClassLoader;

/**
 * The token class map of the string criteria detector's training, loaded as the date detector's.
 */
public class StringCriteriaDetectorTokenClassLoader extends TokenClassLoader {
}
