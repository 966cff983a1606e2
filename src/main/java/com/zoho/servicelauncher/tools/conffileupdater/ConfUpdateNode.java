package com.zoho.servicelauncher.tools.conffileupdater;

import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Wraps an update_node element of a conf node: a group of property_set entries applied together.
 */
public class ConfUpdateNode
{
    private Element updateNode = null;

    public ConfUpdateNode(Element xmlElement)
    {
        updateNode = xmlElement;
    }

    /**
     * Returns the PropertySet objects of the property_set children, in document order.
     */
    public Vector getAllPropertySet()
    {
        // Never null: without property_set children the Vector is empty.
        Vector propertySetVec = new Vector();
        Vector childs = ConfUtils.getChildNodes(updateNode);
        for(int i = 0; i < childs.size(); i++)
        {
            Element child = (Element) childs.elementAt(i);
            // Children with other names are skipped.
            if(child.getNodeName().equals("property_set"))
            {
                propertySetVec.addElement(new PropertySet(child));
            }
        }
        return propertySetVec;
    }

    public String toString()
    {
        return "name :: " + updateNode.getAttribute("name");
    }
}
