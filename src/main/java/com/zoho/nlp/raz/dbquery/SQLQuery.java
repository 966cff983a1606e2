/*
 * Implements DBQuery over JDBC: getQuery passes the AQL query and the graph model for the given
 * database and cluster to the AQL engine to produce SQL, and fetchData runs such SQL on a new
 * connection and copies the result into a DataProvider. Connection settings sit in a static field
 * that each constructor call overwrites, so all instances use the settings given to the most
 * recent one. Both public methods log failures and return null, or an empty or partly filled
 * DataProvider, instead of throwing.
 */
package com.zoho.nlp.raz.dbquery;

import com.adventnet.persistence.Row;
import com.zoho.nlp.aql.AQLDBInterface;
import com.zoho.nlp.aql.dataholder.AQLQuery;
import com.zoho.nlp.aql.query.queryBuilder.AQLEngine;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.datamodel.data.DataProvider;
import com.zoho.nlp.raz.engine.RAZAQLImpl;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SQLQuery implements DBQuery {

    private static final Logger LOGGER = Logger.getLogger(SQLQuery.class.getName());

    /**
     * Static, so shared by every instance; it must hold the dbName, dbURL, username and password
     * keys for fetchData to connect.
     */
    private static Properties connectionProperties = null;

    private final static String DB_NAME = "dbName";
    private final static String DB_URL = "dbURL";
    private final static String USER_NAME = "username";
    private final static String PASSWORD = "password";

    /**
     * Package-private, so instances come from DBQueryFactory; the argument replaces the settings
     * for all existing instances too.
     */
    SQLQuery(Properties connectionProperties) {
        SQLQuery.connectionProperties = connectionProperties;
    }

    /**
     * Any exception while building the SQL is logged and turned into a null return, so callers
     * must check for null before passing the result to fetchData.
     */
    @Override
    public String getQuery(AQLQuery aqlQuery, Long dbID, Long clusterID) {

        AQLDBInterface aqlDBImpl = new RAZAQLImpl();
        AQLEngine queryIO = new AQLEngine(aqlQuery, DataModelAPI.getGraphModel(dbID, clusterID), aqlDBImpl, dbID, clusterID);

        try {
            return queryIO.getSqlQueryObj().getQuery();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while generating SQLQuery", ex);
            return null;
        }
    }

    @Override
    public DataProvider fetchData(String sqlQuery) {
        DataProvider data = new DataProvider();
        // When any of the four connection keys is missing, no connection is opened and an empty
        // DataProvider is returned.
        if (!validate()) {
            return new DataProvider();
        }
        ResultSet rs = null;
        Connection conn = null;
        Statement stmt = null;
        try {

            // If getConnection fails it returns null, createStatement then throws, and the catch
            // below logs it.
            conn = getConnection(connectionProperties.getProperty(DB_NAME));
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sqlQuery);
            handleResult(rs, data);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Some Error occured in executing SQL Query", e);
        } finally {
            // Each close runs in its own try and ignores its own failure, so one failing close
            // does not skip the others.
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ex) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception ex) {
                }
            }
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                }
            }
        }
        return data;
    }

    /**
     * Column metadata is filled first, then the rows. In list mode only the first column is read
     * and each row becomes one value; otherwise each row becomes an Object array with one slot per
     * column. Binary columns are decoded as UTF-8 strings, and SQL NULL stays null.
     */
    private void handleResult(ResultSet rs, DataProvider dataProvider) throws SQLException, UnsupportedEncodingException {
        ResultSetMetaData rsMetaData = rs.getMetaData();
        updateMetaData(rsMetaData, dataProvider);
        int resultCount = rsMetaData.getColumnCount();
        // The caller sets this flag beforehand; it is unboxed here, so it must not be null.
        Boolean returnAsList = dataProvider.getResultAsList();
        List data = null;
        if (returnAsList) {
            data = new ArrayList(1000);
            // The type check runs once, since only column 1 is read in this mode.
            int colType = rsMetaData.getColumnType(1);
            if (colType == Types.BINARY || colType == Types.VARBINARY || colType == Types.LONGVARBINARY) {
                while (rs.next()) {
                    byte[] b = rs.getBytes(1);
                    data.add(b != null ? new String(b, "UTF-8") : null);
                }
            } else {
                while (rs.next()) {
                    data.add(rs.getObject(1));
                }
            }
        } else {
            data = new ArrayList(1000);
            while (rs.next()) {
                Object[] rowData = new Object[resultCount];
                // JDBC columns are 1-based while the array is 0-based, so column i goes to slot i
                // - 1; a three-column result fills slots 0, 1 and 2.
                for (int i = 1; i <= resultCount; i++) {
                    int colType = rsMetaData.getColumnType(i);
                    if (colType == Types.BINARY || colType == Types.VARBINARY || colType == Types.LONGVARBINARY) {
                        byte[] b = rs.getBytes(i);
                        rowData[i - 1] = b != null ? new String(b, "UTF-8") : null;
                    } else {
                        rowData[i - 1] = rs.getObject(i);
                    }
                }
                data.add(rowData);
            }
        }
        dataProvider.setDataList(data);
    }

    /**
     * Sizes the meta row and group-by flag arrays to the column count, leaving their entries null
     * and false, and records each column's Java class name and column name in result order.
     */
    private void updateMetaData(ResultSetMetaData rsMetaData, DataProvider dataProvider) throws SQLException {

        int columnCount = rsMetaData.getColumnCount();
        dataProvider.setMetaRow(new Row[columnCount]);
        dataProvider.setIsGroupByCol(new boolean[columnCount]);
        String[] metaClassName = new String[columnCount];
        String[] metaColumnName = new String[columnCount];
        for (int i = 1; i <= columnCount; i++) {
            metaClassName[i - 1] = rsMetaData.getColumnClassName(i);
            metaColumnName[i - 1] = rsMetaData.getColumnName(i);
        }
        dataProvider.setMetaClassName(metaClassName);
        dataProvider.setMetaColumnName(metaColumnName);
    }

    /**
     * True only when the settings exist and contain all four keys; the values themselves are not
     * checked.
     */
    private Boolean validate() {
        if (connectionProperties != null) {
            if (connectionProperties.containsKey(DB_NAME) && connectionProperties.containsKey(DB_URL) && connectionProperties.containsKey(USER_NAME) && connectionProperties.containsKey(PASSWORD)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Loads the JDBC driver class by name, then connects to dbURL followed by "/" and the database
     * name, or just "/" when the name is null. Any failure is logged and null is returned.
     */
    private static Connection getConnection(String database_name) {

        Connection conn = null;
        try {
            Class.forName("com.mysql.jdbc.Driver").newInstance();

            if (database_name != null) {
                conn = DriverManager.getConnection(connectionProperties.getProperty(DB_URL) + "/" + database_name, connectionProperties.getProperty(USER_NAME), connectionProperties.getProperty(PASSWORD));
            } else {
                conn = DriverManager.getConnection(connectionProperties.getProperty(DB_URL) + "/", connectionProperties.getProperty(USER_NAME), connectionProperties.getProperty(PASSWORD));
            }
            LOGGER.log(Level.INFO, " Database connection established successfully");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while getting connection", ex);
        }
        return conn;
    }
}
