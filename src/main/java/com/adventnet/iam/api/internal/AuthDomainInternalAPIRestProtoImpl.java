/*
 * Fetches auth-domain JWT data from the Accounts REST resources through RestProtoUtil.
 * getJWTConfiguration reads the single configuration of a zaid and auth domain. getJWTParams lists
 * that domain's params, filtered on the server by request type. The cache implementation calls
 * these methods and stores what they return.
 */
package com.adventnet.iam.api.internal;

import com.adventnet.iam.IAMException;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.signin.jwt.JWTUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

public class AuthDomainInternalAPIRestProtoImpl extends Cacheable implements AuthDomainInternalAPI {
    private static final Logger LOGGER = Logger.getLogger(AuthDomainInternalAPIRestProtoImpl.class.getName());

    /**
     * Get JWT configuration
     *
     * @param zaid
     * @param authDomainName
     * @return JWTConfiguration
     * @throws IAMException
     */
    @Override
    public AccountsProto.Account.AuthDomain.JWTConfiguration getJWTConfiguration(String zaid, String authDomainName) throws IAMException {
        // The GET result is cast directly, and zaid and authDomainName are not validated here.
        return (AccountsProto.Account.AuthDomain.JWTConfiguration) RestProtoUtil.GET(Accounts.getJWTConfigurationURI(zaid, authDomainName, 0));
    }

    /**
     * get JWT params
     *
     * @param zaid
     * @param authDomainName
     * @param requestType    the JWT request type the params are filtered by
     * @return JWTConfiguration.JWTParams
     * @throws IAMException
     */
    @Override
    public List<AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams> getJWTParams(String zaid, String authDomainName, JWTUtil.JWTRequestType requestType) throws IAMException {
        // The criteria matches REQUEST_TYPE against the integer from requestType.getValue(), so
        // only params of that one type come back. A null requestType throws NullPointerException.
        AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams[] params = (AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams[]) RestProtoUtil.GETS(Accounts.getJWTParamsURI(zaid, authDomainName, 0).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.JWTPARAMS.REQUEST_TYPE, Integer.valueOf(requestType.getValue()))).build());
        if (params != null) {
            // Arrays.asList gives a fixed-size list backed by the array, so callers cannot add or
            // remove entries. A null array yields null rather than an empty list.
            return Arrays.asList(params);
        }
        return null;
    }
}
