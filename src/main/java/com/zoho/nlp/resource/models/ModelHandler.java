package com.zoho.nlp.resource.models;

import com.jalvevia.exception.NLPException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.chunker.ChunkerModel;
import opennlp.tools.doccat.DoccatModel;
import opennlp.tools.namefind.TokenNameFinderModel;
import opennlp.tools.postag.POSModel;

/**
 * Holds the loaded models as per-resource maps keyed by model index. A null map means "not loaded
 * yet"; the getters fill it on first use.
 */
public class ModelHandler {
    private static final Logger LOGGER = Logger.getLogger(ModelHandler.class.getName());
    
    private static Map<Integer, TokenNameFinderModel> nerModelsMap = null;
    private static Map<Integer, ChunkerModel> chunkerModelsMap = null;
    private static Map<Integer, POSModel> posModelMap = null;
    private static Map<Integer, TokenNameFinderModel> convNERModelsMap = null;
    private static Map<Integer, DoccatModel> convInputDetectorModelMap = null;
    
    /**
     * The conversation input detector map is not cleared here, so it keeps its loaded models
     * across a reload.
     */
    public static Boolean reloadModels(){
        nerModelsMap = null;
        chunkerModelsMap = null;
        posModelMap = null;
        convNERModelsMap = null;
        LOGGER.log(Level.WARNING,"ModelHandler. All NLP models have been set to null. They will be loaded on demand");
        return Boolean.TRUE;
    }

    /**
     * The empty map is stored before loading, so if loading throws, the field stays non-null and
     * later calls return the partial or empty map rather than retrying. This getter is not
     * synchronized, so two threads can both see null and load twice.
     */
    public static Map<Integer, TokenNameFinderModel> getNERModel() throws NLPException {
        if (nerModelsMap == null){
            nerModelsMap = new HashMap<Integer, TokenNameFinderModel>();
            LOGGER.log(Level.WARNING,"Loading NER Models");
            ModelLoader.loadNERModels(nerModelsMap,ModelLoaderUtil.getNERModelsLoaderProperties());
        }

        return nerModelsMap;
    }

    public static Map<Integer, ChunkerModel> getChunkerModel() throws NLPException{
        if (chunkerModelsMap == null){
            chunkerModelsMap = new HashMap<Integer, ChunkerModel>();
            LOGGER.log(Level.WARNING,"Loading Chunker Models");
            ModelLoader.loadChunkerModels(chunkerModelsMap,ModelLoaderUtil.getChunkerModelsLoaderProperties());
        }

        return chunkerModelsMap;
    }

    public static Map<Integer, POSModel> getPOSModel() throws NLPException{
        if (posModelMap == null){
            posModelMap = new HashMap<Integer, POSModel>();
            LOGGER.log(Level.WARNING,"Loading POS Models");
            ModelLoader.loadPOSModels(posModelMap,ModelLoaderUtil.getPOSModelsLoaderProperties());
        }

        return posModelMap;
    }

    /**
     * Does nothing if POS models are already present; the supplied properties apply only to the
     * first load.
     */
    public synchronized static void loadPOSModels(ModelLoaderProperties modelLoaderProperties) throws NLPException {
        if (posModelMap == null){
            posModelMap = new HashMap<Integer, POSModel>();
            ModelLoader.loadPOSModels(posModelMap,modelLoaderProperties);
        }
    }

    public static Map<Integer, TokenNameFinderModel> getConversationNERModel() throws NLPException {
        if (convNERModelsMap == null){
            convNERModelsMap = new HashMap<Integer, TokenNameFinderModel>();
            LOGGER.log(Level.WARNING,"Loading Conversation NER Model");
            ModelLoader.loadNERModels(convNERModelsMap,ModelLoaderUtil.getConvNERModelsLoaderProperties());
        }

        return convNERModelsMap;
    }

    public static Map<Integer, DoccatModel> getConvInputDetectorModel() throws NLPException {
        if (convInputDetectorModelMap == null){
            convInputDetectorModelMap = new HashMap<Integer, DoccatModel>();
            LOGGER.log(Level.WARNING,"Loading Conversation Input Detector Model");
            ModelLoader.loadDoccatModels(convInputDetectorModelMap,ModelLoaderUtil.getConvDoccatLoaderProperties());
        }

        return convInputDetectorModelMap;
    }

    /**
     * These setters replace the live map outright; callers that still hold the old map keep using
     * it.
     */
    public static void setNerModelsMap(Map<Integer, TokenNameFinderModel> nerModelsMap) {
        ModelHandler.nerModelsMap = nerModelsMap;
    }

    public static void setChunkerModelsMap(Map<Integer, ChunkerModel> chunkerModelsMap) {
        ModelHandler.chunkerModelsMap = chunkerModelsMap;
    }

    public static void setPosModelsMap(Map<Integer, POSModel> posModel) {
        ModelHandler.posModelMap = posModel;
    }

    public static void setConvNERModelsMap(Map<Integer, TokenNameFinderModel> convNERModelsMap) {
        ModelHandler.convNERModelsMap = convNERModelsMap;
    }

    public static void setConvInputDetectorModelsMap(Map<Integer, DoccatModel> convInputDetectorModel) {
        ModelHandler.convInputDetectorModelMap = convInputDetectorModel;
    }

}
