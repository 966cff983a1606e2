/*
 * Builds one shared NLPDMCache at class load by reflectively creating NLPDMLRUCache, and exposes
 * it through a public static field.
 */
package com.zoho.nlp.cache;

import com.zoho.nlp.datamodel.DataModelHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NLPDMLRUCacheHandler {
    
    public static NLPDMCache defaultLRUStorage = null;
    
    static
    {
        try {
            // On failure the exception is logged and the field stays null.
            defaultLRUStorage = (NLPDMCache) NLPDMLRUCache.class.newInstance();
        } catch (InstantiationException | IllegalAccessException ex) {
            Logger.getLogger(DataModelHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        
    }
    
}
