/*
 * Adapter whose connections come from the calling thread's ColStoreTransHandler state. Every
 * getConnection made inside one transaction therefore returns the same wrapped connection until
 * that transaction ends. getTransactionHandler returns the shared singleton, and
 * getTransactionOption returns whatever the constructor received.
 */
package com.zoho.columnardb.controller.framework;

import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.zoho.reports.framework.query.TransactionHandler;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.sql.Connection;

public class ColStoreTransAdapter extends RptSlaveAdapter {
    public TransactionOption txnOpt=TransactionOption.TXN_OPTIONAL;
    public ColStoreTransAdapter(DBServerIpCred credForGetConn, TransactionOption txnOpt){
        super(credForGetConn);
        this.txnOpt=txnOpt;
    }
    public TransactionOption getTransactionOption() {
        return this.txnOpt;
    }

    @Override
    public Connection getConnection() throws Exception {
        // The cast throws ClassCastException unless the inherited credentials are a
        // ColDBServerIpCred or one of its subclasses.
        return ColStoreTransHandler.getTransState().getConnection((ColDBServerIpCred)credForGetConn);
    }
    public TransactionHandler getTransactionHandler() {
        return ColStoreTransHandler.INST;
    }
}
