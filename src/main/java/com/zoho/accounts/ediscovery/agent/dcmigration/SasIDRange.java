/*
 * Holds the inclusive start and end of the id block owned by one SAS user id, fixed at
 * construction. IDConverter uses these bounds to test ids and to offset them.
 */
package com.zoho.accounts.ediscovery.agent.dcmigration;

import com.adventnet.sas.ds.DSParams;

public class SasIDRange {

    private long start;
    private long end;
    private long userid;

    public SasIDRange(long userId) {
        // Rejecting user ids of 1 or less means the smallest block, for user 2, is [B, 2B-1].
        if (userId <= 1) {
            throw new IllegalArgumentException("Invalid user_id " + userId);
        }
        this.userid = userId;
        // Each user id owns one block of SQ_BLOCK_SIZE ids
        this.start = (userId - 1) * DSParams.SQ_BLOCK_SIZE;
        this.end = (userId) * DSParams.SQ_BLOCK_SIZE - 1;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public boolean isIDinRange(Long id) {
        return id >= getStart() && id <= getEnd();
    }

    @Override
    public String toString() {
        return start + " : " + end;
    }

    public Long getUserId() {
        return userid;
    }
}
