// Stand-in for the persistence framework's metadata exception (com.adventnet.db.persistence.metadata).
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception {
	private static final long serialVersionUID = 1L;

	public MetaDataException(String message) {
		super(message);
	}
}
