/*
 * Resolves caller-supplied database and cluster IDs into column and table metadata (MetaDataInfo),
 * dictionary match spans, relational information and physical DB names. Almost every public method
 * first asks DataModelHandler.getNLPDatabase for a DatabaseInterface and then branches: an
 * NLPDataBase is searched through getCluster, while an NLPCluster is used directly. Candidate
 * columns pass through DataModelUtil.isPermissionAvailable before they are returned. Lists are
 * then either ranked by RankingEngineAPI or sorted by cluster, table and column ID. Dictionary
 * spans are cached in NLPThreadLocal under a key built from every input, so repeated calls with
 * identical arguments reuse the first result.
 */
package com.zoho.nlp.datamodel;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.graph.DBGraphModel;
import com.zoho.nlp.datamodel.meta.DBMetaFactory;
import com.zoho.nlp.datamodel.meta.DBMetaInterface;
import com.zoho.nlp.datamodel.meta.DatabaseInterface;
import com.zoho.nlp.datamodel.meta.DefaultType;
import com.zoho.nlp.datamodel.meta.NLPCluster;
import com.zoho.nlp.datamodel.meta.NLPColumn;
import com.zoho.nlp.datamodel.meta.NLPDataBase;
import com.zoho.nlp.datamodel.meta.NLPTable;
import com.zoho.nlp.datamodel.meta.RelationalInformation;
import com.zoho.nlp.interpreter.NLPInterpreter;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.matchfinder.ColumnWrapper;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaDictSpan;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaDictionary;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaIDHolder;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchFinder;
import com.zoho.nlp.matchfinder.dbmeta.RankStage;
import com.zoho.nlp.matchfinder.idholder.RankHolder;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.matchfinder.ranking.NLPRankStage;
import com.zoho.nlp.ranking.RankingEngineAPI;
import com.zoho.nlp.scalarIdentifier.datamodel.Datatype;
import com.zoho.nlp.threadlocal.NLPThreadLocal;
import com.zoho.nlp.threadlocal.NLPThreadLocalUtil;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.dataholder.TimeNotation;
import com.zoho.nlp.util.NLPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

/**
 * DataModelAPIs expose functionalities around entire NLP DataModel
 *
 */
public class DataModelAPI {

    /**
     * The default logger of the class.
     */
    private static final Logger LOGGER = Logger.getLogger(DataModelAPI.class.getName());

    //Returns MetaDataInfo object for the given cluster, table and column IDs, or null if not permitted
    public static MetaDataInfo getMetaCandidate(Long dbID, Long clusterID, Long tableID, Long columnID) {
        // Every failure below, including a missing cluster or table, is logged and turned into a
        // null result, so callers cannot tell "not permitted" from "not found" or "error".
        try {
            // A cluster ID is required because the table lookup below is scoped to one cluster.
            // Without one the method returns null before touching the data model.
            if (clusterID == null) {
                LOGGER.log(Level.WARNING, "No cluster information");
                return null;
            }
            NLPCluster nlpCluster = null;
            // The handler may return a whole database, which holds clusters and is searched by ID,
            // or a single cluster, which is used as is. If it returns neither, nlpCluster stays
            // null and the table lookup throws, which the catch turns into null.
            DatabaseInterface nlpDataModel = DataModelHandler.getNLPDatabase(dbID, clusterID);
            if (nlpDataModel instanceof NLPDataBase) {
                NLPDataBase nlpDatabase = (NLPDataBase) nlpDataModel;
                nlpCluster = nlpDatabase.getCluster(clusterID);
            } else if (nlpDataModel instanceof NLPCluster) {
                nlpCluster = (NLPCluster) nlpDataModel;
            }
            NLPTable nlpTable = nlpCluster.getTable(tableID);
            // The MetaDataInfo is built before the permission check because the check needs its
            // IDHolder (cluster, table, column).
            MetaDataInfo mdi = new MetaDataInfo(nlpTable, columnID, clusterID);
            // The two true flags restrict the check to the given cluster and exclude blacklisted
            // tables, the same meaning they carry in getPermittedMetaInfo below.
            return DataModelUtil.isPermissionAvailable(mdi.getIDHolder(), true, true, dbID, clusterID) ? mdi : null;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while finding meta candidate", e);
            return null;
        }
    }

    /**
     * Builds the token-to-metadata dictionary spans for a tokenised query, or returns null on any
     * exception. Unboxing a null doFuzzyMatch throws, and that also yields null.
     */
    public static DBMetaDictSpan getDictionarySpans(String[] tokens, Boolean doFuzzyMatch, Boolean doStemming, Long dbID, Long clusterID) {
        try {
            // The key includes all five inputs, so a call differing only in the stemming flag or
            // cluster gets its own cache entry rather than a stale span.
            String metaDictKey = getDBMetaDictKey(tokens, doFuzzyMatch, doStemming, dbID, clusterID);
            String dbMetaDictSpanKey = NLPThreadLocalUtil.getDBMetaDictThreadLocalKey(metaDictKey);
            Object cachedDBMetaDictSpan = NLPThreadLocal.getAttribute(dbMetaDictSpanKey);
            // On a cache hit the earlier DBMetaDictSpan is returned as is, and no dictionary is
            // rebuilt.
            if (cachedDBMetaDictSpan != null && cachedDBMetaDictSpan instanceof DBMetaDictSpan) {
                return (DBMetaDictSpan) cachedDBMetaDictSpan;
            }

            // Edit distance 0 means exact matching. Only when fuzzy matching is requested is the
            // configured tolerance from DataModelUtil used.
            int editDistance = 0;
            if (doFuzzyMatch) {
                editDistance = DataModelUtil.getEditDistanceForFuzzyMatch();
            }

            DBMetaInterface dbMetaImpl = DBMetaFactory.getDBMetaImpl();
            DatabaseInterface nlpDataModel = DataModelHandler.getNLPDatabase(dbID, clusterID);
            // The dictionary matches the tokens against the table/column match-finder model across
            // every cluster ID of the resolved data model, not just clusterID. Scoping by cluster
            // is left to the later permission checks.
            DBMetaDictionary trieDictionary = new DBMetaDictionary(tokens, nlpDataModel.getTableColumnMatchFinderModel(), nlpDataModel.getAllClusters().keySet(), dbMetaImpl, doStemming, editDistance, dbID, clusterID);
            // The span is stored before it is returned, so the next call with the same key is
            // served from the branch above.
            NLPThreadLocal.setAttribute(dbMetaDictSpanKey, trieDictionary.getDictSpan());
            return trieDictionary.getDictSpan();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while finding DBMetaDictSpan ", e);
        }
        return null;
    }

    /**
     * Builds the cache key by labelling each input and appending it. Null IDs or flags appear as
     * the text "null", so a null clusterID and a real one give different keys.
     */
    private static String getDBMetaDictKey(String[] tokens, Boolean doFuzzyMatch, Boolean doStemming, Long dbId, Long clusterID) {
        String tokensInStr = DataModelUtil.concatStrValues(tokens);
        return "metaDict token" + tokensInStr + " doFuzzyMatch" + doFuzzyMatch + " doStemming" + doStemming + " dbId" + dbId + " clusterID" + clusterID;

    }
    /**
     * Finds how the given entities relate within one cluster, delegating the work to the
     * configured NLPInterpreter. Returns null when clusterID is null or on any exception.
     */
    public static RelationalInformation getRelationalInformation(EntityInfo[] entityInfoArr, Long dbID, Long clusterID) {
        try {
            if (clusterID == null) {
                LOGGER.log(Level.WARNING, "Rel Info cannot be provided without cluster information");
                return null;
            }
            // Same database-or-cluster resolution as getMetaCandidate. An unresolved cluster is
            // passed on to the interpreter as null.
            NLPCluster nlpCluster = null;
            DatabaseInterface nlpDataModel = DataModelHandler.getNLPDatabase(dbID, clusterID);
            if (nlpDataModel instanceof NLPDataBase) {
                NLPDataBase nlpDatabase = (NLPDataBase) nlpDataModel;
                nlpCluster = nlpDatabase.getCluster(clusterID);
            } else if (nlpDataModel instanceof NLPCluster) {
                nlpCluster = (NLPCluster) nlpDataModel;
            }
            // The interpreter implementation is looked up on each call through NLPUtil rather than
            // held in a field.
            NLPInterpreter nlpInterpreter = NLPUtil.getNLPInterpreterImpl();
            return nlpInterpreter.getRelationalInformation(entityInfoArr, nlpCluster);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured getRelationalInformation", e);
            return null;
        }
    }

    //Returns RelationalInformation, given MappedCombination and MetaDataInfo suggestion as input
    public static RelationalInformation getRelationalInformation(MapperCombination mapperCombination, MetaDataInfo metaDataInformation, String nerType, Long dbID, Long clusterID) {
        try {
            if (clusterID == null) {
                LOGGER.log(Level.WARNING, "Rel Info cannot be provided without cluster information");
                return null;
            }
            // This overload resolves the cluster the same way as the one above.
            NLPCluster nlpCluster = null;
            DatabaseInterface nlpDataModel = DataModelHandler.getNLPDatabase(dbID, clusterID);
            if (nlpDataModel instanceof NLPDataBase) {
                NLPDataBase nlpDatabase = (NLPDataBase) nlpDataModel;
                nlpCluster = nlpDatabase.getCluster(clusterID);
            } else if (nlpDataModel instanceof NLPCluster) {
                nlpCluster = (NLPCluster) nlpDataModel;
            }
            NLPInterpreter nlpInterpreter = NLPUtil.getNLPInterpreterImpl();
            // Only the mapper combination's entity array is used to compute the result, so it
            // matches the entity-array overload given the same entities and cluster.
            return nlpInterpreter.getRelationalInformation(mapperCombination.getEntityInfoArr(), nlpCluster);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured getRelationalInformation", e);
            return null;
        }
    }

    //Returns IDHolder, given the DBTableName
    public static IDHolder getTblIDFromDBTblName(String tableDBName, Long dbID, Long clusterID) {
        try {
            // Maps a physical table name to its IDHolder through the model's name-to-ID map. It
            // yields null if the name is unknown, the model is of neither type, or a lookup
            // throws.
            DatabaseInterface nlpDataModel = DataModelHandler.getNLPDatabase(dbID, clusterID);
            if (nlpDataModel instanceof NLPDataBase) {
                NLPDataBase nlpDatabase = (NLPDataBase) nlpDataModel;
                // The name-to-ID map is read in both directions in this class: getVal goes from DB
                // name to IDHolder here, and getKey goes back in getDBTblNameFromTblID.
                return (IDHolder) nlpDatabase.getTblDBNameVSTblID().getVal(tableDBName);
            } else if (nlpDataModel instanceof NLPCluster) {
                NLPCluster nlpCluster = (NLPCluster) nlpDataModel;
                return (IDHolder) nlpCluster.getTblDBNameVSTblID().getVal(tableDBName);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured", e);
        }
        return null;
    }

    //Returns DBTableName, given the IDHolder
    public static String getDBTblNameFromTblID(IDHolder tblID, Long dbID, Long clusterID) {
        try {
            DatabaseInterface nlpDataModel = DataModelHandler.getNLPDatabase(dbID, clusterID);
            if (nlpDataModel instanceof NLPDataBase) {
                NLPDataBase nlpDatabase = (NLPDataBase) nlpDataModel;
                // A fresh IDHolder with a null column is built so the reverse lookup uses only the
                // table identity (cluster, table). Passing a column-level holder therefore still
                // finds its table's DB name.
                return (String) nlpDatabase.getTblDBNameVSTblID().getKey(new IDHolder(tblID.getClusterID(), tblID.getTableID(), null));
            } else if (nlpDataModel instanceof NLPCluster) {
                NLPCluster nlpCluster = (NLPCluster) nlpDataModel;
                return (String) nlpCluster.getTblDBNameVSTblID().getKey(new IDHolder(tblID.getClusterID(), tblID.getTableID(), null));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured", e);
        }
        return null;
    }

    //Returns DBColumnName, given the IDHolder
    public static String getDBColumnName(IDHolder colID, Long dbID, Long clusterID) {
        try {
            // Walks database to cluster to table to column using the holder's own IDs. Any missing
            // level throws, and the catch logs it and returns null.
            DatabaseInterface nlpDataModel = DataModelHandler.getNLPDatabase(dbID, clusterID);
            if (nlpDataModel instanceof NLPDataBase) {
                NLPDataBase nlpDatabase = (NLPDataBase) nlpDataModel;
                // In the database branch the cluster comes from the holder, not from the clusterID
                // argument. That argument only affects which data model the handler returns.
                NLPCluster nlpCluster = nlpDatabase.getCluster(colID.getClusterID());
                NLPTable nlpTable = nlpCluster.getTable(colID.getTableID());
                NLPColumn nlpColumn = nlpTable.getColumn(colID.getColumnID());
                return nlpColumn.getDBColName();
            } else if (nlpDataModel instanceof NLPCluster) {
                NLPCluster nlpCluster = (NLPCluster) nlpDataModel;
                NLPTable nlpTable = nlpCluster.getTable(colID.getTableID());
                NLPColumn nlpColumn = nlpTable.getColumn(colID.getColumnID());
                return nlpColumn.getDBColName();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured", e);
        }
        return null;
    }

    /**
     * Checks if the database is a remote/central/external database
     *
     * @param dbID
     * @return Boolean
     */
    public static Boolean isRemoteDB(Long dbID) {
        // Always reports a local database, whatever dbID is passed.
        return false;
    }

    //Determines if date/datetime column is stored as Long (milliseconds) value, given the IDHolder
    public static Boolean isDateColLong(IDHolder idHolder, Long dbID) {
        try {
            // Returns a three-state Boolean: true or false from the column metadata, or null when
            // the column is not permitted, not found, or an exception occurs.
            MetaDataInfo metaDataInfo = getMetaCandidate(dbID, idHolder.getClusterID(), idHolder.getTableID(), idHolder.getColumnID());
            if (metaDataInfo == null) {
                return null;
            }
            return metaDataInfo.isLongDate();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured", e);
        }
        return null;
    }

    /**
     * Returns the graph model of the resolved data model, or null when no model is found or the
     * lookup throws.
     */
    public static DBGraphModel getGraphModel(Long dbID, Long clusterID) {
        try {
            DatabaseInterface nlpDataModel = DataModelHandler.getNLPDatabase(dbID, clusterID);
            if (nlpDataModel == null) {
                return null;
            }
            return nlpDataModel.getDBGraphModel();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while finding meta candidate", e);
        }
        return null;
    }

    public static String getDateFormat(IDHolder idHolder, Long dbID) {
        try {
            // Reuses getMetaCandidate, so the date format is only exposed for columns that pass
            // the permission check. In every other case the result is null.
            MetaDataInfo metaDataInfo = getMetaCandidate(dbID, idHolder.getClusterID(), idHolder.getTableID(), idHolder.getColumnID());
            if (metaDataInfo == null) {
                return null;
            }
            return metaDataInfo.getDateFormat();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured", e);
        }
        return null;
    }

    //Returns MetaDataInfo object, given IDHolder object as input
    public static MetaDataInfo getMetaDataInformationFromIDHolder(IDHolder idHolder, Long dbID, Long clusterId) throws Exception {
        // Unlike getMetaCandidate, this method lets exceptions propagate to the caller. It returns
        // null only when permission is denied or the cluster does not match.
        DatabaseInterface nlpDataModel = DataModelHandler.getNLPDatabase(dbID, clusterId);
        MetaDataInfo result = null;
        // The permission check runs first, so no table lookup happens for a denied holder.
        if (DataModelUtil.isPermissionAvailable(idHolder, true, true, dbID, clusterId)) {
            if (nlpDataModel instanceof NLPDataBase) {
                NLPDataBase nlpDatabase = (NLPDataBase) nlpDataModel;
                // With a database model and an explicit clusterId, a holder from another cluster
                // yields null. With no clusterId, the holder's own cluster is used.
                if (clusterId != null) {
                    if (clusterId.equals(idHolder.getClusterID())) {
                        NLPTable nlpTable = nlpDatabase.getCluster(clusterId).getTable(idHolder.getTableID());
                        result = new MetaDataInfo(nlpTable, idHolder.getColumnID(), idHolder.getClusterID());
                    }
                } else {
                    NLPTable nlpTable = nlpDatabase.getCluster(idHolder.getClusterID()).getTable(idHolder.getTableID());
                    result = new MetaDataInfo(nlpTable, idHolder.getColumnID(), idHolder.getClusterID());
                }
            } else if (nlpDataModel instanceof NLPCluster) {
                NLPCluster nlpCluster = (NLPCluster) nlpDataModel;
                NLPTable nlpTable = nlpCluster.getTable(idHolder.getTableID());
                result = new MetaDataInfo(nlpTable, idHolder.getColumnID(), idHolder.getClusterID());
            }
        }
        return result;
    }

    //Returns array of MetaDataInfo objects, given array of IDHolder objects as input
    public static MetaDataInfo[] getMetaCandidates(Set<IDHolder> idHolderSet, Long dbID, Long clusterId) {
        // Defaults to ID-sorted output rather than ranking.
        return getMetaCandidates(idHolderSet, false, dbID, clusterId);
    }

    //Returns array of MetaDataInfo objects, given array of IDHolder objects as input
    public static MetaDataInfo[] getMetaCandidates(Set<IDHolder> idHolderSet, Boolean rankResults, Long dbID, Long clusterId) {
        try {
            DatabaseInterface nlpDataModel = DataModelHandler.getNLPDatabase(dbID, clusterId);
            List<MetaDataInfo> results = new ArrayList<>();
            // Each holder is checked and resolved on its own. Holders that are denied, or that
            // belong to another cluster when clusterId is set, are silently skipped.
            for (IDHolder idh : idHolderSet) {
                if (DataModelUtil.isPermissionAvailable(idh, true, true, dbID, clusterId)) {
                    if (nlpDataModel instanceof NLPDataBase) {
                        NLPDataBase nlpDatabase = (NLPDataBase) nlpDataModel;
                        // Non-null clusterId: only holders from that cluster survive. Null
                        // clusterId: every permitted holder is resolved in its own cluster.
                        if (clusterId != null) {
                            if (clusterId.equals(idh.getClusterID())) {
                                NLPTable nlpTable = nlpDatabase.getCluster(clusterId).getTable(idh.getTableID());
                                results.add(new MetaDataInfo(nlpTable, idh.getColumnID(), idh.getClusterID()));
                            }
                        } else {
                            NLPTable nlpTable = nlpDatabase.getCluster(idh.getClusterID()).getTable(idh.getTableID());
                            results.add(new MetaDataInfo(nlpTable, idh.getColumnID(), idh.getClusterID()));
                        }
                    } else if (nlpDataModel instanceof NLPCluster) {
                        NLPCluster nlpCluster = (NLPCluster) nlpDataModel;
                        NLPTable nlpTable = nlpCluster.getTable(idh.getTableID());
                        results.add(new MetaDataInfo(nlpTable, idh.getColumnID(), idh.getClusterID()));
                    }
                }
            }
            // The output order comes from the branch below, not from the set's iteration order.
            MetaDataInfo[] resultArr = results.toArray(new MetaDataInfo[results.size()]);
            // Ranking hands the candidates to RankingEngineAPI with no extra context (both nulls).
            // Otherwise the result is sorted by cluster, table and column ID. Any exception yields
            // an empty array, not null.
            if (rankResults) {
                resultArr = RankingEngineAPI.getRankedSuggestions(resultArr, null, null, dbID, clusterId);
            } else {
                resultArr = getSortedMetaDataInformation(resultArr);
            }

            return resultArr;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while finding meta candidates", e);
        }
        return new MetaDataInfo[0];
    }

    /**
     * Returns a list of MetaDataInfo for the default meta type
     *
     * @param dbID
     * @param clusterID
     * @param rankResults
     * @param defaultType
     */
    public static MetaDataInfo[] getDefaultMetaCandidatesByType(Long dbID, Long clusterID, Boolean rankResults, DefaultType defaultType) throws Exception {
        // Unlike the other list builders, this method has no catch, so lookup exceptions reach the
        // caller.
        List<MetaDataInfo> metaDataInfoList = new ArrayList<>();
        DatabaseInterface nlpDataModel = DataModelHandler.getNLPDatabase(dbID, clusterID);
        // A default type with no entry in the map gives a null list. The loop is skipped and an
        // empty array is ranked or sorted.
        List<IDHolder> nlpIDsForColumns = nlpDataModel.getDefaultTypeWiseNLPIDMap().get(defaultType);
        if (nlpIDsForColumns != null) {
            for (IDHolder ids : nlpIDsForColumns) {
                if (DataModelUtil.isPermissionAvailable(ids, true, true, dbID, clusterID)) {
                    if (nlpDataModel instanceof NLPDataBase) {
                        NLPDataBase nlpDatabase = (NLPDataBase) nlpDataModel;
                        if (clusterID != null) {
                            Long matchClusterID = ids.getClusterID();
                            // In a database model with a cluster given, columns of other clusters
                            // are dropped. The comparison is made on the holder's cluster ID.
                            if (matchClusterID.equals(clusterID)) {
                                Long tableID = ids.getTableID();
                                Long columnID = ids.getColumnID();
                                metaDataInfoList.add(new MetaDataInfo(nlpDatabase.getCluster(clusterID).getTable(tableID), columnID, clusterID));
                            }
                        } else {
                            Long currentClusterId = ids.getClusterID();
                            Long tableID = ids.getTableID();
                            Long columnID = ids.getColumnID();
                            metaDataInfoList.add(new MetaDataInfo(nlpDatabase.getCluster(currentClusterId).getTable(tableID), columnID, currentClusterId));
                        }
                    } else if (nlpDataModel instanceof NLPCluster) {
                        NLPCluster nlpCluster = (NLPCluster) nlpDataModel;
                        Long tableID = ids.getTableID();
                        Long columnID = ids.getColumnID();
                        // In a single-cluster model the MetaDataInfo is stamped with the clusterID
                        // argument rather than the holder's own cluster ID.
                        metaDataInfoList.add(new MetaDataInfo(nlpCluster.getTable(tableID), columnID, clusterID));
                    }
                }
            }
        }

        // Same ranking-or-sorting step as getMetaCandidates.
        MetaDataInfo[] resultArr = metaDataInfoList.toArray(new MetaDataInfo[metaDataInfoList.size()]);
        if (rankResults) {
            resultArr = RankingEngineAPI.getRankedSuggestions(resultArr, null, null, dbID, clusterID);
        } else {
            resultArr = getSortedMetaDataInformation(resultArr);
        }
        return resultArr;
    }

    //Sort the metadatainfo array based on their cluster'id, cluster-table's id and metadatainfo's column id
    private static MetaDataInfo[] getSortedMetaDataInformation(MetaDataInfo[] metaDataInformationArray) {

        // Arrays.asList is backed by the input array, so sorting the list also reorders the
        // caller's array in place. The returned array is a fresh copy in that order.
        List<MetaDataInfo> metaDataInformationList = Arrays.asList(metaDataInformationArray);
        Collections.sort(metaDataInformationList, new Comparator<MetaDataInfo>() {
            @Override
            public int compare(MetaDataInfo m1, MetaDataInfo m2) {
                // The order is cluster ID, then table ID, then column ID. For example, (2,1,7),
                // (1,3,2), (1,3,null) sort to (1,3,null), (1,3,2), (2,1,7).
                int value = m1.getClusterID().compareTo(m2.getClusterID());
                if (value == 0) {
                    value = m1.getTableID().compareTo(m2.getTableID());
                }
                if (value == 0) {
                    Long columnID1 = m1.getColumnID();
                    Long columnID2 = m2.getColumnID();
                    // A null column ID marks a table-level entry and sorts before every column of
                    // the same table. Two nulls compare equal.
                    if (columnID1 == null || columnID2 == null) {
                        value = columnID1 == null ? (columnID2 == null ? 0 : -1) : 1;
                    } else {
                        value = columnID1.compareTo(columnID2);
                    }
                }
                return value;
            }
        });

        return metaDataInformationList.toArray(new MetaDataInfo[metaDataInformationList.size()]);
    }

    //Returns array of MetaDataInfo objects given ColumnType as the input
    public static MetaDataInfo[] getMetaCandidatesByType(ColumnType columnType, Long dbID, Long clusterID) throws Exception {
        // Wraps the single type in a set and delegates, giving unranked, ID-sorted output.
        HashSet<ColumnType> columnTypesArr = new HashSet<>();
        columnTypesArr.add(columnType);
        return getMetaCandidatesByType(columnTypesArr, dbID, clusterID);
    }

    //Returns array of MetaDataInfo objects given array of ColumnType as the input
    public static MetaDataInfo[] getMetaCandidatesByType(Set<ColumnType> columnTypes, Long dbID, Long clusterID) {
        return getMetaCandidatesByType(columnTypes, false, dbID, clusterID);
    }

    //Returns array of MetaDataInfo objects given array of ColumnType as the input
    public static MetaDataInfo[] getMetaCandidatesByType(Set<ColumnType> columnTypes, Boolean rankResults, Long dbID, Long clusterID) {
        try {

            // A list rather than a set collects the IDs, so a holder listed under more than one
            // requested type is resolved and returned more than once.
            List<IDHolder> nlpIDsForColumns = new ArrayList<>();
            List<MetaDataInfo> metaDataInformationList = new ArrayList<>();

            DatabaseInterface nlpDataModel = DataModelHandler.getNLPDatabase(dbID, clusterID);
            for (ColumnType columnType : columnTypes) {
                // A requested type with no map entry adds null. addAll then throws, and the catch
                // below returns an empty array.
                nlpIDsForColumns.addAll(nlpDataModel.getColumnTypeWiseNLPIDMap().get(columnType));
            }
            // Same filtering rules as getMetaCandidates: permission first, then a cluster
            // restriction when clusterID is given in a database model.
            for (IDHolder ids : nlpIDsForColumns) {
                if (DataModelUtil.isPermissionAvailable(ids, true, true, dbID, clusterID)) {
                    if (nlpDataModel instanceof NLPDataBase) {
                        NLPDataBase nlpDataBase = (NLPDataBase) nlpDataModel;
                        if (clusterID != null) {
                            //if clusterID is given, discard columns of other clusters.
                            Long currentClusterID = ids.getClusterID();
                            Long tableID = ids.getTableID();
                            Long columnID = ids.getColumnID();
                            if (clusterID.equals(currentClusterID)) {
                                metaDataInformationList.add(new MetaDataInfo(nlpDataBase.getCluster(clusterID).getTable(tableID), columnID, clusterID));
                            }
                        } else {
                            Long currentClusterID = ids.getClusterID();
                            Long tableID = ids.getTableID();
                            Long columnID = ids.getColumnID();
                            metaDataInformationList.add(new MetaDataInfo(nlpDataBase.getCluster(currentClusterID).getTable(tableID), columnID, currentClusterID));
                        }
                    } else if (nlpDataModel instanceof NLPCluster) {
                        NLPCluster nlpCluster = (NLPCluster) nlpDataModel;
                        Long tableID = ids.getTableID();
                        Long columnID = ids.getColumnID();
                        // As in the default-type variant, a single-cluster model stamps results
                        // with the clusterID argument.
                        metaDataInformationList.add(new MetaDataInfo(nlpCluster.getTable(tableID), columnID, clusterID));
                    }
                }
            }

            // Ranked or ID-sorted as the caller asked. Any exception along the way yields an empty
            // array.
            MetaDataInfo[] resultArr = metaDataInformationList.toArray(new MetaDataInfo[metaDataInformationList.size()]);
            if (rankResults) {
                resultArr = RankingEngineAPI.getRankedSuggestions(resultArr, null,null, dbID, clusterID);
            } else {
                resultArr = getSortedMetaDataInformation(resultArr);
            }
            return resultArr;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured", e);
        }
        return new MetaDataInfo[0];
    }

    //Returns array of MetaDataInfo objects given array of ColumnType and TableID as input
    public static MetaDataInfo[] getMetaCandidatesByType(Set<ColumnType> columnTypes, Long dbID, Long clusterID, Long tableID) throws Exception {
        return getMetaCandidatesByType(columnTypes, false, dbID, clusterID, tableID);
    }

    //Returns array of MetaDataInfo objects given array of ColumnType and TableID as input
    public static MetaDataInfo[] getMetaCandidatesByType(Set<ColumnType> columnTypes, Boolean rankResults, Long dbID, Long clusterID, Long tableID) {
        try {
            List<MetaDataInfo> metaDataInformationList = new ArrayList<>();
            NLPCluster nlpCluster = null;
            // Resolves the one cluster, then the one table. If either is missing, the resulting
            // exception is logged and an empty array is returned.
            DatabaseInterface nlpDataModel = DataModelHandler.getNLPDatabase(dbID, clusterID);
            if (nlpDataModel instanceof NLPDataBase) {
                NLPDataBase nlpDatabase = (NLPDataBase) nlpDataModel;
                nlpCluster = nlpDatabase.getCluster(clusterID);
            } else if (nlpDataModel instanceof NLPCluster) {
                nlpCluster = (NLPCluster) nlpDataModel;
            }
            NLPTable nlpTable = nlpCluster.getTable(tableID);
            // Keeps only the table's columns that are both permitted and of a requested type.
            metaDataInformationList.addAll(getPermittedMetaDataInformation(nlpTable, columnTypes, dbID, clusterID));
            MetaDataInfo[] resultArr = metaDataInformationList.toArray(new MetaDataInfo[metaDataInformationList.size()]);
            if (rankResults) {
                resultArr = RankingEngineAPI.getRankedSuggestions(resultArr, null, null, dbID, clusterID);
            } else {
                resultArr = getSortedMetaDataInformation(resultArr);
            }
            return resultArr;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while getting metadatainformation", e);
        }
        return new MetaDataInfo[0];
    }

    //Returns array of MetaDataInfo objects given ScalarType as the input
    public static MetaDataInfo[] getMetaCandidatesByScalarType(Datatype scalarType, Long dbID, Long clusterID) throws Exception {
        HashSet<Datatype> scalarTypeArr = new HashSet<>();
        scalarTypeArr.add(scalarType);
        return getMetaCandidatesByScalarType(scalarTypeArr, dbID, clusterID);
    }

    //Returns array of MetaDataInfo objects given array of ScalarType as the input
    public static MetaDataInfo[] getMetaCandidatesByScalarType(Set<Datatype> scalarTypeArr, Long dbID, Long clusterID) throws Exception {
        List<MetaDataInfo> metaDataInformationList = new ArrayList<>();
        DatabaseInterface nlpDataModel = DataModelHandler.getNLPDatabase(dbID, clusterID);
        // A set merges the IDs from all requested scalar types, and types with no map entry are
        // skipped rather than failing.
        Set<IDHolder> scalarTypeIDHoldersArr = new HashSet<>();
        for (Datatype scalarType : scalarTypeArr) {
            if (nlpDataModel.getScalarTypeWiseNLPIDMap().get(scalarType) != null) {
                scalarTypeIDHoldersArr.addAll(nlpDataModel.getScalarTypeWiseNLPIDMap().get(scalarType));
            }
        }
        // The set's iteration order is used for the results. This method neither ranks nor sorts,
        // so the output has no fixed order.
        for (IDHolder idHolder : scalarTypeIDHoldersArr) {
            if (DataModelUtil.isPermissionAvailable(idHolder, true, true, dbID, clusterID)) {
                if (nlpDataModel instanceof NLPDataBase) {
                    NLPDataBase nlpDataBase = (NLPDataBase) nlpDataModel;
                    if (clusterID != null) {
                        //if clusterID is given, discard columns of other clusters.
                        Long currentClusterID = idHolder.getClusterID();
                        Long tableID = idHolder.getTableID();
                        Long columnID = idHolder.getColumnID();
                        if (clusterID.equals(currentClusterID)) {
                            metaDataInformationList.add(new MetaDataInfo(nlpDataBase.getCluster(clusterID).getTable(tableID), columnID, clusterID));
                        }
                    } else {
                        Long currentClusterID = idHolder.getClusterID();
                        Long tableID = idHolder.getTableID();
                        Long columnID = idHolder.getColumnID();
                        metaDataInformationList.add(new MetaDataInfo(nlpDataBase.getCluster(currentClusterID).getTable(tableID), columnID, currentClusterID));
                    }
                } else if (nlpDataModel instanceof NLPCluster) {
                    NLPCluster nlpCluster = (NLPCluster) nlpDataModel;
                    Long tableID = idHolder.getTableID();
                    Long columnID = idHolder.getColumnID();
                    // A single-cluster model again uses the clusterID argument for the resulting
                    // MetaDataInfo.
                    metaDataInformationList.add(new MetaDataInfo(nlpCluster.getTable(tableID), columnID, clusterID));
                }
            }
        }
        // Exceptions are not caught here and reach the caller.
        return metaDataInformationList.toArray(new MetaDataInfo[metaDataInformationList.size()]);
    }

    //Get the permitted column list of MetaDataInfo for given table
    private static List<MetaDataInfo> getPermittedMetaDataInformation(NLPTable nlpTable, Long dbID, Long clusterID) throws Exception {
        List<MetaDataInfo> metaDataInformationList = new ArrayList<>();
        // Builds a MetaDataInfo for every column first and then keeps only those whose IDHolder
        // passes the cluster and blacklist checks.
        for (NLPColumn nlpColumn : nlpTable.getAllColumnDetails().values()) {
            MetaDataInfo mdi = new MetaDataInfo(nlpTable, nlpColumn.getColumnID(), clusterID);
            if (DataModelUtil.isPermissionAvailable(mdi.getIDHolder(), true, true, dbID, clusterID)) {
                metaDataInformationList.add(mdi);
            }
        }
        return metaDataInformationList;
    }

    //Get the permitted column list of MetaDataInfo for given table based on columntype
    private static List<MetaDataInfo> getPermittedMetaDataInformation(NLPTable nlpTable, Set<ColumnType> limitToColumnTypes, Long dbID, Long clusterID) throws Exception {
        List<MetaDataInfo> metaDataInformationList = new ArrayList<>();
        Long tableID = nlpTable.getTableID();
        for (NLPColumn nlpColumn : nlpTable.getAllColumnDetails().values()) {
            Long columnID = nlpColumn.getColumnID();
            // The IDHolder is built from the clusterID argument, not from the table, and the
            // permission check runs before the type test.
            if (DataModelUtil.isPermissionAvailable(new IDHolder(clusterID, tableID, columnID), true, true, dbID, clusterID) && limitToColumnTypes.contains(nlpColumn.getColumnType())) {
                metaDataInformationList.add(new MetaDataInfo(nlpTable, columnID, clusterID));
            }
        }
        return metaDataInformationList;
    }

    //Returns array of MetaDataInfo objects for all tables available in data model
    public static MetaDataInfo[] getAllTables(Long dbID, Long clusterID) throws Exception {
        List<MetaDataInfo> allTablesList = new ArrayList<>();
        DatabaseInterface nlpDataModel = DataModelHandler.getNLPDatabase(dbID, clusterID);
        // Every cluster of the model is scanned. The permission check with restrictToCluster set
        // is what limits results to clusterID.
        Map<Long, NLPCluster> nlpClusters = nlpDataModel.getAllClusters();
        for (Map.Entry<Long, NLPCluster> entry : nlpClusters.entrySet()) {
            Long currentClusterID = entry.getKey();
            NLPCluster nlpCluster = entry.getValue();
            Map<Long, NLPTable> nlpTables = nlpCluster.getAllTables();
            for (Map.Entry<Long, NLPTable> tableEntry : nlpTables.entrySet()) {
                Long tableID = tableEntry.getKey();
                NLPTable nlpTable = tableEntry.getValue();
                // The check uses a table-level holder (null column), so a table is listed when it
                // is permitted as a whole.
                if (DataModelUtil.isPermissionAvailable(new IDHolder(currentClusterID, tableID, null), true, true, dbID, clusterID)) {
                    // The null column ID makes each entry describe the table itself. Results come
                    // in map iteration order, unsorted and unranked.
                    MetaDataInfo metaDataInfo = new MetaDataInfo(nlpTable, null, currentClusterID);
                    allTablesList.add(metaDataInfo);
                }
            }
        }
        return allTablesList.toArray(new MetaDataInfo[allTablesList.size()]);
    }

    //Returns Map of all columns in the data model that begin with the given queryString
    public static Map<ColumnType, MetaDataInfo[]> getMetaCandidatesThatStartWith(String query, Long dbID, Long clusterID) throws Exception {
        DatabaseInterface nlpDataModel = DataModelHandler.getNLPDatabase(dbID, clusterID);
        // The data model's blacklisted table IDs are read here and passed on to the per-type
        // filter.
        Set<IDHolder> blackListedIDHolders = nlpDataModel.getBlackListedTableIDs();
        DBMetaInterface dbMetaImpl = DBMetaFactory.getDBMetaImpl();
        // The match finder is built over the same table/column model used for dictionary spans, so
        // prefix matches and spans come from one source.
        DBMetaMatchFinder dbMetaMatchFinder = new DBMetaMatchFinder(nlpDataModel.getTableColumnMatchFinderModel(), dbMetaImpl, dbID, clusterID);
        // Prefix matches are found across all cluster IDs and grouped by ColumnType. Cluster and
        // permission limits are applied afterwards.
        Map<ColumnType, List<ColumnWrapper>> columnTypeVSMetaDataInfoList = dbMetaMatchFinder.getColumnsThatStartWith(query, nlpDataModel.getAllClusters().keySet());

        return getPermittedMetaDataInfoForColumnType(columnTypeVSMetaDataInfoList, blackListedIDHolders, dbID, clusterID);
    }

    //Returns a map containing the permitted data corresponding to the given columnTypeVSColumnWrappers data
    private static Map<ColumnType, MetaDataInfo[]> getPermittedMetaDataInfoForColumnType(Map<ColumnType, List<ColumnWrapper>> columnTypeVSColumnWrappers, Set<IDHolder> blackListedTableIDS, Long dbID, Long clusterID) throws Exception {
        Map<ColumnType, MetaDataInfo[]> columnTypeVSPermittedMetaDataInfoArr = new HashMap<>();
        // Each type keeps its key even when no column survives filtering, so callers may see types
        // mapped to empty arrays.
        for (Map.Entry<ColumnType, List<ColumnWrapper>> entry : columnTypeVSColumnWrappers.entrySet()) {
            ColumnType columnType = entry.getKey();
            List<ColumnWrapper> columnWrappers = entry.getValue();
            // Both restrictions are switched on here, so columns outside clusterID or in
            // blacklisted tables are dropped.
            MetaDataInfo[] metaDataInfoArr = getPermittedMetaInfo(columnWrappers.toArray(new ColumnWrapper[columnWrappers.size()]), true, true, dbID, clusterID);
            columnTypeVSPermittedMetaDataInfoArr.put(columnType, metaDataInfoArr);
        }
        return columnTypeVSPermittedMetaDataInfoArr;
    }

    //Return the permitted columnWrapper[] as metaDataInfo[]
    private static MetaDataInfo[] getPermittedMetaInfo(ColumnWrapper[] columnWrappers, Boolean restrictToCluster, Boolean restrictBlackListedTables, Long dbID, Long clusterID) {
        List<MetaDataInfo> permittedMetaDataInformationList = new ArrayList<>();
        // A failing wrapper is logged and skipped, so one bad match does not empty the whole
        // result.
        for (ColumnWrapper columnWrapper : columnWrappers) {
            try {
                // The check runs against the wrapper's IDHolder before any MetaDataInfo is built,
                // so denied columns cost no lookup.
                IDHolder targetIDHolder = columnWrapper.getDBMetaIDHolder().getIDHolder();
                if (DataModelUtil.isPermissionAvailable(targetIDHolder, restrictToCluster, restrictBlackListedTables, dbID, clusterID)) {
                    MetaDataInfo metaDataInfo = getMetaDataInfo(columnWrapper, dbID);
                    permittedMetaDataInformationList.add(metaDataInfo);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured doing getPermittedMetaInfo", e);
            }
        }
        return permittedMetaDataInformationList.toArray(new MetaDataInfo[permittedMetaDataInformationList.size()]);
    }

    //Transforms ColumnWrapper to MetaDataInfo object
    private static MetaDataInfo getMetaDataInfo(ColumnWrapper columnWrapper, Long dbID) {
        // Converts one match-finder hit into MetaDataInfo, carrying the match details over. It
        // returns null for a null wrapper or a wrapper without an IDHolder.
        if (columnWrapper != null) {
            DBMetaIDHolder dbMetaIDHolder = columnWrapper.getDBMetaIDHolder();
            IDHolder idHolder = dbMetaIDHolder.getIDHolder();
            if (idHolder != null) {
                // The base metadata comes from getMetaCandidate, which applies its own permission
                // check with both restrictions on.
                MetaDataInfo metaDataInfo = getMetaCandidate(dbID, idHolder.getClusterID(), idHolder.getTableID(), idHolder.getColumnID());
                String dispName = columnWrapper.getDispColName();
                if (dispName != null) {
                    metaDataInfo.setColumnNameUsedInQuery(dispName);
                }
                // The match index is always copied. Display name, span, query and rank are copied
                // only when present, so existing values on the MetaDataInfo are not overwritten
                // with null.
                byte index = columnWrapper.getIndex();
                metaDataInfo.setMatchIndex(index);

                Span matchSpan = columnWrapper.getMatchSpan();
                if (matchSpan != null) {
                    metaDataInfo.setMatchSpan(matchSpan);
                }
                String query = columnWrapper.getQuery();
                if (query != null) {
                    metaDataInfo.setQuery(query);
                }
                HashMap<RankStage, RankHolder> rank = columnWrapper.getRank();
                if (rank != null) {
                    metaDataInfo.setRank(rank);
                }
                // The wrapper's rank holder is recorded under the FINDER stage, marking these
                // scores as coming from match finding rather than later ranking.
                metaDataInfo.setRankHolder(columnWrapper.getRankHolder(), NLPRankStage.FINDER);
                return metaDataInfo;
            }
        }
        return null;
    }

    //Return the permitted table columns
    private static MetaDataInfo[] getPermittedMetaInfo(MetaDataInfo[] metaDataInformationArr, Boolean restrictToCluster, Boolean restrictBlackListedTables, Long dbID, Long clusterID) {
        List<MetaDataInfo> permittedMetaDataInformationList = new ArrayList<>();
        // Filters an existing array. A per-entry exception is logged and that entry is dropped
        // instead of aborting the rest.
        for (MetaDataInfo mdi : metaDataInformationArr) {
            try {
                IDHolder targetIDHolder = mdi.getIDHolder();
                if (DataModelUtil.isPermissionAvailable(targetIDHolder, restrictToCluster, restrictBlackListedTables, dbID, clusterID)) {
                    permittedMetaDataInformationList.add(mdi);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured doing getPermittedMetaInfo", e);
            }
        }
        return permittedMetaDataInformationList.toArray(new MetaDataInfo[permittedMetaDataInformationList.size()]);
    }

    //Get the permitted column list with given restrict option values
    private static List<MetaDataInfo> getPermittedMetaInfo(List<MetaDataInfo> metaDataInformationList, Boolean restrictToCluster, Boolean restrictBlackListedTables, Long dbID, Long clusterID) throws Exception {
        List<MetaDataInfo> permittedMetaDataInformationList = new ArrayList<>();
        // List variant of the same filter, but with no per-entry catch: the first exception ends
        // the call and reaches the caller.
        for (MetaDataInfo mdi : metaDataInformationList) {
            IDHolder targetIDHolder = mdi.getIDHolder();
            if (DataModelUtil.isPermissionAvailable(targetIDHolder, restrictToCluster, restrictBlackListedTables, dbID, clusterID)) {
                permittedMetaDataInformationList.add(mdi);
            }
        }
        return permittedMetaDataInformationList;
    }

    //Returns MetaDataInfo[] for the primary columns of the NLPTable
    public static MetaDataInfo[] getPrimaryColumns(Long dbID, Long clusterID, Long tableID) throws Exception {
        return getPrimaryColumns(dbID, clusterID, tableID, false);
    }

    //Returns MetaDataInfo[] for the primary columns of the NLPTable
    public static MetaDataInfo[] getPrimaryColumns(Long dbID, Long clusterID, Long tableID, Boolean rankResults) throws Exception {
        // Primary columns are defined per table within a cluster, so a null clusterID returns an
        // empty array instead of searching.
        if (clusterID == null) {
            LOGGER.log(Level.WARNING, "Cluster ID is missing, please call the appropriate API or with proper parameters");
            return new MetaDataInfo[0];
        }
        NLPCluster nlpCluster = null;
        Set<IDHolder> blacklistedTables = new HashSet<>();
        DatabaseInterface nlpDataModel = DataModelHandler.getNLPDatabase(dbID, clusterID);
        if (nlpDataModel instanceof NLPDataBase) {
            NLPDataBase nlpDataBase = (NLPDataBase) nlpDataModel;
            nlpCluster = nlpDataBase.getCluster(clusterID);
            blacklistedTables = nlpDataBase.getBlackListedTableIDs();
        } else if (nlpDataModel instanceof NLPCluster) {
            nlpCluster = (NLPCluster) nlpDataModel;
            blacklistedTables = nlpCluster.getBlackListedTableIDs();
        }
        // A missing cluster or table throws here and reaches the caller, since this method has no
        // catch.
        NLPTable nlpTable = nlpCluster.getTable(tableID);
        Set<NLPColumn> primaryColumns = nlpTable.getPrimaryColumns();
        // The array is sized to the primary-column set and filled in that set's iteration order.
        // Permission filtering below may shrink it.
        MetaDataInfo[] metaDataInformationArr = new MetaDataInfo[primaryColumns.size()];
        Integer index = 0;
        for (NLPColumn nlpColumn : primaryColumns) {
            metaDataInformationArr[index++] = new MetaDataInfo(nlpTable, nlpColumn.getColumnID(), clusterID);
        }
        // Permission filtering happens after all entries are built, with cluster restriction and
        // blacklist exclusion both on.
        metaDataInformationArr = getPermittedMetaInfo(metaDataInformationArr, true, true, dbID, clusterID);
        if (rankResults) {
            metaDataInformationArr = RankingEngineAPI.getRankedSuggestions(metaDataInformationArr, null,null, dbID, clusterID);
        } else {
            metaDataInformationArr = getSortedMetaDataInformation(metaDataInformationArr);
        }
        return metaDataInformationArr;
    }

    //Returns MetaDataInfo[] for the lookup columns of the NLPTable
    public static MetaDataInfo[] getLookupColumns(Long dbID, Long clusterID, Long tableID) throws Exception {
        return getLookupColumns(dbID, clusterID, tableID, false);
    }

    //Returns MetaDataInfo[] for the lookup columns of the NLPTable
    public static MetaDataInfo[] getLookupColumns(Long dbID, Long clusterID, Long tableID, Boolean rankResults) throws Exception {
        if (clusterID == null) {
            LOGGER.log(Level.WARNING, "Cluster ID is missing, please call the appropriate API or with proper parameters");
            return new MetaDataInfo[0];
        }
        NLPCluster nlpCluster = null;
        Set<IDHolder> blacklistedTables = new HashSet<>();
        DatabaseInterface nlpDataModel = DataModelHandler.getNLPDatabase(dbID, clusterID);
        if (nlpDataModel instanceof NLPDataBase) {
            NLPDataBase nlpDataBase = (NLPDataBase) nlpDataModel;
            nlpCluster = nlpDataBase.getCluster(clusterID);
            blacklistedTables = nlpCluster.getBlackListedTableIDs();
        } else if (nlpDataModel instanceof NLPCluster) {
            nlpCluster = (NLPCluster) nlpDataModel;
            blacklistedTables = nlpCluster.getBlackListedTableIDs();
        }
        NLPTable nlpTable = nlpCluster.getTable(tableID);
        // Mirrors getPrimaryColumns, but collects the table's lookup columns instead.
        Set<NLPColumn> lookupColumns = nlpTable.getLookupColumns();
        MetaDataInfo[] metaDataInformationArr = new MetaDataInfo[lookupColumns.size()];
        Integer index = 0;
        for (NLPColumn nlpColumn : lookupColumns) {
            metaDataInformationArr[index++] = new MetaDataInfo(nlpTable, nlpColumn.getColumnID(), clusterID);
        }
        metaDataInformationArr = getPermittedMetaInfo(metaDataInformationArr, true, true, dbID, clusterID);
        if (rankResults) {
            metaDataInformationArr = RankingEngineAPI.getRankedSuggestions(metaDataInformationArr, null, null, dbID, clusterID);
        } else {
            metaDataInformationArr = getSortedMetaDataInformation(metaDataInformationArr);
        }
        return metaDataInformationArr;
    }
    
    //Get the column which are specified in columnTypes and is restrict to dbId and clusterId
    public static MetaDataInfo[] getAllColumns(Set<ColumnType> restrictedColumnTypes, Long dbID, Long clusterID) throws Exception{
        MetaDataInfo[] metaDataInfoArr = getAllColumns(dbID, clusterID);
        return getRestrictedMetaDataInfo(metaDataInfoArr, restrictedColumnTypes);
    }
    
    //Keeps only the entries whose column type is one of restrictedColumnTypes
    private static MetaDataInfo[] getRestrictedMetaDataInfo(MetaDataInfo[] metaDataInfoArr, Set<ColumnType> restrictedColumnTypes) {
        // Entries whose column type is null, such as table-level entries, are always dropped.
        List<MetaDataInfo> restrictedMetaDataInfo = new ArrayList<>();
        for(MetaDataInfo metaDataInfo : metaDataInfoArr){
            ColumnType columnType = metaDataInfo.getColumnType();
            // Only types in restrictedColumnTypes survive. The input order, ID-sorted from
            // getAllColumns, is preserved.
            if(columnType != null && restrictedColumnTypes.contains(columnType)){
                restrictedMetaDataInfo.add(metaDataInfo);
            }
        }
        return restrictedMetaDataInfo.toArray(new MetaDataInfo[restrictedMetaDataInfo.size()]);
    }

    //Returns MetaDataInfo for all the permitted columns in the data model
    public static MetaDataInfo[] getAllColumns(Long dbID, Long clusterID) throws Exception {
        return getAllColumns(dbID, clusterID, false);
    }

    //Returns MetaDataInfo for all the permitted columns in the data model
    public static MetaDataInfo[] getAllColumns(Long dbID, Long clusterID, Boolean rankResults) throws Exception {
        // The whole collection, including ranking or sorting, is bracketed by tracer start and end
        // actions, with wall-clock times in milliseconds.
        NLPTracer.startMethodAction("DataModelAPIs.getAllColumns", new StringTrace(""), true);
        Long startTime = System.currentTimeMillis();
        DatabaseInterface nlpDataModel = DataModelHandler.getNLPDatabase(dbID, clusterID);
        List<MetaDataInfo> metaDataInformationList = new ArrayList<>();
        // Scans every column of every table in every cluster of the model. The permission check
        // with restrictToCluster set is what confines results to clusterID.
        for (NLPCluster nlpCluster : nlpDataModel.getAllClusters().values()) {
            Long currClusterID = nlpCluster.getClusterID();
            for (NLPTable nlpTable : nlpCluster.getAllTables().values()) {
                Long currentTableID = nlpTable.getTableID();
                for (Long columnID : nlpTable.getAllColumnDetails().keySet()) {
                    // Each column is checked through a fresh IDHolder built from the enclosing
                    // cluster and table IDs and the column's key.
                    if (DataModelUtil.isPermissionAvailable(new IDHolder(currClusterID, currentTableID, columnID), true, true, dbID, clusterID)) {
                        metaDataInformationList.add(new MetaDataInfo(nlpTable, columnID, currClusterID));
                    }
                }
            }
        }
        // Same ranking-or-sorting step as the other list methods. The end time is taken after it,
        // so the trace includes ranking.
        MetaDataInfo[] resultArr = metaDataInformationList.toArray(new MetaDataInfo[metaDataInformationList.size()]);
        if (rankResults) {
            resultArr = RankingEngineAPI.getRankedSuggestions(resultArr, null, null, dbID, clusterID);
        } else {
            resultArr = getSortedMetaDataInformation(resultArr);
        }
        Long endTime = System.currentTimeMillis();
        NLPTracer.endMethodAction("DataModelAPIs.getAllColumns", new StringTrace(""), startTime, endTime, TimeNotation.MILLI_SECOND);
        return resultArr;
    }

    //Find all columns in a table
    public static MetaDataInfo[] getAllColumnsFromTable(Long dbID, Long clusterID, Long tableID) throws Exception {
        return getAllColumnsFromTable(dbID, clusterID, tableID, false);
    }

    //Find all columns in a table
    public static MetaDataInfo[] getAllColumnsFromTable(Long dbID, Long clusterID, Long tableID, Boolean rankResults) throws Exception {
        List<MetaDataInfo> metaDataInformationList = new ArrayList<>();
        // A null cluster yields an empty array right away, before the data model is fetched.
        if (clusterID == null) {
            return new MetaDataInfo[0];
        }
        NLPCluster nlpCluster = null;
        DatabaseInterface nlpDataModel = DataModelHandler.getNLPDatabase(dbID, clusterID);
        if (nlpDataModel instanceof NLPDataBase) {
            nlpCluster = ((NLPDataBase) nlpDataModel).getCluster(clusterID);
        } else if (nlpDataModel instanceof NLPCluster) {
            nlpCluster = (NLPCluster) nlpDataModel;
        }
        // A missing cluster or table throws and reaches the caller. Otherwise every permitted
        // column of the table is returned, ranked or ID-sorted.
        metaDataInformationList.addAll(getPermittedMetaDataInformation(nlpCluster.getTable(tableID), dbID, clusterID));
        MetaDataInfo[] resultArr = metaDataInformationList.toArray(new MetaDataInfo[metaDataInformationList.size()]);
        if (rankResults) {
            resultArr = RankingEngineAPI.getRankedSuggestions(resultArr, null,null, dbID, clusterID);
        } else {
            resultArr = getSortedMetaDataInformation(resultArr);
        }
        return resultArr;
    }
}
