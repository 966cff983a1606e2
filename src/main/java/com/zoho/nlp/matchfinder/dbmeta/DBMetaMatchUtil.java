/*
 * Gives each DBMetaMatchCategory a fixed byte code and a stemmed counterpart, both filled once by
 * the static block when the class loads. The two getDBMetaMatchCategory overloads convert between
 * category and byte through one BidirectionalMap, so a code produced by one overload reads back
 * through the other. getStemmedType looks up the counterpart in a separate HashMap. A category
 * left out of the static block has no entry in either map.
 */
package com.zoho.nlp.matchfinder.dbmeta;

import com.zoho.nlp.datastructure.BidirectionalMap;

import java.util.HashMap;
import java.util.Map;

/**
 * This class maps each match category to a byte value and to its stemmed
 * category
 *
 */
public class DBMetaMatchUtil {

	/**
	 * Two-way table between category and byte code; codes 0 to 17 are each used exactly once
	 * below, which keeps every code decodable to a single category.
	 */
	private static final BidirectionalMap<DBMetaMatchCategory, Byte> DBMETAMATCHCATEGORY_VALUE_MAP = new BidirectionalMap<>();

	/**
	 * Category to stemmed category; stemmed categories map to themselves, so applying the lookup
	 * twice gives the same result as once, e.g. COLUMN_NAME gives COLUMN_NAME_STEMMED, which gives
	 * itself.
	 */
	private static final Map<DBMetaMatchCategory, DBMetaMatchCategory> DBMETAMATCHCATEGORY_ORG_VS_STEMMED_MAP = new HashMap<>();

	static {

		// Unstemmed categories take codes 0 to 7: column name, column synonym and their split
		// forms, then the same four for tables.
		DBMETAMATCHCATEGORY_VALUE_MAP.put(DBMetaMatchCategory.COLUMN_NAME, (byte) 0);
		DBMETAMATCHCATEGORY_ORG_VS_STEMMED_MAP.put(DBMetaMatchCategory.COLUMN_NAME,
				DBMetaMatchCategory.COLUMN_NAME_STEMMED);

		DBMETAMATCHCATEGORY_VALUE_MAP.put(DBMetaMatchCategory.COLUMN_SYNONYM, (byte) 1);
		DBMETAMATCHCATEGORY_ORG_VS_STEMMED_MAP.put(DBMetaMatchCategory.COLUMN_SYNONYM,
				DBMetaMatchCategory.COLUMN_SYNONYM_STEMMED);

		DBMETAMATCHCATEGORY_VALUE_MAP.put(DBMetaMatchCategory.COLUMN_NAME_SPLIT, (byte) 2);
		DBMETAMATCHCATEGORY_ORG_VS_STEMMED_MAP.put(DBMetaMatchCategory.COLUMN_NAME_SPLIT,
				DBMetaMatchCategory.COLUMN_NAME_SPLIT_STEMMED);

		DBMETAMATCHCATEGORY_VALUE_MAP.put(DBMetaMatchCategory.COLUMN_SYNONYM_SPLIT, (byte) 3);
		DBMETAMATCHCATEGORY_ORG_VS_STEMMED_MAP.put(DBMetaMatchCategory.COLUMN_SYNONYM_SPLIT,
				DBMetaMatchCategory.COLUMN_SYNONYM_SPLIT_STEMMED);

		DBMETAMATCHCATEGORY_VALUE_MAP.put(DBMetaMatchCategory.TABLE_NAME, (byte) 4);
		DBMETAMATCHCATEGORY_ORG_VS_STEMMED_MAP.put(DBMetaMatchCategory.TABLE_NAME,
				DBMetaMatchCategory.TABLE_NAME_STEMMED);

		DBMETAMATCHCATEGORY_VALUE_MAP.put(DBMetaMatchCategory.TABLE_SYNONYM, (byte) 5);
		DBMETAMATCHCATEGORY_ORG_VS_STEMMED_MAP.put(DBMetaMatchCategory.TABLE_SYNONYM,
				DBMetaMatchCategory.TABLE_SYNONYM_STEMMED);

		DBMETAMATCHCATEGORY_VALUE_MAP.put(DBMetaMatchCategory.TABLE_NAME_SPLIT, (byte) 6);
		DBMETAMATCHCATEGORY_ORG_VS_STEMMED_MAP.put(DBMetaMatchCategory.TABLE_NAME_SPLIT,
				DBMetaMatchCategory.TABLE_NAME_SPLIT_STEMMED);

		DBMETAMATCHCATEGORY_VALUE_MAP.put(DBMetaMatchCategory.TABLE_SYNONYM_SPLIT, (byte) 7);
		DBMETAMATCHCATEGORY_ORG_VS_STEMMED_MAP.put(DBMetaMatchCategory.TABLE_SYNONYM_SPLIT,
				DBMetaMatchCategory.TABLE_SYNONYM_SPLIT_STEMMED);

		// Stemmed categories take codes 8 to 15 in the same order as 0 to 7, so each stemmed code
		// equals its unstemmed code plus 8, e.g. COLUMN_SYNONYM is 1 and COLUMN_SYNONYM_STEMMED is
		// 9.
		DBMETAMATCHCATEGORY_VALUE_MAP.put(DBMetaMatchCategory.COLUMN_NAME_STEMMED, (byte) 8);
		DBMETAMATCHCATEGORY_ORG_VS_STEMMED_MAP.put(DBMetaMatchCategory.COLUMN_NAME_STEMMED,
				DBMetaMatchCategory.COLUMN_NAME_STEMMED);

		DBMETAMATCHCATEGORY_VALUE_MAP.put(DBMetaMatchCategory.COLUMN_SYNONYM_STEMMED, (byte) 9);
		DBMETAMATCHCATEGORY_ORG_VS_STEMMED_MAP.put(DBMetaMatchCategory.COLUMN_SYNONYM_STEMMED,
				DBMetaMatchCategory.COLUMN_SYNONYM_STEMMED);

		DBMETAMATCHCATEGORY_VALUE_MAP.put(DBMetaMatchCategory.COLUMN_NAME_SPLIT_STEMMED, (byte) 10);
		DBMETAMATCHCATEGORY_ORG_VS_STEMMED_MAP.put(DBMetaMatchCategory.COLUMN_NAME_SPLIT_STEMMED,
				DBMetaMatchCategory.COLUMN_NAME_SPLIT_STEMMED);

		DBMETAMATCHCATEGORY_VALUE_MAP.put(DBMetaMatchCategory.COLUMN_SYNONYM_SPLIT_STEMMED, (byte) 11);
		DBMETAMATCHCATEGORY_ORG_VS_STEMMED_MAP.put(DBMetaMatchCategory.COLUMN_SYNONYM_SPLIT_STEMMED,
				DBMetaMatchCategory.COLUMN_SYNONYM_SPLIT_STEMMED);

		DBMETAMATCHCATEGORY_VALUE_MAP.put(DBMetaMatchCategory.TABLE_NAME_STEMMED, (byte) 12);
		DBMETAMATCHCATEGORY_ORG_VS_STEMMED_MAP.put(DBMetaMatchCategory.TABLE_NAME_STEMMED,
				DBMetaMatchCategory.TABLE_NAME_STEMMED);

		DBMETAMATCHCATEGORY_VALUE_MAP.put(DBMetaMatchCategory.TABLE_SYNONYM_STEMMED, (byte) 13);
		DBMETAMATCHCATEGORY_ORG_VS_STEMMED_MAP.put(DBMetaMatchCategory.TABLE_SYNONYM_STEMMED,
				DBMetaMatchCategory.TABLE_SYNONYM_STEMMED);

		DBMETAMATCHCATEGORY_VALUE_MAP.put(DBMetaMatchCategory.TABLE_NAME_SPLIT_STEMMED, (byte) 14);
		DBMETAMATCHCATEGORY_ORG_VS_STEMMED_MAP.put(DBMetaMatchCategory.TABLE_NAME_SPLIT_STEMMED,
				DBMetaMatchCategory.TABLE_NAME_SPLIT_STEMMED);

		DBMETAMATCHCATEGORY_VALUE_MAP.put(DBMetaMatchCategory.TABLE_SYNONYM_SPLIT_STEMMED, (byte) 15);
		DBMETAMATCHCATEGORY_ORG_VS_STEMMED_MAP.put(DBMetaMatchCategory.TABLE_SYNONYM_SPLIT_STEMMED,
				DBMetaMatchCategory.TABLE_SYNONYM_SPLIT_STEMMED);

		// Table-column categories sit after that pattern: TABLE_COLUMN_NAME is 16 and its stemmed
		// form 17, the highest code registered.
		DBMETAMATCHCATEGORY_VALUE_MAP.put(DBMetaMatchCategory.TABLE_COLUMN_NAME, (byte) 16);
		DBMETAMATCHCATEGORY_ORG_VS_STEMMED_MAP.put(DBMetaMatchCategory.TABLE_COLUMN_NAME,
				DBMetaMatchCategory.TABLE_COLUMN_NAME_STEMMED);

		DBMETAMATCHCATEGORY_VALUE_MAP.put(DBMetaMatchCategory.TABLE_COLUMN_NAME_STEMMED, (byte) 17);
		DBMETAMATCHCATEGORY_ORG_VS_STEMMED_MAP.put(DBMetaMatchCategory.TABLE_COLUMN_NAME_STEMMED,
				DBMetaMatchCategory.TABLE_COLUMN_NAME_STEMMED);
	}

	/**
	 * Gets DBMetaMatchCategory from byte value
	 * 
	 * @param dbMatchCategoryByteValue
	 * @return
	 */
	public static DBMetaMatchCategory getDBMetaMatchCategory(byte dbMatchCategoryByteValue) {
		// Reverse lookup from byte code to category, e.g. 12 gives TABLE_NAME_STEMMED; codes
		// outside 0 to 17 were never registered.
		return DBMETAMATCHCATEGORY_VALUE_MAP.getKey(dbMatchCategoryByteValue);
	}

	/**
	 * Gets byte value from DBMetaMatchCategory
	 * 
	 * @param dbMatchCategoryEnumValue
	 * @return
	 */
	public static byte getDBMetaMatchCategory(DBMetaMatchCategory dbMatchCategoryEnumValue) {
		// The Byte from getVal is unboxed into the primitive return type, so a null from getVal
		// would raise NullPointerException here rather than reach the caller.
		return DBMETAMATCHCATEGORY_VALUE_MAP.getVal(dbMatchCategoryEnumValue);
	}

	/**
	 * Plain HashMap lookup: a category absent from the static block yields null, and a stemmed
	 * input returns itself.
	 */
	public static DBMetaMatchCategory getStemmedType(DBMetaMatchCategory targetDDMetaMatchCategory) {
		return DBMETAMATCHCATEGORY_ORG_VS_STEMMED_MAP.get(targetDDMetaMatchCategory);
	}

}
