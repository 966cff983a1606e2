/*
 * Reads a file of JSON documents, one per line, and flattens each one into a row of a parent table
 * plus rows of one child table per array path. normJsonAndGetTblMeta keeps only the resulting
 * table and column layout, while normJsonAndGetFile writes one CSV file per requested table.
 * normalize drives the walk: flatten splits a document, addRow grows the shared metadata's column
 * lists and the per-table row lists, and writeCSV prints rows in that column order. uploadFile
 * then sends one written file and reports the outcome as a JSON status instead of throwing. Every
 * table's rows stay in memory until the files are written.
 */
package com.zoho.agent.nosql.util;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.credential.ZRCredential;
import com.zoho.agent.csv.CSVUpload;
import com.zoho.agent.csv.FileUtil;
import com.zoho.agent.csv.UploadCSVFile;
import com.zoho.agent.datasource.constants.ZROPDSConstants;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.constants.DBConstants;
import com.zoho.agent.datasource.sql.constants.LocalDatabaseConstants;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.util.UploadUtil;
import com.zoho.jsonparser.json.components.ZAJSONMetaData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.QuoteMode;
import org.bson.Document;
import org.json.JSONObject;

/**
 * Turns JSON documents (one a line, as read from a collection) into tables and uploads them. A
 * document is one row of the parent table: nested objects become columns named with dots
 * ("address.city"), and each array becomes a table of its own ("orders.items"), one row an
 * element, joined to the document by a column "&lt;parent&gt;.&lt;key&gt;" with the document's
 * key. Columns keep the order of the documents' fields; dates are written as yyyy-MM-dd HH:mm:ss.
 */
@SuppressWarnings("unchecked")
public class NoSqlApi implements ZROPDSConstants, DBConstants {

    /**
     * Indexed in uploadFile by the module's numeric on-import-error setting, so each name's
     * position must equal its index constant.
     */
    private static final String[] ON_IMPORT_ERROR = {SETCOLUMNEMPTY, SKIPROW, ABORT};

    /**
     * With overwrite false the stream appends to an existing file, since FileOutputStream's second
     * argument means append. Parent folders are created only when asked for and only when the path
     * names a parent.
     */
    public static FileOutputStream getOutputStream(String fileName, boolean createFolder, boolean overwrite) throws Exception {
        File file = new File(fileName);
        if (createFolder && file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        return new FileOutputStream(file, !overwrite);
    }

    /**
     * Closes the stream and removes the JSON file; either may be null.
     */
    public static void writeJsonFinallyHandling(FileOutputStream os, String jsonFileName) {
        // A failed close is only printed, so the JSON file below is still deleted.
        try {
            if (os != null) {
                os.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (jsonFileName != null) {
            new File(jsonFileName).delete();
        }
    }

    public static void printErrorLog(Exception e) {
        EUMLog.log("AGENT", "NoSQL task failed : " + e);
        e.printStackTrace();
    }

    /**
     * The LinkedHashMap keeps source tables in the order each first appears, and modules under one
     * source keep their input order. For example, modules with sources A, B, A give A → [first,
     * third] and B → [second].
     */
    public static HashMap<String, ArrayList<DBModule>> groupBySourceTableName(List<DBModule> dbModules) throws Exception {
        HashMap<String, ArrayList<DBModule>> groups = new LinkedHashMap<>();
        for (DBModule dbModule : dbModules) {
            groups.computeIfAbsent(dbModule.getSourceTableName(), k -> new ArrayList<>()).add(dbModule);
        }
        return groups;
    }

    /**
     * Walks every document, with no limit, to learn all tables and columns; the rows it collects
     * go into a throwaway map.
     */
    public static ZAJSONMetaData normJsonAndGetTblMeta(String jsonFileName, String tableName, String pkKey) throws Exception {
        ZAJSONMetaData meta = new ZAJSONMetaData(tableName);
        normalize(jsonFileName, tableName, pkKey, null, meta, new HashMap<>());
        return meta;
    }

    /**
     * Writes the tables the modules ask for (DBModule.getTableName) from the first maxDocs
     * documents (all when null) to CSV files. The map gives each file under its table name and
     * under its module id.
     */
    public static HashMap<String, String> normJsonAndGetFile(String jsonFileName, List<DBModule> dbModules, String sourceTableName, Long maxDocs, String pkKey) throws Exception {
        ZAJSONMetaData meta = new ZAJSONMetaData(sourceTableName);
        Map<String, List<Map<String, Object>>> rows = new HashMap<>();
        // One pass over up to maxDocs documents fills meta with every table and column, and fills
        // rows with each table's rows.
        normalize(jsonFileName, sourceTableName, pkKey, maxDocs, meta, rows);
        HashMap<String, String> files = new HashMap<>();
        for (DBModule dbModule : dbModules) {
            String table = dbModule.getTableName();
            // A module whose table never appeared, for example an array that was empty in every
            // document, gets no entry in the result.
            if (!meta.getTablesList().contains(table)) {
                continue;
            }
            // Modules asking for the same table share one file, which is written only the first
            // time.
            String fileName = files.containsKey(table) ? files.get(table) : writeCSV(table, meta.getColumns(table), rows.get(table));
            files.put(table, fileName);
            files.put(Long.toString(dbModule.getModuleId()), fileName);
        }
        return files;
    }

    private static void normalize(String jsonFileName, String parentTable, String pkKey, Long maxDocs, ZAJSONMetaData meta, Map<String, List<Map<String, Object>>> rows) throws Exception {
        meta.getColumns(parentTable);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(jsonFileName), StandardCharsets.UTF_8))) {
            String line;
            long count = 0;
            // The line is read before the limit is checked, so one line past the limit is read and
            // dropped. Blank lines are skipped without counting: maxDocs 2 over "doc, blank, doc,
            // doc" yields the first two documents. A null limit reads to the end, and 0 reads
            // none.
            while ((line = in.readLine()) != null && (maxDocs == null || count < maxDocs)) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                // Document.parse reads extended JSON, so date values arrive as java.util.Date and
                // are formatted by plain.
                Document document = Document.parse(line);
                // A document without the key field gives a null key, and every child row of that
                // document then has an empty join column.
                Object key = plain(document.get(pkKey));
                Map<String, Object> row = new LinkedHashMap<>();
                // The join column is named from the parent table and the key field, e.g.
                // "users._id", and stays the same for child rows at every depth.
                flatten(document, "", parentTable, row, parentTable + "." + pkKey, key, meta, rows);
                // The parent row is added after flatten, so a document's child rows are stored
                // before its own row; within each table, rows still follow document order.
                addRow(parentTable, row, meta, rows);
                count++;
            }
        }
    }

    /**
     * Nested objects extend the column prefix, and arrays start a new table. For example, in table
     * "users", {"address":{"city":"X","phones":["1","2"]}} gives column "address.city" on the user
     * row and two rows of table "users.address.phones", each with the join column and a column
     * "address.phones" holding "1" or "2".
     */
    private static void flatten(Map<String, Object> object, String prefix, String table, Map<String, Object> row, String keyColumn, Object key, ZAJSONMetaData meta, Map<String, List<Map<String, Object>>> rows) {
        for (Map.Entry<String, Object> entry : object.entrySet()) {
            Object value = entry.getValue();
            String column = prefix + entry.getKey();
            if (value instanceof Map) {
                // Stays on the same row and table, so an embedded object adds columns but never
                // rows.
                flatten((Map<String, Object>) value, column + ".", table, row, keyColumn, key, meta, rows);
            } else if (value instanceof List) {
                String childTable = table + "." + column;
                // An empty array adds no rows, so its table exists only if some other document has
                // elements there.
                for (Object element : (List<?>) value) {
                    Map<String, Object> childRow = new LinkedHashMap<>();
                    // The join column is put first, so it heads the child table's columns.
                    childRow.put(keyColumn, key);
                    if (element instanceof Map) {
                        // Element fields start with no prefix. Arrays inside an element become
                        // grandchild tables such as "users.orders.items", whose rows carry the
                        // top-level document's key, not the element's.
                        flatten((Map<String, Object>) element, "", childTable, childRow, keyColumn, key, meta, rows);
                    } else {
                        // A scalar element, or an element that is itself an array, is stored whole
                        // under the array's own field path.
                        childRow.put(column, plain(element));
                    }
                    addRow(childTable, childRow, meta, rows);
                }
            } else {
                // A null field still adds its column, which is left blank in the CSV.
                row.put(column, plain(value));
            }
        }
    }

    private static Object plain(Object value) {
        // SimpleDateFormat uses the JVM's default time zone, and a fresh instance per call means
        // no formatter is shared between threads. Other values pass unchanged and are printed
        // later with toString.
        return value instanceof Date ? new SimpleDateFormat(LocalDatabaseConstants.TIMESTAMPFORMAT).format((Date) value) : value;
    }

    private static void addRow(String table, Map<String, Object> row, ZAJSONMetaData meta, Map<String, List<Map<String, Object>>> rows) {
        // Columns are appended in first-seen order across all rows: rows {a,b} then {a,c} give a,
        // b, c, and the first row is blank under c. This relies on getColumns returning the
        // table's own list, because new columns are added to it in place.
        List<String> columns = meta.getColumns(table);
        for (String column : row.keySet()) {
            if (!columns.contains(column)) {
                columns.add(column);
            }
        }
        rows.computeIfAbsent(table, t -> new ArrayList<>()).add(row);
    }

    private static String writeCSV(String table, List<String> columns, List<Map<String, Object>> tableRows) throws Exception {
        String fileName = FileUtil.getCSVFileName(DsType.SQL, table);
        File file = FileUtil.getCSVFileObject(fileName);
        // Every non-null value is quoted and a null is written unquoted and empty, so a missing
        // field stays distinct from an empty string. Records end with "\n" on every platform.
        CSVFormat format = CSVFormat.DEFAULT.builder().setDelimiter(CONSTDELIM).setQuote(CONSTQUOTE)
                .setQuoteMode(QuoteMode.ALL_NON_NULL).setRecordSeparator("\n").build();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8); CSVPrinter printer = new CSVPrinter(writer, format)) {
            printer.printRecord(columns);
            // A table with no rows still gets a file holding only the header.
            for (Map<String, Object> row : tableRows == null ? new ArrayList<Map<String, Object>>() : tableRows) {
                for (String column : columns) {
                    Object value = row.get(column);
                    // A column absent from this row comes back as null and is printed as an empty
                    // field.
                    printer.print(value == null ? null : value.toString());
                }
                printer.println();
            }
        }
        return fileName;
    }

    /**
     * Uploads one table's file; STATUS 7 when uploaded, else 2 with the REASON. The numeric
     * ZOHO_ON_IMPORT_ERROR of the module (0, 1, 2) is sent by name.
     */
    public static JSONObject uploadFile(DBDataSource dbDataSource, Map<String, String> importParams, String filePath, String reportsTableName, Long objId, String importType) throws Exception {
        JSONObject status = new JSONObject();
        // OBJID and IMPORTTYPE are set before anything can fail, so even a failed status can be
        // matched to its module.
        status.put("OBJID", objId);
        status.put("IMPORTTYPE", importType);
        try {
            if (filePath == null) {
                // A null path means the CSV was never written; it is reported as a creation error
                // naming the table.
                throw new ZRAgentException(ZRAgentErrorCodes.CSV_FILE_CREATION_ERROR, new Object[]{reportsTableName}, null);
            }
            ZRCredential zrCredential = dbDataSource.getZRCredential();
            zrCredential.setTableName(reportsTableName);
            UploadCSVFile uploadCsvFile = new UploadCSVFile(zrCredential);
            // Unless the agent config sets the do-not-delete property to "true" (in any case), the
            // uploader is told to delete the file.
            if (!Boolean.parseBoolean(ServerAgentConstants.getAgentConfig().getProperty(DONOTDELETE))) {
                uploadCsvFile.setDeleteFileStatus(true);
            }
            uploadCsvFile.setFile(new File(filePath));
            // Mandatory parameters go in first so the module's own parameters can override them,
            // and the on-error values set below override both.
            uploadCsvFile.getImportParams().putAll(UploadUtil.getMandatoryCsvParams());
            uploadCsvFile.getImportParams().putAll(importParams);
            String onErrorParam = importParams.get(ZOHO_ON_IMPORT_ERROR);
            // An empty or absent value means set-column-empty. A non-numeric value throws
            // NumberFormatException, which reaches the generic catch as an unknown error.
            int onError = onErrorParam == null || onErrorParam.isEmpty() ? SETCOLUMNEMPTYIDX : Integer.parseInt(onErrorParam);
            // Any number other than the skip-row and abort indexes, such as 7 or -1, falls back to
            // set-column-empty, which keeps the array index in range.
            onError = onError == SKIPROWIDX || onError == ABORTIDX ? onError : SETCOLUMNEMPTYIDX;
            uploadCsvFile.getImportParams().put(ZOHO_ON_IMPORT_ERROR, ON_IMPORT_ERROR[onError]);
            // The format-error parameter gets the same choice, sent as its number rather than its
            // name.
            uploadCsvFile.getImportParams().put(ZOHO_ON_FORMAT_ERROR, String.valueOf(onError));
            CSVUpload.uploadFile(uploadCsvFile);
            status.put("STATUS", 7);
        } catch (ZRAgentException zrex) {
            // Agent errors report their message key and any replacement values; other exceptions
            // are logged and reported under a generic key.
            status.put("STATUS", 2);
            status.put("REASON", zrex.getZrAgentErrorCode().errorMsgKey);
            if (zrex.getValsToReplace() != null) {
                status.put("VALS", Arrays.toString(zrex.getValsToReplace()));
            }
        } catch (Exception e) {
            printErrorLog(e);
            status.put("STATUS", 2);
            status.put("REASON", "zrpt.unknown.error");
        }
        return status;
    }
}
