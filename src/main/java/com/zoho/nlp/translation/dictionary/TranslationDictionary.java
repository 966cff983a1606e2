/*
 * Lists the translation types that have a dictionary file: date, numeric and top-bottom criteria.
 * Each constant holds the property key that TranslationModelUtil.getValue returns for its type and
 * TRANSLATION_DICTIONARY.
 */
package com.zoho.nlp.translation.dictionary;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.dictionary.DictionaryType;
import com.zoho.nlp.translation.TranslationEngine;
import com.zoho.nlp.translation.model.TranslationModelConstants;
import com.zoho.nlp.translation.model.TranslationModelUtil;

import java.io.IOException;

public enum TranslationDictionary implements DictionaryType {
	
	DATE_CRITERIA(TranslationModelUtil.getValue(TranslationEngine.TranslationType.DATE_CRITERIA, TranslationModelConstants.TRANSLATION_DICTIONARY)),
	NUMERIC_CRITERIA(TranslationModelUtil.getValue(TranslationEngine.TranslationType.NUMERIC_CRITERIA, TranslationModelConstants.TRANSLATION_DICTIONARY)),
	TOP_BOTTOM_CRITERIA(TranslationModelUtil.getValue(TranslationEngine.TranslationType.TOP_BOTTOM_CRITERIA, TranslationModelConstants.TRANSLATION_DICTIONARY));
	private String filePathProperty;
	
	TranslationDictionary(String filePathProperty){
		this.filePathProperty = filePathProperty;
	}
	@Override
	public String getFilePath() throws IOException, NLPException {
		// The key is fixed when the enum initializes, but the path is looked up anew on each call
		// through getPathForProperty, which may throw IOException or NLPException.
		return TranslationModelUtil.getPathForProperty(filePathProperty);
	}

}
