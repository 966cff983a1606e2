/*
 * Runs one-off schema and data migrations on the column store at startup, each switched on by a
 * JVM system property read with System.getProperty. Most steps first look in the catalog
 * (iitables, or information_schema.tables when ChangeDataController.isPostgresEngine is set) for a
 * target or marker table, so a rerun skips work that is already done. Engine type, credentials,
 * node ID and instance ID all come from static fields of ChangeDataController. A finished step
 * records itself in a marker table, a status row, or by writing its property as 'false' into
 * ColDBProperties through the admin credential, so later starts leave it alone.
 */
package com.zoho.columnardb.migration;

import com.zoho.columnardb.controller.framework.ReUseRowStoreAdapter;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.util.RowStoreUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.controller.vw.SyncMetaDataCreator;
import com.zoho.columnardb.controller.vw.TableDataCachePopulator;
import com.zoho.columnardb.sync.SyncMetaDataCache;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Migration {

    private static final Logger LOGGER = Logger.getLogger(Migration.class.getName());

    /**
     * Copies the layout of every t_..._insert change table into a matching upper-cased _temp
     * table, then marks the work done in migration_status. All failures are caught and only
     * logged, so a failed run never stops startup. The one reused column-store connection is
     * closed in the finally block.
     */
    private static void runMigration() {
        ReUseRowStoreAdapter colStoreAdapter = null;
        try {
            // The property defaults to "false", so nothing runs unless coldb.migration is set to
            // true.
            boolean isMigrationNeeded = Boolean.parseBoolean(System.getProperty("coldb.migration", "false"));
            log("Migration Status :" + isMigrationNeeded);
            if (isMigrationNeeded) {
                // The table name is trimmed and lower-cased before comparing, so the match does
                // not depend on the case or padding the catalog stores.
                String query = "select lower(trim(table_name)) from iitables where lower(trim(table_name))='migration_status'";
                if (ChangeDataController.isPostgresEngine) {
                    query = "select lower(trim(table_name)) from information_schema.tables where lower(trim(table_name)) ='migration_status'";
                }
                // A single ReUseRowStoreAdapter is used for every column-store statement in this
                // method; closeReUsedCon in the finally block releases it.
                colStoreAdapter = new ReUseRowStoreAdapter(ChangeDataController.colDBServerIpCred);
                Object result = SQLQueryAPI.getFirstValue(query, colStoreAdapter);
                // This flag is kept separately because result is overwritten by the status read
                // below, and it later decides whether the status table still has to be created.
                boolean statusTableExists = result != null;
                if (statusTableExists) {
                    result = SQLQueryAPI.getFirstValue("select status from migration_status", colStoreAdapter);
                }
                // A null result means the migration_status table or its status row does not exist
                // yet; an empty result or "No" is also treated as not yet migrated.
                if (result == null || result.toString().isEmpty() || result.toString().equals("No")) {
                    log("Migration Started for New Sync Model");
                    if (!statusTableExists) {
                        // A varchar(3) column is wide enough for the 'Yes' and 'No' values
                        // compared above.
                        query = "create table migration_status (status varchar(3) not null)";
                        SQLQueryAPI.executeUpdate(query, colStoreAdapter);
                    }
                    query = "select lower(trim(table_name)) from iitables where lower(trim(table_name)) like 't_%_insert'";
                    if (ChangeDataController.isPostgresEngine) {
                        query = "select lower(trim(table_name)) from information_schema.tables where lower(trim(table_name)) like 't_%_insert'";
                    }
                    // Column 1 of each row holds the trimmed, lower-cased name, for example
                    // t_123_insert.
                    List insertTableList = SQLQueryAPI.getAsList(query, 1, colStoreAdapter);
                    if (insertTableList != null && !insertTableList.isEmpty()) {
                        for (Object insertTableName : insertTableList) {
                            // Worked example: t_123_insert becomes t_123 here, and then T_123_temp
                            // after upper-casing and appending _temp below.
                            String tableName = insertTableName.toString().replaceAll("_insert", "");
                            // Only the first row is requested because this query is handed to the
                            // temp-table builder together with the new name, and no more rows are
                            // needed for that.
                            query = "select * from " + insertTableName.toString() + " fetch first 1 rows only";
                            if (ChangeDataController.isPostgresEngine) {
                                query = "select * from " + insertTableName.toString() + " limit 1";
                            }
                            tableName = tableName.toUpperCase().concat("_temp");
                            String createTableQuery = SyncMetaDataCreator.createColStoreDBSyncTempTable(tableName, query, colStoreAdapter, null, false);
                            try {
                                // A failed create is logged as an existing table and the loop goes
                                // on, so a rerun after a partial migration does not stop at tables
                                // already made.
                                SQLQueryAPI.executeUpdate(createTableQuery, colStoreAdapter);
                            } catch (Exception e) {
                                log("table already found : " + tableName);
                            }
                        }
                        // These writes happen only when at least one insert table was found; with
                        // none, no 'Yes' row is stored and the status check passes again on the
                        // next start.
                        query = "insert into migration_status values('Yes')";
                        SQLQueryAPI.executeUpdate(query, colStoreAdapter);
                        // The row goes to ColDBProperties through the admin credential and is
                        // keyed by this node's ID, so later starts of this node read
                        // coldb.migration as false.
                        query = "insert into ColDBProperties values (" + ChangeDataController.nodeID + ",'coldb.migration','false') on duplicate key update VALUE = 'false'";
                        SQLQueryAPI.executeUpdate(query, new RptSlaveAdapter(ChangeDataController.adminCredential));
                    }
                    log("Migration for New Sync Model Finished");
                }
            }
        } catch (Exception e) {
            log("Migration failed !!!");
        } finally {
            if (colStoreAdapter != null) {
                colStoreAdapter.closeReUsedCon();
            }
        }

    }

    /**
     * Migrates the sync meta tables data from MySQL tables to ColStore tables.
     */
    public static void createAndLoadSyncMetaTablesFromMySQL() throws Exception {
        // The property defaults to "true", so this migration runs unless it is switched off
        // explicitly.
        if (Boolean.parseBoolean(System.getProperty("use.colstore.tables.for.sync.meta", "true"))) {
            String query = "select count(lower(trim(table_name))) from iitables where lower(trim(table_name)) in ('customercoltablesyncstatus','customerquerytablesyncstatus','customercoldbsyncstatus')";
            if (ChangeDataController.isPostgresEngine) {
                query = "select count(lower(trim(table_name))) from information_schema.tables where lower(trim(table_name)) in ('customercoltablesyncstatus','customerquerytablesyncstatus','customercoldbsyncstatus')";
            }
            Object result = SQLQueryAPI.getFirstValue(query, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
            // Fewer than three of the three sync meta tables counts as not migrated, so after a
            // partial earlier run only the missing tables are created and loaded.
            if (result == null || Integer.parseInt(result.toString()) < 3) {
                LOGGER.log(Level.INFO, "Sync Meta Migration Started ....");
                String[] tablesArr = {"CustomerColTableSyncStatus", "CustomerQueryTableSyncStatus", "CustomerColDBSyncStatus"};
                String[] createTableQueryArr = {"create table CustomerColTableSyncStatus (CUSTOMERDB_ID bigint not null, TABLE_ID bigint not null, COLDB_INSTANCE_ID bigint not null, LAST_SYNC_START_TIME bigint not null, LAST_SYNC_FLAG integer not null,TABLE_SYNC_STATUS integer not null, STATUS_UPDATE_TIME bigint not null, PRIMARY KEY (TABLE_ID, COLDB_INSTANCE_ID) )",
                    "create table CustomerQueryTableSyncStatus (CUSTOMERDB_ID bigint not null, TABLE_ID bigint not null, COLDB_INSTANCE_ID bigint not null, LAST_SYNC_START_TIME bigint not null,  STATUS_UPDATE_TIME bigint not null, PRIMARY KEY (TABLE_ID, COLDB_INSTANCE_ID) )",
                    "create table CustomerColDBSyncStatus (CUSTOMER_ZUID bigint not null, CUSTOMERDB_ID bigint not null, COLDB_INSTANCE_ID bigint not null, LAST_SYNC_START_TIME bigint not null, SYNC_STATUS integer not null, STATUS_UPDATE_TIME bigint not null,  PRIMARY KEY (CUSTOMER_ZUID, CUSTOMERDB_ID, COLDB_INSTANCE_ID) )"};
                // tablesArr and createTableQueryArr are parallel arrays: entry i of one names the
                // table that entry i of the other creates.
                if (tablesArr != null && tablesArr.length > 0) {
                    // i is incremented on both the skip path and the normal path, which keeps it
                    // in step with tableName; missing either increment would pair a table with the
                    // wrong DDL.
                    int i = 0;

                    for (String tableName : tablesArr) {
                        // On Vectorwise the clause is appended to every create statement so each
                        // table is built with row structure; on other engines nothing is added.
                        String engineType = ChangeDataController.isVectorwiseEngine ? " WITH STRUCTURE=VECTORWISE_ROW " : "";
                        String createTableQry = createTableQueryArr[i] + engineType;
                        // A failed create is taken to mean the table already exists, so it is skipped.
                        try {
                            SQLQueryAPI.executeUpdate(createTableQry, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
                        } catch (Exception e) {
                            LOGGER.log(Level.INFO, "Table already exists :: {0}", tableName);
                            i++;
                            continue;
                        }
                        LOGGER.log(Level.INFO, "Table created :: {0}", createTableQry);
                        // Only rows for this instance's COLDB_INSTANCE_ID are fetched, so each
                        // instance loads just its own sync state.
                        query = "SELECT * FROM " + tableName + " WHERE COLDB_INSTANCE_ID=" + ChangeDataController.instanceID;
                        LOGGER.log(Level.INFO, "Table Data fetch query for Sync Meta table {0} is {1}", new Object[]{tableName, query});
                        // The populator is given the column-store admin as owner and the fixed DB
                        // ID COLDBSYNCMETA; populateDataAlone returns whether the load succeeded.
                        TableDataCachePopulator populator = new TableDataCachePopulator(RowStoreUtil.colDBAdmin + "", tableName, query, null, 0, "GeoData", false);
                        populator.setZUID(RowStoreUtil.colDBAdmin + "");
                        populator.setDBID("COLDBSYNCMETA");
                        boolean status = populator.populateDataAlone();
                        LOGGER.log(Level.INFO, "Sync Meta Table {0} Populated Status :: {1}", new Object[]{tableName, status});
                        if (!status) {
                            // The table is dropped so that the next start creates and loads it again.
                            SQLQueryAPI.executeUpdate("drop table " + tableName, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
                        }
                        // Reached after both a successful and a failed load, so the next iteration
                        // uses the next create statement.
                        i++;
                    }
                }
                LOGGER.log(Level.INFO, "Sync Meta Migration Finished ...");
            } else {
                LOGGER.log(Level.INFO, "Sync Meta Tables are already populated... Hence, starting server now");
                // This is a second one-off step that only runs when all three sync meta tables
                // already exist; the marker table coldb_meta_data_migration shows whether it has
                // run.
                if (Boolean.parseBoolean(System.getProperty("update.zero.metadata", "true"))) {
                	query = "select count(lower(trim(table_name))) from iitables where lower(trim(table_name)) in ('coldb_meta_data_migration')";
                	if (ChangeDataController.isPostgresEngine) {
                		query = "select count(lower(trim(table_name))) from information_schema.tables where lower(trim(table_name)) in ('coldb_meta_data_migration')";
                	}
                	result = SQLQueryAPI.getFirstValue(query, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
                	if (result == null || Integer.parseInt(result.toString()) < 1) {
                		String engineType = ChangeDataController.isVectorwiseEngine ? " WITH STRUCTURE=VECTORWISE_ROW " : "";
                		// Start times of 0 are raised to 1000 in both tables; rows that already
                		// hold a non-zero time are left as they are.
                		query = "update CustomerColTableSyncStatus set LAST_SYNC_START_TIME=1000 where LAST_SYNC_START_TIME=0";
                		SQLQueryAPI.executeUpdate(query, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
                		query = "update CustomerQueryTableSyncStatus set LAST_SYNC_START_TIME=1000 where LAST_SYNC_START_TIME=0";
                		SQLQueryAPI.executeUpdate(query, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
                		// The marker table is created only after both updates have succeeded; if
                		// an update throws, the exception leaves this method before the marker
                		// exists, so the step is tried again on the next start.
                		query = "create table coldb_meta_data_migration as select cast('Yes' as varchar(10)) as status " + engineType;
                		SQLQueryAPI.executeUpdate(query, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
                		LOGGER.log(Level.INFO, "Sync Meta Data for zero value is updated successfully");
                	} else {
                		LOGGER.log(Level.INFO, "Sync Meta Data for zero value is updated already");
                	}
                }
            }
        } else {
            LOGGER.log(Level.INFO, "Migration Not Run As Prop is disabled. Hence, using MySQL Schema for Sync Meta operations.");
        }
    }

    /**
     * Creates the ColTableLoadProperties table once, when the catalog count for it is zero. Any
     * failure is passed on to the caller.
     */
    public static void createLoadPropertiesTable() throws Exception {
        if (Boolean.parseBoolean(System.getProperty("coldb.sync.add.loading.properties", "true"))) {
            String query = "select count(lower(trim(table_name))) from iitables where lower(trim(table_name)) in ('coltableloadproperties')";
            if (ChangeDataController.isPostgresEngine) {
                query = "select count(lower(trim(table_name))) from information_schema.tables where lower(trim(table_name)) in ('coltableloadproperties')";
            }
            Object result = SQLQueryAPI.getFirstValue(query, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
            // A null count is handled like zero, so the table is created in that case too.
            if (result == null || Integer.parseInt(result.toString()) == 0) {
                LOGGER.log(Level.INFO, "Creating load properties table in ColStore");
                String createTableStr = "create table ColTableLoadProperties (TABLE_ID bigint not null, SED_DATE integer, EXTRA_VARCHAR_SIZE integer, BATCH_COUNT integer, PRIMARY KEY (TABLE_ID))";
                String engineType = ChangeDataController.isVectorwiseEngine ? " WITH STRUCTURE=VECTORWISE_ROW " : "";
                String createTableQry = createTableStr + engineType;
                SQLQueryAPI.executeUpdate(createTableQry, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
                LOGGER.log(Level.INFO, "Table created :: {0}", createTableQry);
            } else {
                LOGGER.log(Level.INFO, "Load Properties table already created");
            }
        } else {
            LOGGER.log(Level.INFO, "Migration Not Run As Prop is disabled");
        }
    }

    /**
     * Sets LAST_SYNC_START_TIME to 1000 for every view table, both in CustomerQueryTableSyncStatus
     * and in the SyncMetaDataCache. After one attempt the property is switched off both in
     * ColDBProperties and in this JVM, so the reset runs only once.
     */
    public static void updateSyncMetaDataForViews() {
        if (Boolean.parseBoolean(System.getProperty("coldb.view.reset.sync.meta", "false"))) {
            try {
                // reset all view tables sync meta
                String queryName = ChangeDataController.isVectorwiseEngine ? "GetQueryTableNameAndType" : "GetQueryTableNameAndType_pgsql";
                // On-premise builds look in the configured column-store database; all other builds
                // use the public schema.
                String schemaName = ChangeDataController.isOnPremiseBuild ? ChangeDataController.colDBDatabase : "public";
                String query = QueryUtil.getSQLString(queryName, new Object[][]{{"SCHEMANAME", schemaName}});
                ArrayList<Object[]> tableTypeDetailsList = SQLQueryAPI.getAsListOfArray(query, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
                int count = 0;
                if(tableTypeDetailsList != null) {
                    for (Object[] tableDetails : tableTypeDetailsList) {
                        String tableName = (String) tableDetails[0];
                        Long tableId = null;
                        try {
                            // Worked example: T_456 lower-cases to t_456, removing t_ leaves 456,
                            // and the ID becomes 456; a name that leaves non-digits throws
                            // NumberFormatException, which is caught for that table alone.
                            tableId = Long.parseLong(tableName.toLowerCase().replace("t_", ""));
                            query = "update CustomerQueryTableSyncStatus set LAST_SYNC_START_TIME=1000 where TABLE_ID=" + tableId;
                            SQLQueryAPI.executeUpdate(query, new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
                            // The cache is set to the same 1000 right after the database row, so
                            // both show the same start time.
                            SyncMetaDataCache.getInstance().updateCacheMeta(tableId, 1000L);
                            LOGGER.log(Level.INFO, "Table Sync Meta reset for table {0}", String.valueOf(tableId));
                        } catch (NumberFormatException e) {
                            LOGGER.log(Level.SEVERE, "NumberFormatException while getting tableid of all views", e);
                        }
                        // sleep after every 100 tables
                        ++count;
                        // count goes up for every row, including rows that failed to parse, so 250
                        // rows give pauses after rows 100 and 200.
                        if (count % 100 == 0) {
                        	// An InterruptedException from this sleep reaches the outer catch and
                        	// ends the loop early, but the property is still reset below.
                        	Thread.sleep(100L);
                        }
                    }
                    LOGGER.log(Level.INFO, "Migration completed");
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while loading all view details", e);
            }
            // set this property to false
            try {
                // Uses the same upsert into ColDBProperties as the other migrations, keyed by this
                // node's ID.
                String query = "insert into ColDBProperties values (" + ChangeDataController.nodeID + ",'coldb.view.reset.sync.meta','false') on duplicate key update VALUE = 'false'";
                SQLQueryAPI.executeUpdate(query, new RptSlaveAdapter(ChangeDataController.adminCredential));
                // The in-memory property is also cleared, so a later call in the same JVM skips
                // the reset without reading ColDBProperties.
                System.setProperty("coldb.view.reset.sync.meta", "false");
            } catch (Exception e) {
            }
        } else {
            LOGGER.log(Level.INFO, "Migration Not Run As Prop is disabled");
        }
    }

    /**
     * Logs every message at INFO level through the class logger.
     */
    private static void log(Object msg) {
        LOGGER.log(Level.INFO, msg.toString());
    }
}
