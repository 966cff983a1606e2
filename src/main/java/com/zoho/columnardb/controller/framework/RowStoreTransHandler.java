/*
 * Row-store counterpart of the column-store handler. It runs tasks under a transaction option
 * using a per-thread RowStoreTransState, which RowStoreTransAdapter reads for connections. invoke
 * dispatches by option, invokeInTransaction joins or begins a transaction, and suspend/resume
 * isolate new-transaction and no-transaction runs from the caller's state. Only the call that
 * moved status from 6 to 0 commits or rolls back; a failing nested call only marks status 1 so
 * that the opener rolls back later.
 */
package com.zoho.columnardb.controller.framework;

import com.zoho.reports.framework.common.Task;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionHandler;
import com.zoho.reports.framework.query.TransactionOption;

import java.sql.SQLException;

public class RowStoreTransHandler implements TransactionHandler {

    /**
     * Stateless singleton; all transaction data lives in the static ThreadLocal below.
     */
    public static final RowStoreTransHandler INST = new RowStoreTransHandler();
    /**
     * Each thread gets its own state, created on demand by getTransState.
     */
    private static ThreadLocal<RowStoreTransState> txnState = new ThreadLocal<>();

    /**
     * The two check options run the task only after SQLQueryAPI.checkTxnOptAndThrowExp accepts the
     * result of txnExists. An unmatched or null option throws IllegalArgumentException.
     */
    @Override
    public Object invoke(Task t, Object callBackData, TransactionOption txnOpt) throws Exception {
        if (txnOpt == TransactionOption.TXN_OPTIONAL) {
            return t.execute(callBackData);
        } else if (txnOpt == TransactionOption.TXN_SHOULD_NOT_EXIST || txnOpt == TransactionOption.TXN_SHOULD_EXIST) {
            SQLQueryAPI.checkTxnOptAndThrowExp(txnOpt, txnExists());
            return t.execute(callBackData);
        } else if (txnOpt == TransactionOption.EXISTING_OR_CREATE_TXN) {
            return invokeInTransaction(t, callBackData);
        } else if (txnOpt == TransactionOption.NEW_TXN_SUSPEND_IFEXISTING) {
            return invokeInNewTransaction(t, callBackData);
        } else if (txnOpt == TransactionOption.NO_TXN_SUSPEND_IFEXISTING) {
            return invokeInNoTransaction(t, callBackData);
        } else {
            throw new IllegalArgumentException("Unhandled  option" + txnOpt);
        }
    }

    /**
     * commit becomes true only when the task returns, so a thrown exception reaches endTransaction
     * with commit false and forces a rollback or a rollback mark.
     */
    public Object invokeInTransaction(Task t, Object callBackData) throws Exception {
        boolean commit = false;
        boolean transBegin = beginTransactionIfNeeded();
        try {
            Object obj = t.execute(callBackData);
            commit = true;
            return obj;
        } finally {
            endTransaction(commit, transBegin);
        }
    }

    /**
     * resume runs in finally, so the caller's suspended transaction comes back even if the new
     * transaction fails.
     */
    public Object invokeInNewTransaction(Task t, Object callBackData) throws Exception {
        RowStoreTransState origRowStoreTransState = null;
        try {
            origRowStoreTransState = suspend();
            return invokeInTransaction(t, callBackData);
        } finally {
            resume(origRowStoreTransState);
        }
    }

    public Object invokeInNoTransaction(Task t, Object callBackData) throws Exception {
        RowStoreTransState origRowStoreTransState = null;
        try {
            origRowStoreTransState = suspend();
            return t.execute(callBackData);
        } finally {
            resume(origRowStoreTransState);
        }
    }

    /**
     * Returns null when status is 6, and resume treats that null as nothing to restore.
     */
    RowStoreTransState suspend() throws Exception {
        RowStoreTransState origRowStoreTransState = null;
        if (getTransState().txnStatus == 0 || getTransState().txnStatus == 1) {
            origRowStoreTransState = getTransState();
            setRowStoreTransState(new RowStoreTransState());
        }
        return origRowStoreTransState;
    }

    /**
     * Closing the inner connection first keeps it from outliving the swapped-out state.
     */
    void resume(RowStoreTransState origRowStoreTransState) throws SQLException {
        if (origRowStoreTransState == null) {
            return;
        }
        getTransState().closeWrappedCon();
        setRowStoreTransState(origRowStoreTransState);
    }

    private boolean beginTransactionIfNeeded() throws Exception {
        if (getTransState().txnStatus == 6) {
            getTransState().startTxn();
            return true;
        }
        return false;

    }

    /**
     * Example: if the opener's task succeeds but a nested call earlier set status 1, the first
     * branch is taken with transBeginHere true, so the whole transaction rolls back.
     */
    private void endTransaction(boolean commit, boolean transBeginHere) throws Exception {
        if (getTransState().txnStatus == 1 || !commit) {
            if (transBeginHere) {
                getTransState().endTxn(false);
            } else {
                if (getTransState().txnStatus != 1) {
                    getTransState().txnStatus = 1;
                }
            }
        } else {
            if (transBeginHere) {
                getTransState().endTxn(true);
            }

        }
    }

    /**
     * Only status 0 counts; a transaction already marked for rollback reports false.
     */
    @Override
    public boolean txnExists() throws Exception {
        return getTransState().txnStatus == 0;
    }

    @Override
    public void startTxn() throws Exception {
        if (!beginTransactionIfNeeded()) {
            throw new RuntimeException("Already in Transaction");
        }
    }

    /**
     * Throws if no transaction is open. Otherwise it acts as the opener, committing unless status
     * is 1.
     */
    @Override
    public void endTxn() throws Exception {
        if (getTransState().txnStatus == 6) {
            throw new RuntimeException("Transaction not yet started");
        }
        endTransaction(true, true);
    }

    @Override
    public void addTransactionEndListener(TransactionEndListener lis, Object callBackData) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setRowStoreTransState(RowStoreTransState newState) {
        txnState.set(newState);
    }

    /**
     * Never returns null, because a missing state is created and stored for this thread.
     */
    public static RowStoreTransState getTransState() {
        RowStoreTransState state = txnState.get();
        if (state == null) {
            state = new RowStoreTransState();
            txnState.set(state);
        }
        return state;
    }
}
