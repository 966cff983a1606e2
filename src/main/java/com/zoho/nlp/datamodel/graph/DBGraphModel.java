package com.zoho.nlp.datamodel.graph;

import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The join graph of a data model. Tables are nodes and each DBRelMetaData a directed edge from
 * the child table to its parent table, with a relation ID of its own. For every table the model
 * derives the tables it reaches by following child-to-parent joins: for each reached table an
 * Object[] {Integer hops, List<Long> relation IDs of the shortest path}. A table reaches itself in
 * 0 hops. sortingOrder ranks a table by how many other tables it reaches, so the table a query
 * is best based on (the one that joins out to the others) sorts first.
 */
public class DBGraphModel implements DBRelationConstants, Serializable {

    private static final Logger LOGGER = Logger.getLogger(DBGraphModel.class.getName());

    public Long dbId;

    /**
     * Configured paths, keyed "fromTable_toTable" (the tables' string values); they win over the
     * computed shortest path.
     */
    public Map<String, List<Long>> tablesVsPathMap = new HashMap<>();

    /**
     * For each table, the number of other tables it reaches. Rebuilt from scratch by
     * createDBGraphModel.
     */
    public Map<IDHolder, Integer> sortingOrder = new HashMap<>();

    private final Set<IDHolder> tableIDs = new LinkedHashSet<>();
    private final Map<Long, DBGraphRelation> relIdVsRelInfo = new LinkedHashMap<>();
    private final Map<IDHolder, Map<IDHolder, Object[]>> tableVsDerivedInfo = new HashMap<>();
    /**
     * Relation IDs start at 1 in order of addition and are never reused. Adding the same relations
     * again stores them again under new IDs.
     */
    private long nextRelId = 1L;

    /**
     * Adds the tables and relations of one cluster. The graph is derived again by
     * createDBGraphModel.
     */
    public synchronized void updateRelMetaData(Set<DBRelMetaData> relMetaDataSet, Set<IDHolder> clusterTableIDs) {
        if (clusterTableIDs != null) {
            tableIDs.addAll(clusterTableIDs);
        }
        if (relMetaDataSet != null) {
            for (DBRelMetaData relMetaData : relMetaDataSet) {
                // The ID is used up even when building the relation fails, so IDs can have gaps.
                Long relId = nextRelId++;
                try {
                    relIdVsRelInfo.put(relId, new DBGraphRelation(relMetaData, relId));
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Unable to add relation " + relId, e);
                }
                // Both tables join the graph even if their relation failed to build. tableKey
                // drops the column, so all columns of one table are one node.
                tableIDs.add(tableKey(relMetaData.getParentTblID()));
                tableIDs.add(tableKey(relMetaData.getChildTblID()));
            }
        }
    }

    /**
     * Finds, breadth first, the shortest child-to-parent path from each table to every table it
     * reaches.
     */
    public synchronized void createDBGraphModel() {
        // Indexed by child table, so the search below follows joins only from child to parent.
        Map<IDHolder, List<DBGraphRelation>> childVsRelations = new HashMap<>();
        for (DBGraphRelation relation : relIdVsRelInfo.values()) {
            childVsRelations.computeIfAbsent(tableKey(relation.getChildTableId()), k -> new ArrayList<>()).add(relation);
        }
        tableVsDerivedInfo.clear();
        sortingOrder.clear();
        for (IDHolder tableID : tableIDs) {
            Map<IDHolder, Object[]> derivedInfo = new LinkedHashMap<>();
            // Every table reaches itself in 0 hops with an empty path.
            derivedInfo.put(tableID, new Object[]{0, new ArrayList<Long>()});
            Deque<IDHolder> queue = new ArrayDeque<>();
            queue.add(tableID);
            while (!queue.isEmpty()) {
                IDHolder current = queue.poll();
                Object[] currentInfo = derivedInfo.get(current);
                for (DBGraphRelation relation : childVsRelations.getOrDefault(current, Collections.<DBGraphRelation>emptyList())) {
                    IDHolder parent = tableKey(relation.getParentTableId());
                    // The first visit wins. Breadth first, that is a shortest path; among equally
                    // short ones, the one through earlier-added relations. This check also ends
                    // cycles.
                    if (!derivedInfo.containsKey(parent)) {
                        // Copied so each reached table owns its path and extending one does not
                        // alter another.
                        List<Long> path = new ArrayList<>((List<Long>) currentInfo[1]);
                        path.add(relation.getRelId());
                        derivedInfo.put(parent, new Object[]{(Integer) currentInfo[0] + 1, path});
                        queue.add(parent);
                    }
                }
            }
            tableVsDerivedInfo.put(tableID, derivedInfo);
            // Example: with joins A to B and B to C, A gets 2, B gets 1 and C gets 0, so A sorts
            // first.
            sortingOrder.put(tableID, derivedInfo.size() - 1);
        }
    }

    /**
     * The tables reached from the given table (itself included) with their hop count and path;
     * empty for a table not in the graph.
     */
    public synchronized Map<IDHolder, Object[]> getDerivedInfo(IDHolder tableID) {
        // The key drops the column, so a column's IDHolder finds its table.
        Map<IDHolder, Object[]> derivedInfo = tableVsDerivedInfo.get(tableKey(tableID));
        // Returns the held map, not a copy. A later createDBGraphModel builds new maps, so a map
        // already returned keeps the old result.
        return derivedInfo == null ? Collections.<IDHolder, Object[]>emptyMap() : derivedInfo;
    }

    public DBGraphRelation getRelInfo(Long relId) {
        return relIdVsRelInfo.get(relId);
    }

    public Map<Long, DBGraphRelation> getAllRelations() {
        // A read-only view that still shows relations added later.
        return Collections.unmodifiableMap(relIdVsRelInfo);
    }

    private static IDHolder tableKey(IDHolder idHolder) {
        // idHolder must not be null. Column IDs are cleared so any column of a table maps to the
        // table's key.
        return idHolder.getColumnID() == null ? idHolder : new IDHolder(idHolder.getClusterID(), idHolder.getTableID(), null);
    }
}
