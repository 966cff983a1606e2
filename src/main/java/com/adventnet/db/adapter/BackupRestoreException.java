package com.adventnet.db.adapter;

/**
 * A failed backup or restore, with its BackupErrors reason when it has one.
 */
public class BackupRestoreException extends Exception {
    private final BackupErrors error;

    public BackupRestoreException(BackupErrors error) {
        super(error.getMessage());
        this.error = error;
    }

    public BackupRestoreException(BackupErrors error, Throwable cause) {
        super(error.getMessage(), cause);
        this.error = error;
    }

    public BackupRestoreException(String message, Throwable cause) {
        super(message, cause);
        // Only this constructor leaves the error null, so getError must be checked before use.
        this.error = null;
    }

    public BackupErrors getError() {
        return error;
    }
}
