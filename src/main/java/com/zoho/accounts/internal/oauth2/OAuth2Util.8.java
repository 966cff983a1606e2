package com.zoho.accounts.internal.oauth2;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsInternalProto;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AuditResourceProto;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.internal.AccountAuditQueue;
import com.zoho.accounts.internal.AccountsService;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.OAuthParams;
import com.zoho.accounts.internal.OAuthResponse;
import com.zoho.accounts.internal.ScopeDetails;
import com.zoho.accounts.internal.audit.WriteAuditToKafka;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.data.DBUtil;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.util.logs.LogsRequestThreadlocal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OAuth2Util {

    static final Logger LOGGER = Logger.getLogger(OAuth2Util.class.getName());


    /**
     * Checks whether the user has a refresh token having exactly the requested scopes.
     */
    public static boolean  getRefrestTokenForGivenScope(OAuthParams params, String zuid) throws ResourceException, OAuthException, IAMException {

        List<ScopeDetails> oauthscopes = OAuthScope.getasScopeDetails(params.getScopesDetail());

        // The same IN criteria filters both the tokens and their scope sub-resource, so a token's
        // scope list holds only requested scopes. The exact-count comparison below relies on that.
        Criteria scopeCrt = new Criteria(OAuthResource.RESOURCE.OAUTHREFRESHTOKENSCOPES.SCOPE_ID, Criteria.Comparator.IN, getScoeIds(oauthscopes));

        OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken[] tokens = (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken[]) OAuthResource.getOAuthRefreshTokenURI(params.getOAuthClientObject().getParent().getOauthAppGroupId(), params.getClientId()).getQueryString()
                .setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHREFRESHTOKEN.USER_ZID, zuid).and(scopeCrt))
                .addSubResource(OAuthResource.RESOURCE.OAUTHREFRESHTOKENSCOPES.table(), scopeCrt)
                .build().GETS();

        Map<String, ScopeDetails> scpMap = getScopeDetailsMap(oauthscopes);

        if (tokens != null) {
            for (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken token : tokens) {
                // A token matches only if its scope count equals the requested count and every
                // scope it holds is requested with the same allowed operations. The count check
                // together with the per-scope check rules out both missing and extra scopes,
                // provided the requested ids are distinct.
                if (token.getOAuthRefreshTokenScopesCount() == oauthscopes.size()) {
                    boolean isAllscopes = true;
                    for (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenScopes scope : token.getOAuthRefreshTokenScopesList()) {
                        // The scope must be present and its operations bitmask must be equal, not
                        // merely a superset.
                        if (!(scpMap.containsKey(scope.getScopeId()) && scpMap.get(scope.getScopeId()).getOperationsAsInt() == scope.getAllowedOperations())) {
                            isAllscopes = false;
                            break;
                        }
                    }
                    if (isAllscopes) {
                        return true;
                    }
                }
            }

        }
        return false;
    }


    /**
     * A later entry with the same scope id replaces an earlier one.
     */
    private static Map<String, ScopeDetails> getScopeDetailsMap(List<ScopeDetails> scopesDetail) {

        Map<String, ScopeDetails> scopeMap = new HashMap<>();

        for (ScopeDetails sc : scopesDetail) {
            scopeMap.put(sc.getScopeID(), sc);
        }
        return scopeMap;
    }


    /**
     * Scope ids are kept in input order; duplicates are not removed.
     */
    private static String[] getScoeIds(List<ScopeDetails> list) {
        List<String> scopeIds = new ArrayList<>();
        for (ScopeDetails sc : list) {
            scopeIds.add(sc.getScopeID());
        }
        return scopeIds.toArray(new String[scopeIds.size()]);
    }



    public static OAuthResourceProto.OAuthKeys[] getAllCertificate() throws ResourceException {
       return OAuthResource.getOAuthKeysURI().GETS();
    }

    public static void auditOAuthValidate(String appName, String cZid, int cType, String userzid, String zaid,
            String ipAddress, String token, String parentToken, String uAgent, long validatedTime, boolean isclientPortal,
            AccountsInternalConst.OAuthConstants.OAuthAuditOpeation auditOp) {

        try {
            auditOAuth(appName, cZid, cType, userzid, zaid, ipAddress, token, parentToken , uAgent,  auditOp, validatedTime, null,isclientPortal);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception Occurred while app account member auditing :: {0} - Czid :: {1}  - zid :: {2}", new Object[]{ex, cZid, userzid});
        }
    }


    /**
     * The client type defaults to -1, the app client id to null, client portal to false and idp to
     * -1.
     */
    public static void auditOAuth(String appName, String cZid, String userzid, String zaid,
            String ipAddress, String token, String parentToken, String uAgent, AccountsInternalConst.OAuthConstants.OAuthAuditOpeation operation, long validatedTime) {

        auditOAuth(appName, cZid, -1, userzid, zaid, ipAddress, token, parentToken , uAgent, operation, validatedTime, null,false,-1);
    }



    public static void auditOAuth(String appName, String cZid, int clientType, String userzid, String zaid,
            String ipAddress, String token, String parentToken, String uAgent, AccountsInternalConst.OAuthConstants.OAuthAuditOpeation operation, long validatedTime,String appClientID) {

        auditOAuth(appName, cZid, clientType, userzid, zaid, ipAddress, token, parentToken, uAgent, operation, validatedTime, appClientID, false,-1);

    }



    public static void auditOAuth(String appName, String cZid, int clientType, String userzid, String zaid,
                                  String ipAddress, String token, String parentToken, String uAgent, AccountsInternalConst.OAuthConstants.OAuthAuditOpeation operation, long validatedTime,String appClientID,boolean isclientportal) {

        auditOAuth(appName, cZid, clientType, userzid, zaid, ipAddress, token, parentToken, uAgent, operation, validatedTime, appClientID, isclientportal,-1);

    }


    public static void auditOAuth(String appName, String cZid, int clientType, String userzid, String zaid,
            String ipAddress, String token, String parentToken, String uAgent, AccountsInternalConst.OAuthConstants.OAuthAuditOpeation operation, long validatedTime,String appClientID,boolean isclientportal,int idp) {

        // Failures are logged and swallowed, so auditing never breaks the calling OAuth flow.
        try {
            String threadId = LogsRequestThreadlocal.getRequestID();

            // The request id is prefixed so the stored user agent can be tied to the request log,
            // and the result is then limited to 240 characters. Kafka gets the bare agent, also
            // limited to 240.
            String userAgent = threadId + "_ua_" + uAgent;
            userAgent = Util.getUserAgent(userAgent, 240);

        	AuditResourceProto.OAuthAuditTemplate.Builder oauthBuilder = AuditResourceProto.OAuthAuditTemplate.newBuilder()
                .setAppId(com.adventnet.iam.internal.Util.getServiceId(appName))
                .setClientZid(cZid)
                .setZid(userzid)
                .setIpAddress(ipAddress)
                .setTokenDigest(token)
                .setUserAgent(userAgent)
                .setOperationId(operation.getAsInt())
                .setAddedTime(validatedTime);
        	if (Util.isValid(zaid)) {
            	oauthBuilder.setZaid(zaid);
            }
            // The parent token digest is never recorded for VALIADTE_ACCESS audits.
            if (Util.isValid(parentToken) && operation != AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.VALIADTE_ACCESS) {
            	oauthBuilder.setParentTokenDigest(parentToken);
            }
            
            // The MySQL audit is skipped when the service id is in the exclude list, or when
            // validate auditing is switched off and this is a validate operation.
            if(!(AccountsConfiguration.OAUTH_AUDIT_EXCLUDE_SERVICES.checkCommaSpearatedList(Integer.toString(oauthBuilder.getAppId()), false) || (AccountsConfiguration.AUDIT_OAUTH_EXCLUDE_VALIDATE_MYSQL.toBooleanValue() && oauthBuilder.getOperationId() == AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.VALIADTE_ACCESS.getAsInt())) ) {
            	AccountAuditQueue.enQueueOAuthAudit(oauthBuilder.build());
            }
        	else {
        		LOGGER.log(Level.FINE, "Skipping oauth audit Mysql") ;
        	}
            
            String zlHost = IAMUtil.getCurrentRequest() != null ? IAMUtil.getCurrentRequest().getRemoteAddr() : null;

            // The Kafka audit is skipped only for validate operations, either from an excluded
            // service or from an excluded client type. Every other operation is always sent.
            if((AccountsConfiguration.OAUTH_AUDIT_KAFKA_EXCLUDE_SERVICES.checkCommaSpearatedList(Integer.toString(oauthBuilder.getAppId()), false) && (oauthBuilder.getOperationId() == AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.VALIADTE_ACCESS.getAsInt())) || (AccountsConfiguration.AUDIT_OAUTH_EXCLUDE_INTERNAL_VALIDATE.checkCommaSpearatedList(String.valueOf(clientType), false) && (oauthBuilder.getOperationId() == AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.VALIADTE_ACCESS.getAsInt())) ) {
        		LOGGER.log(Level.FINE, "Skipping oauth audit Kafka") ;
            }
            else {
                WriteAuditToKafka.enqOAuthApiAudit(zaid, userzid, appName, cZid, clientType, operation.getAsInt(), ipAddress, token, parentToken, threadId , appClientID, Util.getUserAgent(uAgent, 240), validatedTime, isclientportal,zlHost,idp);
            }
        	
        	// Usage stats get the request-prefixed user agent, not the raw one.
        	if (operation.updateUsage()) {
                // If the audit captures user access to client, update access stats
                auditOAuthAccess(userzid, zaid, cZid, validatedTime, ipAddress, appName, userAgent);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception Occurred while app account member auditing :: {0} - Czid :: {1}  - zid :: {2}", new Object[]{ex, cZid, userzid});
        }
    }



    /**
     * Minimum gap between usage updates: 1,800,000 ms, that is 30 minutes.
     */
    private static int authOAuthUsageAuditIntervalTimeInMS = 1800000; // 30 mins by default
    public static final long LOGIN_DEVICE_TIMEOUT = 60;

    public static void auditOAuthAccess(String userZid, String zaid, String clientZid, long validatedTime, String ipAddress, String serviceName, String userAgent) {

        // A configuration switch turns off usage tracking entirely.
        if("true".equals(AccountsConfiguration.getConfiguration("disable.oauth.clientusage.timeupdate", "false"))) {
            return;
        }
        boolean isFineLevelLoggerEnabled = LOGGER.isLoggable(Level.FINE);
        try {
            String sqlQuery = CSUtil.getStatement("oauth.usagetime.insert.update");
            // Without the configured statement there is nothing to run, so the call returns
            // silently apart from a warning.
            if (!Util.isValid(sqlQuery)) {
                LOGGER.log(Level.WARNING, "ISCTicketUsage: Could not find SQL query to update iscTicket usage time");
                return;
            }
            
            long tokenPreviuosAccessedTime = -1;
            
            if (BeanProxy.isCacheEnabled()) {
                String tokenPreviuosAccessedTimeStr = MemCacheUtil.get(MemCacheConstants.OAUTH, MemCacheConstants.getOauthTokenTicketLastAccessedTimeKey(clientZid, userZid));
                if(tokenPreviuosAccessedTimeStr != null ) {
                    // A cached null marker is read as "no earlier access" (-1); any other value is
                    // parsed as epoch milliseconds.
                    tokenPreviuosAccessedTime = (MemCacheUtil.isNullValue(tokenPreviuosAccessedTimeStr)) ? -1 : IAMUtil.getLong(tokenPreviuosAccessedTimeStr);
                    if(isFineLevelLoggerEnabled) LOGGER.log(Level.FINE,  "OAUTHUsage: client last accessed time is present in memcache. clientZid is {0}, userZid is {1}, serviceName is {2}, lastAccessTime is {3}, currentAccessingTime is {4}", new Object[] {clientZid, userZid, serviceName, new Date(tokenPreviuosAccessedTime), new Date(validatedTime)});
                }
                else {
                    if(isFineLevelLoggerEnabled) LOGGER.log(Level.FINE,  "OAUTHUsage: client last accessed time is not present in memcache. clientZid is {0}, userZid is {1}, serviceName is {2}", new Object[] {clientZid, userZid, serviceName});
                }
            }
            else {
                // Without the cache, the last access time comes from the usage resource. A stored
                // time of 0 or less counts as never accessed.
                AccountsInternalProto.OAuthTokenUsage oauthUage = AccountsInternal.getOAuthTokenUsageURI("_@DOUBLE_SLASH@").getQueryString()
                        .setCriteria(new Criteria(AccountsInternal.RESOURCE.OAUTHTOKENUSAGE.CLIENT_ID, clientZid).and(new Criteria(AccountsInternal.RESOURCE.OAUTHTOKENUSAGE.USER_ID, userZid)))
                        .build().GET();
                
                if(oauthUage!=null) {
                    tokenPreviuosAccessedTime = (oauthUage.getClientAccessedTime()>0) ? oauthUage.getClientAccessedTime() : -1;  
                    if(isFineLevelLoggerEnabled) LOGGER.log(Level.FINE,  "OAUTHUsage: client last accessed time is present in DB. clientZid is {0}, userZid is {1}, iscScope is {2}, lastAccessTime is {3}, currentAccessingTime is {4}", new Object[] {clientZid, userZid, serviceName, new Date(tokenPreviuosAccessedTime), new Date(validatedTime)});
                }
                else { if(isFineLevelLoggerEnabled) LOGGER.log(Level.FINE,  "OAUTHUsage: client last accessed time is not present in DB. clientZid is {0}, userZid is {1}, serviceName is {2}", new Object[] {clientZid, userZid, serviceName}); }
            }
                
            // Throttle: the usage row is rewritten at most once per interval per client and user.
            // With no earlier time recorded, the previous time is -1, so the difference is
            // validatedTime + 1 and the update goes ahead. Example: previous 1,000,000 ms and
            // validated 2,000,000 ms gives a difference of 1,000,000, which is under 1,800,000, so
            // nothing is written.
            if( (validatedTime - tokenPreviuosAccessedTime) < authOAuthUsageAuditIntervalTimeInMS) {
                if(isFineLevelLoggerEnabled) LOGGER.log(Level.FINE,  "OAUTHUsage: Not updated. Trying to update last accessed time before the time interval. clientZid is {0}, userZid is {1}, previousAccessedTime is {2}, currentAccessingTime is {3}", new Object[] {clientZid, userZid, new Date(tokenPreviuosAccessedTime), new Date(validatedTime)});
                return;
            }
            
            // The approval time stays -1 when there is no zaid, no grant, or the grant lookup
            // fails; a failed lookup does not stop the usage update.
            long clientApprovedTime = -1;
            if(Util.isValid(zaid)) {
                try {    
                    AccountsProto.Account.User.OAuthAccessGrant grnt = Accounts.getOAuthAccessGrantURI(zaid, userZid, clientZid).GET();
                    if(grnt != null) { clientApprovedTime = grnt.getCreatedTime(); }
                }
                catch(Exception e) {
                    LOGGER.log(Level.WARNING, "Exception occurred while getting access grant. clientZid is {0}, userZid is {1}, zaid is {2}", new Object[]{clientZid, userZid, zaid });
                    LOGGER.log(Level.WARNING, null, e);
                }
            }
            
            int updatedRow = DBUtil.getDataSourceBean(AccountsService.Space.IAMSUB.getDefaultValue()).executeUpdate(sqlQuery, new Object[]{clientZid, userZid, clientApprovedTime, ipAddress, validatedTime, userAgent});
            if(isFineLevelLoggerEnabled) LOGGER.log(Level.FINE,  "OAUTHUsage: UPDATED. clientZid is {0}, userZid is {1}, serviceName is {2}, lastAccessTime is {3}, currentAccessingTime is {4}, result is {5}", new Object[] {clientZid, userZid, serviceName, new Date(tokenPreviuosAccessedTime), new Date(validatedTime), updatedRow});

            // The cache is written only after the SQL update returns, so a failed update throws
            // first and leaves the cached time alone, and the next call retries.
            if (BeanProxy.isCacheEnabled()) {
                // updating memcache after updating mysql...
                MemCacheInternalUtil.putString(MemCacheConstants.OAUTH, MemCacheConstants.getOauthTokenTicketLastAccessedTimeKey(clientZid, userZid), String.valueOf(validatedTime));
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occurred while updating OAUTHUsage stats. clientZid is {0}, userZid is {1}, zaid is {2}", new Object[]{clientZid, userZid, zaid });
            LOGGER.log(Level.WARNING, null, e);
        }
    }



    public static String getTokenHash(String originalToken,boolean onErrorreturnOriginal) {

        if (!Util.isValid(originalToken)) {
            return originalToken;
        }
        // Tokens are split on dots. With two parts, both are hashed together. With three parts,
        // the first part is kept in clear as a prefix and only the last two are hashed. For
        // example, "a.b.c" becomes "a." followed by the sha512 hex of b and c.
        String[] token = originalToken.split("\\.");

        // Any other part count, or a codec failure, returns the original token if
        // onErrorreturnOriginal is set and null otherwise. Null or invalid input is returned
        // unchanged.
        String tokenHash = onErrorreturnOriginal ? originalToken:null;

        if (token.length == 2) {
            try {
               tokenHash =  CodecUtil.sha512Hex(new String[]{token[0],token[1]});
            } catch (Exception e) {
                LOGGER.log(Level.WARNING,"Codec exception ",e);
            }
        }
        else if (token.length == 3) {
            try {
               tokenHash =  token[0]+"."+CodecUtil.sha512Hex(new String[]{token[1],token[2]});
            }
            catch (Exception e) {
                LOGGER.log(Level.WARNING,"Codec exception ",e);
            }
        }

        return tokenHash;
    }

    
    public static OAuthResponse generateDeviceCode(OAuthParams oauthParams) throws ResourceException, IAMException{

        OAuthResponse response = new OAuthResponse();

        // Parameters are validated only once. A validation error is returned in the response as
        // its error code rather than thrown.
        if(!oauthParams.isValidated()) {
            try {
                oauthParams.validateParams();
            }
            catch (OAuthException e) {
                response.setErrorMessage(e.getErrorCode());
                return response;
            }
        }

        List<OAuthScopeDetails> scopedtails ;

        try {
            scopedtails= oauthParams.getScopesDetail();
        } catch (OAuthException e) {
            response.setErrorMessage(OAuthException.OAuthErrorCode.invalid_scope);
            return response;
        }

        // A null scope list is reported as invalid_scope, the same as when the scope lookup
        // throws.
        if (scopedtails != null) {

            generateDeviceCode(oauthParams.getClientId(), scopedtails, oauthParams.getGrantType(), oauthParams.getAccessType(), response,oauthParams);

            // The device code expires after 300,000 ms, that is five minutes.
            response.setExpires(Long.valueOf(300 * 1000).intValue());
            response.setTokenType(AccountsInternalConst.OAuthConstants.OAuthTokenType.authorization_code);
        }
        else{
            response.setErrorMessage(OAuthException.OAuthErrorCode.invalid_scope);
        }
        return response;
    }

}
