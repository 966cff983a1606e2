/*
 * Splits a table sync order into tables that take part in a parent-child relation and flat tables
 * that take part in none, then gathers, for each related table, the tables that depend on it.
 * constructRelFlatTables reads parentChildChangeList and moves every unrelated id from syncOrder
 * into the flat list. constructDependingList must run after it, because the dependency walk skips
 * flat tables and returns early once syncOrder has become null. equals and hashCode look only at
 * syncOrder, the flat list and the flag, so RelationalQueryObject's set merges objects that differ
 * only in their change list or depending map.
 */
package com.zoho.columnardb.controller.relmodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RelationalObject {
    private int hash;

    private List<Long> syncOrder;

    /**
     * Each entry is read as parent id at [0], child id at [1] and a List at [2]; only entries
     * whose list is non-null and non-empty mark their two ids as related.
     */
    private List<Object[]> parentChildChangeList;
    
    private List<Long> relFlatTableList;
    // boolean to find if relflattableList is constructed
    private boolean isFlatListConstructed = false;
    
    /**
     * Maps each table left in syncOrder to its sorted descendant tables, or to null when childMap
     * has no children for it; stays null until constructDependingList runs.
     */
    private HashMap<Long, List<Long>> dependingMap = null;
    
    /**
     * Builds the flat list at once, so parentChildChangeList must be non-null; the syncOrder list
     * passed in is edited in place.
     */
    public RelationalObject( List<Long> syncOrder,List<Object[]> parentChildChangeList) {
        this.syncOrder = syncOrder;
        this.parentChildChangeList = parentChildChangeList;
        constructRelFlatTables();
    }
    /**
     * Leaves parentChildChangeList null, so setParentChildChangeList must be called before
     * constructRelFlatTables.
     */
    public RelationalObject( List<Long> syncOrder) {
        this.syncOrder = syncOrder;
    }
    
    public List<Long> getSyncOrder() {
        return syncOrder;
    }

    public List<Object[]> getParentChildChangesList() {
        return parentChildChangeList;
    }
    
    public void setParentChildChangeList(List<Object[]> parentChildChangeList) {
        this.parentChildChangeList = parentChildChangeList;
    }
    
    public void setFlatTableList(List<Long> flatList) {
        this.relFlatTableList = flatList;
    }
    
    public List<Long> getFlatTableList () {
        return this.relFlatTableList;
    }
    
    public HashMap<Long, List<Long>> getDependingMap() {
        return this.dependingMap;
    }

    public void setDependingMap(HashMap<Long, List<Long>> dependingMap) {
        this.dependingMap = dependingMap;
    }

    public boolean getIsFlatTableConstructedBool () {
        return this.isFlatListConstructed;
    }
    
    public void setIsFlatTableConstructedBool(boolean isFlatTableConstructed) {
        this.isFlatListConstructed = isFlatTableConstructed;
    }
    
    /**
     * The body runs only once. Example: syncOrder [1, 2, 3] with one entry [1, 2, non-empty list]
     * gives the related set {1, 2}, leaves syncOrder as [1, 2] and sets the flat list to [3].
     */
    public void constructRelFlatTables() {
        if(!isFlatListConstructed) { // ie.,not constructed yet
            Set<Long> relSet = new HashSet<>();
            List<Long> flatList = new ArrayList<>();
            for(int i=0; i< parentChildChangeList.size(); i++) {
                 Object[] temp = parentChildChangeList.get(i);
                 if(temp[2] != null && !((List) temp[2]).isEmpty()) {
                     relSet.add((Long)temp[0]);
                     relSet.add((Long)temp[1]);
                 }
            }
            
            // Iterates over a copy because syncOrder loses elements inside the loop; remove is
            // given a Long, so it removes by value, not by index.
            Long[] syncOrderArray = syncOrder.toArray(new Long[0]);
            
            for(int i=0; i<syncOrderArray.length; i++) {
                long tableId = syncOrderArray[i].longValue();
                if(!relSet.contains(tableId)) {
                    syncOrder.remove(Long.valueOf(tableId));
                    flatList.add(tableId);
                }
            }
            if(!flatList.isEmpty()) {
                setFlatTableList(flatList);
            }
            // if syncOrder is empty now, set it as null as final
            if(syncOrder.isEmpty()) {
                syncOrder = null;
            }
            
        }
        // anyway set as true after this function
        isFlatListConstructed = true;
    }
    
    /**
     * Uses relFlatTableList from constructRelFlatTables and expects childMap to hold each table's
     * child ids; when syncOrder is null, meaning every table was flat, dependingMap is left
     * unchanged.
     */
    public void constructDependingList(HashMap<Long, List<Long>> childMap){
        if(syncOrder == null) {
            return;
        }
        dependingMap = new HashMap<>();
        for(int i=0; i <syncOrder.size(); i++)  {
            long tableId = syncOrder.get(i).longValue();
            if(childMap.get(tableId) != null) { // meaning that, it has dependent tables ie., child tables
                List<Long> depList = new ArrayList<>();
                constructDependency(tableId, depList, childMap, relFlatTableList);
                Collections.sort(depList, new RelationalSyncComparator(childMap));
                dependingMap.put(tableId, depList);
            }
            else {
                dependingMap.put(tableId, null);
            }
        }
    }
    
    /**
     * Depth-first walk that appends, in visiting order, every table reachable through childMap,
     * skipping flat tables and not descending past them. The contains check stops repeats and
     * endless recursion on cycles. Example: childMap {1: [2, 3], 2: [3]} from table 1 gives [2,
     * 3], because 3 is already present when the loop at 1 reaches it.
     */
    public static void constructDependency(long tableId, List<Long> depList, HashMap<Long, List<Long>> childMap, List<Long> relFlatTableList) {
        List<Long> temp = childMap.get(tableId);
        if(temp == null) {
            return;
        }
        for( int i =0; i<temp.size(); i++) {
            long depTableId = temp.get(i).longValue();
            
            if((relFlatTableList != null) && (relFlatTableList.contains(depTableId))) { // flat tables are skipped
                continue;
            }
            if(depList.contains(depTableId)) {
                continue;
            }
            depList.add(depTableId);
            constructDependency(depTableId, depList, childMap, relFlatTableList);
            
        }
        return;
    }
    
    @Override
    public int hashCode() {
        // Computed on the first call and kept; a result of 0 is recomputed on every call, and
        // later changes to the fields don't change a kept value.
        if (hash == 0) {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((syncOrder == null) ? 0 : syncOrder.hashCode());
            result = prime * result + ((relFlatTableList == null) ? 0 : relFlatTableList.hashCode());
            result = prime * result + (isFlatListConstructed ? 1 : 0);
            hash = result;
        }
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        RelationalObject other = (RelationalObject) obj;
        if (syncOrder == null) {
            if (other.syncOrder != null) {
                return false;
            }
        } else if (!syncOrder.equals(other.syncOrder)) {
            return false;
        }
        if (isFlatListConstructed != other.isFlatListConstructed) {
            return false;
        }
        if (relFlatTableList == null) {
            if (other.relFlatTableList != null) {
                return false;
            }
        } else if (!relFlatTableList.equals(other.relFlatTableList)) {
            return false;
        }
        return true;
    }

    
}
