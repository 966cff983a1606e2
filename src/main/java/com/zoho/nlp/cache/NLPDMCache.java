/*
 * Declares a cache of data-model objects indexed by database ID: database metadata, its clusters,
 * generated suggested queries and column data holders. Overloads that add a cluster ID scope an
 * entry to one cluster of that database. The isAllViewAccessible flag picks which stored variant
 * of generated queries is read or written. Implementations decide where entries live and how drop
 * and dropAll remove them.
 */
package com.zoho.nlp.cache;

import com.zoho.nlp.datamodel.data.ColumnDataHolder;
import com.zoho.nlp.datamodel.meta.NLPCluster;
import com.zoho.nlp.datamodel.meta.NLPDataBase;
import com.zoho.nlp.querysuggestion.SuggestedQueryWrapper;

public interface NLPDMCache {

    NLPDataBase getNLPDataBase(Long dbID);

    NLPCluster getNLPCluster(Long dbID, Long clusterID);

    void drop(Long dbID);

    void dropAll();

    void storeNLPDataBase(NLPDataBase nlpDataBase, Long dbId);

    void storeNLPCluster(NLPCluster nlpCluster, Long dbId, Long clusterId);

    Boolean containsNLPDataBase(Long dbId);

    SuggestedQueryWrapper getGeneratedQueries(Long dbId, Boolean isAllViewAccessible);

    SuggestedQueryWrapper getGeneratedQueries(Long dbId, Long clusterId, Boolean isAllViewAccessible);

    Boolean storeGeneratedQueries(Long dbID, SuggestedQueryWrapper suggestedQueryWrapper, Boolean isAllViewAccessible);

    Boolean storeGeneratedQueries(Long dbID, Long clusterID, SuggestedQueryWrapper suggestedQueryWrapper, Boolean isAllViewAccessible);

    void setColumnDataHolder(ColumnDataHolder columnDataHolder, Long dbId);

    ColumnDataHolder getColumnDataHolder(Long dbId);

    void setColumnDataHolder(ColumnDataHolder columnDataHolder, Long dbId, Long clusterId);

    ColumnDataHolder getColumnDataHolder(Long dbId, Long clusterId);

    Boolean containsEnumData(Long dbId);
}
