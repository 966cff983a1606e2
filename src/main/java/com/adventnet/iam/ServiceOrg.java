/*
 * Represents a service organization as an AppService whose zid is the ZSOID. initialize rewrites
 * the incoming map before the base class reads it, and getData adds ZSOID and IS_ENABLED back.
 * Members, domains and properties come from IAMProxy's service-org API keyed by org type and
 * ZSOID. Domains and properties are fetched once and cached in this object, while members are
 * fetched on every call.
 */
package com.adventnet.iam;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceOrg extends AppService {

    private static final Logger LOGGER = Logger.getLogger(ServiceOrg.class.getName());
    private boolean isDomainsInitialized = false;
    private List<ServiceOrgDomain> domains = null;
    private boolean isPropertiesInitialized = false;
    private VO properties = null;

    public ServiceOrg() {

    }

    /**
     * Builds a four-entry map and runs only initialize, which then fills ZID from the ZSOID entry.
     */
    public ServiceOrg(long zsoid, String name, int orgType, boolean isEnabled) {
        Map<String, Object> map = new HashMap<>(4);
        map.put("ZSOID", zsoid);
        map.put("ORG_NAME", name);
        map.put("ORG_TYPE", orgType);
        map.put("IS_ENABLED", isEnabled);
        initialize(map);
    }

    public ServiceOrg(Map<String, Object> map) {
        super(map);
        initialize(map);
    }

    @Override
    public void initialize(Map<String, Object> map) {
        // Writes into the caller's map, so a shared map is changed and an unmodifiable one throws
        // UnsupportedOperationException.
        if (!map.containsKey("ZID")) {
            map.put("ZID", getString(map.get("ZSOID")));
        }
        // IS_APP=true for AppAccount
        map.put("IS_APP", false);
        // If Constructor is created with boolean
        if (!map.containsKey("ACCOUNT_STATUS")) {
            boolean enabled = getBoolean(map, "IS_ENABLED", true);
            // IS_ENABLED defaults to true, so an absent flag gives status 1 and false gives 0; an
            // ACCOUNT_STATUS already in the map wins.
            map.put("ACCOUNT_STATUS", enabled ? 1 : 0);
        }
        super.initialize(map);
    }

    @Override
    public Map<String, Object> getData() {
        Map<String, Object> map = super.getData();
        map.put("ZSOID", super.getZid());
        map.put("IS_ENABLED", super.isEnabled());
        return map;
    }

    public long getZSOID() {
        return super.getZID();
    }

    public String getZsoid() {
        return super.getZid();
    }

    public Iterator<ServiceOrgMember> getMembersIterator() throws IAMException {
        // If either the id or the org type is -1, returns null without calling the proxy.
        if (this.getZSOID() == -1 || super.getOrgType() == -1) {
            return null;
        }

        return IAMProxy.getInstance().getServiceOrgAPI().getMembersIterator(super.getOrgType(), this.getZSOID());
    }

    public List<ServiceOrgDomain> getDomains() {
        // A -1 id or type, or an IAMException that is only logged, leaves the flag false so the
        // next call tries again. Once the fetch succeeds, its result is cached even if it is null.
        if (!this.isDomainsInitialized) {
            try {
                if (this.getZSOID() == -1 || super.getOrgType() == -1) {
                    return null;
                }

                this.domains = IAMProxy.getInstance().getServiceOrgAPI().getDomains(super.getOrgType(), this.getZSOID());
                this.isDomainsInitialized = true;
            } catch (IAMException e) {
                LOGGER.log(Level.WARNING, null, e);
            }
        }
        return this.domains;
    }

    public ServiceOrgDomain getDomain(String name) {
        List<ServiceOrgDomain> domainList = getDomains();
        if (domainList != null) {
            for (ServiceOrgDomain sod : domainList) {
                // Matching ignores case, and a null name never matches because equalsIgnoreCase
                // returns false for null.
                if (sod.getDomain().equalsIgnoreCase(name)) {
                    return sod;
                }
            }
        }
        return null;
    }

    public boolean isDomainExists(String name) {
        return (getDomain(name) != null);
    }

    public VO getProperties() {
        if (!this.isPropertiesInitialized) {
            try {
                if (this.getZSOID() == -1 || super.getOrgType() == -1) {
                    return null;
                }

                this.properties = IAMProxy.getInstance().getServiceOrgAPI().getServiceOrgProperties(super.getOrgType(), this.getZSOID());
                this.isPropertiesInitialized = true;
            } catch (IAMException e) {
                LOGGER.log(Level.WARNING, null, e);
            }
        }
        return this.properties;
    }

    @Override
    public String getProperty(String key) {
        VO vo = getProperties();
        return vo != null ? vo.getProperty(key) : null;
    }
}
