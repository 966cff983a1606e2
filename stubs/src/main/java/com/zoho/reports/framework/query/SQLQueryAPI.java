// Stand-in for the reports framework's SQLQueryAPI: runs SQL over JDBC on the connection an Adapter
// gives, inside the adapter's TransactionHandler when it has one.
package com.zoho.reports.framework.query;

import com.adventnet.zoho.db.sas.ZDBSQLException;
import com.zoho.reports.framework.common.Task;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SQLQueryAPI {

    public interface ResultSetHandler {
        Object handleResult(ResultSet rs, Object callBackData) throws Exception;
    }

    interface StatementWork {
        Object run(Statement st) throws Exception;
    }

    public static String getSQLString(String queryName) throws Exception {
        return TemplateAPI.fill(TemplateAPI.getTemplate(queryName), null);
    }

    public static String getSQLString(String queryName, Object[][] values) throws Exception {
        return TemplateAPI.fill(TemplateAPI.getTemplate(queryName), values);
    }

    public static void checkTxnOptAndThrowExp(TransactionOption txnOpt, boolean txnExists) throws Exception {
        if (txnOpt == TransactionOption.TXN_SHOULD_EXIST && !txnExists) {
            throw new IllegalStateException("Transaction should exist for " + txnOpt);
        }
        if (txnOpt == TransactionOption.TXN_SHOULD_NOT_EXIST && txnExists) {
            throw new IllegalStateException("Transaction should not exist for " + txnOpt);
        }
    }

    static Object run(final Adapter adapter, final StatementWork work) throws Exception {
        Task task = new Task() {
            public Object execute(Object callBackData) throws Exception {
                Connection con = adapter.getConnection();
                try (Statement st = con.createStatement()) {
                    if (adapter.getQueryTimeout() > 0) {
                        st.setQueryTimeout(adapter.getQueryTimeout());
                    }
                    return work.run(st);
                } finally {
                    adapter.releaseConnection(con);
                }
            }
        };
        TransactionHandler handler = adapter.getTransactionHandler();
        try {
            return handler == null ? task.execute(null) : handler.invoke(task, null, adapter.getTransactionOption());
        } catch (SQLException e) {
            // driver errors reach the callers as ZDBSQLException with the driver's exception as cause
            throw e instanceof ZDBSQLException ? e : new ZDBSQLException(e.getMessage(), e);
        }
    }

    public static int executeUpdate(final String sql, Adapter adapter) throws Exception {
        return (Integer) run(adapter, st -> st.executeUpdate(sql));
    }

    public static boolean execute(final String sql, Adapter adapter) throws Exception {
        return (Boolean) run(adapter, st -> st.execute(sql));
    }

    /** Runs a SELECT ... INTO OUTFILE and returns the number of rows written. */
    public static int executeSelectIntoOutQuery(final String sql, Adapter adapter) throws Exception {
        return (Integer) run(adapter, st -> {
            st.execute(sql);
            return Math.max(st.getUpdateCount(), 0);
        });
    }

    public static Object executeQuery(final String sql, final ResultSetHandler handler, final Object callBackData, Adapter adapter) throws Exception {
        return run(adapter, st -> {
            try (ResultSet rs = st.executeQuery(sql)) {
                return handler.handleResult(rs, callBackData);
            }
        });
    }

    public static Object getFirstValue(String sql, Adapter adapter) throws Exception {
        Object[] row = getFirstResultAsArray(sql, adapter);
        return row == null ? null : row[0];
    }

    public static Object[] getFirstResultAsArray(String sql, Adapter adapter) throws Exception {
        return (Object[]) executeQuery(sql, (rs, cb) -> rs.next() ? toArray(rs) : null, null, adapter);
    }

    public static ArrayList getAsList(String sql, final int column, Adapter adapter) throws Exception {
        return (ArrayList) executeQuery(sql, (rs, cb) -> {
            ArrayList<Object> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getObject(column));
            }
            return list;
        }, null, adapter);
    }

    public static ArrayList<Object[]> getAsListOfArray(String sql, Adapter adapter) throws Exception {
        return (ArrayList<Object[]>) executeQuery(sql, (rs, cb) -> {
            ArrayList<Object[]> list = new ArrayList<>();
            while (rs.next()) {
                list.add(toArray(rs));
            }
            return list;
        }, null, adapter);
    }

    /**
     * Puts column keyColumn to column valueColumn of each row into map; with valuesAsList each key
     * collects the list of its values instead of the last one.
     */
    public static Map getAsHashmap(String sql, final Map map, final int keyColumn, final int valueColumn, final boolean valuesAsList, Adapter adapter) throws Exception {
        return (Map) executeQuery(sql, (rs, cb) -> {
            while (rs.next()) {
                Object key = rs.getObject(keyColumn);
                Object value = rs.getObject(valueColumn);
                if (valuesAsList) {
                    List<Object> values = (List<Object>) map.get(key);
                    if (values == null) {
                        values = new ArrayList<>();
                        map.put(key, values);
                    }
                    values.add(value);
                } else {
                    map.put(key, value);
                }
            }
            return map;
        }, null, adapter);
    }

    private static Object[] toArray(ResultSet rs) throws Exception {
        int count = rs.getMetaData().getColumnCount();
        Object[] row = new Object[count];
        for (int i = 0; i < count; i++) {
            row[i] = rs.getObject(i + 1);
        }
        return row;
    }
}
