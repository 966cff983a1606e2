/*
 * Creates a new DOM Document with one top-level element, then lets callers add attributes, text
 * and child elements before that element becomes the document root. Elements passed to appendNode
 * should be created from getDocument's Document, because they are attached to this document's
 * element.
 */
package com.zoho.accounts.internal.saml;

import com.adventnet.iam.security.SecurityUtil;

import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RootElement {
	
	private Document doc;
	private Element rootElement;

	public RootElement(String nodeName) {
		// The builder for this document turns off external general and parameter entity resolution
		// and turns on namespace awareness.
		Properties dbfFeatures = new Properties();
		dbfFeatures.put("http://xml.org/sax/features/external-general-entities", false);
		dbfFeatures.put("http://xml.org/sax/features/external-parameter-entities", false);
		dbfFeatures.put("http://xml.org/sax/features/namespaces", true);
		DocumentBuilder samlDocument = SecurityUtil.getDocumentBuilder(false, false, dbfFeatures);
		this.doc = samlDocument.newDocument();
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
	
	public Document getDocument()
	{
		return this.doc;
	}
	
	public Document getAsDocumet()
	{
		// Until this call, the element is not a child of the document, so the document returned by
		// getDocument is still empty.
		this.doc.appendChild(rootElement);
		return this.doc;
	}

}
