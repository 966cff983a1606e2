/*
 * Turns the linked tables of one database into RelationalObject groups on a DBObject.
 * constructRelationalObjects builds parentMap, from a table to its parents, and childMap, from a
 * table to its children, seeding every table with null. getListOfRelations splits the tables into
 * linked groups, and isCyclic tests each one. Acyclic groups are sorted and given a
 * parent-to-child change list by getParentChangeOrder and fetchParentChange. Cyclic groups go to
 * the DBObject's cyclic list or become a flat-table RelationalObject, depending on a system
 * property and RelationalUtil's physical-relationship check.
 */
package com.zoho.columnardb.controller.relmodel;

import com.zoho.reports.framework.query.Adapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class RelationalModel { 
	
	/**
	 * Each relationship pair is read with the parent id at index 0 and the child id at index 1:
	 * temp[0] is stored as a parent of temp[1], and temp[1] as a child of temp[0].
	 */
	public static void constructRelationalObjects(List tableList, List<Long[]> relationDetails,Adapter userAdapter ,DBObject dbo,boolean isQA) throws Exception {
		Map parentMap = new HashMap(); 
		Map childMap =  new HashMap();
		
		int tableListSize = tableList.size();
		
		for(int i = 0 ; i < tableListSize ; i++) 
		{
			Long temp = (Long)tableList.get(i);
			// Seeding with null keeps tables without parents or children as keys, which
			// getRootTable needs to find roots (null parent entry).
			parentMap.put(temp,null);
			childMap.put(temp,null);
		}
		
		int n = relationDetails.size();
		
		for(int i = 0; i < n ; i++ ) 
		{
			Long[] temp = relationDetails.get(i);
			addTableIdIntoMap(temp[1],temp[0],parentMap);
			addTableIdIntoMap(temp[0],temp[1],childMap);
		}
		
		List allRelationList = getListOfRelations(parentMap , childMap , tableList);
		
		int n1 = allRelationList.size();
		for (int i = 0; i < n1; i++) 
		{
			List<Long> temp = (List<Long>)allRelationList.get(i);
			if (isCyclic(temp, childMap))
			{
				// The property is read for each cyclic group and defaults to true, so a change
				// takes effect on the next group processed.
				boolean isNewModelEnabled = Boolean.valueOf(System.getProperty("coldb.cyclic.flat.table.enabled", "true"));
				
				if(isNewModelEnabled)
				{
					// Tables in a physical relationship stay cyclic
					if(RelationalUtil.isCyclicTablesInPhysicalRelationship(temp, userAdapter))
					{
						dbo.addToCyclicList(temp);
					}
					else
					{
					// Otherwise use only the flat table for query processing
					
						RelationalObject relList = new RelationalObject(null);
						relList.setIsFlatTableConstructedBool(true);
						relList.setFlatTableList(temp);
						relList.setParentChildChangeList(null);
						relList.setDependingMap(null);
						dbo.addToRelationalList(relList);
					}
				}
				else
				{
					// Old model (Consider as cyclic)
					dbo.addToCyclicList(temp);
				}
			}
			else 
			{
				// Restricts childMap to the group's tables, so the comparator and change order see
				// only this group's keys.
				HashMap<Long,List<Long>> tempChildMap = getDerivedChildMap(childMap,(List<Long>)allRelationList.get(i));
				Collections.sort(temp,new RelationalSyncComparator(tempChildMap));
				RelationalObject relationListElement = new RelationalObject(temp);
				// getSyncOrder is read from the object built from the sorted list, so the sort has
				// to happen before construction.
				relationListElement.setParentChildChangeList(RelationalModel.getParentChangeOrder(parentMap,tempChildMap,relationListElement.getSyncOrder(),userAdapter,isQA));
				relationListElement.constructRelFlatTables();
				relationListElement.constructDependingList(tempChildMap);
				dbo.addToRelationalList(relationListElement);
			}
		}
	}
	
	/**
	 * Visits the tables in sync order with one shared visit set, so each parent-to-child pair is
	 * recorded once. Each entry is {parent id, child id, relation columns}. For A to B and B to C
	 * with order [A,B,C], the result is [(A,B),(B,C)].
	 */
	public static List<Object[]> getParentChangeOrder(Map parentMap, Map childMap,List tableList,Adapter userAdapter,boolean isQA) throws Exception {
		
		List changeList = new ArrayList();
		Set visitSet = new HashSet();
		if (tableList != null) 
		{
			int n = tableList.size();
			for (int i = 0; i < n ; i++) 
			{
				fetchParentChange((Long)tableList.get(i),parentMap,childMap,visitSet,tableList,changeList,userAdapter,isQA);
			}
		}

		return changeList;
		
	}
		
	/**
	 * Recurses into unvisited parents in tableList first, then records this table's child pairs,
	 * then recurses into unvisited children. Recording parents first puts a parent's pairs ahead
	 * of its children's pairs.
	 */
	public static void fetchParentChange (Long tableId, Map parenMap, Map childMap, Set visitSet,
											List tableList,List resultList,Adapter userAdapter,boolean isQA) throws Exception {
		
		if (visitSet.contains(tableId))
		{
			return ;
		}
		
		List parentList = getParent(tableId, parenMap);
		
		if(parentList != null) 
		{
			int n = parentList.size();
			for(int i=0; i < n; i++) 
			{
				Long parentTableId = (Long)parentList.get(i);
				if(!visitSet.contains(parentTableId) && tableList.contains(parentTableId))
				{
					fetchParentChange(parentTableId,parenMap,childMap,visitSet,tableList,resultList,userAdapter,isQA);
				}
			}
		}
		
		List childList = getChild(tableId, childMap);
		
		// The parent recursion can reach this table through a parent's children and mark it
		// visited. For order [B,A] with A to B, handling A records (A,B) and visits B, so the
		// outer call for B must not record B's pairs again.
		if(!visitSet.contains(tableId)) 
		{
			visitSet.add(tableId);
			if(childList != null) 
			{
				int n = childList.size();
				for ( int i = 0 ; i < n; i++) 
				{
					Object[] parentChangeArray = new Object[3];
					parentChangeArray[0] = tableId;
					parentChangeArray[1] = childList.get(i);
					parentChangeArray[2] = RelationalUtil.getRelationColumnList(tableId,(Long)parentChangeArray[1],userAdapter,isQA);
					if(resultList == null)
					{
						resultList = new ArrayList();
					}
					resultList.add(parentChangeArray);
				}
			}
		}
		
		if(childList != null) 
		{
			int n = childList.size();
			for(int i=0; i < n ; i++) 
			{
				Long childTableId = (Long)childList.get(i);
				if(!visitSet.contains(childTableId) && tableList.contains(childTableId))
				{
					fetchParentChange(childTableId,parenMap,childMap,visitSet,tableList,resultList,userAdapter,isQA);				
				}
			}
		}
	}
		
	/**
	 * Keeps only the keys in tblList, including leaf tables whose value is null. The value lists
	 * are the same objects as in childMap, not copies.
	 */
	public static HashMap getDerivedChildMap(Map childMap ,List<Long> tblList) {
		
		HashMap derChildMap = new HashMap();
		
		int n = tblList.size();
		for ( int i = 0 ; i < n ; i++ ) 
		{
			Long tableId = tblList.get(i);
			if (childMap.containsKey(tableId)) 
			{
				derChildMap.put(tableId,childMap.get(tableId));
			}
		
		}
		
		return derChildMap;
	}
	
	/**
	 * Fills an adjacency matrix indexed by position in relList, then runs Warshall's transitive
	 * closure. It returns true as soon as a table reaches itself. For A to B and B to A, pass k=0
	 * sets [1][1] and pass k=1 sets [0][0], which the diagonal check finds. Once the last pass is
	 * done, every diagonal entry has been checked.
	 */
	public static boolean isCyclic (List<Long> relList , Map childMap ) {
		
		int size = relList.size();
		
		int[][] warshall = new int[size][size];
		
		for (int i = 0 ; i < size ; i++) 
		{
			long tableId = relList.get(i);
			List childList = getChild(tableId,childMap);
			if (childList != null) 
			{
				int n = childList.size();
				for(int j = 0 ; j < n ; j++)
				{
					// Every child must be in relList, otherwise indexOf gives -1. getRelList
					// follows child links, so a group holds all children of its tables.
					int yindex = relList.indexOf(childList.get(j));
					warshall [i][yindex] = 1;
				}
			}
		}
		
		int i,j,k;		
		for(k=0; k < size ; k++) 
		{
			for(i=0; i < size ; i++) 
			{
				for(j=0; j<size; j++) 
				{
					if (warshall[i][k]==1 && warshall[k][j]==1) 
					{
						warshall[i][j]=1;
					}
				}
			}
			for(i=0; i<=k;i++) 
			{
				if(warshall[i][i]==1) 
				{
					return true ;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Uses roots (tables with no parents) as starting points for getRelList and shares one visited
	 * set, so each table lands in exactly one group. Tables left unvisited afterwards start
	 * further groups. Root order follows HashMap key order, so the group order is not fixed.
	 */
	public static List getListOfRelations(Map parentMap,Map childMap , List tabList) {
	
		List relationList = new ArrayList();
		
		Set visitedList = new HashSet();
		
		List rootList = getRootTable(parentMap);
		
		// With no root, every table has a parent, and the whole list is returned as one group.
		if( rootList == null) 
		{
			relationList.add(tabList);
			return relationList;
		}
		
		int n = rootList.size();
		
		for (int i = 0; i < n ; i++) 
		{
			Long rootTableId = (Long)rootList.get(i);
			if(!visitedList.contains(rootTableId)) 
			{
				relationList.add(RelationalModel.getRelationList(rootTableId , parentMap ,childMap , visitedList));
			}
		}
		
		int n1 = tabList.size();
		
		// The loop stops as soon as every table has been visited.
		for(int i=0; i<n1 ; i++) 
		{
			if(!visitedList.containsAll(tabList)) 
			{
				Long tableId = (Long)tabList.get(i);
				if(!visitedList.contains(tableId)) 
				{
					relationList.add(RelationalModel.getRelationList(tableId,parentMap,childMap,visitedList));
				}
			}
			else 
			{
				break ;
			}
		}
		
		return relationList;
	}
	
	public static List getRelationList(Long rootTableID , Map parentMap , Map childMap ,Set visitedList) {
		
		List relList = new ArrayList();
		getRelList(relList, parentMap, childMap, visitedList, rootTableID);
		return relList;
	}
	
	/**
	 * Depth-first walk along both parent and child links, adding tables in visit order. The shared
	 * visited set stops repeats and cycles.
	 */
	public static void getRelList(List relList,Map parentMap,Map childMap,Set visitedList,Long tableId){
		
		if (visitedList.contains(tableId)) 
		{
			return ;
		}
		
		else 
		{
			relList.add(tableId);
			visitedList.add(tableId);
			List parentList = getParent(tableId, parentMap);
			
			if(parentList != null) 
			{
				int n = parentList.size();
				for(int i=0 ; i<n; i++) 
				{
					if(!visitedList.contains(parentList.get(i)))
					{
						RelationalModel.getRelList(relList,parentMap,childMap,visitedList,(Long)parentList.get(i));
					}
				}
			}
			List childList =getChild(tableId, childMap);
			if (childList != null)
			{
				int n = childList.size();
				for ( int i=0; i < n ; i++) 
				{
					if (!visitedList.contains(childList.get(i))) 
					{
						RelationalModel.getRelList(relList,parentMap,childMap,visitedList,(Long)childList.get(i));
					}
				}
			}
		}
	}
	
	/**
	 * The long argument is boxed to Long, matching the Long keys in the maps. The method returns
	 * null for an unknown table or a table seeded with null.
	 */
	public static List getChild(long tableId,Map childMap) {
		return (List)childMap.get(tableId);
	}
	
	public static List getParent (long tableId,Map parentMap) {
		return (List)parentMap.get(tableId);
	}
	
	/**
	 * Returns the keys whose parent entry is null, or null rather than an empty list when there
	 * are none.
	 */
	public static List getRootTable(Map parentMap) {
		
		List parentList = null;
		Iterator it = parentMap.keySet().iterator();
		while(it.hasNext()) 
		{
			Long tableId = (Long)it.next();
			if(parentMap.get(tableId) == null)
			{
				if (parentList == null) 
				{
					parentList = new ArrayList();
				}
				if(!parentList.contains(tableId)) 
				{
				parentList.add(tableId);
				}
			}
		}
	return parentList;
	}
	
	/**
	 * Returns the keys whose child entry is null, or null when there are none.
	 */
	public static List getLeafTable (Map childMap) {
		
		List childList = null;
		Iterator it = childMap.keySet().iterator();
		while(it.hasNext()) 
		{
			Long tableId = (Long)it.next();
			if(childMap.get(tableId) == null ) 
			{
				if(childList == null) 
				{
					childList = new ArrayList();
				}
				childList.add(tableId);
			}
		}
	return childList;
	}
	
	/**
	 * Appends table2 to table1's list, creating the list on first use and ignoring duplicates.
	 * Adding (A,B) twice to childMap leaves A mapped to [B]. The map is written only when
	 * something is added.
	 */
	public static void addTableIdIntoMap(long table1,long table2,Map parentChildMap) {
		
		List tableList = (List) parentChildMap.get(table1);
		
		if (tableList == null) 
		{
			tableList  = new ArrayList();
		}
		
		if(!tableList.contains(table2)) 
		{
			tableList.add(table2);
			parentChildMap.put(table1,tableList);
		}
	}
	
	public static void main(String[] args) throws Exception {
		
		long[][] result = new long[][] {
			{10111,20222},{20222,30333},{20222,40444},{30333,50555},{40444,50555}
		};
 
	}
}
