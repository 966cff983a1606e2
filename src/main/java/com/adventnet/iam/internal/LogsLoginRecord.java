/*
 * Holds one login log entry of twelve fields and converts it to and from key/value form, where the
 * JSON constructor reads the same twelve keys that toMap writes. Both constructors assign every
 * field, so the field initialisers are always replaced and never reach a caller.
 */
package com.adventnet.iam.internal;

import com.zoho.accounts.AccountsUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class LogsLoginRecord {
	
	  /**
	   * Each initial value is overwritten by whichever constructor runs; zuid and time_stamp are
	   * boxed Longs, so toMap puts Long objects into the map for those two keys.
	   */
	  private String zaid = "zaid";
	  private Long zuid = -1L;
	  private String app_name = "app_name";
	  private String screen_name = "screen_name";
	  private String ip_address = "ip_address";
	  private String referer = "referer";
	  private String token_digest = "token_digest";
	  private String user_agent = "user_agent";
	  private Long time_stamp = -1L;
	  private String country = "country";
	  private String region = "region";
	  private String operation = "operation";
	  
	  /**
	   * Parameters are not in field order: ip_address comes before token_digest, user_agent and
	   * referer, and screen_name follows referer, so callers must match this order rather than the
	   * toMap order; the long arguments are autoboxed into the Long fields.
	   */
	  public LogsLoginRecord(String zaid,long zuid,String app_name,String ip_address,String token_digest,String user_agent,String referer,String screen_name,long time_stamp,String country,String region,String operation){
		  this.zaid = zaid;
		  this.zuid = zuid;
		  this.app_name = app_name;
		  this.screen_name = screen_name;
		  this.ip_address = ip_address;
		  this.referer = referer;
		  this.token_digest = token_digest;
		  this.user_agent = user_agent;
		  this.time_stamp = time_stamp;
		  this.country = country;
		  this.region = region;
		  this.operation = operation;
	  }
	  public Map<String, Object> toMap() {
		   // A LinkedHashMap keeps the insertion order below, so iterating or serialising the map
		   // yields keys from zaid through operation in this fixed order.
		   Map<String, Object> map = new LinkedHashMap<>();
		   map.put("zaid", this.zaid);
		   map.put("zuid", this.zuid);
		   map.put("app_name", this.app_name);
		   map.put("screen_name", this.screen_name);
		   map.put("ip_address", this.ip_address);
		   map.put("referer", this.referer);
		   map.put("token_digest", this.token_digest);
		   map.put("user_agent", this.user_agent);
		   map.put("time_stamp", this.time_stamp);
		   map.put("country", this.country);
		   map.put("region", this.region);
		   map.put("operation", this.operation);
		   
		   return map;
	  }
	  public LogsLoginRecord(JSONObject json){
		  // optString yields an empty string for an absent key instead of throwing, so a JSON
		  // object missing any of the string keys still builds a record.
		  this.zaid = json.optString("zaid");
		  this.zuid = AccountsUtil.getLong(json.opt("zuid"));
		  this.app_name = json.optString("app_name");
		  this.screen_name = json.optString("screen_name");
		  this.ip_address = json.optString("ip_address");
		  this.referer = json.optString("referer");
		  this.token_digest = json.optString("token_digest");
		  this.user_agent = json.optString("user_agent");
		  this.time_stamp = AccountsUtil.getLong(json.opt("time_stamp"));
		  this.country = json.optString("country");
		  this.region = json.optString("region");
		  this.operation = json.optString("operation");
	  }
	  
	  public String getZaid(){
		  return zaid;
	  }
	  public Long getZuid(){
		  return zuid;
	  }
	  public String getAppName(){
		  return app_name;
	  }
	  public String getScreenName(){
		  return screen_name;
	  }
	  public String getIPAddress(){
		  return ip_address;
	  }
	  public String getReferer(){
		  return referer;
	  }
	  public String getTokenDigest(){
		  return token_digest;
	  }
	  public String getUserAgent(){
		  return user_agent;
	  }
	  public Long getTimeStamp(){
		  return time_stamp;
	  }
	  public 	String getCountry(){
		  return country;
	  }
	  public 	String getRegion(){
		  return region;
	  }
	  public 	String getOperation(){
		  return operation;
	  }
}
