/*
 * Parses an XML dictionary file into two structures: one DictionaryNameFinder per typed entity,
 * stored with a fixed weight in the caller's map, and regex patterns grouped by default value in
 * the caller's pattern map. The walk goes from the root to each child element as an entity with a
 * type attribute, then to each of its child elements as a group with a defaultValue attribute,
 * then to each group's child elements as synonym text. Both maps are changed in place and belong
 * to the caller; nothing is returned.
 */
package com.zoho.nlp.translation.core;

import com.adventnet.iam.security.SecurityUtil;
import com.jalvevia.exception.NLPException;
import com.zoho.nlp.resource.NLPResourceExceptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;

import opennlp.tools.dictionary.Dictionary;
import opennlp.tools.namefind.DictionaryNameFinder;
import opennlp.tools.util.StringList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DictionaryHandlerUtil {
    
    /**
     * Only a root tagged dictionary, with a non-null dictionary map, is processed; any other root
     * returns quietly. SAX and I/O failures are wrapped in NLPException, while an invalid synonym
     * regex throws PatternSyntaxException unwrapped.
     */
    public static void extractAndAddSynonymsToDict(String xmlFile, HashMap<DictionaryNameFinder, Double> dictionary, HashMap<String, Pattern[]> criteriaPatternMap) throws NLPException {

        try {
            DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
            Document document = builder.parse(new File(xmlFile));
            Element element = document.getDocumentElement();
            if (element != null && element.getTagName().equals(DictionaryHandlerConstants.TRANSALTION_DICTIONARY_ELEMENT) && dictionary != null){                
                handleDictionaryElements(element, dictionary, criteriaPatternMap);
            }
        } catch (SAXException ex) {
            NLPException nlpEx = new NLPException(NLPResourceExceptions.PHRASESYN_DICTIONARY_EXCEPTION, ex);
            throw nlpEx;
        } catch (IOException ex) {
            NLPException nlpEx = new NLPException(NLPResourceExceptions.PHRASESYN_DICTIONARY_EXCEPTION, ex);
            throw nlpEx;
        }
    }
    
    private static void handleDictionaryElements(Element element, HashMap<DictionaryNameFinder, Double> dictionary, HashMap<String, Pattern[]> criteriaPatternMap) {
        // Text and comment children are passed along too; the entity handler acts only on element
        // nodes.
        NodeList entityNodeList = element.getChildNodes();
        for (int i=0;i<entityNodeList.getLength();i++) {
            Node entityNode = entityNodeList.item(i);
            handleDictionaryEntityNode(entityNode, dictionary, criteriaPatternMap);
        }  
    }
    
    private static void handleDictionaryEntityNode(Node entityNode, HashMap<DictionaryNameFinder, Double> dictionary, HashMap<String, Pattern[]> criteriaPatternMap){
        switch (entityNode.getNodeType()) {
            case Node.ELEMENT_NODE:
                Element entityElement = (Element) entityNode;
                // A missing type attribute comes back from getAttribute as an empty string, which
                // handleSynonyms treats as having no type.
                String typeAttribute = entityElement.getAttribute(DictionaryHandlerConstants.TRANSALTION_ENTITY_ELEMENT_TYPE_ATTRIBUTE);
                NodeList synonymNodeList = entityElement.getChildNodes();
                handleSynonyms(synonymNodeList, typeAttribute, dictionary, criteriaPatternMap);
                break;
            
        }
    }
    
    private static void handleSynonyms(NodeList synonymNodeList, String synonymType, HashMap<DictionaryNameFinder, Double> dictionary, HashMap<String, Pattern[]> criteriaPatternMap){
        // Collects the synonyms of every group in this entity, so the entity's single name finder
        // covers all of them.
        ArrayList<String> synonymList = new ArrayList<>();
                
        for (int j=0;j<synonymNodeList.getLength();j++) {
            Node synonymNode = synonymNodeList.item(j);            
            switch (synonymNode.getNodeType()) {
                case Node.ELEMENT_NODE:
                    Element synonymSubGroupElement = (Element)synonymNode;
                    String defaultValue = synonymSubGroupElement.getAttribute(DictionaryHandlerConstants.TRANSALTION_ENTITY_ELEMENT_DEFAULTVALUE_ATTRIBUTE);                    
                    NodeList synonymSubNodeList = synonymSubGroupElement.getChildNodes();
                    synonymSubValues(synonymSubNodeList, defaultValue, dictionary, criteriaPatternMap, synonymList);
                    break;
            }
        }
        // An entity without a type still adds its patterns to the pattern map but gets no
        // dictionary entry.
        if (synonymType != null && synonymType.length() > 0){
            addToDictionary(synonymList.toArray(new String[synonymList.size()]), synonymType, dictionary);
        }
    }
    
    private static void synonymSubValues(NodeList synonymNodeList, String defaultValue, HashMap<DictionaryNameFinder, Double> dictionary, HashMap<String, Pattern[]> criteriaPatternMap, ArrayList<String> synonymList){
        LinkedHashSet<Pattern> patternSet = new LinkedHashSet<>();
        
        for (int j=0;j<synonymNodeList.getLength();j++) {
            Node synonymNode = synonymNodeList.item(j);            
            switch (synonymNode.getNodeType()) {
                case Node.ELEMENT_NODE:
                    Element synonymElement = (Element)synonymNode;
                    // Text is lowercased and then trimmed, so " Last Month " becomes "last month";
                    // that string serves both as a dictionary phrase and as a regex, so regex
                    // metacharacters in the file take effect.
                    String synonym = synonymElement.getTextContent();
                    synonym = synonym.toLowerCase();
                    String trimmedSynonym = synonym.trim();
                    synonymList.add(trimmedSynonym);
                    Pattern pattern = Pattern.compile(trimmedSynonym);
                    patternSet.add(pattern);
                    break;
            }
        }
                      
        // Groups that share a defaultValue, including those from earlier calls with the same map,
        // are merged: this group's patterns come first, followed by the ones already stored.
        if(criteriaPatternMap.containsKey(defaultValue)){
            Pattern[] parentPatterns = criteriaPatternMap.get(defaultValue);
            // Refers to patternSet itself rather than a copy, so that set is grown directly before
            // being stored as an array.
            LinkedHashSet<Pattern> refinedPatternList = patternSet;                
            refinedPatternList.addAll(Arrays.asList(parentPatterns));
            criteriaPatternMap.put(defaultValue, refinedPatternList.toArray(new Pattern[refinedPatternList.size()]));
        }
        else{
            criteriaPatternMap.put(defaultValue, patternSet.toArray(new Pattern[patternSet.size()]));
        }
        
    }
    
    private static void addToDictionary(String[] synonyms, String synonymType, HashMap<DictionaryNameFinder, Double> dictionary){
        // The entity type becomes the name type the finder reports for its matches.
        Dictionary synonymDict = getDict(synonyms);
        dictionary.put(new DictionaryNameFinder(synonymDict,synonymType), DictionaryHandlerConstants.TRANSLATION_SYNONYMS_PROB);
    }
    
    private static Dictionary getDict(String[] synonyms){
        Dictionary dictionary = new Dictionary();
        for(int i=0;i<synonyms.length;i++){
            // Each synonym is split on single spaces into tokens, so "last month" becomes the
            // two-token entry [last, month] that the finder matches against tokenized text.
            dictionary.put(new StringList(synonyms[i].split(" ")));
        }
        return dictionary;
    }
    
}
