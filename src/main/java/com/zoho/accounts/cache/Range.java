package com.zoho.accounts.cache;

/** A range of key hashes, start and end included, that a cache cluster node holds. */
public class Range {

	final long start;
	final long end;

	public Range(long start, long end) {
		this.start = start;
		this.end = end;
	}

	public boolean isInRange(long hash) {
		// Both ends included; when start exceeds end nothing matches.
		return hash >= start && hash <= end;
	}
}
