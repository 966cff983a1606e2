/*
 * Restores a migrated export by reading serialized DataObject files per table, rewriting their ids
 * for this system, and writing the rows through a Persistence. startImportProcess drives the work.
 * It loads the exported time zone and IAM id mappings, orders and validates the tables, optionally
 * wipes earlier data on re-init, and then falls through the job stages from the request's saved
 * status. Generated or foreign-key ids are translated through an OLD_ID to NEW_ID temp table
 * backed by an in-memory cache. Self-referring foreign keys are parked in a second temp table and
 * patched after the whole table is written. onImportComplete runs afterwards to dump the id
 * mapping to a file and drop both temp tables.
 */
package com.zoho.accounts.ediscovery.agent.dcmigration;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.LRUCacheMap;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sas.ds.SASUserScopingEngine;
import com.zoho.accounts.ediscovery.agent.EDiscoveryJobStatus;
import com.zoho.accounts.ediscovery.agent.EDiscoveryRequest;
import com.zoho.accounts.ediscovery.common.EDUtil;
import com.zoho.accounts.ediscovery.common.EDUtil.IAM_MAPPING_KEYS;
import com.zoho.accounts.ediscovery.common.EDiscoveryException;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultDCImporter {

    private static final Logger LOGGER = Logger.getLogger(DefaultDCImporter.class.getName());

    /**
     * Carries the job status, processed-table set, export meta, SQL file list and input streams.
     * Resume progress is written back into it while tables import.
     */
    protected EDiscoveryRequest request;
    /**
     * Built lazily by getColumnMetaInfo, so read it through that method rather than directly.
     */
    protected ColumnMetaInfo columnMetaInfo;

    public DefaultDCImporter(EDiscoveryRequest request) {
        this.request = request;
    }

    /**
     * When true, import of the table named in export meta resumes from its saved file index
     * instead of file 1.
     */
    protected boolean isRestarted() {
        return request.isRestarted();
    }

    /**
     * Returns true if the import was re-initiated. <br/>
     * On re-init, previously imported data is cleaned up before the import starts
     */
    public boolean isReInit() {
        return request.getInitiateType().isReInit();
    }

    protected ColumnMetaInfo getColumnMetaInfo() {
        // Created once per importer and passed this importer, then reused for every table.
        if (columnMetaInfo == null) {
            columnMetaInfo = ColumnMetaInfo.getInstance(this);
        }
        return columnMetaInfo;
    }

    /**
     * The import classes can override this method to select the persistence used for import. <br/>
     * Return PersistenceLite for the import to happen in customer space
     */
    public Persistence getPersistenceForImport() throws Exception {
        // Every temp-table query, id lookup, cleanup and drop in this class goes through this
        // method, so overriding it redirects all of them. Row data itself uses the Persistence
        // handed to importTable.
        return (Persistence) BeanUtil.lookup("PersistenceLite");
    }

    /**
     * @deprecated This variant is not in use. Please use one of the other variants.
     */
    @Deprecated
    public Persistence getPersistenceForImportToCommonSpace() throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns Persistence for Common Space.
     */
    public Persistence getPersistenceForImportToCommonSpace(String tableName) throws Exception {
        // By default this delegates to the no-argument variant, which throws
        // UnsupportedOperationException. Any subclass that reports common-space tables must
        // therefore override one of the two.
        return getPersistenceForImportToCommonSpace();
    }

    /**
     * Stays null until checkAndCreateTempTableForIdMapping succeeds. storeIDMappingTableData skips
     * its work while it is unset.
     */
    private String idMappingTableName = null;

    /**
     * Creates the idMappingTable if it is not yet created and returns its name
     */
    public String createOrGetIdMappingTableName() throws Exception {
        // Lazily creates the table on first use, so callers never see a null name unless creation
        // throws.
        if (idMappingTableName == null) {
            checkAndCreateTempTableForIdMapping();
        }
        return idMappingTableName;
    }

    /**
     * Override this method to define the temporary table used for storing old and corresponding new id values
     */
    public String getIdMappingTableName() {
        // Scoped per zid so concurrent imports get separate tables. For example, zid 123 gives
        // DCMIdMapping_123.
        return ID_MAPPING_TABLE_BASE_NAME + "_" + request.getZid();
    }

    public static final String ID_MAPPING_TABLE_BASE_NAME = "DCMIdMapping";

    /**
     * This method checks if a temporary table is present for storing oldId vs newId mapping. <br/>
     * If not found, it will create the table and register its table definition<br/>
     * This method should be called before starting import.
     */
    public synchronized void checkAndCreateTempTableForIdMapping() throws Exception {
        // Synchronized together with this early return, so creation and registration happen at
        // most once per importer.
        if (idMappingTableName != null) {
            LOGGER.log(Level.INFO, "IDMapping Table already created {0}", idMappingTableName);
            return;
        }
        String tempTableName = getIdMappingTableName();
        TableDefinition tDef = geIDMappingTableDef(tempTableName);
        String tempTableModule = getModuleForIDMappingTable();
        try {
            // Creates the physical table in the module chosen by getModuleForIDMappingTable.
            getPersistenceForImport().createTable(tempTableModule, tDef);
            LOGGER.log(Level.INFO, "@@@DCM_Import IDMapping Table created {0}", tempTableName);
        }
        catch (Exception e) {
            // An existing table is expected when a restarted or re-initiated import runs again, so
            // only those messages are tolerated. Any other failure propagates.
            if (e.getMessage() != null && (e.getMessage().contains(tempTableName + " is already defined") || e.getMessage().contains("already exists"))) {
                LOGGER.log(Level.WARNING, "@@@DCM_Import Skipped creating IDMapping table {0} as table already exists", tempTableName);
            }
            else {
                throw e;
            }
        }
        // Registers the definition in metadata even when the physical table already existed, so
        // later queries that resolve the table by name can find its columns.
        if (MetaDataUtil.getTableDefinitionByName(tempTableName) == null) {
            MetaDataUtil.addTableDefinition(tempTableModule, tDef);
            LOGGER.log(Level.INFO, "@@@DCM_Import IDMapping TableDefinition added for {0}", tempTableName);
        }
        // Assigned last, so a failure above leaves the field null and the next call retries
        // creation.
        idMappingTableName = tempTableName;
    }

    public String getModuleForIDMappingTable() throws Exception {
        // Removes the default modules from the module list and returns the last remaining name.
        // With no module left, the temp table has no home and import stops.
        List<String> allModules = PersistenceInitializer.getModuleNames();
        allModules.removeAll(DCMigrationUtil.defaultModulesToSkip());
        if (!allModules.isEmpty()) {
            return allModules.get(allModules.size() - 1);
        }
        else {
            throw new EDiscoveryException("no modules found for adding id mapping table");
        }
    }

    private static final String OLD_ID = "OLD_ID";
    private static final String NEW_ID = "NEW_ID";
    private static final String TABLE_NAME = "TABLE_NAME";

    /**
     * OLD_ID is the primary key, so each old id can be mapped once across all tables. TABLE_NAME
     * is nullable and only narrows the bulk cache loads.
     */
    public static TableDefinition geIDMappingTableDef(String tableName) {
        TableDefinition tDef = new TableDefinition();
        tDef.setTableName(tableName);

        ColumnDefinition oldIDCol = new ColumnDefinition();
        oldIDCol.setColumnName(OLD_ID);
        oldIDCol.setNullable(false);
        oldIDCol.setMaxLength(100);
        oldIDCol.setDataType("CHAR");
        tDef.addColumnDefinition(oldIDCol);

        ColumnDefinition newIDCol = new ColumnDefinition();
        newIDCol.setColumnName(NEW_ID);
        newIDCol.setNullable(false);
        newIDCol.setMaxLength(100);
        newIDCol.setDataType("CHAR");
        tDef.addColumnDefinition(newIDCol);

        ColumnDefinition tableNameCol = new ColumnDefinition();
        tableNameCol.setColumnName(TABLE_NAME);
        tableNameCol.setMaxLength(200);
        tableNameCol.setDataType("CHAR");
        tDef.addColumnDefinition(tableNameCol);

        PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
        // A single-column key on OLD_ID means a duplicate old id from two tables fails on insert.
        pkDef.addColumnName(OLD_ID);
        pkDef.setName(tDef.getTableName() + "_PK");
        pkDef.setTableName(tDef.getTableName());
        tDef.setPrimaryKey(pkDef);

        return tDef;
    }

    /**
     * Same lifecycle as idMappingTableName, but for the self-referring FK temp table.
     */
    private String selfFkMappingTempTableName = null;

    /**
     * Creates the self fk mapping table if it is not yet created and returns its name
     */
    public String createOrGetSelfFkIdMappingTableName() throws Exception {
        if (selfFkMappingTempTableName == null) {
            checkAndCreateTempTableForSelfFkMapping();
        }
        return selfFkMappingTempTableName;
    }

    /**
     * Override this method to define the temporary table name
     */
    public String getSelfFkMappingTableName() {
        return "DCMSelfFkMapping_" + request.getZid();
    }

    /**
     * This method checks if a temporary table is present for storing oldId values of self referring FKs. <br/>
     * If not found, it will create the table and register its table definition<br/>
     * This method should be called before starting import.
     */
    public synchronized void checkAndCreateTempTableForSelfFkMapping() throws Exception {
        if (selfFkMappingTempTableName != null) {
            LOGGER.log(Level.INFO, "Table {0} already created", selfFkMappingTempTableName);
            return;
        }
        String tempTableName = getSelfFkMappingTableName();
        // Column layout comes from DCMigrationUtil. The columns written here are TABLE_NAME,
        // PK_ID, FK_COL and OLD_ID.
        TableDefinition tDef = DCMigrationUtil.SelfFkMappingTable.geSelfFKMappingTempTableDef(tempTableName);
        String tempTableModule = getModuleForIDMappingTable();
        try {
            getPersistenceForImport().createTable(tempTableModule, tDef);
            LOGGER.log(Level.INFO, "@@@DCM_Import Table {0} created", tempTableName);
        }
        catch (Exception e) {
            if (e.getMessage() != null && (e.getMessage().contains(tempTableName + " is already defined") || e.getMessage().contains("already exists"))) {
                LOGGER.log(Level.WARNING, "@@@DCM_Import Skipped creating table {0} as table already exists", tempTableName);
            }
            else {
                throw e;
            }
        }
        if (MetaDataUtil.getTableDefinitionByName(tempTableName) == null) {
            MetaDataUtil.addTableDefinition(tempTableModule, tDef);
            LOGGER.log(Level.INFO, "@@@DCM_Import TableDefinition added for {0}", tempTableName);
        }
        // Set only after creation and registration succeed, so a failed attempt is retried on the
        // next call.
        selfFkMappingTempTableName = tempTableName;
    }

    /**
     * Override this logic to update the import-order of the tables
     */
    public List<String> updateTableImportOrder(List<String> tablesToImport) throws Exception {
        // The resulting order is used both for import and, reversed, for re-init cleanup in
        // handleReinitTableImport.
        return PersistenceUtil.sortTables(tablesToImport);
    }

    /**
     * Returns list of table names to be imported.
     */
    public List<String> getTablesToImport() throws Exception {
        // By default these are the tables that have exported SQL files in the request.
        return getExportedTables();
    }

    /**
     * Check If the table will be imported to common space <br/>
     * By default the table will not be imported to common space
     */
    public boolean isCommonSpaceTable(String tableName) {
        // With the default empty set this is false for every table, so everything goes to user
        // space through getPersistenceForImport.
        return getCommonSpaceTables().contains(tableName);
    }

    /**
     * @deprecated This method is not in Use. Please refer to isCommonSpaceTable(table)
     */
    @Deprecated
    public Set<String> getCommonSpaceTables() {
        return Collections.emptySet();
    }

    /**
     * Returns the list of tables exported and to be imported in current service machine
     */
    public List<String> getExportedTables() throws Exception {
        // Table names are taken from file names. For example, "sql/Account_3.json" loses its
        // "sql/" prefix and is cut at the last underscore, giving "Account". The set removes
        // duplicates and does not keep file order.
        List<String> sqlFiles = request.getSqlFiles();
        Set<String> tablesPresent = new HashSet<>();
        for (String file : sqlFiles) {
            file = file.replaceFirst("sql/", "");
            if (file.contains("_")) {
                String tableName = file.substring(0, file.lastIndexOf("_"));
                tablesPresent.add(tableName);
            }
        }
        return new ArrayList<>(tablesPresent);
    }

    /**
     * Returns self referring FK columns vs the referred primary key column for the given table.
     */
    protected Map<String, String> getSelfReferringColumns(TableDefinition tableDefinition) {
        return DCMigrationUtil.getSelfReferringFKs(tableDefinition);
    }

    /**
     * Starts DC Import Process
     */
    public void startImportProcess() throws Exception {
        // Configs and the IAM mapping must load before any row is converted, because
        // handleDateTimeColumn and updateIamIds read the state they fill.
        loadExportedConfigs();
        loadIAMFile();
        List<String> tablesToImport = getTablesToImport();
        tablesToImport = updateTableImportOrder(tablesToImport);
        // Validation runs before any re-init deletion, so a user-space table without a scope
        // column stops the job before data is removed.
        validateTables(tablesToImport);
        LOGGER.log(Level.INFO, "@@@DCM_IMPORT Table Import Order {0}", tablesToImport);

        // Table data is wiped only when the id-mapping table shows a valid earlier run. The
        // mapping tables themselves are always cleared on re-init.
        if (isReInit()) {
            if (validateForCleanupOnReinit()) {
                handleReinitTableImport(tablesToImport);
            }
            cleanupIDMappingTableOnReInit();
        }

        EDiscoveryJobStatus currentStatus = request.getStatus();
        // each stage falls through to the next, so an interrupted import resumes from its saved status
        switch (currentStatus) {
        case WAITING:
        case STARTED:
            request.updateStatus(EDiscoveryJobStatus.SQL_IMPORT);
        case SQL_IMPORT:
            // Tables already finished in an earlier run are dropped from the list, so a resumed
            // job continues with the next unfinished table.
            Set<String> processedTables = request.getProcessedTables();
            if (!processedTables.isEmpty()) {
                LOGGER.log(Level.INFO, "@@@DCM_IMPORT Request: {0} Skipping Import for Tables : {1}", new Object[]{request.getRequestID(), processedTables});
            }
            tablesToImport.removeAll(processedTables);
            for (String tableName : tablesToImport) {
                LOGGER.log(Level.INFO, "@@@DCM_IMPORT Import Started For Table {0}", tableName);
                try {
                    boolean isCommonTable = isCommonSpaceTable(tableName);
                    Persistence persistence = isCommonTable ? getPersistenceForImportToCommonSpace(tableName) : getPersistenceForImport();
                    // Import begins at file 1 unless the job restarted and export meta names this
                    // table with a saved index.
                    int startIndex = 1;
                    if (isRestarted()) {
                        startIndex = getLastImportedFileIndex(tableName);
                    }
                    // The per-table hook runs only on a fresh start of a table, not when resuming
                    // it mid-way.
                    if (startIndex == 1) {
                        preProcessTable(tableName);
                    }
                    importTable(persistence, tableName, startIndex);
                    // The table is marked processed only after all its files are written, so a
                    // failure part-way leaves it to be resumed.
                    request.updateTableStatus(tableName);
                }
                catch (Exception e) {
                    // The failure is logged with the table name and rethrown, which aborts the
                    // remaining stages while the saved status keeps the job at SQL_IMPORT.
                    LOGGER.log(Level.SEVERE, "@@@DCM_IMPORT Exception during Import for Table " + tableName, e);
                    throw e;
                }
                LOGGER.log(Level.INFO, "@@@DCM_IMPORT Import Completed For Table {0}", tableName);
            }
            LOGGER.log(Level.INFO, "@@@DCM_Import Request: {0} : {1} Completed", new Object[]{request.getRequestID(), request.getStatus()});
            request.updateStatus(EDiscoveryJobStatus.SQL_POST_PROCESS);
        case SQL_POST_PROCESS:
            postProcessSQLImport();
            LOGGER.log(Level.INFO, "@@@DCM_Import Request: {0} : {1} Completed", new Object[]{request.getRequestID(), request.getStatus()});
            request.updateStatus(EDiscoveryJobStatus.FILE_IMPORT);
        case FILE_IMPORT:
            importNonSQLData();
            LOGGER.log(Level.INFO, "@@@DCM_Import Request: {0} : {1} Completed", new Object[]{request.getRequestID(), request.getStatus()});
            request.updateStatus(EDiscoveryJobStatus.IMPORT_POST_PROCESS);
        case IMPORT_POST_PROCESS:
            postProcessImport();
            LOGGER.log(Level.INFO, "@@@DCM_Import Request: {0} : {1} Completed", new Object[]{request.getRequestID(), request.getStatus()});
            request.updateStatus(EDiscoveryJobStatus.COMPLETED);
            break;
        default:
            break;
        }
    }

    protected int getLastImportedFileIndex(String tableName) {
        int index = 1;
        // The saved index applies only to the table recorded in "import-table". For example, meta
        // of Account with index 4 resumes Account at file 4, while any other table starts at 1.
        if (tableName.equals(request.getDCExportMeta("import-table"))) {
            Object idx = request.getDCExportMeta("import-table-index");
            // Values that are not Integer fall back to 1, which restarts the table from its first
            // file.
            if (idx instanceof Integer) {
                index = Integer.parseInt(String.valueOf(idx));
            }
        }
        return index;
    }

    private Map<String, Integer> tableFilesCount;

    public int getNumberOfFilesForTable(String tableName) throws Exception {
        // Counts are computed once and cached. An empty cache is rebuilt on each call.
        if (tableFilesCount == null || tableFilesCount.isEmpty()) {
            List<String> sqlFiles = request.getSqlFiles();
            Map<String, Integer> result = new HashMap<>();
            for (String file : sqlFiles) {
                if (file.contains("_")) {
                    file = file.replaceFirst("sql/", "");
                    // Files are grouped by the name before the last underscore. For example,
                    // Account_1.json and Account_2.json give Account = 2.
                    String filePrefix = file.substring(0, file.lastIndexOf("_"));
                    result.merge(filePrefix, 1, Integer::sum);
                }
            }
            tableFilesCount = result;
            LOGGER.log(Level.INFO, "@@@DCM_IMPORT Table Files Count : {0}", tableFilesCount);
        }
        // A table with no files yields -1, so the file loop in importTable does not run.
        return tableFilesCount.getOrDefault(tableName, -1);
    }

    public void importTable(Persistence persistence, String tableName, int startIndex) throws Exception {
        // Table metadata, UVG columns, FK columns and implicit FK columns are read once per table.
        // They decide per column whether a value is copied, translated or regenerated.
        boolean isCommonTable = isCommonSpaceTable(tableName);

        TableDefinition tdf = MetaDataUtil.getTableDefinitionByName(tableName);
        List<String> columns = tdf.getColumnNames();
        List<String> primaryKeys = tdf.getPrimaryKey().getColumnList();
        Set<String> uvgColumns = DCMigrationUtil.getUVGColumns(tdf);
        List<String> fkCols = DCMigrationUtil.getFKAutoIDs(tdf);
        List<String> customFKs = getColumnMetaInfo().getImplicitFKColumns(tableName);

        Map<String, String> selfFkVsPK = getSelfReferringColumns(tdf);
        // Only tables with self-referring FKs use the self-FK temp table and the post-pass.
        boolean isSelfFkTable = selfFkVsPK.size() > 0;

        int totalFiles = getNumberOfFilesForTable(tableName);
        // The table and then the file index are recorded before each file is read, so a restart
        // resumes at the file that was in progress.
        request.addDCExportMeta("import-table", tableName);
        for (int fileIndex = startIndex; fileIndex <= totalFiles; fileIndex++) {
            request.addDCExportMeta("import-table-index", fileIndex);
            String fileName = "sql/" + tableName + "_" + fileIndex + ".json";
            DataObject oldDataObj = getDataObjectFromFile(fileName);
            // A missing or empty file ends the table early, even if the file count is higher.
            if (oldDataObj == null || oldDataObj.isEmpty()) {
                break;
            }

            // Preloads mappings for each FK column's parent table into the cache, sparing a query
            // per row in getEquivalentIDForOldID.
            for (String fkCol : fkCols) {
                bulkLoadIDMappingCache(oldDataObj, tableName, fkCol);
            }

            // Fresh per file, so each batch of mapping rows is written together with the data of
            // the same file.
            initIDMappingDO();
            if (isSelfFkTable) {
                initSelfFKTempDO();
            }
            DataObject newDataObj = persistence.constructDataObject();
            Iterator rowsItr = oldDataObj.getRows(tableName);
            while (rowsItr.hasNext()) {
                Row row = (Row) rowsItr.next();
                Row newRow = new Row(tableName);

                // New values are generated for the whole row before the columns are copied.
                // getNewUHV and saveOldIdForSelfFkTable then read the new key from newRow.
                if (!uvgColumns.isEmpty()) {
                    fillAutoIDColumns(persistence, newRow, isCommonTable);
                }

                for (String column : columns) {
                    String colDataType = tdf.getColumnType(column);
                    Object oldValueObj = row.get(column);
                    // Null source values are skipped and the column is left unset on the new row.
                    if (oldValueObj == null) {
                        continue;
                    }
                    // Date, datetime and time values are shifted out of the exported time zone and
                    // are never treated as ids.
                    switch (colDataType) {
                    case "DATE":
                    case "DATETIME":
                    case "TIME":
                        Object date = handleDateTimeColumn(oldValueObj);
                        newRow.set(column, date);
                        break;
                    default:
                        boolean isPk = primaryKeys.contains(column);
                        // A column that is both FK and UVH is handled as an FK, so it is
                        // translated and not regenerated.
                        boolean isFk = fkCols.contains(column) || customFKs.contains(column);
                        boolean isUVH = uvgColumns.contains(column);
                        boolean isSelfFkCol = isSelfFkTable && selfFkVsPK.containsKey(column);
                        if (isFk || isUVH) {
                            String oldValue = String.valueOf(oldValueObj);
                            String newValue = oldValue;
                            if (isFk) {
                                // A null result means the referenced parent row has no mapping
                                // yet. That is expected for self-references to rows later in the
                                // same table.
                                newValue = getEquivalentIDForOldID(tableName, column, oldValueObj);
                                if (newValue == null) {
                                    if (isSelfFkCol) {
                                        // resolved in postProcessTableForSelfFk once the whole table is imported
                                        newValue = saveOldIdForSelfFkTable(tableName, column, selfFkVsPK.get(column), oldValue, newRow);
                                    }
                                    else {
                                        newValue = handleMissingForeignKeyMapping(tableName, column, oldValue);
                                    }
                                }
                            }
                            else if (isUVH) {
                                // For a generated primary key, the old-to-new pair is recorded so
                                // child tables and later rows can translate references to it.
                                newValue = getNewUHV(tableName, column, oldValueObj, newRow);
                                if (isPk) {
                                    // A primary key without a usable new value would break every
                                    // reference to it, so the import stops.
                                    if (!EDUtil.isValid(newValue)) {
                                        throw new EDiscoveryException("invalid value for uvh & pk column " + column + " in table " + tableName);
                                    }
                                    saveNewIDForOldID(tableName, column, oldValue, newValue + "");
                                }
                            }
                            // String ids are parsed back to the column's numeric type before being
                            // set.
                            Object newValueObj = handleNumberColumn(colDataType, newValue);
                            newRow.set(column, newValueObj);
                        }
                        else {
                            newRow.set(column, oldValueObj);
                        }
                    }
                }
                // IAM ids are remapped and the subclass hook runs after all columns are set, so
                // both see the fully converted row.
                updateIamIds(tableName, newRow);
                processRecord(tableName, newRow);
                newDataObj.addRow(newRow);
            }

            // Pending self-FK references are written before the data rows. The post-pass can read
            // them once the table finishes.
            if (isSelfFkTable) {
                addSelfFKIdMappingDOtoDB(newDataObj);
            }
            processImportBatch(tableName, newDataObj);

            LOGGER.log(Level.FINE, "@@@DCM_IMPORT Original DataObject {0}", oldDataObj);
            LOGGER.log(Level.FINE, "@@@DCM_IMPORT New DataObject {0}", newDataObj);
            // Data rows are added before their id mappings. If this add throws, no mapping for the
            // file is written.
            persistence.add(newDataObj);

            addIDMappingDOtoDB(newDataObj);
        }
        // After every file is in, the self-FK pass fills the columns left null.
        if (isSelfFkTable) {
            postProcessTableForSelfFk(persistence, tableName, selfFkVsPK);
        }
    }

    /**
     * Reads one serialized DataObject per file. Closing the ObjectInputStream also closes the
     * underlying stream.
     */
    private DataObject getDataObjectFromFile(String fileName) throws Exception {
        InputStream in = request.getInputStream(fileName);
        try (ObjectInputStream ois = new ObjectInputStream(in)) {
            return (DataObject) ois.readObject();
        }
    }

    /**
     * Reused scratch DataObject for common-space value generation. It is emptied after each row.
     */
    private DataObject tempDOForFillGenValues;

    public void fillAutoIDColumns(Persistence persistence, Row newRow, boolean isCommonTable) throws DataAccessException {
        // Common-space rows get values from the given Persistence through a temporary DataObject.
        // User-space rows use DataAccess.generateValues directly.
        if (isCommonTable) {
            if (tempDOForFillGenValues == null) {
                tempDOForFillGenValues = new WritableDataObject();
            }
            try {
                tempDOForFillGenValues.addRow(newRow);
                persistence.fillGeneratedValues(tempDOForFillGenValues);
            }
            finally {
                // The row is removed in finally so the scratch DataObject never carries rows from
                // one call into the next.
                tempDOForFillGenValues.deleteRow(newRow);
            }
        }
        else {
            DataAccess.generateValues(newRow);
        }
    }

    @Deprecated // Instead please use getNewUHV(table, column, Object, row)
    protected String getNewUHV(String tableName, String column, String oldUHV, Row newRow) {
        // By default the "new" value is whatever fillAutoIDColumns already generated into the row
        // for that column.
        return String.valueOf(newRow.get(column));
    }

    protected String getNewUHV(String tableName, String column, Object oldUHV, Row newRow) throws Exception {
        // Delegates to the String variant so subclasses overriding either signature take effect.
        return getNewUHV(tableName, column, String.valueOf(oldUHV), newRow);
    }

    /**
     * Handle missing foreign key mapping <br/>
     * By default throws an exception. Override this method for the import class if you need custom implementation
     */
    protected String handleMissingForeignKeyMapping(String tableName, String column, String oldValue) throws Exception {
        // The default refuses to import a row whose FK target was never mapped.
        throw new EDiscoveryException("equivalent id not found for fk." + "Table:" + tableName + " Column:" + column + " OldValue:" + oldValue);
    }

    /**
     * Returns map of Table,List<Column> which has custom Foreign Keys <br/>
     * Custom Foreign Keys are columns with Foreign Key Relation but not mapped via corresponding TableDefinitions
     *
     */
    public Map<String, List<String>> getCustomFKColumns() {
        // Each of these hooks returns an empty map by default and is read by the column meta info
        // to find columns needing remapping.
        return Collections.emptyMap();
    }

    /**
     * Returns map of Table,List<Column> which has ZUID Columns
     *
     */
    public Map<String, List<String>> getZuidColumns() {
        return Collections.emptyMap();
    }

    /**
     * Returns map of Table,List<Column> which has ZOID columns
     *
     */
    public Map<String, List<String>> getZOIDColumns() {
        return Collections.emptyMap();
    }

    /**
     * Returns map of Table,List<Column> which has ZSOID columns
     *
     */
    public Map<String, List<String>> getZSOIDColumns() {
        return Collections.emptyMap();
    }

    /**
     * Returns map of Table,List<Column> which has ZAAID columns.
     *
     */
    public Map<String, List<String>> getZAAIDColumns() {
        return Collections.emptyMap();
    }

    /**
     * Returns a map of Table, Group Id Columns
     *
     */
    public Map<String, List<String>> getZGROUPIdColumns() {
        return Collections.emptyMap();
    }

    /**
     * Returns Map of Table,List<Column> Names for client portal fields containing ZUID.
     *
     */
    public Map<String, List<String>> getClientZUIDColumns() {
        return Collections.emptyMap();
    }

    /**
     * Returns Map of Table,List<Column> Names for client portal fields containing ZOID.
     * 
     */
    public Map<String, List<String>> getClientZOIDColumns() {
        return Collections.emptyMap();
    }

    /**
     * Returns Map of Table,List<Column> Names for client portal fields containing ZAAID.
     * 
     */
    public Map<String, List<String>> getClientZAAIDColumns() {
        return Collections.emptyMap();
    }

    /**
     * Returns Map of Table,List<Column> Names for client portal secret columns
     * 
     */
    public Map<String, List<String>> getClientACPSecretColumns() {
        return Collections.emptyMap();
    }

    /**
     * Update IAM_ID Columns with new values from the IAM mapping file
     * 
     */
    public void updateIamIds(String table, Row row) {
        // The column meta info groups this table's IAM id columns by mapping key. A table with no
        // such columns yields null and is left alone.
        Map<IAM_MAPPING_KEYS, List<String>> zidTypeVsColumns = getColumnMetaInfo().getIAMIDFieldColumnsMeta(table);
        if (zidTypeVsColumns != null) {
            for (IAM_MAPPING_KEYS type : zidTypeVsColumns.keySet()) {
                List<String> columns = zidTypeVsColumns.get(type);
                this.updateIAMIDColumn(row, columns, type);
            }
        }
    }

    public void updateIAMIDColumn(Row row, List<String> columns, IAM_MAPPING_KEYS zidKey) {
        for (String col : columns) {
            Object oldValue = row.get(col);
            if (oldValue != null) {
                String newValue = getEquivalentIAMZID(zidKey.getKey(), String.valueOf(oldValue));
                // Values with no valid mapping keep their exported value.
                if (EDUtil.isValid(newValue)) {
                    row.set(col, newValue);
                }
            }
        }
    }

    /**
     * Override this to set any custom logic of import
     */
    protected void processRecord(String tableName, Row tableRow) throws Exception {
        // Override this for customization
    }

    /*
     * Configs exported in export-file
     */
    private TimeZone exportedTimeZone = null;
    /**
     * -1 means the export meta carried no LAST_AUTO_ID.
     */
    private long lastExportedAutoID = -1;

    private void loadExportedConfigs() {
        Map<String, Object> exportMeta = request.getDcExportMeta();
        // Without a valid "exp_tz" the time zone stays null and is passed as such to
        // DCMigrationUtil.convertToTimeZone.
        String expTzID = (String) exportMeta.get("exp_tz");
        if (EDUtil.isValid(expTzID)) {
            exportedTimeZone = TimeZone.getTimeZone(expTzID);
        }
        lastExportedAutoID = (long) exportMeta.getOrDefault("LAST_AUTO_ID", -1L);
    }

    /**
     * Returns the last AUTO_ID recorded in the export meta, or -1 if not present
     */
    protected long getLastExportedAutoID() {
        return lastExportedAutoID;
    }

    /**
     * Mapping key, then old id, then new id, filled from the IAM mapping JSON by loadIAMFile.
     */
    private Map<String, Map<String, String>> iamZIDMapping = new HashMap<>(IAM_MAPPING_KEYS.values().length);
    private String newClientPortalACPSecret = null;

    /**
     * Each top-level key except the client-portals one becomes its own old-to-new map. putIfAbsent
     * leaves an existing map for that key untouched.
     */
    private void loadIAMFile() throws Exception {
        JSONObject iamJson = request.getIamMappingJSON();
        Iterator<String> itr = iamJson.keys();
        while (itr.hasNext()) {
            String key = itr.next();
            JSONObject ids = iamJson.getJSONObject(key);
            if (IAM_MAPPING_KEYS.CLIENT_PORTALS.getKey().equals(key)) {
                loadClientPortalIAMMapping(ids);
            }
            else {
                Map<String, String> idMap = new HashMap<>(ids.length());
                Iterator<String> itr2 = ids.keys();
                while (itr2.hasNext()) {
                    String oldID = itr2.next();
                    idMap.put(oldID, ids.optString(oldID));
                }
                iamZIDMapping.putIfAbsent(key, idMap);
            }
        }
    }

    private void loadClientPortalIAMMapping(JSONObject clientPortalMapping) {
        // Only portals listed under this request's old zid are read. With none, the client portal
        // mappings and secret stay unset.
        String srcZid = request.getEquivalentOldZID();
        JSONArray portalArray = clientPortalMapping.optJSONArray(srcZid);
        if (portalArray == null) {
            return;
        }
        for (int i = 0; i < portalArray.length(); i++) {
            String portalStr = portalArray.optString(i);
            // Each array element is a JSON string that is parsed separately.
            JSONObject portalObj = new JSONObject(portalStr);
            Iterator<String> itr = portalObj.keys();
            while (itr.hasNext()) {
                String key = itr.next();
                Object val = portalObj.get(key);
                // A string under the ACP secret key becomes the single replacement secret. A later
                // portal overwrites an earlier one.
                if (val instanceof String && IAM_MAPPING_KEYS.CLIENT_ACPSECRET.getKey().equals(key)) {
                    newClientPortalACPSecret = (String) val;
                }
                else if (val instanceof JSONObject) {
                    JSONObject portalMapping = (JSONObject) val;
                    // Maps with the same key from several portals merge into one. A repeated old
                    // id takes the last value read.
                    Map<String, String> idMap = iamZIDMapping.computeIfAbsent(key, e -> new HashMap<>(portalMapping.length()));
                    Iterator<String> itr2 = portalMapping.keys();
                    while (itr2.hasNext()) {
                        String oldID = itr2.next();
                        idMap.put(oldID, portalMapping.optString(oldID));
                    }
                }
            }
        }
    }

    protected String getEquivalentIAMZID(String type, String oldId) {
        // An existing map for the type decides the answer, returning null for unknown ids. The ACP
        // secret fallback applies only when no map exists under that key.
        if (iamZIDMapping.containsKey(type)) {
            return iamZIDMapping.get(type).get(oldId);
        }
        boolean isACPSecret = IAM_MAPPING_KEYS.CLIENT_ACPSECRET.getKey().equals(type);
        if (isACPSecret) {
            return newClientPortalACPSecret;
        }
        return null;
    }

    public void preProcessImport() throws Exception {
    }

    public void cleanupIDMappingTableOnReInit() throws Exception {
        // Clears rows rather than dropping tables, so the tables and their registered definitions
        // stay usable.
        String idMappingTable = getIdMappingTableName();
        cleanUpTableData(idMappingTable);
        String selfFkIdMappingTable = getSelfFkMappingTableName();
        cleanUpTableData(selfFkIdMappingTable);
    }

    /**
     * Override this method to perform operations before starting import of each table
     */
    public void preProcessTable(String tableName) throws Exception {
    }

    /**
     * Handle operations required on Re-Init
     */
    protected void handleReinitTableImport(List<String> tables) throws Exception {
        if (!isReInit()) {
            return;
        }
        // Walks the import order backwards so tables imported later, which may reference earlier
        // ones, are emptied first.
        for (int i = tables.size() - 1; i >= 0; i--) {
            String table = tables.get(i);
            if (!isCommonSpaceTable(table)) {
                cleanUpTableData(table);
            }
            else {
                cleanUpCommonSpaceTableData(table);
            }
        }
    }

    /**
     * Validates if cleanup is required before starting import <br/>
     * By default, the validation will happen based on the data present in IDMapping table
     */
    protected boolean validateForCleanupOnReinit() throws Exception {
        // Reads the single row with the highest OLD_ID in sort order to decide whether a previous
        // run left usable mappings.
        String idTableName = getIdMappingTableName();
        SelectQuery sQry = new SelectQueryImpl(Table.getTable(idTableName));
        sQry.addSelectColumn(Column.getColumn(idTableName, "*"));
        sQry.addSortColumn(new SortColumn(Column.getColumn(idTableName, OLD_ID), false));
        sQry.setRange(new Range(0, 1));
        try {
            DataObject dObj = getPersistenceForImport().get(sQry);
            if (dObj == null) {
                return false;
            }
            Row row = dObj.getFirstRow(idTableName);
            if (row == null) {
                return false;
            }
            String oldIDValue = String.valueOf(row.get(OLD_ID));
            String newIDValue = String.valueOf(row.get(NEW_ID));
            // Both ids must parse as positive longs. A non-numeric value throws and is caught
            // below, which also yields false.
            if (Long.parseLong(oldIDValue) <= 0 || Long.parseLong(newIDValue) <= 0) {
                LOGGER.log(Level.WARNING, "@@@DCM_IMPORT Reinit-Validation Failed: Invalid Values in id-mapping table");
                return false;
            }
            return true;
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING, "@@@DCM_IMPORT Exception in Reinit-Validation", e);
        }
        return false;
    }

    /**
     * Default implementation cleans up the table by deleting rows in batches of size 1000<br/>
     */
    protected void cleanUpTableData(String tableName) throws Exception {
        // Deletes up to 1000 rows per call and repeats while a full batch was removed. For
        // example, 2500 rows take three calls deleting 1000, 1000 and 500.
        DeleteQuery dq = new DeleteQueryImpl(tableName);
        int limit = 1000;
        dq.setLimit(limit);
        int totalDeletedRows = 0;
        try {
            int rowsDeleted = -1;
            do {
                rowsDeleted = getPersistenceForImport().delete(dq);
                totalDeletedRows += rowsDeleted;
            }
            while (limit == rowsDeleted);
        }
        catch (Exception e) {
            // Errors are logged, not rethrown, so cleanup of one table does not stop the re-init
            // of the others.
            LOGGER.log(Level.WARNING, "@@@DCM_IMPORT Exception in data cleanup for table:" + tableName, e);
        }
        if (totalDeletedRows > 0) {
            LOGGER.log(Level.INFO, "@DCM_IMPORT TableCleanup: {0} rows deleted in table {1}", new Object[]{totalDeletedRows, tableName});
        }
    }

    /**
     * Override this method to clean up data on Re-Init for a table imported to common space
     */
    protected void cleanUpCommonSpaceTableData(String tableName) {

    }

    /**
     * Validates that every table to be imported to user space has an AUTO_ID column <br/>
     * Throws an exception for an invalid table
     */
    private void validateTables(List<String> tablesToImport) throws Exception {
        for (String table : tablesToImport) {
            boolean isCommonTable = isCommonSpaceTable(table);
            if (!isCommonTable) {
                validateAutoIDColumnInTable(table);
            }
        }
    }

    protected void validateAutoIDColumnInTable(String tableName) throws Exception {
        // A null scope column for the table is treated as missing AUTO_ID. Default cleanup depends
        // on that column.
        ColumnDefinition scopeColumn = SASUserScopingEngine.getScopeColumn(Collections.singletonList(tableName));
        if (scopeColumn == null) {
            throw new EDiscoveryException("No AUTO_ID Column present in the user space table. TableName:" + tableName
                + ". Cleanup on Reinit should be handled for the table explicitly by overriding 'cleanUpTableData'.");
        }
    }

    protected String saveOldIdForSelfFkTable(String table, String fkColumn, String pkColumn, String oldValue, Row newRow) throws Exception {
        // Rows are queued only while a self-FK batch DataObject exists. It is created per file in
        // importTable for self-FK tables.
        if (selfFkIdMappingDObj != null) {
            Row row = new Row(createOrGetSelfFkIdMappingTableName());
            row.set("TABLE_NAME", table);
            // The row's new primary key, already generated by fillAutoIDColumns, identifies which
            // row to patch later.
            String pk = String.valueOf(newRow.get(pkColumn));
            row.set("PK_ID", pk);
            row.set("FK_COL", fkColumn);
            row.set("OLD_ID", oldValue);
            selfFkIdMappingDObj.addRow(row);
        }
        // Returning null leaves the column without a value for now. postProcessTableForSelfFk
        // later looks for exactly such rows.
        return null;
    }

    /**
     * Cache of oldId in export system vs the equivalent (repo) id
     */
    private final LRUCacheMap<String, String> idMappingCache = new LRUCacheMap<>(20000, 1000, 10, TimeUnit.MINUTES);
    /**
     * Per-file batch of new mapping rows. It is replaced in initIDMappingDO and written in
     * addIDMappingDOtoDB.
     */
    private DataObject idMappingDObj;
    /**
     * Per-file batch of pending self-FK rows, written in addSelfFKIdMappingDOtoDB.
     */
    private DataObject selfFkIdMappingDObj;

    /**
     * Saves the equivalent (Repo) id for the corresponding oldId in Export System
     */
    protected void saveNewIDForOldID(String tableName, String columnName, String oldID, String newID) throws Exception {
        // This relies on initIDMappingDO having run for the current file, since the row is added
        // to idMappingDObj.
        Row row = new Row(createOrGetIdMappingTableName());
        row.set(OLD_ID, oldID);
        row.set(NEW_ID, newID);
        row.set(TABLE_NAME, tableName);
        idMappingDObj.addRow(row);
        // The cache is updated at once, so later rows in the same file can reference this id
        // before the batch reaches the database.
        idMappingCache.put(oldID, newID);
    }

    /**
     * Loads oldID.equivalentID mapping for given table.column to load the internal cache
     */
    protected void bulkLoadIDMappingCache(DataObject dO, String tableName, String fkCol) throws Exception {
        // Fewer than two rows give no range worth preloading. Single rows are looked up on demand
        // instead.
        if (dO.size(tableName) < 2) {
            return;
        }
        Row[] rows = getFirstAndLastRow(dO, tableName);
        if (rows == null) {
            return;
        }
        // The FK values of the first and last rows form the start and end of the id range queried
        // in the mapping table.
        String start = String.valueOf(rows[0].get(fkCol));
        String end = String.valueOf(rows[1].get(fkCol));
        if (!EDUtil.isValid(start) || !EDUtil.isValid(end)) {
            return;
        }
        String[] idRange = new String[]{start, end};
        String parentTable = DCMigrationUtil.getParentTable(tableName, fkCol);
        bulkLoadIDMappingCache(idRange, parentTable);
    }

    private Criteria idRangeToCriteria(String start, String end, String tableName) {
        String idTableName = getIdMappingTableName();
        // The OLD_ID criterion is built from the start and end pair. It is narrowed to the parent
        // table when a valid name is given.
        Criteria criteria = new Criteria(Column.getColumn(idTableName, OLD_ID), new String[]{start, end}, 14);
        if (EDUtil.isValid(tableName)) {
            criteria = criteria.and(new Criteria(Column.getColumn(idTableName, TABLE_NAME), tableName, 0));
        }
        return criteria;
    }

    /**
     * Bulk Load OldID.EquivalentID mapping for tableName affected by oldIDs to improve performance
     */
    private void bulkLoadIDMappingCache(String[] idRanges, String parentTableName) throws Exception {
        String idTableName = createOrGetIdMappingTableName();
        SelectQuery sq = new SelectQueryImpl(Table.getTable(idTableName));
        sq.addSelectColumn(Column.getColumn(idTableName, "*"));
        Criteria idRangeCriteria = idRangeToCriteria(idRanges[0], idRanges[1], parentTableName);
        sq.setCriteria(idRangeCriteria);
        // Pages through the matching mapping rows 10000 at a time so a large range is not loaded
        // in one result.
        DoIterator doIter = new DoIterator(getPersistenceForImport(), sq, 10000);
        while (doIter.hasNext()) {
            DataObject dObj = doIter.next();
            if (dObj == null) {
                break;
            }
            Iterator<Row> rowsItr = dObj.getRows(idTableName);
            while (rowsItr.hasNext()) {
                Row row = rowsItr.next();
                String oldValue = String.valueOf(row.get(OLD_ID));
                String newValue = String.valueOf(row.get(NEW_ID));
                // Cache keys are old ids alone, so the cache holds mappings from all parent tables
                // together.
                idMappingCache.put(oldValue, newValue);
            }
        }
    }

    private Row[] getFirstAndLastRow(DataObject dO, String tableName) {
        Row[] rows = null;
        try {
            // Reads the row list of the DataObject through reflection on a declared method of
            // WritableDataObject.
            Method method = WritableDataObject.class.getDeclaredMethod("getRowsFor", String.class);
            method.setAccessible(true);
            List allRows = (List) method.invoke(dO, tableName);
            rows = new Row[2];
            rows[0] = (Row) allRows.get(0);
            rows[1] = (Row) allRows.get(allRows.size() - 1);
        }
        catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // On a reflection failure, null is returned and the caller skips the preload.
            LOGGER.log(Level.WARNING, null, e);
        }
        return rows;
    }

    /**
     * @deprecated Please use getEquivalentIDForOldID(table, column, Object).
     */
    @Deprecated
    public String getEquivalentIDForOldID(String tableName, String columnName, String oldID) throws Exception {
        String idTableName = createOrGetIdMappingTableName();
        // A cached hit avoids the database. Lookup is by old id value only; tableName and
        // columnName do not narrow it.
        if (idMappingCache.containsKey(oldID)) {
            return idMappingCache.get(oldID);
        }
        SelectQuery sQry = new SelectQueryImpl(Table.getTable(idTableName));
        sQry.addSelectColumn(Column.getColumn(idTableName, "*"));
        Criteria crt = new Criteria(Column.getColumn(idTableName, OLD_ID), oldID, 0);
        sQry.setCriteria(crt);
        sQry.setRange(new Range(0, 1));
        // Reads at most one mapping row for the old id from the temp table.
        DataObject dObj = getPersistenceForImport().get(sQry);
        String newValue = null;
        if (dObj != null && !dObj.isEmpty()) {
            Row row = dObj.getRow(idTableName);
            if (row != null) {
                newValue = String.valueOf(row.get(NEW_ID));
            }
        }
        // Only found mappings are cached, so a miss is queried again on the next call.
        if (newValue != null) {
            idMappingCache.put(oldID, newValue);
        }
        return newValue;
    }

    public String getEquivalentIDForOldID(String tableName, String columnName, Object oldID) throws Exception {
        return getEquivalentIDForOldID(tableName, columnName, String.valueOf(oldID));
    }

    /**
     * Hooks up customization of date time values to reflect the values in import system
     */
    protected Object handleDateTimeColumn(Object oldObject) {
        if (oldObject instanceof Date) {
            Date oldTime = (Date) oldObject;
            // The epoch value is shifted out of the exported time zone. The same subclass,
            // Timestamp, Time or plain Date, is then rebuilt so the column type is kept.
            long newTime = DCMigrationUtil.convertToTimeZone(exportedTimeZone, oldTime.getTime());
            if (oldObject instanceof Timestamp) {
                return new Timestamp(newTime);
            }
            else if (oldObject instanceof Time) {
                return new Time(newTime);
            }
            else {
                return new Date(newTime);
            }
        }
        // Values that are not Date pass through unchanged.
        return oldObject;
    }

    protected Object handleNumberColumn(String colDataType, String newValue) {
        // Values EDUtil.isValid rejects are returned as given, without parsing.
        if (!EDUtil.isValid(newValue)) {
            return newValue;
        }
        switch (colDataType) {
        // For example, "BIGINT" with "1234" gives the Long 1234, and "TINYINT" gives an Integer.
        // Other types keep the string.
        case "BIGINT":
            return Long.parseLong(newValue);
        case "INTEGER":
        case "TINYINT":
            return Integer.parseInt(newValue);
        default:
            return newValue;
        }
    }

    /**
     * Called once per file, which discards the previous file's batch after it has been written.
     */
    private void initIDMappingDO() throws Exception {
        idMappingDObj = getPersistenceForImport().constructDataObject();
    }

    private void initSelfFKTempDO() throws Exception {
        selfFkIdMappingDObj = getPersistenceForImport().constructDataObject();
    }

    private void addIDMappingDOtoDB(DataObject dObj) throws Exception {
        LOGGER.log(Level.FINE, "@@@DCM_IMPORT ID-Mapping DataObject {0}", idMappingDObj);
        // Writes the mapping rows collected by saveNewIDForOldID for the current file.
        getPersistenceForImport().add(idMappingDObj);
    }

    private void addSelfFKIdMappingDOtoDB(DataObject dObj) throws Exception {
        // Skipped if no self-FK batch was ever created.
        if (selfFkIdMappingDObj != null) {
            LOGGER.log(Level.FINE, "@@@DCM_IMPORT SelfFK ID-Mapping DataObject {0}", selfFkIdMappingDObj);
            getPersistenceForImport().add(selfFkIdMappingDObj);
        }
    }

    protected void postProcessTableForSelfFk(Persistence persistence, String tableName, Map<String, String> selfFkVsPK) throws Exception {
        // The temp data maps FK column to pending rows, each from new primary key to the old
        // referenced id.
        Map<String, Map<String, String>> tempTableData = getSelfFkIDMappingFromDB(tableName);

        // Distinct primary keys across all self-FK columns select which rows of the table need
        // patching.
        Object[] pkIds = tempTableData.values().stream().flatMap(e -> e.keySet().stream()).distinct().toArray();
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, "*"));
        // Only the first referred column is used as the row key, for all self-FK columns.
        String selfFkParent = selfFkVsPK.values().stream().findFirst().get();
        // Selects rows among those keys where any self-FK column is still null, and reads them
        // 1000 at a time.
        Criteria criteria = getCriteraForSelfReferringRowsToBeProcessed(tableName, selfFkParent, pkIds, selfFkVsPK.keySet());
        sq.setCriteria(criteria);
        DoIterator doIter = new DoIterator(persistence, sq, 1000);
        while (doIter.hasNext()) {
            DataObject dObj = doIter.next();
            if (dObj == null) {
                break;
            }
            Iterator rowItr = dObj.getRows(tableName);
            while (rowItr.hasNext()) {
                Row row = (Row) rowItr.next();
                String pkId = String.valueOf(row.get(selfFkParent));
                for (String selfFkCol : selfFkVsPK.keySet()) {
                    Object oldColVal = row.get(selfFkCol);
                    // Only null columns with a pending entry are patched. For example, row 501
                    // with pending PARENT_ID old id 17, mapped 17 to 502, gets PARENT_ID 502.
                    if (oldColVal == null && tempTableData.containsKey(selfFkCol)) {
                        String oldId = tempTableData.get(selfFkCol).get(pkId);
                        if (oldId != null) {
                            String newId = getEquivalentIDForOldID(tableName, selfFkCol, oldId);
                            // An old id that still has no mapping is logged and left null, and the
                            // other columns are still processed.
                            if (newId == null) {
                                LOGGER.log(Level.WARNING, "@@@DCM_IMPORT Equivalent id not found for table {0} column {1} old-id {2}",
                                    new Object[]{tableName, selfFkCol, oldId});
                                continue;
                            }
                            // The new id is set as a long, so the self-FK column must be numeric.
                            long newIdLong = Long.parseLong(newId);
                            row.set(selfFkCol, newIdLong);
                        }
                    }
                }
                dObj.updateRow(row);
            }
            LOGGER.log(Level.INFO, "@@@DCM_IMPORT Self Fk Updated DO : {0}", dObj);
            // Each page is written back with an update before the next one is read.
            persistence.update(dObj);
        }
    }

    protected Map<String, Map<String, String>> getSelfFkIDMappingFromDB(String tableName) throws Exception {
        // Reads the pending self-FK rows for one table in pages of 1000.
        String tempTable = createOrGetSelfFkIdMappingTableName();
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tempTable));
        sq.addSelectColumn(Column.getColumn(tempTable, "*"));
        Criteria crt = new Criteria(Column.getColumn(tempTable, TABLE_NAME), tableName, 0);
        sq.setCriteria(crt);
        DoIterator doIter = new DoIterator(getPersistenceForImport(), sq, 1000);
        Map<String, Map<String, String>> tempTableData = new HashMap<>();
        while (doIter.hasNext()) {
            DataObject dObj = doIter.next();
            if (dObj == null) {
                break;
            }
            Iterator rowItr = dObj.getRows(tempTable);
            while (rowItr.hasNext()) {
                Row row = (Row) rowItr.next();
                String fkColName = (String) row.get("FK_COL");
                String oldId = (String) row.get("OLD_ID");
                String pkId = (String) row.get("PK_ID");
                // Grouped by FK column, then new primary key to old id. A second entry for the
                // same column and key replaces the first.
                tempTableData.computeIfAbsent(fkColName, e -> new HashMap<>()).put(pkId, oldId);
            }
        }
        return tempTableData;
    }

    private Criteria getCriteraForSelfReferringRowsToBeProcessed(String tableName, String parentCol, Object[] ids, Set<String> childColumns) {
        // Builds an OR of "column is null" over every self-FK column. There is always at least
        // one, since only self-FK tables reach here.
        Criteria nullFkCriteria = null;
        for (String selfFkCol : childColumns) {
            Criteria crt = new Criteria(Column.getColumn(tableName, selfFkCol), null, 0);
            nullFkCriteria = nullFkCriteria == null ? crt : nullFkCriteria.or(crt);
        }
        // The primary-key criterion over the collected ids is ANDed with the null-column test.
        Criteria pkCriteria = new Criteria(Column.getColumn(tableName, parentCol), ids, 8);
        return pkCriteria.and(nullFkCriteria);
    }

    /**
     * Runs per file after the rows are built and before they are added, so overrides can still
     * change the batch.
     */
    protected void processImportBatch(String tableName, DataObject dObj) throws Exception {
    }

    protected void postProcessSQLImport() throws Exception {
    }

    public void importNonSQLData() throws Exception {
    }

    public void postProcessImport() throws Exception {
    }

    /**
     * Stores the id mapping first and then drops the temp tables if allowed. Failures are only
     * logged, so completion never throws.
     */
    public final void onImportComplete() {
        try {
            storeIDMappingTableData();
            if (cleanupIDMappingTableOnImportComplete()) {
                dropIDMappingTable();
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING, "@@@DCM_IMPORT Exception when storing id mapping table values from table:" + idMappingTableName, e);
        }
    }

    protected boolean cleanupIDMappingTableOnImportComplete() {
        return true;
    }

    protected void storeIDMappingTableData() throws Exception {
        // Nothing is stored when this importer never created or reused the mapping table.
        if (!EDUtil.isValid(idMappingTableName)) {
            return;
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable(idMappingTableName));
        sq.addSelectColumn(Column.getColumn(idMappingTableName, "*"));
        JSONObject idMapJson = new JSONObject();
        // The whole mapping is read in pages of 5000 into one JSON object before being written.
        DoIterator doIter = new DoIterator(getPersistenceForImport(), sq, 5000);
        while (doIter.hasNext()) {
            DataObject dObj = doIter.next();
            if (dObj == null) {
                break;
            }
            Iterator<Row> rows = dObj.getRows(idMappingTableName);
            while (rows.hasNext()) {
                Row row = rows.next();
                // Keys are the value at column index 1 and values are the value at index 2 of each
                // row.
                idMapJson.put(String.valueOf(row.get(1)), String.valueOf(row.get(2)));
            }
        }
        String fileName = "ID_MAPPING.json";
        // Written to ID_MAPPING.json through the request, with the flag passed as true.
        request.writeFile(fileName, idMapJson.toString().getBytes(), true);
    }

    public void dropIDMappingTable() {
        String idMappingTable = getIdMappingTableName();
        try {
            // Each drop has its own try, so a failure on the first table still lets the second be
            // dropped.
            getPersistenceForImport().dropTable(idMappingTable);
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING, "@@@DCM_IMPORT Exception when dropping temp table:" + idMappingTable, e);
        }
        String selfFkIdMappingTable = getSelfFkMappingTableName();
        try {
            getPersistenceForImport().dropTable(selfFkIdMappingTable);
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING, "@@@DCM_IMPORT Exception when dropping temp table:" + selfFkIdMappingTable, e);
        }
    }

    /**
     * Returns map of old genValue and new genValue for matching conf file URL and Pattern
     */
    public Map<String, String> getNewGenValuesForExportUVHValues() throws Exception {
        // Reads the exported UVH metadata and matches it against this system's UVHValues rows.
        String fileName = "UVHValues.json";
        try (InputStream in = request.getInputStream(fileName)) {
            String str = EDUtil.readStringFromStream(in);
            JSONObject jObj = new JSONObject(str);
            LOGGER.log(Level.FINE, "@@@DCM_Import Exported UVHValue Meta : {0}", jObj);
            return getNewGenValuesForExportUVHValues(getPersistenceForImport(), jObj);
        }
    }

    /**
     * Returns map of old genValue and new genValue for matching conf file URL and Pattern
     */
    public static Map<String, String> getNewGenValuesForExportUVHValues(Persistence persistence, JSONObject sourceData) throws Exception {
        Map<String, String> oldIDvsNewID = new HashMap<>();
        // Without local UVHValues data there is nothing to match, so an empty map is returned.
        DataObject dObj = DCMigrationUtil.getUVHValueTableData(persistence);
        if (dObj == null) {
            LOGGER.log(Level.INFO, "@@@DCM_Import No UVHValues found");
            return Collections.emptyMap();
        }
        String uvhTable = "UVHValues";
        String confTable = "ConfFile";

        Iterator<Row> rows = dObj.getRows(uvhTable);
        Map<String, String> urlPatternVsNewID = new HashMap<>();
        while (rows.hasNext()) {
            Row row = rows.next();
            String genValues = String.valueOf(row.get("GENVALUES"));
            String pattern = String.valueOf(row.get("PATTERN"));
            // Each UVHValues row is joined to its ConfFile row to get the URL, keyed as
            // URL##pattern.
            Row confFileRow = dObj.getRow(confTable, row);
            String confFileUrl = String.valueOf(confFileRow.get("URL"));
            urlPatternVsNewID.put(confFileUrl + "##" + pattern, genValues);
        }
        LOGGER.log(Level.FINE, "@@@DCM_Import Existing File,Pattern vs GenValue : {0}", urlPatternVsNewID);
        // Exported entries are matched on the same URL##pattern key. For example, old "900" with
        // URL conf/a.xml and pattern P1 maps to local genvalues "1200" if that pair exists;
        // unmatched entries are dropped.
        for (String oldIDs : sourceData.keySet()) {
            JSONObject metaObj = sourceData.getJSONObject(oldIDs);
            String pattern = metaObj.getString("PATTERN");
            String confFileUrl = metaObj.getString("URL");
            String newID = urlPatternVsNewID.get(confFileUrl + "##" + pattern);
            if (EDUtil.isValid(newID)) {
                oldIDvsNewID.put(oldIDs, newID);
            }
        }
        LOGGER.log(Level.INFO, "@@@DCM_Import Old_GenValues VS New_GenValues : {0}", oldIDvsNewID);
        return oldIDvsNewID;
    }

    /**
     * Returns old vs new id mapping for the given input ids
     */
    public JSONObject processIDMappingRequest(JSONArray inputIDs) throws Exception {
        // Copies the JSON array into an Object array without converting element types.
        Object[] inputs = new Object[inputIDs.length()];
        for (int i = 0; i < inputIDs.length(); i++) {
            inputs[i] = inputIDs.opt(i);
        }
        return getEquivalentIDsForOldIDs(inputs);
    }

    private JSONObject getEquivalentIDsForOldIDs(Object[] inputOldIDs) throws Exception {
        // Inputs over 1000 ids are rejected before any query.
        if (inputOldIDs.length > 1000) {
            throw new EDiscoveryException("Input Data size exceeded allowed limit (1000). Size:" + inputOldIDs.length);
        }
        String idTableName = createOrGetIdMappingTableName();
        SelectQuery sq = new SelectQueryImpl(Table.getTable(idTableName));
        sq.addSelectColumn(Column.getColumn(idTableName, "*"));
        // Matches OLD_ID against the given ids and pages through the results 1000 at a time.
        Criteria idInCriteria = new Criteria(Column.getColumn(idTableName, OLD_ID), inputOldIDs, 8);
        sq.setCriteria(idInCriteria);
        DoIterator doIter = new DoIterator(getPersistenceForImport(), sq, 1000);
        JSONObject result = new JSONObject();
        while (doIter.hasNext()) {
            DataObject dObj = doIter.next();
            if (dObj == null) {
                break;
            }
            Iterator<Row> rowsItr = dObj.getRows(idTableName);
            while (rowsItr.hasNext()) {
                Row row = rowsItr.next();
                String oldValue = String.valueOf(row.get(OLD_ID));
                // Results are keyed by OLD_ID as a string. Ids with no mapping are absent from the
                // result.
                result.put(oldValue, row.get(NEW_ID));
            }
        }
        return result;
    }
}
