/*
 * Every method except close, closeWrappedConn, unwrap and isWrapperFor forwards unchanged to the
 * one wrapped connection. Settings, savepoints, commits and rollbacks made by any holder therefore
 * act on the same physical connection and are seen by all the others. Because close() does
 * nothing, code that closes its connection after each use, as with try-with-resources, leaves the
 * transaction's connection open. Only the transaction state's call to closeWrappedConn ends it.
 */
package com.zoho.columnardb.controller.framework;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The connection a transaction state hands out for every call of the transaction: close() by a
 * caller leaves it open, and only closeWrappedConn, when the transaction ends, closes it.
 */
public class TransactionConnection implements Connection {
    /**
     * Closed only through closeWrappedConn in this class.
     */
    private final Connection con;

    public TransactionConnection(Connection con) {
        this.con = con;
    }

    /**
     * Closes the physical connection, after which isClosed reports true for every holder.
     */
    public void closeWrappedConn() throws SQLException {
        con.close();
    }

    /**
     * Leaving this empty means isClosed still reports false after a holder calls close().
     */
    public void close() throws SQLException {
        // the transaction state closes it through closeWrappedConn
    }

    /**
     * unwrap(Connection.class) returns the wrapped connection itself, and that object's close()
     * really closes it, unlike this wrapper's. Other interfaces are looked up through the wrapped
     * connection.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return iface.isInstance(con) ? iface.cast(con) : con.unwrap(iface);
    }

    /**
     * Matches unwrap: true when the wrapped connection is, or wraps, the interface.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(con) || con.isWrapperFor(iface);
    }

    /**
     * Statements are created on the wrapped connection, so Statement.getConnection() returns that
     * connection rather than this wrapper.
     */
    public Statement createStatement() throws SQLException {
        return con.createStatement();
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return con.prepareStatement(sql);
    }

    public CallableStatement prepareCall(String sql) throws SQLException {
        return con.prepareCall(sql);
    }

    public String nativeSQL(String sql) throws SQLException {
        return con.nativeSQL(sql);
    }

    /**
     * Changes auto-commit for every holder of the transaction. Under JDBC, switching it on
     * mid-transaction commits the pending work.
     */
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        con.setAutoCommit(autoCommit);
    }

    public boolean getAutoCommit() throws SQLException {
        return con.getAutoCommit();
    }

    /**
     * Commits all work done through the shared connection so far, not only the caller's.
     */
    public void commit() throws SQLException {
        con.commit();
    }

    /**
     * Likewise undoes every holder's uncommitted work.
     */
    public void rollback() throws SQLException {
        con.rollback();
    }

    public boolean isClosed() throws SQLException {
        return con.isClosed();
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return con.getMetaData();
    }

    /**
     * Read-only, catalog, isolation and the other settings stay on the connection for all later
     * calls in the transaction.
     */
    public void setReadOnly(boolean readOnly) throws SQLException {
        con.setReadOnly(readOnly);
    }

    public boolean isReadOnly() throws SQLException {
        return con.isReadOnly();
    }

    public void setCatalog(String catalog) throws SQLException {
        con.setCatalog(catalog);
    }

    public String getCatalog() throws SQLException {
        return con.getCatalog();
    }

    public void setTransactionIsolation(int level) throws SQLException {
        con.setTransactionIsolation(level);
    }

    public int getTransactionIsolation() throws SQLException {
        return con.getTransactionIsolation();
    }

    public SQLWarning getWarnings() throws SQLException {
        return con.getWarnings();
    }

    public void clearWarnings() throws SQLException {
        con.clearWarnings();
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return con.createStatement(resultSetType, resultSetConcurrency);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return con.prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return con.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return con.getTypeMap();
    }

    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        con.setTypeMap(map);
    }

    public void setHoldability(int holdability) throws SQLException {
        con.setHoldability(holdability);
    }

    public int getHoldability() throws SQLException {
        return con.getHoldability();
    }

    /**
     * Savepoints belong to the shared connection, so any holder can roll back to, or release, one
     * made by another.
     */
    public Savepoint setSavepoint() throws SQLException {
        return con.setSavepoint();
    }

    public Savepoint setSavepoint(String name) throws SQLException {
        return con.setSavepoint(name);
    }

    public void rollback(Savepoint savepoint) throws SQLException {
        con.rollback(savepoint);
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        con.releaseSavepoint(savepoint);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return con.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return con.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return con.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return con.prepareStatement(sql, autoGeneratedKeys);
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return con.prepareStatement(sql, columnIndexes);
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return con.prepareStatement(sql, columnNames);
    }

    public Clob createClob() throws SQLException {
        return con.createClob();
    }

    public Blob createBlob() throws SQLException {
        return con.createBlob();
    }

    public NClob createNClob() throws SQLException {
        return con.createNClob();
    }

    public SQLXML createSQLXML() throws SQLException {
        return con.createSQLXML();
    }

    /**
     * Asks the wrapped connection, so a wrapper whose close() was called still reports valid.
     */
    public boolean isValid(int timeout) throws SQLException {
        return con.isValid(timeout);
    }

    /**
     * Declared with SQLClientInfoException, as in the Connection interface.
     */
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        con.setClientInfo(name, value);
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        con.setClientInfo(properties);
    }

    public String getClientInfo(String name) throws SQLException {
        return con.getClientInfo(name);
    }

    public Properties getClientInfo() throws SQLException {
        return con.getClientInfo();
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return con.createArrayOf(typeName, elements);
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return con.createStruct(typeName, attributes);
    }

    public void setSchema(String schema) throws SQLException {
        con.setSchema(schema);
    }

    public String getSchema() throws SQLException {
        return con.getSchema();
    }

    /**
     * Unlike close(), abort ends the physical connection.
     */
    public void abort(Executor executor) throws SQLException {
        con.abort(executor);
    }

    /**
     * The timeout applies to every holder of the connection.
     */
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        con.setNetworkTimeout(executor, milliseconds);
    }

    public int getNetworkTimeout() throws SQLException {
        return con.getNetworkTimeout();
    }
}
