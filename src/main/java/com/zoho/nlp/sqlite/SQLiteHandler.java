/*
 * Runs create, empty, insert and drop operations against one SQLite file, through a lazily created
 * singleton. Each operation opens its own connection with getConnection and builds SQL text,
 * taking it from SQLiteUtil for create and truncate. It then executes that SQL and closes the
 * statement and the connection in a finally block. Success comes back as true; any exception is
 * logged and turned into false. Apart from the singleton itself, no state is kept between calls.
 */
package com.zoho.nlp.sqlite;

import com.zoho.nlp.raz.insights.sql.sqlite.InsertRowData;
import com.zoho.nlp.sql.Column;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SQLiteHandler {
	
	private static final Logger LOGGER = Logger.getLogger(SQLiteHandler.class.getName());  
	/**
	 * Set on the first getInstance call; the synchronized method keeps two threads from each
	 * creating one.
	 */
	private static SQLiteHandler sqliteHandler;
	
	private SQLiteHandler(){};
 
 
	public static synchronized SQLiteHandler getInstance()
	{
		if (sqliteHandler == null)
		{
			sqliteHandler = new SQLiteHandler();
		}
		return sqliteHandler;
	}
 
	/**
	 * Each call opens a new connection to the database file named by the nlp.sqlite.db setting
	 * (test.db in the working directory by default), and the caller must
	 * close it. If the driver fails to load or the connection fails, the error is logged and null
	 * is returned, so callers then hit a NullPointerException that their own catch logs.
	 */
	public Connection getConnection() {
		Connection c = null;
		try
		{
			Class.forName("org.sqlite.JDBC");
			c = DriverManager.getConnection("jdbc:sqlite:" + System.getProperty("nlp.sqlite.db", "test.db"));
		}
		catch(Exception e)
		{
			LOGGER.log(Level.INFO,"Excepion occured",e);
		}
		return c;
	}
	
	/**
	 * Returns a fixed name and does not touch the database.
	 */
	public String getTable()
	{
		return "sales1";
	}
	
	/**
	 * Returns true only after the statement runs; a null array, or a clause that comes back null
	 * (an empty array or a column with a null name), gives false with nothing executed. The
	 * connection is opened first either way and is closed in the finally block.
	 */
	public Boolean createTable(String dbName,String tableName,Column[] columns,Boolean dontCreateIfExists)
	{
		Connection c = null;
		Statement stmt = null;
		try
		{
			c =getConnection();
			if(columns != null)
			{
				String insertValueClause = SQLiteUtil.getCreateClause(tableName,columns,dontCreateIfExists);
				if(insertValueClause != null)
				{
					stmt = c.createStatement();
					stmt.executeUpdate(insertValueClause);
					return true;
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception occured while creating a table",e);
		}
		finally
		{
			// The statement is closed before its connection, and this block also runs when the try
			// returns early.
			try 
			{
				if(stmt != null)
				{
					stmt.close();
				}
				if(c != null)
				{
					c.close();
				}
			}
			catch (SQLException ex) 
			{
				LOGGER.log(Level.SEVERE,"Exception occured while closing SQlite connection",ex);
			}
		}
		return false;
	}
	
	
	/**
	 * getTruncateClause always builds a "delete from" statement, so this removes every row but
	 * keeps the table.
	 */
	public Boolean truncateTable(String dbName,String tableName)
	{
		Connection c = null;
		Statement stmt = null;
		try
		{
			c =getConnection();
			String truncateClause = SQLiteUtil.getTruncateClause(tableName);
			if(truncateClause != null)
			{
				stmt = c.createStatement();
				stmt.executeUpdate(truncateClause);
				return true;
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception occured while truncating a table",e);
		}
		finally
		{
			try 
			{
				if(stmt != null)
				{
					stmt.close();
				}
				if(c != null)
				{
					c.close();
				}
			}
			catch (SQLException ex) 
			{
				LOGGER.log(Level.SEVERE,"Exception occured while closing SQlite connection",ex);
			}
		}
		return false;
	}
	
	/**
	 * Inserts one row of the given column values, bound as parameters in the row's column order.
	 * Returns false for an empty row or when the insert fails.
	 */
	public Boolean insertRow(String tableName, InsertRowData rowData)
	{
		Connection c = null;
		PreparedStatement stmt = null;
		try
		{
			Map<Column, String> colVSVal = rowData.getValueMap();
			if(colVSVal.isEmpty())
			{
				return false;
			}
			StringBuilder colBuilder = new StringBuilder();
			StringBuilder valBuilder = new StringBuilder();
			// Quotes each column name, so columns region and amount give "insert into t ('region',
			// 'amount') values (?, ?)".
			for(Column column : colVSVal.keySet())
			{
				// Adds a separator only before the second and later entries.
				if(colBuilder.length() > 0)
				{
					colBuilder.append(", ");
					valBuilder.append(", ");
				}
				colBuilder.append("'").append(column.getColName()).append("'");
				valBuilder.append("?");
			}
			// The connection is opened only after the SQL text is built, so an empty row returns
			// without opening one.
			c = getConnection();
			stmt = c.prepareStatement("insert into " + tableName + " (" + colBuilder + ") values (" + valBuilder + ")");
			int index = 1;
			// values() walks the same map as keySet() above, in the same order, so placeholder n
			// gets the value of the nth quoted column. Every value is bound as a string, whatever
			// the column type.
			for(String value : colVSVal.values())
			{
				stmt.setString(index++, value);
			}
			stmt.executeUpdate();
			return true;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception occured while inserting a row",e);
		}
		finally
		{
			try 
			{
				if(stmt != null)
				{
					stmt.close();
				}
				if(c != null)
				{
					c.close();
				}
			}
			catch (SQLException ex) 
			{
				LOGGER.log(Level.SEVERE,"Exception occured while closing SQlite connection",ex);
			}
		}
		return false;
	}
	
	/**
	 * A null name returns false after the connection is opened and closed; a table that does not
	 * exist makes executeUpdate throw, which is logged, and false is returned.
	 */
	public Boolean dropTable(String tableName)
	{
		Connection c = null;
		Statement stmt = null;
		try
		{
			c =getConnection();
			if(tableName != null)
			{
				String dropQuery = "drop table " + tableName;
				stmt = c.createStatement();
				stmt.executeUpdate(dropQuery);
				return true;
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception occured while dropping a table",e);
		}
		finally
		{
			try 
			{
				if(stmt != null)
				{
					stmt.close();
				}
				if(c != null)
				{
					c.close();
				}
			}
			catch (SQLException ex) 
			{
				LOGGER.log(Level.SEVERE,"Exception occured while closing SQlite connection",ex);
			}
		}
		return false;
	}
	
}
