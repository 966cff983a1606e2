/*
 * Validates OAuth access tokens, API tokens and ACS tokens, and issues refresh tokens, API keys
 * and access tokens for users, app accounts and service orgs, all against the protobuf OAuth
 * resources. A validation hashes the raw token and loads the owning client with exactly one token
 * through fetchOAuthToken or fetchAPIToken, builds the per-service scope and role view, checks the
 * owner with validateUser, validateAppAccount or validateServiceOrg, then runs the scope check and
 * the audit. The generation methods first identify the caller by password, by the current ticket
 * or OAuth token, or by an ISC signature. They then check org membership through isUserAuthorized
 * and hand the work to OAuth2Util or OAuthKeyUtil. Validation failures all end in an IAMException
 * Z101 that carries a cause string. Per-request context comes from IAMUtil's current user and
 * token type and from LogsThreadLocal.
 */
package com.zoho.iam2.rest;

import com.adventnet.iam.AccountMember;
import com.adventnet.iam.AppAccount;
import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OAuthToken;
import com.adventnet.iam.OAuthToken.ZIDType;
import com.adventnet.iam.OAuthTokenForService;
import com.adventnet.iam.OAuthTokenManager;
import com.adventnet.iam.OAuthTokenManager.OAuthScopeOperation;
import com.adventnet.iam.Service;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.ServiceOrgMember;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAccount;
import com.adventnet.iam.VOMap;
import com.adventnet.iam.api.OAuthDeprecatedAPI;
import com.adventnet.iam.filter.AuthenticationProviderImpl;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.Authenticator;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsConstants.DeviceVerificationMode;
import com.zoho.accounts.AccountsConstants.Environment;
import com.zoho.accounts.AccountsConstants.OAuthClientCategory;
import com.zoho.accounts.AccountsConstants.OrgType;
import com.zoho.accounts.AccountsConstants.PushDeviceType;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken.OAuthAccessTokenOrgInfo;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken.OAuthAccessTokenScopes;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken.OAuthApiTokenScopes;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientProperties;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthJavaScriptDomains;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthInternalToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenOrgInfo;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.OAuthException.OAuthErrorCode;
import com.zoho.accounts.internal.ScopeDetails;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.oauth2.OAuthDBUtil;
import com.zoho.accounts.internal.oauth2.OAuthKeyUtil;
import com.zoho.accounts.internal.oauth2.OAuthScope;
import com.zoho.accounts.internal.oauth2.OAuthScopeDetails;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthClientPropertiesConstants;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthClientType;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.accounts.logs.LogsThreadLocal;
import com.zoho.accounts.mail.SendMail;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.io.File;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuthAPIRestProtoImpl extends Cacheable implements OAuthDeprecatedAPI {

    private static final Logger LOGGER = Logger.getLogger(OAuthAPIRestProtoImpl.class.getName());

    /**
     * Full access-token validation. It needs a configured service and a stored token whose client,
     * creator and expiry pass fetchOAuthToken. It then checks the owner by zid type, enforces the
     * requested user or org scopes, and audits a VALIADTE_ACCESS event. On success it returns a
     * populated OAuthToken. Every failure ends in IAMException Z101 with a cause string.
     */
    public OAuthToken validate(String oauthToken, String serviceName, String[] userScope, String[] orgScope, OAuthScopeOperation ops, String ipaddress, String useragent,
            String mdmToken) throws IAMException {

        // Only the first requested scope is kept, and only for log messages. It is null when both
        // scope arrays are null. An empty array would fail with an index error here, before the
        // try block.
        String cause = null, scope = (userScope != null) ? userScope[0] : ((orgScope != null) ? orgScope[0] : null);
        Service service = null;
        // The hash is computed before the try block so every log line below can print the masked
        // hash and never the raw token.
        String tokenHash = OAuth2Util.getTokenHash(oauthToken, true);
        ZIDType zidType = ZIDType.NONE;
        OAuthClient client = null;

        try {
            // A missing service only records the cause and does not stop the flow. The token fetch
            // still runs, so a token error thrown there overwrites SERVICE_NOT_CONFIGURED.
            // Otherwise the block below is skipped and the method throws with that cause.
            if ((service = Util.SERVICEAPI.getService(serviceName)) == null) {
                cause = "SERVICE_NOT_CONFIGURED";
            }
            // Passing null for the client zid lets the lookup match the hash under any client.
            client = fetchOAuthToken(null, tokenHash, serviceName);
            if (cause == null) {
                // fetchOAuthToken has already checked that the list holds exactly one non-null
                // token, so index 0 is the token being validated.
                OAuthAccessToken accTok = client.getOAuthAccessToken(0);
                Long zid = IAMUtil.getLong(accTok.getUserZid());
                zidType = ZIDType.getzidType(accTok.getZidType());

                OAuthToken validatedToken = new OAuthToken(zidType, accTok.getUserZid(), client.getClientZid(), client.getClientName(), oauthToken,
                        accTok.getExpiryTime(), client.getClientType(), accTok.getRefreshToken(), client.getCreatedTime());

                // The false flag stops the helper from writing user info to the log context,
                // because the switch below writes it for every owner type.
                OAuthTokenForService serviceDetails = getServiceRelatedInfoFromOAuthToken(oauthToken, accTok, service, false);
                validatedToken.setOAuthScopeAndOrgInfo(serviceDetails);

                // Trusted JavaScript origins are attached only when the client category is JS
                // based and at least one domain is registered. Other clients leave the field
                // unset.
                if (OAuthClientCategory.getOAuthClientCategory(client.getClientType()).isJSBased() && client.getOAuthJavaScriptDomainsCount() > 0) {
                    List<String> jsDomains = new ArrayList<>();
                    for (OAuthJavaScriptDomains d : client.getOAuthJavaScriptDomainsList()) {
                        jsDomains.add(d.getDomain());
                    }
                    validatedToken.setTrustedJSDomains(jsDomains);
                }

                // Internal and internal-mobile clients pass the relaxed ISC user check in
                // validateUser instead of the plain closed-account check.
                boolean isInternal = AccountsInternalConst.OAuthConstants.OAuthClientType.getClienType(client.getClientType()).isInternalMobileClient()
                        || AccountsInternalConst.OAuthConstants.OAuthClientType.getClienType(client.getClientType()).getIsInternal();

                // Integration-based clients skip IP and device verification entirely in
                // validateUser.
                boolean isIntegrationBasedClient = AccountsInternalConst.OAuthConstants.OAuthClientType.getClienType(client.getClientType()).isIntegrationBasedClient();
                // The client zid goes into the thread-local log context before owner checks, so
                // log lines from a failed owner check still carry it.
                LogsThreadLocal.setOAuthClientZID(client.getClientZid());
                int orgType = 0;
                switch (zidType) {
                    case USER:
                        // Short device tokens are dropped before verification. For example, a
                        // 9-character mdmToken becomes null and cannot select the
                        // authorized-device mode, while a 10-character one is passed on.
                        if (mdmToken != null && mdmToken.length() < 10) {
                            mdmToken = null;
                        }
                        validatedToken = validateUser(zid, service, ipaddress, isInternal, isIntegrationBasedClient, validatedToken, mdmToken);
                        LogsThreadLocal.encryptAndSetUserInfo(oauthToken, accTok.getUserZid(), String.valueOf(validatedToken.getUser().getZOID()));
                        break;

                    case APPACCOUNT:
                        // The org type comes from the client's first refresh token. With no
                        // refresh tokens it stays 0, and validateAppAccount treats 0 as a request
                        // for the old-style app account lookup.
                        if (!client.getOAuthRefreshTokenList().isEmpty()) {
                            orgType = client.getOAuthRefreshToken(0).getOrgType();
                        }
                        validatedToken = validateAppAccount(zid, orgType, validatedToken);
                        LogsThreadLocal.encryptAndSetUserInfo(oauthToken, validatedToken.getAppAccount().getZaaid(),
                                String.valueOf(validatedToken.getAppAccount().getZOID()));
                        break;

                    case SERVICEORG:
                        // Same derivation as the app-account case. An org type of 0 makes
                        // validateServiceOrg resolve the type from the run-as group.
                        if (!client.getOAuthRefreshTokenList().isEmpty()) {
                            orgType = client.getOAuthRefreshToken(0).getOrgType();
                        }
                        validatedToken = validateServiceOrg(zid, orgType, validatedToken);
                        LogsThreadLocal.encryptAndSetUserInfo(oauthToken, validatedToken.getServiceOrg().getZsoid(),
                                String.valueOf(validatedToken.getServiceOrg().getOrgType()));
                        break;

                    default:
                        break;
                }
                // The validated time must be set before auditrestValidate, which records
                // getValidatedTime as the audit timestamp.
                validatedToken.setValidatedTime(System.currentTimeMillis());
				// The scope check runs only after the owner is attached, because it reads the
				// populated token. A scope failure is caught below and becomes Z101.
				OAuthTokenManager.checkForAllowedScopes(validatedToken, userScope, orgScope, ops);
                // The audit uses the stored access-token hash and refresh token from the record,
                // not the raw bearer string.
                auditrestValidate(validatedToken, accTok.getAccessToken(), accTok.getRefreshToken(), serviceName, AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.VALIADTE_ACCESS, ipaddress,
                        useragent);
                validatedToken.setLastAuditedTime(System.currentTimeMillis());
                return validatedToken;
            }
        } catch (IAMSecurityException sqe) {
            cause = sqe.getErrorCode();
        } catch (IAMException sqe) {
            LOGGER.log(Level.WARNING, "@ oauthToken is {0}, serviceName is {1},scopename {3}, IP_ADDRESS is {2}", new Object[] { OAuthTokenManager.maskOAuthToken(tokenHash),
                    serviceName, ipaddress, scope });
            LOGGER.log(Level.WARNING, null, sqe);
            cause = Util.encode(sqe.getMessage());
        } catch (OAuthException e) {
            LOGGER.log(Level.WARNING, "@ oauthToken is {0}, serviceName is {1},scopename {3}, IP_ADDRESS is {2}", new Object[] { OAuthTokenManager.maskOAuthToken(tokenHash),
                    serviceName, ipaddress, scope });
            LOGGER.log(Level.WARNING, null, e);
            cause = Util.encode(e.getSecurityErrorCode());
        }
        // Every failure path, including the missing-service case, reaches this final log and
        // throw. Callers therefore only ever see Z101 with a cause.
        LOGGER.log(Level.WARNING, "CAUSE is {0}, iscTicket is {1}, serviceName is {2}, scopename {4}, IP_ADDRESS is {3}", new Object[] { cause,
                OAuthTokenManager.maskOAuthToken(tokenHash), serviceName, ipaddress, scope });
        throw new IAMException(IAMException.IAMErrorCode.Z101, cause);
    }

    /**
     * Loads the service org named by the token and attaches it to validatedToken. The token is
     * returned mutated, not copied. An unknown org gives INVALID_TICKET and a disabled org gives
     * ACCOUNT_NOT_ACTIVE.
     */
    private OAuthToken validateServiceOrg(long zsoid, int orgType, OAuthToken validatedToken) throws IAMException {
        ServiceOrg sORG = null;
        // An org type of 0 means no refresh token supplied one, so the type is looked up from the
        // run-as group for this zsoid.
        if (orgType == 0) {
            orgType = Util.serviceOrgAPI.getRunAsGroupServiceOrgType(zsoid);
        }
        if ((sORG = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid)) == null) {
            throw new IAMSecurityException("INVALID_TICKET");
        }
        if (!sORG.isEnabled()) {
            throw new IAMSecurityException("ACCOUNT_NOT_ACTIVE");
        }
        validatedToken.setServiceOrg(sORG);
        return validatedToken;
    }

    /**
     * Attaches the app account named by the token after checking that it exists and is enabled.
     * Org type 0 or -1 reads the older app-account record and converts it through
     * ProtoToZliteUtil. Any other value uses the typed lookup.
     */
    private OAuthToken validateAppAccount(long zaaid, int orgType, OAuthToken validatedToken) throws IAMException {
        AppAccount appaccount = null;
        if ((orgType == 0 || orgType == -1)) {
            appaccount = ProtoToZliteUtil.toAppAccount(Util.getOldAppAccount(zaaid));
        } else {
            appaccount = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        }
        if (appaccount == null) {
            throw new IAMSecurityException("INVALID_TICKET");
        }
        if (!appaccount.isEnabled()) {
            throw new IAMSecurityException("ACCOUNT_NOT_ACTIVE");
        }
        validatedToken.setAppAccount(appaccount);
        return validatedToken;
    }

    /**
     * Checks the user owning a token and records how the request was verified. The order is: the
     * user must exist and not be closed, must be active, and must pass the internal-client rule.
     * Device verification then runs unless the client is integration based, followed by the
     * client-portal account match. Finally the org and org policy are attached.
     */
    private OAuthToken validateUser(long zuid, Service service, String ipAddress, boolean isInternalClient, boolean isIntegrationBasedClient, OAuthToken validatedToken, String mdmToken)
            throws IAMException {
        User user = null;
        DeviceVerificationMode vMode = null;
        if ((user = Util.USERAPI.getUser(zuid)) == null || user.isClosed()) {
            throw new IAMSecurityException("INVALID_TICKET");
        }
        if (!user.isActive()) {
            throw new IAMSecurityException("ACCOUNT_NOT_ACTIVE");
        }
        // Internal clients need a user allowed for ISC authentication, otherwise
        // ACCOUNT_REGISTRATION_NOT_CONFIRMED.
        if (isInternalClient) {
            if (!Util.isISCAuthAllowedUser(user, false)) {
                throw new IAMSecurityException("ACCOUNT_REGISTRATION_NOT_CONFIRMED");
            }
        } else {
            if (user.isClosed()) {
                throw new IAMSecurityException("ACCOUNT_REGISTRATION_NOT_CONFIRMED");
            }
        }

        // A null verification mode means neither the IP nor the device token is accepted for this
        // user, so the request is refused with IP_NOT_ALLOWED.
        if (!isIntegrationBasedClient && (vMode = IAMUtil.getUserVerificationMode(user, ipAddress, mdmToken)) == null) {
            throw new IAMSecurityException("IP_NOT_ALLOWED");
        }

        if (!isIntegrationBasedClient) {
            // The token remembers what passed verification: the caller IP for IP mode, or the
            // device token for authorized-device mode. Other modes set neither.
            if (vMode == DeviceVerificationMode.IP_ADDRESS) {
                validatedToken.setAllowedIps(ipAddress);
            } else if (vMode == DeviceVerificationMode.AUTHORIZEDDEVICE) {
                validatedToken.setMDMToken(mdmToken);
            }
        }

        // On a client-portal request, the user must belong to that portal's account. The zaid
        // comparison ignores case, and a mismatch throws JR105.
        String clientPortalZaid = Util.getCurrentClientPortalZAID();
        if (IAMUtil.isValid(clientPortalZaid) && !(user.getZaid()).equalsIgnoreCase(clientPortalZaid)) {
            throw new IAMException(IAMException.IAMErrorCode.JR105);
        }
        validatedToken.setUser(user);

        // A ZOID of -1 means the user has no org, so neither org nor policy is attached. Org
        // policy is also skipped when running as the client server.
        if (user.getZOID() != -1) {
            validatedToken.setOrg(Util.ORGAPI.getOrg(user.getZOID()));
            if (!ClientPortalUtil.isClientServer()) {
                validatedToken.setOrgPolicy(Util.ORGAPI.getOrgPolicy(user.getZOID()));
            }
        }
        return validatedToken;
    }

    /**
     * Audits and stamps only tokens whose client type is INTERNAL_API_TOKEN. Other client types
     * are ignored silently. The zaid is the user's zaid for USER tokens and the app account's ZOID
     * for APPACCOUNT tokens, otherwise null.
     */
    public void auditValidate(OAuthToken oAuthToken, String serviceName, String ipAddress, String userAgent) {
        if (oAuthToken.getClientType() == OAuthClientType.INTERNAL_API_TOKEN.getType()) {
            String zaid = null;
            if (oAuthToken.getZIDType() == ZIDType.USER) {
                zaid = oAuthToken.getUser().getZaid();
            } else if (oAuthToken.getZIDType() == ZIDType.APPACCOUNT) {
                zaid = String.valueOf(oAuthToken.getAppAccount().getZOID());
            }
            // The audit time is taken now rather than from the token's validated time, and the
            // hash is recomputed from the raw token held in the OAuthToken.
            OAuth2Util.auditOAuthValidate(serviceName, oAuthToken.getClientZID(), oAuthToken.getClientType(), oAuthToken.getUserZID(), zaid, ipAddress,
                    OAuth2Util.getTokenHash(oAuthToken.getAuthToken(), true), null, userAgent, System.currentTimeMillis(), ClientPortalUtil.isClientServer(),
                    AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.VALIDATE_API_TOKEN);
            OAuthKeyUtil.updateTokenAuditedTime(oAuthToken.getAuthToken(), serviceName);
        }
    }

    /**
     * Writes one OAuth audit row for a validated token. The zaid is derived the same way as in
     * auditValidate, and the timestamp is the token's validated time, so callers must set that
     * time first. refreshToken may be null, as for API tokens.
     */
    public void auditrestValidate(OAuthToken oAuthToken, String accessTokenHash, String refreshToken, String serviceName,
            AccountsInternalConst.OAuthConstants.OAuthAuditOpeation auditOp, String ipAddress, String userAgent) {
        String zaid = null;
        if (oAuthToken.getZIDType() == ZIDType.USER) {
            zaid = oAuthToken.getUser().getZaid();
        } else if (oAuthToken.getZIDType() == ZIDType.APPACCOUNT) {
            zaid = String.valueOf(oAuthToken.getAppAccount().getZOID());
        }
        OAuth2Util.auditOAuthValidate(serviceName, oAuthToken.getClientZID(), oAuthToken.getClientType(), oAuthToken.getUserZID(), zaid, ipAddress, accessTokenHash, refreshToken,
                userAgent, oAuthToken.getValidatedTime(), ClientPortalUtil.isClientServer(), auditOp);
    }

    /**
     * Lighter variant of validate that only returns the per-service scope and role view. The
     * lookup is limited to the given client zid, and user info is logged. There is no owner check,
     * scope check or audit here. Errors are mapped to Z101 in the same way.
     */
    public OAuthTokenForService validateOAuthTokenForService(String clientZid, String oauthToken, String serviceName, String[] userScope, String[] orgScope, OAuthScopeOperation ops,
            String ipaddress, String useragent) throws IAMException {

        String cause = null, scope = (userScope != null) ? userScope[0] : ((orgScope != null) ? orgScope[0] : null);
        Service service = null;
        String tokenHash = OAuth2Util.getTokenHash(oauthToken, true);

        OAuthClient client = null;

        try {
            if ((service = Util.SERVICEAPI.getService(serviceName)) == null) {
                cause = "SERVICE_NOT_CONFIGURED";
            }
            client = fetchOAuthToken(clientZid, tokenHash, serviceName);

            if (cause == null) {
                OAuthAccessToken accTok = client.getOAuthAccessToken(0);
                // The true flag makes the helper write the user to the log context, since no owner
                // switch runs on this path.
                return getServiceRelatedInfoFromOAuthToken(oauthToken, accTok, service, true);
            }
        } catch (IAMSecurityException sqe) {
            cause = sqe.getErrorCode();
        } catch (IAMException sqe) {
            LOGGER.log(Level.WARNING, "@ oauthToken is {0}, serviceName is {1},scopename {3}, IP_ADDRESS is {2}", new Object[] { OAuthTokenManager.maskOAuthToken(tokenHash),
                    serviceName, ipaddress, scope });
            LOGGER.log(Level.WARNING, null, sqe);
            cause = Util.encode(sqe.getMessage());
        } catch (OAuthException e) {
            LOGGER.log(Level.WARNING, "@ oauthToken is {0}, serviceName is {1},scopename {3}, IP_ADDRESS is {2}", new Object[] { OAuthTokenManager.maskOAuthToken(tokenHash),
                    serviceName, ipaddress, scope });
            LOGGER.log(Level.WARNING, null, e);
            cause = Util.encode(e.getSecurityErrorCode());
        }
        LOGGER.log(Level.WARNING, "CAUSE is {0}, iscTicket is {1}, serviceName is {2}, scopename {4}, IP_ADDRESS is {3}", new Object[] { cause,
                OAuthTokenManager.maskOAuthToken(tokenHash), serviceName, ipaddress, scope });
        throw new IAMException(IAMException.IAMErrorCode.Z101, cause);
    }

    /**
     * Loads the client that owns an access-token hash and rejects unusable tokens. An invalid hash
     * or a result without exactly one token gives invalid_code, and a client status other than 1
     * gives invalid_client. An inactive creator also gives invalid_client, and an expired token is
     * deleted and gives invalid_code. The returned client is guaranteed to hold one non-null
     * access token.
     */
    public static OAuthClient fetchOAuthToken(String clientZid, String tokenHash, String serviceName) throws OAuthException, IAMException {
        OAuthClient client = null;
        if (!Util.isValid(tokenHash)) {
            throw new OAuthException(OAuthErrorCode.invalid_code);
        }

        // Zero tokens, a null list, a null first entry or more than one token all count as
        // invalid_code, so callers can read index 0 without checks.
        if ((client = OAuth2Util.getOAuthClientDetails(clientZid, tokenHash, serviceName)) == null
                || (client.getOAuthAccessTokenList() == null || client.getOAuthAccessTokenList().isEmpty() || client.getOAuthAccessTokenList().size() > 1
                        || (client.getOAuthAccessTokenList().get(0) == null)))
        {
            throw new OAuthException(OAuthErrorCode.invalid_code);
        }

        if (client.getStatus() != 1) {
            throw new OAuthException(OAuthErrorCode.invalid_client);
        }

        // Clients created by "system" skip the creator checks. Otherwise zid type 1 is checked as
        // a user and zid type 2 as an app account.
        if (!"system".equalsIgnoreCase(client.getZid())) {
            // A user creator is checked only when the client has no primary DC or its primary DC
            // is the local location. Clients homed in another DC pass untouched.
            if (client.getZidType() == 1 && (!client.hasPrimaryDc() || client.getPrimaryDc().equalsIgnoreCase(DCLUtil.getLocation()))) {
                User createdUser = Util.USERAPI.getUser(IAMUtil.getLong(client.getZid()));
                if (createdUser == null || !createdUser.isActive()) {
                    try {
                        // When the creator is missing or inactive, the client record is updated to
                        // status 2. A failed update is only logged, and invalid_client is thrown
                        // either way.
                        OAuthClient updatedClient = OAuthClient.newBuilder().setStatus(2).build();
                        OAuthResource.getOAuthClientURI(OAuth2Util.getOAuthGroupForClientID(client.getClientId()), client.getClientId()).PUT(updatedClient);
                    } catch (ResourceException e) {
                        LOGGER.log(Level.SEVERE, "Error while making oauth client inactive ", e);
                    }
                    throw new OAuthException(OAuthErrorCode.invalid_client);
                }
            } else if (client.getZidType() == 2) {
                // The creator app account is read with the ACCOUNTS org type and must report
                // account status 1, otherwise invalid_client.
                AppAccount createdUser = Util.appAccountVOAPI.getAppAccount(OrgType.ACCOUNTS.getType(), IAMUtil.getLong(client.getZid()));
                if (createdUser == null || createdUser.getAccountStatus() != 1) {
                    throw new OAuthException(OAuthErrorCode.invalid_client);
                }
            }
        }

        OAuthAccessToken accTok = client.getOAuthAccessToken(0);
        // An expiry of -1 skips the check. Otherwise, for example, expiry 1000 with current time
        // 2000 is expired. The stored token is then deleted, delete errors are only logged, and
        // invalid_code is thrown.
        if (accTok != null && accTok.getExpiryTime() != -1 && accTok.getExpiryTime() < System.currentTimeMillis()) {
            try {
                OAuthResource.getOAuthAccessTokenURI(client.getParent().getOauthAppGroupId(), client.getClientId(), client.getOAuthAccessToken(0).getAccessToken()).DELETE();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Exception while deleting auth token ", e);
            }
            throw new OAuthException(OAuthErrorCode.invalid_code);
        }

        return client;
    }

    /**
     * Builds the service-specific view of an access token: the org zids it was granted for, and
     * the scopes that belong to this service. For USER tokens it also builds the role string and
     * checks the service account status. Scopes of other apps are dropped.
     */
    private OAuthTokenForService getServiceRelatedInfoFromOAuthToken(String oauthToken, OAuthAccessToken accessToken, Service service, boolean toLog) throws IAMException {
        OAuthTokenForService serviceToken = new OAuthTokenForService();

        List<OAuthAccessTokenOrgInfo> acceptedOrgs = accessToken.getOAuthAccessTokenOrgInfoList();
        if (acceptedOrgs != null && !acceptedOrgs.isEmpty()) {
            // Each granted org is registered on the service token under its own zid type.
            for (OAuthAccessTokenOrgInfo org : acceptedOrgs) {
                serviceToken.setOrgUserZid(ZIDType.getzidType(org.getZidtype()), org.getZid());
            }

        }

        List<OAuthAccessTokenScopes> scopes = accessToken.getOAuthAccessTokenScopesList();
        Map<String, Object> scopeMap = new HashMap<String, Object>();
        // Only scopes whose app name equals the service name, ignoring case, are kept. The key is
        // the lower-cased scope name and the value is the allowed operations. For example, a scope
        // named Files.READ becomes key files.read. Two scopes that differ only in case overwrite
        // each other.
        for (OAuthAccessTokenScopes scp : scopes) {
            OAuthScope isc = OAuthScope.getOAuthScope(scp.getScopeId());
            if (isc != null && isc.getAppName().equalsIgnoreCase(service.getServiceName())) {
                scopeMap.put(isc.getScopeName().toLowerCase(), scp.getAllowedOperations());
            }
        }
        serviceToken.setScope(scopeMap);

        // Only USER tokens get roles. App-account and service-org tokens return with just scopes
        // and orgs.
        switch (ZIDType.getzidType(accessToken.getZidType())) {
            case USER:
                User user = Util.USERAPI.getUser(Long.parseLong(accessToken.getUserZid()));
                UserAccount ua = Util.USERAPI.getAccount(user.getZUID(), service.getServiceId());
                // A missing service account is allowed and gives no roles. An account that exists
                // but is disabled throws ACCOUNT_NOT_ACTIVE, which callers turn into Z101.
                if (ua != null && !ua.isEnabled()) {
                    throw new IAMSecurityException("ACCOUNT_NOT_ACTIVE");
                }
                // Null role names become empty so the concatenation below never yields the literal
                // text null.
                String rolestr = ua != null ? Util.SERVICEAPI.getRoleNames(ua.getRoleIds()) : "";
                rolestr = rolestr == null ? "" : rolestr;
                // Org admins get an extra OrgAdmin role. For example, role names X give
                // X;OrgAdmin, while empty role names give ;OrgAdmin, which the next step trims to
                // OrgAdmin.
                if (user.isOrgAdmin()) {
                    rolestr = rolestr + ";" + "OrgAdmin";
                }
                rolestr = rolestr.startsWith(";") ? rolestr.substring(1) : rolestr;
                serviceToken.setRoleStr(rolestr);
                if (toLog) {
                    LogsThreadLocal.encryptAndSetUserInfo(oauthToken, user.getZuid(), String.valueOf(user.getZOID()));
                }
                break;
            default:
                break;
        }

        return serviceToken;
    }

    /**
     * Interface entry point without a device token. Passing null means authorized-device
     * verification has no token to match in validateUser.
     */
    @Override
    public OAuthToken validate(String oauthToken, String serviceName, String[] userScope, String[] orgScope, OAuthScopeOperation ops, String ipaddress, String useragent)
            throws IAMException {
        return validate(oauthToken, serviceName, userScope, orgScope, ops, ipaddress, useragent, null);
    }

    /**
     * Issues an internal org refresh token after verifying the user's password. The user must also
     * be an active admin or moderator of a service org, or an active member of an app account.
     * ResourceException keeps its own error code, and OAuthException is rethrown as its code name
     * with the security error code as message.
     */
    public String generateOrgOAuthRefreshToken(String clientId, long zid, long zuid, ZIDType zidType, int soidType, String password, String[] scopes, String serviceName,
            String ipAddress, String userAgent) throws IAMException {
        try {
            User user = Util.USERAPI.getUser(zuid);
            // A missing user and a wrong password give the same U110, so callers cannot tell them
            // apart.
            if (user == null || !ProtoUtil.verifyPassword(user.getZaid(), user.getZUID(), password, ipAddress, userAgent)) {
                throw new IAMException(IAMException.IAMErrorCode.U110);
            }

            isUserAuthorized(zidType, soidType, zid, zuid, true);

            return OAuth2Util.generateInternalOrgRefreshToken(clientId, String.valueOf(zid), zidType, soidType, scopes, user.getZaid(), ipAddress, userAgent);
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception in creating org auth token.", e);
            throw new IAMException(e.getErrorCodeObj().getErrorCode(), e.getMessage());
        } catch (OAuthException e) {
            LOGGER.log(Level.WARNING, "Exception in creating org auth token.", e);
            throw new IAMException(e.getErrorCode().name(), e.getSecurityErrorCode());
        }
    }

    /**
     * Checks that zuid may act for org zid. It returns true or throws and never returns false. App
     * accounts need an active member, and the admin flag is not used. Service orgs need an active
     * member who is also admin or moderator when isAdminCheckNeeded is set. Any other zid type
     * gives invalid_grant.
     */
    public static boolean isUserAuthorized(ZIDType zidType, int soidType, long zid, long zuid, boolean isAdminCheckNeeded) throws IAMException, OAuthException {
        switch (zidType) {
            case APPACCOUNT: {
                // For soidType -1 or 16, the type is replaced by the org type of the app account
                // found by zid, unless the block.org.oauth.invalid.type setting is true, in which
                // case the request is refused with ACL01.
                if (soidType == -1 || soidType == 16) {
                    if (Boolean.parseBoolean(AccountsConfiguration.getConfiguration("block.org.oauth.invalid.type", "false"))) {
                        throw new IAMException(IAMException.IAMErrorCode.ACL01);
                    }
                    AppAccount apps = CSUtil.getAppAccountSkippedType(zid);
                    soidType = apps.getOrgType();
                }
                // Membership is looked up with the possibly replaced soidType. A null member or an
                // inactive member both give ACL01.
                AccountMember accMember = Util.appAccountVOAPI.getMember(soidType, zid, zuid);
                if (accMember != null && accMember.isActive()) {
                    return true;
                } else {
                    throw new IAMException(IAMException.IAMErrorCode.ACL01);
                }
            }
            case SERVICEORG: {
                ServiceOrgMember sOrgMember = Util.serviceOrgAPI.getMember(soidType, zid, zuid);
                if (sOrgMember != null && sOrgMember.isActive()) {
                    if (!isAdminCheckNeeded) {
                        return true;
                    }
                    // When the admin check is needed, an active plain member still falls through
                    // to ACL01. Only admins and moderators pass.
                    if (sOrgMember.isAdmin() || sOrgMember.isModerator()) {
                        return true;
                    }
                }
                throw new IAMException(IAMException.IAMErrorCode.ACL01);
            }
            default:
                throw new OAuthException(OAuthErrorCode.invalid_grant);
        }
    }

    /**
     * Checks whether zuid has any qualifying org of the given type. It returns true or throws.
     * serviceName is not read.
     */
    public static boolean checkForUserOrgs(ZIDType zidType, int soidType, String serviceName, long zuid) throws IAMException, OAuthException {
        switch (zidType) {
            case APPACCOUNT:
                // Any non-null list counts, so an empty app-account list still returns true.
                if (Util.appAccountVOAPI.getAppAccounts(soidType, zuid) != null) {
                    return true;
                } else {
                    throw new IAMException(IAMException.IAMErrorCode.ACL01);
                }

            case SERVICEORG:
                List<ServiceOrg> sOrgs = Util.serviceOrgAPI.getServiceOrgs(soidType, zuid);
                // Returns at the first service org where the user is an active admin or moderator.
                // Per-org ACL01 failures are swallowed so the next org is tried. A null list from
                // the lookup would fail on iteration.
                for (ServiceOrg sOrg : sOrgs) {
                    try {
                        if (isUserAuthorized(zidType, soidType, sOrg.getZSOID(), zuid, true)) {
                            return true;
                        }
                    } catch (IAMException e) {
                        // not authorized for this org, check the next one
                    }
                }
                throw new IAMException(IAMException.IAMErrorCode.ACL01);
            default:
                throw new OAuthException(OAuthErrorCode.invalid_grant);

        }

    }

    /**
     * Ticket-session variant: the caller is the current user, who must be signed in with a ticket
     * and not an OAuth token, otherwise U108. Authorization and generation are the same as the
     * password variant. OAuth errors map to their IAM error code.
     */
    public String generateOrgOAuthRefreshToken(String clientId, long zid, ZIDType zidType, int soidType, String[] scopes, String serviceName, String ipAddress, String userAgent)
            throws IAMException {
        try {
            User user = IAMUtil.getCurrentUser();
            if (user == null || IAMUtil.getCurrentTokenType() != IAMUtil.TokenType.TICKET) {
                throw new IAMException(IAMException.IAMErrorCode.U108);
            }
            long zuid = user.getZUID();
            isUserAuthorized(zidType, soidType, zid, zuid, true);
            return OAuth2Util.generateInternalOrgRefreshToken(clientId, String.valueOf(zid), zidType, soidType, scopes, user.getZaid(), ipAddress, userAgent);
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception in creating org auth token.", e);
            throw new IAMException(e.getErrorCodeObj().getErrorCode(), e.getMessage());
        } catch (OAuthException e) {
            LOGGER.log(Level.WARNING, "Exception in creating org auth token.", e);
            throw new IAMException(e.getIAMErrorCode());
        }
    }

    /**
     * Issues an internal user refresh token after a password check. OAuth errors map as follows:
     * invalid_scope gives Z101 with INVALID_OAUTHSCOPE, invalid_grant gives U107, and anything
     * else is rethrown by code name and message.
     */
    public String generateUserOAuthRefreshToken(String clientId, long zuid, String password, String[] scopes, String serviceName, String ipAddress, String userAgent)
            throws IAMException {
        try {
            User user = Util.USERAPI.getUser(zuid);
            if (user == null || !ProtoUtil.verifyPassword(user.getZaid(), user.getZUID(), password, ipAddress, userAgent)) {
                throw new IAMException(IAMException.IAMErrorCode.U110);
            }

            return OAuth2Util.generateUserInternalRefreshToken(user, clientId, String.valueOf(zuid), scopes, user.getZaid(), ipAddress, userAgent);
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception in creating org auth token.", e);
            throw new IAMException(e.getErrorCodeObj().getErrorCode(), e.getMessage());
        } catch (OAuthException e) {
            LOGGER.log(Level.WARNING, "Exception in creating org auth token.", e);
            if (e.getErrorCode() == OAuthErrorCode.invalid_scope) {
                throw new IAMException(IAMException.IAMErrorCode.Z101, "INVALID_OAUTHSCOPE");
            } else if (e.getErrorCode() == OAuthErrorCode.invalid_grant) {
                throw new IAMException(IAMException.IAMErrorCode.U107);
            }
            throw new IAMException(e.getErrorCode().name(), e.getMessage());
        }
    }

    /**
     * Ticket-session variant for the user's own token. The current user must exist, hold a ticket
     * session and have exactly the requested zuid, otherwise U110.
     */
    public String generateUserOAuthRefreshTokenbyTicket(String clientId, long zuid, String[] scopes, String serviceName, String ipAddress, String userAgent) throws IAMException {
        try {
            User user = IAMUtil.getCurrentUser();
            if (user == null || user.getZUID() != zuid || IAMUtil.getCurrentTokenType() != IAMUtil.TokenType.TICKET) {
                throw new IAMException(IAMException.IAMErrorCode.U110);
            }

            return OAuth2Util.generateUserInternalRefreshToken(user, clientId, String.valueOf(zuid), scopes, user.getZaid(), ipAddress, userAgent);
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception in creating org auth token.", e);
            throw new IAMException(e.getErrorCodeObj().getErrorCode(), e.getMessage());
        } catch (OAuthException e) {
            LOGGER.log(Level.WARNING, "Exception in creating org auth token.", e);
            if (e.getErrorCode() == OAuthErrorCode.invalid_scope) {
                throw new IAMException(IAMException.IAMErrorCode.Z101, "INVALID_OAUTHSCOPE");
            } else if (e.getErrorCode() == OAuthErrorCode.invalid_grant) {
                throw new IAMException(IAMException.IAMErrorCode.U107);
            }
            throw new IAMException(e.getErrorCode().name(), e.getMessage());
        }
    }

    /**
     * Issues an internal access token from a refresh token. A zid of -1 is passed as null rather
     * than the text -1. An inactive refresh token maps to OA114, and other OAuth errors map to
     * their IAM error code.
     */
    public String generateInternalOAuthAccessToken(String clientId, long zid, String refreshToken, String serviceName, String ipAddress, String userAgent) throws IAMException {
        try {
            String zidStr = null;
            if (zid != -1) {
                zidStr = String.valueOf(zid);
            }
            return OAuth2Util.generateInternalAccessToken(clientId, zidStr, refreshToken, ipAddress, userAgent);
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception in creating org Access token.", e);
            throw new IAMException(e.getErrorCodeObj().getErrorCode(), e.getMessage());
        } catch (OAuthException e) {
            LOGGER.log(Level.WARNING, "Exception in creating org Access token.", e);
            if (e.getErrorCode() == OAuthErrorCode.inactive_refreshtoken) {
                throw new IAMException(IAMException.IAMErrorCode.OA114);
            }
            throw new IAMException(e.getIAMErrorCode());
        }
    }

    /**
     * API-key counterpart of validate. The key is found by hash through fetchAPIToken and built
     * with expiry -1 and no refresh token. The owner is checked with org type 0, as a non-internal
     * and non-integration client with no device token. Then audit and scope check run, and
     * failures become Z101.
     */
    public OAuthToken validateApiToken(String apiKey, String serviceName, String[] userScope, String[] orgScope, OAuthScopeOperation ops, String ipaddress, String useragent,
            String mobilePushId) throws IAMException {
        String cause = null, scope = (userScope != null) ? userScope[0] : ((orgScope != null) ? orgScope[0] : null);
        Service service = null;
        String tokenHash = OAuth2Util.getTokenHash(apiKey, true);
        ZIDType zidType = ZIDType.NONE;

        OAuthClient client = null;

        try {
            if ((service = Util.SERVICEAPI.getService(serviceName)) == null) {
                cause = "SERVICE_NOT_CONFIGURED";
            }

            client = fetchAPIToken(null, tokenHash, serviceName);
            if (cause == null) {
                OAuthApiToken apiToken = client.getOAuthApiToken(0);
                Long zid = IAMUtil.getLong(apiToken.getZid());
                zidType = ZIDType.getzidType(apiToken.getZidType());

                // Expiry -1 and a null refresh token mark the result as an API token in the shared
                // OAuthToken type.
                OAuthToken validatedToken = new OAuthToken(zidType, client.getOAuthApiToken(0).getZid(), client.getClientZid(), client.getClientName(), apiKey, -1, client.getClientType(),
                        null, client.getCreatedTime());

                OAuthTokenForService serviceDetails = getServiceRelatedInfoFromAPIToken(apiToken, service);
                validatedToken.setOAuthScopeAndOrgInfo(serviceDetails);

                // The validated time is set before the owner checks. auditrestValidate below
                // records it.
                validatedToken.setValidatedTime(System.currentTimeMillis());

                switch (zidType) {
                    case USER:
                        // API keys always take the full user path: not internal, not integration
                        // based, and no device token. So IP verification must pass on its own.
                        validatedToken = validateUser(zid, service, ipaddress, false, false, validatedToken, null);
                        break;
                    case APPACCOUNT:
                        // Org type 0 makes both helpers resolve the org without a refresh token:
                        // the old app-account lookup, or the run-as group type for service orgs.
                        validatedToken = validateAppAccount(zid, 0, validatedToken);
                        break;
                    case SERVICEORG:
                        validatedToken = validateServiceOrg(zid, 0, validatedToken);
                        break;
                    default:
                        break;
                }
				// Here the audit runs before the scope check, so a key rejected for scope has
				// already been audited.
				auditrestValidate(validatedToken, apiToken.getApiKey(), null, serviceName, AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.VALIDATE_API_TOKEN, ipaddress,
                        useragent);
                validatedToken.setLastAuditedTime(System.currentTimeMillis());
				OAuthTokenManager.checkForAllowedScopes(validatedToken, userScope, orgScope, ops);
                return validatedToken;
            }
        } catch (IAMSecurityException sqe) {
            cause = sqe.getErrorCode();
        } catch (IAMException sqe) {
            LOGGER.log(Level.WARNING, "@ oauthToken is {0}, serviceName is {1}, IP_ADDRESS is {2}, scope {3}", new Object[] { OAuthTokenManager.maskOAuthToken(tokenHash),
                    serviceName, ipaddress, scope });
            LOGGER.log(Level.WARNING, null, sqe);
            cause = Util.encode(sqe.getMessage());
        } catch (OAuthException e) {
            LOGGER.log(Level.WARNING, "@ oauthToken is {0}, serviceName is {1}, IP_ADDRESS is {2}, scope {3}", new Object[] { OAuthTokenManager.maskOAuthToken(tokenHash),
                    serviceName, ipaddress, scope });
            LOGGER.log(Level.WARNING, null, e);
            cause = e.getSecurityErrorCode();
        }

        LOGGER.log(Level.WARNING, "CAUSE is {0}, oauthToken is {1}, serviceName is {2}, IP_ADDRESS is {3}, scope {4}", new Object[] { cause,
                OAuthTokenManager.maskOAuthToken(tokenHash), serviceName, ipaddress, scope });
        throw new IAMException(IAMException.IAMErrorCode.Z101, cause);
    }

    /**
     * Loads the client owning an API-key hash. It needs a valid hash and exactly one non-null API
     * token, and applies the same creator checks as fetchOAuthToken, including setting the client
     * to status 2 for an inactive user creator. The client's own status and any token expiry are
     * not read here.
     */
    public static OAuthClient fetchAPIToken(String clientZid, String tokenHash, String serviceName) throws OAuthException, IAMException {
        OAuthClient client = null;
        if (!Util.isValid(tokenHash)) {
            throw new OAuthException(OAuthErrorCode.invalid_code);
        }
        if ((client = OAuthKeyUtil.getOAuthApiClientDetails(clientZid, tokenHash, serviceName)) == null
                || (client.getOAuthApiTokenList() == null || client.getOAuthApiTokenList().isEmpty() || client.getOAuthApiTokenList().size() > 1
                        || (client.getOAuthApiTokenList().get(0) == null)))
        {
            throw new OAuthException(OAuthErrorCode.invalid_code);
        }

        if (!"system".equalsIgnoreCase(client.getZid())) {
            if (client.getZidType() == 1 && (!client.hasPrimaryDc() || client.getPrimaryDc().equalsIgnoreCase(DCLUtil.getLocation()))) {
                User createdUser = Util.USERAPI.getUser(IAMUtil.getLong(client.getZid()));
                if (createdUser == null || !createdUser.isActive()) {
                    try {
                        OAuthClient updatedClient = OAuthClient.newBuilder().setStatus(2).build();
                        OAuthResource.getOAuthClientURI(OAuth2Util.getOAuthGroupForClientID(client.getClientId()), client.getClientId()).PUT(updatedClient);
                    } catch (ResourceException e) {
                        LOGGER.log(Level.SEVERE, "Error while making oauth client inactive ", e);
                    }
                    throw new OAuthException(OAuthErrorCode.invalid_client);
                }
            } else if (client.getZidType() == 2) {
                AppAccount createdUser = Util.appAccountVOAPI.getAppAccount(OrgType.ACCOUNTS.getType(), IAMUtil.getLong(client.getZid()));
                if (createdUser == null || createdUser.getAccountStatus() != 1) {
                    throw new OAuthException(OAuthErrorCode.invalid_client);
                }
            }
        }
        return client;
    }

    /**
     * Returns only the per-service scope and role view of an API key, with the lookup limited to
     * the given client zid. There is no owner, scope or audit step. Failures become Z101 with the
     * usual cause mapping.
     */
    public OAuthTokenForService validateApiTokenForService(String clientZid, String apiToken, String serviceName, String[] userScope, String[] orgScope, OAuthScopeOperation ops,
            String ipaddress, String useragent) throws IAMException {

        String cause = null, scope = (userScope != null) ? userScope[0] : ((orgScope != null) ? orgScope[0] : null);
        Service service = null;
        String tokenHash = OAuth2Util.getTokenHash(apiToken, true);

        OAuthClient client = null;

        try {
            if ((service = Util.SERVICEAPI.getService(serviceName)) == null) {
                cause = "SERVICE_NOT_CONFIGURED";
            }
            client = fetchAPIToken(clientZid, tokenHash, serviceName);

            if (cause == null) {
                OAuthApiToken token = client.getOAuthApiToken(0);
                return getServiceRelatedInfoFromAPIToken(token, service);
            }
        } catch (IAMSecurityException sqe) {
            cause = sqe.getErrorCode();
        } catch (IAMException sqe) {
            LOGGER.log(Level.WARNING, "@ oauthToken is {0}, serviceName is {1},scopename {3}, IP_ADDRESS is {2}", new Object[] { OAuthTokenManager.maskOAuthToken(tokenHash),
                    serviceName, ipaddress, scope });
            LOGGER.log(Level.WARNING, null, sqe);
            cause = Util.encode(sqe.getMessage());
        } catch (OAuthException e) {
            LOGGER.log(Level.WARNING, "@ oauthToken is {0}, serviceName is {1},scopename {3}, IP_ADDRESS is {2}", new Object[] { OAuthTokenManager.maskOAuthToken(tokenHash),
                    serviceName, ipaddress, scope });
            LOGGER.log(Level.WARNING, null, e);
            cause = Util.encode(e.getSecurityErrorCode());
        }
        LOGGER.log(Level.WARNING, "CAUSE is {0}, iscTicket is {1}, serviceName is {2}, scopename {4}, IP_ADDRESS is {3}", new Object[] { cause,
                OAuthTokenManager.maskOAuthToken(tokenHash), serviceName, ipaddress, scope });
        throw new IAMException(IAMException.IAMErrorCode.Z101, cause);
    }

    /**
     * Builds the scope map and, for USER keys, the role string, using the same filtering and role
     * rules as the access-token helper. API keys carry no org info here, and nothing is written to
     * the log context.
     */
    public OAuthTokenForService getServiceRelatedInfoFromAPIToken(OAuthApiToken apiToken, Service service) throws IAMException {
        OAuthTokenForService serviceToken = new OAuthTokenForService();
        List<OAuthApiTokenScopes> scopes = apiToken.getOAuthApiTokenScopesList();
        Map<String, Object> scopeMap = new HashMap<String, Object>();
        for (OAuthApiTokenScopes scp : scopes) {
            OAuthScope isc = OAuthScope.getOAuthScope(scp.getScopeId());
            if (isc != null && isc.getAppName().equalsIgnoreCase(service.getServiceName())) {
                scopeMap.put(isc.getScopeName().toLowerCase(), scp.getAllowedOperations());
            }
        }
        serviceToken.setScope(scopeMap);
        switch (ZIDType.getzidType(apiToken.getZidType())) {
            case USER:
                User user = Util.USERAPI.getUser(Long.parseLong(apiToken.getZid()));
                UserAccount ua = Util.USERAPI.getAccount(user.getZUID(), service.getServiceId());
                if (ua != null && !ua.isEnabled()) {
                    throw new IAMSecurityException("ACCOUNT_NOT_ACTIVE");
                }
                String rolestr = ua != null ? Util.SERVICEAPI.getRoleNames(ua.getRoleIds()) : "";
                rolestr = rolestr == null ? "" : rolestr;
                if (user.isOrgAdmin()) {
                    rolestr = rolestr + ";" + "OrgAdmin";
                }
                rolestr = rolestr.startsWith(";") ? rolestr.substring(1) : rolestr;
                serviceToken.setRoleStr(rolestr);
                break;
            default:
                break;
        }
        return serviceToken;
    }

    /**
     * Generates a user API key after a password check. The key is always created with zid type
     * USER for the given zid. OAuth errors map to their IAM error code.
     */
    public String generateUserApiKey(String clientId, long zid, String password, String serviceName, String[] scopes, String description, String ipAddress, String userAgent)
            throws IAMException {
        try {
            User user = Util.USERAPI.getUser(zid);
            if (user == null || !ProtoUtil.verifyPassword(user.getZaid(), user.getZUID(), password, ipAddress, userAgent)) {
                throw new IAMException(IAMException.IAMErrorCode.U110);
            }

            return OAuthKeyUtil.generateApiKey(clientId, String.valueOf(zid), ZIDType.USER, scopes, user.getZaid(), ipAddress, userAgent, description);
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception in creating org auth token.", e);
            throw new IAMException(e.getErrorCodeObj().getErrorCode(), e.getMessage());
        } catch (OAuthException e) {
            LOGGER.log(Level.WARNING, "Exception in creating org auth token.", e);
            throw new IAMException(e.getIAMErrorCode());
        }
    }

    /**
     * Ticket-session variant. The current user must match zid and hold a ticket session, otherwise
     * U110.
     */
    public String generateUserApiKeybyTicket(String clientId, long zid, String serviceName, String[] scopes, String description, String ipAddress, String userAgent)
            throws IAMException {
        try {
            User user = IAMUtil.getCurrentUser();
            if (user == null || user.getZUID() != zid || IAMUtil.getCurrentTokenType() != IAMUtil.TokenType.TICKET) {
                throw new IAMException(IAMException.IAMErrorCode.U110);
            }
            return OAuthKeyUtil.generateApiKey(clientId, String.valueOf(zid), ZIDType.USER, scopes, user.getZaid(), ipAddress, userAgent, description);
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception in creating org auth token.", e);
            throw new IAMException(e.getErrorCodeObj().getErrorCode(), e.getMessage());
        } catch (OAuthException e) {
            LOGGER.log(Level.WARNING, "Exception in creating org auth token.", e);
            throw new IAMException(e.getIAMErrorCode());
        }
    }

    /**
     * Generates a user API key on behalf of a caller authenticated by an OAuth token. The caller
     * must be the same user as zuid. The calling token's client must be one of the clients allowed
     * for clientId. The key is returned in a map under apiToken.
     */
    public VOMap<String> generateUserApiKeyByOAuthToken(String clientId, long zuid, String serviceName, String[] scopes, String description, String handshakeId, String ipAddress,
            String userAgent) throws IAMException {
        User user = IAMUtil.getCurrentUser();
        if (user == null) {
            throw new IAMException(IAMException.IAMErrorCode.U101);
        }

        IAMUtil.TokenType tokenType = IAMUtil.getCurrentTokenType();
        // Ticket sessions are refused here. Only a current OAuth token for the same zuid passes,
        // otherwise U107.
        if (tokenType != IAMUtil.TokenType.OAUTHTOKEN || user.getZUID() != zuid) {
            throw new IAMException(IAMException.IAMErrorCode.U107);
        }

        try {
            OAuthToken currentOAuthToken = AccountsUtil.getCurrentOAuthToken();
            // The allowed-client list for the target clientId must contain the zid of the client
            // that issued the calling token. A null list also refuses with OA113.
            List<String> allowedClientIds = OAuth2Util.getAllowedClients(clientId, false);
            if (allowedClientIds == null || !allowedClientIds.contains(currentOAuthToken.getClientZID())) {
                throw new IAMException(IAMException.IAMErrorCode.OA113);
            }

            // The handshake id is reduced before generation, and the reduced form is what is
            // stored with the key.
            handshakeId = OAuth2Util.getReducedhandshakeID(handshakeId, false);
            String apiToken = OAuthKeyUtil.generateApiKey(clientId, String.valueOf(zuid), ZIDType.USER, scopes, user.getZaid(), ipAddress, userAgent, description, handshakeId, 2);

            VOMap<String> tokenDetails = new VOMap<>();
            tokenDetails.put("apiToken", apiToken);

            return tokenDetails;
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception in creating user api token ", e);
            // Util.throwIAMException converts the resource error. The return null below is reached
            // only if that call returns instead of throwing.
            com.zoho.accounts.internal.util.Util.throwIAMException(e);
        } catch (OAuthException e) {
            LOGGER.log(Level.WARNING, "Exception in creating user api token ", e);
            if (e.getErrorCode() == OAuthErrorCode.invalid_scope) {
                throw new IAMException(IAMException.IAMErrorCode.Z101, "INVALID_OAUTHSCOPE");
            }
            throw new IAMException(e.getErrorCode().name(), e.getMessage());
        }
        return null;
    }

    /**
     * Org variant of the OAuth-token key generation. The zid need not match the caller. Instead
     * the caller must be an authorized admin or moderator of org zid, and this is checked before
     * the allowed-client check.
     */
    public VOMap<String> generateOrgApiKeyByOAuthToken(String clientId, long zid, ZIDType zidtype, int soidType, String serviceName, String[] scopes, String description, String handshakeId,
            String ipAddress, String userAgent) throws IAMException {
        User user = IAMUtil.getCurrentUser();
        if (user == null) {
            throw new IAMException(IAMException.IAMErrorCode.U101);
        }

        IAMUtil.TokenType tokenType = IAMUtil.getCurrentTokenType();
        if (tokenType != IAMUtil.TokenType.OAUTHTOKEN) {
            throw new IAMException(IAMException.IAMErrorCode.U107);
        }

        try {
            isUserAuthorized(zidtype, soidType, zid, user.getZUID(), true);

            OAuthToken currentOAuthToken = AccountsUtil.getCurrentOAuthToken();
            List<String> allowedClientIds = OAuth2Util.getAllowedClients(clientId, false);
            if (allowedClientIds == null || !allowedClientIds.contains(currentOAuthToken.getClientZID())) {
                throw new IAMException(IAMException.IAMErrorCode.OA113);
            }

            handshakeId = OAuth2Util.getReducedhandshakeID(handshakeId, false);
            String apiToken = OAuthKeyUtil.generateApiKey(clientId, String.valueOf(zid), zidtype, scopes, user.getZaid(), ipAddress, userAgent, description, handshakeId,
                    2);

            VOMap<String> tokenDetails = new VOMap<>();
            tokenDetails.put("apiToken", apiToken);

            return tokenDetails;
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception in creating user api token ", e);
            com.zoho.accounts.internal.util.Util.throwIAMException(e);
        } catch (OAuthException e) {
            LOGGER.log(Level.WARNING, "Exception in creating user api token ", e);
            if (e.getErrorCode() == OAuthErrorCode.invalid_scope) {
                throw new IAMException(IAMException.IAMErrorCode.Z101, "INVALID_OAUTHSCOPE");
            }
            throw new IAMException(e.getErrorCode().name(), e.getMessage());
        }
        return null;
    }

    /**
     * Generates an org API key after a password check and an authorization check. A non-org zid
     * type is refused with invalid_grant, which reaches the caller as its mapped IAM error code.
     */
    public String generateOrgApiKey(String clientId, long zid, long zuid, ZIDType zidType, int soidType, String password, String[] scopes, String serviceName, String description,
            String ipAddress, String userAgent) throws IAMException {
        try {
            User user = Util.USERAPI.getUser(zuid);
            if (user == null || !ProtoUtil.verifyPassword(user.getZaid(), user.getZUID(), password, ipAddress, userAgent)) {
                throw new IAMException(IAMException.IAMErrorCode.U110);
            }

            isUserAuthorized(zidType, soidType, zid, zuid, true);
            if (!zidType.isOrgZidType()) {
                throw new OAuthException(OAuthErrorCode.invalid_grant);
            }

            return OAuthKeyUtil.generateApiKey(clientId, String.valueOf(zid), zidType, scopes, user.getZaid(), ipAddress, userAgent, description);
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception in creating org auth token.", e);
            throw new IAMException(e.getErrorCodeObj().getErrorCode(), e.getMessage());
        } catch (OAuthException e) {
            LOGGER.log(Level.WARNING, "Exception in creating org auth token.", e);
            throw new IAMException(e.getIAMErrorCode());
        }
    }

    /**
     * Ticket-session variant of the org API key. The caller must be signed in with a ticket,
     * otherwise U110. Authorization and the org zid type rule are the same.
     */
    public String generateOrgApiKey(String clientId, long zid, ZIDType zidType, int soidType, String[] scopes, String serviceName, String description, String ipAddress, String userAgent)
            throws IAMException {
        try {
            User user = IAMUtil.getCurrentUser();
            if (user == null || IAMUtil.getCurrentTokenType() != IAMUtil.TokenType.TICKET) {
                throw new IAMException(IAMException.IAMErrorCode.U110);
            }
            long zuid = user.getZUID();
            isUserAuthorized(zidType, soidType, zid, zuid, true);
            if (!zidType.isOrgZidType()) {
                throw new OAuthException(OAuthErrorCode.invalid_grant);
            }

            return OAuthKeyUtil.generateApiKey(clientId, String.valueOf(zid), zidType, scopes, user.getZaid(), ipAddress, userAgent, description);
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception in creating org auth token.", e);
            throw new IAMException(e.getErrorCodeObj().getErrorCode(), e.getMessage());
        } catch (OAuthException e) {
            LOGGER.log(Level.WARNING, "Exception in creating org auth token.", e);
            throw new IAMException(e.getIAMErrorCode());
        }
    }

    /**
     * Issues an org refresh token for a calling service. The user's password is verified through
     * the zaid looked up from zuid. The ISC signature must come from a service listed in the
     * client's allowed.services property. Then org authorization runs and the token is generated.
     */
    @Override
    public String generateOrgOAuthRefreshToken(String clientId, long zid, long zuid, ZIDType zidType, int soidType, String password, String[] scopes, String serviceName, String iscSignature,
            String ipAddress, String userAgent) throws IAMException {
        try {
            String zaid = Util.USERAPI.getZAIDFromZUID(String.valueOf(zuid));
            if (!Util.isValid(zaid)
                    || !ProtoUtil.verifyPassword(zaid, zuid, password, ipAddress, userAgent)) {
                throw new IAMException(IAMException.IAMErrorCode.U110);
            }

            OAuthClientProperties prop = OAuthResource.getOAuthClientPropertiesURI(OAuth2Util.getOAuthGroupForClientID(clientId), clientId, "allowed.services").GET();

            // The property value is split on commas without trimming. For example, a,b gives a and
            // b, but a, b gives a and " b", which would not match b. A missing property refuses
            // with ACL01.
            if (prop == null || !verifyISCSignature(iscSignature, Arrays.asList(prop.getPropValue().split(",")))) {
                throw new IAMException(IAMException.IAMErrorCode.ACL01);
            }

            isUserAuthorized(zidType, soidType, zid, zuid, true);

            return OAuth2Util.generateInternalOrgRefreshToken(clientId, String.valueOf(zid), zidType, soidType, scopes, zaid, ipAddress, userAgent);
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception in creating org auth token.", e);
            throw new IAMException(e.getErrorCodeObj().getErrorCode(), e.getMessage());
        } catch (OAuthException e) {
            LOGGER.log(Level.WARNING, "Exception in creating org auth token.", e);
            throw new IAMException(e.getIAMErrorCode());
        }
    }

    /**
     * Ticket-session variant of the ISC-checked org refresh token. The caller comes from the
     * current ticket, and the allowed.services and signature checks are the same.
     */
    @Override
    public String generateOrgOAuthRefreshToken(String clientId, long zid, ZIDType zidType, int soidType, String[] scopes, String serviceName, String iscSignature, String ipAddress,
            String userAgent) throws IAMException {

        try {
            User user = IAMUtil.getCurrentUser();
            if (user == null || IAMUtil.getCurrentTokenType() != IAMUtil.TokenType.TICKET) {
                throw new IAMException(IAMException.IAMErrorCode.U110);
            }

            long zuid = user.getZUID();

            OAuthClientProperties prop = OAuthResource.getOAuthClientPropertiesURI(OAuth2Util.getOAuthGroupForClientID(clientId), clientId, "allowed.services").GET();

            if (prop == null || !verifyISCSignature(iscSignature, Arrays.asList(prop.getPropValue().split(",")))) {
                throw new IAMException(IAMException.IAMErrorCode.ACL01);
            }

            isUserAuthorized(zidType, soidType, zid, zuid, true);

            return OAuth2Util.generateInternalOrgRefreshToken(clientId, String.valueOf(zid), zidType, soidType, scopes, user.getZaid(), ipAddress, userAgent);
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception in creating org auth token.", e);
            throw new IAMException(e.getErrorCodeObj().getErrorCode(), e.getMessage());
        } catch (OAuthException e) {
            LOGGER.log(Level.WARNING, "Exception in creating org auth token.", e);
            throw new IAMException(e.getIAMErrorCode());
        }

    }

    /**
     * Hex codec used by verifyISCSignature to turn the configured public key string into DER
     * bytes.
     */
    private Hex hexCodec = new Hex();

    /**
     * Checks a signature of the form service-time-signature. It returns true or throws. The
     * service must be in scopedServices or the list must contain all. The time must lie within
     * five minutes of now, in either direction. The signature must verify, with the calling
     * service's public key, over the time string alone.
     */
    private boolean verifyISCSignature(String iscsignature, List<String> scopedServices) throws IAMException {

        if (!SecurityUtil.isValid(iscsignature)) {
            LOGGER.log(Level.SEVERE, "ISC signature not present in the URL : ");
            throw new IAMException("ISC_SIGNATURE_NOT_PRESENT");
        }

        // Splitting on - must give exactly 3 parts. A service name that itself contains a dash
        // gives more parts and ends in ISC_INVALID_SIGNATURE.
        String[] sigparams = iscsignature.split("-");
        if (sigparams.length == 3) {
            String reqServiceName = sigparams[0].trim();
            if (!SecurityUtil.isValid(reqServiceName)) {
                LOGGER.log(Level.SEVERE, "\"{0}\" service not allowed to communicate with this service", reqServiceName);
                throw new IAMException("ISC_UNSCOPED_SERVICE");
            }

            // Matching is exact and case-sensitive here. Callers that want case-insensitive
            // matching lower-case both sides first, as the ACS methods do.
            if (!(scopedServices.contains(reqServiceName) || scopedServices.contains("all"))) {
                LOGGER.log(Level.SEVERE, "\"{0}\" service not allowed to communicate with this service", reqServiceName);
                throw new IAMException("ISC_UNSCOPED_SERVICE");
            }

            String reqTimeStr = sigparams[1].trim();
            if (!SecurityUtil.isValid(reqTimeStr)) {
                LOGGER.log(Level.SEVERE, "Invalid ISC signature : \"{0}\" passed through ", new Object[] { iscsignature });
                throw new IAMException("ISC_INVALID_SIGNATURE");
            }

            long signGeneratedTime = -1L;

            try {
                signGeneratedTime = Long.parseLong(reqTimeStr);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Unable to parse the generated time : \"{0}\" in the iscsignature . Exception Message : {1}", new Object[] { reqTimeStr, ex.getMessage() });
                throw new IAMException("ISC_INVALID_SIGNATURE");
            }

            // The absolute difference accepts clocks that are ahead as well as behind. For
            // example, with now 1,000,000, generated 800,000 gives a difference of 200,000 and
            // passes, while 600,000 gives 400,000, which is over 300,000 and expired.
            long diffTime = Math.abs(System.currentTimeMillis() - signGeneratedTime);
            long signatureExpiryTime = 300000L; // 5 mins = 300000
            if (diffTime > signatureExpiryTime) {
                LOGGER.log(Level.SEVERE, "\"{0}\" service ISC signature expired Generated Time : \"{1}\" Expiry Time : \"{2}\" Diff Time : \"{3}\"",
                        new Object[] { reqServiceName, signGeneratedTime, signatureExpiryTime, diffTime });
                throw new IAMException("ISC_SIGNATURE_EXPIRED");
            }

            String sign = sigparams[2].trim();

            Authenticator authProviderImpl = new AuthenticationProviderImpl();
            // The verifying key is the public key configured for the service named in the
            // signature. No key configured gives ISC_PUBLIC_KEY_NOT_CONFIGURED.
            String pubKeyStr = authProviderImpl.getServicePublicKey(reqServiceName);

            if (pubKeyStr == null) {
                LOGGER.log(Level.SEVERE, "Public key not configured for this \"{0}\" ", new Object[] { reqServiceName });
                throw new IAMException("ISC_PUBLIC_KEY_NOT_CONFIGURED");
            }
            try {
                // The key string is hex, decoded into an X.509 SubjectPublicKeyInfo. The signature
                // part is base16 as well.
                byte[] pubKeyBytes = (byte[]) hexCodec.decode(pubKeyStr);
                X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(pubKeyBytes);
                final PublicKey publicKey = SecurityUtil.getKeyFactory().generatePublic(pubKeySpec);

                Signature sig = Signature.getInstance("MD5withRSA");
                sig.initVerify(publicKey);
                // Only the time string is signed, so the service name is bound to the signature
                // only through the choice of public key.
                sig.update(reqTimeStr.getBytes());
                byte[] sigToVerify = SecurityUtil.BASE16_DECODE(sign);

                // A signature that fails to verify without an exception falls through to
                // ISC_INVALID_SIGNATURE below. A parse or crypto exception instead gives
                // ISC_SIGNATURE_VERIFICATION_FAILED.
                if (sig.verify(sigToVerify)) {
                    return true;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "ISC signature ( {0} ) verification failed due to : \"{1}\" for this \"{2}\" ",
                        new Object[] { iscsignature, ex.getMessage(), reqServiceName });
                throw new IAMException("ISC_SIGNATURE_VERIFICATION_FAILED");
            }
        }
        LOGGER.log(Level.SEVERE, "Invalid ISC signature : \"{0}\" passed through ", new Object[] { iscsignature });
        throw new IAMException("ISC_INVALID_SIGNATURE");
    }

    /**
     * Resolves a client id to its client zid. A blank id gives OA105, and lookup errors are logged
     * and rethrown as they are.
     */
    public String getClientZid(String clientId) throws IAMException {
        if (!Util.isValid(clientId)) {
            LOGGER.log(Level.INFO, "clientId cannot be null");
            throw new IAMException(IAMErrorCode.OA105);
        }
        try {
            OAuthClient client = Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(clientId), clientId, false);
            return client.getClientZid();
        } catch (IAMException e) {
            LOGGER.log(Level.WARNING, "Exception while getting client credentials", e);
            throw e;
        }
    }

    /**
     * Uses the PUSH device type by default.
     */
    public String generateACSToken(String accessToken, String existingAcsKey, String iscSignature, String ipAddress, String userAgent) throws IAMException {
        return generateACSToken(accessToken, existingAcsKey, PushDeviceType.PUSH, iscSignature, ipAddress, userAgent);
    }

    /**
     * Issues an ACS token bound to an access token, for services listed in
     * acstoken.allowed.services, which defaults to AaaServer. Both the signature and the list are
     * lower-cased first, so the service-name match ignores case. A lookup OAuthException becomes
     * Z101.
     */
    public String generateACSToken(String accessToken, String existingAcsKey, PushDeviceType pushDeviceType, String iscSignature, String ipAddress, String userAgent) throws IAMException {
        String alloweedServices = AccountsConfiguration.getConfiguration("acstoken.allowed.services", "AaaServer");

        if (alloweedServices == null || !verifyISCSignature(iscSignature.toLowerCase(), Arrays.asList(alloweedServices.toLowerCase().split(",")))) {
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }

        String tokenHash = OAuth2Util.getTokenHash(accessToken, true);
        OAuthClient client = null;
        try {
            client = OAuth2Util.getOAuthClientDetails(tokenHash);
        } catch (OAuthException e) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, e.getMessage());
        }

        // existingAcsKey and the device type are passed through to OAuth2Util, which does the
        // actual creation.
        return OAuth2Util.generateACSToken(tokenHash, client, existingAcsKey, pushDeviceType);
    }

    /**
     * Deletes an ACS token after the same allowed-services ISC check as generateACSToken, and
     * returns OAuth2Util's result.
     */
    public boolean removeACSToken(String acsToken, String iscSignature, String ipAddress, String userAgent) throws IAMException {
        String alloweedServices = AccountsConfiguration.getConfiguration("acstoken.allowed.services", "AaaServer");

        if (alloweedServices == null || !verifyISCSignature(iscSignature.toLowerCase(), Arrays.asList(alloweedServices.toLowerCase().split(",")))) {
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }

        return OAuth2Util.deleteAcsToken(acsToken);
    }

    /**
     * Uses the PUSH device type by default.
     */
    @Override
    public OAuthToken validateAcsToken(String acsToken, String serviceName, String ipaddress, String useragent) throws IAMException {
        return validateAcsToken(acsToken, serviceName, PushDeviceType.PUSH, ipaddress, useragent);
    }

    /**
     * Resolves an ACS token to the refresh token it stands for. A missing key, client or refresh
     * token returns null instead of throwing. An inactive or missing user gives
     * ACCOUNT_NOT_ACTIVE. The result carries the ACS token as its auth token and an expiry of -1.
     */
    public OAuthToken validateAcsToken(String acsToken, String serviceName, PushDeviceType pushDeviceType, String ipaddress, String useragent) throws IAMException {
        OAuthInternalToken key = OAuth2Util.getAcsRefreshTokenKey(pushDeviceType, acsToken);
        if (key == null) {
            return null;
        }

        try {
            OAuthClient authClient = Util.oAuthInternalAPI.getOAuthClient(key.getParent().getOauthAppGroupId(), key.getParent().getClientId(), false);

            if (authClient == null) {
                return null;
            }

            // The refresh token is read under the client's own app group and id.
            OAuthRefreshToken refToken = Util.oAuthInternalAPI.getRefreshToken(authClient.getParent().getOauthAppGroupId(), authClient.getClientId(), key.getParent().getRefreshToken(), true);

            if (refToken == null) {
                return null;
            }
            // The refresh token's zid is parsed as a user id regardless of its zid type.
            User user = Util.USERAPI.getUser(Long.parseLong(refToken.getUserZid()));

            if (user == null || !user.isActive()) {
                throw new IAMException("ACCOUNT_NOT_ACTIVE");
            }

            return new OAuthToken(ZIDType.getzidType(refToken.getZidType()), refToken.getUserZid(), authClient.getClientZid(), authClient.getClientName(), acsToken, -1,
                    authClient.getClientType(), refToken.getRefreshToken(), authClient.getCreatedTime());

        } catch (IAMException e) {
            throw e;
        }
    }

    /**
     * Issues a user refresh token tied to an org after a password check. Authorization runs
     * without the admin check, so any active member of the service org or app account qualifies.
     * OAuth errors map the same way as in the other user-token methods.
     */
    public String generateUserOAuthRefreshToken(String clientId, long zuid, String password, ZIDType zidType, int soidType, long zid, String[] scopes, String serviceName, String ipAddress,
            String userAgent) throws IAMException {
        try {
            User user = Util.USERAPI.getUser(zuid);
            if (user == null
                    || !ProtoUtil.verifyPassword(user.getZaid(), user.getZUID(), password, ipAddress, userAgent)) {
                throw new IAMException(IAMException.IAMErrorCode.U110);
            }

            isUserAuthorized(zidType, soidType, zid, zuid, false);

            return OAuth2Util.generateUserInternalRefreshToken(user, clientId, String.valueOf(zuid), zid, zidType, soidType, scopes, user.getZaid(), ipAddress, userAgent);
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception in creating org auth token.", e);
            throw new IAMException(e.getErrorCodeObj().getErrorCode(), e.getMessage());
        } catch (OAuthException e) {
            LOGGER.log(Level.WARNING, "Exception in creating org auth token.", e);
            if (e.getErrorCode() == OAuthErrorCode.invalid_scope) {
                throw new IAMException(IAMException.IAMErrorCode.Z101, "INVALID_OAUTHSCOPE");
            } else if (e.getErrorCode() == OAuthErrorCode.invalid_grant) {
                throw new IAMException(IAMException.IAMErrorCode.U107);
            }
            throw new IAMException(e.getErrorCode().name(), e.getMessage());
        }
    }

    /**
     * Ticket-session variant of the org-tied user refresh token. The caller must be zuid and hold
     * a ticket, otherwise U110.
     */
    public String generateUserOAuthRefreshTokenbyTicket(String clientId, long zuid, ZIDType zidType, int soidType, long zid, String[] scopes, String serviceName, String ipAddress,
            String userAgent) throws IAMException {
        try {
            User user = IAMUtil.getCurrentUser();
            if (user == null || user.getZUID() != zuid || IAMUtil.getCurrentTokenType() != IAMUtil.TokenType.TICKET) {
                throw new IAMException(IAMException.IAMErrorCode.U110);
            }

            isUserAuthorized(zidType, soidType, zid, zuid, false);

            return OAuth2Util.generateUserInternalRefreshToken(user, clientId, String.valueOf(zuid), zid, zidType, soidType, scopes, user.getZaid(), ipAddress, userAgent);
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception in creating org auth token.", e);
            throw new IAMException(e.getErrorCodeObj().getErrorCode(), e.getMessage());
        } catch (OAuthException e) {
            LOGGER.log(Level.WARNING, "Exception in creating org auth token.", e);
            if (e.getErrorCode() == OAuthErrorCode.invalid_scope) {
                throw new IAMException(IAMException.IAMErrorCode.Z101, "INVALID_OAUTHSCOPE");
            } else if (e.getErrorCode() == OAuthErrorCode.invalid_grant) {
                throw new IAMException(IAMException.IAMErrorCode.U107);
            }
            throw new IAMException(e.getErrorCode().name(), e.getMessage());
        }
    }

    /**
     * Issues an internal user refresh token to a caller authenticated by an OAuth token. The
     * caller must be zuid. clientId must be non-blank, and its allowed clients must include the
     * calling token's client. The token is returned under refreshToken.
     */
    public VOMap<String> generateUserOAuthRefreshTokenByOAuthToken(String clientId, long zuid, String[] scopes, String handshakeId, String serviceName, String ipaddress, String useragent)
            throws IAMException {
        User user = IAMUtil.getCurrentUser();
        if (user == null) {
            throw new IAMException(IAMException.IAMErrorCode.U101);
        }

        IAMUtil.TokenType tokenType = IAMUtil.getCurrentTokenType();
        if (tokenType != IAMUtil.TokenType.OAUTHTOKEN || user.getZUID() != zuid) {
            throw new IAMException(IAMException.IAMErrorCode.U107);
        }

        try {
            OAuthToken currentOAuthToken = AccountsUtil.getCurrentOAuthToken();
            if (!Util.isValid(clientId)) {
                throw new OAuthException(OAuthErrorCode.invalid_client);
            }

            List<String> allowedClientIds = OAuth2Util.getAllowedClients(clientId, false);
            if (allowedClientIds == null || !allowedClientIds.contains(currentOAuthToken.getClientZID())) {
                throw new IAMException(IAMErrorCode.OA113);
            }
            handshakeId = OAuth2Util.getReducedhandshakeID(handshakeId, false);
            OAuthClient client = Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(clientId), clientId, false);
            // The -1 zid, USER type and -1 org type mark a token with no org attached. The final
            // argument 4 is passed as given.
            String refreshToken = OAuth2Util.generateUserInternalRefreshToken(user, client, String.valueOf(zuid), -1, ZIDType.USER, -1, scopes, user.getZaid(), handshakeId, ipaddress,
                    useragent, 4);

            VOMap<String> tokenDetails = new VOMap();
            tokenDetails.put("refreshToken", refreshToken);

            return tokenDetails;
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception in creating user oauth token ", e);
            com.zoho.accounts.internal.util.Util.throwIAMException(e);
        } catch (OAuthException e) {
            LOGGER.log(Level.WARNING, "Exception in creating user oauth token ", e);
            if (e.getErrorCode() == OAuthErrorCode.invalid_scope) {
                throw new IAMException(IAMException.IAMErrorCode.Z101, "INVALID_OAUTHSCOPE");
            } else if (e.getErrorCode() == OAuthErrorCode.invalid_grant) {
                throw new IAMException(IAMException.IAMErrorCode.U107);
            }
            throw new IAMException(e.getErrorCode().name(), e.getMessage());
        } catch (JSONException e) {
            LOGGER.log(Level.WARNING, "Exception while creating json object", e);
            throw new IAMException(IAMErrorCode.Z101);
        }
        return null;
    }

    /**
     * Org variant driven by an OAuth token. The caller must be an authorized admin or moderator of
     * zid before any client checks, and the token is generated for zid with the given type and org
     * type.
     */
    public VOMap<String> generateOrgOAuthRefreshTokenByOAuthToken(String clientId, ZIDType zidType, int soidType, long zid, String[] scopes, String handshakeId, String serviceName,
            String ipaddress, String useragent) throws IAMException {
        User user = IAMUtil.getCurrentUser();
        if (user == null) {
            throw new IAMException(IAMException.IAMErrorCode.U101);
        }

        IAMUtil.TokenType tokenType = IAMUtil.getCurrentTokenType();
        if (tokenType != IAMUtil.TokenType.OAUTHTOKEN) {
            throw new IAMException(IAMException.IAMErrorCode.U107);
        }

        try {
            isUserAuthorized(zidType, soidType, zid, user.getZUID(), true);

            OAuthToken currentOAuthToken = AccountsUtil.getCurrentOAuthToken();
            if (!Util.isValid(clientId)) {
                throw new OAuthException(OAuthErrorCode.invalid_client);
            }

            List<String> allowedClientIds = OAuth2Util.getAllowedClients(clientId, false);
            if (allowedClientIds == null || !allowedClientIds.contains(currentOAuthToken.getClientZID())) {
                throw new IAMException(IAMErrorCode.OA113);
            }
            handshakeId = OAuth2Util.getReducedhandshakeID(handshakeId, false);
            OAuthClient client = Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(clientId), clientId, false);

            String refreshToken = OAuth2Util.generateInternalOrgRefreshToken(client, zid + "", zidType, soidType, scopes, user.getZaid(), ipaddress, useragent, handshakeId,
                    4);

            VOMap<String> tokenDetails = new VOMap();
            tokenDetails.put("refreshToken", refreshToken);

            return tokenDetails;
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception in creating user oauth token ", e);
            com.zoho.accounts.internal.util.Util.throwIAMException(e);
        } catch (OAuthException e) {
            LOGGER.log(Level.WARNING, "Exception in creating user oauth token ", e);
            if (e.getErrorCode() == OAuthErrorCode.invalid_scope) {
                throw new IAMException(IAMException.IAMErrorCode.Z101, "INVALID_OAUTHSCOPE");
            } else if (e.getErrorCode() == OAuthErrorCode.invalid_grant) {
                throw new IAMException(IAMException.IAMErrorCode.U107);
            }
            throw new IAMException(e.getErrorCode().name(), e.getMessage());
        } catch (JSONException e) {
            LOGGER.log(Level.WARNING, "Exception while creating json object", e);
            throw new IAMException(IAMErrorCode.Z101);
        }
        return null;
    }

    /**
     * Creates a refresh token for a cross-org request. The current ticket user is the requester
     * and zuid is the contacted user, who must differ from the requester (A101). zuid must qualify
     * under isUserOrgAdmin for the org type. The token is recorded under the requester's zaid, and
     * a mail is sent to zuid.
     */
    public VOMap<String> generateCrossOrgOAuthRefreshTokenbyTicket(String clientId, long zuid, ZIDType zidType, int soidType, String[] scopes, String serviceName, String handshakeId,
            String ipAddress, String userAgent) throws IAMException {
        User invitedUser = IAMUtil.getCurrentUser();
        if (invitedUser == null) {
            throw new IAMException(IAMException.IAMErrorCode.U101);
        }
        if (invitedUser.getZUID() == zuid) {
            throw new IAMException(IAMException.IAMErrorCode.A101);
        }
        IAMUtil.TokenType tokenType = IAMUtil.getCurrentTokenType();

        if (tokenType != IAMUtil.TokenType.TICKET) {
            throw new IAMException(IAMException.IAMErrorCode.U107);
        }

        try {
            isUserOrgAdmin(zidType, serviceName, soidType, zuid);

            OAuthClient client = OAuthResource.getOAuthClientURI(OAuth2Util.getOAuthGroupForClientID(clientId), clientId).GET();

            // Zid -1 leaves the target org unset at creation. The final argument 3 is passed as
            // given.
            String refreshToken = OAuth2Util.generateInternalOrgRefreshToken(client, "-1", zidType, soidType, scopes, invitedUser.getZaid(), ipAddress, userAgent, handshakeId,
                    3);

            OAuth2Util.sendMailForCrossOrg(refreshToken, handshakeId, invitedUser, zuid, serviceName, client.getDescription(), zidType, soidType);

            VOMap<String> tokenDetails = new VOMap();
            tokenDetails.put("refreshToken", refreshToken);
            return tokenDetails;
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception in creating org auth token.", e);
            com.zoho.accounts.internal.util.Util.throwIAMException(e);
        } catch (OAuthException e) {
            LOGGER.log(Level.WARNING, "Exception in creating org auth token.", e);
            if (e.getErrorCode() == OAuthErrorCode.invalid_scope) {
                throw new IAMException(IAMException.IAMErrorCode.Z101, "INVALID_OAUTHSCOPE");
            } else if (e.getErrorCode() == OAuthErrorCode.invalid_grant) {
                throw new IAMException(IAMException.IAMErrorCode.U107);
            }
            throw new IAMException(e.getErrorCode().name(), e.getMessage());
        }
        return null;
    }

    /**
     * Returns normally or throws. For app accounts, any non-null list for zuid returns. A null
     * list falls into the service-org branch, because that case has no break. For service orgs,
     * the first org where zuid is an admin returns. A non-null list with no admin gives ACL01. A
     * null list or any other zid type gives AA120.
     */
    private static void isUserOrgAdmin(ZIDType zidType, String serviceName, int soidType, long zuid) throws IAMException {

        switch (zidType) {
            case APPACCOUNT:
                List<AppAccount> appAccounts = Util.appAccountVOAPI.getAppAccounts(soidType, zuid);
                if (appAccounts != null) {
                    return;
                }
            case SERVICEORG:
                List<ServiceOrg> sOrgs = Util.serviceOrgAPI.getServiceOrgs(soidType, zuid);

                if (sOrgs != null) {
                    for (ServiceOrg sOrg : sOrgs) {
                        // The member lookup result is used without a null check, so every org
                        // returned for zuid is expected to have a member record for it.
                        ServiceOrgMember sorgMember = Util.serviceOrgAPI.getMember(soidType, sOrg.getZSOID(), zuid);
                        if (sorgMember.isAdmin()) {
                            return;
                        }
                    }
                    throw new IAMException(IAMErrorCode.ACL01);
                }
                break;
        }
        throw new IAMException(IAMErrorCode.AA120);

    }

    /**
     * The ticket argument is ignored, and the identity comes from the current session.
     */
    @Override
    public String generateOrgOAuthRefreshToken(String clientId, long zid, String userTicket, ZIDType zidType, int oidType, String[] scopes, String serviceName, String ipAddress,
            String userAgent) throws IAMException {
        return generateOrgOAuthRefreshToken(clientId, zid, zidType, oidType, scopes, serviceName, ipAddress, userAgent);
    }

    /**
     * The ticket argument is ignored. The ticket-session variant checks that the current user is
     * zuid.
     */
    @Override
    public String generateUserOAuthRefreshTokenbyTicket(String clientId, long zuid, String userTicket, String[] scopes, String serviceName, String ipAddress, String userAgent)
            throws IAMException {
        return generateUserOAuthRefreshTokenbyTicket(clientId, zuid, scopes, serviceName, ipAddress, userAgent);
    }

    /**
     * The ticket argument is ignored. The ticket-session variant checks that the current user is
     * zid.
     */
    @Override
    public String generateUserApiKeybyTicket(String clientId, long zid, String ticket, String serviceName, String[] scopes, String description, String ipAddress, String userAgent)
            throws IAMException {
        return generateUserApiKeybyTicket(clientId, zid, serviceName, scopes, description, ipAddress, userAgent);
    }

    /**
     * The ticket argument is ignored, and the current ticket user is authorized for the org.
     */
    @Override
    public String generateOrgApiKey(String clientId, long zid, String userTicket, ZIDType zidType, int soidType, String[] scopes, String serviceName, String description, String ipAddress,
            String userAgent) throws IAMException {
        return generateOrgApiKey(clientId, zid, zidType, soidType, scopes, serviceName, description, ipAddress, userAgent);
    }

    /**
     * The ticket argument is ignored. The ISC signature and the current ticket user are checked by
     * the delegate.
     */
    @Override
    public String generateOrgOAuthRefreshToken(String clientId, long zid, String userTicket, ZIDType zidType, int soidType, String[] scopes, String serviceName, String iscSignature,
            String ipAddress, String userAgent) throws IAMException {
        return generateOrgOAuthRefreshToken(clientId, zid, zidType, soidType, scopes, serviceName, iscSignature, ipAddress, userAgent);
    }

    /**
     * The ticket argument is ignored, and the org check runs without the admin requirement.
     */
    @Override
    public String generateUserOAuthRefreshTokenbyTicket(String clientId, long zuid, String userTicket, ZIDType zidType, int soidType, long zid, String[] scopes, String serviceName,
            String ipAddress, String userAgent) throws IAMException {
        return generateUserOAuthRefreshTokenbyTicket(clientId, zuid, zidType, soidType, zid, scopes, serviceName, ipAddress, userAgent);
    }

    /**
     * Finds the org zid an access token acts for within one service. The order is: the token's
     * single org info for that service, then the token's own zid when it is not a USER token, then
     * the user's service org, then the user's app account, else no_org. A missing token gives
     * INVALID_OAUTHTOKEN. Failures are thrown as Z101 with the cause.
     */
    public String validateTokenForOrgInfo(String oauthToken, String serviceName) throws IAMException {
        if (!Util.isValid(oauthToken)) {
            throw new IAMException(IAMException.IAMErrorCode.U108);
        }

        String cause = null;
        String tokenHash = OAuth2Util.getTokenHash(oauthToken, true);
        try {
            if (Util.SERVICEAPI.getService(serviceName) == null) {
                LOGGER.log(Level.WARNING, "NO such service {0}", new Object[] { serviceName });
                throw new IAMException(IAMErrorCode.S101);
            }
            // The criteria limits the org-info sub-resource to rows for this service, so the count
            // below reflects only this service.
            Criteria crt = new Criteria(OAuthResource.RESOURCE.OAUTHACCESSTOKENORGINFO.SERVICE_NAME, serviceName);
            OAuthAccessToken accessToken = OAuthResource.getOAuthAccessTokenURI(OAuth2Util.getOAuthGroupForAccessTokenHash(tokenHash), "_@DOUBLE_SLASH@", tokenHash)
                    .addSubResource(OAuthResource.RESOURCE.OAUTHACCESSTOKENORGINFO.table(), crt).GET();
            if (accessToken != null) {

                long userZuid = Long.parseLong(accessToken.getUserZid());
                // Exactly one matching org info is used directly. Zero or several fall through to
                // the lookups below.
                OAuthAccessTokenOrgInfo orgInfo = accessToken.getOAuthAccessTokenOrgInfoCount() == 1 ? accessToken.getOAuthAccessTokenOrgInfo(0) : null;
                if (orgInfo != null) {
                    return orgInfo.getZid();
                }
                if (accessToken.getZidType() != ZIDType.USER.getZidTypeAsInt()) {
                    return accessToken.getUserZid();
                }
                int serviceOrgType = CSUtil.getServiceOrgType(serviceName);
                if (serviceOrgType != -1) {
                    List<ServiceOrg> serviceorgDetails = Util.serviceOrgAPI.getServiceOrgs(serviceOrgType, userZuid);
                    if (serviceorgDetails != null) {
                        // With several service orgs, the user's default org is used. With one,
                        // that org is used. With several and no default, the search moves on to
                        // app accounts. For example, two orgs and a null default fall through.
                        if (serviceorgDetails.size() > 1) {
                            ServiceOrg sOrg = Util.serviceOrgAPI.getDefaultServiceOrg(serviceOrgType, userZuid);
                            if (sOrg != null) {
                                return String.valueOf(sOrg.getZSOID());
                            }
                        } else if (serviceorgDetails.size() == 1) {
                            return String.valueOf(serviceorgDetails.get(0).getZSOID());
                        }
                    }
                }
                int orgType = CSUtil.getAppAccountTypeByServiceName(serviceName);
                if (orgType != -1) {
                    List<AppAccount> appAccounts = Util.appAccountVOAPI.getAppAccounts(orgType, userZuid);
                    if (appAccounts != null) {
                        if (appAccounts.size() > 1) {
                            // For several app accounts, the default zaaid is taken for the
                            // production environment. A result of -1 falls through to no_org.
                            long zaaid = Util.appAccountVOAPI.getDefaultZaaid(orgType, userZuid, Environment.PRODUCTION.getasInt());
                            if (zaaid != -1) {
                                return String.valueOf(zaaid);
                            }
                        } else if (appAccounts.size() == 1) {
                            return String.valueOf(appAccounts.get(0).getZAAID());
                        }
                    }
                }

                cause = OAuthErrorCode.no_org.name();

            } else {
                cause = "INVALID_OAUTHTOKEN";
            }
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception while getting access token from db ", e);
            // A ResourceException that is also an IAMException is rethrown unchanged. Any other
            // resource error becomes the encoded cause.
            if (e instanceof IAMException) {
                throw (IAMException) e;
            }
            cause = Util.encode(e.getMessage());
        }
        LOGGER.log(Level.WARNING, "CAUSE is {0}, iscTicket is {1}, serviceName is {2}, IP_ADDRESS is {3}", new Object[] { cause, OAuthTokenManager.maskOAuthToken(tokenHash) });
        throw new IAMException(IAMException.IAMErrorCode.Z101, cause);
    }

    /**
     * Reports whether ipAddress is allowed for the user zuid. The token argument is not read, and
     * errors are logged and rethrown.
     */
    @Override
    public boolean validateIpForOAuthToken(String oauthToken, long zuid, String ipAddress) throws IAMException {
        try {
            User user = Util.USERAPI.getUser(zuid);
            return IAMUtil.isIPAllowed(user, ipAddress);

        } catch (IAMException e) {
            LOGGER.log(Level.INFO, "Ip received {0} zuid {1}", new Object[] { ipAddress, zuid });
            throw e;
        }

    }

    /**
     * Adds scopes to an existing internal user refresh token. The caller must be the token's user.
     * Alternatively, for a token tied to exactly one org, the client must allow other-user scope
     * enhancement and the caller must be authorized for that org. A non-ticket session returns
     * false, and a refused caller gets ACL01.
     */
    public boolean enhanceUserInternalRefreshTokenScopes(String clientId, String refreshToken, String[] scopes, String serviceName, String ipAddress, String userAgent)
            throws IAMException {
        User user = IAMUtil.getCurrentUser();
        if (user == null) {
            throw new IAMException(IAMErrorCode.U101);
        }

        if (IAMUtil.getCurrentTokenType() != IAMUtil.TokenType.TICKET) {
            return false;
        }

        OAuthRefreshToken token = Util.oAuthInternalAPI.getRefreshToken(OAuth2Util.getOAuthGroupForClientID(clientId), clientId, refreshToken, false);

        if (token == null) {
            throw new IAMException(IAMErrorCode.OA107);
        }

        OAuthRefreshTokenOrgInfo orgInfo = null;
        ZIDType zidType = ZIDType.NONE;
        int soidType = -1;
        // Only USER refresh tokens qualify, and any other zid type gives Z101.
        if (token.getZidType() != ZIDType.USER.getZidTypeAsInt()) {
            throw new IAMException(IAMErrorCode.Z101);
        }

        boolean validToRefresh = false;
        if (token.getUserZid().equalsIgnoreCase(String.valueOf(user.getZUID()))) {
            validToRefresh = true;
        } else if (token.getOAuthRefreshTokenOrgInfoCount() == 1) {
            // Another user may enhance the token only when the client property for other-user
            // enhancement is literally true, ignoring case, otherwise OA120.
            if (!"true".equalsIgnoreCase(OAuth2Util.getClientPropertyValue(clientId, false,
                    OAuthClientPropertiesConstants.INTERNAL_OTHER_USER_ENHANCE_SCOPE.getOAuthClientProperty()))) {
                throw new IAMException(IAMErrorCode.OA120);
            }
            orgInfo = token.getOAuthRefreshTokenOrgInfo(0);
            zidType = ZIDType.getzidType(orgInfo.getZidtype());
            // The org type is derived from the service name stored in the org info. An unknown
            // service or an unsupported zid type gives Z101.
            switch (zidType) {
                case APPACCOUNT:
                    OrgType orgType = AccountsConstants.OrgType.getAppAccountOrgType(orgInfo.getServiceName());
                    if (orgType == null) {
                        throw new IAMException(IAMErrorCode.Z101);
                    }
                    soidType = orgType.getType();
                    break;
                case SERVICEORG:
                    OrgType sorgType = AccountsConstants.OrgType.getServiceOrgType(orgInfo.getServiceName());
                    if (sorgType == null) {
                        throw new IAMException(IAMErrorCode.Z101);
                    }
                    soidType = sorgType.getType();
                    break;
                default:
                    throw new IAMException(IAMErrorCode.Z101);
            }

        } else {
            validToRefresh = false;
            // Two or more org infos are logged and leave validToRefresh false, so the method ends
            // in ACL01.
            if (token.getOAuthRefreshTokenOrgInfoCount() > 1) {
                LOGGER.log(Level.SEVERE, "Too many org info ");
            }
        }

        try {

            // For the token's owner this short-circuits. For another user, isUserAuthorized either
            // returns true or throws, and its IAM error propagates.
            validToRefresh = validToRefresh || (orgInfo != null && isUserAuthorized(zidType, soidType, Long.parseLong(orgInfo.getZid()), user.getZUID(), true));
            if (validToRefresh) {
                List<OAuthScopeDetails> scopeDetails = OAuthScope.getScopesDetail(scopes, false);
                // Only scopes the token lacks are added. A null result means nothing is missing,
                // and it returns true without writing.
                List<OAuthScopeDetails> missedScopes = OAuth2Util.getMissedScopesForUser(scopeDetails, token.getOAuthRefreshTokenScopesList());
                if (missedScopes == null) {
                    return true;
                }
                return OAuth2Util.addextraScopesForRefreshToken(clientId, token, missedScopes, null, null, Long.parseLong(token.getUserZid()), ipAddress, userAgent,
                        AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.UPDATE_SCOPE_INTERNAL);
            }

        } catch (OAuthException e) {
            LOGGER.log(Level.SEVERE, "Exception while adding the refresh token scopes", e);
            throw new IAMException(e.getIAMErrorCode());
        } catch (NumberFormatException e) {
            LOGGER.log(Level.SEVERE, "Exception while adding the refresh token scopes", e);
            throw new IAMException(IAMErrorCode.Z101);
        } catch (ResourceException e) {
            LOGGER.log(Level.SEVERE, "Exception while adding the refresh token scopes", e);
            throw new IAMException(IAMErrorCode.Z101);
        }
        // Reached when neither the owner rule nor the org rule applied, that is, a different user
        // on a token without exactly one org.
        throw new IAMException(IAMErrorCode.ACL01);
    }

    /**
     * Adds scopes to an internal org refresh token. A non-ticket session returns false. The token
     * must exist and belong to org zid, otherwise OA107. Its zid type must be an org type,
     * otherwise Z101. The caller must be an authorized admin or moderator for soidType.
     */
    public boolean enhanceOrgInternalRefreshTokenScopes(String clientId, String refreshToken, int soidType, long zid, String[] scopes, String serviceName, String ipAddress, String userAgent)
            throws IAMException {
        User user = IAMUtil.getCurrentUser();
        if (user == null) {
            throw new IAMException(IAMException.IAMErrorCode.U101);
        }

        if (IAMUtil.getCurrentTokenType() != IAMUtil.TokenType.TICKET) {
            return false;
        }

        OAuthRefreshToken token = Util.oAuthInternalAPI.getRefreshToken(OAuth2Util.getOAuthGroupForClientID(clientId), clientId, refreshToken, false);

        if (token == null || !token.getUserZid().equalsIgnoreCase(String.valueOf(zid))) {
            throw new IAMException(IAMErrorCode.OA107);
        }
        // The zid type comes from the stored token, while the org type comes from the caller's
        // soidType argument.
        ZIDType zidType = ZIDType.getzidType(token.getZidType());

        if (!zidType.isOrgZidType()) {
            throw new IAMException(IAMErrorCode.Z101);
        }
        boolean validToRefresh = false;
        try {
            validToRefresh = isUserAuthorized(zidType, soidType, Long.parseLong(token.getUserZid()), user.getZUID(), true);
            if (!validToRefresh) {
                return false;
            }

            List<OAuthScopeDetails> scopeDetails = OAuthScope.getScopesDetail(scopes, false);
            List<OAuthScopeDetails> missedScopes = OAuth2Util.getMissedScopesForUser(scopeDetails, token.getOAuthRefreshTokenScopesList());
            // A null list of missing scopes means the token already has every requested scope, so
            // it returns true without an update.
            if (missedScopes == null) {
                return true;
            }

            return OAuth2Util.addextraScopesForRefreshToken(clientId, token, missedScopes, null, null, Long.parseLong(token.getUserZid()), ipAddress, userAgent,
                    AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.UPDATE_SCOPE_INTERNAL);
        } catch (OAuthException e) {
            LOGGER.log(Level.SEVERE, "Exception while adding the refresh token scopes", e);
            throw new IAMException(e.getIAMErrorCode());
        } catch (IAMException e) {
            LOGGER.log(Level.SEVERE, "Exception while adding the refresh token scopes", e);
            throw e;
        } catch (ResourceException e) {
            LOGGER.log(Level.SEVERE, "Exception while adding the refresh token scopes", e);
            throw new IAMException(IAMErrorCode.Z101);
        }
    }

    /**
     * Interface entry point, passing null for the push id, which the full method does not read.
     */
    @Override
    public OAuthToken validateApiToken(String apiKey, String serviceName, String[] userScope, String[] orgScope, OAuthScopeOperation ops, String ipaddress, String useragent)
            throws IAMException {
        return validateApiToken(apiKey, serviceName, userScope, orgScope, ops, ipaddress, useragent, null);
    }

    /**
     * Creates a refresh token for a cross-user request from the current ticket user to zuid. The
     * two must differ (A101). The client must be USER_INTERNAL, otherwise invalid_client. The
     * token is created with the INACTIVE_REFRESH_TOKEN audit operation under the requester's zaid,
     * and zuid is notified by mail.
     */
    public VOMap<String> generateCrossUserOAuthRefreshTokenbyTicket(String clientId, long zuid, String[] scopes, String serviceName, String handshakeId, String ipAddress, String userAgent)
            throws IAMException {

        User invitedUser = IAMUtil.getCurrentUser();
        if (invitedUser.getZUID() == zuid) {
            throw new IAMException(IAMException.IAMErrorCode.A101);
        }

        IAMUtil.TokenType tokenType = IAMUtil.getCurrentTokenType();
        if (tokenType != IAMUtil.TokenType.TICKET) {
            throw new IAMException(IAMException.IAMErrorCode.U107);
        }

        try {

            OAuthClient client = OAuthResource.getOAuthClientURI(OAuth2Util.getOAuthGroupForClientID(clientId), clientId).GET();

            if (client == null || client.getClientType() != AccountsInternalConst.OAuthConstants.OAuthClientType.USER_INTERNAL.getType()) {
                throw new OAuthException(OAuthErrorCode.invalid_client);
            }
            User user = Util.USERAPI.getUser(zuid);
            // Org type 0 and zid -1 leave the token without an org. The final numeric argument 3
            // is passed as given.
            String refreshToken = OAuth2Util.generateUserInternalRefreshToken(user, client, String.valueOf(zuid), -1, ZIDType.USER, 0, scopes, invitedUser.getZaid(), handshakeId, ipAddress,
                    userAgent, 3, AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.INACTIVE_REFRESH_TOKEN);

            OAuth2Util.sendMailForCrossOrg(refreshToken, handshakeId, invitedUser, user.getZUID(), serviceName, client.getDescription(), ZIDType.USER, 0);

            VOMap<String> tokenDetails = new VOMap<>();
            tokenDetails.put("refreshToken", refreshToken);
            return tokenDetails;

        } catch (ResourceException e) {
            LOGGER.log(Level.SEVERE, "Exception while creating refreshtoken ", e);
            throw new IAMException(IAMErrorCode.Z101);
        } catch (OAuthException e) {
            LOGGER.log(Level.SEVERE, "Exception while creating refreshtoken ", e);
            throw new IAMException(e.getIAMErrorCode());
        }
    }

    /**
     * Issues an oEmbed access token. The caller must be userZuid and signed in with an OAuth
     * token. The calling token's client must have the oEmbed-configured property set to true. The
     * target client must be INTERNAL_OEMBED_CLIENT. Scopes are limited to the OEMBED scope type. A
     * client without the property ends in U108.
     */
    public String generateOEmbedAccessToken(String clientId, long userZuid, String[] scopes, String ipAddress, String userAgent) throws IAMException {

        User invitedUser = IAMUtil.getCurrentUser();
        if (invitedUser.getZUID() != userZuid) {
            throw new IAMException(IAMException.IAMErrorCode.A101);
        }

        IAMUtil.TokenType tokenType = IAMUtil.getCurrentTokenType();
        if (tokenType != IAMUtil.TokenType.OAUTHTOKEN) {
            throw new IAMException(IAMException.IAMErrorCode.U108);
        }

        OAuthToken token = AccountsUtil.getCurrentOAuthToken();
        if (token == null) {
            throw new IAMException(IAMException.IAMErrorCode.U108);
        }

        String clientZid = token.getClientZID();

        try {
            // The property is read for the calling token's client zid, and the true flag is passed
            // with that zid, not with the target clientId.
            String oembedConfigured = OAuth2Util.getClientPropertyValue(clientZid, true,
                    OAuthClientPropertiesConstants.OEMBED_CONFIGURED_CLIENT.getOAuthClientProperty());
            if ("true".equalsIgnoreCase(oembedConfigured)) {

                OAuthClient client = Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(clientId), clientId, false);

                if (client == null || client.getClientType() != AccountsInternalConst.OAuthConstants.OAuthClientType.INTERNAL_OEMBED_CLIENT.getType()) {
                    throw new OAuthException(OAuthErrorCode.invalid_client);
                }

                List<OAuthScopeDetails> scopeDetails = OAuthScope.getScopesDetail(scopes, false, AccountsInternalConst.ScopeType.OEMBED);
                List<ScopeDetails> scopeDetailasList = OAuthScope.getasScopeDetails(scopeDetails);

                return OAuthDBUtil.generateAccessToken(scopeDetailasList, IAMUtil.getCurrentUser(), client, ipAddress, userAgent, clientZid,
                        AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.GENERATE_OEMBED_ACCESS_TOKEN);
            }
        } catch (OAuthException e) {
            // OAuth errors that carry an IAM error code keep it. Others are logged and become
            // Z101.
            if (e.getIAMErrorCode() != null) {
                throw new IAMException(e.getIAMErrorCode());
            }
            LOGGER.log(Level.WARNING, "OAuth Exception", e);
            throw new IAMException(IAMErrorCode.Z101);
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Resource Exception ", e);
            com.zoho.accounts.internal.util.Util.throwIAMException(e);
        }
        throw new IAMException(IAMException.IAMErrorCode.U108);
    }

    /**
     * Acts on a pending cross-org or cross-user invitation digest for userZuid, chosen by zidType.
     * The caller must be a ticket user different from userZuid. Operation 0 deletes the digest,
     * operation 1 re-sends the invitation mail, and any other value does nothing. It always
     * returns null.
     */
    public String updateCrossOrgRequest(String clientId, String userZuid, String handshakeId, int operation, ZIDType zidType, String ipAddress, String userAgent) throws IAMException {

        User user = IAMUtil.getCurrentUser();
        if (user == null || userZuid.equalsIgnoreCase(user.getZuid())) {
            throw new IAMException(IAMErrorCode.A101);
        }

        IAMUtil.TokenType tokenType = IAMUtil.getCurrentTokenType();

        if (tokenType != IAMUtil.TokenType.TICKET) {
            throw new IAMException(IAMException.IAMErrorCode.U108);
        }

        String digestType = AccountsConstants.DigestType.CROSS_ORG_OAUTH_INVITATION.dbValue();
        SendMail.MailType mailType = SendMail.MailType.CROSS_ORG_INVITATION;

        if (zidType == ZIDType.USER) {
            digestType = AccountsConstants.DigestType.CROSS_USER_OAUTH_INVITATION.dbValue();
            mailType = SendMail.MailType.CROSS_USER_INVITATION;
        }

        Criteria crt = new Criteria(Accounts.RESOURCE.DIGEST.ZID, userZuid);

        crt.and(new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE, digestType));
        // The handshake id is matched against the digest's email-id column.
        crt.and(new Criteria(Accounts.RESOURCE.DIGEST.EMAIL_ID, handshakeId));
        try {
            AccountsProto.Account.Digest digest = Accounts.getDigestURI("system").getQueryString().setCriteria(crt).build().GET();

            if (digest != null) {
                if (operation == 0) {
                    Accounts.getDigestURI("system", digest.getDigest()).DELETE();
                } else if (operation == 1) {
                    // The stored digest is encrypted, and the mail link needs the decrypted value,
                    // URL-encoded, plus the zid type as an integer.
                    String realdigest = CryptoUtil.decrypt("iamsecret", digest.getDigest());
                    String url = Util.getIAMURL() + "/oauth/crossorg/invitation?" + "DIGEST" + "=" + Util.encode(realdigest) + "&" + "zidType" + "=" + zidType.getZidTypeAsInt();
                    JSONObject argsdata = new JSONObject(digest.getArgsData());
                    JSONObject dataJSON = new JSONObject();
                    User contactedUser = Util.USERAPI.getUser(Long.valueOf(userZuid));
                    dataJSON.put("INVITED_DISPLAY_NAME", user.getDisplayName());
                    dataJSON.put("CONTACTED_USER_NAME", contactedUser.getDisplayName());
                    dataJSON.put("INVITED_CONTACT_EMAIL", user.getContactEmail());
                    // The sending service's display name is preferred and its service name is used
                    // when the display name is blank. The target service is read from the digest's
                    // integrationService argument.
                    dataJSON.put("FROM_SER", Util.isValid(Util.getCurrentService().getDisplayName()) ? Util.getCurrentService().getDisplayName() : Util.getCurrentService()
                            .getServiceName());
                    Service service = Util.SERVICEAPI.getService(argsdata.getString("integrationService"));
                    // An integration service that is not found is shown as AaaServer in the mail.
                    String toService = service != null ? Util.isValid(service.getDisplayName()) ? service.getDisplayName() : service.getServiceName() : "AaaServer";
                    dataJSON.put("TO_SER", toService);
                    dataJSON.put("DIGEST_URL", url);
                    dataJSON.put("IMG_PATH", com.zoho.accounts.internal.util.Util.getServerHome() + File.separator + ".." + File.separator + "images");
                    SendMail sendMail = SendMail.getNewInstance(mailType, contactedUser.getContactEmail(), dataJSON);
                    sendMail.setLanguage(user.getLanguage());
                    sendMail.send();

                }
            }
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Resource Exception ", e);
            com.zoho.accounts.internal.util.Util.throwIAMException(e);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception ", e);
            throw new IAMException(IAMErrorCode.Z101);
        }

        return null;
    }

    /**
     * Returns the verification mode for zuid, where null means the IP and device token are both
     * refused. The token argument is not read.
     */
    @Override
    public DeviceVerificationMode validateRequestForAccess(String oauthToken, long zuid, String mdmToken, String ipAddress) throws IAMException {
        try {
            return IAMUtil.getUserVerificationMode(Util.USERAPI.getUser(zuid), ipAddress, mdmToken);
        } catch (IAMException e) {
            LOGGER.log(Level.INFO, "ip Address {0} zuid {1}", new Object[] { ipAddress, zuid });
            throw e;
        }
    }

    /**
     * String form of the verification check for a zuid given as text. It returns the mode's enum
     * name, or null with an info log when access is restricted.
     */
    public String validateRequestForAccess(String oauthToken, String zuid, String mdmToken, String ipAddress) throws IAMException {
        try {
            DeviceVerificationMode vMode = IAMUtil.getUserVerificationMode(Util.USERAPI.getUserFromZUID(zuid), ipAddress, mdmToken);

            if (vMode == null) {
                LOGGER.log(Level.INFO, "Ip restriction enabled for the zuid {0}, ip Address {1}, mdmToken {2}", new Object[] { zuid, ipAddress, mdmToken });
                return null;
            }
            return vMode.name();
        } catch (IAMException e) {
            LOGGER.log(Level.INFO, "ip Address {0} zuid {1}", new Object[] { ipAddress, zuid });
            throw e;
        }
    }

}
