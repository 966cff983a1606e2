/*
 * Runs a console loop that interprets questions against a chosen MySQL database, prints the
 * generated SQL and visualization type, executes the SQL and prints the rows. main reads database
 * details through SetupRAZAQL and asks for a database name. It then passes connection properties
 * built by SQLRAZDemo.getProperties to DBQueryFactory before any question is interpreted. For each
 * question, SQLRAZDemo.getDBID maps the name to the id RAZEngine needs, and each RAZQuery produced
 * is run over a DriverManager connection and printed by CmdLineTable. getResultSet is a standalone
 * helper that returns query rows detached from their connection.
 */
package com.zoho.nlp.raz.demo;

import com.zoho.nlp.aql.dataholder.AQLQuery;
import com.zoho.nlp.aql.dbquery.DBQueryType;
import com.zoho.nlp.raz.SetupRAZAQL;
import com.zoho.nlp.raz.dataholder.RAZQuery;
import com.zoho.nlp.raz.dbquery.DBQueryFactory;
import com.zoho.nlp.raz.engine.RAZEngine;
import com.zoho.nlp.raz.util.RAZConstants;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

public class SQLRAZCMDLineDemo {
	private static final Logger LOGGER = Logger.getLogger(SQLRAZCMDLineDemo.class.getName());

	public static void main(String[] args)throws ParserConfigurationException, IOException, SAXException, JSONException, CloneNotSupportedException, Exception {

		// the demo ignores the given arguments and uses fixed ones
		args = new String[5];
		// Each value comes from a system property, falling back to the literal default when the
		// property is unset.
		args[0] = System.getProperty("raz.basepath", "/Users/demo-user/Downloads/raz");
		args[1] = System.getProperty("raz.db.url", "jdbc:mysql://localhost");
		args[2] = System.getProperty("raz.db.user", "root");
		args[3] = System.getProperty("raz.db.password", "");
		args[4] = System.getProperty("raz.db.name", "sales_test");

		PrintStream printStream = System.out ;

		Scanner sc=new Scanner(System.in); 

		// Database details are read before the loop; the URL, user and password for every later
		// connection come from SetupRAZAQL.
		SetupRAZAQL.readDBDetails();

		try{
			LogManager.getLogManager().reset();
			// Marks the run as standalone in RAZConstants before any engine is built.
			RAZConstants.isStandAloneSetup = true;

			sc=new Scanner(System.in);
			printStream.println("Models Loaded. \n");

			Boolean flag = true;

			Boolean queryPrintFlag = true;
			printStream.println("\nEnter The DB Name :");

			String dbName = sc.nextLine();
			// The database name is read once, and every later question runs against it.
			DBQueryFactory.setConnectionProperties(SQLRAZDemo.getProperties(dbName));
			
			
			while(flag){
				try{
					// queryPrintFlag is never cleared in this method, so the prompt appears before
					// every read.
					if(queryPrintFlag){
						printStream.println("\nEnter The Query :");
						
					}


					sc=new Scanner(System.in);
					// End of input, such as a closed stdin, stops the loop instead of letting
					// nextLine throw.
					if(!sc.hasNextLine()){
						flag = false;
						continue;
					}
					String query = sc.nextLine(); 

					if(query.equalsIgnoreCase("exit")){

						flag = false;


					}else if(query.equalsIgnoreCase("")){

						// A blank line is skipped without reaching the engine.
						flag = true;
					}else{
						Statement stmt =null; 
						Connection conn =  null;
						//this is where we will get DB ID from
						try{

							// The id comes from SQLRAZDemo's cached name-to-id map, and the engine
							// is asked for SQL queries.
							Long dbID = SQLRAZDemo.getDBID(dbName);
							RAZEngine razEngine = new RAZEngine(dbID, DBQueryType.SQL_QUERY, true);
							razEngine.interpret(query,null);
							RAZQuery[] razQueries= razEngine.getQueries();

							String sqlQuery= null;

							// Each query has its own try, so one failing query prints the error
							// message and the remaining queries still run.
							for (int j = 0; j < razQueries.length; j++) {

								ResultSet rs = null;
								try{

									RAZQuery razQuery = razQueries[j];
									sqlQuery = razQuery.getDBQuery();
									AQLQuery aqlQuery = razQuery.getAQLQuery();

									printStream.println(sqlQuery);
									printStream.println(razQuery.getVisualizationType());

									// The URL is the configured base, a slash and the database
									// name, so a base B with sales_test gives B/sales_test.
									conn =  DriverManager.getConnection(SetupRAZAQL.getDbURL()+"/"+dbName, SetupRAZAQL.getUserName(), SetupRAZAQL.getPassword());
									stmt = conn.createStatement();

									rs = stmt.executeQuery(sqlQuery);
									CmdLineTable.printSQLResult(rs, aqlQuery);

								}catch(Exception e){

									//particular query processing failed.
									printStream.println("Unable to process the query. Please check the query or report the query to us");
								}finally{

									if(rs != null) {
										rs.close();
									}
								}

							}

						}catch(Exception e){
							//Unwanted exception
							printStream.println("Unable to process the query. Please check the query or report the query to us");
							queryPrintFlag = true;
							

						}finally{
							if(stmt != null) {
								stmt.close();
							}
							if(conn != null) {
								conn.close();
							}
						}
					}
				}
				catch(Exception e) {
					
					LOGGER.log(Level.SEVERE, "Exception occured", e);
					
					
				}
			}
			
		}
		
				catch(Exception e) {
			
			
			// Reached only by failures outside the loop body, such as reading the database name;
			// main then returns.
			LOGGER.log(Level.SEVERE, "Exception occured", e);
			
		}	

	}
	
	/**
	 * Returns null when any step fails; the rows are copied into a disconnected result set
	 * before the finally closes the connection and statement.
	 */
	public static ResultSet getResultSet(String dbURL,String database , String dbUser , String dbPass , String sqlQuery )throws SQLException{

		Statement stmt =null; 
		ResultSet rs = null;
		Connection conn =  null;

		try {

			// Same URL shape as in main: dbURL, a slash, then the database name.
			conn =  DriverManager.getConnection(dbURL+"/"+database, dbUser, dbPass);
			stmt = conn.createStatement();

			rs = stmt.executeQuery(sqlQuery);
			// populate copies every row into memory, so a large result is held whole in the
			// returned set.
			CachedRowSet cachedRows = RowSetProvider.newFactory().createCachedRowSet();
			cachedRows.populate(rs);
			rs = cachedRows;

			
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while reading table meta info", e);
			
			return null;
			
		}finally{
			
			// If a close throws, the SQLException leaves the method, since only the try body is
			// caught.
			if(conn != null) {
				conn.close();
			}
			if(stmt != null) {
				stmt.close();
			}

		}

		return rs;


	}

}
