/*
 * Serves client-portal lookups (users, password policy, admin roles, auth tokens and id mappings)
 * from the USER, CLIENT and PASSWORD_POLICY agent-cache regions. The class extends AgentCache with
 * an optional zaid, and getZaid() chooses the portal API used for cache-miss fallback and for
 * loadUsers. getUsers does one batch cache get, then fetches the missing emails in a single call.
 * validateClientAuthToken reads a cached ticket, checks its scopes against the named service, and
 * loads the ticket's user.
 */
package com.zoho.accounts.cache.api;

import static com.zoho.accounts.cache.MemCacheConstants.CLIENT;
import static com.zoho.accounts.cache.MemCacheConstants.USER;

import com.adventnet.iam.ClientPortalAPIAgentCache;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ISCScope;
import com.adventnet.iam.ISCTicket;
import com.adventnet.iam.PasswordPolicy;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.VO;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ClientPortalAPIAgentCacheImpl extends AgentCache implements ClientPortalAPIAgentCache {

	public ClientPortalAPIAgentCacheImpl() {
		// The no-argument form leaves the inherited zaid null.
		super(null);
	}

	public ClientPortalAPIAgentCacheImpl(String zaid) {
		super(zaid);
	}


	@Override
	public User getUser(String zaid,String email) throws IAMException
	{
		return (User)MemCacheUtil.getVOForAgentCache(USER, MemCacheConstants.getClientUserKey(zaid, email));
	}


	@Override
	public List<User> getUsers(String zaid,String[] emailids) throws IAMException
	{		
		List<String> missingIds = new ArrayList<String>();
		if(emailids == null)
		{
			return null;
		}
		
		// Keys are built in the same order as the emails so that each one can be rebuilt for
		// lookup below.
		MemCacheKey[] keys = new MemCacheKey[emailids.length]; 
		int i=0;
		for(String mail : emailids)
		{
			keys[i++] = MemCacheConstants.getClientUserKey(zaid, mail);
		}
		
		Map userMap = MemCacheUtil.get(USER,keys);
		List<User> usersToReturn = new ArrayList<>(emailids.length);
		
		for(String userName : emailids)
		{
			// The batch result is keyed by the key's string form. An entry holding a null marker
			// is dropped without fallback; only absent entries go to missingIds. Hits come first
			// in input order, then fetched users: with [a, b, c] and b absent, the result is [a,
			// c, b].
			String xmlString = (String)userMap.get(MemCacheConstants.getClientUserKey(zaid, userName).getKey());
			if(xmlString != null)
			{
				VO vo = MemCacheUtil.convertToVO(xmlString);
				if(!MemCacheUtil.isNullValue(vo))
					usersToReturn.add((User)vo);
			}
			else
				missingIds.add(userName);
		}
		
		// users not found in the cache are fetched through the portal API
		if(missingIds != null && !missingIds.isEmpty())
		{
			// The API is chosen by this instance's getZaid(), while the zaid parameter is passed
			// through as the lookup org.
			List<User> missingUsers = IAMProxy.getInstance().getClientPortalAPI(getZaid())._getUsers(zaid, missingIds.toArray(new String[missingIds.size()]));
			if(missingUsers != null)
			{
				usersToReturn.addAll(missingUsers);
			}
		}
		
		return usersToReturn;
	}
	
	
	@Override
	public PasswordPolicy getPortalPasswordPolicy(String zaid) throws IAMException 
	{
		return (PasswordPolicy)MemCacheUtil.getVOForAgentCache(MemCacheConstants.PASSWORD_POLICY, MemCacheConstants.getPasswordPolicyKey(zaid));
	}
	
	
	@Override
	public int getPortalAdminUserRole(String zaid, String adminZuid) throws IAMException 
	{
		String role =  MemCacheUtil.getStringForAgentCache(CLIENT, MemCacheConstants.getClientPortalAdminUserRoleKey(zaid, adminZuid));
		
		// A missing role gives -1, as the server's lookup returns for an admin with no record.
		return role == null ? -1 : Integer.parseInt(role);
	}
	

	@Override
	public List<User> getAllPortalAdminUsers(String zaid) throws IAMException 
	{
		String adminZuids = MemCacheUtil.getStringForAgentCache(CLIENT, MemCacheConstants.getPortalAllAdminUserKey(zaid));
		
		// The limit is the number of comma-separated ids, starting at 0: "11,12,13" loads with
		// start 0 and limit 3.
		return adminZuids != null ? MemCacheUtil.loadUsers(getZaid(), adminZuids, 0, adminZuids.split(",").length) : null;
	}
	
	@Override
	public User validateClientAuthToken(String zaid,String authtoken, String serviceName,String scope) throws IAMException
	{
		// A ticket missing from the cache fails at once with Z101 INVALID_TICKET.
		ISCTicket iscticket = (ISCTicket) MemCacheUtil.getVOForAgentCache(CLIENT, MemCacheConstants.getClientAuthTokenKey(zaid, authtoken));
		if(iscticket == null)
		{
			throw new IAMException(IAMErrorCode.Z101,"INVALID_TICKET");
		}
		Service ser = IAMProxy.getInstance().getServiceAPI().getService(serviceName);
		List<ISCScope> scopes = iscticket.getScopes();
		if(ser != null && scopes != null)
		{
			for(ISCScope scp : scopes)
			{
				// A scope matches only if its service id equals the named service's id and its
				// scope text matches ignoring case; the first match returns the user. An unknown
				// service, no scopes, or no match all end in INVALID_SCOPE.
				if(scp.serviceID == (ser.getServiceId())&&scp.scope.equalsIgnoreCase(scope))
				{					
					return IAMProxy.getInstance().getUserAPI(zaid).getUser(iscticket.getZUID());
				}
			}
		}
		throw new IAMException(IAMErrorCode.Z101,"INVALID_SCOPE");
	}


	@Override
	public boolean isClientPortal(String zid)throws IAMException
	{
		// The check runs only when no user is bound to the current request; with a current user it
		// throws CP105. Any cached mapping for zid counts as a portal.
		if(IAMUtil.getCurrentUser() == null)
		{			
			String zaid = MemCacheUtil.getStringForAgentCache(CLIENT, MemCacheConstants.getClientPortalZaidkey(zid));
			return zaid != null ? true : false;
		}
		else
		{
			throw new IAMException(IAMErrorCode.CP105);
		}
	}

	@Override
	public JSONObject getFederatedSigninTokenResponse(String zaid, String zuid, int type) throws IAMException 
	{
		MemCacheKey key = MemCacheConstants.getPortalFederatedSigninTokenKey(zaid, zuid, type);
		
		String response = MemCacheUtil.getStringForAgentCache(CLIENT, key);
		
		// A cached string that is not valid JSON makes the org.json constructor throw.
		return  response != null ? new JSONObject(response) : null;
	}


	@Override
	public String getZAIDfromZAAID(String zaaid) throws IAMException 
	{
		String zaid = MemCacheUtil.getStringForAgentCache(CLIENT, MemCacheConstants.getPortalZaaidtoZaidKey(zaaid));
		
		return zaid == null ? null : zaid;
	}

	@Override
	public User getUser(int orgType,String zaaid, String zuid) throws IAMException 
	{
		// This overload keys the cached user by org type, app account id and zuid instead of by
		// email.
		return (User)MemCacheUtil.getVOForAgentCache(USER, MemCacheConstants.getClientAppUserKey(orgType, zaaid, zuid));
	}

}
