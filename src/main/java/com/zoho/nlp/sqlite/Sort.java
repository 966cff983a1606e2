package com.zoho.nlp.sqlite;

/**
 * Sort direction of a SQLite query.
 */
public enum Sort {
    ASCENDING("ASC"),
    DESCENDING("DESC");

    private final String sql;

    Sort(String sql) {
        this.sql = sql;
    }

    /**
     * The SQL keyword of the direction.
     */
    public String getSQL() {
        // The enum names differ from the keywords, so SQL must use this value, not name().
        return sql;
    }
}
