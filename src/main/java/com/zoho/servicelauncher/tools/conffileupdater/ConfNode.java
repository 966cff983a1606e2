package com.zoho.servicelauncher.tools.conffileupdater;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * One file entry of ConfFileChanges.xml: its attributes (name, path, classname, bakpath, ...)
 * and its update_node children. Attributes set through setAttribute(Map) live only in this
 * object; the XML element is left as read.
 */
public class ConfNode
{
    private Element confNode = null;
    /**
     * A copy of the element's attributes taken by setNode; setAttribute(Map) changes only this
     * table.
     */
    private Hashtable attribute_list = null;

    public ConfNode(Element xmlElement)
    {
        setNode(xmlElement);
    }

    /**
     * The file name the node changes.
     */
    public String getName()
    {
        return getAttribute("name");
    }

    /**
     * Returns null when the attribute is absent.
     */
    public String getAttribute(String attr)
    {
        // A non-String value put in through setAttribute(Map) makes this cast throw
        // ClassCastException.
        return (String) attribute_list.get(attr);
    }

    public void setAttribute(Map attributes)
    {
        // A Hashtable refuses null keys and values, so a map holding a null throws
        // NullPointerException.
        attribute_list.putAll(attributes);
    }

    public Hashtable getAttributeList()
    {
        // This is the live table, so changes to it show in getAttribute.
        return attribute_list;
    }

    public Element getNode()
    {
        return confNode;
    }

    /**
     * Takes the node and reads its attributes again.
     */
    public void setNode(Element xmlElement)
    {
        // The table is replaced as a whole, so values added through setAttribute(Map) are lost.
        confNode = xmlElement;
        attribute_list = XMLDataReader.getAttributeList(xmlElement);
    }

    /**
     * Returns the ConfUpdateNode objects of the update_node children, in document order.
     */
    public Vector getAllUpdateNodes()
    {
        Vector updateNodeVec = new Vector();
        Vector childs = ConfUtils.getChildNodes(confNode);
        for(int i = 0; i < childs.size(); i++)
        {
            Element child = (Element) childs.elementAt(i);
            // Only children named exactly update_node are kept; with none, an empty Vector is
            // returned.
            if(child.getNodeName().equals("update_node"))
            {
                updateNodeVec.addElement(new ConfUpdateNode(child));
            }
        }
        return updateNodeVec;
    }

    public String toString()
    {
        return "name :: " + getName();
    }
}
