/*
 * Returns the loading settings of each model family by passing that family's fixed key to
 * LoaderPropertiesUtil.getModelLoaderProperties and handing back its result; any NLPException goes
 * straight to the caller.
 */
package com.zoho.nlp.resource.models;

import com.jalvevia.exception.NLPException;

import java.util.logging.Logger;

/**
 * Has no state of its own: each method is a single lookup, so what it returns depends only on
 * LoaderPropertiesUtil.
 */
public class ModelLoaderUtil {
	
	/**
     * static logger initialization
     */
    private static final Logger LOGGER = Logger.getLogger(ModelLoaderUtil.class.getName());
    
    public static ModelLoaderProperties getNERModelsLoaderProperties() throws NLPException {
    	return LoaderPropertiesUtil.getModelLoaderProperties("NER_MODELS");
    }
    
    public static ModelLoaderProperties getChunkerModelsLoaderProperties() throws NLPException {
    	return LoaderPropertiesUtil.getModelLoaderProperties("CHUNKER_MODELS");
    }
    
    public static ModelLoaderProperties getPOSModelsLoaderProperties() throws NLPException {
    	return LoaderPropertiesUtil.getModelLoaderProperties("POS_MODEL");
    }
    
    public static ModelLoaderProperties getConvNERModelsLoaderProperties() throws NLPException {
    	return LoaderPropertiesUtil.getModelLoaderProperties("CONV_NER_MODELS");
    }
    
    public static ModelLoaderProperties getConvDoccatLoaderProperties() throws NLPException {
    	return LoaderPropertiesUtil.getModelLoaderProperties("CONV_DOCCAT_MODELS");
    }
    

}
