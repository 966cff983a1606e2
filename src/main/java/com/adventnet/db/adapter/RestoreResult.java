package com.adventnet.db.adapter;

/**
 * The backup a restore reads: the zip and its folder.
 */
public class RestoreResult {
    /**
     * Both are fixed at construction and have no setters.
     */
    private final String backupFile;
    private final String backupFolder;

    public RestoreResult(String backupFile, String backupFolder) {
        this.backupFile = backupFile;
        this.backupFolder = backupFolder;
    }

    public String getBackupFile() {
        return backupFile;
    }

    public String getBackupFolder() {
        return backupFolder;
    }
}
