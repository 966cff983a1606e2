/*
 * Reads OpenNLP model files from disk and fills index-keyed maps with NER, chunker, POS and
 * document-categorizer models. The map loaders walk the index-to-path entries of a
 * ModelLoaderProperties and call the matching loadAndGet method for each path. Each model goes
 * under the same index, and nothing happens when loading is disabled.
 * loadNLPModelsUsingNLPProperites is the startup path: it loads the core models, then translation,
 * dictionary, scalar, phrase synonym, constant and conversation resources, then NLP service
 * models. Every loading method except loadAndGetDomainCatModel is static synchronized on
 * ModelLoader.class; that one is reached here only through the synchronized loadDoccatModels.
 */
package com.zoho.nlp.resource.models;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.NLPCoreAPI;
import com.zoho.nlp.NLPCoreFactory;
import com.zoho.nlp.conversation.resources.ConvModelHandler;
import com.zoho.nlp.datamodel.dict.constant.ConstantsDictionaryCreator;
import com.zoho.nlp.matchfinder.englishdict.EnglishDictUtil;
import com.zoho.nlp.phrasesyn.PhraseSynDictHandler;
import com.zoho.nlp.resource.NLPResource;
import com.zoho.nlp.resource.NLPResourceExceptions;
import com.zoho.nlp.resource.NLPResourceManager;
import com.zoho.nlp.scalarIdentifier.ScalarIdentifierResources;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.translation.TranslationEngine;
import com.zoho.nlp.util.NLPUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.chunker.ChunkerModel;
import opennlp.tools.doccat.DoccatModel;
import opennlp.tools.namefind.TokenNameFinderModel;
import opennlp.tools.postag.POSModel;

public class ModelLoader {
    private static final Logger LOGGER = Logger.getLogger(ModelLoader.class.getName());
    
    /**
     * Does nothing unless NLPResource holds NLP properties. The steps run in the order shown
     * inside one try: an exception from any step after loadNLPModels is logged at WARNING and
     * skips every later step, and the method never throws. loadNLPModels catches its own failures,
     * so a missing NER file still lets translation and the rest load.
     */
    public static synchronized void loadNLPModelsUsingNLPProperites() {
        try {
            NLPResource nlpResource = NLPResourceManager.getNLPResource();
            
            if (nlpResource.getNlpProperties() != null) {
                loadNLPModels();
                
                // for Translation
                TranslationEngine.loadTranslationModels(nlpResource.getBasePath());
                
                // English dictionary trie
                EnglishDictUtil.loadEnglishDictTrie(NLPUtil.getEnglishDictFileProperties());

                // For scalar identification
                ScalarIdentifierResources.loadScalarIdentifierEngineModels();
                // For Phrase Syn dict
                PhraseSynDictHandler.loadPhraseSynDict();

                //Constants Dictionary
                ConstantsDictionaryCreator.loadConstantDictionaries();
                
                // load conversation related models
                ConvModelHandler.loadConversationModels();
                
                //NLPService
                NLPCoreAPI nlpCoreImpl = NLPCoreFactory.getNLPCoreImpl();
                // Runs last, so an exception in any earlier step means it is not reached in that
                // call.
                nlpCoreImpl.loadNLPServiceModels();

            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occured while loading nlp resources", e);
        }
    }

    /**
     * The three kinds load in the order NER, chunker, POS. An exception in one skips those after
     * it and is only logged.
     */
    private static synchronized void loadNLPModels() {
        try {
            loadNERModels();
            loadChunkerModels();
            loadPOSModels();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occured while loading nlp Models", e);
        }
    }

    /**
     * Calling ModelHandler.getNERModel here runs that getter's own lazy load when no map is
     * cached, so the NER models are loaded through ModelHandler with the same ModelLoaderUtil
     * properties.
     */
    static synchronized void loadNERModels() throws NLPException {
        if (ModelHandler.getNERModel() == null) {
            Map<Integer, TokenNameFinderModel> nerModelsMap = new HashMap<Integer, TokenNameFinderModel>();
            ModelLoaderProperties properties = ModelLoaderUtil.getNERModelsLoaderProperties();

            // The start trace records how many index entries the properties hold; for example, two
            // configured paths give "NER models 2".
            NLPTracer.startMethodAction("NER Model Loader", new StringTrace("NER models " + properties.getIndexVSFilePath().size()));
            LOGGER.log(Level.WARNING,"Loading ner models. ");
            
            // The filled map is handed to ModelHandler only after every entry loads, so a thrown
            // NLPException leaves the cached map unchanged.
            loadNERModels(nerModelsMap,properties);
            
            ModelHandler.setNerModelsMap(nerModelsMap);
            NLPTracer.endMethodAction("NER Models Loader", new StringTrace(properties.getIndexVSFilePath().toString()));            
        }
    }

    /**
     * As with NER, ModelHandler.getChunkerModel in the condition loads and caches the chunker map
     * when none is cached.
     */
    static synchronized void loadChunkerModels() throws NLPException {
        if (ModelHandler.getChunkerModel() == null) {
            Map<Integer, ChunkerModel> chunkerModelsMap = new HashMap<Integer, ChunkerModel>();
            ModelLoaderProperties properties = ModelLoaderUtil.getChunkerModelsLoaderProperties();

            NLPTracer.startMethodAction("Chunker Model Loader", new StringTrace("Chunker Models"));
            LOGGER.log(Level.WARNING,"Loading chunker model. ");
            
            loadChunkerModels(chunkerModelsMap ,properties);
            
            ModelHandler.setChunkerModelsMap(chunkerModelsMap);
            NLPTracer.startMethodAction("Chunker Model Loader", new StringTrace(properties.getIndexVSFilePath().toString()));
        }
    }

    /**
     * ModelHandler.getPOSModel in the condition loads and caches the POS map when none is cached.
     * This variant does no tracing.
     */
    static synchronized void loadPOSModels() throws NLPException {
        if (ModelHandler.getPOSModel() == null) {
            Map<Integer, POSModel> posModelsMap = new HashMap<Integer, POSModel>();
            ModelLoaderProperties properties = ModelLoaderUtil.getPOSModelsLoaderProperties();
            
            LOGGER.log(Level.WARNING,"Loading POS model...");
            loadPOSModels(posModelsMap, properties);
            
            ModelHandler.setPosModelsMap(posModelsMap);
        }
    }

    /**
     * Public entry for the conversation NER models, which use the NER loader with conversation
     * properties. The getter in the condition loads and caches them when absent.
     */
    public synchronized static void loadConvNERModels() throws NLPException {
        if (ModelHandler.getConversationNERModel() == null) {
            Map<Integer, TokenNameFinderModel> convNERModelsMap = new HashMap<Integer, TokenNameFinderModel>();
            ModelLoaderProperties properties = ModelLoaderUtil.getConvNERModelsLoaderProperties();
            
            NLPTracer.startMethodAction("Conversation NER Model Loader", new StringTrace("Conversation NER Model"));
            LOGGER.log(Level.WARNING,"Loading Conversation NER model. ");
            
            loadNERModels(convNERModelsMap,properties);
            
            ModelHandler.setConvNERModelsMap(convNERModelsMap);
            NLPTracer.startMethodAction("Conversation NER Model", new StringTrace(properties.getIndexVSFilePath().toString()));
        }
    }

    /**
     * Public entry for the conversation input detector. ModelHandler.getConvInputDetectorModel in
     * the condition loads and caches it when absent.
     */
    public synchronized static void loadConvInputDetectorModel() throws NLPException {
        if (ModelHandler.getConvInputDetectorModel() == null) {
            Map<Integer, DoccatModel> doccatModelsMap = new HashMap<Integer, DoccatModel>();
            ModelLoaderProperties properties = ModelLoaderUtil.getConvDoccatLoaderProperties();
            
            NLPTracer.startMethodAction("Conversation Input Detector Model Loader", new StringTrace("Conversation Input Detector Model"));
            LOGGER.log(Level.WARNING,"Loading Conversation Input Detector model. ");
            
            loadDoccatModels(doccatModelsMap,properties);
            
            ModelHandler.setConvInputDetectorModelsMap(doccatModelsMap);
            NLPTracer.startMethodAction("Conversation Input Detector Model", new StringTrace(properties.getIndexVSFilePath().toString()));
        }
    }

    
    /**
     * Loads one categorizer per index entry into the caller's map, replacing any model already
     * under that index. On a failing path the NLPException propagates, and models put for earlier
     * entries stay in the map; HashMap iteration order decides which entries were done. Disabled
     * properties leave the map untouched.
     */
    public synchronized static void loadDoccatModels(Map<Integer, DoccatModel> indexVSNERModels, ModelLoaderProperties properties) throws NLPException {
        if(properties.isLoadingEnabled()) {
            Map<Integer, String> indexVSFilePath = properties.getIndexVSFilePath();
            
            LOGGER.log(Level.FINER, "ModelLoader - Loading ner model. Path - {0}", indexVSFilePath.toString());
            
            DoccatModel doccatModel = null;
            
            // The raw Iterator needs the unchecked cast to Map.Entry below. Keys are the Integer
            // index and values the String path from the properties.
            Iterator iterator = indexVSFilePath.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, String> entry = (Map.Entry)iterator.next();
                Integer index = entry.getKey();
                String filePath = entry.getValue();
                
                doccatModel = loadAndGetDomainCatModel(filePath);
                indexVSNERModels.put(index,doccatModel);
            }
        }
    }

    /**
     * Opens the file, lets DoccatModel parse the stream, and closes the stream in finally. A
     * missing file or read error becomes an NLPException with DOCCAT_MODEL_NOT_LOADED that is
     * logged at SEVERE and thrown. A failure to close is logged but not thrown, so a parsed model
     * is still returned.
     */
    static DoccatModel loadAndGetDomainCatModel(String pathToCategorizerModel) throws NLPException
    {
        LOGGER.log(Level.FINER, "ModelLoader - Loading doccat model. Path - {0}", pathToCategorizerModel);
        
        InputStream modelInStream = null;
        DoccatModel model = null;

        try {
            modelInStream = new FileInputStream(pathToCategorizerModel);
            model = new DoccatModel(modelInStream);
        } 
        catch(FileNotFoundException ex) {
            NLPException nlpEx = new NLPException(NLPResourceExceptions.DOCCAT_MODEL_NOT_LOADED, ex);
            LOGGER.log(Level.SEVERE, "", nlpEx);
            throw nlpEx;
        } 
        catch(IOException ex) {
            NLPException nlpEx = new NLPException(NLPResourceExceptions.DOCCAT_MODEL_NOT_LOADED, ex);
            LOGGER.log(Level.SEVERE, "", nlpEx);
            throw nlpEx;
        } 
        finally 
        {
            if (modelInStream != null) {
                try {
                    modelInStream.close();
                }
                catch (IOException ex) {
                    NLPException nLPException = new NLPException(NLPResourceExceptions.NLPRESOURCE_EXCEPTION, ex, "Unable to close InputStream for doccat model. ");
                    LOGGER.log(Level.SEVERE, "Unable to close InputStream for doccat model. ", nLPException);
                }
            }
        }

        // Reached only when parsing succeeded, since both catch blocks rethrow.
        LOGGER.log(Level.INFO, "DoccatModel Loaded. Path: {0}", pathToCategorizerModel);
        return model;            
    }

    /**
     * Same walk as loadDoccatModels, used for both the NER and conversation NER maps. The index
     * from the properties becomes the key; for example, entries {0: a, 2: b} give models under
     * keys 0 and 2.
     */
    public synchronized static void loadNERModels(Map<Integer, TokenNameFinderModel> indexVSNERModels, ModelLoaderProperties properties) throws NLPException {
        if(properties.isLoadingEnabled()) {
            Map<Integer, String> indexVSFilePath = properties.getIndexVSFilePath();
            
            LOGGER.log(Level.FINER, "ModelLoader - Loading ner model. Path - {0}", indexVSFilePath.toString());
            
            TokenNameFinderModel tokenNameFinderModel = null;
            
             Iterator iterator = indexVSFilePath.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, String> entry = (Map.Entry)iterator.next();
                Integer index = entry.getKey();
                String filePath = entry.getValue();
                
                tokenNameFinderModel = loadAndGetNERModel(filePath);
                indexVSNERModels.put(index,tokenNameFinderModel);
            }
        }
    }

    /**
     * Same open, parse and close sequence as loadAndGetDomainCatModel, with NER_MODEL_NOT_LOADED
     * as the code for a missing or unreadable file.
     */
    static synchronized TokenNameFinderModel loadAndGetNERModel(String pathToNERModel) throws NLPException {
        LOGGER.log(Level.FINER, "ModelLoader - Loading ner model. Path - {0}", pathToNERModel);
        InputStream modelInStream = null;
        TokenNameFinderModel model = null;

        try {
            modelInStream = new FileInputStream(pathToNERModel);
            model = new TokenNameFinderModel(modelInStream);
        } 
        catch(FileNotFoundException ex) {
            NLPException nlpEx = new NLPException(NLPResourceExceptions.NER_MODEL_NOT_LOADED, ex);
            LOGGER.log(Level.SEVERE, "", nlpEx);
            throw nlpEx;
        } 
        catch(IOException ex) {
            NLPException nlpEx = new NLPException(NLPResourceExceptions.NER_MODEL_NOT_LOADED, ex);
            LOGGER.log(Level.SEVERE, "Error loading token NER model. ", nlpEx);
            throw nlpEx;
        } 
        finally {
            if (modelInStream != null) {
                try {
                    modelInStream.close();
                }
                catch (IOException ex) {
                    NLPException nlpEx = new NLPException(NLPResourceExceptions.NLPRESOURCE_EXCEPTION, ex, "Unable to close InputStream for probability NER model. ");
                    LOGGER.log(Level.SEVERE, "", nlpEx);
                }
            }
        }
        LOGGER.log(Level.INFO, "NERModel loaded. Path: {0}", pathToNERModel);
        return model;    
    }

    /**
     * Fills the caller's chunker map one index at a time. The first failing file stops the walk by
     * throwing, and the models already put stay in the map.
     */
    static synchronized void loadChunkerModels(Map<Integer, ChunkerModel> indexVSChunkerModels, ModelLoaderProperties properties)
        throws NLPException
    {
        if (properties.isLoadingEnabled()) {
            Map<Integer, String> indexVSFilePath = properties.getIndexVSFilePath();
            
            LOGGER.log(Level.FINER, "ModelLoader - Loading chunker model. Path - {0}", indexVSFilePath.toString());
            
            ChunkerModel chunkerModel = null;
            
            Iterator iterator = indexVSFilePath.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, String> entry = (Map.Entry)iterator.next();
                Integer index = entry.getKey();
                String filePath = entry.getValue();
                
                chunkerModel = loadAndGetChunkerModel(filePath);
                indexVSChunkerModels.put(index,chunkerModel);
            }
            
        }
    }

    /**
     * Fills the caller's POS map one index at a time in the same way. ModelHandler hands in a
     * fresh map and stores it only after this method returns.
     */
    static synchronized void loadPOSModels(Map<Integer, POSModel> indexVSPOSModels, ModelLoaderProperties properties) throws NLPException {
        if(properties.isLoadingEnabled()) {
            Map<Integer, String> indexVSFilePath = properties.getIndexVSFilePath();
            
            LOGGER.log(Level.FINER, "ModelLoader - Loading pos model. Path - {0}", indexVSFilePath.toString());
            
            POSModel posModel = null;
            
            Iterator iterator = indexVSFilePath.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, String> entry = (Map.Entry)iterator.next();
                Integer index = entry.getKey();
                String filePath = entry.getValue();
                
                posModel = loadAndGetPOSModel(filePath);
                indexVSPOSModels.put(index,posModel);
            }
        }
    }

    /**
     * Private and reached only through loadChunkerModels. A null path skips the file and returns
     * null, which loadChunkerModels then stores under its index; the other loadAndGet methods have
     * no such check.
     */
    private synchronized static ChunkerModel loadAndGetChunkerModel(String pathToChunkerModel) throws NLPException {
        LOGGER.log(Level.FINER, "ModelLoader - Loading chunker model. Path - {0}", pathToChunkerModel);
        if (pathToChunkerModel != null) {
            InputStream modelInStream = null;
            ChunkerModel model;

            try {
                modelInStream = new FileInputStream(pathToChunkerModel);
                model = new ChunkerModel(modelInStream);
            } 
            catch (FileNotFoundException ex) {
                NLPException nlpEx = new NLPException(NLPResourceExceptions.CHUNKER_MODEL_NOT_LOADED, ex);
                LOGGER.log(Level.SEVERE, "",  nlpEx);
                throw nlpEx;
            } 
            catch (IOException ex) {
                NLPException nlpEx = new NLPException(NLPResourceExceptions.CHUNKER_MODEL_NOT_LOADED, ex);
                LOGGER.log(Level.SEVERE, "Error loading Chunking model. ", nlpEx);
                throw nlpEx;
            } 
            finally {
                if (modelInStream != null) {
                    try {
                        modelInStream.close();
                    }
                    catch (IOException ex) {
                        NLPException nlpEx = new NLPException(NLPResourceExceptions.NLPRESOURCE_EXCEPTION, ex);
                        LOGGER.log(Level.SEVERE, "Unable to close InputStream for Chunker model. ", nlpEx);
                    }
                }
            }
            LOGGER.log(Level.INFO, "ChunkerModel loaded. Path: {0}", pathToChunkerModel);
            return model;
        }
        return null;
    }

    /**
     * Same sequence as the other loaders, using POS_MODEL_NOT_LOADED as the error code. A failed
     * close is logged at SEVERE, and the parsed model is still returned.
     */
    static synchronized POSModel loadAndGetPOSModel(String pathToPOSModel) throws NLPException {
        LOGGER.log(Level.FINER, "ModelLoader - Loading POS model. Path - {0}", pathToPOSModel);
        InputStream modelInStream = null;
        POSModel model;

        try {
            modelInStream = new FileInputStream(pathToPOSModel);
            model = new POSModel(modelInStream);
        }
        catch (FileNotFoundException ex) {
            NLPException nlpEx = new NLPException(NLPResourceExceptions.POS_MODEL_NOT_LOADED, ex);
            LOGGER.log(Level.SEVERE, "", nlpEx);
            throw nlpEx;
        }
        catch (IOException ex) {
            NLPException nlpEx = new NLPException(NLPResourceExceptions.POS_MODEL_NOT_LOADED, ex);
            LOGGER.log(Level.SEVERE, "",  nlpEx);
            throw nlpEx;
        }
        finally {
            if (modelInStream != null) {
                try {
                    modelInStream.close();
                }
                catch (IOException ex) {
                    NLPException nlpEx = new NLPException(NLPResourceExceptions.NLPRESOURCE_EXCEPTION, ex);
                    LOGGER.log(Level.SEVERE, "Unable to close InputStream for Chunker model. ", nlpEx);
                }
            }
        }
        LOGGER.log(Level.INFO, "POSModel loaded. Path: {0}", pathToPOSModel);
        return model;    
    }
    
}
