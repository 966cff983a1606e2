package com.zoho.resource.metadata.internal;

import com.adventnet.db.persistence.metadata.ColumnDefinition;

/** Rules by which resource metadata is read off the table definitions. */
public class ResourceMetaDataGenerator {

	/** A column whose value the store generates (an id), which a request never gives. */
	public static boolean isAutoGenered(ColumnDefinition cd) {
		// Any unique value generation set on the column marks it as generated, whatever its kind.
		return cd.getUniqueValueGeneration() != null;
	}
}
