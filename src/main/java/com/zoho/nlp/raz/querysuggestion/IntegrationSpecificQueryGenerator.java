/*
 * Builds query suggestions for integrated databases, one integration at a time: each name is
 * normalized with QueryGeneratorUtils.mergeName, that integration's templates are fetched, and
 * each template goes through the inherited createSuggestion. The query text is collected against
 * its JSON meta, and the superclass's columnsSelected, which fills up while queries are formed, is
 * returned with them.
 */
package com.zoho.nlp.raz.querysuggestion;

import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.querysuggestion.GeneratedQueryInfo;
import com.zoho.nlp.raz.querysuggestion.datamodel.Template;
import com.zoho.nlp.raz.querysuggestion.util.QueryGeneratorUtils;
import com.zoho.nlp.raz.querysuggestion.util.TemplateHandler;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONObject;

// For query suggestion of integrations
public class IntegrationSpecificQueryGenerator extends QueryGenerator {

	// To get integration tables in integration connectors
	// In case an NLP DB supports only one integration, then only one element will be in this array
	private String[] integrationNames;
	
	private static final Logger LOGGER = Logger.getLogger(IntegrationSpecificQueryGenerator.class.getName()); 

	public IntegrationSpecificQueryGenerator(Long dbID, String[] integrationNames) {
		super(dbID);
		// The array is kept as given; a null array makes the loop throw inside the try, so no
		// queries are produced.
		this.integrationNames = integrationNames;
	}

	public IntegrationSpecificQueryGenerator(Long dbID, Long clusterID, String[] integrationNames) {
		super(dbID, clusterID);
		this.integrationNames = integrationNames;
	}

	public String[] getIntegrationName() {
		return integrationNames;
	}

	@Override
	public GeneratedQueryInfo createQuerySuggestions() {
		
		LinkedHashMap<String, String> queries = new LinkedHashMap<String, String>();
		JSONObject metaJSON = new JSONObject();
		
		try {
			for(String integrationName : integrationNames) {
				integrationName = QueryGeneratorUtils.mergeName(integrationName);
				Set<Template> templates = TemplateHandler.getTemplates(integrationName);
				for(Template template : templates) {
					// A null pair means the template could not be turned into a query, so it is
					// skipped.
					Pair<String, JSONObject> pair = super.createSuggestion(template, integrationName);
					if(pair != null) {
						// If two templates give the same query text, the later meta replaces the
						// earlier one, but the query keeps its first position in the map.
						queries.put(pair.getFirst(), pair.getSecond().toString());
					}
				}
			}
		}
		catch(Exception e) {
			// An exception stops the remaining templates and integrations, but queries already
			// collected are still returned.
			NLPTracer.exceptionEndMethodAction("QuerySuggestor.createQuerySuggestions", new StringTrace(e.getMessage()));
		}
		
		// Maintaining insertion-ordered query sentences
		LinkedHashSet<String> result = new LinkedHashSet<String>();
		result.addAll(queries.keySet());
		return new GeneratedQueryInfo(queries, super.getColumnsSelected());
	}
	
}
