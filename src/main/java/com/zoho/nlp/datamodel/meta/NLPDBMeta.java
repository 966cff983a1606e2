/*
 * Answers column, table and synonym lookups by ID through DataModelAPI.getMetaCandidate, logging
 * any exception and returning null, or an empty array for synonyms. It converts meta dictionary
 * type names to and from byte codes through NLPDBMetaHelper.META_TYPES_MAP. It delegates
 * dictionary-type choices to the NLPDMMeta instance that NLPUtil supplies, and maps a match
 * category to its stemmed form, or -1 when there is none.
 */
package com.zoho.nlp.datamodel.meta;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.function.Function;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchCategory;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchUtil;
import com.zoho.nlp.util.NLPUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NLPDBMeta implements DBMetaInterface {

	private static final Logger LOGGER = Logger.getLogger(NLPDBMeta.class.getName());

	@Override
	public String getColumnName(Long dbID, Long clusterID, Long tableID, Long columnID) {
	    try {
		// A null column ID short-circuits to null before any lookup; a missing candidate also
		// gives null.
		if(columnID == null) {
			return null;
		}
		MetaDataInfo metaDataInfo = DataModelAPI.getMetaCandidate(dbID, clusterID, tableID, columnID);
		if(metaDataInfo == null) {
			return null;
		}
		return metaDataInfo.getColumnName();
	    } catch (Exception e) {
		LOGGER.log(Level.SEVERE, "Exception occured while getting the column name", e);
	    }
	    return null;
	}
	
	@Override
	public ColumnType getColumnType(Long dbID, Long clusterID, Long tableID, Long columnID) {
	    try {
		if(columnID == null) {
			return null;
		}
		MetaDataInfo metaDataInfo = DataModelAPI.getMetaCandidate(dbID, clusterID, tableID, columnID);
		if(metaDataInfo == null) {
			return null;
		}
		return metaDataInfo.getColumnType();
	    } catch (Exception e) {
		LOGGER.log(Level.SEVERE, "Exception occured while getting the column name", e);
	    }
	    return null;
	}
	

	@Override
	public String getTableName(Long dbID, Long clusterID, Long tableID, Long columnID) {
	    try {
		// Has no null checks: a missing candidate raises a NullPointerException, which is caught,
		// logged, and turned into null.
		return DataModelAPI.getMetaCandidate(dbID, clusterID, tableID, columnID).getTableName();
	    } catch (Exception e) {
		LOGGER.log(Level.SEVERE, "Exception occured while getting the table name", e);
		return null;
	    }
	}

	@Override
	public String[] getSynonyms(Long dbID, Long clusterID, Long tableID, Long columnID) {
	    try {
		if(columnID != null) {
			// A null column ID or any exception, including a missing candidate, ends in an empty
			// array.
			return DataModelAPI.getMetaCandidate(dbID, clusterID, tableID, columnID).getSynonyms();
		}
	    } catch (Exception e) {
		LOGGER.log(Level.SEVERE, "Exception occured while getting the column synonyms", e);
	    }
	    return new String[]{};
	}

	public String[] getMetaDictTypes() {
		final NLPDMMeta nlpDMMeta = NLPUtil.getNLPDMMetaImpl();
		return nlpDMMeta.getMetaDictTypes();
	}

	@Override
	public String getDictType(byte dictType) {
		// Reverse lookup from a byte code to its type name; getMetaDictVal does the forward
		// direction.
		return NLPDBMetaHelper.META_TYPES_MAP.getKey(dictType);
	}

	@Override
	public byte getStemmedMatchCategory(byte matchCategory) {
		final DBMetaMatchCategory dbMetaMatchCategory = DBMetaMatchUtil.getDBMetaMatchCategory(matchCategory);
		if(dbMetaMatchCategory != null) {
			final DBMetaMatchCategory refinedDBMetaMatchCategory = DBMetaMatchUtil.getStemmedType(dbMetaMatchCategory);
			if (refinedDBMetaMatchCategory != null)
				return DBMetaMatchUtil.getDBMetaMatchCategory(refinedDBMetaMatchCategory);
		}
		// -1 marks either an unknown match category or one with no stemmed type.
		return (byte) -1;
	}

	@Override
	public String getMetaDictType(DBMetaMatchCategory dbMetaMatchCategory, ColumnType columnType, ColumnProperty columnProperty, com.zoho.nlp.function.Function defaultDimensionFunction, com.zoho.nlp.function.Function defaultMeasureFunction) {
	    final NLPDMMeta nlpDMMeta = NLPUtil.getNLPDMMetaImpl();
	    return nlpDMMeta.getMetaDictType(dbMetaMatchCategory, columnType, columnProperty, defaultDimensionFunction, defaultMeasureFunction);
	}

	public byte getMetaDictVal(String metaType) {
		// A name that is absent from the map gives a null value, so byteValue throws and the
		// exception is not caught here.
		return NLPDBMetaHelper.META_TYPES_MAP.getVal(metaType).byteValue();
	}
}
