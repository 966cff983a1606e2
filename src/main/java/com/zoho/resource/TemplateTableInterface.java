package com.zoho.resource;

/**
 * The current instance of a template table: the table a template resource is stored in is named
 * {@code <baseTableName>_<instance id>}.
 */
public interface TemplateTableInterface {

	/** Fetches the current instance id again. */
	void reInitInstanceID();

	/**
	 * The id used as the table name's suffix; reInitInstanceID refreshes it.
	 */
	String getInstanceID();
}
