/*
 * Reads group records, counts, member and subgroup lists, properties and logos from the GROUP
 * agent-cache region. A ZGID of -1 stands for no group and returns null without a cache read. The
 * list methods first confirm the group through getGroup, which also supplies the zaid for
 * loadGroupMembers, then pass a cached comma-separated id string to loadGroupMembers or
 * loadGroups. Several methods bypass the cache and call the group or user API through IAMProxy.
 * Missing counts default to 0 and a missing logo flag to false.
 */
package com.zoho.accounts.cache.api;

import static com.zoho.accounts.cache.MemCacheConstants.GROUP;

import com.adventnet.iam.Group;
import com.adventnet.iam.GroupAPIAgentCache;
import com.adventnet.iam.GroupMember;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.VO;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroupAPIAgentCacheImpl implements GroupAPIAgentCache {

	@Override
	public Group getGroup(long ZGID) throws IAMException {
		if (ZGID == -1)
		{
			return null;
		}
		return (Group) MemCacheUtil.getVOForAgentCache(GROUP,MemCacheConstants.getGroupZGIDKey(ZGID));
	}

	@Override
	public Long getGroupOwner(long ZGID) throws IAMException {
		Group g = IAMProxy.getInstance().getGroupAPI().getGroup(ZGID);
		// The owner's zuid is returned only if both the group and its owner exist; otherwise the
		// result is null.
		return g != null && g.getOwner() != null ? g.getOwner().getZUID() : null;
	}

	@Override
	public Long getGroupMemberCount(long ZGID) throws IAMException {
		
		String count = MemCacheUtil.getStringForAgentCache(GROUP, MemCacheConstants.getGroupMembersCountKey(ZGID));
		// A missing count gives 0, so a cache miss cannot be told apart from an empty group.
		if(count != null)
		{
			return IAMUtil.getLong(count);
		}
		return 0l;
	}

	@Override
	public Long getSubGroupCount(long ZGID) throws IAMException {
		String count = MemCacheUtil.getStringForAgentCache(GROUP, MemCacheConstants.getSubGroupCountKey(ZGID));
		
		if(count != null)
		{
			return IAMUtil.getLong(count);
		}
		
		return 0l;
	}

	@Override
	public List<Group> getGroups(Long[] ZGIDs) throws IAMException {
		
		// A null or empty id array returns null, not an empty list.
		if(ZGIDs == null || ZGIDs.length == 0)
			return null;
		
		MemCacheKey[] ZGIDstring = new MemCacheKey[ZGIDs.length];
		int i = 0;
		for(long zgid : ZGIDs)
		{
			ZGIDstring[i++] = MemCacheConstants.getGroupZGIDKey(zgid);
		}
		
		Map groupMap = MemCacheUtil.get(GROUP,ZGIDstring);
		List<Group> groups = new ArrayList<>(ZGIDs.length);
		List<Long> missedZGids = new ArrayList<>(ZGIDs.length);
		for(long zgid : ZGIDs)
		{
			// Entries that convert to null or to a null marker are dropped; only absent entries
			// are fetched again. An overall empty result becomes null. Order is cache hits in
			// input order, then fetched groups.
			String xmlString = (String)groupMap.get(MemCacheConstants.getGroupZGIDKey(zgid).getKey());
			if(xmlString != null)
			{
				VO vo = MemCacheUtil.convertToVO(xmlString);
				if(vo != null && !MemCacheUtil.isNullValue(vo))
				{
					groups.add((Group)vo);
				}
			}
			else
			{
				missedZGids.add(zgid);
			}
		}
		
		// groups not found in the cache are fetched through the group API
		if(missedZGids != null && !missedZGids.isEmpty())
		{
			List<Group> missedGroups = IAMProxy.getInstance().getGroupAPI()._getGroups(missedZGids.toArray(new Long[missedZGids.size()]));
			if(missedGroups != null && !missedGroups.isEmpty())
				groups.addAll(missedGroups);
		}
		return groups.isEmpty() ? null : groups;
	}

	@Override
	public boolean isGroupExist(long ZGID) throws IAMException {
		return IAMProxy.getInstance().getGroupAPI().getGroup(ZGID) != null;
	}

	@Override
	public GroupMember getGroupMember(long zgid, long zuid) throws IAMException {
		return (GroupMember)MemCacheUtil.getVOForAgentCache(GROUP,MemCacheConstants.getGroupMemberKey(zgid, zuid));
	}

	@Override
	public List<GroupMember> getGroupMembers(long ZGID, int start, int limit)
			throws IAMException {
		
		Group g = null;
		// The assignment inside the condition keeps the loaded group so its zaid can be passed on.
		// start and limit are forwarded unchanged to loadGroupMembers.
		if (ZGID == -1 || (g = getGroup(ZGID)) == null)
			return null;
		
		String zuidStr = MemCacheUtil.getStringForAgentCache(GROUP, MemCacheConstants.getGroupMemberZUIDsKey(ZGID));
		if(zuidStr == null)
		{
			return null;
		}
		return MemCacheUtil.loadGroupMembers(g.getZaid(), ZGID, zuidStr, start, limit);
	}

	@Override
	public List<GroupMember> getDirectGroupMembers(long ZGID, int start,
			int limit) throws IAMException {
		
		Group g = null;
		if (ZGID == -1 || (g = getGroup(ZGID)) == null)
			return null;
		
		// Same flow as getGroupMembers, but reads the direct-members key.
		String zuidStr = MemCacheUtil.getStringForAgentCache(GROUP, MemCacheConstants.getDirectGroupMemberZUIDsKey(ZGID));
		if(zuidStr == null)
		{
			return null;
		}
		return MemCacheUtil.loadGroupMembers(g.getZaid(), ZGID, zuidStr, start, limit);		
	}

	@Override
	public List<Group> getSubGroups(long ZGID) throws IAMException {
		Group g = null;
		if (ZGID == -1 || (g = getGroup(ZGID)) == null)
			return null;
		
		// Sub-group and parent lookups both require the group itself to be cached or loadable
		// first.
		String zgidStr = MemCacheUtil.getStringForAgentCache(GROUP, MemCacheConstants.getSubGroupZGIDsKey(ZGID));
		if(zgidStr == null)
		{
			return null;
		}
		return MemCacheUtil.loadGroups(zgidStr);
	}

	@Override
	public List<Group> getDirectParentGroups(long ZGID) throws IAMException {
		Group g = null;
		if (ZGID == -1 || (g = getGroup(ZGID)) == null)
			return null;
		
		String zgidStr = MemCacheUtil.getStringForAgentCache(GROUP, MemCacheConstants.getDirectParentZGIDsKey(ZGID));
		if(zgidStr == null)
		{
			return null;
		}
		return MemCacheUtil.loadGroups(zgidStr);
	}

	@Override
	public List<String> getInvitedMemberEmailIDs(long ZGID) throws IAMException {
		if (ZGID == -1)
			return null;
		
		String emailStr = MemCacheUtil.getStringForAgentCache(GROUP, MemCacheConstants.getGroupInvitedMemberEmailsKey(ZGID));
		List<String> memberEmails = null;
		memberEmails = new ArrayList<String>();
		// A value that fails isValid returns null. Blank tokens are skipped and other tokens are
		// kept untrimmed: "a@x, ,b@x" gives [a@x, b@x].
		String[] emailStrArray = IAMUtil.isValid(emailStr) ? emailStr.split(",") : null;
		if(emailStrArray == null)
			return null;
		for(String email : emailStrArray)
		{
			if(email.trim().isEmpty())
				continue;
			memberEmails.add(email);
		}
		return !memberEmails.isEmpty() ? memberEmails : null;
	}

	@Override
	public String getGroupProperty(long ZGID, String propName)
			throws IAMException {
		
		Group g = null;
		if (ZGID == -1 || (g = getGroup(ZGID)) == null)
			return null;
		
		String propValue = MemCacheUtil.getStringForAgentCache(GROUP, MemCacheConstants.getGroupPropertyKey(ZGID, propName));
		
		// A blank property is treated the same as a missing one and returns null.
		if(propValue == null || propValue.trim().equals(""))
			return null;
		return propValue;		
	}

	@Override
	public boolean isGroupMember(long zgid, long zuid) throws IAMException {
		return IAMProxy.getInstance().getGroupAPI().getGroupMember(zgid, zuid) != null;
	}

	@Override
	public List<UserEmail> getGroupEmails(long zgid) throws IAMException {
		// Group emails come from the user API's getUserEmail, called with the group id.
		return IAMProxy.getInstance().getUserAPI().getUserEmail(zgid);
	}

	@Override
	public boolean isGroupLogoExists(long zgid) throws IAMException
	{
		MemCacheKey mkey = MemCacheConstants.getGroupLogoExistKey(zgid);
		String logoExists = MemCacheUtil.getStringForAgentCache(GROUP, mkey);
		if(logoExists != null)
		{
			// parseBoolean gives true only for "true" in any case; any other cached text gives
			// false.
			return Boolean.parseBoolean(logoExists);
		}
		return false;
	}

	@Override
	public AccountsProto.Account.Group.GroupLogo getGroupLogo(String zgid) throws IAMException 
	{
		// The logo key takes the group id as a string, unlike the numeric ids used elsewhere.
		MemCacheKey mkey = MemCacheConstants.getGroupLogoKey(zgid);
		return MemCacheUtil.getMessageForAgentCache(GROUP, mkey);
	}

}
