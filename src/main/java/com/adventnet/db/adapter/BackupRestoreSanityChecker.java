package com.adventnet.db.adapter;

/**
 * Checks a finished backup or restore before it is taken as good.
 */
public interface BackupRestoreSanityChecker {
    /**
     * A false answer means the backup or restore is not to be taken as good.
     */
    boolean checkBackup(BackupResult backupResult);

    boolean checkRestore(RestoreResult restoreResult);
}
