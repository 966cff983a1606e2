/*
 * Applies a configuration node's edit instructions to an XML file under the product conf home.
 * updateChanges parses the file into a DOM and hands it to doChanges. doChanges walks each update
 * node's property sets and dispatches on the set's "name" attribute: it can add attributes, remove
 * elements or attributes, or copy attribute values back from a backup copy of the file. Each set's
 * properties become a map whose key is always a tag name. Every step edits the same in-memory
 * Document, and writeFile then overwrites the source file once, after all steps have run.
 */
package com.zoho.servicelauncher.tools.conffileupdater;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlConfFileParser extends AbstractConfChanges   {
    
    public static Logger  logger = Logger.getLogger( XmlConfFileParser.class.getName());
    
    private static String add_Property = "add_property";
    
    static String sourceFile = null;

    /**
     * Written by getOldContent on every retainOldvalue step; being static, the last backup path
     * read is shared by all instances.
     */
    static String backupFileName = null;

    /**
     * Serialises the whole DOM over the target file with indentation turned on. The document is
     * transformed in memory first, so a transform failure leaves the file untouched; it is printed
     * and reported as false instead of being thrown.
     */
    private boolean writeFile(String fileName, Document doc) throws Exception {
        FileOutputStream fos = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            TransformerFactory tfac = TransformerFactory.newInstance();
            Transformer trans = tfac.newTransformer();
            DOMSource domSource = new DOMSource(doc);
            StreamResult streamResult = new StreamResult(bos);
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
            trans.transform(domSource, streamResult);
            fos = new FileOutputStream(fileName);
            fos.write(bos.toByteArray());
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
        return true;
    }
    
    @Override
    public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {
        Document fileContents = null;
        String backupFile = "";
        try {
            String fileName = node.getName();
            String path = node.getAttribute("path");

            // For example, conf home "/opt/p/conf", path "server" and name "server.xml" give
            // "/opt/p/conf/server/server.xml", which is then canonicalised so "." and ".."
            // segments are resolved.
            String sourceFile = productConfHome.getCanonicalPath() + File.separator + path + File.separator + fileName;
            sourceFile = new File(sourceFile).getCanonicalPath();
            // getContents returns null rather than throwing when the file does not exist.
            fileContents = getContents(sourceFile);
            doChanges(fileContents, node,sourceFile);

            // A failed write is reported as ConfUpgradeException.
            if (!writeFile(sourceFile, fileContents)) {
                throw new ConfUpgradeException("Unable to write " + sourceFile);
            }

            return true;
        } catch (Exception e) {
            File f = new File(backupFile);
            if (f.exists()) {
                f.delete();
            }
            e.printStackTrace();
            throw new ConfUpgradeException(e.getMessage());
        }
    }

    /**
     * Returns null only when the file is absent; parse errors propagate to the caller unchanged.
     */
    private Document getContents(String confFile) throws Exception {
        Document doc = null;
        if (!new File(confFile).exists()) {
            return null;
        }
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // external entities and DTDs are not resolved while parsing
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            doc = docBuilder.parse(confFile);
            return doc;
        } catch (Exception er) {
            throw er;
        }
    }

    @Override
    public boolean isNodeUpdated() { return false; }

    private void doChanges(Document fileContents, ConfNode node, String sourceFile) throws Exception {
        // Update nodes and their property sets are applied in document order against one DOM, so
        // later sets see earlier edits; for example, remove_Tag followed by add_property on the
        // same tag finds no elements. Set names are matched exactly and case-sensitively, and a
        // set with any other name is skipped.
        Vector updateNodes = node.getAllUpdateNodes();
        Enumeration e = updateNodes.elements();
        while (e.hasMoreElements()) {
            ConfUpdateNode cun = (ConfUpdateNode) e.nextElement();
            cun.toString();
            Vector prop_Set = cun.getAllPropertySet();
            Enumeration e1 = prop_Set.elements();
            while (e1.hasMoreElements()) {
                PropertySet pS = (PropertySet) e1.nextElement();
                if (pS.getAttribute("name").equals(add_Property)) {
                    Map<String, String> newPropertyList = getNewPropertyList(pS);
                    addNewProperty(fileContents, newPropertyList);
                } 
                
                else if (pS.getAttribute("name").equals("remove_Tag")) {
                    Map<String, String> newPropertyList = getNewPropertyList(pS);
                    removeTag(fileContents, newPropertyList);
                } 
                else if (pS.getAttribute("name").equals("remove_First_Tag")) {
                    Map<String, String> newPropertyList = getNewPropertyList(pS);
                    removeFirstTag(fileContents, newPropertyList);
                } else if (pS.getAttribute("name").equals("remove_Property")) {
                    Map<String, String> newPropertyList = getNewPropertyList(pS);
                    removeProperty(fileContents, newPropertyList);
                }
                else if (pS.getAttribute("name").equals("retainOldvalue")) {
                    Map<String, String> newPropertyList = getNewPropertyList(pS);
                    String fileName = node.getName();
                    String path = node.getAttribute("bakpath");
                    String ppmPath = node.getAttribute("ppmpath");
                    // For example, user.dir "/opt/p", bakpath "backup" and ppmpath "old" give
                    // "/opt/p/backup/old/server.xml"; a missing backup skips only this property
                    // set.
                    String backupFile = System.getProperty("user.dir") + File.separator + path + File.separator + ppmPath + File.separator + fileName;
                    File backupFileTemp = new File(backupFile);
                    if(backupFileTemp.exists()){
                        retainOldvalue(fileContents, newPropertyList, backupFile );
                    }else{
                        logger.log(Level.INFO, "File does not exist  : " + backupFile);
                    }
                }
            }
        }

    }

    /**
     * Each value must have the form attr=value. A value with no "=" throws
     * ArrayIndexOutOfBoundsException. With "a=b=c", attribute "a" gets the value "b=c", because
     * only the first "=" separates the name from the value.
     */
    private void addNewProperty(Document fileContents, Map<String, String> newProperty) {
        for (Map.Entry<String, String> prop : newProperty.entrySet()) {
            NodeList nList = fileContents.getElementsByTagName(prop.getKey());
            if (nList != null) {
                for (int temp = 0; temp < nList.getLength(); temp++) {
                    Element e = (Element) nList.item(temp);
                    String[] property = prop.getValue().split("=", 2);
                    e.setAttribute(property[0], property[1]);
                }
            }
        }
    }
    /**
     * Each map key is a tag name, optionally prefixed by a scheme as in "https:Connector", and
     * each value is a comma-separated list of attribute names such as "port,sslEnabledProtocols".
     * For every matching element in the new document, each listed attribute is replaced by the
     * value getOldProperty finds in the backup; an attribute with no old value is left as is.
     */
    private void retainOldvalue(Document fileContents, Map<String, String> retainProperty, String backupFile ) throws Exception {

        Document oldContent = getOldContent(backupFile);
        
        logger.log(Level.INFO,"RetainProperty " + retainProperty);
        
        for (Map.Entry<String, String> prop : retainProperty.entrySet()) {
            String schemeProp = "";
            String tagName = prop.getKey();
            String attribNames = prop.getValue();
            logger.log(Level.INFO,"TagName " + tagName + "" + " * attribNames " + attribNames);
            // "https:Connector" gives scheme "https" and tag "Connector"; with "a:b:c" only "a"
            // and "b" are used.
            if(tagName.indexOf(":") != -1) {
                String[] array = tagName.split(":");
                schemeProp = array[0];
                tagName = array[1];
            }
            String[] attribNameArray = attribNames.split(",");
            NodeList nList = fileContents.getElementsByTagName(tagName);
            if (nList != null) {
                for (int temp = 0; temp < nList.getLength(); temp++) {
                    Element e = (Element) nList.item(temp);
                    logger.log(Level.INFO,"Schemeprop : " + schemeProp + " * e.getAttribute(scheme) : " + e.getAttribute("scheme") + " * tagName " + tagName);
                    // An element matches when no scheme is given, when the scheme is "https" and
                    // the element's scheme is "https", or when the scheme is "http" and the
                    // element's scheme is "http" or blank; DOM getAttribute returns "" for an
                    // absent attribute, so an element without scheme counts as http. Any other
                    // scheme prefix, such as "ajp", matches no element.
                    if(  (schemeProp.trim().equals("https") &&  e.getAttribute("scheme").equals("https") ) || ((schemeProp.trim().equals("http")) && (e.getAttribute("scheme").equals("http") || e.getAttribute("scheme") == null || e.getAttribute("scheme").trim().equals("")))
                            || schemeProp.trim().equals("")) {
                        for(int i = 0 ; i < attribNameArray.length ;  i++){
                            String attribName = attribNameArray[i];
                            String oldValue = getOldProperty(oldContent, schemeProp, tagName, attribName);
                            logger.log(Level.INFO,"Modifying attribName : " + attribName + " with : oldValue : " + oldValue);
                            if(oldValue != null ){
                                e.setAttribute(attribName, oldValue);
                                // The old sslEnabledProtocols value is kept in place of
                                // sslProtocol, so the element does not carry both.
                                if(attribName.equalsIgnoreCase("sslEnabledProtocols")){
                                    e.removeAttribute("sslProtocol");
                                }
                            }
                        }
                    }
                }
            }
        }

    }
    
    /**
     * Uses the same scheme rule as retainOldvalue and returns the first matching element's
     * non-empty value in document order. With two https Connectors in the backup whose ports are
     * 8443 and 9443, every https Connector in the new file receives 8443. Returns null when no
     * matching element has a non-empty value.
     */
    private String getOldProperty(Document oldContent, String schemeProp, String tagName, String attribName) {

        NodeList nList = oldContent.getElementsByTagName(tagName);
        if (nList != null) {
            for (int temp = 0; temp < nList.getLength(); temp++) {
                Element e = (Element) nList.item(temp);
                if(  ( schemeProp.trim().equals("https") &&  e.getAttribute("scheme").equals("https") ) || ((schemeProp.trim().equals("http")) && (e.getAttribute("scheme").equals("http") || e.getAttribute("scheme") == null || e.getAttribute("scheme").trim().equals("")))
                        ||  schemeProp.trim().equals("")) {
                    if (e.getAttribute(attribName) != null && !e.getAttribute(attribName).isEmpty() ) {
                            return e.getAttribute(attribName);
                        } 
                }
            }
        }

        return null;
    }

    /**
     * Removes every element with the key's tag name, wherever it sits in the tree; the map values
     * are ignored.
     */
    private void removeTag(Document fileContents, Map<String, String> newProperty) {
        for (Map.Entry<String, String> prop : newProperty.entrySet()) {
            NodeList nList = fileContents.getElementsByTagName(prop.getKey());
            if (nList != null) {
                // the node list is live, so walk it from the end while removing
                for (int temp = nList.getLength() - 1; temp >= 0; temp--) {
                    Element e = (Element) nList.item(temp);
                    e.getParentNode().removeChild(e);
                }
            }
        }
    }

    /**
     * Only the first element in document order is removed for each tag name; a tag that is absent
     * is skipped.
     */
    private void removeFirstTag(Document fileContents, Map<String, String> newProperty) {
        for (Map.Entry<String, String> prop : newProperty.entrySet()) {
            NodeList nList = fileContents.getElementsByTagName(prop.getKey());
            if (nList != null && nList.getLength() > 0) {
                Element e = (Element) nList.item(0);
                e.getParentNode().removeChild(e);
            }
        }
    }

    /**
     * The key names the tag and the value names the single attribute to drop from every element
     * with that tag; DOM removeAttribute does nothing when the attribute is absent.
     */
    private void removeProperty(Document fileContents, Map<String, String> newProperty) {
        for (Map.Entry<String, String> prop : newProperty.entrySet()) {
            NodeList nList = fileContents.getElementsByTagName(prop.getKey());
            if (nList != null) {
                for (int temp = 0; temp < nList.getLength(); temp++) {
                    Element e = (Element) nList.item(temp);
                        e.removeAttribute(prop.getValue());
                }
            }
        }
    }

    /**
     * Records the backup path in the shared static field before parsing; like getContents, it
     * returns null if the file is missing.
     */
    private Document getOldContent(String backupFile) throws Exception {

        backupFileName = backupFile;
            logger.log(Level.INFO,"Source file name : " + backupFileName);

        return getContents(backupFileName);

    }

    /**
     * Builds a HashMap of property name to value, so a repeated name keeps only its last value,
     * and entries are visited in no fixed order.
     */
    private Map<String, String> getNewPropertyList(PropertySet pS) {
        Map<String, String> list = new HashMap<>();
        Vector prop = pS.getAllProperties();
        for (int i = 0; i < prop.size(); i++) {
            Property p = (Property) prop.elementAt(i);
            list.put(p.getName(), p.getValue());
        }
        return list;
    }
}
