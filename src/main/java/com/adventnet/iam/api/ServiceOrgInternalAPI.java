/*
 * Extends ServiceOrgAPI with two methods, each keyed by an int service id and a long org id.
 */
package com.adventnet.iam.api;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.ServiceOrgAPI;
import com.adventnet.iam.ServiceOrgMember;

import java.util.List;

public interface ServiceOrgInternalAPI extends ServiceOrgAPI 
{
	public boolean migrateToOrg(int serviceId, long orgId, long ownerId, long limit, String domain) throws IAMException;
	/**
	 * The leading underscore is part of the name; members arrive as a List of ServiceOrgMember.
	 */
	public boolean _addMembers(int serviceID, long orgID, List<ServiceOrgMember> users) throws IAMException;
}
