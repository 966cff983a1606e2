/*
 * Holds one trainer's parameter map and its source and models directories, and prepares resources
 * before training. TrainingTool sets the map, then the directories, then calls
 * loadTrainingResources. That call converts brat annotation files to OpenNLP format when annfile
 * is given and records an NLP core class property. Entries these steps take out of the map are no
 * longer forwarded as training arguments.
 */
package com.zoho.nlp.training;

import com.zoho.nlp.tools.BratToOpennlpNER;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class TrainingResourceLoader {
    
    /**
     * Shared with TrainingTool, which iterates it afterwards to build the arguments;
     * getTrainingParam removes entries from it.
     */
    protected HashMap<String, String> trainingParams;
    protected String trainingDir;
    protected String modelDir;
    /**
     * TrainingTool hands this map to the NLP resource's updateDynamicProp before it calls the
     * trained class.
     */
    protected HashMap<String,String> nlpPropertiesMap=new HashMap<>();

    public void setTrainingParams(HashMap<String, String> trainingParams) {
        this.trainingParams = trainingParams;
    }

    public void setTrainingDir(String trainingDir) {
        this.trainingDir = trainingDir;
    }

    public void setModelDir(String modelDir) {
        this.modelDir = modelDir;
    }
    
    public HashMap<String, String> getTrainingParams() {
        return trainingParams;
    }

    public String getTrainingDir() {
        return trainingDir;
    }
    
    public HashMap<String, String> getNlpPropertiesMap() {
        return nlpPropertiesMap;
    }

    public String getModelDir() {
        return modelDir;
    }

    
    /**
     * Removes the key while reading it, so a consumed parameter is not forwarded; an absent key
     * returns null.
     */
    public String getTrainingParam(String key) {
        String value = trainingParams.get(key);
        trainingParams.remove(key);
        return value;
    }

    protected void convertBratToOpenNLP() throws IOException {
        
        if (trainingParams.containsKey(TrainingConstants.TRAINING_PARAM_ANNFILE)) {
            String relativeAnnFile = getTrainingParam(TrainingConstants.TRAINING_PARAM_ANNFILE);
            String relativeTxtFile = getTrainingParam(TrainingConstants.TRAINING_PARAM_TXTFILE);
            // Read without removing, so the converted file is still forwarded as -data.
            String relativeOpenNLPFormatFile = trainingParams.get(TrainingConstants.TRAINING_PARAM_OPENNLPFORMATFILE);

            // All three paths resolve against the source directory, so /data and ner/a.ann give
            // /data/ner/a.ann.
            String annFile = TrainNLPModels.getRelativePath(trainingDir, relativeAnnFile);
            String txtFile = TrainNLPModels.getRelativePath(trainingDir, relativeTxtFile);
            String openNLPFormatFile = TrainNLPModels.getRelativePath(trainingDir, relativeOpenNLPFormatFile);

            BratToOpennlpNER bratToOpennlpNER = new BratToOpennlpNER();

            // Any earlier output is deleted first, so the converter starts from a missing file.
            File file = new File(openNLPFormatFile);
            if (file.exists()) {
                file.delete();
            }

            bratToOpennlpNER.convertToOpenNLPFormat(annFile, txtFile, openNLPFormatFile);
        }
    }
    
    protected void addNLPCoreImplClassProperty(){
        
        if(trainingParams.containsKey(TrainingConstants.TRAINING_PARAM_NLP_CORE_IMPL_CLASS)){
            String nlpCoreImplClass=getTrainingParam(TrainingConstants.TRAINING_PARAM_NLP_CORE_IMPL_CLASS);
            nlpPropertiesMap.put("NLPCORE_CLASS",nlpCoreImplClass);
        }
    }

    /**
     * Load the resources before TrainingStart. This function  is used to additional resources before 
     * training. Eg. converting ann files to training data in order to train :)
     *
     * @throws Exception
     */
    public void loadTrainingResources() throws Exception {
        convertBratToOpenNLP();
        addNLPCoreImplClassProperty();
    }

}
