/*
 * Runs a PostgreSQL COPY ... TO query through the driver's CopyManager into a local file, and runs
 * external commands, failing when a command exits non-zero. The connection passed to copyOut must
 * be a PostgreSQL BaseConnection, or the cast throws ClassCastException. exec drains stdout on a
 * background thread and collects stderr into an <ERROR>...</ERROR> string, which becomes the
 * exception message on failure.
 */
package com.zoho.columnardb.controller.vw.load;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class OnPremiseRowStoreFetcherAndLoader 
{
	public static final Logger LOGGER = Logger.getLogger(OnPremiseRowStoreFetcherAndLoader.class.getName());
	
	/**
	 * Returns the row count the driver reports for the COPY. The writer is closed in finally, so
	 * the file handle is released even when the copy throws.
	 */
	public static long copyOut(Connection conn, String fileName, String query) throws Exception
	{
		FileWriter fw = null;
		long rowCount=0;
        try
        {
            CopyManager cm = new CopyManager ((BaseConnection)conn);
            fw = new FileWriter(fileName);
            rowCount = cm.copyOut(query,fw);
            log("Rows written to file is :: "+rowCount);
        }
        finally
        {
            if (fw != null)
            {
                try
                {
                    fw.close();
                }
                catch (Exception e)
                {
                	// A close failure is only printed, so it cannot replace the copy's own
                	// exception or its row count.
                	e.printStackTrace();
                }
            }
        }
        return rowCount;
	}
	
	public static void exec(String cmd) throws IOException, InterruptedException
	{
		exec(cmd,false);
	}
	
	/**
	 * With ignoreError true a non-zero exit is silent, but stderr is still read to the end so the
	 * process can finish.
	 */
	public static void exec(String cmd, boolean ignoreError) throws IOException, InterruptedException
	{
    	log(cmd);
    	// Runtime.exec(String) splits the command on whitespace and runs it without a shell, so
    	// quotes, pipes and redirections in cmd are not interpreted.
    	Process p = Runtime.getRuntime().exec(cmd);
    	new Thread(() -> { try { p.getInputStream().transferTo(OutputStream.nullOutputStream()); } catch (IOException e) { } }).start();
	    InputStream stderr = p.getErrorStream();
	    InputStreamReader isr = new InputStreamReader(stderr);
	    BufferedReader br = new BufferedReader(isr);
	    String line = null;
	    StringBuilder errorBuilder=new StringBuilder("<ERROR>");
	    // Stderr is drained before waitFor, because a process that fills its error pipe would
	    // otherwise block forever. Stdout is read and dropped on a thread of its own for the same reason.
	    while ((line = br.readLine()) != null)
	    {
	    	errorBuilder.append(line);
	    }
    	errorBuilder.append("</ERROR>");

    	p.waitFor();
    	if(p.exitValue() != 0 && !ignoreError) 
    	{
    		throw new RuntimeException("The exit value is "+p.exitValue()+"\n"+errorBuilder.toString());
    	}
	}
	
	private static void log(Object msg)
	{
		LOGGER.log(Level.INFO, msg.toString());
	}
}
