package com.zoho.nlp.matchfinder.englishdict;

/**
 * Dictionary types of the English words dictionary.
 */
public enum EnglishDictType {
    /**
     * This is the only constant, so values() has length one.
     */
    DICT_WORD
}
