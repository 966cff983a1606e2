/*
 * Turns an uploaded or bundled ZIP export into a new MySQL database. The ZIP holds a data
 * dictionary XML and one CSV per table, sometimes split into numbered parts. uploadDBToMysql and
 * loadDemoDB share one flow: set dbName and zipFile, create the schema, unzip into a scratch
 * directory, then run createDatabase. createDatabase builds table definitions from the dictionary,
 * renames tables and columns, adds foreign keys, creates the tables with masters first, and
 * bulk-loads each table's CSV. On any failure the new schema is dropped, and the scratch directory
 * is always deleted.
 */
package com.zoho.nlp.raz;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.jalvevia.exception.NLPException;
import com.zoho.nlp.raz.demo.SQLRAZDemo;
import com.zoho.nlp.raz.util.XMLUtil;
import com.zoho.nlp.util.NLPUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ZAZIPToMysqlDBConverter {

    private static final Logger LOGGER = Logger.getLogger(ZAZIPToMysqlDBConverter.class.getName());
    /**
     * Target schema name, set from the upload's form field or the demo ZIP's name and normalized
     * by getStandardString before use; createTable and loadCsvIntoTables run their statements
     * against it.
     */
    private String dbName;
    /**
     * Base directory for upload scratch folders, resolved once on first upload and reused
     * afterwards.
     */
    private String importDBPath;
    /**
     * Path of the ZIP saved from the current request or demo; it stays null when the request
     * carried no file part.
     */
    private String zipFile;

    /**
     * Opens a new connection for each call; with an empty dbName the URL ends in "/" with no
     * schema after it, which is how the create and drop database statements connect.
     */
    private Connection getConnection(String dbName) throws SQLException {
        return DriverManager.getConnection(SetupRAZAQL.getDbURL() + "/" + dbName, SetupRAZAQL.getUserName(), SetupRAZAQL.getPassword());
    }

    /**
     * Runs all statements in order on one connection and closes it afterwards, so a session
     * setting such as SET FOREIGN_KEY_CHECKS=0 applies to the statements that follow it in the
     * same call.
     */
    private void executeUpdate(String dbName, String... sqlQueries) throws SQLException {
        try (Connection connection = getConnection(dbName);
                Statement statement = connection.createStatement()) {
            for (String sql : sqlQueries) {
                statement.execute(sql);
            }
        } catch (SQLException e) {
            throw e;
        }
    }

    // Quotes a MySQL identifier so that user supplied names cannot alter the statement
    private static String quoteIdentifier(String name) {
        // For example a`b becomes `a``b`, since MySQL escapes a backtick inside a quoted name by
        // doubling it.
        return "`" + name.replace("`", "``") + "`";
    }

    // Quotes a value as a MySQL string literal
    private static String quoteLiteral(String value) {
        // Backslashes are doubled first, then quotes, so a path like C:\d\O'x becomes
        // 'C:\\d\\O''x'.
        return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /**
     * Being synchronized, uploads on one instance run one at a time, so one request cannot
     * overwrite the dbName and zipFile fields while another request is using them. Returns true
     * when nothing failed, including when no schema was created because the file or name was
     * missing or the database already exists.
     */
    public synchronized Boolean uploadDBToMysql(HttpServletRequest request) throws SQLException {
        String resourcePath = "";
        try {
            // Clears values left by an earlier run so the checks below see only what this request
            // supplies.
            dbName = null;
            zipFile = null;
            if (importDBPath == null) {
                importDBPath = NLPUtil.getCanonicalPathToWEBINFDir() + "/../importedData";
            }
            // A timestamped folder keeps each upload's extracted files apart from other uploads.
            resourcePath = importDBPath + "/db_" + System.currentTimeMillis();
            downloadFile(resourcePath, request);
            // Refreshes the known database list so isDBAlreadyPresent checks current names.
            SQLRAZDemo.updateDataBases();
            // The existence check uses the normalized name, so "My DB" is rejected when My_DB
            // already exists.
            if (zipFile != null && !zipFile.isEmpty() && dbName != null && !dbName.isEmpty() && !isDBAlreadyPresent(getStandardString(dbName))) {
                dbName = getStandardString(dbName);
                executeUpdate("", "create database IF NOT EXISTS " + quoteIdentifier(dbName));
                // The schema must exist before createDatabase, because every table statement
                // connects to dbName.
                unzip(zipFile, resourcePath);
                createDatabase(resourcePath);
                LOGGER.log(Level.INFO, "DATABASE CREATED SUCCESSFULLY: {0}", dbName);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed To Upload", e);
            // Drops the whole schema, so a failure while loading any table removes every table
            // created before it.
            if (dbName != null) {
                executeUpdate("", "drop database IF EXISTS " + quoteIdentifier(dbName));
            }
            return false;
        } finally {
            // Runs on success and failure alike, removing the saved ZIP and all extracted CSV and
            // XML files.
            if (!resourcePath.isEmpty()) {
                NLPUtil.deleteDir(new File(resourcePath));
            }
            // Refreshes again so the list reflects a created or dropped schema.
            SQLRAZDemo.updateDataBases();
            LOGGER.log(Level.SEVERE, "amc: {0} {1}", new Object[]{masterTableChecks, tableCounter});
        }
        return true;

    }

    /**
     * Saves each file part under its base name inside resourcePath and takes dbName from the form
     * fields; with several file parts or fields, the last one wins. A request that isn't multipart
     * leaves both fields null, so the caller skips creation.
     */
    private Boolean downloadFile(String resourcePath, HttpServletRequest request) throws FileUploadException, Exception {
        if (ServletFileUpload.isMultipartContent(request)) {
            List<FileItem> multiparts = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
            File dir = new File(resourcePath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            for (FileItem item : multiparts) {
                if (!item.isFormField()) {
                    // Keeping only the final path element stops a client-supplied name with
                    // directories from writing outside resourcePath.
                    String name = new File(item.getName()).getName();
                    zipFile = resourcePath + File.separator + name;
                    item.write(new File(zipFile));
                } else {
                    dbName = item.getString();
                }
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Extracts every entry whose normalized path stays inside destDir; entry names get spaces and
     * hyphens replaced first, so "Order Items.csv" is written as Order_Items.csv, matching the
     * table names built later.
     */
    private void unzip(String zipFilePath, String destDir) throws IOException, Exception {
        try (FileInputStream fis = new FileInputStream(zipFilePath);
                ZipInputStream zis = new ZipInputStream(fis);) {
            ZipEntry ze = zis.getNextEntry();
            while (ze != null) {
                String fileName = getStandardString(ze.getName());
                File newFile = new File(destDir + File.separator + fileName);
                // Skip entries that would be extracted outside the destination directory
                if (newFile.getCanonicalPath().startsWith(new File(destDir).getCanonicalPath() + File.separator)) {
                    (new File(newFile.getParent())).mkdirs();
                    writeToFile(newFile, zis);
                }
                // Closes the current entry before moving on, so getNextEntry starts cleanly at the
                // next one.
                zis.closeEntry();
                ze = zis.getNextEntry();
            }
            zis.closeEntry();
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Copies only the current entry: the ZIP stream returns -1 at the end of each entry, which
     * ends the loop, and the shared stream stays open for the next entry.
     */
    private void writeToFile(File fileToWrite, ZipInputStream zis) throws Exception {
        byte[] buffer = new byte[1024];
        try (FileOutputStream fos = new FileOutputStream(fileToWrite);) {
            int len;
            while ((len = zis.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Table and column renames must finish before addForeignKeyInfo and createTables, because
     * foreign keys and master lookups use the new names.
     */
    private void createDatabase(String resourcePath) throws Exception {
        String orgDDFile = resourcePath + File.separator + "___ZDBDATADICTIONARY.xml";
        // The timestamped copy is the file all later XPath lookups read, rather than the
        // dictionary from the ZIP.
        String ddFile = resourcePath + File.separator + "createDB" + System.currentTimeMillis() + ".xml";
        DataObject dbInfo = new DDXMlToDO().getDataObject(orgDDFile, ddFile);
        Map<Long, TableDefinition> tableIdVsTableDefMap = new HashMap<>();
        Map<String, Long> tableNameVsIDMap = new HashMap<>();
        HashSet<Long> dateColumns = getColumnsOfDateSubtype(ddFile);
        Iterator rows = dbInfo.getRows("TableDetails");
        while (rows.hasNext()) {
            Row tblRow = (Row) rows.next();
            TableDefinition tblDef = SchemaBrowserUtil.getTableDefinition(dbInfo, tblRow);
            // Drops the internal ID column and starts every table with an empty primary key;
            // setForeignKeyDefinition later assigns one only to tables that other tables
            // reference.
            tblDef.removeColumnDefinition("__ZDBID");
            tblDef.setPrimaryKey(new PrimaryKeyDefinition());
            for (Object column : tblDef.getColumnList()) {
                ColumnDefinition cd = (ColumnDefinition) column;
                // Columns take their display names, normalized to match the CSV headers read by
                // getColumnsByOrderInDataSource.
                cd.setColumnName(getStandardString(cd.getDisplayName()));
                Long colId = cd.getColumnID();
                if (dateColumns.contains(colId)) {
                    cd.setDataType(getEquivDataType(cd.getDataType()));
                }
            }
            Long tblID = tblDef.getTableID();
            // If several rows share a table ID, the first definition is kept.
            if (!tableIdVsTableDefMap.containsKey(tblID)) {
                tableIdVsTableDefMap.put(tblDef.getTableID(), tblDef);
            }
        }
        tableNameVsIDMap = replaceTableIdWithDisplayName(ddFile, tableIdVsTableDefMap);
        addForeignKeyInfo(dbInfo, ddFile, tableIdVsTableDefMap);
        HashSet<String> createdTables = createTables(tableIdVsTableDefMap, tableNameVsIDMap);
        for (String tableName : createdTables) {
            // A table's data is either one file named after it or parts named like Orders_1.csv,
            // Orders_2.csv that are merged into Orders.csv first.
            String tableDataPath = resourcePath + File.separator + tableName + ".csv";
            File f = new File(tableDataPath);
            if (f.exists()) {
                loadCsvIntoTables(tableDataPath, tableName);
            } else {
                String tableMultiple = tableName + "_[0-9]+.csv";
                File dir = new File(resourcePath);
                // listFiles gives no guaranteed order, so merged rows follow whatever order the
                // directory listing returns.
                File[] files = dir.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.matches(tableMultiple);
                    }
                });

                // When no parts exist the merge returns false and the table stays empty.
                Boolean isMergeSuccessful = mergeFiles(Arrays.asList(files), tableName, resourcePath);
                if (isMergeSuccessful) {
                    loadCsvIntoTables(tableDataPath, tableName);
                }
            }
        }
    }

    /**
     * Creates every table once, master tables before the tables that reference them, and returns
     * the names actually created; those names decide which CSVs are loaded.
     */
    private HashSet<String> createTables(Map<Long, TableDefinition> tableIdVsTableDefMap, Map<String, Long> tableNameVsIDMap) throws Exception {
        HashSet<String> createdTables = new HashSet<>();
        // Clears markers left by an earlier run, since cycle detection in createTable relies on
        // this set.
        tablesInProgress.clear();

        for (TableDefinition tblDef : tableIdVsTableDefMap.values()) {
            createTable(tblDef, createdTables, tableIdVsTableDefMap, tableNameVsIDMap);
        }
        return createdTables;
    }
    /**
     * Running totals of createTable calls and master checks; they are never reset, so the logged
     * values add up across all runs on this instance.
     */
    private Long tableCounter = 0l;
    private Long masterTableChecks = 0l;
    /**
     * Tables whose masters are being created right now; reaching one of them again means a
     * reference cycle.
     */
    private final HashSet<String> tablesInProgress = new HashSet<>();

    /**
     * Stops at the first foreign key whose master table isn't created yet, so masterTableChecks
     * counts only the keys examined.
     */
    private Boolean isAllMasterTablesCreated(List<ForeignKeyDefinition> foreignKeyList, HashSet<String> createdTables) {
        for (ForeignKeyDefinition foreignKeyDefinition : foreignKeyList) {
            Long checks = masterTableChecks;
            masterTableChecks++;
            String masterTblName = foreignKeyDefinition.getMasterTableName();
            if (!createdTables.contains(masterTblName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Recursively creates master tables first. Cycles are broken by creating a table on re-entry
     * while it is in progress: for A referencing B and B referencing A, createTable(A) marks A,
     * visits B, marks B, revisits A and creates it at once, then B is created.
     */
    private void createTable(TableDefinition tblDef, HashSet<String> createdTables, Map<Long, TableDefinition> tableIdVsTableDefMap, Map<String, Long> tableNameVsIDMap) throws Exception {
        if (tblDef != null) {
            Long tableCount = tableCounter;
            tableCounter++;
            String tblName = tblDef.getTableName();
            if (!createdTables.contains(tblName)) {
                List<ForeignKeyDefinition> foreignKeyList = tblDef.getForeignKeyList();
                // A table with no foreign keys, with all masters created, or already in progress
                // is created directly in the else branch.
                if (foreignKeyList != null && !foreignKeyList.isEmpty() && !tablesInProgress.contains(tblName) && !isAllMasterTablesCreated(foreignKeyList, createdTables)) {
                    tablesInProgress.add(tblName);
                    for (ForeignKeyDefinition foreignKeyDefinition : foreignKeyList) {
                        Long fkCount = tableCounter;
                        tableCounter++;
                        String masterTblName = foreignKeyDefinition.getMasterTableName();
                        Long mTblID = tableNameVsIDMap.get(masterTblName);
                        TableDefinition mTblDef = tableIdVsTableDefMap.get(mTblID);
                        // If any master cannot be resolved by name, the table is skipped entirely,
                        // so it is never created and its CSV is never loaded.
                        if (masterTblName != null && mTblID != null && mTblDef != null) {
                            createTable(mTblDef, createdTables, tableIdVsTableDefMap, tableNameVsIDMap);
                        } else {
                            tablesInProgress.remove(tblName);
                            return;
                        }

                    }
                    // Retries itself now that its masters exist; if a cycle was reached, the
                    // in-progress marker sends it to the direct branch instead.
                    createTable(tblDef, createdTables, tableIdVsTableDefMap, tableNameVsIDMap);
                    tablesInProgress.remove(tblName);
                } else {
                    String sql = RelationalAPI.getInstance().getCreateTableSQL(tblDef);
                    sql = modifyZDBIDWithActualPrimaryKey(tblDef, sql);
                    // Foreign key checks are off so a table in a cycle can reference a master that
                    // doesn't exist yet.
                    executeUpdate(dbName, "SET FOREIGN_KEY_CHECKS=0", sql, "SET FOREIGN_KEY_CHECKS=1");
                    createdTables.add(tblName);
                }
            }
        }
    }

    /**
     * Replaces every space and hyphen with an underscore, e.g. "Order Date-2" becomes
     * Order_Date_2; null is returned unchanged.
     */
    private String getStandardString(String str) {
        if (str != null) {
            return str.replaceAll(" ", "_").replaceAll("-", "_");
        } else {
            return str;
        }
    }

    /**
     * The XPath union returns nodes in document order, and the loop reads them in pairs: a
     * parent's displayname, then its ZDBView tableid. For example "Sales Data" then 42 renames
     * table 42 to Sales_Data. Every listed ID must be in tableIdVsTableDefMap.
     */
    private Map<String, Long> replaceTableIdWithDisplayName(String file, Map<Long, TableDefinition> tableIdVsTableDefMap) {
        NodeList nodes = XMLUtil.getXMLNodes("//ZDBView/@tableid | //ZDBView/../@displayname", file);
        Map<String, Long> tableNameVsIDMap = new HashMap<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            String tableName = getStandardString(nodes.item(i++).getTextContent());
            Long tableId = Long.parseLong(nodes.item(i).getTextContent());
            // Only the first display name seen for a table ID is applied.
            if (!tableNameVsIDMap.containsValue(tableId)) {
                tableIdVsTableDefMap.get(tableId).setTableName(tableName);
                tableNameVsIDMap.put(tableName, tableId);
            }

        }

        return tableNameVsIDMap;
    }

    /**
     * Reads only the header row and turns it into a quoted, normalized column list, e.g. "Order
     * Date,Region" becomes `Order_Date`,`Region`. The -1 limit keeps trailing empty headers so the
     * count matches the CSV fields.
     */
    private String getColumnsByOrderInDataSource(String filePath) throws Exception {
        String columns = "";
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath));) {
            String line;
            // An empty file leaves columns empty, giving a single empty quoted name.
            columns = (line = reader.readLine()) != null ? line : columns;
        } catch (Exception e) {
            throw e;
        }
        String[] columnNames = getStandardString(columns).split(",", -1);
        StringBuilder quotedColumns = new StringBuilder();
        for (int i = 0; i < columnNames.length; i++) {
            if (i > 0) {
                quotedColumns.append(',');
            }
            quotedColumns.append(quoteIdentifier(columnNames[i]));
        }
        columns = quotedColumns.toString();
        return columns;
    }

    /**
     * Loads CSV fields by header name rather than table order. IGNORE 1 LINES skips the header,
     * and ESCAPED BY '' treats backslashes as ordinary data.
     */
    private void loadCsvIntoTables(String filePath, String tableName) throws Exception {
        try {
            String columns = getColumnsByOrderInDataSource(filePath);
            String loadQuery = "LOAD DATA LOCAL INFILE " + quoteLiteral(filePath) + " INTO TABLE " + quoteIdentifier(tableName)
                    + " FIELDS TERMINATED BY ',' ENCLOSED BY '\"' ESCAPED BY '' "
                    + "LINES TERMINATED BY '\n' IGNORE 1 LINES "
                    + "(" + columns + ");";
            executeUpdate(dbName, "SET FOREIGN_KEY_CHECKS=0", loadQuery, "SET FOREIGN_KEY_CHECKS=1");
        } catch (Exception e) {
            // Drops the partly loaded table, then rethrows so the caller drops the whole schema.
            executeUpdate(dbName, "drop table IF EXISTS " + quoteIdentifier(tableName));
            throw e;
        }
    }

    /**
     * Adds one foreign key per ZDBTableRelInfo node to the table definitions in the map; dbInfo is
     * returned as passed.
     */
    private DataObject addForeignKeyInfo(DataObject dbInfo, String file, Map<Long, TableDefinition> tableIdVsTableDefMap) {
        NodeList tableRelInfoNodes = XMLUtil.getXMLNodes("//ZDBTableRelInfo", file);
        int totalNodes = tableRelInfoNodes != null ? tableRelInfoNodes.getLength() : 0;
        for (int i = 0; i < totalNodes; i++) {
            setForeignKeyDefinition(tableRelInfoNodes.item(i), tableIdVsTableDefMap);
        }
        return dbInfo;
    }

    /**
     * Takes the first element child's columnid as the child column; each later element overwrites
     * the parent column, so the last element wins. Nothing is added unless both were found.
     */
    private void setForeignKeyDefinition(Node refNode, Map<Long, TableDefinition> tableIdVsTableDefMap) {
        NodeList childNodes = refNode.getChildNodes();
        int totalChildNodes = childNodes.getLength();
        NamedNodeMap tableAttrs = refNode.getAttributes();
        Function<Integer, Long> colIdFunction = index -> Long.parseLong(((Element) childNodes.item(index)).getAttribute("columnid"));
        Long childColumnID = -1l, parentColumnID = -1l;
        Boolean isFirstChildColumn = Boolean.TRUE;
        for (int i = 0; i < totalChildNodes; i++) {
            if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                if (isFirstChildColumn) {
                    childColumnID = colIdFunction.apply(i);
                    isFirstChildColumn = Boolean.FALSE;
                } else {
                    parentColumnID = colIdFunction.apply(i);
                }
            }
        }
        if (childColumnID != -1 && parentColumnID != -1) {
            Long childTableID = Long.parseLong(tableAttrs.getNamedItem("child_table").getTextContent());
            Long parentTableID = Long.parseLong(tableAttrs.getNamedItem("parent_table").getTextContent());
            TableDefinition childTable = tableIdVsTableDefMap.get(childTableID);
            TableDefinition parentTable = tableIdVsTableDefMap.get(parentTableID);
            BiFunction<Long, TableDefinition, String> alteredColNameGetterFn = (id, tableDef) -> {
                String orgColName = tableDef.getColumnNameForID(id);
                return orgColName != null ? tableDef.getColumnDefinitionByName(orgColName).getColumnName() : "";
            };
            String childColumn = alteredColNameGetterFn.apply(childColumnID, childTable);
            String parentColumn = alteredColNameGetterFn.apply(parentColumnID, parentTable);
            // If an ID doesn't resolve in its expected table, the other ID is tried in that table
            // instead.
            childColumn = childColumn.isEmpty() ? alteredColNameGetterFn.apply(parentColumnID, childTable) : childColumn;
            parentColumn = parentColumn.isEmpty() ? alteredColNameGetterFn.apply(childColumnID, parentTable) : parentColumn;
            String parentPrimaryKeyName = parentTable.getPrimaryKey().getName();
            String newparentPrimaryKeyName = "CT_" + parentTable.getTableName() + "_" + parentColumn;
            // A parent without a named key gets one on the referenced column, e.g. table Customers
            // and column Customer_ID give CT_Customers_Customer_ID.
            if (parentPrimaryKeyName == null) {
                PrimaryKeyDefinition pKey = new PrimaryKeyDefinition();
                pKey.setName(newparentPrimaryKeyName);
                pKey.addColumnName(parentColumn);
                parentTable.setPrimaryKey(pKey);
            } else if (!parentPrimaryKeyName.equals(newparentPrimaryKeyName)) {
                return; //TODO : If a table is referenced by two other tables for two different columns in master table 
            }
            ForeignKeyDefinition fkd = createForeignKey(parentTable.getTableName(), childTable.getTableName(), parentColumn, childColumn);
            childTable.addForeignKey(fkd);
        }
    }

    /**
     * Builds a key named FK_ plus child column plus child table, e.g. FK_Customer_IDOrders,
     * referring to the master by name.
     */
    private ForeignKeyDefinition createForeignKey(String masterTable, String slaveTable, String parentColumn, String childColumn) {
        ForeignKeyDefinition fkd = new ForeignKeyDefinition();
        fkd.setName("FK_" + childColumn + slaveTable);
        fkd.setMasterTableName(masterTable);
        fkd.addForeignKeyColumns(createForeignKeyColumn(childColumn, parentColumn));
        fkd.setConstraints(1);
        return fkd;
    }

    /**
     * The column definitions carry only names, which is all the key needs to name its local and
     * referenced columns.
     */
    private ForeignKeyColumnDefinition createForeignKeyColumn(String localColumnName, String refColumnName) {
        ForeignKeyColumnDefinition fkcd = new ForeignKeyColumnDefinition();
        ColumnDefinition localColDef = new ColumnDefinition();
        ColumnDefinition refColDef = new ColumnDefinition();
        localColDef.setColumnName(localColumnName);
        refColDef.setColumnName(refColumnName);
        fkcd.setLocalColumnDefinition(localColDef);
        fkcd.setReferencedColumnDefinition(refColDef);
        return fkcd;
    }

    /**
     * Selects the column_id attribute on the parent of each ZDBColumn whose subtype is DATE.
     */
    private HashSet<Long> getColumnsOfDateSubtype(String file) {
        NodeList nodes = XMLUtil.getXMLNodes("//ZDBColumn[@subtype='DATE']/../@column_id", file);
        HashSet<Long> columnIds = new HashSet<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Long colId = Long.parseLong(nodes.item(i).getTextContent());
            columnIds.add(colId);

        }
        return columnIds;
    }

    /**
     * Date columns stored as BIGINT become DATETIME; any other type, or null, is returned
     * unchanged.
     */
    private static String getEquivDataType(String dataType) {
        //TODO Add data type conversion logic
        if (dataType != null) {
            switch (dataType) {
                case "BIGINT":
                    return "DATETIME";
            }
        }
        return dataType;
    }

    /**
     * Applies only to tables without indexes. The pattern matches a constraint named CT_ followed
     * by digits alone, so keys named like CT_Customers_Customer_ID set in setForeignKeyDefinition
     * are kept.
     */
    private static String modifyZDBIDWithActualPrimaryKey(TableDefinition td, String sql) {
        List<IndexDefinition> indexes = td.getIndexes();
        if (indexes == null || indexes.isEmpty()) {
            sql = sql.replaceAll(", CONSTRAINT `CT_\\d+` PRIMARY KEY \\(`.*?`\\)", "");
        }
        return sql;
    }

    /**
     * Exact, case-sensitive match against the list last loaded by SQLRAZDemo.updateDataBases.
     */
    private boolean isDBAlreadyPresent(String dbName) {
        String[] dbs = SQLRAZDemo.getDataBases();
        return Arrays.asList(dbs).contains(dbName);
    }

    /**
     * Writes one combined CSV: the first part's header once, then each part's data rows after its
     * header is checked. Each part is deleted after copying, and a header mismatch throws and
     * stops the merge.
     */
    private Boolean mergeFiles(List<File> fileList, String tableName, String resourcePath) throws Exception {
        if (fileList.isEmpty()) {
            return Boolean.FALSE;
        }
        String[] headers = null;
        String firstFile = fileList.get(0).getAbsolutePath();
        Scanner scanner = new Scanner(new File(firstFile));
        if (scanner.hasNextLine()) {
            headers = scanner.nextLine().split(",");
        }
        scanner.close();
        Iterator<File> iterFiles = fileList.iterator();
        // Opened in append mode; createDatabase calls this only when tableName.csv doesn't exist,
        // so writing starts from an empty file.
        BufferedWriter writer = new BufferedWriter(new FileWriter(resourcePath + File.separator + tableName + ".csv", true));
        writer.write(String.join(",", headers));
        writer.newLine();
        while (iterFiles.hasNext()) {
            File nextFile = iterFiles.next();
            BufferedReader reader = new BufferedReader(new FileReader(nextFile));
            String line = null;
            String[] firstLine = null;
            if ((line = reader.readLine()) != null) {
                firstLine = line.split(",");
            }

            if (!Arrays.equals(headers, firstLine)) {
                throw (new Exception("Header mis-match between CSV files: '" + firstFile + "' and '" + nextFile.getAbsolutePath()));
            }
            while ((line = reader.readLine()) != null) {
                writer.write(line);
                writer.newLine();
            }
            reader.close();
            nextFile.delete();
            writer.flush();
        }
        writer.flush();
        writer.close();
        return Boolean.TRUE;
    }

    /**
     * Loads each DEMO_<name>.zip from a DemoDBs folder six levels above WEB-INF; returns false if
     * that folder is missing or any demo throws.
     */
    public boolean setupDemoDBs() throws NLPException {
        String demoFolderPath = NLPUtil.getCanonicalPathToWEBINFDir() + "/../../../../../../DemoDBs";
        String resourcePath = demoFolderPath + "/temp";
        File dir = new File(demoFolderPath);
        if (!dir.isDirectory()) {
            return false;
        }
        try {
            File[] demoDBs = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.matches("DEMO_(\\w+).zip");
                }
            });

            // The boolean from loadDemoDB is ignored; only an exception stops the remaining demos.
            for (File demoDB : demoDBs) {
                loadDemoDB(demoDB, resourcePath);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Couldn't load Demo Databases", e);
            return false;
        }
        return true;
    }

    /**
     * Mirrors uploadDBToMysql for a file on disk: it copies the ZIP into the temp folder, derives
     * the schema name from the file name, and builds the schema if it doesn't exist.
     */
    private boolean loadDemoDB(File demoDB, String resourcePath) throws SQLException, IOException {
        boolean status = false;
        File resDir = new File(resourcePath);
        if (!resDir.exists()) {
            // A single mkdir is enough because setupDemoDBs has already checked that the parent
            // folder exists.
            resDir.mkdir();
        }
        String newFilePath = resourcePath + "/" + demoDB.getName();
        Files.copy(demoDB.toPath(), new File(newFilePath).toPath(), StandardCopyOption.REPLACE_EXISTING);
        SQLRAZDemo.updateDataBases();
        zipFile = newFilePath;
        // DEMO_Sales.zip gives the schema name DEMO_Sales.
        dbName = demoDB.getName().replaceAll(".zip", "");
        try {
            if (zipFile != null && !zipFile.isEmpty() && dbName != null && !dbName.isEmpty() && !isDBAlreadyPresent(getStandardString(dbName))) {
                dbName = getStandardString(dbName);
                executeUpdate("", "create database IF NOT EXISTS " + quoteIdentifier(dbName));
                unzip(zipFile, resourcePath);
                createDatabase(resourcePath);
                LOGGER.log(Level.INFO, "DATABASE CREATED SUCCESSFULLY: {0}", dbName);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed To Upload", e);
            if (dbName != null) {
                executeUpdate("", "drop database IF EXISTS " + quoteIdentifier(dbName));
            }
            status = false;
        } finally {
            if (!resourcePath.isEmpty()) {
                // Deletes the whole temp folder, including the copied ZIP, so the next demo
                // recreates it at the start of this method.
                NLPUtil.deleteDir(resDir);
            }
            SQLRAZDemo.updateDataBases();
            LOGGER.log(Level.SEVERE, "amc: {0} {1}", new Object[]{masterTableChecks, tableCounter});
        }
        return status;
    }
}
