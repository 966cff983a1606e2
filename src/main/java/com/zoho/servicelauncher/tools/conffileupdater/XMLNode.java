package com.zoho.servicelauncher.tools.conffileupdater;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A plain in-memory XML element: a name, a DOM node type, attributes and child nodes. Read by
 * XMLDataReader and written by XMLDataWriter.
 */
public class XMLNode
{
    private String nodeName = null;
    /**
     * Stays 0 until set; XMLDataReader sets it to ELEMENT_NODE.
     */
    private short nodeType = 0;
    /**
     * A Hashtable, so setAttribute with a null name or value throws NullPointerException.
     */
    private Hashtable attributes = new Hashtable();
    private Vector childNodes = new Vector();
    private XMLNode parentNode = null;

    public XMLNode()
    {
    }

    public String getNodeName()
    {
        return nodeName;
    }

    public void setNodeName(String name)
    {
        nodeName = name;
    }

    public short getNodeType()
    {
        return nodeType;
    }

    public void setNodeType(short type)
    {
        nodeType = type;
    }

    /**
     * Returns null when the attribute is absent.
     */
    public Object getAttribute(String name)
    {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value)
    {
        attributes.put(name, value);
    }

    public Hashtable getAttributeList()
    {
        return attributes;
    }

    public Vector getChildNodes()
    {
        // The live Vector: a child added directly to it does not get its parent set.
        return childNodes;
    }

    public void addChildNode(XMLNode child)
    {
        // The parent is set only here; a node added to two parents keeps the last one while both
        // lists hold it.
        child.parentNode = this;
        childNodes.addElement(child);
    }

    public XMLNode getParentNode()
    {
        return parentNode;
    }

    public String toString()
    {
        return nodeName;
    }
}
