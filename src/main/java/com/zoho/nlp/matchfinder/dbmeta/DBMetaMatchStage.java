package com.zoho.nlp.matchfinder.dbmeta;

/**
 * It contains stages of db matching
 */
public enum DBMetaMatchStage {
	/**
	 * The order of the constants fixes their ordinal values and the order of values().
	 */
	DIRECT,STEMMED,DEFAULT,PARTIAL,BACKUP,MISC;
}
