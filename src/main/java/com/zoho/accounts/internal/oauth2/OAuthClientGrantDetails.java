/*
 * Holds one OAuth client's grant for the current user and renders it as JSON for account listings.
 * The grant covers client ids, name, approving IP, device info, token count, creation time and
 * last-access time. Only the six-argument constructor fills in app name, device type and logo, and
 * looks up the last access time from the cache or the token-usage resource; the other constructors
 * leave those fields unset. Device name and model arrive later through updateMobileAppDetails.
 * getAsJsonObject turns a list of grants into one object, and each grant's toJsonObject adds
 * client id, refresh token hash and count on top of getOAuthClientJson.
 */
package com.zoho.accounts.internal.oauth2;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsInternalProto;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.actions.oauth2.OAuthMobileSSOUtil;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.IPInfo;
import com.zoho.accounts.webclient.util.WebClientUtil;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.Criteria;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuthClientGrantDetails {

	private static final Logger LOGGER = Logger.getLogger(OAuthClientGrantDetails.class.getName());
	private String clientID = null;
	private String clientZID = null;
	private String clientName = null;
	private String approvedIP = null;
	private String deviceName = null;
	private String deviceModel = null;
	private String refreshTokenHash = null;
	/**
	 * A value of -1 makes toJsonObject omit refTokenCount; the default 0 is still written.
	 */
	private long refTokenCount = 0;
	private String appName = null;
	private AccountsInternalConst.MobileDevicesType deviceType = null;
	private String logo = null;
	/**
	 * Zero means no access time is known, and getOAuthClientJson then omits last_accessed_time.
	 */
	private long lastAccessedTime = 0;
	private String lastAccessedIpAddress = null;
	/**
	 * Written inverted as is_primary, and only when deviceType is known.
	 */
	private boolean candelete = true;
	/**
	 * -1 marks an unknown creation time, and getOAuthClientJson then writes none of the created_*
	 * keys.
	 */
	private long created_time = -1;
	private String user_agent = null;

	
	/**
	 * Leaves created_time at -1 and leaves app name, device type, logo and last access unset,
	 * since no lookups run here.
	 */
	public OAuthClientGrantDetails(String cID,String czid,String cName,long refTokenCount,String appIp)
	{
		this.clientID = cID;
		this.clientZID = czid;
		this.clientName = cName;
		this.approvedIP = appIp;
		this.refTokenCount = refTokenCount;
	}

	/**
	 * Runs initClientDetails and then getLastAccessedTime, so a current user must be available
	 * from IAMUtil. refTokenCount stays 0 and is therefore still emitted by toJsonObject.
	 */
	public OAuthClientGrantDetails(String cID,String czid,String cName,String appIp,long createdTime,boolean canbedeleted)
	{
		this.clientID = cID;
		this.clientZID = czid;
		this.clientName = cName;
		this.approvedIP = appIp;
		this.candelete= canbedeleted;
		this.created_time = createdTime;
		this.initClientDetails();
		this.getLastAccessedTime();
	}
	
	/**
	 * c_time is unboxed into a long field, so passing null throws NullPointerException.
	 */
	public OAuthClientGrantDetails(String cID,String czid,String cName,long refTokenCount,String appIp,Long c_time,String u_agent)
	{
		this.clientID = cID;
		this.clientZID = czid;
		this.clientName = cName;
		this.approvedIP = appIp;
		this.refTokenCount = refTokenCount;
		this.created_time = c_time;
		this.user_agent=u_agent;
	}
	
	public Long getCreatedTime() {
		return created_time;
	}
	
	public String getUserAgent() {
		return user_agent;
	}

	public String getClientName()
	{
		return this.clientName;
	}
	
	/**
	 * Appends model and device name only when Util.isValid accepts them; e.g. name "Mail", model
	 * "Pixel 7", device "Work" gives "Mail in Pixel 7(Work)".
	 */
	public String getGetMobileClientName()
	{
		String r = this.getClientName();

		if(Util.isValid(this.getMobileDeviceModel()))
		{
			r = r + " in "+this.getMobileDeviceModel();
		}
		if(Util.isValid(this.getMobileDeviceName()))
		{
			r = r + "("+this.getMobileDeviceName()+")";
		}
		return r;
	}
	public String getClientID(){
		return clientID;
	}

	public String getClientZID()
	{
		return this.clientZID;
	}

	public String getApprovedIP()
	{
		return this.approvedIP;
	}

	public boolean getCanDelete()
	{
		return candelete;
	}

	/**
	 * Reads deviceName and deviceModel keys when the value parses as JSON, and leaves a field
	 * unchanged when its key is absent. Any parse failure sends the whole string to the
	 * user-device lookup instead.
	 */
	public void updateMobileAppDetails(String deviceInfo)
	{
		try
		{
			JSONObject job = new JSONObject(deviceInfo);
			if(job.has("deviceName"))
			{
				this.deviceName = job.getString("deviceName");
			}
			if(job.has("deviceModel"))
			{
				this.deviceModel = job.getString("deviceModel");
			}
		}
		catch(JSONException e)
		{
			// Not JSON: treat the value as a user device key
			OAuthResourceProto.OAuthMobileUserDevice userDevice = OAuthDBUtil.getUserDevice(deviceInfo);
			if(userDevice != null)
			{
				// The stored name and model are Base64; they are decoded and turned into text with
				// the platform default charset.
				this.deviceName = new String(CodecUtil.BASE64_DECODE(userDevice.getDeviceName()));
				this.deviceModel = new String(CodecUtil.BASE64_DECODE(userDevice.getDeviceModel()));
			}
		}
	}

	public String getMobileDeviceName()
	{
		return this.deviceName;
	}

	public String getMobileDeviceModel()
	{
		return this.deviceModel;
	}

	public void updateMobileUserDetails(String refTokenHash)
	{
		this.refreshTokenHash=refTokenHash;
	}

	public String getMobileUserDetails()
	{
		return this.refreshTokenHash;
	}

	/**
	 * Does nothing when clientID is null or no mobile app details exist. In that case deviceType
	 * stays null and the JSON gets no device_type, is_primary or device_img.
	 */
	public void initClientDetails()
	{
		if(clientID != null)
		{
			OAuthMobileDetails details = OAuthMobileSSOUtil.getAppDetails(clientID);
			if(details != null)
			{
				this.setAppName(details.getAppName());
				this.deviceType = AccountsInternalConst.MobileDevicesType.getDeviceType(details.getDevice().getAppType());
				logo = details.getAppLogo();
			}
		}
	}

	/**
	 * Loads rather than returns the value, storing it in lastAccessedTime. Both branches key the
	 * lookup by this client's ZID and the current user's ZUID. Only the resource branch also sets
	 * lastAccessedIpAddress.
	 */
	public void getLastAccessedTime()
	{
		if(BeanProxy.isCacheEnabled())
        {
			String accessedTiem = MemCacheUtil.get(MemCacheConstants.OAUTH, MemCacheConstants.getOauthTokenTicketLastAccessedTimeKey(this.clientZID, IAMUtil.getCurrentUser().getZUID()+""));
            // A missing cache entry falls back to the creation time; a non-numeric entry would
            // throw NumberFormatException from parseLong.
            lastAccessedTime = accessedTiem != null ? Long.parseLong(accessedTiem) : this.created_time;
        }
		else
		{
			try
	        {
				Criteria clientCrt = new Criteria(AccountsInternal.RESOURCE.OAUTHTOKENUSAGE.CLIENT_ID, this.clientZID);
				Criteria userCrt = new Criteria(AccountsInternal.RESOURCE.OAUTHTOKENUSAGE.USER_ID, IAMUtil.getCurrentUser().getZUID());
				AccountsInternalProto.OAuthTokenUsage oauthUage = AccountsInternal.getOAuthTokenUsageURI("_@DOUBLE_SLASH@").getQueryString().setCriteria(clientCrt.and(userCrt)).build().GET();
				// When no usage record matches, the time falls back to created_time and the IP
				// falls back to the approving IP.
				lastAccessedTime = oauthUage != null ? oauthUage.getClientAccessedTime() : this.created_time;
				lastAccessedIpAddress= oauthUage != null ? oauthUage.getClientAccessedIp() : this.approvedIP;
	        }
	        catch(Exception e)
	        {
	        	// On any failure only the time falls back; lastAccessedIpAddress keeps whatever it
	        	// held.
	        	LOGGER.log(Level.WARNING,"Exception while getting tokenUsage",e);
	        	lastAccessedTime = this.created_time;
	        }
		}
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}


	/**
	 * In mobile mode grants are grouped under their app name, e.g. two "Mail" grants and one
	 * "Desk" give {"Mail":[a,b],"Desk":[c]}. Otherwise all grants go into one "response" array in
	 * list order. An empty list yields {} or {"response":[]} respectively.
	 */
	public static JSONObject getAsJsonObject(List<OAuthClientGrantDetails> details,boolean isMobile,DateFormat df) throws JSONException {
		JSONObject jsonResp = new JSONObject();
		JSONArray arr = new JSONArray();
		for(OAuthClientGrantDetails detail :details)
		{
			if(isMobile)
			{
				// A fresh array each pass keeps one app's group from being shared with the next;
				// an existing group is reused instead when the key is present.
				arr = new JSONArray();

				if(jsonResp.has(detail.getAppName()))
				{
					arr = jsonResp.getJSONArray(detail.getAppName());
				}

				arr.put(detail.toJsonObject(df));
				jsonResp.put(detail.getAppName(), arr);
			}
			else
			{
				arr.put(detail.toJsonObject(df));
			}
		}

		if(!isMobile)
		{
			jsonResp.put("response", arr);
		}
		return jsonResp;
	}


	/**
	 * Builds the JSON description of this client grant.
	 * @param dateFormat 
	 * @throws JSONException
	 */
	public JSONObject getOAuthClientJson(DateFormat dateFormat) throws JSONException{
		JSONObject resp = new JSONObject();
		JSONObject deviceDetails=new JSONObject();
		if(deviceName != null)
		{
			deviceDetails.put("device_name", deviceName);
		}
		if(deviceModel != null)
		{
			deviceDetails.put("device_model", deviceModel);
		}

		if(deviceType != null)
		{
			// Marks the grant primary when it cannot be deleted.
			deviceDetails.put("is_primary",!candelete);
			deviceDetails.put("device_type", deviceType.name());
			switch (deviceType)
			{
			case ANDROID:
				deviceDetails.put("device_img", "mobiledevice");
				break;
			case IOS:
				// An iOS model containing "pad" in any case, such as "iPad Air", maps to ipad. Any
				// other iOS model, or a null model, maps to iphone.
				if(deviceModel != null && deviceModel.toLowerCase().contains("pad"))
				{
					deviceDetails.put("device_img", "ipad");
					break;
				}
				deviceDetails.put("device_img", "iphone");
				break;
			case LINUX:
			case WINDOWS:
				deviceDetails.put("device_img", "personalcomputer");
				break;
			case MAC:
				deviceDetails.put("device_img", "macbook");
				break;
			default:
				deviceDetails.put("device_img", "unknown_device");
				break;
			}
		}	
		// device_info is added only when at least one of its keys was set.
		if(deviceDetails.length() != 0)
		{
			resp.put("device_info",deviceDetails);
		}
		if(lastAccessedIpAddress != null)
		{
			try
			{
				// If the lookup returns null, no last-accessed keys are written at all. If it
				// throws, the bare address is still written without location.
				IPInfo ipInfo = IPInfo.getIPInfo(lastAccessedIpAddress);
				if(ipInfo !=null) {
					resp.put("lastAccessed_ip_info", ipInfo.getAsJson());
					resp.put("lastAccessedlocation", WebClientUtil.getLocationDetails(ipInfo));	
					resp.put("last_accessed_ip_address",lastAccessedIpAddress);
				}	
			}

			catch (Exception e){
				LOGGER.log(Level.WARNING, "Exception while getting ip info ",e);
				resp.put("last_accessed_ip_address",lastAccessedIpAddress);
			}
		}
		// The elapsed text and formatted date need a DateFormat and use the current HTTP request;
		// without a DateFormat only the raw millisecond value is written.
		if(created_time != -1){
			resp.put("created_time", created_time);
			if(dateFormat != null)
			{
				   HttpServletRequest request = IAMUtil.getCurrentRequest();
				   String date_elasp = WebClientUtil.returnDateString(dateFormat, created_time, request);
				   resp.put("created_time_elapsed", date_elasp);
				   resp.put("created_date", dateFormat.format(new Date(created_time)));
			}
		}

		if(lastAccessedTime != 0)
		{
			resp.put("last_accessed_time", lastAccessedTime);
		}
		// ip_address is written whenever an approving IP exists; ip_info and location are added
		// only when the lookup succeeds, and failures are just logged.
		if(approvedIP != null)
		{
			resp.put("ip_address",approvedIP);
			try
			{
				IPInfo ipInfo = IPInfo.getIPInfo(approvedIP);
				if(ipInfo != null)
				{
					resp.put("ip_info", ipInfo.getAsJson());
					resp.put("location", WebClientUtil.getLocationDetails(ipInfo));
				}
			}
			catch(Exception e)
			{
				LOGGER.log(Level.WARNING, "Error while collecting location from the IP"+approvedIP, e);
			}
		}
		if(this.clientZID != null) {
			resp.put("client_zid",clientZID);

		}
		if(this.clientName != null)
		{
			resp.put("client_name", clientName);
		}
		if(logo !=null ) {
			resp.put("logo", logo);
		}
		return resp;
	}

	public JSONObject toJsonObject() throws JSONException {
		return toJsonObject(null);
	}
	
	/**
	 * Builds on getOAuthClientJson and then adds the fields that identify the grant's tokens.
	 */
	public JSONObject toJsonObject(DateFormat dateFormat) throws JSONException {
		JSONObject resp = new JSONObject();
		resp = getOAuthClientJson(dateFormat);
		if(clientID != null) {
			resp.put("client_id", clientID);
		}
		if(refreshTokenHash != null)
		{
			resp.put("refresh_token_hash", refreshTokenHash);
		}
		if(refTokenCount != -1)
		{
			resp.put("refTokenCount", refTokenCount);
		}
		return resp;
	}

}
