// Stand-in for the persistence framework's static data access (com.adventnet.persistence.DataAccess).
package com.adventnet.persistence;

public class DataAccess {

	/** A new, empty data object. */
	public static DataObject constructDataObject() {
		return new WritableDataObject();
	}
}
