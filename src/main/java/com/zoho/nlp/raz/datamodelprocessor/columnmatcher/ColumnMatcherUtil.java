/*
 * Static helpers for the column matcher that turn ID holders into MetaDataInfo objects, classify a
 * column's type against an NER type string, and collapse repeated column matches. Each ID-holder
 * lookup resolves a cluster from the supplied map and then a table within it, so those IDs must
 * exist there. The ranking helpers read each MetaDataInfo's DataModel-stage rank and cast it to
 * DBMetaRank, so that rank must be set before removeDuplicates runs. The category arrays and sets
 * are static and shared by all callers.
 */
package com.zoho.nlp.raz.datamodelprocessor.columnmatcher;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.meta.ColumnProperty;
import com.zoho.nlp.datamodel.meta.NLPCluster;
import com.zoho.nlp.datamodel.meta.NLPColumn;
import com.zoho.nlp.datamodel.meta.NLPTable;
import com.zoho.nlp.datastructure.BidirectionalMap;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchCategory;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchRank;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaRank;
import com.zoho.nlp.matchfinder.dbmeta.RankStage;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.raz.datamodel.meta.ColumnTypeNERRelation;
import com.zoho.nlp.raz.datamodel.meta.RAZDefaultType;
import com.zoho.nlp.raz.util.RAZConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class ColumnMatcherUtil {

    /**
     * The full list covers column names, column synonyms and table names, each in plain and
     * stemmed form; the stemmed list holds just the three stemmed categories.
     */
    public static final DBMetaMatchCategory[] ALL_META_TYPES = {DBMetaMatchCategory.COLUMN_NAME, DBMetaMatchCategory.COLUMN_NAME_STEMMED, DBMetaMatchCategory.COLUMN_SYNONYM, DBMetaMatchCategory.COLUMN_SYNONYM_STEMMED, DBMetaMatchCategory.TABLE_NAME, DBMetaMatchCategory.TABLE_NAME_STEMMED};
    public static final DBMetaMatchCategory[] STEMMED_META_TYPES = {DBMetaMatchCategory.COLUMN_NAME_STEMMED, DBMetaMatchCategory.COLUMN_SYNONYM_STEMMED, DBMetaMatchCategory.TABLE_NAME_STEMMED};

    /**
     * Set forms built once from the arrays above, giving constant-time membership tests; as
     * ordinary HashSets their contents can still be changed.
     */
    public static final Set<DBMetaMatchCategory> ALL_META_TYPES_SET = new HashSet<>(Arrays.asList(ALL_META_TYPES));
    public static final Set<DBMetaMatchCategory> STEMMED_META_TYPES_SET = new HashSet<>(Arrays.asList(STEMMED_META_TYPES));

    /**
     * Returns the shared set itself rather than a copy, so any change a caller makes is seen by
     * every other caller; the same holds for getStemmedMetaTypes.
     */
    public static Set<DBMetaMatchCategory> getAllMetaTypes() {
        return ALL_META_TYPES_SET;
    }

    public static Set<DBMetaMatchCategory> getStemmedMetaTypes() {
        return STEMMED_META_TYPES_SET;
    }

    /**
     * Matching is exact and case-sensitive on the three strings; null, "Measure" or any other
     * string gives null.
     */
    public static RAZDefaultType getRequiredDefaultType(String nerType) {
        if(nerType == null) return null;
        switch (nerType) {
            case "measure":
                return RAZDefaultType.MEASURE;
            case "dimension":
                return RAZDefaultType.DIMENSION;
            case "datecriteria":
                return RAZDefaultType.DATE;
            default:
                return null;
        }
    }

    /**
     * The cluster ID must be a key in nlpClusters, otherwise the chained getTable call throws a
     * NullPointerException. The column ID is passed through without checking that the table has
     * such a column.
     */
    public static MetaDataInfo getMetaInfo(IDHolder idHolder, HashMap<Long, NLPCluster> nlpClusters) {
        Long clusterID = idHolder.getClusterID();
        Long tableID = idHolder.getTableID();
        Long columnID = idHolder.getColumnID();
        NLPTable nlpTable = nlpClusters.get(clusterID).getTable(tableID);
        return new MetaDataInfo(nlpTable, columnID, clusterID);
    }

    /**
     * Produces one MetaDataInfo per holder, in the same order as the input array; an empty array
     * gives an empty result.
     */
    public static MetaDataInfo[] getMetaInfoArr(IDHolder[] idHolderArr, HashMap<Long, NLPCluster> nlpClusters) {
        List<MetaDataInfo> metaDataInfoList = new ArrayList<>();
        for (IDHolder idHolder : idHolderArr) {
            metaDataInfoList.add(getMetaInfo(idHolder, nlpClusters));
        }
        return metaDataInfoList.toArray(new MetaDataInfo[metaDataInfoList.size()]);
    }

    /**
     * Ignores the holder's column ID and builds one MetaDataInfo for every column of the holder's
     * table, in the iteration order of the table's column map.
     */
    public static MetaDataInfo[] getMetaDataInfoForTable(IDHolder idHolder, HashMap<Long, NLPCluster> nlpClusters) {
        List<MetaDataInfo> metaDataInfoList = new ArrayList<>();
        Long clusterID = idHolder.getClusterID();
        Long tableID = idHolder.getTableID();
        NLPTable nlpTable = nlpClusters.get(clusterID).getTable(tableID);
        Map<Long, NLPColumn> colIDVSNLPColumn = nlpTable.getAllColumnDetails();
        for (Map.Entry<Long, NLPColumn> entry : colIDVSNLPColumn.entrySet()) {
            Long colID = entry.getKey();
            MetaDataInfo metaDataInfo = new MetaDataInfo(nlpTable, colID, clusterID);
            metaDataInfoList.add(metaDataInfo);
        }
        return metaDataInfoList.toArray(new MetaDataInfo[metaDataInfoList.size()]);
    }

    /**
     * A null or unrecognised NER type yields NOT_APPLICABLE; otherwise the column type is tested
     * against the RAZConstants set for that NER type, giving MATCH or MISMATCH.
     */
    public static ColumnTypeNERRelation getColumnTypeNERRelation(ColumnType columnType, ColumnProperty columnProperty, String nerType) {
        ColumnTypeNERRelation relation = null;
        if (nerType == null) {
            relation = ColumnTypeNERRelation.NOT_APPLICABLE;
        } else {
            switch (nerType) {
                case "measure":
                    // A measure also needs a column that is neither PRIMARY nor LOOKUP, so a
                    // column whose type is in MEASURE_TYPE_SET but which is a primary key still
                    // gives MISMATCH. Because of short-circuiting, columnProperty is read only
                    // when the type is in the set, and it must be non-null then.
                    if(!RAZConstants.MEASURE_TYPE_SET.contains(columnType)
                            || columnProperty.equals(ColumnProperty.PRIMARY) || columnProperty.equals(ColumnProperty.LOOKUP)) {
                        relation = ColumnTypeNERRelation.MISMATCH;
                    }else {
                        relation = ColumnTypeNERRelation.MATCH;
                    }
                    break;
                case "dimension":
                    if(!RAZConstants.DIMENSION_TYPE_SET.contains(columnType)) {
                        relation = ColumnTypeNERRelation.MISMATCH;
                    }else {
                        relation = ColumnTypeNERRelation.MATCH;
                    }
                    break;
                case "datecriteria":
                    if(!RAZConstants.DATE_TYPE_SET.contains(columnType)) {
                        relation = ColumnTypeNERRelation.MISMATCH;
                    }else {
                        relation = ColumnTypeNERRelation.MATCH;
                    }
                    break;
                default:
                    relation = ColumnTypeNERRelation.NOT_APPLICABLE;
                    break;
            }
        }
        return relation;
    }

    public static void compareRegexTrieColDetails(List<MetaDataInfo> regexColDetails, List<MetaDataInfo> trieColDetails) throws JSONException {
        StringBuilder regexColDetailsBuilder = new StringBuilder();
        for (int i = 0; i < regexColDetails.size(); i++) {
            regexColDetailsBuilder.append(regexColDetails.get(i).getColumnName()).append("(").append(((DBMetaRank) regexColDetails.get(i).getRank(RankStage.DataModel)).getRank()).append(")").append("__");
        }
        StringBuilder trieColDetailsBuilder = new StringBuilder();
        if (trieColDetails != null) {
            for (int i = 0; i < trieColDetails.size(); i++) {
                trieColDetailsBuilder.append(trieColDetails.get(i).getColumnName()).append("(").append(((DBMetaRank) trieColDetails.get(i).getRank(RankStage.DataModel)).getRank()).append(")").append("__");
            }
        }
    }

    /**
     * Keeps one entry per column ID, using DataModel-stage ranks: the entry whose match stage
     * compares lower wins, and on equal stages the higher probability wins. For example, two
     * entries for column 7 with equal stages and probabilities 0.6 then 0.8 leave the 0.8 one;
     * with 0.8 then 0.8 the first one seen stays, because the comparison is strict. Keys are
     * column IDs alone, so equal IDs from different tables count as one.
     */
    public static MetaDataInfo[] removeDuplicates(List<MetaDataInfo> columnDetailsList) {

        BidirectionalMap<Long, MetaDataInfo> biMap = new BidirectionalMap<>();
        for (MetaDataInfo columnDetails : columnDetailsList) {
            Long id = columnDetails.getColumnID();
            MetaDataInfo duplicateColumnDetails;
            // A non-null result is the entry already held for this ID, which becomes the rival to
            // compare against.
            if ((duplicateColumnDetails = biMap.getVal(id)) != null) {
                DBMetaRank dmRank1 = (DBMetaRank) columnDetails.getRank(RankStage.DataModel);
                DBMetaRank dmRank2 = (DBMetaRank) duplicateColumnDetails.getRank(RankStage.DataModel);
                MetaDataInfo bestColumnDetails;
                int stageRank = dmRank1.getMetaMatchStage().compareTo(dmRank2.getMetaMatchStage());
                if (stageRank < 0) {
                    bestColumnDetails = columnDetails;
                } else if (stageRank > 0) {
                    bestColumnDetails = duplicateColumnDetails;
                } else {
                    Double prob1 = dmRank1.getProbability();
                    Double prob2 = dmRank2.getProbability();
                    // Both probabilities are unboxed here, so neither may be null.
                    bestColumnDetails = prob1 > prob2 ? columnDetails : duplicateColumnDetails;
                }
                biMap.put(id, bestColumnDetails);
            } else {
                biMap.put(id, columnDetails);
            }
        }
        // The array is sized from the map's count, and its order follows the map's value set
        // rather than the input list.
        return biMap.getValSet().toArray(new MetaDataInfo[biMap.size().intValue()]);
    }

    /**
     * Carries only the match stage and rank of the match into a new DBMetaRank.
     */
    public static DBMetaRank getDataModelRank(DBMetaMatchRank metaMatchRank) {
        return new DBMetaRank(metaMatchRank.getMetaMatchStage(), metaMatchRank.getRank());
    }
}
