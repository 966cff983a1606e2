package com.zoho.accounts.internal.signin;

import com.adventnet.iam.IAMCookie;
import com.adventnet.iam.IAMCookie.CookiePriority;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.BruteForceController;
import com.adventnet.iam.internal.DosControllerUtil;
import com.adventnet.iam.internal.UserAuditTaskRunnableUpdater;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.internal.alert.SendAlert;
import com.adventnet.iam.security.UserAgent;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.Accounts.AuthTokenURI;
import com.zoho.accounts.Accounts.RESOURCE;
import com.zoho.accounts.Accounts.UserSigninLocationURI;
import com.zoho.accounts.Accounts.UserSigninUserAgentURI;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsConstants.DigestType;
import com.zoho.accounts.AccountsConstants.IdentityProvider;
import com.zoho.accounts.AccountsConstants.SignInPrimaryModes;
import com.zoho.accounts.AccountsConstants.TokenType;
import com.zoho.accounts.AccountsConstants.UserOperation;
import com.zoho.accounts.AccountsProto.Account.Digest;
import com.zoho.accounts.AccountsProto.Account.User.AuthToken;
import com.zoho.accounts.AccountsProto.Account.User.UserAllDomainsToken;
import com.zoho.accounts.AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails;
import com.zoho.accounts.AccountsProto.Account.User.UserMailFetchLocation;
import com.zoho.accounts.AccountsProto.Account.User.UserSigninLocation;
import com.zoho.accounts.AccountsProto.Account.User.UserSigninLocation.UserSigninUserAgent;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient;
import com.zoho.accounts.TokenPairManager.TokenPairAuthHeader;
import com.zoho.accounts.actions.unauth.JCaptcha;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.internal.IAMResponse;
import com.zoho.accounts.internal.IAMStatusCode.StatusCode;
import com.zoho.accounts.internal.UniqueIDGenerator;
import com.zoho.accounts.internal.announcement.Announcement;
import com.zoho.accounts.internal.audit.AuditSubscriber;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.signin.factors.AuthFactor;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AccountsInternalConst.AdvanceBruteForceControllerUsecases;
import com.zoho.accounts.internal.util.AccountsInternalConst.AuthType;
import com.zoho.accounts.internal.util.AccountsInternalConst.Services;
import com.zoho.accounts.internal.util.AccountsInternalConst.TokenPairAuthoTokenType;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.internal.util.IPInfo;
import com.zoho.accounts.mail.MailUtil.Generator;
import com.zoho.accounts.mail.SendMail;
import com.zoho.accounts.webclient.util.WebClientUtil;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.Transferer.Method;
import com.zoho.resource.util.ThreadLocalObjects;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SigninUtil {
	
	private static final Logger LOGGER = Logger.getLogger(SigninUtil.class.getName());
	/**
	 * Name of the browser tracking cookie. setSignInTrackCookie creates it once per browser, and
	 * incrementCaptchaAndThrowError passes its value into each failed-attempt audit entry.
	 */
	public static final String SIGNIN_TRACK_COOKIE="stk";	
	
	/**
	 * Verdict of the suspicious-sign-in check. The device and location path only yields ALLOW or
	 * ALERT, because getTrustedDeviceActionWithAlternativeLookUps folds VERIFY into ALERT. Only
	 * ALLOW lets setCookieAndReturnTokenPair issue a trusted-device cookie.
	 */
	public enum Action{ALLOW,ALERT,VERIFY};
		
	/**
	 * Computes the verdict at most once per request, because a stored non-ALLOW verdict is
	 * returned at once. Otherwise the per-user trusted cookie is checked. The location and device
	 * lookup runs only when a user-agent JSON is given and that cookie does not match this device.
	 * With a null userAgent the result stays ALLOW.
	 */
	public static Action getSuspiciousActivityAction(HttpServletRequest req, User user, JSONObject location, JSONObject userAgent) {		
		Action status= getSuspiciousActivityActionFromRequest(req);
		if(status != Action.ALLOW){
			return status;
		}
		String suspiciousCookie= IAMUtil.getCookie(req,getSuspiciousActivityCookieName(user));
		if(userAgent !=null && !isTrustedCookie(req, user, userAgent, suspiciousCookie)){
			status= getTrustedDeviceAndLocationAction(req, user, location, userAgent);
		}
		// Stored even when ALLOW, so setCookieAndReturnTokenPair sees the final verdict for this
		// request.
		req.setAttribute("suspcs_actn", status);
		return status;
	}

	/**
	 * Reads the cached verdict. A missing attribute counts as ALLOW, so requests that never ran
	 * the check look allowed to setCookieAndReturnTokenPair.
	 */
	public static Action getSuspiciousActivityActionFromRequest(HttpServletRequest req) {
		if(IAMUtil.isValid(req.getAttribute("suspcs_actn"))){
			return (Action) req.getAttribute("suspcs_actn");
		}
		return Action.ALLOW;	
	}
	

	/**
	 * Both this flag and the next go through the same per-user feature switch, each with a release
	 * key and an org pattern key. setCookieAndReturnTokenPair uses this one to decide whether
	 * trusted-device cookies are handled at all.
	 */
	public static boolean isSuspiciousActivityTrackEnabled(String zaid, String zuid) {
		return Util.isUserAllowedForFeature("suspicious.login.alert.release", "alert.mail.zohocorp.org", zaid, zuid);
	}
	
	public static boolean isAlertMailFeatureEnabled(String zaid, String zuid) {
		return Util.isUserAllowedForFeature("suspicious.login.alert.admin.release", "orgadmin.alert.mail.org", zaid, zuid);
	}
	
	/**
	 * Per-user cookie name: the configured prefix (default "IAMSATCK"), then "_", then the zuid.
	 * For example, zuid 12345 gives "IAMSATCK_12345", so several accounts in one browser each keep
	 * their own trusted-device cookie.
	 */
	public static String getSuspiciousActivityCookieName(User user) {
		return (AccountsConfiguration.getConfiguration("suspicious.attack.track.cookie.name", "IAMSATCK"))+"_"+user.getZuid();
	}
	
	/**
	 * Converts configured days to milliseconds. The 24L literal makes the product long: 30 days
	 * gives 2,592,000,000 ms, which would overflow an int (max 2,147,483,647).
	 */
	public static long getTrustedDeviceValidityTime() {
		return AccountsConfiguration.TRUSTED_DEVICES_CONFIRMATION_PERIOD.toIntValue() * 24L * 60 * 60 * 1000;
	}
	
	/**
	 * Same days-to-milliseconds conversion, applied to the trusted cookie validity setting.
	 */
	public static long getCookieValidityTime() {
		return AccountsConfiguration.TRUSTED_COOKIE_VALIDITY.toIntValue() * 24L * 60 * 60 * 1000;
	}
	
	/**
	 * Resolves an IP to the location JSON built by parseLocation. lPriority -1 uses the default IP
	 * lookup; any other value requests that lookup priority, and the alternative lookup passes 2.
	 * An invalid IP, no lookup result, an incomplete city/region/country or any exception each
	 * give null.
	 */
	public static JSONObject getLocation(String remoteIP, int lPriority) {
		try {
			if (!IAMUtil.isValid(remoteIP)) {
				return null;
			}

			IPInfo ipInfo = (lPriority == -1) ? IPInfo.getIPInfo(remoteIP) : IPInfo.getIPInfoWithPriority(remoteIP, lPriority);
			if(ipInfo == null) {
				return null;
			}
			return parseLocation(ipInfo);
		} 
		catch (Exception e) {
			LOGGER.log( Level.WARNING, "Exception while fetching the location details" , e);
		}
		return null;
	}

	/**
	 * Builds the location JSON only when city, region and country are all non-empty after
	 * title-casing. "region" holds "City, Region, Country", which is the exact string stored as a
	 * trusted sign-in location and later split on ", " into three parts, so its format must not
	 * change. "region_for_mail" drops the city for alert mails.
	 */
	public static JSONObject parseLocation(IPInfo ipInfo) {
		if(ipInfo != null) {
			String city = WordUtils.capitalizeFully(ipInfo.getCity());
			String region = WordUtils.capitalizeFully(ipInfo.getRegion());
			String country = WordUtils.capitalizeFully(ipInfo.getCountryName());
			if (IAMUtil.isValid(city) && IAMUtil.isValid(region) && IAMUtil.isValid(country)) {
				StringBuilder location = new StringBuilder(city).append(", ").append(region).append(", ").append(country);
				StringBuilder mailLocation = new StringBuilder(region).append(", ").append(country);
				
				JSONObject locationDetails = new JSONObject();
				locationDetails.put("region", location.toString());
				locationDetails.put("region_for_mail", mailLocation.toString());
				locationDetails.put("country", country);
				locationDetails.put("city", city);
				// The key is spelled "longitute" here, and every reader in this class uses the
				// same spelling. Both sides must change together, or distance checks get an empty
				// longitude and return -1.
				locationDetails.put("longitute", ipInfo.getLongitude());
				locationDetails.put("latitude", ipInfo.getLatitude());
				locationDetails.put("ipAddress", ipInfo.getIPAddress());
				return locationDetails;
			}
		}
		return null;
	}

	public static JSONObject getLocation(String remoteIP) {
		return getLocation(remoteIP, -1);
	}
	
	/**
	 * Adds the OAuth client name as "appName" when the IAM_CID parameter names a mobile-app or SSO
	 * mobile-app client. A missing user agent still returns null.
	 */
	public static JSONObject getUserAgentDetails(HttpServletRequest req, String userAgent) {
		JSONObject json = getUserAgentDetails(userAgent);
		String clientID;
		if(json != null && IAMUtil.isValid(clientID = req.getParameter("IAM_CID"))) {
			OAuthClient cli = OAuth2Util.getClientFromClientID(clientID);
			if(cli != null && (cli.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.MOBILE_APP.getType() 
					|| cli.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.SSO_MOBILEAPP.getType())) {
				json.put("appName", cli.getClientName());
			}
		}
		return json;
	}
	
	/**
	 * Parses the raw user-agent header. deviceType is "desktop" when the parser reports device
	 * name "Other" and "mobile" for anything else. An empty header gives null.
	 */
	public static JSONObject getUserAgentDetails(String userAgent) {
		if(IAMUtil.isValid(userAgent)){
			UserAgent ua = new UserAgent(userAgent);
			JSONObject json = new JSONObject();
			json.put("browser", ua.getBrowserName());
			json.put("os", ua.getOsName());
			json.put("deviceName", ua.getDeviceName());
			json.put("deviceType", ua.getDeviceName().equals("Other")?"desktop":"mobile");
			return json;
		}
		return null;
	}
	
	/**
	 * Produces the "deviceName|os" key, for example "Other|Windows". User-agent rows store this
	 * key in their DEVICE column, and the device listings split it again on "|".
	 */
	public static String getDeviceDetails(JSONObject ua) {
		StringBuilder device = new StringBuilder(ua.optString("deviceName")); //device + os
		device.append("|").append(ua.optString("os"));
		return device.toString();
	}

	/**
	 * Checks the per-user trusted cookie by hashing its value to SHA-512 hex and looking that up
	 * as one of the user's auth tokens. The cookie counts as trusted only when the stored user
	 * agent has the same device|os key and the same browser as the current one. A mismatch sets
	 * "invalid_satck" so setCookieAndReturnTokenPair deletes the cookie. No cookie, no token or
	 * any exception returns false.
	 */
	private static boolean isTrustedCookie(HttpServletRequest req, User user, JSONObject ua, String cookie) {
		if(IAMUtil.isValid(cookie)){
			try{
				AuthToken cookieDetails =Accounts.getAuthTokenURI(user.getZaid(), user.getZuid(), CodecUtil.sha512Hex(cookie)).GET();
				if(cookieDetails == null){
					return false;
				}
				JSONObject userAgent = new JSONObject(cookieDetails.getUserAgent());
				if(userAgent != null &&  getDeviceDetails(ua).equals(getDeviceDetails(userAgent)) && userAgent.optString("browser").equals(ua.optString("browser"))){
					// The token's parent id is the user-agent id it was issued for in
					// generateTrustedCookie, so this queues a refresh of that device row.
					UserSigninDeviceUpdater.enqueue(user, cookieDetails.getParentTokenId(), Method.PUT);
					return true;
				}
				else{
					req.setAttribute("invalid_satck", true);
					return false;
				}
			}
			catch(Exception e){
				LOGGER.log(Level.WARNING, "Exception while fetching the cookie deatils",e);
			}
		}
		return false;
	}
	
	private static Action getTrustedDeviceAndLocationAction(HttpServletRequest req, User user, JSONObject locationDetails, JSONObject ua) {
		return getTrustedDeviceActionWithAlternativeLookUps(req, user, locationDetails, ua, false);
	}
	
	/**
	 * Runs the device and location check. When it yields VERIFY and the alternative-fetch setting
	 * is "true" (the default), the IP is looked up again with priority 2, and the check is
	 * repeated only if that lookup names a different region. VERIFY implies locationDetails is
	 * non-null, since a null location makes getTrustedDeviceAction return ALLOW. VERIFY and ALERT
	 * both leave as ALERT.
	 */
	private static Action getTrustedDeviceActionWithAlternativeLookUps(HttpServletRequest req, User user, JSONObject locationDetails, JSONObject ua, boolean isMailFetchReq) {
		Action action = getTrustedDeviceAction(req, user, locationDetails, ua, isMailFetchReq);
		if(action == Action.VERIFY && "true".equals(AccountsConfiguration.getConfiguration("suspicious.location.alternative.fetch", "true"))) {
			String region = locationDetails.optString("region");
			locationDetails = getLocation(locationDetails.getString("ipAddress"), 2);
			if(locationDetails != null && !region.equalsIgnoreCase(locationDetails.optString("region"))) {
				action = getTrustedDeviceAction(req, user, locationDetails, ua, isMailFetchReq);
			}
		}
		return action == Action.ALLOW ? Action.ALLOW : Action.ALERT;
	}
	
	/**
	 * Checks in this order. A mail fetch from a trusted mail location is allowed, an unknown
	 * region falls through to the distance check, and a known region allows mail fetches. For web
	 * sign-ins at a known region: a row with the same device and browser is allowed and refreshed;
	 * a row with the same device but a new browser is allowed and a new row posted; no row for the
	 * device gives ALERT. A null location or a lookup failure gives ALLOW.
	 */
	private static Action getTrustedDeviceAction(HttpServletRequest req, User user, JSONObject locationDetails, JSONObject ua, boolean isMailFetchReq){
		if(locationDetails != null) {
			try {
				String location = locationDetails.optString("region");
				// Mail-fetch callers pass a null ua and a null request; every mail path returns
				// before either is used.
				if(isMailFetchReq && isMailClientTrustedLocation(user.getZaid(), user.getZuid(), locationDetails)) {
					return Action.ALLOW;
				}
				
				UserSigninLocation userLocation =Accounts.getUserSigninLocationURI(user.getZaid(),user.getZuid(),location).GET();
				
				if(userLocation == null) {
					return getTrustedZoneVerificationAction(req, user, locationDetails, ua, isMailFetchReq);
				}
				
				if(isMailFetchReq) {
					addTrustedMailClientDevice(user.getZaid(), user.getZuid(), locationDetails);
					return Action.ALLOW;
				}
				
				String device = getDeviceDetails(ua);
				UserSigninUserAgentURI uuri = Accounts.getUserSigninUserAgentURI(user.getZaid(), user.getZuid(),location)
									.getQueryString()
									.setCriteria(new Criteria(RESOURCE.USERSIGNINUSERAGENT.DEVICE, device)
											.and(RESOURCE.USERSIGNINUSERAGENT.BROWSER, ua.optString("browser"))).build();
				UserSigninUserAgent userAgent = uuri.GET();
							
				if(userAgent != null){
					// The matched id is left on the request for setCookieAndReturnTokenPair, which
					// issues the trusted cookie for it.
					req.setAttribute("useragent_id", userAgent.getUserAgentId());
					UserSigninDeviceUpdater.enqueue(user,location,device,ua.optString("browser"), Method.PUT);
				}
				else{
					// Second lookup by device only: a known device with a browser not yet seen at
					// this location is accepted as a new browser instead of raising an alert.
					userAgent = Accounts.getUserSigninUserAgentURI(user.getZaid(), user.getZuid(), location)
							 .getQueryString().setCriteria(new Criteria(RESOURCE.USERSIGNINUSERAGENT.DEVICE, device)).build().GET();
					if(userAgent == null){
						AuditSubscriber.pushSuspiciousLoginAudit(Action.ALERT.name(), req, user, null);
						return Action.ALERT;
					}
					// A fresh id is generated here and handed to the updater queue with POST, and
					// the request attribute refers to that id.
					long userAgentID = UniqueIDGenerator.getNextDefaultLongID();
					req.setAttribute("useragent_id", userAgentID);
					UserSigninDeviceUpdater.enqueue(user, location, userAgentID, device, ua.optString("browser"), Method.POST);
				}
			} 
			catch (ResourceException e) {
				LOGGER.log( Level.WARNING, "Exception while fetching the user location to detect suspicious activity" , e);
			}
		}
		return Action.ALLOW;
	}
	
	/**
	 * Handles a region with no stored row by loading the user's stored locations. For web sign-ins
	 * a sub-resource filter limits them to user-agent rows with the same device key. The sign-in
	 * is allowed when a location with user-agent rows lies in the same country within the
	 * configured distance. Otherwise a web sign-in is audited as VERIFY and VERIFY is returned; a
	 * lookup failure returns ALLOW.
	 */
	private static Action getTrustedZoneVerificationAction(HttpServletRequest req, User user, JSONObject locationDetails, JSONObject ua, boolean isMailFetchReq) {
		try {
			UserSigninLocationURI uri = Accounts.getUserSigninLocationURI(user.getZaid(),user.getZuid());
			if(!isMailFetchReq) {
				uri = (UserSigninLocationURI)uri.addSubResource(Accounts.RESOURCE.USERSIGNINUSERAGENT.table())
									.getQueryString().setCriteria(new Criteria(RESOURCE.USERSIGNINUSERAGENT.DEVICE, getDeviceDetails(ua))).build();
			}
			UserSigninLocation[] userLocations = uri.GETS();
			if(userLocations != null) {
				String[] location;
				long dis;
				for(UserSigninLocation userLocation : userLocations) {
					if(userLocation.getUserSigninUserAgentCount() > 0) {
						location = userLocation.getLocation().split(", ");
						// Only three-part stored strings are compared, on their country part. For
						// example, stored "Austin, Texas, United States" against current country
						// "United States" goes on to compare coordinates, while a two-part string
						// is skipped.
						if(location.length == 3 && locationDetails.optString("country").equals(location[2])) {
							dis = distanceBetweenTwoLocations(locationDetails.optString("latitude"), locationDetails.optString("longitute"), userLocation.getLatitude(), userLocation.getLongitude());
							// -1 means a coordinate was missing. The limit defaults to 150 miles,
							// so a point 69 miles from a stored one in the same country is
							// allowed.
							if(dis != -1 && dis <= IAMUtil.getLong(AccountsConfiguration.getConfiguration("trusted.location.distance.in.miles", "150"))) {
								return Action.ALLOW;
							}							
						}
					}
				}
			}
			if(!isMailFetchReq) {
				AuditSubscriber.pushSuspiciousLoginAudit(Action.VERIFY.name(), req, user, null);
			}
			return Action.VERIFY;
		}
		catch (ResourceException e) {
			LOGGER.log( Level.WARNING, "Exception while fetching the user location to detect suspicious activity based on longitude and lattitude" , e);
		}
		return Action.ALLOW;
	}
	
	/**
	 * Great-circle distance in whole miles by the haversine formula with an earth radius of 3961
	 * miles; degrees are parsed as floats and turned into radians. For example, (0,0) to (1,0) has
	 * a central angle of 1 degree, 0.017453 rad, and times 3961 that gives 69.13, rounded to 69.
	 * Any empty coordinate returns -1. Text that is not a number makes Float.valueOf throw
	 * NumberFormatException.
	 */
	public static long distanceBetweenTwoLocations(String latitude1, String longitude1, String latitude2, String longitude2) {
		if(IAMUtil.isValid(latitude1) && IAMUtil.isValid(longitude1) && IAMUtil.isValid(latitude2) && IAMUtil.isValid(longitude2)) {
			int earthRadiusMiles = 3961;
			
			double lat1 = (Float.valueOf(latitude1) * Math.PI) / 180;
			double lon1 = (Float.valueOf(longitude1) * Math.PI) / 180;
			double lat2 = (Float.valueOf(latitude2) * Math.PI) / 180;
			double lon2 = (Float.valueOf(longitude2) * Math.PI) / 180;
			
			double haversineTerm = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lon2 - lon1) / 2), 2);
			// atan2 form of the central angle, equal to 2·asin(sqrt(h)) for h between 0 and 1.
			double centralAngle = 2 * Math.atan2(Math.sqrt(haversineTerm), Math.sqrt(1 - haversineTerm));
			double distanceInMiles = centralAngle * earthRadiusMiles;
			
			return Math.round(distanceInMiles);
		}
		return -1;
	}
	
	/**
	 * Issues a trusted-device token for a user-agent id, with -1 meaning no id and giving null.
	 * The token is posted with type td, the user-agent id as parent and the parsed user agent as
	 * JSON. The cookie value is read back from the URI's "tdck" attribute after the POST. A post
	 * failure returns null.
	 */
	public static String generateTrustedCookie(HttpServletRequest req, User user, String userAgent, long userAgentID) {
		try{
			if(userAgentID==-1){
				return null;
			}
			AuthTokenURI authTokenURI = Accounts.getAuthTokenURI(user.getZaid(), user.getZuid());
	  		authTokenURI.POST(AuthToken.newBuilder().setParentTokenId(userAgentID).setUserAgent(String.valueOf(getUserAgentDetails(req, userAgent))).setTokenType(TokenType.td.name()).build());
	  		return String.valueOf(authTokenURI.getAttribute("tdck"));
		}
		catch(ResourceException e){
			LOGGER.log(Level.WARNING,"Exception while posting trusted cookie",e);
		}
		return null;
	}
	
	
	/**
	 * Returns false when an unvalidated, unexpired add-trusted-devices digest for this zuid
	 * already exists for the same raw user agent. Its location must be either identical or in the
	 * same country within the distance limit. Returns true otherwise, including when no such
	 * digest exists. The digests are queried through the "system" digest URI with the zuid as
	 * criterion.
	 */
	public static boolean isAlertNeeded(String zuid, JSONObject locationDetails, String userAgent) throws Exception {
		Criteria c = new Criteria(RESOURCE.DIGEST.ZID, zuid)
				.and(RESOURCE.DIGEST.DIGEST_TYPE, DigestType.ADD_TRUSTED_DEVICES.dbValue())
				.and(RESOURCE.DIGEST.IS_VALIDATED, 0)
				.and(RESOURCE.DIGEST.EXPIRY_TIME, Criteria.Comparator.GREATER_THAN, System.currentTimeMillis());

		Digest[] digestObjs = Accounts.getDigestURI("system").getQueryString().setCriteria(c).build().GETS();
		JSONObject userDetails;
		JSONObject location;
		if(digestObjs != null && digestObjs.length > 0) {
			for(Digest digestObj : digestObjs) {

				userDetails = new JSONObject(digestObj.getArgsData());
				location = new JSONObject( userDetails.optString(AccountsConstants.DigestParams.LOCATION.dbValue()) );
				String ua = userDetails.optString(AccountsConstants.DigestParams.USER_AGENT.dbValue());
				if(IAMUtil.isValid(ua) && ua.equals(userAgent) &&  location != null){
					// Compares the whole serialized location text, so an identical lookup result
					// matches before any distance math.
					if(location.toString().equals(locationDetails.toString())){
						return false;
					}
					else{
						if(location.optString("country").equals(locationDetails.optString("country")) ){
							long dis = distanceBetweenTwoLocations(locationDetails.optString("latitude"), locationDetails.optString("longitute"), location.optString("latitude"),location.optString("longitute") );
							if(dis != -1 && dis <= IAMUtil.getLong(AccountsConfiguration.getConfiguration("trusted.location.distance.in.miles", "150"))) {
								return false;
							}							
						}

					}
				}
			}
		}
		return true;
	}

	/**
	 * Removes a device in two steps: first every td token whose parent is this user-agent id, then
	 * the user-agent row itself. The returned flag comes from the second DELETE alone.
	 */
	public static boolean deleteSigninDevice(User user, long userAgentId) throws ResourceException {
		Accounts.getAuthTokenURI(user.getZaid(), user.getZuid()).getQueryString()
				.setCriteria(new Criteria(RESOURCE.AUTHTOKEN.PARENT_TOKEN_ID, userAgentId)
						.and(RESOURCE.AUTHTOKEN.TOKEN_TYPE, TokenType.td.name()))
				.build().DELETE();
			return Accounts.getUserSigninUserAgentURI(user.getZaid(), user.getZuid(), "_@DOUBLE_SLASH@", userAgentId).DELETE();
	}
	
	/**
	 * Ends the sessions that came from one stored device at one location. For each of the user's
	 * all-domain tokens with IP audit info, the session's user agent is reparsed into browser and
	 * "deviceName|os" and compared case-insensitively with the row. Its IP audit info is then
	 * rebuilt into a location, and the token pair is deleted only when that region string equals
	 * the row's parent location. Unparseable locations become null and are kept; an unknown
	 * user-agent id does nothing.
	 */
	public static void terminateDeviceSessions(User user, long userAgentId) throws Exception {
		UserSigninUserAgent ua = Accounts.getUserSigninUserAgentURI(user.getZaid(), user.getZuid(), "_@DOUBLE_SLASH@", userAgentId).GET();
		if(ua != null){
			UserAllDomainsToken[] sessions = Accounts.getUserAllDomainsTokenURI(user.getZaid(), user.getZUID()).GETS();
			if(sessions != null) {
				String location;
				JSONObject uagent;
				String sessionDevice;
				IPInfo sessionLoc;
				JSONObject sessionLocation;
				for(UserAllDomainsToken session : sessions) {
					if(session.getIpAuditInfo() != null) {
						uagent = getUserAgentDetails(session.getUserAgent());
						sessionDevice = uagent.optString("deviceName") + "|" + uagent.optString("os");
						if(uagent.optString("browser").equalsIgnoreCase(ua.getBrowser()) &&
								sessionDevice.equalsIgnoreCase(ua.getDevice())) {
							sessionLoc = new IPInfo(new JSONObject(session.getIpAuditInfo()));
							sessionLocation = parseLocation(sessionLoc);
							location = sessionLocation != null ? sessionLocation.optString("region") : null;
							if(ua.getParent().getLocation().equals(location)) {
								com.zoho.accounts.internal.util.Util.deleteTokenPairADTToken(user, session.getToken());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Groups the user's trusted user-agent rows by a display device key. The query orders by last
	 * accessed time, and the LinkedHashMap keeps keys in first-seen order, so keys and lists
	 * follow that ordering. Returns null when there are no rows or the lookup fails. Rows with an
	 * empty DEVICE value are skipped.
	 */
	public static LinkedHashMap<String, List<UserSigninDevice>> getUserSigninDevices(User user) {
		LinkedHashMap<String, List<UserSigninDevice>> devices = new LinkedHashMap<String, List<UserSigninDevice>>();
		List<UserSigninDevice> uds = null;
		try {
			UserSigninUserAgent[] uas = Accounts.getUserSigninUserAgentURI(user.getZaid(),user.getZuid(),"_@DOUBLE_SLASH@")
							.getQueryString().setOrderBy(Accounts.RESOURCE.USERSIGNINUSERAGENT.LAST_ACCESSED_TIME.column(), false)
							.build().GETS();
			if(uas == null) {
				return null;
			}
			for(UserSigninUserAgent ua : uas) {
				uds = new ArrayList<UserSigninDevice>();
				String device = ua.getDevice();
				if(IAMUtil.isValid(device)) {
					// Pattern.quote is needed because "|" is regex alternation. "Other|Windows"
					// becomes key "Windows" and "iPhone|iOS" becomes "iPhone", so desktops group
					// by operating system and mobiles by device name.
					String[] deviceWithOs = device.split(Pattern.quote("|"));
					device = "Other".equalsIgnoreCase(deviceWithOs[0])? deviceWithOs[1] : deviceWithOs[0];
					if(devices.containsKey(device)) {
						uds = devices.get(device);
					}
					// Both name fields take the grouping key; the location comes from the parent
					// location row.
					UserSigninDevice ud = new UserSigninDevice(ua.getUserAgentId(), device, ua.getBrowser(), device, 
															   ua.getParent().getLocation(), ua.getLastAccessedTime());
					uds.add(ud);
					devices.put(device, uds);
				}
			}
			return devices;
	} 
		catch (ResourceException e) {
			LOGGER.log( Level.SEVERE, "Exception while fetching the user signin devices with location details" , e);
		}
		return null;
	}
	
	/**
	 * Uses the same rows as getUserSigninDevices, grouped two levels deep: device key, then
	 * browser, then the list of locations with last access times. The inner map is put into the
	 * outer map only when the device key is new. Later rows reuse the stored map and list, so
	 * adding to them updates the result in place.
	 */
	public static LinkedHashMap<String, LinkedHashMap<String, List<UserSigninDevice>>> getDevicelogins(User user) {
		LinkedHashMap<String, LinkedHashMap<String, List<UserSigninDevice>>> devices = new LinkedHashMap<String, LinkedHashMap<String, List<UserSigninDevice>>>();
		try {
			UserSigninUserAgent[] uas = Accounts.getUserSigninUserAgentURI(user.getZaid(),user.getZuid(),"_@DOUBLE_SLASH@")
							.getQueryString().setOrderBy(Accounts.RESOURCE.USERSIGNINUSERAGENT.LAST_ACCESSED_TIME.column(), false)
							.build().GETS();
			if(uas == null) {
				return null;
			}
				for(UserSigninUserAgent ua : uas) {
				LinkedHashMap<String, List<UserSigninDevice>> browserDetails = new LinkedHashMap<String, List<UserSigninDevice>>();
				List<UserSigninDevice> locationDetails = new ArrayList<UserSigninDevice>();
				String device = ua.getDevice();
				if(IAMUtil.isValid(device)) {
					String[] deviceWithOs = device.split(Pattern.quote("|"));
					device = "Other".equalsIgnoreCase(deviceWithOs[0])? deviceWithOs[1] : deviceWithOs[0];
					String browser = ua.getBrowser();
					if(devices.containsKey(device)) {
						browserDetails = devices.get(device);
						if(browserDetails.containsKey(browser)) {
							locationDetails = browserDetails.get(browser);	
						}
					}
					else {
						devices.put(device, browserDetails);
					}
					UserSigninDevice ud = new UserSigninDevice(ua.getUserAgentId(), device, ua.getBrowser(), device, 
							   ua.getParent().getLocation(), ua.getLastAccessedTime());
				    locationDetails.add(ud);
				    browserDetails.put(browser, locationDetails);
				}
			}
			return devices;
	} 
		catch (ResourceException e) {
			LOGGER.log( Level.SEVERE, "Exception while fetching the user signin devices with location details" , e);
		}
		return null;
	}

	/**
	 * Records the current device as trusted. An unknown region gets a new location row with one
	 * embedded user-agent row, and a known region without the same device and browser gets a new
	 * user-agent row. Both cases return the new id, which generateTrustedCookie can turn into a
	 * cookie. -1 means this device and browser are already stored at the region.
	 */
	public static long addTrustedDevice(String zaid, String zuid, JSONObject location, JSONObject ua, String userAgent) throws ResourceException {
		if(Accounts.getUserSigninLocationURI(zaid,zuid,location.optString("region")).GET() == null){
			long userAgentID = UniqueIDGenerator.getNextDefaultLongID();
			UserSigninUserAgent signinUA = UserSigninUserAgent.newBuilder().setDevice(getDeviceDetails(ua)).setBrowser(ua.optString("browser")).setUserAgentId(userAgentID).setUserAgent(userAgent).build();
			Accounts.getUserSigninLocationURI(zaid, zuid)
					.POST(UserSigninLocation.newBuilder().setLocation(location.optString("region")).setLatitude(location.optString("latitude")).setLongitude(location.optString("longitute")).addUserSigninUserAgent(signinUA).build());
		     return userAgentID;
		}
		else{
			// This lookup matches DEVICE against "deviceName|os" from getDeviceDetails, the form
			// stored rows hold.
			UserSigninUserAgentURI auri = Accounts.getUserSigninUserAgentURI(zaid, zuid, location.optString("region")).getQueryString().setCriteria(new Criteria(RESOURCE.USERSIGNINUSERAGENT.DEVICE, getDeviceDetails(ua)).and(new Criteria(RESOURCE.USERSIGNINUSERAGENT.BROWSER,ua.optString("browser")))).build();
			if(auri.GET()==null){
				long userAgentID = UniqueIDGenerator.getNextDefaultLongID();
				UserSigninUserAgent signinUA = UserSigninUserAgent.newBuilder().setDevice(getDeviceDetails(ua)).setBrowser(ua.optString("browser")).setUserAgentId(userAgentID).setUserAgent(userAgent).build();
				Accounts.getUserSigninUserAgentURI(zaid, zuid, location.optString("region")).POST(signinUA);
				return userAgentID;
			}
			else {
				return -1;
			}
		}
	}
	
	/**
	 * Alerts the user about mail fetching from an untrusted place, behind its own feature switch.
	 * The trust check runs in mail mode with no request or user agent. When it does not allow, the
	 * location is stored as a trusted mail-fetch location before the audit and mail, so later
	 * fetches from that region pass. A null location makes the check return ALLOW and nothing is
	 * sent. Any exception is logged with the zuid and not rethrown.
	 */
	public static void sendAlertMailForMailFetch(String emailID, User user, String ipAddress, String userAgent, String serviceName, boolean isAppPwdValidation) {
		try {
			if(Util.isUserAllowedForFeature("enable.mailfetch.suspicious.alert", "alert.mailfetch.org.pattern", user.getZaid(), String.valueOf(user.getZuid()))) {
				JSONObject mailFetchLoc = getLocation(ipAddress);
				if(getTrustedDeviceActionWithAlternativeLookUps(null, user, mailFetchLoc, null, true) != Action.ALLOW) {
					// The returned row id becomes LOCATION_ID in the mail data; a blank id skips
					// both the audit and the mail.
					String locID = addTrustedMailClientDevice(user.getZaid(), user.getZuid(), mailFetchLoc);
					if(IAMUtil.isValid(locID)) {
						AuditSubscriber.pushSuspiciousMailFetchAudit(Action.ALERT.name(), user, ipAddress, userAgent);
						
						Map<String, String> data = new HashMap<String, String>();
						data.put("EMAIL_ID", emailID);
						data.put("IP_ADDRESS", ipAddress);
						data.put("DEVICE", userAgent);
						data.put("TIME", String.valueOf(System.currentTimeMillis()));
						data.put("LOCATION_ID", locID);
						data.put("LOCATION", mailFetchLoc.optString("region_for_mail"));
						data.put("IS_APP_PWD", String.valueOf(isAppPwdValidation));
						String protocol = "";
						// Only two specific service names get the user agent shown in brackets as
						// a protocol label, and only the first of them marks the mail as coming
						// from a mail client.
						if("VirtualOffice".equalsIgnoreCase(serviceName) || "MobileSync".equalsIgnoreCase(serviceName)) {
							protocol = "(" + userAgent + ")";
						}
						data.put("PROTOCOL", protocol);
						boolean isMailClientApp = "VirtualOffice".equalsIgnoreCase(serviceName);
						data.put("IS_MAIL_CLIENT", String.valueOf(isMailClientApp));
						data.put("CATEGORY", SendMail.MailType.SUSPICIOUS_LOGIN_ALERT.name());
						data.put("PUSHMSG", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.PUSH.SUSPICIOUS.LOGIN.ALERT"));
						SendAlert.sendAlert(SendMail.MailType.SUSPICIOUS_MAIL_FETCH_ALERT, user, data, Services.Zoho);
					}
				}
			}
		}
		catch(Exception e) {
			LOGGER.log( Level.WARNING, "Exception while sending alert mail for Mail fetch, ZUID : {0}, Exception : {1}", new Object[] {user.getZuid(), e} );
		}
	}
	
	/**
	 * A mail-fetch location is trusted when a stored row has exactly the same "City, Region,
	 * Country" string. It is also trusted when any stored three-part row is in the same country
	 * within the configured distance, 150 miles by default.
	 */
	public static boolean isMailClientTrustedLocation(String zaid, String zuid, JSONObject location) throws ResourceException {
		UserMailFetchLocation mailFetchLoc = Accounts.getUserMailFetchLocationURI(zaid, zuid).getQueryString()
				.setCriteria(new Criteria(RESOURCE.USERMAILFETCHLOCATION.LOCATION, location.optString("region"))).build().GET();
		if(mailFetchLoc != null) {
			return true;
		}
		else {
			UserMailFetchLocation[] userLocations = Accounts.getUserMailFetchLocationURI(zaid, zuid).GETS();
			if(userLocations != null) {
				String[] region;
				long dis;
				for(UserMailFetchLocation userLoc : userLocations) {
					region = userLoc.getLocation().split(", ");
					if(region.length == 3 && location.optString("country").equals(region[2])) {
						dis = distanceBetweenTwoLocations(location.optString("latitude"), location.optString("longitute"), userLoc.getLatitude(), userLoc.getLongitude());
						if(dis != -1 && dis <= IAMUtil.getLong(AccountsConfiguration.getConfiguration("trusted.location.distance.in.miles", "150"))) {
							return true;
						}							
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Posts a new mail-fetch location row with a fresh id and the region and coordinates from the
	 * location JSON. Returns the created resource instance as a string, which callers use as the
	 * location id.
	 */
	public static String addTrustedMailClientDevice(String zaid, String zuid, JSONObject location) throws ResourceException {
		return Accounts.getUserMailFetchLocationURI(zaid, zuid)
		.POST(UserMailFetchLocation.newBuilder()
				.setLocationId(UniqueIDGenerator.getNextDefaultLongID())
				.setLocation(location.optString("region"))
				.setLatitude(location.optString("latitude"))
				.setLongitude(location.optString("longitute")).build())
				.getResourceInstance();
	}
	
	/**
	 * Lists mail-fetch locations ordered by creation time, as device entries that carry only id,
	 * location and creation time. Returns null when there are no rows or the lookup fails, so
	 * callers must handle null.
	 */
	public static List<UserSigninDevice> getUserMailFetchDevices(User user){
		List<UserSigninDevice> uds = null;
		try {
			UserMailFetchLocation[] mailFetchLocations = Accounts.getUserMailFetchLocationURI(user.getZaid(), user.getZuid())
					.getQueryString().setOrderBy(Accounts.RESOURCE.USERMAILFETCHLOCATION.CREATED_TIME.column(), false).build().GETS();
			if(mailFetchLocations != null){
				uds = new ArrayList<UserSigninDevice>();
				for(UserMailFetchLocation mailFetchLoc : mailFetchLocations) {
					UserSigninDevice ud = new UserSigninDevice(mailFetchLoc.getLocationId(), null, null, null, mailFetchLoc.getLocation(), mailFetchLoc.getCreatedTime());
					uds.add(ud);
				}
			}
		} 
		catch (ResourceException e) {
			LOGGER.log( Level.SEVERE, "Exception while fetching the user mail fetch location details" , e);
		}
		return uds;
	}
	
public static boolean deleteMailFetchDevice(User user, long locationID) throws Exception{
			return Accounts.getUserMailFetchLocationURI(user.getZaid(), user.getZuid(), locationID).DELETE();
	}

	/**
	 * Shortcut that keeps captcha escalation switched on.
	 */
	public static void incrementCaptchaAndThrowError(String loginID, String zaid, String zuid, HttpServletRequest request, ICRESTErrorCode icrestError, StatusCode statusCode, String i18nKey) throws ICRESTException {
		incrementCaptchaAndThrowError(loginID, zaid, zuid, request, icrestError, statusCode, i18nKey, true);
	}
	
	/**
	 * Audits the failed attempt, increments the brute force counter and always throws the matching error
	 */
	public static void incrementCaptchaAndThrowError(String loginID, String zaid, String zuid, HttpServletRequest request, ICRESTErrorCode icrestError, StatusCode statusCode, String i18nKey, boolean throwCaptchaError, Object... i18nParams) throws ICRESTException {

		// Audits the failure first, so it is recorded even though the method ends by throwing. The
		// audit receives the tracking cookie, service name and referer from the request.
		UserAuditTaskRunnableUpdater.enQ(11, loginID, zuid, zaid, request.getRemoteAddr(), request.getHeader("User-Agent"), System.currentTimeMillis(), statusCode.getAuditCode(), IAMUtil.getCookie(request, SigninUtil.SIGNIN_TRACK_COOKIE), request.getParameter("servicename"), request.getHeader("Referer"));
		
		// A request already under security HIP skips the brute-force counter. Otherwise the
		// counter for this login id, IP and zuid is increased. When it answers captcha and
		// throwCaptchaError is true, the status switches to HIP_REQUIRED.
		// verifyAndHandleNewSession passes false, so its failures still count but never switch the
		// status here.
		boolean isUnderHip = DosControllerUtil.isUnderSecurityHIP(request, true);
		if(!isUnderHip) {
			String[] bruteForceParams= new String[]{loginID, request.getRemoteAddr(), zuid};
			JSONObject actionJson = BruteForceController.increment(AdvanceBruteForceControllerUsecases.newsignin.name(), bruteForceParams);
			if(actionJson != null && throwCaptchaError) {
				BruteForceController.Action action = (BruteForceController.Action)actionJson.opt("action");
				if(action == BruteForceController.Action.captcha) {
					isUnderHip = true;
					StatusCode code = statusCode;
					statusCode = StatusCode.HIP_REQUIRED;
				}
			}
		}
		
		ICRESTException e = new ICRESTException(icrestError).setCustomErrorCode(statusCode.getCode())
                .setCustomErrorMessage(statusCode.getMessage());
		
		// Under HIP a captcha digest is generated, and a generation failure leaves it null.
		// INVALID_HIP adds the new digest to the pending error. HIP_REQUIRED throws a separate
		// error with the captcha-required message and digest. Any other status continues without
		// captcha data.
		if(isUnderHip) {
			String digest = null;
			try {
				digest = Util.AUTHAPI.generateCAPTCHA(AccountsInternalConst.CaptchaUsecases.signin.getLevel());
			} 
			catch (IAMException ex) {
				LOGGER.log( Level.SEVERE, "Exception while getting the Captcha Text" , ex);
			}
			
			if(statusCode==StatusCode.INVALID_HIP)
			{
				e.addCustomData("cdigest", digest);
			}
			else if(statusCode==StatusCode.HIP_REQUIRED)
			{
			throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(StatusCode.HIP_REQUIRED.getCode())
	                .setCustomErrorMessage(StatusCode.HIP_REQUIRED.getMessage())
	                .addCustomData("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.SIGNIN.ERROR.CAPTCHA.REQUIRED"))
	                .addCustomData("cdigest", digest);
			}
		}
		// Adds the localized text for the given key and parameters, then throws; every path
		// through this method ends in a throw.
		if(IAMUtil.isValid(i18nKey)) {
			e.addCustomData("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), i18nKey, i18nParams));
		}
		throw e;
	}
	
	/**
	 * Generates the reauth session, either as a reauth cookie or as a domain specific temp token
	 */
	private static JSONObject handleReAuthSessionGeneration(User user, SignInParams params, DataHandler dataHandler, HttpServletRequest request, HttpServletResponse response, IAMResponse iamResponse, boolean isReauthRequest) throws IAMException, org.json.JSONException {

		// Resolves the app URL from the service name and URL, then looks for a cookie domain
		// matched by both this server and that URL.
		String serviceUrl = com.zoho.accounts.internal.util.Util.getAppURL(params.getServiceName(),params.getServiceUrl());
		
		String cookiedomain = Util.getMatchedDomainForURLs(request.getServerName(), serviceUrl);

		StatusCode code;

		// Without a matched domain, a domain-specific reauth temp token is placed in an authorize
		// URL. With one, a reauth token is set as a Secure, SameSite=Lax cookie on the IAM cookie
		// domain. Token validity is the configured seconds times 1000, so 300 gives 300,000 ms.
		if(cookiedomain == null) {
			
			String token = CSPersistenceAPIImpl.generateDomainSpecificTempToken(request, user, null, true, (AccountsConfiguration.PASSWORD_TOKEN_VALIDITY.toIntValue() * 1000), TokenType.reauthtemp.dbValue(), serviceUrl);
			serviceUrl = com.zoho.accounts.internal.util.Util.getReAuthAuthorizeUrl(serviceUrl, token);
			code = StatusCode.REAUTH_SUCCESS_OAUTHORIZE;
		}
		else {
			String token = CSPersistenceAPIImpl.generateTempToken(request, user, null, false, (AccountsConfiguration.PASSWORD_TOKEN_VALIDITY.toIntValue() * 1000), TokenType.reauth.dbValue());
			
			IAMCookie reauthCook = new IAMCookie(AccountsConfiguration.REAUTH_COOKIE_NAME.getValue().toString(), token);
			String cookieDomain = IAMProxy.getIAMCookieDomain();
			if(IAMUtil.isValid(cookieDomain)) {
				reauthCook.setDomain(cookieDomain);
			}
			reauthCook.setMaxAge(AccountsConfiguration.PASSWORD_COOKIE_TOKEN_VALIDITY.toIntValue());
			reauthCook.setSecure(true);
			reauthCook.setCurrentBrowserTime(params.getBrowserTime());
			reauthCook.setSameSiteCookie(IAMCookie.SameSiteCookie.LAX);
			iamResponse.setCookie(reauthCook);	
			code = StatusCode.REAUTH_SUCCESS;
		}
		
		// The target is checked against the user's trusted domains, and an empty result falls back
		// to this server's URL. The REST status is set only when the response wraps a REST URI.
		serviceUrl = Util.getRedirectURLWithTrustedDomainCheck(user.getZUID(), request, null, serviceUrl);
		JSONObject json = new JSONObject();
		json.put("redirect_uri", IAMUtil.isValid(serviceUrl) ? serviceUrl : Util.getServerUrl(request));
		if (iamResponse.getRestUri() != null) {
			iamResponse.getRestUri().getRESTRepresentation().addCustomProperty("code", code.getCode()).setMessage(code.getMessage());
		}
		return json;
	}
	
	/**
	 * Creates the sign-in session and chooses the redirect. A new session sets the token-pair,
	 * identity and optional trust cookies, and a post-announcement redirect skips the domain
	 * handling below. Otherwise there are three outcomes. A trusted domain returns directly or
	 * through the OAuthorize URL with a temporary ticket. A session-trusted domain goes through
	 * OAuthorize. Any other domain goes to the authorize-domain page.
	 */
	public static JSONObject handleTokenPairSessionGeneration(User user, SignInParams params, DataHandler dataHandler, HttpServletRequest request, IAMResponse iamResponse, boolean isNewSession) throws IAMException, ResourceException, org.json.JSONException, IOException {
		if(params == null) {
			params = new SignInParams();
		}
		String servicename = params.getServiceName();
		String serviceurl = params.getServiceUrl();
		serviceurl = com.zoho.accounts.internal.util.Util.getAppURL(servicename, serviceurl);
		// Rewrites the service URL for the current data-center location before any redirect or
		// domain check uses it.
		serviceurl = DCLUtil.transformUrl(serviceurl, servicename, DCLUtil.getPresentLocation(), false);
		String redirecturl = serviceurl;
		StatusCode code=null;
		
		if(isNewSession) {
			String domain = dataHandler.getCookieDomain(request);
			int remember = params.getRememberInSec();
			// -1 means no explicit remember time. For org users, the highest-priority
			// session-validity policy in days is used, so 7 gives 604,800 seconds. A missing or
			// non-positive policy falls back to the configured ticket expiry. The value goes back
			// into params, so setCookieAndReturnTokenPair and the identity cookie share it.
			if(remember == -1 && user.isOrgUser()) {
				
				int r = IAMUtil.getInt(Util.getHighPriorityAuthPolicy(user.getZuid(), "SESSION_VALIDITY_IN_DAYS"));
				
				remember = r > 0 ? r * 24 * 60 * 60 : AccountsConfiguration.TICKET_EXPIRY_DAYS.daysToSeconds();
				params.setRememberInSec(remember);
			}
			// Secure-only depends on the org and the request URL, and decides the Secure and
			// SameSite settings of the cookies set next.
			params.setIsSecureOnly(IAMUtil.isSecure(user != null ? user.getZOID() : -1, request.getRequestURL().toString()));
			setCookieAndReturnTokenPair(request, iamResponse, user, domain, params);
			LOGGER.log(Level.INFO, "New SignIn success zuid {0}", user.getZuid());
			// Marker cookie "_z_identity" with the same lifetime and secure flag as the session
			// cookies.
			IAMCookie loginIdenCookie = new IAMCookie("_z_identity", "true");
			loginIdenCookie.setMaxAge(params.getRememberInSec());
			loginIdenCookie.setSecure(params.getIsSecureOnly());
			loginIdenCookie.setCookiePriority(CookiePriority.MEDIUM);
			loginIdenCookie.setCurrentBrowserTime(params.getBrowserTime());
			iamResponse.setCookie(loginIdenCookie);	
			if(!user.isClientPortalUser() && !params.isSignupRequest()) {
				String ret = Announcement.runPostAnnouncement(request, null, user);
				if(Util.isValid(ret)) {
					redirecturl=ret;
					if(IAMUtil.isValid(servicename)) {
						redirecturl=IAMUtil.appendParam(redirecturl, "servicename", servicename);
					}
					redirecturl=IAMUtil.appendParam(redirecturl, "serviceurl", Util.encode(serviceurl));
					code = StatusCode.POST_ANNOUCEMENT_REDIRECTION;
				}
			}
		}
		if(code == null) {
			String rawAdt = (String)request.getAttribute("X_USER_RAW_ADT");
			if(dataHandler.isTrustedDomain(request, user, serviceurl)) {
				if(dataHandler.isServiceTempAuthNeeded(request, serviceurl)) {
					redirecturl = com.zoho.accounts.internal.util.Util.getOAuthorizeUrl(servicename, serviceurl, request.getParameter("context"));
					
					String serviceDomain = IAMUtil.getDomain(serviceurl);
					// A ticket is minted on an OAuthorize callback, or when no BDT exists in the
					// database for this service domain and the current raw ADT. Otherwise the app
					// is sent without a ticket.
					if(params.getIsOauthorizeCallBack() || ! com.zoho.accounts.internal.Authenticator.isBDTExitsInDB(user.getZaid(),user.getZuid(),serviceDomain,rawAdt, servicename)) {
						verifyCustomDomainAndPrintLogs(dataHandler, servicename, serviceDomain);
						String tokenPairTmpTicket = com.zoho.accounts.internal.Authenticator.checkAndGenerateTokenPairAuthToken(user.getZaid(), user.getZuid(), rawAdt, TokenPairAuthoTokenType.TEMPORARY, serviceurl);
						redirecturl = IAMUtil.appendParam(redirecturl,"ticket", tokenPairTmpTicket);
					}
					// Client portal users carry their zaid as the portal parameter.
					if(user.isClientPortalUser()) {
						redirecturl = IAMUtil.appendParam(redirecturl, "portal", user.getZaid());
					}
					code = StatusCode.SIGNIN_SUCCESS_OAUTHORIZE;
				}
				else{
					code=StatusCode.SIGIN_SUCCESS;
				}
			} 
			else if(Util.isSessionTrustedDomain(user.getZaid(), user.getZuid(), rawAdt, IAMUtil.getDomain(serviceurl))) {
				redirecturl = com.zoho.accounts.internal.util.Util.getOAuthorizeUrl(servicename, serviceurl, request.getParameter("context"));
		
				if(params.getIsOauthorizeCallBack()) {
					
					String tokenPairTmpTicket = com.zoho.accounts.internal.Authenticator.checkAndGenerateTokenPairAuthToken(user.getZaid(), user.getZuid(), rawAdt, TokenPairAuthoTokenType.TEMPORARY, serviceurl);
					redirecturl = IAMUtil.appendParam(redirecturl,"ticket", tokenPairTmpTicket);
				}
				code = StatusCode.SIGNIN_SUCCESS_OAUTHORIZE;
			} else {
				String serviceDomain = IAMUtil.getDomain(serviceurl);
				verifyCustomDomainAndPrintLogs(dataHandler, servicename, serviceDomain);
				// Any other domain goes to the authorize-domain page with the encoded service URL
				// and the service name.
				redirecturl = Util.getServerUrl(request)+"/authorize-domain";
				redirecturl = IAMUtil.appendParam(redirecturl, "serviceurl", Util.encode(serviceurl));
				redirecturl = IAMUtil.appendParam(redirecturl, "servicename", servicename);
				code = StatusCode.SIGNIN_SUCCESS_AUTHORIZE;
			}
		}
		JSONObject json = new JSONObject();
		json.put("redirect_uri", redirecturl);
		json.put("code", code);
		
		if(iamResponse.getRestUri() != null) {
			// For sign-up requests the REST status reports SIGNUP_SUCCESS, while the returned JSON
			// keeps the actual code.
			code = params.isSignupRequest() ? StatusCode.SIGNUP_SUCCESS : code;
			iamResponse.getRestUri().getRESTRepresentation().addCustomProperty("code", code.getCode()).setMessage(code.getMessage());
		}
		return json;
	}
	
	/**
	 * Logging only. It records custom-domain logins whose domain the data handler does not trust,
	 * and those whose service name is empty or equals the one service name checked here.
	 */
	public static void verifyCustomDomainAndPrintLogs(DataHandler dataHandler, String servicename, String serviceDomain) {
		
		if(!dataHandler.isTrustedDomain(serviceDomain)) {
			LOGGER.log(Level.INFO, "@@Custom Domain Logs ::: CName not pointed to Zoho Domain, Domain : {0}", new Object[] {serviceDomain});
		}
		if(!IAMUtil.isValid(servicename) || "AaaServer".equals(servicename)) {
			LOGGER.log(Level.INFO, "@@Custom Domain Logs ::: Service Name not passed for custom domain login, Domain : {0}, ServiceName : {1}", new Object[] {serviceDomain, servicename});
		}
	
	}
	
	
	/**
	 * This method takes care of handling MFA Secondary Authentication modes 
	 */
	public static JSONObject handleMFA(User user, SignInParams params, HttpServletRequest request, ICRESTUri icrestURI) throws org.json.JSONException, ResourceException {

		// Org users are limited to the MFA modes their auth-domain policy allows; other users get
		// null, meaning no restriction. A null mode JSON means no usable MFA mode, and the method
		// then returns null so the caller continues without MFA.
		List<String> allowedList = user.isOrgUser() ? com.zoho.accounts.internal.util.Util.getUserAuthDomainMFAPolicyModesList(user) : null;
		SignInModes modes = new SignInModes(user, request, params);
		AuthModesManager secondaryModes = modes.initMFAModes(allowedList);

		JSONObject mfaModesJSON = secondaryModes.toJsonString();

		if (mfaModesJSON != null) {
			JSONObject json = new JSONObject();
			json.put("modes", mfaModesJSON);
			// The request attribute "mfa.trust.days" controls the trust option: 0 hides it, -1
			// shows the configured default, and any other value is shown as it is.
			int trustMFADays = IAMUtil.getInt(String.valueOf(request.getAttribute("mfa.trust.days")));
			boolean hideTrustMFA = trustMFADays == 0;
			json.put("restrict_trust_mfa", hideTrustMFA);
			if (!hideTrustMFA) {
				json.put("trust_mfa_days", trustMFADays != -1 ? trustMFADays : AccountsConfiguration.TFA_TRUSTED_DAYS.toIntValue());
			}

			// The mfaauth temp token stores the sign-in params and enforced modes, and
			// verifyAndHandleNewSession reads both back when the second factor is submitted.
			JSONObject authTokenDetails = new JSONObject();
			if (params != null) {
				authTokenDetails.put("params", params.toJson().toString());
			}
			
			JSONArray enforcedModes = secondaryModes.toEnforcedModeJSON();
			if (enforcedModes != null) {
				authTokenDetails.put("enforced_modes", enforcedModes.toString());
			}

			String tempTicket = CSPersistenceAPIImpl.generateTempToken(request, user, authTokenDetails.toString(),true, Util.getTempTokenValidity(),TokenType.mfaauth.name());
			try {
				// Only the encrypted ticket reaches the client. If encryption fails, the JSON has
				// no token but the MFA redirection status is still set.
				String eTempTicket = CryptoUtil.EAREncrypt("accounts.ear.secret.label",tempTicket, true);
				json.put("token", eTempTicket);
			} catch (Exception ex) {
				LOGGER.log(Level.WARNING, "Exception while encrypting temp ticket : ", ex);
			}
			icrestURI.getRESTRepresentation().addCustomProperty("code", StatusCode.MFA_VERIFY_REDIRECTION.getCode()).setMessage(StatusCode.MFA_VERIFY_REDIRECTION.getMessage());
			return json;
		}
		return null;
	}

	/**
	 * Verifies the captcha when the request is under HIP, returns the failure status or null
	 */
	public static StatusCode checkCaptcha(HttpServletRequest request, User user) throws org.json.JSONException {
		// A non-empty captcha parameter alone puts the request under HIP. Otherwise security HIP
		// is checked, then the brute-force controller is only read, not incremented: with the IP
		// when no user is known, with the zuid when one is. Under HIP, a captcha and digest that
		// verify return null. Otherwise the result is INVALID_HIP when a captcha parameter was
		// sent at all, even empty, and HIP_REQUIRED when it was absent.
		String captcha = request.getParameter("captcha");
		boolean isUnderHip = Util.isValid(captcha)? true : DosControllerUtil.isUnderSecurityHIP(request, false);
		if(!isUnderHip) {
			String[] bruteForceParams= new String[] { null, (user != null)? null : request.getRemoteAddr(), (user != null)? user.getZuid()+"" : null };
			JSONObject actionJson = BruteForceController.getAction(AdvanceBruteForceControllerUsecases.newsignin.name(), bruteForceParams);
			if(actionJson != null) {
				BruteForceController.Action action = (BruteForceController.Action)actionJson.opt("action");
				if(action == BruteForceController.Action.captcha) {
					isUnderHip = true;
				}
			}
		}

		if (isUnderHip) {
			String cdigest = request.getParameter("cdigest");
			if (Util.isValid(captcha) && Util.isValid(cdigest) && JCaptcha.verifyCaptcha(cdigest, captcha)) {
				return null;
			} else {
				JSONObject data = new JSONObject();
				data.put("hip", "true");
				return ((request.getParameter("captcha") != null) ? StatusCode.INVALID_HIP : StatusCode.HIP_REQUIRED);
			}
		}
		return null;
	}

	/**
	 * Finishes a sign-in that came from an identity provider. The policy list is checked in order
	 * and stops at the first status; the federated-sign-in policy is skipped for SAML. Success, or
	 * an MFA redirection without usable modes, continues to pre-announcements and session
	 * generation, each ending in an HTTP redirect. Any other outcome forwards to the error page
	 * with the status and service URL as request attributes. Exceptions are logged and rethrown.
	 */
	public static void signinFromIDP(User user, SignInParams params, HttpServletRequest request, HttpServletResponse response, IdentityProvider idp, UserOperation uo) throws Exception {
		try {
			List<Authenticator.AuthPolicy> policies = new ArrayList<Authenticator.AuthPolicy>();
			policies.add(Authenticator.AuthPolicy.UserActivePolicy);
			policies.add(Authenticator.AuthPolicy.OrgNetworkPolicy);
			policies.add(Authenticator.AuthPolicy.UserMaxSignInLimitPolicy);
			policies.add(Authenticator.AuthPolicy.UserRestrictSignin);
			if (idp != IdentityProvider.SAML) {
				policies.add(Authenticator.AuthPolicy.OrgFederatedSigninPolicy);
			}
			policies.add(Authenticator.AuthPolicy.UserAllowedIPsPolicy);
			policies.add(Authenticator.AuthPolicy.UserMFAPolicy);

			StatusCode code = null;
			IAMResponse iamResponse = new IAMResponse(response);

			// A null provider is replaced by the default provider before its domain is stored on
			// the request.
			idp = (idp != null) ? idp : IdentityProvider.ZOHO;
			request.setAttribute("zoho.idp", idp.getDomain());
			
			// The mode of sign-in joins the operation value and the provider's primary mode with
			// "-", so values 1 and 5 give "1-5".
			String modeOfSignin = SigninUtil.toModeofSigninString(null, uo.getValue(), SignInPrimaryModes.valueOf(idp.name()).getPrimaryMode());
			params.setModeOfSignin(modeOfSignin);
			
			for (Authenticator.AuthPolicy policy : policies) {
				code = policy.checkPolicyAllowed(user, request, iamResponse);
				if (code != null) {
					break;
				}
			}

			if (StatusCode.MFA_REDIRECTION == code) {

				List<String> allowedList = user.isOrgUser() ? com.zoho.accounts.internal.util.Util.getUserAuthDomainMFAPolicyModesList(user) : null;
				SignInModes modes = new SignInModes(user, request, params);
				AuthModesManager secondaryModes = modes.initMFAModes(allowedList);

				JSONObject mfaModesJSON = secondaryModes.toJsonString();
				if (mfaModesJSON != null) {
					String redirectURL = handleMFAForIDP(user, params, request);
					response.sendRedirect(redirectURL);
					return;
				}
				code = null;
			}

			if (code == null) {
				String redirectURL = Announcement.runPreAnnouncement(user, params, request, iamResponse);
				if (IAMUtil.isValid(redirectURL)) {
					response.sendRedirect(redirectURL);
					return;
				}

				SigninUtil.setModeofSigninAttribute(uo.getValue(), SignInPrimaryModes.valueOf(idp.name()).getPrimaryMode());
				JSONObject json = handleSessionGeneration(user, params, request, iamResponse);
				if (json != null && json.has("redirect_uri")) {
					response.sendRedirect(json.getString("redirect_uri"));
					return;
				}
			}
			// Reached when a policy blocked the sign-in or session generation gave no
			// redirect_uri; in the second case the status attribute is null.
			request.setAttribute("statuscode", code);
			request.setAttribute("serviceurl", params.getServiceUrl());
			request.getServletContext().getRequestDispatcher("/v2/ui/unauth/ui-error.jsp").forward(request, response);
		} 
		catch (Exception ex) {
			LOGGER.log( Level.WARNING, "Exception while constructing response " , ex);
			throw ex;
		}
	}
	
	/**
	 * Creates an mfaauth temp token holding the params and looks up its token id. It then encrypts
	 * "currentTimeMillis:zuid:tokenId" into the idp parameter of the /signin URL. If the lookup or
	 * encryption fails, the plain /signin URL is returned.
	 */
	public static String handleMFAForIDP(User user, SignInParams params, HttpServletRequest request) throws org.json.JSONException, ResourceException {
		JSONObject authTokenDetails = new JSONObject();
		if (params != null) {
			authTokenDetails.put("params", params.toJson().toString());
		}

		String tempTicket = CSPersistenceAPIImpl.generateTempToken(request, user, authTokenDetails.toString(),
				true, Util.getTempTokenValidity(), TokenType.mfaauth.name());

		String redirectURL = Util.getServerUrl(request) + "/signin";
		try {
			AuthToken at =(AuthToken) RestProtoUtil.GET(Accounts.getAuthTokenURI(user.getZaid(), user.getZuid(), tempTicket));
			String digest = CryptoUtil.EAREncrypt("accounts.ear.secret.label", System.currentTimeMillis() + ":" + user.getZuid() + ":" + at.getTokenId(), false);
			redirectURL = redirectURL + "?idp=" + Util.encode(digest);
		} catch(Exception ex) {
			LOGGER.log(Level.WARNING, "Exception while encrypting temp ticket : ", ex);
		}
		return redirectURL;
	}

	/**
	 * Verifies the primary or MFA secondary authentication and generates the session
	 */
	public static JSONObject verifyAndHandleNewSession(User user, AuthType authType, AuthFactor factor, HttpServletRequest request, ICRESTUri icrestURI) throws ICRESTException {
		// Runs one authentication step, then the policies. A primary step verifies the factor and
		// records the mode. A secondary step takes the mfaauth temp token from the thread local,
		// rejects a factor outside its enforced modes, verifies it and restores the saved params.
		// MFA redirection, password or OTP expiry and pre-announcements each return their own
		// JSON. Primary success ends in handleSessionGeneration, MFA success only saves params,
		// and unexpected exceptions become a general error.
		try{
			StatusCode code = null;
			SignInParams params = new SignInParams(request);
			//Getting policies as list 
			ArrayList<Authenticator.AuthPolicy> policies = new ArrayList<>();
			policies.add(Authenticator.AuthPolicy.UserActivePolicy);
			policies.add(Authenticator.AuthPolicy.OrgNetworkPolicy);
			policies.add(Authenticator.AuthPolicy.UserMaxSignInLimitPolicy);
			policies.add(Authenticator.AuthPolicy.UserRestrictSignin);
			policies.add(Authenticator.AuthPolicy.UserAllowedIPsPolicy);
			
			//Primary verification here 
			if(AuthType.primary == authType) {
				policies.add(Authenticator.AuthPolicy.OrgZohoSigninPolicy);
				code = factor.verifyPrimaryAuthentication();
				if(code == null) {
					params.setModeOfSignin(SigninUtil.toModeofSigninString(null, UserOperation.SIGNIN.getValue(), factor.getPrimarySigninMode().getPrimaryMode()));
					if(SignInPrimaryModes.DEVICE.getPrimaryMode() !=  factor.getPrimarySigninMode().getPrimaryMode()) {
						policies.add(Authenticator.AuthPolicy.UserMFAPolicy);
					}					
				}
			}
			else{ 
				AuthToken at = (AuthToken)ThreadLocalObjects.getThreadLocal("token");
				String details = at.getAuthTokenDetails().getDetails();
				JSONObject json = new JSONObject(details);
				
				boolean currentModeAllowed = false;
				// enforced_modes is the JSON array of MFA mode db values written by handleMFA;
				// without it any mode is accepted. For example, [1,3] with a factor of mode 2
				// gives CURRENT_MFA_NOT_IN_ENFORCED_MODE.
				if(json.has("enforced_modes")) {
					JSONArray enforcedMFAModes = new JSONArray(json.optString("enforced_modes"));
					for(int i = 0 ; i < enforcedMFAModes.length() ; i++ ) {
						if(enforcedMFAModes.getInt(i) == factor.getMFASigninMode().dbValue()) {
							currentModeAllowed = true;
							break;
						}
					}
				}
				else {
					currentModeAllowed = true;
				}
				
				if(currentModeAllowed) {
					code = factor.verifySecondaryAuthentication(at);
					if(code == null){
						if(json.has("params")) {
							params = new SignInParams(new JSONObject(json.optString("params")));
						}
						// The params saved at primary sign-in replace those parsed from this
						// request. The MFA mode value is appended to the saved mode string, so
						// "1-5" plus 3 gives "1-5-3".
						params.setIsTFAValidated(true);

						String primarymodeOfSignin = params.getModeOfSignin();
						if(IAMUtil.isValid(primarymodeOfSignin)) {
							params.setModeOfSignin(SigninUtil.toModeofSigninString(primarymodeOfSignin, factor.getMFASigninMode().dbValue()));
						}
					}
				} else {
					code = StatusCode.CURRENT_MFA_NOT_IN_ENFORCED_MODE;
				}
			}
			
			IAMResponse iamResponse = new IAMResponse(icrestURI);
			if(code == null) {
				// Password expiry is checked only for password sign-ins, and is appended last,
				// after MFA.
				if(SignInPrimaryModes.PASSWORD == params.getPrimarySignInMode()) {
					policies.add(Authenticator.AuthPolicy.UserPasswordExpiryPolicy);
				}
				for(Authenticator.AuthPolicy policy : policies) {
					code = policy.checkPolicyAllowed(user, request, iamResponse);
					if(code != null) {
						break;
					}
				}

				// handleMFA returns null when no MFA mode is usable, and that is treated as
				// passing.
				if(StatusCode.MFA_REDIRECTION == code){
					JSONObject response = handleMFA(user, params, request, icrestURI);
					if(response != null){
						return response;
					} else{
						code = null;
					}
				}

				// OTP expiry is reported to the client as PASSWORD_EXPIRED too; both lead to a
				// passexp temp token.
				if (StatusCode.OTP_EXPIRED == code || StatusCode.PASSWORD_EXPIRED == code) {
					icrestURI.getRESTRepresentation().addCustomProperty("code",StatusCode.PASSWORD_EXPIRED.getCode()).setMessage(StatusCode.PASSWORD_EXPIRED.getMessage());
					return handleExpiry(user, params, request, authType);
				}
			}
			
			if(code == null) {
				if(AuthType.primary == authType) {
					String returnUrl = Announcement.runPreAnnouncement(user, params, request, iamResponse);
					if (returnUrl != null) {
						JSONObject json=new JSONObject();
						json.put("redirect_uri", returnUrl);
						icrestURI.getRESTRepresentation().addCustomProperty("code", StatusCode.PRE_ANNOUCEMENT_REDIRECTION.getCode()).setMessage(StatusCode.PRE_ANNOUCEMENT_REDIRECTION.getMessage());
						return json;
					}
					return handleSessionGeneration(user, params, request, iamResponse);
				}
				else {
					// After MFA no session is created here: the restored params are written back
					// into the temp token and the client gets a success status.
					AuthToken at =(AuthToken)ThreadLocalObjects.getThreadLocal("token");
					if( at != null ) {
						JSONObject authTokenDetails = new JSONObject();
						if(params != null) {
							authTokenDetails.put("params", params.toJson().toString());
						}
						CSPersistenceAPIImpl.updateTempTokenDetails(user, at.getToken(), authTokenDetails.toString());
						
						JSONObject json = new JSONObject();
						json.put("status", "success");
						return json;
					}
				}
			}
			List<Object> i18nParams = new ArrayList<>();
			// Only the not-active-in-service message takes a parameter: the display name of the
			// service named in the request.
			if(code == StatusCode.USER_NOT_ACTIVE_IN_SERVICE) {
				Service service = Util.getServiceObject(request.getParameter("servicename"));
				i18nParams.add(service.getDisplayName());
			}
			// throwCaptchaError is false, so policy and factor failures count toward brute force
			// without turning into a captcha demand.
			incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request, ICRESTErrorCode.GENERAL_ERROR, code, getI18NKeyForPolicyErrors(code, user), false, i18nParams.toArray());
		}
		catch(ICRESTException ex){
			throw ex;
		}
		catch(Exception ex){
			LOGGER.log( Level.WARNING, "Exception while constructing response " , ex);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.ERROR_IN_PROCESS.getCode())
			.setCustomErrorMessage(StatusCode.ERROR_IN_PROCESS.getMessage())
			.addCustomData("localized_message",Util.getI18NMsg(IAMUtil.getCurrentRequest(),"IAM.ERROR.GENERAL"));
		}
		//not reached, incrementCaptchaAndThrowError always throws
		return null;
	}
	
	/**
	 * Generates the session, or the reauth session when the current signin is a reauthentication
	 */
	public static JSONObject handleSessionGeneration(User user, SignInParams params, HttpServletRequest request, IAMResponse iamResponse) throws ResourceException, IAMException, org.json.JSONException, IOException {

		// A sign-in is a reauthentication when a current ticket exists, the primary mode passes
		// its identity-provider check, and the token-pair details flag "reauth_signin" as true. It
		// is also one when the thread local "custome_auth_mode" is "true". Reauth issues a reauth
		// cookie or token instead of a new token pair.
		boolean isReAuth = false;
		if(IAMUtil.getCurrentTicket() != null && params.getPrimarySignInMode() != null && params.getPrimarySignInMode().isIDPZoho()) {
			UserTokenPairDetails tokenPairDetails = CSPersistenceAPIImpl.getUserTokenPairDetails(IAMUtil.getCurrentUser());
			if(tokenPairDetails != null) {
				JSONObject  details =new JSONObject(tokenPairDetails.getDetails());
				if(details != null && details.has("reauth_signin") && "true".equalsIgnoreCase(details.getString("reauth_signin"))) {
					isReAuth = true;
				}
			}
		}
		else if("true".equalsIgnoreCase((String)ThreadLocalObjects.getThreadLocal("custome_auth_mode", "false"))) {
			isReAuth = true;
		}

		// The thread local "client_portal" set to "true" selects the client-portal data handler,
		// which supplies the cookie domain and trusted-domain checks; anything else uses the
		// default handler.
		DataHandler dataHandler = "true".equals(ThreadLocalObjects.getThreadLocal("client_portal")) ? new ClientPortalDataHandler() : new ZohoDataHandler();

		if(isReAuth) {
			return handleReAuthSessionGeneration(user, params, dataHandler, request, null, iamResponse, true);
		}
		return handleTokenPairSessionGeneration(user, params, dataHandler, request, iamResponse, true);
	}
	
	private static JSONObject handleExpiry(User user, SignInParams params, HttpServletRequest request, AuthType authType) throws ICRESTException {

		try {
			// An MFA step's temp token is deleted first, so only the new passexp token can
			// continue the flow.
			if(AuthType.mfa == authType) {
				AuthToken at = (AuthToken)ThreadLocalObjects.getThreadLocal("token");
				CSPersistenceAPIImpl.deleteTempToken(at.getToken());	
			}

			JSONObject authTokenDetails = new JSONObject();
			if(params != null) {
				authTokenDetails.put("params", params.toJson().toString());
			}

			// The passexp token keeps the sign-in params for the password-change step. The client
			// gets it encrypted together with the user's password policy, and any failure becomes
			// a general error.
			String tempTicket = CSPersistenceAPIImpl.generateTempToken(request, user, authTokenDetails.toString(), true, Util.getTempTokenValidity(),TokenType.passexp.name());
			String eTempTicket = CryptoUtil.EAREncrypt("accounts.ear.secret.label",tempTicket, true);
			JSONObject json = new JSONObject();
			json.put("token", eTempTicket);
			json.put("pwdpolicy", WebClientUtil.getPasswordPolicy(user, null));
			return json;
		} 
		catch (Exception e) {
			LOGGER.log( Level.SEVERE, "Expiry while constructing temp token data");
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.ERROR_IN_PROCESS.getCode())
			.setCustomErrorMessage(StatusCode.ERROR_IN_PROCESS.getMessage())
			.addCustomData("localized_message",Util.getI18NMsg(IAMUtil.getCurrentRequest(),"IAM.ERROR.GENERAL"));

		}
	}

	/**
	 * Creates the tracking cookie only when absent. Its value is an MD5 of IP, user agent, current
	 * time and a random code, and it is passed max age -1.
	 */
	public static void setSignInTrackCookie(HttpServletRequest request, HttpServletResponse response) {
		String signIncookie=IAMUtil.getCookie(request, SIGNIN_TRACK_COOKIE);
		if(!Util.isValid(signIncookie)){
			signIncookie = IAMUtil.MD5(request.getRemoteAddr()+request.getHeader("User-Agent")+String.valueOf(System.currentTimeMillis())+Generator.RandomCode.generate());
			IAMUtil.addCookie(response, SIGNIN_TRACK_COOKIE, signIncookie, -1,true);
		}
	}

	/**
	 * True when the user's properties row has a last-login country equal to the location's
	 * country; a lookup failure gives false.
	 */
	public static boolean isLastLoggedInCountry(User user, JSONObject location) {
		try {
			return Accounts.getUserAccountsPropertiesURI(user.getZaid(), user.getZuid())
					.getQueryString().setCriteria(new Criteria(RESOURCE.USERACCOUNTSPROPERTIES.LAST_LOGIN_COUNTRY, location.optString("country")))
					.build()
					.GET() != null;
		} 
		catch (ResourceException e) {
			LOGGER.log( Level.SEVERE, "Exception while fetching user last logged in country" , e);
		}
		return false;
	}
	
	/**
	 * Keeps the first two and last two characters with six asterisks between, so "9876543210"
	 * gives "98******10". The asterisk count does not depend on the length.
	 */
	public static String getMorphedMobile(String mobile) {
		return mobile.substring(0,2) + "******" + mobile.substring(mobile.length()-2);
	}

	/**
	 * -1 always counts as expired. Validity is in minutes with a default of 10, so a digest
	 * 600,000 ms old or older is expired.
	 */
	public static boolean isDigestExpired(long time) {
		long validity = AccountsConfiguration.getConfigurationTyped("signin.digest.validity", 10L); //time period in minutes
		if(time == -1 || (System.currentTimeMillis() - time) >= validity * 1000 * 60) {
			return true;
		}
		return false;
	}
	
	/**
	 * Issues the token pair and writes its cookies. ADT and BDT cookies are HttpOnly and high
	 * priority: Secure with SameSite=None for secure-only sessions, otherwise SameSite=Lax. The
	 * optional MFA-trust cookie is always Secure with SameSite=None. With suspicious tracking on,
	 * a mismatched trusted cookie is removed, and an ALLOW verdict issues a new one for the
	 * matched user-agent id.
	 */
	public static TokenPairAuthHeader setCookieAndReturnTokenPair(HttpServletRequest req, IAMResponse iamResponse, User user, String domain, SignInParams params) throws IAMException {
		
		try {
			TokenPairAuthHeader tokenPairAuth = com.zoho.accounts.internal.Authenticator.generateAccountsTokenPair(req, user.getZaid(), user.getZuid(), params);

			// Lifetime in seconds: -1 takes the configured ticket expiry, then the allowed idle
			// days are added. For example, 7 days (604,800) plus 3 idle days (259,200) gives
			// 864,000 seconds, cast back to int.
			int remember = params.getRememberInSec();
			if(remember == -1) {
				remember = AccountsConfiguration.TICKET_EXPIRY_DAYS.daysToSeconds();
			}

			//Extend the cookie lifetime by the allowed idle days
			if(remember != -1) {	
				long allowedIdleDays = AccountsConfiguration.SMART_TICKET_DELETE_MAX_DAYS.toLongValue();				
				remember = (int) (remember + (allowedIdleDays * 24L * 60L * 60L));
			}

			IAMCookie adtCookie = new IAMCookie(tokenPairAuth.getAdtCookieName(), tokenPairAuth.getAdtToken());
			// The ADT cookie gets a domain only when one is given; the BDT cookie below receives
			// the domain value unconditionally.
			if(IAMUtil.isValid(domain)) {
				adtCookie.setDomain(domain);
			}
			adtCookie.setMaxAge(remember);
			if(params.getIsSecureOnly()) {
				adtCookie.setSecure(true);
				adtCookie.setSameSiteCookie(IAMCookie.SameSiteCookie.NONE);
			}
			else {
				adtCookie.setSameSiteCookie(IAMCookie.SameSiteCookie.LAX);
			}
			adtCookie.setHttpOnly(true);
			adtCookie.setCookiePriority(CookiePriority.HIGH);
			adtCookie.setCurrentBrowserTime(params.getBrowserTime());
			iamResponse.setCookie(adtCookie);

			IAMCookie bdtCookie = new IAMCookie(tokenPairAuth.getBdtCookieName(), tokenPairAuth.getBdtToken());
			bdtCookie.setDomain(domain);
			bdtCookie.setMaxAge(remember);
			if(params.getIsSecureOnly()) {
				bdtCookie.setSecure(true);
				bdtCookie.setSameSiteCookie(IAMCookie.SameSiteCookie.NONE);
			}
			else {
				bdtCookie.setSameSiteCookie(IAMCookie.SameSiteCookie.LAX);
			}
			bdtCookie.setHttpOnly(true);
			bdtCookie.setCookiePriority(CookiePriority.HIGH);
			bdtCookie.setCurrentBrowserTime(params.getBrowserTime());
			
			iamResponse.setCookie(bdtCookie);
			if(params.isTFATrust()) {
				
				// The MFA-trust cookie uses its own lifetime from params, not the session
				// lifetime, and carries a ticket generated for that many seconds.
				IAMCookie tfaCookie = new IAMCookie(Util.getTFACookieName(user.getZuid()), CSPersistenceAPIImpl.generateTFATicket(req, user, null, params.getTFATrustSec()));
				tfaCookie.setMaxAge(params.getTFATrustSec());
				tfaCookie.setHttpOnly(true);
				tfaCookie.setCookiePriority(CookiePriority.HIGH);
				tfaCookie.setSecure(true);
				tfaCookie.setSameSiteCookie(IAMCookie.SameSiteCookie.NONE);
				tfaCookie.setCurrentBrowserTime(params.getBrowserTime());
				iamResponse.setCookie(tfaCookie);
			}

			if(isSuspiciousActivityTrackEnabled(user.getZaid(), user.getZuid())) {
				// "invalid_satck" was set by isTrustedCookie when the cookie's device did not
				// match, so that cookie is removed before a new one may be issued.
				if(com.zoho.accounts.internal.util.Util.getBoolean(req.getAttribute("invalid_satck"), false)){
					iamResponse.removeCookie(getSuspiciousActivityCookieName(user));
				}
		
				if(getSuspiciousActivityActionFromRequest(req) == Action.ALLOW){				
					// useragent_id was set by getTrustedDeviceAction. generateTrustedCookie
					// returns null for -1, and no cookie is added then. The trusted cookie gets
					// the same lifetime as the session cookies.
					long userAgentID =IAMUtil.getLong(String.valueOf(req.getAttribute("useragent_id")));					
					String value = generateTrustedCookie(req, user, req.getHeader("User-Agent"), userAgentID);
					if(Util.isValid(value)){
						IAMCookie sacn=new IAMCookie(getSuspiciousActivityCookieName(user),  value);
						sacn.setMaxAge(remember);
						sacn.setSecure(params.getIsSecureOnly());
						sacn.setHttpOnly(true);
						sacn.setCookiePriority(CookiePriority.MEDIUM);
						sacn.setCurrentBrowserTime(params.getBrowserTime());
						iamResponse.setCookie(sacn);
					}
				}
			}
			
			
			return tokenPairAuth;
		} catch (ResourceException rex) {
			// A storage failure is converted into an IAMException; the null return is reached only
			// if that call returns.
			com.zoho.accounts.internal.util.Util.throwIAMException(rex);
		}
		return null;
	}

	/**
	 * Maps policy and factor failures to message keys. INVALID_INPUT shares the invalid-device
	 * key, and user-not-active uses an org variant for org users. Codes not listed give null.
	 */
	public static String getI18NKeyForPolicyErrors(StatusCode code, User user) {
		switch(code) {
		case USER_NOT_ACTIVE :
			if(user != null && user.isOrgUser()) {
				return "IAM.SIGNIN.ERROR.ORG.USER.NOT.ACTIVE";
			} else {
				return "IAM.SIGNIN.ERROR.USER.NOT.ACTIVE";
			}
		case USER_NOT_ACTIVE_IN_SERVICE :
			return "IAM.SIGNIN.ERROR.USER.NOT.ACTIVE.IN.SERVICE";
		case DAILY_SIGNIN_LIMIT_REACHED : 
			return "IAM.SIGNIN.ERROR.USER.DAILY.SIGNIN.LIMIT.EXCEEDED";
		case UNAUTHORIZED_ORG_NETWORK_ACCESS : 
			return "IAM.SIGNIN.ERROR.ORG.NETWORK.BLOCKED";
		case RESTRICT_SIGNIN_ENABLED : 
			return "IAM.SIGNIN.ERROR.RESTRICT.SIGNIN.ENABLED";
		case USER_NOT_ALLOWED_IP :
			return "IAM.SIGNIN.ERROR.USER.NOT.ALLOWED.IP";
		case SIGNIN_THIRDPARTY_BLOCKED :
			return "IAM.SIGNIN.ERROR.THIRDPARTY.SIGNIN.BLOCKED";
	//Primary authentication errors
		case USER_NOT_CONFIRMED : 
			return "IAM.SIGNIN.ERROR.USER.NOT.CONFIRMED";
		case INVALID_PASSWORD : 
			return "IAM.SIGNIN.ERROR.INVALID.PASSWORD";
		case OLD_PASSWORD_MATCHED :
			return "IAM.SIGNIN.ERROR.OLD.PASSWORD";
		case USER_MOBILE_NOT_EXISTS :
			return "IAM.SIGNIN.ERROR.INVALID.MOBILE";
		case INVALID_VERIFICATION_CODE:
			return "IAM.SIGNIN.ERROR.INVALID.VERIFICATION.CODE";
		case INVALID_BACKUPCODE :
			return "IAM.NEW.SIGNIN.ENTER.VALID.BACKUP.CODE";
		case INVALID_DEVICE :
			return "IAM.SIGNIN.ERROR.INVALID.DEVICE";
		case DEVICE_PUSH_REJECTED :
			return "IAM.SIGNIN.ERROR.DEVICE.PUSH.REJECTED";
		case DEVICE_PUSH_PENDING : 
			return "IAM.SIGNIN.ERROR.DEVICE.PUSH.PENDING";
		case INVALID_INPUT :
			return "IAM.SIGNIN.ERROR.INVALID.DEVICE";
		case YUBIKEY_REQUEST_RESPONSE_VALIDATION_FAILED :
			return "IAM.SIGNIN.ERROR.YUBIKEY.VALIDATION.FAILED";
	//UnAuthorized portal
		case UNAUTHORIZED_PORTAL_ACCESS : 
			return "IAM.SIGNIN.ERROR.UNAUTHORIZED.PORTAL.ACCESS";
		case DEVICE_REFRESHTOKEN_INACTIVE : 
			return "IAM.SIGNIN.ERROR.ONEAUTH.RELOGIN.REQUIRED";
		case CURRENT_MFA_NOT_IN_ENFORCED_MODE : 
			return "IAM.SIGNIN.ERROR.CURRENT.MFA.NOT.ENFORCED"; 
		case INVALID_PASS_PHRASE : 
			return "IAM.SIGNIN.ERROR.INVALID.PASSPHRASE";
		case INVALID_DIGEST :
			return "IAM.SIGNIN.ERROR.INVALID.DIGEST";
		case MDM_TOKEN_BLOCKED :
			return "IAM.SIGNIN.ERROR.MDM.TOKEN.BLOCKED";
		case SIGNIN_FAILURE_LIMIT_REACHED :
			return "IAM.SIGNIN.ERROR.ORG.SIGNIN.LIMIT.REACHED";
		default :
			return null;
		}
	}
	
	/**
	 * A caller-supplied signupurl is used only when it is on a trusted domain. Otherwise this
	 * server's register page is built with the encoded service name and URL from the request.
	 */
	public static String getSignupURL(HttpServletRequest request) {
		String signUpLink = null;
		if(Util.isValid(request.getParameter("signupurl")) && IAMUtil.isTrustedDomain(request.getParameter("signupurl"))) {
			signUpLink = request.getParameter("signupurl");
		}
		else {
			signUpLink = Util.getServerUrl(request) + "/accounts/register";
			SignInParams params = new SignInParams(request);
			signUpLink+="?servicename="+Util.encode(params.getServiceName());
			signUpLink+="&serviceurl="+Util.encode(params.getServiceUrl());
		}
		return signUpLink;
	}
	
	
	/**
	 * Checks by DNS whether the domain's CNAME matches the configured regex. No regex configured,
	 * no CNAME record or any lookup error gives false. The whole CNAME value must match because
	 * Matcher.matches is used, and a mismatch is logged with its target.
	 */
	public static boolean isCNamePointedToZohoDomain(String serviceDomain) {
		
		String cnamePointedDomainPattern = AccountsConfiguration.getConfigurationValue("zoho.cname.domains.regex");
		if(cnamePointedDomainPattern != null) {
			try {
				Properties env = new Properties();
				// Uses JNDI's DNS provider and asks only for CNAME; attr.get() returns the first
				// record value.
				env.put( "java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
				InitialDirContext idc = new InitialDirContext( env );
				Attributes attrs = idc.getAttributes(serviceDomain, new String[]{"CNAME"});
				Attribute attr = attrs.get( "CNAME");
				
				if(attr == null) {
					return false;
				}
				boolean domainMatched = Pattern.compile(cnamePointedDomainPattern).matcher(String.valueOf(attr.get())).matches();
				if(!domainMatched) {
					LOGGER.log(Level.INFO, "@@Custom Domain Logs ::: CName not pointed to Zoho Domain, pointed to {0}, custom domain : {1}", new Object[] {String.valueOf(attr.get()), serviceDomain});
				}
				return domainMatched;
			}
			catch(Exception e) {
				LOGGER.log( Level.WARNING, "Exception while checking CName mapping for doamin : {0}, Exception : {1}", new Object[] {serviceDomain, e});
			}	
		}
		return false;
	}
	
	/**
	 * Configured days as seconds in int arithmetic, so 180 days gives 15,552,000.
	 */
	public static int getTFATicketValidity() {
		return (AccountsConfiguration.TFA_TRUSTED_DAYS.toIntValue() * 24 * 60 * 60);
	}
	
	
	/**
	 * Joins an optional prefix and ints with "-". A null or empty mode with (1, 5) gives "1-5",
	 * and mode "1-5" with (3) gives "1-5-3". No values returns the mode unchanged. The index
	 * advances inside the body so a separator goes only between values.
	 */
	public static String toModeofSigninString(String mode, int... values) {
		
		if(values != null && values.length > 0) {
			mode = Util.isValid(mode) ? mode + '-' : "";
			for(int i = 0 ; i < values.length;) {
				mode+=values[i]; ++i;
				if(i < values.length) {
					mode+="-";
				}
			}
		}
		return mode;
	}

	public static void setModeofSigninAttribute(int... values) {
		setModeofSigninAttribute(null, values);
	}
		
	/**
	 * Does nothing outside a request context, and writes the attribute only for a non-empty
	 * result.
	 */
	public static void setModeofSigninAttribute(String mode, int... values) {

		HttpServletRequest req = IAMUtil.getCurrentRequest();
		if(req == null) {
			return;
		}
		
		mode = toModeofSigninString(mode, values);
		if(Util.isValid(mode)) {
			req.setAttribute("mode.of.signin", mode);
		}
	}

	/**
	 * Returns the attribute as text, or null when there is no current request or no value.
	 */
	public static String getModeOfSigninAttribute() {
		HttpServletRequest req = IAMUtil.getCurrentRequest();
		if(req != null && req.getAttribute("mode.of.signin") != null) {
			return String.valueOf(req.getAttribute("mode.of.signin"));
		}
		return null;
	}

	/**
	 * Writes only when both the JSON and the value pass Util.isValid.
	 */
	public static void setModeofSigninToJson(JSONObject jobj, String value) {
		if(Util.isValid(jobj) && Util.isValid(value)) {
			jobj.put("mode.of.signin", value);
		}
	}
	
	/**
	 * optString gives an empty string when the key is absent; null comes back only when the JSON
	 * fails Util.isValid.
	 */
	public static String getModeofSigninFromJson(JSONObject jobj) {
		if(Util.isValid(jobj)) {
			return jobj.optString("mode.of.signin");
		}
		return null;
	}
	
	/**
	 * Builds the lock message from the request's remaining minutes and always throws; values over
	 * 60 minutes are split into hours and minutes. For example, 45 keeps the caller's key with 45,
	 * and 125 gives 2 and "05" with the hour-minute key. 120 gives 2 hours and 0 minutes, which
	 * takes the hour-only key. Exactly 60 stays as 60 minutes.
	 */
	public static void seti18nParamsForSigninBlock(HttpServletRequest request,String i18nKey,StatusCode code) throws ICRESTException {
		ArrayList<Object> i18nParams=new ArrayList<Object>();
		
		long lockMins=(long) request.getAttribute("remainingLockPeriodInMins");
		long lockHours=0;
		if(lockMins>60) {
			lockHours=lockMins /60;
			lockMins=lockMins%60;
		}
		if(lockMins<=60 && lockHours==0) {
			i18nParams.add(lockMins);
		}
		else if(lockMins>0 && lockHours>0) {
			i18nParams.add(lockHours);
			// Minutes under 10 are zero-padded as text, so 2 hours 5 minutes shows "05".
			if(lockMins<10) {
				i18nParams.add("0"+lockMins);
			}
			else	i18nParams.add(lockMins);
			
			i18nKey="IAM.SIGNIN.ERROR.ORG.SIGNIN.LIMIT.REACHED.HOURMIN";
		}
		else {
			i18nParams.add(lockHours);
			i18nKey="IAM.SIGNIN.ERROR.ORG.SIGNIN.LIMIT.REACHED.HOUR";
		}
		throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
		   .setCustomErrorCode(code.getCode())
		   .setCustomErrorMessage(code.getMessage())
		   .addCustomData("localized_message", I18NUtil.getMessage(i18nKey,i18nParams.toArray()));
		   
	}
}
