/*
 * Holds one static cache per model kind (NER, chunker, POS, conversation NER and conversation
 * input detector), each a map from model index to an OpenNLP model. Each getter loads its map on
 * first use through ModelLoader, with properties from ModelLoaderUtil. It then returns that same
 * map until reloadModels or a setter replaces it. When loading is disabled the loaders add
 * nothing, so an empty map is cached and returned rather than null. Only loadPOSModels is
 * synchronized; the getters check and assign without a lock.
 */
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

public class ModelHandler {
    private static final Logger LOGGER = Logger.getLogger(ModelHandler.class.getName());
    
    /**
     * Null means not yet loaded, and each getter treats null as the signal to load.
     */
    private static Map<Integer, TokenNameFinderModel> nerModelsMap = null;
    private static Map<Integer, ChunkerModel> chunkerModelsMap = null;
    private static Map<Integer, POSModel> posModelMap = null;
    private static Map<Integer, TokenNameFinderModel> convNERModelsMap = null;
    private static Map<Integer, DoccatModel> convInputDetectorModelMap = null;
    
    /**
     * Clears every cache so that the next getter call reads the properties again and reloads from
     * disk. No model is loaded here, and the result is always TRUE.
     */
    public static Boolean reloadModels(){
        nerModelsMap = null;
        chunkerModelsMap = null;
        posModelMap = null;
        convNERModelsMap = null;
        convInputDetectorModelMap = null;
        LOGGER.log(Level.WARNING,"ModelHandler. All NLP models have been set to null. They will be loaded on demand");
        return Boolean.TRUE;
    }

    /**
     * The map is stored only after loading completes, so if loading throws, the field stays null
     * and later calls retry.
     */
    public static Map<Integer, TokenNameFinderModel> getNERModel() throws NLPException {
        if (nerModelsMap == null){
            Map<Integer, TokenNameFinderModel> loaded = new HashMap<Integer, TokenNameFinderModel>();
            LOGGER.log(Level.WARNING,"Loading NER Models");
            ModelLoader.loadNERModels(loaded,ModelLoaderUtil.getNERModelsLoaderProperties());
            nerModelsMap = loaded;
        }

        return nerModelsMap;
    }

    /**
     * Same pattern as getNERModel: a new map is filled first and stored only when loading finishes
     * without an exception.
     */
    public static Map<Integer, ChunkerModel> getChunkerModel() throws NLPException{
        if (chunkerModelsMap == null){
            Map<Integer, ChunkerModel> loaded = new HashMap<Integer, ChunkerModel>();
            LOGGER.log(Level.WARNING,"Loading Chunker Models");
            ModelLoader.loadChunkerModels(loaded,ModelLoaderUtil.getChunkerModelsLoaderProperties());
            chunkerModelsMap = loaded;
        }

        return chunkerModelsMap;
    }

    public static Map<Integer, POSModel> getPOSModel() throws NLPException{
        if (posModelMap == null){
            Map<Integer, POSModel> loaded = new HashMap<Integer, POSModel>();
            LOGGER.log(Level.WARNING,"Loading POS Models");
            ModelLoader.loadPOSModels(loaded,ModelLoaderUtil.getPOSModelsLoaderProperties());
            posModelMap = loaded;
        }

        return posModelMap;
    }

    /**
     * Loads POS models from the given properties instead of ModelLoaderUtil's, but only when no
     * POS map is cached; otherwise the argument is ignored. The lock is the ModelHandler class.
     */
    public synchronized static void loadPOSModels(ModelLoaderProperties modelLoaderProperties) throws NLPException {
        if (posModelMap == null){
            Map<Integer, POSModel> loaded = new HashMap<Integer, POSModel>();
            ModelLoader.loadPOSModels(loaded,modelLoaderProperties);
            posModelMap = loaded;
        }
    }

    public static Map<Integer, TokenNameFinderModel> getConversationNERModel() throws NLPException {
        if (convNERModelsMap == null){
            Map<Integer, TokenNameFinderModel> loaded = new HashMap<Integer, TokenNameFinderModel>();
            LOGGER.log(Level.WARNING,"Loading Conversation NER Model");
            ModelLoader.loadNERModels(loaded,ModelLoaderUtil.getConvNERModelsLoaderProperties());
            convNERModelsMap = loaded;
        }

        return convNERModelsMap;
    }

    /**
     * The input detector models are OpenNLP document categorizers, loaded through
     * ModelLoader.loadDoccatModels.
     */
    public static Map<Integer, DoccatModel> getConvInputDetectorModel() throws NLPException {
        if (convInputDetectorModelMap == null){
            Map<Integer, DoccatModel> loaded = new HashMap<Integer, DoccatModel>();
            LOGGER.log(Level.WARNING,"Loading Conversation Input Detector Model");
            ModelLoader.loadDoccatModels(loaded,ModelLoaderUtil.getConvDoccatLoaderProperties());
            convInputDetectorModelMap = loaded;
        }

        return convInputDetectorModelMap;
    }

    /**
     * Each setter stores the given map as the cache without copying it. Passing null makes the
     * next getter load from disk again.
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
