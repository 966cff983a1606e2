package com.zoho.accounts.internal.oauth2;

import static com.zoho.accounts.OAuthResource.getOAuthApiTokenURI;
import static com.zoho.accounts.OAuthResource.getOAuthClientURI;
import static com.zoho.accounts.OAuthResource.getOAuthInternalTokenURI;
import static com.zoho.accounts.OAuthResource.getOAuthRefreshTokenURI;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.security.RequestConstants;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.accounts.OAuthResource.OAuthRefreshTokenURI;
import com.zoho.accounts.OAuthResource.RESOURCE;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthInternalToken;
import com.zoho.accounts.SystemResourceProto.DCLocation;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthAuditOpeation;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthClientType;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthTokenRevokeReason;
import com.zoho.accounts.internal.util.AccountsInternalConst.ScopeType;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.util.RESTConstants;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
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

    public static OAuthClient getClientFromClientID(String clientID){

        // Returns null for an invalid id or a lookup failure, and callers must handle both the
        // same way.
        if(Util.isValid(clientID)) {
            try {
                return com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(getOAuthGroupForClientID(clientID), clientID, false);
            } catch (IAMException e) {
                LOGGER.log(Level.SEVERE,"Exception while fetching oauth client details",e);
            }
        }
        return null;
    }
    public static JSONObject getOAuthTokenOfUser(String userEmailOrOrgId) throws JSONException {

        JSONObject tokenTypeToTokenList = new JSONObject();
        try
        {
            User user = com.adventnet.iam.internal.Util.USERAPI.getUser(userEmailOrOrgId);

            // -1 stays the zid only if the lookup path below changes nothing. A numeric input that
            // is not a user is treated as an org or user zid directly.
            long zid = -1;
            boolean isUser = false;

            if(user!=null)
            {
                zid = user.getZUID();
                isUser = true;
            }
            else
            {
                try
                {
                    zid = Long.parseLong(userEmailOrOrgId);
                }
                catch(NumberFormatException e)
                {
                    // Returns an error object instead of throwing when the input is neither a
                    // known user nor a number.
                    return tokenTypeToTokenList.put("error", "INVALID USER");
                }
            }
            tokenTypeToTokenList.put("is_user",isUser);
            JSONArray clientList = new JSONArray();
            // Every app group is queried, because a zid's tokens may live under clients in any
            // group.
            for(OAuthAppGroup grp :OAuthAppGroup.values()) {

                Criteria crtUser = new Criteria(RESOURCE.OAUTHREFRESHTOKEN.USER_ZID, zid);
                OAuthClient[] refTokenClients = (OAuthClient[]) getOAuthClientURI(grp.getOAuthAppGroupID(), "_@DOUBLE_SLASH@").getQueryString().setCriteria(crtUser).build().GETS();

                if (refTokenClients != null && refTokenClients.length > 0) {
                    for (OAuthClient refClient : refTokenClients) {
                        JSONObject refTokenObj = new JSONObject();
                        refTokenObj.put("clientId", refClient.getClientId());
                        refTokenObj.put("clientType", OAuthClientType.getClienType(refClient.getClientType()).name());
                        refTokenObj.put("clientName", refClient.getClientName());
                        refTokenObj.put("token_type", ScopeType.OAUTH.name());
                        // The count reuses the user criteria, so it counts only this zid's refresh
                        // tokens under the client.
                        refTokenObj.put("count", getOAuthRefreshTokenURI(grp.getOAuthAppGroupID(), refClient.getClientId()).getQueryString().setCriteria(crtUser).build().COUNT());
                        clientList.put(refTokenObj);
                    }
                }

                // API tokens are matched on a different zid column. Only clients of the internal
                // API token type are listed.
                crtUser = new Criteria(RESOURCE.OAUTHAPITOKEN.ZID, zid);
                OAuthClient[] apiClients = (OAuthClient[]) getOAuthClientURI(grp.getOAuthAppGroupID(), "_@DOUBLE_SLASH@").getQueryString().setCriteria(crtUser.and(new Criteria(RESOURCE.OAUTHCLIENT.CLIENT_TYPE,OAuthClientType.INTERNAL_API_TOKEN.getType()))).build().GETS();

                if (apiClients != null && apiClients.length > 0) {
                    for (OAuthClient apiClient : apiClients) {
                        JSONObject clientDetails = new JSONObject();
                        clientDetails.put("clientId", apiClient.getClientId());
                        clientDetails.put("clientName", apiClient.getClientName());
                        clientDetails.put("token_type", ScopeType.APIKEY.name());
                        clientDetails.put("clientType", OAuthClientType.getClienType(apiClient.getClientType()).name());
                        clientDetails.put("count", getOAuthApiTokenURI(grp.getOAuthAppGroupID(), apiClient.getClientId()).getQueryString().setCriteria(crtUser).build().COUNT());
                        clientList.put(clientDetails);
                    }
                }
            }

            return tokenTypeToTokenList.put("tokenDetails",clientList);
        }
        catch(ResourceException e)
        {
            LOGGER.log(Level.WARNING,"Exception while getting tokens for user",e);
            // A resource failure discards any partial results and returns only the error message.
            return new JSONObject().put("error",e.getMessage());
        }
    }


    public static boolean deleteOAuthTokens(String clientId, String clientType, long zid) {
        try {


            // A zid of -1 marks no user, and the call returns false without querying anything.
            if (!Util.isValid(clientId) || zid == -1 || !Util.isValid(clientType)) {
                return false;
            }

            if (clientType.equals("OAUTH")) {

                OAuthRefreshToken[] tokens = getOAuthRefreshTokenURI(getOAuthGroupForClientID(clientId), clientId).getQueryString().setCriteria(new Criteria(RESOURCE.OAUTHREFRESHTOKEN.USER_ZID, (zid + ""))).build().GETS();

                boolean result = true;

                // Only null is checked. An empty array would fail at tokens[0] with an unchecked
                // exception that the ResourceException handler does not catch.
                if (tokens == null) {
                    return false;
                }

                OAuthClient client = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(tokens[0].getParent().getOauthAppGroupId(), tokens[0].getParent().getClientId(), false);

                // For SSO mobile app clients, all tokens go through the SSO deletion path together
                // and true is returned regardless of what it does.
                if (client.getClientType() == OAuthClientType.SSO_MOBILEAPP.getType()) {
                    User u = com.adventnet.iam.internal.Util.USERAPI.getUser(zid);
                    checkAndDeleteSSOToken(client, Arrays.asList(tokens), u, OAuthTokenRevokeReason.oauth_admin_revoke);
                    return true;
                }
                for (OAuthRefreshToken token : tokens) {
                    // Every token is attempted even after a failure. The result is true only if
                    // all deletions succeeded.
                    result &= deleteRefreshToken(client, token, OAuthTokenRevokeReason.oauth_admin_revoke);
                }

                return result;
            } else if (clientType.equals("APIKEY")) {

                // API keys are deleted in bulk by owner zid in one call. The group is resolved
                // from the access-token hash lookup, not the client-id one.
                return getOAuthApiTokenURI(getOAuthGroupForAccessTokenHash(clientId), clientId).getQueryString().setCriteria(new Criteria(RESOURCE.OAUTHAPITOKEN.ZID, zid + "")).build().DELETE();
            }
        } catch (ResourceException e) {
            LOGGER.log(Level.SEVERE, "Exception while deleting the tokens", e);
            return false;
        }
        return false;
    }

    /**
     * This method is used to delete the specified refresh token
     * @param oauthclient OAuthClient for validating the client
     * @param refreshToken OAuth2 Refresh token to delete
     * @param isHashed specify if the given token is hashed or not
     * @param revokeReason reason of revoking the token
     * @return boolean if the token is deleted or not
     */
    public static boolean deleteRefreshToken(OAuthClient oauthclient, String refreshToken, boolean isHashed,OAuthTokenRevokeReason revokeReason) {

        try {
            // Plain tokens are hashed first, because lookups and deletions below work on the hash.
            if(!isHashed) {
                refreshToken = getTokenHash(refreshToken, true);
            }
            if (!Util.isValid(refreshToken)) {
                return false;
            }
            OAuthRefreshToken RTobj = null;
            // Without a client the token is looked up by hash alone. With a client, the lookup is
            // scoped to that client's id.
            if (oauthclient == null) {
                RTobj = com.adventnet.iam.internal.Util.oAuthInternalAPI.getRefreshToken(refreshToken, true);
            } else {
                RTobj = com.adventnet.iam.internal.Util.oAuthInternalAPI.getRefreshToken(getOAuthGroupForAccessTokenHash(refreshToken), oauthclient.getClientId(), refreshToken, true);
            }

            if (RTobj == null) {
                return false;
            }

            return deleteRefreshToken(oauthclient, RTobj,revokeReason, false);

        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while deleting the tokens", e);
        }
        return false;
    }
    /**
     * This method is used to delete the specified refresh token
     * @param oauthclient OAuthClient for validating the client
     * @param rtObj refresh token to delete
     * @param revokeReason reason of revoking the token
     * @return boolean if the token is deleted or not
     */
    public static boolean deleteRefreshToken(OAuthClient oauthclient, OAuthRefreshToken rtObj, OAuthTokenRevokeReason revokeReason) {
        return deleteRefreshToken(oauthclient, rtObj, revokeReason, false);
    }
    /**
     * This method is used to delete the specified refresh token
     * @param oauthclient OAuthClient for validating the client
     * @param rtObj refresh token to delete
     * @param revokeReason reason of revoking the token
     * @param isclientportal true if the request from client portal
     * @return boolean if the token is deleted or not
     */
    public static boolean deleteRefreshToken(OAuthClient oauthclient, OAuthRefreshToken rtObj, OAuthTokenRevokeReason revokeReason, boolean isclientportal) {

        boolean result = false;
        try {
            // The client is loaded from the token's parent when none is given. It is needed for
            // the audit entry after deletion.
            if (oauthclient == null) {
                oauthclient = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(rtObj.getParent().getOauthAppGroupId(), rtObj.getParent().getClientId(), false);
            }

            OAuthRefreshTokenURI resultUri = getOAuthRefreshTokenURI(rtObj.getParent().getOauthAppGroupId(), rtObj.getParent().getClientId(), rtObj.getRefreshToken());
            // The header marks auditing as done so the delete does not audit a second time. The
            // audit entry is written explicitly below, and only on success.
            resultUri.addHeader(RESTConstants.HTTPHeader.AUDITING_DONE, "true");
            // Mobile client migration keeps the issued access tokens by asking the delete not to
            // clear them.
            if(revokeReason == OAuthTokenRevokeReason.mobile_client_migration) {
                resultUri.addHeader("Disable-Access-Token-Clearance", "true");
            }
            result = resultUri.DELETE();
            if (result) {
                // Outside a request the audit records "local" as the IP and "UNKNOWN" as the user
                // agent.
                String ipAddress = IAMUtil.getCurrentRequest() != null ? IAMUtil.getRemoteUserIPAddress(IAMUtil.getCurrentRequest()) : "local";
                String uAgent = IAMUtil.getCurrentRequest() !=null ? IAMUtil.getCurrentRequest().getHeader("User-Agent") : "UNKNOWN";
                String zaid = CSUtil.getZAIDFromZuid(rtObj.getUserZid());

                auditOAuth("AaaServer", oauthclient.getClientZid(), oauthclient.getClientType(), rtObj.getUserZid(),zaid, ipAddress, rtObj.getRefreshToken(), revokeReason.getReason(), uAgent, OAuthAuditOpeation.DELETE_REFRESH, System.currentTimeMillis(), null, isclientportal);
            }
        } catch (Exception e) {
            // Any failure, including one while auditing after a successful delete, is logged and
            // not rethrown. A delete that succeeded is still reported as true.
            LOGGER.log(Level.WARNING, "Exception while deleting the tokens", e);
    }
        return result;
}


    /**
     * This method is used to activate/deactivate the handshake id related to the specified token
     * @param request HttpServletRequest object
     * @param refreshTokenHash hash of the refresh token
     * @param handshakeid handshake id to be activated/deactivated
     * @param callbackUrl URL to call to post the status of token creation
     * @param isActivated if isActivated then setting the handshake id active else delete the token
     * @param isSilent specifies whether user was prompted for the approval of the internal token
     * @return boolean true if internal token is activated, false if it was deleted or the status could not be posted; an invalid token throws OAuthException
     * @throws Exception
     */
    public static boolean activateToken(HttpServletRequest request, String refreshTokenHash, String handshakeid, String callbackUrl, boolean isActivated, boolean isSilent) throws Exception {

        return activateToken(request, refreshTokenHash, handshakeid, null, callbackUrl, isActivated, isSilent,null);
    }
    /**
     * This method is used to activate/deactivate the handshake id related to the specified token
     * @param request HttpServletRequest object
     * @param refreshTokenHash hash of the refresh token
     * @param handshakeid  handshake id to be activated/deactivated
     * @param mappedhid it is already have a older handshake id, in that case activate this older handshake id
     * @param callbackUrl URL to call to post the status of token creation
     * @param isActivated if isActivated then setting the handshake id active else delete the token
     * @param isSilent specifies whether user was prompted for the approval of the internal token
     * @return boolean true if internal token is activated, false if it was deleted or the status could not be posted; an invalid token throws OAuthException
     * @throws Exception
     */
    public static boolean activateToken(HttpServletRequest request, String refreshTokenHash, String handshakeid,  String mappedhid, String callbackUrl, boolean isActivated, boolean isSilent) throws Exception {

        return activateToken(request, refreshTokenHash, handshakeid,  mappedhid,  callbackUrl,  isActivated,  isSilent,null);
    }
    /**
     * This method is used to activate/deactivate the handshake id related to the specified token
     * @param request HttpServletRequest object
     * @param refreshTokenHash hash of the refresh token
     * @param handshakeid  handshake id to be activated/deactivated
     * @param mappedhid it is already have a older handshake id, in that case activate this older handshake id
     * @param callbackUrl URL to call to post the status of token creation
     * @param isActivated if isActivated then setting the handshake id active else delete the token
     * @param isSilent specifies whether user was prompted for the approval of the internal token
     * @param orgId consists the zoid corresponding to the Org in which user selected to create the token for the application
     * @return boolean true if internal token is activated, false if it was deleted or the status could not be posted; an invalid token throws OAuthException
     * @throws Exception
     */
    public static boolean activateToken(HttpServletRequest request, String refreshTokenHash, String handshakeid,  String mappedhid, String callbackUrl, boolean isActivated, boolean isSilent,String orgId) throws Exception {
        if (refreshTokenHash != null) {

            OAuthRefreshToken token = com.adventnet.iam.internal.Util.oAuthInternalAPI.getRefreshToken(refreshTokenHash, true);
            // Only tokens that are not yet active are handled. A missing token or one already
            // active falls through to the invalid_code throw below, so activating twice fails.
            if (token != null && token.getIsActive() != 1) {

                OAuthClient client = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(token.getParent().getOauthAppGroupId(), token.getParent().getClientId(), false);

                // The pending link is removed whether the user approves or rejects. A mapped older
                // handshake id replaces the default key of client zid + "_" + handshake id.
                if (mappedhid != null) {
                    deleteInternalTokenLink(client.getParent().getOauthAppGroupId(), client.getClientId(), refreshTokenHash, mappedhid); // deleting the internal token link without activation
                } else {
                    deleteInternalTokenLink(client.getParent().getOauthAppGroupId(), client.getClientId(), refreshTokenHash, client.getClientZid() + "_" + handshakeid);// deleting the internal token link without activation
                }

                // A rejection deletes the refresh token, tells the callback with status 0 and
                // returns false. Failures to post the callback are only logged here.
                if (!isActivated) {
                    deleteRefreshToken(client, token, OAuthTokenRevokeReason.user_revoked);
                    if (callbackUrl != null) {
                        try {
                            JSONObject jobj = new JSONObject();
                            jobj.put("action", 1);
                            jobj.put("status", 0);
                            jobj.put("handshakeid", handshakeid);
                            Map<String, String> headers = new HashMap<>();
                            headers.put(RequestConstants.HEADER_NAME.SYSTEM_AUTHORIZATION.getValue(), "SystemAuth " + SecurityUtil.sign());
                            headers.put("Authorization", "Zoho-Ticket " + IAMUtil.getCurrentTicket());
                            CSUtil.connectAndPost(callbackUrl, "details=" + jobj.toString(), request.getRemoteAddr(), headers);
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE,"Exception while sending the token status", e);
                        }
                    }
                    return false;
                }
                OAuthRefreshToken.Builder refToken = OAuthRefreshToken.newBuilder().setIsActive(1);

                // When an org is chosen, the token's user zid is overwritten with the org id in
                // the same PUT that activates it.
                if(Util.isValid(orgId))
                {
                    refToken.setUserZid(orgId);
                }
                getOAuthRefreshTokenURI(token.getParent().getOauthAppGroupId(),token.getParent().getClientId(),refreshTokenHash).PUT(refToken.build());

                // Falls back to the user looked up by the token's user zid when no request user is
                // set. That user may be null, and zuid below allows for this.
                User user = IAMUtil.getCurrentUser() != null ? IAMUtil.getCurrentUser() : com.adventnet.iam.internal.Util.USERAPI.getUserFromZUID(token.getUserZid());
                String userAgent = request.getHeader("User-Agent");

                if (OAuthClientType.isUserGrantAccessRequired(client.getClientType())) {
                    addApprovedScopeToUser(user, client.getClientZid(), null, request.getRemoteAddr(), userAgent);

                }
                String zuid =user!=null? user.getZuid():null;
                OAuthAuditOpeation auditOperation = OAuthAuditOpeation.SILENT_ACTIVATING_TOKEN;
                if(!isSilent)
                {
                    auditOperation = OAuthAuditOpeation.PROMPT_ACTIVATE_INTERNAL_TOKEN;
                }
                // The silent or prompted flag only selects which audit operation is recorded. The
                // activation itself is the same either way.
                auditOAuth("AaaServer",client.getClientZid(),client.getClientType(),zuid,  token.getUserZid(), request.getRemoteAddr(), token.getRefreshToken(), null, userAgent, auditOperation,System.currentTimeMillis(),null);

                if (callbackUrl != null) {
                    try {
                        JSONObject jobj = new JSONObject();
                        jobj.put("action", 1);
                        jobj.put("status", 1);
                        jobj.put("handshakeid", handshakeid);
                        if (Util.isValid(orgId)) {
                            jobj.put("orgId", orgId);
                        }
                        Map<String, String> headers = new HashMap<>();
                        headers.put(RequestConstants.HEADER_NAME.SYSTEM_AUTHORIZATION.getValue(), "SystemAuth " + SecurityUtil.sign());
                        headers.put("Authorization", "Zoho-Ticket " + IAMUtil.getCurrentTicket());
                        // The success callback uses a 3000 timeout and, unlike the rejection path,
                        // returns false when posting fails even though the token is already
                        // active.
                        CSUtil.connectAndPost(callbackUrl, 3000, "details=" + jobj.toString(), request.getRemoteAddr(), headers);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE,"Exception while sending the token status ", e);
                        return false;
                    }
                }
                return true;
            }
        }
        // Reached for a null hash, an unknown token or an already active token.
        LOGGER.log(Level.INFO,"invalid refresh token ", refreshTokenHash);
        throw new OAuthException(OAuthException.OAuthErrorCode.invalid_code);
    }

    /**
     * This method is used to delete s specific internal token
     * @param groupId OAuth App Group ID
     * @param clientId OAuth Client ID
     * @param refreshToken refresh token got created for the token
     * @param internalToken internal token to delete
     */
    public static void deleteInternalTokenLink(String groupId, String clientId, String refreshToken, String internalToken) {
        try {
            // Failures are only logged, so activation carries on even when the link cannot be
            // removed.
            getOAuthInternalTokenURI(groupId, clientId, refreshToken, internalToken).DELETE();
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception while deleting oauth internal token link", e);
        }
    }

    /**
     * This method is used to get all the related allowed clients of the specified clientZid
     * @param clientZid client Id or client zid based on the specified {@code isClientZid}
     * @param isClientZid specifies wether the given {@code clientZid} is client zid or client id
     * @return list of all the allowed clients
     * @throws ResourceException
     */
    public static List<String> getAllowedClients(String clientZid,boolean isClientZid) throws ResourceException {
        if (clientZid != null) {
            OAuthClient client=com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(getOAuthGroupForClientID(clientZid),clientZid,isClientZid);
            String value = getClientPropertyValue(client,AccountsInternalConst.OAuthClientPropertiesConstants.ALLOWED_CLIENT_ZID.getOAuthClientProperty());
            if (value != null) {
                // The property is a comma-separated list. A fresh ArrayList is returned so callers
                // can modify it.
                return new ArrayList<>(Arrays.asList(value.split(",")));
            }
        }
        // Null means either no id was given or the client has no allowed-clients property.
        return null;
    }
    /**
     * This method is used to frame the checksum based on the given {@code vcodesplit} then get the corresponding char value to the value of location
     * @param vcodesplit Device code split
     * @param location first letter of the data center location
     * @return checksum character for the code and the location
     */
    public static char getCheckSumChar(String vcodesplit, char location) {
        // Sums each uppercase A-Z letter's offset from 'A' and ignores every other character. For
        // example "AB9C" gives 0+1+2 = 3, so the digit does not count.
        char[] characters = vcodesplit.toCharArray();
        int start = 65;
        int end = 90;
        int count = 0;
        for (char c : characters) {
            if (c >= start && c <= end) {
                count = count + (c - start);
            }
        }

        int checksum = count;
        // The location letter's char code is added before reducing mod 26, so the same code yields
        // a different checksum letter per data center. Example: count 3 with location 'U' (85)
        // gives (85+3) % 26 = 10, so the result is 'K'.
        checksum = (location + checksum) % 26;

        // The result is always an uppercase letter from 'A' to 'Z' because the checksum lies in
        // the range 0 to 25.
        return (char) (65 + checksum);

    }
    /**
     * This method is used to get the data center location from the given {@code vCode} string
     * @param vCode specifies the verification code
     * @return DCLocation matching the checksum character of the code
     * @throws OAuthException
     */
    public static DCLocation getDeviceCodeDCLocation(String vCode) throws OAuthException {

        // A code needs exactly one '-'. Only the part before it carries the location checksum, and
        // the part after it is not examined here.
        String[] vCodeSplit = vCode.split("-");

        // Both a missing dash and more than one dash are rejected with the same invalid_code error
        // as an unknown checksum.
        if (vCodeSplit.length != 2) {
            throw new OAuthException(OAuthException.OAuthErrorCode.invalid_code);
        }

        DCLocation location = getLocationFromCode(vCodeSplit[0]);
        if (location == null) {
            throw new OAuthException(OAuthException.OAuthErrorCode.invalid_code);
        }
        return location;
    }
    /**
     * This method is used to matches the last character of the given {@code code} either belongs to locationlist to return that DC location
     * @param code split string of given 'vcode' which has to be matched with data center location
     * @return DCLocation whose checksum character matches the last character of the code, otherwise null
     */
    public static DCLocation getLocationFromCode(String code) {

        Collection<DCLocation> locationlist = DCLUtil.getLocationList();
        // The last character is the checksum letter and the rest is what gets summed. An empty
        // code throws StringIndexOutOfBoundsException here, before any location is checked.
        String actualCode = code.substring(0, code.length() - 1);
        char locationmeta = code.charAt(code.length() - 1);

        // This is a reference comparison against the shared empty list, not an emptiness check.
        // Another empty collection simply makes the loop run zero times.
        if (locationlist != Collections.EMPTY_LIST) {
            for (DCLocation location : locationlist) {
                // Locations are tried in list order and the first match wins. Two locations whose
                // first letters are congruent mod 26 would collide, and the earlier one in the
                // list is returned.
                if (locationmeta == getCheckSumChar(actualCode, location.getLocation().toUpperCase().charAt(0))) {
                    return location;
                }
            }
        }

        return null;
    }
    /**
     * This method is used to get the refresh token mapped to the given handshake id, first from the cache and then from the internal token link
     * @param handShakeId handshake id which will identify a token exclusively
     * @param client OAuth client the handshake id belongs to
     * @return refresh token mapped to the handshake id
     * @throws OAuthException if no token is mapped to the handshake id
     * @throws ResourceException
     */
    public static String getInternalTokenMappedToHandshakeId(String handShakeId, OAuthClient client) throws OAuthException, ResourceException {
        MemCacheKey key = MemCacheInternalUtil.getHandShakeToTokenMapping(handShakeId);

        // The cache is checked first. A cache miss falls back to the stored internal-token link,
        // whose parent is the refresh token.
        String refreshToken = (String) MemCacheUtil.get(MemCacheConstants.OPTIONAL_POOL, key);
        if (refreshToken == null) {
            OAuthInternalToken oit = getOAuthInternalTokenURI(client.getParent().getOauthAppGroupId(), client.getClientId(), "_@DOUBLE_SLASH@", handShakeId).GET();
            if (oit != null) {
                return oit.getParent().getRefreshToken();
            }
            // A handshake id with neither a cache entry nor a stored link is reported as
            // invalid_code rather than returning null.
            throw new OAuthException(OAuthException.OAuthErrorCode.invalid_code);
        }
        return refreshToken;
    }

}
