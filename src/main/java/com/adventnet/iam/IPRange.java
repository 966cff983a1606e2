package com.adventnet.iam;

import java.util.Map;

/**
 *<p> IPRange represents one single IP range.
 */
public class IPRange extends VO {
	

	  private  long IPID= -1;
	  private long fromIp = -1;
	  private long toIp = -1;
	  private long createdTime = -1;
	  private String name = null;
	  private String userAgent = null;
 
/**
 * <p> This constructor creates an IPRange from the given map.
 *@param map map object which contains IP range details
 */
	  public IPRange(Map<String, Object> map) {
	        initialize(map);
	  }
	  
	  /**
	   * <p> This constructor creates an IPRange instance.
	   */
	  public IPRange() {
	  }

	  public void initialize(Map<String, Object> map) {
		  super.initialize(map);
	    	// IPID keeps its current value when the key is absent. The other fields are reset to
	    	// -1 or null.
	    	IPID = getLong(map, "IPID", IPID);
	    	
		    fromIp = getLong(map, "FROM_IP", -1);
		    
			toIp = getLong(map, "TO_IP", -1);
			
			createdTime = getLong(map, "CREATED_TIME", -1);
			
			name = (String) map.get("NAME");
			userAgent = (String) map.get("USER_AGENT");
		}
	  
	  /**
	   * <p> This method is used to check whether the given ip is within specified ip range.
	   * @param ip IP as long value
	   * @return true if the specified ip is within this range else false
	   */
	  public boolean isWithinRange(long ip) {
	     // Matching the start address always succeeds, so a range whose end was never set (-1)
	     // still matches its single start IP.
	     if (ip == getFromIP()) {
	      return true;
	    } 
	    else {
	     // Both bounds are inclusive.
	     return ((ip <= getToIP()) && (ip >= getFromIP())); 
	   }
	  }
	  
	  /**
	   * <p> This method is used to get the from ip of this range represented as long.
	   * @return The from ip as long
	   */
	  public long getFromIP() {
	    return this.fromIp;
	  }
	
	  /**
	   * <p> This method is used to get the from ip of this range as string.
	   * @return The from ip in dot separated format
	   */
	  public String getFromIPAsString() {
		  return com.adventnet.iam.security.IPUtil.IP_STRING(this.fromIp);
	  }
	  
	  /**
	   * <p> This method is used to set the from ip of this range.
	   * @param from The from ip as long
	   */
	  public void setFromIP(long from) {
		  this.fromIp = from;
	  }
	  
	  /**
	   * <p> This method is used to get the to ip of this range as string.
	   * @return The to ip in dot separated format
	   */
	  public String getToIPAsString() {
		  // -1 means no end address was set, so there is nothing to format.
		  if(this.toIp == -1) {
			  return null;
		  }
		  else {
			  return com.adventnet.iam.security.IPUtil.IP_STRING(this.toIp);
		  }
	  }
	  
	  /**
	   * <p> This method is used to get the to ip of this range represented as long.
	   * @return The to ip as long
	   */
	  public long getToIP() {
		  return this.toIp;
  }
	  
	  /**
	   * <p> This method is used to set the to ip of this range.
	   * @param to The to ip as long
	   */
	  public void setToIP(long to) {
		  this.toIp = to;
	  }
	  
	  /**
	   * <p> This method is used to get the IP ID for this ip range
	   * @return The IP ID
	   */
	  public long getIPID() {
		  return this.IPID;
	  }
	  
	  /**
	   * <p> This method is used to get the created time for this ip range
	   * @return The created time
	   */
	  public long getCreatedTime() {
		  return this.createdTime;
	  }
	  
	  /**
	   * <p> This method is used to get the IP range name
	   * @return The IP range name
	   */
	  public String getName() {
		  return this.name;
	  }
	  
	  /**
	   * <p> This method is used to get the IP range user agent
	   * @return The user agent
	   */
	  public String getUserAgent() {
		  return this.userAgent;
	  }
}
