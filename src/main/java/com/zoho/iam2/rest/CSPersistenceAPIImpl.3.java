package com.zoho.iam2.rest;
import com.adventnet.iam.EnterpriseDomain;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ISCScope;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.EnterpriseUtil;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.IPUtil;
import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.internal.oauth2.OAuthScope;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.photo.servlet.DownloadPhoto;
import com.zoho.resource.Criteria;
import com.zoho.resource.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import org.json.JSONObject;

public class CSPersistenceAPIImpl {

    private static final Logger LOGGER = Logger.getLogger(CSPersistenceAPIImpl.class.getName());

    private static Map<String, Pattern> oAuthClientCache = null;


    public static Map<Integer, ISCScope> iscScopeIDToScopeCache = null;
    public static Map<String, Map<String, ISCScope>> iscServiceScopeToScopeCache = null;
    private static Map<String, String> serviceNameVsAliasNameCache = null;

    private static void deletedTempPhotosFromCache(String id) {
        if (BeanProxy.isCacheEnabled()) {
            List<MemCacheKey> keys = new ArrayList(3);
            keys.add(MemCacheConstants.getPhotoKey(id, PhotoUtil.Size.TEMP.fileSizeType));
            keys.add(MemCacheConstants.getPhotoKey(id, PhotoUtil.Size.TEMPNORMAL.fileSizeType));
            keys.add(MemCacheConstants.getPhotoKeyForLastModifiedTime(id));
            MemCacheInternalUtil.clear(MemCacheConstants.PHOTO, keys);
        }
    }


    public static byte[] getPhoto(PhotoUtil.PhotoRequestInfo aInfo,PhotoUtil.Size aSize) throws IAMException {
        try {
            if (aSize == null) {
                aSize = aInfo.getSize();
            }
            return DownloadPhoto.download(new PhotoUtil.PhotoRequestInfo(aInfo.getOrgType(),aInfo.getZid(),aInfo.getType(),aSize));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    public static Long getPhotoTimestamp(PhotoUtil.PhotoRequestInfo aPhReqInfo) throws IAMException {
        try {
            PhotoUtil.PhotoInfo pInfo = PhotoUtil.getPhotoInfo(aPhReqInfo);
            // A stored modifiedTime of 0 means the photo was never modified, so the creation time
            // is used instead. -1 means there is no photo info, and it is also returned on any
            // failure.
            return pInfo == null ? -1l : pInfo.modifiedTime == 0 ? pInfo.createdTime : pInfo.modifiedTime;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            return -1L;
        }
    }
    
    public static synchronized void initISCScopeCache()throws IAMException{
        // The lazy build runs only when both maps are null, and clearISCCache nulls both together.
        // If the query returns no apps, both stay null, so the next call queries again.
        if(iscScopeIDToScopeCache == null && iscServiceScopeToScopeCache == null){
            Criteria authCriteria = new Criteria(AppResource.RESOURCE.SCOPE.INTERNAL, 0); // 0 - Auth Scope
            Criteria iscCriteira = new Criteria(AppResource.RESOURCE.SCOPE.INTERNAL, 1); // 1 - ISC Scope

            AppResourceProto.App[] apps =(AppResourceProto.App[])RestProtoUtil.getAllMessages(AppResource.getAppURI().addSubResource(AppResource.RESOURCE.SCOPE.table(), (authCriteria.or(iscCriteira))));
            if(apps != null && apps.length > 0){
                iscScopeIDToScopeCache = new HashMap();
                iscServiceScopeToScopeCache = new HashMap();
                for(AppResourceProto.App app:apps){
                    if(app.getScopeCount() > 0){
                        List<AppResourceProto.App.Scope> scopeList = app.getScopeList();
                        for(AppResourceProto.App.Scope scope:scopeList){
                            ISCScope iscScope = ProtoToZliteUtil.toISCScope(app.getAppId(), scope);
                            // The scope id arrives as a string and must parse as an integer. A
                            // value that doesn't parse stops the cache build with
                            // NumberFormatException.
                            iscScopeIDToScopeCache.put(Integer.parseInt(scope.getScopeId()), iscScope);
                            // Key is "<appId>_<internal>"; common service scopes are keyed under -1
                            String key = (app.getAppName().equalsIgnoreCase("ZohoCommonService") ? Integer.valueOf(-1) : app.getAppId())+"_"+scope.getInternal();
                            Map<String, ISCScope> serviceScopeCache=iscServiceScopeToScopeCache.get(key);
                            if(serviceScopeCache == null){
                                serviceScopeCache = new HashMap();
                                iscServiceScopeToScopeCache.put(key, serviceScopeCache);
                            }
                            serviceScopeCache.put(scope.getScope(), iscScope);
                        }
                    }
                }
            }
        }
    }

    public static List<ISCScope> getISCTicketScopes(String iscTicket) throws IAMException{
        // Only a ticket of exactly 32 characters is looked up. Any other length, or null, returns
        // null without a remote call.
        if(Util.isValid(iscTicket) && iscTicket.length() == 32){
            AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope[] its = (AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope[])RestProtoUtil.GETS(AgentResource.getISCTicketScopeURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", iscTicket));
            if(its != null && its.length > 0){
                List<ISCScope> iscScopes=new ArrayList(its.length);
                for(AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope it :its){
                    // Ticket scopes that aren't in the id cache are dropped silently. The returned
                    // list can be empty but never null once tickets are found.
                    ISCScope iscScope = getIDToISCScopeCache().get(it.getScopeId());
                    if(iscScope != null){
                        iscScopes.add(iscScope);
                    }
                }
                return iscScopes;
            }
        }
        return null;
    }


    public static List<EnterpriseDomain> getEnterpriseDomains() throws IAMException {

        AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret[] dvass = (AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret[]) RestProtoUtil.GETS(AgentResource.getDomainVsAuthSecretURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@"));
        if(dvass != null && dvass.length > 0){
            List<EnterpriseDomain> enterpriseDomains=new ArrayList(dvass.length);
            for(AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret dvas:dvass){
                enterpriseDomains.add(ProtoToZliteUtil.toEnterpriseDomain(dvas.getZaid(), dvas.getAccountName(), dvas.getAuthSecret()));
            }

            return enterpriseDomains;
        }

        return null;
    }

    public static boolean renewRole(AccountsProto.Account.Digest digest){
        try {
            String args=digest.getArgsData();
            JSONObject json = new JSONObject(args);
            String roleName = json.optString("roleName");
            String appName = json.optString("appName");
            String zuid = digest.getZid();
            // The new expiry is now plus the configured number of days, 90 by default. For
            // example, 90 days adds 7,776,000,000 ms.
            long expiryTime = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(((Integer)AccountsConfiguration.getConfigurationTyped("role.privilege.expiry.default.days", 90)).longValue());
            RestProtoUtil.PUT(AppResource.getUserSystemRolesURI(appName, roleName, zuid), AppResourceProto.App.AppSystemRole.UserSystemRoles.newBuilder().setExpiryTime(expiryTime).build());
            // The digest is deleted only after the role PUT succeeds. If either step fails, this
            // returns false, and the digest may remain for a retry.
            Accounts.getDigestURI("system",digest.getDigest()).DELETE();
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"@@@Exception during renew role for the Digest : "+digest,e);
            return false;
        }
    }

    public static EnterpriseDomain getEnterpriseDomain(String apiKeyOrDomainName, boolean isApi) throws IAMException {

        AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret dvas = null;
        if(isApi){
            dvas = (AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret) RestProtoUtil.GET(AgentResource.getDomainVsAuthSecretURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", apiKeyOrDomainName));
        }else{
            dvas = (AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret) RestProtoUtil.GET(AgentResource.getDomainVsAuthSecretURI("_@DOUBLE_SLASH@", apiKeyOrDomainName));
        }

        if(dvas == null){
            return null;
        }
        return ProtoToZliteUtil.toEnterpriseDomain(dvas.getZaid(), dvas.getAccountName(), dvas.getAuthSecret());
    }

    /**
     * Add new enterprise domain
     */
    public static boolean addEnterpriseDomain(String domainName,long ownerZUID,int edType,String serviceName,String[] fromIP,String[] toIP) throws IAMException {

        User ossAdmin = Util.USERAPI.getUser(ownerZUID);
        // An existing domain with this name, or an unknown owner, returns false without creating
        // anything.
        if(EnterpriseUtil.getEnterpriseDomain(domainName) == null && ossAdmin != null){

            // setAllowedAuthTypes is set to 128 for every new enterprise domain.
            AccountsProto.Account.AuthDomain.Builder atB = AccountsProto.Account.AuthDomain.newBuilder().setDomainName(domainName).setAllowedAuthTypes(128);
            for(int i=0; i < fromIP.length; i++){
                String fromIPAddress = fromIP[i];
                String toIPAddress = toIP[i];
                if(IAMUtil.isIP(fromIPAddress)){
                    if(!Util.isValid(toIPAddress)){
                        toIPAddress = fromIPAddress;
                    }else if(!IAMUtil.isIP(toIPAddress)){
                        continue;
                    }
                    long fromIpRangeInLong = IPUtil.IP_LONG(fromIPAddress);
                    long toIpRangeInLong = Util.isValid(toIPAddress) ? IPUtil.IP_LONG(toIPAddress) : -1;
                    if(toIpRangeInLong != -1 && fromIpRangeInLong > toIpRangeInLong){
                        throw new IAMException(IAMException.IAMErrorCode.IP102,"Invalid start range IP");
                    }
                    atB.addAuthorizedIp(AccountsProto.Account.AuthDomain.AuthorizedIp.newBuilder().setFromIp(fromIPAddress).setToIp(toIPAddress).build());
                }
            }

            AccountsProto.Account.AuthDomain.AuthSecret at = AccountsProto.Account.AuthDomain.AuthSecret.newBuilder().setAuthSecret("").setIsInternal(edType).setServiceName(serviceName).build();
            AccountsProto.Account.Domain domain = AccountsProto.Account.Domain.newBuilder().setDomain(domainName).setIsVerified(true).setIsPrimary(1).build();

            AccountsProto.Account account = AccountsProto.Account.newBuilder().addDomain(domain).setAccountName(domainName).setAccountType("ED").setParentZaid(RestProtoUtil.getZAID(ossAdmin)).setCreatedBy(ownerZUID+"").setIsEnabled(true).build();

            // The account must exist before its AuthDomain can be posted. Its zaid is read back
            // from the created resource's URI.
            URI uri=RestProtoUtil.POST(Accounts.getAccountURI(), account);
            String zaid=uri.getResourceInstance();
            RestProtoUtil.POST(Accounts.getAuthDomainURI(zaid), atB.addAuthSecret(at).build());
            EnterpriseUtil.clearEnterpriseCache();
            return true;
        }
        return false;
    }

    public static boolean updateEnterpriseDomain(String apiKey,String domainName,long ownerZUID,int edType, int status,String[] fromIPAddress,String[] toIPAddress) throws IAMException {
        try {
            EnterpriseDomain etrDomain = EnterpriseUtil.getEnterpriseDomainByApikey(apiKey);
            // An unknown api key or owner returns false rather than throwing.
            if(etrDomain == null || !Util.USERAPI.isValidZUID(ownerZUID)){
                return false;
            }

            String oldDomainName = etrDomain.getDomainName();

            AgentResourceProto.ZAID.AccountName an =(AgentResourceProto.ZAID.AccountName)  RestProtoUtil.GET(AgentResource.getAccountNameURI("_@DOUBLE_SLASH@", oldDomainName).addSubResource(AgentResource.RESOURCE.DOMAINVSAUTHSECRET.table(), new Criteria(AgentResource.RESOURCE.DOMAINVSAUTHSECRET.AUTH_SECRET, apiKey)));
            if(an != null && an.getDomainVsAuthSecretCount() > 0){

                String zaid= an.getZaid();

                // The account's createdBy is overwritten with the new owner. The status int
                // becomes the enabled flag.
                RestProtoUtil.PUT(Accounts.getAccountURI(zaid), AccountsProto.Account.newBuilder().setCreatedBy(ownerZUID + "").setIsEnabled(ProtoConverterUtil.toBoolean(status)).build());

                // Renaming a domain takes several steps in a fixed order: rename the Domain, drop
                // the old AccountName row, re-create it with the same auth secret merged from the
                // old row, then rename the AuthDomain. Every later call in this method addresses
                // the new domainName, so the AuthDomain rename has to finish first.
                if(!oldDomainName.equals(domainName)){

                    RestProtoUtil.PUT(Accounts.getDomainURI(zaid, oldDomainName), AccountsProto.Account.Domain.newBuilder().setDomain(domainName).build());

                    RestProtoUtil.DELETE(AgentResource.getAccountNameURI(zaid, oldDomainName));

                    AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret dvas =AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret.newBuilder().mergeFrom(an.getDomainVsAuthSecret(0)).setZaid(zaid).setAccountName(domainName).build();

                    AgentResourceProto.ZAID.AccountName newAccountName = AgentResourceProto.ZAID.AccountName.newBuilder().setAccountName(domainName).setZaid(zaid).addDomainVsAuthSecret(dvas).build();

                    RestProtoUtil.POST(AgentResource.getAccountNameURI(zaid), newAccountName);
                    RestProtoUtil.PUT(Accounts.getAuthDomainURI(zaid, oldDomainName), AccountsProto.Account.AuthDomain.newBuilder().setDomainName(domainName).build());


                }
                RestProtoUtil.PUT(Accounts.getAuthSecretURI(zaid, domainName, apiKey), AccountsProto.Account.AuthDomain.AuthSecret.newBuilder().setIsInternal(edType).build());
                // Existing authorized IPs are deleted before the new list is built. If the loop
                // below throws on an inverted range, the domain is left with no authorized IPs.
                RestProtoUtil.DELETE(Accounts.getAuthorizedIpURI(zaid, domainName));



                // The array is sized to fromIPAddress, but entries skipped by the loop below stay
                // null. Those null slots are posted as they are.
                AccountsProto.Account.AuthDomain.AuthorizedIp[] aips = new AccountsProto.Account.AuthDomain.AuthorizedIp[fromIPAddress.length];

                for(int i=0; i < fromIPAddress.length; i++){
                    String fromIP=fromIPAddress[i];
                    String toIP=toIPAddress[i];
                    if(IAMUtil.isIP(fromIP)){
                        if(!Util.isValid(toIP)){
                            toIP=fromIP;
                        }else if(!IAMUtil.isIP(toIP)){
                            continue;
                        }
                        long fromIpRangeInLong = IPUtil.IP_LONG(fromIP);
                        // This checks the whole toIPAddress array, not the current toIP. By this
                        // point toIP has already been replaced with fromIP when it was blank, so
                        // the range check still compares two real addresses.
                        long toIpRangeInLong = Util.isValid(toIPAddress) ? IPUtil.IP_LONG(toIP) : -1;
                        if(toIpRangeInLong != -1 && fromIpRangeInLong > toIpRangeInLong){
                            throw new IAMException(IAMException.IAMErrorCode.IP102,"Invalid start range IP");
                        }
                        aips[i] = AccountsProto.Account.AuthDomain.AuthorizedIp.newBuilder().setFromIp(fromIP).setToIp(toIP).build();
                    }
                }
                RestProtoUtil.POST(Accounts.getAuthorizedIpURI(zaid, domainName), aips);
                EnterpriseUtil.clearEnterpriseCache();
                return true;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, null, ex);
            throw new com.adventnet.iam.IAMException(IAMException.IAMErrorCode.Z101,ex);
        }
        return false;
    }

    /**
     * Delete enterprise domain
     */
    public static boolean deleteEnterpriseDomain(String domainName) throws IAMException {

        EnterpriseDomain etrDomain = EnterpriseUtil.getEnterpriseDomain(domainName);
        boolean deleted = false;
        if(etrDomain != null){
            try {
                String zaid=RestProtoUtil.getZAIDFromAccountName(domainName);
                if(zaid!=null){

                    // The account is disabled before its domain is removed, so it stays disabled
                    // even when the domain delete returns false.
                    RestProtoUtil.PUT(Accounts.getAccountURI(zaid),AccountsProto.Account.newBuilder().setIsEnabled(false).build());
                    deleted=RestProtoUtil.DELETE(Accounts.getDomainURI(zaid, domainName));

                }
            } catch (Exception ex) {
                LOGGER.log(Level.FINE, null, ex);
                throw new com.adventnet.iam.IAMException(IAMException.IAMErrorCode.Z101,ex);
            }
            // Memcache and local caches are cleared only after a successful delete. Both the
            // domain-name key and the api-key key are cleared, since lookups go by either.
            if(deleted){
                if(BeanProxy.isCacheEnabled()){
                    List<MemCacheKey> keys=new ArrayList(2);
                    keys.add(MemCacheConstants.getEnterpriseDomainKey(domainName));
                    keys.add(MemCacheConstants.getEnterpriseApiKey(etrDomain.getApiKey()));
                    MemCacheInternalUtil.clear(MemCacheConstants.ENTERPRISE, keys);
                }
                EnterpriseUtil.clearEnterpriseCache();
            }
        }
        return deleted;
    }

    public static void migrateUser(long ZUID) throws IAMException {

        String zuid = String.valueOf(ZUID);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
        if (Util.isValid(zaid)) {
            AccountsProto.Account.User usr = ProtoToZliteUtil.toUserWithAllSubResources(Accounts.getUserURI(zaid, zuid));
            if (usr == null) {
                throw new IAMException(IAMException.IAMErrorCode.Z101, "User is not in iamdb space");
            }
            // The user is re-created under a new personal account only if the delete in migration
            // mode succeeded. If the POST then fails, the user is gone from both accounts.
            if (RestProtoUtil.DELETE(Accounts.getUserURI(zaid, zuid).addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true"))) {
                // The new account is named after the user's first name.
                AccountsProto.Account.Builder aB = AccountsProto.Account.newBuilder().setAccountName(usr.getFirstName()).setIsEnabled(true).addUser(usr).setAccountType(AccountsConstants.AccountType.PERSONAL.toString());
                RestProtoUtil.POST(Accounts.getAccountURI().addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true"), aB.build());
            }
        } else {
            throw new IAMException(IAMException.IAMErrorCode.Z101, "zuid is not in system space");
        }
    }

    /**
     * clearCache resets the local caches together with those held by ProtoUtil, configurations and
     * mail templates. Each is rebuilt on its next use.
     */
    public static void clearCache(){
        oAuthClientCache = null;
        ProtoUtil.clearCache();
        com.zoho.accounts.internal.util.Util.clearConfigurations();
        serviceNameVsAliasNameCache = null;
        MailUtil.clearTemplateCache();
        clearISCCache();
        ProtoUtil.clearRolesCache();
    }
    
    public static void clearISCCache(){
        iscScopeIDToScopeCache = null;
        iscServiceScopeToScopeCache = null;
    }


    public static String generateISCTicket(long zuid,String scope,boolean internal,String ipAddress)throws IAMException{
        return ProtoUtil.generateISCTicket(null,zuid,scope, internal,ipAddress);
    }

    public static String generateISCTicket(long zuid,String[] iscScopes,String description,boolean internal, String ipAddress,String useragent, String referer)throws IAMException{
        return ProtoUtil.generateISCTicket(null,zuid,iscScopes, description,internal,ipAddress,useragent, referer);
    }

   

    public static void createISCScope(int serviceId,String scope,String description,int parentScopeID,int internal)throws IAMException{
        // A blank scope name is ignored without error. A duplicate scope for the same service and
        // internal value throws.
        if(Util.isValid(scope)){
            ISCScope isc=getISCScope(serviceId, scope, internal);
            if(isc != null) {
                throw new IAMException(IAMException.IAMErrorCode.Z101,"SCOPE EXISTS:"+scope);
            }
            String serviceName=ProtoUtil.getServiceName(serviceId);
            RestProtoUtil.POST(AppResource.getScopeURI(serviceName),AppResourceProto.App.Scope.newBuilder().setScope(scope).setDescription(description).setParentScopeId(parentScopeID+"").setInternal(internal).build());
        }
    }

    public static void updateISCScope(int serviceId,String currentScope,String newScope,String description,int parentScopeID,int internal) throws IAMException {
        // Both names must be non-blank, otherwise nothing happens. The existing scope is found by
        // currentScope and updated in place by its scope id.
        if(Util.isValid(currentScope) && Util.isValid(newScope)){
            ISCScope isc=getISCScope(serviceId, currentScope, internal);
            if(isc == null) {
                throw new IAMException(IAMException.IAMErrorCode.Z101,"SCOPE DOES NOT EXIST:"+currentScope);
            }
            String serviceName=ProtoUtil.getServiceName(serviceId);
            RestProtoUtil.PUT(AppResource.getScopeURI(serviceName,isc.scopeID),AppResourceProto.App.Scope.newBuilder().setDescription(description).setScope(newScope).setParentScopeId(parentScopeID+"").setInternal(internal).build());
        }
    }


    /**
     * Creates scope
     */
    public static String createScope(int serviceId,String scope,String description,int type,int isExposed,int allowedOperationType)throws IAMException{
        if(Util.isValid(scope)){
            Service app=Util.SERVICEAPI.getService(serviceId);
            // Whether this is an api-key scope decides which existing scope is checked for a
            // duplicate.
            boolean isApiKey = (AccountsInternalConst.ScopeType.APIKEY.getScopeAsInt() == type);
            OAuthScope scp=OAuthScope.getOAuthScope(app, scope, isApiKey);
            if(scp != null) {
                throw new IAMException(IAMException.IAMErrorCode.Z101,"SCOPE EXISTS:"+scope);
            }
            String serviceName=app.getServiceName();
            URI uri=RestProtoUtil.POST(AppResource.getScopeURI(serviceName),AppResourceProto.App.Scope.newBuilder().setScope(scope).setDescription(description).setInternal(type).setExposed(isExposed).setOperationType(allowedOperationType).build());
            // The new scope's id is returned, or null when the POST gives no URI or the scope name
            // is blank.
            return uri != null ? uri.getResourceInstance() : null;
        }
        return null;
    }
}
