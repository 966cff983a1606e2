/*
 * Tracks where a running backup stands for listeners. The zip name and start time are fixed at
 * creation, while the status and end time change as the backup moves on. Built from
 * BackupDBParams, it starts at BACKUP_PROCESS_STARTED.
 */
package com.adventnet.db.adapter;

/**
 * The state of a running backup, as sent to backup listeners.
 */
public class BackupStatus {
    private final String zipFileName;
    private final long backupStartTime;
    private BackupRestoreConfigurations.BACKUP_STATUS status;
    /**
     * 0 until setBackupEndTime is called.
     */
    private long backupEndTime;

    public BackupStatus(BackupDBParams params) {
        // Takes only the zip name and start time from the params.
        this(params.zipFileName, params.backupStartTime, BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_STARTED);
    }

    public BackupStatus(String zipFileName, long backupStartTime, BackupRestoreConfigurations.BACKUP_STATUS status) {
        this.zipFileName = zipFileName;
        this.backupStartTime = backupStartTime;
        this.status = status;
    }

    public String getZipFileName() {
        return zipFileName;
    }

    public long getBackupStartTime() {
        return backupStartTime;
    }

    public BackupRestoreConfigurations.BACKUP_STATUS getStatus() {
        return status;
    }

    public void setStatus(BackupRestoreConfigurations.BACKUP_STATUS status) {
        this.status = status;
    }

    public long getBackupEndTime() {
        return backupEndTime;
    }

    public void setBackupEndTime(long backupEndTime) {
        this.backupEndTime = backupEndTime;
    }
}
