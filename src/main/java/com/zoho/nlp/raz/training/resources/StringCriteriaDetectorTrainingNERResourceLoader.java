/*
 * Extends the shared training resource loader for string criteria detection. It loads constant
 * dictionaries, sets the string criteria resource directory and loads the string criteria token
 * class map, each only when its key is present in trainingParams. All three paths are resolved
 * against trainingDir. loadTrainingResources runs the base loading first and then these three
 * steps in that order.
 */
package com.zoho.nlp.raz.training.resources;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.resource.NLPResourceExceptions;
import com.zoho.nlp.resource.models.FileLoaderProperties;
import com.zoho.nlp.training.NERTrainingConstantDictionaryHandler;
import com.zoho.nlp.training.TrainNLPModels;
import com.zoho.nlp.training.TrainingResourceLoader;
import com.zoho.nlp.translation.model.ModelHandler;
import com.zoho.nlp.translation.translator.stringcriteriadetector.features.StringCriteriaDetectorTokenClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StringCriteriaDetectorTrainingNERResourceLoader extends TrainingResourceLoader {
    
    private static final Logger LOGGER = Logger.getLogger(StringCriteriaDetectorTrainingNERResourceLoader.class.getName());
    
    /**
     * Reads the constant dictionary file through NERTrainingConstantDictionaryHandler. An
     * IOException is wrapped in an NLPException with the constant dictionary error code.
     */
    protected void loadConstantDictionaries() throws NLPException{
        if(trainingParams.containsKey("razConstantDictionary")){ 
            String pathToConstantDictionary=TrainNLPModels.getRelativePath(trainingDir, getTrainingParam("razConstantDictionary"));
            LOGGER.log(Level.INFO, "RAZTrainingResourceLoader - Loading Constant Dictionaries. Path - {0}", pathToConstantDictionary); //NO i18N
            try {
                NERTrainingConstantDictionaryHandler.loadConstantDictionaries(new FileInputStream(new File(pathToConstantDictionary)));
            } catch (IOException ex) {
                NLPException nlpEx = new NLPException(NLPResourceExceptions.CONSTANTS_DICTIONARY_EXCEPTION, ex);
                throw nlpEx;
            }
        }
    }
        
    /**
     * The directory is handed to RAZUtil.setPathToStringCriteriaResources rather than NLPUtil, so
     * it is kept apart from the general dictionary path. No files are read in this step.
     */
    protected void loadDictionaries() throws IOException{
        if(trainingParams.containsKey("dictionariesDir")){
            String pathToDictionaryResource=TrainNLPModels.getRelativePath(trainingDir, getTrainingParam("dictionariesDir"));
            LOGGER.log(Level.INFO, "RAZTrainingResourceLoader - Loading Dictionary Resources. Path - {0}", pathToDictionaryResource); //NO i18N
            RAZUtil.setPathToStringCriteriaResources(pathToDictionaryResource);
        }
    }
    
    /**
     * Loads the map through StringCriteriaDetectorTokenClassLoader rather than the date detector's
     * TokenClassLoader, so it fills the string criteria map.
     */
    protected void loadTokenClassFeatureMap(){
        if(trainingParams.containsKey("tokenClassFeatureFile")){
            String pathToTokenClassFeatureFile=TrainNLPModels.getRelativePath(trainingDir, getTrainingParam("tokenClassFeatureFile"));
            LOGGER.log(Level.INFO, "DateDetectorTrainingNERResourceLoader - Loading TokenClass Map. Path - {0}", pathToTokenClassFeatureFile); //NO i18N
            StringCriteriaDetectorTokenClassLoader.loadTokenClassMap(pathToTokenClassFeatureFile);
        }
    }
    
    /**
     * Resolves the model path against modelDir and loads the model under the name "date_detector"
     * through the translation ModelHandler.
     */
    protected void loadDateDetectorNERModel() throws NLPException{
        if(trainingParams.containsKey("dateDetectorNERModel")){
            String pathToDateDetectorModel=TrainNLPModels.getRelativePath(modelDir, getTrainingParam("dateDetectorNERModel"));
            LOGGER.log(Level.INFO, "RAZTrainingResourceLoader - Loading Date Detector Model. Path - {0}", pathToDateDetectorModel); //NO i18N
            FileLoaderProperties properties=new FileLoaderProperties(pathToDateDetectorModel, Boolean.TRUE);
            ModelHandler.loadNERModel("date_detector", properties);
        }
    }
    
    /**
     * Any exception thrown by the base loading or by an earlier step stops the later steps from
     * running.
     */
    @Override
    public void loadTrainingResources() throws Exception{
        super.loadTrainingResources();
        loadConstantDictionaries();
        loadDictionaries();
        loadTokenClassFeatureMap();
    }
}
