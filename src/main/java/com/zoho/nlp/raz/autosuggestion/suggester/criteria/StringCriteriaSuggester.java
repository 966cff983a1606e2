/*
 * Produces string-valued criteria suggestions for an auto-suggest query and returns a map from
 * column metadata to candidate values. The public entry point chooses a path by template. A
 * parent-qualified template or a single criteria key goes through getStringCriteria. That method
 * gathers each key column's distinct or prefix-matched values, narrows the columns using values
 * already in the query, strips those values, and rewrites the criteria spans' metadata in place.
 * The preposition templates instead go through getColDetailsWiseSuggesionValueHolder. Column
 * values come from ColumnDataAPI, and each IDHolder is resolved back to metadata through
 * DataModelAPI.getMetaCandidate.
 */
package com.zoho.nlp.raz.autosuggestion.suggester.criteria;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.NLPDetails;
import com.zoho.nlp.autosuggestion.datastructure.ASSpan;
import com.zoho.nlp.autosuggestion.datastructure.GroupInfo;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.datamodel.data.ColumnData;
import com.zoho.nlp.datamodel.data.ColumnDataAPI;
import com.zoho.nlp.datamodel.data.StringColumnData;
import com.zoho.nlp.datamodel.data.string.CriteriaPreposition;
import com.zoho.nlp.matchfinder.dbdata.DBDataMatch;
import com.zoho.nlp.matchfinder.dbdata.DBDataMatchStage;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.raz.autosuggestion.ASUtil;
import com.zoho.nlp.raz.autosuggestion.suggester.SuggestionValueHolder;
import com.zoho.nlp.raz.util.RAZUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

public class StringCriteriaSuggester extends CriteriaSuggester
{

    private static final Logger LOGGER = Logger.getLogger(StringCriteriaSuggester.class.getName());

    /**
     * Overload with no partially typed text, so both suggestion paths build values from full
     * column data rather than from a prefix match.
     */
    public Map<MetaDataInfo, SuggestionValueHolder> getDeDuplicatedStringCriteria(List<GroupInfo> groupInfoList,MetaDataInfo[] colEntityMetaDataInformation, ASSpan[] asSpans, String template, Map<Span, List<MetaDataInfo>> spanWiseMetaDataInformation,NLPDetails[] razDetailsArr,Integer startIndex,Integer endIndex, Long dbID, Long clusterID) throws InstantiationException, IllegalAccessException, Exception
    {
        return getDeDuplicatedStringCriteria(groupInfoList, colEntityMetaDataInformation, asSpans, template, spanWiseMetaDataInformation, null, razDetailsArr, startIndex, endIndex, dbID, clusterID);
    }
    
    public Map<MetaDataInfo, SuggestionValueHolder> getDeDuplicatedStringCriteria(List<GroupInfo> groupInfoList,MetaDataInfo[] colEntityMetaDataInformation, ASSpan[] asSpans, String template, Map<Span, List<MetaDataInfo>> spanWiseMetaDataInformation,String partialEnteredQuery,NLPDetails[] razDetailsArr,Integer startIndex,Integer endIndex, Long dbID, Long clusterID) throws InstantiationException, IllegalAccessException, Exception
    {
        try
        {
            // Starts empty and is handed to getCriteriaKeyColumDetails; whatever values end up in
            // it are treated by getStringCriteria as criteria already in the query, used to narrow
            // columns and to remove repeats.
            List<String> existingStringCriteria = new ArrayList<>();
            MetaDataInfo[] criteriaKeyLocations = getCriteriaKeyColumDetails(groupInfoList, colEntityMetaDataInformation, asSpans, spanWiseMetaDataInformation, existingStringCriteria, "stringcriteriakey", Boolean.TRUE);
           
            
            // A parent-qualified template, or exactly one criteria key column, takes the key-based
            // path; the parent template with no key columns yields an empty map. A template
            // matching none of the branches ends at the empty map at the bottom.
            if (template.equals("criteria_withparent") || (criteriaKeyLocations.length == 1))
            {
                if (criteriaKeyLocations.length > 0)
                {
                    return getStringCriteria(asSpans, groupInfoList, criteriaKeyLocations, existingStringCriteria, partialEnteredQuery, startIndex, endIndex, dbID, clusterID);
                }
                else
                {
                    return new LinkedHashMap<>();
                }

            }
            else if (template.equals("in_criteria"))
            {
                // The preposition branches differ only in the CriteriaPreposition passed: each
                // gets the columns tied to that preposition, filters them against the parsed
                // details for the "stringcriteriakey" role, and builds suggestions for the columns
                // left.
                MetaDataInfo[] nextMetaDataInfoArr = ASUtil.getMetaDataInfoForPrep(CriteriaPreposition.IN, dbID, clusterID);
                MetaDataInfo[] eligibleCols = ASUtil.getValidColumnDetailsForCombs(razDetailsArr, "stringcriteriakey", nextMetaDataInfoArr, dbID, clusterID);
                return getColDetailsWiseSuggesionValueHolder(eligibleCols, asSpans, partialEnteredQuery, dbID, clusterID);
            }
            else if (template.equals("on_criteria"))
            {
                MetaDataInfo[] nextMetaDataInfoArr = ASUtil.getMetaDataInfoForPrep(CriteriaPreposition.ON, dbID, clusterID);
                MetaDataInfo[] eligibleCols = ASUtil.getValidColumnDetailsForCombs(razDetailsArr, "stringcriteriakey", nextMetaDataInfoArr, dbID, clusterID);
                return getColDetailsWiseSuggesionValueHolder(eligibleCols, asSpans, partialEnteredQuery, dbID, clusterID);
            }
            else if (template.equals("by_criteria"))
            {
                MetaDataInfo[] nextMetaDataInfoArr = ASUtil.getMetaDataInfoForPrep(CriteriaPreposition.BY, dbID, clusterID);
                MetaDataInfo[] eligibleCols = ASUtil.getValidColumnDetailsForCombs(razDetailsArr, "stringcriteriakey", nextMetaDataInfoArr, dbID, clusterID);
                return getColDetailsWiseSuggesionValueHolder(eligibleCols, asSpans, partialEnteredQuery, dbID, clusterID);
            }
            else if (template.equals("for_criteria"))
            {
                MetaDataInfo[] nextMetaDataInfoArr = ASUtil.getMetaDataInfoForPrep(CriteriaPreposition.FOR, dbID, clusterID);
                MetaDataInfo[] eligibleCols = ASUtil.getValidColumnDetailsForCombs(razDetailsArr, "stringcriteriakey", nextMetaDataInfoArr, dbID, clusterID);
                return getColDetailsWiseSuggesionValueHolder(eligibleCols, asSpans, partialEnteredQuery, dbID, clusterID);
            }

        }
        catch (Exception e)
        {
            // Every exception, including a NullPointerException from a null template, is logged
            // here and becomes an empty suggestion map instead of reaching the caller.
            LOGGER.log(Level.SEVERE, "Some error occured while trying to find the suggestions for date criteria ", e);
        }

        return new LinkedHashMap<>();
    }
    
    /**
     * Builds suggestions for the preposition templates. With typed text, each allowed column's
     * values starting with that text are suggested. Without it, suggestions come from the latest
     * criteria span's columns, minus the values already used there. Result order follows insertion
     * into the LinkedHashMap.
     */
    private Map<MetaDataInfo,SuggestionValueHolder> getColDetailsWiseSuggesionValueHolder(MetaDataInfo[] metaDataInfoArr,ASSpan[] asSpans,String partialEnteredQuery,Long dbID,Long clusterID) throws InstantiationException, IllegalAccessException, Exception
    {
        Map<MetaDataInfo,SuggestionValueHolder> colDetailsVSSuggestionHolderMap = new LinkedHashMap<>();
        if((partialEnteredQuery != null) && (partialEnteredQuery.length() > 0))
        {
            if(metaDataInfoArr != null)
            {
                Set<IDHolder> allowedIDHolders = RAZUtil.getColIDSFromColDetails(metaDataInfoArr);
                Map<IDHolder,Set<String>> idHolderVSData = ColumnDataAPI.getColumnDataThatStartWith(partialEnteredQuery,allowedIDHolders, dbID, clusterID);
                Iterator iterator = idHolderVSData.entrySet().iterator();
                while(iterator.hasNext())
                {
                    Map.Entry<IDHolder,Set<String>> entry = (Map.Entry) iterator.next();
                    IDHolder idHolder = entry.getKey();
                    // Columns whose metadata cannot be resolved are dropped, so the result can
                    // hold fewer columns than were allowed.
                    MetaDataInfo metaDataInformation = DataModelAPI.getMetaCandidate(dbID, idHolder.getClusterID(), idHolder.getTableID(), idHolder.getColumnID());
                    if(metaDataInformation != null)
                    {
                       Set<String> data  = entry.getValue();
                       SuggestionValueHolder suggestionValueHolder = new SuggestionValueHolder(data.toArray(new String[data.size()]));
                       colDetailsVSSuggestionHolderMap.put(metaDataInformation, suggestionValueHolder);
                    }
                }
            }
        }
        else
        {
            // Without typed text there is nothing to prefix-match, so the suggestions extend the
            // criteria the user entered most recently.
            ASSpan targetSpan = RAZUtil.getLatestCriteriaASSpan(asSpans);
            if(targetSpan != null)
            {
               MetaDataInfo[] tempMetaDataInfoArr = targetSpan.getMetaInfo();
               for(MetaDataInfo metaDataInformation : tempMetaDataInfoArr)
               {
                   IDHolder idHolder = metaDataInformation.getIDHolder();
                   String[] existingData = metaDataInformation.getColumnDataUsed();
                   Set<String> existingDataSet = new HashSet<>(Arrays.asList(existingData));
                   // A column with no used values is skipped rather than offered all of its data,
                   // so only columns already carrying a value get suggestions on this path.
                   if(existingData.length > 0)
                   {
                        ColumnData columnData = ColumnDataAPI.getColumnData(idHolder, dbID, clusterID);
                        if(columnData instanceof StringColumnData)
                        {
                            String[] orgDistinctData = ((StringColumnData)columnData).getDistinctData();
                            // The LinkedHashSet keeps the column's distinct-value order while
                            // removing used values; e.g. distinct [East, West, North] with used
                            // [West] gives [East, North].
                            Set<String> orgDistinctDataSet = new LinkedHashSet<>(Arrays.asList(orgDistinctData));
                            orgDistinctDataSet.removeAll(existingDataSet);
                            SuggestionValueHolder suggestionValueHolder = new SuggestionValueHolder(orgDistinctDataSet.toArray(new String[orgDistinctDataSet.size()]));
                            colDetailsVSSuggestionHolderMap.put(metaDataInformation, suggestionValueHolder);
                        }
                   }
               }
            }
        }
        return colDetailsVSSuggestionHolderMap;
    }

    /**
     * Returns suggestions for the criteria key columns. It first maps each column's IDHolder to
     * its values: prefix matches when text was typed, otherwise all distinct data. It then narrows
     * the columns to those where the query's existing criteria values were found, and hands off to
     * updateASSSpansWithColDetails.
     */
    private Map<MetaDataInfo, SuggestionValueHolder> getStringCriteria(ASSpan[] asSpans, List<GroupInfo> groupInfoList,MetaDataInfo[] columnsDetail, List<String> existingCriteriaValues, String partialEnteredQuery, Integer startIndex, Integer endIndex, Long dbID, Long clusterId) throws InstantiationException, IllegalAccessException, Exception
    {
        Map<IDHolder, SuggestionValueHolder> colDetailsWiseValues = new HashMap<>();
        Set<IDHolder> allowedIDHoldersSet = RAZUtil.getIDHolderSet(columnsDetail);
        if((partialEnteredQuery != null) && (partialEnteredQuery.length() > 0))
        {
            Map<IDHolder,Set<String>> idHolderVSDataSet = ColumnDataAPI.getColumnDataThatStartWith(partialEnteredQuery, allowedIDHoldersSet, dbID, clusterId);
            Iterator idHolderDataIterator = idHolderVSDataSet.entrySet().iterator();
            while(idHolderDataIterator.hasNext())
            {
                Map.Entry<IDHolder,Set<String>> entry = (Map.Entry)idHolderDataIterator.next();
                IDHolder idHolder = entry.getKey();
                Set<String> distinctDataSet = entry.getValue();
                // Columns with no matching values are left out of the map, so they can never
                // become targets below.
                if(distinctDataSet.size() > 0)
                {
                    SuggestionValueHolder stringCriteriaHolder = RAZUtil.getStringCriteriaHolder(distinctDataSet.toArray(new String[distinctDataSet.size()]));
                    colDetailsWiseValues.put(idHolder, stringCriteriaHolder);
                }
            }
        }
        else
        {
            for (IDHolder idHolder : allowedIDHoldersSet)
            {
                ColumnData columnData = ColumnDataAPI.getColumnData(idHolder, dbID, clusterId);
                if ((columnData != null) && (columnData instanceof StringColumnData))
                {
                    String[] distinctData = ((StringColumnData) columnData).getDistinctData();
                    // Non-string or missing column data and empty columns are skipped, keeping
                    // every map entry non-empty.
                    if (distinctData.length > 0)
                    {
                        SuggestionValueHolder stringCriteriaHolder = RAZUtil.getStringCriteriaHolder(distinctData);
                        colDetailsWiseValues.put(idHolder, stringCriteriaHolder);
                    }
                }
            }
        }
        
        // Only direct and stemmed matches against actual column data count when locating the
        // existing criteria values.
        Set<DBDataMatchStage> allowedDataMatchStages = new HashSet<>();
        allowedDataMatchStages.add(DBDataMatchStage.DATA_ACTUAL_DIRECT);
        allowedDataMatchStages.add(DBDataMatchStage.DATA_ACTUAL_STEMMED);
         
        Set<IDHolder> allowedIDHolderBasedOnPrevCriteria = new HashSet<>();
        Set<String> existingDataSet = new HashSet<>();
        // For each existing value, the IDHolders of the columns it matched and the matched data
        // are pooled; that data is removed from the suggestions later so a value already in the
        // query is not offered again.
        for (String existingCriteria : existingCriteriaValues)
        {
            DBDataMatch[] dataMatches = ColumnDataAPI.getDataMatches(existingCriteria, allowedDataMatchStages, dbID, clusterId);
            Set<IDHolder> tempAllowedIDHoldersSet = RAZUtil.getIDHolders(dataMatches);
            Set<String> tempDataSet = RAZUtil.getData(dataMatches);
            existingDataSet.addAll(tempDataSet);
            allowedIDHolderBasedOnPrevCriteria.addAll(tempAllowedIDHoldersSet);
        }
        // Keeps only columns that both matched a previous criteria value and have suggestions.
        // Example: values exist for A and B and earlier criteria matched B and C, so the target is
        // {B}. Had they matched only C, the intersection is empty and the fallback uses A and B.
        // Each target is a key of colDetailsWiseValues, so the lookup in
        // updateASSSpansWithColDetails always finds a holder.
        Set<IDHolder> targetIDHolders = new LinkedHashSet<>();
        for(IDHolder idHolder : allowedIDHolderBasedOnPrevCriteria)
        {
             if(colDetailsWiseValues.containsKey(idHolder))
             {
                targetIDHolders.add(idHolder);
             }
        }
        if(targetIDHolders.isEmpty())
        {
           targetIDHolders.addAll(colDetailsWiseValues.keySet());
        }
        return updateASSSpansWithColDetails(asSpans,groupInfoList, targetIDHolders.toArray(new IDHolder[targetIDHolders.size()]), colDetailsWiseValues, existingDataSet, dbID);
    }

    /**
     * Looks up the column's data through an IDHolder built from the metadata's cluster, table and
     * column ids, returning it only when it is string data and null otherwise.
     */
    public StringColumnData getStringColumnValuesImplementation(MetaDataInfo columnDetails, String partialEnteredQuery, Integer startIndex, Integer endIndex, Long zdbid, Long clusterId) throws Exception
    {
        ColumnData columnValues = null;
        columnValues = ColumnDataAPI.getColumnData(new IDHolder(columnDetails.getClusterID(), columnDetails.getTableID(), columnDetails.getColumnID()), zdbid, clusterId);
        if ((columnValues != null) && (columnValues instanceof StringColumnData))
        {
            return (StringColumnData) columnValues;
        }
        return null;
    }

    /**
     * Returns the column's distinct values, or an empty array when there is no string data, so
     * callers never receive null.
     */
    public String[] getStringColumnValues(MetaDataInfo columnDetails, Integer startIndex, Integer endIndex, Long zdbid, Long clusterId) throws Exception
    {
        StringColumnData stringColumnValues = getStringColumnValuesImplementation(columnDetails, null, startIndex, endIndex, zdbid, clusterId);

        if (stringColumnValues != null)
        {
            return stringColumnValues.getDistinctData();
        }
        else
        {
            return new String[0];
        }
    }

    /**
     * Removes values already in the query from each target's suggestions, resolves each target to
     * column metadata, and returns metadata-to-values in target order; targets without metadata
     * are left out. As a side effect, it replaces the metadata on every criteriaKey or criteria
     * span referenced by groupInfoList with the resolved columns, so later steps see only those
     * columns.
     */
    private Map<MetaDataInfo, SuggestionValueHolder> updateASSSpansWithColDetails(ASSpan[] asSpans, List<GroupInfo> groupInfoList,IDHolder[] targetIDHolders,Map<IDHolder, SuggestionValueHolder> referenceIDHoldeVSSuggValueHolderMap,Set<String> existingDataSet,Long dbID) throws Exception
    {
        Map<MetaDataInfo,SuggestionValueHolder> colDetailsWiseValues = new LinkedHashMap<>();
        List<MetaDataInfo> targetMetaDataInfoList  = new ArrayList<>();
        for (IDHolder idHolder : targetIDHolders)
        {
            SuggestionValueHolder suggValueHolder = referenceIDHoldeVSSuggValueHolderMap.get(idHolder);
            LinkedHashSet<String> distinctValues = suggValueHolder.getValues();
            distinctValues.removeAll(existingDataSet);
            // setValues is called on the holder held in the caller's map, so that map's entry
            // carries the reduced values too.
            suggValueHolder.setValues(distinctValues);
            MetaDataInfo metaDataInformation = DataModelAPI.getMetaCandidate(dbID, idHolder.getClusterID(), idHolder.getTableID(), idHolder.getColumnID());
            if (metaDataInformation != null)
            {
                targetMetaDataInfoList.add(metaDataInformation);
                colDetailsWiseValues.put(metaDataInformation, suggValueHolder);
            }
        }
        if(groupInfoList != null)
        {
            for(int i=0;i<groupInfoList.size();i++)
            {
                GroupInfo groupInfo = groupInfoList.get(i);
                Integer asSpanIndex = groupInfo.getASSpanIndex();
                // Groups with no span index, or with an index past the end of asSpans, are
                // ignored.
                if((asSpanIndex != null) && (asSpanIndex < asSpans.length))
                {
                    ASSpan asSpan = asSpans[asSpanIndex];
                    if (asSpan.getSpanType().equals("criteriaKey") || asSpan.getSpanType().equals("criteria"))
                    {
                        // Every matching span gets the same resolved column list, replacing
                        // whatever metadata it had before.
                        asSpan.setMetaDataInfo(targetMetaDataInfoList.toArray(new MetaDataInfo[targetMetaDataInfoList.size()]));
                    }
                }
            }
        }
        return colDetailsWiseValues;
    }
}
