/*
 * Declares the group lookups that GroupAPI inherits; Group uses getGroupMember,
 * getGroupMemberCount, getInvitedMemberEmailIDs and getGroupEmails for its lazy getters.
 * Single-group lookups carry the ProxyThreadLocalStore marker, and counts and the owner come back
 * as boxed Long values.
 */
package com.adventnet.iam;

import com.adventnet.iam.iterators.VOIterator;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.IAMAPIAccessHandler;

import java.util.List;

public interface GroupAPIAgentCache {

    @IAMProxy.ProxyThreadLocalStore
    @AccessControlMetaData.groupmembercustom
    @IAMAPIAccessHandler.IAMAgentAPI
    Group getGroup(long zgid) throws IAMException;

    @IAMProxy.ProxyThreadLocalStore
    @IAMAPIAccessHandler.IAMAgentAPI
    GroupMember getGroupMember(long zgid, long zuid) throws IAMException;

    @IAMProxy.ProxyThreadLocalStore
    @AccessControlMetaData.groupmembercustom
    Long getGroupOwner(long zgid) throws IAMException;

    /**
     * Group.getMemberCount assigns this Long to a long field, so the value is unboxed there.
     */
    @IAMProxy.ProxyThreadLocalStore
    @AccessControlMetaData.groupmembercustom
    @IAMAPIAccessHandler.IAMAgentAPI
    Long getGroupMemberCount(long zgid) throws IAMException;

    @IAMProxy.ProxyThreadLocalStore
    @AccessControlMetaData.groupmembercustom
    Long getSubGroupCount(long zgid) throws IAMException;

    /**
     * The iterator annotation here gives an empty method name.
     */
    @AccessControlMetaData.groupmembercustom
    @VOIterator.UseVOIterator(
            type = "method",
            name = ""
    )
    List<Group> getGroups(Long[] zgids) throws IAMException;

    boolean isGroupExist(long zgid) throws IAMException;

    List<Group> getSubGroups(long zgid) throws IAMException;

    /**
     * Paged by startIndex and count; GroupAPI.getGroupMembersIterator names this method in its
     * annotation.
     */
    @AccessControlMetaData.groupmembercustom
    List<GroupMember> getGroupMembers(long zgid, int startIndex, int count) throws IAMException;

    @AccessControlMetaData.groupmembercustom
    List<GroupMember> getDirectGroupMembers(long zgid, int startIndex, int count) throws IAMException;

    List<Group> getDirectParentGroups(long zgid) throws IAMException;

    @IAMAPIAccessHandler.IAMAgentAPI
    List<String> getInvitedMemberEmailIDs(long zgid) throws IAMException;

    @AccessControlMetaData.groupmembercustom
    boolean isGroupMember(long zgid, long zuid) throws IAMException;

    @IAMAPIAccessHandler.IAMAgentAPI
    @AccessControlMetaData.groupmembercustom
    List<UserEmail> getGroupEmails(long zgid) throws IAMException;

    @IAMProxy.ProxyThreadLocalStore
    @AccessControlMetaData.groupmembercustom
    boolean isGroupLogoExists(long zgid) throws IAMException;

    String getGroupProperty(long zgid, String propertyName) throws IAMException;

    /**
     * Takes the group id as a String, unlike the long zgid used by the other lookups.
     */
    AccountsProto.Account.Group.GroupLogo getGroupLogo(String groupId) throws IAMException;
}
