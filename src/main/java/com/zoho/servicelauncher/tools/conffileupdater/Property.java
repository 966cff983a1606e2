/*
 * Holds one property element's name and value, plus the full attribute table that PropertySet
 * attaches after construction.
 */
package com.zoho.servicelauncher.tools.conffileupdater;

import java.util.Hashtable;

public class Property {
    private String name = null;
    private String value = null;
    /**
     * Stays null until setAttributeList is called.
     */
    private Hashtable attribute_list = null;

    public Property(String nameArg, String valueArg){
		name = nameArg;
		value = valueArg;
    }


    public String getName(){
		return name;
    }

    public String getValue(){
		return value;
    }

    public void setAttributeList(Hashtable attrHt){
    	attribute_list = attrHt;
    }

    public Hashtable getAttributeList(){
    	return attribute_list;
    }

    @Override
    public String toString(){
    	return "name :: "+getName();
    }
}
