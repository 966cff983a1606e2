/*
 * Hashes the key's default-charset bytes with 64-bit MurmurHash, seed 0, and returns the absolute
 * value.
 */
package com.zoho.resource.cluster.impl;

import com.zoho.resource.cluster.ClusterHash;

import redis.clients.util.MurmurHash;

public class ClusterHashImpl implements ClusterHash
{

	@Override
	public long getHash(String key)
	{
		return Math.abs(MurmurHash.hash64A(key.getBytes(), 0));
	}
}
