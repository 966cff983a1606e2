/*
 * Holds one group's record and answers membership questions about it in one of two modes.
 * initialize fills the fields from a column map. When that map carried a member list,
 * isGroupInitedWithMembers is set, and getMember, getOwner, getModerators, isGroupAdmin,
 * isGroupMember and isAllMembersFromOrg scan that list. Otherwise they call the GroupAPI from
 * IAMProxy.getInstance() with ZGID. Several getters load lazily and keep the result in a field
 * with a flag, so some keep a null from a failed call as well. getData writes the fields back
 * under the keys initialize reads, except LAST_MODIFIED_TIME.
 */
package com.adventnet.iam;

import com.zoho.accounts.AccountsConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Group extends VO {
	private static final Logger LOGGER = Logger.getLogger(Group.class.getName());
	public static final int ACTIVE = 1;
	public static final int INACTIVE = 0;

	public static final int CLOSED = 0;
	public static final int OPEN = 1;
	public static final int MODERATED = 2;
	
	public static final int OWNERS_ONLY = 0;
	public static final int MEMBERS_ONLY = 1;
	public static final int ORG_ONLY = 2;
	public static final int ALL = 3;
	
	public static final int MEMBER = 1;
	public static final int SUB_GROUP = 2;
	
	public static final int INVITATION_PENDING=0;
	public static final int INVITATION_ACCEPTED=1;
	public static final int INVITATION_REJECTED=2;

	/**
	 * -1 marks an unknown id; isOrgGroup returns true for any ZOID other than -1.
	 */
	private long ZGID = -1;
	private long ZOID = -1;
	private String zaid = null;
	private String groupName = null;
	private String description = null;
	private boolean isActive = true;
	private long createdTime = -1;
	private long lastModifiedTime = -1;
	private int groupType = AccountsConstants.GroupType.IAM.getType();

	public static final int GROUP_OWNER = 1;
	public static final int GROUP_MODERATOR = 2;
	public static final int GROUP_FOLLOWER = 3;
	public static final int NONE = 0;

	private List<GroupMember> members = null;
	private List<GroupMember> groupModerators = null;
	private List<String> invitedEmails = null;
	/**
	 * These flags let getModerators, getInvitedMembers, getGroupEmails and getOwner tell a loaded
	 * null apart from a value not loaded yet; once a flag is set, the cached value is returned
	 * without another API call.
	 */
	private boolean isGroupModeratorsInited = false;
	private boolean isInvitedMembersInited = false;
	private boolean isGroupInitedWithMembers = false; // -- true when the initializing map carried the list of members
	/**
	 * -1 means not loaded: getMemberCount fetches the count on demand, while getData writes -1 as
	 * it stands.
	 */
	private long memberCount = -1;
	/**
	 * ZUID of the owner from GROUPOWNER, -1 when the map had none; getOwner needs it to fetch the
	 * owner through the API.
	 */
	private long groupOwner =-1;
	private long departmentHead =-1;
	private boolean isGroupEmailsInited = false;
	private List<UserEmail> groupEmails = null;
	private GroupMember groupOwnerMember = null;
	private boolean isGroupOwnerInited = false;

	public Group() {
	}

	public Group(long ZGID, String groupName, String description) {
		this.ZGID = ZGID;
		this.groupName = groupName;
		this.description = description;
	}

	public Group(Map<String, Object> map) {
		super(map);
		initialize(map);
	}

	@Override
	public void initialize(Map<String, Object> map) {
		// Puts the groupName held before this call, not the GROUP_NAME read below, under
		// DISPLAY_NAME before the superclass reads the map; the caller's map is changed, so it
		// must accept put.
		map.put("DISPLAY_NAME", groupName);
		super.initialize(map);
		ZGID = getLongValue(map, "ZGID", -1L);
		ZOID = getLongValue(map, "ZOID", -1L);
		zaid = (String) map.get("ZAID");
		groupName = (String) map.get("GROUP_NAME");
		description = (String) map.get("GROUP_DESCRIPTION");
		// A missing IS_ACTIVE defaults to 0, so a map without it yields an inactive group even
		// though the field starts true; only the value 1 counts as active.
		isActive = getInteger(map, "IS_ACTIVE", 0).intValue() == 1;
		groupType = getInteger(map, "GROUP_TYPE", AccountsConstants.GroupType.IAM.getType());
		createdTime = getLongValue(map, "CREATED_TIME", -1L);
		departmentHead = getLongValue(map, "DEPARTMENT_HEAD", -1L);

        // containsKey alone switches to list mode, so a key present with a null value still sets
        // the flag while members stays null; list-mode lookups then return null or false instead
        // of calling the API.
        if(map.containsKey("GROUPMEMBERS") || map.containsKey("com.adventnet.iam.GroupMember")) {
			// The GroupMember class-name key wins; GROUPMEMBERS is used only when that one is
			// absent or null.
			members = (List<GroupMember>) map.get("com.adventnet.iam.GroupMember");
			members = members == null ? (List<GroupMember>) map.get("GROUPMEMBERS") : members;
            isGroupInitedWithMembers = true;
        }
		// Passing the current value as the default keeps any earlier lastModifiedTime when the key
		// is missing.
		lastModifiedTime = getLong(map, "LAST_MODIFIED_TIME", lastModifiedTime);

		// An explicit count wins over the list size; with neither, memberCount stays -1 for
		// getMemberCount to fetch. Example: a map with three members and no GROUPMEMBERSCOUNT
		// gives 3.
		if(map.get("GROUPMEMBERSCOUNT") != null) {
			memberCount = getLong(map.get("GROUPMEMBERSCOUNT"));
		} else if (members != null){
			memberCount = members.size();
		}
		if(map.get("GROUPOWNER")!=null) {
			groupOwner = getLong(map.get("GROUPOWNER"));
		}
	}

	@Override
	public Map<String, Object> getData() {
		Map<String, Object> map = new HashMap<>();
		map.put("ZGID", getZGID());
		map.put("ZOID", getZOID());
		map.put("ZAID", getZaid());
		map.put("GROUP_NAME", getGroupName());
		map.put("DISPLAY_NAME", getGroupName());
		map.put("GROUP_DESCRIPTION", getDescription());
		map.put("IS_ACTIVE", isActive ? 1 : 0);
		map.put("GROUP_TYPE", groupType);
		map.put("CREATED_TIME", createdTime);
		// Raw field, so -1 is written when the count was never loaded; getMemberCount is not
		// called here.
		map.put("GROUPMEMBERSCOUNT", memberCount);
		map.put("GROUPOWNER",groupOwner);
		map.put("DEPARTMENT_HEAD", departmentHead);
		//members are included only when the group was initialized with them
		if(isGroupInitedWithMembers && members != null && members.size() > 0) {
			map.put("GROUPMEMBERS", members);
		}
		return map;
	}

	public boolean equals(Object groupObj) {
		// Equal only when both the group name and the ZGID match.
		return groupObj instanceof Group && groupObj != null && ((Group) groupObj).getGroupName().equals(getGroupName())
				&& ((Group) groupObj).getZGID() == getZGID();
	}

	/**
	 * hashCode delegates to this, so groups that are equal by name and ZGID share a hash.
	 */
	public int hasCode() {
		// The cast keeps only the low 32 bits of ZGID.
		return (int) getZGID();
	}

	@Override
	public int hashCode() {
		return hasCode();
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public long getZGID() {
		return ZGID;
	}

	public void setZGID(long ZGID) {
		this.ZGID = ZGID;
	}

	public long getZOID() {
		return ZOID;
	}

	public void setZOID(long ZOID) {
		this.ZOID = ZOID;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public int getType() {
		return groupType;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public void setMembers(List<GroupMember> members) {
		this.members = members;
	}

	/**
	 * Uses members whenever it is non-null, including a list given through setMembers outside list
	 * mode; that copy keeps only confirmed members and owners, while the API iterator is returned
	 * as the proxy gives it.
	 */
	public Iterator<GroupMember> getMembersIterator() throws IAMException {
		if(members!=null){
			ArrayList<GroupMember> list=new ArrayList();
			for(GroupMember grpMember :members){
				if(grpMember.isConfirmed() || grpMember.isOwner()){
					list.add(grpMember);
				}
			}
			return list.iterator();
		}
		return IAMProxy.getInstance().getGroupAPI().getGroupMembersIterator(ZGID);
	}

	public List<String> getInvitedMembers() {
		if(isInvitedMembersInited) {
			return invitedEmails;
		}
		// The flag is set even when getInvitedGroupMembers returned null after a failure, so later
		// calls do not retry.
		if(!isGroupInitedWithMembers) {
			invitedEmails = getInvitedGroupMembers();
			isInvitedMembersInited = true;
			return invitedEmails;
		}
		return null; // group with member initialized : cannot get invited group members
	}

	/**
	 * Unlike getMembersIterator, the list-mode scan matches any member by ZUID, confirmed or not;
	 * the API path returns null after logging a failed call.
	 */
	public GroupMember getMember(long memberId) {
		if(!isGroupInitedWithMembers) {
			GroupMember gm = null;
			try {
				gm = IAMProxy.getInstance().getGroupAPI().getGroupMember(ZGID, memberId);
			} catch (IAMException e) {
				LOGGER.log(Level.SEVERE, "@@@@GROUP: Exception while getting group member for getMember : ", e);
			}
			return gm;
		}
		if (members != null) {
			for (GroupMember groupMember : members) {
				if (groupMember.getZUID() == memberId) {
					return groupMember;
				}
			}
		}
		return null;
	}

	/**
	 * Only the API path caches: it runs when the owner ZUID is known, and its result, null after a
	 * failure, is kept. Otherwise members is scanned for the first isOwner entry on every call.
	 */
	public GroupMember getOwner() {
		if(isGroupOwnerInited) {
			return groupOwnerMember;
		}
		if(!isGroupInitedWithMembers && groupOwner != -1) {
			try {
				groupOwnerMember = IAMProxy.getInstance().getGroupAPI().getGroupMember(ZGID, groupOwner);
			} catch (IAMException e) {
				Logger.getLogger(Group.class.getName()).log(java.util.logging.Level.SEVERE,"@@@@GROUP: Exception while getting group owner : ",e);
			}
			isGroupOwnerInited = true;
			return groupOwnerMember;
		}
		else {
			if(members == null) {
				return null;
			}
			for (GroupMember groupMember : members) {
				if (groupMember.isOwner()) {
					return groupMember;
				}
			}
		}
		return null;
	}

	/**
	 * API mode collects moderators and owners once and caches them, leaving null when none match;
	 * list mode builds a fresh list on each call, which is empty rather than null when none match.
	 */
	public List<GroupMember> getModerators() throws IAMException {
		if(isGroupModeratorsInited) {
			return groupModerators;
		}
		if(!isGroupInitedWithMembers && !isGroupModeratorsInited) {
			Iterator<GroupMember> iterator = IAMProxy.getInstance().getGroupAPI().getGroupMembersIterator(ZGID);
			while (iterator.hasNext()) {
				GroupMember groupMember = iterator.next();
				if (groupMember.isModerator() || groupMember.isOwner()) {
					if(groupModerators == null) {
                        groupModerators = new ArrayList<>();
                    }
					groupModerators.add(groupMember);
				}
			}
			isGroupModeratorsInited = true;
			return groupModerators;
		} else {
			if (members == null) {
				return null;
			}
			List<GroupMember> adminList = new ArrayList<GroupMember>();
			for (GroupMember groupMember : members) {
				if (groupMember.isModerator() || groupMember.isOwner()) {
					adminList.add(groupMember);
				}
			}
			return adminList;
		}
	}

	public boolean isOrgGroup() {
		return ZOID != -1;
	}

	public long getMemberCount() {
		// A failed fetch leaves -1, so the next call tries again.
		if(memberCount == -1) {
			try {
				memberCount = IAMProxy.getInstance().getGroupAPI().getGroupMemberCount(ZGID);
			} catch (IAMException e) {
				Logger.getLogger(Group.class.getName()).log(java.util.logging.Level.SEVERE,"@@@@GROUP: Exception while getting group member count : ",e);
			}
			return memberCount;
		} else {
            return memberCount;
        }
	}

	/**
	 * Falls back to getOwner only when GROUPOWNER was not given. Outside list mode getOwner then
	 * has no ZUID to fetch with and scans members, null unless setMembers filled it, so -1 comes
	 * back. Example: groupOwner -1, list mode, one member with isOwner and ZUID 42 gives 42.
	 */
	public long getGroupOwnerZUID() {
		if(groupOwner==-1) {
			GroupMember owner = getOwner();
			if(owner != null) {
				return owner.getZUID();
			}
		}
		return groupOwner;
	}
	/**
	 * Sets departmentHead, the value getDepartmentHead returns and getData writes under
	 * DEPARTMENT_HEAD.
	 */
	public void setDepartmentOwner(long departmentHead) {
		this.departmentHead=departmentHead;
	}
	public long getDepartmentHead() {
		return departmentHead;
	}

	/**
	 * Admin means moderator or owner; API mode returns false when the lookup fails or finds
	 * nobody.
	 */
	public boolean isGroupAdmin(long zuid) {
		if(!isGroupInitedWithMembers) {
			GroupMember gm = null;
			try {
				gm = IAMProxy.getInstance().getGroupAPI().getGroupMember(ZGID, zuid);
			} catch (IAMException e) {
				Logger.getLogger(Group.class.getName())
						.log(java.util.logging.Level.SEVERE,"@@@@GROUP: Exception while checking isGroupAdmin : ", e);
			}
			return gm != null && (gm.isModerator() || gm.isOwner());
		}
		else {
			if (members == null) {
				return false;
			}
			for (GroupMember groupMember : members) {
				if ((groupMember.isModerator() || groupMember.isOwner()) && groupMember.getZUID() == zuid) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isGroupMember(long zuid) {
		if(!isGroupInitedWithMembers) {
			try {
				// Any non-null member record counts; a failed call is logged and falls through to
				// false.
				return IAMProxy.getInstance().getGroupAPI().getGroupMember(ZGID, zuid) != null;
			} catch (IAMException e) {
				Logger.getLogger(Group.class.getName())
						.log(java.util.logging.Level.SEVERE,"@@@@GROUP: Exception while checking isGroupMember : ", e);
			}
		}
		else {
			if (members == null) {
				return false;
			}
			for (GroupMember groupMember : members) {
				if (groupMember.getZUID() == zuid) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * When the API call fails this returns false; in list mode a null list returns false
	 * and an empty list returns true.
	 */
	public boolean isAllMembersFromOrg(long ZOID) {
		// The ZOID parameter shadows the field, so members are compared with the argument, not
		// with this group's own ZOID.
		if(ZOID == -1) {
			return false;
		}
		if(!isGroupInitedWithMembers) {
			try {
				Iterator<GroupMember> membersIterator = IAMProxy.getInstance().getGroupAPI().getGroupMembersIterator(getZGID());
				while(membersIterator.hasNext()) {
					GroupMember gm = membersIterator.next();
					if(gm.getZOID() != ZOID) {
						return false;
					}
				}
				return true;
			} catch (IAMException e) {
				Logger.getLogger(Group.class.getName()).log(java.util.logging.Level.SEVERE,"@@@@GROUP: Exception while checking isAllMembersFromOrg : ",e);
				return false;
			}
		}
		else {
			if (members == null) {
				return false;
			}
			for (GroupMember groupMember : members) {
				if (groupMember.getZOID() != ZOID) {
					return false;
				}
			}
		}
		return true;
	}

	public long getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(long lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	public String getZaid() {
		return zaid;
	}

	public void setZaid(String zaid) {
		this.zaid = zaid;
	}

	public void setGroupEmails(List<UserEmail> groupEmails) {
		this.groupEmails = groupEmails;
	}

	public List<UserEmail> getGroupEmails() {
		// The flag is set only after a successful fetch, so a failure retries on the next call;
		// setGroupEmails does not set it, so the first get still fetches and replaces the list it
		// stored.
		if (!isGroupEmailsInited) {
			try {
				groupEmails = IAMProxy.getInstance().getGroupAPI().getGroupEmails(ZGID);
				isGroupEmailsInited = true;
			} catch (IAMException e) {
				LOGGER.log(java.util.logging.Level.SEVERE,"Exception while fetching emails",e);
			}
		}
		return groupEmails;
	}

	/**
	 * Returns null after logging when the API call fails; getInvitedMembers caches that null.
	 */
	private List<String> getInvitedGroupMembers() {
		try {
			return  IAMProxy.getInstance().getGroupAPI().getInvitedMemberEmailIDs(ZGID);
		} catch (IAMException ex) {
			LOGGER.log(java.util.logging.Level.SEVERE,"Exception while fetching invited Group Members", ex);
		}
		return null;
	}
	/**
	 * Same value as getMemberCount, including its lazy fetch.
	 */
	public long getMembersSize() {
		return getMemberCount();
	}
}
