package com.zoho.columnardb.controller.vw;

import com.zoho.columnardb.admin.Statistics;
import com.zoho.columnardb.controller.relmodel.RelationalObject;
import com.zoho.columnardb.controller.relmodel.RelationalUtil;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.util.SyncUtil;
import com.zoho.columnardb.sync.SyncRelObject;
import com.zoho.columnardb.sync.TableModDetails;
import com.zoho.columnardb.sync.lock.table.TableLock;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.ReUseRptSlaveAdapter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// This file is an excerpt of the class ChangeDataApplier. It covers the statistics handling,
// view creation, relational and parent-change syncing, and the SQL text helpers used by them.
// Members used here but declared elsewhere in the class:
//   public static String getConvertedQuery(String sqlQueryString, boolean removeOrderByAndLimitClauses, Adapter colStoreAdapter, boolean useCitext) throws Exception
//   public static String removeBackTickForCStore(String createTableString)
//   public void syncRelationalTable(SyncRelObject syncRelObject, boolean isRegen, Long dbSyncStartTime) throws Exception
//   private static void log(Object msg)
//   public void logOrThrowException(Exception ex, String logMsg, boolean isExceptionCaught) throws Exception
//   public RptSlaveAdapter getColDBNameSpaceAdminAdapter()
public class ChangeDataApplier implements SQLQueryAPI.ResultSetHandler {

    private static final Logger LOGGER = Logger.getLogger(ChangeDataApplier.class.getName());

    private ReUseRptSlaveAdapter rowStoreUserAdapter;
    private ReUseRptSlaveAdapter colStoreAdapter;
	private long zuId;
	private long dbId;

    public void generateStatistics(long tableId, Adapter colStoreAdapter, boolean isQueryTable) throws Exception {
        if(ChangeDataController.isOptimizedbAllowed) {
            if(!hasStatsDisabledForUser(isQueryTable)) {
                long startTime = System.currentTimeMillis();
                boolean isOptimized = Statistics.generateStatistics(tableId, colStoreAdapter);
                long endTime = System.currentTimeMillis();
                double durationInSec = (endTime - startTime)/1000L;
                // The optimize queue entry is cleared only for regular tables. CURRENT_TIME is the
                // start time, so entries added while stats were being built are not removed.
                if(isOptimized && !isQueryTable) {
                    String sql = QueryUtil.getSQLString("DeleteFromOptimizeTable", new Object[][]{{"TABLE_ID", tableId}, {"CURRENT_TIME", startTime}});
                    SQLQueryAPI.executeUpdate(sql, colStoreAdapter);
                }
                LOGGER.log(Level.INFO, "Table T_{0}: optimizer status  :{1}\n Time taken to optimize is {2} in seconds", new Object[]{tableId, isOptimized, durationInSec});
            }else {
                // When stats are disabled, the table is queued for later regeneration with a
                // change count of 10000 instead of being optimized now, and its old stats are
                // dropped on Vectorwise.
                updateStatsMetaTableForRegeneration(tableId, 0L, 10000L, colStoreAdapter, true, isQueryTable);
            }
        }
    }

    public void updateStatsMetaTableForRegeneration(long tableId, long previousRowCount, long currentChangesCount, Adapter colStoreAdapter, boolean removeOldStats, boolean isQueryTable) {
        try {
            if(ChangeDataController.isVectorwiseEngine && removeOldStats) {
                Statistics.dropStatistics(tableId, colStoreAdapter);
            }
            long startTime = System.currentTimeMillis();
            if(isQueryTable) {
                // query tables are scheduled 30 minutes ahead
                startTime = startTime + 1800000L;
            }
            // A change count of zero or less queues nothing, although old stats may already have
            // been dropped above.
            if(currentChangesCount > 0) {
                String sql = QueryUtil.getSQLString("InsertIntoOptimizeTable", new Object[][]{{"ZUID", zuId}, {"DBID", dbId},
                        {"TABLEID", tableId}, {"CURRENT_TIME", startTime}, {"PREVIOUS_COUNT", previousRowCount}, {"CURRENT_COUNT", currentChangesCount}});
                SQLQueryAPI.executeUpdate(sql, colStoreAdapter);
            }
        }catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while clearing stats for table T_" + tableId, e);
        }
    }

    public boolean hasStatsDisabledForUser(boolean isQueryTable){
			boolean option = false;
	    if(isQueryTable){
	       // Stats are disabled when the list is "*", when it names the current engine ("#VW.*#"
	       // or "#CS.*#"), or when it holds this dbId or zuId between # signs. Regular tables are
	       // also disabled when optimizing on DDL sync is off.
	       option = ChangeDataController.queryTableStatsCollectionDisabledUsers.equals("*") || (ChangeDataController.isVectorwiseEngine && ChangeDataController.queryTableStatsCollectionDisabledUsers.contains("#VW.*#")) || (ChangeDataController.isPostgresEngine && ChangeDataController.queryTableStatsCollectionDisabledUsers.equals("#CS.*#")) || ChangeDataController.queryTableStatsCollectionDisabledUsers.contains("#"+dbId+"#") || ChangeDataController.queryTableStatsCollectionDisabledUsers.contains("#"+zuId+"#");
	    }else{
	       option = !ChangeDataController.isOptimizedbAllowedOnDDLSync || ChangeDataController.tableStatsCollectionDisabledUsers.equals("*") || (ChangeDataController.isVectorwiseEngine && ChangeDataController.tableStatsCollectionDisabledUsers.contains("#VW.*#")) || (ChangeDataController.isPostgresEngine && ChangeDataController.tableStatsCollectionDisabledUsers.equals("#CS.*#")) || ChangeDataController.tableStatsCollectionDisabledUsers.contains("#"+dbId+"#") || ChangeDataController.tableStatsCollectionDisabledUsers.contains("#"+zuId+"#");
	    }
			return option;
    }

    public static String getMaskedSQLForLogging(String query) {//No I18N
        // Replaces every single-quoted literal with 'XXX' and every number after "=" with "= 000",
        // so literal values in the SQL are kept out of the log. For example, "id=42 and n='bob'"
        // becomes "id= 000 and n='XXX'".
        return query.replaceAll("'[^']*'", "'XXX'").replaceAll("=(\\s+)?[0-9]+", "= 000");
    }

    public static String removeLimit(String qry) {
        String createTableString = qry;
		// The regex path, which is on unless the property is "false", removes every "LIMIT
		// <digits>" and puts a single space in its place. The fallback cuts everything from the
		// last " limit " onward and then removes the remaining "LIMIT 0" forms.
		if(Boolean.valueOf(System.getProperty("use.regex.toremove.limit","true"))){ //No I18N
			return qry.replaceAll("\\s+LIMIT\\s+\\d+\\s*", " ");//No I18N
		}
		
		int indexLen = createTableString.toLowerCase().lastIndexOf(" limit "); //No I18N
		if (indexLen != -1) {
			createTableString = createTableString.substring(0,indexLen);
		}
		
		createTableString = createTableString.replaceAll("LIMIT 0", ""); //No I18N
		createTableString = createTableString.replaceAll("limit 0", ""); //No I18N
		createTableString = createTableString.replaceAll("Limit 0", ""); //No I18N
		
		return createTableString;
    }

    public static String removeOrderBy(String query) {
        String createTableString = query;
        String createTableSearchString = query;
        String replaceString = "";
        String searchStringOrderBy = "order by"; // No I18N
        String searchStringNullsFirst = "nulls first"; // No I18N
        String searchStringNullsLast = "nulls last"; // No I18N
        int startIndex = -1;
        int endIndex = -1;
        int lastIndex = -1;
        int firstIndex = createTableString.toLowerCase().indexOf(searchStringOrderBy);
        int lengthNullsFirst = searchStringNullsFirst.length();
        int length = lengthNullsFirst;
        boolean isStringRemoved = false;

		if (ChangeDataController.isOrderByClauseRemovalAllowedInView) {
			     // Loops only while the text still has an ORDER BY and a NULLS FIRST or NULLS
			     // LAST. It also stops once the last ORDER BY found is the first one in the query,
			     // which keeps the outer clause from being scanned again.
			     while ((createTableSearchString.toLowerCase().indexOf(searchStringOrderBy) != -1) && (createTableSearchString.toLowerCase().indexOf(searchStringNullsFirst) != -1 || createTableSearchString.toLowerCase().indexOf(searchStringNullsLast) != -1) && startIndex != firstIndex) {
                    
			    	 	        int[] indexArr = getAllIndexes(createTableSearchString);
			    	 	        startIndex = indexArr[0];
			    	 	        endIndex = indexArr[1];
			    	 	        length = indexArr[2];  
			    	 	
			    	 	        if (startIndex != -1 && endIndex != -1) {
                    // The clause runs from the last ORDER BY to the end of the last NULLS FIRST or
                    // NULLS LAST after it. Cutting it out of the search copy lets the next pass
                    // find the ORDER BY before it.
                    replaceString = (createTableSearchString.substring(startIndex, endIndex + length));
			    	 	          createTableSearchString = createTableSearchString.replace(replaceString, "");

			    	 	          int nullsFirstIndex = replaceString.toLowerCase().indexOf(searchStringNullsFirst);
			    	 	          int nullsLastIndex = replaceString.toLowerCase().indexOf(searchStringNullsLast);
                    // A SELECT inside the cut text means the ORDER BY belongs to an outer query
                    // that wraps a subquery. The text is cut back to the inner SELECT so that only
                    // the innermost ordering clause is removed.
                    if (((replaceString.toUpperCase().indexOf("SELECT")) != -1)) {
                        int lastEndIndex = getEndIndex(replaceString);
                        int selectIndex = -1;
                        if (lastEndIndex != -1) {
                            selectIndex = replaceString.toUpperCase().indexOf("SELECT", lastEndIndex);
                        }
                        else {
                            selectIndex = replaceString.toUpperCase().indexOf("SELECT");
                        }

                        if (selectIndex != -1) {
			    	 	              replaceString = (substring(selectIndex, replaceString));
                        }  
                        
			    	 	            int[] indexArray = getAllIndexes(replaceString);
			    	 	            startIndex = indexArray[0];
			    	 	            endIndex = indexArray[1];
			    	 	            length = indexArray[2];
			    	 	
			    	 	            if (startIndex != -1 && endIndex != -1) {
			    	 	                replaceString = replaceString.substring(startIndex, endIndex + length);
			    	 	                createTableString = createTableString.replace(replaceString,"");
			    	 	                isStringRemoved = true;
			    	 	            }
			    	 	        } else {
			    	 	          int commaIndex = replaceString.indexOf(",");

                         if (commaIndex != -1) {
			    	 	              // When the clause has a comma, it is removed only if the
			    	 	              // comma comes after a NULLS keyword. An ORDER BY whose first
			    	 	              // key has no NULLS option is kept as it is.
			    	 	              if (((nullsFirstIndex != -1) && (commaIndex > nullsFirstIndex)) || ((nullsLastIndex != -1) && (commaIndex > nullsLastIndex))) {
			    	 	                createTableString = createTableString.replace(replaceString,"");
			    	 	                isStringRemoved = true;
			    	 	              }
			    	 	        } else {
			    	 	            createTableString = createTableString.replace(replaceString,"");
			    	 	            isStringRemoved = true;
			    	 	        }
			    	 	      }
			    	 	    } else {
                  // No NULLS keyword follows this ORDER BY, so the search text is cut just before
                  // it. The next pass then looks at the ORDER BY before this one.
                  if (startIndex != -1) {
                        createTableSearchString = substring(startIndex, createTableSearchString);
                  }
                  else
                        break;
                }
						}
   
        if (isStringRemoved) {
            createTableString = createTableString.trim();

            // Removing the clause can leave a trailing ",   '" separator, which is cut off until
            // none is left.
            while (createTableString.endsWith(",   '")) {
                    lastIndex = createTableString.lastIndexOf(",   '");
                    createTableString = (substring(lastIndex, createTableString)).trim();
            }

            if (createTableString.toUpperCase().indexOf("ORDER BY") != -1) {
					int lastIndexQuoteText = getEndIndexQuoteText(createTableString);
					
					String[] patternArr = {"ORDER BY\\s*\'$", "ORDER BY\\s*$", "ORDER BY \'.+\'$"};
					for (String patternString : patternArr) {
						lastIndex = endsWithPattern(createTableString, patternString);

                // A trailing ORDER BY is cut only when it starts after the last quoted text, so an
                // ORDER BY that appears inside a string literal is left alone.
                if (lastIndex > 0 && (lastIndex > lastIndexQuoteText)) {
                        createTableString = (substring(lastIndex, createTableString)).trim();
                }
					}
            }

            // Removes a single trailing comma left after the clause. This returns early and skips
            // no other step, because it is the last cleanup.
            if (createTableString.endsWith(",")) {
                    lastIndex = createTableString.lastIndexOf(",");
                    createTableString = (substring(lastIndex, createTableString));
                    return createTableString;
            }
        }
    }

    return createTableString;
}

	/**
	 * An index of -1 means "not found" and leaves the string unchanged. Any other index cuts the
	 * string to the text before it.
	 */
	public static String substring(int endIndex, String queryString) {

		if (endIndex != -1) {
            queryString = (queryString.substring(0, endIndex));
		}
        return queryString;
    }

    public static int endsWithPattern(String inputString, String patternString) {
        int startIndex = -1;
        Pattern pattern = Pattern.compile(patternString);
        // Matching is done on upper-cased input, so the patterns must be written in upper case.
        // The returned start index is still valid for the original string, because its length does
        // not change.
        Matcher matcher = pattern.matcher(inputString.toUpperCase());
			
        if (matcher.find()) {
            startIndex = matcher.start();
		}
		return startIndex;
    }

    public static int getEndIndexQuoteText(String inputString) {
			int endIndex = -1;
        Pattern patternExclude = Pattern.compile("\'\\s*.+^\'\\s*\'");
        Matcher matcherExclude = patternExclude.matcher(inputString.toUpperCase());
     
        // Each search starts one position after the last match end, and the loop stops at the end
        // of the input. It returns the end of the last quoted run, or -1 if there is none.
        while ((endIndex + 1) < inputString.length() && matcherExclude.find(endIndex+1)) {
            endIndex = matcherExclude.end();
        }
        
        return endIndex;
    }

    public static int getEndIndex(String inputString) {
			String[] patternStringArr = {"\'\\s*SELECT\\s*\'\\s+[ASCDESC]*\\s+NULLS FIRST", "\'\\s*SELECT\\s*\'\\s+[ASCDESC]*\\s+NULLS LAST"};
        int lastEndIndex = -1;
        for (String patternString: patternStringArr) {
            
            Pattern pattern = Pattern.compile(patternString);
            Matcher matcher = pattern.matcher(inputString.toUpperCase());
            
            // Keeps the largest match end across both the NULLS FIRST and NULLS LAST patterns, so
            // the result is the end of the last quoted SELECT ordering. It is -1 if neither
            // pattern matches.
            while (matcher.find()) {
				if (lastEndIndex < matcher.end()) {
                    lastEndIndex = matcher.end();
                }
            }
        }
        
        return lastEndIndex;
    }

	public static int[] getAllIndexes(String createTableSearchString) {
		String searchStringOrderBy = "order by";
		String searchStringNullsFirst = "nulls first";
		String searchStringNullsLast = "nulls last";
		// All positions come from lastIndexOf, so the result always points at the last ORDER BY. A
		// NULLS position counts only if it comes after that ORDER BY.
		int startIndex = createTableSearchString.toLowerCase().lastIndexOf(searchStringOrderBy);
		int endIndexNullsFirst = createTableSearchString.toLowerCase().lastIndexOf(searchStringNullsFirst);
		int endIndexNullsLast = createTableSearchString.toLowerCase().lastIndexOf(searchStringNullsLast);
        int endIndex = -1;
        int lengthNullsFirst = searchStringNullsFirst.length();
        int lengthNullsLast = searchStringNullsLast.length();
        int length = lengthNullsFirst;
        // Returns {start, end, keyword length}. The end is -1 when no NULLS keyword follows the
        // ORDER BY. The length is 11 for "nulls first" and 10 for "nulls last", so
        // substring(start, end + length) takes in the whole keyword.
        int[] resultArr = {startIndex, endIndex, length};

        if ((endIndexNullsFirst != -1) && (endIndexNullsLast != -1) && (endIndexNullsFirst > startIndex) && (endIndexNullsLast > startIndex)) {
				// When both keywords follow the ORDER BY, the one further right marks the end, so
				// the clause covers every key.
				if (endIndexNullsFirst > endIndexNullsLast) {
                    endIndex = endIndexNullsFirst;
                    length = lengthNullsFirst;
                }
                else {
                    endIndex = endIndexNullsLast;
                    length = lengthNullsLast;
                }

        }else if ((endIndexNullsFirst != -1) && (endIndexNullsFirst > startIndex)) {
                 endIndex = endIndexNullsFirst;
                 length = lengthNullsFirst;

        }else if ((endIndexNullsLast != -1) && (endIndexNullsLast > startIndex)) {
                    endIndex = endIndexNullsLast;
                    length = lengthNullsLast;
        }

        resultArr = new int[]{startIndex, endIndex, length};
		return resultArr;
    }

    public static String getQueryTableConvQuery(long tableId, Adapter userAdapter) throws Exception {
        // A Postgres build with the Vectorwise engine reads its conversion query from a separate
        // named query.
        String queryName = (ChangeDataController.isPostgresBuild && ChangeDataController.isVectorwiseEngine) ? "GetQTConvQuery_PGVW" : "GetQTConvQuery";
        String query = QueryUtil.getSQLString(queryName, new Object[][]{{"TABLEID", tableId}});
        String createTableString = SQLQueryAPI.getFirstValue(query, userAdapter).toString();
        return createTableString;
    }

    public static void createView(long dbId, long tableId, Adapter rowStoreUserAdapter, Adapter colStoreAdapter) throws Exception {
        String createTableString = getQueryTableConvQuery(tableId, rowStoreUserAdapter);
        createView(dbId, tableId, rowStoreUserAdapter, colStoreAdapter, createTableString);
    }

    public static void createView(long dbId, long tableId, Adapter rowStoreUserAdapter, Adapter colStoreAdapter, String createTableString) throws Exception {
        StringBuffer viewString = new StringBuffer("CREATE VIEW T_"); // No I18N
        LOGGER.log(Level.INFO, "Create View T_{0}", tableId);
        // Back ticks are removed, and the query is converted with its ORDER BY and LIMIT clauses
        // dropped, before it is wrapped as the view body. Any back ticks still left become double
        // quotes.
        createTableString = removeBackTickForCStore(createTableString);
        createTableString = getConvertedQuery(createTableString,true,colStoreAdapter,ChangeDataController.isCitextEnabled(dbId, rowStoreUserAdapter));
        viewString.append(tableId);
        viewString.append(" AS "); // No I18N
        viewString.append(createTableString.replaceAll("`", "\""));
        
    	// Only the masked form of the view SQL is logged.
    	log(getMaskedSQLForLogging(viewString.toString()));

        SQLQueryAPI.executeUpdate(viewString.toString(), colStoreAdapter);
    }

    public void applyParentChanges(long parentId,long childId,List relationColumnList) throws Exception {
        // A null relation list means there is no parent link to follow, so nothing is written, not
        // even the parent's _delete_alone rows.
        if (relationColumnList==null) {
                    return;
        }
        log("apply parent changes");
        String parentTableName = "t_" + parentId;
        String childTableName = "t_" + childId;
        // Rows deleted from the parent and not inserted again in the same batch are the real
        // deletes; an update shows up as a delete plus an insert on the same __ZDBID and is left
        // out by the anti-join.
        String parentActualDeleteUpdate = "insert into " + parentTableName + "_delete_alone select distinct del.__ZDBID"
                + " from " + parentTableName + "_delete del left join "
                + parentTableName + "_insert ins on del.__ZDBID=ins.__ZDBID where ins.__ZDBID is null";
        log(parentActualDeleteUpdate);
        int rowInserted = SQLQueryAPI.executeUpdate(parentActualDeleteUpdate, colStoreAdapter);
        log(rowInserted);
        int n = relationColumnList.size();

        // Runs one update for each relation column, all against the same child _delete_alone
        // table, so the parent rows must be filled in before this loop starts.
        for (int i = 0; i < n; i++) {
            // Turns each relation column such as "t_5.__COL" into "t_5_delete_alone.__COL", so the
            // join runs against the real-delete table rather than the live table.
            String joinRelation = relationColumnList.get(i).toString().replace(".__", "_delete_alone.__");
            SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBVWActualDeleteUpdation",
                    new Object[][]{{"TABLENAME", childTableName + "_delete_alone"}, {"PARENTTABLENAME", parentTableName + "_delete_alone"}, {"CHILDTABLENAME", childTableName}, {"JOINNAME", joinRelation}}), colStoreAdapter);
        }
    }

    private boolean isCDCForced(List<Long> tableIDs, Map<Long, TableModDetails> ddlModtime) throws Exception {
        Map<Long, Long> cdcUpdationTime = RelationalUtil.getCDCModTime(tableIDs, getColDBNameSpaceAdminAdapter());
        // Fewer CDC times than requested tables means at least one table has never had a CDC run,
        // so a full sync is forced without checking times.
        if(cdcUpdationTime.size() < tableIDs.size()) {
            return true;
        }else {
            for (int i = 0; i < tableIDs.size(); i++) {
                // Forces a resync when a table has no DDL details, or when its last CDC update is
                // older than its last DDL change, so schema changes made after the last CDC run
                // are never skipped.
                if(ddlModtime.get(tableIDs.get(i)) == null || cdcUpdationTime.get(tableIDs.get(i)) < ddlModtime.get(tableIDs.get(i)).getLastDDLModTime()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void syncRelationalTables(List<RelationalObject> relObjList, Long dbId, String clusterIp, boolean isSchedulerSync, Set<Long> errorWhileSyncList, Long dbSyncStartTime) throws Exception {
        Iterator<RelationalObject> relObjItr = relObjList.iterator();
        while(relObjItr.hasNext()) {
            RelationalObject relObj = relObjItr.next();
            // Both checks run before each relation, so a scheduler stop or a waiting user request
            // interrupts the sync between relations and never in the middle of one.
            SyncUtil.throwExceptionIfSchedulerStopped(isSchedulerSync, "DBSYNC Interrupted in Relational Table Sync Due to Scheduler Stopped By Flag" );
            TableLock.isUserRequestWaitingInQueue(isSchedulerSync,dbId,clusterIp,"DBSYNC Interrupted in Relational Table Sync due to User Sync Request Waiting In Queue");
            SyncRelObject syncRelObject = null;
            try {
                syncRelObject = RelationalUtil.getSyncRelObject(relObj.getSyncOrder(),false,false,rowStoreUserAdapter,relObj);
                // sub type 0 means the relationship is already synced
                if(syncRelObject.getSyncSubType() == 0) {
                    LOGGER.log(Level.INFO,"Relationship already synced {0} ",RelationalUtil.getRelationalDependingTablesList(syncRelObject).toString());
                }
                else {
                    syncRelationalTable(syncRelObject,dbSyncStartTime);
                }
            } catch (Exception e) {
                logOrThrowException(e, "Relational Table List is " + RelationalUtil.getRelationalDependingTablesList(syncRelObject).toString(), true);
                if (relObj.getFlatTableList() != null && !relObj.getFlatTableList().isEmpty()) { // Error Occured list of depending tables
                    errorWhileSyncList.addAll(relObj.getFlatTableList());
                    LOGGER.log(Level.INFO, "Added relational flat tables list {0} to error while sync list so that its depending query tables are skipped to create", relObj.getFlatTableList().toString());
                }
                if (relObj.getSyncOrder() != null && !relObj.getSyncOrder().isEmpty()) { // Error Occured list of depending tables
                    errorWhileSyncList.addAll(relObj.getSyncOrder());
                    LOGGER.log(Level.INFO, "Added relational tables list {0} to error while sync list so that its depending query tables are skipped to create", relObj.getSyncOrder().toString());
                }
            }
        }
    }

    public void syncRelationalTable(SyncRelObject syncRelObject, Long dbSyncStartTime) throws Exception {
        // This overload always passes isRegen as true.
        syncRelationalTable(syncRelObject, true,dbSyncStartTime);
    }

}
