package com.zoho.resource.cluster;

/** A range of key hashes, start and end included, that a cluster node holds. */
public class Range {

	private final long start;
	private final long end;

	public Range(long start, long end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * Both bounds count: a range of 10 to 20 holds 10 and 20. With start above end, no hash is in
	 * range.
	 */
	public boolean isInRange(long hash) {
		return hash >= start && hash <= end;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}
}
