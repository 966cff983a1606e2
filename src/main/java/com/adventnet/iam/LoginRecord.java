/*
 * Holds one login event: the service, client IP, user agent, referrer, start time, duration and
 * error code. initialize copies these from map keys before VO's own initialize runs. There are no
 * setters, so a record changes only when initialize runs again.
 */
package com.adventnet.iam;

import java.util.Map;

/**
 * VO class for LoginRecord
 */
public class LoginRecord extends VO
{
    private String serviceName = null;
    private String ipAddress = null;
    private String userAgent = null;
    private String referrer = null;
    /**
     * These -1 defaults match the fallbacks initialize passes for ERROR_CODE, START_TIME and
     * DURATION.
     */
    private int errorCode = -1;
    private long startTime = -1;
    private long duration = -1;
    
    public LoginRecord ()
    {
        
    }
    
    public LoginRecord (Map<String, Object> data)
    {
        super(data);
        initialize(data);
    }
    
    public void initialize (Map<String, Object> data)
    {
        this.serviceName = (String)data.get("SERVICE_NAME");
        this.ipAddress = (String)data.get("IP_ADDRESS");
        this.userAgent = (String)data.get("USER_AGENT");
        this.referrer = (String)data.get("REFERRER");
        this.startTime = getLongValue(data, "START_TIME", -1);
        this.duration = getLongValue(data, "DURATION", -1);
        this.errorCode = getInteger(data, "ERROR_CODE", -1);
        super.initialize(data);
    }
    
    public String getServiceName()
    {
        return this.serviceName;
    }
    
    public String getIPAddress()
    {
        return this.ipAddress;
    }
    
    public String getUserAgent()
    {
        return this.userAgent;
    }
    
    public String getReferrer()
    {
        return this.referrer;
    }
    
    public long getStartTime()
    {
        return this.startTime;
    }
    
    public long getDuration()
    {
        return this.duration;
    }
    
    /**
     * errorCode is an int widened to long on return, so -1 comes back as -1L.
     */
    public long getErrorCode()
    {
        return this.errorCode;
    }
}
