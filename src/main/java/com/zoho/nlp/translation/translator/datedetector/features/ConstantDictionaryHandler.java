package com.zoho.nlp.translation.translator.datedetector.features;

import com.adventnet.iam.security.SecurityUtil;
import com.jalvevia.exception.NLPException;
import com.zoho.nlp.resource.NLPResourceExceptions;
import com.zoho.nlp.translation.model.TranslationModelUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import opennlp.tools.dictionary.Dictionary;
import opennlp.tools.namefind.DictionaryNameFinder;
import opennlp.tools.util.StringList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressWarnings("UseSpecificCatch")
public class ConstantDictionaryHandler {

    public static final String ENTITY_ELEMENT_TYPE_ATTRIBUTE = "type";
    public static final String DICTIONARY_TYPE_ATTRIBUTE = "dict_type";
    public static final String DICTIONARY_TYPE_CUSTOM_DICTIONARY = "custom_dictionary";
    public static final String DICTIONARY_TYPE_AGGREGATE_DICTIONARY = "aggregate_dictionary";

    public static final Logger LOGGER = Logger.getLogger(ConstantDictionaryHandler.class.getName());
    /**
     * Shared cache keyed by dict_type; each value maps a DictionaryNameFinder for one entity type
     * to its weight.
     */
    private static HashMap<String, HashMap<DictionaryNameFinder, Double>> constantDictionaryMap = null;

    /**
     * loadConstantDictionaries() load the constants dictionary to memory if it
     * isn't loaded already
     *
     * @param inputStream from which dictionary is loaded
     * @throws com.jalvevia.exception.NLPException
     */
    public static synchronized void loadConstantDictionaries(InputStream inputStream) throws NLPException {
        if (constantDictionaryMap == null) {
            loadReportsConstantDictionary(inputStream);
        }
    }

    /**
     * getConstantDictionary() returns "dict_type" attribute's elements stored
     * in the constants dictionary file. This function will load the dictionary
     * if it isn't loaded already.
     *
     * @param dictType is dict_type attribute's elements for which dictionary is
     * required
     * @return HashMap of dictionary stored in the constants dictionary file
     * @throws com.jalvevia.exception.NLPException
     */
    public static synchronized HashMap<DictionaryNameFinder, Double> getConstantDictionary(String dictType) throws NLPException {
        // Passing null makes the first load read from the configured file path.
        return getConstantDictionaries(null).get(dictType);
    }

    /**
     * getConstantDictionaries() returns dictionary stored in the constants
     * dictionary file. This function will load the dictionary if it isn't
     * loaded already.
     *
     * @param inputStream from which dictionary is loaded
     * @return HashMap of dictionary stored in the constants dictionary file
     * @throws com.jalvevia.exception.NLPException
     */
    public static synchronized HashMap<String, HashMap<DictionaryNameFinder, Double>> getConstantDictionaries(InputStream inputStream) throws NLPException {
        // Once loaded, the stream argument is ignored and the cached map is returned.
        if (constantDictionaryMap == null) {
            loadReportsConstantDictionary(inputStream);
        }
        return constantDictionaryMap;
    }

    /**
     * loadReportsConstantDictionary() initializes constantDictionaryMap from the
     * given stream, or from the configured dictionary file if the stream is
     * null
     *
     * @param inputStream
     * @throws com.jalvevia.exception.NLPException
     */
    public static synchronized void loadReportsConstantDictionary(InputStream inputStream) throws NLPException {
        // The map is assigned before parsing, so after a failed load it stays non-null and partly
        // filled, and later getters will not retry.
        constantDictionaryMap = new HashMap<String, HashMap<DictionaryNameFinder, Double>>();
        try {
            if (inputStream == null) {
                String constantsDictFile = TranslationModelUtil.getPathForProperty("DATE_DETECTOR_CONSTANT_DICTIONARY_FILE");
                // The stream opened here is not closed in this method.
                inputStream = new FileInputStream(new File(constantsDictFile));
            }
            extractAndAddSynonymsToDict(inputStream, constantDictionaryMap);
        } catch (IOException ex) {
            NLPException nlpEx = new NLPException(NLPResourceExceptions.CONSTANTS_DICTIONARY_EXCEPTION, ex);
            LOGGER.log(Level.WARNING, "Failed to load the path for function dictionary", nlpEx);
            throw nlpEx;
        } catch (ParserConfigurationException | SAXException ex) {
            NLPException nlpEx = new NLPException(NLPResourceExceptions.CONSTANTS_DICTIONARY_EXCEPTION, ex);
            LOGGER.log(Level.WARNING, "Failed to parse the dictionary file for function", nlpEx);
            throw nlpEx;
        } catch (Exception ex) {
            Logger.getLogger(ConstantDictionaryHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * extractAndAddSynonymsToDict() Extracts the synonyms of constat elements
     *
     * @param constDictFileInputStream
     * @param dictionary
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    private static void extractAndAddSynonymsToDict(InputStream constDictFileInputStream, HashMap<String, HashMap<DictionaryNameFinder, Double>> dictionary) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
        Document document = builder.parse(constDictFileInputStream);
        Element element = document.getDocumentElement();
        // Only direct children of the root are read as entity elements.
        if ((element != null) && (dictionary != null)) {
            handleDictionaryElements(element, dictionary);
        }
    }

    /**
     * handleDictionaryElements() Handles the dictionary elements
     *
     * @param element
     * @param dictionary
     * @throws IOException
     */
    private static void handleDictionaryElements(Element element, HashMap<String, HashMap<DictionaryNameFinder, Double>> dictionary) throws IOException {
        NodeList entityNodeList = element.getChildNodes();
        for (int i = 0; i < entityNodeList.getLength(); i++) {
            Node entityNode = entityNodeList.item(i);
            handleDictionaryEntityNode(entityNode, dictionary);
        }
    }

    /**
     * handleDictionaryEntityNode() Handles the Entity nodes
     *
     * @param entityNode
     * @param dictionary
     * @throws IOException
     */
    private static void handleDictionaryEntityNode(Node entityNode, HashMap<String, HashMap<DictionaryNameFinder, Double>> dictionary) throws IOException {
        switch (entityNode.getNodeType()) {
            case Node.ELEMENT_NODE: {
                Element entityElement = (Element) entityNode;
                // A missing attribute gives an empty string, so such entities are grouped under
                // the "" dict_type key.
                String typeAttribute = entityElement.getAttribute(ENTITY_ELEMENT_TYPE_ATTRIBUTE);
                String dictTypeAttribute = entityElement.getAttribute(DICTIONARY_TYPE_ATTRIBUTE);
                HashMap<DictionaryNameFinder, Double> dictionaryMap = new HashMap<>();
               
                // Entities sharing a dict_type add their finders into the same inner map.
                if (dictionary.containsKey(dictTypeAttribute)) {
                    dictionaryMap = dictionary.get(dictTypeAttribute);
                }
                
                NodeList synonymNodeList = entityElement.getChildNodes();
                handleSynonyms(synonymNodeList, typeAttribute, dictionaryMap);
                dictionary.put(dictTypeAttribute, dictionaryMap);
            }
            break;
        }
    }

    /**
     * handleSynonyms() Collects the synonyms of an entity and adds them to the
     * dictionary
     *
     * @param synonymNodeList
     * @param synonymType
     * @param dictionary
     * @throws IOException
     */
    private static void handleSynonyms(NodeList synonymNodeList, String synonymType, HashMap<DictionaryNameFinder, Double> dictionary) throws IOException {
        ArrayList<String> synonymList = new ArrayList<>();
        for (int j = 0; j < synonymNodeList.getLength(); j++) {
            Node synonymNode = synonymNodeList.item(j);
            // Only element children count as synonyms; whitespace text nodes between them are
            // skipped.
            switch (synonymNode.getNodeType()) {
                case Node.ELEMENT_NODE: {
                    Element synonymElement = (Element) synonymNode;
                    String synonym = synonymElement.getTextContent();
                    synonymList.add(synonym.trim());
                }
                break;
            }
        }
        addToDictionary(synonymList.toArray(new String[synonymList.size()]), synonymType, dictionary);
    }

    /**
     * addToDictionary() Creates the dictionary with given list of synonyms
     *
     * @param synonyms
     * @param synonymType
     * @param dictionary
     * @throws IOException
     */
    private static void addToDictionary(String[] synonyms, String synonymType, HashMap<DictionaryNameFinder, Double> dictionary) throws IOException {
        Dictionary synonymDict = getDict(synonyms);
        // Every entity gets the fixed weight 0.65; the finder tags matches with the entity's type
        // attribute.
        dictionary.put(new DictionaryNameFinder(synonymDict, synonymType), 0.65);
    }

    private static Dictionary getDict(String[] synonyms) throws IOException {
        Dictionary dictionary = new Dictionary();
        for (int i = 0; i < synonyms.length; i++) {
            // Splits on a single space, so multi-word synonyms become token sequences; repeated
            // spaces would produce empty tokens.
            String[] synonymTokens = synonyms[i].split(" ");
            dictionary.put(new StringList(synonymTokens));
        }
        
        return dictionary;
    }
}
