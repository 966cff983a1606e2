// Stand-in for the persistence framework's general exception (com.adventnet.persistence.PersistenceException):
// a failed persistence operation, with its cause.
package com.adventnet.persistence;

public class PersistenceException extends Exception {
	private static final long serialVersionUID = 1L;

	public PersistenceException(String message) {
		super(message);
	}

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
