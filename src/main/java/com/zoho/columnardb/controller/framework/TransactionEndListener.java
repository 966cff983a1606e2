package com.zoho.columnardb.controller.framework;

/**
 * Told when the transaction it was added to ends, with whether it was committed.
 */
public interface TransactionEndListener {
    /**
     * committed is false when the transaction ended without a commit, such as after a rollback.
     */
    void transactionEnded(boolean committed, Object callBackData) throws Exception;
}
