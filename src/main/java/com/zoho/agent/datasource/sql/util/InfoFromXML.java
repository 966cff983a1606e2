package com.zoho.agent.datasource.sql.util;

/**
 * One Query element of the service desk query file: the query, where its rows go (database,
 * table, import type and matching columns) and how they are read (columns, rows to skip, batch and
 * queue sizes).
 */
public class InfoFromXML {

    private String query;
    private int id;
    private String dbName;
    private String importType;
    private String matchingCols;
    private String selectCols;
    /**
     * These defaults hold when the setter is never called: no rows skipped, 10000 rows a batch and
     * a queue of 10.
     */
    private int skipTop = 0;
    private int batchSize = 10000;
    private int queueSize = 10;
    private String tableName;

    public void setQuery(String query) {
        this.query = query;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public void setImportType(String importType) {
        this.importType = importType;
    }

    public void setMatchingCols(String matchingCols) {
        this.matchingCols = matchingCols;
    }

    public void setSelectCols(String selectCols) {
        this.selectCols = selectCols;
    }

    public void setSkipTop(int skipTop) {
        this.skipTop = skipTop;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
