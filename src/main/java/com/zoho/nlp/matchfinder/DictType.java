package com.zoho.nlp.matchfinder;

/**
 * Kind of a dictionary entry (e.g. a data value); each dictionary has its own enum of them.
 */
public interface DictType {
}
