/*
 * Extends ServiceAPI with service and role administration methods, most keyed by a service name
 * string and a few by an int service id. Nearly all return a boolean result and declare
 * IAMException; getRoleId and getRoleIds declare no checked exception. Two methods are marked
 * IAMProxy.ProxyThreadLocalStore.
 */
package com.adventnet.iam.api;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.PartnerAccount;
import com.adventnet.iam.Service;
import com.adventnet.iam.ServiceAPI;

public interface ServiceInternalAPI extends ServiceAPI
{
    public boolean addRole(String serviceName, String roleName, String description, boolean isDefaultRole) throws IAMException;
    /**
     * The long positional list mixes booleans, ints and Strings. updateService below repeats it in
     * the same order behind a leading int serviceId, so any change to one list has to be mirrored
     * in the other.
     */
    public boolean addService(String serviceName, String alias, String description, String pageheaderURL, String logoURL, boolean autoRegistration, boolean enableAgentCache, boolean securityIntegration, boolean trustedService, int dataLocation, String secret, int apikeyLimit, int ipLimit, int domainLimit, int userLimit, String contact, String trustScriptURL, int securityKeySize) throws IAMException;
    public boolean updateKeyStore(String serviceName, String keyStorePath, String keyStorePassword) throws IAMException;
    public boolean deleteService(String serviceName) throws IAMException;
    public boolean updateService(int serviceId, String serviceName, String alias, String description, String pageheaderURL, String logoURL, boolean autoRegistration, boolean enableAgentCache, boolean securityIntegration, boolean trustedService, int dataLocation, String secret, int apikeyLimit, int ipLimit, int domainLimit, int userLimit, String contact, String trustScriptURL, int securityKeySize)throws IAMException;
    public boolean changeDisplayName(String serviceName, String alias) throws IAMException;
    public boolean changeDescription(String serviceName, String description) throws IAMException;
    public boolean changeURL(String serviceName, String pageheaderURL) throws IAMException;
    public boolean changeHomePage(String serviceName, String logoURL) throws IAMException;
    public boolean allowRegistration(String serviceName, boolean autoRegistration) throws IAMException;
    public boolean enableAutoRegistration(String serviceName, boolean autoRegistration) throws IAMException;
    public boolean setPublic(String serviceName, boolean agentCache) throws IAMException;
    /**
     * Keyed by int service id with an int order value, unlike the name-keyed change methods above
     * it.
     */
    public boolean updateServiceOrder(int serviceId, int serviceOrder) throws IAMException;
    public boolean isAgentCacheEnabled(String serviceName) throws IAMException;
    public String getAccountsDeployment() throws IAMException;
    /**
     * Looked up by alias name and returns a Service object rather than a flag.
     */
    public Service getServiceByAliasName(String aliasName)throws IAMException;
    @IAMProxy.ProxyThreadLocalStore
    public PartnerAccount getPartnerAccount(String partnerType)throws IAMException;
    public String getIAM3AgentCacheExcludeResources(String serviceName, String resourceType) throws IAMException;
    public boolean isIAM3AgentCacheEnabled(String serviceName)throws IAMException;
    public String getIAM3AgentCacheExcludeResourceSpaces(String serviceName, String resourceType) throws IAMException;
    public boolean isAgentCacheEnabledForService(String serviceName) throws IAMException;
    /**
     * Returns a primitive int and declares no checked exception, so the signature offers neither
     * null nor an exception for an unknown role.
     */
    public int getRoleId(String roleName);
    /**
     * Takes an array of role names plus an int service id and returns a single String rather than
     * a collection.
     */
    @IAMProxy.ProxyThreadLocalStore
    public String getRoleIds(String[] roleNames, int serviceId);
}
