/*
 * Validates OAuth access tokens for incoming servlet requests and keeps the results in
 * process-wide LRU caches. The get methods answer only from the cache and return null when there
 * is no usable entry; the load methods validate against the remote OAuth API, store the result,
 * and cache an invalid-token outcome as a negative entry. Regular tokens and API tokens, kept
 * under a separate key suffix, both go through operation parsing, IP or device checks and scope
 * checks before the token is set as current through AccountsUtil. A side map from user ZID to
 * cache keys lets every entry of one user be dropped together, and org-level tokens can resolve an
 * acting user from a request header.
 */
package com.adventnet.iam;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.LRUCacheMap;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AuthHeaderManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class OAuthTokenManager {

    static final int MAX_ENTRIES = 5000;
    static final int EVICTION_BATCH_SIZE = 500;
    /**
     * 10 * 60 * 1000 = 600000 milliseconds, so the three caches below are built with a ten-minute
     * validity.
     */
    private static int ticketCacheValidity = 10 * 60 * 1000;
    /**
     * Appended to the raw token to form the cache key for API tokens, e.g. "abc" becomes
     * "abc_api", so API and regular validations of the same token string never share an entry.
     */
    public static final String API_SUFIX = "_api"; 

    static final Logger LOGGER = Logger.getLogger(OAuthTokenManager.class.getName());
    /**
     * Keyed by the raw token (or token plus API_SUFIX); values may be negative entries built from
     * an error description, which getTicket and getApiOAuthToken rethrow instead of returning.
     */
    static final LRUCacheMap<String, OAuthToken> OAUTHTOKEN = new LRUCacheMap<String, OAuthToken>(MAX_ENTRIES, EVICTION_BATCH_SIZE, ticketCacheValidity, TimeUnit.MILLISECONDS) ;
    /**
     * Maps a user ZID to every cache key stored for that user: token keys from loadTokenToCache
     * and lowercased email_token keys from loadUserToCache, so clearAuthTokenCache can remove them
     * all in one pass.
     */
    static final LRUCacheMap<String, List<String>> ZUID_OAUTHTOKEN = new LRUCacheMap<String, List<String>>(MAX_ENTRIES, EVICTION_BATCH_SIZE, ticketCacheValidity, TimeUnit.MILLISECONDS);
    /**
     * Keyed by the lowercased "email_authtoken" string built in handelHeaderActions; holds the
     * user resolved from the acting-user header after the org membership check passed.
     */
    static final LRUCacheMap<String, User> EMAIL_ORGOAUTHTOKEN = new LRUCacheMap<String, User>(MAX_ENTRIES, EVICTION_BATCH_SIZE, ticketCacheValidity, TimeUnit.MILLISECONDS);

    /**
     * Read only for APPACCOUNT and SERVICEORG tokens; names the user an org-level token acts for.
     */
    public static final String ORGOAUTHUSERHEADER = "X-User-Email";

    /**
     * Each constant's value is a bit index, not a mask, so a combined int sets bit 1 for READ, bit
     * 2 for CREATE and so on; isOperations marks the four CRUD operations and isWriteOperation
     * marks the three that change data.
     */
    public static enum OAuthScopeOperation {

        READ(1, true, false, "GET"),
        CREATE(2, true, true, "POST"),
        UPDATE(3, true, true, "PUT"),
        DELETE(4, true, true, "DELETE"),
        /**
         * Constants built with the three-argument constructor get "None" as their HTTP method.
         */
        WRITE(5, false, false),
        ALL(6, false, false),
        CUSTOM(8, false, false),
        NONE(0, false, false),
        METHOD(7, false, false) ;

        private int value;
        private boolean isOperations;
        private boolean isWriteOperation;
        private String method;

        private OAuthScopeOperation(int i, boolean isoPs, boolean isWriteOPS, String equivalentMethod) {
            this.value = i;
            this.isOperations = isoPs;
            this.isWriteOperation = isWriteOPS;
            this.method = equivalentMethod;
        }

        private OAuthScopeOperation(int i, boolean isoPs, boolean isWriteOPS) {
            this.value = i;
            this.isOperations = isoPs;
            this.isWriteOperation = isWriteOPS;
            this.method = "None";
        }
        
        private OAuthScopeOperation(int i, boolean isoPs, boolean isWriteOPS, boolean isCustom) {
            this.value = i;
            this.isOperations = isoPs;
            this.isWriteOperation = isWriteOPS;
            this.method = "None";
        }
        
        public int getValue() {
            return value;
        }

        /**
         * True for READ, CREATE, UPDATE, DELETE and CUSTOM; the token methods reject any other
         * parsed operation with INVALID_CONFIGURATION.
         */
        public boolean isXmlConfigurable() {
            return isOperations || this == CUSTOM;
        }

        public boolean getIsOpeartion() {
            return isOperations;
        }

        public boolean getIsWriteOpeartion() {
            return isWriteOperation;
        }

        public String getMethod() {
            return method;
        }

        public static List<OAuthScopeOperation> getAllValuesAsList() {
            return Arrays.asList(values());
        }

        public String getDescription() {
            return name();
        }

        /**
         * Treats opsValue as a bit set and returns, in declaration order, each constant whose
         * value bit is set: 6 is binary 110, so bits 1 and 2 give [READ, CREATE]; 10 is binary
         * 1010, giving [READ, UPDATE]; 0 gives an empty list.
         */
        public static List<OAuthScopeOperation> getValue(int opsValue) {
            BitSet inB = BitSet.valueOf(new long[]{opsValue});
            List<OAuthScopeOperation> ops = new ArrayList<OAuthScopeOperation>();
            for (OAuthScopeOperation op : getAllValuesAsList()) {
                if (inB.get(op.getValue())) {
                    ops.add(op);
                }
            }

            return ops;
        }

        public static OAuthScopeOperation getValue(String opsValue) {
            return getValue(opsValue, false);
        }

        /**
         * Matching is case-insensitive because the input is upper-cased first, so "read" yields
         * READ; a null input or an unknown name yields null, and the warning is logged only when
         * exceptionNeeded is true.
         */
        public static OAuthScopeOperation getValue(String opsValue, boolean exceptionNeeded) {
            try {
                return opsValue != null ? valueOf(opsValue.toUpperCase()) : null;
            } catch (IllegalArgumentException e) {
                if (exceptionNeeded) {
                    LOGGER.log(Level.WARNING, "Unknown Account Type " + opsValue, e);
                }
                return null;
            }
        }

        /**
         * True only if the list contains all four constants flagged as operations (READ, CREATE,
         * UPDATE, DELETE); an empty list therefore gives false.
         */
        public static boolean isAllOperationType(List<OAuthScopeOperation> ops) {
            for (OAuthScopeOperation op : values()) {
                if (op.getIsOpeartion() && !ops.contains(op)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Same test restricted to the write operations CREATE, UPDATE and DELETE, so a list
         * holding only READ gives false.
         */
        public static boolean isWriteOperationType(List<OAuthScopeOperation> ops) {
            for (OAuthScopeOperation op : values()) {
                if (op.getIsWriteOpeartion() && !ops.contains(op)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Answers purely from the cache: null means there was no entry or it was dropped as stale or
     * expired. The ipAddress argument is replaced by the address IAMProxy derives from the
     * request.
     */
    public static OAuthToken getTicket(String oAuthToken, List<String> oAuthUserScopeList, List<String> oAuthOrgScopeList, String serviceName, String ipAddress, final HttpServletRequest request, final String operation, String zaid) throws IAMException {
        OAuthToken oauth = OAUTHTOKEN.get(oAuthToken);
        LOGGER.log(Level.FINE, "getTicket {0} result {1}", new Object[]{maskOAuthToken(oAuthToken), oauth});
        if (oauth != null) {
            // A cached entry is only trusted for as long as TicketManager allows after its last
            // server validation; once stale it is removed so the next load goes back to the
            // server.
            if (TicketManager.isCacheExpired(oauth.getValidatedTime())) {
                LOGGER.log(Level.FINE, "Token cache expired validating from server {0}", oauth);
                clearCache(oAuthToken);
                return null;
            }
            // A negative entry cached by loadOAuthToken fails fast here with the stored error,
            // without a server round trip.
            if (oauth.getOAuthException() != null) {
                throw new IAMSecurityException(oauth.getOAuthException());
            }
            // An expiry time of -1 means no expiry; any other time in the past drops the entry and
            // returns null.
            if (oauth.getExpiryTime() != -1 && oauth.getExpiryTime() < System.currentTimeMillis()) {
                LOGGER.log(Level.FINE, "Token  expired need to delete {0}", oauth);
                clearCache(oAuthToken);
                return null;
            }
            OAuthScopeOperation ops = OAuthScopeOperation.getValue(operation, true);
            if (ops == null || !ops.isXmlConfigurable()) {
                throw new IAMSecurityException("INVALID_CONFIGURATION");
            }
            ipAddress = IAMProxy.getInstance().getRemoteIPAddr(request);
            AccountsConstants.OAuthClientCategory clientType = AccountsConstants.OAuthClientCategory.getOAuthClientCategory(oauth.getClientType());
            // Only client categories that require it are IP-checked; a request passes without a
            // server call if the IP is already allowed, the token has no user, or the X-MDM-Token
            // header matches the stored device token case-insensitively.
            if (clientType.isIPCheckRequired()) {
                final String mdmToken = request.getHeader("X-MDM-Token");
                if (!oauth.isAllowedIp(ipAddress) && oauth.getUser() != null && (mdmToken == null || !mdmToken.equalsIgnoreCase(oauth.getMDMToken()))) {
                    try {
                        // The server decides whether this new IP or device may use the token; a
                        // null mode denies access, IP_ADDRESS remembers the IP and
                        // AUTHORIZEDDEVICE remembers the device token, so later requests from the
                        // same source skip this call.
                        String vMode = IAMProxy.getInstance().getOAuthAPI().validateRequestForAccess(oAuthToken, oauth.getUser().getZuid(), mdmToken, ipAddress);
                        if(vMode == null) {
                            throw new IAMSecurityException("IP_NOT_ALLOWED");
                        }
                        switch(AccountsConstants.DeviceVerificationMode.getMode(vMode)) {
                            case IP_ADDRESS:
                                oauth.setAllowedIps(ipAddress);
                                break;
                            case AUTHORIZEDDEVICE:
                                oauth.setMDMToken(mdmToken);
                                break;   
                        }
                    } catch (IAMException e) {
                        LOGGER.log(Level.SEVERE, "Exception while getting allowed ip address ",e);
                        throw new IAMSecurityException("IP_NOT_ALLOWED");
                    }
                    // The entry is stored again after the allowed IP or device token was added to
                    // it.
                    loadTokenToCache(oAuthToken, oauth);
                }
            }
            // When a zaid is supplied it must equal the token user's zaid, compared
            // case-insensitively, otherwise the request fails with JR105.
            if(oauth.getUser() != null && zaid != null) {
                if(!oauth.getUser().getZaid().equalsIgnoreCase(zaid)) {
                    throw new IAMSecurityException(IAMException.IAMErrorCode.JR105.getDescription(),request.getRequestURI(),request.getRemoteAddr(),request.getHeader("Referer"));        
                }
            }
            checkForAllowedScopes(oauth, oAuthUserScopeList, oAuthOrgScopeList, ops);
            handelHeaderActions(oauth, request, serviceName, zaid);
            AccountsUtil.setCurrentOAuthToken(oauth);
            return oauth;
        }
        return null;
    }

    /**
     * Validates the token against the OAuth API for the given zaid, sending the scope lists as
     * arrays, the parsed operation, the request IP, User-Agent and X-MDM-Token. A successful
     * result is stamped with the current time so getTicket can judge its age, then cached, header
     * actions applied and the token set as current.
     */
    public static OAuthToken loadOAuthToken(String oAuthToken, List<String> oAuthUserScopeList, List<String> oAuthOrgScopeList, String serviceName, String ipAddress, final HttpServletRequest request, final String operation, String zaid) {
        try {
            OAuthScopeOperation ops = OAuthScopeOperation.getValue(operation, true);
            if (ops == null || !ops.isXmlConfigurable()) {
                throw new IAMSecurityException("INVALID_CONFIGURATION");
            }
            ipAddress = IAMProxy.getInstance().getRemoteIPAddr(request);
            String[] oAuthUserScope = oAuthUserScopeList != null ? oAuthUserScopeList.toArray(new String[oAuthUserScopeList.size()])  :null;
            String[] oAuthOrgScope = oAuthOrgScopeList != null ? oAuthOrgScopeList.toArray(new String[oAuthOrgScopeList.size()])  : null;
            OAuthToken oauth = IAMProxy.getInstance().getOAuthAPI(zaid).validate(oAuthToken, serviceName, oAuthUserScope, oAuthOrgScope, ops, ipAddress,request.getHeader("User-Agent"),request.getHeader("X-MDM-Token"));
            if (oauth != null) {
                oauth.setValidatedTime(System.currentTimeMillis());
                loadTokenToCache(oAuthToken, oauth);
                handelHeaderActions(oauth, request, serviceName, zaid);
                AccountsUtil.setCurrentOAuthToken(oauth);
            }
            return oauth;

        } catch (IAMException ie) {
            LOGGER.log(Level.FINE, "Exception occured in loadOAuthToken. Token Details is {0}, serviceName is {1}", new Object[]{maskOAuthToken(oAuthToken), serviceName});
            LOGGER.log(Level.FINE, "Exception occured in loadOAuthToken", ie);
            try {
                // Only an INVALID_OAUTHTOKEN outcome is cached as a negative entry under the raw
                // token, with a validated time so it ages out like any other entry; other errors
                // are not cached and the next request validates again.
                if ("INVALID_OAUTHTOKEN".equals(ie.getErrorDescription())) {
                    OAuthToken token = new OAuthToken(ie.getErrorDescription());
                    token.setValidatedTime(System.currentTimeMillis());
                    loadTokenToCache(oAuthToken, token);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "Exception while loading invalid_oauthtoken to cache {0},{1}", new Object[]{ie.getErrorDescription(), ex});
            }

            // Every IAMException ends as an IAMSecurityException carrying the error description,
            // request URI, remote address and Referer header.
            throw new IAMSecurityException(ie.getErrorDescription(), request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
        }
    }

    private static void handelHeaderActions(OAuthToken oauthToken, final HttpServletRequest request, String serviceName, String zaid) throws IAMException {
        switch (oauthToken.getZIDType()) {
            case APPACCOUNT:
            case SERVICEORG:
                final String userEmail = request.getHeader(ORGOAUTHUSERHEADER);
                if (!IAMUtil.isValid(userEmail)) {
                    return;
                }
                final String key = (userEmail + "_" + oauthToken.getAuthToken()).toLowerCase();
                User user = EMAIL_ORGOAUTHTOKEN.get(key);
                // A cached user was already checked for org membership when it was stored, so it
                // is set as current without a lookup.
                if (user != null) {
                    IAMUtil.setCurrentUser(user);
                    break;
                }
                user = IAMProxy.getInstance().getUserAPI(zaid).getUser(userEmail);
                // The user is set as current and cached only if valid and a member of the token's
                // org; doesUserBelongToOrg throws instead of returning false for non-members.
                if (IAMUtil.isValid(user) && doesUserBelongToOrg(user.getZUID(), oauthToken.getZIDType(), serviceName, oauthToken, zaid)) {
                    IAMUtil.setCurrentUser(user);
                    loadUserToCache(key, user, String.valueOf(user.getZUID()));
                }
                break;
        }
    }

    /**
     * Returns true when the user is an active member of the token's app account or service org,
     * throws AA120 or SORG103 when not, and returns false for other ZID types. The org type for
     * the lookup is derived from the service name.
     */
    private static boolean doesUserBelongToOrg(long zuid, OAuthToken.ZIDType zidType, String serviceName, OAuthToken oauthToken, String zaid) throws IAMException {
        switch (zidType) {
            case APPACCOUNT:
                AccountsConstants.OrgType orgType = AccountsConstants.OrgType.getAppAccountOrgType(serviceName);
                try {
                    AppAccount appAccount = oauthToken.getAppAccount();
                    AccountMember member = IAMProxy.getInstance().getAppAccountVOAPI(zaid).getMember(orgType.getType(), appAccount.getZAAID(), zuid);
                    // A user status other than 1 counts as not a member.
                    if (member == null || member.getUserStatus() != 1) {
                        throw new IAMException(IAMException.IAMErrorCode.AA120);
                    }
                    return true;
                } catch (NumberFormatException e) {
                    LOGGER.log(Level.WARNING, "Exception while getting app account member", e);
                }
                // falls through to the service org membership check
            case SERVICEORG:

                ServiceOrg sOrg = oauthToken.getServiceOrg();
            	ServiceOrgMember smember = IAMProxy.getInstance().getServiceOrgAPI(zaid).getMember(AccountsConstants.OrgType.getServiceOrgType(serviceName).getType(), sOrg.getZSOID(), zuid);
                if (smember == null || !smember.isActive()) {
                    throw new IAMException(IAMException.IAMErrorCode.SORG103);
                }
                return true;
        }
        return false;
    }

    /**
     * Cache-only counterpart of getTicket for API tokens, read under the suffixed key. It has no
     * zaid check and no header actions, and its IP check applies only to USER tokens, using the
     * user's allowed IPs rather than the server-side access check.
     */
    public static OAuthToken getApiOAuthToken(String oAuthToken, List<String> oAuthUserScopeList, List<String> oAuthOrgScopeList, String serviceName, String ipAddress, final HttpServletRequest request, final String operation) {
        String authTokenSfx = oAuthToken+API_SUFIX;
    	OAuthToken oauth = OAUTHTOKEN.get(authTokenSfx);
        LOGGER.log(Level.FINE, "getTicket {0} result {1}", new Object[]{maskOAuthToken(oAuthToken), oauth});
        if (oauth != null) {
            if (TicketManager.isCacheExpired(oauth.getValidatedTime())) {
                LOGGER.log(Level.FINE, "Token cache expired validating from server {0}", oauth);
                clearCache(authTokenSfx);
                return null;
            }
            if (oauth.getOAuthException() != null) {
                throw new IAMSecurityException(oauth.getOAuthException());
            }
            if (oauth.getExpiryTime() != -1 && oauth.getExpiryTime() < System.currentTimeMillis()) {
                LOGGER.log(Level.FINE, "Token  expired need to delete {0}", oauth);
                clearCache(authTokenSfx);
                return null;
            }
            OAuthScopeOperation ops = OAuthScopeOperation.getValue(operation, true);
            ipAddress = IAMProxy.getInstance().getRemoteIPAddr(request);
            if(oauth.getZIDType() == OAuthToken.ZIDType.USER) {
        		if(!IAMUtil.isIPAllowed(oauth.getUser(), ipAddress)) {
        			throw new IAMSecurityException("IP_NOT_ALLOWED");
        		}
            	// Stores the entry again under the suffixed key after the IP check passes.
            	loadTokenToCache(authTokenSfx,oauth);
            }
            
            // Here the operation is checked after the IP check, so a token from a disallowed IP
            // fails with IP_NOT_ALLOWED even when the operation is also invalid.
            if (ops == null || !ops.isXmlConfigurable()) {
                throw new IAMSecurityException("INVALID_CONFIGURATION");
            }
            checkForAllowedScopes(oauth, oAuthUserScopeList, oAuthOrgScopeList, ops);

            AccountsUtil.setCurrentOAuthToken(oauth);
            return oauth;
        }
        return null;
    }
    
    /**
     * Server counterpart of loadOAuthToken for API tokens: validateApiToken receives the HTTP
     * method instead of the MDM token, results are cached under token plus API_SUFIX, and no
     * header actions run.
     */
    public static OAuthToken loadApiOAuthToken(String oAuthToken, List<String> oAuthUserScopeList, List<String> oAuthOrgScopeList, String serviceName, String ipAddress, final HttpServletRequest request, final String operation, String zaid) {
        try {
            OAuthScopeOperation ops = OAuthScopeOperation.getValue(operation, true);
            if (ops == null || !ops.isXmlConfigurable()) {
                throw new IAMSecurityException("INVALID_CONFIGURATION");
            }
            ipAddress = IAMProxy.getInstance().getRemoteIPAddr(request);
            String[] oAuthUserScope = oAuthUserScopeList != null ? oAuthUserScopeList.toArray(new String[oAuthUserScopeList.size()])  :null;
            String[] oAuthOrgScope = oAuthOrgScopeList != null ? oAuthOrgScopeList.toArray(new String[oAuthOrgScopeList.size()])  : null;
            OAuthToken oauth = IAMProxy.getInstance().getOAuthAPI(zaid).validateApiToken(oAuthToken, serviceName, oAuthUserScope, oAuthOrgScope, ops, ipAddress,request.getHeader("User-Agent"), request.getMethod());
            if (oauth != null) {
                oauth.setValidatedTime(System.currentTimeMillis());
                String authTokenSfx = oAuthToken+API_SUFIX;
            	loadTokenToCache(authTokenSfx, oauth);
                AccountsUtil.setCurrentOAuthToken(oauth);
            }
            return oauth;

        } catch (IAMException ie) {
            LOGGER.log(Level.FINE, "Exception occured in loadApiOAuthToken. Token Details is {0}, serviceName is {1}", new Object[]{maskOAuthToken(oAuthToken), serviceName});
            LOGGER.log(Level.FINE, "Exception occured in loadApiOAuthToken", ie);
            try {
                // As in loadOAuthToken, only INVALID_OAUTHTOKEN is cached, here under the suffixed
                // key so getApiOAuthToken finds it.
                if ("INVALID_OAUTHTOKEN".equals(ie.getErrorDescription())) {
                    OAuthToken token = new OAuthToken(ie.getErrorDescription());
                    token.setValidatedTime(System.currentTimeMillis());
                    String authTokenSfx = oAuthToken+API_SUFIX;
                    loadTokenToCache(authTokenSfx, token);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "Exception while loading invalid_oauthtoken to cache {0},{1}", new Object[]{ie.getErrorDescription(), ex});
            }

            throw new IAMSecurityException(ie.getErrorDescription(), request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
        }
    }

    /**
     * Array form for callers holding scopes as arrays; null arrays stay null and so cause
     * INVALID_OAUTHSCOPE.
     */
    public static void checkForAllowedScopes(OAuthToken oauth, String[] oAuthUserScope, String[] oAuthOrgScope, OAuthScopeOperation ops) {
      List<String> oAuthUserScopeList = oAuthUserScope != null ? Arrays.asList(oAuthUserScope) : null;
      List<String> oAuthOrgScopeList = oAuthOrgScope != null ? Arrays.asList(oAuthOrgScope) : null;
      checkForAllowedScopes(oauth, oAuthUserScopeList, oAuthOrgScopeList, ops);
    }

    /**
     * Org tokens are checked only against the org scope list and user tokens only against the user
     * scope list; the check passes on the first scope that the token holds (looked up lowercased)
     * and that allows the operation. A null or empty list for the token's kind, or no match,
     * throws INVALID_OAUTHSCOPE.
     */
    private static void checkForAllowedScopes(OAuthToken oauth, List<String> oAuthUserScopeList, List<String> oAuthOrgScopeList, OAuthScopeOperation ops) {
        if (oauth == null) {
            throw new IAMSecurityException("INVALID_OAUTHSCOPE");
        }
        if (oauth.isOrgAuth() && oAuthOrgScopeList != null) {
            for (String scope : oAuthOrgScopeList) {
                if (oauth.getScopeNames().contains(scope.toLowerCase()) && oauth.isOperationAllowed(scope, ops)) {
                    return;
                }
            }
        } else if (!oauth.isOrgAuth() && oAuthUserScopeList != null) {
            for (String scope : oAuthUserScopeList) {
                if (oauth.getScopeNames().contains(scope.toLowerCase()) && oauth.isOperationAllowed(scope, ops)) {
                    return;
                }
            }
        }
        throw new IAMSecurityException("INVALID_OAUTHSCOPE");
    }

    /**
     * Locks on the interned key, the same lock loadTokenToCache takes, so a clear and a load of
     * one token do not interleave. The key is dropped from its user's ZID list first, while the
     * entry is still available to give the user ZID.
     */
    public static void clearCache(String oAuthToken) {
        if (oAuthToken == null) {
            return;
        }
        synchronized (oAuthToken.intern()) {
            if (oAuthToken != null) {
                try {
                    OAuthToken token = null;
                    if ((token = OAUTHTOKEN.get(oAuthToken)) != null) {
                        unloadZUIDMap(token.getUserZID(), oAuthToken);
                    }
                    OAUTHTOKEN.remove(oAuthToken);
                    // Drops any org data and service org data cached by AuthHeaderManager for this
                    // token as well.
                    AuthHeaderManager.clearOrgDataTicketCache(oAuthToken, IAMUtil.TokenType.OAUTHTOKEN);
                    AuthHeaderManager.clearServiceOrgTicketCache(oAuthToken, IAMUtil.TokenType.OAUTHTOKEN);
                    IAMUtil.setCurrentUserInTicketCache(false);
                } catch (Exception ex) {
                    LOGGER.log(Level.INFO, "Exception while clearing the token static cache", ex);

                }
            }
        }
    }

    /**
     * Removes every key recorded for the ZID from both the token and the email-user cache; each
     * key is tried against both maps because the list mixes token keys and email keys.
     */
    public static void clearAuthTokenCache(String zid) {
        if (ZUID_OAUTHTOKEN.containsKey(zid)) {
            List<String> list = ZUID_OAUTHTOKEN.get(zid);
            for (String token : list) {
                OAUTHTOKEN.remove(token);
                EMAIL_ORGOAUTHTOKEN.remove(token);
                AuthHeaderManager.clearOrgDataTicketCache(token, IAMUtil.TokenType.OAUTHTOKEN);
                AuthHeaderManager.clearServiceOrgTicketCache(token, IAMUtil.TokenType.OAUTHTOKEN);
            }
        }
    }

    /**
     * Removes only the one key from the ZID's list; a null ZID or missing list does nothing and
     * failures are only logged.
     */
    private static void unloadZUIDMap(String zid, String ticketid) {
        if (zid != null && ZUID_OAUTHTOKEN.get(zid) != null) {
            try {
                ZUID_OAUTHTOKEN.get(zid).remove(ticketid);
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Cant unload zid map for zuid" + zid, ex);
            }
        }
    }

    /**
     * Negative entries are cached but not linked to a user ZID. For a valid token, the key is
     * appended to the user's existing list or to a new synchronized list, and a key already
     * present is not added twice.
     */
    private static void loadTokenToCache(String oAuthToken, OAuthToken oauth) {
        synchronized (oAuthToken.intern()) {
            try {
                OAUTHTOKEN.put(oAuthToken, oauth);
                if (oauth.getOAuthException() == null) {
                    List<String> zidtokens = Collections.synchronizedList(new ArrayList<String>());
                    if (oauth.getUserZID() != null && ZUID_OAUTHTOKEN.containsKey(oauth.getUserZID())) {
                        zidtokens = ZUID_OAUTHTOKEN.get(oauth.getUserZID());
                    }
                    // The list is put back into the map, which also stores a newly created list
                    // the first time a ZID is seen.
                    if (!zidtokens.contains(oAuthToken)) {
                        zidtokens.add(oAuthToken);
                        ZUID_OAUTHTOKEN.put(oauth.getUserZID(), zidtokens);
                    }
                }

            } catch (Exception ex) {

                LOGGER.log(Level.WARNING, "Exception while adding oauth token to server static cache", ex);
            }
        }
    }

    /**
     * Mirrors loadTokenToCache for acting-user entries, under the lock of the interned email key,
     * so clearAuthTokenCache for that ZID also drops the email mapping.
     */
    private static void loadUserToCache(String userEmailToken, User user, String zuid) {
        synchronized (userEmailToken.intern()) {
            try {
                EMAIL_ORGOAUTHTOKEN.put(userEmailToken, user);
                List<String> zidtokens = Collections.synchronizedList(new ArrayList<String>());
                if (ZUID_OAUTHTOKEN.containsKey(zuid)) {
                    zidtokens = ZUID_OAUTHTOKEN.get(zuid);
                }
                if (!zidtokens.contains(userEmailToken)) {
                    zidtokens.add(userEmailToken);
                    ZUID_OAUTHTOKEN.put(zuid, zidtokens);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Exception while adding org oauth token email mapping to server static cache", ex);
            }
        }
    }

    /**
     * Hides the middle of a token for logs. Three dot-separated parts keep the first and last and
     * star the middle: "a.bcd.e" becomes "a.***.e". Two parts star the first half of the second
     * part: "abc.defgh" has length 5, 5/2 = 2, giving "abc.**fgh". Any other part count, or an
     * invalid input, returns null.
     */
    public static String maskOAuthToken(String oauthToken) {
        if(IAMUtil.isValid(oauthToken)) {
            String tokensplit[] = oauthToken.split("\\.");
            // A char array of length n holds n '\0' characters, so replacing "\0" with "*" yields
            // n asterisks.
            return tokensplit.length == 3 ? (tokensplit[0]+"."+new String(new char[tokensplit[1].length()]).replace("\0", "*")+"."+tokensplit[2]) : tokensplit.length == 2 ? (tokensplit[0]+"."+new String(new char[tokensplit[1].length()/2]).replace("\0", "*")+tokensplit[1].substring(tokensplit[1].length()/2, tokensplit[1].length())) : null;
        } else {
            return null;
        }
    }

}
