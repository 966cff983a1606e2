/*
 * Parses the XML from a stream and adds one DictionaryNameFinder per entity element to a caller's
 * map, each weighted with the same default probability. Each finder's dictionary comes from
 * getDictionary, which reads that element's entries as token lists.
 */
package com.zoho.nlp.training;

import com.zoho.nlp.datamodel.DataModelConstants;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import opennlp.tools.dictionary.Dictionary;
import opennlp.tools.namefind.DictionaryNameFinder;
import opennlp.tools.util.StringList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads an NER training dictionary: under the root, one element per entity type (attribute
 * "type") holding one element per entry (e.g. &lt;entity type="measure"&gt;&lt;synonym&gt;sales&lt;/synonym&gt;...).
 * Each type becomes a DictionaryNameFinder tagging that type, weighted with the default
 * dictionary probability.
 */
public class NERTrainingDictionaryCreator {

    public static void loadDictionaryFromXMLFile(InputStream inputStream, HashMap<DictionaryNameFinder, Double> dictionaryNameFinderMap) throws Exception {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
            // Only direct children of the root are entity types; whitespace text and comments
            // between them are skipped by the element check.
            NodeList entityNodes = document.getDocumentElement().getChildNodes();
            for (int i = 0; i < entityNodes.getLength(); i++) {
                Node entityNode = entityNodes.item(i);
                if (entityNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element entityElement = (Element) entityNode;
                    // The map is keyed by finder object, so two elements with the same type add
                    // two separate finders.
                    dictionaryNameFinderMap.put(new DictionaryNameFinder(getDictionary(entityElement), entityElement.getAttribute("type")),
                            DataModelConstants.DEFAULT_DICTIONARY_PROB);
                }
            }
        } finally {
            // The stream is closed even when parsing fails, so callers must not reuse it.
            inputStream.close();
        }
    }

    private static Dictionary getDictionary(Element entityElement) throws IOException {
        Dictionary dictionary = new Dictionary();
        NodeList synonymNodes = entityElement.getChildNodes();
        for (int j = 0; j < synonymNodes.getLength(); j++) {
            Node synonymNode = synonymNodes.item(j);
            if (synonymNode.getNodeType() == Node.ELEMENT_NODE) {
                // Entries are trimmed and split on whitespace into tokens, so "last month" becomes
                // the two-token entry [last, month] and matches two consecutive tokens.
                String synonym = synonymNode.getTextContent().trim();
                // Blank entries are skipped so an empty token list never reaches the dictionary.
                if (!synonym.isEmpty()) {
                    dictionary.put(new StringList(synonym.split("\\s+")));
                }
            }
        }
        return dictionary;
    }
}
