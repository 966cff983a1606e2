// Stand-in for the reports framework's Adapter: where SQLQueryAPI gets its connection and transaction handling.
package com.zoho.reports.framework.query;

import java.sql.Connection;

public interface Adapter {
    Connection getConnection() throws Exception;

    /** Gives back a connection got from getConnection. */
    default void releaseConnection(Connection con) throws Exception {
        if (con != null) {
            con.close();
        }
    }

    /** Null when calls run without a transaction handler. */
    default TransactionHandler getTransactionHandler() {
        return null;
    }

    default TransactionOption getTransactionOption() {
        return TransactionOption.TXN_OPTIONAL;
    }

    /** Seconds a statement may run, 0 for no limit. */
    default int getQueryTimeout() {
        return 0;
    }
}
