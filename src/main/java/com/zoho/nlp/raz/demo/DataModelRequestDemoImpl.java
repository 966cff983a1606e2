/*
 * Empty class; RAZDemo registers its fully qualified name as NLP_API_CLASS.
 */
package com.zoho.nlp.raz.demo;

public class DataModelRequestDemoImpl {
}
