/*
 * Lazily loads and caches the conversation NER and document-categorizer model maps, each keyed by
 * an Integer, using loader properties from ModelLoaderUtil. Each getter loads its map on first
 * use; loadConversationModels loads both maps and the chit-chat entries eagerly; reloadModels
 * clears the two maps so the next getter call loads them again. Loads are synchronized on the
 * class, so concurrent first calls build each map once.
 */
package com.zoho.nlp.conversation.resources;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.conversation.chitchat.ChitChatAPI;
import com.zoho.nlp.resource.models.ModelLoader;
import com.zoho.nlp.resource.models.ModelLoaderProperties;
import com.zoho.nlp.resource.models.ModelLoaderUtil;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBException;

import opennlp.tools.doccat.DoccatModel;
import opennlp.tools.namefind.TokenNameFinderModel;

import org.xml.sax.SAXException;

public class ConvModelHandler {

    private static final Logger LOGGER = Logger.getLogger(ConvModelHandler.class.getName());
    // Models are loaded on first use
    private static Map<Integer, TokenNameFinderModel> convNERModelsMap = null;
    private static Map<Integer, DoccatModel> convDoccatModelsMap = null;

    /**
     * Always returns TRUE; the chit-chat list held by ChitChatAPI is not cleared, so those entries
     * survive a reload.
     */
    public static Boolean reloadModels() {
        convNERModelsMap = null;
        convDoccatModelsMap = null;
        LOGGER.log(Level.WARNING, "ConvModelHandler. All Conversation models have been set to null. They will be loaded on demand");
        return Boolean.TRUE;
    }

    /**
     * NER models load before Doccat models and chit-chat; if a step throws, later steps are
     * skipped while maps already loaded stay cached.
     */
    public static synchronized void loadConversationModels() throws IOException, JAXBException, SAXException, NLPException {
        loadConvNERModels();
        loadConvDoccatModels();
        ChitChatAPI.loadChitChats();
    }

    /**
     * Not synchronized itself, but the load it calls is, so a first call blocks until the map is
     * built.
     */
    public static Map<Integer, TokenNameFinderModel> getConversationNERModel() throws IOException, NLPException {
        loadConvNERModels();
        return convNERModelsMap;
    }

    private synchronized static void loadConvNERModels() throws IOException, NLPException {
        if (convNERModelsMap == null) {
            // The map is assigned only after it is filled, so if loading throws, the field stays
            // null and loading is tried again on the next use.
            Map<Integer, TokenNameFinderModel> models = new HashMap<>();
            ModelLoaderProperties properties = ModelLoaderUtil.getConvNERModelsLoaderProperties();
            NLPTracer.startMethodAction("Conversation NER Model Loader", new StringTrace("Conversation NER Model"));
            LOGGER.log(Level.INFO, "Loading Conversation NER model. ");
            ModelLoader.loadNERModels(models, properties);
            convNERModelsMap = models;
        }
    }

    /**
     * Returns the cached map, loading it first when it is null.
     */
    public synchronized static Map<Integer, DoccatModel> getConvDoccatModels() throws IOException, NLPException {
        loadConvDoccatModels();
        return convDoccatModelsMap;
    }

    private synchronized static void loadConvDoccatModels() throws IOException, NLPException {
        if (convDoccatModelsMap == null) {
            // Same as the NER map: assigned only after loading, so a failed load is tried again
            // on the next use.
            Map<Integer, DoccatModel> models = new HashMap<>();
            ModelLoaderProperties properties = ModelLoaderUtil.getConvDoccatLoaderProperties();
            NLPTracer.startMethodAction("Conversation Doccat Model Loader", new StringTrace("Conversation Doccat Models"));
            LOGGER.log(Level.INFO, "Loading Conversation Doccat models. ");
            ModelLoader.loadDoccatModels(models, properties);
            convDoccatModelsMap = models;
        }
    }

}
