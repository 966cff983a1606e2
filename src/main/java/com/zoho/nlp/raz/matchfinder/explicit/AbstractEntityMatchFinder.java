/*
 * Resolves column metadata for query entities and, when direct matching finds nothing, falls back
 * to dictionary matching over the query tokens. getEntitiesUsingDictionaryMatch collects
 * high-probability spans from the meta and data dictionaries through getExactlyMatchesSpans. It
 * takes the first span typed dimension, measure or criteria, looks up candidates for it and builds
 * a new entity through the matching append method, which adds it to the caller's deque. The deque
 * is the only outside state these methods change: a null result means an entity was added, while
 * an empty array means nothing usable was found. The static helpers reshape, filter, print or mark
 * MetaDataInfo arrays.
 */
package com.zoho.nlp.raz.matchfinder.explicit;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.datamodel.data.ColumnDataAPI;
import com.zoho.nlp.matchfinder.DBMetaDictSpanCategory;
import com.zoho.nlp.matchfinder.dbdata.DBDataDictSpan;
import com.zoho.nlp.matchfinder.dbdata.DBDataMatch;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaDictSpan;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.raz.dataholder.core.QDCriteria;
import com.zoho.nlp.raz.dataholder.core.QDCriteriaSubHolder;
import com.zoho.nlp.raz.dataholder.core.QDDimension;
import com.zoho.nlp.raz.dataholder.core.QDMeasure;
import com.zoho.nlp.raz.datamodel.data.DBDataDictionaryUtil;
import com.zoho.nlp.raz.datamodelapi.RAZDataModelAPI;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;
import com.zoho.nlp.raz.querydetails.RAZQueryDetails;
import com.zoho.nlp.raz.util.RAZConstants;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.util.NLPUtil;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

/**
 * Holds no instance state of its own, so one instance can serve any number of lookups; the
 * dimension and measure finders extend it to reach the dictionary fallback and helpers.
 */
public class AbstractEntityMatchFinder {

	private static final Logger LOGGER = Logger.getLogger(AbstractEntityMatchFinder.class.getName());

	/**
	 * 
	 * removes the entity at the given index, choosing dimension, measure or
	 * criteria by the span type.
	 * 
	 */
	private void removeEntity(RAZQueryDetails queryDetails, Span span, Integer targetIndex) {
		if (span != null) {
			String spanType = span.getType();
			if (spanType != null) {
				// Any type other than dimension or measure removes a criteria, including unknown
				// strings; a null span or null type removes nothing.
				if (spanType.equals("dimension")) {
					queryDetails.removeDimension(targetIndex);
				} else if (spanType.equals("measure")) {
					queryDetails.removeMeasure(targetIndex);
				} else {
					queryDetails.removeCriteria(targetIndex);
				}
			}
		}
	}

	/**
	 * 
	 * Returns true if the span is having a probability which is more than a certain
	 * value. If so its termed as a cream span.
	 * 
	 */
	private Boolean isCreamySpan(Span span) {
		// The comparison is inclusive, so a span whose probability equals the threshold still
		// counts as creamy.
		return span.getProb() >= RAZConstants.THRESHOLD_PROBABILITY_FOR_DICT_MATCH ? Boolean.TRUE : Boolean.FALSE;
	}

	/**
	 * 
	 * Returns exactly matched spans from both data dictionary and meta dictionary.
	 * It begins with spans from meta data dictionary and afterwards adds spans from
	 * data dictionary if a span is detected as cream span.
	 * 
	 */
	private Span[] getExactlyMatchesSpans(DBMetaDictSpan metaDictSpan, DBDataDictSpan dataDictSpan) {
		// Meta spans go in before data spans, so when both qualify the caller's loop acts on a
		// meta span first.
		List<Span> spanList = new ArrayList<>();
		DBMetaDictSpanCategory[] metaSpanCategories = metaDictSpan.getDictSpanCategories();
		for (DBMetaDictSpanCategory metaSpanCategory : metaSpanCategories) {
			Span span = metaSpanCategory.getSpan();
			if (isCreamySpan(span)) {
				spanList.add(span);
			}
		}
		Span[] criteriaSpans = DBDataDictionaryUtil.getDataSpans(dataDictSpan.getSpanVSDataDictSpanCategoryMap(),
				Boolean.TRUE);
		for (Span span : criteriaSpans) {
			if (isCreamySpan(span)) {
				spanList.add(span);
			}
		}
		return spanList.toArray(new Span[spanList.size()]);
	}

	/**
	 * 
	 * Gets meta data information using meta and data dictionary match. When a
	 * dictionary span is found, a new entity is pushed to the stack and null is
	 * returned.
	 * 
	 */
	protected MetaDataInfo[] getEntitiesUsingDictionaryMatch(String[] tokens, Integer qdID, Span initialSpan,
			Deque<QDEntityInfo> qdEntityInfoStack, Long dbID, Long clusterID) {

		if (initialSpan != null) {
			// Every refined span below is derived from the matched span together with this start
			// offset of the entity that triggered the lookup.
			Integer baseIndex = initialSpan.getStart();
			DBMetaDictSpan metaDictSpan = RAZDataModelAPI.getDictionarySpans(tokens, dbID, clusterID);
			DBDataDictSpan dataDictSpan = ColumnDataAPI.getDictSpans(tokens, Boolean.TRUE, Boolean.TRUE, dbID,
					clusterID);
			Span[] dictSpanArr = getExactlyMatchesSpans(metaDictSpan, dataDictSpan);
			// Each recognised branch returns at once, so only the first span of type dimension,
			// measure or criteria is used; spans of other types are skipped.
			for (Span span : dictSpanArr) {
				if (span.getType().equals("dimension")) {
					// An opennlp Span end is exclusive, so end - 1 names the last covered token; a
					// span from 2 to 4 yields tokens 2 and 3.
					String dimensionToken = NLPUtil.getTokenUsingStartAndEndIndex(span.getStart(), span.getEnd() - 1,
							tokens);
					Span newDimensionSpan = NLPUtil.getRefinedSpan(span, span.getType(), baseIndex);
					// The covered text is split back into single words, kept as the new entity's
					// tokens and rejoined as the search string for candidate lookup.
					String[] colTokens = RAZUtil.splitByWhiteSpace(dimensionToken);
					String searchString = DataModelUtil.arrayToString(colTokens);
					MetaDataInfo[] metaDataInfoArr = RAZDataModelAPI
							.getMetaCandidatesByEntity(searchString, Boolean.TRUE, newDimensionSpan.getType(), dbID,
									clusterID)
							.getRankedMatches();
					appendNewDimension(metaDataInfoArr, colTokens, newDimensionSpan, qdID, qdEntityInfoStack);
					// Null rather than an array tells the caller that a new dimension now sits in
					// the deque instead of matches being returned.
					return null;
				} else if (span.getType().equals("measure")) {
					String measureToken = NLPUtil.getTokenUsingStartAndEndIndex(span.getStart(), span.getEnd() - 1,
							tokens);
					String[] colTokens = RAZUtil.splitByWhiteSpace(measureToken);
					Span newMeasureSpan = NLPUtil.getRefinedSpan(span, span.getType(), baseIndex);
					String searchString = DataModelUtil.arrayToString(colTokens);
					MetaDataInfo[] metaDataInfoArr = RAZDataModelAPI
							.getMetaCandidatesByEntity(searchString, Boolean.TRUE, newMeasureSpan.getType(), dbID,
									clusterID)
							.getRankedMatches();
					appendNewMeasure(metaDataInfoArr, colTokens, newMeasureSpan, qdID, qdEntityInfoStack);
					return null;
				} else if (span.getType().equals("criteria")) {
					// Criteria are matched against column data values, not column names; only
					// exact data matches are kept and their columns become the metadata.
					String criteriaValOrginalToken = NLPUtil.getTokenUsingStartAndEndIndex(span.getStart(),
							span.getEnd() - 1, tokens);
					String[] valTokens = RAZUtil.splitByWhiteSpace(criteriaValOrginalToken);
					Span newCriteriaValSpan = NLPUtil.getRefinedSpan(span, span.getType(), baseIndex);
					DBDataMatch[] totalDataMatches = ColumnDataAPI.getDataMatches(criteriaValOrginalToken, dbID,
							clusterID);
					DBDataMatch[] exactDataMatches = RAZUtil.getExactlyMatchedDataMatches(totalDataMatches);
					MetaDataInfo[] columnDetails = RAZUtil.getMetaInfoForDataMatches(exactDataMatches, dbID);
					// The same token array serves as both the raw and the standard tokens of the
					// new criteria.
					appendNewCriteria(columnDetails, valTokens, valTokens, newCriteriaValSpan, qdID, qdEntityInfoStack);
					return null;
				}
			}
		}
		// Reached when there is no initial span, no creamy span, or no creamy span of a recognised
		// type.
		return new MetaDataInfo[0];
	}

	/**
	 * 
	 * appends a new dimension to the entity stack
	 * 
	 */
	protected void appendNewDimension(MetaDataInfo[] columnDetails, String[] tokens, Span dimensionspan, Integer qdID,
			Deque<QDEntityInfo> qdEntityInfoStack) {
		Integer id = qdID;
		QDDimension qdDimension = new QDDimension(id);
		qdDimension.setMetaDataInformation(columnDetails);
		qdDimension.setEntityType(RAZQDEntityType.DIMENSION);
		qdDimension.setTokens(tokens);
		qdDimension.setSpan(dimensionspan);
		// Deque.add inserts at the tail, so the new entity lands at the opposite end from where
		// push would place it.
		qdEntityInfoStack.add(qdDimension);
	}

	/**
	 * 
	 * appends a new measure to the entity stack
	 * 
	 */
	protected void appendNewMeasure(MetaDataInfo[] columnDetails, String[] tokens, Span measureSpan, Integer qdID,
			Deque<QDEntityInfo> qdEntityInfoStack) {
		Integer id = qdID;
		QDMeasure qdMeasure = new QDMeasure(id);
		qdMeasure.setMetaDataInformation(columnDetails);
		qdMeasure.setEntityType(RAZQDEntityType.MEASURE);
		qdMeasure.setTokens(tokens);
		qdMeasure.setSpan(measureSpan);
		qdEntityInfoStack.add(qdMeasure);
	}

	/**
	 * 
	 * appends a new string criteria to the entity stack.
	 * 
	 */
	protected void appendNewCriteria(MetaDataInfo[] columnDetails, String[] criteriaValTokens,
			String[] criteriaValStdTokens, Span criteriaValSpan, Integer qdID,
			Deque<QDEntityInfo> qdEntityInfoStack) {
		Integer id = qdID;
		
		// Unlike dimension and measure, the criteria is built empty and gets its id through a
		// setter.
		QDCriteria qdCriteria = new QDCriteria();
		qdCriteria.setId(id);
		qdCriteria.setMetaDataInformation(columnDetails);
		qdCriteria.setEntityType(RAZQDEntityType.CRITERIA);
		
		// The sub holder takes the standard tokens first and the raw tokens second, matching the
		// parameter order of this method.
		QDCriteriaSubHolder qdCriteriaSubHolder = new QDCriteriaSubHolder(criteriaValStdTokens, criteriaValTokens,
				criteriaValSpan);
		
		List<QDCriteriaSubHolder> qdCriteriaSubHolderList = new ArrayList<>();
		qdCriteriaSubHolderList.add(qdCriteriaSubHolder);
		qdCriteria.setQDCriteriaSubHolderList(qdCriteriaSubHolderList);
		// Every criteria created here is a string criteria holding exactly one sub holder.
		qdCriteria.setQDCriteriaType(QDCriteria.QDCriteriaType.STRING_CRITERIA);
		qdEntityInfoStack.add(qdCriteria);
	}

	protected static Map<IDHolder, MetaDataInfo> getColumnIDWiseMetaDataInformationMap(MetaDataInfo[] columnDetails) {
		// LinkedHashMap keeps input order; a repeated IDHolder keeps its first position but takes
		// the later element as value, and a null array gives an empty map.
		Map<IDHolder, MetaDataInfo> columnIDWiseMetaDataInformationMap = new LinkedHashMap<IDHolder, MetaDataInfo>();
		if (columnDetails != null) {
			for (int i = 0; i < columnDetails.length; i++) {
				columnIDWiseMetaDataInformationMap.put(columnDetails[i].getIDHolder(), columnDetails[i]);
			}
		}
		return columnIDWiseMetaDataInformationMap;
	}

	protected static void setSelectedColumnsStatusForMetaDataInformation(MetaDataInfo[] multiMetaDataInformation) {
		// Null entries are skipped; every other entry is marked as chosen by the user.
		for (MetaDataInfo columnDetails : multiMetaDataInformation) {
			if (columnDetails != null) {
				columnDetails.markColumnAsSelectedByUser(Boolean.TRUE);
			}
		}
	}

	protected static void setMetaDataInformation(QDCriteria qdCriteria, MetaDataInfo[] columnDetails) {
		// The same array is stored as both the data metadata and the metadata of the criteria.
		qdCriteria.setDataMetaDataInformation(columnDetails);
		qdCriteria.setMetaDataInformation(columnDetails);
	}

	protected static MetaDataInfo[][] getMetaDataInformationArr(ArrayList<MetaDataInfo[]> columnDetailsArrList) {
		// Rows are the list's own arrays placed in list order, so changes to a row show through
		// both.
		MetaDataInfo[][] columnDetailsArr = new MetaDataInfo[columnDetailsArrList.size()][];
		for (int i = 0; i < columnDetailsArrList.size(); i++) {
			columnDetailsArr[i] = columnDetailsArrList.get(i);
		}
		return columnDetailsArr;
	}

	protected static ArrayList<MetaDataInfo> getMetaDataInformationFilteredByColumnType(MetaDataInfo[] columnDetailsArr,
			ColumnType columnType) {
		ArrayList<MetaDataInfo> filteredMetaDataInformation = new ArrayList<MetaDataInfo>();
		for (MetaDataInfo columnDetails : columnDetailsArr) {
			// Enum constants are singletons, so identity comparison selects exactly the entries of
			// the given column type.
			if (columnDetails.getColumnType() == columnType) {
				filteredMetaDataInformation.add(columnDetails);
			}
		}
		return filteredMetaDataInformation;
	}

	protected static String convertMetaDataInformationToString(MetaDataInfo[] columnDetailsArr) {
		// Each entry is followed by the platform line separator, the last one included; an empty
		// array yields an empty string.
		String newLine = System.getProperty("line.separator");
		StringBuilder stringBuilder = new StringBuilder();
		for (MetaDataInfo columnDetails : columnDetailsArr) {
			stringBuilder.append(columnDetails.toString());
			stringBuilder.append(newLine);
		}
		return stringBuilder.toString();
	}
}
