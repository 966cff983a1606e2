/*
 * Holds one enterprise domain record, loaded from and written back to a map keyed by column names.
 * initialize reads the fields from the map and then passes the same map to VO's initialize.
 * getData builds a new map under the same keys, with the IP ranges always written under
 * IPRANGE_LIST.
 */
package com.adventnet.iam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EnterpriseDomain extends VO
{
    public static final int SSO         = 0;
    public static final int SSOP        = 1;
    public static final int PARTNER_SSO = 2;
    public static final int PARTNER_USER = 3;
    public static final int ZOHO_API = 4;

    
    private String              domainName = null;
    private String              apiKey     = null;
    private String              serviceName = null;
    /**
     * -1 stays as the default when the no-argument constructor is used and initialize is not
     * called.
     */
    private long                ownerZUID  = -1;
    private long                IPID       = -1;
    private List<IPRange>       ipRangeList = null;
    private int                 type       = -1;
    private boolean             isActive   = true;
    private long                createdTime = -1;
    private long                modifiedTime= -1;
    
    public EnterpriseDomain()
    {
        super();
    }
    
    public EnterpriseDomain(Map<String,Object> map)
    {
        initialize(map);
    }
    
    @Override
    public void initialize(Map<String,Object> map)
    {
        domainName = (String)map.get("DOMAIN_NAME");
        apiKey     = (String)map.get("API_KEY");
        ownerZUID  = getLongValue(map.get("OWNER_ZUID"));
        IPID       = getLongValue(map.get("IPID"));
        ipRangeList   = (List)map.get("com.adventnet.iam.IPRange");
        // The IP ranges are read under the IPRange class-name key first and under IPRANGE_LIST if
        // that is absent; since getData writes only IPRANGE_LIST, a map from getData still loads
        // through the fallback.
        ipRangeList = ipRangeList == null ? (List)map.get("IPRANGE_LIST") : ipRangeList;
        // The type comes from the IS_INTERNAL column and is what getEDType returns.
        type       = getIntValue(map.get("IS_INTERNAL"));
        serviceName = (String)map.get("SERVICE_NAME");
        // Active only when IS_ACTIVE reads as exactly 1; getData writes it back as 1 or 0.
        isActive = getIntValue(map.get("IS_ACTIVE")) == 1;
        createdTime = getLongValue(map.get("CREATED_TIME"));
        modifiedTime = getLongValue(map.get("MODIFIED_TIME"));
        super.initialize(map);
    }
    
    @Override
    public Map<String,Object> getData()
    {
        // Builds a new map on each call; the IP range list is put in by reference, not copied.
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("DOMAIN_NAME",domainName);
        map.put("API_KEY",apiKey);
        map.put("OWNER_ZUID",ownerZUID);
        map.put("IPID",IPID);
        map.put("IPRANGE_LIST",ipRangeList);
        map.put("IS_INTERNAL",type);
        map.put("SERVICE_NAME",serviceName);
        map.put("IS_ACTIVE",isActive?1:0);
        map.put("CREATED_TIME",createdTime);
        map.put("MODIFIED_TIME",modifiedTime);
        return map;
    }

    public String getDomainName()
    {
        return domainName;
    }

    public String getApiKey()
    {
        return apiKey;
    }

    public long getOwnerZUID()
    {
        return ownerZUID;
    }

    public long getIPID()
    {
        return IPID;
    }

    public List<IPRange> getIPRangeList()
    {
        return ipRangeList;
    }

    public int getEDType()
    {
        return type;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public boolean isActive()
    {
        return isActive;
    }

    public long getCreatedTime()
    {
        return createdTime;
    }

    public long getModifiedTime()
    {
        return modifiedTime;
    }
}
