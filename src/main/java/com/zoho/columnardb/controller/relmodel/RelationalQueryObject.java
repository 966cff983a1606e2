/*
 * Collects the tables that one query touches, grouped as flat tables, relational objects, cyclic
 * table lists and query tables kept in insertion order. Each add method creates its collection on
 * first use and also records the ids it brings into dependentList, so getCompleteDepList gives the
 * union of those groups. Getters return the live collections, or null for a group never added to.
 * copyRelQueryObject merges another object through the same add methods, so its ids land in
 * dependentList too.
 */
package com.zoho.columnardb.controller.relmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RelationalQueryObject {
    private Set<Long> flatTableList = null;
    
    private Set<RelationalObject> relObjectList = null;
    
    private Set<List<Long>> cyclicList = null;
    
    private LinkedHashSet<Long> qryTableList = null;
    
    /** All tables added to this object */
    Set<Long> dependentList = new HashSet<>();
    
    /** Level of each dependent query table */
    private Map<Long, Integer> dependentQueryTableLevelMap = null;
    
    /** It has the tables and their dependent tables based on given query(initial query)*/
    private Map<Long, Set<Long>> dependentTablesMapForInitialQuery = null;
    
    public void addFlatTableSet (long tableId) {
        if(flatTableList == null) {
            flatTableList = new HashSet<>();
        }
        flatTableList.add(tableId);
        dependentList.add(tableId);
    }
    
    public Set<Long> getFlatTableSet() {
        return this.flatTableList;
    }
    
    /**
     * Reads the object's syncOrder and flat list at the time of the call, so ids added to them
     * later don't reach dependentList. An object equal by RelationalObject.equals is kept once in
     * the set, though its ids are still added.
     */
    public void addRelObjectList(RelationalObject relObject) {
        if(relObjectList == null) {
            relObjectList = new HashSet<>();
        }
        relObjectList.add(relObject);
        
        List<Long> temp = relObject.getSyncOrder();
        if(temp != null) {
            for(int i=0; i< temp.size(); i++) {
                dependentList.add(temp.get(i));
            }
        }
        temp = relObject.getFlatTableList();
        if(temp != null) {
            for(int i=0; i< temp.size(); i++) {
                dependentList.add(temp.get(i));
            }
        }
    }
    
    public Set<RelationalObject> getRelObjectList() {
        return this.relObjectList;
    }
    
    /**
     * Lists are compared by content in the set, so an equal cycle is stored once; a null list is
     * stored but adds no ids.
     */
    public void addCyclicList(List<Long> cyclic) {
        if(cyclicList == null) {
            cyclicList = new HashSet<>();
        }
        cyclicList.add(cyclic);
        
        if(cyclic != null) {
            for(int i=0; i< cyclic.size(); i++) {
                dependentList.add(cyclic.get(i));
            }
        }
    }
    
    public Set<List<Long>> getCyclicList() {
        return this.cyclicList;
    }
    
    public LinkedHashSet<Long> getQueryTableList() {
        return qryTableList;
    }

    /**
     * Returns a new ArrayList in insertion order, or null when no query table was ever added.
     */
    public List<Long> getQueryTableListAsListObj()
    {
        List<Long> queryTableList = null;
        if( this.qryTableList != null)
        {
            queryTableList = new ArrayList<Long>();
            queryTableList.addAll(qryTableList);
        }
        return queryTableList;
    }
    
    /**
     * The LinkedHashSet keeps first-insertion order and ignores repeats, so adding a table again
     * does not move it.
     */
    public void addQueryTableList (long qryTableId) {
        if(qryTableList == null) {
            qryTableList = new LinkedHashSet<>();
        }
        qryTableList.add(qryTableId);
        dependentList.add(qryTableId);
    }
    
    public Set<Long> getCompleteDepList() {
        return dependentList;
    }
    
    /**
     * Adds q2's groups to this object's own instead of replacing them. The level map is taken by
     * reference, and only when q2 has one; dependentTablesMapForInitialQuery is not copied.
     */
    public void copyRelQueryObject(RelationalQueryObject q2) {
        Set<Long> flatset = q2.getFlatTableSet();
        // copy flatset
        if(flatset != null) {
            Iterator<Long> itr = flatset.iterator();
            while( itr.hasNext()) {
                addFlatTableSet(itr.next());
            }
        }
        Set<RelationalObject> relSet = q2.getRelObjectList();
        // copy relSet
        if(relSet != null) {
            Iterator<RelationalObject> itr = relSet.iterator();
            while(itr.hasNext()) {
                addRelObjectList(itr.next());
            }
        }
        Set<List<Long>> cyclicset = q2.getCyclicList();
        // copy cyclic
        if(cyclicset != null) {
            Iterator<List<Long>> itr = cyclicset.iterator();
            while(itr.hasNext()) {
                addCyclicList(itr.next());
            }
        }
        LinkedHashSet<Long> qrtSet = q2.getQueryTableList();
        // copy query tables list
        if(qrtSet != null) {
            Iterator<Long> itr = qrtSet.iterator();
            while( itr.hasNext()) {
                addQueryTableList(itr.next());
            }
        }
        Map<Long, Integer> levelMap = q2.getDependentQueryTableLevelMap();
        if (levelMap != null) {
            this.dependentQueryTableLevelMap = levelMap;
        }
    }

    /**
     * @param queryTableId Id of the table of which dependent tables needs to be find
     * 
     * @return Dependent table list 
     */
    public Set<Long> getDependentTablesListForInitialQuery (Long queryTableId)
    {
        // Returns null both when the map was never created and when the table has no entry.
        return dependentTablesMapForInitialQuery != null ? dependentTablesMapForInitialQuery.get(queryTableId) : null;
    }

    /**
     * @param queryTableId Id of the table
     * @param dependentList The Set which contains the dependent table list of the given table id
     */
    public void addDependentTablesListForInitialQuery (Long queryTableId, Set<Long> dependentList)
    {
        if(dependentTablesMapForInitialQuery == null) {
            dependentTablesMapForInitialQuery = new HashMap<>();
        }
        // Stores the given set itself and replaces any earlier set for the same table; these ids
        // are not added to dependentList.
        dependentTablesMapForInitialQuery.put(queryTableId, dependentList);
    }

    public Map<Long, Set<Long>> getDependentTablesMapForInitialQuery() {
        return dependentTablesMapForInitialQuery;
    }
    
    public Map<Long, Integer> getDependentQueryTableLevelMap() {
        return this.dependentQueryTableLevelMap;
    }

    public void setDependentQueryTableLevelMap(Map<Long, Integer> dependentQueryTableLevelMap) {
        this.dependentQueryTableLevelMap = dependentQueryTableLevelMap;
    }
}
