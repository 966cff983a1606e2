package com.adventnet.iam;

import java.util.HashMap;
import java.util.Map;

/**
 * This class that maintains the information of user session in an iam
 * <p>
 * These properties defined in an User Session are listed below,
 * <ul>
 *     <li>
 *     <h5>fromIP (String)</h5>
 *         IP Address of an user from he is logging in.
 *     </li>
 *     <li>
 *     <h5>ticket (String)</h5>
 *         Session Ticket of an user
 *     </li>
 *     <li>
 *     <h5>startTime (long)</h5>
 *          It represents the session started time.
 *     </li>
 *     <li>
 *         <h5>userAgent (String)</h5>
 *         User agent of the session
 *     </li>
 * </ul>
 * </p>
 */
public class UserSession extends VO
{
	private long ZUID = -1;
	private String fromIP =null;
	private String ticket =null;
	private long startTime = -1;
	private String userAgent = null;
	private String apiToken;

	public UserSession() {

	}

	public UserSession(long ZUID, String ticket, String fromIp, long startTime)
	{
		// A missing user agent is stored as an empty string, not null.
		this(ZUID,  ticket, fromIp, startTime, "");
	}
	
	public UserSession(long ZUID, String ticket, String fromIp, long startTime, String userAgent)
	{
		// Built through initialize so every constructor parses the same keys; API_TOKEN is not set
		// here, so isCurrentSession is false for sessions built this way.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ZUID", ZUID);
		map.put("TICKET", ticket);
		map.put("IP_ADDRESS", fromIp);
		map.put("GENERATED_TIME", startTime);
		map.put("USER_AGENT", userAgent);
		this.initialize(map);
	}
	
	public UserSession(Map<String, Object> map)
	{
		super(map);
		this.initialize(map);
	}
	
	@Override
	public void initialize(Map<String, Object> map)
	{
		ZUID = getLong(map.get("ZUID"));
		ticket = (String)map.get("TICKET");
		startTime = getLong(map.get("GENERATED_TIME"));
		fromIP = (String) map.get("IP_ADDRESS");
		userAgent = (String) map.get("USER_AGENT");
		apiToken = (String) map.get("API_TOKEN");
		super.initialize(map);
	}
	
	public String getTicket()
	{
		return ticket;
	}
	
	public long getStartTime()
	{
		return startTime;
	}
	
	public long getZUID()
	{
		return ZUID;
	}
	
	public String getFromIP()
	{
		return fromIP;
	}
	
    public String getUserAgent()
    {
        return userAgent;
    }
    
    public String getAPIToken()
    {
    	return apiToken;
	}

    /**
     * Compares the API token, not the ticket, with the current request's ticket; an invalid or
     * absent token always gives false.
     */
    public boolean isCurrentSession()
	{
		return IAMUtil.isValid(apiToken) && apiToken.equals(IAMUtil.getCurrentTicket());
	}
}
