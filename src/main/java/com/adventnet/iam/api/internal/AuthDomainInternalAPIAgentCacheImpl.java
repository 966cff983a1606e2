/*
 * Reads auth-domain JWT data only from the agent cache, in the AUTHDOMAIN namespace. It uses the
 * keys from MemCacheConstants.getJWTKey and getJWTParamsKey, which are the same keys
 * AuthDomainInternalAPICacheImpl writes after a REST fetch. Nothing here falls back to REST.
 */
package com.adventnet.iam.api.internal;

import com.adventnet.iam.Arg;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.internal.signin.jwt.JWTUtil;

import java.util.List;

public class AuthDomainInternalAPIAgentCacheImpl implements AuthDomainInternalAPIAgentCache {
    @Override
    public AccountsProto.Account.AuthDomain.JWTConfiguration getJWTConfiguration(String zaid, String authDomainName) throws IAMException {
        // Both ids must pass IAMUtil.isValid; otherwise null is returned without any cache lookup.
        if (IAMUtil.isValid(zaid) && IAMUtil.isValid(authDomainName)) {
            return (AccountsProto.Account.AuthDomain.JWTConfiguration) MemCacheUtil.getMessageForAgentCache(MemCacheConstants.AUTHDOMAIN, MemCacheConstants.getJWTKey(zaid, authDomainName));
        }
        return null;
    }

    @Override
    public List<AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams> getJWTParams(String zaid, String authDomainName, JWTUtil.JWTRequestType requestType) throws IAMException {
        if (IAMUtil.isValid(zaid) && IAMUtil.isValid(authDomainName)) {
            // Params are cached per request type, so requestType must be non-null because its
            // getValue() is part of the key. A missing Arg gives null, not an empty list.
            Arg args = MemCacheUtil.getArgForAgentCache(MemCacheConstants.AUTHDOMAIN, MemCacheConstants.getJWTParamsKey(zaid, authDomainName, requestType.getValue()));
            return args != null ? MemCacheUtil.convertToMessageList(args) : null;
        }
        return null;
    }

}
