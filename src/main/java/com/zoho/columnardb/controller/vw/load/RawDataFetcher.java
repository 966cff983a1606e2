/*
 * Dumps the result of one source query into a single data file, numbered 1, and hands that number
 * to a ParallelConsumer. produce runs the dump on a separate thread and waits up to the time in
 * the system property data.cache.query.fetch.max.time, 300 seconds by default. If the thread is
 * still running, the source session is killed using the connection id the thread fetched first,
 * and QueryKilledException is thrown. The dump method depends on the engine type: 0 uses SELECT
 * INTO OUTFILE, 1 either streams rows to a CSV file or runs a named copy query plus a merge
 * command, and others run a named copy-to-file query. start runs produce and then tells the
 * consumer this was the last batch and that data is finished.
 */
package com.zoho.columnardb.controller.vw.load;

import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.zoho.columnardb.controller.framework.ColDBServerIpCred;
import com.zoho.columnardb.controller.framework.ReUseRowStoreAdapter;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.commands.ScriptUtil;
import com.zoho.columnardb.sync.exception.QueryKilledException;
import com.zoho.reports.framework.query.DefaultRSHandlers;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.QuoteMode;

public class RawDataFetcher {
	public static final Logger LOGGER = Logger.getLogger(RawDataFetcher.class.getName());
	/**
	 * Rows are indexed by dbSourceEngineType, so it must be 0 to 3; column 0 names the query that
	 * returns the current connection id, and column 1 names the kill query. Types 2 and 3 share
	 * their entries.
	 */
	private static final String[][] QUERY_NAMES = {
        {"MySQL_Connection", "MySQL_Kill"},
        {"VW_Connection", "VW_Kill"},
        {"PG_Connection", "PG_Kill"},
        {"PG_Connection", "PG_Kill"}
    };
	
	String queryString;
	ReUseRowStoreAdapter userDataAdapter;
	String requestThreadId;
	ParallelConsumer consumer;
	boolean isFinished;
	long rowsWritten;
	int dbSourceEngineType;
	String tableName; 
	/**
	 * The batch number used in the file name; it stays 0 until produce sets it.
	 */
	int count;
	public RawDataFetcher(int dbSourceEngineType, String queryString, String requestThreadId, ParallelConsumer consumer, ReUseRowStoreAdapter userDataAdapter, String tableName) {
		this.dbSourceEngineType = dbSourceEngineType;
		this.queryString = queryString;
		this.requestThreadId = requestThreadId;
		this.consumer = consumer;
		this.userDataAdapter = userDataAdapter;
		this.tableName = tableName;
	}
	
	public Object produce() throws Exception {
		// Only one batch is written, and it is always numbered 1.
		this.count = 1;
		// Integer.getInteger reads the timeout in seconds from a system property; it is turned
		// into milliseconds when the wait starts.
		this.rowsWritten = writeDataToFile(this.count, Integer.getInteger("data.cache.query.fetch.max.time",300).intValue());
		this.isFinished = true;
		// This is never null, so start always hands the batch to the consumer.
		return this.count;
	}
	
	public long start() throws Exception{
		Object data;
		
		data = produce();
		
		// Both calls are reached only if produce returned, so a timeout or a dump failure leaves
		// the consumer without a last batch or a finished signal.
		if(data != null) {
			consumer.addLastProduce(data);
			if(isFinished){
				consumer.finished();
			}
		}
		
		return rowsWritten;
	}
	
	/**
	 * Runs on the worker thread. It deletes any leftover file first because MySQL's INTO OUTFILE
	 * refuses to overwrite an existing file.
	 */
	private int writeDataToFile(int count) throws Exception {
		int rowsRead=0;
		long millis = System.currentTimeMillis();
		String fileName = getFileName(count);
		String fileNameWithDir = getSourceFileDirectory() + fileName;
		
		removeDataFile(fileNameWithDir);
		
		switch (dbSourceEngineType) {
		case 0:
			//MySQL
			rowsRead=copyFromMySQL(fileNameWithDir);
			break;
		case 1:
			//Vectorwise
			rowsRead=copyFromVectorwise(fileName);
			break;
		default:
			//Postgres
			rowsRead=copyFromPostgres(fileNameWithDir);
			break;
		}

		millis = System.currentTimeMillis() - millis;
		LOGGER.log(Level.INFO, "Time Taken to write into file {0}", millis);
		
		return rowsRead;
	}
	
	/** Remove the data cache file*/
	public void removeDataFile() {
		
		// Uses the current count, so before produce runs this targets the file for batch 0.
		String fileNameWithDir = getSourceFileDirectory() + getFileName(count);
		removeDataFile(fileNameWithDir);
	}
	
	/** Remove the given data cache file*/
	public void removeDataFile(String fileNameWithDir) {
		
		try {
			// Failures are only logged, so a missing file does not stop the dump that follows.
			consumer.exec(getFileRemovalCommand(fileNameWithDir), true);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while deleting the data cache file {0}",e);
		}
	}
	
	/** Get the data cache file removal command*/
	private String getFileRemovalCommand(String fileNameWithDir) {
		String command = "/usr/bin/python -c \"import os,sys; os.remove(sys.argv[1])\" " + shellQuote(fileNameWithDir);
		// With a ParallelFastLoader consumer, the OS script's find-and-delete command replaces the
		// Python removal.
		if(consumer instanceof ParallelFastLoader) {
			command = ScriptUtil.getOSScript().getFindAndDeleteCommand(fileNameWithDir);
		}
		return command;
	}
	
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	/** Get the Data Cache file name for the dumping the source data*/
	private String getFileName(int count) {
		String filePrefix = ChangeDataController.useTablenamesInFileFetch ?tableName:requestThreadId;
		return ChangeDataController.instanceID+"_"+filePrefix+"_"+count+".txt";
	}
	
	/** Get the directory where the Data Cache file should be kept*/
	private String getSourceFileDirectory(){
		// Same mapping as ParallelScpData.getSourceFileDir: types 0 and 3 use the source
		// directory, and types 1, 2 and any others use the destination directory.
		switch (dbSourceEngineType) {
			case 0://MySQL
			case 3://Postgres
				return ChangeDataController.sourceFileDir;
			case 1://Vectorwise
			case 2://Postgres
			default:
				return ChangeDataController.destinationFileDir;
		}
	}
	
	/** Dump the source data into Data Cache file from Source MySQL database*/
	private int copyFromMySQL(String fileName) throws Exception {
		// The path is inserted into the SQL between single quotes; fields are comma-separated and
		// wrapped in double quotes, and each line ends with a newline.
		return SQLQueryAPI.executeSelectIntoOutQuery(queryString + "  into outfile '" +fileName+"' FIELDS TERMINATED BY '\\,' ENCLOSED BY '"+'"'+"' LINES TERMINATED BY '\\n'",userDataAdapter);
	}
	
	/** Dump the source data into Data Cache file from Source VectorWise database*/
	private int copyFromVectorwise(String fileNameWithoutDir) throws Exception {
		String fileNameWithDir = getSourceFileDirectory()+ fileNameWithoutDir;
		int rowCount = 1000;
		
		// The streaming path writes the file from this JVM. The other path has the server write
		// the file and then runs a merge command through the consumer.
		if(consumer instanceof ParallelFastLoader) {
			rowCount = streamResultsAndWriteToCSV(fileNameWithDir);
		} else {
			String query = QueryUtil.getSQLString("CopyFromVectorwise", new Object[][]{{"FILENAME",fileNameWithDir},{"QUERY",queryString}});
			SQLQueryAPI.execute(query, userDataAdapter);
			
			String fileMergeCommand = ScriptUtil.getOSScript().getFileMergeCommand(fileNameWithoutDir);
			consumer.exec(fileMergeCommand, false);
		}
		
		return rowCount;
	}
	
	/** Stream the result rows into a CSV file*/
	private int streamResultsAndWriteToCSV(final String fileNameWithDir) throws Exception {
		File tempFile = null;
		CSVPrinter csvPrinter = null;
		BufferedWriter writer = null;
		// The initial 1000 is replaced by the handler's row count once the query returns.
		int rowsCount = 1000;
		
		try {
			tempFile = new File(fileNameWithDir);
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile.getAbsolutePath())));
			// With NON_NUMERIC quote mode, text values get double quotes and numbers are written
			// bare; the MySQL format writes null as \N.
			CSVFormat format = CSVFormat.MYSQL.withQuote('"').withDelimiter(',').withQuoteMode(QuoteMode.NON_NUMERIC);
			
			csvPrinter = new CSVPrinter(writer, format);
			rowsCount = ((Integer) SQLQueryAPI.executeQuery(this.queryString, new DefaultRSHandlers.CSVFileHandler(writer, csvPrinter, false) {
				@Override
				public Object handleResult(ResultSet rs, Object context) throws Exception {
					ResultSetMetaData rsmd = rs.getMetaData();
					if(needColumns) {
						this.handleResultSetMetaData(rsmd, null);
						this.underlyingWriter.flush();
					}
					//Write data
					int colCount = rsmd.getColumnCount();
					LOGGER.log(Level.INFO, "CSV Write :: Column Count {0}",colCount);
					
					Object obj = null;
					int rowCount = 0;
					String value = null;
										
					while(rs.next()){
						for(int i=1; i<=colCount; i++)
						{
							obj = rs.getObject(i);
							value = null;
							if(obj != null) {
								
								// Going through BigDecimal avoids scientific notation: 1.0E7 is
								// written as 10000000.
								if(obj instanceof Double) { // Handle Scientific format
									value = BigDecimal.valueOf(((Double) obj).doubleValue()).toPlainString();
								} else {
									// Enabled by default; each backslash is doubled, so a\b
									// becomes a\\b, because the regex matches one backslash and
									// the replacement writes two.
									if(Boolean.valueOf(System.getProperty("escape.vw.streaming.results.enable","true")).booleanValue()) {
										value = obj.toString().replaceAll("\\\\","\\\\\\\\");
									} else {
										value = obj.toString();
									}
								}
							}
							this.csvPrinter.print(value);
						}
						
						this.csvPrinter.println();
						rowCount++;
						
						// Flushes every 5000 rows, and once more after the loop for the remainder.
						if(rowCount%5000 == 0) {
							this.underlyingWriter.flush();
							LOGGER.log(Level.INFO, "Rows flushed to CSV file {0}",rowCount);
						}
					}
					this.underlyingWriter.flush();
					
					LOGGER.log(Level.INFO, "CSV File Exported :: Total Rows : {0} : Total columns {1} : ", new Object[]{rowCount,colCount});
					return rowCount;
				}
			},null,userDataAdapter));
		} finally {
			if(csvPrinter!= null) {
				csvPrinter.close();
			}
			if(writer != null) {
				writer.close();	
			}
		}
		
		return rowsCount;
	}
	
	/** Dump the source data into Data Cache file from Source Postgres database*/
	private int copyFromPostgres(String fileName) throws Exception {
		String queryName = "CopyToFile";
		// Type 3 uses the escaping variant of the copy query; type 2 and any other types use the
		// plain one.
		if(dbSourceEngineType == 3) {
			queryName = "CopyToFile_WithEscaping";
		}
		String query = QueryUtil.getSQLString(queryName, new Object[][]{{"QUERYSTRING",queryString},{"FILENAME",fileName}});
		SQLQueryAPI.execute(query, userDataAdapter);
		
		// The copy is done by the database server, so nothing here counts rows.
		return 1000;
	}
	
	/** Dump the source data into Data Cache file */
	private int writeDataToFile(int batchCount, int queryKillTime) throws Exception {
		
		// RunImpl carries the batch number and this fetcher so the worker thread can call
		// writeDataToFile(int).
		RunImpl rImpl = new RunImpl(batchCount, this);
		
		return executeQueryWithThreadKillOpt(rImpl, queryKillTime);
	}
	
	/** Dumping source data to Data Cache file of different source database in a timeout thread with query cancellation*/
	private int executeQueryWithThreadKillOpt (RunImpl rImpl,int queryKillTime) throws Exception{
		
		// The thread starts while this lock is held. run's final notify needs the same lock, so it
		// cannot fire before wait releases the lock. A timeout of 0 would make wait block until
		// notified.
		synchronized(rImpl) {
			Thread thread = new Thread(rImpl);
			thread.start();
			// Example: 300 seconds becomes wait(300000) milliseconds.
			rImpl.wait(queryKillTime * 1000);
		}
		
		// A state still at PROCESSING means the thread did not report back in time, so its session
		// is killed through the id it recorded.
		if(rImpl.state == RunImpl.PROCESSING) {
			KillSession(rImpl.connectionId,userDataAdapter.credForGetConn);
			throw new QueryKilledException("Data Cache Query Killed", "Exceeds the execution time (Timed Out : "+queryKillTime+")");
		} else {
			// Exceptions and Errors are rethrown with their own type; any other Throwable is
			// wrapped in a RuntimeException.
			if(rImpl.state==RunImpl.EXCEPTION) {
				if(rImpl.thrownEx instanceof Exception) {
					throw (Exception) rImpl.thrownEx;
				}
				if(rImpl.thrownEx instanceof Error) {
					throw (Error) rImpl.thrownEx;
				}
				throw new RuntimeException(rImpl.thrownEx);
			}
		}
		
		return rImpl.rowsRead;
	}
	
	/** Query dumping to Data Cache file in a thread*/
	private static class RunImpl implements Runnable {
		/**
		 * Volatile so that the caller sees the state the worker thread sets after the wait ends.
		 */
		private volatile int state = PROCESSING;
		private Throwable thrownEx = null;
		private int rowsRead = 0;
		private static final int PROCESSING = 0,SUCCESS = 1,EXCEPTION=2;
		private int batchCount;
		private RawDataFetcher fetcher;
		/**
		 * Set before the dump starts, so a timeout can kill the session that is running the dump.
		 */
		public volatile String connectionId = null;
		
		RunImpl(int batchCount, RawDataFetcher fetcher) {
			this.batchCount = batchCount;
			this.fetcher = fetcher;
		}
		
		public void run() {
			try {
				// The id query runs through the same adapter as the dump itself.
				String connectionIdQuery = QueryUtil.getSQLString(QUERY_NAMES[fetcher.dbSourceEngineType][0]);
				connectionId = SQLQueryAPI.getFirstValue(connectionIdQuery, fetcher.userDataAdapter).toString();
				this.rowsRead = fetcher.writeDataToFile(this.batchCount);
				LOGGER.log(Level.INFO, "fetching data from source table is finished for {0} ", fetcher.tableName);
				this.state = RunImpl.SUCCESS;
			} catch(Throwable exp) {
				this.thrownEx = exp;
				this.state = RunImpl.EXCEPTION;
			}finally {
				// Taking the lock here waits until the caller is inside wait, then wakes it,
				// whether the dump succeeded or failed.
				synchronized(this) {
					notify();
				}
			}
		}
	}
	
	/** Kill the session running the data cache query on the source database*/
	public int KillSession(String connectionId, DBServerIpCred cred) {
		int res = 0;
		Connection con = null;
		CallableStatement cs = null;
		Statement ps = null;
		try{
			String killQuery = QueryUtil.getSQLString(QUERY_NAMES[dbSourceEngineType][1], new Object[][]{{"CONN_ID", connectionId}} );
			// Type 1 opens a connection to the imadb database, binds the id to a callable
			// statement and returns its update count. Other types run the kill text with the id
			// already substituted and return 1 if it does not throw. Any failure is logged and 0
			// is returned.
			if(dbSourceEngineType == 1) {//VW
				con = ((ColDBServerIpCred)cred).getConnection("imadb");
				cs = con.prepareCall(killQuery);
				cs.setString(1, connectionId);
				res = cs.executeUpdate();
			} else {
				con = cred.getConnection();
				ps = con.createStatement();
				ps.execute(killQuery);
				res = 1;
			}
		}catch(Exception ex){
			LOGGER.log(Level.SEVERE,"Exception while killing data cache query",ex);
		}finally{
			// Each close has its own guard, so a failure closing the statement still lets the
			// connection close.
			if(cs != null) {
				try {
					cs.close();
				} catch (SQLException ex) {
					LOGGER.log(Level.SEVERE,"Exception while closing callablestatement",ex);
				}
			}
			if(ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					LOGGER.log(Level.SEVERE,"Exception while closing preparedstatement",ex);
				}
			}
			if(con != null) {
				try {
					con.close();
				} catch (SQLException ex) {
					LOGGER.log(Level.SEVERE,"Exception while closing connection",ex);
				}
			}
		}
		return res;
	}
}
