package com.adventnet.iam.api.internal;

import com.adventnet.iam.IAMException;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.signin.jwt.JWTUtil;

import java.util.List;

/**
 * This interface manages Auth Domain Internal APIs with agent cache impl
 */
public interface AuthDomainInternalAPIAgentCache {
    /**
     * Get JWT configuration
     *
     * @param zaid
     * @param authDomainName
     * @return JWTConfiguration
     * @throws IAMException
     */
    AccountsProto.Account.AuthDomain.JWTConfiguration getJWTConfiguration(String zaid, String authDomainName) throws IAMException;

    /**
     * get JWT params
     *
     * @param zaid
     * @param authDomainName
     * @param requestType the JWT request type the params are filtered by
     * @return JWTConfiguration.JWTParams
     * @throws IAMException
     */
    List<AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams> getJWTParams (String zaid, String authDomainName, JWTUtil.JWTRequestType requestType) throws IAMException;


}
