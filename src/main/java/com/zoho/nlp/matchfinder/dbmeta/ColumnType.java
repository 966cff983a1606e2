/*
 * Enumerates the kinds of column data, each paired with a fixed int code.
 */
package com.zoho.nlp.matchfinder.dbmeta;

public enum ColumnType {
    PLAIN(0),
    MULTI_LINE(1),
    EMAIL(2),
    URL(3),
    AUTO(4),
    NUMBER(5),
    POSITIVE_NUMBER(6),
    DECIMAL_NUMBER(7),
    CURRENCY(8),
    PERCENT(9),
    GEO(10),
    DATE(11),
    BOOLEAN(12),
    PERSON(13),
    ORG(14),
    ENUM(15),
    NO_TYPE(16);

    /**
     * Codes run 0 to 16 in declaration order, so each code equals ordinal(); reordering constants
     * changes ordinal() but not the code.
     */
    private int columnTypeVal;


    private ColumnType(int columnTypeVal){
        this.columnTypeVal = columnTypeVal;
    }

    public int getColumnTypeVal(){
        return this.columnTypeVal;
    }

}
