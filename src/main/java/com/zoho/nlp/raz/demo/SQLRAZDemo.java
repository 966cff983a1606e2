/*
 * Serves RAZ interpretation against MySQL databases and returns results as JSON text. Database
 * names from SHOW DATABASES are cached with numeric ids in a static bidirectional map, filled
 * lazily by getDataBases and cleared by updateDataBases. getDBID and getDBName read that map to
 * translate between the name a caller gives and the id RAZEngine takes. interpret first installs
 * connection properties on DBQueryFactory. It then either delegates to interpretForAQL, which
 * returns each query's AQL and fetched data, or runs each generated SQL query itself and returns
 * chart data with narration.
 */
package com.zoho.nlp.raz.demo;

import com.zoho.nlp.aql.AQLJSONUtils;
import com.zoho.nlp.aql.dataholder.AQLQuery;
import com.zoho.nlp.aql.dbquery.DBQueryType;
import com.zoho.nlp.datamodel.data.DataProvider;
import com.zoho.nlp.datastructure.BidirectionalMap;
import com.zoho.nlp.raz.SetupRAZAQL;
import com.zoho.nlp.raz.aql.AQLQueryExtractor;
import com.zoho.nlp.raz.chart.ChartUtil;
import com.zoho.nlp.raz.chart.ResultSetToChartData;
import com.zoho.nlp.raz.dataholder.RAZQuery;
import com.zoho.nlp.raz.dbquery.DBQuery;
import com.zoho.nlp.raz.dbquery.DBQueryFactory;
import com.zoho.nlp.raz.engine.RAZEngine;
import com.zoho.nlp.raz.interpretation.VisualizationType;
import com.zoho.nlp.raz.narration.dataHolder.RAZQueryWithChartInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQLRAZDemo {
	
	private static final Logger LOGGER = Logger.getLogger(SQLRAZDemo.class.getName());

	/**
	 * Shared id-to-name cache; null means not yet loaded, while an empty map means loading ran but
	 * found no rows or failed.
	 */
	private static BidirectionalMap<Long,String> dbIDVSDBName=null;

	/**
	 * Loads the MySQL driver class by name and connects with SetupRAZAQL credentials; a null
	 * dbName connects to the base URL with a trailing slash, and any failure is logged and yields
	 * null.
	 */
	private static Connection getConnection(String dbName){

		Connection conn = null;
		Properties connectionProps = new Properties(); 
		connectionProps.put("user", SetupRAZAQL.getUserName()); 
		connectionProps.put("password", SetupRAZAQL.getPassword());

		try {

			Class.forName("com.mysql.jdbc.Driver").newInstance();

			if(dbName!=null) {
				
				conn = DriverManager.getConnection(SetupRAZAQL.getDbURL()+"/"+dbName,SetupRAZAQL.getUserName(), SetupRAZAQL.getPassword());		
			
			}
			else {
			
				conn = DriverManager.getConnection(SetupRAZAQL.getDbURL()+"/",SetupRAZAQL.getUserName(), SetupRAZAQL.getPassword());		
			
			}

			LOGGER.log(Level.INFO, " Database connection established successfully");
		} catch (Exception ex){
			LOGGER.log(Level.SEVERE, "Exception occured while getting connection", ex);
			
		} 
		return conn;        
	}

	/**
	 * Dropping the cache first forces getDataBases to query the server again, which renumbers the
	 * ids.
	 */
	public static void updateDataBases() {

		dbIDVSDBName=null;
		getDataBases();


	}


	public static String[]  getDataBases(){
		// The map is assigned before the query runs, so after a failure later calls reuse the
		// empty map rather than retrying.
		if(SQLRAZDemo.dbIDVSDBName == null) {

			SQLRAZDemo.dbIDVSDBName = new BidirectionalMap<Long,String>();

			Connection conn = null;
			Statement stmt = null;
			ResultSet resultset =null;
			java.util.List<String> results = new ArrayList<String>();

			try
			{
				conn = getConnection(null);
				stmt = conn.createStatement();
				resultset  = stmt.executeQuery("SHOW DATABASES;");

				// execute runs SHOW DATABASES a second time, and the rows read below come from
				// this second result.
				if (stmt.execute("SHOW DATABASES;"))
				{
					resultset = stmt.getResultSet();
				}
				// database names get sequential ids starting at 0
				long dbCounter=0l;
				// Ids follow the order rows arrive, so three databases get 0, 1 and 2, and they
				// hold only until the cache is rebuilt.
				while (resultset.next())
				{
					String dbName = resultset.getString("Database");

					SQLRAZDemo.dbIDVSDBName.put(dbCounter++,dbName);
				}
			}catch(SQLException ex){
				LOGGER.log(Level.SEVERE, "Exception occured while executing MySQL query", ex);

			}finally{
				if (resultset != null) {
					try {
						resultset.close();
					} catch (SQLException sqlEx) { 
						LOGGER.log(Level.SEVERE, "Exception occured while executing MySQL query", sqlEx);

					}
					resultset = null;
				}
				if (stmt != null) {
					try {
						stmt.close();
					} catch (SQLException sqlEx) {
						LOGGER.log(Level.SEVERE, "Exception occured while executing MySQL query", sqlEx);


					}

					stmt = null;
				}
				if (conn != null) {
					try {
						conn.close();
					} catch (SQLException sqlEx) { 
						LOGGER.log(Level.SEVERE, "Exception occured while executing MySQL query", sqlEx);

					}

					conn = null;
				}
			}
		}
		// Returns names only; callers needing ids go through getDBID.
		Set<String> dbSet =SQLRAZDemo.dbIDVSDBName.getValSet();

		return dbSet.toArray(new String[dbSet.size()]);
	}
	/**
	 * Loads the cache on first use, then looks up the id stored for the name.
	 */
	public static Long getDBID(String dbName) {
		if(dbIDVSDBName==null) {
			getDataBases();
		}
		return dbIDVSDBName.getKey(dbName);
	}
	public static String getDBName(Long dbID) {
		if(dbIDVSDBName==null) {
			getDataBases();
		}
		return dbIDVSDBName.getVal(dbID);
	}
	
	/**
	 * Connection properties are installed before either path; isAutomation selects the AQL path,
	 * otherwise SQL is generated and run here.
	 */
	public static String interpret(String query,String dbName,boolean isAutomation) throws SQLException, Exception {
		
		Long dbID=getDBID(dbName);

		Properties connectionProperties=getProperties(dbName);
		
		DBQueryFactory.setConnectionProperties(connectionProperties);

		if(isAutomation) {

			return interpretForAQL(query, dbName);
		}


		final RAZEngine razEngine = new RAZEngine(dbID, DBQueryType.SQL_QUERY, true);
		razEngine.interpret(query,null);
		RAZQuery[] razQueries= razEngine.getQueries();

		JSONArray visJSONArr=new JSONArray();

		// Each query opens its own connection, and a failure is logged and skipped, so the
		// returned array can hold fewer entries than getQueries returned.
		for (int j = 0; j < razQueries.length; j++) {

			ResultSet rs = null;
			Connection conn = null;
			Statement stmt = null;
			try{
				RAZQueryWithChartInfo razQuery = new RAZQueryWithChartInfo(razQueries[j]);
				String sqlQuery = razQuery.getDBQuery();
				AQLQuery aqlQuery = razQuery.getAQLQuery();

				conn =  getConnection(dbName);

				stmt = conn.createStatement();
				rs = stmt.executeQuery(sqlQuery);


				VisualizationType visType = razQuery.getVisualizationType();
				// The visualization type is mapped to the chart format used to shape the rows;
				// only UNKNOWN is recorded as the type applied in the graph engine.
				String chartType = ChartUtil.getZohoChartsFormat(visType);
				if(visType != null && visType == VisualizationType.UNKNOWN) {
					razQuery.setVisualizationTypeAppliedInGraphEngine(visType);
				}
				String narration =razQuery.getInterpretedQuery();
				JSONObject visJSON = ResultSetToChartData.convertSQLResultSetToChartData(aqlQuery, rs, chartType);

				// The interpreted query text is stored under narration beside the chart data.
				visJSON.put("narration", narration);

				visJSONArr.put(visJSON);

			}catch(Exception e){
				LOGGER.log(Level.SEVERE, "Exception occured", e);


			}finally{
				
				if(rs != null ) {
					
				rs.close();
				}
				if(conn != null) {
					conn.close();
				}
				if(stmt != null) {
					stmt.close();
				}
			}

		}
		visJSONArr.toString();

		return visJSONArr.toString();

	}


	/**
	 * Package-private so SQLRAZCMDLineDemo builds the same four keys, dbName, dbURL, username and
	 * password, for DBQueryFactory.
	 */
	static Properties getProperties(String dbname) {
		
		Properties connectionProperties=new Properties();
		
		connectionProperties.put("dbName",dbname);
		connectionProperties.put("dbURL",SetupRAZAQL.getDbURL());
		connectionProperties.put("username",SetupRAZAQL.getUserName());
		connectionProperties.put("password",SetupRAZAQL.getPassword());
		
		return connectionProperties;
		
	}


	/**
	 * Unlike the SQL path in interpret, there is no per-query catch, so any failure aborts the
	 * whole call and nothing partial is returned.
	 */
	private static String interpretForAQL(String query, String dbName) throws Exception {
		
		Long dbID=getDBID(dbName);

		Properties connectionProperties=getProperties(dbName);

		DBQueryFactory.setConnectionProperties(connectionProperties);
		
		
		RAZEngine razEngine = new RAZEngine(dbID, true);
		razEngine.interpret(query,null);
		RAZQuery[] razQueries = razEngine.getQueries();

		DBQuery dbQuery = DBQueryFactory.getDBQuery(DBQueryType.SQL_QUERY);
		
		AQLQueryExtractor aQLQueryExtractor=null;
		JSONArray resultArray = new JSONArray();
		for(RAZQuery razQuery: razQueries) {

			 aQLQueryExtractor = new AQLQueryExtractor(razQuery,dbID,null);
			
		
			AQLQuery aQLQuery = aQLQueryExtractor.getAQLQuery();
			// The 100-row cap is set before the AQL JSON and the SQL are built from this AQLQuery.
			aQLQuery.setDataFetchLimit(100L);
			
			JSONObject aqlJSONObject=AQLJSONUtils.getALQinJSON(aQLQuery,dbID);

			// The SQL comes from the DBQuery for SQL_QUERY; fetchData runs it to get a
			// DataProvider, which getAQLData turns into JSON.
			String sqlQuery = dbQuery.getQuery(aQLQuery,dbID,null);

			DataProvider dp=dbQuery.fetchData(sqlQuery);

			JSONArray data=AQLJSONUtils.getAQLData(dp);
			
			// Each result pairs one query's AQL JSON with its data, in the order the engine
			// returned the queries.
			JSONObject result=AQLJSONUtils.getAQLandData(aqlJSONObject,data);
			
			
			resultArray.put(result);

		}
		

		return resultArray.toString();


	}
	
}
