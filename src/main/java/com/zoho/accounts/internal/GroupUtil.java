/*
 * Creates groups, adds members, invitations and sub groups, and enforces configurable size limits
 * through the Accounts resource URIs. Personal and org creation both go through createGroup, which
 * picks the owner's role by group type and posts the group. Each add method first calls
 * isMaximumAllowedGroupMembersLimitExceeded or isMaximumAllowedSubGroupsLimitExceeded, which rely
 * on getGroupMembersCount and getSubGroupCount and throw instead of returning true. Sub groups are
 * stored as group members of type 2 whose zuid holds the child group id, while the members counted
 * by the limit are type 1.
 */
package com.zoho.accounts.internal;

import static com.zoho.accounts.AccountsConstants.PERSONAL_GROUP_SPACE;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.OrgPolicy;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.Accounts.GroupInvitationURI;
import com.zoho.accounts.Accounts.GroupMemberURI;
import com.zoho.accounts.Accounts.RESOURCE;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsConstants.GroupType;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account.Group;
import com.zoho.accounts.AccountsProto.Account.Group.GroupInvitation;
import com.zoho.accounts.AccountsProto.Account.Group.GroupMember;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

public class GroupUtil
{
	public static String createPersonalGroup(String groupName, String groupDesc, GroupType groupType, String ownerZuid) throws Exception
	{
		return createGroup(PERSONAL_GROUP_SPACE, groupName, groupDesc, groupType, ownerZuid, true);
	}
	
	public static String createOrgGroup(String zaid, String groupName, String groupDesc, GroupType groupType, String ownerZuid) throws Exception
	{
		return createGroup(zaid, groupName, groupDesc, groupType, ownerZuid, false);
	}
	
	/**
	 * Returns the new group id, or null when groupName is null, when an org group has a null zaid,
	 * or when the POST yields no resource instance; a null description is stored as an empty
	 * string.
	 */
	private static String createGroup(String zaid, String groupName, String groupDesc, GroupType gt, String ownerZuid, boolean isPersonal) throws Exception
	{
		int groupType = gt.getType();
		
		if(groupName != null)
		{
			Group.Builder gBuilder = Group.newBuilder().setGroupName(groupName)
				.setGroupDescription(groupDesc == null ? "" : groupDesc)
				.setGroupType(groupType);
			
			// Without an owner the group is posted with no creator, head or member. A department
			// owner becomes head but not a member, an external group gets no owner member, and
			// every other type lists the owner as a member.
			if(ownerZuid != null)
			{
				gBuilder.setCreatedBy(ownerZuid);
				
				//Department groups get the owner as department head
				if(gt.getType() == GroupType.DEPARTMENT.getType())
				{
					gBuilder.setDepartmentHead(ownerZuid);
				}
				else if(gt.getType() != GroupType.EXTERNAL.getType())
				{
					//adding the ownerId as the group member
					GroupMember gm = GroupMember.newBuilder().setZuid(ownerZuid).build();
					
					gBuilder.addGroupMember(gm);
				}
			}
			
			// Personal groups go to the personal group space whatever zaid was passed, so only an
			// org group can fall through on a null zaid.
			zaid = isPersonal ? AccountsConstants.PERSONAL_GROUP_SPACE : zaid;
			if(zaid != null)
			{
				String zgid = Accounts.getGroupURI(zaid).POST(gBuilder.build()).getResourceInstance();
				if(zgid != null)
				{
					return zgid;
				}
			}
		}
		
		return null;
	}
	
	public static void addGroupInvitations(String zaid, String zgid, GroupInvitation [] groupInvs) throws Exception
	{
		addGroupMembers(zaid, zgid, null, groupInvs);
	}
	
	/**
	 * Add group members or invitations to a group
	 * @param zaid Account id of the group
	 * @param zgid Group id
	 * @param groupMembers The array of group members
	 * @param groupInvs The array of group invitations
	 * @throws Exception
	 */
	public static void addGroupMembers(String zaid, String zgid, GroupMember [] groupMembers, GroupInvitation [] groupInvs) throws Exception
	{
		if(zaid != null && zgid != null)
		{
			// The limit check either throws G116 or returns false, so for an IAM group in the
			// personal space with the check enabled, reaching the next line means the current
			// count is below the limit.
			if(isMaximumAllowedGroupMembersLimitExceeded(zaid,zgid)) {
				throw new IAMException(IAMErrorCode.G116);
			}
			// -1 means no cap; it is replaced by the remaining room only for IAM groups in the
			// personal space with the limit check enabled.
			long allowedCount=-1;
			Group group=Accounts.getGroupURI(zaid, zgid).GET();
			int maxGroupUserCount=0;
			try {
			if(groupMembers != null && groupMembers.length > 0)
			{
				if(isEnabledGroupMemberLimitCheck() && AccountsConstants.GroupType.IAM.getType()==group.getGroupType() && PERSONAL_GROUP_SPACE.equalsIgnoreCase(zaid))
				{
					// Remaining room is the limit minus the current count: with limit 30 and 28
					// counted it is 2, so a batch of 5 members posts only the first 2 and the
					// other 3 are dropped without error.
					allowedCount=getMaxAllowedGroupsMembersCount()-getGroupMembersCount(zaid,zgid);
				}
				if(allowedCount!=-1 && groupMembers.length > allowedCount) {
					int memberLength =(int) allowedCount;
					GroupMember [] trimmedGroupMembers = new GroupMember[memberLength];
					for(int i=0;i<memberLength;i++) {
						trimmedGroupMembers[i] = groupMembers[i];
					}
					Accounts.getGroupMemberURI(zaid, zgid).POST(trimmedGroupMembers);
				
					
				}else
					Accounts.getGroupMemberURI(zaid, zgid).POST(groupMembers);
			}
			// Reset so invitations get their own cap; the count is fetched again and so includes
			// members just posted, which means the room can now be zero, in which case no
			// invitation is posted.
			allowedCount=-1;
			if(groupInvs != null && groupInvs.length > 0)
			{
				if(isEnabledGroupMemberLimitCheck() && AccountsConstants.GroupType.IAM.getType()==group.getGroupType() && PERSONAL_GROUP_SPACE.equalsIgnoreCase(zaid))
				{
					allowedCount=getMaxAllowedGroupsMembersCount()-getGroupMembersCount(zaid,zgid);
				}
				if(allowedCount!=-1 && groupInvs.length > allowedCount) {
					int invMemberLength =(int) allowedCount;
					GroupInvitation [] trimmedInvMembers = new GroupInvitation[invMemberLength];
					for(int j=0;j<invMemberLength;j++) {
						trimmedInvMembers[j] = groupInvs[j];
					}
					// Invitations are posted one at a time, each addressed by its invite email id.
					for(GroupInvitation grp : trimmedInvMembers)
					{
						Accounts.getGroupInvitationURI(zaid, zgid, grp.getInviteEmailId()).POSTONPUT(grp);
					}
				}else {
					for(GroupInvitation grp : groupInvs)
					{
						Accounts.getGroupInvitationURI(zaid, zgid, grp.getInviteEmailId()).POSTONPUT(grp);
					}
				}
			}
			}catch(ResourceException e) {
				// Only a G127 failure increments the counter; the exception is rethrown unless the
				// counter equals the combined number of members and invitations passed in.
				if(IAMErrorCode.G127 == e.getErrorCodeObj()) {
					maxGroupUserCount++;
				}
				if(maxGroupUserCount!=(groupMembers!=null?groupMembers.length:0)+(groupInvs!=null?groupInvs.length:0))
					throw e;
			}
			// When the counter matches the combined input size, G128 is thrown; with both arrays
			// null or empty the sizes are zero and match, so G128 is thrown then as well.
			if(maxGroupUserCount==(groupMembers!=null?groupMembers.length:0)+(groupInvs!=null?groupInvs.length:0))
				throw new IAMException(IAMErrorCode.G128);
		}
	}
	
	public static void addGroupMember(String groupZaid, String zgid, String zuid, int moderator, int activeStatus) throws Exception
	{
		// Adds one member with the given moderator and active flags after the member limit check;
		// a null group account, group or user id makes the call do nothing.
		if(groupZaid != null && zgid != null && zuid != null)
		{
			if(isMaximumAllowedGroupMembersLimitExceeded(groupZaid,zgid)) {
				throw new IAMException(IAMErrorCode.G116);
			}
			GroupMember gm = GroupMember.newBuilder().setZuid(zuid).setIsModerator(moderator)
				.setIsActive(activeStatus).build();
			
			GroupMemberURI gmuri = Accounts.getGroupMemberURI(groupZaid, zgid);
			
			gmuri.POST(gm);
		}
	}
	
	public static void addSubGroup(String zaid, long parent_zgid, long child_zgid) throws Exception
	{
		if(zaid != null)
		{
			// If either group comes back null the method returns without error.
			Group p_grp=Accounts.getGroupURI(zaid, parent_zgid).GET();
			Group ch_grp=Accounts.getGroupURI(zaid, child_zgid).GET();
			if(p_grp==null || ch_grp==null)
				return;
			// A department can only be nested with another department: mixing a department with
			// any other type throws D103, while two different non-department types pass.
			if((p_grp.getGroupType() == GroupType.DEPARTMENT.getType() || ch_grp.getGroupType() == GroupType.DEPARTMENT.getType()) && p_grp.getGroupType() != ch_grp.getGroupType())
				throw new IAMException(IAMErrorCode.D103);
			
			if(!isMaximumAllowedSubGroupsLimitExceeded(zaid,parent_zgid)) {
				// The child is recorded as a type 2 member of the parent, with its group id in the
				// zuid field, which is exactly what getSubGroupCount counts.
				GroupMember gm = GroupMember.newBuilder().setZuid(String.valueOf(child_zgid)).setType(2).build();  
				
				GroupMemberURI gmuri = Accounts.getGroupMemberURI(zaid, parent_zgid);
				
				gmuri.POST(gm);
			}
			
		}
	}
	
	/**
	 * Checks the configurable sub group limit of a group; throws G121 when it is reached
	 * @throws ResourceException
	 */
	public static boolean isMaximumAllowedSubGroupsLimitExceeded(String zaid, long zgid) throws ResourceException {
		Group group=Accounts.getGroupURI(zaid, zgid).GET();
		if(group==null) {
			throw new IAMException(IAMErrorCode.G101);
		}
		// The default limit is 5 unless configured; a department instead uses the org policy's
		// maximum sub departments, looked up with zaid parsed as a long, so a non-numeric zaid
		// throws here.
		long maxLimit=Long.parseLong(AccountsConfiguration.getConfiguration("subGroups.threshold.limit", "5"));
		//for dept
		if(group.getGroupType()==GroupType.DEPARTMENT.getType()) {
			  OrgPolicy policy=IAMProxy.getInstance().getOrgAPI().getOrgPolicy(Long.valueOf(zaid));
			 maxLimit=policy.getMaxAllowedSubDepartments();
		}
		long subGrp_count=getSubGroupCount(zaid,zgid);
	    // The check fires at equality, so with limit 5 and 5 sub groups already present G121 is
	    // thrown; the method never returns true.
	    if(subGrp_count>=maxLimit) {
	    		throw new IAMException(IAMErrorCode.G121);
	    }
    	return false;
	}
 
	public static long getSubGroupCount(String zaid,long ZGID) throws ResourceException {
		long count=0;
		String zgid=String.valueOf(ZGID);
		// A null zaid yields 0 without a query; otherwise only type 2 members of the group are
		// counted.
		if(zaid==null)
			return 0;
		count=Accounts.getGroupMemberURI(zaid, zgid).getQueryString().setCriteria(new Criteria(RESOURCE.GROUPMEMBER.TYPE, 2)).build().COUNT();
		return count;
	}
	/**
	 * Adds a single invitation to the group
	 * @param groupZaid Account id of the group
	 * @param zgid Group id
	 * @param zuid Zuid of the invitation
	 * @param emailid Email id of the invitation
	 * @throws Exception 
	 */
	public static void addGroupInvitation(String groupZaid, String zgid, String zuid, String emailid) throws Exception
	{
		// The email id is required but the zuid is optional; the invitation is stored with status
		// 0, the status that getGroupMembersCount adds to the member count.
		if(groupZaid != null && zgid != null && emailid != null)
		{
			if(isMaximumAllowedGroupMembersLimitExceeded(groupZaid,zgid)) {
				throw new IAMException(IAMErrorCode.G116);
			}
			GroupInvitation.Builder giB = GroupInvitation.newBuilder();
			if(zuid != null)
			{
				giB.setInviteZuid(zuid);
			}
			
			giB.setInviteEmailId(emailid)
				.setInviteStatus(0);
			
			GroupInvitationURI giuri = Accounts.getGroupInvitationURI(groupZaid, zgid);
			
			giuri.POST(giB.build());
		}
	}
        
        public static boolean isEnabledGroupMemberLimitCheck() {
            // Only the exact string true enables the check; the default is true, so any other
            // configured value, including TRUE, turns it off.
            return "true".equals(AccountsConfiguration.getConfiguration("enabled.groupmembers.thresholdcheck", "true"));
        }

	//checks the group member limit
	public static boolean isMaximumAllowedGroupMembersLimitExceeded(String zaid,String zgid) throws ResourceException {
            // Returns false when the check is disabled or the group is not an IAM group in the
            // personal space; otherwise throws G116 once the count reaches the limit, and a
            // missing group throws G101.
            if(!isEnabledGroupMemberLimitCheck()) {
		return false;
            }
            
            Group group=Accounts.getGroupURI(zaid, zgid).GET();
            if(group==null) {
                throw new IAMException(IAMErrorCode.G101);
            }
            //checks only for personal group mapped in IAM
            if(AccountsConstants.GroupType.IAM.getType()==group.getGroupType() && PERSONAL_GROUP_SPACE.equalsIgnoreCase(zaid)) {
		long membersCount=getGroupMembersCount(zaid,zgid);
                if( getMaxAllowedGroupsMembersCount() <=membersCount) {
                    throw new IAMException(IAMErrorCode.G116);
		}
		return false;
            }
            return false;
	}

	public static long getMaxAllowedGroupsMembersCount() {
		// Defaults to 30 when unset; a non-numeric configured value throws NumberFormatException.
		return Long.parseLong(AccountsConfiguration.getConfiguration("groupmembers.threshold.limit", "30"));
	}
	public static long getGroupMembersCount(String zaid,String zgid) throws ResourceException {
		Group group=Accounts.getGroupURI(zaid, zgid).GET();
		long count=0;
		if(group==null) {
			throw new IAMException(IAMErrorCode.G101);
		}
		// Counts type 1 members less one, then adds invitations with status 0; for example 5
		// members and 2 such invitations give 4 + 2 = 6.
		count=Accounts.getGroupMemberURI(zaid, zgid).getQueryString().setCriteria(new Criteria(RESOURCE.GROUPMEMBER.TYPE, 1)).build().COUNT()-1;
		GroupInvitationURI invitedMemberURI = Accounts.getGroupInvitationURI(zaid, zgid).getQueryString().setCriteria(new Criteria(RESOURCE.GROUPINVITATION.INVITE_STATUS,0)).build();
		count+=invitedMemberURI.COUNT();
		return count;
	}
}
