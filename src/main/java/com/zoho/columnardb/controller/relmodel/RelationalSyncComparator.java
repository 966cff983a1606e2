/*
 * Numbers every table found in childMap in depth-first post-order when built, and compare sorts
 * ids by those numbers.
 */
package com.zoho.columnardb.controller.relmodel;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class RelationalSyncComparator implements Comparator{
    Map childMap;
    Map<Long, Integer> tableVisited = new HashMap<>();
    private int i;
    public RelationalSyncComparator(HashMap<Long, List<Long>> childMap) {
        this.childMap = childMap;
        Iterator i = childMap.keySet().iterator();
        while(i.hasNext()) {
            Long tableId = Long.parseLong(i.next().toString());
            sortColumns(tableId, tableVisited);
        }
    }
    /**
     * Ids that appear nowhere in childMap get -1 and sort first.
     */
    public int getIndex(Long columnId) {
        Object tblIndex = tableVisited.get(columnId);
        if(tblIndex == null) {
            
            return -1;
        }
        return (int)tblIndex;
    }
    /**
     * Marks a table -1 before visiting its children, so a cycle back to it stops, then gives it
     * the next counter value after all its children. Example: childMap {1: [2], 2: [3]} gives 3
     * index 0, 2 index 1 and 1 index 2.
     */
    private void sortColumns(Long columName, Map visited) {
        if(visited.containsKey(columName)) {
            return;
        }
        visited.put(columName, -1);
        List<Long> childList = getChild(columName);
        if(childList != null) {
            int n = childList.size();
            for(int i=0; i < n; i ++){
                sortColumns(childList.get(i), visited);
            }
        }
        visited.put(columName, this.i);
        // increase index
        this.i++;
    }
    
    public List getChild(Long tableId) {
        return (List)childMap.get(tableId);
    }
    /**
     * Orders tables by the index given in sortColumns (children before parents);
     * tables without an index count as -1.
     */
    @Override
    public int compare(Object col1, Object col2) {
        return getIndex((Long)col1) - getIndex((Long)col2);
    }
    
}
