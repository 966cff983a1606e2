/*
 * Buffers a whole JDBC result set in memory as object arrays and answers lookups against that
 * buffer. populate has to run first: it reads the metadata into columnNames, columnTables and
 * tableColumnMap, then copies every row into rows. The accessors either read the first row or scan
 * all rows. Column lookups by table and name go through getColumnIndex.
 */
package com.zoho.resource.internal;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.ResultSetHandler;
import com.zoho.logs.logclient.Tracker;
import com.zoho.resource.CaseInsensitiveKeyMap;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class caches the result of a query and
 * Provides convenience of methods to fetch values
 */

public class ResultTableHandler implements ResultSetHandler
{
	private static final Logger LOGGER = Logger.getLogger(ResultTableHandler.class.getName());
	public int columnCount = 0;
	public List<String> columnNames = new ArrayList<String>();
	/**
	 * Maps each table name to the 1-based metadata indexes of its columns; getColumnIndex
	 * subtracts one to reach rows and columnNames.
	 */
	public Map<String, List<Integer>> tableColumnMap = new HashMap<String, List<Integer>>();
	public Map<Integer, String> columnTables = new HashMap<Integer, String>();
	public ResultSetMetaData metadata = null;
	/**
	 * Stays null until populate runs; each array holds one row's values at 0-based column
	 * positions.
	 */
	public List<Object[]> rows = null;
	
	@Override
   public void populate(ResultSet rs)
   {
		try
		{
			Tracker.traceTime("Received result-set from DB"); //No i18N
			metadata = rs.getMetaData();
			rows = new ArrayList<Object[]>(1000);
			columnCount = metadata.getColumnCount();
			
			//Compute column name mapping
			for(int i=0;i<columnCount;i++)
			{
				// JDBC metadata and getObject count from 1 while the arrays count from 0, so array
				// slot i is read at i+1.
				int metaDataColumnIndex = i+1;
				String tableName = metadata.getTableName(metaDataColumnIndex);
				String columnName = metadata.getColumnName(metaDataColumnIndex);
				// When the metadata layer knows the table, the column name becomes its defined
				// name. The table name becomes its defined name too, but template tables keep the
				// driver's name.
				TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
				if(td != null)
				{
					if(!td.isTemplate())
					{
						tableName = td.getTableName();
					}
					columnName = td.getDefinedColumnName(columnName);
				}
				columnNames.add(columnName);
				columnTables.put(metaDataColumnIndex, tableName);
				
				// Columns of one table collect under one key, e.g. columns 1 and 3 from table A
				// give A -> [1, 3].
				if(!tableColumnMap.containsKey(tableName))
				{
					tableColumnMap.put(tableName, new ArrayList<Integer>());
				}
				tableColumnMap.get(tableName).add(metaDataColumnIndex);
			}
			
			Tracker.traceTime("Computed TableColumn Map"); //No i18N
			
			//Populate values
			while(rs.next())
			{
				Object[] data = new Object[columnCount]; 
				for(int i=0;i<columnCount;i++)
				{
					data[i] = rs.getObject(i+1);
					// Blob values are swapped for their bytes, so rows hold byte arrays rather
					// than driver Blob objects.
					data[i] = data[i] instanceof Blob ? rs.getBytes(i+1) : data[i]; // MariaDB's driver gives BLOB columns as Blob
				}
				rows.add(data);
			}
			
		}
		catch(Exception se)
		{
			// The failure is logged and rethrown unchecked, and the fields keep whatever columns
			// and rows were read before it.
			LOGGER.log(Level.WARNING, null, se);
			throw new RuntimeException(se);
		}
		
		Tracker.traceTime("Result-set populated"); //No i18N
   }
	
	
	
	
	public Object[] getRow()
	{
		// Only the first row is returned, or null when there are none.
		return rows.isEmpty() ? null : rows.get(0);
	}
	
	public Map<String,Object> getMap()
	{
		if(rows.isEmpty())
		{
			return null;
		}
		
		
		// column names are found in any case: callers name them as their table's columns do
		Map<String, Object> map = new CaseInsensitiveKeyMap<String, Object>();
		Object[] value = rows.get(0);
		for(int i=0; i < value.length;i++)
		{
			map.put(columnNames.get(i), value[i]);
		}
		return map;
	}
	
	public Properties getProperties()
	{
		if(rows.isEmpty())
		{
			return null;
		}
		
		
		// Properties holds strings, so values go in through toString, and null columns are skipped
		// because Properties rejects null values.
		Properties map = new Properties();
		Object[] value = rows.get(0);
		for(int i=0; i < value.length;i++)
		{
			if(value[i] != null)
			{
				map.put(columnNames.get(i), value[i].toString());
			}
		}
		return map;
	}
	
	
	public Object getValue()
	{
		// Unlike the other first-row accessors, this one also returns null when populate has not
		// set rows.
		if(rows != null && rows.size() > 0)
		{
			Object [] row = rows.get(0);
			if(row != null && row.length > 0)
			{
				return row[0];
				
			}
		}
		return null;
	}
	
	public List<Object> getValues(String tableName, String columnName)
	{
		int columnIdx = getColumnIndex(tableName, columnName);
		List<Object> values = null;
		// With no rows the result is null rather than an empty list.
		if(rows.size() > 0)
		{
			values = new ArrayList<Object>();
			for(Object[] row : rows)
			{
				values.add(row[columnIdx]);
			}
		}
		return values;
		
	}
	
	public Map<String, Object> getRow(String tableName, String columnName, Object columnValue)
	{
		int columnIdx = getColumnIndex(tableName, columnName);
		for(Object[] row : rows)
		{
			// Objects.equals lets a null columnValue match SQL NULL values; only the first match
			// is returned.
			if(Objects.equals(row[columnIdx], columnValue))
			{
				return convertToMap(row);
			}
		}
		return null;
	}
	
	public List<Map<String, Object>> getRows(String tableName, String columnName, Object columnValue)
	{
		List<Map<String,Object>> l =null;
		int columnIdx = getColumnIndex(tableName, columnName);
		for(Object[] row : rows)
		{
			if(Objects.equals(row[columnIdx], columnValue))
			{
				// The list is created on the first match, so the result is null when nothing
				// matches.
				if ( l == null ){
					l = new ArrayList<Map<String,Object>>();
				}
				l.add(convertToMap(row));
			}
		}
		return l;
	}
	
	public Map<Object, Object> getTable()
	{
		HashMap<Object, Object> map = new HashMap<Object, Object>();
		for(Object[] row : rows)
		{
			// The first column is the key and the second the value; a later row with the same key
			// overwrites an earlier one.
			map.put(row[0], row[1]);
		}
		return map;
	}
	
	/** The row's values under their column names; the caller names the type the values have. */
	@SuppressWarnings("unchecked")
	public <V> Map<String, V> convertToMap(Object[] values)
	{
		HashMap<String, V> map = new CaseInsensitiveKeyMap<String, V>();
		int idx = 0;
		for(Object value : values)
		{
			map.put(columnNames.get(idx), (V) value);
			idx++;
		}
		return map;
	}
	
	/**
	 * Searches only the named table's columns, with the column name matched case-insensitively,
	 * and returns a 0-based index or -1. For example, A -> [1, 3] with a name matching column 3
	 * gives 2.
	 */
	public int getColumnIndex(String tablename, String columnName)
	{
		List<Integer> indexes = tableColumnMap.get(tablename);
		for(Integer i : indexes)
		{
			int idx = i-1;
			if(columnNames.get(idx).equalsIgnoreCase(columnName))
			{
				return idx;
			}
		}
		return -1;
	}
	
	public Object[] getColumnValues(String tableName,String columnName)
	{
		ArrayList<Object> oList = new ArrayList<Object>();
		// Reads the same values as getValues, but returns an empty array instead of null when
		// there are no rows.
		int userColIdx = getColumnIndex(tableName, columnName);
			for(Object[] row : rows)
			{
				oList.add(row[userColIdx]);
			}
			return oList.toArray();
	}
	
	public boolean isEmpty()
	{
		// Returns true both before populate and after a query with no rows.
		return ((this.rows == null) || this.rows.isEmpty());
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// The size shows as 0 when rows is still null.
		sb.append(" ResultTable of size ").append(isEmpty() ? "0" : this.rows.size()).append(" with column Names ").append(columnNames).append(" and column Tables : ").append(columnTables).append('\n'); //No i18N
		if(!isEmpty())
		{
			for(Object[] o : rows)
			{
				sb.append(convertToMap(o));
			}
		}
		return sb.toString();
	}
}
