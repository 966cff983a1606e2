/*
 * Builds Unix command lines that run sh scripts found in ChangeDataController.scriptDir, or find
 * for file deletion. Arguments are joined with single spaces and are not quoted, so each value
 * must be free of whitespace. On the Postgres engine the cleanup and merge scripts come from the
 * cstorescripts/ subdirectory.
 */
package com.zoho.columnardb.sync.commands;

import com.zoho.columnardb.controller.vw.ChangeDataController;

public class LinuxCommands implements OSCommands {
	
	@Override
	public String getSysModDBCommand() {
		return "/bin/sh "+ChangeDataController.scriptDir+"sysmod.sh";
	}
	
	@Override
	public String getOptimizeCommand() {
	    return "/bin/sh " + ChangeDataController.scriptDir + "optimize.sh";
	}

	@Override
	public String getLoadScriptCommand(String table, String sourceFile, boolean isLoadWithoutBackslashEscape) {
		// The flag picks loadscript_without_slash.sh instead of loadscript.sh; both receive
		// database, table and source file in that order.
		if(isLoadWithoutBackslashEscape) {
			return "/bin/sh "+ChangeDataController.scriptDir+"loadscript_without_slash.sh "+ChangeDataController.colDBDatabase+" "+table+" "+sourceFile;
		}
		else {
			return "/bin/sh "+ChangeDataController.scriptDir+"loadscript.sh "+ChangeDataController.colDBDatabase+" "+table+" "+sourceFile;
		}
	}

	@Override
	public String getSyncedFilesCleanerCommand() {
		String scriptCmd = "";
		if(ChangeDataController.isPostgresEngine) {
			scriptCmd =  "cstorescripts/";
		}
		return "/bin/sh "+ChangeDataController.scriptDir+scriptCmd+"cleanupSyncedFiles.sh";
	}

	@Override
	public String getFindAndDeleteCommand(String filePath) {
		// Deletes every regular file under filePath at any depth and leaves the directories in
		// place.
		return "find " + filePath + " -type f -delete";
	}

	@Override
	public String getFindAndDeleteWithPrefixCommand(String prefix) {
		// The -path pattern is sourceFileDir + prefix + "*": with prefix t1_ it deletes regular
		// files whose whole path starts with sourceFileDir followed by t1_.
		return "find " + ChangeDataController.sourceFileDir + " -path " + ChangeDataController.sourceFileDir + prefix + "* -type f -delete";
	}
    
	@Override
	public String getCleanUpDiskCommand() {
		String scriptCmd = "";
		if(ChangeDataController.isPostgresEngine) {
			scriptCmd =  "cstorescripts/";
		}
		return "/bin/sh " + ChangeDataController.scriptDir + scriptCmd + "cleanupDisk.sh";
	}

	@Override
	public String getFileMergeCommand(String fileName) 
	{
		String cmd = "/bin/sh "+ChangeDataController.scriptDir;
		if(ChangeDataController.isPostgresEngine) {
			cmd = cmd + "cstorescripts/";
		}
		cmd = cmd + "merge_source_files.sh "+fileName;
		return cmd;
    }
	
	@Override
	public String getX100TableDeleteCommand(String tableId, String x100TableName) {
		return "/bin/sh "+ChangeDataController.scriptDir+"deleteX100Table.sh "+tableId+" "+x100TableName;
	}
	
	@Override
	public String getSedCommandToReplaceTimezone(String fileName) {
	    return "/bin/sh "+ChangeDataController.scriptDir+"replaceTimezonevalue.sh "+fileName;
	}

	@Override
	public String getSedCommandToReplaceInvalidDateTime(String tableName,String fileName) {
	    // Runtime.exec splits on whitespace, so the double space before the table name adds no
	    // empty argument.
	    return "/bin/sh "+ChangeDataController.scriptDir+"replaceInvalidDateTimevalue.sh  "+tableName + " "+fileName;
	}
}
