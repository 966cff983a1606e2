/*
 * Exports a migration request's data in stages driven by the request's stored status: SQL tables
 * first, then non-SQL data, then post-processing. Progress is recorded on the request after each
 * step, so a restarted job resumes where it stopped. Each table is read in batches through
 * DoIterator, and each batch is serialized to its own output file. Subclasses change the process
 * by overriding hooks for the persistence used, which tables count as common space, query changes,
 * per-batch processing, non-SQL export and post-processing. startExportProcess is the entry point
 * and calls the rest.
 */
package com.zoho.accounts.ediscovery.agent.dcmigration;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.sas.ds.DSParams;
import com.adventnet.sas.ds.SASUserScopingEngine;
import com.zoho.accounts.ediscovery.agent.EDiscoveryJobStatus;
import com.zoho.accounts.ediscovery.agent.EDiscoveryRequest;
import com.zoho.accounts.ediscovery.common.EDiscoveryException;

import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DefaultDCExporter {

    private static final Logger LOGGER = Logger.getLogger(DefaultDCExporter.class.getName());

    /**
     * Shared with subclasses. It carries the status, processed tables, export metadata and output
     * streams used throughout the export.
     */
    protected EDiscoveryRequest request;
    private boolean isRestarted;

    public DefaultDCExporter(EDiscoveryRequest request){
        this.request = request;
        // Re-initiated and restarted jobs are treated alike. The flag is passed to getOutputStream
        // for every batch file.
        isRestarted = request.getInitiateType().isReInit() || request.isRestarted();
    }

    public boolean isRestarted() {
        return isRestarted;
    }

    public Persistence getPersistenceForExport() throws Exception {
        // The default source for user-space tables: the bean registered as PersistenceLite, looked
        // up on each call.
        return (Persistence) BeanUtil.lookup("PersistenceLite");
    }

    /** Not supported. Use {@link DefaultDCExporter#getPersistenceForExportFromCommonSpace(String)} instead */
    @Deprecated
    public Persistence getPersistenceForExportFromCommonSpace() throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Get {@link Persistence} instance for the table-name passed.
     * The persistence object is based on the appropriate DS configured for table.
     * */
    public Persistence getPersistenceForExportFromCommonSpace(String tableName) throws Exception {
        // As shown, this delegates to the deprecated no-argument overload, which throws
        // UnsupportedOperationException. It is reached only for tables that isCommonSpaceTable
        // accepts, and by default there are none.
        return getPersistenceForExportFromCommonSpace();
    }


    public List<String> getModulesToExport() throws Exception {

        // Every module the persistence layer knows, minus DCMigrationUtil.defaultModulesToSkip.
        // The result follows the order of getModuleNames.
        List<String> allModules = PersistenceInitializer.getModuleNames();
        allModules.removeAll(DCMigrationUtil.defaultModulesToSkip());
        return allModules;
    }

    public Set<String> getTablesToExport() throws Exception {
        List<String> modules = getModulesToExport();
        return DCMigrationUtil.listTablesInModules(modules);
    }


    /* *************************************************************************************
     *  Return whether the table is present in the common space. Such tables will always be exported from
     *  the {@link Persistence} instance returned from {@link DefaultDCExporter#getPersistenceForExportFromCommonSpace(String)}.
     * ******************************************************************************************/
    public boolean isCommonSpaceTable(String tableName){
        // By default getCommonSpaceTables is empty, so this returns false for every table and all
        // tables use getPersistenceForExport.
        return getCommonSpaceTables().contains(tableName);
    }

    /**
     * Default common space table fetch from isCommonSpaceTable.
     * please override isCommonSpaceTable, if multiple table record is fetched from different table.
     * @return empty set
     */
    @Deprecated
    public Set<String> getCommonSpaceTables() {
        return Collections.emptySet();
    }

    private void storeUserConfig() throws Exception{
        String timeZone = TimeZone.getDefault().getID();
        // Records the JVM default time-zone id under exp_tz in the request's export metadata.
        request.addDCExportMeta("exp_tz", timeZone);
    }


    public void startExportProcess() throws Exception{

        Set<String> tablesToExport = getTablesToExport();
        LOGGER.log(Level.INFO, "@@@DCM_EXPORT Tables to Export {0}", tablesToExport);

        //validate tables to export
        validateTables(tablesToExport);

        // Runs only after every table has passed validation. It is rewritten on each run,
        // including resumed ones.
        storeUserConfig();

        // The cases fall through: each stage runs, advances the status and drops into the next, so
        // a job resumed at SQL_EXPORT, FILE_EXPORT or EXPORT_POST_PROCESS runs that stage and
        // every later one. A status that matches no case, such as COMPLETED, exports nothing.
        EDiscoveryJobStatus currentStatus = request.getStatus();
        switch (currentStatus){

            case WAITING:
            case STARTED:
                request.updateStatus(EDiscoveryJobStatus.SQL_EXPORT);

            case SQL_EXPORT:
                //EXPORT SQL DATA.
                Set<String> processedTables = request.getProcessedTables();
                if(!processedTables.isEmpty()){
                    LOGGER.log(Level.INFO, "@@@DCM_EXPORT Request: {0} Skipping Export for Tables : {1}", new Object[]{request.getRequestID(), processedTables});
                }
                // Tables already marked through updateTableStatus are removed, so a resumed job
                // exports only tables not yet marked done.
                tablesToExport.removeAll(processedTables);
                for(String table : tablesToExport) {
                    try {
                        boolean isCommonTable = isCommonSpaceTable(table);
                        // Common-space tables get a table-specific persistence; all other tables
                        // share getPersistenceForExport.
                        Persistence persistence = isCommonTable  ? getPersistenceForExportFromCommonSpace(table) : getPersistenceForExport();
                        exportSQLData(persistence, table);
                        // A table is marked only after all its batch files are written. A failure
                        // rethrows and leaves the table unmarked, so the whole table is exported
                        // again on the next run.
                        request.updateTableStatus(table);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "@@@DCM_EXPORT Exception while Exporting Table "+table, e);
                        throw e;
                    }
                }

                LOGGER.log(Level.INFO, "@@@DCM_EXPORT Request: {0} : {1} Completed", new Object[]{request.getRequestID(), currentStatus});
                request.updateStatus(EDiscoveryJobStatus.FILE_EXPORT);

            case FILE_EXPORT:

                //EXPORT NON-SQL/FILE DATA.
                exportNonSQLData();
                LOGGER.log(Level.INFO, "@@@DCM_EXPORT Request: {0} : {1} Completed", new Object[]{request.getRequestID(), currentStatus});
                request.updateStatus(EDiscoveryJobStatus.EXPORT_POST_PROCESS);

            case EXPORT_POST_PROCESS:
                postProcessExport();
                // Drawn only after post-processing has finished.
                storeLatestAutoIDValue();
                LOGGER.log(Level.INFO, "@@@DCM_EXPORT Request: {0} : {1} Completed", new Object[]{request.getRequestID(), currentStatus});
                request.updateStatus(EDiscoveryJobStatus.COMPLETED);
                break;
        }
    }

    public int getRecordsLimitInQuery(){
        // The batch size passed to DoIterator for every table query. Override this to change the
        // per-batch size.
        return 10000;
    }

    private void validateTables(Set<String> tablesToExport) throws Exception {
        for(String table : tablesToExport){
            boolean isCommonTable = isCommonSpaceTable(table);
            if(!isCommonTable){
                // Common-space tables are exempt. Any other table without a scope column stops the
                // whole export with EDiscoveryException before any status change or data write.
                validateAutoIDColumnInTable(table);
            }
        }
    }

    protected void validateAutoIDColumnInTable(String tableName) throws Exception {
        ColumnDefinition scopeColumn = SASUserScopingEngine.getScopeColumn(Collections.singletonList(tableName));
        if(scopeColumn == null){
            throw new EDiscoveryException("No AUTO_ID Column present in the user space table. TableName:"+tableName);
        }
    }

    public void exportSQLData(Persistence persistence, String table) throws Exception {

        LOGGER.log(Level.FINE, "@@@DCM_EXPORT Export Started For Table {0}", table);
        int fileIndex = 1;

        SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
        sq.addSelectColumn(Column.getColumn(table, "*"));
        // The hook may return a different query altogether, and its return value is what
        // DoIterator runs.
        sq = modifyQueryBeforeExport(sq, table);
        DoIterator doIter = new DoIterator(persistence, sq, getRecordsLimitInQuery());

        while(doIter.hasNext()){

            DataObject dObj = doIter.next();
            if(dObj == null){
                break;
            }

            // Files are numbered from 1 for each table; for example, the third batch of table T
            // goes to sql/T_3.json. Despite the .json suffix, the content is the DataObject in
            // Java serialization, written by ObjectOutputStream.
            String fileName = "sql/"+table+"_"+fileIndex+".json";  //No I18N
            // Runs before the write, so any change the hook makes to dObj is what ends up in the
            // file.
            processExportBatch(table, dObj);
            try(ObjectOutputStream objectOutputStream = new ObjectOutputStream(request.getOutputStream(fileName, isRestarted()))){
                objectOutputStream.writeObject(dObj);
            }

            fileIndex++;
        }
        // fileIndex has already moved one past the last file written, hence the minus one. A count
        // of zero means no batch was returned.
        LOGGER.log(Level.INFO, "@@@DCM_EXPORT Completed For Table {0} ,file_count:{1}", new Object[]{table, fileIndex - 1});
    }

    /* Override and update select query if any transformations needed for query before export for the table
     * */
    public SelectQuery modifyQueryBeforeExport(SelectQuery sq, String tableName){
        // The default returns the query unchanged.
        return sq;
    }

    public void exportNonSQLData() throws Exception {

    }

    /**
     * The default only logs the batch at FINE level.
     */
    public void processExportBatch(String tableName, DataObject dObj) throws Exception {
        LOGGER.log(Level.FINE, "Table: {0}, \n {1}", new Object[]{tableName, dObj});
    }


    protected void storeLatestAutoIDValue() throws Exception {
        // Drawing the value consumes one id from the sequence generator.
        long autoId = DCMigrationUtil.generateUserAutoID();
        // The value is stored only when it exceeds DSParams.SQ_BLOCK_SIZE. Otherwise it is logged
        // as severe, and the export still goes on to COMPLETED.
        if(autoId > DSParams.SQ_BLOCK_SIZE){
            request.addDCExportMeta("LAST_AUTO_ID", autoId);
        }else {
            LOGGER.log(Level.SEVERE, "Unable to fetch latest auto-id from user range");
        }

    }


    /*****************************************************************************************
     * This function is used to process and store additional data. Override in sub classes.
     *
     * @throws Exception
     */
    public void postProcessExport() throws Exception{

    }

    /**
     * Store uvh table data in export files to use while performing uvh release in import process
     */
    public void storeUVHValuesTableMeta() throws Exception {
        // Uses the user-space persistence, not a common-space one.
        DataObject dObj = DCMigrationUtil.getUVHValueTableData(getPersistenceForExport());
        if(dObj == null){
            LOGGER.log(Level.INFO, "@@@DCM_Export No UVHValues found");
            return;
        }

        JSONObject uvhJson = convertUVHValueDoToJson(dObj);
        String fileName = "UVHValues.json"; // No I18N
        // The JSON text is written as bytes in the platform default charset, and the true flag is
        // passed through to writeFile.
        request.writeFile(fileName, uvhJson.toString().getBytes(), true);
    }

    /**
     * To convert UVHValues tableobj to json
     * @param dObj
     * @return JSONObject
     * @throws Exception
     */
    public static JSONObject convertUVHValueDoToJson(DataObject dObj) throws Exception {

        String uvhTable = "UVHValues";
        String confTable = "ConfFile";
        JSONObject idMapJson = new JSONObject();
        // For each UVHValues row, the ConfFile row with the same FILEID supplies the URL.
        Iterator<Row> rows = dObj.getRows(uvhTable);
        while (rows.hasNext()) {
            Row row = rows.next();
            // String.valueOf turns a null cell into the text null instead of failing. A repeated
            // GENVALUES overwrites the earlier entry in idMapJson.
            String genValues = String.valueOf(row.get("GENVALUES"));
            String fileID = String.valueOf(row.get("FILEID"));
            String pattern = String.valueOf(row.get("PATTERN"));

            // 0 is the equality comparator
            Row confFileRow = dObj.getRow(confTable, new Criteria(Column.getColumn(confTable, "FILEID"), fileID, 0));
            String confFileUrl = String.valueOf(confFileRow.get("URL"));

            JSONObject oldUVHData = new JSONObject();
            oldUVHData.put("PATTERN", pattern); //    oldUVHData = {"PATTERN":"","URL":""} //No I18N
            oldUVHData.put("URL", confFileUrl); //    oldUVHData = {"PATTERN":"","URL":""} //No I18N
            idMapJson.put(genValues, oldUVHData); //    idMapJson={ "GENVALUES": {oldUVHData}} //No I18N
        }
        LOGGER.log(Level.FINE, "@@@DCM_Export Exported UVHValue Meta : {0}", idMapJson);
        return idMapJson;
    }

}
