/*
 * Shared names for the XML data model. The upper-case strings are attribute names read from
 * cluster, table and column elements, and the lower-case ones are element tag names. XMLRAZDMData
 * and XMLRAZDMMeta both read the file's layout through these names.
 */
package com.zoho.nlp.raz.remotedb.xml;

import com.zoho.nlp.matchfinder.dbmeta.ColumnType;

public class XMLRAZDMConstants {
    
    public static final ColumnType LOOKUPCOLUMN_DATATYPE = ColumnType.PLAIN;
    public static final String TABLE_NAME = "TABLE_NAME";
    public static final String TABLE_TYPE = "TABLE_TYPE";
    public static final String COLUMN_NAME = "COLUMN_NAME";
    /**
     * The column type is read from an attribute named TYPE_NAME, not COLUMN_TYPE, and
     * XMLRAZDMUtil.getColumnType turns its text into a ColumnType.
     */
    public static final String COLUMN_TYPE = "TYPE_NAME";
    public static final String COLUMN_ID = "COLUMN_ID";
    public static final String TABLE_ID = "TABLE_ID";
    public static final String CLUSTER_ID = "CLUSTER_ID";
    public static final String PARENT_ID = "PARENT_ID";
    public static final String COLUMN_PROPERTY = "PROPERTY";
    
    public static final String DEFAULT_DIMENSION = "DEFAULT_DIMENSION";
    public static final String DEFAULT_MEASURE = "DEFAULT_MEASURE"; 
    public static final String DEFAULT_DATE = "DEFAULT_DATE";
    public static final String IS_FAVOURITE= "IS_FAVOURITE";
    public static final String IS_BLACKLISTED= "IS_BLACKLISTED";
    
    public static final String ELEMENT_CONFIGURATIONS= "configurations";
    public static final String ELEMENT_SYNONYMS= "synonyms";   
    public static final String ELEMENT_DATA = "data";
    public static final String USAGE_COUNT = "USAGE_COUNT";

    public static final String DATE_FORMAT = "DATE_FORMAT";
    
}
