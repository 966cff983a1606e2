/*
 * Holds a database's tables sorted into flat tables, related table groups, cyclic groups and query
 * tables, and answers which of these a sync of a given table pulls in. getRelQueryObject and
 * getRelQueryObjectforInitial walk a table's query dependencies depth first through addTable. The
 * walk puts each table it reaches into the bucket that table belongs to, then attaches the levels
 * of the query tables found. The add methods and setters must fill the lists before either walk,
 * since the lookups read them as they stand.
 */
package com.zoho.columnardb.controller.relmodel;

import com.zoho.reports.framework.query.Adapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The tables of one database as RelationalAPI.getDBObject sorts them: flat tables, related table
 * groups, cyclic groups and query tables (in dependency order, with their levels).
 */
public class DBObject {
    private List<Long> allTableList;
    private List<Long> qryTableList;
    /**
     * Filled one table at a time through the add methods. The getters hand back these lists
     * themselves, so changes made by callers show here.
     */
    private final List<Long> flatTableIDs = new ArrayList<>();
    private final List<RelationalObject> relationalTableList = new ArrayList<>();
    private final List<List<Long>> cyclicTableIDs = new ArrayList<>();
    /**
     * Tables missing from this map get level 0 in getLevels.
     */
    private Map<Long, Integer> queryTableLevelMap;
    private Map<Long, Long> firstLevelQueryTableMap;
    private List<Long> orderByClauseQueryTableList;
    private List<Long> limitClauseQueryTableList;
    private List<Long> unionClauseQueryTableList;

    public void setAllTableList(List<Long> allTableList) {
        this.allTableList = allTableList;
    }

    public List<Long> getAllTableList() {
        return allTableList;
    }

    public void setQueryTableList(List<Long> qryTableList) {
        this.qryTableList = qryTableList;
    }

    public List<Long> getQryTableList() {
        return qryTableList;
    }

    public void addToFlatTableList(long tableId) {
        flatTableIDs.add(tableId);
    }

    public List<Long> getFlatTableIDs() {
        return flatTableIDs;
    }

    public void addToRelationalList(RelationalObject relObject) {
        relationalTableList.add(relObject);
    }

    public List<RelationalObject> getRelationalTableList() {
        return relationalTableList;
    }

    public void addToCyclicList(List<Long> cyclic) {
        cyclicTableIDs.add(cyclic);
    }

    public List<List<Long>> getCyclicTableIDs() {
        return cyclicTableIDs;
    }

    public void setQueryTableLevelMap(Map<Long, Integer> queryTableLevelMap) {
        this.queryTableLevelMap = queryTableLevelMap;
    }

    public Map<Long, Integer> getQueryTableLevelMap() {
        return queryTableLevelMap;
    }

    public void setFirstLevelQueryTableMap(Map<Long, Long> firstLevelQueryTableMap) {
        this.firstLevelQueryTableMap = firstLevelQueryTableMap;
    }

    public Map<Long, Long> getFirstLevelQueryTableMap() {
        return firstLevelQueryTableMap;
    }

    public void setOrderByClauseQueryTableList(List<Long> list) {
        this.orderByClauseQueryTableList = list;
    }

    public List<Long> getOrderByClauseQueryTableList() {
        return orderByClauseQueryTableList;
    }

    public void setLimitClauseQueryTableList(List<Long> list) {
        this.limitClauseQueryTableList = list;
    }

    public List<Long> getLimitClauseQueryTableList() {
        return limitClauseQueryTableList;
    }

    public void setUnionClauseQueryTableList(List<Long> list) {
        this.unionClauseQueryTableList = list;
    }

    public List<Long> getUnionClauseQueryTableList() {
        return unionClauseQueryTableList;
    }

    /** The related table group holding the table in its sync order or its flat tables, else null. */
    public RelationalObject getRelationObjectFromTable(long tableId) {
        // If a table is listed in more than one group, the first group in the order added wins.
        for (RelationalObject ro : relationalTableList) {
            if ((ro.getSyncOrder() != null && ro.getSyncOrder().contains(tableId))
                    || (ro.getFlatTableList() != null && ro.getFlatTableList().contains(tableId))) {
                return ro;
            }
        }
        return null;
    }

    /**
     * Returns the stored group list itself, the first match in the order added.
     */
    public List<Long> getcyclicListFromTable(long tableId) {
        for (List<Long> cyclic : cyclicTableIDs) {
            if (cyclic.contains(tableId)) {
                return cyclic;
            }
        }
        return null;
    }

    /**
     * The tables a sync of the given table needs: for a query table every table it reads,
     * through the query tables it reads, with those query tables ahead of it.
     */
    public RelationalQueryObject getRelQueryObject(long tableId, Adapter userAdapter) throws Exception {
        RelationalQueryObject rqo = new RelationalQueryObject();
        // A fresh visited set per call, so one call's results never limit the next.
        addTable(tableId, rqo, userAdapter, new HashSet<Long>());
        rqo.setDependentQueryTableLevelMap(getLevels(rqo));
        return rqo;
    }

    /** As getRelQueryObject, for each of the given tables together. */
    public RelationalQueryObject getRelQueryObjectforInitial(List<Long> tableIds, Adapter userAdapter) throws Exception {
        RelationalQueryObject rqo = new RelationalQueryObject();
        for (Long tableId : tableIds) {
            RelationalQueryObject single = new RelationalQueryObject();
            // Each table gets its own walk and visited set, so a table reached from two of the
            // given tables is walked for each and merged by copyRelQueryObject. Each given table's
            // own dependencies are recorded under its id.
            addTable(tableId, single, userAdapter, new HashSet<Long>());
            rqo.copyRelQueryObject(single);
            rqo.addDependentTablesListForInitialQuery(tableId, new LinkedHashSet<>(single.getCompleteDepList()));
        }
        rqo.setDependentQueryTableLevelMap(getLevels(rqo));
        return rqo;
    }

    private void addTable(long tableId, RelationalQueryObject rqo, Adapter userAdapter, Set<Long> visited) throws Exception {
        // Stops repeats and cycles between query tables that read each other, so each table is
        // handled once per walk.
        if (!visited.add(tableId)) {
            return;
        }
        // With no query table list set, no table is treated as a query table.
        if (qryTableList != null && qryTableList.contains(tableId)) {
            // Each entry's first element is the id of a table this query reads, parsed from its
            // text form.
            for (Object[] dep : RelationalUtil.getQueryDependList(tableId, userAdapter)) {
                addTable(Long.parseLong(dep[0].toString()), rqo, userAdapter, visited);
            }
            // Added only after all its dependencies, so the query list runs in dependency order.
            // If Q2 reads Q1 and Q1 reads table T, T is placed in its bucket first, then Q1 joins
            // the query list ahead of Q2.
            rqo.addQueryTableList(tableId);
            return;
        }
        RelationalObject ro = getRelationObjectFromTable(tableId);
        List<Long> cyclic = getcyclicListFromTable(tableId);
        // A related group takes precedence over a cyclic group, and a table in neither is flat. A
        // base table brings its whole group along.
        if (ro != null) {
            rqo.addRelObjectList(ro);
        } else if (cyclic != null) {
            rqo.addCyclicList(cyclic);
        } else {
            rqo.addFlatTableSet(tableId);
        }
    }

    private Map<Long, Integer> getLevels(RelationalQueryObject rqo) {
        Map<Long, Integer> levels = new java.util.HashMap<>();
        // No query tables, or no level map set, gives an empty map.
        if (rqo.getQueryTableList() != null && queryTableLevelMap != null) {
            for (Long qt : rqo.getQueryTableList()) {
                levels.put(qt, queryTableLevelMap.getOrDefault(qt, 0));
            }
        }
        return levels;
    }
}
