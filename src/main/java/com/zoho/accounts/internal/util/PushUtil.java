/*
 * Builds multi-factor push notifications for a user's registered mobile device and posts them over
 * HTTP to a server set by "cans.server.url". The request-driven entry points,
 * sendPushNotificationToDevice and pushNotificationForAuth, take browser, OS, IP and optional city
 * and country from the servlet request. They then build a secret JSON payload and localized
 * message text and pass both to the sendPush overloads. The User-based sendPush looks up the
 * device record from the device token and delegates to the UserDevice-based sendPush, which adds
 * routing fields, signs the request and posts it. verifySignedData checks an RSA signature over
 * SHA-1 and is not part of the sending path.
 */
package com.zoho.accounts.internal.util;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.TFAUserDetails;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UserAgent;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.URI;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * <p>
 * 	Send push notification to mobile device using CANS
 * </p>
 */
public class PushUtil
{
	private static final Logger LOGGER = Logger.getLogger(PushUtil.class.getName());
	
	/**
	 * Purpose codes compared against the purpose argument of sendPushNotificationToDevice; any
	 * other value falls through to the branch that picks a category from the user's MFA mode.
	 */
	public static final int PUSH_DISABLE_APPROVAL_KEY = 0;
    public static final int PUSH_PRIMARY_APPROVE_SECONDARY_KEY = 1;
    public static final int PUSH_SECONDARY_DEVICE_APPROVED_KEY = 2;
    
	/**
	 * <p>
	 * 	Sends Push notifications to registered Device. The push message is constructed in the below format.
	 * <br>
	 * <br>"_push_msg" 	:         Message which will  be displayed in the push notification
	 * <br>"notification" 	:         A JSON which will contain the message details to display in the Android Notification Bar.
	 * <br>IOS apps will get this through URL Handlers and Android apps through Notification Bar
	 * </p>
	 * 
	 * @param userDevice             Registered user device
	 * @param pushMsg				 Push message to be delivered
	 * @param secretMsg				 Secret message which is to be displayed for App specific
	 * @param ipaddress              IP address of the requesting client
	 * @param old_category       	 IOS Specific = If present only the registered categories can be accessed
	 * @param addInfo 				 If present the User will be redirected to this URL after opening the push notification
	 * @param watchTitle			 Watch Specific subject of the watch push notification
	 * @param bgAppRefresh			 IOS Specific = If true - it will trigger an app Launch in background
	 * @param sound 				 IOS Specific = If true make a sound in device side
	 * @param type					 Push type
	 * @param category				 Push category and sub category value
	 * 
	 * @return true if the push request was posted
	 * @throws Exception
	 */
	public static boolean sendPush(AccountsProto.Account.User.UserDevice userDevice, String pushMsg, JSONObject secretMsg, String ipaddress, int badge, String old_category, String addInfo, String watchTitle, String bgAppRefresh, String sound, PushType type, int category) throws Exception
	{
		// A null device is logged and reported as false without posting. Otherwise secretMsg must
		// be non-null, because the keys below are written into it and the caller's object is
		// changed in place.
		if(userDevice !=null)
		{
			String url = AccountsConfiguration.getConfiguration("cans.server.url","https://cans.example")+"/pushnotification";
			// The audit counter is bumped before the payload is built, so it counts attempts,
			// including ones that later throw.
			AccountsSetup.getInstance().incrementAuditStats("MFA-PUSH-SENT");
	        String signature = getISCSignature();
	        AccountsInternalConst.MobileDevicesType deviceType = AccountsInternalConst.MobileDevicesType.getDeviceType(userDevice.getDeviceType());
	        secretMsg.put("_push_msg", pushMsg);
	        secretMsg.put("_add_info", addInfo);
	        secretMsg.put("_category", old_category);
	        // The push type is sent as its enum ordinal (SIGNIN_PUSH is 0, ALERT_PUSH is 1), so
	        // reordering PushType changes what the receiver gets.
	        secretMsg.put("type", type.ordinal());
			secretMsg.put("category", category);
	        secretMsg.put("sub_category", category);
	        
	        JSONObject params = new JSONObject();
	        params.put("devicetoken", userDevice.getDeviceToken());
	        params.put("device", deviceType.getDeviceOrdinal());
	        params.put("zuid", userDevice.getParent().getZuid());
	        params.put("notification", secretMsg);
	        params.put("badge", badge);
	        params.put("version", userDevice.getDeviceOsVersion());
	        params.put("appid", userDevice.getAppId());
	        params.put("apnsmode", userDevice.getApnsMode());
	        params.put("watchTitle", watchTitle);
	        params.put("bgAppRefresh", bgAppRefresh);
	        params.put("sound", sound);
	        params.put("notificationType", "TOAST");
	        params.put("is_device_login", false);

	        // The body is form-encoded with two fields: the whole params JSON as pushDetails and
	        // the signature as iscsignature, each URL-encoded by the helper.
	        String parameters = "pushDetails="+com.adventnet.iam.internal.Util.encode(params.toString())+"&iscsignature="+com.adventnet.iam.internal.Util.encode(signature);
	        // The result of the post is not inspected here; the true returned below means only
	        // that this call finished without throwing.
	        CSUtil.connectAndPost(url, 3000, parameters, ipaddress, false);
		}
		else
		{
			LOGGER.log(Level.INFO, "@@@@@@@@@@@@------PushUtil User null!-------@@@@@@@@@@@@@@@@ ::: ");
			return false;
		}
		return true;
	}
	
	/**
	 * <p>
	 * 	Sends Push notifications to the user's device registered with the given device token.
	 * </p>
	 * 
	 * @param user                   {@link User} 
	 * @param deviceToken			 Token of the registered device
	 * @param pushMsg				 Push message to be delivered
	 * @param secretMsg				 Secret message which is to be displayed for App specific
	 * @param ipaddress              IP address of the requesting client
	 * @param category       		 IOS Specific = If present only the registered categories can be accessed
	 * @param addInfo 				 If present the User will be redirected to this URL after opening the push notification
	 * @param watchTitle			 Watch Specific subject of the watch push notification
	 * @param bgAppRefresh			 IOS Specific = If true - it will trigger an app Launch in background
	 * @param sound 				 IOS Specific = If true make a sound in device side
	 * 
	 * @return true if the push request was posted
	 * @throws Exception
	 */
	public static boolean sendPush(User user, String deviceToken, String pushMsg, JSONObject secretMsg, String ipaddress, int badge, String category, String addInfo, String watchTitle, String bgAppRefresh, String sound) throws Exception
	{
		if(user !=null)
		{
			// The device record is addressed by a permalink computed from the device token under
			// the user's zaid and zuid; if the lookup yields null, the delegate logs and returns
			// false. This path always uses the sign-in push type and category 0.
			AccountsProto.Account.User.UserDevice userDevice = Accounts.getUserDeviceURI(user.getZaid(),user.getZuid(),AccountsUtil.computeAutoPermaLink(deviceToken)).GET();
			return sendPush(userDevice, pushMsg, secretMsg, ipaddress, badge, category, addInfo, watchTitle, bgAppRefresh, sound,PushType.SIGNIN_PUSH,0);
		}
		else
		{
			 return false;
		}
	}
	
    /**
     * Signs via SecurityUtil. A signing failure is rethrown, except in development mode, where it
     * is swallowed and null is returned in place of a signature.
     */
    public static String getISCSignature() throws Exception{
		String sign = null;
        try {
            sign = SecurityUtil.sign();
        }catch (Exception e ){
            if(!URI.isDevelopmentMode()) {
                throw e;
            }
        }
        return sign;
    }
    
	/**
	 * Recomputes the SHA-1 digest of signedData's UTF-8 bytes and compares it to the value
	 * recovered by RSA-decrypting the Base64 signature with the Base64 X.509 public key. Returns
	 * true only when both arrays have the same length and match byte for byte; a mismatch logs and
	 * returns false, while a malformed key or signature throws.
	 */
	public static boolean verifySignedData(String pubKeyStr, String signedData, String signature) throws Exception 
	{		
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		byte[] pubByte = IAMUtil.BASE64_DECODE(pubKeyStr);
		X509EncodedKeySpec KeySpec = new X509EncodedKeySpec(pubByte);
		RSAPublicKey pubKey = (RSAPublicKey) keyFactory.generatePublic(KeySpec);
		
		MessageDigest sha1 = MessageDigest.getInstance("SHA1");
		byte[] hash = sha1.digest(signedData.getBytes("UTF-8"));

		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, pubKey);
		byte[] decryptedHash = cipher.doFinal(IAMUtil.BASE64_DECODE(signature));
		if(hash!=null && decryptedHash!=null && hash.length == decryptedHash.length){
			for(int i = 0 ; i< hash.length;i++){
				if(hash[i]!= decryptedHash[i]){
					return false;
				}
				// Returns true at the last index once every earlier byte has matched; a SHA-1
				// digest is 20 bytes, so the loop always runs.
				if(i==hash.length-1)
					return true;
			}
		}
		LOGGER.log(Level.INFO, "@@@@@@@@@@@@------PushUtil Signature Verification failed-------@@@@@@@@@@@@@@@@ ::: ");
		return false;
	}
	
	
	/**
	 * Builds the push for one of three purpose codes or, failing those, for the user's MFA mode.
	 * It stores a query-string copy of the secret in tud and, when tempTokenId is not -1, in the
	 * matching mfaauth temp token, then sends the push. Every exception is logged and swallowed,
	 * so callers cannot tell whether the push went out.
	 */
	public static void sendPushNotificationToDevice(HttpServletRequest request,User user, String deviceToken, long tempTokenId, int purpose, int userMFAMode, String addInfo, TFAUserDetails tud) {
		try
		{	
			String useragent = request.getHeader("User-Agent");
			UserAgent ua = new UserAgent(useragent);
			String browser = ua.getBrowserName();
			String os =ua.getOsName();
			 
			String ipaddress  = request.getRemoteAddr(); 
        	String country = null;
        	String city = null; 	
	    	IPInfo ipinfo = null;
	    	// The location lookup is best effort: a failure or null result leaves city and country
	    	// null, which selects the message variants without location below.
	    	try
	    	{
	    		ipinfo = IPInfo.getIPInfo(ipaddress);
	    		if(ipinfo!=null) {
	    			country = ipinfo.getCountryName();
	    			city =  ipinfo.getCity();
	    		}
	    	}
	    	catch(Exception e)
	    	{
	    		LOGGER.log(Level.WARNING, "Exception while getting ipinfo for push",e);
	    	}
			 
	    	int badge = 1;
		    long currentTime = System.currentTimeMillis();
		    String sound = "true";
		    String additionalInfo = null;
		    String category = null;
		    String bgAppRefresh = "false";
		    String watchTitle = null;
		    String baseUrl = com.adventnet.iam.internal.Util.getIAMURL();
		    
		    String PushMsg = null;
		    // The same data is kept in two forms: this query string is saved with the temp token,
		    // while secretMsgJSON travels in the push. A missing city or country appears as the
		    // text null in both.
		    String SecretMsg =	"tokenid="+tempTokenId+"&browser="+browser+"&city="+city+"&country="+country+"&os="+os+"&ip="+ipaddress+"&time="+currentTime+"&url="+baseUrl;
		    JSONObject secretMsgJSON = new JSONObject();
		    secretMsgJSON.put("tokenid",tempTokenId);
		    secretMsgJSON.put("browser",browser);
		    secretMsgJSON.put("city",city!=null?city:"null");
		    secretMsgJSON.put("country",country!=null?country:"null");
		    secretMsgJSON.put("os",os);
		    secretMsgJSON.put("ip",ipaddress);
		    secretMsgJSON.put("time",currentTime);
		    secretMsgJSON.put("url",baseUrl);
		    	    
		    if(purpose == PUSH_DISABLE_APPROVAL_KEY) {
		    	AccountsSetup.getInstance().incrementAuditStats("MFA-DISABLE-PUSH-SENT");
		    	SecretMsg += "&purpose=0";
		    	secretMsgJSON.put("purpose",0);
		    	category = "DISBALE_APPROVAL";
		        bgAppRefresh = "true";
		        watchTitle = com.adventnet.iam.internal.Util.getI18NMsg(request,"IAM.TFA.PUSH.DISABLE.REQUEST");
		        if(country != null && city != null) {
			        PushMsg = com.adventnet.iam.internal.Util.getI18NMsg(request,"IAM.TFA.PUSH.DISABLE.APPROVAL.WITH.LOCATION", browser, city, country);
		        }
		        else {
		        	PushMsg = com.adventnet.iam.internal.Util.getI18NMsg(request,"IAM.TFA.PUSH.DISABLE.APPROVAL", browser);
		        }
		    }
		    else if (purpose == PUSH_PRIMARY_APPROVE_SECONDARY_KEY) {
		    	AccountsSetup.getInstance().incrementAuditStats("MFA-SEC-PUSH-SENT");
		        // For this purpose addInfo carries the secondary device's token; it is looked up
		        // the same way sendPush does and is also embedded as sectoken.
		        AccountsProto.Account.User.UserDevice userSecDevice = Accounts.getUserDeviceURI(user.getZaid(), user.getZuid(), AccountsUtil.computeAutoPermaLink(addInfo)).GET();
		        SecretMsg += "&purpose=1&sectoken="+addInfo;
		        secretMsgJSON.put("purpose",1);
		        secretMsgJSON.put("sectoken",addInfo);
		        if (userSecDevice != null) {
		          // browser is replaced only after the secret string and JSON were filled, so the
		          // app label shows up only in the displayed message, not in the stored or sent
		          // secret.
		          browser = com.adventnet.iam.internal.Util.getI18NMsg(request,"IAM.ONE.AUTH.APP");
		          if (userSecDevice.getDeviceType() == 0) {
		            os = com.adventnet.iam.internal.Util.getI18NMsg(request,"IAM.IOS") + userSecDevice.getDeviceOsVersion();
		          }
		        }
		        category = "SETUP_APPROVAL";
		        bgAppRefresh = "true";
		        watchTitle = com.adventnet.iam.internal.Util.getI18NMsg(request,"IAM.TFA.PUSH.SECONDARY.DEVICE.APPROVAL.REQUEST");
		        if(country != null && city != null) {
			        PushMsg = com.adventnet.iam.internal.Util.getI18NMsg(request,"IAM.TFA.PUSH.SECONDARY.DEVICE.APPROVAL.WITH.LOCATION", browser, city, country);
		        }
		        else {
		        	PushMsg = com.adventnet.iam.internal.Util.getI18NMsg(request,"IAM.TFA.PUSH.SECONDARY.DEVICE.APPROVAL", browser);
		        }
		     }
		    else if (purpose == PUSH_SECONDARY_DEVICE_APPROVED_KEY) {
		    	AccountsSetup.getInstance().incrementAuditStats("MFA-SEC-APPROVED-PUSH-SENT");
		    	SecretMsg += "&purpose=2";
		    	secretMsgJSON.put("purpose",2);
		        bgAppRefresh = "true";
		        sound = "false";
		        watchTitle = com.adventnet.iam.internal.Util.getI18NMsg(request,"IAM.TFA.PUSH.SECONDARY.DEVICE.APPROVED.REQUEST.TITLE");
		        PushMsg = com.adventnet.iam.internal.Util.getI18NMsg(request,"IAM.TFA.PUSH.SECONDARY.DEVICE.APPROVED.REQUEST");
		    }
		    else {	
		    	// Unknown modes are tolerated: with the silent lookup, a mode other than 2, 3, 4,
		    	// 5 or 7 gives null, so no audit counter is bumped and category stays null, but
		    	// the push is still sent.
		    	PushCatergory cat = PushCatergory.valueOf(userMFAMode,true);
	        	
	        	if(cat != null) {
	        		AccountsSetup.getInstance().incrementAuditStats(cat.getAuditType());
	        		category = cat.getCategory();
	        	}
	        	else {
	        		LOGGER.log(Level.WARNING, "Invalid User mode present" + userMFAMode);
	        	}
		        bgAppRefresh = "true";
		        watchTitle = com.adventnet.iam.internal.Util.getI18NMsg(request,"IAM.TFA.PUSH.LOGIN.REQUEST");
		        if(country != null && city != null) {
			        PushMsg = com.adventnet.iam.internal.Util.getI18NMsg(request,"IAM.TFA.PUSH.LOGIN.VERIFICATION.REQUEST.WITH.LOCATION", browser, city, country);
		        }
		        else {
		        	PushMsg = com.adventnet.iam.internal.Util.getI18NMsg(request,"IAM.TFA.PUSH.LOGIN.VERIFICATION.REQUEST", browser);
		        }
		    }
		    
		    // The details are saved before sending, so an exception from the token lookup or
		    // update ends the method before any push is posted.
		    tud.setMFASecret(SecretMsg);
		    
		    String details = tud.toJsonString();
		    
			// -1 means there is no temp token; in that case the details stay only in tud.
			if(tempTokenId!=-1)
			{
				AccountsProto.Account.User.AuthToken at = CSPersistenceAPIImpl.getAuthTokenForTokenId(String.valueOf(tempTokenId), AccountsConstants.TokenType.mfaauth.name(),user);
		    	CSPersistenceAPIImpl.updateTempTokenDetails(user, at.getToken(), details);
			}
		    
		    // additionalInfo is still null here, so no redirect info is passed; the boolean result
		    // of the call is ignored.
		    sendPush(user,deviceToken, PushMsg, secretMsgJSON, ipaddress, badge, category, additionalInfo, watchTitle, bgAppRefresh, sound);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Exception occured during sendPushNotificationToDevice",e);
		}
	    return;
	}
	
	
	/**
	 * This enum maps MFA user modes to push notification categories and audit types.
	 *
	 */
	enum PushCatergory{
		/**
		 * Modes 2 and 7 share the same category and audit type; modes 1 and 6 have no constant.
		 */
		ENABLE_TFA_TOUCH_ID(2,"TOUCHID_APPROVAL","MFA-TOUCHID-PUSH-SENT"),
		ENABLE_TFA_QR(3,"SCAN_QR_APPROVAL","MFA-PUSHNOTIFICATION-PUSH-SENT"),
		ENABLE_TFA_PUSH(4,"SETUP_APPROVAL","MFA-PUSHNOTIFICATION-SCANQR-SENT"),
		ENABLE_TFA_TOTP(5,"TOTP_APPROVAL","MFA-PUSHNOTIFICATION-TOTP-SENT"),
		ENABLE_TFA_FACEID(7,"TOUCHID_APPROVAL","MFA-TOUCHID-PUSH-SENT");
		
		int usermode;
		String category;
		String auditType;
		  
		PushCatergory(int pref ,String cat, String auditype){
			usermode = pref;
			category = cat;
			auditType = auditype;
		}

		public int getUserMode() {
			return usermode;
		}
		public String getCategory() {
			return category;
		}
		
		public String getAuditType() {
			return auditType;
		}
		
		/**
		 * Scans the constants in order and returns the first whose user mode equals mode; for
		 * example, 7 gives ENABLE_TFA_FACEID and its "TOUCHID_APPROVAL" category. A miss returns
		 * null when silent is true and throws IllegalArgumentException otherwise. This overload is
		 * separate from the generated valueOf(String).
		 */
		public static  PushCatergory valueOf(int mode,boolean silent) {

			for(PushCatergory sot:values()){
				if(sot.getUserMode()==(mode)){
					return sot;
				}
			}
			if(silent) {
				return null;
			}
			else {
				throw new IllegalArgumentException("No enum const type "+mode);
			}
		}
	}
	
	/**
	 * sendPush sends only the ordinal, and pushNotificationForAuth also uses SIGNIN_PUSH's name as
	 * a category string.
	 */
	public enum PushType {
	    SIGNIN_PUSH,
	    ALERT_PUSH;
	}
	
	/**
	 * Gathers the same request-derived details as sendPushNotificationToDevice but sends to a
	 * device that is already resolved, saves nothing, and returns the result of sendPush, or false
	 * if anything throws. user may be null, which leaves displayName and zuid null in the message
	 * and payload.
	 */
	public static boolean pushNotificationForAuth(HttpServletRequest request,AccountsProto.Account.User.UserDevice device,long tempTokenId,AccountsInternalConst.AuthType type,Map<String,String> secretParms,User user,AccountsConstants.MFAPreference pref,AccountsInternalConst.DevicePrefOption modePref)
	{
		try
		{	
			String useragent = request.getHeader("User-Agent");
			UserAgent ua = new UserAgent(useragent);
			String browser = ua.getBrowserName();
			String os =ua.getOsName();
			 
			
			String ipaddress  = request.getRemoteAddr(); 
        	String country = null;
        	String city = null; 	
	    	IPInfo ipinfo = null;
	    	try
	    	{
	    		ipinfo = IPInfo.getIPInfo(ipaddress);
	    		if(ipinfo!=null) {
	    			country = ipinfo.getCountryName();
	    			city =  ipinfo.getCity();
	    		}
	    	}
	    	catch(Exception e)
	    	{
	    		LOGGER.log(Level.WARNING, "Exception while getting ipinfo for push",e);
	    	}
	    	
	    	int badge = 1;
		    long currentTime = System.currentTimeMillis();
		    String sound = "true";
		    String category = null;
		    
		    // Device-based auth mode uses the literal "SIGNIN_PUSH" as the category; other modes
		    // map pref.dbValue() through PushCatergory, giving null for an unmapped value.
		    if(pref.getAuthMode() == AccountsConstants.AuthModes.mzadevice) {
		    	category = PushType.SIGNIN_PUSH.name();
		    }
		    else {
		    	PushCatergory cat = PushCatergory.valueOf(pref.dbValue(), true);
		    	category = cat!=null?cat.getCategory():null;
		    }
		    
		    String bgAppRefresh = "true";
		    String watchTitle = null;
		    String baseUrl = com.adventnet.iam.internal.Util.getServerUrl(request);
		    
		    String pushMessage = null;
		    AccountsSetup.getInstance().incrementAuditStats((AccountsInternalConst.AuthType.primary == type)?"MFA-PUSHNOTIFICATION-PUSH-SENT":"MFA-PUSHNOTIFICATION-PUSH-SENT");
		    String displayName = user!=null?user.getDisplayName():null;
		    String zuid = user!=null?user.getZuid():null;
		    
		    JSONObject secretMsgJSON = new JSONObject();
		    // tokenid is included only when a real temp token id is given; -1 leaves it out.
		    if(tempTokenId!=-1) {
		    	secretMsgJSON.put("tokenid",tempTokenId);
		    }
		    secretMsgJSON.put("browser",browser);
		    secretMsgJSON.put("city",city!=null?city:"null");
		    secretMsgJSON.put("country",country!=null?country:"null");
		    secretMsgJSON.put("os",os);
		    secretMsgJSON.put("ip",ipaddress);
		    secretMsgJSON.put("time",currentTime);
		    secretMsgJSON.put("url",baseUrl);
		    secretMsgJSON.put("zuid", zuid);
		    
		    // Caller parameters are copied after the fixed fields, so a caller key such as browser
		    // replaces the value set above.
		    if(secretParms != null) {
		    	for(String key: secretParms.keySet()) {
		    		secretMsgJSON.put(key, secretParms.get(key));
		    	}
		    }
			// The extension wording is used only for extension auth that has an app entry; without
			// one, extension requests get the generic login wording.
			if(type == AccountsInternalConst.AuthType.extension && secretParms != null && secretParms.containsKey("app")){
				
				watchTitle = I18NUtil.getMessage("IAM.MFA.EXTENSION.PUSH.LOGIN.REQUEST",secretParms.get("app"));
		        if(country != null && city != null){
			        pushMessage = I18NUtil.getMessage("IAM.MFA.EXTENSION.PUSH.LOGIN.VERIFICATION.REQUEST.WITH.LOCATION.WITH.NAME",displayName,secretParms.get("app"), browser, city, country);
		        }
		        else{
		        	pushMessage = I18NUtil.getMessage("IAM.MFA.EXTENSION.PUSH.LOGIN.VERIFICATION.REQUEST.WITH.NAME",displayName,secretParms.get("app"), browser);
		        }
			}
			else{
				

	        	watchTitle = I18NUtil.getMessage("IAM.TFA.PUSH.LOGIN.REQUEST");
		        if(country != null && city != null) {
			        pushMessage = I18NUtil.getMessage("IAM.TFA.PUSH.LOGIN.VERIFICATION.REQUEST.WITH.LOCATION.WITH.NAME", displayName, browser, city, country);
		        }
		        else {
		        	pushMessage = I18NUtil.getMessage("IAM.TFA.PUSH.LOGIN.VERIFICATION.REQUEST.WITH.NAME", displayName, browser);
		        }
			}
	    	
			// modePref's value becomes both category and sub_category in the payload, and an empty
			// addInfo is sent.
			return sendPush(device,pushMessage, secretMsgJSON, ipaddress, badge, category, "", watchTitle, bgAppRefresh, sound, PushType.SIGNIN_PUSH,modePref.getValue());
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception while preparing Push Notification content",e);
		}
		return false;
	}
}
