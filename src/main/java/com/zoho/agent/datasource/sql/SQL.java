/*
 * Reads a JDBC source and hands its rows on as CSV or JSON. The shared connection is opened by
 * setConnection when it is missing or closed, and kept until closeConnection drops it. Table
 * listing and query methods open it themselves, but the live-connect metadata methods use it as
 * they find it, so one of the others must run first. Query rows go either through writeCSV to a
 * string or to a CSV file wrapped in an UploadCSVFile, or through getSerializedStrForResultset and
 * then getBatchAsJsonArray. Both paths render each value through getValue, which formats
 * timestamps and keeps nulls.
 */
package com.zoho.agent.datasource.sql;

import com.zoho.agent.credential.ZRCredential;
import com.zoho.agent.csv.FileUtil;
import com.zoho.agent.csv.UploadCSVFile;
import com.zoho.agent.datasource.constants.ZROPDSConstants;
import com.zoho.agent.datasource.intrface.AbstractDataSource;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.exception.ZRAgentException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Properties;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.QuoteMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JDBC source described by an SQLCredential: driver class, JDBC URL, user, password and the
 * dialect's select and sample query templates (with &lt;TABLENAME&gt; and &lt;SCHEMANAME&gt; in
 * them). It lists tables, runs queries and writes their rows as CSV.
 */
public class SQL extends AbstractDataSource {

    private final SQLCredential sqlCredential;
    /**
     * The one connection every method works through; null until setConnection runs and again after
     * closeConnection.
     */
    private Connection connection = null;

    public SQL(SQLCredential sqlCredential) {
        super(ZROPDSConstants.DsType.SQL);
        this.sqlCredential = sqlCredential;
    }

    public void setConnection() throws Exception {
        // An open connection is reused as it is, while a closed one is replaced by a fresh
        // connection.
        if (connection != null && !connection.isClosed()) {
            return;
        }
        try {
            // Loading the driver class lets older drivers register with DriverManager; a missing
            // class is reported as an invalid source, naming the class.
            Class.forName(sqlCredential.getDriverClassName());
        } catch (ClassNotFoundException e) {
            throw new ZRAgentException(INVALID_SQL_DATASOURCE_SELECTED, new Object[]{sqlCredential.getDriverClassName()}, e);
        }
        Properties props = sqlCredential.getAdditionalProperty();
        // User and password are set on the credential's additional properties only when present,
        // so drivers that take them in the URL are left alone.
        if (sqlCredential.getUserName() != null) {
            props.setProperty("user", sqlCredential.getUserName());
        }
        if (sqlCredential.getPassword() != null) {
            props.setProperty("password", sqlCredential.getPassword());
        }
        try {
            connection = DriverManager.getConnection(sqlCredential.getJDBCUrl(), props);
        } catch (SQLException e) {
            // String.valueOf turns a null message into "null", so the contains check below cannot
            // throw.
            String msg = String.valueOf(e.getMessage());
            if (msg.contains(CONNECTIION_REFUSED)) {
                throw new ZRAgentException(DB_CONN_ERR_CONN_REFUSED, new Object[]{msg}, e);
            }
            throw new ZRAgentException(CONNECTION_ESTABLISH_ERROR, new Object[]{msg}, e);
        }
    }

    public void closeConnection() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Cleared even when close fails, so the next setConnection always opens a new connection.
        connection = null;
    }

    /**
     * The catalog the table list belongs to: the database name for dialects that take it as
     * catalog, else null.
     */
    public String getCatalog() {
        return sqlCredential.sendDbNameAsCatalogTableList() ? sqlCredential.getDbName() : null;
    }

    /**
     * With byDatabase the list is narrowed the way the dialect asks (database as catalog or as
     * schema pattern, user name as schema); without, every table the connection sees is listed.
     */
    public ResultSet getTablesFromConnection(String dbName, boolean byDatabase) throws Exception {
        setConnection();
        DatabaseMetaData meta = connection.getMetaData();
        String catalog = null;
        String schemaPattern = null;
        if (byDatabase) {
            if (sqlCredential.sendDbNameAsCatalogTableList()) {
                catalog = dbName;
            }
            // Database-as-schema wins over user-as-schema. For a dialect taking the database as
            // catalog and the user as schema, a call with "sales" and user "app" reads catalog
            // "sales", schema "app".
            if (sqlCredential.sendDbNameAsSchemaPatternForTableList()) {
                schemaPattern = dbName;
            } else if (sqlCredential.sendUserNameForTableList()) {
                schemaPattern = sqlCredential.getUserName();
            }
        }
        // "%" matches every table name; the credential's type arguments limit which table types
        // come back.
        return meta.getTables(catalog, schemaPattern, "%", sqlCredential.getTypeArgs());
    }

    public ResultSet getDatabases() throws Exception {
        setConnection();
        return connection.getMetaData().getCatalogs();
    }

    public ResultSet getResultsetFromQuery(String query) throws Exception {
        setConnection();
        // Forward-only and read-only, since the rows are read once in order; writeCSV closes the
        // result set when it is done.
        Statement stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        stmt.setFetchSize(getFetchSize());
        // QUERY_TIME_OUT is divided by 1000 and truncated to whole seconds, so 1500 would give 1.
        stmt.setQueryTimeout((int) (QUERY_TIME_OUT / 1000));
        try {
            return stmt.executeQuery(query);
        } catch (SQLTimeoutException e) {
            throw new ZRAgentException(SELECT_QUERY_TIMEOUT_ERROR, new Object[]{e.getMessage()}, e);
        } catch (SQLException e) {
            throw new ZRAgentException(SELECT_QUERY_EXECUTE_ERROR, new Object[]{e.getMessage()}, e);
        }
    }

    private int getFetchSize() {
        try {
            return sqlCredential.getMinFetchSize();
        } catch (NumberFormatException e) {
            return DEFAULT_FETCH_SIZE;
        }
    }

    public ResultSet getCachedRowsetFromResultset(ResultSet rs) throws Exception {
        // A CachedRowSet holds the rows in memory, so they can still be read once the source
        // result set or connection is closed.
        CachedRowSet rowSet = RowSetProvider.newFactory().createCachedRowSet();
        rowSet.populate(rs);
        return rowSet;
    }

    /**
     * All rows as a JSON array of row arrays; a null result set gives an empty array.
     */
    public String getSerializedStrForResultset(ResultSet rs) throws Exception {
        JSONArray rows = new JSONArray();
        if (rs != null) {
            int columnCount = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                JSONArray row = new JSONArray();
                for (int i = 1; i <= columnCount; i++) {
                    String value = getValue(rs, i);
                    // JSONObject.NULL keeps a null cell as JSON null, so every row keeps one entry
                    // per column.
                    row.put(value == null ? JSONObject.NULL : value);
                }
                rows.put(row);
            }
        }
        return rows.toString();
    }

    /**
     * Splits serialized rows into batches of DEFAULT_FETCH_SIZE rows, each {key: {COLUMNS, ROWS}};
     * the column names come from the result set. No rows still give one, empty, batch.
     */
    public JSONArray getBatchAsJsonArray(String serializedRows, String key, ResultSet rs) throws Exception {
        JSONArray columns = new JSONArray();
        if (rs != null) {
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                columns.put(meta.getColumnLabel(i));
            }
        }
        JSONArray rows = new JSONArray(serializedRows);
        JSONArray batches = new JSONArray();
        int start = 0;
        // do-while makes at least one pass, which is why no rows still give one batch. If
        // DEFAULT_FETCH_SIZE were 1000, 2500 rows would be split at starts 0, 1000 and 2000 into
        // 1000, 1000 and 500 rows, and start 3000 ends the loop.
        do {
            JSONArray part = new JSONArray();
            for (int i = start; i < Math.min(start + DEFAULT_FETCH_SIZE, rows.length()); i++) {
                part.put(rows.get(i));
            }
            JSONObject result = new JSONObject();
            // The same columns array goes into every batch.
            result.put("COLUMNS", columns);
            result.put("ROWS", part);
            batches.put(new JSONObject().put(key, result));
            start += DEFAULT_FETCH_SIZE;
        } while (start < rows.length());
        return batches;
    }

    private static String pattern(JSONObject param, String key) {
        // An absent key and a JSON null both give null, which JDBC metadata calls take as not
        // narrowing by that argument.
        return param.has(key) && !param.isNull(key) ? param.getString(key) : null;
    }

    public ResultSet getTablesForLiveConnect(JSONObject param) throws Exception {
        // Uses the connection as it stands, without opening it.
        return connection.getMetaData().getTables(pattern(param, CATALOG), pattern(param, SCHEMAPATTERN), pattern(param, TABLENAMEPATTERN), sqlCredential.getTypeArgs());
    }

    public ResultSet getColumnForLiveConnect(JSONObject param) throws Exception {
        return connection.getMetaData().getColumns(pattern(param, CATALOG), pattern(param, SCHEMAPATTERN), pattern(param, TABLENAMEPATTERN), pattern(param, COLUMNNAMEPATTERN));
    }

    public ResultSet getImportkeysForLiveConnect(JSONObject param) throws Exception {
        return connection.getMetaData().getImportedKeys(pattern(param, CATALOG), pattern(param, SCHEMAPATTERN), pattern(param, TABLE));
    }

    public ResultSet getExportkeysForLiveConnect(JSONObject param) throws Exception {
        return connection.getMetaData().getExportedKeys(pattern(param, CATALOG), pattern(param, SCHEMAPATTERN), pattern(param, TABLE));
    }

    public ResultSet getPrimarykeysForLiveConnect(JSONObject param) throws Exception {
        return connection.getMetaData().getPrimaryKeys(pattern(param, CATALOG), pattern(param, SCHEMAPATTERN), pattern(param, TABLE));
    }

    /**
     * The dialect's select template with the table (and schema, when given) put in.
     */
    public String getSelectQueryForTableName(String tableName, String schemaName, DBModule dbModule) {
        // The schema template is chosen only when a schema name is given and the dialect has one;
        // otherwise the plain template is used.
        return fillTemplate(schemaName != null ? sqlCredential.getSelectQueryWithSchema() : null, sqlCredential.getSelectQuery(), tableName, schemaName);
    }

    public String getSampleSelectQueryForTableName(String tableName, String schemaName, DBModule dbModule) {
        return fillTemplate(schemaName != null ? sqlCredential.getSampleQueryWithSchema() : null, sqlCredential.getSampleQuery(), tableName, schemaName);
    }

    private static String fillTemplate(String withSchema, String withoutSchema, String tableName, String schemaName) {
        String template = withSchema != null ? withSchema : withoutSchema;
        if (template == null) {
            // With neither template there is no query for the table, so the table name is reported
            // as invalid SQL.
            throw new ZRAgentException(INVALID_SQL, new Object[]{tableName}, null);
        }
        // String.replace works on literal text, not a regular expression, and replaces every
        // occurrence of the placeholder.
        String query = template.replace(TABLENAMEREGEX, tableName);
        // Without a schema name the schema placeholder is left in the query as it is.
        return schemaName != null ? query.replace(SCHEMANAMEREGEX, schemaName) : query;
    }

    /**
     * The query's rows as CSV text with a header line, for previews.
     */
    public String writeQueryResultSetIntoString(String query) throws Exception {
        StringWriter writer = new StringWriter();
        try {
            writeCSV(getResultsetFromQuery(query), writer);
        } finally {
            // The connection is closed after every preview, including failed ones; writeCSV has
            // already closed the result set.
            closeConnection();
        }
        return writer.toString();
    }

    /**
     * Writes the query's rows to csvFileName and returns the upload for it.
     */
    public UploadCSVFile writeQueryResultSetIntoCSV(String query, String dbName, String csvFileName, ZRCredential zrCredential) throws Exception {
        File csvFile = FileUtil.getCSVFileObject(csvFileName);
        // The writer is closed by try-with-resources before the catch and finally blocks run, so
        // the file is complete before it is deleted or uploaded.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(csvFile), StandardCharsets.UTF_8)) {
            writeCSV(getResultsetFromQuery(query), writer);
        } catch (ZRAgentException e) {
            // A failed write removes the partial file. ZRAgentException is rethrown unchanged, and
            // any other failure is wrapped with the file name.
            csvFile.delete();
            throw e;
        } catch (Exception e) {
            csvFile.delete();
            throw new ZRAgentException(CSV_FILE_GENERATION_ERROR, new Object[]{csvFile.getName()}, e);
        } finally {
            closeConnection();
        }
        // Reached only after a successful write, so the upload always points at a complete file.
        UploadCSVFile uploadCSVFile = new UploadCSVFile(zrCredential);
        uploadCSVFile.setFile(csvFile);
        return uploadCSVFile;
    }

    private void writeCSV(ResultSet rs, Writer writer) throws Exception {
        try {
            ResultSetMetaData meta = rs.getMetaData();
            int columnCount = meta.getColumnCount();
            // ALL_NON_NULL quotes every non-null value and leaves nulls bare. A null cell
            // therefore prints as an empty field, while an empty string prints as a quoted empty
            // value.
            CSVFormat format = CSVFormat.DEFAULT.builder().setDelimiter(CONSTDELIM).setQuote(CONSTQUOTE)
                    .setQuoteMode(QuoteMode.ALL_NON_NULL).setRecordSeparator("\n").build();
            CSVPrinter printer = new CSVPrinter(writer, format);
            for (int i = 1; i <= columnCount; i++) {
                printer.print(meta.getColumnLabel(i));
            }
            // The header line of column labels comes first, one field per column, as in the data
            // rows.
            printer.println();
            while (rs.next()) {
                for (int i = 1; i <= columnCount; i++) {
                    printer.print(getValue(rs, i));
                }
                printer.println();
            }
            // The printer is flushed but not closed, so closing the writer stays with the caller;
            // the result set is closed even on failure.
            printer.flush();
        } finally {
            rs.close();
        }
    }

    private static String getValue(ResultSet rs, int column) throws SQLException {
        Object value = rs.getObject(column);
        if (value instanceof Timestamp) {
            // Timestamps are written in TIMESTAMPFORMAT instead of the driver's own string form.
            return new SimpleDateFormat(TIMESTAMPFORMAT).format((Timestamp) value);
        }
        // getObject tells nulls and timestamps apart; any other value is read back as the driver's
        // string.
        return value == null ? null : rs.getString(column);
    }
}
