/*
 * Loads string-criteria regex patterns from an XML file into one shared static list and hands out
 * array copies of it. When no properties are given, loading resolves the file through
 * TranslationModelUtil, and it parses only while the list is still null and loading is enabled.
 * The list is created only if the root element is stringRegexPatterns. Each child element with a
 * compilable regex and an integer groupNo then becomes one StringPattern, in document order. Until
 * a load succeeds, getStringCriteriaPatterns returns an empty array.
 */
package com.zoho.nlp.translation.translator.string;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.nlp.resource.models.FileLoaderProperties;
import com.zoho.nlp.translation.model.TranslationModelConstants;
import com.zoho.nlp.translation.model.TranslationModelUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class StringCriteriaPatternHandler {

  /**
   * Null means nothing has been loaded yet, and once it is set, later load calls skip parsing.
   */
  public static List<StringPattern> stringPatterns = null;
  private static final Logger LOGGER = Logger.getLogger(StringCriteriaPatternHandler.class.getName());

  public static StringPattern[] getStringCriteriaPatterns() {
    if (stringPatterns != null) {
      // Callers get a new array on each call, so changing it does not alter the list.
      return stringPatterns.toArray(new StringPattern[stringPatterns.size()]);
    }
    return new StringPattern[0];
  }

  public synchronized static void loadStringCriteriaPatterns() throws IOException, ParserConfigurationException, SAXException 
  {
     loadStringCriteriaPatterns(null);
  }
  
  public synchronized static void loadStringCriteriaPatterns(FileLoaderProperties properties) throws IOException, ParserConfigurationException, SAXException {
    // Every error, including a missing file or bad XML, is logged here, so the declared exceptions
    // never reach the caller.
    try 
    {
    	if(stringPatterns == null)
    	{
    		if(properties == null) {
    			properties = TranslationModelUtil.getFileLoaderProperties(TranslationModelConstants.TRANSLATION_STRINGCRITERIA_PATTERNS_FILE);
    		}
    		// When loading is disabled the list stays null, so a later call may still load it.
    		if(properties.isLoadingEnabled()) {
    			    extractAndAddSynonymsToDict(properties.getFilePath());
    		}
      }
    } 
    catch (Exception e) 
    {
      LOGGER.log(Level.SEVERE, "Exception occured while loading string criteria patterns", e);
    }
  }

  public static void extractAndAddSynonymsToDict(String xmlFile) throws ParserConfigurationException, SAXException, IOException {
    DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
    Document document = builder.parse(new File(xmlFile));
    Element element = document.getDocumentElement();
    // Any other root tag leaves the list null, so a later load can try again.
    if (element != null && element.getTagName().equals("stringRegexPatterns") && stringPatterns == null) {
      stringPatterns = new ArrayList<>();
      handleStringCriteriaRegexPatterns(element);
    }
  }

  private static void handleStringCriteriaRegexPatterns(Element element) {
    NodeList entityNodeList = element.getChildNodes();
    for (int i = 0; i < entityNodeList.getLength(); i++) {
      Node entityNode = entityNodeList.item(i);
      handleDictionaryEntityNode(entityNode);
    }
  }

  private static void handleDictionaryEntityNode(Node entityNode) {
    // Only element children count; text and comment nodes between them are skipped.
    switch (entityNode.getNodeType()) {
      case Node.ELEMENT_NODE:
        Element entityElement = (Element) entityNode;
        String type = entityElement.getAttribute("type");
        String groupNo = entityElement.getAttribute("groupNo");
        String negation = entityElement.getAttribute("negation");
        String regex = entityElement.getAttribute("regex");
        StringPattern stringPattern = null;
        try {
          // A bad regex or a non-integer groupNo throws here and is logged. Only that element is
          // skipped, and the remaining elements still load.
          if (type != null && groupNo != null && negation != null && regex != null) {
            Pattern pattern = Pattern.compile(regex);
            Integer groupNoInteger = Integer.parseInt(groupNo);
            Boolean negationStatus = Boolean.FALSE;
            // Only the exact lowercase text true sets negation; True or TRUE leave it false.
            if (negation.equals("true")) {
              negationStatus = Boolean.TRUE;
            }
            stringPattern = new StringPattern(pattern, groupNoInteger, type, negationStatus);
          }
        } catch (Exception e) {
          LOGGER.log(Level.SEVERE, "Exception occured while reading regex string patterns", e);
        }
        if (stringPattern != null) {
          stringPatterns.add(stringPattern);
        }
        break;
      default:
        break;
    }
  }

}
