/*
 * Loads query suggestion templates, keyed by connector ID, from two XML files into one static map
 * and returns the set for a connector, falling back to the "default" entry. loadTemplates must run
 * before either getTemplates method, because the map is only assigned there.
 */
package com.zoho.nlp.raz.querysuggestion.util;

import com.zoho.nlp.raz.querysuggestion.datamodel.Template;
import com.zoho.nlp.raz.querysuggestion.templatehandler.TemplateXMLHandlerUtil;
import com.zoho.nlp.raz.util.RAZUtil;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TemplateHandler {

	private static HashMap<String,LinkedHashSet<Template>> templates;
	private static HashMap<String,LinkedHashSet<Template>> xmltemplates;
	
	private static final Logger LOGGER = Logger.getLogger(TemplateHandler.class.getName());
	
	/**
	 * This method loads the templates from the integrated DB and query suggestion template XMLs.
	 */
	public static void loadTemplates() {
		try {
			xmltemplates=TemplateXMLHandlerUtil.loadTemplates(RAZUtil.getPathToIntegratedDBQuerySuggestionTemplatesXML());
			// putAll replaces whole template sets for connector IDs found in both files, so the
			// query suggestion XML wins over the integrated DB XML for those IDs; if this second
			// load throws, the map keeps only the first file's entries.
			xmltemplates.putAll(TemplateXMLHandlerUtil.loadTemplates(RAZUtil.getPathToQuerySuggestionTemplatesXML()));
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Failed to load query suggestion templates", e);
		}
	}
	
    public static LinkedHashSet<Template> getTemplates() {
		return getTemplates("default");
	}

	public static LinkedHashSet<Template> getTemplates(String connectorID) {
		if(xmltemplates.containsKey(connectorID)) {
			return xmltemplates.get(connectorID);
		} else {
			LOGGER.log(Level.INFO, "No templates available for {0} Integration... Returning default templates" , connectorID);
			// Returns null when neither file supplied a "default" entry.
			return xmltemplates.get("default");
		}
	}

}
