/*
 * Fetches auth-domain JWT data through the restImpl REST instance and writes each result into the
 * AUTHDOMAIN cache. It uses the same keys the agent-cache reader builds, so a later cache read
 * finds it. Every call goes to REST; nothing is read from the cache here.
 */
package com.adventnet.iam.api.internal;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.internal.signin.jwt.JWTUtil;

import java.util.List;

/**
 * API implementation for Auth Domain that fetches through the REST API and stores the results in the cache.
 */
public class AuthDomainInternalAPICacheImpl extends AuthDomainInternalAPIRestProtoImpl implements AuthDomainInternalAPI {
    /**
     * the REST implementation the results are fetched from
     */
    AuthDomainInternalAPIRestProtoImpl restImpl = new AuthDomainInternalAPIRestProtoImpl();

    @Override
    public AccountsProto.Account.AuthDomain.JWTConfiguration getJWTConfiguration(String zaid, String authDomainName) throws IAMException {
        AccountsProto.Account.AuthDomain.JWTConfiguration jwtConfiguration = restImpl.getJWTConfiguration(zaid, authDomainName);
        // The result is stored whatever it is, including null, before it is returned. An exception
        // from the REST call skips the write.
        MemCacheInternalUtil.putMessage(MemCacheConstants.AUTHDOMAIN, MemCacheConstants.getJWTKey(zaid, authDomainName), jwtConfiguration);
        return jwtConfiguration;
    }

    @Override
    public List<AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams> getJWTParams(String zaid, String authDomainName, JWTUtil.JWTRequestType requestType) throws IAMException {
        List<AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams> params = restImpl.getJWTParams (zaid, authDomainName, requestType);
        // The raw List cast only adapts the typed list to putMessage's parameter.
        // requestType.getValue() makes the entry specific to one request type.
        MemCacheInternalUtil.putMessage(MemCacheConstants.AUTHDOMAIN, MemCacheConstants.getJWTParamsKey(zaid, authDomainName, requestType.getValue()), (List) params);
        return params;
    }
}
