// Stand-in for the user-space data store's parameters (com.adventnet.sas.ds.DSParams): the size of
// the id block each user space owns (user n holds the ids (n-1)*SQ_BLOCK_SIZE .. n*SQ_BLOCK_SIZE-1).
package com.adventnet.sas.ds;

public class DSParams {

	/** Setting sas.sq.block.size, 1000000000 by default. */
	public static final long SQ_BLOCK_SIZE = Long.getLong("sas.sq.block.size", 1000000000L);
}
