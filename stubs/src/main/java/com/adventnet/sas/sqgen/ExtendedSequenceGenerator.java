// Stand-in for the user-space data store's id generator (com.adventnet.sas.sqgen.ExtendedSequenceGenerator):
// hands out the ids of a user's block (see DSParams.SQ_BLOCK_SIZE) in order, kept in memory per user.
package com.adventnet.sas.sqgen;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.sas.ds.DSParams;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExtendedSequenceGenerator implements SequenceGenerator {

	/** The last id handed out in each user's block. */
	private static final Map<Long, Long> LAST = new ConcurrentHashMap<Long, Long>();

	private Long userId;

	/** Moves the generator to the user's block; it goes on from the last id handed out there. */
	public synchronized void init(Long userId) {
		if (userId == null) {
			throw new IllegalStateException("no user space");
		}
		this.userId = userId;
	}

	@Override
	public synchronized Object nextValue() {
		if (userId == null) {
			throw new IllegalStateException("generator not initialised to a user space");
		}
		long start = (userId - 1) * DSParams.SQ_BLOCK_SIZE;
		Long next = LAST.merge(userId, start, (last, s) -> last + 1);
		if (next >= userId * DSParams.SQ_BLOCK_SIZE) {
			throw new IllegalStateException("id block of user " + userId + " is used up");
		}
		return next;
	}
}
