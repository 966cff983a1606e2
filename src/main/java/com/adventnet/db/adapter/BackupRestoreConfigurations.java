package com.adventnet.db.adapter;

/**
 * Settings shared by backup and restore: the states a backup passes through.
 */
public class BackupRestoreConfigurations {

    public enum BACKUP_STATUS {
        /**
         * The numbers run 1 to 6 in the order the steps happen; getValue gives this number, not
         * the ordinal, which starts at 0.
         */
        BACKUP_PROCESS_STARTED(1), GOING_TO_CREATE_BACKUPZIP(2), BACKUPZIP_CREATION_COMPLETED(3),
        BACKUP_SUCCESSFULLY_COMPLETED(4), BACKUP_PROCESS_TERMINATED(5), BACKUP_PROCESS_FAILED(6);

        private final int value;

        BACKUP_STATUS(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
