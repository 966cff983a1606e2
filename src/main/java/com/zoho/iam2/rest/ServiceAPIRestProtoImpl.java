/*
 * Implements ServiceInternalAPI on top of the REST proto resource layer. Service (App) records and
 * their configurations are created, changed and deleted through RestProtoUtil POST, PUT, POSTonPUT
 * and DELETE calls on AppResource URIs. Reads of services come from the static serviceCache map,
 * which initServices rebuilds from every App message when reinitServiceCache is called. Role reads
 * go either to Util's role cache or to a fetch of one app's system roles. Several methods build
 * agent cache exclusion strings by joining global and label-specific configuration values and then
 * removing allowed entries. A second static map, redisStreamConfigurations, is filled lazily and
 * reset on each reinitServiceCache.
 */
package com.zoho.iam2.rest;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.PartnerAccount;
import com.adventnet.iam.Role;
import com.adventnet.iam.Service;
import com.adventnet.iam.VO;
import com.adventnet.iam.VOMap;
import com.adventnet.iam.api.ServiceInternalAPI;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.PartnerAccountUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.RequestFirewall;
import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResource.AppSystemRoleURI;
import com.zoho.accounts.AppResource.AppURI;
import com.zoho.accounts.AppResource.CacheClusterURI;
import com.zoho.accounts.AppResource.RESOURCE;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.AppResourceProto.App;
import com.zoho.accounts.AppResourceProto.App.AppAllowedMethods;
import com.zoho.accounts.AppResourceProto.App.AppKeyStore;
import com.zoho.accounts.AppResourceProto.App.AppSystemRole;
import com.zoho.accounts.AppResourceProto.App.Builder;
import com.zoho.accounts.AppResourceProto.CacheCluster;
import com.zoho.accounts.IAMGeoDetails;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.internal.DeploymentSpecificConfiguration;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AccountsInternalConst.ServiceSpecificConfigurations;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.google.protobuf.Message;
import com.zoho.resource.Criteria;
import com.zoho.resource.RESTProperties;
import com.zoho.resource.ResourceException;
import com.zoho.resource.redis.ClusterTransferer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceAPIRestProtoImpl implements ServiceInternalAPI{
    
    private static final Logger LOGGER = Logger.getLogger(ServiceAPIRestProtoImpl.class.getName());
    // servicename, serviceinstance
    private static Map<String, Service> serviceCache = new HashMap<String, Service>(); // service name is of lower case
    
    /**
     * Posts a system role with the given name and description under the service's system role URI,
     * then clears the roles cache. It returns true whenever the POST does not throw.
     */
    @Override
    public boolean addRole(String serviceName, String rName, String rDesc, boolean def) throws IAMException {
         
        AppSystemRoleURI aruri = AppResource.getAppSystemRoleURI(serviceName);
        RestProtoUtil.POST(aruri, AppSystemRole.newBuilder().setSystemRoleName(rName).setDescription(rDesc).build());
        
        // Runs after the POST, so the next role lookup rebuilds the cache with the new role in it.
        ProtoUtil.clearRolesCache();
        return true;
    }
    
    /**
     * Stores a labelled public key for the service through POSTonPUT on a URI keyed by both
     * service and label. updateService uses the same call for configurations that may be absent or
     * already present, so this one method covers a new label and an existing one.
     */
    @Override
    public boolean updateKeyStore(String serviceName, String label, String key) throws IAMException {
        
        AppKeyStore appKeyStore = AppKeyStore.newBuilder().setLabel(label).setPublicKey(key).build();
        RestProtoUtil.POSTonPUT(AppResource.getAppKeyStoreURI(serviceName, label), appKeyStore);
        
        return true;
    }
    
    /**
     * Creates the App record first, then posts its configurations one at a time: org settings
     * derived from orgType and orgModel, the IAM login and token pair flags, and an internal
     * server entry when one is given. The listing order comes from getNextServiceOrder. For
     * example, a new service of type 2 added while three cached services already have type 2 gets
     * order 4.
     */
    @Override
    public boolean addService(String serviceName, String displayName, String serDesc, String url, String homePage, boolean allowRegistration, boolean autoRegistration, boolean isPublic, boolean isLoginNameNeeded, int serviceType, String roUrl, int orgModel, int orgType, int serviceOrgType, int appaccType, String app_code, String internalServer, int serviceValue) throws IAMException {
                
        Builder appBuilder = App.newBuilder().setDescription(serDesc)
                                            .setDisplayName(displayName)
                                            .setAppName(serviceName)
                                            .setDefaultSubDomain(url)
                                            .setAllowRegistration(allowRegistration)
                                            .setAutoRegistration(autoRegistration)
                                            .setListingEnabled(ProtoConverterUtil.booleanToInt(isPublic))
                                            .setServiceType(serviceType)
                                            .setListingOrder(getNextServiceOrder(serviceType))
                                            .setIsLoginnameRequired(isLoginNameNeeded)
                                            .setHomePage(homePage);        
        // roUrl and app_code are set only when Util.isValid accepts them; otherwise the builder
        // leaves those fields unset.
        if (Util.isValid(roUrl)) {
            appBuilder.setDefaultRoSubDomain(roUrl);
        }
        if (Util.isValid(app_code)) {
            appBuilder.setAppCode(app_code);
        }
        // serviceValue is mapped to a named Services constant. An unmapped value yields null, and
        // the service field is then left unset.
        AccountsInternalConst.Services service = AccountsInternalConst.Services.getService(serviceValue);
        if (service != null) {
            appBuilder.setService(service.name());
        }
        // Every configuration URI below is built from serviceName, so the configurations attach to
        // the app posted here.
        RestProtoUtil.POST(AppResource.getAppURI(), appBuilder.build());  
        
        boolean isSorg = false;
        boolean isAppAccount = false;
        // orgModel decides only single versus multiple. orgType decides which of the two flags,
        // service org and app account, apply; the combined type sets both.
        boolean isMultiAccount = orgModel == Service.OrgModel.MULTIPLE.getValue();
        // Types other than the three listed leave both flags false, so no soid or appaccount
        // configuration is written.
        switch (Service.OrgType.getType(orgType)) {
            case SERVICEORG :
                isSorg = true; break;
            case APPACCOUNT :
                isAppAccount = true; break;
            case APPACCOUNT_SERVICEORG :
                isSorg = true;
                isAppAccount = true; break;    
        }        
        
        if (isSorg) {
            // soid.service holds the org model as the literal multiple or single.
            String confValue = isMultiAccount ? "multiple" : "single";            
            RestProtoUtil.POST(AppResource.getConfigurationURI(serviceName, "soid.service"), App.Configuration.newBuilder().setConfigName("soid.service").setConfigValue(confValue).build());            
            // A value of -1 means no group type. Any other value goes through OrgType.valueOf, and
            // a null result writes nothing.
            if (serviceOrgType != -1) {
                AccountsConstants.OrgType sorgType = AccountsConstants.OrgType.valueOf(serviceOrgType, true, false);
                if (sorgType != null) {
                    RestProtoUtil.POST(AppResource.getConfigurationURI(serviceName, "soid.groupname"), App.Configuration.newBuilder().setConfigName("soid.groupname").setConfigValue(sorgType.name()).build());
                }
            }                        
        }
        
        if (isAppAccount){
            RestProtoUtil.POST(AppResource.getConfigurationURI(serviceName, "appaccount.enabled"), App.Configuration.newBuilder().setConfigName("appaccount.enabled").setConfigValue("true").build());
            
            // appaccount.type is written only for the multiple model, so a single-model app
            // account gets no type entry.
            if (isMultiAccount) {
                RestProtoUtil.POST(AppResource.getConfigurationURI(serviceName, "appaccount.type"), App.Configuration.newBuilder().setConfigName("appaccount.type").setConfigValue("multiple").build());
            }
            if (appaccType != -1) {
                // The lookup matches the service org branch except that the last valueOf argument
                // is true.
                AccountsConstants.OrgType sorgType = AccountsConstants.OrgType.valueOf(appaccType, true, true);
                if (sorgType != null) {
                    RestProtoUtil.POST(AppResource.getConfigurationURI(serviceName, "appaccount.groupname"),App.Configuration.newBuilder().setConfigName("appaccount.groupname").setConfigValue(sorgType.name()).build());
                }
            }            
        }
        // use.iam.login is posted on its own. The two token pair flags are sent together as one
        // message array to the configuration collection URI.
        RestProtoUtil.POST(AppResource.getConfigurationURI(serviceName, "use.iam.login"), App.Configuration.newBuilder().setConfigName("use.iam.login").setConfigValue("true").build());
        Message[] mList = {App.Configuration.newBuilder().setConfigName("enable.tokenpair").setConfigValue("true").build(),
                            App.Configuration.newBuilder().setConfigName("enable.tokenpair.api").setConfigValue("true").build()};
        RestProtoUtil.POST(AppResource.getConfigurationURI(serviceName), mList);
        if (Util.isValid(internalServer)) {
            // String.replace changes every occurrence of accounts. For example, accounts.internal
            // gives the read-only value accounts-ro.internal.
            String intRo = internalServer.replace("accounts", "accounts-ro");
            RestProtoUtil.POST(AppResource.getConfigurationURI(serviceName, "iam.internal.server"), App.Configuration.newBuilder().setConfigName("iam.internal.server").setConfigValue(internalServer).setConfigRoValue(intRo).build());
        }
        // Util.clearCache runs once, after all the writes above.
        Util.clearCache();
        return true;
    }

    /**
     * Counts cached services that have the given type and returns the count plus one; with no
     * matches the result is 1. The count is read from serviceCache, so it reflects the last
     * initServices rather than writes made since then. When updateService calls this, the service
     * being updated is itself counted if it is cached with that type.
     */
    private int getNextServiceOrder(int serviceType) throws IAMException {
        int count = 1;
        Collection<Service> values = getAllServices();        
        for(Service service : values) {
            if(service.getServiceType() == serviceType){
                count++;
            }            
        }
        return count;
    }
    
    /**
     * Returns true without making any call when the name is not in serviceCache. Otherwise it
     * returns the result of the REST DELETE on the app URI. serviceCache itself is not changed
     * here.
     */
    @Override
    public boolean deleteService(String serviceName) throws IAMException 
    {
        Service ser = getService(serviceName);
        if(ser == null) {
            return true;
        }
        return RestProtoUtil.DELETE(AppResource.getAppURI(serviceName));
    }
    
    /**
     * Returns the values view of the current map, not a copy. initServices replaces the map rather
     * than editing it, so a view taken earlier keeps reflecting the old map.
     */
    @Override
    public Collection<Service> getAllServices() 
    {
        try {
            return serviceCache.values();
        }catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            return null;
        }  
    }
    
    /**
     * Loads every App, converts each one to a Service, attaches its ISC public key, and builds a
     * new map keyed by lower-cased service name. The field is assigned only after the new map is
     * complete. If getAllMessages returns null, the method returns early and the previous cache is
     * kept.
     */
    private static synchronized void initServices() throws IAMException {        
        Map<String, Service> cacheMap = null;
        AppResourceProto.App[] apps = AppResourceProto.App[].class.cast(RestProtoUtil.getAllMessages(AppResource.getAppURI()));
        if(apps== null) {
            return ;
        }
        // The map is sized to the number of apps fetched, which is an upper bound on the number of
        // entries.
        cacheMap = new HashMap<String, Service>(apps.length);
        for(AppResourceProto.App app : apps) {
            Service s = ProtoToZliteUtil.toService(app);
            s = ProtoUtil.loadISCPublicKey(s, app.getAppName());
            // Services with id -1 are not cached, so neither getService overload can find them.
            if(s.getServiceId() != -1)
                cacheMap.put(s.getServiceName().toLowerCase(),s);
        }
        serviceCache = cacheMap;
    }
        
    /**
     * Resolves the id to a service name, fetches that app's system roles and converts each one. It
     * returns null for an unknown id, for no roles, or for an IAMException, which is logged first.
     * getRoleIds treats that null as no roles.
     */
    public Collection<Role> getRoles(int serviceId) {
        String serviceName = ProtoUtil.getServiceName(serviceId);
        if (Util.isValid(serviceName)) {
            try {
                AppSystemRole[] asrs = (AppResourceProto.App.AppSystemRole[])RestProtoUtil.GETS(AppResource.getAppSystemRoleURI(serviceName));
                if(asrs == null || asrs.length <= 0) {
                    return null;
                }
                Collection<Role> roles = new ArrayList<Role>(asrs.length);                
                for (AppSystemRole asr : asrs) {
                    // The app name passed to toRole comes from each role's parent record, not from
                    // the resolved serviceName.
                    Role role = ProtoToZliteUtil.toRole(asr.getParent().getAppName(), asr);
                    roles.add(role);
                }
                return roles;
            }catch (IAMException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                return null;
            }                             
        }
        return null;
    }
    
    /**
     * The role cache is keyed by the decimal string of the id, so id 42 is looked up under the key
     * 42. Any exception is logged as a warning and gives null.
     */
    @Override
    public Role getRole(int roleId) {
        try {
            LOGGER.log(Level.FINE, "Util.roleCache {0}", Util.getRoleCache());
            return Util.getRoleCache().get(String.valueOf(roleId));
        }catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
        }
        return null;
    }
    
    /**
     * Scans every cached role, across all services, for an exact case-sensitive name match. The
     * first match wins, and -1 is returned when none matches.
     */
    @Override
    public int getRoleId(String roleName) {
        Collection<Role> roleVOs = Util.getRoleCache().values();
        for (Role r : roleVOs) {
            if (r.getRoleName().equals(roleName)) {
                return r.getRoleId();
            }
        }
        return -1;
    }

    /**
     * Returns null for a null array and an empty string when the service has no roles. Otherwise
     * it returns the ids of matching roles joined by commas, in the order the service's roles are
     * returned rather than the order of the input array. For example, input {user, admin}, where
     * admin is id 7 and is returned first and user is id 9, gives 7,9.
     */
    @Override
    public String getRoleIds(String[] roles, int serviceId) {
        if (roles == null) {
            return null;
        }
        StringBuilder roleIds = new StringBuilder();
        Collection<Role> roleCollection = getRoles(serviceId);
        if (roleCollection == null) {
            return "";
        }
        List roleList = Arrays.asList(roles);
        for (Role role : roleCollection) {
            if (roleList.contains(role.getRoleName())) {
                roleIds.append(role.getRoleId());
                roleIds.append(',');
            }
        }
        // Removes the trailing comma; an empty builder is left as it is.
        int len = roleIds.length();
        if (len > 0) {
            roleIds.deleteCharAt(len - 1);
        }
        return roleIds.toString();
    }

    /**
     * Splits the input on commas, trims each part, skips parts for which getInt gives -1, and
     * joins the names of roles found in the cache with semicolons. For example, input 3, 5 with
     * only id 3 cached gives that role's name with no separator.
     */
    @Override
    public String getRoleNames(String roleIds) {
        if (roleIds == null || roleIds.isEmpty()) {
            return "";
        }
        String[] rs = roleIds.split(",");
        StringBuilder rolesSB = new StringBuilder();
        for (String rid : rs) {
            int roleId = IAMUtil.getInt(rid.trim());
            Role role = null;
            if(roleId != -1) {
                role = getRole(roleId);
            }
            if (role != null) {
                rolesSB.append(role.getRoleName()).append(";");
            }
        }
        // Removes the trailing semicolon, so a single name ends without one.
        int len = rolesSB.length();
        if (len > 0) {
            rolesSB.deleteCharAt(len - 1);
        }
        return rolesSB.toString();
    }

    /**
     * Fetches the App by id, merges the new field values over it and PUTs it back. It then
     * reconciles each configuration against the stored value: it writes only when the entry is
     * absent or different, and deletes entries the new org type no longer uses. It returns false
     * only when no App has that id.
     */
    @Override
    public boolean updateService(int serviceId, String serviceName, String displayName, String serDesc, String url, String homePage, boolean allowRegistration, boolean autoRegistration, boolean isPublic, boolean isLoginNameNeeded, int serviceType, String roUrl, int orgModel, int orgType, int serviceOrgType, int appAccOrgType, String app_code,String internalServer, int serviceValue) throws IAMException {
        
        AppURI auri = AppResource.getAppURI();
        // The APP_ID criterion filters the collection URI. The same URI, query included, is reused
        // for both the GET and the PUT.
        auri.setQueryString(auri.getQueryString().setCriteria(new Criteria(RESOURCE.APP.APP_ID,serviceId)));
        App app = App.class.cast(RestProtoUtil.GET(auri));
        
        if (app == null) {
            return false;
        }
        // mergeFrom keeps any field of the stored App that the setters below do not overwrite.
        Builder appBuilder = AppResourceProto.App.newBuilder().mergeFrom(app).setDescription(serDesc)
                                            .setDisplayName(displayName)
                                            .setAppName(serviceName)
                                            .setDefaultSubDomain(url)
                                            .setAllowRegistration(allowRegistration)
                                            .setAutoRegistration(autoRegistration)
                                            .setListingEnabled(ProtoConverterUtil.booleanToInt(isPublic))
                                            .setServiceType(serviceType)
                                            .setListingOrder(getNextServiceOrder(serviceType))
                                            .setIsLoginnameRequired(isLoginNameNeeded)
                                            .setHomePage(homePage);
                
        // Unlike addService, roUrl is applied whenever it is non-null rather than gated on
        // Util.isValid.
        if (roUrl != null) {
            appBuilder.setDefaultRoSubDomain(roUrl);
        }
        if (Util.isValid(app_code)) {
            appBuilder.setAppCode(app_code);
        }
        AccountsInternalConst.Services service = AccountsInternalConst.Services.getService(serviceValue);
        if (service != null) {
            appBuilder.setService(service.name());
        }
        RestProtoUtil.PUT(auri, appBuilder.build());         
        
        boolean isSorg = false;
        boolean isAppAccount = false;
        boolean isMultiAccount = orgModel == Service.OrgModel.MULTIPLE.getValue();
        // The same flag derivation as addService; types other than the three listed clear both
        // flags, which leads to the delete branches below.
        switch (Service.OrgType.getType(orgType)) {
            case SERVICEORG :
                isSorg = true; break;
            case APPACCOUNT :
                isAppAccount = true; break;
            case APPACCOUNT_SERVICEORG :
                isSorg = true;
                isAppAccount = true; break;    
        }
                
        // The stored soid.service entry is read before branching because it serves both for
        // comparison and to decide whether to delete.
        App.Configuration soidConf = App.Configuration.class.cast(RestProtoUtil.GET(AppResource.getConfigurationURI(serviceName, "soid.service")));        
        if (isSorg) {
            String confValue = isMultiAccount ? "multiple" : "single";            
            // For example, switching from single to multiple finds the stored single, sees it
            // differs from multiple and rewrites it. An unchanged value makes no call.
            if (soidConf == null || !confValue.equals(soidConf.getConfigValue())) {                
                RestProtoUtil.POSTonPUT(AppResource.getConfigurationURI(serviceName, "soid.service"), App.Configuration.newBuilder().setConfigName("soid.service").setConfigValue(confValue).build());
            }        
            // With serviceOrgType -1, an existing soid.groupname is deleted; with a valid type it
            // is written only if it differs from the stored name.
            App.Configuration soidTypeConf = App.Configuration.class.cast(RestProtoUtil.GET(AppResource.getConfigurationURI(serviceName, "soid.groupname")));            
            if (serviceOrgType != -1) {
                AccountsConstants.OrgType sorgType = AccountsConstants.OrgType.valueOf(serviceOrgType, true, false);
                if (sorgType != null) {                        
                    if (soidTypeConf == null || (soidTypeConf != null && !sorgType.name().equals(soidTypeConf.getConfigValue()))) {
                        RestProtoUtil.POSTonPUT(AppResource.getConfigurationURI(serviceName, "soid.groupname"), App.Configuration.newBuilder().setConfigName("soid.groupname").setConfigValue(sorgType.name()).build());
                    }
                }
            }
            else {
                if (soidTypeConf != null) {
                    RestProtoUtil.DELETE(AppResource.getConfigurationURI(serviceName, "soid.groupname"));
                }
            }                        
        }
        else if (soidConf != null) {
            // Leaving service org mode deletes both soid entries. The branch runs only when
            // soid.service was present.
            RestProtoUtil.DELETE(AppResource.getConfigurationURI(serviceName, "soid.service"));
            RestProtoUtil.DELETE(AppResource.getConfigurationURI(serviceName, "soid.groupname"));
        }
        
        // appaccount.enabled is reconciled the same way as soid.service: it is read first, then
        // written or deleted.
        App.Configuration appConf = App.Configuration.class.cast(RestProtoUtil.GET(AppResource.getConfigurationURI(serviceName, "appaccount.enabled")));
        if (isAppAccount) {
            if (appConf == null || !"true".equals(appConf.getConfigValue())) {
                RestProtoUtil.POSTonPUT(AppResource.getConfigurationURI(serviceName, "appaccount.enabled"), App.Configuration.newBuilder().setConfigName("appaccount.enabled").setConfigValue("true").build());
            }    
            App.Configuration appMultiConf = null;
            // appaccount.type is read only when appaccount.enabled already existed. For a newly
            // enabled app account appMultiConf stays null, so multiple is written whenever
            // isMultiAccount is true.
            if (appConf != null) {
                appMultiConf = App.Configuration.class.cast(RestProtoUtil.GET(AppResource.getConfigurationURI(serviceName, "appaccount.type")));
            }       
            // The stored value is compared ignoring case. When isMultiAccount is false this step
            // writes nothing.
            if (isMultiAccount && (appMultiConf == null || !"multiple".equalsIgnoreCase(appMultiConf.getConfigValue()))) {
                RestProtoUtil.POSTonPUT(AppResource.getConfigurationURI(serviceName, "appaccount.type"), App.Configuration.newBuilder().setConfigName("appaccount.type").setConfigValue("multiple").build());
            }
            // The group name follows the soid.groupname rule: it is written when it differs, and
            // deleted when appAccOrgType is -1.
            App.Configuration soidTypeConf = App.Configuration.class.cast(RestProtoUtil.GET(AppResource.getConfigurationURI(serviceName, "appaccount.groupname")));            
            if (appAccOrgType != -1) {
                AccountsConstants.OrgType sorgType = AccountsConstants.OrgType.valueOf(appAccOrgType, true, true);
                if (sorgType != null) {                        
                    if (soidTypeConf == null || (soidTypeConf != null && !sorgType.name().equals(soidTypeConf.getConfigValue()))) {
                        RestProtoUtil.POSTonPUT(AppResource.getConfigurationURI(serviceName, "appaccount.groupname"), App.Configuration.newBuilder().setConfigName("appaccount.groupname").setConfigValue(sorgType.name()).build());
                    }
                }
            }
            else {
                if (soidTypeConf != null) {
                    RestProtoUtil.DELETE(AppResource.getConfigurationURI(serviceName, "appaccount.groupname"));
                }
            }                        
        }
        else if (appConf != null) {
            // Leaving app account mode deletes the enabled, type and groupname entries together.
            RestProtoUtil.DELETE(AppResource.getConfigurationURI(serviceName, "appaccount.enabled"));
            RestProtoUtil.DELETE(AppResource.getConfigurationURI(serviceName, "appaccount.type"));
            RestProtoUtil.DELETE(AppResource.getConfigurationURI(serviceName, "appaccount.groupname"));
        }        
        App.Configuration conf = App.Configuration.class.cast(RestProtoUtil.GET(AppResource.getConfigurationURI(serviceName, "iam.internal.server")));
        // The internal server is written only when the argument is valid and differs from the
        // stored value. An invalid argument leaves any stored entry untouched, and the read-only
        // value is derived as in addService.
        if (Util.isValid(internalServer) && (conf == null || conf != null && !conf.getConfigValue().equals(internalServer))) {
            String intRo = internalServer.replace("accounts", "accounts-ro");                        
            RestProtoUtil.POSTonPUT(AppResource.getConfigurationURI(serviceName, "iam.internal.server"), App.Configuration.newBuilder().setConfigName("iam.internal.server").setConfigValue(internalServer).setConfigRoValue(intRo).build());                        
        }
        // Cached data is cleared once, after the App PUT and every configuration change.
        Util.clearCache();
        return true;
    }
        
    /**
     * The key is lower-cased to match the keys initServices stores, which makes the lookup
     * case-insensitive. A null name gives null.
     */
    @Override
    public Service getService(String serviceName) 
    {
        if(serviceName == null) {
            return null;
        }
        return serviceCache.get(serviceName.toLowerCase());
    }
    
    /**
     * Linear scan of the cached services that returns the first one with the id, or null.
     */
    @Override
    public Service getService(int serviceId) 
    {
        for(Service service : serviceCache.values()) {
            if(service.getServiceId() == serviceId) {
                return service;
            }
        }
        return null;
    }
    
    /**
     * PUTs an App carrying only the display name to the named app URI. Any exception, including an
     * IAMException from the PUT, is logged and rethrown as IAMException Z101 with the cause
     * attached.
     */
    @Override
    public boolean changeDisplayName(String serviceName, String displayName) throws IAMException {
        try {            
            RestProtoUtil.PUT(AppResource.getAppURI(serviceName), App.newBuilder().setDisplayName(displayName).build());
            return true;
        }catch(Exception e) {
            LOGGER.log(Level.WARNING, null, e);
            throw new IAMException(IAMException.IAMErrorCode.Z101,e);
        }
    }
    
    /**
     * Follows the changeDisplayName pattern, but for the description field only.
     */
    @Override
    public boolean changeDescription(String serviceName, String serDesc) throws IAMException 
    { 
        try{                       
            RestProtoUtil.PUT(AppResource.getAppURI(serviceName), App.newBuilder().setDescription(serDesc).build());
            return true;
        }catch(Exception e) {
            LOGGER.log(Level.WARNING, null, e);
            throw new IAMException(IAMException.IAMErrorCode.Z101,e);
        }
    }
    
    /**
     * Unlike the two setters above, failures from PUT propagate unwrapped. None of the
     * single-field setters below clears any cache.
     */
    @Override
    public boolean changeURL(String serviceName, String url) throws IAMException 
    {
        RestProtoUtil.PUT(AppResource.getAppURI(serviceName), App.newBuilder().setDefaultSubDomain(url).build());
        return true;
    }
    
    @Override
    public boolean changeHomePage(String serviceName, String homePage) throws IAMException 
    {
        RestProtoUtil.PUT(AppResource.getAppURI(serviceName), App.newBuilder().setHomePage(homePage).build());
        return true;
    }
    
    @Override
    public boolean allowRegistration(String serviceName, boolean allowRegistration) throws IAMException
    {     
        AppURI auri = AppResource.getAppURI(serviceName);
        App app = App.newBuilder().setAllowRegistration(allowRegistration).build();
        RestProtoUtil.PUT(auri, app);
        return true;
    }
    
    @Override
    public boolean enableAutoRegistration(String serviceName, boolean autoRegistration) throws IAMException
    { 
        AppURI auri = AppResource.getAppURI(serviceName);
        App app = App.newBuilder().setAutoRegistration(autoRegistration).build();
        RestProtoUtil.PUT(auri, app);
        return true;
    }
    
    /**
     * The boolean is stored as the integer listing flag through booleanToInt, the same conversion
     * addService and updateService use.
     */
    @Override
    public boolean setPublic(String serviceName, boolean isPublic) throws IAMException
    {
        AppURI auri = AppResource.getAppURI(serviceName);
        App app = App.newBuilder().setListingEnabled(ProtoConverterUtil.booleanToInt(isPublic)).build();
        RestProtoUtil.PUT(auri, app);
        return true;
    }
    
    /**
     * Returns a new list holding the cached services in the map's iteration order. Changes to the
     * list do not affect the cache.
     */
    @Override
    public ArrayList<Service> getAllServicesByOrder() {
        return new ArrayList<Service>(serviceCache.values());
    }
    
    /**
     * Builds a VO with one entry per ServiceSpecificConfigurations constant whose value for the
     * service is non-null, keyed by its config name. Null values are left out rather than stored.
     */
    public VO getSystemConfiguration(String serviceName) throws IAMException
    {
        Map<String, Object> systemConfs = new HashMap<String, Object>();
        ServiceSpecificConfigurations[] ssconfs = ServiceSpecificConfigurations.values();
        for(ServiceSpecificConfigurations ssconf : ssconfs) {
            Object value = ssconf.getValue(serviceName);
            if(value != null) {
                systemConfs.put(ssconf.getConfigName(), value);
            }
        }
        return new VO(systemConfs);
    }
    
    /**
     * Reads the service's configurations whose names appear in the request firewall pattern list.
     * If GETS returns null, each pattern name instead gets the global AccountsConfiguration value,
     * with a null default. An exception is logged, and whatever was collected so far is returned,
     * which may be an empty VO.
     */
    public VO getFriewallSystemConfiguration(String serviceName) throws IAMException 
    {
        HashMap serviceConfigurations =  new HashMap();
        try {
            // The IN comparator matches any name in the firewall list, converted to an array for
            // the criteria.
            Criteria criteria = new Criteria(RESOURCE.CONFIGURATION.CONFIG_NAME, Criteria.Comparator.IN, RequestFirewall.REQUEST_FIREWALL_PATTERN_NAMES_LIST.toArray());
            App.Configuration serviceSystemConfigs[] = AppResource.getConfigurationURI(serviceName).getQueryString().setCriteria(criteria).build().GETS();
            
            if(serviceSystemConfigs != null) {
                for(App.Configuration config : serviceSystemConfigs) {
                    serviceConfigurations.put(config.getConfigName(), config.getConfigValue());
                }
            }
            else {
                for(String key:RequestFirewall.REQUEST_FIREWALL_PATTERN_NAMES_LIST) {
                    serviceConfigurations.put(key, AccountsConfiguration.getConfiguration(key, null));
                }
            }
        }
        catch(Exception e) {
            LOGGER.log(Level.WARNING, " Exception occurred while getting Service level configuration ",e.getMessage());
        }
        return new VO(serviceConfigurations);
    }
    
    public boolean isTrustedIP(String ipAddress) throws IAMException
    {
        return Util.isAdminIP( ipAddress);
    }
    
    /**
     * Resolves the service name through the cached service with that id, then PUTs an App carrying
     * only the listing order.
     */
    @Override
    public boolean updateServiceOrder(int serviceId, int serviceOrder) throws IAMException {
        String serviceName = getService(serviceId).getServiceName();
        if(serviceName == null){
            return false;
        }
        AppURI auri = AppResource.getAppURI(serviceName);
        App app = App.newBuilder().setListingOrder(serviceOrder).build();
        RestProtoUtil.PUT(auri, app);
        return true;        
    }    
    /**
     * A read-through cache. A cached VO that is not the cache's null marker is returned directly.
     * Otherwise the account is loaded through PartnerAccountUtil and stored under the same key
     * when bean caching is enabled.
     */
    @Override
    public PartnerAccount getPartnerAccount(String domainNameOrPartnerID)
    {        
        VO vo = MemCacheUtil.getVO(MemCacheConstants.ORG, MemCacheConstants.getPartnerAccountKey(domainNameOrPartnerID));
        if(vo != null && ! MemCacheUtil.isNullValue(vo))
        {
            return (PartnerAccount)vo;
        }
        PartnerAccount pacc = PartnerAccountUtil.getPartnerAccount(domainNameOrPartnerID);
        if(BeanProxy.isCacheEnabled())
        {
            MemCacheInternalUtil.put(MemCacheConstants.ORG, MemCacheConstants.getPartnerAccountKey(domainNameOrPartnerID), pacc);
        }
        return pacc;
    }
    
    /**
     * Always returns false; the per-service setting is read by isAgentCacheEnabledForService
     * instead.
     */
    @Override
    public boolean isAgentCacheEnabled(String serviceName) throws IAMException
     {
         return false;
     }
     
     /**
      * The requested name is the cluster name followed by a deployment suffix and a per-cluster
      * read-only mode suffix, both defaulting to empty. For example, cluster c with deployment
      * suffix -x and no read-only suffix requests c-x, together with its node and range
      * subresources. A ResourceException is passed to throwIAMException; if that call returns,
      * null is returned.
      */
     @Override
     public CacheCluster getCacheCluster(String clusterName, String serviceName) throws IAMException
     {
         CacheCluster cache = null;
         try {
            String cachepoolSuffix = DeploymentSpecificConfiguration.getConfiguration("cachepool_suffix","");
            String roModeSuffix = AccountsConfiguration.getConfiguration("ro_mode_pool_suffix_"+clusterName,"");
            CacheClusterURI uri = AppResource.getCacheClusterURI(clusterName+cachepoolSuffix+roModeSuffix);
            uri.addSubResource(RESOURCE.CLUSTERNODE.table());
            uri.addSubResource(RESOURCE.NODERANGE.table());            
            
            cache = uri.GET();
        } catch (ResourceException e) {
              com.zoho.accounts.internal.util.Util.throwIAMException(e);
        }
         return cache;
     }
    
    public Collection<Service> _getAllServices() 
    {
        return getAllServices();
    }
    
    /**
     * Builds a pipe-separated list of excluded methods. An invalid or DUMMY label gets the global
     * value alone. Otherwise the global and label values are joined with a pipe, and entries
     * matching the label's allow pattern are removed.
     */
    public String getAgentCacheExcludeMethods(String serviceName, String labelName) throws IAMException {
         String excludeMethods = AccountsConfiguration.getConfigurationValue("agentcache.exclude.methods");
         if (!IAMUtil.isValid(labelName) || "DUMMY".equalsIgnoreCase(labelName)) {
             return excludeMethods;
         }         
         String cname = "agentcache.exclude.methods"+"."+labelName;
         String excludeMethodsForLabel = AccountsConfiguration.getConfigurationValue(cname);                  
         // When there is no global value, only the label value is used.
         excludeMethods = (excludeMethods == null ? excludeMethodsForLabel : excludeMethods+"|"+excludeMethodsForLabel);                  

         String allowConfName = "agentcache.allow.methods"+"."+labelName;
         String allowMethods = AccountsConfiguration.getConfigurationValue(allowConfName);         

         // Without an allow pattern nothing is filtered, and the joined list is returned as it is.
         if (excludeMethods == null || allowMethods == null) {             
             return excludeMethods;
         }       
         StringBuilder sb = new StringBuilder();
         // String.matches requires the whole entry to match, so allowMethods acts as a full-match
         // regex. For example, exclude a|b|c with allow a|c leaves b.
         String[] apis = excludeMethods.split("\\|");
         for (String api : apis) {
             if (!api.matches(allowMethods)) {
                 sb.append(api).append("|");
             }
         }                  
         String value = sb.toString();
         if (value.endsWith("|")) {
             value = value.substring(0, value.length()-1);
         }
         // If every entry was allowed, the filtered result is empty and the unfiltered list is
         // returned instead.
         if (Util.isValid(value)) {
             return value;
         }
         return excludeMethods;
     }

    /**
     * Reads the IS_AGENT_CACHE_ENABLED service-specific value and unboxes it as a boolean.
     */
    @Override
    public boolean isAgentCacheEnabledForService(String serviceName) throws IAMException {
        return (boolean) ServiceSpecificConfigurations.IS_AGENT_CACHE_ENABLED.getValue(serviceName);        
    }

    /**
     * Builds a comma-separated list of excluded resources. It starts from the global value, or,
     * when that is absent, from the REST properties exclude array, then appends the label-specific
     * excludes and removes resources in the label's allow list by exact match. If filtering leaves
     * nothing, the unfiltered list is returned.
     */
    @Override
    public String getIAM3AgentCacheExcludeResources(String serviceName, String labelName) throws IAMException {
       String excludedResources = AccountsConfiguration.getConfiguration("redis.exclude.resources.comma", null);
       if(excludedResources == null) {
           RESTProperties rp = RESTProperties.getInstance(RESTProperties.getDefaultRestContext());
           if (rp != null && rp.getExcludeResourcesArray() != null && !rp.getExcludeResourcesArray().isEmpty()) {
               excludedResources = "";
               // Each entry is followed by a comma, so the array [a, b] gives a,b with a trailing
               // comma.
               for (String res : rp.getExcludeResourcesArray()) {
                   excludedResources += res + ",";
               }
           }
       }
       
       if (!IAMUtil.isValid(labelName) || "DUMMY".equalsIgnoreCase(labelName)) {
           return excludedResources;
       }
       
       String labelspecificExcludes = AccountsConfiguration.getConfigurationValue("iam3.agentcache.exclude.resources"+"."+labelName);
       if(labelspecificExcludes != null) {
           excludedResources = (excludedResources == null ? labelspecificExcludes : excludedResources+","+labelspecificExcludes);
       }
       String allowResources = AccountsConfiguration.getConfigurationValue("iam3.agentcache.allow.resources"+"."+labelName);         
       
       if(excludedResources == null || allowResources == null) {
           return excludedResources;
       }
       
       StringBuilder sb = new StringBuilder();
       List<String> allowedResources = Arrays.asList(allowResources.split(","));
       // split drops trailing empty strings, so a trailing comma adds no empty entry. For example,
       // a,b, with allow b gives a.
       for(String resource: excludedResources.split(",")) {
           if(!allowedResources.contains(resource)){
               sb.append(resource).append(",");
           }
       }
       String value = sb.toString();
       if (value.endsWith(",")) {
           value = value.substring(0, value.length()-1);
       }
       if (Util.isValid(value)) {
           return value;
       }
       return excludedResources;       
    }
     
   /**
    * True only when the cluster transferer is enabled, AaaServer's iam3.agentcache.enabled is
    * exactly true, and the service's own setting is true ignoring case. The service setting
    * defaults to the global iam3.agentcache.defaultstatus. A null service name gives false.
    */
   @Override
   public boolean isIAM3AgentCacheEnabled(String serviceName) throws IAMException {
        if(serviceName != null) {
            boolean isEnabled = ClusterTransferer.isEnabled();
            boolean isAgentCacheEnabled = "true".equals(AppConfiguration.getConfiguration("AaaServer", "iam3.agentcache.enabled", "false"));
            String defaultStatus = AccountsConfiguration.getConfiguration("iam3.agentcache.defaultstatus", "false");
            isEnabled = isEnabled && isAgentCacheEnabled && "true".equalsIgnoreCase(AppConfiguration.getConfiguration(serviceName, "iam3.agentcache.enabled", defaultStatus));
            return isEnabled;
        }
        return false;   
   }

    public Collection<Role> getAllRoles() {
        return Util.getRoleCache().values();
    }
   

    /**
     * Joins the global resource-space pattern with the label-specific pattern using a pipe; an
     * invalid or DUMMY label gets the global value alone. Unlike the resources variant, no allow
     * list is removed here.
     */
    @Override
    public String getIAM3AgentCacheExcludeResourceSpaces(String serviceName, String labelName) throws IAMException {
       String excludedResources = AccountsConfiguration.getConfiguration("redis.exclude.resourcespace.pattern", "");
       if(excludedResources == null) {
           RESTProperties rp = RESTProperties.getInstance(RESTProperties.getDefaultRestContext());
           if (rp != null && rp.getExcludeListPattern() != null) {
               excludedResources = rp.getExcludeListPattern();
           }
       }
       if (!IAMUtil.isValid(labelName) || "DUMMY".equalsIgnoreCase(labelName)) {
           return excludedResources;
       }
       String labelspecificExcludes = AccountsConfiguration.getConfigurationValue("iam3.agentcache.exclude.resourcespace"+"."+labelName);
       if(labelspecificExcludes != null) {
           excludedResources = (excludedResources == null ? labelspecificExcludes : excludedResources+"|"+labelspecificExcludes);
       }
       
       return excludedResources;
    }
   
    @Override
    public String getAccountsDeployment() {
        return DeploymentSpecificConfiguration.getDeployment();
    }
   
    /**
     * Reloads serviceCache and resets redisStreamConfigurations so the next stream lookup fetches
     * again. If initServices throws, the exception is logged and redisStreamConfigurations keeps
     * its old value.
     */
    public static void reinitServiceCache() {
        try {
            initServices();
            redisStreamConfigurations = null;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while initialising service cache", e);
        }
    }
    
    /**
     * Sets the key on the cached Service object in place, so any holder of that instance sees the
     * new key. An unknown name does nothing, and an exception such as one from a null name is
     * logged.
     */
    public static void updatePublicKey(String servicename, String publicKey) {
        try {
            Service service = serviceCache.get(servicename.toLowerCase());
            if (service != null) {
                service.setPublicKey(publicKey);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
        }
    }

    /**
     * Writes key with the given value for the service only when the entry is absent or differs
     * ignoring case, adding the ignore.rac attribute to the request. It returns false after
     * logging an IAMException, and true otherwise.
     */
    public boolean updateAccountsBuildLabelofService(String serviceName, String key, String value) throws IAMException {
        try {
            App.Configuration agentBuildTag = App.Configuration.class.cast(RestProtoUtil.GET(AppResource.getConfigurationURI(serviceName, key)));
            if (agentBuildTag == null || !agentBuildTag.getConfigValue().equalsIgnoreCase(value)) {
                App.Configuration confProto = App.Configuration.newBuilder()
                    .setConfigName(key)
                    .setConfigValue(value)
                    .build();
                RestProtoUtil.POSTonPUT(AppResource.getConfigurationURI(serviceName, key).addAttribute("ignore.rac","true"), confProto);
            }
        } catch (IAMException ex) {
            LOGGER.log(Level.WARNING, "Exception while updating label info", ex);
            return false;
        }
        return true;
    }

    /**
     * Finds the org service name: by type when orgType is not -1, otherwise from the current
     * service's app account org type. That service's roles, with their operations subresource, are
     * converted with flag 1. The development mode block below may add the current service's roles
     * with flag 0.
     */
    public Collection<Role> getAllServiceRoles(String currentServiceName, int orgType) throws IAMException {
        String orgSerName = null;
        if (orgType != -1) {            
            orgSerName = ProtoUtil.getServiceNameByType(orgType);
        }
        else {
            AccountsConstants.OrgType ot = AccountsConstants.OrgType.getAppAccountOrgType(currentServiceName);
            if (ot != null) {
                orgSerName = ot.getServiceName();
            }
        }
        Collection<Role> reRoles = new ArrayList<>();
        // Without an org service name no org roles are fetched, though development roles can still
        // be added.
        if(orgSerName != null) {
            AppResourceProto.App.Role[] roles = AppResourceProto.App.Role[].class.cast(RestProtoUtil.GETS(AppResource.getRoleURI(orgSerName).addSubResource(RESOURCE.APPROLEOPERATIONS.table())));
            if (roles != null) {
                for(AppResourceProto.App.Role r: roles) {
                    Role ir = ProtoToZliteUtil.toRole(r, 1);
                    if(ir != null) {
                        reRoles.add(ir);
                    }
                }
            }
        }
        // In common development mode the current service's own roles are added unless it is the
        // org service itself. A null result from GETS here adds no roles.
        if(currentServiceName != null && !currentServiceName.equalsIgnoreCase(orgSerName)
                        && "true".equals(AccountsConfiguration.getConfiguration("is.common.development.mode","false")) ) {
            AppResourceProto.App.Role[] devRoles = AppResourceProto.App.Role[].class.cast(RestProtoUtil.GETS(AppResource.getRoleURI(currentServiceName).addSubResource(RESOURCE.APPROLEOPERATIONS.table())));
            if (devRoles != null) {
                for(AppResourceProto.App.Role r: devRoles) {
                    Role ir = ProtoToZliteUtil.toRole(r, 0);
                    if(ir != null) {
                        reRoles.add(ir);
                    }
                }
            }
        }
        // An empty collection is returned as null, so callers see null when no roles were found.
        return reRoles.isEmpty() ? null : reRoles;
    }
    
    /**
     * Checks that the service is cached, ignoring case, then fetches the key store entry using the
     * name as passed. It returns null for invalid arguments, an uncached service or a missing key.
     */
    public String getServicePublicKey(String serviceName, String keyLabel) throws IAMException {
        if(IAMUtil.isValid(serviceName) && IAMUtil.isValid(keyLabel)) {
            Service serv = serviceCache.get(serviceName.toLowerCase());
            if(serv != null) {
                AppKeyStore aks = AppKeyStore.class.cast(RestProtoUtil.GET(AppResource.getAppKeyStoreURI(serviceName, keyLabel)));
                if(aks != null) {
                    return aks.getPublicKey();
                }
            }
        }  
        return null;
    }
    
    /**
     * Picks a geo list by type. The default branch leaves object null, so null is returned. The
     * cast is checked at runtime only against the raw ArrayList type.
     */
    public ArrayList<VO> _getGeoCodeDetailsData(String lang,IAMGeoDetails.GEOType type) {
        Object object = null;
        switch(type) {
            case ALL_TIMEZONES :    object=Util.getAllTimeZoneDetailsList(lang);
                                    break;
            case COMPRESSED_TIMEZONES :    object=Util.getCompressedTimeZoneDetailsList(lang);
                                    break;
            case COUNTRIES :    object=Util.getCountryDetailsList(lang);
                                    break;
            case LANGUAGES :    object=Util.getLanguageDetails();
                                    break;
            default   :
                break;
        }
        return (ArrayList<VO>) object;
    }
    
    /**
     * Case-insensitive linear scan of the alias names of every service from Util.SERVICEAPI. An
     * invalid name gives null.
     */
    @Override
    public Service getServiceByAliasName(String servicename) throws IAMException 
    {
        if(IAMUtil.isValid(servicename)){
            Collection<Service> allServices = Util.SERVICEAPI.getAllServices();
            for(Service service : allServices)
            {
                if(servicename.equalsIgnoreCase(service.getAliasName()))
                {
                    return service;
                }
            }
        }
        return null;
    }
    
    /**
     * Builds the URI from the cached service's own name rather than the argument. It returns null
     * when the service is not cached or when no allowed methods come back; otherwise it returns a
     * fixed-size list backed by the fetched array.
     */
    @Override
    public List<App.AppAllowedMethods> _getAppAllowedMethods(String serviceName) throws IAMException {
        Service service = serviceCache.get(serviceName.toLowerCase());
        if (service != null) {
            AppAllowedMethods[] appAllowedMethods = AppResourceProto.App.AppAllowedMethods[].class.cast(RestProtoUtil.getAllMessages(AppResource.getAppAllowedMethodsURI(service.getServiceName())));
            if (appAllowedMethods != null) {               
                return Arrays.asList(appAllowedMethods);
            }
        }
        return null;
    }
    
     /**
      * Copies each AaaServer configuration into a new message holding only the name and the value
      * from checkConfigValue, so any other fields are dropped. A ResourceException is passed to
      * throwIAMException; if that call returns, null is returned.
      */
     public ArrayList<App.Configuration> getAccountsConfigurations() throws IAMException 
     {
         try {
             App.Configuration[] confs=App.Configuration[].class.cast(AppResource.getConfigurationURI("AaaServer").GETS());
             if (confs == null) {
                 return null;
             }
             ArrayList<App.Configuration> serviceConfigurations=new ArrayList<>(confs.length);         
             for(App.Configuration conf : confs) {
               App.Configuration config=  App.Configuration.newBuilder().setConfigName(conf.getConfigName()).setConfigValue(AppConfiguration.checkConfigValue(conf)).build();
               serviceConfigurations.add(config);
             }        
             return serviceConfigurations;
         } catch (ResourceException e) {            
            com.zoho.accounts.internal.util.Util.throwIAMException(e);
            return null;
        }
        
     }
     
    public String getL7IPsConfiguration() throws IAMException
    {
        return AccountsConfiguration.getConfigurationValue("lb.ssl.remote.ips");
    }

    /**
     * Returns null when the service has no messaging.patterns configuration.
     */
    public String getRedisMessagingPatterns(String serviceName) throws IAMException
    {
        App.Configuration appconfig = AppConfiguration.getInstance(serviceName).getConfiguration("messaging.patterns");
        return appconfig == null ? null : appconfig.getConfigValue();
    }
    
    /**
     * Maps a lower-cased app name to that app's redis.streams.size configurations. Null means not
     * yet loaded, and reinitServiceCache resets it to null.
     */
    private static VOMap<VOMap<String>> redisStreamConfigurations = null;

    /**
     * Fetches every app with its redis.streams.size configuration subresource and skips apps that
     * have none. The field is assigned even when the map is empty, so an empty result is kept
     * until the next reset. On a ResourceException the failure is logged, the field stays null,
     * and the next call tries again.
     */
    public VOMap<VOMap<String>> _getAllStreamConfigurations() throws IAMException {
        VOMap<VOMap<String>> temp = new VOMap<>();
        if (redisStreamConfigurations == null) {
            try {
                Criteria crit = new Criteria(RESOURCE.CONFIGURATION.CONFIG_NAME, "redis.streams.size");
                App[] apps = App[].class.cast(AppResource.getAppURI().addSubResource(RESOURCE.CONFIGURATION.table(), crit).GETS());

                if (apps != null && apps.length > 0) {
                    for (App app : apps) {
                        String appName = app.getAppName().toLowerCase();
                        if (app.getConfigurationCount() > 0) {
                            temp.put(appName, new VOMap<String>());
                            for (com.zoho.accounts.AppResourceProto.App.Configuration conf : app.getConfigurationList()) {
                                temp.get(appName).put(conf.getConfigName(), AppConfiguration.checkConfigValue(conf));
                            }
                        }
                    }
                }
                redisStreamConfigurations = temp;
            } catch (ResourceException e) {
                LOGGER.log(Level.WARNING, "Exception when fetching service confs", e);
            }
        }
        return redisStreamConfigurations;
    }

    /**
     * Loads the stream configurations on first use. An invalid name, an unknown service or a
     * missing config all yield defaultValue.
     */
    public String getRedisStreamConfiguration(String serviceName, String configName, String defaultValue) throws IAMException {        
        if (IAMUtil.isValid(serviceName)) {
            if (redisStreamConfigurations == null) {
                redisStreamConfigurations = _getAllStreamConfigurations();
            }
            // Keys are lowercased app names, so the service name is lowercased before lookup.
            if (redisStreamConfigurations != null && redisStreamConfigurations.containsKey(serviceName.toLowerCase())) {
                // A stored null value also falls back to defaultValue.
                String val = redisStreamConfigurations.get(serviceName.toLowerCase()).get(configName);
                return val == null ? defaultValue : val;
            }
        }
        return defaultValue;
    }   
}
