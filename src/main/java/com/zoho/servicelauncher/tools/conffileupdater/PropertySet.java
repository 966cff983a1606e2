/*
 * Wraps a property_set DOM element, caching its attributes at construction and scanning its direct
 * children on each call. getAllProperties turns property children into Property objects, and
 * getAllPropertySet wraps nested property_set children the same way, so a tree of sets is walked
 * one level at a time.
 */
package com.zoho.servicelauncher.tools.conffileupdater;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PropertySet{
    private Element propertySetNode = null;
    private Hashtable attribute_list = null;

    /**
     * With a null element the attribute table is empty but propertySetNode stays null, so the
     * child scans and toString need a real element.
     */
    public PropertySet(Element xmlElement){
    	if(xmlElement != null){	
    		propertySetNode = xmlElement;
    		setAttributeList();
    	}
    	else{
    		setAttributeList(new Hashtable());
    	}
    }

   /**
     * returns the List of all the Properties object under the propertySetNode
     * IT DOESNT RETURN THE LIST OF UPDATE NODES
     */
    public Vector getAllProperties(){
		NodeList childs = propertySetNode.getChildNodes();
		int noOfPropertyNode = childs.getLength();
		Vector propertiesVec = new Vector();

		for(int i=0; i<noOfPropertyNode; i++){
	      	Node child = childs.item(i);
	      	int type = child.getNodeType();
			String node_name = child.getNodeName();

	      	if (type == Node.ELEMENT_NODE){
				// Matching is by exact element name, so only direct children named property count;
				// other elements are skipped.
				if(node_name.equals("property")){
	  				String property_name = ((Element)child).getAttribute("name");
	  				String property_value = ((Element)child).getAttribute("value");
	  				Property property = new Property(property_name, property_value);

	  				Hashtable attributes_list = XMLDataReader.getAttributeList(child);
	  				property.setAttributeList(attributes_list);

	  				propertiesVec.addElement(property);
				}
			}

		}
		return propertiesVec;
    }

    /**
     * returns the List of all the PropertySet object under the propertySetNode
     * they may contain the Property Object as childnodes.
     */
    public Vector getAllPropertySet(){
    	NodeList childs = propertySetNode.getChildNodes();
		int noOfPropertySetNode = childs.getLength();
		Vector propertySetVec = new Vector();

		for(int i=0; i<noOfPropertySetNode; i++){
	      	Node child = childs.item(i);
	      	int type = child.getNodeType();
			String node_name = child.getNodeName();

	      	if (type == Node.ELEMENT_NODE){
				// Nested sets are wrapped but not expanded; call getAllPropertySet on each result
				// to go deeper.
				if(node_name.equals("property_set")){
	  				PropertySet propSet = new PropertySet((Element)child);
	  				propertySetVec.addElement(propSet);
				}
			}
		}
		return propertySetVec;
    }

	public Hashtable getAttributeList(){
		return attribute_list;
	}

	/**
	 * Returns null when the attribute is absent.
	 */
	public String getAttribute(String attr){
		return (String)attribute_list.get(attr);
	}

	private void setAttributeList(){
		attribute_list = XMLDataReader.getAttributeList(propertySetNode);
	}

	private void setAttributeList(Hashtable ht){
		attribute_list = ht;
	}

	public String toString(){
		super.toString();
		String nodeName = "name :: "+propertySetNode.getAttribute("name");
		return nodeName;
	}
}
