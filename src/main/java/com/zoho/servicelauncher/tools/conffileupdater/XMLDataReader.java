package com.zoho.servicelauncher.tools.conffileupdater;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads an XML file (or a parsed document) into a tree of XMLNode objects. Only element nodes are
 * kept. A file that can not be read gives a null root node.
 */
public class XMLDataReader
{
    public static Logger logger = Logger.getLogger(XMLDataReader.class.getName());

    private XMLNode rootNode = null;

    public XMLDataReader(String fileName, boolean validate)
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With validation on, parse errors go to SAXErrorHandler.
            factory.setValidating(validate);
            // External entities and the external DTD are not loaded, so parsing reads only this
            // file.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // This is a parser-specific feature; a parser that does not know it makes setFeature
            // throw, which leaves rootNode null.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder docBuilder = factory.newDocumentBuilder();
            docBuilder.setErrorHandler(new SAXErrorHandler());
            Document doc = docBuilder.parse(new File(fileName));
            rootNode = createXMLNode(doc.getDocumentElement());
        }
        catch(Exception e)
        {
            // Any failure leaves rootNode null. Level.ALL is the lowest level, so this line is
            // recorded only when the logger is set to ALL.
            logger.log(Level.ALL, "Exception while reading " + fileName + " : " + e.getMessage());
        }
    }

    public XMLDataReader(Document xmlDocument)
    {
        // No catch here, unlike the file constructor: a failure throws to the caller.
        rootNode = createXMLNode(xmlDocument.getDocumentElement());
    }

    public XMLNode getRootNode()
    {
        return rootNode;
    }

    /**
     * Returns the attributes of the node as name to value.
     */
    public static Hashtable getAttributeList(Node node)
    {
        return XMLUtil.getAttributeList(node);
    }

    private static XMLNode createXMLNode(Element element)
    {
        XMLNode node = new XMLNode();
        node.setNodeName(element.getNodeName());
        // Always ELEMENT_NODE, since only elements reach here.
        node.setNodeType(element.getNodeType());
        Hashtable attrs = getAttributeList(element);
        for(Enumeration e = attrs.keys(); e.hasMoreElements();)
        {
            String name = (String) e.nextElement();
            node.setAttribute(name, attrs.get(name));
        }
        NodeList list = element.getChildNodes();
        for(int i = 0; i < list.getLength(); i++)
        {
            Node child = list.item(i);
            // Text, comment and whitespace nodes are dropped, so text content is not kept in the
            // tree.
            if(child.getNodeType() == Node.ELEMENT_NODE)
            {
                node.addChildNode(createXMLNode((Element) child));
            }
        }
        return node;
    }
}
