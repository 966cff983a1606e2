/*
 * Declares the base lookups that ServiceAPI extends: services by name or id, roles, a trusted-IP
 * check and Redis stream configuration.
 */
package com.adventnet.iam;

import java.util.Collection;

public interface ServiceAPIAgentCache {
    public Collection<Service> getAllServices();

    public Service getService(String name);

    public Service getService(int serviceId);

    public String getRoleNames(String name);

    public Role getRole(int roleId);

    public boolean isTrustedIP(String ip) throws IAMException;
    
    public String getRedisStreamConfiguration(String serviceName, String streamName, String platform) throws IAMException;
}
