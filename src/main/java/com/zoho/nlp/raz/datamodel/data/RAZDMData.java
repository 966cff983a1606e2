/*
 * Abstract data source for the data model: subclasses supply column data and modification checks,
 * while this class fixes the data dictionary types and how NER spans are built. The only
 * dictionary type it reports is "criteria", which is the type DBDataDictionaryUtil stamps on every
 * span it creates.
 */
package com.zoho.nlp.raz.datamodel.data;

import com.zoho.nlp.datamodel.data.ColumnData;
import com.zoho.nlp.datamodel.data.DataQuery;
import com.zoho.nlp.datamodel.data.NLPDMData;
import com.zoho.nlp.datamodel.data.StringColumnData;
import com.zoho.nlp.matchfinder.dbdata.DBDataDictSpanCategory;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

import java.util.List;
import java.util.Map;

import opennlp.tools.util.Span;

public abstract class RAZDMData extends NLPDMData {
	
	/**
	 * The same array instance is returned on every call, so a caller that changes its element
	 * changes it for every later caller.
	 */
	private static final String[] DATA_DICT_TYPES = {"criteria"};

	@Override
	public abstract Map<IDHolder, ColumnData> getSRLData(Long dbID);
	
	@Override
	public abstract Map<IDHolder, ColumnData> getSRLData(Long dbID, Long tableID);
	
	@Override
	public abstract Boolean isSRLDataModified(Long dbID, Long tableID);
	
	@Override
	public abstract ColumnData getColumnData(Long columnID, IDHolder idHolder);

	@Override
	public abstract Map<IDHolder, StringColumnData> getColumnData(DataQuery dataQuery, Long dbID);
	
	@Override
	public abstract Map<IDHolder, StringColumnData> getColumnDta(DataQuery dataQuery, Long dbID, Long tableID);
	
	@Override
	public String[] getDataDictTypes() {
		return DATA_DICT_TYPES;
	}

	@Override
	public Span[] getDictDataSpansForNER(Map<Span, List<DBDataDictSpanCategory>> dictSpanCategoryMap, Boolean partialDictEntries) {
 		// Delegates span building entirely to DBDataDictionaryUtil, whose output spans all carry
 		// the "criteria" type listed in DATA_DICT_TYPES.
 		return DBDataDictionaryUtil.getDataSpans(dictSpanCategoryMap, partialDictEntries);
	}
}
