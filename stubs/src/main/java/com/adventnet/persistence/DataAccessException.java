// Stand-in for the persistence framework's data access exception (com.adventnet.persistence): a
// failed read or write, with the database's error code and the table it concerns.
package com.adventnet.persistence;

public class DataAccessException extends Exception {
	private static final long serialVersionUID = 1L;

	private int errorCode = -1;
	private String tableName;

	public DataAccessException(String message) {
		super(message);
	}

	public DataAccessException(String message, Throwable cause) {
		super(message, cause);
		if (cause instanceof java.sql.SQLException) {
			errorCode = ((java.sql.SQLException) cause).getErrorCode();
		}
	}

	public DataAccessException(Throwable cause) {
		this(cause.getMessage(), cause);
	}

	public DataAccessException(String message, int errorCode, String tableName) {
		super(message);
		this.errorCode = errorCode;
		this.tableName = tableName;
	}

	/** The database's error code, -1 when there is none. */
	public int getErrorCode() {
		return errorCode;
	}

	public String getTableName() {
		return tableName;
	}

	public DataAccessException setTableName(String tableName) {
		this.tableName = tableName;
		return this;
	}
}
