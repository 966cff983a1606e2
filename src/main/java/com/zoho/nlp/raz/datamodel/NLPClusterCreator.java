package com.zoho.nlp.raz.datamodel;

import com.zoho.nlp.datamodel.graph.DBParentChildRelData;
import com.zoho.nlp.datastructure.BidirectionalMap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Groups the tables of a database into clusters: tables joined to each other, directly or through
 * other tables, fall in one cluster. Cluster IDs are numbered from 1 in the order of the smallest
 * table ID of each cluster.
 */
public class NLPClusterCreator {

    /**
     * Kept in ascending order, so the first table reached in each cluster is its smallest, and
     * cluster IDs follow that order.
     */
    private final Set<Long> tableIDs = new TreeSet<>();
    /**
     * Union-find parent links. A table with no entry is its own root.
     */
    private final Map<Long, Long> tableIDVSRoot = new HashMap<>();
    private Map<Integer, Set<Long>> clusterIDVSTableIDMap = new LinkedHashMap<>();
    private BidirectionalMap<Long, Integer> tableIDVSClusterIDMap = new BidirectionalMap<>();

    public void updateRelMetaData(Set<DBParentChildRelData> dbRelMetaDataSet, Set<Long> allTableIDs) {
        if (allTableIDs != null) {
            tableIDs.addAll(allTableIDs);
        }
        if (dbRelMetaDataSet != null) {
            for (DBParentChildRelData relData : dbRelMetaDataSet) {
                tableIDs.add(relData.getParentTblID());
                tableIDs.add(relData.getChildTblID());
                union(relData.getParentTblID(), relData.getChildTblID());
            }
        }
    }

    /**
     * Makes the clusters. With groupRelatedTables false every table goes into cluster 1.
     */
    public void createDBGraphModel(Boolean groupRelatedTables) {
        // Fresh maps on every call, so maps handed out by the getters earlier keep the old
        // clusters.
        clusterIDVSTableIDMap = new LinkedHashMap<>();
        tableIDVSClusterIDMap = new BidirectionalMap<>();
        Map<Long, Integer> rootVSClusterID = new HashMap<>();
        for (Long tableID : tableIDs) {
            // With grouping off every table shares the null root, which HashMap accepts, so all
            // tables land in cluster 1.
            Long root = Boolean.TRUE.equals(groupRelatedTables) ? find(tableID) : null;
            Integer clusterID = rootVSClusterID.get(root);
            if (clusterID == null) {
                // For example, tables {1, 2, 5} with 1 joined to 5 give 1→1, 2→2, 5→1.
                clusterID = rootVSClusterID.size() + 1;
                rootVSClusterID.put(root, clusterID);
                clusterIDVSTableIDMap.put(clusterID, new TreeSet<Long>());
            }
            clusterIDVSTableIDMap.get(clusterID).add(tableID);
            tableIDVSClusterIDMap.put(tableID, clusterID);
        }
    }

    public Map<Integer, Set<Long>> getClusterIDVSTableIDMap() {
        return clusterIDVSTableIDMap;
    }

    public BidirectionalMap<Long, Integer> getTableIDVSClusterIDMap() {
        return tableIDVSClusterIDMap;
    }

    private Long find(Long tableID) {
        Long parent = tableIDVSRoot.get(tableID);
        if (parent == null || parent.equals(tableID)) {
            return tableID;
        }
        // Path compression points the table straight at its root, so later finds are short.
        // Recursion depth is the length of the chain.
        Long root = find(parent);
        tableIDVSRoot.put(tableID, root);
        return root;
    }

    private void union(Long tableID1, Long tableID2) {
        Long root1 = find(tableID1);
        Long root2 = find(tableID2);
        if (!root1.equals(root2)) {
            // the smaller ID stays root, so a cluster is known by its smallest table
            if (root1 < root2) {
                tableIDVSRoot.put(root2, root1);
            } else {
                tableIDVSRoot.put(root1, root2);
            }
        }
    }
}
