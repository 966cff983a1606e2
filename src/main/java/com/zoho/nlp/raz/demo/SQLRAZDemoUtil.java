/*
 * Loads a CSV file into a MySQL table whose column types and order come from an array of
 * ColumnProp entries. createTable turns that array into a "create table" statement.
 * updateDBWithTable reads the rows through getTableData, builds one parameterised insert and binds
 * each field by its column type through insertData, which relies on getTimeInMS and
 * getBooleanValue. main supplies a fixed twelve-column order layout plus connection settings read
 * from system properties, and calls only the insert path.
 */
package com.zoho.nlp.raz.demo;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.util.NLPUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SQLRAZDemoUtil
{
	private static final String[] DATE_SEPERATORS = { ",", "/", "-", "\\.", "", ":" };
	
	/**
	 * Messages are logged under RAZUtil's class name, not this class's.
	 */
	private static final Logger LOGGER = Logger.getLogger( RAZUtil.class.getName() );
	
	/**
	 * Builds the DDL before opening any connection; for Order_ID POSITIVE_NUMBER and Order_Date
	 * DATE in table Orders it produces "create table Orders(Order_ID bigint(19),Order_Date
	 * bigint(19))".
	 */
	public static void createTable(	String dbURL, String dbUser, String dbPass, String dbName, String tName, String tableDataFile, ColumnProp[] columnPropArr ) throws IOException, SQLException
	{
		Connection conn = null;
		Statement stmt = null;
		try
		{
			StringBuilder queryBuilder = new StringBuilder( "" );
			queryBuilder.append( "create table " );
			queryBuilder.append( tName );
			queryBuilder.append( "(" );
			
			for ( int i = 0; i < columnPropArr.length; i++ )
			{
				ColumnProp columnProp = columnPropArr[ i ];
				ColumnType columnType = columnProp.getColType();
				String columnName = columnProp.getColName();

				queryBuilder.append( columnName );
				queryBuilder.append( " " );
				String mysqlDataType = getMySQLDataType( columnType );
				queryBuilder.append( mysqlDataType );
				// Puts a comma between column definitions but not after the last one.
				if( i != columnPropArr.length - 1 )
				{
					queryBuilder.append( "," );
				}
			}

			queryBuilder.append( ")" );
			String query = queryBuilder.toString();
			
			conn = DriverManager.getConnection( dbURL + "/" + dbName, dbUser, dbPass );
			stmt = conn.createStatement();
			stmt.executeUpdate( query );
		}
		catch( Exception e )
		{
			// Any failure is logged and swallowed, so the method returns normally and the caller
			// cannot tell that the table was not created.
			LOGGER.log( Level.SEVERE, "Exception occured while reading table meta info", e );
			return;
		}
		finally
		{
			if( conn != null )
			{
				conn.close();
			}
			if( stmt != null )
			{
				stmt.close();
			}
		}
	}
	
	/**
	 * Builds one insert with one "?" per column, e.g. "insert into Orders (Order_ID,Order_Date )
	 * values (?,? )" for two columns, then binds and executes it once for each CSV data row.
	 */
	public static void updateDBWithTable( String dbURL, String dbUser, String dbPass,String dbName,String tName, String tableDataFile, ColumnProp[] columnPropArr ) throws SQLException, NLPException
	{
		// Reading all data contents from csv into list of data where each row is represented as String[]
		List<String[]> contentList = getTableData( tableDataFile, columnPropArr.length );

		
		// getTableData has already dropped the header line, so this is the first data row; if the
		// file has no data rows, get(0) throws here, outside the try, and the exception reaches
		// the caller.
		String[] tblHeader = contentList.get( 0 );
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append( "insert into " );
		queryBuilder.append( tName );
		queryBuilder.append( " (" );
		
		for ( int i = 0; i < columnPropArr.length; i++ )
		{
			queryBuilder.append( columnPropArr[ i ].getColName() );
			if( i < tblHeader.length - 1 )
			{
				queryBuilder.append( "," );
			}
		}
		
		queryBuilder.append( " )" );
		queryBuilder.append( " values (" );

		for ( int i = 0; i < columnPropArr.length; i++ )
		{
			queryBuilder.append( "?" );
			if( i < tblHeader.length - 1 )
			{
				queryBuilder.append( "," );
			}
		}
		
		queryBuilder.append( " )" );
		
		String query = queryBuilder.toString();
		PreparedStatement stmt = null;
		Connection conn = null;
		try
		{
			
			conn = DriverManager.getConnection( dbURL + "/" + dbName, dbUser, dbPass );
			stmt = conn.prepareStatement( query );
			
			// Iteration over the contentList
			for ( int i = 0; i < contentList.size(); i++ )
			{
				// Each row is executed on its own, so under JDBC's default auto-commit the rows
				// stored before a failing row stay in the table.
				String[] contentArr = contentList.get( i ); // content array is a full row
				// getTableData pads short rows up to the column count; a row with more fields than
				// columns throws ArrayIndexOutOfBoundsException on columnPropArr, which the catch
				// below logs, ending the load.
				for ( int j = 0; j < contentArr.length; j++ )
				{
					ColumnProp columnProp = columnPropArr[ j ];
					ColumnType columnType = columnProp.getColType();
					String dateFormat = columnProp.getDateFormat();
					String content = contentArr[ j ];
					// JDBC parameter indexes start at 1, hence j + 1.
					insertData( content, dateFormat, columnType, j + 1, stmt ); // inserting into prepared statement
				}
				stmt.executeUpdate();
			}
		}
		catch( Exception e )
		{
			// As in createTable, the error is logged and the method returns normally, leaving any
			// earlier rows inserted.
			LOGGER.log( Level.SEVERE, "Exception occured while reading table meta info", e );
			return;
		}
		finally
		{
			if( conn != null )
			{
				conn.close();
			}
			if( stmt != null )
			{
				stmt.close();
			}
		}
	}
	
	/**
	 * Collects the column names in the same order as columnPropArr.
	 */
	private String[] getColNames( ColumnProp[] columnPropArr )
	{
		List<String> colNames = new ArrayList<>();
		for( ColumnProp columnProp : columnPropArr )
		{
			colNames.add( columnProp.getColName() );
		}
		return colNames.toArray( new String[ colNames.size() ] );
	}
	
	/**
	 * Returns one String[] per line after the first, each at least totalColumns long, with missing
	 * trailing fields set to null.
	 */
	public static List<String[]> getTableData( String tableDataFile, int totalColumns ) throws NLPException
	{
		List<String[]> tableData = new ArrayList<String[]>();
		String[] fileContents = NLPUtil.readFileContents( tableDataFile ); // reading the table content information
		
		for( int i = 1; i < fileContents.length; i++ ) // skipping the first element as it is header information
		{
			// A plain split with no quote handling: a comma inside a quoted field splits it,
			// interior empty fields stay as "", and trailing empty fields are dropped, so "5,,7,,"
			// gives ["5", "", "7"].
			String[] tempContents = fileContents[ i ].split( "," );
			List<String> content = new ArrayList<String>();
			content.addAll( Arrays.asList( tempContents ) );
			
			// Appends totalColumns minus the field count nulls; for ["5", "", "7"] and 5 columns,
			// j runs 2 and 3, giving length 5.
			for( int j = content.size() - 1; j < totalColumns - 1; j++ ) // handling null values for rows which do not contain all information for all columns
			{
				content.add( null );
			}
			tableData.add( content.toArray( new String[ content.size() ] ) );
		}
		return tableData;
	}
	
	/**
	 * A new SimpleDateFormat is made per call because instances are not thread-safe; parsing uses
	 * the JVM default time zone and is lenient by default, and ParseException is thrown when the
	 * text does not match the pattern from its start.
	 */
	public static Long getTimeInMS( String dateStr, String dateFormat ) throws ParseException
	{
		SimpleDateFormat sdf = new SimpleDateFormat( dateFormat );
		Date date = sdf.parse(dateStr);
		return date.getTime();
	}
	
	/**
	 * A null type or any type not listed falls back to "text"; DATE maps to bigint because
	 * insertData stores dates as epoch milliseconds.
	 */
	private static String getMySQLDataType( ColumnType columnType )
	{
		if( null != columnType )
		{
			switch ( columnType )
			{
				case PLAIN:
				case EMAIL:
				case GEO:
					return "varchar(100)";
				
				case MULTI_LINE:
				case URL:
					return "text";
		
				case NUMBER:
				case POSITIVE_NUMBER:
					return "bigint(19)";

				case DECIMAL_NUMBER:
				case CURRENCY:
				case PERCENT:
					return "double";
					
				case DATE:
					return "bigint(19)";
					
				case BOOLEAN:
					return "tinyint(1)";
					
				default:
					break;
			}
		}
		return "text";
	}
	
	/**
	 * Binds one field by column type; numeric and date columns turn null or "" into SQL NULL, text
	 * columns bind the value as is, including null, and a null or unlisted type binds nothing at
	 * that index.
	 */
	private static void insertData( String data, String dateFormat, ColumnType columnType, int index, PreparedStatement stmt ) throws SQLException, ParseException
	{
		if( null != columnType )
		{
			switch ( columnType )
			{
				case PLAIN:
				case EMAIL:
				case GEO:
					stmt.setString( index, data );
					break;

				case MULTI_LINE:
				case URL:
					stmt.setString( index, data );
					break;

				case NUMBER:
				case POSITIVE_NUMBER:
					if( data != null && !data.isEmpty() )
					{
						// Long.valueOf throws NumberFormatException on non-integer text,
						// which aborts the whole load.
						stmt.setLong( index, Long.valueOf( data ) );
					}
					else
					{
						stmt.setNull( index, Types.INTEGER );
					}
					break;

				case DECIMAL_NUMBER:
				case CURRENCY:
				case PERCENT:
					if( data != null && !data.isEmpty() )
					{
						// Double.valueOf accepts text such as "12.5" or "1e3"; text such as "$12"
						// throws NumberFormatException, which ends the whole load.
						stmt.setDouble( index, Double.valueOf( data ) );
					}
					else
					{
						stmt.setNull( index, Types.DOUBLE );
					}
					break;

				case DATE:
					if( data != null && !data.isEmpty() )
					{
						// Uses the column's own date format; a DATE column whose format was never
						// set passes null into SimpleDateFormat.
						stmt.setLong( index, getTimeInMS( data, dateFormat ) );
					}
					else
					{
						stmt.setNull( index, Types.BIGINT );
					}
					break;

				case BOOLEAN:
					// Only null becomes SQL NULL here; an empty string reaches getBooleanValue and
					// is stored as 0.
					if( data != null )
					{
						stmt.setShort( index, getBooleanValue( data ) );
					}
					else
					{
						stmt.setNull( index, Types.TINYINT );
					}
					break;

				default:
					break;
			}
		}
	}
	
	/**
	 * Case-insensitive "yes" or "true" gives 1; every other non-null text, including "no", "1" and
	 * "", gives 0.
	 */
	private static short getBooleanValue( String data )
	{
		if( data.equalsIgnoreCase( "yes" ) || data.equalsIgnoreCase( "true" ) )
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}
	
	public static void main( String[] args ) throws NLPException, SQLException
	{
		// Each setting can be overridden with a -D system property; the second argument is the
		// fallback.
		String tableFile = System.getProperty("raz.demo.csv", "/Users/demo-user/databases/sales_test/Order.csv");
		String tableName = System.getProperty("raz.demo.table", "Orders");
		String dbURL = System.getProperty("raz.db.url", "jdbc:mysql://localhost");
		String dbUser = System.getProperty("raz.db.user", "root");
		String dbPass = System.getProperty("raz.db.password", "");
		String dbName = System.getProperty("raz.db.name", "sales_test");
		
		List<ColumnProp> columnPropList = new ArrayList<>();
		
		ColumnProp columnProp1 = new ColumnProp( "Order_ID", ColumnType.POSITIVE_NUMBER );
		ColumnProp columnProp2 = new ColumnProp( "Product_ID", ColumnType.POSITIVE_NUMBER );
		ColumnProp columnProp3 = new ColumnProp( "Customer_ID", ColumnType.POSITIVE_NUMBER );
		ColumnProp columnProp4 = new ColumnProp( "Order_Date", ColumnType.DATE );
		// The pattern must match the CSV's date text, e.g. "2014-01-05 10:00:00".
		columnProp4.setDateFormat( "yyyy-MM-dd HH:mm:ss" );
		ColumnProp columnProp5 = new ColumnProp( "Order_Priority", ColumnType.PLAIN );
		ColumnProp columnProp6 = new ColumnProp( "Order_Quantity", ColumnType.POSITIVE_NUMBER );
		ColumnProp columnProp7 = new ColumnProp( "unit_price", ColumnType.DECIMAL_NUMBER );
		ColumnProp columnProp8 = new ColumnProp( "profit", ColumnType.DECIMAL_NUMBER );
		ColumnProp columnProp9 = new ColumnProp( "Sales", ColumnType.DECIMAL_NUMBER );
		ColumnProp columnProp10 = new ColumnProp( "Discount", ColumnType.DECIMAL_NUMBER );
		ColumnProp columnProp11 = new ColumnProp( "ship_mode", ColumnType.PLAIN );
		ColumnProp columnProp12 = new ColumnProp( "shipping_cost", ColumnType.DECIMAL_NUMBER );
		
		// List order sets both the CSV field each column is read from and the column order in the
		// insert.
		columnPropList.add( columnProp1 );
		columnPropList.add( columnProp2 );
		columnPropList.add( columnProp3 );
		columnPropList.add( columnProp4 );
		columnPropList.add( columnProp5 );
		columnPropList.add( columnProp6 );
		columnPropList.add( columnProp7 );
		columnPropList.add( columnProp8 );
		columnPropList.add( columnProp9 );
		columnPropList.add( columnProp10 );
		columnPropList.add( columnProp11 );
		columnPropList.add( columnProp12 );
		
		// Only inserts rows, so the target table must already exist with these column names.
		updateDBWithTable( dbURL, dbUser, dbPass, dbName, tableName, tableFile, columnPropList.toArray( new ColumnProp[ columnPropList.size() ] ) );
	}
}
