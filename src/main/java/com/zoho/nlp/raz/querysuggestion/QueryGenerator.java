package com.zoho.nlp.raz.querysuggestion;

import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.querysuggestion.GeneratedQueryInfo;
import com.zoho.nlp.raz.querysuggestion.datamodel.Template;
import com.zoho.nlp.raz.querysuggestion.datamodel.TokenMetaHolder;
import com.zoho.nlp.raz.querysuggestion.util.QueryGeneratorUtils;
import com.zoho.nlp.raz.querysuggestion.util.TemplateHandler;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class QueryGenerator {

	private static final Logger LOGGER = Logger.getLogger(QueryGenerator.class.getName());

	// Id of the NLP database
	private Long dbID;

	// Id of the cluster, if the NLP database uses clusters
	private Long clusterID;
	
	/**
	 * The selected-column state is shared across every createSuggestion call on this instance and
	 * is never cleared, so one instance gathers columns from all of its templates.
	 */
	private final Set<IDHolder> columnsSelected;
	private final List<ColumnType> columnTypeSelected;
	
	protected QueryGenerator(Long dbID) {
		this.dbID = dbID;
		this.columnsSelected = new HashSet<IDHolder>();
		this.columnTypeSelected = new ArrayList<ColumnType>();
	}
	
	protected QueryGenerator(Long dbID, Long clusterID) {
		this.dbID = dbID;
		this.clusterID = clusterID;
		this.columnsSelected = new HashSet<IDHolder>();
		this.columnTypeSelected = new ArrayList<ColumnType>();
	}

	// If no-arg constructor is called, dbID is null
	public QueryGenerator() {
		// The cast picks the single-Long constructor, because a bare null would match both
		// constructors.
		this((Long) null);
	}
	
	public Long getDBID() {
		return dbID;
	}

	public Long getClusterID() {
		return clusterID;
	}

	public Set<IDHolder> getColumnsSelected() {
		return columnsSelected;
	}

	public List<ColumnType> getColumnTypeSelected() {
		return columnTypeSelected;
	}

	/**
	 * Suggests queries generated from templates, based on the user's columns
	 * 
	 * @return the generated queries with their JSON meta, and the selected columns
	 */
	public GeneratedQueryInfo createQuerySuggestions() {
		
		LinkedHashMap<String, String> queries = new LinkedHashMap<String, String>();
		JSONObject metaJSON = new JSONObject();
		
		try {
			Set<Template> templates = TemplateHandler.getTemplates();
			for(Template template : templates) {
				// A null type marks a generic, non-integration template.
				Pair<String, JSONObject> pair = createSuggestion(template, null);
				if(pair != null) {
					queries.put(pair.getFirst(), pair.getSecond().toString());
				}
			}
		}
		catch(Exception e) {
			NLPTracer.exceptionEndMethodAction("QuerySuggestor.createQuerySuggestions", new StringTrace(e.getMessage()));
		}
		
		// Maintaining insertion-ordered query sentences
		LinkedHashSet<String> result = new LinkedHashSet<String>();
		result.addAll(queries.keySet());
		// Queries keep template order because of the LinkedHashMap, and a duplicate sentence keeps
		// its first position while taking the later meta.
		return new GeneratedQueryInfo(queries, this.columnsSelected);
	}

	/**
	 * Creates a suggestion for the given template
	 * 
	 * @param template to convert
	 * @param type - integration name for integration queries, else null
	 * @return the query and its JSON meta, or null if no query could be formed
	 */
	protected Pair<String, JSONObject> createSuggestion(Template template, String type) {

		try {
			Map<Integer, TokenMetaHolder> tokens = QSTemplateReplacer.convertTemplateToTokenHolders(template, dbID, clusterID, type);
			if(tokens == null) {
				return null;
			}
			// Each token in a group is given the whole group, itself included, as related tokens.
			// A group index with no token throws, which drops the template.
			List<Set<Integer>> groups = template.getGroups();
			for(Set<Integer> group : groups) {
				for(Integer i : group) {
					tokens.get(i).addRelatedTokens(group);
				}
			}
			Map<String, Set<Integer>> tokenKeywordVsTokenIndex = QSTemplateReplacer.getTokenKeywordVsTokenIndex(tokens);
			QSTemplateReplacer.updateTokenMetaHolders(tokens, tokenKeywordVsTokenIndex, columnsSelected, columnTypeSelected, dbID, clusterID);
			String query = QueryGeneratorUtils.formQuery(tokens);
			if(query == null) {
				return null;
			}
			// Selected columns are only updated after formQuery succeeds, so templates that fail
			// don't add columns.
			QSTemplateReplacer.updateSelectedColumns(columnsSelected);
			QSTemplateReplacer.updateSelectedColumnTypes(columnTypeSelected);
			JSONObject queryWithMeta = QueryGeneratorUtils.createQuerySuggestionWithMeta(tokens.values(), query, dbID);
			return new Pair<>(query, queryWithMeta);
		}
		catch(Exception e) {
			// Any failure on one template is logged at INFO and skips only that template.
			LOGGER.log(Level.INFO, e.getMessage());
			return null;			
		}
	}

}
