/*
 * Copies numbered data files from a remote host to the local destination directory over SCP, one
 * batch number at a time, and then deletes each remote copy over SSH. consume fetches the file,
 * queues the same batch number on the next consumer if one is set, and only then removes the
 * remote file. dataFinished passes the end-of-data signal on to that consumer. File names are
 * built from the instance ID, the table name or request thread id, and the batch number, and close
 * releases both connections.
 */
package com.zoho.columnardb.controller.vw.load;

import com.zoho.columnardb.admin.SyncQueueCleanupUtil;
import com.zoho.columnardb.controller.framework.ssh.SSHWrapper;
import com.zoho.columnardb.controller.vw.ChangeDataController;

import java.io.Closeable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ParallelScpData extends ParallelConsumer implements Closeable {
	public static final Logger LOGGER = Logger.getLogger(ParallelScpData.class.getName());
	SSHWrapper.ScpWrapper scp;
	SSHWrapper.SshCmdWrapper ssh;
	ParallelConsumer next;
	String requestThreadId = "";
	int sourceDBType = 0;
	String tableName = "";
	public ParallelScpData(int sourceDBType, String hostName, String username, String sshPasswd, String scpPasswd, int timeoutInSecs, ParallelConsumer consumer, String tableName) throws Exception {
		super("Scp Data");
		this.scp = new SSHWrapper.ScpWrapper(hostName, username, scpPasswd, timeoutInSecs);
		this.ssh = new SSHWrapper.SshCmdWrapper(hostName, username, sshPasswd, timeoutInSecs);
        this.next = consumer;
        this.sourceDBType = sourceDBType;
        this.tableName = tableName;
	}
	
	public void consume(Object data) throws Exception {
		SyncQueueCleanupUtil.throwErrorifSyncQueueCleanupInProgress();
		// The data must be an Integer batch number; the same file name is used on both hosts, so
		// the local copy keeps the remote file's name.
		Integer count = (Integer) data;
		scp.getFile(getSourceFileDir()+getFileNameWithoutDir(count.intValue()), ChangeDataController.destinationFileDir+getFileNameWithoutDir(count.intValue()));
		
		if(next != null) {
    		// The next stage gets the batch before the remote file is deleted, so a failing delete
    		// still leaves the batch queued downstream.
    		next.addNewProduce(data);
    	}
		// The path reaches Python as an argument instead of inside its code, so quotes in the path
		// cannot change the Python program.
		ssh.executeCmd("/usr/bin/python -c \"import os,sys; os.remove(sys.argv[1])\" "+shellQuote(getSourceFileDir()+getFileNameWithoutDir(count.intValue())));
	}
	
	/**
	 * For a'b this returns 'a'\''b': close the quoted string, add an escaped quote, then reopen.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	public void dataFinished() throws Exception {
		log("SCP:   data finished called:");
    	if(next != null) {
    		next.finished();
    	}
	}
	
	public void exec(String cmd, boolean ignoreException) throws Exception {
		ssh.executeCmd(cmd);
	}
	
	public void close() {
		scp.close();
		ssh.close();
	}
	
	public String getSourceFileDir(){
		// Types 0 and 3 read from the source directory; every other type reads from the
		// destination directory.
		if (sourceDBType == 0 || sourceDBType==3){
			return ChangeDataController.sourceFileDir;
		}else {
			return ChangeDataController.destinationFileDir;
		}
	}
	public String getFileNameWithoutDir(int count) {
		// With useTablenamesInFileFetch set, instance 7 and table sales give 7_sales_3.txt for
		// batch 3; otherwise the thread id is used, which stays empty until setThreadId is called.
		String filePrefix = ChangeDataController.useTablenamesInFileFetch ?tableName:requestThreadId;
		return ChangeDataController.instanceID+"_" + filePrefix + "_"+count+".txt";
	}
	
	private static void log(Object msg) {
		LOGGER.log(Level.INFO,msg.toString());
	}

	public void setThreadId(String requestThreadId) {
		this.requestThreadId = requestThreadId;
	}
	public String getThreadId(){
		return this.requestThreadId;
	}
}
