/*
 * Extends the shared training resource loader so that it also loads the date detector's constant
 * dictionaries and token class map. Each step runs only when its key is present in trainingParams,
 * and both paths are resolved against trainingDir. loadTrainingResources runs the base loading
 * first, then the constant dictionaries, then the token class map.
 */
package com.zoho.nlp.raz.training.resources;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.resource.NLPResourceExceptions;
import com.zoho.nlp.training.TrainNLPModels;
import com.zoho.nlp.training.TrainingResourceLoader;
import com.zoho.nlp.translation.translator.datedetector.features.ConstantDictionaryHandler;
import com.zoho.nlp.translation.translator.datedetector.features.TokenClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DateDetectorTrainingNERResourceLoader extends TrainingResourceLoader {

    private static final Logger LOGGER = Logger.getLogger(DateDetectorTrainingNERResourceLoader.class.getName());
    
    protected void loadConstantDictionaries() throws NLPException{
        // If the key is absent, the step is skipped silently and nothing is loaded.
        if(trainingParams.containsKey("razConstantDictionary")){ 
            String pathToConstantDictionary=TrainNLPModels.getRelativePath(trainingDir, getTrainingParam("razConstantDictionary")); //NO i18N
            LOGGER.log(Level.INFO, "DateDetectorTrainingNERResourceLoader - Loading Constant Dictionaries. Path - {0}", pathToConstantDictionary); //NO i18N
            try {
                ConstantDictionaryHandler.loadConstantDictionaries(new FileInputStream(new File(pathToConstantDictionary)));
            } catch (IOException ex) {
                // The IOException is wrapped with the constant dictionary error code, so callers
                // only have to handle NLPException.
                throw new NLPException(NLPResourceExceptions.CONSTANTS_DICTIONARY_EXCEPTION, ex);
            }
        }
    }
    
    protected void loadTokenClassFeatureMap(){
        // As with the constant dictionary, a missing key skips this step without logging anything.
        if(trainingParams.containsKey("tokenClassFeatureFile")){
            String pathToTokenClassFeatureFile=TrainNLPModels.getRelativePath(trainingDir, getTrainingParam("tokenClassFeatureFile"));
            LOGGER.log(Level.INFO, "DateDetectorTrainingNERResourceLoader - Loading TokenClass Map. Path - {0}", pathToTokenClassFeatureFile); //NO i18N
            TokenClassLoader.loadTokenClassMap(pathToTokenClassFeatureFile);
        }
    }
    
    @Override
    public void loadTrainingResources() throws Exception{
        super.loadTrainingResources();
        loadConstantDictionaries();
        loadTokenClassFeatureMap();
    }
}
