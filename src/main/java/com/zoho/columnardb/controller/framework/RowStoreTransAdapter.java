/*
 * Adapter whose connections come from RowStoreTransHandler's per-thread state, so work inside one
 * row-store transaction shares a single READ_COMMITTED connection. It exposes the option given to
 * its constructor together with the shared row-store handler that owns that state.
 */
package com.zoho.columnardb.controller.framework;

import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.zoho.reports.framework.query.TransactionHandler;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.sql.Connection;

public class RowStoreTransAdapter extends RptSlaveAdapter {
    public TransactionOption txnOpt = TransactionOption.TXN_OPTIONAL;

    public RowStoreTransAdapter(DBServerIpCred credForGetConn, TransactionOption txnOpt) {
        super(credForGetConn);
        this.txnOpt = txnOpt;
    }

    public TransactionOption getTransactionOption() {
        return this.txnOpt;
    }

    @Override
    public Connection getConnection() throws Exception {
        // Any DBServerIpCred is accepted here, with no cast, unlike the column-store adapter.
        return RowStoreTransHandler.getTransState().getConnection(credForGetConn);
    }

    public TransactionHandler getTransactionHandler() {
        return RowStoreTransHandler.INST;
    }
}
