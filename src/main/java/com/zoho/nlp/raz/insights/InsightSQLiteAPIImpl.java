/*
 * Builds SQL text for a SQLite table from column descriptors, runs it on a connection from
 * SQLiteHandler, and turns each result row into row data keyed by display column. getQueryData
 * assembles select, from, where, group by, having and order by clauses through SQLUtil and binds
 * filter values as placeholders. getMostCommonValue counts how often each value of one column
 * occurs, and getMinValue and getMaxValue both delegate to getMinMaxValue with the aggregate name.
 * Each method opens its own connection and closes the result set, statement and connection in a
 * finally block, logging exceptions instead of throwing them.
 */
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.raz.insights.sql.QueryColumn;
import com.zoho.nlp.raz.insights.sql.sqlite.InsightSQliteUtil;
import com.zoho.nlp.raz.insights.sql.sqlite.QueryRowData;
import com.zoho.nlp.raz.insights.sql.sqlite.SQLFunction;
import com.zoho.nlp.sqlite.SQLiteHandler;
import com.zoho.nlp.sqlite.Sort;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no instance state beyond the shared logger, so each call stands alone and shares nothing
 * with other calls but the SQLiteHandler singleton.
 */
public class InsightSQLiteAPIImpl implements InsightAPIInterface {

	private static final Logger LOGGER = Logger.getLogger(InsightSQLiteAPIImpl.class.getName());
	
	/**
	 * Returns null when selectColumns is null or when the select list or a requested group by
	 * clause cannot be built; otherwise returns one row per result row. The table name comes from
	 * the first select column only, and an empty selectColumns array fails at that index, which
	 * the catch turns into an empty QueryData.
	 */
	@Override
	public QueryData getQueryData(QueryColumn[] selectColumns, QueryColumn[] groupByColumns, QueryColumn sortByColum, Sort groupByColSort, FilterColumn[] whereFilters, FilterColumn[] havingFilters) {

		if(selectColumns != null)
		{
			QueryData queryData = new QueryData();
			Connection c = null;
		    ResultSet rs = null;
		    PreparedStatement preparedStatement = null;
		    SQLiteHandler sqliteHandler = SQLiteHandler.getInstance();
		    
		    try {

		        c = sqliteHandler.getConnection();
				String tableName = selectColumns[0].getTblName();
				StringBuilder queryBuilder = new StringBuilder();
				
				queryBuilder.append(SQLUtil.getSelectClause());
				queryBuilder.append(" ");
				
				// The cells of each result row are added in this map's iteration order, one per
				// display column.
				Map<String, QueryColumn> dispColVSQueryCol = SQLUtil.getDispColVSQueryCol(selectColumns);
				
				String dispColClause = SQLUtil.getDispColVSActualCol(selectColumns);
				
				if(dispColClause != null)
				{
					queryBuilder.append(dispColClause);
					queryBuilder.append(" ");
				}
				else{
					// This return is inside the try, so the finally block still closes the
					// connection already opened.
					return null;
				}

				queryBuilder.append(SQLUtil.getTableClause(tableName));
				queryBuilder.append(" ");
				
				// A null where clause is simply left out, whereas a group by clause that cannot be
				// built aborts the whole call with null.
				if(whereFilters != null)
				{
					String whereClause = SQLUtil.getWhereEqualClause(whereFilters);
						
					if(whereClause != null)
					{
						queryBuilder.append(whereClause);
						queryBuilder.append(" ");
					}
				}
				
				if(groupByColumns != null)
				{
					String groupByClause = SQLUtil.getGroupByClause(groupByColumns);
					if(groupByClause != null)
					{
						queryBuilder.append(groupByClause);
						queryBuilder.append(" ");
					}
					else{
						return null;
					}
					
				}
				
				// Unlike the where filters, havingFilters reaches SQLUtil without a null check
				// here, and a null clause it returns is just skipped.
				String havingClause = SQLUtil.getHavingEqualClause(havingFilters);
				
				if(havingClause != null)
				{
					queryBuilder.append(havingClause);
					queryBuilder.append(" ");
				}
				
				if(sortByColum != null)
				{
					String sortByClause = SQLUtil.getOrderByClause(sortByColum);
					
					if(sortByClause != null)
					{
						queryBuilder.append(sortByClause);
						queryBuilder.append(" ");
					}
					
					// The direction keyword is written only when a sort column was given, straight
					// after its order by clause; a Sort value other than the two adds only a
					// space.
					if(groupByColSort != null)
					{
						if(groupByColSort == Sort.ASCENDING)
						{
							queryBuilder.append("asc");
						}
						else if(groupByColSort == Sort.DESCENDING)
						{
							queryBuilder.append("desc");
						}
						queryBuilder.append(" ");
					}
				}
				
				// The clauses are appended in the order where, group by, having, order by, and
				// placeholders are bound in the same where-then-having order, so the parameter
				// indexes depend on this layout.
				preparedStatement = c.prepareStatement(queryBuilder.toString().trim());
				// Next 1-based JDBC parameter index: each filter moves it on by its filter data
				// size, so where filters holding 2 and 3 values take indexes 1-2 and 3-5 and the
				// first having filter starts at 6. This holds only if updatePreparedStatement
				// binds exactly that many values starting at counter.
				int counter = 1;

				
				if(whereFilters != null)
				{
					for(int i=0;i<whereFilters.length;i++)
					{
						FilterColumn filterData = whereFilters[i];
						int dataLength = filterData.getFilterData().size();
						
						InsightSQliteUtil.updatePreparedStatement(filterData, preparedStatement, counter);
						counter = counter + dataLength;
					}
				}
				
				if(havingFilters != null)
				{
					for(int i=0;i<havingFilters.length;i++)
					{
						FilterColumn filterData = havingFilters[i];
						int dataLength = filterData.getFilterData().size();
						
						InsightSQliteUtil.updatePreparedStatement(filterData, preparedStatement, counter);
						counter = counter + dataLength;
					}
				}

				rs = preparedStatement.executeQuery();

			    while(rs.next())
			    {
			    	QueryRowData sqlRowData = new QueryRowData();

			    	for(Map.Entry<String, QueryColumn> entry : dispColVSQueryCol.entrySet()) {
			    	    String dispCol = entry.getKey();
			    	    QueryColumn queryCol = entry.getValue();
			    	    CellInfo cellData = InsightSQliteUtil.getCellData(rs, queryCol, dispCol);
			    	    sqlRowData.addData(cellData);
			    	}
			    	
			    	queryData.addRowData(sqlRowData);
			    }

		    } catch (Exception e) {
		    	LOGGER.log(Level.SEVERE, "Exception occured getMinMaxVal ");
		    	// Rows read before the failure stay in queryData and are returned; the finally
		    	// block still runs first.
		    	return queryData;
		    }
		    finally{
		    	try {
		    		// Each resource that was opened is closed, the result set first.
		    		if(rs != null)
		    		{
			    		rs.close();
		    		}
		    		if(preparedStatement != null)
		    		{
			    		preparedStatement.close();
		    		}
		    		if(c != null)
		    		{
			    		c.close();
		    		}
				} catch (SQLException ex) {
					LOGGER.log(Level.SEVERE, "Exception occured while closing SQlite connection", ex);
				}
		    }
		    
		    return queryData;
		}

		return null;
	}

	/**
	 * Groups the column's table by the column's value, counts rows per value, and maps each count
	 * to the values having it; for values a, a, b, c the result is {2: [a], 1: [b, c]}. Returns
	 * null when the select, display, table, group by or order clause cannot be built, and on an
	 * exception returns whatever the map holds so far.
	 */
	@Override
	public Map<Integer, Set<String>> getMostCommonValue(InsightColumn column) {
		
		Map<Integer, Set<String>> mostCommonValue = new HashMap<Integer, Set<String>>();
		
		SQLiteHandler sqliteHandler = SQLiteHandler.getInstance();
		
		Connection c = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
			c = sqliteHandler.getConnection();
			String tableName = column.getTblName();
			StringBuilder queryBuilder = new StringBuilder();
			
			String selectClause = SQLUtil.getSelectClause();
			
			if(selectClause == null)
			{
				return null;
			}
			else
			{
				queryBuilder.append(selectClause);
				queryBuilder.append(" ");
			}
			
			List<QueryColumn> queryColsList = new ArrayList<QueryColumn>();
			
			// Two query columns over the same source column: the ACTUAL one yields the value and
			// the COUNT one the number of occurrences, and their display names label the result
			// columns read below.
			QueryColumn queryColActual = new QueryColumn(column, SQLFunction.ACTUAL);
			queryColsList.add(queryColActual);
			String dispColLabel = queryColActual.getDispColName();
			
			QueryColumn queryColCount = new QueryColumn(column, SQLFunction.COUNT);
			queryColsList.add(queryColCount);
			String maxOccurenceDispCol = queryColCount.getDispColName();
			
			QueryColumn[] queryCols = queryColsList.toArray(new QueryColumn[queryColsList.size()]);
			
			Map<String, QueryColumn> dispColVSQueryCol = SQLUtil.getDispColVSQueryCol(queryCols);
			
			String dispColClause = SQLUtil.getDispColVSActualCol(queryCols);
			
			if(dispColClause != null)
			{
				queryBuilder.append(dispColClause);
				queryBuilder.append(" ");
			}
			else{
				return null;
			}

			String tName	=	SQLUtil.getTableClause(tableName);
			if(tName != null)
			{
				queryBuilder.append(tName);
				queryBuilder.append(" ");
			}
			else
			{
				return null;
			}
			
			List<QueryColumn> groupByCols = new ArrayList<QueryColumn>();
			
			// Grouping by the plain value collapses the rows to one per distinct value, which is
			// what makes COUNT count occurrences.
			QueryColumn groupByColActual = new QueryColumn(column, SQLFunction.ACTUAL);
			groupByCols.add(groupByColActual);
			
			String groupByClause = SQLUtil.getGroupByClause(groupByCols.toArray(new QueryColumn[groupByCols.size()]));
			if(groupByClause != null)
			{
				queryBuilder.append(groupByClause);
				queryBuilder.append(" ");
			}
			else{
				return null;
			}
			
			String orderByClasue = SQLUtil.getOrderColClause(column);
			if(orderByClasue != null)
			{
				queryBuilder.append(orderByClasue);
				queryBuilder.append(" desc");
			}
			else{
				return null;
			}
			
			if(queryBuilder.length() > 0){
				stmt = c.createStatement();
				
				rs = stmt.executeQuery(queryBuilder.toString());
			    
			    while(rs.next()){
			    	
			    	Integer maxOccurence = rs.getInt(maxOccurenceDispCol);
			    	QueryColumn queryCol = dispColVSQueryCol.get(maxOccurenceDispCol);
			    	
		    	    // Values that share a count go into one set; LinkedHashSet keeps them in the
		    	    // query's descending order and drops repeated strings.
		    	    if(mostCommonValue.containsKey(maxOccurence)){
		    	    	mostCommonValue.get(maxOccurence).add(InsightSQliteUtil.getCellValue(rs, queryCol, dispColLabel));
		    	    }
		    	    else{
		    	    	Set<String> cellValueSet = new LinkedHashSet<String>();
		    	    	cellValueSet.add(InsightSQliteUtil.getCellValue(rs, queryCol, dispColLabel));
		    	    	mostCommonValue.put(maxOccurence, cellValueSet);
		    	    }
			    }
			}
			
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured getMinMaxVal ");
		}
		finally{
				try {
					// Each resource that was opened is closed, the result set first.
					if(rs != null)
		    		{
			    		rs.close();
		    		}
					if(stmt != null)
		    		{
			    		stmt.close();
		    		}
					if(c != null)
		    		{
						c.close();
		    		}
				} catch (SQLException ex) {
					LOGGER.log(Level.SEVERE, "Exception occured while closing SQlite connection", ex);
				}
		}
		
		return mostCommonValue;
	}


	@Override
	public QueryData getMinValue(QueryColumn[] selectColumns, QueryColumn minValCol) {
		return getMinMaxValue(selectColumns, minValCol, "min");
	}

	@Override
	public QueryData getMaxValue(QueryColumn[] selectColumns, QueryColumn maxValCol) {
		return getMinMaxValue(selectColumns, maxValCol, "max");
	}

	/**
	 * Selects the rows whose column value equals the column's min or max, grouped by that column when
	 * a select column is aggregated; minMaxFun must be "min" or "max" as passed by the two public wrappers.
	 */
	private QueryData getMinMaxValue(QueryColumn[] selectColumns, QueryColumn minValCol, String minMaxFun)
	{
		// Missing input or a failure leaves this QueryData empty or partly filled, never null.
		QueryData queryData = new QueryData();
		
		SQLiteHandler sqliteHandler = SQLiteHandler.getInstance();
		
		Connection c = null;
		Statement st = null;
		ResultSet rs = null;
		
	    try {
	    	
			c = sqliteHandler.getConnection();
			String tableName = minValCol.getTblName();
			StringBuilder queryBuilder = new StringBuilder("");
		    	    	
			if(selectColumns != null && selectColumns.length > 0 && minValCol != null)
			{
				// For a column sales in table t with "max" this builds: select <display list> from
				// t where sales in (select max(sales) from t), plus group by sales when a select
				// column is aggregated.
				queryBuilder.append("select");
				queryBuilder.append(" ");
				
				Map<String, QueryColumn> dispColVSQueryCol = SQLUtil.getDispColVSQueryCol(selectColumns);
				
		    	String dispColClause = SQLUtil.getDispColVSActualCol(selectColumns);
			
				queryBuilder.append(dispColClause);
				queryBuilder.append(" ");
				queryBuilder.append("from ");
				queryBuilder.append(tableName);
				queryBuilder.append(" ");
				queryBuilder.append("where ");
				queryBuilder.append(minValCol.getColName());
				queryBuilder.append(" in (select ");
				queryBuilder.append(minMaxFun);
				queryBuilder.append("(");
				queryBuilder.append(minValCol.getColName());
				queryBuilder.append(") from ");
				queryBuilder.append(tableName);
				queryBuilder.append(")");
				// Grouping is needed only to aggregate; rows of plain values that tie at the min or
				// max stay separate, so each of their dates is found
				if (hasAggregate(selectColumns)) {
					queryBuilder.append(" group by ");
					queryBuilder.append(minValCol.getColName());
				}
				
				st = c.createStatement();
			    rs = st.executeQuery(queryBuilder.toString());

			    while(rs.next())
			    {
			    	QueryRowData sqlRowData = new QueryRowData();
			    	
			    	// One CellInfo per display column is read from the current result row.
			    	for(Map.Entry<String, QueryColumn> entry : dispColVSQueryCol.entrySet()) {
			    	    String dispCol = entry.getKey();
			    	    QueryColumn queryCol = entry.getValue();
			    	    CellInfo cellData = InsightSQliteUtil.getCellData(rs, queryCol, dispCol);
			    	    sqlRowData.addData(cellData);
			    	}
			    	
			    	queryData.addRowData(sqlRowData);
			    }
			}
		    
	    } catch (Exception e) {
	    	LOGGER.log(Level.SEVERE, "Exception occured getMinMaxVal ");
	    }
	    finally{
	    		try {
	    			if(rs != null)
	    			{
	    				rs.close();
	    			}
	    			if(st != null)
	    			{
	    				st.close();
	    			}
	    			if(c != null)
	    			{
	    				c.close();
	    			}
				} catch (SQLException ex) {
					LOGGER.log(Level.SEVERE, "Exception occured while closing SQlite connection", ex);
				}
	    }
	    return queryData;
	}

	/**
	 * True as soon as any select column uses an SQL function other than ACTUAL, false for an empty
	 * array.
	 */
	private static boolean hasAggregate(QueryColumn[] selectColumns) {
		for (QueryColumn selectColumn : selectColumns) {
			if (selectColumn.getSQLFunction() != SQLFunction.ACTUAL) {
				return true;
			}
		}
		return false;
	}
}
