/*
 * Scheduled task that deletes old full-backup zip files from the backup directory and marks their
 * BackupDetails rows as cleaned. It turns the retain-days setting into a cutoff timestamp. It then
 * queries successful or restored full backups whose zips are not yet cleaned and whose end time is
 * before that cutoff. If no such backup is newer than the cutoff, the query is sorted newest first
 * and given a row range, so the newest backups are not all deleted. Each matched file is deleted,
 * its row is flagged, and all flags are saved in one update.
 */
package com.adventnet.zoho.db.backup;

import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.backup.DbBackupTask;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.onpremise.settings.ZROPBackupSettingsUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;

import java.io.File;
import java.util.Calendar;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * <p>Cleaner task for onpremise backup. Deletes the backup zip files from backup path based on the configured
 * retain days</p>
 *
 */
public class ZROPBackupCleanerTask extends ZRTask {
	
    private static final Logger LOGGER = Logger.getLogger(ZROPBackupCleanerTask.class.getName());

    /**
     * Executes the backup cleanup task
     * @param taskContext Task context
     * @throws Exception throws on any exception occurred
     */
    @Override
    public void executeTask(TaskContext taskContext) throws Exception {
        LOGGER.log(Level.INFO, "Cleanup started for backup task.");
        try {
            // A value of -1 turns cleanup off. Any other value moves the cutoff back by that many
            // days. For example, 7 retain days on the 10th gives a cutoff on the 3rd at the
            // current time of day.
            int backupRetainDays = (int) ZROPBackupSettingsUtil.getBackupRetainDays();
            if (backupRetainDays != -1) {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DAY_OF_MONTH,backupRetainDays*-1);
                long retainDaysInMillis = cal.getTimeInMillis();
                int[] status = {BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED.getValue(),BackupRestoreConfigurations.BACKUP_STATUS.RESTORED_BACKUP.getValue()};
                // comparators: 8 = IN, 0 = EQUAL, 7 = LESS_THAN
                Criteria backupDetailsCr = new Criteria(Column.getColumn("BackupDetails", "BACKUP_STATUS"),status,8).
                                                   and(new Criteria(Column.getColumn("BackupDetails", "BACKUP_ZIP_CLEANED"), false, 0)).
                                                   and(new Criteria(Column.getColumn("BackupDetails", "BACKUP_TYPE"), BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP, 0));
                Criteria cleanupFilesCr = new Criteria(Column.getColumn("BackupDetails", "BACKUP_ENDTIME"),retainDaysInMillis,7);
                SelectQuery sq = new SelectQueryImpl(Table.getTable("BackupDetails"));
                sq.addSelectColumn(Column.getColumn("BackupDetails", "*"));
                // Negating the less-than criterion keeps eligible backups that ended at or after
                // the cutoff, so this query finds the ones still inside the retain window.
                sq.setCriteria(backupDetailsCr.and(cleanupFilesCr.negate()));				// checks whether any backups are still within the retain period
                // An empty result means every eligible backup is older than the cutoff. Without
                // the range, this run would delete them all.
                if (DataAccess.get(sq).isEmpty()) {
                    sq.addSortColumn(new SortColumn(Column.getColumn("BackupDetails", "BACKUP_ENDTIME"), false));
                    sq.setRange(new Range(2, -1));						// leaving the top 2 backups to not get cleaned.
                }
                // Only the criteria is replaced here. Any sort and range set above stay on the
                // query.
                sq.setCriteria(backupDetailsCr.and(cleanupFilesCr));
                DataObject cleanupFilesDO = DataAccess.get(sq);
                if (!cleanupFilesDO.isEmpty()) {
                    Iterator<Row> ite = cleanupFilesDO.getRows("BackupDetails");
                    // The directory is read once, and each row's zip name is joined to it with the
                    // platform separator.
                    String backupDir = DbBackupTask.getBackupConfigurations().getProperty("backup.directory");
                    while (ite.hasNext()) {
                        Row row = ite.next();
                        String zipFile = backupDir + File.separator + row.getString("BACKUP_ZIPNAME");
                        ZDBFileUtil.deleteFile(zipFile);
                        LOGGER.log(Level.INFO, "ZIP file {0} deleted successfully.", new Object[] { zipFile });
                        // Setting the flag makes the BACKUP_ZIP_CLEANED false criterion exclude
                        // this row on later runs.
                        row.set("BACKUP_ZIP_CLEANED", true);
                        cleanupFilesDO.updateRow(row);
                    }
                    // Rows are saved only after the loop. If an exception stops the loop partway,
                    // no flags are stored, even for files already deleted.
                    DataAccess.update(cleanupFilesDO);
                } else {
                    LOGGER.log(Level.INFO, "There are no files to cleanup");
                }
            } else {
                LOGGER.log(Level.SEVERE, "Cleanup is in disable state for backup task");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Error while running ZROPBackupCleanerTask. Trace: ", e);
            // The exception is wrapped and rethrown, so the end-of-cleanup log line is skipped on
            // failure.
            throw new RuntimeException(e);
        }
        LOGGER.log(Level.INFO, "Cleanup ended for backup task.");
    }

}
