/*
 * Defines shared constants. The database type codes 0 to 3 are positions in
 * DataCacheController.DBTYPES, and the strings name request parameters, the populate and delete
 * actions, and status values.
 */
package com.zoho.columnardb.dataCache;

public interface DataCacheConstants {
    /**
     * Each code is used as an index into DataCacheController.DBTYPES, so the codes and that array
     * must stay in the same order.
     */
    public static final int MYSQL = 0;
    public static final int VW = 1;
    public static final int CSTORE = 2;
    public static final int POSTGRES = 3;

    public static final String POPULATE = "POPULATE";
    public static final String DELETE = "DELETE";
    public static final String ACTION = "ACTION";
    public static final String INPUT = "INPUT";
    public static final String CLUSTERID = "CLUSTERID";
    public static final String ZSOID = "ZSOID";
    public static final String OWNER_ZUID = "OWNER_ZUID";
    public static final String DBID = "DBID";
    public static final String TABLEID = "TABLEID";
    public static final String OBJID = "OBJID";
    public static final String DATA_CACHE_ID = "DATA_CACHE_ID";
    public static final String SELECT_QUERY = "SELECT_QUERY";
    public static final String IS_VW = "IS_VW";
    public static final String STATUS = "STATUS";
    public static final String SUCCESS = "SUCCESS";
    public static final String FAILURE = "FAILURE";
    public static final String MESSAGE = "MESSAGE";
}
