package com.zoho.nlp.raz.util;

import com.adventnet.iam.security.SecurityUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * <p>
 * The utility class contains methods related to XML and XML Entities loading
 * and manipulation
 * </p>
 * 
 *
 */
public class XMLUtil implements Serializable
{
	/**
	 * Shared by all static helpers; failures here are logged at WARNING and turned into a null
	 * result instead of being thrown.
	 */
	public static final Logger LOGGER = java.util.logging.Logger.getLogger(XMLUtil.class.
			getName());
	
	/**
	 * To get the XML node value from XPATH Expression given
	 * @param expression
	 * @return
	 */
	public static Object getXMLNodeValue(String expression, Node node, QName returnType)   
	{
		try
		{
			// A new XPath is built on every call, so the method keeps no state between threads.
			XPath xpath = XPathFactory.newInstance().newXPath();
			// The result type follows returnType, for example a NodeList for
			// XPathConstants.NODESET or a Double for XPathConstants.NUMBER.
			return xpath.evaluate(expression, node, returnType);
		}
		catch (NumberFormatException | XPathExpressionException ex)
		{
			LOGGER.log(Level.WARNING, "Failed To get XML node value using Xpath Expression: {0}",
					expression);
		}
		// Reached only after an evaluation failure; callers must treat null as "not found or bad
		// expression".
		return null;
	}
	
	/**
	 * To fetch the list of XML nodes for the given XPATH Expression and file
	 * @param xpathExpression XPATH expression
	 * @param filePath The XML File path from which the nodes needs to fetched
	 * @return 
	 */
	public static NodeList getXMLNodes(String xpathExpression, String filePath)
	{
		XPathFactory xpFactory = XPathFactory.newInstance();
		NodeList root = null;
		
		try
		{
			DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
			XPathExpression xpath = xpFactory.newXPath().
					compile(xpathExpression);
			// The file is parsed again on every call, so repeated lookups on one file each pay the
			// full parse cost.
			root = (NodeList) xpath.evaluate(builder.parse(filePath),
					XPathConstants.NODESET);
		}
		catch (Exception ex)
		{
			// Any failure, from parsing to a bad expression, ends up here and the method returns
			// null.
			LOGGER.log(Level.WARNING, "Failed To get XML node using Xpath Expression: {0}", ex);
		}
		return root;
	}
	
	/**
	 * To fetch the XML node for the given XPATH Expression and file
	 * @param xpathExpression XPATH expression
	 * @param filePath The XML File path from which the nodes needs to fetched
	 * @return 
	 */
	public static Node getXMLNode(String xpathExpression, String filePath)
	{
		XPathFactory xpFactory = XPathFactory.newInstance();
		Node root = null;
		
		try
		{
			DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
			XPathExpression xpath = xpFactory.newXPath().
					compile(xpathExpression);
			root = (Node) xpath.evaluate(builder.parse(filePath),
					XPathConstants.NODE);
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.WARNING, "Failed To get XML node using Xpath Expression: {0}", xpathExpression);
		}
		// A deep clone gives the caller a node it can modify or import without touching the parsed
		// document it came from.
		return root != null ? root.cloneNode(true) : root;
	}

	/**
	 * To parse the XML files into Class files
	 * @param objClass Class into which file needs to be parsed
	 * @param xmlFile XML File from which the data needs to be loaded
	 * @return returns the parsed object
	 * @throws JAXBException 
	 * @throws org.xml.sax.SAXException 
	 * @throws java.io.IOException 
	 */
	public static Object parseXMLToObject(Class objClass, String xmlFile)
			throws JAXBException, SAXException, IOException
	{
		// A null path yields null without creating a JAXB context.
		if(xmlFile != null)
		{
			JAXBContext jc = JAXBContext.newInstance(objClass);
			Unmarshaller unmarshaller = jc.createUnmarshaller();
			// Parsing goes through the SecurityUtil document builder first, and the resulting DOM
			// is unmarshalled rather than the raw file.
			return unmarshaller.unmarshal(SecurityUtil.getDocumentBuilder().parse(xmlFile));
		}
		return null;
	}
	
	/**
	 * To write the given object to the given XML file
	 * @param obj Object
	 * @param objClass Objects Class which is going to be written
	 * @param xmlFile XML file name to write
	 * @throws JAXBException 
	 * @throws org.xml.sax.SAXException 
	 * @throws java.io.IOException 
	 */
	public static void writeObjectToXML(Object obj, Class objClass, String xmlFile)
			throws JAXBException, SAXException, IOException
	{
		if(xmlFile != null)
		{
			JAXBContext jc = JAXBContext.newInstance(objClass);
			Marshaller marshaller = jc.createMarshaller();
			// Marshalling into a DOM lets the header comment be placed before the root element
			// before anything is written.
			Document doc = SecurityUtil.getDocumentBuilder().newDocument();
			marshaller.marshal(obj, doc);
			
			Element element = doc.getDocumentElement();
			Comment comment = doc.createComment("$Id$");
			// The comment is added to the document node, ahead of the root element, so it appears
			// at the top of the written file.
			element.getParentNode().insertBefore(comment, element);
			
			RAZUtil.writeToXMLFile(new File(xmlFile), doc);
		}
	}
}
