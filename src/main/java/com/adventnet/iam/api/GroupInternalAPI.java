/*
 * Extends GroupAPI with internal group operations: many addGroup overloads, adding members,
 * confirming or rejecting membership, changing member levels and group types, and listing members,
 * invitees, subgroups and parent groups. Many methods carry AccessControlMetaData annotations
 * whose args arrays are written separately for each overload. Every method declares IAMException.
 */
package com.adventnet.iam.api;

import com.adventnet.iam.AccessControlMetaData;
import com.adventnet.iam.Group;
import com.adventnet.iam.GroupAPI;
import com.adventnet.iam.GroupMember;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.User;
import com.adventnet.iam.iterators.VOIterator;

import java.util.List;

public interface GroupInternalAPI extends GroupAPI
{

	/**
	 * The only addGroup that takes a whole Group, and the only one marked skipaccesscheck rather
	 * than groupadmincustom.
	 */
	@AccessControlMetaData.skipaccesscheck
	public long addGroup(Group groupDetails) throws IAMException;

	/**
	 * The addGroup overloads led by userId build on this one by appending a long parentGroup,
	 * String arrays of emails and names, or both. Each returns a long.
	 */
	public 	@AccessControlMetaData.groupadmincustom(args={2})
	long addGroup(long userId,String groupName,String description,String emailId,String memberNames,String memberEmails,boolean inviteMembers,boolean makeAdmins) throws IAMException;


	public 	@AccessControlMetaData.groupadmincustom(args={2})
	long addGroup(long userId,String groupName,String description,String emailId,String memberNames,String memberEmails,boolean inviteMembers,boolean makeAdmins,long parentGroup) throws IAMException;


	public 	@AccessControlMetaData.groupadmincustom(args={2})
	long addGroup(long userId,String groupName,String description,String emailId,String memberNames,String memberEmails,boolean inviteMembers,boolean makeAdmins,String[] emails,String[] names) throws IAMException;

	public 	@AccessControlMetaData.groupadmincustom(args={2,-1,-1,-1,-1,-1,-1,-1,1})
	long addGroup(long userId,String groupName,String description,String emailId,String memberNames,String memberEmails,boolean inviteMembers,boolean makeAdmins,long parentGroup,String[] emails,String[] names) throws IAMException;

	/**
	 * From here the overloads take parentGroup as an int, followed by a long serviceId. The Long
	 * arrays named names and emails, and then locale with tzName, are appended in turn.
	 */
	public 	@AccessControlMetaData.groupadmincustom(args={2,-1,-1,-1,-1,-1,-1,1})  //No I18N
	long addGroup(long userId,String groupName,String description,String emailId,int parentGroup,boolean inviteMembers,boolean makeAdmins,long serviceId) throws IAMException;

	public 	@AccessControlMetaData.groupadmincustom(args={2,-1,-1,-1,-1,-1,-1,1})  //No I18N
	long addGroup(long userId,String groupName,String description,String emailId,int parentGroup,boolean inviteMembers,boolean makeAdmins,long serviceId,Long[] names,Long[] emails) throws IAMException;

	public 	@AccessControlMetaData.groupadmincustom(args={2,-1,-1,-1,-1,-1,-1,1})  //No I18N
	long addGroup(long userId,String groupName,String description,String emailId,int parentGroup,boolean inviteMembers,boolean makeAdmins,long serviceId,Long[] names,Long[] emails,String locale,String tzName) throws IAMException;

	/**
	 * The only method marked tobeanalyzed. Two String arrays go with a single zuid.
	 */
	public @AccessControlMetaData.tobeanalyzed
	void addGroupsToUser(String[] createdBy,String[] groupIds,long zuid) throws IAMException;

	/**
	 * This array form returns nothing. The two addMembersInGroup overloads below take a zuId and
	 * an account name, one of them also a roleId, and return a String.
	 */
	public @AccessControlMetaData.groupadmincustom(args={-1,-1,9})
	void addMembersInGroup(String[] chatGroupName,String[] email,long groupId)throws IAMException;

	public boolean confirmGroupMembership(long serviceId,User user,String emailId) throws IAMException;

	public boolean confirmGroupMembership(long serviceId,long userId) throws IAMException;

	public boolean rejectGroupMembership(long serviceId,long userId) throws IAMException;

	public String addMembersInGroup(long zuId,long roleId,String accountName)throws IAMException;

	public String addMembersInGroup(long zuId,String accountName)throws IAMException;

	public @AccessControlMetaData.groupadmincustom(args={-1,9})
	boolean changeUserLevel(long groupId,long zuid,int level)throws IAMException;

	public List<GroupMember> getInvitedMembers(long groupId)throws IAMException; //No I18N

	/**
	 * Returns the invitation status as an int. updateGroupInvitationStatus takes an int status for
	 * the same pair of group id and email.
	 */
	@IAMProxy.ProxyThreadLocalStore
	public @AccessControlMetaData.groupusercustom(args={9,4})
	int getGroupInvitationStatus(long groupId,String emailId) throws IAMException;

	public @AccessControlMetaData.groupusercustom(args={1})
	List<Group> getUserGroupsForShareListing(long groupId) throws IAMException;

	/**
	 * Has the same signature as getUserGroupsForShareListing, but the annotation names the
	 * UGFSIterator class for it.
	 */
	@VOIterator.UseVOIterator(type="class",name="com.adventnet.iam.iterators.UGFSIterator")
	public @AccessControlMetaData.groupusercustom(args={1})
	List<Group> getUserGroupsForSharing(long groupId) throws IAMException;

	public List<GroupMember> getGroupMembers(long zuid) throws IAMException;

	/**
	 * Paged counterpart of getGroupMembers, taking startIndex and offSet.
	 */
	public List<GroupMember> iGetGroupMembers(long zuid,int startIndex,int offSet) throws IAMException;

	/**
	 * getAllSubGroups and getAllParentGroups return lists of Group, while hasSubGroups and
	 * isSubGroup return booleans for the same zaid argument.
	 */
	public List<Group> getAllSubGroups(long zaid) throws IAMException;

	public List<Group> getAllParentGroups(long zaid) throws IAMException;

	public @AccessControlMetaData.groupadmincustom(args={2,-1,-1,-1,1})
	long addGroup(long zaid,String groupName,String chatGroupName,String chatGroupId,long applicationId,int groupType,Long[] emails,Long[] parentGroup,String locale,String tzName) throws IAMException;

	public @AccessControlMetaData.groupadmincustom(args={-1,-1,1})
	long addGroup(String groupName,String id,long groupId,int primary) throws IAMException;

	public boolean hasSubGroups(long zaid) throws IAMException;

	public boolean isSubGroup(long zaid) throws IAMException;

	public boolean changeGroupType(long groupId,int groupType) throws IAMException;

	public boolean updateGroupInvitationStatus(long groupId,String email,int status) throws IAMException;


}
