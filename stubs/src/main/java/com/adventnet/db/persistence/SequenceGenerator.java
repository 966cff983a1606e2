// Stand-in for the persistence framework's sequence generator (com.adventnet.db.persistence.SequenceGenerator):
// a source of new ids, with the one member the callers use.
package com.adventnet.db.persistence;

public interface SequenceGenerator {

	/** The next id; every call hands out a new one. */
	Object nextValue();
}
