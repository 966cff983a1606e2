/*
 * Per-thread transaction record: the lazily opened connection plus a status code. startTxn and
 * endTxn move the status between 6 and 0, and getConnection disables auto-commit on a connection
 * opened while a transaction is active. endTxn always resets the status and closes the connection,
 * so the next transaction opens a fresh one.
 */
package com.zoho.columnardb.controller.framework;

import com.adventnet.zoho.db.sas.DBServerIpCred;

import java.sql.Connection;
import java.sql.SQLException;

public class RowStoreTransState {
    /**
     * Null until getConnection first runs, and set back to null each time closeWrappedCon closes
     * it.
     */
    TransactionConnection con;
    // 0 = transaction active, 1 = marked for rollback, 6 = no transaction
    int txnStatus = 6;

    public void closeWrappedCon() throws SQLException {
        if (con != null) {
            con.closeWrappedConn();
            con = null;
        }
    }

    /**
     * A connection opened after startTxn joins the transaction through setAutoCommit(false). One
     * opened with status 6 stays in auto-commit mode.
     */
    public Connection getConnection(DBServerIpCred credForGetConn) throws Exception {
        if (con == null) {
            con = new TransactionConnection(credForGetConn.getConnection());
            con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            if (txnStatus == 0) {
                con.setAutoCommit(false);
            }
        }
        return con;
    }

    /**
     * With no connection yet, only the status changes, and getConnection applies auto-commit off
     * later.
     */
    void startTxn() throws SQLException {
        if (con != null) {
            con.setAutoCommit(false);
        }
        txnStatus = 0;
    }

    /**
     * The finally block resets the status and closes the connection even when commit or rollback
     * throws.
     */
    void endTxn(boolean commit) throws SQLException {
        try {
            if (con != null) {
                if (commit) {
                    con.commit();
                } else {
                    con.rollback();
                }
                con.setAutoCommit(true);
            }
        } finally {
            txnStatus = 6;
            closeWrappedCon();
        }
    }
}
