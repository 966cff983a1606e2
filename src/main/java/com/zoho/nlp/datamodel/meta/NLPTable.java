/*
 * Describes one table of the data model: its columns indexed by ID, by column type, by primary or
 * lookup property and by default type, along with parent and child table links, synonyms, and word
 * splits of the name and synonyms. addNLPColumn updates all these column indexes together and
 * works only until sealTable is called. Connector name and connector table name can each be set
 * once. getMem estimates size from fixed amounts plus the counts of columns, primary columns and
 * lookup columns.
 */
package com.zoho.nlp.datamodel.meta;

import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.wordsplitter.WordSplitHolder;
import com.zoho.nlp.matchfinder.wordsplitter.WordSplitterUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class NLPTable implements Serializable {

	private final Long tableID;
	private final String tableName;
	private String dbTableName;
	private final Map<Long, NLPColumn> nlpColumns; 							// Column ID, Column Object
	/**
	 * Filled by addParentTable and addChildTable and returned as the live sets, so callers can
	 * change them.
	 */
	private final Set<NLPTable> parentTables;
	private final Set<NLPTable> childTables;
	private int usageCount;
	private boolean isFavorite;
	/**
	 * Column type to columns in insertion order; getNLPColumnsByType hands out these stored lists.
	 */
	private Map<ColumnType, List<NLPColumn>> typeColumnMap;
	/**
	 * Holds only the first column added for each default type.
	 */
	private final HashMap<DefaultType, NLPColumn> defaultColumnMap;
	/**
	 * Once true, addNLPColumn logs a warning and ignores new columns; nothing in this class resets
	 * it.
	 */
	private Boolean isTableSealed;
	private final HashSet<NLPColumn> primaryColumns;
	private final HashSet<NLPColumn> lookupColumns;
	private final List<String> synonymList;
	private final WordSplitHolder tableSplitHolder;
	private final List<WordSplitHolder> synonymSplitHolderList;
	private final TablePriority tablePriority;
	private final Boolean isTableNeedForZia;
	private final Object additionalProperties;
	private String connectorName;
	private String connectorTableName;
	private final static Logger LOGGER = Logger.getLogger(NLPTable.class.getName());

	public NLPTable(Long tableID, String tableName, Set<String> synonyms, TablePriority tablePriority,
			Boolean isTableNeedForZia) throws Exception {
		this(tableID, tableName, Boolean.FALSE, synonyms, tablePriority, isTableNeedForZia,
				null);
	}

	public NLPTable(Long tableID, String tableName, Set<String> synonyms, TablePriority tablePriority,
			Boolean isTableNeedForZia, Object nlpTableMiscProp) throws Exception {
		this(tableID, tableName, Boolean.FALSE, synonyms, tablePriority, isTableNeedForZia,
				nlpTableMiscProp);
	}

	public NLPTable(Long tableID, String tableName, Boolean isFavourite, Set<String> synonyms, TablePriority tablePriority, Boolean isTableNeedForZia) throws Exception {
		this(tableID, tableName, isFavourite, synonyms, tablePriority, isTableNeedForZia, null);
	}
	
	/**
	 * The other constructors delegate here, passing false for isFavourite or null for
	 * additionalProperties when omitted.
	 */
	public NLPTable(Long tableID, String tableName, Boolean isFavourite, Set<String> synonyms, TablePriority tablePriority, Boolean isTableNeedForZia, Object additionalProperties) throws Exception {
		this.tableID = tableID;
		this.tableName = tableName;
		this.nlpColumns = new HashMap<>();
		this.usageCount = 0;
		this.isFavorite = isFavourite;
		this.defaultColumnMap = new HashMap<>();
		this.typeColumnMap = new HashMap<>();
		this.parentTables = new HashSet<>();
		this.childTables = new HashSet<>();
		this.isTableSealed = false;
		this.primaryColumns = new HashSet<>();
		this.lookupColumns = new HashSet<>();
		// Copying lets a null set become an empty list; order follows the set's iteration.
		this.synonymList = synonyms != null ? new ArrayList<>(synonyms) : new ArrayList<>(0);
		// Word splits of the name and every synonym are computed once here and returned as stored
		// by the getters.
		this.tableSplitHolder = WordSplitterUtil.getWordSplit(tableName, Boolean.TRUE);
		this.synonymSplitHolderList = new ArrayList<>();               
		this.tablePriority = tablePriority;
		this.isTableNeedForZia = isTableNeedForZia;
		this.additionalProperties = additionalProperties;
		
		for(String synonym : this.synonymList){
                this.synonymSplitHolderList.add(WordSplitterUtil.getWordSplit(synonym, Boolean.TRUE));
		}
	}
	
	public void setDBTableName(String dbTableName) {
	    this.dbTableName = dbTableName;
	}
	
	public void setConnectorName(String connName) {
	    // First non-null value wins and later calls only log; passing null leaves it unset, so a
	    // later call can still set it.
	    if (connectorName == null) {
	        connectorName = connName;
	    }
	    else {
	        LOGGER.log(Level.WARNING, "Connector name cannot be modified once set");
	    }
	}
	
	public void setConnectorTableName(String connTableName) {
	    // Same set-once rule as the connector name.
	    if (connectorTableName == null) {
	        connectorTableName = connTableName;
	    }
	    else {
	        LOGGER.log(Level.WARNING, "Connector table name once set cannot be modified");
	    }
	}

	/**
	 * Copies each non-null split word and stemmed split word from the holder into the caller's two
	 * sets; a null holder adds nothing.
	 */
	private void updateSplitWords(WordSplitHolder wordSplitHolder, Set<String> splitTokens, Set<String> stemmedSplitWords) {

		if (wordSplitHolder != null) {
			Set<Pair<String, String>> splitWordStemmedSplitWordSet = wordSplitHolder.getSplitWordStemmedSplitWord();
			for (Pair<String, String> splitWordStemmedSplitWord : splitWordStemmedSplitWordSet) {
				String splitWord = splitWordStemmedSplitWord.getFirst();
				String stemmedSplitWord = splitWordStemmedSplitWord.getSecond();
				if (splitWord != null) {
					splitTokens.add(splitWord);
				}

				if (stemmedSplitWord != null) {
					stemmedSplitWords.add(stemmedSplitWord);
				}
			}
		}
	}

	public void addNLPColumn(NLPColumn nlpColumn) {
		if (this.isTableSealed) {
			LOGGER.log(Level.WARNING, "Sorry, Column addition is not allowed. The table is sealed when added to a Cluster or if sealed manually.");
			return;
		}

		Long columnID = nlpColumn.getColumnID();
		// A duplicate ID is rejected with a severe log, leaving every index unchanged.
		if (!this.nlpColumns.containsKey(columnID)) {
			this.nlpColumns.put(columnID, nlpColumn);
			ColumnType columnType = nlpColumn.getColumnType();
			// Appends to the type's list, creating it on first use.
			if (typeColumnMap.containsKey(columnType)) {
				typeColumnMap.get(columnType).add(nlpColumn);
			} else {
				List<NLPColumn> newList = new ArrayList<>();
				newList.add(nlpColumn);
				typeColumnMap.put(columnType, newList);
			}
			
			ColumnProperty cp			=	nlpColumn.getColumnProperty();
			
			// The column's property must be non-null because equals is called on it; other
			// properties land in neither set.
			if(cp.equals(ColumnProperty.PRIMARY)){
			    primaryColumns.add(nlpColumn);
			}else if(cp.equals(ColumnProperty.LOOKUP)){
			    lookupColumns.add(nlpColumn);
			}

			DefaultType defaultType	=	nlpColumn.getDefaultType();
			// A null default type is ignored; a later column with an already-mapped default type
			// stays out of this map.
			if(defaultType != null && !defaultColumnMap.containsKey(defaultType)){
			    defaultColumnMap.put(defaultType, nlpColumn);
			}
			
		}
		else {
			LOGGER.log(Level.SEVERE, "Add column action failed! Another column with same ID is already present.");
		}
	}
	
	/**
	 * Returns the live map, not a copy.
	 */
	public Map<DefaultType, NLPColumn> getDefaultTypeVSNLPColMap(){
	    return this.defaultColumnMap;
	}

	public void sealTable() {
		this.isTableSealed = true;
	}

	/**
	 * A null argument throws when unboxed into the int field.
	 */
	public void updateUsageCount(Integer usageCount) {
		this.usageCount = usageCount;
	}

	public void updateColumnFavouriteStatus(Boolean isFavourite) {
		this.isFavorite = isFavourite;
	}

	public void addParentTable(NLPTable parentTable) {
		this.parentTables.add(parentTable);
	}

	public void addChildTable(NLPTable childTable) {
		this.childTables.add(childTable);
	}

	public Long getTableID() {
		return this.tableID;
	}

	public String getTableName() {
		return this.tableName;
	}
	
	public String getDBTableName() {
        return this.dbTableName;
    }

	public Map<Long, NLPColumn> getAllColumnDetails() {
		return Collections.unmodifiableMap(this.nlpColumns);
	}

	public Set<NLPTable> getParentTables() {
		return parentTables;
	}

	public Set<NLPTable> getChildTables() {
		return childTables;
	}

	public NLPColumn getColumn(Long columnID) {
		return this.nlpColumns.get(columnID);
	}
	
	public HashSet<NLPColumn> getPrimaryColumns(){
	    return primaryColumns;
	}
	
	public HashSet<NLPColumn> getLookupColumns(){
        return lookupColumns;
    }

	/**
	 * Unknown types get a fresh empty list; known types get the stored list, so changes to it
	 * alter this table's index.
	 */
	public List<NLPColumn> getNLPColumnsByType(ColumnType columnType) {
		if (typeColumnMap.containsKey(columnType)) {
			return typeColumnMap.get(columnType);
		}
		return new ArrayList<>(0);
	}

	public int getUsageCount() {
		return this.usageCount;
	}

	public boolean isFavorite() {
		return this.isFavorite;
	}

	public String[] getSynonyms() {
		// Returns a new array each call, so edits to it do not reach synonymList.
		return this.synonymList.toArray(new String[this.synonymList.size()]);
	}

	public WordSplitHolder getSplittedTableNames() {
		return this.tableSplitHolder;
	}
	
	public List<WordSplitHolder> getSplittedSynonyms(){
	    return this.synonymSplitHolderList;
	}

    public TablePriority getTablePriority() {
        return tablePriority;
    }
    
    public Boolean isTableIncludedForZia() {
        return this.isTableNeedForZia;
    }

	public Object getAdditionalProperties() {
		return this.additionalProperties;
	}

	public String getConnectorName() {
	    return connectorName;
	}

	// Approximate memory footprint of this table in bytes
	public int getMem() {
		// For 3 columns, 1 primary and 0 lookup this is 705 plus 3 times (32 plus
		// NLPColumn.getMem()).
		return 92
				+ this.getColIDNLPColumnMapMem()
				+ this.getColumnTypeVSNLPColumnsMem()
				+ this.getDefaultTypeVSNLPColumnsMem()
				+ 1
				+ this.getPrimaryColsMem()
				+ this.getLookUpColsMem();
	}

	private int getColIDNLPColumnMapMem() { // colID, nlpColumnObj
		int totalCols = this.nlpColumns.size();
		// NLPColumn.getMem is static, so each column counts the same fixed size plus 32.
		return totalCols * (28 + NLPColumn.getMem() + 4);
	}

	private int getColumnTypeVSNLPColumnsMem() {
		return 240;	//TODO - Improve
	}

	private int getDefaultTypeVSNLPColumnsMem() { // defaultColumnMap
		return 48;
	}

	private int getPrimaryColsMem(){
	    // A base of 144 plus 36 per column, e.g. two primary columns give 216.
	    return 144 + 36*this.primaryColumns.size();
	}
	
	private int getLookUpColsMem(){
	    return 144 + 36*this.lookupColumns.size();
	}
}
