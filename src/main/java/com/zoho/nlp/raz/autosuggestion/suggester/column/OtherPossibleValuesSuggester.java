/*
 * Builds autocomplete suggestions for columns and column data values that could come next in a
 * partly typed query. getOtherColumns picks the text to complete, either an unresolved span near
 * the end plus the typed text or the typed text alone, and getOtherPossibleColumns looks up
 * metadata and data values that start with it. Each candidate is then filled into the earlier
 * spans' context, checked by combining its table with the tables the query already uses through
 * the mapper, ranked, stripped of columns the query already holds, and grouped into Suggestion
 * sets. The sets are keyed by suggestion category and returned in an
 * OtherPossibleColumnsDataHolder. The helpers mutate the ASSpan objects they are given by filling
 * their metadata, so the spans are shared state across the pipeline.
 */
package com.zoho.nlp.raz.autosuggestion.suggester.column;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.autosuggestion.datastructure.ASSpan;
import com.zoho.nlp.autosuggestion.datastructure.Suggestion;
import com.zoho.nlp.autosuggestion.datastructure.SuggestionFragment;
import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.datamodel.data.ColumnDataAPI;
import com.zoho.nlp.mapper.Mapper;
import com.zoho.nlp.matchfinder.dbdata.DBDataMatch;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchStage;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchSubStage;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaRank;
import com.zoho.nlp.matchfinder.dbmeta.RankStage;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.ranking.RankingEngineAPI;
import com.zoho.nlp.raz.MapperEngineUtil;
import com.zoho.nlp.raz.autosuggestion.ASUtil;
import com.zoho.nlp.raz.autosuggestion.ranking.SuggestionRankingEngine;
import com.zoho.nlp.raz.datamodelapi.RAZDataModelAPI;
import com.zoho.nlp.raz.trie.dictionary.dbmeta.RAZMetaMatch;
import com.zoho.nlp.raz.util.RAZConstants;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.dataholder.TimeNotation;
import com.zoho.nlp.util.NLPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to get other possible metaDataInfo suggestions depending
 * on the entered query and possible column suggestions. The Suggestions are
 * validated based on threshold value {@link
 * RAZConstants#OTHER_COLUMNS_SUGG_VALID_COMB_LIMIT_CHECK}
 */
public class OtherPossibleValuesSuggester {

    /**
     * Shared logger; the de-duplication and combination-building steps log their failures here and
     * carry on instead of throwing.
     */
    private static final Logger LOGGER = Logger.getLogger(OtherPossibleValuesSuggester.class.getName());

    /**
     * Gets other column suggestions based on the ASSpans present
     *
     * @param refinedASSpans Refined ASSpans
     * @param partialEnteredQuery Partial enter Query
     * @param maxColumns Maximum number of columns to be returned
     * @param clusterID Cluster ID
     * @param dbID Database ID
     * @return OtherPossibleColumnsDataHolder
     * @throws Exception
     */
    public static OtherPossibleColumnsDataHolder getOtherColumns(ASSpan[] refinedASSpans, String partialEnteredQuery, Integer maxColumns, Long clusterID, Long dbID) throws Exception {
        // Tracing starts here and ends just before the return; both calls use the same action name
        // so the tracer can pair them into one timing entry.
        NLPTracer.startMethodAction("OtherPossibleColumnsSuggester.getOtherColumns", new StringTrace(""), Boolean.TRUE);
        Long startTime = System.currentTimeMillis();
        OtherPossibleColumnsDataHolder otherPossibleColumndsDataHolder = null;
        // With spans present, the text to complete is built from the spans; with none, the typed
        // text alone is looked up, and with neither nothing is returned.
        if (refinedASSpans.length > 0) {
            String targetType = null;
//            Iterate over the last six ASSpans to get the indications about its nature
            int startIndex = 0;
            // Only the last six spans are scanned; for 9 spans this gives 3, so indices 3 to 8 are
            // tried, and for 4 spans it gives -2, so the scan starts at 0.
            int tempStartIndex = refinedASSpans.length - 6;
            if (tempStartIndex >= 0) {
                startIndex = tempStartIndex;
            }
            // The first span in that window that yields a holder wins; spans resolved as valid
            // tokens return null and are skipped, so the completion anchors on the earliest
            // unresolved word in the window.
            for (int i = startIndex; i < refinedASSpans.length; i++) {
                ASSpan asSpan = refinedASSpans[i];
                String asSpanValue = asSpan.getSpanValue();
                if (!ASUtil.isWhiteSpace(asSpanValue)) {
                    if (!ASUtil.isSpecialCharacter(asSpanValue)) {
                        // targetType is passed as null here, so only the span's own type can
                        // narrow the kind of column looked for.
                        otherPossibleColumndsDataHolder = getOtherColumnsBasedOnASSpans(refinedASSpans, i, partialEnteredQuery, targetType, clusterID, dbID);
                        if (otherPossibleColumndsDataHolder != null) {
                            break;
                        }
                    }
                }
            }
            // If no unresolved span produced anything, the whole span list becomes context and
            // only the typed text is completed; when the typed text is null this fallback is
            // skipped and the result may stay null.
            if (partialEnteredQuery != null) {
                if (otherPossibleColumndsDataHolder == null) {
                    // Passing the full length makes the prefix the concatenation of every span
                    // value.
                    String suggestionAfter = getSuggestionAfterForRefinedASSpans(refinedASSpans, refinedASSpans.length);
                    otherPossibleColumndsDataHolder = getOtherPossibleColumns(refinedASSpans, partialEnteredQuery, null, suggestionAfter, clusterID, dbID);
                }
            }
        } else if ((partialEnteredQuery != null) && (partialEnteredQuery.length() > 0)) {
            // LinkedHashMap keeps the column category ahead of the data category in the returned
            // holder.
            Map<String, Set<Suggestion>> templateWiseOtherSuggestions = new LinkedHashMap<>();
//          DB Suggestions
            String lowerCasedPartialEnteredQuery = partialEnteredQuery.toLowerCase();
            // Both lookups use the lower-cased text, so matching against metadata and data is done
            // on lower-case input.
            Map<ColumnType, MetaDataInfo[]> columnTypeVSMetaDataInfoArr = DataModelAPI.getMetaCandidatesThatStartWith(lowerCasedPartialEnteredQuery, dbID, clusterID);
            Map<IDHolder, Set<String>> idHolderVSTargetData = ColumnDataAPI.getColumnDataThatStartWith(lowerCasedPartialEnteredQuery, dbID, clusterID);
            // With no spans there is no query context, so column candidates here skip combination
            // validation, ranking and de-duplication and are grouped directly.
            MetaDataInfo[] metaDataInfoArr = ASUtil.getAllMeta(columnTypeVSMetaDataInfoArr);
            if (metaDataInfoArr.length > 0) {
                Set<Suggestion> columnSuggestions = getOtherColumnSuggestions(metaDataInfoArr, "column");
                updateTemplateWiseOtherColumnSuggestions(columnSuggestions, "column", templateWiseOtherSuggestions);
            }
            if (idHolderVSTargetData.size() > 0) {
                // An empty span array gives no combinations to check against, so every data column
                // passes the validity filter and only ranking narrows the order.
                updateTemplateWiseOtherDataSuggestionsUsingTargetType(new ASSpan[0], "criteria", idHolderVSTargetData, templateWiseOtherSuggestions, clusterID, dbID);
            }
            if (templateWiseOtherSuggestions.size() > 0) {
                // The empty string is the prefix text that precedes the suggestions, since nothing
                // was typed before them.
                otherPossibleColumndsDataHolder = new OtherPossibleColumnsDataHolder(refinedASSpans, templateWiseOtherSuggestions, "");
            }
        }
        NLPTracer.endMethodAction("OtherPossibleColumnsSuggester.getOtherColumns", new StringTrace(""), startTime, System.currentTimeMillis(), TimeNotation.MILLI_SECOND, Boolean.FALSE);
        return otherPossibleColumndsDataHolder;
    }

    /**
     * Returns null straight away for a span already resolved as a valid token, which tells the
     * caller to try the next span.
     */
    private static OtherPossibleColumnsDataHolder getOtherColumnsBasedOnASSpans(ASSpan[] refinedASSpans, Integer targetIndex, String partialEnteredQuery, String targetType, Long clusterid, Long zdbID) throws Exception {
        ASSpan asSpan = refinedASSpans[targetIndex];
        String spanType = asSpan.getSpanType();
        Boolean validToken = asSpan.isValidToken();
        if (Objects.equals(validToken, Boolean.TRUE)) {
            return null;
        }
        // Only these three span types narrow the search; for any other type the targetType
        // argument is kept as given.
        if (spanType.equals("dimension") || spanType.equals("measure") || spanType.equals("criteriaKey")) {
            targetType = spanType;
        }
        StringBuilder targetValueBuilder = new StringBuilder("");
        // Arrays.copyOf keeps the spans before targetIndex as context; the copy is shallow, so
        // metadata filled into these spans later is visible through the caller's array too.
        ASSpan[] refinedASSpansCopy = Arrays.copyOf(refinedASSpans, targetIndex);
        String suggestionAfter = getSuggestionAfterForRefinedASSpans(refinedASSpans, targetIndex);
        // The target text is the span at targetIndex and every span after it; for spans "sales","
        // ","by"," ","reg" with targetIndex 4, the context is the first four spans, the prefix is
        // "sales by " and the target starts as "reg".
        for (int j = targetIndex; j < refinedASSpans.length; j++) {
            targetValueBuilder.append(refinedASSpans[j].getSpanValue());
        }
        String refinedPartiallyEnteredQuery = "";
        if (partialEnteredQuery == null) {
            refinedPartiallyEnteredQuery = targetValueBuilder.toString();
        } else {
            // The typed text follows the span values, so the lookup sees the whole unfinished tail
            // of the query.
            refinedPartiallyEnteredQuery = targetValueBuilder.append(partialEnteredQuery).toString();
        }
        return getOtherPossibleColumns(refinedASSpansCopy, refinedPartiallyEnteredQuery, targetType, suggestionAfter, clusterid, zdbID);
    }

    /**
     * A null set is not stored, so a category key exists only when it has suggestions; a second
     * put for the same category replaces the earlier set.
     */
    private static void updateTemplateWiseOtherColumnSuggestions(Set<Suggestion> columnSuggestions, String suggestionCategory, Map<String, Set<Suggestion>> templateWiseOtherColumnSuggestions) {
        if (columnSuggestions != null) {
            templateWiseOtherColumnSuggestions.put(suggestionCategory, columnSuggestions);
        }
    }

    /**
     * Column pipeline, whose order matters: span metadata must be filled first because validation
     * and de-duplication read it, validation runs before ranking so only combinable columns are
     * ranked, and de-duplication runs on the ranked array so the rank order survives.
     */
    private static void updateTemplateWiseOtherColumnSuggestions(ASSpan[] refinedASSpans, String suggCategoryType, MetaDataInfo[] allMetaDataInfoArr, Map<String, Set<Suggestion>> templateWiseOtherColumnSuggestions, Long zid, Long zdbID, String... targetType) throws Exception {
        updateMetaDataInformationForASSpans(refinedASSpans, zid, zdbID);
        // The varargs targetType list decides which roles each candidate must be valid in; a
        // candidate is kept only if every listed role has a valid combination.
        MetaDataInfo[] allowedMetaDataInfoArr = getMetaDataInfoThatStartWith(refinedASSpans, allMetaDataInfoArr, RAZConstants.OTHER_COLUMNS_SUGG_VALID_COMB_LIMIT_CHECK, zdbID, zid, targetType);
        MetaDataInfo[] rankedMetaDataInformationArr = RankingEngineAPI.getRankedSuggestions(allowedMetaDataInfoArr, null, null, zdbID, zid);
        MetaDataInfo[] deDuplicatedMetaDataInfoArr = getDeDuplicatedMetaDataInfo(refinedASSpans, rankedMetaDataInformationArr);
        Set<Suggestion> columnSuggestions = getOtherColumnSuggestions(deDuplicatedMetaDataInfoArr, suggCategoryType);
        String suggestionCategory = SuggestionRankingEngine.getSuggestionCategory(suggCategoryType);
        updateTemplateWiseOtherColumnSuggestions(columnSuggestions, suggestionCategory, templateWiseOtherColumnSuggestions);
    }

    /**
     * Fills metadata only for spans whose metadata array is empty, so spans that already carry
     * metadata are not looked up again and repeated calls over the same spans cost no extra
     * lookups.
     */
    private static void updateMetaDataInformationForASSpans(ASSpan[] refinedASSpans, Long zid, Long dbID) throws Exception {
        for (int i = 0; i < refinedASSpans.length; i++) {
            ASSpan asSpan = refinedASSpans[i];
            String spanType = asSpan.getSpanType();
            String spanValue = asSpan.getSpanValue();
            MetaDataInfo[] existingMetaDataInformation = asSpan.getMetaInfo();
            // Column-like spans are resolved through entity lookup restricted to their own span
            // type, and the ranked matches become the span's metadata.
            if (spanType.equals("dimension") || spanType.equals("measure") || spanType.equals("criteriaKey")) {
                if (existingMetaDataInformation.length == 0) {
                    MetaDataInfo[] targetMetaDataInfoArr = new MetaDataInfo[0];
                    RAZMetaMatch metaMatches = RAZDataModelAPI.getMetaCandidatesByEntity(spanValue, Boolean.FALSE, spanType, dbID, zid);
                    targetMetaDataInfoArr = metaMatches.getRankedMatches();
                    asSpan.setMetaDataInfo(targetMetaDataInfoArr);
                }
            } else if (spanType.equals("criteria")) {
                if (existingMetaDataInformation.length == 0) {
                    MetaDataInfo[] targetMetaDataInfoArr = new MetaDataInfo[0];
                    DBDataMatch[] metaMatches = ColumnDataAPI.getDataMatches(spanValue, dbID, zid);
                    targetMetaDataInfoArr = RAZUtil.getMetaInfoForDataMatches(metaMatches, dbID);
                    asSpan.setMetaDataInfo(targetMetaDataInfoArr);
                }
            }
        }
    }

    /**
     * Drops candidates the query already uses, keeping the ranked order; on any failure the ranked
     * array is returned unchanged, so errors never lose suggestions.
     */
    private static MetaDataInfo[] getDeDuplicatedMetaDataInfo(ASSpan[] asSpans, MetaDataInfo[] metaDataInfoArr) {
        try {
            // Keyed by IDHolder, so a duplicate entry in the ranked array replaces the earlier
            // value but keeps the earlier position in the LinkedHashMap.
            Map<IDHolder, MetaDataInfo> idHolderVSMetaDataInfo = new LinkedHashMap<>();
            for (MetaDataInfo metaDataInfo : metaDataInfoArr) {
                IDHolder idHolder = metaDataInfo.getIDHolder();
                idHolderVSMetaDataInfo.put(idHolder, metaDataInfo);
            }
            for (ASSpan asSpan : asSpans) {
                MetaDataInfo[] tempMetaDataInfoArr = asSpan.getMetaInfo();
                // A resolved span removes every column it maps to, while an unresolved span
                // removes only columns it matched directly or by stem, so loose partial matches
                // can still be suggested.
                if (asSpan.isValidToken()) {
                    if (tempMetaDataInfoArr != null) {
                        for (MetaDataInfo tempMetaDataInfo : tempMetaDataInfoArr) {
                            idHolderVSMetaDataInfo.remove(tempMetaDataInfo.getIDHolder());
                        }
                    }
                } else {
                    if (tempMetaDataInfoArr != null) {
                        for (MetaDataInfo tempMetaDataInfo : tempMetaDataInfoArr) {
                            if (tempMetaDataInfo != null) {
                                // The inner try keeps one bad metadata entry from aborting
                                // de-duplication of the rest.
                                try {
                                    Object dataModelRankObj = tempMetaDataInfo.getRank(RankStage.DataModel);
                                    if (dataModelRankObj != null && dataModelRankObj instanceof DBMetaRank) {
                                        DBMetaRank dataModelRank = (DBMetaRank) dataModelRankObj;
                                        DBMetaMatchStage dataModelStage = dataModelRank.getMetaMatchStage();
                                        if (dataModelStage == DBMetaMatchStage.DIRECT || dataModelStage == DBMetaMatchStage.STEMMED) {
                                            idHolderVSMetaDataInfo.remove(tempMetaDataInfo.getIDHolder());
                                        }
                                    }
                                } catch (Exception e) {
                                    LOGGER.log(Level.SEVERE, "Exception occured while deDuplicating the metadatainformation", e);
                                }
                            }
                        }
                    }
                }
            }
            List<MetaDataInfo> deDuplicatedMetaDataInfoList = new ArrayList<>();
            for (Iterator<Map.Entry<IDHolder, MetaDataInfo>> iterator = idHolderVSMetaDataInfo.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<IDHolder, MetaDataInfo> entry = iterator.next();
                MetaDataInfo metaDataInfo = entry.getValue();
                deDuplicatedMetaDataInfoList.add(metaDataInfo);
            }
            return deDuplicatedMetaDataInfoList.toArray(new MetaDataInfo[deDuplicatedMetaDataInfoList.size()]);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while deDuplicating MetaDataInformation", e);
        }
        return metaDataInfoArr;
    }

    /**
     * Data-value pipeline: the data columns are validated as text filter keys against the query's
     * table combinations, then ranked with the filters already present in the query before the
     * values are grouped.
     */
    private static void updateTemplateWiseOtherDataSuggestionsUsingTargetType(ASSpan[] refinedASSpans, String targetType, Map<IDHolder, Set<String>> idHolderVSData, Map<String, Set<Suggestion>> templateWiseOtherColumnSuggestions, Long zid, Long dbID) throws Exception {
        updateMetaDataInformationForASSpans(refinedASSpans, zid, dbID);
        // Keys of the lookup map are the columns whose data started with the typed text; they are
        // turned into metadata so they can be validated and ranked like columns.
        Set<IDHolder> allIDHolders = idHolderVSData.keySet();
        MetaDataInfo[] allMetaDataInfoArr = RAZUtil.getMetaDataInfoArr(allIDHolders.toArray(new IDHolder[allIDHolders.size()]), dbID);
        MetaDataInfo[] allowedMetaDataInfoArr = getMetaDataInfoThatStartWith(refinedASSpans, allMetaDataInfoArr, RAZConstants.OTHER_COLUMNS_SUGG_VALID_COMB_LIMIT_CHECK, dbID, zid, "stringcriteriakey");
        MetaDataInfo[] rankedMetaDataInformationArr = RankingEngineAPI.getRankedMetaDataInfoForASFilterSuggestions(getFilterIDHolders(refinedASSpans), allowedMetaDataInfoArr, dbID, zid);
        Set<Suggestion> columnSuggestions = getOtherColumnSuggestions(idHolderVSData, rankedMetaDataInformationArr, "criteria");
        String suggestionCategory = SuggestionRankingEngine.getSuggestionCategory(targetType);
        updateTemplateWiseOtherColumnSuggestions(columnSuggestions, suggestionCategory, templateWiseOtherColumnSuggestions);
    }

    /**
     * Walks from the last span to the first, so the insertion-ordered set lists the most recent
     * filter's columns first.
     */
    private static Set<IDHolder> getFilterIDHolders(ASSpan[] asSpans) {
        Set<IDHolder> filterIDHolders = new LinkedHashSet<>();
        for (int i = asSpans.length - 1; i >= 0; i--) {
            ASSpan asSpan = asSpans[i];
            String spanType = asSpan.getSpanType();
            MetaDataInfo[] metaDataInfoArr = asSpan.getMetaInfo();
            // Only filter-value spans that carry metadata contribute; a span with null metadata is
            // passed over.
            if ((spanType.equals("criteria") || spanType.equals("datecriteria") || spanType.equals("numericcriteria")) && metaDataInfoArr != null) {
                for (MetaDataInfo metaDataInfo : metaDataInfoArr) {
                    filterIDHolders.add(metaDataInfo.getIDHolder());
                }
            }
        }
        return filterIDHolders;
    }

    /**
     * With a known target type, all metadata is checked in that one role; without one, candidates
     * are grouped under "column" and must combine validly as both dimension and measure.
     */
    private static void updateTemplateWiseOtherColumnSuggestionsUsingTargetType(ASSpan[] refinedASSpans, String lowerCasedPartialEnteredQuery, String targetType, Map<ColumnType, MetaDataInfo[]> columnTypeVSMetaDataInfoArr, Map<String, Set<Suggestion>> templateWiseOtherColumnSuggestions, Long zid, Long zdbID) throws Exception {
        if (targetType != null) {
            MetaDataInfo[] allMetaDataInfoArr = ASUtil.getAllMetaInfoArr(columnTypeVSMetaDataInfoArr);
            updateTemplateWiseOtherColumnSuggestions(refinedASSpans, targetType, allMetaDataInfoArr, templateWiseOtherColumnSuggestions, zid, zdbID, targetType);
        } else {
            MetaDataInfo[] metaDataInfoArr = ASUtil.getAllMeta(columnTypeVSMetaDataInfoArr);
            updateTemplateWiseOtherColumnSuggestions(refinedASSpans, "column", metaDataInfoArr, templateWiseOtherColumnSuggestions, zid, zdbID, "dimension", "measure");
        }
    }

    /**
     * Column candidates are added before data candidates, so the category map lists column
     * suggestions first; a holder is built only if at least one category was filled, otherwise
     * null is returned.
     */
    private static OtherPossibleColumnsDataHolder getOtherPossibleColumns(ASSpan[] refinedASSpansCopy, String refinedPartiallyEnteredQuery, String targetType, String suggestionsAfter, Long zid, Long zdbID) throws Exception {
        String lowerCasedPartialEnteredQuery = refinedPartiallyEnteredQuery.toLowerCase();
        Map<String, Set<Suggestion>> templateWiseOtherSuggestions = new LinkedHashMap<>();
        OtherPossibleColumnsDataHolder otherPossibleColumndsDataHolder = null;
        Map<ColumnType, MetaDataInfo[]> columnTypeVSstartWithMetaDataInfoArr = DataModelAPI.getMetaCandidatesThatStartWith(lowerCasedPartialEnteredQuery, zdbID, zid);
        Map<IDHolder, Set<String>> idHolderVSTargetData = ColumnDataAPI.getColumnDataThatStartWith(lowerCasedPartialEnteredQuery, zdbID, zid);
        if (columnTypeVSstartWithMetaDataInfoArr.size() > 0) {
            updateTemplateWiseOtherColumnSuggestionsUsingTargetType(refinedASSpansCopy, lowerCasedPartialEnteredQuery, targetType, columnTypeVSstartWithMetaDataInfoArr, templateWiseOtherSuggestions, zid, zdbID);
        }
        if (idHolderVSTargetData.size() > 0) {
            updateTemplateWiseOtherDataSuggestionsUsingTargetType(refinedASSpansCopy, "criteria", idHolderVSTargetData, templateWiseOtherSuggestions, zid, zdbID);
        }
        if (templateWiseOtherSuggestions.size() > 0) {
            otherPossibleColumndsDataHolder = new OtherPossibleColumnsDataHolder(refinedASSpansCopy, templateWiseOtherSuggestions, suggestionsAfter);
        }
        return otherPossibleColumndsDataHolder;
    }

    /**
     * Joins span values from index 0 up to but not including targetIndex; spans "top"," ","5" with
     * targetIndex 2 give "top ".
     */
    private static String getSuggestionAfterForRefinedASSpans(ASSpan[] refinedASSpans, Integer targetIndex) {
        StringBuilder suggestionsAfterBuilder = new StringBuilder("");
        for (int i = 0; i < targetIndex; i++) {
            suggestionsAfterBuilder.append(refinedASSpans[i].getSpanValue());
        }
        return suggestionsAfterBuilder.toString();
    }

    /**
     * A known type is returned unchanged; otherwise a column whose type is in the measure column
     * types counts as "measure" and every other column, whatever its type, as "dimension".
     */
    private static String getTargetType(String existingTargetType, MetaDataInfo metaDataInformation) {
        if (existingTargetType != null) {
            return existingTargetType;
        }
        ColumnType columnType = metaDataInformation.getColumnType();
        if (ASUtil.getMeasureColumnTypes().contains(columnType)) {
            return "measure";
        }
        return "dimension";
    }

    /**
     * Expands each table in the list into all of its columns, sets each column's display name to
     * the typed text followed by the column's first synonym or its name, and groups the columns by
     * target type in a HashMap with no defined order.
     */
    private static Map<String, List<MetaDataInfo>> updateReqColumnMetaInfoFromTable(List<MetaDataInfo> targetTableMetaInfoList, String partiallyTypedData, String existingTargetType, Long dbID) throws Exception {
        Map<String, List<MetaDataInfo>> targetTypeVSMetaDataInformation = new HashMap<>();
        for (MetaDataInfo metaDataInfo : targetTableMetaInfoList) {
            MetaDataInfo[] columnMetaDataInfoArr = DataModelAPI.getAllColumnsFromTable(dbID, metaDataInfo.getClusterID(), metaDataInfo.getTableID());
            for (MetaDataInfo columnMetaDataInfo : columnMetaDataInfoArr) {
                String targetType = getTargetType(existingTargetType, columnMetaDataInfo);
                StringBuilder dispValueBuilder = new StringBuilder(partiallyTypedData);
                // A space is added only when the typed text lacks one, so "sales" and "sales "
                // both become "sales Region" for a column named Region.
                if (!partiallyTypedData.endsWith(" ")) {
                    dispValueBuilder.append(" ");
                }
                String[] synonyms = columnMetaDataInfo.getSynonyms();
                if (synonyms.length > 0) {
                    String firstSynonym = synonyms[0];
                    dispValueBuilder.append(firstSynonym);
                } else {
                    dispValueBuilder.append(columnMetaDataInfo.getColumnName());
                }
                // The metadata objects returned for the table are changed in place, and the table
                // name is marked as not shown in the UI.
                columnMetaDataInfo.setColumnNameUsedInQuery(dispValueBuilder.toString().trim());
                columnMetaDataInfo.setTableNameUIStatus(Boolean.FALSE);
                if (targetTypeVSMetaDataInformation.containsKey(targetType)) {
                    targetTypeVSMetaDataInformation.get(targetType).add(columnMetaDataInfo);
                } else {
                    List<MetaDataInfo> tempMetaDataInformation = new ArrayList<>();
                    tempMetaDataInformation.add(columnMetaDataInfo);
                    targetTypeVSMetaDataInformation.put(targetType, tempMetaDataInformation);
                }
            }
        }
        return targetTypeVSMetaDataInformation;
    }

    /**
     * Appends each metadata whose cluster, table and column IDs have not been seen; the visited
     * set is shared with the caller, so across several calls the first list to contain a column
     * wins.
     */
    private static void updateUniqueMetaInfoBasedOnIDHolder(List<MetaDataInfo> targetMetaDataInfoList, List<MetaDataInfo> aggregateMetaDataInfoList, Set<IDHolder> visitedIDHolderSet) {
        for (MetaDataInfo metaDataInfo : targetMetaDataInfoList) {
            Long clusterID = metaDataInfo.getClusterID();
            Long tableID = metaDataInfo.getTableID();
            Long columnID = metaDataInfo.getColumnID();
            IDHolder idHolder = new IDHolder(clusterID, tableID, columnID);
            if (!visitedIDHolderSet.contains(idHolder)) {
                visitedIDHolderSet.add(idHolder);
                aggregateMetaDataInfoList.add(metaDataInfo);
            }
        }
    }

    /**
     * Checks that a column's type fits a role: dimension takes date or text, measure and
     * numericcriteriakey take numeric or percent, datecriteriakey takes date, stringcriteriakey
     * takes text, and criteriaKey takes any typed column. A null column type or an unlisted role
     * gives FALSE, unless restriction is FALSE, which accepts everything.
     */
    private static Boolean isValidMetaDataInfo(MetaDataInfo metaDataInformation, String targetType, Boolean restrictToTargetType) {
        if (Objects.equals(restrictToTargetType, Boolean.FALSE)) {
            return Boolean.TRUE;
        }
        ColumnType columnType = metaDataInformation.getColumnType();
        if ((columnType != null)) {
            if (targetType.equals("dimension")) {
                if (DataModelUtil.isEntityTypeDate(columnType) || DataModelUtil.isEntityTypeText(columnType)) {
                    return Boolean.TRUE;
                }
            } else if (targetType.equals("measure")) {
                if (DataModelUtil.isEntityTypeNumeric(columnType) || DataModelUtil.isEntityTypePercent(columnType)) {
                    return Boolean.TRUE;
                }
            } else if (targetType.equals("datecriteriakey")) {
                if (DataModelUtil.isEntityTypeDate(columnType)) {
                    return Boolean.TRUE;
                }
            } else if (targetType.equals("numericcriteriakey")) {
                if (DataModelUtil.isEntityTypeNumeric(columnType) || DataModelUtil.isEntityTypePercent(columnType)) {
                    return Boolean.TRUE;
                }
            } else if (targetType.equals("stringcriteriakey")) {
                if (DataModelUtil.isEntityTypeText(columnType)) {
                    return Boolean.TRUE;
                }
            } else if (targetType.equals("criteriaKey")) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Turns data values into suggestions, one per distinct value, each carrying every ranked
     * column holding that value. With ranked columns A then B, where A holds east and west and B
     * holds east, this gives "east" with A and B, then "west" with A. The set comes back empty,
     * never null, when nothing matches.
     */
    private static Set<Suggestion> getOtherColumnSuggestions(Map<IDHolder, Set<String>> idHolderVSData, MetaDataInfo[] rankedMetaDataInfoArr, String template) {
        Set<Suggestion> otherDataSuggestions = new LinkedHashSet<>();
        Map<String, List<MetaDataInfo>> dataVSMetaDataInfoList = new LinkedHashMap<>();
        for (MetaDataInfo metaDataInfo : rankedMetaDataInfoArr) {
            IDHolder idHolder = metaDataInfo.getIDHolder();
            // Iterating the ranked array, not the map, keeps each value's columns in rank order
            // and drops columns that were filtered out during validation.
            if (idHolderVSData.containsKey(idHolder)) {
                Set<String> targetData = idHolderVSData.get(idHolder);
                if (targetData != null) {
                    for (String data : targetData) {
                        if (dataVSMetaDataInfoList.containsKey(data)) {
                            dataVSMetaDataInfoList.get(data).add(metaDataInfo);
                        } else {
                            List<MetaDataInfo> tempMetaDataInformationList = new ArrayList<>();
                            tempMetaDataInformationList.add(metaDataInfo);
                            dataVSMetaDataInfoList.put(data, tempMetaDataInformationList);
                        }
                    }
                }
            }
        }
        for (Iterator<Map.Entry<String, List<MetaDataInfo>>> iterator = dataVSMetaDataInfoList.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, List<MetaDataInfo>> entry = iterator.next();
            String data = entry.getKey();
            List<MetaDataInfo> tempDataInfoList = entry.getValue();
            ArrayList<SuggestionFragment> suggestionFragList = new ArrayList<>();

            SuggestionFragment tempSuggestionFrag = new SuggestionFragment(template, data);
            tempSuggestionFrag.setColumnsInfo(tempDataInfoList.toArray(new MetaDataInfo[tempDataInfoList.size()]));
            suggestionFragList.add(tempSuggestionFrag);
            Suggestion suggestion = new Suggestion(suggestionFragList);

            otherDataSuggestions.add(suggestion);
        }
        return otherDataSuggestions;
    }

    /**
     * Groups columns by lower-cased display name so that same-named columns from different tables
     * become one suggestion carrying all of them; returns null, not an empty set, when there are
     * none.
     */
    private static Set<Suggestion> getOtherColumnSuggestions(MetaDataInfo[] metaDataInformationArr, String template) {
        Set<Suggestion> otherColumnSuggestions = new LinkedHashSet<>();
//        Get Auto Suggested Display Value Vs MetaDataInformation List Map
        Map<String, List<MetaDataInfo>> autoSuggVSMetaDataInfoList = getAutoSuggDispValueVSMetaDataInfo(metaDataInformationArr);
        for (Iterator<Map.Entry<String, List<MetaDataInfo>>> i = autoSuggVSMetaDataInfoList.entrySet().iterator(); i.hasNext();) {
            Map.Entry<String, List<MetaDataInfo>> entry = i.next();
            String autoDispValue = entry.getKey();
            List<MetaDataInfo> tempMetaDataInfoList = entry.getValue();
            // A single column keeps its own capitalisation for display, while a group shared by
            // several columns shows the lower-cased key; "Region" in two tables is shown as
            // "region".
            if (tempMetaDataInfoList.size() == 1) {
                autoDispValue = tempMetaDataInfoList.get(0).getColumnNameUsedInQuery();
            }
            // The token type is derived from the first column's type, but each fragment here is
            // built with the template passed in.
            ColumnType columnType = tempMetaDataInfoList.get(0).getColumnType();
            String tokenType = getTokenType(columnType);
            String actualTokenType = (tokenType != null) ? tokenType : template;
            List<MetaDataInfo> metaDataInformationList = entry.getValue();
            ArrayList<SuggestionFragment> suggestionFragList = new ArrayList<>();
            SuggestionFragment tempSuggestionFrag = new SuggestionFragment(template, autoDispValue);
            tempSuggestionFrag.setColumnsInfo(metaDataInformationList.toArray(new MetaDataInfo[metaDataInformationList.size()]));
            suggestionFragList.add(tempSuggestionFrag);
            Suggestion suggestion = new Suggestion(suggestionFragList);
            otherColumnSuggestions.add(suggestion);
        }
        Map<String, Set<Suggestion>> tempColumnSuggestions = new LinkedHashMap<>();
        if (otherColumnSuggestions.size() > 0) {
            return otherColumnSuggestions;
        }
        return null;
    }

//    Returns Auto Suggestion Display Value and respective MetaDataInformation List in it
    private static Map<String, List<MetaDataInfo>> getAutoSuggDispValueVSMetaDataInfo(MetaDataInfo[] metaDataInformationArr) {
        Map<String, List<MetaDataInfo>> autoSuggVSMetaDataInfoList = new LinkedHashMap<>();
        for (MetaDataInfo metaDataInformation : metaDataInformationArr) {
            String autoDispValue = metaDataInformation.getColumnNameUsedInQuery();
            String lowerCasedAutoDispValue = ASUtil.convertToLowerCase(autoDispValue);
            if (autoSuggVSMetaDataInfoList.containsKey(lowerCasedAutoDispValue)) {
                autoSuggVSMetaDataInfoList.get(lowerCasedAutoDispValue).add(metaDataInformation);
            } else {
                List<MetaDataInfo> metaDataInformationList = new ArrayList<>();
                metaDataInformationList.add(metaDataInformation);
                autoSuggVSMetaDataInfoList.put(lowerCasedAutoDispValue, metaDataInformationList);
            }
        }
        return autoSuggVSMetaDataInfoList;
    }

//    Returns category wise suggestions for other columns
    private static Map<String, Set<Suggestion>> getTemplateWiseSuggestionsForOtherColumns(String template, String lowerCasedTargetValue, Map<String, List<MetaDataInfo>> columnDetailsMap, Boolean isFirstColumn) {
        String suggestionCategory = SuggestionRankingEngine.getSuggestionCategory(template);
        Set<Suggestion> otherColumnSuggestions = new LinkedHashSet<>();
        Map<String, Set<Suggestion>> tableWiseColumnSuggestions = new HashMap<>();
        for (Iterator<Map.Entry<String, List<MetaDataInfo>>> i = columnDetailsMap.entrySet().iterator(); i.hasNext();) {
            Map.Entry<String, List<MetaDataInfo>> entry = i.next();
            String autoSuggestColDispValue = entry.getKey();
            String lowerCasedAutoSuggestColDispValue = ASUtil.convertToLowerCase(autoSuggestColDispValue);
            List<MetaDataInfo> columnDetailsList = entry.getValue();
            // Both sides are lower-cased, so the prefix test ignores case.
            if (lowerCasedAutoSuggestColDispValue.startsWith(lowerCasedTargetValue)) {
                ArrayList<SuggestionFragment> suggestionFragList = new ArrayList<>();
                SuggestionFragment tempSuggestionFrag = new SuggestionFragment(template, autoSuggestColDispValue);
                tempSuggestionFrag.setColumnsInfo(columnDetailsList.toArray(new MetaDataInfo[columnDetailsList.size()]));
                suggestionFragList.add(tempSuggestionFrag);
                Suggestion suggestion = new Suggestion(suggestionFragList);
                otherColumnSuggestions.add(suggestion);
            } else {
                for (MetaDataInfo columnDetails : columnDetailsList) {
                    String tableName = columnDetails.getTableName();
                    String lowerCasedTableName = ASUtil.convertToLowerCase(tableName);
                    if (lowerCasedTargetValue.startsWith(lowerCasedTableName)) {
                        String refinedColDispValue = tableName + " " + columnDetails.getColumnName();
                        String lowerCasedRefinedColDispValue = ASUtil.convertToLowerCase(refinedColDispValue);
                        if (lowerCasedRefinedColDispValue.startsWith(lowerCasedTargetValue)) {
                            // The matched column's display name is overwritten in place, so later
                            // users of this metadata see the table-qualified name.
                            columnDetails.setColumnNameUsedInQuery(refinedColDispValue);
                            ArrayList<MetaDataInfo> tempMetaDataInformationList = new ArrayList<>();
                            tempMetaDataInformationList.add(columnDetails);
                            // The category and token type come from the helper, so table-qualified
                            // columns may be filed under a different category than direct matches.
                            String[] suggestCategoryAndTokenType = getSuggestionCategoryAndTokenTypeForTableWiseColumnSuggestions(columnDetails, suggestionCategory, template, isFirstColumn);
                            String tempSuggestionCategory = suggestCategoryAndTokenType[0];
                            String tempTokenType = suggestCategoryAndTokenType[1];
                            ArrayList<SuggestionFragment> suggestionFragList = new ArrayList<>();
                            SuggestionFragment tempSuggestionFrag = new SuggestionFragment(tempTokenType, refinedColDispValue);
                            tempSuggestionFrag.setColumnsInfo(tempMetaDataInformationList.toArray(new MetaDataInfo[tempMetaDataInformationList.size()]));
                            suggestionFragList.add(tempSuggestionFrag);
                            Suggestion suggestion = new Suggestion(suggestionFragList);
                            if (tableWiseColumnSuggestions.containsKey(tempSuggestionCategory)) {
                                tableWiseColumnSuggestions.get(tempSuggestionCategory).add(suggestion);
                            } else {
                                Set<Suggestion> tempSuggestion = new LinkedHashSet<>();
                                tempSuggestion.add(suggestion);
                                tableWiseColumnSuggestions.put(tempSuggestionCategory, tempSuggestion);
                            }
                        }
                    }
                }
            }
        }
        Map<String, Set<Suggestion>> categoryWiseSuggestions = new LinkedHashMap<>();
        // Returns null when nothing matched, the table-qualified map alone when there are no
        // direct matches, or a map with the direct category first and table-qualified sets merged
        // into it; a shared category has its sets joined with addAll.
        if (otherColumnSuggestions.isEmpty() && tableWiseColumnSuggestions.isEmpty()) {
            return null;
        } else if (otherColumnSuggestions.isEmpty()) {
            return tableWiseColumnSuggestions;
        } else if (tableWiseColumnSuggestions.isEmpty()) {
            categoryWiseSuggestions.put(suggestionCategory, otherColumnSuggestions);
            return categoryWiseSuggestions;
        } else {
            categoryWiseSuggestions.put(suggestionCategory, otherColumnSuggestions);
            String tempCategory;
            Set<Suggestion> tempSuggestions;
            for (Iterator<Map.Entry<String, Set<Suggestion>>> j = tableWiseColumnSuggestions.entrySet().iterator(); j.hasNext();) {
                Map.Entry<String, Set<Suggestion>> entry = j.next();
                tempCategory = entry.getKey();
                tempSuggestions = entry.getValue();
                if (categoryWiseSuggestions.containsKey(tempCategory)) {
                    categoryWiseSuggestions.get(tempCategory).addAll(tempSuggestions);
                } else {
                    categoryWiseSuggestions.put(tempCategory, tempSuggestions);
                }
            }
            return categoryWiseSuggestions;
        }
    }

    /**
     * Returns category then token type. For a first column, a filter category gives the
     * criteriaKey token type, and any other category is replaced by measure for currency, decimal,
     * number and positive-number columns or by dimension for all other types; for any other column
     * both inputs are returned unchanged.
     */
    private static String[] getSuggestionCategoryAndTokenTypeForTableWiseColumnSuggestions(MetaDataInfo columnDetails, String category, String tokenType, Boolean isFirstColumn) {
        String[] suggestionCategoryAndTokenType = new String[2];
        if (isFirstColumn) {
            if (category.equals("filter")) {
                suggestionCategoryAndTokenType[0] = category;
                suggestionCategoryAndTokenType[1] = "criteriaKey";
            } else {
                ColumnType columnType = columnDetails.getColumnType();
                if (columnType == ColumnType.CURRENCY || columnType == ColumnType.DECIMAL_NUMBER || columnType == ColumnType.NUMBER || columnType == ColumnType.POSITIVE_NUMBER) {
                    suggestionCategoryAndTokenType[0] = "measure";
                    suggestionCategoryAndTokenType[1] = "measure";
                } else {
                    suggestionCategoryAndTokenType[0] = "dimension";
                    suggestionCategoryAndTokenType[1] = "dimension";
                }
            }
        } else {
            suggestionCategoryAndTokenType[0] = category;
            suggestionCategoryAndTokenType[1] = tokenType;
        }
        return suggestionCategoryAndTokenType;
    }

    /**
     * Builds the Cartesian product of the arrays in list order; [[a,b],[c]] first gives [[a],[b]]
     * and then [[a,c],[b,c]].
     */
    private static ArrayList<ArrayList<MetaDataInfo>> getPrevLocationCombinations(ArrayList<MetaDataInfo[]> locationList) {
        ArrayList<ArrayList<MetaDataInfo>> finalLocationComb = new ArrayList<>();
        for (int i = 0; i < locationList.size(); i++) {
            MetaDataInfo[] tempLocationArr = locationList.get(i);
            finalLocationComb = getLocCombinations(finalLocationComb, tempLocationArr);
        }
        return finalLocationComb;
    }

    /**
     * Extends each earlier combination by each element of the array, cloning so earlier lists are
     * not changed; an empty array yields an empty result, after which the next array starts again
     * from single elements.
     */
    private static ArrayList<ArrayList<MetaDataInfo>> getLocCombinations(ArrayList<ArrayList<MetaDataInfo>> prevLocationComb, MetaDataInfo[] locationArr) {
        ArrayList<ArrayList<MetaDataInfo>> combLocationList = new ArrayList<>();
        ArrayList<MetaDataInfo> tempLocationList;
        for (MetaDataInfo location : locationArr) {
            if (prevLocationComb.isEmpty()) {
                tempLocationList = new ArrayList<>();
                tempLocationList.add(location);
                combLocationList.add(tempLocationList);
            } else {
                for (int j = 0; j < prevLocationComb.size(); j++) {
                    tempLocationList = (ArrayList<MetaDataInfo>) prevLocationComb.get(j).clone();
                    tempLocationList.add(location);
                    combLocationList.add(tempLocationList);
                }
            }
        }
        return combLocationList;
    }

    /**
     * Collects the distinct table IDs of matches found in the exact-match stages only; a null map
     * gives an empty set.
     */
    private static Set<Long> getViewTableIDS(Map<DBMetaMatchSubStage, List<MetaDataInfo>> metaMatchStageVSMetaDataInfo) {
        List<MetaDataInfo> metaDataInfoList = new ArrayList<>();
        Set<Long> tableIDS = new HashSet<>();
        if (metaMatchStageVSMetaDataInfo != null) {
            for (DBMetaMatchSubStage metaMatchStage : RAZConstants.EXACT_MATCH_STAGES) {
                if (metaMatchStageVSMetaDataInfo.containsKey(metaMatchStage)) {
                    metaDataInfoList.addAll(metaMatchStageVSMetaDataInfo.get(metaMatchStage));
                }
            }
            for (MetaDataInfo metaDataInfo : metaDataInfoList) {
                tableIDS.add(metaDataInfo.getTableID());
            }
        }
        return tableIDS;
    }

    /**
     * Gives MetaInfoArr that forms with other MetaInfo atleast one possible
     * combination
     *
     * @param asSpans ASSpans which have meta info
     * @param candidateMetaDataInfoArr Columns which are asked for combination
     * validation
     * @param maxCombinationsLimit Combination Limit
     * @param zdbID Database ID
     * @param clusterID Cluster ID
     * @param targetTypes Types used to calculate combination
     * @return MetaDataInfo[] which has atleast one possible combination when
     * combined will all other MeatInfo
     * @throws Exception
     */
    public static MetaDataInfo[] getMetaDataInfoThatStartWith(ASSpan[] asSpans, MetaDataInfo[] candidateMetaDataInfoArr, Integer maxCombinationsLimit, Long zdbID, Long clusterID, String... targetTypes) throws Exception {
        // Returns the candidates whose table can form at least one valid query with the tables the
        // spans already imply, for every role in targetTypes. With no span combinations every
        // candidate passes, and when the combinations exceed maxCombinationsLimit the check is
        // skipped and every candidate passes.
        Mapper mapper = NLPUtil.getNLPMapperImpl();
        List<MetaDataInfo> validMetaDataInfoList = new ArrayList<>();
        // The span combinations are computed once and reused for every candidate.
        ArrayList<HashMap<String, HashSet<IDHolder>>> validExactlyMatchedCombs = getMatchedCombinations(asSpans, zdbID, clusterID);
        // The result is cached per table ID, because the check depends only on the candidate's
        // table, so columns of the same table are validated once.
        Map<Long, HashMap<String, Boolean>> tableIDVSState = new HashMap<>();
        for (MetaDataInfo metaDataInformation : candidateMetaDataInfoArr) {
            Long targetTableID = metaDataInformation.getTableID();
            // Each role starts invalid and becomes valid only after a successful combination.
            HashMap<String, Boolean> targetTypeVSStatus = new HashMap<>();
            for (String targetType : targetTypes) {
                targetTypeVSStatus.put(targetType, Boolean.FALSE);
            }
            if (tableIDVSState.containsKey(targetTableID)) {
                targetTypeVSStatus = tableIDVSState.get(targetTableID);
            } else {
                if (validExactlyMatchedCombs.size() > 0) {
                    if (maxCombinationsLimit != null && validExactlyMatchedCombs.size() > maxCombinationsLimit) {
                        updateStatus(targetTypeVSStatus, Boolean.TRUE, targetTypes);
                        LOGGER.log(Level.INFO, "Other columns suggestions validation skipped because the probable candidate combinations exceeds 10000");
                    } else {
                        for (String targetType : targetTypes) {
                            // The first combination that the mapper accepts for a role marks that
                            // role valid and ends the search for it. For the combination dimension
                            // {T1} and a candidate in T2 checked as measure, the mapper is asked
                            // about view dimension T1 and view measure T2 with no filters.
                            for (int i = 0; i < validExactlyMatchedCombs.size(); i++) {
//                                Get IDHolders for each templates
                                HashMap<String, HashSet<IDHolder>> entityVSTableIDS = validExactlyMatchedCombs.get(i);
                                IDHolder[] viewDimensionTableIDs = getTableIDS(targetType, metaDataInformation, entityVSTableIDS, "dimension");
                                IDHolder[] viewMeasureTableIDs = getTableIDS(targetType, metaDataInformation, entityVSTableIDS, "measure");
                                // Both filter-dimension names are gathered into one slot because
                                // combinations store dimension filters only under
                                // stringcriteriakey, while a date filter candidate arrives as
                                // datecriteriakey.
                                IDHolder[] filterDimensionTableIDs = getTableIDS(targetType, metaDataInformation, entityVSTableIDS, "datecriteriakey", "stringcriteriakey");
                                IDHolder[] filterMeasureTableIDs = getTableIDS(targetType, metaDataInformation, entityVSTableIDS, "numericcriteriakey");
//                                Validate the combintation
                                Boolean combValid = mapper.isCombinationValid(MapperEngineUtil.getHashMapOfColumnIds(viewDimensionTableIDs, viewMeasureTableIDs, filterDimensionTableIDs, filterMeasureTableIDs), zdbID);
                                if (Objects.equals(combValid, Boolean.TRUE)) {
                                    targetTypeVSStatus.put(targetType, combValid);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    updateStatus(targetTypeVSStatus, Boolean.TRUE, targetTypes);
                }
                // A clone is cached so that later use of this candidate's map cannot alter the
                // stored state for the table.
                tableIDVSState.put(targetTableID, (HashMap<String, Boolean>) targetTypeVSStatus.clone());
            }
            // A candidate is kept only if no role is FALSE; with an empty targetTypes list the map
            // is empty and every candidate is kept.
            if (isValid(targetTypeVSStatus) == true) {
                validMetaDataInfoList.add(metaDataInformation);
            }
        }
        return validMetaDataInfoList.toArray(new MetaDataInfo[validMetaDataInfoList.size()]);
    }

    /**
     * Only an explicit FALSE fails; null values and an empty map count as valid.
     */
    private static Boolean isValid(HashMap<String, Boolean> targetTypeStatus) {
        Boolean status = Boolean.TRUE;
        Collection<Boolean> values = targetTypeStatus.values();
        for (Boolean value : values) {
            if (Objects.equals(value, Boolean.FALSE)) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    private static void updateStatus(HashMap<String, Boolean> targetMap, Boolean status, String... targetTypes) {
        for (String targetType : targetTypes) {
            targetMap.put(targetType, status);
        }
    }

    /**
     * Sorts the spans' tables into four roles, dimension, measure, dimension filter and measure
     * filter, each as a list of per-span table sets, and expands them into every combination. If
     * anything throws, the failure is logged and an empty list is returned, which makes every
     * candidate pass validation.
     */
    private static ArrayList<HashMap<String, HashSet<IDHolder>>> getMatchedCombinations(ASSpan[] asSpans, Long dbID, Long clusterID) throws Exception {
        NLPTracer.startMethodAction("RAZUtil.getExactlyMatchedCombinations", new StringTrace(""), Boolean.TRUE);
        ArrayList<HashMap<String, HashSet<IDHolder>>> combinations = new ArrayList<>();
        Long startTime = System.currentTimeMillis();
        try {
            List<Set<IDHolder>> dimensionTableIDs = new LinkedList<>();
            List<Set<IDHolder>> measureTableIDs = new LinkedList<>();
            List<Set<IDHolder>> dimensionFilterTableIDs = new LinkedList<>();
            List<Set<IDHolder>> measureFilterTableIDs = new LinkedList<>();
            for (ASSpan asSpan : asSpans) {
                MetaDataInfo[] existingMetaDataInfo = new MetaDataInfo[0];
                String spanType = asSpan.getSpanType();
                String asSpanValue = asSpan.getSpanValue();
                Boolean isValidToken = asSpan.isValidToken();
                switch (spanType) {
                    // Dimension and measure spans add tables even when unresolved, by looking the
                    // span text up in metadata.
                    case "dimension":
                        Set<IDHolder> tempTableIDS = getTableIDS(asSpan, dbID, clusterID);
                        if (tempTableIDS.size() > 0) {
                            dimensionTableIDs.add(tempTableIDS);
                        }
                        break;
                    case "measure":
                        tempTableIDS = getTableIDS(asSpan, dbID, clusterID);
                        if (tempTableIDS.size() > 0) {
                            measureTableIDs.add(tempTableIDS);
                        }
                        break;
                    // A filter-key span is split by column type into dimension-filter and
                    // measure-filter tables, from its own metadata if resolved or from exact-stage
                    // metadata matches if not.
                    case "criteriaKey":
                        Pair<Set<IDHolder>, Set<IDHolder>> filterTableIDS = null;
                        if (isValidToken) {
                            existingMetaDataInfo = asSpan.getMetaInfo();
                            filterTableIDS = getFilterTableIDS(existingMetaDataInfo);
                        } else {
//                          Get all possible dimension and measure tables from MetaData
                            RAZMetaMatch metaMatches = RAZDataModelAPI.getMetaCandidatesByEntity(asSpanValue, Boolean.TRUE, dbID, clusterID);
                            filterTableIDS = getFilterTableIDS(metaMatches.getStageWiseMatches());
                        }
                        // Empty sets are not added, because an empty set would wipe out every
                        // combination during expansion.
                        if (filterTableIDS != null) {
                            if (filterTableIDS.getFirst().size() > 0) {
                                dimensionFilterTableIDs.add(filterTableIDS.getFirst());
                            }
                            if (filterTableIDS.getSecond().size() > 0) {
                                measureFilterTableIDs.add(filterTableIDS.getSecond());
                            }
                        }
                        break;
                    // Date functions and filter values count only when resolved; unresolved spans
                    // of these types add nothing, and span types not listed in this switch are
                    // ignored.
                    case "datefunction":
                        if (isValidToken) {
                            existingMetaDataInfo = asSpan.getMetaInfo();
                            Set<IDHolder> dateFunTableIDS = getUniqueTableIDS(existingMetaDataInfo);
                            if (dateFunTableIDS.size() > 0) {
                                dimensionTableIDs.add(dateFunTableIDS);
                            }
                        }
                        break;
                    case "datecriteria":
                    case "criteria":
                        if (isValidToken) {
                            existingMetaDataInfo = asSpan.getMetaInfo();
                            Set<IDHolder> criteriaTableIDS = getUniqueTableIDS(existingMetaDataInfo);
                            if (criteriaTableIDS.size() > 0) {
                                dimensionFilterTableIDs.add(criteriaTableIDS);
                            }
                        }
                        break;
                    case "numericcriteria":
                        if (isValidToken) {
                            existingMetaDataInfo = asSpan.getMetaInfo();
                            Set<IDHolder> criteriaTableIDS = getUniqueTableIDS(existingMetaDataInfo);
                            if (criteriaTableIDS.size() > 0) {
                                measureFilterTableIDs.add(criteriaTableIDS);
                            }
                        }
                        break;
                }
            }
            combinations = getExactlyMatchedCombinations(dimensionTableIDs, measureTableIDs, dimensionFilterTableIDs, measureFilterTableIDs);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while doing combinations for column suggestion", e);
        }
        Long endTime = System.currentTimeMillis();
        NLPTracer.endMethodAction("RAZUtil.getExactlyMatchedCombinations", new StringTrace(""), startTime, endTime, TimeNotation.MILLI_SECOND, Boolean.TRUE);
        return combinations;
    }

    /**
     * Builds the table list for one mapper slot: the combination's tables under each slot name,
     * plus the candidate's own table when the role being checked matches that slot. The
     * candidate's table is added with a null column ID, so it stands for the whole table.
     */
    private static IDHolder[] getTableIDS(String nextTemplate, MetaDataInfo nextMetaDataInformation, Map<String, HashSet<IDHolder>> entityVSTableIDS, String... templates) {
        Set<IDHolder> tableIDS = new HashSet<>();
        for (String template : templates) {
            if (entityVSTableIDS.containsKey(template)) {
                // The combination's set is cloned before use, so the shared combination is not
                // modified by this call.
                tableIDS.addAll((HashSet<IDHolder>) entityVSTableIDS.get(template).clone());
            }
            if (nextTemplate.equals(template)) {
                tableIDS.add(new IDHolder(nextMetaDataInformation.getClusterID(), nextMetaDataInformation.getTableID(), null));
            }
        }
        return tableIDS.toArray(new IDHolder[tableIDS.size()]);
    }

    /**
     * A resolved span uses the tables of its metadata; if that gives none, the span text is looked
     * up and tables are taken from column and table-column matches on actual names or synonyms,
     * direct or stemmed, falling back to all ranked matches when none of those stages matched.
     */
    private static Set<IDHolder> getTableIDS(ASSpan asSpan, Long dbID, Long clusterID) throws Exception {
        Set<IDHolder> uniqueTableIDS = new HashSet<>();
        Boolean isValidToken = asSpan.isValidToken();
        String spanType = asSpan.getSpanType();
        String spanValue = asSpan.getSpanValue();
        if (isValidToken) {
            uniqueTableIDS.addAll(getUniqueTableIDS(asSpan.getMetaInfo()));
        }
        if (uniqueTableIDS.isEmpty()) {
//          Get all possible dimension and measure tables from MetaData
            RAZMetaMatch metaMatches = RAZDataModelAPI.getMetaCandidatesByEntity(spanValue, Boolean.TRUE, dbID, clusterID);
            Map<DBMetaMatchSubStage, List<MetaDataInfo>> metaMatchStageVSMetaDataInformationList = metaMatches.getStageWiseMatches();
            List<MetaDataInfo> metaDataInfoList = new ArrayList<>();
            if (metaMatchStageVSMetaDataInformationList.containsKey(DBMetaMatchSubStage.COLUMN_ACTUAL_DIRECT)) {
                metaDataInfoList.addAll(metaMatchStageVSMetaDataInformationList.get(DBMetaMatchSubStage.COLUMN_ACTUAL_DIRECT));
            }
            if (metaMatchStageVSMetaDataInformationList.containsKey(DBMetaMatchSubStage.COLUMN_ACTUAL_STEMMED)) {
                metaDataInfoList.addAll(metaMatchStageVSMetaDataInformationList.get(DBMetaMatchSubStage.COLUMN_ACTUAL_STEMMED));
            }
            if (metaMatchStageVSMetaDataInformationList.containsKey(DBMetaMatchSubStage.COLUMN_SYNONYM_DIRECT)) {
                metaDataInfoList.addAll(metaMatchStageVSMetaDataInformationList.get(DBMetaMatchSubStage.COLUMN_SYNONYM_DIRECT));
            }
            if (metaMatchStageVSMetaDataInformationList.containsKey(DBMetaMatchSubStage.COLUMN_SYNONYM_STEMMED)) {
                metaDataInfoList.addAll(metaMatchStageVSMetaDataInformationList.get(DBMetaMatchSubStage.COLUMN_SYNONYM_STEMMED));
            }
            if (metaMatchStageVSMetaDataInformationList.containsKey(DBMetaMatchSubStage.TABLE_COLUMN_ACTUAL_DIRECT)) {
                metaDataInfoList.addAll(metaMatchStageVSMetaDataInformationList.get(DBMetaMatchSubStage.TABLE_COLUMN_ACTUAL_DIRECT));
            }
            if (metaMatchStageVSMetaDataInformationList.containsKey(DBMetaMatchSubStage.TABLE_COLUMN_ACTUAL_STEMMED)) {
                metaDataInfoList.addAll(metaMatchStageVSMetaDataInformationList.get(DBMetaMatchSubStage.TABLE_COLUMN_ACTUAL_STEMMED));
            }
            if (metaMatchStageVSMetaDataInformationList.containsKey(DBMetaMatchSubStage.TABLE_COLUMN_SYNONYM_DIRECT)) {
                metaDataInfoList.addAll(metaMatchStageVSMetaDataInformationList.get(DBMetaMatchSubStage.TABLE_COLUMN_SYNONYM_DIRECT));
            }
            if (metaMatchStageVSMetaDataInformationList.containsKey(DBMetaMatchSubStage.TABLE_COLUMN_SYNONYM_STEMMED)) {
                metaDataInfoList.addAll(metaMatchStageVSMetaDataInformationList.get(DBMetaMatchSubStage.TABLE_COLUMN_SYNONYM_STEMMED));
            }
            if (metaDataInfoList.size() > 0) {
                uniqueTableIDS = getViewTableIDS(metaDataInfoList.toArray(new MetaDataInfo[metaDataInfoList.size()]));
            } else {
                uniqueTableIDS = getViewTableIDS(metaMatches.getRankedMatches());
            }
        }
        return uniqueTableIDS;
    }

    /**
     * Each entry is built from cluster and table with a null column, so the set describes tables
     * rather than columns; a null array gives an empty set, and the set is passed through
     * RAZUtil.limitNumberOfTables before it is returned.
     */
    private static Set<IDHolder> getUniqueTableIDS(MetaDataInfo[] metaDataInformationArr) {
        Set<IDHolder> uniqueTableIDS = new HashSet<>();
        if (metaDataInformationArr != null) {
            for (MetaDataInfo metaDataInformation : metaDataInformationArr) {
                uniqueTableIDS.add(new IDHolder(metaDataInformation.getClusterID(), metaDataInformation.getTableID(), null));
            }
        }
        return RAZUtil.limitNumberOfTables(uniqueTableIDS);
    }

    /**
     * Insertion-ordered, so the tables keep the order of the matches before
     * RAZUtil.limitNumberOfTables is applied.
     */
    private static Set<IDHolder> getViewTableIDS(MetaDataInfo[] metaDataInfoArr) {
        Set<IDHolder> tableIDSet = new LinkedHashSet<>();
        for (MetaDataInfo metaDataInfo : metaDataInfoArr) {
            tableIDSet.add(new IDHolder(metaDataInfo.getClusterID(), metaDataInfo.getTableID(), null));
        }
        return RAZUtil.limitNumberOfTables(tableIDSet);
    }

//    Splits the tables of the given MetaDataInfo into dimension filter and measure filter tables
    private static Pair<Set<IDHolder>, Set<IDHolder>> getFilterTableIDS(MetaDataInfo[] metaDataInformationArr) {
        Set<IDHolder> dimensionFilterTableIDS = new HashSet<>();
        Set<IDHolder> measureFilterTableIDS = new HashSet<>();
        if (metaDataInformationArr != null) {
            updateDimMeaFilters(metaDataInformationArr, dimensionFilterTableIDS, measureFilterTableIDS);
        }
        Pair<Set<IDHolder>, Set<IDHolder>> dimFilterTableIDS = new Pair<>(dimensionFilterTableIDS, measureFilterTableIDS);
        return RAZUtil.limitNumberOfTables(dimFilterTableIDS);
    }

    /**
     * Only matches from the exact-match stages are split, so unresolved filter keys contribute
     * only close matches; a null map gives two empty sets.
     */
    private static Pair<Set<IDHolder>, Set<IDHolder>> getFilterTableIDS(Map<DBMetaMatchSubStage, List<MetaDataInfo>> metaMatchStageVSMetaDataInfo) {
        List<MetaDataInfo> metaDataInfoList = new ArrayList<>();
        Set<IDHolder> filterDimensiontableIDS = new HashSet<>();
        Set<IDHolder> filterMeasuretableIDS = new HashSet<>();
        if (metaMatchStageVSMetaDataInfo != null) {
            for (DBMetaMatchSubStage metaMatchStage : RAZConstants.EXACT_MATCH_STAGES) {
                if (metaMatchStageVSMetaDataInfo.containsKey(metaMatchStage)) {
                    metaDataInfoList.addAll(metaMatchStageVSMetaDataInfo.get(metaMatchStage));
                }
            }
            updateDimMeaFilters(metaDataInfoList.toArray(new MetaDataInfo[metaDataInfoList.size()]), filterDimensiontableIDS, filterMeasuretableIDS);
        }
        Pair<Set<IDHolder>, Set<IDHolder>> filterTableIDS = new Pair<>(filterDimensiontableIDS, filterMeasuretableIDS);
        return RAZUtil.limitNumberOfTables(filterTableIDS);
    }

    /**
     * Numeric or percent columns count as measure filters, and every other column, including one
     * with a null type, counts as a dimension filter.
     */
    private static void updateDimMeaFilters(MetaDataInfo[] metaDataInfoArr, Set<IDHolder> filterDimensiontableIDS, Set<IDHolder> filterMeasuretableIDS) {
        for (MetaDataInfo metaDataInfo : metaDataInfoArr) {
            ColumnType columnType = metaDataInfo.getColumnType();
            if (columnType != null) {
                if (DataModelUtil.isEntityTypeNumeric(columnType) || DataModelUtil.isEntityTypePercent(columnType)) {
                    filterMeasuretableIDS.add(new IDHolder(metaDataInfo.getClusterID(), metaDataInfo.getTableID(), null));
                } else {
                    filterDimensiontableIDS.add(new IDHolder(metaDataInfo.getClusterID(), metaDataInfo.getTableID(), null));
                }
            } else {
                filterDimensiontableIDS.add(new IDHolder(metaDataInfo.getClusterID(), metaDataInfo.getTableID(), null));
            }
        }
    }

    /**
     * Expands the per-span table sets one role at a time, in the order dimension, measure,
     * dimension filter, measure filter, so the number of combinations is the product of all set
     * sizes. Dimension sets {T1,T2} and measure set {T3} give two combinations, {dimension:{T1},
     * measure:{T3}} and {dimension:{T2}, measure:{T3}}.
     */
    private static ArrayList<HashMap<String, HashSet<IDHolder>>> getExactlyMatchedCombinations(List<Set<IDHolder>> dimensionTableIDs, List<Set<IDHolder>> measureTableIDs, List<Set<IDHolder>> dimensionFilterTableIDs, List<Set<IDHolder>> measureFilterTableIDs) {
        ArrayList<HashMap<String, HashSet<IDHolder>>> combinations = new ArrayList<>();
        for (int i = 0; i < dimensionTableIDs.size(); i++) {
            Set<IDHolder> indvDimTableIDS = dimensionTableIDs.get(i);
            ArrayList<HashMap<String, HashSet<IDHolder>>> tempCombiations = getCombinations(indvDimTableIDS, "dimension", combinations);
            combinations = tempCombiations;
        }
        for (int i = 0; i < measureTableIDs.size(); i++) {
            Set<IDHolder> indvMeaTableIDs = measureTableIDs.get(i);
            ArrayList<HashMap<String, HashSet<IDHolder>>> tempCombiations = getCombinations(indvMeaTableIDs, "measure", combinations);
            combinations = tempCombiations;
        }
        for (int i = 0; i < dimensionFilterTableIDs.size(); i++) {
            Set<IDHolder> indvDimFilterTableIDS = dimensionFilterTableIDs.get(i);
            // Dimension filters of every kind are stored under stringcriteriakey, which is the
            // name the candidate validation reads for that slot.
            ArrayList<HashMap<String, HashSet<IDHolder>>> tempCombiations = getCombinations(indvDimFilterTableIDS, "stringcriteriakey", combinations);
            combinations = tempCombiations;
        }
        for (int i = 0; i < measureFilterTableIDs.size(); i++) {
            Set<IDHolder> indMeaFilterTableIDS = measureFilterTableIDs.get(i);
            ArrayList<HashMap<String, HashSet<IDHolder>>> tempCombiations = getCombinations(indMeaFilterTableIDS, "numericcriteriakey", combinations);
            combinations = tempCombiations;
        }
        return combinations;
    }

    /**
     * Pairs each table with each existing combination, adding it under the template name. Two
     * dimension spans with {T1} then {T2} give {dimension:{T1,T2}}. With no existing combinations,
     * each table starts a new single-entry combination.
     */
    private static ArrayList<HashMap<String, HashSet<IDHolder>>> getCombinations(Set<IDHolder> tableIDS, String template, ArrayList<HashMap<String, HashSet<IDHolder>>> existingCombinations) {
        ArrayList<HashMap<String, HashSet<IDHolder>>> newCombinations = new ArrayList<>();
        HashSet<IDHolder> tempTableIDS;
        for (IDHolder tableID : tableIDS) {
            if (existingCombinations.size() > 0) {
                for (int i = 0; i < existingCombinations.size(); i++) {
                    // HashMap.clone is shallow, so a fresh HashSet is made before adding the
                    // table; otherwise the set shared with the earlier combination would also
                    // grow.
                    HashMap<String, HashSet<IDHolder>> clonedExistingComb = (HashMap<String, HashSet<IDHolder>>) existingCombinations.get(i).clone();
                    if (clonedExistingComb.containsKey(template)) {
                        tempTableIDS = new HashSet<>(clonedExistingComb.get(template));
                        tempTableIDS.add(tableID);
                        clonedExistingComb.put(template, tempTableIDS);
                    } else {
                        tempTableIDS = new HashSet<>();
                        tempTableIDS.add(tableID);
                        clonedExistingComb.put(template, tempTableIDS);
                    }
                    newCombinations.add(clonedExistingComb);
                }
            } else {
                HashMap<String, HashSet<IDHolder>> temp = new HashMap<>();
                tempTableIDS = new HashSet<>();
                tempTableIDS.add(tableID);
                temp.put(template, tempTableIDS);
                newCombinations.add(temp);
            }
        }
        return newCombinations;
    }

    /**
     * Dimension types are checked before measure types, so a column type in both sets counts as
     * dimension, and a type in neither set gives null.
     */
    private static String getTokenType(ColumnType columnType) {
        Set<ColumnType> dimensionColumnTypes = ASUtil.getDimensionColumnTypes();
        Set<ColumnType> measureColumntypes = ASUtil.getMeasureColumnTypes();
        if (dimensionColumnTypes.contains(columnType)) {
            return "dimension";
        } else if (measureColumntypes.contains(columnType)) {
            return "measure";
        }
        return null;
    }
}
