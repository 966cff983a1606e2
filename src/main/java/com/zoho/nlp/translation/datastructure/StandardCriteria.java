package com.zoho.nlp.translation.datastructure;

/**
 * Criteria translated from a query (date, numeric, string, top/bottom, ...); each kind holds its
 * individual values and ranges and prints them in its toString.
 */
public abstract class StandardCriteria {
}
