package com.zoho.resource;

/**
 * A column (attribute) of a resource's table, as the table classes of a data model name them
 * (for example an enum of the columns of one table). Criteria are built on it.
 */
public interface ResourceColumn {

	/** The name of the resource whose table holds the column. */
	String resourceName();

	/** The column name in the table. */
	String column();
}
