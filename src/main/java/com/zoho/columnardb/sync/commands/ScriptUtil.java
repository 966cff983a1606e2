/*
 * Picks the OS command set once at class load and runs command strings as child processes,
 * collecting their output. executeCommandTask starts the process, reads stdout and stderr on two
 * daemon threads into one buffer, waits up to a configurable number of minutes, and turns a
 * nonzero exit into an exception unless told to ignore it.
 */
package com.zoho.columnardb.sync.commands;

import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.exception.TableStructureModifiedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.SystemUtils;

public class ScriptUtil {
	
	private static final Logger LOGGER = Logger.getLogger(ScriptUtil.class.getName());
	private static OSCommands command = null;
	static {
		// Linux commands are the default; they are replaced only when running on Windows.
		command = new LinuxCommands();
		
		if(SystemUtils.IS_OS_WINDOWS) {
			command = new WindowsCommands();
		}
	}
	public static OSCommands getOSScript() {
		return command;
	}
	
	public static boolean executeX100TableDeleteCommandTask(String tableId, String x100TableName) throws Exception
	{
		String deleteX100Table = command.getX100TableDeleteCommand(tableId, x100TableName);
		return executeCommandTask(deleteX100Table);
	}
    public static boolean executeCommandTask(String commandTask) throws Exception
    {
        // Both flags false: any nonzero exit throws a RuntimeException.
        return executeCommandTask(commandTask, false, false);
    }

    public static boolean executeSyncedFilesDeleteStartupTask()
    {
    	try {
    		String cleanupCommandTask = command.getFindAndDeleteCommand(ChangeDataController.destinationFileDir);
    		// ignoreScript is true, so a nonzero exit still returns true; only an exception while
    		// starting or waiting yields false.
    		return executeCommandTask(cleanupCommandTask, false, true);
    	}
    	catch(Exception ex) {
    		return false;
    	}
    }
	
	public static boolean executeCommandTask(String commandTask, boolean throwTableStructModifiedExcep, boolean ignoreScript) throws Exception
	{
		String line = null;
		StringBuilder sb = new StringBuilder();
		long start = System.currentTimeMillis();
		// Runtime.exec(String) splits the command on whitespace and runs it without a shell.
		Process p = Runtime.getRuntime().exec(commandTask);
		// Both streams are read at once so the child cannot block on a full output pipe while we
		// wait.
		Thread outDrain = drain(p.getInputStream(), sb);
		Thread errDrain = drain(p.getErrorStream(), sb);
		// Timeout is read in minutes from script.process.runtime.mins, default 60; a non-numeric
		// value throws NumberFormatException.
		boolean status = p.waitFor(Long.valueOf(System.getProperty("script.process.runtime.mins","60")), TimeUnit.MINUTES);	
		if(status)
		{
			// Joining after exit guarantees sb holds all output before it goes into a message.
			outDrain.join();
			errDrain.join();
		}
		// After a timeout the process is still running, so exitValue throws
		// IllegalThreadStateException, which propagates to the caller.
		if(p.exitValue() != 0 && !ignoreScript)
		{
			// A nonzero exit is reported as TableStructureModifiedException only when the caller
			// asks for it and the data cache engine is off.
			if(throwTableStructModifiedExcep && !ChangeDataController.isDataCacheEngine)
			{
					throw new TableStructureModifiedException("Table Structure Got Modified Without Proper DDL Meta Update", "The exit value is "+p.exitValue()+"\n"+sb.toString()+" for cmd ::"+commandTask);
			}
			throw new RuntimeException("Shell command "+commandTask+" Exited... The exit value is "+p.exitValue()+"\n status is "+status +"\n"+sb.toString());
		}
		LOGGER.log(Level.INFO, "shell command {0} executed successfully in {1} millis, exit status {2}", new Object[]{commandTask,(System.currentTimeMillis()-start), String.valueOf(status)});
		return true;
	}

	private static Thread drain(InputStream in, StringBuilder sb)
	{
		Thread t = new Thread(() -> {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
				String l;
				while ((l = reader.readLine()) != null) {
					// Both reader threads append to the same builder, so each line is added under
					// its lock; lines from the two streams may interleave.
					synchronized (sb) {
						sb.append(l).append("\n");
					}
				}
			} catch (IOException e) {
				LOGGER.log(Level.FINE, "stream read ended", e);
			}
		});
		// Daemon threads do not keep the JVM alive if a stream never closes.
		t.setDaemon(true);
		t.start();
		return t;
	}
}
