/*
 * Copies rows from an open source ResultSet into a destination through a JDBC PreparedStatement
 * batch. batchUpdate reads rows on the caller's thread into arrays of batchSize rows and hands
 * each full array to the ParallelConsumer queue. The loader thread then binds, executes and clears
 * the batch for each array. srcRs must already be positioned on its first row, because the
 * do-while loop reads a row before calling next().
 */
package com.zoho.columnardb.controller.vw.load;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLWarning;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ParallelLoader extends ParallelConsumer
{
	public static final Logger LOGGER = Logger.getLogger(ParallelLoader.class.getName());
	/**
	 * Read from a system property, defaulting to 25000 rows per batch.
	 */
	int batchSize = Integer.getInteger("zdb.columnardb.loader.batch.size", 25000);
	PreparedStatement pstmt;
	Connection destCon;
	ResultSet srcRs;
	int colCount;
	private String requestThreadId="";
	public ParallelLoader(PreparedStatement pstmtArg, ResultSet srcRsArg, int colCountArg)
	{
		super("JDBC Loader");
		pstmt = pstmtArg;
		srcRs = srcRsArg;
		colCount = colCountArg;
	}
	
	/**
	 * Example with batchSize 25000 and 60000 rows: two full arrays are queued, and the remaining
	 * 10000 rows go to addLastProduce, giving 60000. Fewer than 25000 rows in total are loaded
	 * synchronously on this thread.
	 */
	public int batchUpdate() throws Exception
	{
		int curBatchCount=0;
		int totalRowCount=0;
		Object[][] data = new Object[batchSize][];
		
		do
		{
		
			Object row[] = data[curBatchCount++] = new Object[colCount];
			for(int i=1; i<=colCount; i++)
		      {
		        row[i-1] = srcRs.getObject(i);
		      }
			
			//load to col db
			if((curBatchCount % batchSize) == 0)
			{
				totalRowCount += curBatchCount;
				
				addNewProduce(data);
				
				// Allocates a new array because the previous one now belongs to the queue and the
				// loader thread.
				data = new Object[batchSize][];
		    	  
				curBatchCount = 0;
			}
		
		} while (srcRs.next());
		
		if(curBatchCount != 0)
		{
			totalRowCount += curBatchCount;
			
			addLastProduce(data);
		}
		
		//signals the consumer thread that no more data follows
		finished();
		
		return totalRowCount;
	}
	
	@Override
	public void consume(Object data) throws Exception
	{
		loadBatchToColDB((Object[][])data);
	}
	
	@Override
	public void dataFinished() throws Exception 
	{
		
	}
	
	private void loadBatchToColDB(Object[][] data) throws Exception
	{
		//executing the actual sql queries here 
	    for (int r = 0; r<data.length;r++)
		{
			Object[] row = data[r];
			
			// A partial last batch leaves empty slots at the end of the array, so the first null
			// marks the end of the data.
			if(row == null)
			{
				break;
			}
	      for (int c=0;c<row.length;c++)
		  {
	        pstmt.setObject(c+1, row[c]);
	      }
	      pstmt.addBatch();
	    }
	    // Only entries equal to EXECUTE_FAILED are logged by printBatchResults; every other count
	    // is ignored.
	    int[] batchCounts = pstmt.executeBatch();
	    printBatchResults(batchCounts);
	    pstmt.clearBatch();
	    // (writeBatchCount - 1) * batchSize is the number of rows written before this batch.
	    log("Rows added :" + batchCounts.length + "," + (writeBatchCount - 1) * batchSize + ", " + writeBatchCount);
	    SQLWarning warn = pstmt.getWarnings();
	    if(warn != null) {
	    	log("Warning: " + warn.getMessage());
	    }
	    else {
	    	log("No warning");
	    }
	}
	
	private static void printBatchResults(int[] results) {
	    if (results.length==0) {
	      log("No batch results!");
	      return;
	    }
	    for (int i = 0; i < results.length; i++) {
	      switch (results[i]) {
	        case java.sql.Statement.EXECUTE_FAILED:
	          log("Batch ["+i+"]: EXECUTE FAILED");
	          break;
	      }
	    }
	}

	@Override
	public void exec(String cmd, boolean ignoreException) throws Exception {
		// not used by the JDBC loader
	}
	
	private static void log(Object msg)
	{
		LOGGER.log(Level.INFO, msg.toString());
	}

	public void setThreadId(String requestThreadId) {
		this.requestThreadId=requestThreadId;
	}

	@Override
	public String getThreadId() {
		return requestThreadId;
	}

}
