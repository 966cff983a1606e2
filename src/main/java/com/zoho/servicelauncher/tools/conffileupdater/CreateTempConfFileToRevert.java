/*
 * Merges the root-level content of several XML configuration files into one temporary document.
 * getTempConfFileName parses each listed file from the conf directory through getRootElement,
 * imports every child of its root under a new configuration_changes element in list order, and
 * serializes that element to the temporary file.
 */
package com.zoho.servicelauncher.tools.conffileupdater;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CreateTempConfFileToRevert {

	/**
	 * Writes conf/TempConfFile.xml under user.dir and returns only the bare file name. Any failure
	 * is printed, the partial file is removed, and an unchecked exception is thrown.
	 */
	public String getTempConfFileName(List confList) {
		
		String fileName = "TempConfFile.xml";
		String homeDir = System.getProperty("user.dir");
		File tempConfFileName = new File(homeDir + File.separator + "conf" + File.separator + fileName);
		try {
			DocumentBuilder docBuilder1 = (DocumentBuilderFactory.newInstance()).newDocumentBuilder();
			Document input = docBuilder1.newDocument();
			Element newFileRootElement = input.createElement("configuration_changes");
			for(Iterator ite = confList.iterator(); ite.hasNext();) {
				String confFileName = ((String) ite.next());
				// getRootElement returns null when a file cannot be parsed; getChildNodes then
				// throws, and the catch below deletes the output file and throws a
				// RuntimeException.
				NodeList childNodes =  getRootElement(confFileName).getChildNodes();
				for(int i = 0; i < childNodes.getLength(); i++) {
					Node childNode = childNodes.item(i);
					// importNode deep-copies the node into this Document, since a node owned by
					// another document cannot be appended here. Whitespace text and comments are
					// copied as well.
					Node toImport = input.importNode(childNode, true);
					newFileRootElement.appendChild(toImport);
				}
			}
			Source src = new DOMSource(newFileRootElement);
	        Result dest = new StreamResult(tempConfFileName);
	        Transformer aTransformer = TransformerFactory.newInstance().newTransformer();
	        aTransformer.transform(src, dest);
		} catch(Exception ex) {
			ex.printStackTrace();
			tempConfFileName.delete();
			throw new RuntimeException(ex);
		}
		return fileName;
	}
	
	private Element getRootElement(String confFileName) {
		Element element = null;
		try {
			DocumentBuilderFactory factory = null;
			DocumentBuilder builder = null;
			// The relative path resolves against the working directory, the same user.dir that the
			// output file uses.
			String xmlFileName = ("." + File.separator + "conf" + File.separator + confFileName);
			File fileName = new File(xmlFileName);
			factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();
			Document root = builder.parse(fileName);
			element = root.getDocumentElement();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return element;
	}
}
