/*
 * Iterates all groups of one user, organisation groups first and then personal groups, each
 * obtained from the user API at construction. A zuid of -1 creates neither iterator and yields an
 * empty iteration.
 */
package com.adventnet.iam.iterators;

import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;

import java.util.Iterator;

public class UGIterator<K extends Group> implements Iterator<Group>
{
    
    private long zuid = -1L;
    private Iterator<Group> userOrgGroupsIterator = null, userPersonalGroupsIterator = null;
    
    public UGIterator(long zuid) throws IAMException
    {
        this.zuid = zuid;
        if(zuid != -1L)
        {
            userOrgGroupsIterator = IAMProxy.getInstance().getUserAPI().getUserOrgGroupsIterator(zuid);
            userPersonalGroupsIterator = IAMProxy.getInstance().getUserAPI().getUserPersonalGroupsIterator(zuid);
        }
    }

    @Override
    public boolean hasNext()
    {
        // Checked first because both iterators stay null when zuid is -1.
        if(zuid == -1L)
        {
            return false;
        }
        if(userOrgGroupsIterator.hasNext())
        {
            return true;
        }
        return userPersonalGroupsIterator.hasNext();
    }

    @Override
    public Group next()
    {
        if(hasNext())
        {
            // Org groups are drained before any personal group is returned; once both are
            // exhausted, next returns null rather than throwing.
            if(userOrgGroupsIterator.hasNext())
            {
                return userOrgGroupsIterator.next();
            }
            if(userPersonalGroupsIterator.hasNext())
            {
                return userPersonalGroupsIterator.next();
            }
        }
        return null;
    }

    @Override
    public void remove() 
    {
        throw new UnsupportedOperationException("User groups Iterator : remove method is not supported");
    }
    
}
