/*
 * Declares the service-catalog operations layered on the ServiceAPIAgentCache lookups: listing
 * services and roles, reading system, firewall, L7 IP, cache-cluster, stream and messaging
 * configuration, geo-code data and allowed app methods, and updating a service's build label or
 * fetching its public key. Most methods report failure through IAMException; getRoles and
 * getCacheCluster carry the ProxyThreadLocalStore marker.
 */
package com.adventnet.iam;

import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.IAMGeoDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public interface ServiceAPI extends ServiceAPIAgentCache{

    public Collection<Service> _getAllServices();

    @IAMProxy.ProxyThreadLocalStore
    public Collection<Role> getRoles(int serviceId);

    /**
     * Returns a concrete ArrayList, giving callers indexed access, where getAllServices only
     * promises a Collection.
     */
    public ArrayList<Service> getAllServicesByOrder();

    public VO getSystemConfiguration(String name) throws IAMException;

    public ArrayList<AppResourceProto.App.Configuration> getAccountsConfigurations() throws IAMException;

    public String getL7IPsConfiguration() throws IAMException;
    
    @IAMProxy.ProxyThreadLocalStore
    public AppResourceProto.CacheCluster getCacheCluster(String name, String platform) throws IAMException;

    public String getAgentCacheExcludeMethods(String serviceName, String carbonVersion) throws IAMException;

    public Collection<Role> getAllRoles();

    public boolean updateAccountsBuildLabelofService(String serviceName, String buildLabel, String targetVersion) throws IAMException;

    public String getServicePublicKey( String serviceName, String targetVersion ) throws IAMException;

    public ArrayList<VO> _getGeoCodeDetailsData(String ip,IAMGeoDetails.GEOType geoType);
    
    public Collection<Role> getAllServiceRoles(String serviceName, int serviceType) throws IAMException;

    public VO getFriewallSystemConfiguration(String name) throws IAMException;
    
    public List<AppResourceProto.App.AppAllowedMethods> _getAppAllowedMethods(String serviceName) throws IAMException;
    
    public String getRedisMessagingPatterns(String serviceName) throws IAMException;
    
    /**
     * Outer map entries are themselves VOMaps of strings.
     */
    public VOMap<VOMap<String>> _getAllStreamConfigurations() throws IAMException;
}
