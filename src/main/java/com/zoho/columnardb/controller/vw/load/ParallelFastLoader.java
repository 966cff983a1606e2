/*
 * Loads numbered text files into a column store table, one file per Integer count that the
 * ParallelConsumer loader thread consumes. exec(count) chooses a route: on the Postgres engine a
 * shell script and a COPY-from-file query, otherwise a copy vwload query in a transaction or an OS
 * load script. Loads that fail on date/time values or on structure changes are retried with SED
 * types 1 to 4, and the type that worked is stored as SED_DATE in SyncMetaDataCache. Values too
 * long for a varchar increase EXTRA_VARCHAR_SIZE. Table details, thread id and flags must be set
 * before the first batch, because file names and queries are built from them.
 */
package com.zoho.columnardb.controller.vw.load;

import com.adventnet.zoho.db.sas.ZDBSQLException;
import com.zoho.columnardb.admin.SyncQueueCleanupUtil;
import com.zoho.columnardb.controller.framework.ColStoreTransAdapter;
import com.zoho.columnardb.controller.framework.ColStoreTransHandler;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.SyncMetaDataCache;
import com.zoho.columnardb.sync.commands.ScriptUtil;
import com.zoho.columnardb.sync.exception.TableStructureModifiedException;
import com.zoho.reports.framework.common.Task;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.io.File;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.util.PSQLException;

public class ParallelFastLoader extends ParallelConsumer{
    public static final Logger LOGGER = Logger.getLogger(ParallelFastLoader.class.getName());

    private String tableName;
    private Long tableId;
    private String requestThreadId = "";
    private boolean isLoadWithoutBackSlashEscaping = false;
    private boolean isFileGeneratedFromPostgres = false;
	private boolean isTruncateAndLoad = false;
	private boolean isTransactionNeeded = false;
    
    public ParallelFastLoader()
    {
    	super("FastLoader");
    }

    /**
     * The file is deleted only after its route succeeds. When a route throws, the file stays
     * behind for removeFailedSyncFiles.
     */
    public void exec(int count) throws Exception
	{
    	SyncQueueCleanupUtil.throwErrorifSyncQueueCleanupInProgress();

    	if(ChangeDataController.isPostgresEngine)
		{
    		if(!tableName.contains("_delete")) 
    		{
    			ScriptUtil.executeCommandTask("/bin/sh "+ChangeDataController.scriptDir+"cstorescripts/removeslash.sh  "+ getFileName(count) +"  "+ChangeDataController.destinationFileDir+"TEMP_"+getFileNameWithoutDir(count));
    		}			
			loadIntoColStore(count);
		}
    	else
    	{
			if (isFileGeneratedFromPostgres)
			{
				ScriptUtil.executeCommandTask(ScriptUtil.getOSScript().getSedCommandToReplaceTimezone(getFileNameWithoutDir(count)));
			}

			// The property defaults to the value of isDataCacheEngine. For example, with the
			// property unset on a data cache engine, the copy vwload route is taken.
			if (Boolean.valueOf(System.getProperty("coldb.sync.use.copy.vwload", String.valueOf(ChangeDataController.isDataCacheEngine))))
			{
				loadDataViaCopyVWLoad(count);
			}
			else
			{
				// On this route the truncation runs on its own adapter, outside any transaction,
				// before the script load.
				truncateTableIfCacheEngine(new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
				loadIntoColStore(count);
			}
    	}
		new File(getFileName(count)).delete();
	}

	/**
	 * Uses the stored SED type when tableId is known, otherwise none. A varchar overflow (state
	 * 22001) always ends in an exception from handleExceptionForExtraVarchar. A structure change
	 * or date/time range error (state 22008) gets the SED retries. The original exception is
	 * rethrown if those retries fail.
	 */
	private void loadIntoColStore(int count) throws Exception
	{
		Integer sedType = null;
		if (tableId != null) {
			sedType = SyncMetaDataCache.getInstance().getLoadProp(tableId, "SED_DATE");
		}
		try
		{
			loadIntoColStore(count, sedType); // load existing
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while loading data into col store table :: ", e);
			if (e instanceof ZDBSQLException && ((ZDBSQLException) e).getSQLState().equals("22001") && e.getCause().getMessage().contains("value too long for type character varying"))
			{
				handleExceptionForExtraVarchar(e);
			}
			else if ((e instanceof TableStructureModifiedException && e.getMessage().equals("Table Structure Got Modified Without Proper DDL Meta Update")) || (e instanceof ZDBSQLException && ((ZDBSQLException) e).getSQLState().equals("22008") && e.getCause().getMessage().contains("date/time field value out of range")))
			{
				if (!loadWithSEDModifications(tableId, count, sedType)) // SED Modifications
				{
					throw e;
				}
			}
			else
			{
				throw e;
			}
		}
	}

	/**
	 * SED type can have the values 1,2,3,4,-1
	 * -1 indicates that direct load is not possible
	 */
	private boolean loadWithSEDModifications(Long tableId, int count, Integer oldSEDType) throws Exception
	{
		// The stored type decides the retry. With no stored type, types 1, 2 and 3 are tried in
		// order. A stored 1 means no retry. Any other stored value tries only type 4, and a
		// failure becomes -1. For example, a stored 2 followed by a 22008 error tries type 4; if
		// that succeeds, SED_DATE becomes 4 and later loads start with 4. The result is stored
		// unless tableId is null.
		int newSedType;
		if (oldSEDType == null)
		{
			newSedType = checkForSEDModifications(count);
		}
		else if (oldSEDType == 1)
		{
			return false;
		}
		else
		{
			newSedType = 4;
			try
			{
				loadIntoColStore(count, newSedType);
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "Exception while loading data with modifications type :: {0}", newSedType);
				newSedType = -1;
			}
		}

		if (tableId != null) {
			SyncMetaDataCache.getInstance().updateProp(tableId, "SED_DATE", newSedType);
		}

		return newSedType != -1;
	}

	/**
	 * Tries for all the type of sed modifications types
	 */
	private int checkForSEDModifications(int count)
	{
		// The first type that loads is returned. Failures are only logged, and -1 is returned when
		// all three fail.
		for (int i : Arrays.asList(1, 2, 3))
		{
			LOGGER.log(Level.INFO, "Trying with data modifications. Type :: {0}", i);

			try
			{
				loadIntoColStore(count, i);
				return i;
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "Exception while loading data with modifications type :: {0}", i);
			}
		}

		return -1;
	}

	private void loadIntoColStore(int count, Integer type) throws Exception
	{
		// The type becomes a trailing script argument after a space; a null type adds nothing.
		String sedType = type != null ? " " + type : "";
		if (ChangeDataController.isPostgresEngine)
		{
			// Runs removeslash.sh with three arguments: the source path, a TEMP_ path in the
			// destination directory, and the optional type. The COPY query then runs with the
			// original file name.
			ScriptUtil.executeCommandTask("/bin/sh " + ChangeDataController.scriptDir + "cstorescripts/removeslash.sh  " + getFileName(count) + "  " + ChangeDataController.destinationFileDir + "TEMP_" + getFileNameWithoutDir(count) + sedType,true,false);
			executeUpdate(count);  //NO I18N
		}
		else
		{
			ScriptUtil.executeCommandTask(ScriptUtil.getOSScript().getLoadScriptCommand(tableName, getFileNameWithoutDir(count), isLoadWithoutBackSlashEscaping) + sedType, true, false);
		}
	}

	private void handleExceptionForExtraVarchar(Exception e) throws Exception
	{
		if (ChangeDataController.isPostgresEngine)
		{
			// The table id is parsed from the table name by stripping "T_", "_temp" and "_insert",
			// so "T_123_temp" gives 123. Any other suffix makes parseLong throw.
			long tableId = Long.parseLong(tableName.replace("T_", "").replace("_temp", "").replace("_insert", ""));
			Integer extraVarcharSize = SyncMetaDataCache.getInstance().getLoadProp(tableId, "EXTRA_VARCHAR_SIZE");
			// The size grows 100, 150, and so on up to 750. From 750 the next step would be 800,
			// which exceeds the limit, so the original exception is rethrown.
			int newExtraVarcharSize = extraVarcharSize != null ? extraVarcharSize + 50 : 100;
			if (newExtraVarcharSize > 750)
			{
				throw e;
			}
			SyncMetaDataCache.getInstance().updateProp(tableId, "EXTRA_VARCHAR_SIZE", newExtraVarcharSize);
		}
		// Reached whenever the limit was not hit, so this method never returns normally.
		throw new TableStructureModifiedException("value too long for type character varying", e);
	}

	public void loadDataViaCopyVWLoad(int count) throws Exception
	{
		// Replaces invalid date/time values in the file with sed before it is copied.
		ScriptUtil.executeCommandTask(ScriptUtil.getOSScript().getSedCommandToReplaceInvalidDateTime(tableName, getFileNameWithoutDir(count)),false,false);
		String queryName = isLoadWithoutBackSlashEscaping ? "VW_COPYFROMFILE_NOESCAPE" : "VW_COPYFROMFILE_ESCAPE";
		String qry = QueryUtil.getSQLString(queryName, new Object[][]{{"TABLENAME", tableName}, {"FILENAME", getFileNameWithoutDir(count)}, {"DIR", ChangeDataController.destinationFileDir}});

		ColStoreTransHandler.INST.invokeInTransaction(new Task()
		{
			@Override
			public Object execute(Object callBackData) throws Exception
			{
				Adapter colStoreTransAdapter = new ColStoreTransAdapter(ChangeDataController.colDBServerIpCred, TransactionOption.EXISTING_OR_CREATE_TXN);
				// The truncation and the copy use the same transactional adapter, so they run in
				// one transaction.
				truncateTableIfCacheEngine(colStoreTransAdapter);
				int rows = SQLQueryAPI.executeUpdate(qry, colStoreTransAdapter);
				LOGGER.log(Level.INFO, "rows updated via copy vwload :{0}", rows);
				return null;
			}
		}, null);
	}

	public void executeUpdate(int count) throws Exception
    {
		// The transactional flag only decides whether the same load runs inside a
		// ColStoreTransHandler transaction or on a plain adapter.
		if (isTransactionNeeded)
		{
			ColStoreTransHandler.INST.invokeInTransaction(new Task() {
				@Override
				public Object execute(Object callBackData) throws Exception
				{
					executeUpdate(count, new ColStoreTransAdapter(ChangeDataController.colDBServerIpCred, TransactionOption.EXISTING_OR_CREATE_TXN));
					return null;
				}
			}, null);
		}
		else
		{
			executeUpdate(count, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
		}
    }

    public void executeUpdate(int count, Adapter colStoreAdapter) throws Exception
    {
        try
        {
            String queryName="CopyFromFile";
            if(ChangeDataController.isOnPremiseBuild)
            {
                queryName = "CopyFromFile_WithEscaping";
            }

			truncateTableIfCacheEngine(colStoreAdapter);
            String qry = QueryUtil.getSQLString(queryName, new Object[][]{{"TABLENAME", tableName}, {"FILENAME", getFileName(count)}});
            SQLQueryAPI.executeUpdate(qry, colStoreAdapter);
        }
        catch (ZDBSQLException e)
        {
            Throwable cause = e.getCause();
            if (cause != null && cause instanceof PSQLException)
            {
                PSQLException ex = (PSQLException) cause;
                // This message must stay identical to the one compared in loadIntoColStore. It is
                // what sends a column-count mismatch into the SED retry path.
                if (ex.getSQLState().equals("22P04") && ex.getMessage() != null && ex.getMessage().contains("ERROR: extra data after last expected column"))
                {
                    throw new TableStructureModifiedException("Table Structure Got Modified Without Proper DDL Meta Update", e);
                }
            }
            throw e;
        }
    }

	public void truncateTableIfCacheEngine(Adapter colStoreAdapter) throws Exception
	{
		// Truncates only when truncate-and-load was requested and the engine is a data cache
		// engine. The query name depends on the engine type.
		if (isTruncateAndLoad && ChangeDataController.isDataCacheEngine) {
			String queryName = ChangeDataController.isPostgresEngine ? "TruncateTable" : "VWTruncateTable";
			SQLQueryAPI.executeUpdate(QueryUtil.getSQLString(queryName, new Object[][] { { "TABLENAME", tableName } }), colStoreAdapter);
		}
	}
    
    public void exec(String cmd) throws Exception
	{
		exec(cmd,false);
	}
    
	@Override
	public void exec(String cmd, boolean ignoreException) throws Exception 
	{	
		ScriptUtil.executeCommandTask(cmd, false,ignoreException);
	}
	
	public String getFileName(int count)
	{
		return (ChangeDataController.destinationFileDir + getFileNameWithoutDir(count));
	}

	public String getFileNameWithoutDir(int count)
	{
		// Builds the name instanceID_prefix_count.txt. For example, instance "7", table "T_5" and
		// count 3 give "7_T_5_3.txt" when table names are used for fetching; otherwise the thread
		// id is the prefix.
		String filePrefix=(ChangeDataController.useTablenamesInFileFetch)?tableName:requestThreadId;
		return (ChangeDataController.instanceID + "_" + filePrefix + "_" + count + ".txt");
	}
	
	/**
	 * Removes the files for counts 0 to count - 1. Missing files are skipped, and a failure on one
	 * file is logged without stopping the loop. The final log reports count even if fewer files
	 * existed.
	 */
	public void removeFailedSyncFiles(int count)
	{
		for(int i = 0; i < count ; i++)
		{
			try
			{
				File file = new File(getFileName(i));
				if(file.exists())
				{
					file.delete();
				}
			}
			catch(Exception ex)
			{
				LOGGER.log(Level.SEVERE, "Exception occurred while deleting failed sync files from destination directory");
			}
		}
		LOGGER.log(Level.INFO, "Failed Sync files has been removed from destination directory :: total files :: {0}", count);
	}

	@Override
	public void consume(Object data) throws Exception
	{
		// Each queued item must be an Integer file count; any other type throws
		// ClassCastException.
		exec((Integer)data);
	}
	
	/**
	 * Left empty because each file is loaded and deleted on its own, so there is nothing to flush
	 * at the end.
	 */
	@Override
	public void dataFinished() throws Exception 
	{
	}
	
	public void setTableDetails(String tableName, Long tableId)
	{
		log("Table Name:"+tableName);
		this.tableName=tableName;
		this.tableId=tableId;
	}
	
	private static void log(Object msg)
	{
		LOGGER.log(Level.INFO, msg.toString());
	}
	
	/**
	 * Loads file 1 of table "test" with no table id, using the static ChangeDataController
	 * settings.
	 */
	public static void main(String[] args) throws Exception
	{
		ParallelFastLoader pfl = new ParallelFastLoader();
		pfl.setTableDetails("test", null);
		
		pfl.consume(1);
		
	}
	
	public void setThreadId(String requestThreadId) 
	{
		this.requestThreadId=requestThreadId;
	}
	@Override
	public String getThreadId() 
	{
		return requestThreadId;
	}

	public void setLoadscriptBoolean(boolean bool) {
		this.isLoadWithoutBackSlashEscaping = bool;
	}

	public boolean getLoadscriptBoolean() {
		return this.isLoadWithoutBackSlashEscaping;
	}	
	
	public void setFileGeneratedFromPostgresFlag(boolean isPostgresSource)
	{
		this.isFileGeneratedFromPostgres = isPostgresSource;
	}

	public boolean isFileGeneratedFromPostgres()
	{
		return isFileGeneratedFromPostgres;
	}

	public void setTransactionNeeded(boolean transactionNeeded)
	{
		this.isTransactionNeeded = transactionNeeded;
	}

	public void setTruncateAndLoad(boolean isTruncateAndLoad) {
		this.isTruncateAndLoad = isTruncateAndLoad;
	}
}
