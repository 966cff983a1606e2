/*
 * Reads and writes the two NER training resources: an XML dictionary that maps entity types to
 * synonym lists, and a tab-separated conflicting-tags file in which each line maps a base tag to a
 * comma-separated list of tags. The methods that take no path get the default location from
 * RAZUtil and pass it to the overloads that take an explicit path, so reading and writing each
 * format use the same file. Dictionary parsing is handed to NERTrainingDictionaryCreator, and the
 * result is then merged with the reports constant dictionary. The class keeps no state between
 * calls.
 */
package com.zoho.nlp.raz.training;

import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.training.NERTrainingConstantDictionaryHandler;
import com.zoho.nlp.training.NERTrainingDictionaryCreator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import opennlp.tools.namefind.DictionaryNameFinder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NERTrainingMetaDictionaryHandler {
    
    public static HashMap<DictionaryNameFinder, Double> getNERDictionary() throws Exception {
        
        String pathToTrainingDictionary = RAZUtil.getPathToTrainingDictionaryFile();
        HashMap<DictionaryNameFinder, Double> dictionaryNameFinderMap = getNERDictionariesFromFile(pathToTrainingDictionary);
        // The constant dictionary is merged after the file is loaded, so if a key is present in
        // both maps, the constant dictionary's weight is the one kept.
        dictionaryNameFinderMap.putAll(NERTrainingConstantDictionaryHandler.getReportsConstantDictionary());
        return dictionaryNameFinderMap;
    }
    
    public static HashMap<String, String[]> getConflictingTagsMap() throws Exception {
        
        String pathToConflictingTagsFile = RAZUtil.getPathToTrainingConfictingTagsFile();
        return getConflictingMap(pathToConflictingTagsFile);
    }
    
    public static HashMap<DictionaryNameFinder, Double> getNERDictionariesFromFile(String pathToTrainingDictionary) throws Exception {
        
        HashMap<DictionaryNameFinder, Double> dictionaryNameFinderMap = new HashMap<>();
        // A missing file makes this throw FileNotFoundException, which propagates to the caller
        // through the throws Exception clause.
        InputStream inputStream = new FileInputStream(new File(pathToTrainingDictionary));
        NERTrainingDictionaryCreator.loadDictionaryFromXMLFile(inputStream, dictionaryNameFinderMap);
        return dictionaryNameFinderMap;
    }
    
    /**
     * Every line must hold a base tag, a tab and a non-empty tag list. For example,
     * "DATE\tYEAR,MONTH" maps DATE to ["YEAR","MONTH"]. A blank line, or a line with nothing after
     * the tab, leaves splitter with one element and makes splitter[1] throw
     * ArrayIndexOutOfBoundsException. If a base tag appears twice, the later line replaces the
     * earlier one.
     */
    private static HashMap<String, String[]> getConflictingMap(String pathToConflictingTagsFile) throws Exception {
        
        HashMap<String, String[]> conflictingTagsMap = new HashMap<>();
        BufferedReader br = new BufferedReader(new FileReader(pathToConflictingTagsFile));
        String line;
        while ((line = br.readLine()) != null) {
            
            String[] splitter = line.split("\t");
            String baseTag = splitter[0];
            String[] subTagsArr  = splitter[1].split(",");
            conflictingTagsMap.put(baseTag, subTagsArr);
        }
        br.close();
        return conflictingTagsMap;
    }
    
    public static void writeTrainingDictionary(HashMap<String, ArrayList<String>> trainingDictionaryMap) throws Exception {
        
        String pathToTrainingDictionary = RAZUtil.getPathToTrainingDictionaryFile();
        writeTrainingDictionary(trainingDictionaryMap, pathToTrainingDictionary);
    }
    
    /**
     * Builds the dictionary as a DOM tree and serialises it to the file, replacing any existing
     * content.
     */
    public static void writeTrainingDictionary(HashMap<String, ArrayList<String>> trainingDictionaryMap, String pathToTrainingDictionary) throws Exception {
        
        File  f = new File(pathToTrainingDictionary);
        if (!f.exists()) {
            f.createNewFile();
        }
        DOMSource domSource = null;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.newDocument();
        Element results = doc.createElement("dictionary");
        results.setAttribute("type", "compileTimeDictionary");
        
        // Each map key becomes one entity element, and its list becomes synonym children in list
        // order. For example, CITY with ["paris","rome"] becomes an entity of type CITY holding
        // two synonym elements. Entity order follows HashMap iteration, so it is not fixed between
        // runs.
        for (Map.Entry mapEntry : trainingDictionaryMap.entrySet()) {
            String nerTag = (String) mapEntry.getKey();
            ArrayList<String> entriesArr = (ArrayList) mapEntry.getValue();
            Element synonymSubGroup = doc.createElement("entity");
            synonymSubGroup.setAttribute("type", nerTag);
            for (String data : entriesArr) {
                Element subNode = doc.createElement("synonym");
                subNode.appendChild(doc.createTextNode(data));
                synonymSubGroup.appendChild(subNode);
            }
            results.appendChild(synonymSubGroup);
        }
        doc.appendChild(results);
        domSource = new DOMSource(doc);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        // The transformer is told to omit its own XML declaration because the header is written by
        // hand below.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
        FileWriter fW = new FileWriter(f);
        // The hand-written header is flushed before transform runs on the same writer, so it
        // always comes ahead of the dictionary element in the file.
        fW.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!--$Id$-->\n");
        fW.flush();
        StreamResult sr = new StreamResult(fW);
        transformer.transform(domSource, sr);
        fW.close();
    }
    
    public static void writeConflictingTagsMap(HashMap<String, HashSet<String>> functionTagsMap) throws Exception {
        
        String pathToConflictingTagsFile = RAZUtil.getPathToTrainingConfictingTagsFile();
        writeConflictingTagsMap(functionTagsMap, pathToConflictingTagsFile);
    }
    
    /**
     * Writes one line per key, as the tag, a tab and the comma-joined tags, which is the layout
     * getConflictingMap parses. The order of tags within a line follows HashSet iteration. For
     * example, DATE with {YEAR, MONTH} gives "DATE\tYEAR,MONTH" or "DATE\tMONTH,YEAR".
     */
    public static void writeConflictingTagsMap(HashMap<String, HashSet<String>> functionTagsMap, String pathToConflictingTagsFile) throws Exception {
        
        BufferedWriter bw = new BufferedWriter(new FileWriter(pathToConflictingTagsFile));
        for (Map.Entry entry : functionTagsMap.entrySet()) {
            String tag = (String) entry.getKey();
            HashSet<String> tagsArr = (HashSet) entry.getValue();
            ArrayList<String> tagsList = new ArrayList<>(tagsArr);
            String output = "";
            for (int i = 0; i < tagsList.size(); i++) {
                String nerTag = tagsList.get(i);
                output += nerTag;
                // A comma goes only between items, so a single tag is written with no separator
                // after it.
                if (i != tagsList.size() - 1) {
                    output += ",";
                }
            }
            bw.write(tag + "\t" + output);
            bw.newLine();
            bw.flush();
        }
        bw.close();
    }
}
