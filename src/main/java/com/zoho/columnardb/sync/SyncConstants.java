/*
 * Defines shared integer and string codes for the sync layer, grouped into families: sync scopes,
 * sync result statuses, table kinds, sync kinds, ANSI support messages, scheduler query policies,
 * auto-materialize reasons, query engine ids, date validation errors and load-property positions.
 * Values restart in each family, so the same number means different things in different families.
 * A code must be read against the family its caller expects.
 */
package com.zoho.columnardb.sync;

public interface SyncConstants {

   public static final int DBSYNC=0;
   public static final int TABLESYNC=1;
   public static final int PARTIAL_DBSYNC=2;
   
   /**
    * Result statuses run from 0 to 18 with no gaps. A value such as 1 here is unrelated to
    * TABLESYNC or FLAT_TABLE, which are also 1.
    */
   public static final int SYNCHRONIZED=0;
   public static final int WAS_IN_QUEUE_NOW_SYNCHRONIZED=1;
   public static final int DB_QUEUE_IS_FULL=2;
   public static final int DB_ALREADY_IN_QUEUE=3;
   public static final int DB_SYNC_TIME_OUT=4;
   public static final int SYNC_TIME_OUT=5;
   public static final int ERROR_WHILE_SYNCHRONIZING=6;
   public static final int DDL_MODIFIED=7;
   public static final int ALREADY_IN_QUEUE_DML=8;
   public static final int ALREADY_IN_QUEUE_DDL=9;
   public static final int QUEUE_FULL_AND_DML=10;
   public static final int QUEUE_FULL_AND_DDL=11;
   public static final int FALLBACK_DML_MODIFIED=12;
   public static final int FALLBACK_DDL_MODIFIED=13;
   public static final int READONLY_NOT_SYNC=14;
   public static final int MATERIALIZE_VIEW_FALLBACK=15;
   public static final int ERROR_WHILE_SYNCHRONIZING_NO_NEED_FALLBACK=16;
   public static final int SYNCHRONIZED_OLD_DATA=17;
   public static final int SYNCHRONIZED_DELAY_DATA=18;

   public static final int FLAT_TABLE=1;
   public static final int RELATIONAL_TABLE=2;
   public static final int QUERY_TABLE=3;
   public static final int INITIAL_QUERY_TABLE_QUERY=4;
   
   /**
    * These continue the numbering of the table kinds above, so values 1 to 8 stay distinct across
    * both groups.
    */
   public static final int RELATED_TABLES_SYNC=5;
   public static final int RELATIONAL_QUERY_TABLE=6;
   public static final int RELATIONAL_TABLE_PARTIAL=7;
   public static final int INVOLVED_TABLES_ALONE=8;

   
   public static final int NEW_SYNC=1;
   public static final int RE_SYNC=2;
   public static final int EXIST_SYNC=3;
   public static final int PARTIAL_NEW_SYNC=4;

   public static final String ANSI_SUPPORT="ANSI Standard Supported";
   
   public static final String ANSI_NOT_SUPPORT="ANSI Standard Not Supported";
   
   public static final int SCHEDULER_YES_QUERY_ALLOWED=1;
   public static final int SCHEDULER_YES_QUERY_NOT_ALLOWED=2;
   public static final int SCHEDULER_NO_QUERY_ALLOWED=3;
   public static final int SCHEDULER_NO_QUERY_NOT_ALLOWED=4;
   public static final int SCHEDULER_NO_DR_ALONE_QUERY_ALLOWED=5;
   
   public static final String DUMMY_VWREQID_ADMIN = "-2";
   
   public static final int AUTO_MATERIALIZE_LEVEL = 1;
   public static final int AUTO_MATERIALIZE_ORDERBY = 2;
   
   public static final int AUTO_MATERIALIZE_LIMIT = 3;
   
   public static final int AUTO_MATERIALIZE_UNION = 4;
   
   public static final int QUERYDB_MYSQL=0;
   public static final int QUERYDB_VW=1;
   public static final int QUERYDB_CSTORE=2;
   public static final int QUERYDB_POSTGRES=3; 
   
   public static final int INVALID_DAY=1;
   public static final int INVALID_MONTH=2;
   public static final int INVALID_YEAR=3;
   public static final int INVALID_DATE=4;
   
   /**
    * These positions match the layout of the load-property rows that SyncMetaDataCache reads:
    * table id at 0, SED type at 1, extra varchar size at 2 and batch count at 3.
    */
   public static final int TABLE_ID=0;
   public static final int SED_TYPE=1;
   public static final int EXTRA_VARCHAR_SIZE=2;
   public static final int BATCH_COUNT=3;

}
