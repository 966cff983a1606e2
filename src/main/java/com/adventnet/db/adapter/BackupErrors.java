/*
 * Names the reasons a backup or restore can fail, each with the fixed text that
 * BackupRestoreException passes on as its message while keeping the constant for getError.
 */
package com.adventnet.db.adapter;

/**
 * Why a backup or restore failed, with the text shown for it.
 */
public enum BackupErrors {
    PROBLEM_FETCHING_BACKUP_DIRECTORY_PATH("Problem while fetching the backup directory path"),
    DUMP_BINARY_NOT_FOUND("The database dump binary is not found"),
    ALREADY_BACKUP_RUNNING("Another backup is already running"),
    PROBLEM_WRITING_VERSION_PROPERTIES("Problem while writing the version properties"),
    PROBLEM_WHILE_ZIPPING("Problem while creating the backup zip"),
    PROBLEM_GENERATING_BACKUPRESTORE_PROPS("Problem while generating the backup restore properties"),
    PROBLEM_WHILE_EXECUTING_COMMAND("Problem while executing the backup command"),
    PROBLEM_FETCHING_TABLE_NAMES("Problem while fetching the table names"),
    PROBLEM_WRITING_SQL_FILE("Problem while writing the SQL file"),
    PROBLEM_RESOLVING_HOSTNAME("Problem while resolving the database host name");

    /**
     * Set once for each constant, so a given reason always carries the same text.
     */
    private final String message;

    BackupErrors(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
