/*
 * Serves the string values of a database column to dictionary matching. Both lookup methods
 * resolve the column through ColumnDataAPI, using an IDHolder built from the cluster, table and
 * column IDs, and they read only StringColumnData. Failures are logged and returned as empty or
 * null results instead of being thrown. Synonyms are always empty, and the two byte-code methods
 * translate through NLPDBDataHelper and DBDataMatchUtil.
 */
package com.zoho.nlp.datamodel.data;

import com.zoho.nlp.matchfinder.dbdata.DBDataMatchCategory;
import com.zoho.nlp.matchfinder.dbdata.DBDataMatchUtil;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NLPDBData implements DBDataInterface {

	private static final Logger LOGGER = Logger.getLogger(NLPDBData.class.getName());

	@Override
	public String[] getDistinctData(Long dbID, Long clusterID, Long tableID, Long columnID) {

		try {
			ColumnData columnData = ColumnDataAPI.getColumnData(new IDHolder(clusterID, tableID, columnID), dbID, clusterID);

			// A lookup that returns null and a non-string column both fall through to the empty
			// array below.
			if(columnData != null && columnData instanceof StringColumnData) {
				StringColumnData stringColumnData = (StringColumnData) columnData;
				return stringColumnData.getDistinctData();
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while getting disinct data of a colum", e); //No I18N
		}

		return new String[0];
	}

	@Override
	public String getData(Long dbID, Long clusterID, Long tableID, Long columnID, Integer dataIndex) {

		try {
			ColumnData columnData = ColumnDataAPI.getColumnData(new IDHolder(clusterID, tableID, columnID), dbID, clusterID);

			if(columnData == null || !(columnData instanceof StringColumnData)) {
				return null;
			}

			StringColumnData stringColumnData = (StringColumnData) columnData;
			String [] distinctData = stringColumnData.getDistinctData();

			// An index past the end gives null, and a negative index or a null dataIndex throws
			// inside the try, which also returns null.
			if(dataIndex >= distinctData.length) {
				return null;
			}

			return distinctData[dataIndex];
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while getting specific data", e); //No I18N
			return null;
		}
	}

	@Override
	public String[] getDataSynonyms(Long dbID, Long clusterID, Long tableID, Long columnID, Integer dataIndex) {
		return new String[0];
	}

	@Override
	public String getDictType(byte dictType) {
		return NLPDBDataHelper.DATA_TYPES_MAP.getKey(dictType);
	}

	@Override
	public byte getStemmedMatchCategory(byte matchCategory) {
		DBDataMatchCategory dbDataMatchCategory = DBDataMatchUtil.getDBDataMatchCategory(matchCategory);
		if(dbDataMatchCategory != null) {
			DBDataMatchCategory refinedDBDataMatchCategory = DBDataMatchUtil.getStemmedType(dbDataMatchCategory);
			if(refinedDBDataMatchCategory != null) {
				return DBDataMatchUtil.getDBDataMatchCategory(refinedDBDataMatchCategory);
			}
		}
		// -1 covers both a code with no matching category and a category with no stemmed form.
		return -1;
	}
}
