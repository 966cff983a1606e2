/*
 * Checks how `ColStoreTransHandler` joins, suspends and rolls back column store transactions. Each
 * test nests `Task`s that insert into `txn_check` through adapters, then counts the rows
 * afterwards. Every adapter uses `EXISTING_OR_CREATE_TXN`, so an insert joins whatever transaction
 * is current. The `@BeforeEach` step empties the table, so each count starts from zero.
 */
package com.zoho.columnardb.controller.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.columnardb.ColumnarTestController;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.reports.framework.common.Task;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Statements given to one ColStoreTransAdapter transaction commit or roll back together. */
class ColStoreTransHandlerTest {

    private ColStoreTransAdapter txnAdapter() {
        // A new adapter is made on each call, but because of its option it joins the transaction
        // already running on the thread instead of opening its own.
        return new ColStoreTransAdapter(ChangeDataController.colDBServerIpCred, TransactionOption.EXISTING_OR_CREATE_TXN);
    }

    /**
     * This runs outside any handler transaction, so it sees only rows that were committed.
     */
    private long rows() throws Exception {
        return (Long) SQLQueryAPI.getFirstValue("SELECT COUNT(*) FROM txn_check", txnAdapter());
    }

    @BeforeEach
    void emptyTable() throws Exception {
        ColumnarTestController.start();
        try (Connection con = ColumnarTestController.columnStore(); Statement st = con.createStatement()) {
            // `CREATE ... IF NOT EXISTS` followed by `DELETE` keeps the table across runs but
            // clears its rows, so counts from earlier tests or runs cannot leak in.
            st.execute("CREATE TABLE IF NOT EXISTS txn_check (id INT)");
            st.execute("DELETE FROM txn_check");
        }
    }

    @Test
    void anInnerFailureRollsBackTheWholeTransaction() throws Exception {
        // The outer task swallows the inner exception and returns normally. The outer call
        // therefore does not throw, and its rollback can only show in the count.
        ColStoreTransHandler.INST.invokeInTransaction(new Task() {
            public Object execute(Object data) throws Exception {
                SQLQueryAPI.executeUpdate("INSERT INTO txn_check VALUES (1)", txnAdapter());
                try {
                    // This nested `invokeInTransaction` joins the outer transaction. Its failure
                    // marks that shared transaction for rollback, which takes row 1 with it as
                    // well as row 2.
                    ColStoreTransHandler.INST.invokeInTransaction(new Task() {
                        public Object execute(Object data) throws Exception {
                            SQLQueryAPI.executeUpdate("INSERT INTO txn_check VALUES (2)", txnAdapter());
                            throw new IllegalStateException("inner step failed");
                        }
                    }, null);
                } catch (IllegalStateException expected) {
                    // the outer step goes on, but the transaction is already marked for rollback
                }
                return null;
            }
        }, null);
        // Both inserts are gone: 0 rows, even though the outer task itself finished without an
        // error.
        assertEquals(0, rows());
    }

    @Test
    void aNewTransactionCommitsApartFromTheOneItSuspends() throws Exception {
        assertThrows(IllegalStateException.class, () -> ColStoreTransHandler.INST.invokeInTransaction(new Task() {
            public Object execute(Object data) throws Exception {
                SQLQueryAPI.executeUpdate("INSERT INTO txn_check VALUES (1)", txnAdapter());
                // The new transaction suspends the outer one and commits row 2 on its own before
                // returning.
                ColStoreTransHandler.INST.invokeInNewTransaction(new Task() {
                    public Object execute(Object data) throws Exception {
                        return SQLQueryAPI.executeUpdate("INSERT INTO txn_check VALUES (2)", txnAdapter());
                    }
                }, null);
                throw new IllegalStateException("outer step failed");
            }
        }, null));
        // Row 1 is rolled back with the failing outer task while the separately committed row 2
        // remains, giving 1.
        assertEquals(1, rows());
    }

    @Test
    void aNewTransactionCommitsApartFromOneMarkedForRollback() throws Exception {
        ColStoreTransHandler.INST.invokeInTransaction(new Task() {
            public Object execute(Object data) throws Exception {
                SQLQueryAPI.executeUpdate("INSERT INTO txn_check VALUES (1)", txnAdapter());
                try {
                    ColStoreTransHandler.INST.invokeInTransaction(new Task() {
                        public Object execute(Object data) throws Exception {
                            throw new IllegalStateException("inner step failed");
                        }
                    }, null);
                } catch (IllegalStateException expected) {
                    // the transaction is now marked for rollback
                }
                // Even after the outer transaction is marked for rollback, a new transaction
                // started from inside it still commits.
                return ColStoreTransHandler.INST.invokeInNewTransaction(new Task() {
                    public Object execute(Object data) throws Exception {
                        return SQLQueryAPI.executeUpdate("INSERT INTO txn_check VALUES (2)", txnAdapter());
                    }
                }, null);
            }
        }, null);
        // Only row 2, from the new transaction, survives; row 1 falls with the marked outer
        // transaction, so the count is 1.
        assertEquals(1, rows());
    }

    @Test
    void aStepThatNeedsATransactionFailsOutsideOne() {
        // With no transaction open on the thread, `TXN_SHOULD_EXIST` throws instead of creating
        // one.
        assertThrows(IllegalStateException.class, () -> ColStoreTransHandler.INST.invoke(data -> null, null, TransactionOption.TXN_SHOULD_EXIST));
    }
}
