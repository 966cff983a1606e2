/*
 * Pairs a query column with one cell value held as a string; it has no setters, and toString
 * prints both for logging.
 */
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.raz.insights.sql.QueryColumn;

public class CellInfo<T>{

    private QueryColumn column;
    private String value;

    public CellInfo(QueryColumn column, String value) {
        this.column = column;
        this.value = value;
    }

    public QueryColumn getQueryColumn() {
        return column;
    }

    public String getValue(){
        return value;
    }

    @Override
    public String toString() {
        return "CellInfo{" +
                "column=" + column.toString() +
                ", value=" + value +
                '}';
    }
}
