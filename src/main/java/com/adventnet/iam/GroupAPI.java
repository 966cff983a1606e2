/*
 * Declares the group write and lookup operations reached through
 * IAMProxy.getInstance().getGroupAPI(). Group calls it for member iteration, and through the
 * inherited GroupAPIAgentCache methods for single members, counts, invitations and emails. The
 * long-id methods take numeric ZGID and ZUID values, while the Org-named ones take string ids
 * marked with validation annotations and restricted under the GROUP_MANAGEMENT role operation. The
 * annotations only declare metadata; the proxy and access handler classes decide what each one
 * does.
 */
package com.adventnet.iam;

import com.adventnet.iam.iterators.VOIterator;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.IAMAPIAccessHandler;

import java.util.Iterator;
import java.util.List;

public interface GroupAPI extends GroupAPIAgentCache {

	/**
	 * The overloads differ by a trailing group email and alias, or by an explicit groupType before
	 * the moderator and member arrays; each returns a long.
	 */
	long addGroup(long userZuid, String groupName, String description, long zoid, Long[] moderators, Long[] members) throws IAMException;

	long addGroup(long userZuid, String groupName, String description, long zoid, Long[] moderators, Long[] members, String groupEmail, String groupAlias) throws IAMException;
	
	long addGroup(long userZuid, String groupName, String description, long zoid, int groupType, Long[] moderators, Long[] members) throws IAMException;

	long addExternalGroup(long zoid, String groupName, String description) throws IAMException;

	/**
	 * Single-member overloads take either a notification flag, or a role with the moderator and
	 * confirmation flags, or an addedBy ZUID with a role.
	 */
	boolean addMemberInGroup(long zgid, long zuid, boolean isModerator, boolean isConfirmed, boolean sendNotification) throws IAMException;

	boolean addMemberInGroup(long zgid, long zuid, boolean isModerator, boolean isConfirmed, int role) throws IAMException;

	boolean addMemberInGroup(long zgid, long addedBy, long zuid, int role) throws IAMException;

	boolean addMembersInGroup(long zgid, long addedBy, Long[] zuids, int role) throws IAMException;

	boolean linkSubGroupToGroup(long zgid, long subGroupId) throws IAMException;

	boolean unlinkSubGroupFromGroup(long zgid, long subGroupId) throws IAMException;

	/**
	 * Argument order differs from the other bulk calls: member ZUIDs come first, then the group
	 * ids, then addedBy, and nothing is returned.
	 */
	void addMembersInGroup(Long[] zuids, Long[] zgids, long addedBy) throws  IAMException;

	boolean updateGroupMemberRole(long zgid, long zuid, int role) throws IAMException;

	boolean deleteGroup(long zgid) throws IAMException;

	boolean deleteGroupLogo(long zgid) throws IAMException;

	boolean deleteMemberFromGroup(long zgid, long zuid) throws IAMException;

	boolean deleteMembersFromGroup(long zgid, Long[] zuids) throws IAMException;

	boolean updateGroupName(long zgid, String groupName) throws IAMException;

	boolean updateGroup(long zgid, String groupName, String description) throws IAMException;

	boolean updateGroupDescription(long zgid, String description) throws IAMException;

	void inviteUsersToGroup(long zgid, long invitedBy, String[] emailIds) throws IAMException;

	/**
	 * Adds a mail switch, subject, message, service name and service URL to the plain invite.
	 */
	void inviteUsersToGroup(long zgid, long invitedBy, String[] emailIds, boolean sendMail, String inviteSubject, String inviteMessage, String serviceName, String serviceUrl) throws IAMException;

	boolean deleteInvitation(long zgid, String emailId) throws IAMException;

	boolean addGroupEmail(long zgid, String emailId) throws IAMException;

	boolean addGroupEmail(long zgid, String emailId, String displayName) throws IAMException;

	boolean deleteGroupEmail(long zgid, String emailId) throws IAMException;

	/**
	 * Here the iterator annotation names a class rather than a method.
	 */
	@VOIterator.UseVOIterator(
			type = "class",
			name = "com.adventnet.iam.iterators.UGFSIterator"
	)
	Iterator<Group> getUserGroupsForSharingIterator(long zuid) throws IAMException;

	/**
	 * Group.getMembersIterator, getModerators and isAllMembersFromOrg walk this iterator outside
	 * list mode; its annotation names the paged getGroupMembers of GroupAPIAgentCache.
	 */
	@VOIterator.UseVOIterator(
			type = "method",
			name = "com.adventnet.iam.GroupAPIAgentCache.getGroupMembers"
	)
	@IAMAPIAccessHandler.IAMAgentAPI
	Iterator<GroupMember> getGroupMembersIterator(long zgid) throws IAMException;

	/**
	 * Underscore variants take a zaid plus explicit member ZUIDs, or sub-group ids given as
	 * strings.
	 */
	List<GroupMember> _getGroupMembers(String zaid, long zgid, Long[] zuids) throws IAMException;

	@IAMAPIAccessHandler.IAMAgentAPI
	List<GroupMember> _getGroupMembersWithSubGroups(String zaid, long zgid, String[] subGroupIds) throws IAMException;

	boolean addUserToGroups(long addedBy, long zuid, Long[] zgids, int role) throws IAMException;

	/**
	 * Each Org-named method takes ids as strings checked by the zgid, zuid or zaid validation
	 * annotations and is marked restrict under GROUP_MANAGEMENT; addOrgGroup returns a String, not
	 * a long.
	 */
	@IAMAPIAccessHandler.RoleConfig(operation = AccountsConstants.AppRoleOperation.GROUP_MANAGEMENT, value="restrict")
	boolean updateOrgGroupMemberRole(@IAMAPIAccessHandler.zgidValidation String zgid, @IAMAPIAccessHandler.zuidValidation String zuid, int role) throws IAMException;

	@IAMAPIAccessHandler.RoleConfig(operation = AccountsConstants.AppRoleOperation.GROUP_MANAGEMENT, value="restrict")
	boolean deleteOrgGroup(@IAMAPIAccessHandler.zgidValidation String zgid) throws IAMException;

	@IAMAPIAccessHandler.RoleConfig(operation = AccountsConstants.AppRoleOperation.GROUP_MANAGEMENT, value="restrict")
	boolean deleteOrgGroupEmail(@IAMAPIAccessHandler.zgidValidation String zgid, String emailId) throws IAMException;

	@IAMAPIAccessHandler.RoleConfig(operation = AccountsConstants.AppRoleOperation.GROUP_MANAGEMENT, value="restrict")
	boolean deleteOrgGroupMember(@IAMAPIAccessHandler.zgidValidation String zgid, @IAMAPIAccessHandler.zuidValidation String zuid) throws IAMException;

	@IAMAPIAccessHandler.RoleConfig(operation = AccountsConstants.AppRoleOperation.GROUP_MANAGEMENT, value="restrict")
	boolean updateOrgGroup(@IAMAPIAccessHandler.zgidValidation String zgid, String groupName, String description) throws IAMException;

	@IAMAPIAccessHandler.RoleConfig(operation = AccountsConstants.AppRoleOperation.GROUP_MANAGEMENT, value="restrict")
	String addOrgGroup(@IAMAPIAccessHandler.zaidValidation String zaid, String groupName, String description, String[] moderators, String[] members) throws IAMException;

	/**
	 * Underscore counterpart of getGroups from GroupAPIAgentCache, declared without its
	 * annotations.
	 */
	List<Group> _getGroups(Long[] zgids) throws IAMException;

	boolean addGroupProperty(long zgid, String propertyName, String propertyValue) throws IAMException;

	boolean updateGroupProperty(long zgid, String propertyName, String propertyValue) throws IAMException;

}
