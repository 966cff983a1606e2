/*
 * Groups column metadata under lowercased display tokens and filters or prefix-matches column
 * lists for autosuggestion. getRefinedMetaDataInformation and getDeDuplicatedMetaDataInformation
 * build insertion-ordered maps from token to the columns sharing it. The array-returning
 * getRefinedMetaDataInformation keeps columns whose name or a synonym starts with a typed prefix.
 * Several methods write the chosen display text back through setColumnNameUsedInQuery, and
 * getDeDuplicatedMetaDataInformation reads that value, so a refine step must run on a column
 * before it is de-duplicated. A static table gives per-entity column limits.
 */
package com.zoho.nlp.raz.autosuggestion.suggester.column;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.meta.ColumnProperty;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.raz.autosuggestion.ASUtil;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.dataholder.TimeNotation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public class AssociatedColumnDetailsFinderUtil {

	public static final Logger LOGGER = Logger.getLogger(AssociatedColumnDetailsFinderUtil.class.getName());
	/**
	 * Maps an entity name to its default column limit; it is filled once in the static block and
	 * only read afterwards.
	 */
	private static final HashMap<String, Integer> ENTITY_WISE_MAXCOLUMNS = new HashMap<String, Integer>();

	static {
		ENTITY_WISE_MAXCOLUMNS.put("column", AssociatedColumnDetailsConstants.MAX_MISC);
		ENTITY_WISE_MAXCOLUMNS.put("dimension", AssociatedColumnDetailsConstants.MAX_TOTAL_DIMENSIONS);
		ENTITY_WISE_MAXCOLUMNS.put("measure", AssociatedColumnDetailsConstants.MAX_TOTAL_MEASURES);
		ENTITY_WISE_MAXCOLUMNS.put("stringcriteriakey", AssociatedColumnDetailsConstants.MAX_TOTAL_STRINGCRITERIAKEYS);
		ENTITY_WISE_MAXCOLUMNS.put("datecriteriakey", AssociatedColumnDetailsConstants.MAX_TOTAL_DATECRITERIAKEYS);
		ENTITY_WISE_MAXCOLUMNS.put("numericcriteriakey", AssociatedColumnDetailsConstants.MAX_TOTAL_NUMERICCRITERIAKEYS);
	}

	/**
	 * Same as the three-argument form with no type whitelist, so every column type passes.
	 */
	public static Map<String, List<MetaDataInfo>> getRefinedInitialMetaDataInformation(MetaDataInfo[] columnDetailsList, Long zdbid) throws Exception {
		return getRefinedMetaDataInformation(columnDetailsList, null, zdbid);
	}

	/**
	 * Returns a map from lowercased display token to columns, in first-seen order; a null array
	 * gives an empty map.
	 */
	public static Map<String, List<MetaDataInfo>> getRefinedMetaDataInformation(MetaDataInfo[] columnDetailsList, Set<ColumnType> whiteListedColumnTypes, Long zdbid) throws Exception {

		NLPTracer.startMethodAction("AssociatedColumnDetailsFinderUtil.getRefinedMetaDataInformation", new StringTrace(""), Boolean.TRUE);
		Long startTime = System.currentTimeMillis();

		Map<String, List<MetaDataInfo>> deDuplicatedMetaDataInformationMap = new LinkedHashMap<String, List<MetaDataInfo>>();

		if (columnDetailsList != null) {

			for (MetaDataInfo metaDataInfo : columnDetailsList) {
				try {
					if (metaDataInfo != null) {
						// Runs before the property check, so every non-null column, including
						// skipped LOOKUP and PRIMARY ones, gets its query name set to its first
						// synonym or its column name.
						String autoSuggestColDisplayValue = getLowerCasedColumnTokenValue(metaDataInfo, zdbid);

						// LOOKUP and PRIMARY columns never reach the map, whatever the whitelist
						// holds.
						if (metaDataInfo.getColumnProperty() != ColumnProperty.LOOKUP && metaDataInfo.getColumnProperty() != ColumnProperty.PRIMARY) {
							if (whiteListedColumnTypes == null || whiteListedColumnTypes.contains(metaDataInfo.getColumnType())) {
								addMetaDataInformationToMap(autoSuggestColDisplayValue, metaDataInfo, deDuplicatedMetaDataInformationMap);
							}
						}
					}
				} catch (Exception e) {
					// A column whose processing throws is logged and skipped, and the loop
					// continues with the rest.
					LOGGER.log(Level.WARNING, "Unexpected error while using column details");
				}
			}
		}

		Long endTime = System.currentTimeMillis();
		NLPTracer.endMethodAction("AssociatedColumnDetailsFinderUtil.getRefinedMetaDataInformation", new StringTrace(""), startTime, endTime, TimeNotation.MILLI_SECOND, Boolean.TRUE);

		return deDuplicatedMetaDataInformationMap;

	}

	public static Map<String, List<MetaDataInfo>> getDeDuplicatedMetaDataInformation(List<MetaDataInfo> columnDetailsList, Long zdbid) throws Exception {
		return getDeDuplicatedMetaDataInformation(null, columnDetailsList, zdbid);
	}

	/**
	 * Merges into the given map, or into a new insertion-ordered map when it is null, and returns
	 * that same map.
	 */
	public static Map<String, List<MetaDataInfo>> getDeDuplicatedMetaDataInformation(Map<String, List<MetaDataInfo>> deDuplicatedMetaDataInformationMap, List<MetaDataInfo> columnDetailsList, Long zdbid) throws Exception {

		if (deDuplicatedMetaDataInformationMap == null) {
			deDuplicatedMetaDataInformationMap = new LinkedHashMap<String, List<MetaDataInfo>>();
		}

		for (int i = 0; i < columnDetailsList.size(); i++) {
			MetaDataInfo columnDetails = columnDetailsList.get(i);

			// Reads the query name set earlier by a refine method, not the raw column name.
			String lowerCasedAutoSuggestColDisplayValue = getLowerCasedASColumnTokenValue(columnDetails);

			String[] synonyms = columnDetails.getSynonyms();
			if (synonyms != null) {
				// Each synonym becomes its own key pointing at this column, so a column is
				// reachable by any of its synonyms.
				for (String synonym : synonyms) {
					String lowerCasedSynonym = ASUtil.convertToLowerCase(synonym);
					addMetaDataInformationToMap(lowerCasedSynonym, columnDetails, deDuplicatedMetaDataInformationMap);
				}
			}
			// Duplicates are not filtered: if a synonym lowercases to the same token as the query
			// name, the column is listed twice under that key.
			addMetaDataInformationToMap(lowerCasedAutoSuggestColDisplayValue, columnDetails, deDuplicatedMetaDataInformationMap);
		}

		return deDuplicatedMetaDataInformationMap;
	}

	public static String getLowerCasedASColumnTokenValue(MetaDataInfo columnDetails) {
		return ASUtil.convertToLowerCase(columnDetails.getColumnNameUsedInQuery());
	}

	/**
	 * Returns the IDs in the order of the input array.
	 */
	public static List<Long> getColumnIDListFromMetaDataInformation(MetaDataInfo[] multiMetaDataInformation) {

		List<Long> columnIDList = new ArrayList<Long>();
		for (MetaDataInfo columnDetails : multiMetaDataInformation) {
			columnIDList.add(columnDetails.getColumnID());
		}
		return columnIDList;
	}

	/**
	 * Appends to the existing list for the token or starts a new one-element list, so columns with
	 * equal tokens share one key.
	 */
	private static void addMetaDataInformationToMap(String columnTokenValue, MetaDataInfo columnDetails, Map<String, List<MetaDataInfo>> deDuplicatedMetaDataInformationMap) {
		if (deDuplicatedMetaDataInformationMap.containsKey(columnTokenValue)) {
			deDuplicatedMetaDataInformationMap.get(columnTokenValue).add(columnDetails);
		} else {
			ArrayList<MetaDataInfo> tempMetaDataInformationList = new ArrayList<MetaDataInfo>();
			tempMetaDataInformationList.add(columnDetails);
			deDuplicatedMetaDataInformationMap.put(columnTokenValue, tempMetaDataInformationList);
		}

	}

	/**
	 * The token is the first synonym when one exists, else the column name. For example, a column
	 * "amt" with synonyms {"Amount", "Total"} gets "Amount" as its query name and the lowercased
	 * form as its key.
	 */
	private static String getLowerCasedColumnTokenValue(MetaDataInfo columnDetails, Long zdbid) throws Exception {
		String columnName = columnDetails.getColumnName();
		String columnTokenValue = columnName;

		String[] synonyms = columnDetails.getSynonyms();
		if (synonyms != null && synonyms.length > 0) {
			columnTokenValue = synonyms[0];
		}

		columnDetails.setColumnNameUsedInQuery(columnTokenValue);
		return ASUtil.convertToLowerCase(columnTokenValue);
	}

	public static Map<String, Integer> getEntityWiseMaxColumns() {
		// Returns a shallow copy, so callers who change the returned map leave the shared limits
		// table unchanged.
		return (Map<String, Integer>) ENTITY_WISE_MAXCOLUMNS.clone();
	}

	/**
	 * An entity missing from the table, including null, falls back to MAX_MISC, the same limit
	 * used for "column".
	 */
	public static Integer getMaxColumnsForEntity(String entity) {
		if (ENTITY_WISE_MAXCOLUMNS.containsKey(entity)) {
			return ENTITY_WISE_MAXCOLUMNS.get(entity);
		}
		return AssociatedColumnDetailsConstants.MAX_MISC;
	}

	/**
	 * Filters with no restricted properties, so only the prefix decides.
	 */
	public static MetaDataInfo[] getRefinedMetaDataInformation(MetaDataInfo[] associatedMetaDataInformationList, String partialColName) throws Exception {
		return getRefinedMetaDataInformation(associatedMetaDataInformationList, partialColName, new HashSet<ColumnProperty>());
	}

	/**
	 * Returns the columns kept, in input order, and sets each kept column's query name to the text
	 * that matched or was chosen.
	 */
	public static MetaDataInfo[] getRefinedMetaDataInformation(MetaDataInfo[] associatedMetaDataInformationList, String partialColName, Set<ColumnProperty> restrictedColumnProperties) throws Exception {
		Long startTime = System.currentTimeMillis();

		List<MetaDataInfo> columnDetailsList = new ArrayList<MetaDataInfo>();
		// A null or empty prefix skips matching and keeps every unrestricted column.
		if (partialColName != null && !partialColName.isEmpty()) {
			for (MetaDataInfo metaDataInfo : associatedMetaDataInformationList) {
				String colName = metaDataInfo.getColumnName();
				ColumnProperty colProp = metaDataInfo.getColumnProperty();

				if (!restrictedColumnProperties.contains(colProp)) {
					String lowerCasedColName = ASUtil.convertToLowerCase(colName);
					String[] synonyms = getSynonymsForTheMetaDataInformation(metaDataInfo);

					// The prefix is compared as given against the lowercased name, so it should
					// already be in lowercase form to match. For "rev" the name "Revenue" matches
					// here and its own name becomes the query name.
					if (lowerCasedColName.startsWith(partialColName)) {
						metaDataInfo.setColumnNameUsedInQuery(colName);
						columnDetailsList.add(metaDataInfo);

					}
					else if (synonyms != null && synonyms.length > 0) {
						for (String synonym : synonyms) {
							String lowerCasedSynonym = synonym.toLowerCase();
							if (lowerCasedSynonym.startsWith(partialColName)) {
								metaDataInfo.setColumnNameUsedInQuery(synonym);
								columnDetailsList.add(metaDataInfo);
								break;
							}
						}
					}
				}

			}
		} else {
			for (MetaDataInfo metaDataInfo : associatedMetaDataInformationList) {
				ColumnProperty colProp = metaDataInfo.getColumnProperty();

				if (!restrictedColumnProperties.contains(colProp)) {
					String[] synonyms = getSynonymsForTheMetaDataInformation(metaDataInfo);
					String colDisplayName = metaDataInfo.getColumnName();
					// With no prefix, the display text is chosen as in
					// getLowerCasedColumnTokenValue: first synonym, else the column name.
					if (synonyms != null && synonyms.length > 0) {
						colDisplayName = synonyms[0];
					}
					metaDataInfo.setColumnNameUsedInQuery(colDisplayName);
					columnDetailsList.add(metaDataInfo);
				}

			}
		}
		return columnDetailsList.toArray(new MetaDataInfo[columnDetailsList.size()]);
	}

	private static String[] getSynonymsForTheMetaDataInformation(MetaDataInfo columnDetails) throws JSONException, Exception {
		return columnDetails.getSynonyms();
	}
}
