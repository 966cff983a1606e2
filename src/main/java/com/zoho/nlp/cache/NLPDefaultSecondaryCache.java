/*
 * Implements NLPCache with no storage at all: cacheInfo and dropCache return FALSE, getCachedInfo
 * returns null, and containsCache returns FALSE.
 */
package com.zoho.nlp.cache;

public class NLPDefaultSecondaryCache extends NLPCache{
	
	public Boolean cacheInfo(Long id, String key, String memeber, String value){
		return Boolean.FALSE;
	}
	
	public String getCachedInfo(Long id, String key, String memeber){
		return null;
	}
	
	public Boolean dropCache(Long id, String key){
		return Boolean.FALSE;
	}
	
	public Boolean containsCache(Long id, String key, String memeber){
		return Boolean.FALSE;
	}
}
