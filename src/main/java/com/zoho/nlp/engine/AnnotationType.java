/*
 * Labels for three annotation sources: NER, dictionary and autosuggest.
 */
package com.zoho.nlp.engine;

public enum AnnotationType
{
	NER,
	DICTIONARY,
	AUTOSUGGEST
}
