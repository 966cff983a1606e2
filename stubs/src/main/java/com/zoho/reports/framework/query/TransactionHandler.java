// Stand-in for the reports framework's TransactionHandler: runs a Task under a TransactionOption.
package com.zoho.reports.framework.query;

import com.zoho.columnardb.controller.framework.TransactionEndListener;
import com.zoho.reports.framework.common.Task;

public interface TransactionHandler {
    Object invoke(Task t, Object callBackData, TransactionOption txnOpt) throws Exception;

    boolean txnExists() throws Exception;

    void startTxn() throws Exception;

    void endTxn() throws Exception;

    void addTransactionEndListener(TransactionEndListener lis, Object callBackData) throws Exception;
}
