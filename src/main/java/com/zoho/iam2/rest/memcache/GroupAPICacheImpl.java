/*
 * Serves group lookups by fetching each result from a separate GroupAPIRestProtoImpl delegate and
 * writing it into the GROUP memcache region, under a key built from the group id plus a member id,
 * member name or property name where one applies. Most list lookups first check that the group
 * resolves through Util.GROUPAPI.getGroup. They then store the result ids as a comma-terminated
 * string, or store null when the list is null or empty, and return null rather than an empty list.
 * hasSubGroups checks its cached flag first and calls the delegate only on a miss. The two batch
 * lookups also store null for each requested id that the delegate did not return.
 */
package com.zoho.iam2.rest.memcache;

import com.adventnet.iam.Group;
import com.adventnet.iam.GroupAPI;
import com.adventnet.iam.GroupMember;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.VO;
import com.adventnet.iam.api.GroupInternalAPI;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.iam2.rest.GroupAPIRestProtoImpl;
import com.zoho.iam2.rest.RestProtoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupAPICacheImpl extends GroupAPIRestProtoImpl implements GroupInternalAPI, GroupAPI
{
  /**
   * A plain GroupAPIRestProtoImpl instance rather than this subclass, so calls on it run the
   * inherited REST logic and never dispatch back into these caching overrides.
   */
  private GroupAPIRestProtoImpl groupAPIRestImpl = new GroupAPIRestProtoImpl();

  /**
   * Get a group by ZGID
   * @param ZGID
   * @return
   * @throws IAMException
   */
  public Group getGroup(long ZGID) throws IAMException
  {
    Group g = groupAPIRestImpl.getGroup(ZGID);
    // The delegate's result is cached exactly as returned, with no null check, under the group's
    // ZGID key.
    MemCacheInternalUtil.put(MemCacheConstants.GROUP, MemCacheConstants.getGroupZGIDKey(ZGID), g);
    return g;
  }

  /**
   * Returns all members of a group including direct members and indirect members (members of subgroups)
   * @param ZGID
   * @param start
   * @param limit
   * @return
   */
  @SuppressWarnings("deprecation")
  @Override
  public List<GroupMember> iGetGroupMembers(long ZGID, int start, int limit) throws IAMException {
    List<GroupMember> groupMembers = null;
    Group g = null;
    // A ZGID of -1 skips the lookup entirely. The group is resolved through Util.GROUPAPI because
    // its zaid is needed to load the members, and an unresolved group yields null.
    if (ZGID != -1 && (g = Util.GROUPAPI.getGroup(ZGID)) != null) {
      // Loads the id string for all members, including those of subgroups. When it is null,
      // groupMembers stays null and the method returns null.
      String zidStr = RestProtoUtil.loadGroupMemberIDs(g.getZaid(), ZGID);

      if(zidStr != null) {
        groupMembers = MemCacheUtil.loadGroupMembers(g.getZaid(), ZGID, zidStr, start, limit);
      }

      // An empty page is reported as null, so callers see the same value for an unknown group, a
      // missing id string and no members in range.
      return (groupMembers == null || groupMembers.isEmpty()) ? null : groupMembers;
    }
    return null;
  }
  
  /**
   * Returns all members directly associated with a group. (does not include member of subgroups)
   * @param ZGID
   * @param start
   * @param limit
   * @return
   */
  @Override
  public List<GroupMember> getDirectGroupMembers(long ZGID, int start, int limit) throws IAMException {
    List<GroupMember> groupMembers = null;
    Group g = null;
    if (ZGID != -1 && (g = Util.GROUPAPI.getGroup(ZGID)) != null) {
      // Same flow as iGetGroupMembers but starts from the direct-member id string. Both methods
      // pass start and limit unchanged to MemCacheUtil.loadGroupMembers.
      String zidStr = RestProtoUtil.loadDirectGroupMembers(g.getZaid(), ZGID);

      if(zidStr != null) {
        groupMembers = MemCacheUtil.loadGroupMembers(g.getZaid(), ZGID, zidStr, start, limit);
      }

      return (groupMembers == null || groupMembers.isEmpty()) ? null : groupMembers;
    }
    return null;
  }

  /**
   * Returns the subgroups of a group. 
   * @param ZGID
   * @return
   */
  public List<Group> getSubGroups(long ZGID) throws IAMException
  {
    Group g = null;
    // The fetched group is used only as an existence guard. Nothing is cached when ZGID is -1 or
    // the group does not resolve.
    if (ZGID != -1 && (g = Util.GROUPAPI.getGroup(ZGID)) != null)
    {
      List<Group> subGroups = groupAPIRestImpl.getSubGroups(ZGID);

      if (subGroups != null && !subGroups.isEmpty())
      {
        // Each ZGID is followed by a comma, so subgroups 11 and 12 are stored as "11,12," with a
        // trailing comma.
        StringBuilder sb = new StringBuilder();
        for (Group grp : subGroups)
        {
          sb.append(grp.getZGID()).append(",");
        }
        String zgidStr = sb.toString();
        MemCacheInternalUtil.putString(MemCacheConstants.GROUP,MemCacheConstants.getSubGroupZGIDsKey(ZGID), zgidStr);
      }
      else
      {
    	  // A null or empty delegate result is recorded as a null value under the same key.
    	  MemCacheInternalUtil.putString(MemCacheConstants.GROUP,MemCacheConstants.getSubGroupZGIDsKey(ZGID), null);
      }
      return (subGroups == null || subGroups.isEmpty()) ? null : subGroups;
    }
    return null;
  }

  /**
   * Returns all subgroups recursively of a group including the subgroups of subgroups.
   * @param ZGID
   * @return
   */
  public List<Group> getAllSubGroups(long ZGID) throws IAMException
  {
    Group g = null;
    if (ZGID != -1 && (g = Util.GROUPAPI.getGroup(ZGID)) != null)
    {
      // The recursive subgroup list is cached under the all-subgroups key, separate from the
      // direct-subgroup key written by getSubGroups.
      List<Group> sub_groups = groupAPIRestImpl.getAllSubGroups(ZGID);

      if (sub_groups != null && !sub_groups.isEmpty())
      {
        StringBuilder sb = new StringBuilder();
        for (Group grp : sub_groups)
        {
          sb.append(grp.getZGID()).append(",");
        }
        String zgidStr = sb.toString();
        MemCacheInternalUtil.putString(MemCacheConstants.GROUP,MemCacheConstants.getAllSubGroupZGIDsKey(ZGID), zgidStr);
      }
      else
      {
    	  MemCacheInternalUtil.putString(MemCacheConstants.GROUP,MemCacheConstants.getAllSubGroupZGIDsKey(ZGID), null);
      }
      return (sub_groups == null || sub_groups.isEmpty()) ? null : sub_groups;
    }
    return null;
  }
  
  /**
   * Returns all the ancestors of a group including direct parent groups.
   * @param ZGID
   * @return
   */
  public List<Group> getAllParentGroups(long ZGID) throws IAMException
  {
    Group g = null;
    if (ZGID != -1 && (g = Util.GROUPAPI.getGroup(ZGID)) != null)
    {
      // Ancestors are cached under the parent-ZGIDs key in the same comma-terminated form, or as
      // null when there are none.
      List<Group> parent_groups = groupAPIRestImpl.getAllParentGroups(ZGID);

      if (parent_groups != null && !parent_groups.isEmpty())
      {
        StringBuilder sb = new StringBuilder();
        for (Group grp : parent_groups)
        {
          sb.append(grp.getZGID()).append(",");
        }
        String zgidStr = sb.toString();
        MemCacheInternalUtil.putString(MemCacheConstants.GROUP,MemCacheConstants.getParentZGIDsKey(ZGID), zgidStr);
      }
      else
      {
    	  MemCacheInternalUtil.putString(MemCacheConstants.GROUP,MemCacheConstants.getParentZGIDsKey(ZGID), null);
      }
      return (parent_groups == null || parent_groups.isEmpty()) ? null : parent_groups;
    }
    return null;
  }
 
  /**
   * Returns the direct ancestors of a subgroup.
   * @param ZGID
   * @return
   */
  public List<Group> getDirectParentGroups(long ZGID) throws IAMException
  {
    Group g = null;
    if (ZGID != -1 && (g = Util.GROUPAPI.getGroup(ZGID)) != null)
    {
      // Only the immediate parents are fetched here. They go under the direct-parent key so they
      // do not overwrite the full ancestor list.
      List<Group> direct_ancestors = groupAPIRestImpl.getDirectParentGroups(ZGID);

      if (direct_ancestors != null && !direct_ancestors.isEmpty())
      {
        StringBuilder sb = new StringBuilder();
        for (Group grp : direct_ancestors)
        {
          sb.append(grp.getZGID()).append(",");
        }
        String zgidStr = sb.toString();
        MemCacheInternalUtil.putString(MemCacheConstants.GROUP,MemCacheConstants.getDirectParentZGIDsKey(ZGID), zgidStr);
      }
      else
      {
    	  MemCacheInternalUtil.putString(MemCacheConstants.GROUP,MemCacheConstants.getDirectParentZGIDsKey(ZGID), null);
      }
      return (direct_ancestors == null || direct_ancestors.isEmpty()) ? null : direct_ancestors;
    }
    return null;
  }

  /**
   * Get a group member by ZUID and ZGID
   * @param zgid
   * @param zuid
   * @return
   * @throws IAMException
   */
  public GroupMember getGroupMember(long zgid, long zuid) throws IAMException
  {
    GroupMember member = groupAPIRestImpl.getGroupMember(zgid, zuid);
    // The member is cached as returned under the (zgid, zuid) key, the same key that
    // _getGroupMembers fills.
    MemCacheInternalUtil.put(MemCacheConstants.GROUP, MemCacheConstants.getGroupMemberKey(zgid, zuid), member);
    return member;
  }

  /**
   * Returns members count of a group
   * @param ZGID
   * @return
   */
  public Long getGroupMemberCount(long ZGID) throws IAMException
  {
    long count = groupAPIRestImpl.getGroupMemberCount(ZGID);
    // The count is stored as its decimal text, e.g. 7 becomes "7", and is autoboxed to Long on
    // return.
    MemCacheInternalUtil.putString(MemCacheConstants.GROUP,MemCacheConstants.getGroupMembersCountKey(ZGID), count +"");
    return count;
  }

  /**
   * Returns subgroups count of a group
   * @param ZGID
   * @return
   */
  public Long getSubGroupCount(long ZGID) throws IAMException
  {
    // Subgroup count is cached as text under its own key in the same way as the member count.
    long count = groupAPIRestImpl.getSubGroupCount(ZGID);
    MemCacheInternalUtil.putString(MemCacheConstants.GROUP,MemCacheConstants.getSubGroupCountKey(ZGID), count +"");
    return count;
  }

  /**
   * get list of GroupMember objects of invited members
   * @param ZGID
   * @return
   */
  public List<GroupMember> getInvitedMembers(long ZGID) throws IAMException
  {
    List<GroupMember> memberList = groupAPIRestImpl.getInvitedMembers(ZGID);
    if (memberList != null && !memberList.isEmpty()) {

      StringBuilder sb = new StringBuilder();
      for (GroupMember invitedMember : memberList) {
        // A member with a ZUID is identified by that number. One with ZUID -1, such as an invite
        // not yet tied to an account, falls back to its user name.
        String memberId = invitedMember.getZUID() != -1 ? invitedMember.getZUID() + "" : invitedMember.getUserName();
        // Each invited member is cached individually under (ZGID, memberId). The same id is
        // appended to the list string written afterwards.
        MemCacheInternalUtil.put(MemCacheConstants.GROUP,MemCacheConstants.getGroupInvitedMemberKey(ZGID, memberId), invitedMember);
        sb.append(memberId);
        sb.append(',');
      }
      // The id list is written after all the per-member entries, e.g. "5,someone," for one member
      // with a ZUID and one without.
      MemCacheInternalUtil.putString(MemCacheConstants.GROUP,MemCacheConstants.getGroupInvitedMemberIDsKey(ZGID), sb.toString());
      
    } else {
      
      MemCacheInternalUtil.putString(MemCacheConstants.GROUP,MemCacheConstants.getGroupInvitedMemberIDsKey(ZGID), null);
    }
    return (memberList == null || memberList.isEmpty()) ? null : memberList;
  }

  /**
   * Get EmailIDs of invited members
   */
  public List<String> getInvitedMemberEmailIDs(long ZGID) throws IAMException
  {
    List<String> emailIDs = groupAPIRestImpl.getInvitedMemberEmailIDs(ZGID);
    if (emailIDs != null && !emailIDs.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      for (String email : emailIDs)
      {
        sb.append(email).append(",");
      }
      MemCacheInternalUtil.putString(MemCacheConstants.GROUP,MemCacheConstants.getGroupInvitedMemberEmailsKey(ZGID), sb.toString());
    } else {
    	// No invited emails is recorded as null rather than an empty string.
    	MemCacheInternalUtil.putString(MemCacheConstants.GROUP,MemCacheConstants.getGroupInvitedMemberEmailsKey(ZGID), null);
    }
    return (emailIDs == null || emailIDs.isEmpty()) ? null : emailIDs;
  }
  
  /**
   * Get Membership details of specific users in a group
   * @param zaid
   * @param zgid
   * @param zuids
   * @return
   */
  public List<GroupMember> _getGroupMembers(String zaid, long zgid, Long[] zuids) throws IAMException {

    // Expects a non-null zuids array, since every requested id is visited below. Members the
    // delegate returns are cached one by one under (zgid, zuid).
    List<GroupMember> _getGroupMembers = groupAPIRestImpl._getGroupMembers(zaid, zgid, zuids);
    List<Long> fetchedZuids = new ArrayList<Long>();
    if(_getGroupMembers != null && _getGroupMembers.size() > 0) {
      for(GroupMember gm : _getGroupMembers) {
        MemCacheInternalUtil.put(MemCacheConstants.GROUP, MemCacheConstants.getGroupMemberKey(zgid, gm.getZUID()), gm);
        fetchedZuids.add(gm.getZUID());
      }
    }
    
    // Each requested id with no returned member gets a null entry. For example, requesting 1, 2
    // and 3 and getting members 1 and 3 writes null for 2.
    for(Long zuid : zuids) {

      if(!fetchedZuids.contains(zuid)) {
        MemCacheInternalUtil.put(MemCacheConstants.GROUP, MemCacheConstants.getGroupMemberKey(zgid, zuid), null);
      }
    }
    return _getGroupMembers;
  }
  
  @Override
  public boolean isGroupLogoExists(long zgid) throws IAMException
  {
    boolean logoExists = groupAPIRestImpl.isGroupLogoExists(zgid);
    MemCacheKey mkey = MemCacheConstants.getGroupLogoExistKey(zgid);
    // The flag is stored as the text "true" or "false", which hasSubGroups-style readers parse
    // back with Boolean.parseBoolean.
    MemCacheInternalUtil.putString(MemCacheConstants.GROUP, mkey, String.valueOf(logoExists));
    return logoExists;
  }
  
  @Override
  public boolean hasSubGroups(long zgid) throws IAMException
  {
    MemCacheKey mkey = MemCacheConstants.getSubGroupKey(zgid);
    // Any non-null cached string counts as a hit. Boolean.parseBoolean turns anything other than
    // "true" (ignoring case) into false.
    String subGroupExist = MemCacheUtil.get(MemCacheConstants.GROUP, mkey);
    if(subGroupExist != null)
    {
      return Boolean.parseBoolean(subGroupExist);
    }
    // On a miss the delegate answers and its result is cached as text for the next call.
    boolean hasSubGroup = groupAPIRestImpl.hasSubGroups(zgid);
    MemCacheInternalUtil.putString(MemCacheConstants.GROUP, mkey, String.valueOf(hasSubGroup));
    return hasSubGroup;
  }
  
  @Override
  public String getGroupProperty(long zgid, String propName) throws IAMException
  {
    String propValue = groupAPIRestImpl.getGroupProperty(zgid, propName);
    MemCacheKey mkey = MemCacheConstants.getGroupPropertyKey(zgid, propName);
    // The value is cached per (zgid, propName), including a null value when the property is
    // absent.
    MemCacheInternalUtil.putString(MemCacheConstants.GROUP, mkey, propValue);
    return propValue;
  }

  @Override
  public AccountsProto.Account.Group.GroupLogo getGroupLogo(String zgid) throws IAMException
  {
    AccountsProto.Account.Group.GroupLogo groupLogo = groupAPIRestImpl.getGroupLogo(zgid);
    MemCacheKey mkey = MemCacheConstants.getGroupLogoKey(zgid);
    // The logo is a protobuf message, so it goes through putMessage rather than put.
    MemCacheInternalUtil.putMessage(MemCacheConstants.GROUP, mkey, groupLogo);
    return groupLogo;
  }

@Override
    public List<Group> _getGroups(Long[] zgids) throws IAMException
    {
    	// A null result from the delegate caches nothing and is returned unchanged.
    	List<Group> groups = groupAPIRestImpl._getGroups(zgids);
    	if(groups != null)
    	{
    		List<Long> notNullGroups = new ArrayList<Long>(zgids.length);
    		HashMap<MemCacheKey, VO> dataMap = new HashMap<>();
    	    // Returned groups are keyed by their own ZGID. The requested ids that come back no
    	    // group are then added with null values.
    	    for(Group group : groups)
    	    {
    	    	MemCacheKey key = MemCacheConstants.getGroupZGIDKey(group.getZGID());
    	    	dataMap.put(key, group);
    	    	notNullGroups.add(group.getZGID());
    	    }
    	    for(long zgid : zgids)
    	    {
    	    	if(!notNullGroups.contains(zgid))
    	    	{
    	    		MemCacheKey key = MemCacheConstants.getGroupZGIDKey(zgid);
    	        	dataMap.put(key, null);
    	    	}
    	    }
    	    // All entries, found and missing, are written in one multi-put call rather than one
    	    // put per id.
    	    MemCacheInternalUtil.putMultiVO(MemCacheConstants.GROUP, dataMap);
    	}
    	return groups;
    }
}
