// Stand-in for the persistence framework's transaction manager (DataAccess.getTransactionManager): keeps one
// transaction per thread with its status, and suspends and resumes it. The DataSourceBean stand-in runs
// each statement on its own auto-committed connection, so a transaction here marks bounds only.
package com.adventnet.persistence;

import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

/**
 * Keeps one transaction per thread and ends it by changing its status only; unlike JTA,
 * enlistResource enlists nothing and returns false, and registerSynchronization throws instead of
 * registering.
 */
class ThreadTransactionManager implements TransactionManager {

	private final ThreadLocal<Tx> current = new ThreadLocal<Tx>();

	private static class Tx implements Transaction {
		int status = Status.STATUS_ACTIVE;

		public void commit() throws RollbackException {
			if (status == Status.STATUS_MARKED_ROLLBACK) {
				status = Status.STATUS_ROLLEDBACK;
				throw new RollbackException("transaction was marked for rollback");
			}
			status = Status.STATUS_COMMITTED;
		}

		public void rollback() {
			status = Status.STATUS_ROLLEDBACK;
		}

		public void setRollbackOnly() {
			status = Status.STATUS_MARKED_ROLLBACK;
		}

		public int getStatus() {
			return status;
		}

		public boolean delistResource(XAResource res, int flag) {
			return false;
		}

		public boolean enlistResource(XAResource res) {
			return false;
		}

		public void registerSynchronization(Synchronization sync) {
			throw new UnsupportedOperationException("no synchronizations");
		}
	}

	private Tx required() {
		Tx tx = current.get();
		if (tx == null) {
			throw new IllegalStateException("no transaction on this thread");
		}
		return tx;
	}

	public void begin() throws NotSupportedException {
		if (current.get() != null) {
			throw new NotSupportedException("a transaction is already running on this thread");
		}
		current.set(new Tx());
	}

	public void commit() throws RollbackException {
		Tx tx = required();
		current.remove();
		tx.commit();
	}

	public void rollback() {
		Tx tx = required();
		current.remove();
		tx.rollback();
	}

	public void setRollbackOnly() {
		required().setRollbackOnly();
	}

	public int getStatus() {
		Tx tx = current.get();
		return tx == null ? Status.STATUS_NO_TRANSACTION : tx.getStatus();
	}

	public Transaction getTransaction() {
		return current.get();
	}

	/**
	 * The timeout is ignored here, while JTA applies it to transactions begun afterwards.
	 */
	public void setTransactionTimeout(int seconds) {
	}

	public Transaction suspend() {
		Tx tx = current.get();
		current.remove();
		return tx;
	}

	public void resume(Transaction tx) throws SystemException {
		if (!(tx instanceof Tx)) {
			throw new SystemException("not a transaction of this manager");
		}
		current.set((Tx) tx);
	}
}
