/*
 * Supplies a dictionary's file path; DictionaryHandler keys its cache by it.
 */
package com.zoho.nlp.dictionary;

import com.jalvevia.exception.NLPException;

import java.io.IOException;

public interface DictionaryType
{
	String getFilePath() throws IOException, NLPException;
}
