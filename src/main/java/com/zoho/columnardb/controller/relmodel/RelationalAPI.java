/*
 * Builds a DBObject that describes one database's tables. RelationalUtil.getListofTables supplies
 * the plain table ids and the query table ids. Query tables are sorted by their dependencies and
 * given a dependency level, and stored SQL lookups add the first-level, ORDER BY, LIMIT and union
 * query tables. The plain tables then go through manupulateRelation. It files each table that is
 * in no relationship as a flat table and passes the linked tables to
 * RelationalModel.constructRelationalObjects. getDBQueryTableList builds a whole DBObject only to
 * read its query table list.
 */
package com.zoho.columnardb.controller.relmodel;

import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RelationalAPI implements RelationalConstants{
	private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());
	
	/**
	 * Empty table or query table lists are stored as null, so the matching DBObject getters can
	 * return null. When getListofTables returns null, the method returns an empty DBObject.
	 */
	public static DBObject getDBObject(long dbId,Adapter userAdapter) throws Exception {
		DBObject dbo = new DBObject();
		// Index 0 holds the plain table ids, which become the all-table list and feed
		// manupulateRelation, and index 1 holds the query table ids.
		List dbTableList[] = RelationalUtil.getListofTables(dbId,userAdapter);
		List<Long> tableList = null;
		
		Map<Long,Integer> queryTableLevelMap = new HashMap <Long,Integer>();
		HashMap<Long, Long> firstLevelQueryTableMap = new HashMap<>();
		
		if(dbTableList != null) 
		{
			tableList = dbTableList[0].isEmpty() ? null : (List<Long>)dbTableList[0];
			List<Long> queryTableList = dbTableList[1].isEmpty() ? null : (List<Long>)dbTableList[1];
			
			HashMap qryTblDepMap = null;
			if(queryTableList != null)
			{
				qryTblDepMap=RelationalUtil.getQryTblRelationalMap(queryTableList, userAdapter);				
				// The sort orders query tables with RelationalSyncComparator over the dependency
				// map. The levels computed next do not depend on this order, because
				// getQueryTableLevel memoises each id in queryTableLevelMap.
				Collections.sort(queryTableList, new RelationalSyncComparator(qryTblDepMap));

				for (int i=0; i<queryTableList.size(); i++){
					getQueryTableLevel(queryTableList.get(i), qryTblDepMap, queryTableLevelMap);
				}				
			}
			dbo.setQueryTableList(queryTableList);
			dbo.setAllTableList(tableList);
			dbo.setQueryTableLevelMap(queryTableLevelMap);
			
			String sqlQuery = QueryUtil.getSQLString("ZDBFirstLevelQTWithLimit", new Object[][]{{"DBID", dbId}});
			SQLQueryAPI.getAsHashmap(sqlQuery, firstLevelQueryTableMap, 1, 2, false, userAdapter);
			dbo.setFirstLevelQueryTableMap(firstLevelQueryTableMap);
			
			sqlQuery = QueryUtil.getSQLString("ZDBOrderByClauseQTs", new Object[][]{{"DBID", dbId}}, true);
			List<Long> orderByClauseQueryTableList = SQLQueryAPI.getAsList(sqlQuery,1, userAdapter);
			dbo.setOrderByClauseQueryTableList(orderByClauseQueryTableList);
			
			List<Long> limitClauseQueryTableList = getLimitClauseQTList(dbId, userAdapter);
			dbo.setLimitClauseQueryTableList(limitClauseQueryTableList);
			
			sqlQuery = QueryUtil.getSQLString("ZDBUnionClauseQTs", new Object[][]{{"DBID", dbId}}, true);
			List<Long> unionClauseQueryTableList = SQLQueryAPI.getAsList(sqlQuery,1, userAdapter);
			dbo.setUnionClauseQueryTableList(unionClauseQueryTableList);
		}
		// This runs outside the null check, but tableList stays null when getListofTables returns
		// null or the table list is empty, so no relationship work is done then.
		if(tableList != null)
		{
		manupulateRelation(tableList,userAdapter,dbo,false);
		}
		return dbo;
	}

	/**
	 * Works out a level by memoised recursion: an id with no entry in the dependency map gets
	 * level 0, and any other id gets one more than the highest level among its listed ids. For
	 * example, if B lists A and C lists A and B, then A is 0, B is 1 and C is max(0,1)+1 = 2. A
	 * level is stored only after all its listed ids return, so the map is expected to hold no
	 * cycles.
	 */
	public static int getQueryTableLevel(long queryTableId, Map<Long,List<Long>> dependentQueryTableMap, Map<Long,Integer> queryTableLevelMap){
		int queryTableLevel = 0;
		
		// A stored level is returned at once, so each id is computed only once across the whole
		// loop in getDBObject.
		if(queryTableLevelMap.containsKey(queryTableId)){
			queryTableLevel = queryTableLevelMap.get(queryTableId);
		}else{
			if (dependentQueryTableMap.get(queryTableId) == null) {
				queryTableLevelMap.put(queryTableId, queryTableLevel);
			}else{
				List<Long> dependentQueryTableList = dependentQueryTableMap.get(queryTableId);
				for (int i = 0; i < dependentQueryTableList.size(); i++){
					int parentLevel = getQueryTableLevel(dependentQueryTableList.get(i), dependentQueryTableMap, queryTableLevelMap);
					if(parentLevel > queryTableLevel){
						queryTableLevel = parentLevel;
					}
				}
				queryTableLevel++;
				queryTableLevelMap.put(queryTableId, queryTableLevel);
			}
		}
		return queryTableLevel;
	}
	
	/**
	 * Unlike the two-argument form, this keeps an empty table list as is, does not load
	 * union-clause query tables, and calls manupulateRelation for an empty table list too.
	 */
	public static DBObject getDBObject(long dbId,Adapter userAdapter,boolean isQA) throws Exception {
		DBObject dbo = new DBObject();
		Map<Long,Integer> queryTableLevelMap = new HashMap <Long,Integer>();
		
		List dbTableList[] = RelationalUtil.getListofTables(dbId,userAdapter);
		List<Long> tableList = null;

		if(dbTableList != null) 
		{
			tableList = (List<Long>)dbTableList[0];
			List<Long> queryTableList = dbTableList[1].isEmpty() ? null : (List<Long>)dbTableList[1];
			
			HashMap qryTblDepMap = null;
			if(queryTableList != null) {
				qryTblDepMap=RelationalUtil.getQryTblRelationalMap(queryTableList, userAdapter);	
				Collections.sort(queryTableList, new RelationalSyncComparator(qryTblDepMap));
				
				for (int i=0; i<queryTableList.size(); i++) {
					getQueryTableLevel(queryTableList.get(i), qryTblDepMap, queryTableLevelMap);
				}
			}
			dbo.setQueryTableList(queryTableList);
			dbo.setAllTableList(tableList);
			dbo.setQueryTableLevelMap(queryTableLevelMap);
			
			HashMap<Long, Long> firstLevelQueryTableMap = new HashMap<>();
			String sqlQuery = SQLQueryAPI.getSQLString("ZDBFirstLevelQTWithLimit", new Object[][]{{"DBID", dbId}});
			SQLQueryAPI.getAsHashmap(sqlQuery, firstLevelQueryTableMap, 1, 2, false, userAdapter);
			dbo.setFirstLevelQueryTableMap(firstLevelQueryTableMap);
			
			sqlQuery = SQLQueryAPI.getSQLString("ZDBOrderByClauseQTs", new Object[][]{{"DBID", dbId}});
			List<Long> orderByClauseQueryTableList= SQLQueryAPI.getAsList(sqlQuery,1, userAdapter);
			dbo.setOrderByClauseQueryTableList(orderByClauseQueryTableList);
			
			List<Long> limitClauseQueryTableList = getLimitClauseQTList(dbId, userAdapter);
			dbo.setLimitClauseQueryTableList(limitClauseQueryTableList);
		}
		// tableList is null here when getListofTables returned null, and manupulateRelation is
		// then skipped.
		if(tableList != null)
		{
		// isQA passes through RelationalModel.constructRelationalObjects and getParentChangeOrder
		// down to RelationalUtil.getRelationColumnList.
		manupulateRelation(tableList,userAdapter,dbo,isQA);
		}
		return dbo;
	}

	/**
	 * Splits the tables by whether any relationship pair names them. Unlinked tables are added to
	 * the DBObject's flat list in input order, and linked tables are collected for
	 * constructRelationalObjects. This takes one linear scan of the relationship list per table.
	 */
	public static void manupulateRelation(List<Long> dbTableList,Adapter userAdapter,DBObject dbo,boolean isQA) throws Exception {
		
		List<Long> relationTableList = new ArrayList<Long>();
		List<Long[]> relationalDetails = RelationalUtil.getAllRelationships(dbTableList,userAdapter);
		
		int n = dbTableList.size();
		for (int i = 0; i < n ; i++ ) 
		{
			if (isTableInRelationship(dbTableList.get(i),relationalDetails)) 
			{
				relationTableList.add(dbTableList.get(i));
			}
			else 
			{
				dbo.addToFlatTableList(dbTableList.get(i));
			}
		}
		
		// A null relationship list makes every table flat, so the relational step is skipped; it
		// is also skipped when no table is linked.
		if(relationalDetails != null && !relationTableList.isEmpty()) 
		{
			RelationalModel.constructRelationalObjects(relationTableList, relationalDetails, userAdapter, dbo, isQA);
		}
	}
	
	/**
	 * Only positions 0 and 1 of each pair are compared. Because tableid is a primitive long, ==
	 * compares values after unboxing rather than Long references. A null list counts as no
	 * relationship.
	 */
	public static boolean isTableInRelationship(long tableid,List<Long[]> relationalList) {
		
		if(relationalList == null){
			return false ;
		}
		
		int m = relationalList.size();
		
		for(int i=0; i < m ; i++) 
		{
			Long[] relationalArray = relationalList.get(i);
			if ( relationalArray[0] == tableid || relationalArray[1] == tableid)	{
				return true ;
			}
		}
		
		return false;
	}
	
	/**
	 * Runs every lookup of the two-argument getDBObject, including the relationship work, and
	 * keeps only the sorted query table list.
	 */
	public static List<Long> getDBQueryTableList(long dbId,Adapter userAdapter) throws Exception{
		DBObject dbo = getDBObject(dbId, userAdapter);
		return dbo.getQryTableList();
	}
	
	/**
	 * Each row holds a query table id at index 0 and its user query at index 1. The method returns
	 * null when the lookup gives no rows, and an empty list when there are rows but none of their
	 * queries matches.
	 */
	public static List<Long> getLimitClauseQTList(Long dbId, Adapter userAdapter) throws Exception {
		List<Long> limitClauseFilteredQTList = null;
		String sqlQuery = QueryUtil.getSQLString("ZDBLimitClauseQTs", new Object[][] {{"DBID", dbId}}, true);
		
		List<Object[]> limitClauseQTList = SQLQueryAPI.getAsListOfArray(sqlQuery,userAdapter);
		
		if(limitClauseQTList != null && !limitClauseQTList.isEmpty()) {
			limitClauseFilteredQTList = new ArrayList<>();
			for(Object[] limitClauseQTInfoArr : limitClauseQTList) {
				if(limitClauseQTInfoArr != null) {
					// Upper-casing makes the keyword match case-insensitive, so "limit 5" matches
					// as "LIMIT 5" does.
					String userQuery = (limitClauseQTInfoArr[1].toString()).toUpperCase();
					String originalQuery = ((limitClauseQTInfoArr[2].toString())).toUpperCase();
					
					// The leading \s* may match nothing, so LIMIT followed by whitespace and
					// digits counts anywhere in the text, e.g. "SELECT * FROM T LIMIT 5".
					Pattern limit = Pattern.compile("\\s*LIMIT\\s+\\d+");
					Matcher limitMatcher = limit.matcher(userQuery);
					
					// TOP must have whitespace on both sides and be followed by digits, e.g.
					// "SELECT TOP 10 * FROM T".
					Pattern top = Pattern.compile("\\s+TOP\\s+\\d+\\s+");
					Matcher topMatcher = top.matcher(userQuery);
					
					if(limitMatcher.find() || topMatcher.find()) {
						limitClauseFilteredQTList.add((Long) limitClauseQTInfoArr[0]);
					}
				}
			}
			
		}
		return limitClauseFilteredQTList;
	}
	
	/**
	 * Manual run against a local MySQL row store: it loads the JDBC driver class, builds a
	 * DBObject for one fixed database id and logs its flat table ids.
	 */
	public static void main(String[] args) throws Exception {
		
		Class.forName("com.mysql.jdbc.Driver");
		
		DBServerIpCred userRowStoreCred = new DBServerIpCred("localhost", "appdb", "appdb", "<password>");

		DBObject obj = RelationalAPI.getDBObject(100006000000000064l, new RptSlaveAdapter(userRowStoreCred));
		
		List flatList = obj.getFlatTableIDs();
		log("flat table List");
		for(int i=0 ; i < flatList.size(); i++) {
			log(flatList.get(i));
		}
	}
	
	/**
	 * Logs msg.toString() at INFO level, so msg must not be null.
	 */
	private static void log(Object msg)
	{
		LOGGER.log(Level.INFO, msg.toString());
	}
}
