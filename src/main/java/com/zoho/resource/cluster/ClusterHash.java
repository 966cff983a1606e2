package com.zoho.resource.cluster;

/** Hashes a key onto the ranges of a cluster's nodes. */
public interface ClusterHash {

	/**
	 * Equal keys must give equal hashes so that a key always maps to the same node.
	 */
	long getHash(String key);
}
