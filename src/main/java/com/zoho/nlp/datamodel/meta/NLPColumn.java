/*
 * Describes one column: its fixed identity, type, property, default type, priority and default
 * functions, plus a mutable synonym list and settable DB, connector and date details. The
 * constructor splits the column name and each synonym into words once. It then passes the name,
 * the synonyms and all their split words, deduplicated, to NLPScalarIdentifierEngine. The
 * predicted scalar info that comes back answers the getters for predicted data type, scalar
 * functions, primary-or-lookup status and SRL type. Later synonym changes do not redo the splits
 * or the prediction.
 */
package com.zoho.nlp.datamodel.meta;

import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.datamodel.NLPScalarIdentifierEngine;
import com.zoho.nlp.datamodel.NLPScalarIdentifierUtil;
import com.zoho.nlp.function.Function;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.wordsplitter.WordSplitHolder;
import com.zoho.nlp.matchfinder.wordsplitter.WordSplitterUtil;
import com.zoho.nlp.scalarIdentifier.SRL.ColumnSRLFunctionType;
import com.zoho.nlp.scalarIdentifier.datamodel.Datatype;
import com.zoho.nlp.scalarIdentifier.datamodel.PredictedScalarInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NLPColumn implements Serializable {

	// MEMO: getter for: columnID - no setter
	protected final Long columnID;
	// MEMO: getter for:columnName ----> no setter
	protected final String columnName;
	/**
	 * Optional physical name; getDBColName returns columnName while this is null.
	 */
	protected String dbColName;

	// MEMO: getter for: columnType - no setter
	protected final ColumnType columnType;

	// MEMO: getter for: columnProperty - no setter
	protected final ColumnProperty columnProperty;

	// MEMO: getter for: defaultType - no setter
	protected final DefaultType defaultType;

	protected int usageCount;

	// MEMO: get/set for: synonymList - no setter
	protected final List<String> synonymList;

	// MEMO: get/set for: defaultUsrMeasureFunction - no setter
	protected final Function defaultUserMeasureFunction;

	// MEMO: get/set for: defaultUsrDimensionFunction - no setter
	protected final Function defaultUserDimensionFunction;

	// MEMO: get/set for: columnPriority - no setter
	protected final ColumnPriority columnPriority;

	// MEMO: get / set for columnFormat - no setter
	protected final String columnFormat;

	/**
	 * Can be set only once through setConnectorColName.
	 */
	protected String connectorColumnName = null;

	protected String dateFormat;

	/**
	 * Stays null until setLongDateStatus is called.
	 */
	protected Boolean isLongDate;

	private Object additionalProperties;

	private static final Logger LOGGER = Logger.getLogger(NLPColumn.class.getName());

	// scalar identification info predicted from the column name and synonyms
	private final PredictedScalarInfo columnScalarInfo;
	/**
	 * Made once in the constructor; addSynonym and removeSynonym do not refresh this or the
	 * synonym split list.
	 */
	private final WordSplitHolder columnSplitHolder;
	private final List<WordSplitHolder> synonymSplitHolderList;

	/**
	 * Shorthand constructors default to no synonyms, a usage count of 0, no default functions and
	 * ColumnPriority.DEFAULT.
	 */
	public NLPColumn(Long columnID, String columnName, ColumnType columnType, ColumnProperty columnProperty, DefaultType defaultType) {
		this(columnID, columnName, columnType, columnProperty, defaultType, null, new HashSet<String>(), 0, null/*defaultUsrMeasureFunction*/, null/*defaultUsrDimensionFunction*/, ColumnPriority.DEFAULT, null);
	}

	public NLPColumn(Long columnID, String columnName, ColumnType columnType, ColumnProperty columnProperty, DefaultType defaultType, Object nlpColumnMiscProp) {
		this(columnID, columnName, columnType, columnProperty, defaultType, null, new HashSet<String>(), 0, null/*defaultUsrMeasureFunction*/, null/*defaultUsrDimensionFunction*/, ColumnPriority.DEFAULT, nlpColumnMiscProp);
	}

	public NLPColumn(Long columnID, String columnName, ColumnType columnType, ColumnProperty columnProperty, DefaultType defaultType, Set<String> synonyms, Integer usageCount, Function defaultUserMeasureFunction, Function defaultUserDimensionFunction, ColumnPriority columnPriority) {
		this(columnID, columnName, columnType, columnProperty, defaultType, null/*columnFormat*/, synonyms, usageCount, defaultUserMeasureFunction, defaultUserDimensionFunction, columnPriority, null);
	}

	public NLPColumn(Long columnID, String columnName, ColumnType columnType, ColumnProperty columnProperty, DefaultType defaultType, String columnFormat, Set<String> synonyms, Integer usageCount, Function defaultUserMeasureFunction, Function defaultUserDimensionFunction, ColumnPriority columnPriority) {
		this(columnID, columnName, columnType, columnProperty, defaultType, columnFormat, synonyms, usageCount, defaultUserMeasureFunction, defaultUserDimensionFunction, columnPriority, null);
	}

	/**
	 * All other constructors delegate here. A null synonym set becomes an empty list, and a
	 * non-null one is copied in its iteration order. A null usageCount throws when it is unboxed
	 * into the int field.
	 */
	public NLPColumn(Long columnID, String columnName, ColumnType columnType, ColumnProperty columnProperty, DefaultType defaultType, String columnFormat, Set<String> synonyms, Integer usageCount, Function defaultUserMeasureFunction, Function defaultUserDimensionFunction, ColumnPriority columnPriority, Object additionalProperties) {
		this.columnID = columnID;
		this.columnName = columnName;
		this.columnType = columnType;
		this.columnProperty = columnProperty;
		this.defaultType = defaultType;
		this.columnFormat = columnFormat;
		this.synonymList = synonyms != null ? new ArrayList<String>(synonyms) : new ArrayList<String>(0);
		this.usageCount = usageCount;
		columnSplitHolder = WordSplitterUtil.getWordSplit(columnName, Boolean.TRUE);
		synonymSplitHolderList = new ArrayList<WordSplitHolder>();
		for(String synonym : synonymList) {
			synonymSplitHolderList.add(WordSplitterUtil.getWordSplit(synonym, Boolean.TRUE));
		}

		final String[] columnNameSplitArr = columnSplitHolder.getSplitWords();
		final String[] synonymsSplit = getSynonymsSplit(synonymSplitHolderList);
		// A HashSet drops repeats, for example a synonym equal to one of the name's split words,
		// before the prediction call.
		final Set<String> columnNameList = new HashSet<String>();
		columnNameList.add(columnName);
		columnNameList.addAll(Arrays.asList(columnNameSplitArr));
		// With no synonyms, synonymsSplit is empty too, so both additions are skipped together.
		if(synonymList.isEmpty() == Boolean.FALSE) {
			columnNameList.addAll(synonymList);
			columnNameList.addAll(Arrays.asList(synonymsSplit));
		}

		// Computed once from the names gathered above; the Boolean.FALSE argument is passed as
		// given.
		columnScalarInfo = NLPScalarIdentifierEngine.getColumnScalarInfo(columnNameList.toArray(new String[columnNameList.size()]), columnType, Boolean.FALSE);
		this.defaultUserMeasureFunction = defaultUserMeasureFunction;
		this.defaultUserDimensionFunction = defaultUserDimensionFunction;
		this.columnPriority = columnPriority;
		this.additionalProperties = additionalProperties;
	}
	
	public void setDBColName(String dbColName) {
		this.dbColName = dbColName;
	}

	/**
	 * Only the first value that is not null is kept: setting "a" and then "b" leaves "a" and logs
	 * a warning. Setting null first leaves the name open to a later call.
	 */
	public void setConnectorColName(String connColName) {
		if(connectorColumnName == null) {
			connectorColumnName = connColName;
		}
		else {
			LOGGER.log(Level.WARNING, "Connector name cannot be modified once set");
		}
	}

	/**
	 * Merges the split words of all synonyms into one array without repeats, in first-seen order.
	 */
	private static String[] getSynonymsSplit(List<WordSplitHolder> synonymSplitHolderList) {
		final LinkedHashSet<String> synonymSplitSet = new LinkedHashSet<String>();
		for(WordSplitHolder wordSplitHolder : synonymSplitHolderList) {
			synonymSplitSet.addAll(Arrays.asList(wordSplitHolder.getSplitWords()));
		}
		return synonymSplitSet.toArray(new String[synonymSplitSet.size()]);
	}

	private void updateSplitWords(WordSplitHolder wordSplitHolder, Set<String> splitTokens, Set<String> stemmedSplitWords) {
		if(wordSplitHolder != null) {
			final Set<Pair<String/*splitWord*/, String/*stemmedSplitWord*/>> splitWordStemmedSplitWordSet = wordSplitHolder.getSplitWordStemmedSplitWord();
			for(Pair<String/*splitWord*/, String/*stemmedSplitWord*/> splitWordStemmedSplitWord : splitWordStemmedSplitWordSet) {
				final String splitWord = splitWordStemmedSplitWord.getFirst();
				final String stemmedSplitWord = splitWordStemmedSplitWord.getSecond();
				if(splitWord != null) {
					splitTokens.add(splitWord);
				}
				if(stemmedSplitWord != null) {
					stemmedSplitWords.add(stemmedSplitWord);
				}
			}
		}
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public void setLongDateStatus(Boolean longDate) {
		isLongDate = longDate;
	}

	/**
	 * Duplicates are allowed, and the new synonym is not split or fed to the scalar prediction.
	 */
	public void addSynonym(String synonym) {
		synonymList.add(synonym);
	}

	public void removeSynonym(String synonym) {
		if(synonymList.contains(synonym)) {
			// List.remove(Object) removes only the first matching entry when the synonym occurs
			// more than once.
			synonymList.remove(synonym);
		}
		else {
			LOGGER.log(Level.INFO, "No such Synonym");
		}
	}

	public void updateUsageCount(Integer usageCount) {
		this.usageCount = usageCount;
	}

	public Long getColumnID() {
		return columnID;
	}

	public String getColumnName() {
		return columnName;
	}

	public ColumnType getColumnType() {
		return columnType;
	}

	public ColumnProperty getColumnProperty() {
		return columnProperty;
	}

	public DefaultType getDefaultType() {
		return defaultType;
	}

	public String[] getSynonyms() {
		// Returns a new array, so writing to it does not change the column.
		return synonymList.toArray(new String[synonymList.size()]);
	}

	public int getUsageCount() {
		return usageCount;
	}

	public WordSplitHolder getSplittedColumnNames() {
		return columnSplitHolder;
	}

	public WordSplitHolder[] getSplittedSynonyms() {
		return synonymSplitHolderList.toArray(new WordSplitHolder[synonymSplitHolderList.size()]);
	}

	public Datatype getPredictedDataType() {
		return columnScalarInfo.getDatatype();
	}

	public Datatype getPredictedBaseDataType() {
		// Maps the predicted data type to its base type through NLPScalarIdentifierUtil.
		return NLPScalarIdentifierUtil.getDataType(columnScalarInfo.getDatatype());
	}

	public com.zoho.nlp.function.Function getScalarDimensionFunction() {
		// Converts the predicted scalar function into a Function with
		// DataModelUtil.getRAZFunction; getScalarMeasureFunction does the same for the measure
		// function.
		return DataModelUtil.getRAZFunction(columnScalarInfo.getScalarDimensionFunction());
	}

	public Function getScalarMeasureFunction() {
		return DataModelUtil.getRAZFunction(columnScalarInfo.getScalarMeasureFunction());
	}

	public Boolean isPrimaryOrLookupColumn() {
		return columnScalarInfo.isPrimaryOrLookupColumn();
	}

	public ColumnSRLFunctionType getSRLType() {
		return columnScalarInfo.getSRLType();
	}

	public Function getDefaultUserDimensionFunction() {
		return defaultUserDimensionFunction;
	}

	public Function getDefaultUserMeasureFunction() {
		return defaultUserMeasureFunction;
	}

	public ColumnPriority getColumnPriority() {
		return columnPriority;
	}

	public String getColumnFormat() {
		return columnFormat;
	}
	
	public String getConnColName() {
		return connectorColumnName;
	}

	public Boolean isLongDate() {
		return isLongDate;
	}

	public Object getAdditionalProperties() {
		return additionalProperties;
	}
	
	public String getDBColName() {
		// Falls back to the logical column name when no DB name has been set.
		return dbColName != null ? dbColName : columnName;
	}

	public static int getMem() {
		// A fixed size in bytes, the same for every column whatever its synonyms or names.
		return 240;
	}
}
