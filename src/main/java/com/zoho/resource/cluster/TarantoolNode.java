package com.zoho.resource.cluster;

/** A Tarantool node of a cache cluster. */
public interface TarantoolNode {

	/** Opens the node's connection pool. */
	void initTarantoolPool() throws Exception;

	/** Loads the node's stored procedures. */
	boolean scriptLoad() throws Exception;
}
