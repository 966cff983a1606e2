package com.zoho.nlp.datamodel.graph;

import com.zoho.nlp.aql.AQLDBInterface;
import com.zoho.nlp.aql.graph.AQLRelationUtil;
import com.zoho.nlp.aql.graph.GraphModelInterface;
import com.zoho.nlp.aql.query.queryBuilder.AQLEngine;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.util.NLPUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers for finding paths, ordering tables and checking parent/child links over a
 * DBGraphModel.
 */
public class GraphUtil implements DBRelationConstants{


	/* Traverses through the graph model built from the db tables to find the path
	 * between the base tables and ctr tables 
	 */

	public static DBGraphModel getGraphModel(Long dbId) throws Exception {
		GraphModelInterface graphModel=NLPUtil.getGraphModel();
		return graphModel.getGraphModel(dbId);
	}

	public static List<Long> getPath(DBGraphModel graphModel,AQLDBInterface aqbDBImpl, IDHolder fromTableId, IDHolder toTableId, AQLEngine queryIO) throws Exception{

		// This key is built but never read.
		String configuredPathsKey =fromTableId.toString()+"_"+toTableId.toString();

		// A path configured in tablesVsPathMap takes precedence over the computed shortest path.
		// Its key is built from the string values of the two tables, joined by "_".
		List<Long> path = getPathDataForTables(graphModel,aqbDBImpl,fromTableId,toTableId,queryIO.viewId,graphModel.dbId);
		if(path == null){
			path = getShortestPath(graphModel,fromTableId,toTableId);
		}
		if(path ==null){
			/*
			 * Since we propagate se link table upwards it is possible that 
			 * we end in a case where there is two cols of form like pk-fk and pk-fk
			 * then we miss out that relationship. Need to handle that
			 * For now just throwing exception if such scenario 
			 */
			throw new Exception();
		}
		return path;
	}

	public static List<Long> getPathDataForTables(DBGraphModel graphModel,AQLDBInterface aqbDBImpl, IDHolder fromTableId, IDHolder toTableId, Long viewId, Long dbId) throws Exception {
		List<Long> path = null;
		String firstKey = aqbDBImpl.getStrVal(fromTableId);
		String secondKey = aqbDBImpl.getStrVal(toTableId);
		String key =firstKey+"_"+secondKey;
		// path is always null at this point, so the map is always consulted.
		if(path ==null){
			path = getPathForTables(key,graphModel);
		}

		return path;
	}

	public static List<Long> getPathForTables(String key,DBGraphModel graphModel){
		return graphModel.tablesVsPathMap.get(key);
	}

	/**
	 * Go throught the graph and find the shortest path between given two tables
	 * 
	 * @param graphModel - {@link DBGraphModel} to traverse
	 * @param fromTableId - Start node of compair
	 * @param toTableId - Destination node
	 * 
	 * @return List of Rel ID's between the from and to table with in it if there exist any relationships otherwise null
	 */
	public static List<Long> getShortestPath(DBGraphModel graphModel,IDHolder fromTableId, IDHolder toTableId) {
		List<Long> path = null;
		// The derived info is keyed by the reachable table. Slot 1 of each value holds the list of
		// relation ids to that table, and the result is a copy of that list. Null means the table
		// cannot be reached from fromTableId.
		Map<IDHolder,Object[]> derivedInfo = graphModel.getDerivedInfo(fromTableId);
		if(derivedInfo.get(toTableId) != null) {
			path = new ArrayList<>();
			path.addAll((List)derivedInfo.get(toTableId)[1]);
		}
		return path;
	}

	/**
	 * Sort the given list of table id based on the distance between the table present in the given graph model
	 *
	 * @param graphModel - {@link DBGraphModel} from which the distance will be calculated
	 * @param aqlDBImpl - {@link AQLDBInterface}
	 * @param tablesIdList - List of tables which has to be compared each other and and asen order is based on the path length to reach base table
	 */
	public static void sortTablesIdList(DBGraphModel graphModel,AQLDBInterface aqlDBImpl,List<IDHolder> tablesIdList) {
		Collections.sort(tablesIdList, getTableIdComparator(graphModel, aqlDBImpl));
	}

	public static void sortTablesIdList(DBGraphModel graphModel,AQLDBInterface aqlDBImpl,List<IDHolder> tablesIdList,boolean order) {
		Collections.sort(tablesIdList, getTableIdComparator(graphModel, aqlDBImpl,order));
	}
	
	public static void sortTablesIdListByPathLength(DBGraphModel graphModel,List<IDHolder> tablesIdList,IDHolder referenceTableId,boolean asenOrder) {
		Collections.sort(tablesIdList,getTableIdComparatorByPathLength(graphModel,referenceTableId,asenOrder));
	}

	public static Comparator<IDHolder> getTableIdComparator(DBGraphModel graphModel,AQLDBInterface aqlDBImpl) {
		return getTableIdComparator(graphModel, aqlDBImpl, false);
	}

	public static Comparator<IDHolder> getTableIdComparator(DBGraphModel graphModel,AQLDBInterface aqlDBImpl,boolean order) {
		return new ZRGraphComparatorById(graphModel, aqlDBImpl,order);
	}
	
	public static Comparator<IDHolder> getTableIdComparatorByPathLength(DBGraphModel graphModel,IDHolder referenceTableId,boolean asecOrder){
		return new ZRGraphComparatorByPathLength(graphModel,referenceTableId,asecOrder);
	}
	
	/**
	 * Splits a path into runs of consecutive relations that join the same two tables, in either
	 * direction. Each run is sorted by relation id. For example, relations 9 and 4 over People and
	 * City, followed by relation 6 over City and State, give [[4, 9], [6]]. An empty path gives an
	 * empty list.
	 */
	public static List<List<Long>> getGroupedRelPathList(DBGraphModel graphModel,List<Long> path) {
		List<List<Long>> pathList = new ArrayList<List<Long>>();
		if(path.size()>0) {
			Iterator<Long> pathIte = path.iterator();
			Long lastRel = pathIte.next();
			DBGraphRelation lastRelInfo = AQLRelationUtil.getRelInfoByRelId(graphModel,lastRel);
			List<Long> relGroup = new ArrayList<>(1);
			relGroup.add(lastRel);
			while(pathIte.hasNext()) {
				Long curRel = pathIte.next();
				DBGraphRelation curRelInfo = AQLRelationUtil.getRelInfoByRelId(graphModel, curRel);
				String parentTable1 = lastRelInfo.getParentTableName();
				String childTable1 = lastRelInfo.getChildTableName();
				String parentTable2 = curRelInfo.getParentTableName();
				String childTable2 = curRelInfo.getChildTableName();
				if(		(parentTable1.equals(parentTable2) && childTable1.equals(childTable2)) ||
						(parentTable1.equals(childTable2) && childTable1.equals(parentTable2))) {
					relGroup.add(curRel);
				}else {
					Collections.sort(relGroup);
					pathList.add(relGroup);
					lastRel = curRel;
					lastRelInfo = curRelInfo;
					relGroup = new ArrayList<>(1);
					relGroup.add(curRel);
				}
			}
			Collections.sort(relGroup);
			pathList.add(relGroup);
		}
		return pathList;
	}

	/**
	 * Tables with a higher sortingOrder value come first when asenOrder is false; asenOrder flips
	 * every result. Ties fall back to compareTblIDs, where a result of 0 or 1 yields -1 before the
	 * flip. Equal tables give 0. Both tables need an entry in sortingOrder, or unboxing throws
	 * NullPointerException.
	 */
	public static int graphSortCompare(IDHolder tableId1,IDHolder tableId2,DBGraphModel graphModel,AQLDBInterface aqbDBImpl,boolean asenOrder) {
		if(tableId1.equals(tableId2)) {
			return 0;
		}
		if(graphModel.sortingOrder.get(tableId1)< graphModel.sortingOrder.get(tableId2)) {
			return asenOrder ? -1 : 1;
		}
		else if(graphModel.sortingOrder.get(tableId1)> graphModel.sortingOrder.get(tableId2)) {
			return asenOrder ? 1 : -1;
		}
		else {
			int compTblIDs = aqbDBImpl.compareTblIDs(tableId1, tableId2);
			Boolean compRes = Boolean.TRUE;
			if(compTblIDs==0 || compTblIDs==1) {
				compRes=Boolean.FALSE;
			}
			if(compRes^asenOrder) {
				return 1;
			}
			return -1;
		}
	}
	

	/**
	 * From the given list of tableId's get the table which can be considered as the base table to traverse down to all the tables
	 * 
	 * @param graphModel - {@link DBGraphModel} from which all the table ID's are present
	 * @param relTablesId - {@link Collection} of table ID's whose base table ha to be found
	 * 
	 * @return base table id which can be used to travers down to all the other tables mentioned in the table id's list else null
	 */
	public static IDHolder getBaseTableId(DBGraphModel graphModel,Collection<IDHolder> relTablesId) {
		// Prefers the first table from which every listed table appears in its derived info.
		for(IDHolder tableId: relTablesId) {
			if(isAllowed(graphModel, tableId, relTablesId)) {
				return tableId;
			}
		}
		// Otherwise it tests only the first table in iteration order. Because this is the same
		// check as isAllowed, it is reached only when that table also failed, so for a non-empty
		// input it returns null. An empty collection also gives null.
		IDHolder baseTableId = null;
		Iterator<IDHolder> ite=relTablesId.iterator();
		if(ite.hasNext()) {
			baseTableId=ite.next();
			Set<IDHolder> allowedTables = getAllowedTables(graphModel, baseTableId);
			for(IDHolder tableId : relTablesId ) {
				if(!allowedTables.contains(tableId)) {
					return null;
				}
			}
		}
		return baseTableId;
	}

	public static boolean isAllowed(DBGraphModel graphModel,IDHolder baseTableId,Collection<IDHolder> relTablesId) {
		Set<IDHolder> allowedTableSet = graphModel.getDerivedInfo(baseTableId).keySet();
		for(IDHolder tableId : relTablesId ) {
			if(!allowedTableSet.contains(tableId)) {
				return false;
			}
		}
		return true;
	}

	public static Set<IDHolder> getAllowedTables(DBGraphModel graphModel,IDHolder baseTableId) {
		return new LinkedHashSet<>(graphModel.getDerivedInfo(baseTableId).keySet());
	}

	public static boolean isChild(IDHolder parentTableId,IDHolder childTableId,Long dbId) throws Exception {
		DBGraphModel graphModel = getGraphModel(dbId);
		return isChild(graphModel, parentTableId, childTableId);
	}
	
	public static boolean isChild(DBGraphModel graphModel,AQLDBInterface aqlDBImpl,String parentTableName,String childTableName,Long dbId,Long clusterID) {
		IDHolder parentTableId = aqlDBImpl.getTblIDFromDBTblName(parentTableName, dbId, clusterID);
		IDHolder childTableId = aqlDBImpl.getTblIDFromDBTblName(childTableName, dbId, clusterID);
		return isChild(graphModel, parentTableId, childTableId);
	}
	
	/**
	 * True only when the child table's derived info lists the parent table with 1 in slot 0. The
	 * child table must be the starting point.
	 */
	public static boolean isChild(DBGraphModel graphModel,IDHolder parentTableId,IDHolder childTableId) {
		boolean isChild = false;
		Map<IDHolder,Object[]> derivedInfo = graphModel.getDerivedInfo(childTableId);
		if(derivedInfo.containsKey(parentTableId)) {
			if(((Integer)derivedInfo.get(parentTableId)[0])==1) {
				isChild=true;
			}
		}
		return isChild;
	}
	
	/**
	 * After sorting, the first name is taken as the shared child. Every other distinct name must
	 * be a direct parent of it for the result to be true. The passed list is sorted in place. An
	 * empty list, or a list with a single name, gives true.
	 */
	public static boolean isTablesInVForm(DBGraphModel graphModel,AQLDBInterface aqlDBImpl,List<String> tableNameList,Long dbID,Long clusterID) {
		sortTablesNameList(graphModel, aqlDBImpl, tableNameList, dbID, clusterID);
		Iterator<String> ite = tableNameList.iterator();
		if(ite.hasNext()) {
			String childTableName = ite.next();
			while(ite.hasNext()) {
				String tblName = ite.next();
				if(!tblName.equals(childTableName)) {
					if(isChild(graphModel,aqlDBImpl,tblName, childTableName, dbID, clusterID)) {
						continue;
					}else {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	public static void sortTablesNameList(DBGraphModel graphModel,AQLDBInterface aqlDBImpl,List<String> tableNameList,Long dbID,Long clusterID) {
		Collections.sort(tableNameList, getTableNameComparator(graphModel, aqlDBImpl, dbID, clusterID));
	}
	
	public static Comparator<String> getTableNameComparator(DBGraphModel graphModel,AQLDBInterface aqlDBImpl,Long dbID,Long clusterID){
		return getTableNameComparator(graphModel, aqlDBImpl, false, dbID, clusterID);
	}
	
	public static Comparator<String> getTableNameComparator(DBGraphModel graphModel,AQLDBInterface aqlDBImpl,boolean asenOrder,Long dbID,Long clusterID){
		return new ZRGraphComparatorByTableName(graphModel,aqlDBImpl,asenOrder,dbID,clusterID);
	}
	
}
