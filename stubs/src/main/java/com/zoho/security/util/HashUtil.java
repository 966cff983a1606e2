/*
 * Stand-in for the security library's hashing (com.zoho.security.util.HashUtil): MurmurHash3 from
 * Guava.
 */
package com.zoho.security.util;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

public class HashUtil
{
	public static Long murmurHash(String value)
	{
		return Hashing.murmur3_128().hashString(value, StandardCharsets.UTF_8).asLong();
	}
}
