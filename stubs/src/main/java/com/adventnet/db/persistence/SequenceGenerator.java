// Stand-in for the persistence framework's sequence generator (com.adventnet.db.persistence.SequenceGenerator):
// a source of new ids. nextValue is what every generator does; the named, stored generators also
// take the other members, which a generator that has no name or store does not support.
package com.adventnet.db.persistence;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceException;

public interface SequenceGenerator {

	/** The next id; every call hands out a new one. */
	Object nextValue();

	default void init(String name) throws PersistenceException {
		throw new UnsupportedOperationException("not a named generator");
	}

	default String getName() {
		throw new UnsupportedOperationException("not a named generator");
	}

	default Object currentValue() {
		throw new UnsupportedOperationException("not a named generator");
	}

	default Object getCurrentValue() {
		throw new UnsupportedOperationException("not a named generator");
	}

	default Object getStartValue() {
		throw new UnsupportedOperationException("not a named generator");
	}

	default Object getMaxValue() {
		throw new UnsupportedOperationException("not a named generator");
	}

	default int getBatchSize() {
		throw new UnsupportedOperationException("not a named generator");
	}

	default Object setValue(Object value) throws DataAccessException {
		throw new UnsupportedOperationException("not a named generator");
	}

	default void cleanup() throws PersistenceException {
		throw new UnsupportedOperationException("not a named generator");
	}

	default void remove() throws PersistenceException {
		throw new UnsupportedOperationException("not a named generator");
	}

	default void renameTo(String newName) throws PersistenceException {
		throw new UnsupportedOperationException("not a named generator");
	}
}
