/*
 * Picks the NLPCoreAPI implementation. If the NLP resource asks for default implementations, it
 * returns NLPCoreImpl at once. Otherwise it reflectively instantiates the class named by the
 * NLPCORE_CLASS property. A missing property, or a class that cannot be found, accessed or
 * instantiated, ends in a new NLPCoreImpl, so the caller never receives null.
 */
package com.zoho.nlp;

import com.zoho.nlp.resource.NLPResource;
import com.zoho.nlp.resource.NLPResourceManager;
import com.zoho.nlp.util.NLPUtil;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides the NLP core implementation, either the configured class or the default NLPCoreImpl.
 */
public class NLPCoreFactory {

    private static final Logger LOGGER = Logger.getLogger(NLPCoreFactory.class.getName());

    public static NLPCoreAPI getNLPCoreImpl() {
        try {
            NLPResource nLPResource = NLPResourceManager.getNLPResource();
            // Objects.equals treats a null flag as not TRUE, so only an explicit TRUE skips the
            // property lookup.
            if(Objects.equals(nLPResource.getUseDefaultImplementations(),Boolean.TRUE)) {
                LOGGER.log(Level.SEVERE,"Using NLP Standardizer. There is no Standardizer Implementaiton key in raz properties");
                return new NLPCoreImpl();
            }
            String standardizerClass = getNLPCoreImplClass();
            if(standardizerClass != null) {
                // A loaded class that is not an NLPCoreAPI throws ClassCastException here, and it
                // reaches the caller because the catch covers only the three reflection
                // exceptions.
                return (NLPCoreAPI) Class.forName(standardizerClass).newInstance();
            } 
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            LOGGER.log(Level.SEVERE,"Exception occured while getting standardizer so using the default NLPStandardizer",e);
        }
        return new NLPCoreImpl();
    }

    private static String getNLPCoreImplClass() {
        return NLPUtil.getPropertyValue(NLPConstants.APPPROPERTY_NLPCORE_CLASS);
    }

}
