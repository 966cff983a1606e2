/*
 * Loads client-portal users, password policies, admin roles and tokens from the REST-backed parent
 * implementation and writes each result into the USER, PASSWORD_POLICY or CLIENT memcache pool
 * before returning it. Calls go through a separate parent instance so the parent's own internal
 * calls do not re-enter these caching overrides. Some methods cache null results, so absence is
 * remembered too, while others store only non-null values. Token validation additionally checks
 * the ticket's scopes against the requested service.
 */
package com.zoho.iam2.rest.memcache;

import static com.zoho.accounts.cache.MemCacheConstants.CLIENT;
import static com.zoho.accounts.cache.MemCacheConstants.PASSWORD_POLICY;
import static com.zoho.accounts.cache.MemCacheConstants.USER;
import static com.zoho.accounts.cache.MemCacheConstants.getClientAuthTokenKey;
import static com.zoho.accounts.cache.MemCacheConstants.getClientPortalAdminUserRoleKey;
import static com.zoho.accounts.cache.MemCacheConstants.getClientUserKey;
import static com.zoho.accounts.cache.MemCacheConstants.getPasswordPolicyKey;
import static com.zoho.accounts.cache.MemCacheConstants.getPortalZaaidtoZaidKey;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.ISCScope;
import com.adventnet.iam.ISCTicket;
import com.adventnet.iam.PasswordPolicy;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.iam2.rest.ClientPortalAPIRestProtoImpl;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ClientPortalAPICacheImpl extends ClientPortalAPIRestProtoImpl{

	private ClientPortalAPIRestProtoImpl clientPortalAPIRestImpl = new ClientPortalAPIRestProtoImpl();
	
	@Override
	public User getUser(String zaid, String emailid) throws IAMException {
		// The email is lowercased for the lookup, but the cache key is built from the email as
		// given, and a null user is cached as well.
		User user = this.clientPortalAPIRestImpl.getUser(zaid,emailid.toLowerCase());
		MemCacheInternalUtil.put(USER, getClientUserKey(zaid, emailid), user);
		return user;
	}

	@Override
	public User getUser(int orgType, String id, String zuid) throws IAMException {
		User user  = this.clientPortalAPIRestImpl.getUser(orgType,id,zuid);
		if(user != null) {
			// Only a found user is cached; a null result leaves the key untouched.
			MemCacheInternalUtil.put(USER, MemCacheConstants.getClientAppUserKey(orgType, id, zuid), user);
		}
		return user ;
	}

	@Override
	public List<User> _getUsers(String zaid, String[] emailids) throws IAMException {
		if(emailids != 	null) {
			List<User> users = null;
			// Maps each email address of each returned user to that user, so a user with two
			// addresses can answer two requested ids.
			HashMap<String, User> map = new HashMap<String, User>();
			// With an invalid zaid no fetch happens, users stays null, and every requested email
			// is cached as null below.
			if(Util.isValid(zaid)) {
			users = this.clientPortalAPIRestImpl._getUsers(zaid,emailids);
			}
			if(users != null) {
				for(User user : users){
					List<UserEmail> mailids = user.getEmails();
					for(UserEmail email : mailids ) {
						map.put(email.getEmailId(), user);
					}
				}
			}
			// Each requested email is looked up lowercased and cached under its original spelling,
			// with null stored for emails that matched no user, e.g. requesting A@x and b@x when
			// only a user with email id a@x is returned caches that user for A@x and null for b@x.
			for(String mail : emailids ){
				if(map.containsKey(mail.toLowerCase())) {
					MemCacheInternalUtil.put(USER, getClientUserKey(zaid, mail), map.get(mail.toLowerCase()));	
				}else{
					MemCacheInternalUtil.put(USER, getClientUserKey(zaid, mail), null);
				}
			}
			return users;
		}
		return null;
	}

	@Override
	public PasswordPolicy getPortalPasswordPolicy(String zaid)	throws IAMException {
		PasswordPolicy pp = this.clientPortalAPIRestImpl.getPortalPasswordPolicy(zaid);
		MemCacheInternalUtil.put(PASSWORD_POLICY, getPasswordPolicyKey(zaid),pp);
		return pp;
	}

	@Override
	public int getPortalAdminUserRole(String zaid, String adminZuid)throws IAMException {
		int role = this.clientPortalAPIRestImpl.getPortalAdminUserRole(zaid, adminZuid);
		// The role is cached as its decimal string.
		MemCacheInternalUtil.putString(CLIENT, getClientPortalAdminUserRoleKey(zaid, adminZuid),role+"");
		return role;
	}

	@Override
	public List<User> getAllPortalAdminUsers(String zaid) throws IAMException {
		List<User> users = this.clientPortalAPIRestImpl.getAllPortalAdminUsers(zaid);
		if(users!=null)
		{
			// Each ZUID is followed by a comma and the final comma is then removed, e.g. ZUIDs 11
			// and 22 give "11,22," and then "11,22".
			StringBuilder sb = new StringBuilder();
			for(User user: users)
			{
				sb.append(user.getZUID()+",");
			}
			sb.deleteCharAt(sb.length() - 1);
			MemCacheInternalUtil.putString(CLIENT, MemCacheConstants.getPortalAllAdminUserKey(zaid),sb.toString());
		}
		else
		{
			MemCacheInternalUtil.putString(CLIENT, MemCacheConstants.getPortalAllAdminUserKey(zaid),null);
		}
		return users;
	}

	@Override
	public User validateClientAuthToken(String zaid, String authtoken,String serviceName, String scope) throws IAMException {
        ISCTicket iscticket = this.clientPortalAPIRestImpl.validateAndGetAsISCTicket(zaid, authtoken);
        // The ticket is cached before the null check, so an invalid token is stored as null too.
        MemCacheInternalUtil.put(CLIENT, getClientAuthTokenKey(zaid, authtoken), iscticket);
        if (iscticket == null) {
            throw new IAMException(IAMException.IAMErrorCode.Z101,"INVALID_TICKET");
        }
        Service ser = Util.SERVICEAPI.getService(serviceName);
        List<ISCScope>scopes = iscticket.getScopes();
        // The user is returned only if some scope on the ticket has the requested service's id and
        // matches scope ignoring case; an unknown service, no scopes or no match all end in the
        // Z101 error below.
        if (ser != null && scopes != null) {
            for (ISCScope scp : scopes) {
                if (scp.serviceID == ser.getServiceId() && scp.scope.equalsIgnoreCase(scope)) {
                    return Util.USERAPI.getUser(iscticket.getZUID());
                }
            }
        }
        throw new IAMException(IAMException.IAMErrorCode.Z101,"INVALID_TICKET");
    }


	@Override
	public JSONObject getFederatedSigninTokenResponse(String zaid, String zuid, int type) throws IAMException {
		
		return null;
	}

	@Override
	public String getZAIDfromZAAID(String zaaid) throws IAMException {
		String zaid = this.clientPortalAPIRestImpl.getZAIDfromZAAID(zaaid);
		// Only a resolved zaid is cached.
		if(zaid != null) {
			
			MemCacheInternalUtil.putString(CLIENT, getPortalZaaidtoZaidKey(zaaid), zaid);
		}
		return zaid;
	}
}
