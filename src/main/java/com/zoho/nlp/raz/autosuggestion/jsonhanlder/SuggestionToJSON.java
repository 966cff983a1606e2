/*
 * Builds the JSON strings an auto-suggestion client reads: full suggestion responses, initial
 * suggestions, alternate-value lists, error replies, metadata and column-property maps. Every
 * response is assembled from short keys such as "eqt" (tokens of the entered query), "sug"
 * (suggestions grouped by category code), "pc" (category codes in display order) and "tc" (table
 * name to virtual column ID to column name). Real cluster, table and column IDs never leave this
 * class as they are; each is swapped for a virtual ID through ASUtil, cached per instance, and
 * joined as cluster_table_column with an optional synonym suffix. The builders that emit "tc"
 * gather a table-to-virtual-ID map while producing tokens and resolve it to names only at the end,
 * so that map must be filled before getTableVSColumnsJSON runs.
 */
package com.zoho.nlp.raz.autosuggestion.jsonhanlder;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.autosuggestion.datastructure.ASSpan;
import com.zoho.nlp.autosuggestion.datastructure.Suggestion;
import com.zoho.nlp.autosuggestion.datastructure.SuggestionFragment;
import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.datamodel.meta.ColumnProperty;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.raz.autosuggestion.ASUtil;
import com.zoho.nlp.raz.columnvalueprocessor.ColumnValuesValidator;
import com.zoho.nlp.raz.util.RAZConstants;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.trace.LogTextColor;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.dataholder.TimeNotation;
import com.zoho.nlp.util.NLPUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Purpose: Converts suggestions and query suggestions to JSON
 */
public class SuggestionToJSON {
	private static final Logger LOGGER = Logger.getLogger(SuggestionToJSON.class.getName());
	/**
	 * Per-instance cache from a raw ID to its virtual ID. Cluster, table and column IDs all share
	 * this one map, and the key is the raw ID alone, so a cached value is reused even when a later
	 * call passes a different dbID.
	 */
	private Map<Long, Long> virualVSOrgColID = new HashMap<>();
	/**
	 * Returns the cached virtual ID for a raw ID, or asks ASUtil once and stores the answer; every
	 * virtual-ID string built in this class goes through here.
	 */
	private Long getVirtualID(Long dbID, Long columnID) {
		if (virualVSOrgColID.containsKey(columnID)) {
			return virualVSOrgColID.get(columnID);
		}
		Long virtualColumnID = ASUtil.getVirtualID(dbID, columnID);
		virualVSOrgColID.put(columnID, virtualColumnID);
		return virtualColumnID;
	}

	/**
	 * Takes the icon code from the first column's type only; the other columns in the array are
	 * not looked at, and an empty array throws on the [0] access.
	 */
	private Integer getIconType(MetaDataInfo[] colDetails) {
		ColumnType iconType = colDetails[0].getColumnType();
		return ASUtil.getColTypeCode(iconType);
	}

	/**
	 * Produces a reply with the same keys as a normal suggestion response, but with empty
	 * suggestion, category and template arrays and the message under "er", so the client can parse
	 * both the same way; "rid" is added only when a request ID is given.
	 */
	public String getSuggestionJSONForError(JSONArray tokensJSONArr, String suggestionAfter, String requestID, String exceptionMessage) throws JSONException {
		JSONObject queryJSONObject = new JSONObject();
		queryJSONObject.put("eqt", tokensJSONArr);
		queryJSONObject.put("sugaf", suggestionAfter);
		queryJSONObject.put("sug", new JSONArray());
		queryJSONObject.put("er", exceptionMessage);
		queryJSONObject.put("pc", new JSONArray());
		queryJSONObject.put("nextTemplates", new JSONArray());
		if (requestID != null) {
			queryJSONObject.put("rid", requestID);
		}
		return queryJSONObject.toString();
	}

	/**
	 * Maps each permitted column to its query name, table name and synonyms, keyed by the
	 * three-part virtual ID cluster_table_column with no synonym suffix. Null entries, columns
	 * that fail the permission check and columns without a column ID add nothing; a null array
	 * gives an empty object.
	 */
	public JSONObject getMetaDataJSON(Long dbID, MetaDataInfo[] columnDetailsList) throws JSONException {
		NLPTracer.startMethodAction("SuggestionsToJSON.getMetaDataJSON", new StringTrace(""), true);
		Long startTime = System.currentTimeMillis();
		JSONObject metaDataJSONObj = new JSONObject();
		if (columnDetailsList != null) {
			for (MetaDataInfo metaDataInfo : columnDetailsList) {
				// This permission check passes true for both flags and null for the cluster,
				// unlike the other checks in this class, which pass false, false and a
				// caller-given cluster.
				if (metaDataInfo != null && DataModelUtil.isPermissionAvailable(metaDataInfo.getIDHolder(), true, true, dbID, null)) {
					String columnName = metaDataInfo.getColumnNameUsedInQuery();
					String virtualColumnID = null;
					if (metaDataInfo.getColumnID() != null) {
						// Example: if ASUtil maps cluster 5, table 12 and column 40 to 1, 2 and 3,
						// the key becomes "1_2_3".
						virtualColumnID = getVirtualID(dbID, metaDataInfo.getClusterID()) + "_" + getVirtualID(dbID, metaDataInfo.getTableID()) + "_" + getVirtualID(dbID, metaDataInfo.getColumnID());
					}
					String tableName = metaDataInfo.getTableName();
					JSONObject columnInfoJsonObj = new JSONObject();
					columnInfoJsonObj.put("cn", columnName);
					columnInfoJsonObj.put("tn", tableName);
					String[] synonyms = metaDataInfo.getSynonyms();
					JSONArray synonymsJSONArr = new JSONArray();
					for (String synonym : synonyms) {
						synonymsJSONArr.put(synonym);
					}
					columnInfoJsonObj.put("syn", synonymsJSONArr);
					// The entry object is always built, but it is stored only when a virtual ID
					// exists, so columns without a column ID are silently left out.
					if (virtualColumnID != null) {
						metaDataJSONObj.put(virtualColumnID, columnInfoJsonObj);
					}
				}
			}
		}
		Long endTime = System.currentTimeMillis();
		NLPTracer.endMethodAction("SuggestionsToJSON.getMetaDataJSON", new StringTrace(""), startTime, endTime, TimeNotation.MILLI_SECOND, true);
		return metaDataJSONObj;
	}

	/**
	 * Chooses the display value when several columns stand behind one token; the result always
	 * comes from the first element's query name, and an empty array throws on the [0] access.
	 */
	private String getColumnValue(MetaDataInfo[] colDetails) {
		String colName = null;
		Boolean allColsOfDiffName = false;
		for (MetaDataInfo colDetail : colDetails) {
			String tempColName = colDetail.getColumnNameUsedInQuery();
			if (colName != null && !colName.equalsIgnoreCase(tempColName)) {
				allColsOfDiffName = true;
				break;
			}
		}
		if (!allColsOfDiffName) {
			return colDetails[0].getColumnNameUsedInQuery();
		}
		return colDetails[0].getColumnNameUsedInQuery().toLowerCase();
	}

	/**
	 * Joins the token values with no separator, giving the key used to drop repeated suggestions
	 * within a category; fragments "sum" and "sales" give "sumsales", so two suggestions whose
	 * pieces spell the same text count as duplicates.
	 */
	private String getTemplateFromSuggestion(List<SuggestionFragment> suggestionFragList) {
		StringBuilder templateBuilder = new StringBuilder("");
		for (SuggestionFragment suggestionFragement : suggestionFragList) {
			templateBuilder.append(suggestionFragement.getTokenValue());
		}
		return templateBuilder.toString();
	}
	/**
	 * Wraps the query-to-JSON map in an object under "querysuggestion"; each map value must be
	 * JSON object text, or the conversion throws.
	 */
	public JSONObject getInitialQuerySuggestionJSON(LinkedHashMap<String, String> queries) throws Exception {

		ASUtil.getSuggestionCategoryCode("querysuggestion");

		JSONObject querySuggestionJSON = new JSONObject();

		querySuggestionJSON.put("querysuggestion", getJSONArrayForQueryWithJSON(queries));

		return querySuggestionJSON;

	}

	/**
	 * Parses both strings and nests the query-suggestion object under the "querysuggestion" key of
	 * the auto-suggestion object, replacing any value already there; malformed input throws
	 * JSONException.
	 */
	public JSONObject mergeQuerySuggestJSONWithAutoSuggestJSON(String autoSuggestionJSONString, String querySuggestionJSONString) throws JSONException {

		JSONObject querySuggestionJSON = new JSONObject(querySuggestionJSONString);

		JSONObject autoSuggestionJSON = new JSONObject(autoSuggestionJSONString);

		autoSuggestionJSON.put("querysuggestion", querySuggestionJSON);

		return autoSuggestionJSON;
	}

	/**
	 * Returns the no-table-column UI code as soon as any column explicitly says its table should
	 * not be shown; a null answer counts as no preference, and if no column says false the
	 * caller's code is returned unchanged.
	 */
	private Integer showTableNameInUI(MetaDataInfo[] metaDataInformationArr, Integer existingCode) {

		for (MetaDataInfo metaDataInformation : metaDataInformationArr) {
			Boolean tempShowTableNameInUI = metaDataInformation.showTableInUI();
			// Only an explicit Boolean false matters here; both true and null fall through to the
			// next column.
			if (tempShowTableNameInUI != null && tempShowTableNameInUI.booleanValue() == Boolean.FALSE.booleanValue()) {
				return ASJSONConstants.UITEMPLATE_NO_TABLE_COLUMN_CODE;
			}
		}
		return existingCode;
	}

	/**
	 * True when the array is null or every holder passes the permission check, false as soon as
	 * one fails.
	 */
	private Boolean arePermittedIDHolders(IDHolder[] idHolderArr, Long dbID, Long clusterID) {
		try {
			if (idHolderArr != null) {
				for (IDHolder idHolder : idHolderArr) {
					if (!DataModelUtil.isPermissionAvailable(idHolder, Boolean.FALSE, Boolean.FALSE, dbID, clusterID)) {
						return Boolean.FALSE;
					}
				}
			}
			return Boolean.TRUE;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while checking the permission of IDHolders", e);
		}
		return Boolean.FALSE;
	}

	/**
	 * Same rule as arePermittedIDHolders but reading the holder from each MetaDataInfo: null array
	 * passes, the first denial or any exception gives false.
	 */
	private Boolean arePermittedMetaDataInfo(MetaDataInfo[] metaDataInfoArr, Long dbID, Long clusterID) {
		try {
			if (metaDataInfoArr != null) {
				for (MetaDataInfo metaDataInfo : metaDataInfoArr) {
					if (!DataModelUtil.isPermissionAvailable(metaDataInfo.getIDHolder(), Boolean.FALSE, Boolean.FALSE, dbID, clusterID)) {
						return false;
					}
				}
			}
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while checking the permission of IDHolders", e);
		}
		return Boolean.FALSE;
	}

	/**
	 * Get Suggestions in JSON format
	 */
	public String getSuggestionsJSON(Map<String, Set<Suggestion>> categoryWiseSuggestions, ASSpan[] asSpans, Map<Span, List<MetaDataInfo>> spanLocationCombinationMap, String suggestionsAfter, boolean extraSpaceRequired, int suggestionStartIndex, String template, String stdTemplate, String[] nextTemplates, StringBuilder templatesMessage, String optionalMessage, String requestID, Long zdbid, Long clusterId) throws JSONException, Exception {

		// Walks each category's suggestions, turns every permitted fragment into a token object
		// with space tokens between words, then adds the entered-query tokens, the table-to-column
		// names, optional tracer data and the request ID. The returned string is the serialized
		// response object.
		NLPTracer.startMethodAction("SuggestionToJSON.getSuggestionsJSON", new StringTrace(""));
		Long startTotalTime = System.currentTimeMillis();

		// Insertion-ordered, so category codes keep the order in which a category first produced a
		// surviving suggestion; that order becomes both the "sug" keys and the "pc" list. Two
		// category names with the same code share one array.
		Map<Integer, JSONArray> categoryCodeWiseSuggestions = new LinkedHashMap<Integer, JSONArray>();

		JSONObject categoryWiseSuggestionJSON = new JSONObject();

		Iterator categoryWiseSuggestionsIterator = categoryWiseSuggestions.entrySet().iterator();

		JSONArray prirotizedCategories = new JSONArray();

		int totalSuggCounter = 0;

		// Collects every virtual column ID written into suggestion and query tokens, grouped by
		// table name, so the "tc" section can name exactly those columns.
		Map<String, Set<String>> tableVSVirtualColumns = new HashMap<String, Set<String>>();

		while (categoryWiseSuggestionsIterator.hasNext()) {
			Entry<String, Set<Suggestion>> entry = (Entry) categoryWiseSuggestionsIterator.next();
			String suggestionCategory = entry.getKey();
			Integer suggestionCategoryCode = ASUtil.getSuggestionCategoryCode(suggestionCategory);
			Set<Suggestion> categorySuggestions = entry.getValue();
			totalSuggCounter += categorySuggestions.size();
			// Duplicate detection is per category; the same text may still appear once under each
			// of several categories.
			Set<String> exisingRawSuggestions = new HashSet<String>();

			for (Suggestion suggestion : categorySuggestions) {
				List<SuggestionFragment> suggestionFragList = suggestion.getSuggestionFragList();
				// A suggestion whose concatenated text was already seen in this category is
				// skipped before any token is built.
				String rawSuggestion = getTemplateFromSuggestion(suggestionFragList);
				if (exisingRawSuggestions.contains(rawSuggestion)) {
					continue;
				} else {
					exisingRawSuggestions.add(rawSuggestion);
				}
				JSONArray suggestionsTokensJSONArr = new JSONArray();

				Integer iconType = null, uiTemplateCode = null;
				String additionalInformationTemplate = null;

				for (int j = 0; j < suggestionFragList.size(); j++) {

					SuggestionFragment wordSuggestion = suggestionFragList.get(j);

					String suggestionType = wordSuggestion.getTokenType();
					Integer suggestionTypeCode = ASUtil.getTemplateCode(suggestionType);

					String suggestionValue = wordSuggestion.getTokenValue();

					MetaDataInfo[] metaDataInfoArr = wordSuggestion.getColumnsInfo();
					// A fragment whose columns are not all permitted is left out on its own; the
					// rest of the suggestion is still emitted without it.
					IDHolder[] idHolderArr = RAZUtil.getIDHolders(metaDataInfoArr);
					if (!arePermittedIDHolders(idHolderArr, zdbid, clusterId)) {
						continue;
					}

					// The first fragment that yields a template fixes it for the whole suggestion,
					// because getTemplateType returns any non-null existing value unchanged.
					additionalInformationTemplate = getTemplateType(suggestionType, additionalInformationTemplate, idHolderArr);
					uiTemplateCode = ASUtil.getUITemplateCode(additionalInformationTemplate);

					// A comma without extra space drops the whole suggestion
					if (!extraSpaceRequired && suggestionValue.equals(",")) {
						suggestionsTokensJSONArr = new JSONArray();
						break;
					}

					// Spacing rule: the first fragment gets a leading space only when
					// extraSpaceRequired is set, every later non-comma fragment gets one, and a
					// comma never does. With extra space on, "sales" "," "region" gives space,
					// sales, comma, space, region.
					if ((j == 0) && (suggestionValue.equals(",") == false)) {
						if (extraSpaceRequired) {
							JSONObject jsonObj = getJSONForSpace();
							suggestionsTokensJSONArr.put(jsonObj);
						}
					} else if (suggestionValue.equals(",") == false) {
						JSONObject jsonObj = getJSONForSpace();
						suggestionsTokensJSONArr.put(jsonObj);
					}

					JSONObject jsonObject = new JSONObject();

					JSONArray virtualColIDArr = new JSONArray();

					// Fills virtualColIDArr with four-part IDs that end in each column's synonym
					// index and records them per table for "tc"; holders without a column ID add
					// nothing, so the array can stay empty.
					updateColumnIDJSONArr(RAZUtil.getIDHoldersWithSynonymIndex(metaDataInfoArr), virtualColIDArr, tableVSVirtualColumns, zdbid);

					jsonObject.put("tt", suggestionTypeCode);
					jsonObject.put("tv", suggestionValue);

					// Every case that has column IDs writes them under "cid"; without IDs most
					// cases mark the token with "itv" instead. "tv" set just above may be replaced
					// here by the column's query name.
					switch (suggestionType) {
					case "column":
						if (virtualColIDArr.length() > 0) {
							jsonObject.put("cid", virtualColIDArr);
							jsonObject.put("asp", areAlternateSuggestionsPossible(suggestionType));
							if (virtualColIDArr.length() == 1) {
								jsonObject.put("tv", metaDataInfoArr[0].getColumnNameUsedInQuery());
							} else {
								jsonObject.put("tv", getColumnValue(metaDataInfoArr));
							}
							iconType = getIconType(metaDataInfoArr);
							// The UI code worked out from the template can be overridden here for
							// this fragment; the next fragment recomputes it, so the value stored
							// for the suggestion comes from the last permitted fragment.
							uiTemplateCode = showTableNameInUI(metaDataInfoArr, uiTemplateCode);
						} else {
							jsonObject.put("itv", true);
							jsonObject.put("asp", ASJSONConstants.ASP_FALSE);
						}
						break;
					case "dimension":
					case "measure":
						if (virtualColIDArr.length() > 0) {
							jsonObject.put("cid", virtualColIDArr);
							jsonObject.put("asp", areAlternateSuggestionsPossible(suggestionType));
							if (virtualColIDArr.length() == 1) {
								jsonObject.put("tv", metaDataInfoArr[0].getColumnNameUsedInQuery());
							} else {
								jsonObject.put("tv", getColumnValue(metaDataInfoArr));
							}
							iconType = getIconType(metaDataInfoArr);
							uiTemplateCode = showTableNameInUI(metaDataInfoArr, uiTemplateCode);
						} else {
							jsonObject.put("itv", true);
							jsonObject.put("asp", ASJSONConstants.ASP_FALSE);
						}
						break;
					// Unlike column, dimension and measure, a criteria key with several columns
					// keeps the fragment's own text, and one without IDs still allows alternates.
					case "criteriaKey":
						if (virtualColIDArr.length() > 0) {
							jsonObject.put("cid", virtualColIDArr);
							jsonObject.put("asp", areAlternateSuggestionsPossible(suggestionType));
							if (virtualColIDArr.length() == 1) {
								jsonObject.put("tv", metaDataInfoArr[0].getColumnNameUsedInQuery());
							}
							iconType = getIconType(metaDataInfoArr);
							uiTemplateCode = showTableNameInUI(metaDataInfoArr, uiTemplateCode);
						} else {
							jsonObject.put("itv", true);
							jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
						}
						break;
					// Criteria and date criteria tokens with columns are marked as data values
					// with "isData" and always allow alternates.
					case "criteria":
						if (virtualColIDArr.length() > 0) {
							jsonObject.put("cid", virtualColIDArr);
							jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
							jsonObject.put("isData", true);
						} else {
							jsonObject.put("itv", true);
							jsonObject.put("asp", ASJSONConstants.ASP_FALSE);
						}
						break;
					case "datecriteria":
						if (virtualColIDArr.length() > 0) {
							jsonObject.put("cid", virtualColIDArr);
							jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
							jsonObject.put("isData", true);
						} else {
							jsonObject.put("asp", ASJSONConstants.ASP_FALSE);
						}
						break;
					// Date functions always carry "cid", even when the array is empty, and always
					// allow alternates.
					case "datefunction":
						jsonObject.put("cid", virtualColIDArr);
						jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
						break;
					default:
						jsonObject.put("asp", areAlternateSuggestionsPossible(suggestionType));
					}

					// The comma stays in the token list so positions line up, but the client is
					// told not to display it.
					if (suggestionValue.equals(",")) {
						jsonObject.put("hideToken", true);
					}

					suggestionsTokensJSONArr.put(jsonObject);
				}
				JSONObject tokensJONObject = new JSONObject();
				// An empty token array means the suggestion was dropped by the comma rule or had
				// no permitted fragment, so nothing is added for it.
				if (suggestionsTokensJSONArr.length() > 0) {
					tokensJONObject.put("tk", suggestionsTokensJSONArr);
					if (iconType != null) {
						tokensJONObject.put("ic", iconType);
					}
					if (uiTemplateCode != null) {
						tokensJONObject.put("ut", uiTemplateCode);
					}
					if (tokensJONObject.length() > 0) {
						// The category's array is created on its first surviving suggestion, so
						// categories whose suggestions were all dropped never appear in "sug" or
						// "pc".
						if (categoryCodeWiseSuggestions.containsKey(suggestionCategoryCode)) {
							categoryCodeWiseSuggestions.get(suggestionCategoryCode).put(tokensJONObject);
						} else {
							JSONArray tempSuggestionsJSONArray = new JSONArray();
							tempSuggestionsJSONArray.put(tokensJONObject);
							categoryCodeWiseSuggestions.put(suggestionCategoryCode, tempSuggestionsJSONArray);
						}
					}
				}
			}
		}

		// building JSON based on categoriesWise priority.
		Iterator suggIterator = categoryCodeWiseSuggestions.entrySet().iterator();
		// Category codes become string keys of the "sug" object.
		while (suggIterator.hasNext()) {
			Entry<Integer, JSONArray> suggEntry = (Entry) suggIterator.next();
			Integer categoryCode = suggEntry.getKey();
			JSONArray categories = suggEntry.getValue();
			categoryWiseSuggestionJSON.put(categoryCode + "", categories);
		}

		// The priority list is the map's insertion order, written as strings.
		Set<Integer> prioritizedCategories = categoryCodeWiseSuggestions.keySet();

		for (Integer category : prioritizedCategories) {
			prirotizedCategories.put(category + "");
		}

		JSONObject queryJSONObject = new JSONObject();

		// The entered-query tokens also add their column IDs to tableVSVirtualColumns, so this
		// call must come before the "tc" section is built.
		JSONArray enteredQueryJSONArr = getCurrentQueryJSON(asSpans, spanLocationCombinationMap, tableVSVirtualColumns, zdbid, clusterId);

		queryJSONObject.put("eqt", enteredQueryJSONArr);

		queryJSONObject.put("sug", categoryWiseSuggestionJSON);

		// Resolves every collected virtual ID back to a column name, grouped by table.
		queryJSONObject.put("tc", getTableVSColumnsJSON(tableVSVirtualColumns, zdbid));

		queryJSONObject.put("sugaf", suggestionsAfter);

		queryJSONObject.put("pc", prirotizedCategories);
		// Template details are added only when the tracer is enabled; nextTemplates must then be
		// non-null, since its length is read.
		if (NLPUtil.canUseNLPTracer()) {
			queryJSONObject.put("template", template);

			queryJSONObject.put("stdTemplate", stdTemplate);
			
			JSONArray nextTemplatesJSONArr = new JSONArray();
			for (int i = 0; i < nextTemplates.length; i++) {
				nextTemplatesJSONArr.put(nextTemplates[i]);
			}
			queryJSONObject.put("nextTemplates", nextTemplatesJSONArr);
		}
		
		// In testing mode a map from each query token's column ID to its table and column names is
		// added.
		if (RAZUtil.isNLPReportsInTestingMode()) {
			queryJSONObject.put("columnIDMeta", getTableAndColumnNameForASSpans(enteredQueryJSONArr, zdbid));
		}

		if (optionalMessage != null) {
			queryJSONObject.put("er", optionalMessage);
		}

		if (requestID != null) {
			queryJSONObject.put("rid", requestID);
		}

		queryJSONObject.toString();
		Long endTotalTime = System.currentTimeMillis();
		NLPTracer.endMethodAction("SuggestionToJSON.getSuggestionsJSON", new StringTrace(""), startTotalTime, endTotalTime, TimeNotation.MILLI_SECOND, false);
		// The tracer output is read after the method's end action is recorded, so the timing of
		// this method itself appears in it; index 1 is the time log and index 0 the trace.
		final String[] nlpTracers = NLPTracer.getHTMLTraceString();
		if (nlpTracers != null && nlpTracers.length >= 2) {
			queryJSONObject.put("timelog", nlpTracers[1]);
			queryJSONObject.put("nlptrace", nlpTracers[0]);
		}
		return queryJSONObject.toString();
	}

	/**
	 * Writes one four-part virtual ID per holder, ending in the holder's synonym index, into the
	 * given array and into the table map. Holders without a column ID are skipped, and an ID whose
	 * metadata lookup returns null is still put in the array but not in the table map.
	 */
	private void updateColumnIDJSONArr(List<Pair<IDHolder, Byte>> idHoldersVSSynonymIndexes, JSONArray virtualColsJSONArray, Map<String, Set<String>> tableVSVirtualCols, Long dbID) throws Exception {
		if (idHoldersVSSynonymIndexes != null) {
			for (Pair<IDHolder, Byte> idHolderVSSynonymIndex : idHoldersVSSynonymIndexes) {
				IDHolder idHolder = idHolderVSSynonymIndex.getFirst();
				byte synonymIndex = idHolderVSSynonymIndex.getSecond();
				if (idHolder.getColumnID() != null) {
					// Example: virtual IDs 1, 2 and 3 with synonym index 0 give "1_2_3_0".
					String virtualID = getVirtualID(dbID, idHolder.getClusterID()) + "_" + getVirtualID(dbID, idHolder.getTableID()) + "_" + getVirtualID(dbID, idHolder.getColumnID()) + "_" + synonymIndex;
					virtualColsJSONArray.put(virtualID);
					// The table name comes from a fresh metadata lookup rather than from the
					// holder, so the grouping uses the data model's current table for that column.
					MetaDataInfo metaDataInformation = DataModelAPI.getMetaCandidate(dbID, idHolder.getClusterID(), idHolder.getTableID(), idHolder.getColumnID());
					if (metaDataInformation != null) {
						String tableName = metaDataInformation.getTableName();
						if (tableVSVirtualCols.containsKey(tableName)) {
							tableVSVirtualCols.get(tableName).add(virtualID);
						} else {
							Set<String> virtualColIDS = new HashSet<String>();
							virtualColIDS.add(virtualID);
							tableVSVirtualCols.put(tableName, virtualColIDS);
						}
					}
				}
			}
		}
	}

	/**
	 * Same as the synonym-index overload, but with no index known every ID ends in "-1", for
	 * example "1_2_3_-1".
	 */
	private void updateColumnIDJSONArr(IDHolder[] colDetails, JSONArray virtualColsJSONArray, Map<String, Set<String>> tableVSVirtualCols, Long dbID) throws Exception {
		if (colDetails != null) {
			for (IDHolder idHolder : colDetails) {
				if (idHolder.getColumnID() != null) {
					String virtualID = getVirtualID(dbID, idHolder.getClusterID()) + "_" + getVirtualID(dbID, idHolder.getTableID()) + "_" + getVirtualID(dbID, idHolder.getColumnID()) + "_" + "-1";
					virtualColsJSONArray.put(virtualID);
					MetaDataInfo metaDataInformation = DataModelAPI.getMetaCandidate(dbID, idHolder.getClusterID(), idHolder.getTableID(), idHolder.getColumnID());
					if (metaDataInformation != null) {
						String tableName = metaDataInformation.getTableName();
						if (tableVSVirtualCols.containsKey(tableName)) {
							tableVSVirtualCols.get(tableName).add(virtualID);
						} else {
							Set<String> virtualColIDS = new HashSet<String>();
							virtualColIDS.add(virtualID);
							tableVSVirtualCols.put(tableName, virtualColIDS);
						}
					}
				}
			}
		}
	}

	/**
	 * Convenience form with no template fixed yet.
	 */
	private String getTemplateType(String tokenType, IDHolder[] idHolderArr) {
		return getTemplateType(tokenType, null, idHolderArr);
	}

	/**
	 * Returns the existing template when one is given; otherwise dimension, measure and
	 * criteriaKey map to "table", the criteria, topbottom and datefunction types map to
	 * "tableAndColumn", and anything else, a null type or an empty holder array gives null.
	 */
	private String getTemplateType(String tokenType, String existingTemplate, IDHolder[] idHolderArr) {
		if (existingTemplate != null) {
			return existingTemplate;
		}
		if ((tokenType != null) && (idHolderArr.length > 0)) {
			if (tokenType.equals("dimension") || tokenType.equals("measure") || tokenType.equals("criteriaKey")) {
				existingTemplate = "table";
				return existingTemplate;
			}
			if (tokenType.equals("datecriteria") || tokenType.equals("numericcriteria") || tokenType.equals("criteria") || tokenType.equals("topbottom") || tokenType.equals("datefunction")) {
				existingTemplate = "tableAndColumn";
				return existingTemplate;
			}
		}
		return null;
	}

	/**
	 * Tells the client whether alternates can be offered for a token type; only the listed column,
	 * function, report-type and sort types give ASP_TRUE, and null or any other type gives
	 * ASP_FALSE.
	 */
	private Integer areAlternateSuggestionsPossible(String tokenType) {
		if (tokenType != null) {
			if (tokenType.equals("dimension") || tokenType.equals("measure") || tokenType.equals("column") || tokenType.equals("function") || tokenType.equals("datefunction") || tokenType.equals("criteriaKey") || tokenType.equals("windowfunction") || tokenType.equals("reporttype") || tokenType.equals("sort")) {
				return ASJSONConstants.ASP_TRUE;
			}
		}
		return ASJSONConstants.ASP_FALSE;
	}

	/**
	 * Builds the suggestions shown before anything is typed: column entries split into measure,
	 * dimension or misc, then fixed lists of date functions, measure functions and top/bottom
	 * criteria. The caller's startTime closes the overall "ASEngine" timing span here, so this is
	 * the last step of that request.
	 */
	public String getInitialSuggestionsJSON(Map<String, List<MetaDataInfo>> deDuplicatedLocationMap, String[] measureFunctions, String[] dateFunctions, String[] topBotCriteria, JSONObject metaData, Long dbID, Long startTime) throws JSONException, Exception {
		NLPTracer.startMethodAction("SuggestionToJSON.getInitialSuggestionsJSON", new StringTrace(""), true, LogTextColor.BLUE);
		Long startJSONConvTime = System.currentTimeMillis();
		JSONObject queryJSONObject = new JSONObject();

		JSONArray measureSuggestionsJSONArr = new JSONArray();
		JSONArray dimensionSuggestionsJSONArr = new JSONArray();
		JSONArray miscSuggestionsJSONArr = new JSONArray();
		JSONArray prirotizedCategories = new JSONArray();

		Iterator iterator = deDuplicatedLocationMap.entrySet().iterator();
		Map<String, Set<String>> tableVSVirtualColumns = new HashMap<String, Set<String>>();
		while (iterator.hasNext()) {
			// The raw cast assumes the map values are ArrayLists at run time; another List type
			// would throw ClassCastException.
			Entry<String, ArrayList<MetaDataInfo>> entry = (Entry) iterator.next();
			ArrayList<MetaDataInfo> metaDataInfoList = entry.getValue();
			IDHolder[] idHolders = RAZUtil.getIDHolders(metaDataInfoList.toArray(new MetaDataInfo[metaDataInfoList.size()]));
			List<Pair<IDHolder, Byte>> idHoldersVSSynonymIndex = RAZUtil.getIDHoldersWithSynonymIndex(metaDataInfoList.toArray(new MetaDataInfo[metaDataInfoList.size()]));
			// An entry with any non-permitted column is dropped whole.
			if (!arePermittedIDHolders(idHolders, dbID, null)) {
				continue;
			}
			Integer iconType = null;
			String tokenType = null;
			Integer tokenTypeCode = null;
			Boolean isValidTokenType = true;

			JSONArray columnIDArr = new JSONArray();
			// The column IDs are computed once per entry and shared by every token built for it.
			updateColumnIDJSONArr(idHoldersVSSynonymIndex, columnIDArr, tableVSVirtualColumns, dbID);
			for (int i = 0; i < metaDataInfoList.size(); i++) {

				MetaDataInfo columnDetails = metaDataInfoList.get(i);

				if (DataModelUtil.isPermissionAvailable(columnDetails.getIDHolder(), Boolean.FALSE, Boolean.FALSE, dbID, null)) {
					Integer tempTokenType = null;
					if (isValidTokenType) {
						// Numeric, decimal, currency and percent columns are measures; every other
						// column type is a dimension.
						if (columnDetails.getColumnType() == ColumnType.NUMBER || columnDetails.getColumnType() == ColumnType.POSITIVE_NUMBER || columnDetails.getColumnType() == ColumnType.DECIMAL_NUMBER || columnDetails.getColumnType() == ColumnType.CURRENCY || columnDetails.getColumnType() == ColumnType.PERCENT) {
							tempTokenType = ASJSONConstants.TYPE_MEASURE_CODE;
						} else {
							tempTokenType = ASJSONConstants.TYPE_DIMENSION_CODE;
						}
					}

					// The first permitted column fixes both the token type name and its code for
					// this entry.
					if (tokenType == null && tempTokenType != null) {
						tokenType = ASUtil.getTemplate(tempTokenType);
						tokenTypeCode = tempTokenType;
					} else if (tempTokenType != null && !tokenType.equals(tempTokenType)) {
						isValidTokenType = false;
						break;
					}
				}

				// One token object is built per column in the entry, each carrying the whole
				// entry's column ID array.
				JSONObject measureSuggestionsJSON = new JSONObject();

				measureSuggestionsJSON.put("cid", columnIDArr);

				if (columnIDArr.length() == 1) {
					measureSuggestionsJSON.put("tv", metaDataInfoList.get(0).getColumnNameUsedInQuery());
				} else {
					measureSuggestionsJSON.put("tv", getColumnValue(metaDataInfoList.toArray(new MetaDataInfo[metaDataInfoList.size()])));
				}

				String additionalInformationTemplate = getTemplateType(tokenType, idHolders);
				Integer uiTemplateCode = ASUtil.getUITemplateCode(additionalInformationTemplate);

				if (tokenType != null) {

					measureSuggestionsJSON.put("tt", tokenTypeCode);

					measureSuggestionsJSON.put("asp", areAlternateSuggestionsPossible(tokenType));
				} else {

					measureSuggestionsJSON.put("asp", ASJSONConstants.ASP_FALSE);
				}
				JSONArray tokenJSONArray = new JSONArray();
				tokenJSONArray.put(measureSuggestionsJSON);

				// The icon again comes from the entry's first column only.
				if (metaDataInfoList.size() > 0) {
					iconType = getIconType(metaDataInfoList.toArray(new MetaDataInfo[metaDataInfoList.size()]));
				}

				JSONObject tokensJSONObject = new JSONObject();
				tokensJSONObject.put("tk", tokenJSONArray);

				if (uiTemplateCode != null) {
					tokensJSONObject.put("ut", uiTemplateCode);
				}
				if (iconType != null) {
					tokensJSONObject.put("ic", iconType);
				}

				// The token type decides which list receives the suggestion; types other than
				// measure and dimension go to misc.
				switch (tokenType) {
				case "measure":
					measureSuggestionsJSONArr.put(tokensJSONObject);
					break;
				case "dimension":
					dimensionSuggestionsJSONArr.put(tokensJSONObject);
					break;
				default:
					miscSuggestionsJSONArr.put(tokensJSONObject);
				}
			}
		}

		JSONObject categoryWiseSuggestions = new JSONObject();

		// Fixed category order: measure, dimension, date function, function, top/bottom, misc;
		// each is listed in "pc" only when it has entries, and here the codes are stored as
		// integers rather than strings.
		if (measureSuggestionsJSONArr.length() > 0) {
			Integer suggestionCategoryCode = ASUtil.getSuggestionCategoryCode("measure");
			prirotizedCategories.put(suggestionCategoryCode);
			categoryWiseSuggestions.put(suggestionCategoryCode + "", measureSuggestionsJSONArr);
		}
		if (dimensionSuggestionsJSONArr.length() > 0) {
			Integer suggestionCategoryCode = ASUtil.getSuggestionCategoryCode("dimension");
			prirotizedCategories.put(suggestionCategoryCode);
			categoryWiseSuggestions.put(suggestionCategoryCode + "", dimensionSuggestionsJSONArr);
		}

		// The three default arrays must be non-null, because their lengths are read directly.
		if (dateFunctions.length > 0) {
			Integer suggestionCategoryCode = ASUtil.getSuggestionCategoryCode("datefunction");
			prirotizedCategories.put(suggestionCategoryCode);
			categoryWiseSuggestions.put(suggestionCategoryCode + "", getJSONForDefaultEntities("datefunction", dateFunctions));
		}
		if (measureFunctions.length > 0) {
			Integer suggestionCategoryCode = ASUtil.getSuggestionCategoryCode("function");
			prirotizedCategories.put(suggestionCategoryCode);
			categoryWiseSuggestions.put(suggestionCategoryCode + "", getJSONForDefaultEntities("function", measureFunctions));
		}

		if (topBotCriteria.length > 0) {
			Integer suggestionCategoryCode = ASUtil.getSuggestionCategoryCode("topbottom");
			prirotizedCategories.put(suggestionCategoryCode);
			categoryWiseSuggestions.put(suggestionCategoryCode + "", getJSONForDefaultEntities("topbottom", topBotCriteria));
		}

		if (miscSuggestionsJSONArr.length() > 0) {
			Integer suggestionCategoryCode = ASUtil.getSuggestionCategoryCode("misc");
			prirotizedCategories.put(suggestionCategoryCode);
			categoryWiseSuggestions.put(suggestionCategoryCode + "", miscSuggestionsJSONArr);
		}

		// The metadata object from the caller is passed through under "md" as given.
		queryJSONObject.put("sug", categoryWiseSuggestions);

		queryJSONObject.put("md", metaData);

		queryJSONObject.put("pc", prirotizedCategories);
		queryJSONObject.put("tc", getTableVSColumnsJSON(tableVSVirtualColumns, dbID));
		Long endJSONConvTime = System.currentTimeMillis();
		NLPTracer.endMethodAction("SuggestionToJSON.getInitialSuggestionsJSON", new StringTrace(""), startJSONConvTime, endJSONConvTime,
				TimeNotation.MILLI_SECOND, true, LogTextColor.BLUE);

		// Uses the caller's start time, so this span measures the whole engine run up to the end
		// of JSON conversion.
		NLPTracer.endMethodAction("ASEngine", new StringTrace(""), startTime, endJSONConvTime, TimeNotation.MILLI_SECOND,
				true, LogTextColor.RED);

		// When the tracer is enabled both trace strings are read by index, so the tracer must
		// return at least two.
		if (NLPUtil.canUseNLPTracer()) {
			final String[] nlpTracers = NLPTracer.getHTMLTraceString();
			queryJSONObject.put("nlptrace", nlpTracers[0]);
			queryJSONObject.put("timelog", nlpTracers[1]);
		}

		return queryJSONObject.toString();
	}

	/**
	 * A single-space token the client shows between words; type "other" and no alternates.
	 */
	public JSONObject getJSONForSpace() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("tt", ASJSONConstants.TYPE_OTHER_CODE);
		jsonObject.put("tv", " ");
		jsonObject.put("asp", areAlternateSuggestionsPossible(null));
		return jsonObject;
	}

	/**
	 * Form used when the caller does not need the table-to-columns map.
	 */
	public void updateColsIDJSON(Long dbID, MetaDataInfo[] colsDetails, JSONArray columnArr) {
		updateColsIDJSON(dbID, colsDetails, columnArr, new HashMap<String, Set<String>>());
	}

	/**
	 * Writes a four-part virtual ID for each column with a column ID, ending in the column's own
	 * index, and records it under the column's table name; the table name is taken from the
	 * MetaDataInfo, with no data-model lookup.
	 */
	public void updateColsIDJSON(Long dbID, MetaDataInfo[] colsDetails, JSONArray columnArr, Map<String, Set<String>> tableVSColumns) {

		for (int i = 0; i < colsDetails.length; i++) {
			if (colsDetails[i].getColumnID() != null) {
				// Example: virtual IDs 1, 2 and 3 with index 2 give "1_2_3_2"; a column with a
				// null column ID is skipped entirely.
				String virtualColumnID = getVirtualID(dbID, colsDetails[i].getClusterID()) + "_" + getVirtualID(dbID, colsDetails[i].getTableID()) + "_" + getVirtualID(dbID, colsDetails[i].getColumnID()) + "_" + colsDetails[i].getIndex();
				columnArr.put(virtualColumnID);
				String tableName = colsDetails[i].getTableName();
				if (tableVSColumns.containsKey(tableName)) {
					tableVSColumns.get(tableName).add(virtualColumnID);
				} else {
					Set<String> virtualColIDs = new HashSet<String>();
					virtualColIDs.add(virtualColumnID);
					tableVSColumns.put(tableName, virtualColIDs);
				}
			}
		}
	}

	/**
	 * Turns the spans of the entered query into token objects: type code, text, "vt" for valid
	 * tokens and, when all its columns are permitted, column IDs, validity and alternate flags
	 * chosen by span type. Every span yields exactly one token, so positions match the query; IDs
	 * written here are also recorded in tableVSColumns for "tc".
	 */
	public JSONArray getCurrentQueryJSON(ASSpan[] asSpans,
			Map<Span, List<MetaDataInfo>> spanLocationCombinationMap,
			Map<String, Set<String>> tableVSColumns,
			Long zdbid, Long clusterId) throws JSONException, Exception {

		JSONArray jsonArray = new JSONArray();
		for (ASSpan asSpan : asSpans) {
			JSONObject jsonObject = new JSONObject();
			// A span's own metadata wins; the location map is consulted only when the span carries
			// none.
			MetaDataInfo[] multiMetaDataInformation = getColsDetailsFromMappedColsDetails(spanLocationCombinationMap, asSpan);
			// When the columns are not all permitted, only "vt", "tt" and "tv" are written for the
			// span.
			if (arePermittedMetaDataInfo(multiMetaDataInformation, zdbid, clusterId)) {
				// Column IDs are written only for valid tokens; with no columns at all, the span's
				// synonym flag decides between "isSynonym" and "itv", and a null flag writes
				// neither.
				if (asSpan.getSpanType().equals("dimension") || asSpan.getSpanType().equals("measure") || asSpan.getSpanType().equals("criteriaKey")) {
					if (multiMetaDataInformation.length > 0 && asSpan.isValidToken()) {
						JSONArray columnArr = new JSONArray();
						updateColsIDJSON(zdbid, multiMetaDataInformation, columnArr, tableVSColumns);
						jsonObject.put("cid", columnArr);
					} else if (multiMetaDataInformation.length == 0) {
						Boolean isSynonym = asSpan.isSynonym();
						if (isSynonym != null) {
							if (isSynonym) {
								jsonObject.put("isSynonym", true);
							} else {
								jsonObject.put("itv", true);
							}
						}
					}
					// Criteria keys get ASP_FALSE here, even though the suggestion builder allows
					// alternates for them.
					if (!asSpan.getSpanType().equals("criteriaKey")) {
						jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
					} else {
						jsonObject.put("asp", ASJSONConstants.ASP_FALSE);
					}
				} else if (asSpan.getSpanType().equals("datecriteria")) {
					if (multiMetaDataInformation.length > 0) {
						JSONArray columnArr = new JSONArray();
						updateColsIDJSON(zdbid, multiMetaDataInformation, columnArr, tableVSColumns);
						jsonObject.put("cid", columnArr);
					} else {
						jsonObject.put("itv", true);
					}
					jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
				} else if (asSpan.getSpanType().equals("criteria")) {
					
					// When column-data validation is on, only columns that actually hold the
					// span's value are kept, which can shrink the array to empty and turn the
					// token into "itv".
					if (RAZUtil.canUseReportsColumnDataForAutoSuggestValidation()) {
						multiMetaDataInformation = ColumnValuesValidator.getMetaDataInformationThatHaveTargetData(multiMetaDataInformation, asSpan.getSpanValue(), asSpan, zdbid, clusterId);
					}

					if (multiMetaDataInformation.length > 0) {

						JSONArray columnArr = new JSONArray();
						// For invalid criteria tokens "cid" is still written, but as an empty
						// array.
						if (asSpan.isValidToken()) {
							updateColsIDJSON(zdbid, multiMetaDataInformation, columnArr, tableVSColumns);
						}
						jsonObject.put("cid", columnArr);
						jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
						jsonObject.put("isData", true);
					} else {
						jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
						jsonObject.put("itv", true);
					}
					if (asSpan.isValidToken()) {
						asSpan.setValidToken(true);
					}
				} else if (asSpan.getSpanType().equals("datefunction")) {
					if (multiMetaDataInformation != null && multiMetaDataInformation.length > 0) {
						JSONArray columnArr = new JSONArray();
						updateColsIDJSON(zdbid, multiMetaDataInformation, columnArr, tableVSColumns);
						jsonObject.put("cid", columnArr);
					}
					jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
				} else if (asSpan.getSpanType().equals("function")) {
					jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
				} else if (asSpan.getSpanType().equals("reporttype") || asSpan.getSpanType().equals("sort")) {
					jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
				} else {
					jsonObject.put("asp", areAlternateSuggestionsPossible(asSpan.getSpanType()));
				}
			}

			// Validity is flagged even when the permission check failed above.
			if (asSpan.isValidToken()) {
				jsonObject.put("vt", true);
			}
			// Type code and text are always written last, whatever branch ran.
			jsonObject.put("tt", ASUtil.getTemplateCode(asSpan.getSpanType()));
			jsonObject.put("tv", asSpan.getSpanValue());
			jsonArray.put(jsonObject);
		}

		return jsonArray;
	}

	/**
	 * Returns the span's own metadata when it has any; otherwise looks up the map with a Span
	 * rebuilt from the span's start, end and type with probability 1.0, and gives an empty array
	 * on no match. The span's metadata array must be non-null.
	 */
	private MetaDataInfo[] getColsDetailsFromMappedColsDetails(Map<Span, List<MetaDataInfo>> spanLocationCombinationMap, ASSpan asSpan) {
		ArrayList<MetaDataInfo> targetLocationList = new ArrayList<MetaDataInfo>();
		Span span = new Span(asSpan.getStart(), asSpan.getEnd(), asSpan.getSpanType(), 1.0D);
		if (asSpan.getMetaInfo().length > 0) {
			return asSpan.getMetaInfo();
		}

		if (spanLocationCombinationMap.containsKey(span)) {
			targetLocationList.addAll(spanLocationCombinationMap.get(span));
		}
		return targetLocationList.toArray(new MetaDataInfo[targetLocationList.size()]);
	}

	/**
	 * Builds the reply listing alternate columns for the token at targetPosition: the entered
	 * query under "eqt", one single-token suggestion per permitted candidate entry under one
	 * category, plus the target position and the start and end indexes of the text to replace.
	 * Here "tp" is written as a string and "ssi" and "sei" as numbers.
	 */
	public String getAlternateColumnsSuggestionJSON(ASSpan[] asSpans, String targetTokenType, String suggestionCategory, int targetPosition, Map<String, List<MetaDataInfo>> refinedLocationMap, int suggestionStartIndex, int suggestionEndIndex, Long dbID, String requestID) throws JSONException, Exception {

		Integer suggestionCategoryCode = ASUtil.getSuggestionCategoryCode(suggestionCategory);
		Map<String, Set<String>> tableVSVirtualColumns = new HashMap<String, Set<String>>();
		JSONObject completeSuggestionsJSON = new JSONObject();
		JSONArray tokensJSONArr = new JSONArray();

		for (ASSpan asSpan : asSpans) {
			JSONObject jsonObject = new JSONObject();
			JSONArray colIDArr = new JSONArray();
			if (asSpan.getSpanType().equals("dimension") || asSpan.getSpanType().equals("measure") || asSpan.getSpanType().equals("criteriaKey")) {
				MetaDataInfo[] columnDetails = asSpan.getMetaInfo();
				// Query tokens carry a column ID only when their span resolved to exactly one
				// column, and that ID has three parts with no synonym suffix.
				if (columnDetails != null && columnDetails.length == 1) {
					MetaDataInfo topMostColumnDetails = columnDetails[0];
					Long columnID = topMostColumnDetails.getColumnID();
					if (columnID != null) {
						String virtualColumnID = getVirtualID(dbID, columnDetails[0].getClusterID()) + "_" + getVirtualID(dbID, columnDetails[0].getTableID()) + "_" + getVirtualID(dbID, columnDetails[0].getColumnID());
						colIDArr.put(virtualColumnID);
					}
				}
			}
			jsonObject.put("cid", colIDArr);
			jsonObject.put("tt", ASUtil.getTemplateCode(asSpan.getSpanType()));
			jsonObject.put("tv", asSpan.getSpanValue());
			jsonObject.put("asp", areAlternateSuggestionsPossible(asSpan.getSpanType()));
			tokensJSONArr.put(jsonObject);
		}
		completeSuggestionsJSON.put("eqt", tokensJSONArr);

		JSONArray suggestionJSONArr = new JSONArray();

		// Each map entry becomes one alternate; entries with any non-permitted column are skipped.
		Iterator iterator = refinedLocationMap.entrySet().iterator();

		while (iterator.hasNext()) {
			JSONObject tokensJSONObject = new JSONObject();
			JSONArray suggJsonArray = new JSONArray();
			Entry<String, ArrayList<MetaDataInfo>> entry = (Entry) iterator.next();
			ArrayList<MetaDataInfo> columnDetailsList = entry.getValue();
			IDHolder[] idHolders = RAZUtil.getIDHolders(columnDetailsList.toArray(new MetaDataInfo[columnDetailsList.size()]));
			if (!arePermittedIDHolders(idHolders, dbID, null)) {
				continue;
			}

			// The display text is the first column's query name, so every entry's list must be
			// non-empty.
			MetaDataInfo location = columnDetailsList.get(0);
			JSONObject targetJSON = new JSONObject();
			targetJSON.put("tt", ASUtil.getTemplateCode(targetTokenType));
			targetJSON.put("tv", location.getColumnNameUsedInQuery());
			JSONArray columnArr = new JSONArray();
			// IDs here end in each column's own index and also fill the table map for "tc".
			updateColsIDJSON(dbID, columnDetailsList.toArray(new MetaDataInfo[columnDetailsList.size()]), columnArr, tableVSVirtualColumns);
			String additionalInformationTemplate = getTemplateType(targetTokenType, idHolders);
			Integer uiTemplateCode = ASUtil.getUITemplateCode(additionalInformationTemplate);

			if (uiTemplateCode != null) {
				tokensJSONObject.put("ut", uiTemplateCode);
			}
			targetJSON.put("cid", columnArr);
			suggJsonArray.put(targetJSON);
			tokensJSONObject.put("tk", suggJsonArray);
			suggestionJSONArr.put(tokensJSONObject);
		}

		JSONObject suggJSON = new JSONObject();
		suggJSON.put(suggestionCategoryCode + "", suggestionJSONArr);

		JSONArray priortizedCategories = new JSONArray();
		priortizedCategories.put(suggestionCategoryCode + "");
		completeSuggestionsJSON.put("pc", priortizedCategories);
		completeSuggestionsJSON.put("sug", suggJSON);

		// The position is sent as a string, while the indexes stay numbers.
		completeSuggestionsJSON.put("tp", String.valueOf(targetPosition));
		completeSuggestionsJSON.put("ssi", suggestionStartIndex);
		completeSuggestionsJSON.put("sei", suggestionEndIndex);
		completeSuggestionsJSON.put("tc", getTableVSColumnsJSON(tableVSVirtualColumns, dbID));

		final String[] nlpTracers = NLPTracer.getHTMLTraceString();
		if (nlpTracers != null && nlpTracers.length >= 2) {
			completeSuggestionsJSON.put("timelog", nlpTracers[1]);
			completeSuggestionsJSON.put("nlptrace", nlpTracers[0]);
		}

		if (requestID != null) {
			completeSuggestionsJSON.put("rid", requestID);
		}

		return completeSuggestionsJSON.toString();
	}

	/**
	 * Builds alternates from data values: each key of the map becomes a token with that value as
	 * text and its holders' column IDs, all under one category. The span-to-metadata map passed
	 * for the entered query is empty, so query tokens take columns only from their own span
	 * metadata.
	 */
	public String getAlternateSuggestionJSON(Map<String, Set<IDHolder>> dataVSIDHolders, String targetTokenType, String suggestionCategory, ASSpan[] asSpans, int targetPosition, int suggestionStartIndex, int suggestionEndIndex, String requestID, Long zdbid, Long clusterId) throws JSONException, Exception {

		JSONObject jsonObject = new JSONObject();

		// Left empty on purpose to satisfy getCurrentQueryJSON, whose fallback lookup then never
		// matches.
		Map<Span, List<MetaDataInfo>> spanWiseMetaDataInformationList = new HashMap<Span, List<MetaDataInfo>>();
		Map<String, Set<String>> tableVSVirtualColumns = new HashMap<String, Set<String>>();
		jsonObject.put("eqt", getCurrentQueryJSON(asSpans, spanWiseMetaDataInformationList, tableVSVirtualColumns, zdbid, clusterId));

		Integer suggestionCategoryCode = ASUtil.getSuggestionCategoryCode(suggestionCategory);

		JSONArray suggestionJSONArr = new JSONArray();

		Iterator iterator = dataVSIDHolders.entrySet().iterator();

		while (iterator.hasNext()) {
			JSONObject tokensJSONObject = new JSONObject();
			JSONArray suggJsonArray = new JSONArray();
			Entry<String, Set<IDHolder>> entry = (Entry) iterator.next();
			String key = entry.getKey();
			Set<IDHolder> idHolders = entry.getValue();

			// A value with any non-permitted holder is dropped.
			if (!arePermittedIDHolders(idHolders.toArray(new IDHolder[idHolders.size()]), zdbid, clusterId)) {
				continue;
			}

			JSONObject targetJSON = new JSONObject();
			targetJSON.put("tt", ASUtil.getTemplateCode(targetTokenType));
			targetJSON.put("tv", key);
			targetJSON.put("asp", ASJSONConstants.ASP_TRUE);

			// For criteria and date criteria the "isData" flag is set on the response object, not
			// on the token.
			if ((targetTokenType.equals("criteria")) || targetTokenType.equals("datecriteria")) {
				jsonObject.put("isData", true);
			}

			IDHolder[] idHolderArr = idHolders.toArray(new IDHolder[idHolders.size()]);

			JSONArray columnArr = new JSONArray();
			// Holders carry no synonym index here, so every ID ends in "-1"; "cid" is written only
			// when at least one holder has a column ID.
			updateColumnIDJSONArr(idHolderArr, columnArr, tableVSVirtualColumns, zdbid);

			if (columnArr.length() > 0) {
				targetJSON.put("cid", columnArr);
			}

			String additionalInformationTemplate = getTemplateType(targetTokenType, idHolderArr);
			Integer uiTemplateCode = ASUtil.getUITemplateCode(additionalInformationTemplate);

			if (uiTemplateCode != null) {
				tokensJSONObject.put("ut", uiTemplateCode);
			}

			suggJsonArray.put(targetJSON);
			tokensJSONObject.put("tk", suggJsonArray);
			suggestionJSONArr.put(tokensJSONObject);
		}

		JSONObject categorySuggestions = new JSONObject();
		categorySuggestions.put(suggestionCategoryCode + "", suggestionJSONArr);

		JSONArray priortizedCategories = new JSONArray();
		priortizedCategories.put(suggestionCategoryCode + "");
		jsonObject.put("sug", categorySuggestions);
		jsonObject.put("pc", priortizedCategories);
		jsonObject.put("tc", getTableVSColumnsJSON(tableVSVirtualColumns, zdbid));

		// Unlike the column version, "tp" is a number here and the indexes are strings.
		jsonObject.put("tp", targetPosition);
		jsonObject.put("ssi", String.valueOf(suggestionStartIndex));
		jsonObject.put("sei", String.valueOf(suggestionEndIndex));

		if (requestID != null) {
			jsonObject.put("rid", requestID);
		}

		return jsonObject.toString();
	}

	/**
	 * Form for values with no target columns; the empty list gives no column IDs and an empty
	 * holder array.
	 */
	public String getAlternateSuggestionJSON(String[] values, String tokenType, String suggestionCategory, ASSpan[] asSpans,
			int targetPosition, int suggestionStartIndex, int suggestionEndIndex, String requestID, Long zdbid, Long clusterId) throws JSONException, Exception {
		List<MetaDataInfo> dummyMetaDataInformationList = new ArrayList<MetaDataInfo>();
		return getAlternateSuggestionJSON(values, dummyMetaDataInformationList, tokenType, suggestionCategory, asSpans, targetPosition, suggestionStartIndex, suggestionEndIndex, requestID, zdbid, clusterId);
	}

	/**
	 * Builds alternates from a list of plain values that all share the same target columns: one
	 * single-token suggestion per value, with the same "cid" array on each. If the target columns
	 * are not all permitted, "sug" holds an empty array under the category, but the category is
	 * still listed in "pc".
	 */
	public String getAlternateSuggestionJSON(String[] values, List<MetaDataInfo> targetMetaDataInformation,
			String tokenType, String suggestionCategory, ASSpan[] asSpans, int targetPosition, int suggestionStartIndex, int suggestionEndIndex, String requestID, Long zdbid, Long clusterId) throws JSONException, Exception {

		Integer suggestionCategoryCode = ASUtil.getSuggestionCategoryCode(suggestionCategory);
		JSONObject jsonObject = new JSONObject();

		Map<Span, List<MetaDataInfo>> spanWiseMetaDataInformationList = new HashMap<Span, List<MetaDataInfo>>();
		Map<String, Set<String>> tableVSVirtualColumns = new HashMap<String, Set<String>>();
		jsonObject.put("eqt",
				getCurrentQueryJSON(asSpans, spanWiseMetaDataInformationList, tableVSVirtualColumns, zdbid, clusterId));

		JSONArray suggestionJSONArr = new JSONArray();

		// The holder array is built once and reused for both the permission check and the template
		// choice of every value.
		MetaDataInfo[] metaDataInfoArr = targetMetaDataInformation.toArray(new MetaDataInfo[targetMetaDataInformation.size()]);
		IDHolder[] idHolderArr = RAZUtil.getIDHolders(metaDataInfoArr);

		if (arePermittedIDHolders(idHolderArr, zdbid, clusterId)) {
			List<Pair<IDHolder, Byte>> idHoldersVSSynonymIndex = RAZUtil.getIDHoldersWithSynonymIndex(metaDataInfoArr);
			JSONArray columnIDJSONArr = new JSONArray();
			// IDs end in each column's synonym index and are recorded for "tc".
			updateColumnIDJSONArr(idHoldersVSSynonymIndex, columnIDJSONArr, tableVSVirtualColumns, zdbid);

			// Every value gets the same column IDs, alternate flag and template code; only the
			// text and, for report types, the icon differ.
			for (int i = 0; i < values.length; i++) {
				JSONObject tokensJSONObject = new JSONObject();
				JSONArray suggJsonArray = new JSONArray();
				String iconType = null;
				JSONObject suggTargetJSON = new JSONObject();
				suggTargetJSON.put("tt", ASUtil.getTemplateCode(tokenType));
				suggTargetJSON.put("tv", values[i]);
				suggTargetJSON.put("asp", ASJSONConstants.ASP_TRUE);

				if (columnIDJSONArr.length() > 0) {
					suggTargetJSON.put("cid", columnIDJSONArr);
				}

				if ((tokenType.equals("criteria") || tokenType.equals("datecriteria"))) {
					jsonObject.put("isData", true);
				}

				if ((tokenType.equals("dimension")) || (tokenType.equals("measure")) || tokenType.equals("criteria") || tokenType.equals("windowfunction") || tokenType.equals("function") || tokenType.equals("datefunction") || tokenType.equals("reporttype") || tokenType.equals("sort")) {
					suggTargetJSON.put("vt", true);
				}

				// For report types the icon is the value itself, a string, while other builders
				// store integer icon codes.
				if (tokenType.equals("reporttype")) {
					iconType = values[i];
				}

				suggJsonArray.put(suggTargetJSON);
				String additionalInformationTemplate = getTemplateType(tokenType, idHolderArr);
				Integer uiTemplateCode = ASUtil.getUITemplateCode(additionalInformationTemplate);

				if (uiTemplateCode != null) {
					tokensJSONObject.put("ut", uiTemplateCode);
				}
				tokensJSONObject.put("tk", suggJsonArray);
				if (iconType != null) {
					tokensJSONObject.put("ic", iconType);
				}
				suggestionJSONArr.put(tokensJSONObject);
			}
		}

		if (requestID != null) {
			jsonObject.put("rid", requestID);
		}

		JSONObject suggJSON = new JSONObject();
		suggJSON.put(suggestionCategoryCode + "", suggestionJSONArr);

		JSONArray priortizedCategories = new JSONArray();
		priortizedCategories.put(suggestionCategoryCode + "");
		jsonObject.put("pc", priortizedCategories);
		jsonObject.put("sug", suggJSON);
		jsonObject.put("tp", targetPosition);
		jsonObject.put("tc", getTableVSColumnsJSON(tableVSVirtualColumns, zdbid));

		jsonObject.put("ssi", String.valueOf(suggestionStartIndex));
		jsonObject.put("sei", String.valueOf(suggestionEndIndex));

		return jsonObject.toString();
	}

	/**
	 * Resolves each collected virtual ID back to its real column and maps it to the column name,
	 * grouped by table. The ID is split on "_" and its parts read at the RAZConstants positions,
	 * so it must carry the synonym part; a table whose IDs all fail the metadata lookup still
	 * appears with an empty object.
	 */
	private JSONObject getTableVSColumnsJSON(Map<String, Set<String>> tableVSVirtualColumns, Long zdbid) throws JSONException, Exception {
		Iterator iterator = tableVSVirtualColumns.entrySet().iterator();
		JSONObject tableVSVirtualCols = new JSONObject();
		while (iterator.hasNext()) {
			Entry<String, Set<String>> entry = (Entry) iterator.next();
			String tableName = entry.getKey();
			Set<String> virtualColIDs = entry.getValue();
			JSONObject virtualColIDVSColName = new JSONObject();
			for (String virtualColID : virtualColIDs) {
				// IDs from this class are built from numbers, so splitting on "_" yields numeric
				// parts, and a "-1" suffix parses as a byte.
				String[] ids = virtualColID.split("_");
				Long clusterID = Long.parseLong(ids[RAZConstants.CLUSTER_ID_INDEX]);
				Long tableID = Long.parseLong(ids[RAZConstants.TABLE_ID_INDEX]);
				Long columnID = Long.parseLong(ids[RAZConstants.COLUMN_ID_INDEX]);
				byte synonymID = Byte.parseByte(ids[RAZConstants.SYNONYM_ID_INDEX]);

				// Turns the virtual cluster, table and column IDs and the synonym index back into
				// the real IDs and index.
				Pair<IDHolder, Byte> idHolderVSSynonymIndex = JSONToASQueryDetails.getOriginalIDS(clusterID, tableID, columnID, synonymID, zdbid);
				IDHolder idHolder = idHolderVSSynonymIndex.getFirst();
				synonymID = idHolderVSSynonymIndex.getSecond();
				MetaDataInfo columnDetails = DataModelAPI.getMetaCandidate(zdbid, idHolder.getClusterID(), idHolder.getTableID(), idHolder.getColumnID());
				if (columnDetails != null) {
					// The match index is set on the metadata before its column name is read.
					columnDetails.setMatchIndex(synonymID);
					virtualColIDVSColName.put(virtualColID, columnDetails.getColumnName());
				}
			}
			tableVSVirtualCols.put(tableName, virtualColIDVSColName);
		}
		return tableVSVirtualCols;
	}

	/**
	 * Copies a set of strings into a JSONArray in the set's iteration order.
	 */
	private JSONArray getJSONArray(Set<String> data) {
		JSONArray jsonArray = new JSONArray();
		for (String datum : data) {
			jsonArray.put(datum);
		}
		return jsonArray;
	}

	/**
	 * Puts the given values into a JSONArray
	 */
	public static JSONArray getJSONArrayForQuery(String... values) throws JSONException {
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < values.length; i++) {
			jsonArray.put(values[i]);
		}
		return jsonArray;
	}

	/**
	 * Keeps the map's insertion order; each entry becomes an object with the query text under
	 * "query" and its parsed JSON under "queryjson", and a value that is not JSON object text
	 * throws.
	 */
	public static JSONArray getJSONArrayForQueryWithJSON(LinkedHashMap<String, String> queries) throws Exception {
		JSONArray jsonArray = new JSONArray();

		for (Entry<String, String> query : queries.entrySet()) {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("query", query.getKey());
			jsonObj.put("queryjson", new JSONObject(query.getValue()));

			jsonArray.put(jsonObj);
		}

		return jsonArray;
	}

	/**
	 * Wraps each value as a one-token suggestion of the given type with alternates allowed; no
	 * column IDs, icon or UI template are added.
	 */
	public JSONArray getJSONForDefaultEntities(String entityType, String... values) throws JSONException {

		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < values.length; i++) {
			JSONObject jsonObject = new JSONObject();
			JSONArray tokensJSONArray = new JSONArray();
			jsonObject.put("tt", ASUtil.getTemplateCode(entityType));
			jsonObject.put("tv", values[i]);
			jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
			tokensJSONArray.put(jsonObject);

			JSONObject tokenJSONObj = new JSONObject();

			tokenJSONObj.put("tk", tokensJSONArray);
			jsonArray.put(tokenJSONObj);
		}
		return jsonArray;
	}

	/**
	 * For every query token that has "cid", decodes each four-part ID to its real column and maps
	 * the ID string to the table name and query column name; IDs whose metadata lookup fails are
	 * left out, and a repeated ID simply overwrites its earlier entry.
	 */
	public JSONObject getTableAndColumnNameForASSpans(JSONArray jsonArray, Long zdbid) throws JSONException, Exception {
		JSONObject columnIDVsMeta = new JSONObject();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			if (jsonObject.has("cid")) {
				JSONArray columnIDArr = jsonObject.getJSONArray("cid");
				for (int j = 0; j < columnIDArr.length(); j++) {
					// The cast assumes each "cid" element is a string, as every builder in this
					// class writes.
					String clientIDStr = (String) columnIDArr.get(j);
					String[] ids = clientIDStr.split("_");
					Long clusterID = Long.parseLong(ids[RAZConstants.CLUSTER_ID_INDEX]);
					Long tableID = Long.parseLong(ids[RAZConstants.TABLE_ID_INDEX]);
					Long columnID = Long.parseLong(ids[RAZConstants.COLUMN_ID_INDEX]);
					byte synonymID = Byte.parseByte(ids[RAZConstants.SYNONYM_ID_INDEX]);

					Pair<IDHolder, Byte> idHolderVSSynonymIndex = JSONToASQueryDetails.getOriginalIDS(clusterID, tableID, columnID, synonymID, zdbid);
					IDHolder idHolder = idHolderVSSynonymIndex.getFirst();
					synonymID = idHolderVSSynonymIndex.getSecond();
					MetaDataInfo columnDetails = DataModelAPI.getMetaCandidate(zdbid, idHolder.getClusterID(), idHolder.getTableID(), idHolder.getColumnID());
					if (columnDetails != null) {
						columnDetails.setMatchIndex(synonymID);
						String tableName = columnDetails.getTableName();
						String columnName = columnDetails.getColumnNameUsedInQuery();
						JSONObject tableColumn = new JSONObject();
						tableColumn.put("tn", tableName);
						tableColumn.put("cn", columnName);
						// The key is the virtual ID exactly as the client received it, so the
						// client can look up its own tokens.
						columnIDVsMeta.put("" + clientIDStr, tableColumn);
					}
				}
			}
		}
		return columnIDVsMeta;
	}
	
	/**
	 * Maps each column name to its synonyms, type value and property value; two columns with the
	 * same name share one key, and the later one replaces the earlier.
	 */
	public static JSONObject getColumnsJSON(MetaDataInfo[] columnMetaDataInfoArr) throws JSONException {
		JSONObject columnJSONArr = new JSONObject();
		for(MetaDataInfo metaDataInformation : columnMetaDataInfoArr) {
			columnJSONArr.put(metaDataInformation.getColumnName(), getColumnPropJSON(metaDataInformation));
		}
		return columnJSONArr;
	}
	
	/**
	 * Writes the synonyms under "syn", the column type value under "ct" and the column property
	 * value under "cp"; the column type and property must be non-null.
	 */
	private static JSONObject getColumnPropJSON(MetaDataInfo metaDataInformation) throws JSONException {
		JSONObject columnPropJSON = new JSONObject();
		String[] synonyms = metaDataInformation.getSynonyms();
		JSONArray synonymJSONArr = getJSONArrayForQuery(synonyms);
		columnPropJSON.put("syn", synonymJSONArr);
		ColumnProperty columnProperty = metaDataInformation.getColumnProperty();
		ColumnType columnType = metaDataInformation.getColumnType();
		columnPropJSON.put("ct", columnType.getColumnTypeVal());
		columnPropJSON.put("cp", columnProperty.getColumnPropValue());
		return columnPropJSON;
	}
}
