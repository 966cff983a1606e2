/*
 * Holds one database's clusters keyed by cluster ID and keeps a running memory total that
 * addCluster and updateCluster adjust whenever a cluster is added or replaced. sealDataBase marks
 * the database sealed, fills computed data through NLPDataModelUtil from the inherited index and
 * graph model, and may then build the graph model. The single dictionary getters read the
 * database-wide index, while the getAll variants gather each cluster's own dictionary.
 * getApproxMem combines the cluster total with inherited size estimates.
 */
package com.zoho.nlp.datamodel.meta;

import com.zoho.nlp.datamodel.NLPDataModelUtil;
import com.zoho.nlp.datamodel.graph.DBGraphModel;
import com.zoho.nlp.util.NLPUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.dictionary.Dictionary;

public class NLPDataBase extends AbstractDatabase implements Serializable {

    private final Long dbID;
    private final HashMap<Long, NLPCluster> nlpClusters;
    private Boolean isDataBaseSealed;
    /**
     * Running sum of the stored clusters' getApproxMem values, adjusted on each add or update
     * rather than recomputed.
     */
    private long nlpClustersMem;
    private Object additionalProperties;
    private final static Logger LOGGER = Logger.getLogger(NLPDataBase.class.getName());

    public NLPDataBase(Long dbID) {
        this(dbID, null);
    }

    public NLPDataBase(Long dbID, Object additionalProperties) {
        this.dbID = dbID;
        this.nlpClusters = new HashMap<>();
        this.isDataBaseSealed = false;
        this.additionalProperties = additionalProperties;
    }

    /**
     * Refuses unknown IDs with a warning, so new clusters must go through addCluster; the memory
     * total is untouched in that case.
     */
    public void updateCluster(Long clusterID, NLPCluster cluster) {
        if (!this.nlpClusters.containsKey(clusterID)) {
            LOGGER.log(Level.WARNING, "Unable to update! Requested Cluster is not found. If you want to add new cluster, use addCluster");
            return;
        }
        // Replaces the cluster stored under clusterID and swaps its memory for the new cluster's.
        NLPCluster oldCluster = this.nlpClusters.put(clusterID, cluster);
        // Swaps the old size for the new one, e.g. total 500, old 200, new 350 gives 650.
        this.nlpClustersMem = this.nlpClustersMem + cluster.getApproxMem() - oldCluster.getApproxMem();
    }

    public void addCluster(NLPCluster cluster) {
        // Re-adding an existing cluster ID replaces the old cluster and its memory.
        NLPCluster oldCluster = this.nlpClusters.put(cluster.getClusterID(), cluster);
        // A fresh ID has no old cluster, so its full size is added.
        this.nlpClustersMem = this.nlpClustersMem + cluster.getApproxMem() - (oldCluster == null ? 0 : oldCluster.getApproxMem());
    }

    /**
     * index and dbGraphModel are inherited from AbstractDatabase; the graph is built only when
     * NLPUtil.canCreateDBGraphModel returns true, after computed data is populated.
     */
    public void sealDataBase() {
        this.isDataBaseSealed = true;
        NLPDataModelUtil.populateComputedData(index, this, dbGraphModel);
        if (NLPUtil.canCreateDBGraphModel()) {
            dbGraphModel.createDBGraphModel();
        }
    }

    /**
     * Throws for an unknown ID instead of returning null.
     */
    public NLPCluster getCluster(Long clusterID) throws Exception {
        NLPCluster nlpCluster = this.nlpClusters.get(clusterID);
        if (nlpCluster == null) {
            throw new Exception("Requested Cluster ID is not available");
        }
        return nlpCluster;
    }

    @Override
    public Map<Long, NLPCluster> getAllClusters() {
        // Read-only view over the live map, so later additions show through it.
        return Collections.unmodifiableMap(this.nlpClusters);
    }

    @Override
    public Dictionary getDimensionDictionary() {
        // Reads the database-wide index, unlike getAllDimensionDictionaries which collects each
        // cluster's own dictionary.
        return this.index.getDimensionDictionary().getDictionary();
    }

    @Override
    public Dictionary getMeasureDictionary() {
        return this.index.getMeasureDictionary().getDictionary();
    }
    
    @Override
    public Dictionary getTableDictionary() {
        return this.index.getTableDictionary().getDictionary();
    }
    
    /**
     * One entry per cluster in HashMap order, which is unspecified; an empty database gives an
     * empty list.
     */
    public List<Dictionary> getAllDimensionDictionaries() {
        List<Dictionary> dictionaryList = new ArrayList<>();
        for (NLPCluster nlpCluster : this.nlpClusters.values()) {
            dictionaryList.add(nlpCluster.getDimensionDictionary());
        }
        return dictionaryList;
    }

    public List<Dictionary> getAllMeasureDictionaries() {
        List<Dictionary> dictionaryList = new ArrayList<>();
        for (NLPCluster nlpCluster : this.nlpClusters.values()) {
            dictionaryList.add(nlpCluster.getMeasureDictionary());
        }
        return dictionaryList;
    }
    
    public List<Dictionary> getAllTableDictionaries(){
        List<Dictionary> dictionaryList = new ArrayList<>();
        for (NLPCluster nlpCluster : this.nlpClusters.values()) {
            dictionaryList.add(nlpCluster.getTableDictionary());
        }
        return dictionaryList;
    }

    public Long getDataBaseID() {
        return this.dbID;
    }

    public long getApproxMem() {
        // Adds a fixed base of 176 to the running cluster total and the inherited map, ID holder
        // set and trie estimates.
        return 176 + this.nlpClustersMem + this.getTypeVSIDHoldersMapMem() + this.getDefautTypeVSIDHoldersMapMem() + this.getIDHolderSetMem() + this.getTrieMem();
    }
    
    @Override
    public DBGraphModel getDBGraphModel() {
        return this.dbGraphModel;
    }

    public Object getAdditionalProperties() {
        return this.additionalProperties;
    }
}
