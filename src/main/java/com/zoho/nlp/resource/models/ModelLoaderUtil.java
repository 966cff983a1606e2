package com.zoho.nlp.resource.models;

import com.jalvevia.exception.NLPException;

import java.util.logging.Logger;

/**
 * Static accessors that each look up one fixed key in the model loader properties; any failure of
 * the lookup surfaces as NLPException.
 */
public class ModelLoaderUtil {
	
	/**
     * static logger initialization
     */
    private static final Logger LOGGER = Logger.getLogger(ModelLoaderUtil.class.getName());
    
    public static ModelLoaderProperties getNERModelsLoaderProperties() throws NLPException {
    	// The key strings must match the section names known to LoaderPropertiesUtil; note POS
    	// uses the singular "POS_MODEL".
    	ModelLoaderProperties nerModelProperties =LoaderPropertiesUtil.getModelLoaderProperties("NER_MODELS");
    	return nerModelProperties;
    }
    
    public static ModelLoaderProperties getChunkerModelsLoaderProperties() throws NLPException {
    	ModelLoaderProperties chunkerModelProperties =LoaderPropertiesUtil.getModelLoaderProperties("CHUNKER_MODELS");
        return chunkerModelProperties;
    }
    
    public static ModelLoaderProperties getPOSModelsLoaderProperties() throws NLPException {
    	ModelLoaderProperties posModelProperties =LoaderPropertiesUtil.getModelLoaderProperties("POS_MODEL");
    	return posModelProperties;
    }
    
    public static ModelLoaderProperties getConvNERModelsLoaderProperties() throws NLPException {
    	ModelLoaderProperties convNERModelProperties =LoaderPropertiesUtil.getModelLoaderProperties("CONV_NER_MODELS");
    	return convNERModelProperties;
    }
    
    public static ModelLoaderProperties getConvDoccatLoaderProperties() throws NLPException {
    	ModelLoaderProperties doccatConvModelProperties =LoaderPropertiesUtil.getModelLoaderProperties("CONV_DOCCAT_MODELS");
    	return doccatConvModelProperties;
    }
    

}
