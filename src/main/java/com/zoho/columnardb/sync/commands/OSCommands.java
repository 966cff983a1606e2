/*
 * Declares how each platform spells the command lines the sync process runs. Every method returns
 * one complete command string; ScriptUtil picks one implementation at class load and passes its
 * strings to Runtime.exec.
 */
package com.zoho.columnardb.sync.commands;

public interface OSCommands {
	
	    public String getSysModDBCommand();
		
		public String getOptimizeCommand();
		
		/**
		 * The flag selects how backslashes are handled during the load; implementations may ignore
		 * it.
		 */
		public String getLoadScriptCommand(String table, String sourceFile, boolean isLoadWithoutBackslashEscape);
		
		public String getSyncedFilesCleanerCommand();
		
		public String getFindAndDeleteCommand(String filePath);
		
		public String getFindAndDeleteWithPrefixCommand(String prefix);
		
		public String getCleanUpDiskCommand();
		
		public String getFileMergeCommand(String fileName);
		
		public String getX100TableDeleteCommand(String tableId, String x100TableName);
		
		public String getSedCommandToReplaceTimezone(String fileName);
		
		public String getSedCommandToReplaceInvalidDateTime(String tableName,String fileName);
}
