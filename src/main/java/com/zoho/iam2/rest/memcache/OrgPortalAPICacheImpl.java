/*
 * Adds memcache writes around organization lookups by extending the REST proto implementation and
 * forwarding each call to a separate instance it holds, not to super. Most overrides fetch first
 * and then store the result. getSaml alone reads the cache before falling back to the held
 * instance. Results go back to the caller unchanged after caching.
 */
package com.zoho.iam2.rest.memcache;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.PasswordPolicy;
import com.adventnet.iam.UserLite;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.iam2.rest.OrgModelPortalUtil;
import com.zoho.iam2.rest.OrgPortalAPIRestProtoImpl;
import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OrgPortalAPICacheImpl extends OrgPortalAPIRestProtoImpl{
	
	/**
	 * Every override forwards to this instance, so a call never re-enters these overrides.
	 */
	OrgPortalAPIRestProtoImpl orgPorAPIResImpl = new OrgPortalAPIRestProtoImpl();
    private OrgModelPortalUtil util = new OrgModelPortalUtil();

    @Override
	public Org getOrg(long ZOID) throws IAMException
	{
		// The cache key comes from the zaid that util reports, not from the ZOID argument.
		long zaid = IAMUtil.getLong(util.getZaid());

		Org org = orgPorAPIResImpl.getOrg(ZOID);
		MemCacheInternalUtil.put(MemCacheConstants.ORG, MemCacheConstants.getOrgZOIDKey(zaid), org);
		return org;
	}
	
	@Override
	public PasswordPolicy getPasswordPolicy(long ZOID) throws IAMException
	{
		long zaid = IAMUtil.getLong(util.getZaid());

		PasswordPolicy pp = orgPorAPIResImpl.getPasswordPolicy(ZOID);
		MemCacheInternalUtil.put(MemCacheConstants.PASSWORD_POLICY, MemCacheConstants.getPasswordPolicyKey(zaid), pp);
		return pp;
	}
	
	@Override
	public Collection<UserLite> _getOrgUserLites(long zoid, Long[] zuids) throws IAMException
	{
		// A zoid of -1 returns null at once, with no fetch and no cache write.
		if (zoid ==-1) {
			return null;
		}

		Collection<UserLite> users = orgPorAPIResImpl._getOrgUserLites(zoid, zuids);
		List<Long> fetchedZuids = new ArrayList<Long>();
		
		// Each non-null user is cached under its own zuid key, and its zuid is recorded so the
		// next loop can skip it.
		if (users != null && users.size() > 0) {
			for (UserLite u : users) {
				if (u != null) {
					MemCacheKey ukey = MemCacheConstants.getUserLiteKey(String.valueOf(u.getZuid()));
					MemCacheInternalUtil.put(MemCacheConstants.USERLITE, ukey, u);
					fetchedZuids.add(u.getZuid());
				}
			}
		}

		// Cache a null entry for every requested user that was not returned
		for (Long zuid : zuids) {
			// For example, if three zuids are requested and two users come back, only the third
			// gets a null entry. If users is null, every requested zuid gets one.
			if (!fetchedZuids.contains(zuid)) {
				MemCacheKey ukey = MemCacheConstants.getUserLiteKey(String.valueOf(zuid));
				MemCacheInternalUtil.put(MemCacheConstants.USERLITE, ukey, null);
			}
		}
		
		return users;
	}

	@Override
	public AccountsProto.Account.AuthDomain.Saml getSaml(String zoid, String authDomain) throws IAMException {
		AccountsProto.Account.AuthDomain.Saml saml = null;
		Message value;

		if (Util.isValid(zoid) && Util.isValid(authDomain)) {
			value = com.zoho.accounts.cache.MemCacheUtil.getMessage(com.zoho.accounts.cache.MemCacheConstants.ORG,
					com.zoho.accounts.cache.MemCacheConstants.getSamlKey(zoid, authDomain));

			// A stored null marker counts as a miss, so the lookup falls through to the held
			// instance.
			if(value!=null && !com.zoho.accounts.cache.MemCacheUtil.isNullValue(value))
			{
				saml = (AccountsProto.Account.AuthDomain.Saml) value;
			}

			if(saml == null)
			{
				saml = orgPorAPIResImpl.getSaml(zoid, authDomain);

				if(saml != null){
					// The entry is keyed by the domain name of the returned record's parent, which
					// need not match the authDomain argument.
					MemCacheInternalUtil.putMessage(MemCacheConstants.ORG, MemCacheConstants.getSamlKey(zoid,saml.getParent().getDomainName()), saml);
				}
			}
		}
		return saml;
	}

	@Override
	public long getOrgUsersCount(long ZOID, int userStatus) throws IAMException {
		long count = orgPorAPIResImpl.getOrgUsersCount(ZOID, userStatus);
		// The count is stored as its decimal string, so 42 becomes "42".
		MemCacheInternalUtil.putString(MemCacheConstants.ORG, MemCacheConstants.getOrgUsersCountKey(ZOID,userStatus), count+"");
		
		return count;
	}

}
