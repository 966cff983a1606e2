package com.zoho.columnardb.controller.vw;

import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.statement.select.FetchClause;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.LimitClause;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SetOperatorClause;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;
import com.adventnet.zoho.db.sas.ZDBSQLException;
import com.zoho.columnardb.controller.framework.MetaDataResultSetHandler;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.util.PSQLException;

public class ChangeDataApplier implements SQLQueryAPI.ResultSetHandler
{
	private static final Logger LOGGER = Logger.getLogger(ChangeDataApplier.class.getName());
	
    
    public static Object[] handleCaseDataTypeMismatchForPostgres(Object[] convQueryAndSelectQueryStatementsArray, Adapter colStoreAdapter) throws Exception
    {
    	String convQuery = convQueryAndSelectQueryStatementsArray[0].toString();
    	String convQueryUp = convQuery.toUpperCase();
    	if(ChangeDataController.isPostgresEngine)
    	{
        	try
        	{
            	// A cheap keyword check avoids metadata probes for queries that cannot contain
            	// CASE or COALESCE.
            	if( ( convQueryUp.contains("CASE") 
        				&& convQueryUp.contains("WHEN") 
        				&& convQueryUp.contains("THEN") 
        				&& convQueryUp.contains("END") ) ||
        				convQueryUp.contains("COALESCE") )
        		{
        			SelectQueryStatement convSqs = (SelectQueryStatement)(convQueryAndSelectQueryStatementsArray[1]);
        			SelectQueryStatement convSqsOrg = (SelectQueryStatement)(convQueryAndSelectQueryStatementsArray[2]);
        			
        			boolean hasDataTypeMismatchedColumns = hasDataTypeMismatchColumnInCaseWhenAndCoalesceExpression(convSqs, colStoreAdapter);
        					
        			if(!hasDataTypeMismatchedColumns)
        			{
        				return convQueryAndSelectQueryStatementsArray;
        			}
        			handleDataTypeMismatchInCaseWhenAndCoalesceExpression((SelectQueryStatement)(convQueryAndSelectQueryStatementsArray[1]), (SelectQueryStatement)(convQueryAndSelectQueryStatementsArray[2]),colStoreAdapter);
        			// The query string is rebuilt from the modified statement. The array returned
        			// when no change is needed is the caller's own.
        			return new Object[]{convSqs.toString(),convSqs,convSqsOrg};
        		}
        	}
        	catch (StackOverflowError so) 
        	{
        		LOGGER.log(Level.SEVERE,"Stack overflow error",so);
			}
        	catch (Exception e) {
        		LOGGER.log(Level.SEVERE,"Exceptioin while handling case data type mismatch",e);
			}
    	}
    	return convQueryAndSelectQueryStatementsArray;
	}
    
   

	public static void handleDataTypeMismatchInCaseWhenAndCoalesceExpression(SelectQueryStatement convSqs, SelectQueryStatement convOrgSqs, Adapter colStoreAdapter) throws Exception
	{
		if(convSqs != null && convOrgSqs != null)
		{
			// Set operator clauses are detached so the FROM and select-item handling sees one
			// branch. They are reattached at the end even when this call throws nothing, but an
			// exception before the end leaves them detached.
			SetOperatorClause setOpClause = convSqs.getSetOperatorClause();
			SetOperatorClause setOpClauseOrg = convOrgSqs.getSetOperatorClause();
			boolean isSetClauseAvailable = setOpClauseOrg != null ? true : false;
			convSqs.setSetOperatorClause(null);
			convOrgSqs.setSetOperatorClause(null);
			
			// Coalesce and IF function positions are merged into one set. The set comes from the
			// statement, so addAll may also change the statement's own coalesce list.
			Set<Integer> indexListForTextTypeCasting = convSqs.getCoalesceFunctionIndexList();
			indexListForTextTypeCasting.addAll(convSqs.getIfFunctionListIndexList());
			handleDataTypeMismatchInCaseWhenAndCoalesceExpression(convSqs.getFromClause(),convOrgSqs.getFromClause(),colStoreAdapter);
			handleDataTypeMismatchInCaseWhenAndCoalesceExpression(convSqs, convOrgSqs, indexListForTextTypeCasting, colStoreAdapter);
			if(isSetClauseAvailable)
			{
				handleDataTypeMismatchInCaseWhenAndCoalesceExpression(setOpClause.getSelectQueryStatement(), setOpClauseOrg.getSelectQueryStatement(), colStoreAdapter);
			}
			convSqs.setSetOperatorClause(setOpClause);
			convOrgSqs.setSetOperatorClause(setOpClauseOrg);
		}
	}
	
	public static void handleDataTypeMismatchInCaseWhenAndCoalesceExpression(FromClause fromClause, FromClause fromClauseOrg, Adapter colStoreAdapter) throws Exception
	{
		if(fromClause != null && fromClauseOrg != null)
		{
			Vector fromItemList = fromClause.getFromItemList();
			Vector fromItemListOrg = fromClauseOrg.getFromItemList();
			if(fromItemList != null && !fromItemList.isEmpty())
			{
				for(int i=0; i< fromItemList.size(); i++)
				{
					Object elementAt = fromItemList.elementAt(i);
					// The original list is indexed in step with the converted one, which assumes
					// both FROM clauses have the same shape and item types.
					Object elementAtOrg = fromItemListOrg.elementAt(i);
					if(elementAt instanceof FromTable)
					{
						FromTable fromTable = (FromTable)elementAt;
						FromTable fromTableOrg = (FromTable)elementAtOrg;
						Object tableName = fromTable.getTableName();
						Object tableNameOrg = fromTableOrg.getTableName();
						
						if(tableName instanceof SelectQueryStatement)
						{
							handleDataTypeMismatchInCaseWhenAndCoalesceExpression((SelectQueryStatement)tableName,(SelectQueryStatement)tableNameOrg, colStoreAdapter);
						}
						else if(tableName instanceof FromClause)
						{
							handleDataTypeMismatchInCaseWhenAndCoalesceExpression((FromClause)tableName,(FromClause)tableNameOrg, colStoreAdapter);
						}
					}
				}
			}
		}
	}
	
	public static void handleDataTypeMismatchInCaseWhenAndCoalesceExpression(SelectQueryStatement convSqs, SelectQueryStatement convOrgSqs, Set<Integer> caseWhenAndCoalesceList, Adapter colStoreAdapter) throws Exception
	{
		if(!caseWhenAndCoalesceList.isEmpty() && (convSqs != null) && (convOrgSqs != null))
			{
				for(Integer position : caseWhenAndCoalesceList)
				{
					SelectColumn selColumn = null;
					try
					{
						// Each candidate column is probed alone against the FROM clause with LIMIT
						// 0. The probe fetches only metadata, and success means the column needs
						// no change.
						selColumn = (SelectColumn)convSqs.getSelectStatement().getSelectItemList().get(position);
						FromClause fromClause = convSqs.getFromClause();
						String selColumnStr = selColumn.toString();
						// A trailing comma printed by a non-last select item would break the probe
						// query.
						if(selColumnStr.endsWith(","))
						{
							selColumnStr = selColumnStr.substring(0, (selColumnStr.length()-1));
						}
						String query = "SELECT "+selColumnStr+" "+fromClause.toString()+" LIMIT 0";
						ResultSetMetaData data = (ResultSetMetaData)SQLQueryAPI.executeQuery(query, new MetaDataResultSetHandler(), null, colStoreAdapter);
					}
					catch (Exception e) 
					{
						if(e instanceof ZDBSQLException && selColumn != null && e.getCause() != null && e.getCause() instanceof PSQLException)
						{
							PSQLException ex = (PSQLException)e.getCause();
							// Only CASE, COALESCE, GREATEST or LEAST "types cannot be matched"
							// errors trigger a rewrite. Any other database error is logged and
							// rethrown for this column.
							if(ex.getSQLState().equals("42804") 
									&& ( ex.getMessage() != null && ( ex.getMessage().contains("ERROR: CASE types") ||
											ex.getMessage().contains("ERROR: COALESCE types") || ex.getMessage().contains("ERROR: GREATEST types")
											|| ex.getMessage().contains("ERROR: LEAST types") ) ) 
									&& ex.getMessage().contains("cannot be matched") )
							{
								SelectColumn selColumnOrg = (SelectColumn)convOrgSqs.getSelectStatement().getSelectItemList().get(position);
								new SwisSQLAPI(); 
								try
								{
									// The column is reconverted from the original statement with
									// cast-all-to-text enabled. The finally block resets the flag
									// and index so later conversions of convSqs are not affected.
									convSqs.setCanCastAllToTextColumns(true);
									convSqs.setCurrentIndexPosition(-1);
									SelectColumn newSC = selColumnOrg.toPostgreSQLSelect(convSqs, convOrgSqs);
									// Only the expression is swapped, so the converted column
									// keeps its alias and position.
									selColumn.setColumnExpression(newSC.getColumnExpression());
								}
								finally 
								{
									convSqs.setCanCastAllToTextColumns(false);
									convSqs.setCurrentIndexPosition(-1);
								}
							}
							else 
							{
								log(e.getCause().getMessage());
								throw e;
							}
						}
						else 
						{
							throw e;
						}
					}
				}
			}
		}
	public static String handleUnionQueriesForPostgres(Object[] convQueryAndSelectQueryStatementsArray, Adapter colStoreAdapter, boolean useCitext) throws Exception
	{
		String convQuery = convQueryAndSelectQueryStatementsArray[0].toString();
    	if(ChangeDataController.isPostgresEngine)
    	{
        	try
        	{
            	// The substring tests are case-sensitive and cover EXISTS too, since the
            	// where-clause subqueries handled below may contain set queries.
            	if( ( convQuery.contains("UNION") 
            			|| convQuery.contains("INTERSECT") 
        				|| convQuery.contains("EXISTS")) && convQueryAndSelectQueryStatementsArray[1] != null )
        		{
        			SelectQueryStatement convSqs = (SelectQueryStatement)(convQueryAndSelectQueryStatementsArray[1]);
        			boolean hasDataTypeMismatchedColumns = hasDataTypeMismatchColumnInSetQueries(convSqs, colStoreAdapter);
        			
        					
        			if(hasDataTypeMismatchedColumns)
        			{
        				Map<Integer,List<Integer>> resultSetMetaMap = new HashMap<Integer,List<Integer>>();
        				Set<Integer> castToTextColumns = new HashSet<Integer>();
        				// The top-level call builds its own map and sets. Nested FROM and WHERE
        				// subqueries each get fresh ones, because their column positions are
        				// unrelated to the outer select list.
        				updateColumnIndexesForDataTypeMismatchInUnionQueries(convSqs, colStoreAdapter, resultSetMetaMap, castToTextColumns, new HashSet<Integer>(), useCitext);
        				updateColumnIndexesForDataTypeMismatchInUnionQueries(convSqs.getFromClause(), colStoreAdapter, useCitext);
        				updateColumnIndexesForDataTypeMismatchInUnionQueries(convSqs.getWhereExpression(), colStoreAdapter, useCitext);
        				convQuery = convSqs.toString();
        			}
        		}
        	}
        	catch(StackOverflowError so)
        	{
        		LOGGER.log(Level.SEVERE, "StackOverflow Error while handling union queries for postgres so returning the unmodified converted query",so);
        	}
        	catch (Exception e) {
        		LOGGER.log(Level.SEVERE, "Exception while handling union queries for postgres so returning the unmodified converted query",e);
        	}
    	}
    	return convQuery;
	}
	
	public static boolean hasDataTypeMismatchColumnInSetQueries(SelectQueryStatement convSqs, Adapter colStoreAdapter)
	{
		boolean hasTypeMismatch = false;
		try
		{
			String convQueryWithLimitZero;
			new SwisSQLAPI();
			// While the flag is set, any existing LIMIT/FETCH is left out of toString(), so
			// appending " LIMIT 0" yields one valid clause. The finally block must reset it, or
			// later conversions would keep dropping limits.
			SwisSQLAPI.updateRemoveLimitAndFetchClauseStatus(true);
			convQueryWithLimitZero = convSqs.toString()+" LIMIT 0";
			ResultSetMetaData data = (ResultSetMetaData)SQLQueryAPI.executeQuery(convQueryWithLimitZero, new MetaDataResultSetHandler(), null, colStoreAdapter);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.INFO, "Exception while fetching meta for union queries");
			if(e instanceof ZDBSQLException && e.getCause() != null && e.getCause() instanceof PSQLException)
			{
				PSQLException ex = (PSQLException)e.getCause();
				// 42804 is the PostgreSQL datatype_mismatch state. Only the "UNION types ...
				// cannot be matched" message counts, and any other failure reports no mismatch.
				if(ex.getSQLState().equals("42804") && ( ex.getMessage() != null && ex.getMessage().contains("ERROR: UNION types") )  && ex.getMessage().contains("cannot be matched"))
				{
					hasTypeMismatch = true;
				}
				log(e.getCause().getMessage());
			}
		}
		finally
		{
			SwisSQLAPI.updateRemoveLimitAndFetchClauseStatus(false);
		}
		return hasTypeMismatch;
	}

	public static void updateColumnIndexesForDataTypeMismatchInUnionQueries(SelectQueryStatement convSqs, Adapter colStoreAdapter, Map<Integer,List<Integer>> resultSetMetaMap, Set<Integer> castToTextColumns, Set<Integer> castForNULLColumns, boolean useCitext) throws Exception
	{
		if(convSqs != null)
		{
			SetOperatorClause setOpClause = convSqs.getSetOperatorClause();
			boolean isSetClauseAvailable = setOpClause != null ? true : false;
			if( isSetClauseAvailable || convSqs.isSetOperatorSelectQueryStatement() )
			{
				LimitClause limitClause = convSqs.getLimitClause();
				FetchClause fetchClause = convSqs.getFetchClause();
				
				// The set operator, limit and fetch clauses are detached so the metadata probe
				// runs on this single branch only; all three must be restored below before the
				// statement is printed again.
				convSqs.setSetOperatorClause(null);
				convSqs.setLimitClause(null);
				convSqs.setFetchClause(null);
				
				checkAndUpdateColumnDataTypesForPGUnionQueries(convSqs, colStoreAdapter, resultSetMetaMap, castToTextColumns, castForNULLColumns);
				
				if(isSetClauseAvailable)
				{
					// Each union branch is handled by recursion and shares the same map and sets,
					// so columns marked in any branch are cast in all of them. With n chained
					// branches the recursion depth is n.
					updateColumnIndexesForDataTypeMismatchInUnionQueries(setOpClause.getSelectQueryStatement(), colStoreAdapter, resultSetMetaMap, castToTextColumns, castForNULLColumns, useCitext);
				}
				
				convSqs.setSetOperatorClause(setOpClause);
				convSqs.setLimitClause(limitClause);
				convSqs.setFetchClause(fetchClause);
				
				// This runs after the clauses are restored, so the string-literal positions
				// gathered from every branch are applied to this statement.
				convSqs.addAllIndexPositionsForStringLiterals(castToTextColumns);
				convSqs.replaceSelectItemsForSetQueriesDataTypeMismatchedColumns(useCitext ? "CITEXT" : "TEXT");
				
				// Unless the property is set to something other than "true", NULL select items are
				// cast to a type taken from the other branches' metadata.
				if(Boolean.valueOf(System.getProperty("cast.null.select.to.actual.datatype.enable", "true")))
				{
					if(!castForNULLColumns.isEmpty())
					{
						for(Integer index : castForNULLColumns)
						{
							// The NULL-string index set is cleared and refilled per index so each
							// replace call sees exactly one position and can be given that
							// column's own type.
							convSqs.getIndexPositionsForNULLString().clear();
							// Columns already forced to text are skipped, so a NULL at that
							// position stays text rather than being recast to a number or
							// timestamp type.
							if(!castToTextColumns.contains(index))
							{
								convSqs.addIndexPostionForNULLString(index);
								convSqs.replaceSelectItemsForNULLStringAlone(getDataTypeForNULLColumns(resultSetMetaMap.get(index)));
								convSqs.removeIndexPositionForNULLString(index);
							}
						}
					}
				}
			}
		}
	}

	
	public static String getDataTypeForNULLColumns(List<Integer> resultSetDataTypes)
	{
		// The default only survives when the property overrides it for the INTEGER case; every
		// other branch, including a null or empty list, ends as TEXT.
		String defType = Boolean.parseBoolean(System.getProperty("cstore.handle.union.null.values.using.selectcolumn", "true")) ?  "INTEGER" : "NUMERIC";
		if(resultSetDataTypes != null && !resultSetDataTypes.isEmpty())
		{
			// The literals 4, 93 and 92 equal java.sql.Types.INTEGER, TIMESTAMP and TIME, so the
			// checks run in that order: a list holding both INTEGER and TIMESTAMP resolves to the
			// numeric type.
			if(resultSetDataTypes.contains(4))
			{
				defType = System.getProperty("cstore.common.numeric.type.in.union.query", defType);
			}
			else if(resultSetDataTypes.contains(93))
			{
				defType = "TIMESTAMP";
			}
			else if(resultSetDataTypes.contains(92))
			{
				defType = "TIME";
			}
			else {
				defType = "TEXT";
			}
		}
		else {
			defType = "TEXT";
		}
		return defType;
	}
	public static void updateColumnIndexesForDataTypeMismatchInUnionQueries(FromClause fromClause, Adapter colStoreAdapter, boolean useCitext)  throws Exception
	{
		if( fromClause != null)
		{
			Vector fromItemList = fromClause.getFromItemList();
			if(fromItemList != null && !fromItemList.isEmpty())
			{
				for(int i=0; i< fromItemList.size(); i++)
				{
					Object elementAt = fromItemList.elementAt(i);
					if(elementAt instanceof FromTable)
					{
						FromTable fromTable = (FromTable)elementAt;
						Object tableName = fromTable.getTableName();
						
						if(tableName instanceof SelectQueryStatement)
						{
							updateColumnIndexesForDataTypeMismatchInUnionQueries((SelectQueryStatement)tableName,colStoreAdapter,new HashMap<Integer,List<Integer>>(),new HashSet<Integer>(), new HashSet<Integer>(), useCitext);
						}
						else if(tableName instanceof FromClause)
						{
							updateColumnIndexesForDataTypeMismatchInUnionQueries((FromClause)tableName,colStoreAdapter, useCitext);
						}
					}
				}
			}
		}
	}
	
	public static void updateColumnIndexesForDataTypeMismatchInUnionQueries(WhereExpression whereExpression, Adapter colStoreAdapter, boolean useCitext)  throws Exception
	{
		if( whereExpression != null)
		{
			Vector whereItemList = whereExpression.getWhereItems();
			if(whereItemList != null && !whereItemList.isEmpty())
			{
				for(int i=0; i< whereItemList.size(); i++)
				{
					Object elementAt = whereItemList.elementAt(i);
					if(elementAt instanceof WhereItem)
					{
						WhereItem whereItem = (WhereItem)elementAt;
						Object rightWhereSubQuery = whereItem.getRightWhereSubQuery();
						if(rightWhereSubQuery != null && rightWhereSubQuery instanceof SelectQueryStatement)
						{
							updateColumnIndexesForDataTypeMismatchInUnionQueries((SelectQueryStatement)rightWhereSubQuery,colStoreAdapter,new HashMap<Integer,List<Integer>>(),new HashSet<Integer>(), new HashSet<Integer>(), useCitext);
						}
					}
					else if(elementAt instanceof WhereExpression)
					{
						updateColumnIndexesForDataTypeMismatchInUnionQueries((WhereExpression)elementAt,colStoreAdapter, useCitext);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the JDBC types that count as compatible with dataType in a union column, always
	 * including NULL and OTHER. An unlisted type gets an empty list.
	 */
	public static List<Integer> getDataTypeGroupsForUnionQuery(int dataType)
	{
		List<Integer> dataTypesGroups = new ArrayList<Integer>();
		switch(dataType)
		{
			case Types.LONGNVARCHAR:
			case Types.NCHAR:
			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
			{
				dataTypesGroups.add(Types.CHAR);
				dataTypesGroups.add(Types.VARCHAR);
				dataTypesGroups.add(Types.LONGVARCHAR);
				dataTypesGroups.add(Types.LONGNVARCHAR);
				dataTypesGroups.add(Types.NCHAR);
				dataTypesGroups.add(Types.NULL);
				dataTypesGroups.add(Types.OTHER);
				break;
			}
			case Types.BIT:
			case Types.TINYINT:
			case Types.BOOLEAN:
			{
				dataTypesGroups.add(Types.BIT);
				dataTypesGroups.add(Types.TINYINT);
				dataTypesGroups.add(Types.BOOLEAN);
				dataTypesGroups.add(Types.NULL);
				dataTypesGroups.add(Types.OTHER);
				break;
			}
			case Types.BIGINT:
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
			{
				dataTypesGroups.add(Types.INTEGER);
				dataTypesGroups.add(Types.FLOAT);
				dataTypesGroups.add(Types.DOUBLE);
				dataTypesGroups.add(Types.DECIMAL);
				dataTypesGroups.add(Types.NUMERIC);
				dataTypesGroups.add(Types.SMALLINT);
				dataTypesGroups.add(Types.BIGINT);
				dataTypesGroups.add(Types.REAL);
				dataTypesGroups.add(Types.NULL);
				dataTypesGroups.add(Types.OTHER);
				break;
			}
			case Types.DATE:
			case Types.TIMESTAMP:
			case Types.TIMESTAMP_WITH_TIMEZONE:
			{
				dataTypesGroups.add(Types.DATE);
				dataTypesGroups.add(Types.TIMESTAMP);
				dataTypesGroups.add(Types.TIMESTAMP_WITH_TIMEZONE);
				dataTypesGroups.add(Types.NULL);
				dataTypesGroups.add(Types.OTHER);
				break;
			}
			case Types.TIME:
			case Types.TIME_WITH_TIMEZONE:
			{
				dataTypesGroups.add(Types.TIME);
				dataTypesGroups.add(Types.TIME_WITH_TIMEZONE);
				dataTypesGroups.add(Types.NULL);
				dataTypesGroups.add(Types.OTHER);
				break;
			}
		}
		return dataTypesGroups;
	}
}
