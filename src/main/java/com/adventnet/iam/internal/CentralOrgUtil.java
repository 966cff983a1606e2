/*
 * Fills a ServiceOrgData with each member's ZUID and ZOID. Members come either from the org's own
 * member iterator or from SERVICEORGMEMBER rows. Pairs already in the cache map are added
 * directly. Other ZUIDs are fetched from USERAPI in batches sized by Util.getUsersThreshold, and
 * the results go into both the org data and the map, so a caller's map carries lookups across
 * calls.
 */
package com.adventnet.iam.internal;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ServiceOrgData;
import com.adventnet.iam.ServiceOrgMember;
import com.adventnet.iam.User;
import com.adventnet.persistence.Row;
import com.zoho.accounts.AccountsInternal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CentralOrgUtil {
	
	public static ServiceOrgData loadMembersZOIDs(ServiceOrgData sod, Map<Long, Long> zuidZoidCacheMap) throws IAMException {
		return loadMembersZOIDs(sod, sod.getServiceOrg().getMembersIterator(), zuidZoidCacheMap);
	}
	
	/**
	 * A fresh map is used here, so lookups are not shared with any other call.
	 */
	public static ServiceOrgData loadMembersZOIDsFromMemberRows(ServiceOrgData sod,Iterator<Row> rowIterator) throws IAMException {
        return loadMembersZOIDs(sod, rowIterator, null);
    }
	
	/**
	 * A null iterator returns sod unchanged.
	 */
	private static ServiceOrgData loadMembersZOIDs(ServiceOrgData sod, Iterator<?> membersIterator, Map<Long, Long> zuidZoidCacheMap) throws IAMException {
		if(zuidZoidCacheMap == null) {
			zuidZoidCacheMap = new HashMap<>();
		}	
		if(membersIterator != null) {
			List<Long> zuids = new ArrayList<>();
			while(membersIterator.hasNext()) {
				Object memberObj = membersIterator.next();
				if(memberObj == null) {
					continue;
				}
				long memberZUID = -1;
				if(memberObj instanceof ServiceOrgMember) {
					memberZUID = ((ServiceOrgMember)memberObj).getZUID();
				}
				else {
					memberZUID = IAMUtil.getLong((String)((Row)memberObj).get(AccountsInternal.RESOURCE.SERVICEORGMEMBER.ZUID.column()));
				}
				if(zuidZoidCacheMap.containsKey(memberZUID)) {
					sod.addMember(memberZUID, zuidZoidCacheMap.get(memberZUID));
				}
				else {
					zuids.add(memberZUID);
				}
			}
			if(!zuids.isEmpty()) {
				List<List<Long>> splittedZuids = Util.splitValues(zuids, Util.getUsersThreshold());
				for(List<Long> memberZuids : splittedZuids) {
					List<User> users = Util.USERAPI.getUsers(memberZuids.toArray(new Long[memberZuids.size()]));
					// ZUIDs that USERAPI returns no user for are not added as members.
					if(users != null) {
						for(User user : users) {
							sod.addMember(user.getZUID(), user.getZOID());
							zuidZoidCacheMap.put(user.getZUID(), user.getZOID());
						}
					}
				}
			}			
		}	
		return sod;		
	}
}
