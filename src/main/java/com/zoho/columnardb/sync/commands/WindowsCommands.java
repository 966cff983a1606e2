/*
 * Builds Windows command lines, mostly PowerShell calls to .ps1 scripts in
 * ChangeDataController.scriptDir, plus two bare executables. The script path is quoted and the
 * arguments after it are not. Unlike the Linux version, the load ignores the backslash flag and
 * there is no merge command.
 */
package com.zoho.columnardb.sync.commands;

import com.zoho.columnardb.controller.vw.ChangeDataController;

public class WindowsCommands implements OSCommands {

	@Override
	public String getSysModDBCommand() {	
		// No directory is given, so the executable is found through the process's normal program
		// search.
		return "sysmod.exe";
	}

	@Override
	public String getOptimizeCommand() {
	return "OPTIMIZEDB.exe";

	}

	@Override
	public String getLoadScriptCommand(String table, String sourceFile, boolean isLoadWithoutBackslashEscape) {
		// isLoadWithoutBackslashEscape is ignored; loadscript.ps1 is always used.
		return "powershell.exe -ExecutionPolicy RemoteSigned -File \""+ChangeDataController.scriptDir+"loadscript.ps1\" "+ChangeDataController.colDBDatabase+" "+table+" "+sourceFile;
	}

	@Override
	public String getSyncedFilesCleanerCommand() {
		return "powershell.exe -ExecutionPolicy RemoteSigned -File \""+ChangeDataController.scriptDir+"cleanupSyncedFiles.ps1\"";
	}

	@Override
	public String getFindAndDeleteCommand(String filePath) {
		// Removes filePath itself with Remove-Item, with no -Recurse and no restriction to files.
		return "powershell.exe -c \"Remove-Item "+filePath+"\"";
	}

	@Override
	public String getFindAndDeleteWithPrefixCommand(String prefix) {
		// Recursively removes every item under sourceFileDir whose name matches prefix followed by
		// anything.
		return "powershell.exe -c \"Get-ChildItem -Path "+ChangeDataController.sourceFileDir+" -Filter "+prefix+"* -Recurse | Remove-Item\"";
	}

	@Override
	public String getCleanUpDiskCommand() {
		return "powershell.exe -ExecutionPolicy RemoteSigned -File \"" + ChangeDataController.scriptDir + "cleanupDisk.ps1\"";
	}

	@Override
	public String getFileMergeCommand(String fileName) {
		// Returns null, so a caller has to check the result before passing it to Runtime.exec.
		return null;
	}
	@Override
	public String getX100TableDeleteCommand(String tableId, String x100TableName) {
		return "powershell.exe -ExecutionPolicy RemoteSigned -File \"" + ChangeDataController.scriptDir + "deleteX100Table.ps1\" " + tableId + " " + x100TableName;
	}

	@Override
	public String getSedCommandToReplaceTimezone(String fileName) {
		return "powershell.exe -ExecutionPolicy RemoteSigned -File \"" + ChangeDataController.scriptDir + "replaceTimezonevalue.ps1\" " + fileName;
	}
	
	@Override
	public String getSedCommandToReplaceInvalidDateTime(String tableName,String fileName) {
	    return "powershell.exe -ExecutionPolicy RemoteSigned -File \"" + ChangeDataController.scriptDir + "replaceInvalidDateTimevalue.ps1\"  " + tableName + " "+fileName;
	}
}
