/*
 * Decides whether a data-model column counts as a "measure" or a "dimension", and turns dictionary
 * match categories into scored opennlp Spans of those two types. The getDictType overloads share
 * one rule chain: lookup and primary-key columns, date and text columns, and any missing type or
 * property become "dimension"; numeric and percent columns become "measure". getMetaDictSpans runs
 * the two span builders and joins their results. Both builders filter categories through
 * allowPartialEntries and scale each category's probability by a configured per-type weight.
 * METATYPE_VALUES_MAP converts between the type names and their byte codes in both directions.
 */
package com.zoho.nlp.raz.datamodel;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.datamodel.meta.ColumnProperty;
import com.zoho.nlp.datastructure.BidirectionalMap;
import com.zoho.nlp.function.Function;
import com.zoho.nlp.matchfinder.DBMetaDictSpanCategory;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchSubStage;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.treedatastructure.TreeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import opennlp.tools.util.Span;

public class RAZMetaDictUtil {
	
	/**
	 * One bidirectional table serves both getMetaType overloads: name to byte in one direction,
	 * byte to name in the other.
	 */
	private static final BidirectionalMap<String, Byte> METATYPE_VALUES_MAP = new BidirectionalMap<>();

	static {
		// The RAZ meta dict types in their data model order, each coded by its position.
		METATYPE_VALUES_MAP.put("measure", (byte) 0);
		METATYPE_VALUES_MAP.put("dimension", (byte) 1);
	}

	/**
	 * Fetches the column's meta candidate through DataModelAPI using the holder's cluster, table
	 * and column IDs, then applies the MetaDataInfo rules to it. Any exception during the lookup
	 * or classification, including a null idHolder, gives "dimension".
	 */
	public static String getDictType(IDHolder idHolder, Long dbID) {	
		try {
			return getDictType(DataModelAPI.getMetaCandidate(dbID, idHolder.getClusterID(), idHolder.getTableID(), idHolder.getColumnID()));
		}
		catch (Exception e) {
			return "dimension";
		}
	}

	/**
	 * Default functions are checked before the column itself, and a default dimension function
	 * wins when both defaults are set. For example, a NUMERIC column with a non-null
	 * defaultDimensionFunction is classed "dimension", while the same column with only a default
	 * measure function is classed "measure".
	 */
	public static String getDictType(ColumnType columnType, ColumnProperty columnProperty, Function defaultDimensionFunction, Function defaultMeasureFunction) {
		if(defaultDimensionFunction!=null) {
			return  "dimension";
		}
		if(defaultMeasureFunction!=null) {
			return  "measure";
		}
		if(columnType==null||columnProperty==null) {
			return "dimension";
		}
		else if(columnProperty==ColumnProperty.LOOKUP||columnProperty==ColumnProperty.PRIMARY) {
			return "dimension";
		}
		else if(DataModelUtil.isEntityTypeDate(columnType)||DataModelUtil.isEntityTypeText(columnType)) {
			return "dimension";
		}
		else if(DataModelUtil.isEntityTypeNumeric(columnType)||DataModelUtil.isEntityTypePercent(columnType)) {
			 return "measure";
		}
		// Any column type not matched by the four entity-type checks falls back to "dimension".
		return "dimension";
	}
	
	/**
	 * Uses the same rules as the four-argument overload, but without default functions. A null
	 * info or a null column ID, such as a table-level candidate, gives "dimension".
	 */
	public static String getDictType(MetaDataInfo metaDataInfo) {
		if(metaDataInfo!=null) {
			Long columnID = metaDataInfo.getColumnID();
			if(columnID!=null) {
				ColumnType columnType = metaDataInfo.getColumnType();
				ColumnProperty columnProperty = metaDataInfo.getColumnProperty();
				if(columnType==null||columnProperty==null) {
					return "dimension";
				}
				else if(columnProperty==ColumnProperty.LOOKUP||columnProperty==ColumnProperty.PRIMARY) {
					return "dimension";
				}
				else if(DataModelUtil.isEntityTypeDate(columnType)||DataModelUtil.isEntityTypeText(columnType)) {
					return "dimension";
				}
				else if(DataModelUtil.isEntityTypeNumeric(columnType)||DataModelUtil.isEntityTypePercent(columnType)) {
					 return "measure";
				}
			}
		}
		return "dimension";
	}

	/**
	 * Measure spans come first in the result, then dimension spans. The two arrays are joined into
	 * a List, so nothing is deduplicated between them.
	 */
	public static Span[] getMetaDictSpans(Map<Span, List<DBMetaDictSpanCategory>> dictSpanCategoryMap, Boolean partialDictEntries) {
		List<Span> metaDictSpans = new ArrayList<>();
		Span[] dimSpans = getDimensionSpans(dictSpanCategoryMap, partialDictEntries);
		Span[] meaSpans = getMeasureSpans(dictSpanCategoryMap, partialDictEntries);
		metaDictSpans.addAll(Arrays.asList(meaSpans));
		metaDictSpans.addAll(Arrays.asList(dimSpans));
		return metaDictSpans.toArray(new Span[metaDictSpans.size()]);
	}

	/**
	 * Each span is built from the category's own span bounds, not from the map key. Exact column,
	 * table and table-column stages replace the category probability with 1.0 when ordered or 0.99
	 * otherwise, and the result is multiplied by the dimension weight. Example: an unordered
	 * synonym match with a weight of 0.8 scores 0.99 × 0.8 = 0.792.
	 */
	public static Span[] getDimensionSpans(Map<Span, List<DBMetaDictSpanCategory>> dictSpanCategoryMap, Boolean partialDictEntries) {
		Double prob = RAZUtil.getDimensionDictProb();
		Set<Span> dimensionSpans = new LinkedHashSet<>();
		for(Map.Entry<Span, List<DBMetaDictSpanCategory>> entry : dictSpanCategoryMap.entrySet()) {
			List<DBMetaDictSpanCategory> dictSpanCategories = entry.getValue();
			for (DBMetaDictSpanCategory dictSpanCategory : dictSpanCategories) {
				DBMetaMatchSubStage metaMatchStage = dictSpanCategory.getMetaMatchStage();
				Boolean isOrdered = dictSpanCategory.isOrdered();
				if(allowPartialEntries(metaMatchStage, partialDictEntries)) {
					Double dictProb = dictSpanCategory.getProbability();
					if (metaMatchStage == DBMetaMatchSubStage.COLUMN_ACTUAL_DIRECT || metaMatchStage == DBMetaMatchSubStage.COLUMN_ACTUAL_STEMMED 
							|| metaMatchStage == DBMetaMatchSubStage.COLUMN_SYNONYM_DIRECT | metaMatchStage == DBMetaMatchSubStage.COLUMN_SYNONYM_STEMMED
							|| metaMatchStage == DBMetaMatchSubStage.TABLE_ACTUAL_DIRECT || metaMatchStage == DBMetaMatchSubStage.TABLE_ACTUAL_STEMMED
							|| metaMatchStage == DBMetaMatchSubStage.TABLE_SYNONYM_DIRECT || metaMatchStage == DBMetaMatchSubStage.TABLE_SYNONYM_STEMMED
							|| metaMatchStage == DBMetaMatchSubStage.TABLE_COLUMN_ACTUAL_DIRECT || metaMatchStage == DBMetaMatchSubStage.TABLE_COLUMN_ACTUAL_STEMMED
							|| metaMatchStage == DBMetaMatchSubStage.TABLE_COLUMN_SYNONYM_DIRECT || metaMatchStage == DBMetaMatchSubStage.TABLE_COLUMN_SYNONYM_STEMMED) {
						// isOrdered is unboxed here, so it must be non-null for the listed stages.
						if(isOrdered) {
							dictProb = 1.0;
						}
						else {
							dictProb = 0.99;
						}
					}
					String dictMatchType = dictSpanCategory.getDictMatchType();
					// Only categories whose match type equals "dimension" are kept, and the match
					// type must be non-null because equals is called on it.
					if(dictMatchType.equals("dimension")) {
						Span span = new Span(dictSpanCategory.getSpan().getStart(), dictSpanCategory.getSpan().getEnd(), "dimension", dictProb*prob);
						// The LinkedHashSet drops equal spans found under several keys and keeps
						// the order of first discovery.
						dimensionSpans.add(span);
					}
				}
			}
		}
		return dimensionSpans.toArray(new Span[dimensionSpans.size()]);
	}

	/**
	 * Mirrors getDimensionSpans but keeps "measure" categories and scales by the measure weight.
	 * For example, an ordered direct column match with a weight of 0.6 scores 1.0 × 0.6 = 0.6.
	 */
	public static Span[] getMeasureSpans(Map<Span, List<DBMetaDictSpanCategory>> dictSpanCategoryMap, Boolean partialDictEntries) {
		Double prob = RAZUtil.getMeasureDictProb();
		Set<Span> measureSpans = new LinkedHashSet<>();
		for(Map.Entry<Span, List<DBMetaDictSpanCategory>> entry : dictSpanCategoryMap.entrySet()) {
			List<DBMetaDictSpanCategory> dictSpanCategories = entry.getValue();
			for(DBMetaDictSpanCategory dictSpanCategory : dictSpanCategories) {
				DBMetaMatchSubStage metaMatchStage = dictSpanCategory.getMetaMatchStage();
				if(allowPartialEntries(metaMatchStage, partialDictEntries)) {
					String dictMatchType = dictSpanCategory.getDictMatchType();
					Boolean isOrdered = dictSpanCategory.isOrdered();
					Double dictProb = dictSpanCategory.getProbability();
					if (metaMatchStage == DBMetaMatchSubStage.COLUMN_ACTUAL_DIRECT || metaMatchStage == DBMetaMatchSubStage.COLUMN_ACTUAL_STEMMED
							|| metaMatchStage == DBMetaMatchSubStage.COLUMN_SYNONYM_DIRECT | metaMatchStage == DBMetaMatchSubStage.COLUMN_SYNONYM_STEMMED
							|| metaMatchStage == DBMetaMatchSubStage.TABLE_ACTUAL_DIRECT || metaMatchStage == DBMetaMatchSubStage.TABLE_ACTUAL_STEMMED
							|| metaMatchStage == DBMetaMatchSubStage.TABLE_SYNONYM_DIRECT || metaMatchStage == DBMetaMatchSubStage.TABLE_SYNONYM_STEMMED
							|| metaMatchStage == DBMetaMatchSubStage.TABLE_COLUMN_ACTUAL_DIRECT || metaMatchStage == DBMetaMatchSubStage.TABLE_COLUMN_ACTUAL_STEMMED
							|| metaMatchStage == DBMetaMatchSubStage.TABLE_COLUMN_SYNONYM_DIRECT || metaMatchStage == DBMetaMatchSubStage.TABLE_COLUMN_SYNONYM_STEMMED) {
						if(isOrdered) {
							dictProb = 1.0;
						}
						else {
							dictProb = 0.99;
						}
					}
					if(dictMatchType.equals("measure")) {
						Span span = new Span(dictSpanCategory.getSpan().getStart(), dictSpanCategory.getSpan().getEnd(), "measure", dictProb*prob);
						measureSpans.add(span);
					}
				}
			}
		}
		return measureSpans.toArray(new Span[measureSpans.size()]);
	}

	/**
	 * Full-match stages always pass. Partial stages pass only when partialDictEntries is TRUE, and
	 * a null flag counts as false. Objects.equals also treats a null result from isFullMatch as
	 * not full.
	 */
	private static Boolean allowPartialEntries(DBMetaMatchSubStage metaMatchStage, Boolean partialDictEntries) {
		Boolean fullMatchStatus = TreeUtil.isFullMatch(metaMatchStage);
		if(Objects.equals(fullMatchStatus, Boolean.TRUE)) {
			return Boolean.TRUE;
		}
		if(Objects.equals(partialDictEntries, Boolean.TRUE)) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Reverse lookup: 0 gives "measure" and 1 gives "dimension".
	 */
	public static String getMetaType(byte metaValue) {
		return METATYPE_VALUES_MAP.getKey(metaValue);
	}
	
	/**
	 * Only "measure" and "dimension" are mapped; for any other name, unboxing the null to byte
	 * throws a NullPointerException.
	 */
	public static byte getMetaType(String metaValue) {
		return METATYPE_VALUES_MAP.getVal(metaValue);
	}
}
