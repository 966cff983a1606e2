/*
 * Translates ids between the SAS id blocks of two user ids while keeping each id's offset within
 * its block. Both blocks come from SasIDRange: forward conversion moves an id from the source
 * block to the same position in the destination block, and getOriginalIDForNewID reverses it.
 */
package com.zoho.accounts.ediscovery.agent.dcmigration;

import com.adventnet.sas.ds.SASThreadLocal;
import com.zoho.accounts.ediscovery.common.EDiscoveryException;

/**
 * Purpose is to help converting Ids from source to destination, given the
 * offset.
 */
public class IDConverter {

    private SasIDRange from;
    private SasIDRange to;

    public IDConverter(long from, long to) {
        this.from = new SasIDRange(from);
        this.to = new SasIDRange(to);
    }

    public SasIDRange getFromRange() {
        return from;
    }

    public SasIDRange getToRange() {
        return to;
    }

    /**
     * With block size B, from user 3 and to user 5, the source block starts at 2B and the
     * destination block at 4B, so 2B+7 becomes 4B+7. An id outside the source block throws here.
     */
    public long checkAndGetConvertedId(Long id) throws Exception {
        if (!from.isIDinRange(id)) {
            throw new EDiscoveryException("Input ID not in source ID range. ID: " + id);
        }
        return id - from.getStart() + to.getStart();
    }

    /**
     * Unlike checkAndGetConvertedId, an id outside the source block is returned unchanged.
     */
    public long getConvertedId(Long id) {
        if (!from.isIDinRange(id)) {
            return id;
        }
        return id - from.getStart() + to.getStart();
    }

    public long getOriginalIDForNewID(Long id) throws EDiscoveryException {
        if (!to.isIDinRange(id)) {
            throw new EDiscoveryException("Input ID not in new ID range. ID: " + id);
        }
        return id - to.getStart() + from.getStart();
    }

    @Override
    public String toString() {
        return this.from + " to " + this.to;
    }

    /**
     * The current thread's SAS user id becomes the destination. SasIDRange rejects a value of 1 or
     * less on either side.
     */
    public static IDConverter getConverterForCurrentSpace(long sourceUserID) throws Exception {
        Long userId = SASThreadLocal.getUserId();
        return new IDConverter(sourceUserID, userId);
    }

}
