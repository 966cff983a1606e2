/*
 * Builds one DOM element from a caller-supplied Document and attaches attributes, text and child
 * elements to it. The element is never added to the document here; getNode hands it back so the
 * caller can place it.
 */
package com.zoho.accounts.internal.saml;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ChildElement {
	
	private Document doc;
	private Element rootElement;

	public ChildElement(String nodeName, Document document) {
		this.doc = document;
		this.rootElement = doc.createElement(nodeName);
	}
	
	public Node addAttribute(String attrName,String attrValue)
	{
		Attr attr=doc.createAttribute(attrName);
		attr.setValue(attrValue);
		return this.rootElement.setAttributeNode(attr);
	}
	
	public Node appendTextNode(String texValue)
	{
		return this.rootElement.appendChild(doc.createTextNode(texValue));
	}
	
	public Node appendNode(Element child)
	{
		return this.rootElement.appendChild(child);
	}
	
	public Element getNode()
	{
		return this.rootElement;
	}
}
