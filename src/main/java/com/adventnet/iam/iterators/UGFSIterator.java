/*
 * Iterates the groups a user may share with: every group of the user's organisation first, then
 * the user's personal groups that pass a sharing check. Org groups come straight from their
 * iterator. hasNext reads personal groups ahead into nextPersonalGroup, and next hands that group
 * out and clears it. The policy lookup runs at most once per iterator, on the first personal group
 * examined, and its result is reused for every later group.
 */
package com.adventnet.iam.iterators;

import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.OrgPolicy;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UGFSIterator<K extends Group> implements Iterator<Group>
{
    private static final Logger LOGGER = Logger.getLogger(UGFSIterator.class.getName());
    
    /**
     * -1 marks an absent id; a zoid of -1 leaves orgGroupsIterator null, so only personal groups
     * can be returned.
     */
    private long zoid = -1L, zuid = -1L;
    private Iterator<Group> orgGroupsIterator = null, userPersonalGroupsIterator = null;
    /**
     * The first flag records that the policy lookup has run, so a false result is not fetched
     * again.
     */
    private boolean isShareExternallyAllowedInited = false ,isShareExternallyAllowed = false;
    private Group nextPersonalGroup = null;
    
    public UGFSIterator(long zuid) throws IAMException
    {   
        this.zuid = zuid;
        this.zoid = IAMProxy.getInstance().getUserAPI().getZOID(zuid);
        
        if(zoid != -1L)
        {
            orgGroupsIterator = IAMProxy.getInstance().getOrgAPI().getOrgGroupsIterator(zoid);
        }
        
        if(this.zuid != -1L)
        {
            userPersonalGroupsIterator = IAMProxy.getInstance().getUserAPI().getUserPersonalGroupsIterator(zuid);
        }
    }

    @Override
    public boolean hasNext()
    {
        if(zuid == -1L)
        {
            return false;
        }
        
        if(orgGroupsIterator != null && orgGroupsIterator.hasNext())
        {
            return true;
        }
        
        // Skips personal groups until one passes. A group is kept when the user may share
        // externally, or otherwise only when all its members belong to zoid. A failed policy
        // lookup is logged and rethrown unchecked.
        while(nextPersonalGroup == null && userPersonalGroupsIterator.hasNext()){
                Group group = userPersonalGroupsIterator.next();
                if(!isShareExternallyAllowedInited){
                    try {
                        isShareExternallyAllowed = IAMProxy.getInstance().getAuthAPI().isUserAllowed(zuid, OrgPolicy.Policy.SHARE_DOCUMENT_EXTERNALLY.getName());
                    } catch (IAMException ex) {
                        LOGGER.log(Level.WARNING, "@@@@UGFSITERATOR: Exception at checking isUserAllowed : ",ex);
                        throw new RuntimeException(ex);                        
                    }
                    isShareExternallyAllowedInited = true;
                }
                if(isShareExternallyAllowed || group.isAllMembersFromOrg(zoid)){
                    nextPersonalGroup = group;
                }
        }
        return nextPersonalGroup != null;
    }

    @Override
    public Group next()
    {
        if(hasNext())
        {
            if(orgGroupsIterator != null && orgGroupsIterator.hasNext())
            {
                return orgGroupsIterator.next();
            }
            // Clearing the buffered group lets the next hasNext call read ahead again.
            Group group = nextPersonalGroup;
            nextPersonalGroup = null;
            return group;
        }
        // Returns null when no groups remain.
        return null;
    }

    @Override
    public void remove() 
    {
        throw new UnsupportedOperationException("User groups for sharing Iterator : remove method is not supported");
    }
    
}
