/*
 * Holds the distinct values of each column, keyed by IDHolder, and after sealColumnData, a match
 * trie over those values plus counts and memory estimates used for tracing. Sealing walks every
 * column. A column is indexed when its type is non-null and neither date nor numeric and its data
 * is StringColumnData. Each of its distinct values is lower-cased, preprocessed and inserted into
 * the trie as is, stemmed, and as split and split-stemmed tokens, all tagged with the column's
 * IDHolder and the value's index. The creation time given at construction is what
 * ColumnDataHandler compares to decide whether cached data is stale.
 */
package com.zoho.nlp.datamodel.data;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.interpreter.NLPInterpreter;
import com.zoho.nlp.matchfinder.DictType;
import com.zoho.nlp.matchfinder.dbdata.DBDataMatchCategory;
import com.zoho.nlp.matchfinder.dbdata.DBDataMatchFinderModel;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.idholder.dbdata.DBDataIDHolder;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.matchfinder.wordsplitter.WordSplitHolder;
import com.zoho.nlp.matchfinder.wordsplitter.WordSplitterUtil;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.dataholder.TimeNotation;
import com.zoho.nlp.treedatastructure.TreeUtil;
import com.zoho.nlp.util.NLPUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ColumnDataHolder implements Serializable {
	
    private static final Logger LOGGER = Logger.getLogger(ColumnDataHolder.class.getName());
	
    /**
     * Column-to-values map; the constructor keeps the reference it is given.
     */
    private Map<IDHolder, ColumnData> idHolderVSColumnData;
	/**
	 * Trie built by sealColumnData; null until sealing runs.
	 */
	private DBDataMatchFinderModel dbDataMatchFinderModel;
    private Long createdTime;

	/**
	 * Byte estimates filled by sealColumnData and summed in getApproxMem.
	 */
	private long trieMem = 0;
	private long idHolderColDataMapMem = 0;
	/**
	 * Counters filled by sealColumnData; string columns are counted whether or not their values
	 * went into the trie.
	 */
	private short totalSRLStringColumns = 0, totalSRLDateColumns = 0, totalSRLNumericColumns = 0;
	private  int totalDistinctData = 0, maxDistinctDataInAColumn = 0;

    public static final String DB_DATA_DATAMODEL_KEY = "nlpDBDataModelKey";
    
    /**
     * Empty holder with creation time 0.
     */
    public ColumnDataHolder() {
    	this.idHolderVSColumnData = new HashMap<IDHolder, ColumnData>();
    	this.createdTime = 0L;
    }

    public ColumnDataHolder(Map<IDHolder, ColumnData> idHolderVSColumnData, Long createdTime) {
        this.idHolderVSColumnData = idHolderVSColumnData;
        this.createdTime = createdTime;
    }
    
    /**
     * Builds the trie, so it must run before getEnumDBDataMatchFinderModel returns non-null. The
     * counters and idHolderColDataMapMem are added to without reset, so a second call adds to the
     * earlier totals while the trie starts over. Any exception in the loop is logged and
     * swallowed, leaving the trie and counters as far as they got.
     */
    public void sealColumnData(Long dbID) {
    	NLPInterpreter nlpInterpreter = NLPUtil.getNLPInterpreterImpl();
		NLPTracer.startMethodAction("ColumnDataUtil.sealColumnData", new StringTrace(""), true);
		Long startTime = System.currentTimeMillis();
    	try {
			// The second argument is the interpreter's minimum character count for spelling
			// correction, less one.
			dbDataMatchFinderModel = new DBDataMatchFinderModel(DB_DATA_DATAMODEL_KEY, nlpInterpreter.getMinCharactersToMatchForSpellingCorrection() - 1);
			Iterator< Map.Entry<IDHolder, ColumnData> > iterator = idHolderVSColumnData.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<IDHolder, ColumnData> entry = iterator.next();
				IDHolder idHolder = entry.getKey();
				ColumnData columnData = entry.getValue();
				String[] distinctData = columnData.getDistinctData();
				// approximate per-entry overhead in bytes
				idHolderColDataMapMem += DataModelUtil.getIDHolderMem() + 4L + 4L + 40L + 10L;
				// The column type comes from the metadata for the column's cluster, table and
				// column, and decides whether its values are indexed.
				MetaDataInfo metaDataInfo = DataModelAPI.getMetaCandidate(dbID,idHolder.getClusterID(),idHolder.getTableID(), idHolder.getColumnID());
				ColumnType columnType = metaDataInfo.getColumnType();
				if (columnType != null && !DataModelUtil.isEntityTypeDate(columnType) && !DataModelUtil.isEntityTypeNumeric(columnType) && columnData instanceof StringColumnData) {
					if(distinctData != null && distinctData.length > 0) {
						// This tracks the full column length. A column of 40000 values records
						// 40000 here, though only the first 32768 (indexes 0 to 32767) are indexed
						// and added to totalDistinctData.
						if(distinctData.length > maxDistinctDataInAColumn)
							maxDistinctDataInAColumn = distinctData.length;
						
						for(int i=0; i<distinctData.length; i++) {
							
							// The index is held as a short, so values beyond 32767 in a column
							// are not indexed in the trie.
							if (i > Short.MAX_VALUE)
								break;
							totalDistinctData++;
							// The cast is exact because i is at most 32767 here; the index ties
							// each trie entry back to distinctData[i].
							Short dataIndex = (short) i;
							String orgData = distinctData[i];
							idHolderColDataMapMem += DataModelUtil.getStringApproxMemInBytes(orgData);
							
							String lowerCasedData = DataModelUtil.getLowerCasedValue(orgData);
							String preProcessedData = TreeUtil.preProcessValue(lowerCasedData);
							
							NLPUtil.splitByWhiteSpace(preProcessedData);

							// Original word
							DBDataIDHolder dbDataIDHolder = new DBDataIDHolder(idHolder, dataIndex);
							// Every token for this value carries the DATA dictionary type and the
							// same DBDataIDHolder, so a match under any of the four categories
							// resolves to the same column and value index.
							DictType dataTypes[] = {DBDataDictType.DATA};
							byte dictTypes[] = getDataDictTypes(dataTypes);
							dbDataMatchFinderModel.updateDataTree(preProcessedData, dictTypes, DBDataMatchCategory.DATA, dbDataIDHolder );

							// Stemmed word
							String stemmmedData = DataModelUtil.getStemmedValue(preProcessedData);
							dbDataMatchFinderModel.updateDataTree(stemmmedData, dictTypes, DBDataMatchCategory.DATA_STEMMED, dbDataIDHolder);

							// Split and Split-stemmed
							WordSplitHolder wordSplitHolder = 	WordSplitterUtil.getWordSplit(preProcessedData, true);

							// Either side of a split pair may be null; each non-null side is
							// inserted under its own category.
							if (wordSplitHolder != null) {
								Set<Pair<String, String>> splitWordStemmedSplitWordArr = wordSplitHolder.getSplitWordStemmedSplitWord();
								for(Pair<String, String> splitWordStemmedSplitWord : splitWordStemmedSplitWordArr) {
									String splitToken = splitWordStemmedSplitWord.getFirst();
									String stemmedToken = splitWordStemmedSplitWord.getSecond();
									if (splitToken != null)
										dbDataMatchFinderModel.updateDataTree(splitToken, dictTypes, DBDataMatchCategory.DATA_SPLIT, dbDataIDHolder);
									if (stemmedToken != null)
										dbDataMatchFinderModel.updateDataTree(stemmedToken, dictTypes, DBDataMatchCategory.DATA_SPLIT_STEMMED, dbDataIDHolder);
								}
							}
						}
					}
				}
				// String columns skip the addition below. Numeric and date columns each add 48
				// bytes, and other ColumnData types are not counted at all.
				if(columnData instanceof StringColumnData) {
					totalSRLStringColumns++;
					continue;
				}
				else if(columnData instanceof NumericColumnData) {
					totalSRLNumericColumns++;
					idHolderColDataMapMem += 24L + 24L;
				} else if(columnData instanceof DateColumnData) {
					totalSRLDateColumns++;
					idHolderColDataMapMem += 24L + 24L;
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Some Exception occured while createing trie for data", e);
		}
		// The trie size is read after the loop, so a trie left partly built by a failed run is
		// still measured.
		trieMem = dbDataMatchFinderModel.getTree().getApproxMemBytes();
		long endTime =  System.currentTimeMillis();
		NLPTracer.endMethodAction("ColumnDataUtil.sealColumnData", new StringTrace(""), startTime, endTime,TimeNotation.MILLI_SECOND,true);
    }

    public Map<IDHolder, ColumnData> getIDHolderVSColumnData() {
        return idHolderVSColumnData;
    }
    
    public DBDataMatchFinderModel getEnumDBDataMatchFinderModel() {
    	return dbDataMatchFinderModel;
    }

    public Long getCreatedTime() {
        return createdTime;
    }
    
    public short getTotalSRLStringColumns() {
    	return totalSRLStringColumns;
    }
    
    public short getTotalSRLDateColumns() {
    	return totalSRLDateColumns;
    }
    
    public short getTotalSRLNumericColumns() {
    	return totalSRLNumericColumns;
    }
    
    public int getTotalDistinctData() {
    	return totalDistinctData;
    }

    /**
     * A fixed 94 bytes plus the trie and map estimates; for example, trieMem 1000 and map 500 give
     * 1594.
     */
    public long getApproxMem() {
    	return 94L + trieMem + idHolderColDataMapMem;
    }

    public long getApproxTrieMem() {
    	return trieMem;
	}
    
    public long getApproxIDHolderColDataMapMem() {
    	return idHolderColDataMapMem;
    }
    
    public int getMaximumDistinctDataInAColumn() {
    	return maxDistinctDataInAColumn;
    }
    
    /**
     * Maps each DictType to its byte code through ColumnDataUtil.getDataType. Every element must
     * be a DBDataDictType, or the cast throws ClassCastException.
     */
    private static byte[] getDataDictTypes(DictType[] dictTypes) {
		byte dataDictTypes[] = new byte[dictTypes.length];
		for (int i=0; i<dictTypes.length; i++) {
			dataDictTypes[i] = ColumnDataUtil.getDataType((DBDataDictType) dictTypes[i]);
		}
		return dataDictTypes;
	}
}
