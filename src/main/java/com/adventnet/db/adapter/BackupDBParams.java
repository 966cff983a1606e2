package com.adventnet.db.adapter;

import java.io.File;

/**
 * What one backup run is asked for and what it found: zip name and folder, mode, content, size
 * and end time.
 */
public class BackupDBParams {
    /**
     * Set and read directly; BackupStatus takes zipFileName and backupStartTime from here.
     */
    public String zipFileName;
    public File backupFolder;
    public int backupMode;
    public int backupContentType;
    public long backupStartTime;
    public long backupSize;
    public long backupEndTime;
}
