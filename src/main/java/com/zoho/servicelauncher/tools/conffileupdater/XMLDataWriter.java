package com.zoho.servicelauncher.tools.conffileupdater;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a tree of XMLNode objects to a file, replacing what the file held. The parent directory
 * is created when missing.
 */
public class XMLDataWriter
{
    public static Logger logger = Logger.getLogger(XMLDataWriter.class.getName());

    public XMLDataWriter(String fileName, XMLNode rootNode)
    {
        try
        {
            // A new empty document; the file's old content is not read.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.appendChild(createElement(doc, rootNode));
            File file = new File(fileName);
            // Done before saving, so a missing folder does not fail the write.
            ConfUtils.createParentDirsIfNeeded(file);
            XMLUtil.saveFile(file.getPath(), doc);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception while writing " + fileName + " : " + e.getMessage(), e);
            // Unlike XMLDataReader, a failure is logged and then thrown, with the cause kept.
            throw new RuntimeException("Exception while writing " + fileName, e);
        }
    }

    private Element createElement(Document doc, XMLNode node)
    {
        // The node type is ignored: every XMLNode is written as an element.
        Element element = doc.createElement(node.getNodeName());
        Hashtable attrs = node.getAttributeList();
        for(Enumeration e = attrs.keys(); e.hasMoreElements();)
        {
            String name = (String) e.nextElement();
            // Values are written as their string form, so an Integer 8080 becomes "8080".
            element.setAttribute(name, String.valueOf(attrs.get(name)));
        }
        Vector childs = node.getChildNodes();
        for(int i = 0; i < childs.size(); i++)
        {
            element.appendChild(createElement(doc, (XMLNode) childs.elementAt(i)));
        }
        return element;
    }
}
