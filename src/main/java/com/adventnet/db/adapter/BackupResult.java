/*
 * Records the outcome of one backup run. The zip and folder are fixed at construction, and the
 * other fields are filled in later through setters. The duration is not kept in step with the
 * times: calculateDuration has to be called after both times are set, or getDuration returns the
 * last value computed, or 0.
 */
package com.adventnet.db.adapter;

/**
 * The outcome of a backup: the zip written, its folder, size, times and final state.
 */
public class BackupResult {
    private final String backupFile;
    private final String backupFolder;
    private int backupMode;
    private int backupContentType;
    private long backupSize;
    private long startTime;
    private long endTime;
    private long duration;
    private BackupRestoreConfigurations.BACKUP_STATUS backupStatus;

    public BackupResult(String backupFile, String backupFolder) {
        this.backupFile = backupFile;
        this.backupFolder = backupFolder;
    }

    public String getBackupFile() {
        return backupFile;
    }

    public String getBackupFolder() {
        return backupFolder;
    }

    public void setBackupMode(int backupMode) {
        this.backupMode = backupMode;
    }

    public void setBackupContentType(int backupContentType) {
        this.backupContentType = backupContentType;
    }

    public void setBackupSize(long backupSize) {
        this.backupSize = backupSize;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /** Duration from the start to the end time, 0 while either is unset. */
    public void calculateDuration() {
        // Example: start 1000 and end 4000 give 3000. A start of 0, or an end at or before the
        // start, gives 0.
        duration = (startTime > 0 && endTime > startTime) ? endTime - startTime : 0;
    }

    public long getDuration() {
        return duration;
    }

    public BackupRestoreConfigurations.BACKUP_STATUS getBackupStatus() {
        return backupStatus;
    }

    public void setBackupStatus(BackupRestoreConfigurations.BACKUP_STATUS backupStatus) {
        this.backupStatus = backupStatus;
    }
}
