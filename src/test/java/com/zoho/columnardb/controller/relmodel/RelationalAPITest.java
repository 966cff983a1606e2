/*
 * Checks two pure helpers on in-memory maps: the level of a query table from what it reads, and an
 * ordering of tables that must also finish when references form a cycle.
 */
package com.zoho.columnardb.controller.relmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RelationalAPITest {

    @Test
    void aQueryTableSitsOneLevelAboveTheHighestQueryTableItReads() {
        Map<Long, List<Long>> dependencies = new HashMap<>();
        dependencies.put(1L, List.of(2L, 3L));
        dependencies.put(3L, List.of(4L));
        Map<Long, Integer> levels = new HashMap<>();
        // Tables 2 and 4 read nothing, so each is level 0. Table 3 reads 4 and gets 0+1=1. Table 1
        // reads 2 and 3, so its level is max(0,1)+1=2.
        assertEquals(2, RelationalAPI.getQueryTableLevel(1L, dependencies, levels));
        // The levels map is filled for every table visited on the way, not only the one asked for.
        assertEquals(Map.of(1L, 2, 2L, 0, 3L, 1, 4L, 0), levels);
    }

    @Test
    void tablesThatReferToEachOtherInACycleAreStillOrdered() {
        HashMap<Long, List<Long>> childMap = new HashMap<>();
        childMap.put(1L, List.of(2L));
        childMap.put(2L, List.of(1L));
        childMap.put(3L, List.of(1L));
        List<Long> tables = new ArrayList<>(List.of(3L, 1L, 2L));
        Collections.sort(tables, new RelationalSyncComparator(childMap));
        // Tables 1 and 2 refer to each other, and 3 refers to 1. The sort must still end, and the
        // comparator puts 2, 1, 3 in that order.
        assertEquals(List.of(2L, 1L, 3L), tables);
    }
}
