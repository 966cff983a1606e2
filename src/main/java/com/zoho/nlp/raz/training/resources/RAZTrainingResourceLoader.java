/*
 * Extends the shared training resource loader with optional steps for the POS model, the constant
 * dictionaries, the dictionary directory, the polarity resource and the date detector NER model.
 * Each step runs only when its key is present in trainingParams. Model paths are resolved against
 * modelDir, and the other paths against trainingDir. loadTrainingResources runs the base loading
 * first and then these five steps in a fixed order.
 */
package com.zoho.nlp.raz.training.resources;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.datamodel.dict.constant.ConstantsDictionaryCreator;
import com.zoho.nlp.resource.NLPResourceExceptions;
import com.zoho.nlp.resource.models.FileLoaderProperties;
import com.zoho.nlp.resource.models.ModelHandler;
import com.zoho.nlp.resource.models.ModelLoaderProperties;
import com.zoho.nlp.training.NERTrainingConstantDictionaryHandler;
import com.zoho.nlp.training.TrainNLPModels;
import com.zoho.nlp.training.TrainingResourceLoader;
import com.zoho.nlp.util.NLPUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RAZTrainingResourceLoader extends TrainingResourceLoader{

    private static final Logger LOGGER = Logger.getLogger(RAZTrainingResourceLoader.class.getName());
    
    /**
     * The POS model path is resolved against modelDir, not trainingDir. It is then put into an
     * index-to-path map with a single entry at index 0, which is the form ModelLoaderProperties
     * takes.
     */
    protected void loadPOSModel() throws NLPException{
        if(trainingParams.containsKey("posmodel")){
            String pathToPOSModel=TrainNLPModels.getRelativePath(modelDir, getTrainingParam("posmodel"));
            Map<Integer, String> indexVSFilePath =new HashMap<>();
            indexVSFilePath.put(0, pathToPOSModel);
            ModelLoaderProperties properties=new ModelLoaderProperties(indexVSFilePath, Boolean.TRUE);
            LOGGER.log(Level.INFO, "RAZTrainingResourceLoader - Loading POS model. Path - {0}", pathToPOSModel); //NO i18N
            ModelHandler.loadPOSModels(properties);
        }
    }
    
    /**
     * The file is read through NERTrainingConstantDictionaryHandler. An IOException is rethrown as
     * an NLPException carrying the constant dictionary error code.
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
     * Unlike the other steps, this one reads no files itself. It only passes the resolved
     * directory to NLPUtil.setPathToResources.
     */
    protected void loadDictionaries() throws IOException{
        if(trainingParams.containsKey("dictionariesDir")){
            String pathToDictionaryResource=TrainNLPModels.getRelativePath(trainingDir, getTrainingParam("dictionariesDir"));
            LOGGER.log(Level.INFO, "RAZTrainingResourceLoader - Loading Dictionary Resources. Path - {0}", pathToDictionaryResource); //NO i18N
            NLPUtil.setPathToResources(pathToDictionaryResource);
        }
    }
    
    protected void loadPolarityResource(){
        if(trainingParams.containsKey("polarity")){
            String pathToPolarityResource=TrainNLPModels.getRelativePath(trainingDir, getTrainingParam("polarity"));
            LOGGER.log(Level.INFO, "RAZTrainingResourceLoader - Loading Polarity Resources. Path - {0}", pathToPolarityResource); //NO i18N
            // The returned map is discarded, so this step matters only for whatever the call
            // itself does.
            ConstantsDictionaryCreator.getPolarityMap(pathToPolarityResource);
        }
    }
    
    /**
     * The model is registered under the name "date_detector". The fully qualified translation
     * ModelHandler is used because the imported ModelHandler refers to a different class in the
     * resource package.
     */
    protected void loadDateDetectorNERModel() throws NLPException{
        if(trainingParams.containsKey("dateDetectorNERModel")){
            String pathToDateDetectorModel=TrainNLPModels.getRelativePath(modelDir, getTrainingParam("dateDetectorNERModel"));
            LOGGER.log(Level.INFO, "RAZTrainingResourceLoader - Loading Date Detector Model. Path - {0}", pathToDateDetectorModel); //NO i18N
            FileLoaderProperties properties=new FileLoaderProperties(pathToDateDetectorModel, Boolean.TRUE);
            com.zoho.nlp.translation.model.ModelHandler.loadNERModel("date_detector", properties);
        }
    }
    
    /**
     * Base resources load first. After that, any exception from an earlier step stops the later
     * steps, so the date detector model is loaded only if every preceding step succeeds.
     */
    @Override
    public void loadTrainingResources() throws Exception{
        super.loadTrainingResources();
        loadPOSModel();
        loadConstantDictionaries();
        loadDictionaries();
        loadPolarityResource();
        loadDateDetectorNERModel();
    }
}
