/*
 * Supplies static hooks, most taking a HandlerInfo that carries the row being written, its
 * enclosing DataObject and the request URI, which fill generated values into, validate, or cascade
 * changes from OAuth client, token, scope, device and DC-detail records. Row-returning hooks
 * change and return the same row in place; void hooks act on related records, caches or audit
 * logs. Hooks share state through URI attributes such as old_zid, Token, clientID, clientSecret
 * and Cache-Removed, and through headers such as X-OAuth-Sync and AUDITING_DONE. A memcache
 * counter per refresh token tracks its access tokens: removeOldAccessToken increments it,
 * decrementCountfromCache decrements it, getAccessTokenCount seeds it from a store count, and
 * handleDeleteRefreshToken clears it.
 */
package com.zoho.accounts.handler;

import static com.zoho.accounts.OAuthResource.RESOURCE;
import static com.zoho.accounts.OAuthResource.getOAuthAccessTokenURI;
import static com.zoho.accounts.OAuthResource.getOAuthApiTokenURI;
import static com.zoho.accounts.OAuthResource.getOAuthOpenIdURI;
import static com.zoho.accounts.OAuthResource.getOAuthRefreshTokenURI;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResource.OAuthAccessTokenURI;
import com.zoho.accounts.OAuthResource.OAuthRefreshTokenURI;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientScopes;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDcDetails;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.actions.oauth2.OAuthDCHandling;
import com.zoho.accounts.actions.oauth2.OAuthMobileSSOUtil;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.internal.OAuthTokenThrottler;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.oauth2.OAuthDBUtil;
import com.zoho.accounts.internal.oauth2.OAuthKeyUtil;
import com.zoho.accounts.internal.oauth2.OAuthScope;
import com.zoho.accounts.internal.oauth2.OAuthScopeDetails;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthClientPropertiesConstants;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthAuditOpeation;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthClientType;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.HandlerUtil;
import com.zoho.accounts.internal.util.SecurityDOSThrottlerImpl;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.data.AccountsDataObject;
import com.zoho.data.AccountsDataObject.IAMOAuthClient;
import com.zoho.data.AccountsDataObject.IAMOAuthDcDetails;
import com.zoho.data.AccountsDataObject.IAMOAuthDeviceToken;
import com.zoho.data.AccountsDataObject.IAMOAuthMobileAudience;
import com.zoho.data.AccountsDataObject.IAMOAuthMobileUserDevice;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.Representation;
import com.zoho.resource.ResourceException;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;
import com.zoho.resource.internal.HandlerInfo;
import com.zoho.resource.util.RESTConstants;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuthHandler {
    
    private static final Logger LOGGER = Logger.getLogger(OAuthHandler.class.getName());
    
    /**
     * Produces the value for a client's zid column: an existing value is kept as is in three
     * cases, otherwise a new id is generated and prefixed with the owning app group id, so a group
     * "G" and generated id "123" give "G.123".
     */
    public static String generateZIDWithMigCheck(HandlerInfo handlerInfo) throws Exception {
        String exValue = (String) handlerInfo.getColumnValue();
        // Without a current URI the call is not part of a REST request, so a value already present
        // is returned untouched.
        if(URI.getCurrentURI()==null && exValue != null) {//Since this generator code is generic code
            return exValue;
        }
        if(URI.getCurrentURI()!=null && exValue != null && URI.getCurrentURI().isMigrationMode()) {
            return exValue;
        }
        // A header value of exactly "true" marks a cross-DC sync write; the value arriving from
        // the other DC is kept so both DCs hold the same id.
        if(handlerInfo.getURI()!=null && handlerInfo.getURI().getHeader("X-OAuth-Sync") !=null && "true".equals(handlerInfo.getURI().getHeader("X-OAuth-Sync")) && exValue!= null) {// For cross dc sync time
            return exValue;
        }
        // The existing value, possibly null, is handed to the generator along with the handler
        // context.
        String zid = ZIDGenerationHandler.generateZID(exValue, handlerInfo);
        
        Row row = handlerInfo.getRow();
        DataObject dO = handlerInfo.getDataObject();
        AccountsDataObject.IAMOAuthAppGroup oauthGroup = new AccountsDataObject.IAMOAuthAppGroup(dO.getRow(RESOURCE.OAUTHAPPGROUP.sqlname(),row));
        // The app group row is looked up as the parent of the row being written, so the prefix
        // always matches the group the client belongs to.
        zid = oauthGroup.getOauthAppGroupId()+"."+zid;
        return zid;
    }
    
    /**
     * Validates a zid column value rather than generating one, returning it unchanged when it
     * passes; the same three pass-through cases as generateZIDWithMigCheck come first, so
     * migration and sync writes skip validation.
     */
    public static String checkZid(HandlerInfo handlerInfo) throws Exception {
        String exValue = (String) handlerInfo.getColumnValue();
        if(URI.getCurrentURI()==null && exValue != null) {//Since this generator code is generic code
            return exValue;
        }
        if(URI.getCurrentURI()!=null && exValue != null && URI.getCurrentURI().isMigrationMode()) {
            return exValue;
        }
        if(handlerInfo.getURI()!=null && handlerInfo.getURI().getHeader("X-OAuth-Sync") !=null && "true".equals(handlerInfo.getURI().getHeader("X-OAuth-Sync")) && exValue!= null) {// For cross dc sync time
            return exValue;
        }
        // Outside those cases a value is required; null fails with U101.
        if (exValue == null) {
            throw new IAMException(IAMException.IAMErrorCode.U101); //No i18n
        }
        // The literal "system", in any letter case, is accepted without looking up an account.
        if ("system".equalsIgnoreCase(exValue)) {        //skipping for system as zid    //No i18n
            return exValue;
        }
        // A zid that resolves to an account id is accepted; one that does not is accepted only
        // when the account it names has the CLIENT account type, compared case-insensitively.
        String zaid = RestProtoUtil.getZAIDFromZUID(exValue);
        if (zaid == null) { //No i18n
                // The account URI is built from the zid itself here, so this branch accepts zids
                // that are themselves client-type accounts.
                AccountsProto.Account acc = Accounts.getAccountURI(exValue).GET();
                if(acc != null && AccountsConstants.AccountType.CLIENT.name().toLowerCase().equalsIgnoreCase(acc.getAccountType())) {
                    return exValue;
                }
            throw new IAMException(IAMException.IAMErrorCode.U101);
        }
        return exValue;
    }
    
    /**
     * Validates a zid on update and records the client's previous owner: when the stored client
     * has a different zid, the old value is put on the URI as "old_zid" for updateDetailsToUser to
     * unlink later.
     */
    public static String updateZid(HandlerInfo handlerInfo) throws Exception {
        String exValue = (String) handlerInfo.getColumnValue();
        if(URI.getCurrentURI()==null && exValue != null) {//Since this generator code is generic code
            return exValue;
        }
        if(URI.getCurrentURI()!=null && exValue != null && URI.getCurrentURI().isMigrationMode()) {
            return exValue;
        }
        // Unlike checkZid, a null value on update is allowed and returned as null instead of
        // failing.
        if(exValue == null) {
            return null;
        }
        if ("system".equalsIgnoreCase(exValue)) {        //skipping for system as zid    //No i18n
            return exValue;
        }
        // A zid that does not resolve to an account id fails with U101; no client-account fallback
        // exists on this path.
        String zaid = RestProtoUtil.getZAIDFromZUID(exValue);
        if (zaid == null) { //No i18n
            throw new IAMException(IAMException.IAMErrorCode.U101);
        }
        Row row = handlerInfo.getRow();
        DataObject dO = handlerInfo.getDataObject();
        AccountsDataObject.IAMOAuthClient oauth = new AccountsDataObject.IAMOAuthClient(row);
        AccountsDataObject.IAMOAuthAppGroup oauthGroup = new AccountsDataObject.IAMOAuthAppGroup(dO.getRow(RESOURCE.OAUTHAPPGROUP.sqlname(),row));
        // The client is read as currently stored, before this update, so its zid is the value
        // being replaced.
        OAuthClient oauthCli = Util.oAuthInternalAPI.getOAuthClient(oauthGroup.getOauthAppGroupId(),oauth.getClientId(),false);
        // The comparison ignores letter case, so a change of case alone does not record old_zid.
        if(oauthCli != null && !oauthCli.getZid().equalsIgnoreCase(exValue)) {
            handlerInfo.getURI().addAttribute("old_zid", oauthCli.getZid());
        }
        return exValue;
    }
    
    /**
     * Fills a new client's id and secret and exposes both to the caller as URI attributes
     * "clientID" and "clientSecret".
     */
    public static Row setClientCredentials(HandlerInfo handlerInfo) throws Exception {
        Row row = handlerInfo.getRow();
        DataObject dO = handlerInfo.getDataObject();
        AccountsDataObject.IAMOAuthClient oauth = new AccountsDataObject.IAMOAuthClient(row);
        AccountsDataObject.IAMOAuthAppGroup oauthGroup = new AccountsDataObject.IAMOAuthAppGroup(dO.getRow(RESOURCE.OAUTHAPPGROUP.sqlname(),row));
        String clientID = oauth.getClientId();
        String clientSecret = oauth.getClientSecret();
        // With no URI and both credentials already present, the row is returned unchanged; with no
        // URI and a credential missing, no branch below runs either, so nothing is generated.
        if(handlerInfo.getURI()==null && clientID != null && clientSecret !=null) {
            return row;
        }
        // A new client id is generated unless the request is a cross-DC sync ("true" header), in
        // which case the id from the other DC is kept.
        if(handlerInfo.getURI() !=null && (handlerInfo.getURI().getHeader("X-OAuth-Sync")==null || !"true".equals(handlerInfo.getURI().getHeader("X-OAuth-Sync")))) {
            clientID = AccountsUtil.generateClientCredentials(null, oauthGroup.getOauthAppGroupId(), true);
            
            // Falls back to the parent location when this DC has no location of its own; the first
            // letter of the upper-cased location feeds the checksum.
            String dlocation = DCLUtil.getLocation();
            if(dlocation == null){
                dlocation = DCLUtil.getParentLocation().getLocation();
            }
            dlocation = dlocation.toUpperCase();
            // One checksum character, computed from the upper-cased id and the location letter, is
            // appended; for a location "us" the letter passed is 'U'.
            clientID = clientID + OAuth2Util.getCheckSumChar(clientID.toUpperCase(), dlocation.charAt(0));
            oauth.setClientId(clientID);
        }
        // The secret is regenerated for the client's zid unless the X-OAuth-unified-secret header
        // is exactly "true", in which case the row's existing secret is kept.
        if(handlerInfo.getURI() != null && (handlerInfo.getURI().getHeader("X-OAuth-unified-secret") == null || !"true".equals(handlerInfo.getURI().getHeader("X-OAuth-unified-secret")))) {
            oauth.setClientSecret(AccountsUtil.generateClientCredentials(oauth.getZid(), oauthGroup.getOauthAppGroupId(), false));
        }
        // clientID holds the row's original id when generation was skipped for sync, so the
        // attribute always reflects the id actually on the row.
        if(handlerInfo.getURI()!=null) {
            handlerInfo.getURI().addAttribute("clientID", clientID);
            // The secret returned is the one now set on the row.
            handlerInfo.getURI().addAttribute("clientSecret", oauth.getClientSecret());
        }
        return row;
    }
    
    /**
     * Creates a secret for a client row only when all three hold: the row has no valid secret, a
     * primary DC is set, and that primary DC is not this DC.
     */
    public static Row recreateOAuthClientSecret(HandlerInfo handlerInfo) throws Exception {
        Row clientRow = handlerInfo.getRow();
        AccountsDataObject.IAMOAuthClient oauth = new AccountsDataObject.IAMOAuthClient(clientRow);
        String clientSecret = oauth.getClientSecret();
        // Any one of these conditions returns the row as given, so an existing secret or a
        // locally-primary client is never overwritten here.
        if(Util.isValid(clientSecret) || oauth.getPrimaryDc() == null || oauth.getPrimaryDc().equalsIgnoreCase(DCLUtil.getLocation())) {
            return clientRow;
        }
        // No app group id is passed for secret generation, unlike setClientCredentials.
        oauth.setClientSecret(AccountsUtil.generateClientCredentials(oauth.getZid(), null, false));
        return clientRow;
    }
    
    /**
     * Generates a grant token for the row, storing only a hash while handing the caller the raw
     * form through the "Token" URI attribute.
     */
    public static Row setGrantTokenInfo(HandlerInfo handlerInfo) throws Exception {
        Row row = handlerInfo.getRow();
        // A Boolean URI attribute IGNORE_GRANT_TOKEN set to true leaves the row untouched, so a
        // caller can supply its own value.
        if(handlerInfo.getURI()!=null && handlerInfo.getURI().getAttribute("IGNORE_GRANT_TOKEN")!= null && (Boolean)handlerInfo.getURI().getAttribute("IGNORE_GRANT_TOKEN")) {
            return row;
        }
        AccountsDataObject.IAMOAuthGrantToken grtToken = new AccountsDataObject.IAMOAuthGrantToken(row);
        DataObject dO = handlerInfo.getDataObject();
        
        Row oauthclientRow           = dO.getRow(RESOURCE.OAUTHCLIENT.sqlname(),row);
        AccountsDataObject.IAMOAuthClient oauthClient   = new AccountsDataObject.IAMOAuthClient(oauthclientRow);
        
        AccountsDataObject.IAMOAuthAppGroup oauthGroup = new AccountsDataObject.IAMOAuthAppGroup(dO.getRow(RESOURCE.OAUTHAPPGROUP.sqlname(),oauthclientRow));
        
        // Each ticket is an MD5 ticket over the user zid joined with a client credential, salted
        // with a random code and the current millisecond time, so two calls never produce the same
        // pair.
        String ticket1 = com.zoho.accounts.internal.util.Util.generateMD5Ticket(grtToken.getUserZid()+oauthClient.getClientId(), MailUtil.Generator.RandomCode.generate() + String.valueOf(System.currentTimeMillis()));
        String ticket2 = com.zoho.accounts.internal.util.Util.generateMD5Ticket(grtToken.getUserZid()+oauthClient.getClientSecret(), MailUtil.Generator.RandomCode.generate() + String.valueOf(System.currentTimeMillis()));
        // The stored value is the SHA-512 hex digest of both tickets, prefixed with the group id;
        // for group "G" the row holds "G.<digest>".
        String tokenHash = CodecUtil.sha512Hex(new String[] {ticket1, ticket2});
        tokenHash = oauthGroup.getOauthAppGroupId()+"."+tokenHash;
        
        grtToken.setGrantToken(tokenHash);
        if(handlerInfo.getURI() != null) {
            // The raw token returned is "G.ticket1.ticket2"; the store keeps only the digest, so
            // this attribute is the caller's one chance to read the usable token.
            handlerInfo.getURI().addAttribute("Token", oauthGroup.getOauthAppGroupId()+"."+ticket1+"."+ticket2);
        }

        return row;
    }
    
    /**
     * Generates a refresh token exactly as setGrantTokenInfo builds a grant token: hashed value in
     * the row, raw "group.ticket1.ticket2" in the "Token" attribute.
     */
    public static Row setRefreshTokenInfo(HandlerInfo handlerInfo) throws Exception {
        Row row = handlerInfo.getRow();
        // The Boolean URI attribute IGNORE_REFRESH_TOKEN set to true skips generation and returns
        // the row as given.
        if(handlerInfo.getURI()!=null && handlerInfo.getURI().getAttribute("IGNORE_REFRESH_TOKEN")!= null && (Boolean)handlerInfo.getURI().getAttribute("IGNORE_REFRESH_TOKEN")) {
            return row;
        }
        AccountsDataObject.IAMOAuthRefreshToken refToken = new AccountsDataObject.IAMOAuthRefreshToken(row);
        DataObject dO = handlerInfo.getDataObject();
        
        Row oauthclientRow           = dO.getRow(RESOURCE.OAUTHCLIENT.sqlname(),row);
        AccountsDataObject.IAMOAuthClient oauthClient   = new AccountsDataObject.IAMOAuthClient(oauthclientRow);
        
        AccountsDataObject.IAMOAuthAppGroup oauthGroup = new AccountsDataObject.IAMOAuthAppGroup(dO.getRow(RESOURCE.OAUTHAPPGROUP.sqlname(),oauthclientRow));
        
        String ticket1 = com.zoho.accounts.internal.util.Util.generateMD5Ticket(refToken.getUserZid()+oauthClient.getClientId(), MailUtil.Generator.RandomCode.generate() + String.valueOf(System.currentTimeMillis()));
        String ticket2 = com.zoho.accounts.internal.util.Util.generateMD5Ticket(refToken.getUserZid()+oauthClient.getClientSecret(), MailUtil.Generator.RandomCode.generate() + String.valueOf(System.currentTimeMillis()));
        String tokenHash = CodecUtil.sha512Hex(new String[] {ticket1, ticket2});
        tokenHash = oauthGroup.getOauthAppGroupId()+"."+tokenHash;
        
        refToken.setRefreshToken(tokenHash);
        if(handlerInfo.getURI() != null) {
            handlerInfo.getURI().addAttribute("Token", oauthGroup.getOauthAppGroupId()+"."+ticket1+"."+ticket2);
        }

        return row;
    }

    /**
     * Generates an access token the same way as the other token setters, with no skip flag, and
     * fills a default expiry.
     */
    public static Row setAccessTokenInfo(HandlerInfo handlerInfo) throws Exception {
        Row row = handlerInfo.getRow();
        AccountsDataObject.IAMOAuthAccessToken accToken = new AccountsDataObject.IAMOAuthAccessToken(row);
        DataObject dO = handlerInfo.getDataObject();
        
        Row oauthclientRow           = dO.getRow(RESOURCE.OAUTHCLIENT.sqlname(),row);
        AccountsDataObject.IAMOAuthClient oauthClient   = new AccountsDataObject.IAMOAuthClient(oauthclientRow);
        
        AccountsDataObject.IAMOAuthAppGroup oauthGroup = new AccountsDataObject.IAMOAuthAppGroup(dO.getRow(RESOURCE.OAUTHAPPGROUP.sqlname(),oauthclientRow));
        
        
        String ticket1 = com.zoho.accounts.internal.util.Util.generateMD5Ticket(accToken.getUserZid()+oauthClient.getClientId(), MailUtil.Generator.RandomCode.generate() + String.valueOf(System.currentTimeMillis()));
        String ticket2 = com.zoho.accounts.internal.util.Util.generateMD5Ticket(accToken.getUserZid()+oauthClient.getClientSecret(), MailUtil.Generator.RandomCode.generate() + String.valueOf(System.currentTimeMillis()));
        String tokenHash = CodecUtil.sha512Hex(new String[] {ticket1, ticket2});
        tokenHash = oauthGroup.getOauthAppGroupId()+"."+tokenHash;
        accToken.setAccessToken(tokenHash);
        if(handlerInfo.getURI() != null) {
            handlerInfo.getURI().addAttribute("Token", oauthGroup.getOauthAppGroupId()+"."+ticket1+"."+ticket2);
        }
        // A missing expiry becomes one hour from now: 60*60*1000 = 3,600,000 milliseconds added to
        // the current time.
        if(accToken.getExpiryTime() == null) {
            accToken.setExpiryTime(System.currentTimeMillis()+(60*60*1000));
        }
        return row;
    }

    /**
     * Runs before a refresh token is stored: for client types marked internal or exception-needed
     * it enforces a per-user refresh-token cap, then queues the user's tokens with the throttler.
     */
    public static Row checkAndRemoveOldRefreshToken(HandlerInfo handlerInfo) throws Exception {
        Row row = handlerInfo.getRow();
        try {
            AccountsDataObject.IAMOAuthRefreshToken accToken = new AccountsDataObject.IAMOAuthRefreshToken(row);
            DataObject dO = handlerInfo.getDataObject();               
            Row oauthclientRow           = dO.getRow(RESOURCE.OAUTHCLIENT.sqlname(), row);
            AccountsDataObject.IAMOAuthClient oauthClient   = new AccountsDataObject.IAMOAuthClient(oauthclientRow);
            OAuthClientType ct = OAuthClientType.getClienType(oauthClient.getClientType());
            // Only these client types are capped; for other types the count is never taken and
            // only the throttler call runs.
            if(ct.getIsInternal() || ct.getIsExceptionNeeded()) {
                if(isTokenLimitExcededforInternal(oauthClient,accToken.getUserZid())) {
                    LOGGER.log(Level.FINE, "Max Refresh token limit reached for client {0} and zuid {1}", new String[] {oauthClient.getClientId(),accToken.getUserZid()});
                    throw new IAMException(IAMException.IAMErrorCode.OA117);
                }
            }
            AccountsDataObject.IAMOAuthAppGroup oauthGroup = new AccountsDataObject.IAMOAuthAppGroup(dO.getRow(RESOURCE.OAUTHAPPGROUP.sqlname(),oauthclientRow));
            String ipAddress = IAMUtil.getCurrentRequest() != null ? IAMUtil.getCurrentRequest().getRemoteAddr() : "local";
            // The remote address of the current request, or "local" when none, is passed so the
            // throttler can attribute the token.
            OAuthTokenThrottler.enqueueRefreshToken(oauthGroup.getOauthAppGroupId(), oauthClient.getClientId(), accToken.getUserZid(), ct.getIsInternal(), ipAddress);
        } catch (Exception e) {
            // Only the cap error OA117 reaches the caller; any other failure, including one from
            // the throttler, is logged and the row is still returned.
            if(e instanceof IAMException && ((IAMException) e).getErrorCodeObj() == IAMException.IAMErrorCode.OA117 ) {
                throw (IAMException) e;
            }
            LOGGER.log(Level.SEVERE, "Exception while clearing old accessToken ", e);
        }
        return row;
    }
    
    /**
     * Counts the user's refresh tokens for this client and reports whether the count has reached
     * the cap.
     */
    private static boolean isTokenLimitExcededforInternal(IAMOAuthClient client, String userZid) throws ResourceException {
        String clientId = client.getClientId();
        OAuthClient oauthclient = Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(clientId), clientId, false);
        String prop = OAuth2Util.getClientPropertyValue(oauthclient, OAuthClientPropertiesConstants.ALLOWED_REFRESH_TOKEN.getOAuthClientProperty());
        int nthresold = -1;
        if(prop != null) {
            nthresold = IAMUtil.getInt(prop); 
        }
        // A user zid of "-1" is never counted, so it never hits the cap.
        if (!"-1".equals(userZid)) {
            long tokenCount = OAuthResource.getOAuthRefreshTokenURI(OAuth2Util.getOAuthGroupForClientID(clientId), clientId).getQueryString().setCriteria(new Criteria(RESOURCE.OAUTHREFRESHTOKEN.USER_ZID, userZid)).build().COUNT();
            // A client-level ALLOWED_REFRESH_TOKEN property overrides the throttler's default;
            // with a cap of 20, a user holding 20 tokens returns true and the 21st is refused.
            int threshold = nthresold != -1 ? nthresold : OAuthTokenThrottler.getRefreshTokenThreshold();
            if(tokenCount >= threshold) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Runs when an access token is created: bumps the cached access-token counter for its refresh
     * token and queues the token with the throttler; all failures are logged and swallowed.
     */
    public static void removeOldAccessToken(HandlerInfo handlerInfo) throws Exception {
        Row row = handlerInfo.getRow();
        try {
            AccountsDataObject.IAMOAuthAccessToken accToken = new AccountsDataObject.IAMOAuthAccessToken(row);
            DataObject dO = handlerInfo.getDataObject();               
            Row oauthclientRow           = dO.getRow(RESOURCE.OAUTHCLIENT.sqlname(), row);
            AccountsDataObject.IAMOAuthClient oauthClient   = new AccountsDataObject.IAMOAuthClient(oauthclientRow);
            AccountsDataObject.IAMOAuthAppGroup oauthGroup = new AccountsDataObject.IAMOAuthAppGroup(dO.getRow(RESOURCE.OAUTHAPPGROUP.sqlname(),oauthclientRow));
            OAuthClientType ct = OAuthClientType.getClienType(oauthClient.getClientType());
            // The counter is kept per refresh token and read by getAccessTokenCount; tokens
            // without a refresh token are not counted.
            if(Util.isValid(accToken.getRefreshToken())) {
                MemCacheKey key = MemCacheConstants.getOauthRefreshTokenCount(accToken.getRefreshToken());
                MemCacheInternalUtil.increment(MemCacheConstants.OPTIONAL_POOL, key);
            }
            // The throttler receives the refresh token and an empty last argument.
            OAuthTokenThrottler.enqueueAccessToken(oauthGroup.getOauthAppGroupId(), oauthClient.getClientId(), accToken.getUserZid(), ct.getIsInternal(),accToken.getRefreshToken(),"");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while clearing old accessToken ", e);
        }
    }

    /**
     * Generates a device token and its verification code; the raw token goes to the "Token"
     * attribute and the code to "VCode".
     */
    public static Row setDeviceTokenInfo(HandlerInfo handlerInfo) throws Exception {
        Row row = handlerInfo.getRow();
        AccountsDataObject.IAMOAuthDeviceToken devToken = new AccountsDataObject.IAMOAuthDeviceToken(row);
        DataObject dO = handlerInfo.getDataObject();
        
        Row oauthclientRow           = dO.getRow(RESOURCE.OAUTHCLIENT.sqlname(),row);
        AccountsDataObject.IAMOAuthClient oauthClient   = new AccountsDataObject.IAMOAuthClient(oauthclientRow);
        
        AccountsDataObject.IAMOAuthAppGroup oauthGroup = new AccountsDataObject.IAMOAuthAppGroup(dO.getRow(RESOURCE.OAUTHAPPGROUP.sqlname(),oauthclientRow));

        // Unlike the grant and refresh setters, this skip flag is read from a request header,
        // compared case-insensitively with "true".
        if (handlerInfo.getURI() != null && "true".equalsIgnoreCase(handlerInfo.getURI().getHeader("IGNORE_DEVICE_TOKEN"))) {
            return row;
        }
        
        String ticket1 = com.zoho.accounts.internal.util.Util.generateMD5Ticket(devToken.getUserZid()+oauthClient.getClientId(), MailUtil.Generator.RandomCode.generate() + String.valueOf(System.currentTimeMillis()));
        String ticket2 = com.zoho.accounts.internal.util.Util.generateMD5Ticket(devToken.getUserZid()+oauthClient.getClientSecret(), MailUtil.Generator.RandomCode.generate() + String.valueOf(System.currentTimeMillis()));
        String tokenHash = CodecUtil.sha512Hex(new String[] {ticket1, ticket2});
        
        // The code is built as AppCode.generate(3), then one checksum character derived from the
        // DC location's first letter, a hyphen, and VerificationCode.generate(4).
        String appCode = MailUtil.Generator.AppCode.generate(3);
        String dlocation = DCLUtil.getLocation();
        if(dlocation == null){
            dlocation = DCLUtil.getParentLocation().getLocation();
        }
        dlocation = dlocation.toUpperCase();  
        appCode = appCode + OAuth2Util.getCheckSumChar(appCode, dlocation.charAt(0));        
        // The checksum is computed over the app code as generated, without upper-casing it first
        // as setClientCredentials does.
        String vcode = appCode+"-"+MailUtil.Generator.VerificationCode.generate(4);
        tokenHash = oauthGroup.getOauthAppGroupId()+"."+tokenHash;
        
        devToken.setVerificationCode(vcode);
        devToken.setDeviceToken(tokenHash);
        
        if(handlerInfo.getURI() != null) {
            handlerInfo.getURI().addAttribute("Token", oauthGroup.getOauthAppGroupId()+"."+ticket1+"."+ticket2);
            handlerInfo.getURI().addAttribute("VCode", vcode);
        }
        
        return row;
    }
    
    /**
     * Runs after a client is written: removes the user-app link of the previous owner recorded by
     * updateZid as "old_zid", then adds or refreshes the link for the current owner.
     */
    public static void updateDetailsToUser(HandlerInfo handlerInfo) throws Exception {
        Row row = handlerInfo.getRow();
        try {
            if(handlerInfo.getURI() != null) {
                AccountsDataObject.IAMOAuthClient oauth = new AccountsDataObject.IAMOAuthClient(row);
                String old_zid = null;
                if(handlerInfo.getURI()!=null && handlerInfo.getURI().hasAttribute("old_zid")) {
                    old_zid = (String)handlerInfo.getURI().getAttribute("old_zid");
                }
                // The old link is removed only when the recorded zid differs, by exact comparison,
                // from the row's zid and still resolves to an account.
                if(old_zid != null && !old_zid.equals(oauth.getZid())) {
                    String zaid = RestProtoUtil.getZAIDFromZUID(old_zid);
                    if(zaid != null) {
                        Accounts.getUserOAuthAppsURI(zaid, old_zid, oauth.getClientZid()).DELETE();
                    }
                }
                // POSTONPUT is used for the current owner so the link is written whether or not it
                // already exists.
                String zid = oauth.getZid();
                if(zid != null) {
                    String zaid = RestProtoUtil.getZAIDFromZUID(zid);
                    if(zaid != null) {
                        Accounts.getUserOAuthAppsURI(zaid, zid, oauth.getClientZid()).POSTONPUT(AccountsProto.Account.User.UserOAuthApps.newBuilder().setAppClientZid(oauth.getClientZid()).build());
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while Updating details to user ", e);
            throw e;
        }
    }
    
    /**
     * Removes the user-app link for a deleted client, taking the owner zid and client zid from the
     * message being deleted; failures are logged and rethrown.
     */
    public static void deleteDetailsFromUser(HandlerInfo handlerInfo) throws Exception {
        try {
            OAuthClient cli = (OAuthClient) handlerInfo.getMessage();
            String zid = cli.getZid();
            if(zid != null) {
	            String zaid = RestProtoUtil.getZAIDFromZUID(zid);
	            if(zaid != null) {
	                Accounts.getUserOAuthAppsURI(zaid, zid, cli.getClientZid()).DELETE();
	            }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while deleting details to user ", e);
            throw e;
        }
    }
    
    /**
     * Runs when a user revokes an app grant: deletes the user's access tokens, deletes and audits
     * each refresh token, and then deletes the OpenId record for that client and user.
     */
    public static void handleRevokeFromUser(HandlerInfo handlerInfo) throws Exception{
        try {
            // User migrations and requests that already deleted the refresh tokens, flagged by the
            // X-Refresh-Token-Deleted header, skip the cascade.
            if(HandlerUtil.isUserMigration(handlerInfo.getURI())||"true".equals(handlerInfo.getURI().getHeader("X-Refresh-Token-Deleted"))) {
                return;
            }
            AccountsProto.Account.User.OAuthAccessGrant cli = (AccountsProto.Account.User.OAuthAccessGrant) handlerInfo.getMessage();
            String clientZid = cli.getClientZid();
            if(clientZid != null) {
                String zid = cli.getParent().getZuid();
                String zaid = RestProtoUtil.getZAIDFromZUID(zid);
                if(zaid != null) {
                    String appGroupID = OAuth2Util.getAppGroupIDFromClientZID(clientZid);
                    OAuthClient client = Util.oAuthInternalAPI.getOAuthClient(appGroupID, clientZid,true);
                    if(client != null) {
                        // All access tokens for this user under the client are deleted in one
                        // criteria-based call.
                        getOAuthAccessTokenURI((client.getParent()).getOauthAppGroupId(), client.getClientId()).getQueryString().setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHACCESSTOKEN.USER_ZID, zid)).build().DELETE();
                        
                        OAuthRefreshTokenURI refUri = getOAuthRefreshTokenURI((client.getParent()).getOauthAppGroupId(), client.getClientId()).getQueryString().setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHREFRESHTOKEN.USER_ZID, zid)).build();                    
                        OAuthRefreshToken[] refTokens = refUri.GETS();
                        if(refTokens != null) {
                            for(OAuthRefreshToken token : refTokens) {
                                // Refresh tokens are deleted one at a time so that each successful
                                // delete can be audited with the user_revoked reason.
                                OAuthRefreshTokenURI refToken = getOAuthRefreshTokenURI(appGroupID, client.getClientId(), token.getRefreshToken());
                                // The AUDITING_DONE header makes auditDeleteRefreshToken return
                                // early for this delete, so the token is audited once, by the call
                                // below, rather than twice.
                                refToken.addHeader(RESTConstants.HTTPHeader.AUDITING_DONE, "true");//No i18n
                                boolean result = refToken.DELETE();
                                if(result) {
                                    String ipAddress = IAMUtil.getCurrentRequest() != null ? IAMUtil.getRemoteUserIPAddress(IAMUtil.getCurrentRequest()) : "local";
                                    String uAgent = IAMUtil.getCurrentRequest() != null ? IAMUtil.getCurrentRequest().getHeader("User-Agent") : "UNKNOWN";
                                    // IP and user agent fall back to "local" and "UNKNOWN" when no
                                    // request is bound to the thread.
                                    OAuth2Util.auditOAuth(client.getClientName(), client.getClientZid(), client.getClientType(), zid, zaid, ipAddress, token.getRefreshToken(), AccountsInternalConst.OAuthTokenRevokeReason.user_revoked.name(), uAgent, OAuthAuditOpeation.DELETE_REFRESH, System.currentTimeMillis(), null);
                                }
                            }
                        }
                        
                        // Deleted last, after all token cleanup, for the same group, client and
                        // user.
                        getOAuthOpenIdURI((client.getParent()).getOauthAppGroupId(), client.getClientId(), zid).DELETE();
                    }
                }
            }
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while deleting details to user ", e);
            throw e;
        }
    }
    
    /**
     * Runs when a refresh token is deleted: removes every access token issued from it and clears
     * its cached access-token counter.
     */
    public static void handleDeleteRefreshToken(HandlerInfo handlerInfo) throws Exception {
        try {
            OAuthRefreshToken refToken = (OAuthRefreshToken) handlerInfo.getMessage();
            // A null message, a missing URI, or the Disable-Access-Token-Clearance header set to
            // "true" skips the cascade.
            if (refToken == null || handlerInfo.getURI() == null || "true".equals(handlerInfo.getURI().getHeader("Disable-Access-Token-Clearance"))) {
                return;
            }
            OAuthAccessTokenURI tokenUri = getOAuthAccessTokenURI((refToken.getParent()).getOauthAppGroupId(), (refToken.getParent()).getClientId()).getQueryString().setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHACCESSTOKEN.REFRESH_TOKEN, refToken.getRefreshToken())).build();
            // Setting Cache-Removed on this bulk delete makes decrementCountfromCache skip
            // per-token decrements, because the counter key is cleared outright below.
            tokenUri.addAttribute("Cache-Removed", true);
            tokenUri.DELETE();
            
            //Cache removal
            MemCacheKey key = MemCacheConstants.getOauthRefreshTokenCount(refToken.getRefreshToken());
            // Clearing the key forces the next getAccessTokenCount for this refresh token to
            // recount from the store.
            MemCacheInternalUtil.clear(MemCacheConstants.OPTIONAL_POOL, key);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while deleting details to user ", e);
            throw e;
        }
    }
    
    /**
     * Removes the client from the user's device record when a refresh token with a non-JSON device
     * name is deleted; all failures are logged, not thrown.
     */
    public static void handleDeviceDetailsRemoval(HandlerInfo handlerInfo) throws Exception {
        OAuthRefreshToken refToken = (OAuthRefreshToken) handlerInfo.getMessage();
        try {
            if (refToken == null) {
                return;
            }
            String deviceInfo = refToken.getDeviceName();
            // A token without a device name has no device record to update.
            if (!Util.isValid(deviceInfo)) {
                return;             // No device info 
            }
            // A device name that parses as a JSON object returns here; only names that fail to
            // parse reach the delete below.
            try {
                new JSONObject(deviceInfo); // Device info is mobile Device hence return (There will not be device code)
                return;
            } catch (JSONException e) {
                // Not Json Exception proceeding
            }
            // The device name and refresh token together identify which client entry to drop.
            OAuthDBUtil.deleteClientFromUserDevice(deviceInfo, refToken.getRefreshToken());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while deleting details to user ", e);
        }
    }
    
    /**
     * Generates an API key the same way as the token setters, seeding the tickets with the row's
     * zid instead of a user zid.
     */
    public static Row setOAuthApiTokenInfo(HandlerInfo handlerInfo) throws Exception {
        Row row = handlerInfo.getRow();
        AccountsDataObject.IAMOAuthApiToken apiToken = new AccountsDataObject.IAMOAuthApiToken(row);
        DataObject dO = handlerInfo.getDataObject();
        
        Row oauthclientRow           = dO.getRow(RESOURCE.OAUTHCLIENT.sqlname(),row);
        AccountsDataObject.IAMOAuthClient oauthClient   = new AccountsDataObject.IAMOAuthClient(oauthclientRow);
        
        AccountsDataObject.IAMOAuthAppGroup oauthGroup = new AccountsDataObject.IAMOAuthAppGroup(dO.getRow(RESOURCE.OAUTHAPPGROUP.sqlname(),oauthclientRow));
        
        String ticket1 = com.zoho.accounts.internal.util.Util.generateMD5Ticket(apiToken.getZid()+oauthClient.getClientId(), MailUtil.Generator.RandomCode.generate() + String.valueOf(System.currentTimeMillis()));
        String ticket2 = com.zoho.accounts.internal.util.Util.generateMD5Ticket(apiToken.getZid()+oauthClient.getClientSecret(), MailUtil.Generator.RandomCode.generate() + String.valueOf(System.currentTimeMillis()));
        String tokenHash = CodecUtil.sha512Hex(new String[] {ticket1, ticket2});
        tokenHash = oauthGroup.getOauthAppGroupId()+"."+tokenHash;
        apiToken.setApiKey(tokenHash);
        if(handlerInfo.getURI() != null) {
            handlerInfo.getURI().addAttribute("Token", oauthGroup.getOauthAppGroupId()+"."+ticket1+"."+ticket2);
        }
        return row;
    }
    
    /**
     * Refuses a new API key with OA118 once the user already holds as many keys as the limit
     * allows.
     */
    public static void checkLimitOnApiToken(HandlerInfo handlerInfo) throws Exception {
        Row row = handlerInfo.getRow();
        AccountsDataObject.IAMOAuthApiToken apiToken = new AccountsDataObject.IAMOAuthApiToken(row);
        DataObject dO = handlerInfo.getDataObject();
        
        Row oauthclientRow           = dO.getRow(RESOURCE.OAUTHCLIENT.sqlname(),row);
        AccountsDataObject.IAMOAuthClient oauthClient   = new AccountsDataObject.IAMOAuthClient(oauthclientRow);

        String clientId = oauthClient.getClientId();
        OAuthClient oauthclient = Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(clientId), clientId, false);
        String prop = OAuth2Util.getClientPropertyValue(oauthclient, OAuthClientPropertiesConstants.ALLOWED_APITOKEN_LIMIT.getOAuthClientProperty());
        int nthresold = -1;
        if(prop != null) {
            nthresold = IAMUtil.getInt(prop); 
        }
        long tokenCount = getOAuthApiTokenURI(OAuth2Util.getOAuthGroupForClientID(clientId), clientId).getQueryString().setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHAPITOKEN.ZID, apiToken.getZid())).build().COUNT();
        // ALLOWED_APITOKEN_LIMIT on the client overrides the default; with a limit of 5 and 5
        // existing keys for that zid, the sixth request throws.
        int threshold = nthresold != -1 ? nthresold : OAuthKeyUtil.getApiTokenLimit();
        if(tokenCount >= threshold) {
            throw new IAMException(IAMException.IAMErrorCode.OA118);
        }
    }

    /**
     * Audits a refresh-token delete with the request URI as reason; failures are logged only, so
     * auditing never blocks the delete.
     */
    public static void auditDeleteRefreshToken(HandlerInfo handlerInfo) throws Exception {
        try {
            // Deletes that were audited by their caller, such as handleRevokeFromUser, carry this
            // header and are skipped here.
            if ("true".equalsIgnoreCase(handlerInfo.getURI().getHeader(RESTConstants.HTTPHeader.AUDITING_DONE.getName()))) {
                return;
            }
            OAuthRefreshToken token = (OAuthRefreshToken) handlerInfo.getMessage();
            if (token != null) {
                String clientId = (token.getParent()).getClientId();
                OAuthClient oauthClient = Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(clientId), clientId, false);
                String ipAddress = IAMUtil.getCurrentRequest() != null ? IAMUtil.getRemoteUserIPAddress(IAMUtil.getCurrentRequest()) : "local";
                String uAgent = IAMUtil.getCurrentRequest() != null ? IAMUtil.getCurrentRequest().getHeader("User-Agent") : "UNKNOWN";
                // The generic unknown_revoke reason is used only when no request is bound;
                // otherwise the request URI names the path that caused the delete.
                String reason = AccountsInternalConst.OAuthTokenRevokeReason.unknown_revoke.getReason();
                if (IAMUtil.getCurrentRequest() != null) {
                    reason = IAMUtil.getCurrentRequest().getRequestURI();
                }
                String zaid = CSUtil.getZAIDFromZuid(token.getUserZid());
                OAuth2Util.auditOAuth(oauthClient.getClientName(), oauthClient.getClientZid(), oauthClient.getClientType(), token.getUserZid(), zaid, ipAddress, token.getRefreshToken(), reason, uAgent, OAuthAuditOpeation.DELETE_REFRESH, System.currentTimeMillis(), null);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while auditing oauth refreshtoken ", e);
        }
        
    }
    
    /**
     * Rejects a mobile audience row with Z102 when any stored audience already has the same
     * audience id.
     */
    public static void checkForAudienceId(HandlerInfo handlerInfo) throws Exception {
        Row row = handlerInfo.getRow();
        IAMOAuthMobileAudience audience = new AccountsDataObject.IAMOAuthMobileAudience(row);
        long count = OAuthResource.getOAuthMobileAudienceURI().getQueryString().setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHMOBILEAUDIENCE.AUDIENCE_ID, audience.getAudienceId())).build().COUNT();
        // A count of zero means the id is unused, so the insert proceeds.
        if( count == 0) {
            return;
        }
        throw new ResourceException(ResourceException.ResourceErrorCode.Z102);
    }
    
    /**
     * Validates a JavaScript origin: it must start with "http", contain "://", have no "/" after
     * the scheme separator and no "*" anywhere; any failure throws OA115.
     */
    public static Row checkJSDomainPattern(HandlerInfo handlerInfo) throws Exception {
        Row row = handlerInfo.getRow();
        AccountsDataObject.IAMOAuthJavaScriptDomains dom = new AccountsDataObject.IAMOAuthJavaScriptDomains(row);
        String domainStr = dom.getDomain();
        if (!domainStr.startsWith("http")) {
             throw new IAMException(IAMErrorCode.OA115);
        }
        if (!domainStr.contains("://")) {
             throw new IAMException(IAMErrorCode.OA115);
        }
        String domainss = domainStr.split("://")[1];
        if (domainss.contains("/")) {
             throw new IAMException(IAMErrorCode.OA115);
        }
        // Wildcards are refused even when the rest of the value is well formed.
        if (domainStr.contains("*")) {
            throw new IAMException(IAMErrorCode.OA115);
        }
        return handlerInfo.getRow();
    }

    /**
     * Runs before an access token is stored and refuses it with OA116 when its refresh token has
     * issued too many access tokens, unless the check is switched off by configuration.
     */
    public static Row checkLimitForInternal(HandlerInfo handlerInfo) throws IAMException {
        Row row = handlerInfo.getRow();
        try {
            AccountsDataObject.IAMOAuthAccessToken accToken = new AccountsDataObject.IAMOAuthAccessToken(row);
            DataObject dO = handlerInfo.getDataObject();
            Row oauthclientRow           = dO.getRow(RESOURCE.OAUTHCLIENT.sqlname(), row);
            AccountsDataObject.IAMOAuthClient oauthClient   = new AccountsDataObject.IAMOAuthClient(oauthclientRow);
            if (Util.isValid(accToken.getRefreshToken()) && isAccessTokenLimitExceded(oauthClient, accToken.getRefreshToken())) {
                LOGGER.log(Level.INFO, "The token limit reached for Client id "+oauthClient.getClientId()+" :: user zuid "+accToken.getUserZid()+" :: client name "+oauthClient.getClientName());
                // Setting disable.oauth.access.token.limitcheck to "true" turns the refusal into
                // the log line above only.
                if(!"true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("disable.oauth.access.token.limitcheck", "false"))) {
                    throw new IAMException(IAMException.IAMErrorCode.OA116);
                }
            }
        } catch (Exception e) {
            // Only OA116 propagates; any other failure is logged as a warning and the row is
            // returned.
            if(e instanceof IAMException && ((IAMException) e).getErrorCodeObj() == IAMException.IAMErrorCode.OA116 ) {
                throw (IAMException) e;
            }
            LOGGER.log(Level.WARNING, "Exception while cheking the limit", e);
        }
        return row;
    }
    
    /**
     * Compares the access-token count of one refresh token against twice the configured threshold;
     * lookup failures return false, so errors never block issuance.
     */
    private static boolean isAccessTokenLimitExceded(IAMOAuthClient client, String refreshToken) {
    try {
        String clientId = client.getClientId();
        OAuthClient oauthclient = Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(clientId), clientId, false);
        String prop = OAuth2Util.getClientPropertyValue(oauthclient, OAuthClientPropertiesConstants.ALLOWED_REFRESH_TOKEN.getOAuthClientProperty());
        int nthresold = -1;
        if(prop != null) {
            nthresold = IAMUtil.getInt(prop);
        }
        long tokenCount = getAccessTokenCount(refreshToken);
        OAuthClientType ct = OAuthClientType.getClienType(client.getClientType());
        // A client ALLOWED_REFRESH_TOKEN property wins; otherwise internal clients use the
        // internal throttler threshold and other clients the external one.
        int threshold = nthresold != -1 ? nthresold : (ct.getIsInternal() ? OAuthTokenThrottler.getIntAccessTokenThreshold() : OAuthTokenThrottler.getExtAccessTokenThreshold());
        if (threshold == -1) {
            LOGGER.log(Level.WARNING, "No tokens count found");
        }
        // The limit is double the threshold: with a threshold of 5, counts up to 9 pass and a
        // count of 10 returns true.
        if(tokenCount < 2 * threshold) {
            return false;
        }
    } catch (ResourceException e) {
        LOGGER.log(Level.WARNING, "Exception while getting the access token limit", e);
        return false;
    }
    return true;
}
    
    /**
     * Returns how many access tokens a refresh token has, reading the cached counter first and
     * seeding it from a store count on a miss; returns -1 when neither source yields a number.
     */
    public static long getAccessTokenCount(String refreshToken) {
        MemCacheKey key = MemCacheConstants.getOauthRefreshTokenCount(refreshToken);
        try {
            String count = (String)MemCacheUtil.getValue(MemCacheConstants.OPTIONAL_POOL, key);
            // On a cache miss the store is counted across the group derived from the token hash,
            // with the constant client segment shown in the call.
            if (count == null) {
                Criteria tokens = new Criteria(OAuthResource.RESOURCE.OAUTHACCESSTOKEN.REFRESH_TOKEN, refreshToken);
                int cc = -1;
                try {
                    // The counter is written only after a fresh count, so later increments and
                    // decrements from other hooks adjust a value that started from the store.
                    cc = (int) OAuthResource.getOAuthAccessTokenURI(OAuth2Util.getOAuthGroupForAccessTokenHash(refreshToken), "_@DOUBLE_SLASH@").getQueryString().setCriteria(tokens).build().COUNT();
                    MemCacheInternalUtil.putString(MemCacheConstants.OPTIONAL_POOL, key, cc+"");//Always positive since we are returning only if not present in cache
                    return cc;
                } catch (ResourceException e1) {
                    LOGGER.log(Level.WARNING, "Exception while getting the token limit ", e1);
                }            
            }
            // A cached value that is not a number falls through to the outer catch and yields -1.
            return Long.parseLong(count);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while getting count for token "+refreshToken+" :: exception", e);
        }
        // Reached after a failed store count or an unparsable cached value.
        return -1;
    }

    /**
     * Runs when an access token is deleted and lowers its refresh token's cached counter by one;
     * failures are logged, not thrown.
     */
    public static void decrementCountfromCache(HandlerInfo handlerInfo) {
        // Skipped when handleDeleteRefreshToken set Cache-Removed on its bulk delete, since it
        // clears the counter key itself afterwards.
        if (handlerInfo.getURI().getAttribute("Cache-Removed") != null && (boolean) handlerInfo.getURI().getAttribute("Cache-Removed")) {
            return;
        }
        OAuthAccessToken accToken = (OAuthAccessToken) handlerInfo.getMessage();
        try {
            if(Util.isValid(accToken.getRefreshToken())) {
                MemCacheKey key = MemCacheConstants.getOauthRefreshTokenCount(accToken.getRefreshToken());
                MemCacheInternalUtil.decrement(MemCacheConstants.OPTIONAL_POOL, key);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while decreasing the count", e);
        }
    }
    
    /**
     * Validates a scope being attached to a client: internal scopes pass directly, unknown scopes
     * fail with A102, and the requested operations must fit what the scope allows.
     */
    public static Row checkIsScopeCompatable(HandlerInfo handlerInfo) throws Exception {
        Row row = handlerInfo.getRow();
        
        AccountsDataObject.IAMOAuthClientScopes oauthScope = new AccountsDataObject.IAMOAuthClientScopes(row);
        // Internal scopes return before the scope is looked up, so the checks below never apply to
        // them.
        if (AccountsInternalConst.OAuthConstants.OAuthInternalScope.isInternalscope(oauthScope.getScopeId())) {
            return row;
        }
        DataObject dO = handlerInfo.getDataObject();
        Row oauthclientRow           = dO.getRow(RESOURCE.OAUTHCLIENT.sqlname(),row);        
        AccountsDataObject.IAMOAuthClient oauthClient   = new AccountsDataObject.IAMOAuthClient(oauthclientRow);
        boolean isApiKey = OAuthClientType.getClienType(oauthClient.getClientType()).isApiKeyBased();
        
        OAuthScope scope = OAuthScope.getOAuthScope(oauthScope.getScopeId());
        if(scope == null) {
            LOGGER.log(Level.WARNING, "Invalid scope passed {0}",new Object[] {oauthScope.getScopeId()});
            throw new ResourceException(ResourceException.ResourceErrorCode.A102);
        }
        else if(isApiKey && !(oauthScope.getScopeType()==4)){
            LOGGER.log(Level.WARNING, "Invalid api scope passed {0}.{1} ",new Object[] {scope.getAppName(),scope.getScopeName()});
            throw new ResourceException(ResourceException.ResourceErrorCode.A102);
        }
        // The row's allowed operations are checked against the scope's allowed operation type; a
        // mismatch fails with OA119.
        if(!OAuthScopeDetails.isOperationAllowed(scope.getAllowedOperationType(), oauthScope.getAllowedOperations())) {
            LOGGER.log(Level.WARNING, "Incompatable operatiion type passed {0}.{1}",new Object[] {scope.getAppName(),scope.getScopeName()});
            throw new IAMException(IAMErrorCode.OA119);
        }
        return row;    
    }
    
    /**
     * Writes an audit entry when a device token is accepted for a user whose recorded location
     * differs from this DC; failures are logged and the row is returned.
     */
    public static Row auditOAuthUserLocation(HandlerInfo handlerInfo) throws Exception {
        Row row = handlerInfo.getRow();
        try {
            IAMOAuthDeviceToken deviceToken = new IAMOAuthDeviceToken(row);
            if (deviceToken.getUserLocation() == null) {
                return row;
            }
            // The comparison ignores letter case; a token with no user location returned earlier
            // without auditing.
            if (!DCLUtil.getLocation().equalsIgnoreCase(deviceToken.getUserLocation())) {
                DataObject dO = handlerInfo.getDataObject();
                Row oauthclientRow = dO.getRow(RESOURCE.OAUTHCLIENT.sqlname(), row);
                AccountsDataObject.IAMOAuthClient oauthClient = new AccountsDataObject.IAMOAuthClient(oauthclientRow);
                OAuth2Util.auditOAuth("AaaServer", oauthClient.getClientZid(), oauthClient.getClientType(), null, null, handlerInfo.getURI().getRemoteIp(), deviceToken.getDeviceToken(),null, handlerInfo.getURI().getHeader("User-Agent"), OAuthAuditOpeation.CROSS_DC_DEVICE_TOKEN_ACCEPT, System.currentTimeMillis(), null , false);
            }
        }catch(Exception e) {
            LOGGER.log(Level.WARNING,"Exception while adding cross dc audit ", e);
        }
        return row;
    }
    
    /**
     * Deletes every access token issued from a refresh token when the row's active flag is 2;
     * other values leave access tokens in place, and failures are only logged.
     */
    public static void removeAllValidAccessToken(HandlerInfo handlerInfo) throws Exception {
        Row row = handlerInfo.getRow();
        try {
            AccountsDataObject.IAMOAuthRefreshToken refToken = new AccountsDataObject.IAMOAuthRefreshToken(row);
            String refreshToken = refToken.getRefreshToken();
            // The delete is criteria-based across the group derived from the token hash, with the
            // same constant client segment used by getAccessTokenCount.
            if (refToken.getIsActive() == 2) {
                OAuthAccessTokenURI tokenUri = OAuthResource.getOAuthAccessTokenURI(OAuth2Util.getOAuthGroupForAccessTokenHash(refreshToken), "_@DOUBLE_SLASH@").getQueryString().setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHACCESSTOKEN.REFRESH_TOKEN, refreshToken)).build();
                tokenUri.DELETE();
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while removing access tokens of refresh token", e);
        }
    }
    
    /**
     * Base64-encodes a mobile device's model and name and, on POST without a device id, assigns a
     * fresh unused id and exposes it through a URI attribute.
     */
    public static Row handelDeviceDetails(HandlerInfo handlerInfo) throws Exception {
        Row row = handlerInfo.getRow();
        try {
            IAMOAuthMobileUserDevice mobileDevice = new IAMOAuthMobileUserDevice(row);
            // The encoding is applied on every call, whatever the operation type.
            mobileDevice.setDeviceModel(CodecUtil.BASE64_ENCODE(mobileDevice.getDeviceModel().getBytes()));
            mobileDevice.setDeviceName(CodecUtil.BASE64_ENCODE(mobileDevice.getDeviceName().getBytes()));
            // Id assignment and the id format check run only for POST.
            if (handlerInfo.getOperationType() == Transferer.Method.POST) {
                if (mobileDevice.getDeviceId() == null) {
                    String dlocation = DCLUtil.getLocation();
                    if(dlocation == null) {
                        dlocation = DCLUtil.getParentLocation().getLocation();
                    }
                    dlocation = dlocation.toUpperCase();
                    String deviceId;
                    // Draws 19 random characters plus one checksum character from the DC letter,
                    // repeating while a device with that id already exists, so the assigned id is
                    // unused at the time of the check.
                    do {
                        deviceId = MailUtil.Generator.RandomCode.generate(19);
                        deviceId = deviceId + OAuth2Util.getCheckSumChar(deviceId.toUpperCase(), dlocation.charAt(0));
                    }while(OAuthDBUtil.getUserDevice(deviceId) != null);
                    
                    
                    mobileDevice.setDeviceId(deviceId);
                    // The attribute key is the DEVICE_ID JSON key, so the caller can return the id
                    // in its response.
                    if(handlerInfo.getURI() != null) {
                        handlerInfo.getURI().addAttribute(OAuthMobileSSOUtil.MobileDeviceDetails.DEVICE_ID.getJsonKey(), deviceId);
                    }
                } else if (!Pattern.matches("[a-zA-Z0-9]+",mobileDevice.getDeviceId())) {
                    LOGGER.log(Level.SEVERE,"Untrusted Device id found {0}",mobileDevice.getDeviceId());
                    throw new ResourceException(ResourceException.ResourceErrorCode.A103);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while base64 updating/adding ", e);
        }
        return row;
    }
    
    /**
     * Before a DC-detail row is stored, pushes the client to the named remote DC and stores the
     * row only when the remote side confirms; otherwise throws OA121.
     */
    public static Row handelPOSTCrossDcSync(HandlerInfo handlerInfo) throws Exception {
        Row row = handlerInfo.getRow();
        IAMOAuthDcDetails dcDetails = new IAMOAuthDcDetails(row);
        String dcLocation = dcDetails.getDcLocation();
        Collection<SystemResourceProto.DCLocation> locationsPossible = DCLUtil.getLocationList();
        boolean locationPresent = false;
        // The location must match a known DC location, ignoring case; an unknown location fails
        // with R103 before any remote call.
        for (SystemResourceProto.DCLocation loc : locationsPossible) {
            if (loc.getLocation().equalsIgnoreCase(dcLocation)) {
                locationPresent = true;
                break;
            }
        }
        if (!locationPresent) {
            throw new ResourceException(ResourceException.ResourceErrorCode.R103);
        }
        DataObject dO = handlerInfo.getDataObject();
        Row oauthclientRow = dO.getRow(RESOURCE.OAUTHCLIENT.sqlname(), row);
        AccountsDataObject.IAMOAuthClient oauthClient = new AccountsDataObject.IAMOAuthClient(oauthclientRow);
        String remoteAddr  = null;
        if(handlerInfo.getURI() != null) {
            remoteAddr = handlerInfo.getURI().getRemoteIp();
        }
        // The client's app group is derived from its id and passed along with the caller's IP.
        String result = addRemoteClient(oauthClient.getClientId(), dcLocation, OAuth2Util.getOAuthGroupForClientID(oauthClient.getClientId()),remoteAddr);
        if (Util.isValid(result)) {
            try {
                JSONObject res = new JSONObject(result);
                // A result field of "success" accepts the row directly.
                if ("success".equals(res.optString("result"))) {
                    return row;
                }
                // Otherwise the remote client record is fetched, and a client_id equal to this
                // client's id also accepts the row.
                String remoteResp = OAuthDCHandling.getRemoteClientSecret(oauthClient.getClientId(), dcLocation, OAuth2Util.getOAuthGroupForClientID(oauthClient.getClientId()));
                JSONObject remResp = new JSONObject(remoteResp);
                if (oauthClient.getClientId().equals(remResp.getString("client_id"))) {
                    return row;
                }
            } catch (JSONException e) {
                LOGGER.log(Level.SEVERE, "Exception while parsing json ", e);
            }
        }
        LOGGER.log(Level.INFO,"result received {0}",result);
        // Reached on an empty result, a non-success with a different remote client id, or a JSON
        // parse failure.
        throw new IAMException(IAMException.IAMErrorCode.OA121);
    }
    /**
     * Builds a copy of the client for a remote DC and posts it as JSON, returning the response
     * text, or "" when the client is not found or any step fails; the caller passes the client's
     * app group as the third argument, used both for the lookup and in the remote URL.
     */
    private static String addRemoteClient(String clientID, String location, String clientType ,String remoteAddr) {			
        String result = ""; //No i18n
        try {
            OAuthClient client = Util.oAuthInternalAPI.getOAuthClient(clientType, clientID, false);
            if (client == null) {
                return result;
            }
            List<OAuthClientScopes> sopeList = client.getOAuthClientScopesList();
            // The copy names this DC as primary, so the remote side records where the client came
            // from.
            OAuthClient.Builder remoteClient = OAuthClient.newBuilder().mergeFrom(client).setPrimaryDc(DCLUtil.getLocation());
            // DC details are cleared so the remote copy does not carry this DC's list of remote
            // locations.
            remoteClient.clearOAuthDcDetails();
            if (sopeList != null && !sopeList.isEmpty()) {
                int index = 0;
                for (OAuthClientScopes c : sopeList) {
                    String scopeID = c.getScopeId();
                    OAuthScope scope = OAuthScope.getOAuthScope(scopeID);
                    // Scope ids are rewritten to "app.scope" names; scopes of type 3, and ids with
                    // no known scope, keep their raw id.
                    String scopeshrt = scope != null && scope.getScopeType(  ) != 3 ? scope.getAppName(  ) + "." + scope.getScopeName(  ) : scopeID;
                    OAuthClientScopes.Builder buid = OAuthClientScopes.newBuilder().mergeFrom(c);
                    buid.setScopeId(scopeshrt);
                    remoteClient.setOAuthClientScopes(index, buid.build());
                    index++;
                }
            }
            String url = OAuthDCHandling.getDLOAuthUrl(location, clientID, clientType, OAuthDCHandling.DetailType.CLIENT.getDisplayName());
            // Scopes are replaced by index, keeping their order in the copy.
            return CSUtil.connectAndPostwithException(url, Representation.toJSONString(remoteClient.build()), remoteAddr,"application/json");
        } catch (ResourceException e) {
            LOGGER.log(Level.SEVERE, "Exception while adding Client: ", e);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while adding Client: ", e);
        }
        // Both catch branches only log, so the caller sees "" and treats it as a failed push.
        return result;
    }
    
    /**
     * When a DC-detail record is deleted, asks the remote DC to remove the client and throws OA121
     * unless it reports success.
     */
    public static void handelDELETECrossDcSync(HandlerInfo handlerInfo) throws Exception {
        OAuthDcDetails details = (OAuthDcDetails) handlerInfo.getMessage();
        try {
            JSONArray resultjArr = OAuthDCHandling.handleRemteDc(new OAuthDcDetails[] {details}, details.getParent().getClientId(), details.getParent().getOauthAppGroupId(), null, Transferer.Method.DELETE, OAuthDCHandling.DetailType.CLIENT);
            // Only the first result is checked; it must carry both "location" and "result", with
            // result "success".
            if (resultjArr.length()>0) {
                JSONObject res = resultjArr.getJSONObject(0);
                if(res != null && res.has("location") && res.has("result") && "success".equals(res.getString("result")) ) {
                    return;
                }
            }
            LOGGER.log(Level.SEVERE,"response received {0}",resultjArr);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE,"IO Exception ",e);
        }
        // Reached on an empty or failed result and after an IOException; other exceptions
        // propagate as thrown.
        throw new IAMException(IAMException.IAMErrorCode.OA121);
    }
    
    /**
     * Releases one device-code throttle count for the client and IP once a device token has a
     * verification status above zero; every failure is ignored.
     */
    public static void decrementCacheCount(HandlerInfo handlerInfo) throws Exception {
       Row row = handlerInfo.getRow();
       try {
            AccountsDataObject.IAMOAuthDeviceToken deviceToken = new AccountsDataObject.IAMOAuthDeviceToken(row);
            // Tokens at status zero or below leave the throttle count untouched.
            if (deviceToken.getVerificationStatus() > 0) {
                DataObject dO = handlerInfo.getDataObject();
                Row oauthclientRow = dO.getRow(RESOURCE.OAUTHCLIENT.sqlname(), row);
                AccountsDataObject.IAMOAuthClient oauthClient = new AccountsDataObject.IAMOAuthClient(oauthclientRow);
                String ip = "";
                URI uri = handlerInfo.getURI();
                // Without a URI the IP stays empty; for users in this DC the current request's
                // address is used, otherwise the REMOTE_USER_IP header, which carries the user's
                // IP across DCs.
                if (uri != null) {
                    if (DCLUtil.getLocation().equals(deviceToken.getUserLocation())) {
                        ip = URI.getCurrentRequest().getRemoteAddr();
                    } else {
                        ip = uri.getHeader("REMOTE_USER_IP");
                    }
                }
                // The decrement is keyed by the DEVICE_CODE request name, client id and IP.
                SecurityDOSThrottlerImpl.decrementCount(SecurityDOSThrottlerImpl.ThrottleRequestName.DEVICE_CODE, oauthClient.getClientId(), ip);
            }
        } catch (Exception e) {
        }   
    }
}
