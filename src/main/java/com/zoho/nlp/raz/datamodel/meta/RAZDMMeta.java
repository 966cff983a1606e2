/*
 * Supplies the RAZ meta-dictionary rules on top of NLPDMMeta and leaves the database metadata
 * lookups (clusters, tables, columns, relations, modification checks) to subclasses. A match in
 * any table-name or table-synonym category is classed as the "dimension" dictionary type. Every
 * other category is classified by RAZMetaDictUtil from the column type, property and default
 * functions, and RAZMetaDictUtil also builds the NER spans. The static block fills the category
 * set when the class loads, and getMetaDictType relies on that set.
 */
package com.zoho.nlp.raz.datamodel.meta;

import com.zoho.nlp.datamodel.meta.ColumnProperty;
import com.zoho.nlp.datamodel.meta.NLPColumn;
import com.zoho.nlp.datamodel.meta.NLPDMMeta;
import com.zoho.nlp.datamodel.meta.NLPTable;
import com.zoho.nlp.datamodel.meta.NLPTableRelation;
import com.zoho.nlp.function.Function;
import com.zoho.nlp.mapper.MapperEntityType;
import com.zoho.nlp.matchfinder.DBMetaDictSpanCategory;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchCategory;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.raz.datamodel.RAZMetaDictUtil;
import com.zoho.nlp.raz.mapper.RAZMapperEntityType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

public abstract class RAZDMMeta extends NLPDMMeta {
	
	/**
	 * Filled by the static block from TABLE_META_MATCH_CATEGORIES, and getMetaDictType tests
	 * membership in it.
	 */
	public static final Set<DBMetaMatchCategory> TABLE_META_MATCH_CATEGORIES_SET = new HashSet<DBMetaMatchCategory>();
	
	private static final Logger LOGGER = Logger.getLogger(RAZDMMeta.class.getName());
	
	// DBMeta
	
	@Override
	public abstract Long[] getNLPClusterIDs(Long dbID);
	
	@Override
	public abstract NLPTable[] getNLPTables(Long dbID, Long clusterID);
	
	@Override
	public abstract NLPColumn[] getNLPColumns(Long dbID, Long clusterID, Long tableID);
	
	@Override
	public abstract NLPTableRelation[] getNLPTableRelations(Long dbID, Long clusterID);
	
	@Override
	public abstract Boolean isDBMetaModified(Long dbID, Long lastModifiedTime);
	
	// Meta Dictionary
	
	private static final String[] META_DICT_TYPES = {"measure", "dimension"};
	
	/**
	 * Holds eight table-level categories, the table name and the table synonym, each in plain,
	 * split, stemmed and split-stemmed form.
	 */
	public static final DBMetaMatchCategory[] TABLE_META_MATCH_CATEGORIES = new DBMetaMatchCategory[] {
			DBMetaMatchCategory.TABLE_NAME,
			DBMetaMatchCategory.TABLE_NAME_SPLIT,
			DBMetaMatchCategory.TABLE_NAME_SPLIT_STEMMED,
			DBMetaMatchCategory.TABLE_NAME_STEMMED,
			DBMetaMatchCategory.TABLE_SYNONYM,
			DBMetaMatchCategory.TABLE_SYNONYM_SPLIT,
			DBMetaMatchCategory.TABLE_SYNONYM_SPLIT_STEMMED,
			DBMetaMatchCategory.TABLE_SYNONYM_STEMMED
	};
	
	static {
		// Static initializers run in source order, so the array above is already built when it is
		// copied into the set.
		TABLE_META_MATCH_CATEGORIES_SET.addAll(Arrays.asList(TABLE_META_MATCH_CATEGORIES));
	}
	
	@Override
	public String[] getMetaDictTypes() {
		// Returns the shared static array itself rather than a copy, so a caller that writes into
		// it changes what every later call sees.
		return META_DICT_TYPES;
	}
	
	@Override
	public String getMetaDictType(DBMetaMatchCategory dbMetaMatchCategory,
			ColumnType columnType, ColumnProperty columnProperty,
			Function defaultDimensionFunction, Function defaultMeasureFunction) {
		
		// For example, TABLE_SYNONYM_STEMMED returns "dimension" no matter what columnType,
		// columnProperty or the two default functions hold.
		if(TABLE_META_MATCH_CATEGORIES_SET.contains(dbMetaMatchCategory)) {
			
			return "dimension";
			
		} else {
			
			// Column-level categories go to RAZMetaDictUtil together with the column type, the
			// property and both default functions.
			return RAZMetaDictUtil.getDictType(columnType, columnProperty, defaultDimensionFunction, defaultMeasureFunction);
		}
	}
	
	@Override
	public Span[] getDictMetaSpansForNER(Map<Span, List<DBMetaDictSpanCategory>> dictSpanCategoryMap, Boolean partialDictEntries) {
		// Delegates entirely and passes the category map and partialDictEntries through unchanged.
		return RAZMetaDictUtil.getMetaDictSpans(dictSpanCategoryMap, partialDictEntries);
	}
	
	// Mapper
	
	private Map<RAZMapperEntityType, IDHolder[]> getRAZEntityVSIDs(Map<MapperEntityType, ArrayList<IDHolder>> entityTypeVsIDs) {
		// Turns the generic entity-to-list map into a map of RAZ entity types to arrays; a null
		// input gives an empty map.
		Map<RAZMapperEntityType, IDHolder[]> razEntityTypeVsIDs = new HashMap<RAZMapperEntityType, IDHolder[]>();
		if(entityTypeVsIDs!=null) {
			Iterator<Map.Entry<MapperEntityType, ArrayList<IDHolder>>> it = entityTypeVsIDs.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<MapperEntityType, ArrayList<IDHolder>> entry = it.next();
				// The cast throws ClassCastException if any key is a MapperEntityType that is not
				// a RAZMapperEntityType.
				RAZMapperEntityType razMapperEntityType = (RAZMapperEntityType) entry.getKey();
				List<IDHolder> idHolders = entry.getValue();
				// An entry with a null key or a null list is skipped rather than stored.
				if(razMapperEntityType!=null && idHolders!=null) {
					// An empty list still produces an entry, holding an empty array.
					razEntityTypeVsIDs.put(razMapperEntityType, idHolders.toArray(new IDHolder[idHolders.size()]));
				}
			}
		}
		return razEntityTypeVsIDs;
	}
	
}
