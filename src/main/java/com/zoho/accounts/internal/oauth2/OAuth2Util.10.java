package com.zoho.accounts.internal.oauth2;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OAuthToken;
import com.adventnet.iam.OAuthTokenManager;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.actions.oauth2.OAuthMobileAction;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.OAuthParams;
import com.zoho.accounts.internal.OAuthResponse;
import com.zoho.accounts.internal.ScopeDetails;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuth2Util {

    static final Logger LOGGER = Logger.getLogger(OAuth2Util.class.getName());


    public static String getAppGroupIDFromClientZID(String clientZid) {
        // A client zid of the form "group.client" (exactly one dot) yields its group part. Any
        // other shape, such as no dot or two dots, falls back to the OAuth space group. For
        // example, "12.34" gives "12".
        String[] splited = clientZid.split("\\.");
        if (splited.length == 2) {
            return splited[0];
        }
        return OAuthAppGroup.OAUTH_SPACE.getOAuthAppGroupID();

    }

    /**
     * Looks up a client by its zid inside the group derived from that zid. Throws IAMException
     * when no client is found.
     */
    public static OAuthResourceProto.OAuthAppGroup.OAuthClient getClientfromClientZID(String cID) throws IAMException {

        try {

            OAuthResourceProto.OAuthAppGroup.OAuthClient cli = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(getAppGroupIDFromClientZID(cID), cID, true);
            if (cli == null) {
                throw new IAMException(OAuthException.OAuthErrorCode.invalid_code.getDescription());
            }
            return cli;

        } catch (IAMException e) {
            throw e;
        }
    }

    /**
     * Returns null rather than an empty list when the user is null, has no apps, none resolve to a
     * client, or any exception occurs.
     */
    public static List<OAuthResourceProto.OAuthAppGroup.OAuthClient> getAllUserOAuthClients(User user) {
        try {
            AccountsProto.Account.User.UserOAuthApps[] oauthApps = (user != null) ? Accounts.getUserOAuthAppsURI(user.getZaid(), Long.valueOf(user.getZUID())).GETS() : null;
            if (oauthApps == null || oauthApps.length < 1) {
                return null;
            }
            List<OAuthResourceProto.OAuthAppGroup.OAuthClient> list = new ArrayList<OAuthResourceProto.OAuthAppGroup.OAuthClient>();
            for (AccountsProto.Account.User.UserOAuthApps oauthApp : oauthApps) {
                if (oauthApp != null) {
                    // The group here comes from getOAuthGroupForClientID, not from
                    // getAppGroupIDFromClientZID as in the other lookups.
                    OAuthResourceProto.OAuthAppGroup.OAuthClient oauthClient = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(getOAuthGroupForClientID(oauthApp.getAppClientZid()), oauthApp.getAppClientZid(), true);
                    if (oauthClient != null) {
                        list.add(oauthClient);
                    }
                }
            }
            return list.isEmpty() ? null : list;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while getting user oauth client details", e);
        }
        return null;
    }

    public static List<OAuthResourceProto.OAuthAppGroup.OAuthClient> getAllPortalUserOAuthClients(String zaid) {
        try {
            // Only clients with status 1 are fetched, together with their redirect URLs, scopes
            // and JavaScript domains.
            OAuthResourceProto.OAuthAppGroup.OAuthClient[] oauthclient = (OAuthResourceProto.OAuthAppGroup.OAuthClient[]) OAuthResource.getOAuthClientURI(zaid).addSubResource(OAuthResource.RESOURCE.OAUTHREDIRECTURL.table()).getQueryString()
                    .setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHCLIENT.STATUS, 1)).addSubResource(OAuthResource.RESOURCE.OAUTHCLIENTSCOPES.table()).addSubResource(OAuthResource.RESOURCE.OAUTHJAVASCRIPTDOMAINS.table()).build().GETS();
            if (oauthclient == null) {
                return null;
            }
            ArrayList<OAuthResourceProto.OAuthAppGroup.OAuthClient> list = new ArrayList<OAuthResourceProto.OAuthAppGroup.OAuthClient>();
            for (OAuthResourceProto.OAuthAppGroup.OAuthClient client : oauthclient) {
                if (client != null) {
                    list.add(client);
                }
            }
            return list.isEmpty() ? null : list;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while getting user oauth client details for the portal " + zaid, e);
        }
        return null;
    }

    /**
     * Groups scope descriptions by service name. The first scope of a service creates its entry
     * with a display name, falling back to the service name. Later scopes of the same service are
     * accumulated into the same Description array.
     */
    public static JSONObject scopesasJSON(List<OAuthScopeDetails> scopeDetails, HttpServletRequest request) throws JSONException {
        JSONObject allservicescpsjson = new JSONObject();
        for (OAuthScopeDetails scopeDetail : scopeDetails) {
            String servicename = scopeDetail.getAppName();
            if (allservicescpsjson.has(servicename)) {
                allservicescpsjson.getJSONObject(servicename).accumulate("Description", getViewable(scopeDetail.getDescription(request)));
            } else {
                Service app = com.adventnet.iam.internal.Util.SERVICEAPI.getService(servicename);
                String displayName = Util.isValid(app.getDisplayName()) ? app.getDisplayName() : servicename;
                JSONObject servicejson = new JSONObject();
                servicejson.put("DisplayName", displayName);
                servicejson.put("Description", new JSONArray().put(getViewable(scopeDetail.getDescription(request))));
                allservicescpsjson.put(servicename, servicejson);
            }

        }
        return allservicescpsjson;

    }

    /**
     * Each description is HTML-encoded before being wrapped in a list item. An empty list gives an
     * empty string.
     */
    private static String getViewable(List<String> desc) {
        String result = "";
        for (String des : desc) {
            result = result + "<li>" + IAMEncoder.encodeHTML(des) + "</li>";
        }
        return result;

    }

    /**
     * The temporary mobile-login token is created with a value of 60 for its lifetime argument.
     */
    public static String generateTempUserToken(HttpServletRequest request, String zaid, String zuid, String deviceId) throws IAMException {
        String tmpTicket = CSPersistenceAPIImpl.generateTempToken(request, zaid, zuid, deviceId, true, 60L,
                AccountsConstants.TokenType.mobileLogin.name());
        return tmpTicket;

    }

    /**
     * A null user means the current request's user.
     */
    public static List<OAuthClientGrantDetails> getAllUserApprovedClients(User user, boolean isMobileApps) {
        if (user == null) {
            user = IAMUtil.getCurrentUser();
        }

        try {

            AccountsProto.Account.User.OAuthAccessGrant[] grants = Accounts.getOAuthAccessGrantURI(user.getZaid(), Long.valueOf(user.getZUID())).GETS();
            if (grants == null) {
                return null;
            }
            List<OAuthClientGrantDetails> retLis = new ArrayList<OAuthClientGrantDetails>();
            for (AccountsProto.Account.User.OAuthAccessGrant grant : grants) {
                String appGrpID = getAppGroupIDFromClientZID(grant.getClientZid());
                OAuthResourceProto.OAuthAppGroup.OAuthClient cli = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(appGrpID, grant.getClientZid(), true);
                // The grant points to a client that no longer exists, so the stale grant is
                // deleted and the loop moves on. A failed delete is only logged, so one bad grant
                // never aborts the listing.
                if (cli == null) {
                    try {
                        Accounts.getOAuthAccessGrantURI(user.getZaid(), Long.valueOf(user.getZUID()), grant.getClientZid()).DELETE();
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "Exception while deleting deleted Approved client details", e);
                    }
                    continue;
                }

                // external clients, or mobile app clients when isMobileApps is set
                boolean isNeeded = !isMobileApps ? AccountsInternalConst.OAuthConstants.OAuthClientType.isExternalClinetType(cli.getClientType()) :
                        (cli.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.MOBILE_APP.getType() || cli.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.SSO_MOBILEAPP.getType());

                if (isNeeded) {
                    if (isMobileApps) {//mobile app clients

                        OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken[] refToken = OAuthResource.getOAuthRefreshTokenURI(cli.getParent().getOauthAppGroupId(), cli.getClientId()).getQueryString()
                                .setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHREFRESHTOKEN.USER_ZID, Long.valueOf(user.getZUID()))).build().GETS();
                        if (refToken != null) {

                            for (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken tok : refToken) {
                                String devicedetails = null;
                                boolean canbedeleted = true;
                                // Device details and the primary-device check exist only for SSO
                                // mobile apps, found by matching this refresh token. A token whose
                                // device is primary is reported with canbedeleted false.
                                if (cli.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.SSO_MOBILEAPP.getType()) {
                                    URI deviceURI = Accounts.getUserDeviceURI(user.getZaid(), Long.valueOf(user.getZUID()));
                                    deviceURI.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERDEVICE.REFRESH_TOKEN, tok.getRefreshToken()));
                                    AccountsProto.Account.User.UserDevice userdevice = (AccountsProto.Account.User.UserDevice) deviceURI.GET();
                                    if (userdevice != null) {
                                        if (userdevice.getIsPrimary()) {
                                            canbedeleted = false;
                                        }
                                        devicedetails = OAuthMobileAction.getDeviceInfo(userdevice.getDeviceInfo(), userdevice.getDeviceName());
                                    }
                                }

                                OAuthClientGrantDetails aps = new OAuthClientGrantDetails(cli.getClientId(), cli.getClientZid(), cli.getClientName(), grant.getIpAddress(), tok.getCreatedTime(), canbedeleted);

                                // If no device record was found, the name stored on the token is
                                // used instead.
                                if(devicedetails == null) {
                                    devicedetails = tok.getDeviceName();
                                }
                                aps.updateMobileAppDetails(devicedetails);

                                // The refresh token is passed back in encrypted form, never as
                                // plain text.
                                aps.updateMobileUserDetails(com.adventnet.iam.CryptoUtil.encrypt("iamsecret", tok.getRefreshToken()));
                                retLis.add(aps);
                            }
                        }
                    } else {

                        // For non-mobile clients only the number of the user's refresh tokens is
                        // reported, and the grant's own time, IP and user agent are used.
                        long count = OAuthResource.getOAuthRefreshTokenURI(cli.getParent().getOauthAppGroupId(), cli.getClientId()).getQueryString()
                                .setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHREFRESHTOKEN.USER_ZID, Long.valueOf(user.getZUID()))).build().COUNT();
                        OAuthClientGrantDetails aps = new OAuthClientGrantDetails(cli.getClientId(), cli.getClientZid(), cli.getClientName(), count, grant.getIpAddress(), grant.getCreatedTime(), grant.getUserAgent());
                        retLis.add(aps);
                    }
                }


            }
            // An empty result is returned as null, the same as no grants or an exception, so
            // callers must check for null rather than for an empty list.
            return retLis.isEmpty() ? null : retLis;

        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception while getting user oauth Approved client details", e);

        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while getting user oauth Approved client details", e);

        }
        return null;

    }

    /**
     * Private variant that returns full client records with the user's refresh tokens attached. It
     * uses getZuid() directly where the public one parses getZUID().
     */
    private static List<OAuthResourceProto.OAuthAppGroup.OAuthClient> getAllUserApprovedClients(User user) {
        if (user == null) {
            user = IAMUtil.getCurrentUser();
        }
        try {
            AccountsProto.Account.User.OAuthAccessGrant[] grants = Accounts.getOAuthAccessGrantURI(user.getZaid(), user.getZuid()).GETS();
            if (grants == null) {
                return null;
            }
            List<OAuthResourceProto.OAuthAppGroup.OAuthClient> retLis = new ArrayList<OAuthResourceProto.OAuthAppGroup.OAuthClient>();
            for (AccountsProto.Account.User.OAuthAccessGrant grant : grants) {
                String appGrpID = getAppGroupIDFromClientZID(grant.getClientZid());
                OAuthResourceProto.OAuthAppGroup.OAuthClient cli = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(appGrpID, grant.getClientZid(), true);
                if (cli == null) {
                    try {
                        Accounts.getOAuthAccessGrantURI(user.getZaid(), user.getZuid(), grant.getClientZid()).DELETE();
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "Exception while deleting deleted Approved client details", e);
                    }
                    continue;
                }


                // Mobile, SSO mobile and external clients are all gathered here, unlike the public
                // variant, which picks either mobile or external clients by a flag.
                boolean isNeeded = cli.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.MOBILE_APP.getType()
                        || cli.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.SSO_MOBILEAPP.getType()
                        || AccountsInternalConst.OAuthConstants.OAuthClientType.isExternalClinetType(cli.getClientType());

                // Clients whose NO_REVOKE_ON_TERMINATE_ALL_SESSIONS property parses as true are
                // left out of the list. A missing property or any text other than "true" (case
                // ignored) parses as false, so the client stays in.
                isNeeded = isNeeded && !Boolean.parseBoolean(getClientPropertyValue(cli, AccountsInternalConst.OAuthClientPropertiesConstants.NO_REVOKE_ON_TERMINATE_ALL_SESSIONS.getOAuthClientProperty()));

                if (isNeeded) {
                    OAuthResourceProto.OAuthAppGroup.OAuthClient.Builder retCli = OAuthResourceProto.OAuthAppGroup.OAuthClient.newBuilder().mergeFrom(cli);

                    OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken[] refToken = OAuthResource.getOAuthRefreshTokenURI(cli.getParent().getOauthAppGroupId(), cli.getClientId()).getQueryString()
                            .setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHREFRESHTOKEN.USER_ZID, user.getZuid())).build().GETS();
                    // A client with a grant but no refresh tokens for this user is not added. Each
                    // client that is added carries all of this user's refresh tokens for it.
                    if (refToken != null) {
                        for (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken tok : refToken) {
                            retCli.addOAuthRefreshToken(tok);

                        }
                        retLis.add(retCli.build());
                    }
                }
            }
            return retLis.isEmpty() ? null : retLis;

        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception while getting user oauth Approved client details", e);

        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while getting user oauth Approved client details", e);

        }
        return null;

    }


    /**
     * Returns false only when the delete throws a ResourceException.
     */
    public static boolean deleteOAuthGrant(User user, String clientZid) {
        if (user == null) {
            user = IAMUtil.getCurrentUser();
        }
        try {
            Accounts.getOAuthAccessGrantURI(user.getZaid(), Long.valueOf(user.getZUID()), clientZid).DELETE();
            return true;

        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception while getting user oauth Approved client details", e);

        }
        return false;


    }


    /**
     * Same as the three-argument form with no org details.
     */
    public static OAuthResponse generateRefreshToken(String zuid, OAuthParams params) throws OAuthException, ResourceException, IAMException {
        return generateRefreshToken(zuid, params, null);
    }

    public static OAuthResponse generateRefreshToken(String zuid, OAuthParams params, Map<String, RequestOAuthOrgInfo> multipleOrgDetails) throws OAuthException, ResourceException, IAMException {

        OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.Builder accBuilder = OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.newBuilder().setUserZid(zuid).setZidType(OAuthToken.ZIDType.USER.getZidTypeAsInt());
        List<OAuthScopeDetails> oAuthscopedtails = params.getScopesDetail();

        List<ScopeDetails> scopedtails = OAuthScope.getasScopeDetails(oAuthscopedtails);
        // Each requested scope must be accessible to the user as an external request. The first
        // scope that fails throws restricted_scope before anything is stored.
        for (ScopeDetails scope : scopedtails) {
            //RESTRICTED SCOPE VALIDATION FOR EXTERNAL CLIENT
            if (OAuthScope.isRequestedScopeAccessableToUser(zuid, scope.getScopeID(), scope.getOperationsAsInt(), scope.getScopeExposedType(), AccountsInternalConst.OAuthRequestType.EXTERNAL)) {
                OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenScopes.Builder tokenScope = OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenScopes.newBuilder().setScopeId(scope.getScopeID());
                // If the NONE bit is set, the scope is stored with no allowed operations. ALL
                // takes priority over WRITE, and each expands to the full operation set for its
                // level. Otherwise the requested bits are stored as they are.
                if (!scope.getOperationsAsBitSet().get(OAuthTokenManager.OAuthScopeOperation.NONE.getValue())) {
                    if (scope.getOperationsAsBitSet().get(OAuthTokenManager.OAuthScopeOperation.ALL.getValue())) {
                        tokenScope.setAllowedOperations(OAuthScope.getAllOperationsAsInt());
                    } else if (scope.getOperationsAsBitSet().get(OAuthTokenManager.OAuthScopeOperation.WRITE.getValue())) {
                        tokenScope.setAllowedOperations(OAuthScope.getAllWriteOperationsAsInt());
                    } else {
                        tokenScope.setAllowedOperations(scope.getOperationsAsInt());
                    }
                }
                accBuilder.addOAuthRefreshTokenScopes(tokenScope);
            } else {
                /*
                 * restricted scope validation failed
                 * */
                throw new OAuthException(OAuthException.OAuthErrorCode.restricted_scope);
            }
        }

        if (multipleOrgDetails != null && !multipleOrgDetails.isEmpty()) {
            for (String serviceName : multipleOrgDetails.keySet()) {
                RequestOAuthOrgInfo requestOAuthOrgInfo = multipleOrgDetails.get(serviceName);
                List<OAuthTokenOrgInfo> orgInfo = requestOAuthOrgInfo.getOrgInfo();

                // Each service may carry at most one org entry, and an entry marked as having no
                // org configured is rejected. Both cases fail with invalid_request before the
                // token is posted.
                if (orgInfo.size() > 1) {
                    throw new OAuthException(OAuthException.OAuthErrorCode.invalid_request);
                }

                for (OAuthTokenOrgInfo info : orgInfo) {
                    if (info.isNoOrgConfigured()) {
                        throw new OAuthException(OAuthException.OAuthErrorCode.invalid_request);
                    }
                    OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenOrgInfo.Builder RTObuilder = OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenOrgInfo.newBuilder().setZidtype(info.getZidType()).setZid(info.getZid()).setServiceName(info.getServiceName());
                    accBuilder.addOAuthRefreshTokenOrgInfo(RTObuilder);
                }
            }
        }

        OAuthResource.OAuthRefreshTokenURI refreshURI = OAuthResource.getOAuthRefreshTokenURI(params.getOAuthClientObject().getParent().getOauthAppGroupId(), params.getClientId());
        // The token is stored first and the audit is written after the POST succeeds, so a failed
        // POST leaves no audit entry.
        OAuthResource.OAuthRefreshTokenURI resp = refreshURI.POST(accBuilder.build());
        String zaid = CSUtil.getZAIDFromZuid(zuid);
        OAuth2Util.auditOAuth("AaaServer", params.getOAuthClientObject().getClientZid(), params.getOAuthClientObject().getClientType(), zuid, zaid, params.getRemoteAddr(), resp.getResourceInstance(), null, params.getUserAgent(240), AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.GENERATE_REFRESH_TOKEN, System.currentTimeMillis(), null, params.isClientPortal());


        // The plain token value is read from the request URI's attribute after the POST. The
        // stored record is read back by its resource instance so the access token is generated
        // from what was actually saved.
        String refToken = (String) refreshURI.getAttribute("Token");
        OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken refToken1 = com.adventnet.iam.internal.Util.oAuthInternalAPI.getRefreshToken(params.getOAuthClientObject().getParent().getOauthAppGroupId(), params.getClientId(), resp.getResourceInstance(), true);
        String accessToken = generateAccessToken(params, refToken1);
        OAuthResponse response = new OAuthResponse();
        response.setRefreshToken(refToken);
        response.setAccessToken(accessToken);
        response.setTokenType(AccountsInternalConst.OAuthConstants.OAuthTokenType.Bearer);
        // The lifetime is given in milliseconds: 3600000 ms is one hour, and it fits in an int, so
        // intValue() does not lose anything.
        response.setExpires(Long.valueOf(3600000L).intValue());
        return response;
    }


    /**
     * Takes the remote address and the user agent, cut to 240, from the params.
     */
    public static boolean addextraScopesForRefreshToken(String clientID, String refreshtoken, List<OAuthScopeDetails> scopes, long zuid, OAuthParams params) throws ResourceException, OAuthException, IAMException {

        return addextraScopesForRefreshToken(clientID, refreshtoken, scopes, zuid, params.getRemoteAddr(), params.getUserAgent(240));

    }


}
