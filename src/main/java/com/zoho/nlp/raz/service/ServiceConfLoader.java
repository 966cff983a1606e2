/*
 * Reads the RAZ service configuration XML file and publishes its contents through ServiceConf's
 * setters. It parses with a DocumentBuilder from SecurityUtil and checks that the root is
 * RAZServiceConfiguration. It then collects functions keyed by each Functions element's ColumnType
 * attribute, window function types, and visualization types, turning each child element's trimmed
 * text into an enum with valueOf. A section name goes into supportedEntities when one of its
 * elements has any child nodes. Only those sections are passed to ServiceConf; the others are set
 * to null, which leaves that field null.
 */
package com.zoho.nlp.raz.service;

import com.adventnet.iam.security.SecurityUtil;
import com.jalvevia.exception.NLPException;
import com.zoho.nlp.function.Function;
import com.zoho.nlp.raz.function.WindowFunctionType;
import com.zoho.nlp.raz.interpretation.VisualizationType;
import com.zoho.nlp.util.NLPUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ServiceConfLoader {

	/**
	 * If the property yields no path, nothing is loaded and the status flag stays FALSE, so a
	 * later call can still load.
	 */
	public static void loadServiceConf() throws IOException, SAXException, ParserConfigurationException, CloneNotSupportedException, NLPException {
		String reportsTypeFile = NLPUtil.getPathForProp("RAZ_SERVICE_CONF_FILE_PATH");
		if(reportsTypeFile!=null) {
			loadServiceConf(reportsTypeFile);
		}
	}
	
	public static void loadServiceConf(String serviceConfFile) throws IOException, SAXException, ParserConfigurationException, CloneNotSupportedException {
		// The flag is set before parsing, so any later call does nothing even if this parse
		// throws.
		if(Objects.equals(ServiceConf.getServiceConfLoadStatus(), Boolean.FALSE)) {
			ServiceConf.setServiceConfLoadStatus(Boolean.TRUE);
			DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
			Document document = builder.parse(new File(serviceConfFile));
			Element element = document.getDocumentElement();
			Set<WindowFunctionType> supportedWindowFunctions = new HashSet<WindowFunctionType>();
			Map<String, Set<Function>> dataTypeVSSupportedFunctions = new HashMap<String, Set<Function>>();
			Set<VisualizationType> supportedVisualizationTypes = new HashSet<VisualizationType>();
			Set<String> supportedEntities = new HashSet<String>();
			// If the root element has another name, every collection stays empty and
			// supportedEntities stays empty, so all three setters receive null.
			if (element != null && element.getTagName().equals("RAZServiceConfiguration")) {
				handleServiceConf(element, supportedWindowFunctions, dataTypeVSSupportedFunctions, supportedVisualizationTypes, supportedEntities);
			}
			// Passing null leaves the ServiceConf field at null, because its setters ignore null.
			if(supportedEntities.contains("WindowFunctions")) {
				ServiceConf.setSupportedWindowFunctions(supportedWindowFunctions);
			}
			else {
				ServiceConf.setSupportedWindowFunctions(null);
			}
			if(supportedEntities.contains("Functions")) {
				ServiceConf.setSupportedFunctions(dataTypeVSSupportedFunctions);
			}
			else {
				ServiceConf.setSupportedFunctions(null);
			}
			if(supportedEntities.contains("VisualizationTypes")) {
				ServiceConf.setSupportedVisualizationTypes(supportedVisualizationTypes);
			}
			else {
				ServiceConf.setSupportedVisualizationTypes(null);
			}
		}
	}
	 
	private static void handleServiceConf(Element element, Set<WindowFunctionType> supportedWindowFunctions, Map<String, Set<Function>> dataTypeVSSupportedFunctions, Set<VisualizationType> supportedVisualizationTypes, Set<String> supportedEntities) {
		// getElementsByTagName matches descendants at any depth, in document order, not only
		// direct children of the root.
		NodeList functionsNodeList = element.getElementsByTagName("Functions");
		NodeList windowFunctionNodeList = element.getElementsByTagName("WindowFunctions");
		NodeList visualizationTypesNodeList = element.getElementsByTagName("VisualizationTypes");
		handleFunctionsNodes(functionsNodeList,dataTypeVSSupportedFunctions,"Functions",supportedEntities);
		handleWindowFunctionNodes(windowFunctionNodeList,supportedWindowFunctions,"WindowFunctions",supportedEntities);
		handleVisualizationTypesNodes(visualizationTypesNodeList,supportedVisualizationTypes,"VisualizationTypes",supportedEntities);
	}

	private static void handleFunctionsNodes(NodeList functionNodeList, Map<String, Set<Function>> dataTypeVSSupportedFunctions, String entityName, Set<String> supportedEntities) {
		for(int i=0;i<functionNodeList.getLength();i++) {
			Node node = functionNodeList.item(i);
			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element functionsElement = (Element)node;
				String dataType = functionsElement.getAttribute("ColumnType");
				NodeList indvFunctionNodeList = functionsElement.getChildNodes();
				// The child nodes include whitespace text, so an element containing only a line
				// break still marks the section as present. That publishes an empty set rather
				// than null.
				if(indvFunctionNodeList.getLength()>0) {
					supportedEntities.add(entityName);
				}
				// When several Functions elements share a ColumnType value, the last one's set
				// replaces the earlier ones in the map.
				handleFunctionNode(dataType, indvFunctionNodeList, dataTypeVSSupportedFunctions);
				break;
		}
		}
	}
	
	private static void handleWindowFunctionNodes(NodeList windowFunctionNodeList, Set<WindowFunctionType> supportedWindowFunctions, String entityName, Set<String> supportedEntities) {
		for(int i=0;i<windowFunctionNodeList.getLength();i++) {
			Node node = windowFunctionNodeList.item(i);
			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element windowFunctionsElement = (Element)node;
				NodeList indvFunctionNodeList = windowFunctionsElement.getChildNodes();
				if(indvFunctionNodeList.getLength()>0) {
					supportedEntities.add(entityName);
				}
				handleWindowFunctionNode(indvFunctionNodeList, supportedWindowFunctions);
				break;
		}
		}
	}


	private static void handleVisualizationTypesNodes(NodeList visualizationTypesNodeList, Set<VisualizationType> supportedVisualizationTypes, String entityName, Set<String> supportedEntities) {
		for(int i=0;i<visualizationTypesNodeList.getLength();i++) {
			Node node = visualizationTypesNodeList.item(i);
			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element visualizationsElement = (Element)node;
				NodeList indvVisualizationNodeList = visualizationsElement.getChildNodes();
				if(indvVisualizationNodeList.getLength()>0) {
					supportedEntities.add(entityName);
				}
				handleVisualizationTypeNode(indvVisualizationNodeList, supportedVisualizationTypes);
				break;
		}
		}
	}

	private static void handleVisualizationTypeNode(NodeList visualizationNodeList, Set<VisualizationType> supportedVisualizationTypes) {
		for(int i=0;i<visualizationNodeList.getLength();i++) {
			Node node = visualizationNodeList.item(i);
			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element visualizationChildElement = (Element)node;
				// Any child tag name is accepted; only the element's text content is used.
				String name = visualizationChildElement.getNodeName();
				if(name!=null) {
					String visualizationTypeString = visualizationChildElement.getTextContent();
					if(visualizationTypeString!=null) {
						visualizationTypeString = visualizationTypeString.trim();
						// valueOf needs an exact, case-sensitive constant name. Otherwise it
						// throws IllegalArgumentException, which escapes loadServiceConf and
						// leaves every ServiceConf field unset while the status is already TRUE.
						VisualizationType visualizationType = VisualizationType.valueOf(visualizationTypeString);
						if(visualizationType!=null) {
							supportedVisualizationTypes.add(visualizationType);
						}
					}
				}
				break;
		}
	}
}
	
	/**
	 * Same pattern as handleVisualizationTypeNode, adding into the one shared set across all
	 * WindowFunctions elements.
	 */
	private static void handleWindowFunctionNode(NodeList windowFunctionNodeList, Set<WindowFunctionType> supportedWindowFunctions) {
		for(int i=0;i<windowFunctionNodeList.getLength();i++) {
			Node node = windowFunctionNodeList.item(i);
			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element windowFunctionChildElement = (Element)node;
				String name = windowFunctionChildElement.getNodeName();
				if(name!=null) {
					String windowFunctionString = windowFunctionChildElement.getTextContent();
					if(windowFunctionString!=null) {
						windowFunctionString = windowFunctionString.trim();
						// getTextContent includes the text of nested descendants, so nested markup
						// inside a child is joined into one string before the lookup.
						WindowFunctionType windowFunctionType = WindowFunctionType.valueOf(windowFunctionString);
						if(windowFunctionType!=null) {
							supportedWindowFunctions.add(windowFunctionType);
						}
					}
				}
				break;
		}
		}
	}


	/**
	 * A fresh set is built for each Functions element and stored under its data type even when it
	 * ends up empty.
	 */
	private static void handleFunctionNode(String dataType, NodeList indvFunctionNodeList, Map<String, Set<Function>> dataTypeVSSupportedFunctions) {
		Set<Function> functionSet = new HashSet<Function>();
		for(int i=0;i<indvFunctionNodeList.getLength();i++) {
			Node node = indvFunctionNodeList.item(i);
			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element functionChildElement = (Element)node;
				String name = functionChildElement.getNodeName();
				if(name!=null) {
					String functionString = functionChildElement.getTextContent();
					if(functionString!=null) {
						functionString = functionString.trim();
						// An unknown name throws here and aborts the whole load, as with the other
						// enum lookups.
						Function functionEnum = Function.valueOf(functionString);
						if(functionEnum!=null) {
							functionSet.add(functionEnum);
						}
					}
				}
				break;
		}
	}
		dataTypeVSSupportedFunctions.put(dataType, functionSet);
	}

}
