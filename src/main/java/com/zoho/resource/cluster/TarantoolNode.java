package com.zoho.resource.cluster;

import com.zoho.sas.pool.TResultSet;

import java.util.List;

/** A Tarantool node of a cache cluster: the requests the cluster transferer sends to it. */
public interface TarantoolNode {

	String getNodeName();

	/** Opens the node's connection pool. */
	void initTarantoolPool() throws Exception;

	/** Loads the node's stored procedures. */
	boolean scriptLoad() throws Exception;

	/**
	 * Runs the named stored procedure with the args in order and returns its result set.
	 */
	TResultSet call(String function, Object... args) throws Exception;

	/** The tuples of the space whose index starts with the given key; all of them for no key. */
	TResultSet select(String space, String index, Object... key) throws Exception;

	/**
	 * Unlike upsertDirect, this adds a new tuple rather than putting it in place of one with the
	 * same key.
	 */
	TResultSet insert(String space, List<?> tuple) throws Exception;

	/** Sets the fields of the tuple with the given key: field number, value, field number, value... */
	TResultSet update(String space, List<?> key, Object... fieldsAndValues) throws Exception;

	/** Puts the tuple in place of the one with the given key, or adds it. */
	void upsertDirect(String space, List<?> key, List<?> tuple) throws Exception;

	/** Adds one to the counter of that name and returns its new value. */
	long increment(String space, String key) throws Exception;
}
