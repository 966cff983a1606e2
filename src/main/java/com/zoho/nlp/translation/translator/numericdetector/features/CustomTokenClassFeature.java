package com.zoho.nlp.translation.translator.numericdetector.features;

/**
 * The token class of a word for the numeric detector's features: worked out as for the date
 * detector, with the same shared training flag and token class map.
 */
public class CustomTokenClassFeature extends com.zoho.nlp.translation.translator.datedetector.features.CustomTokenClassFeature {
}
