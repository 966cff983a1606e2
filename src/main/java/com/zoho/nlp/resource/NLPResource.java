/*
 * Declares the operations on the NLP resource: four loadModels overloads, taking an optional base
 * path and a flag for default implementations, plus accessors for the property pair, the dynamic
 * property map and the base path.
 */
package com.zoho.nlp.resource;

import com.zoho.nlp.dataholder.Pair;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Interface for the NLPResource operations
 * </p>
 *
 */
public interface NLPResource
{
	public void loadModels() throws Exception;
	
	public void loadModels(String basePath) throws Exception;
	
	public void loadModels(Boolean useDefaultImplementations) throws Exception;
	
	public void loadModels(String basePath, Boolean useDefaultImplementations) throws Exception;
	
	public Map<String, String> getDynamicPropValueMap();
	
	public Pair<Map<String, String>, Map<String, String>> getNlpProperties();
	
	public Boolean getUseDefaultImplementations();
	
	public String getBasePath();
	
	/**
	 * Returns the named property's value, or null when no source holds it.
	 */
	public String getPropertyValue(String key);
	
	public void setBasePath(String basePath);
	
	public void updateDynamicProp(HashMap<String, String> dynamicPropValue);
	
	public void setNlpProperties(Pair<Map<String, String>, Map<String, String>> nlpProperties);
	
	
}
