package com.adventnet.iam.internal;
import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.UserSession;
import com.adventnet.iam.api.OrgInternalAPI;
import com.adventnet.iam.api.ServiceInternalAPI;
import com.adventnet.iam.api.UserInternalAPI;
import com.adventnet.iam.security.IPUtil;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UserAgent;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.mail.SendMail;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.iam2.rest.ServiceAPIRestProtoImpl;
import com.zoho.resource.Criteria;
import com.zoho.resource.URI;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {

	public static final Logger logger = Logger.getLogger(Util.class.getName());
	public static ServiceInternalAPI SERVICEAPI = null;
	public static OrgInternalAPI ORGAPI = null;
	public static UserInternalAPI USERAPI = null;
	static SendMail.MailType mailtype = null;
	
	public static void clearTFACredentials(User user) throws IAMException {
        List<UserSession> listSessions = CSPersistenceAPIImpl.getUserTFASession(user.getZUID());
        if (listSessions != null) {
            CSPersistenceAPIImpl.closeAllTFASessions(user.getZUID());
        }

        CSPersistenceAPIImpl.deleteTFARecoveryCodes(user.getZUID());
        //remove Secret key
        CSPersistenceAPIImpl.deleteUserSecretKey(user);

        AccountsProto.Account.User.UserMobile[]  userMobileList = (AccountsProto.Account.User.UserMobile[]) RestProtoUtil.GETS(Accounts.getUserMobileURI(user.getZaid(), user.getZUID()));
        if(userMobileList != null){
            RestProtoUtil.PUT(Accounts.getUserMobileURI(user.getZaid(), user.getZUID()), AccountsProto.Account.User.UserMobile.newBuilder().setMode(AccountsInternalConst.UserMobileMode.RECOVERY_NUMBER.getValue()).build());
        }
        try {
            Accounts.getPropertiesURI(user.getZaid(), user.getZUID(), appendIAMPropertyPrefix("TFA_RECOVERY_PREFERENCE")).DELETE() ;
            Accounts.getPropertiesURI(user.getZaid(), user.getZUID(), appendIAMPropertyPrefix("TFA_BKPCODES_INFO")).DELETE();
            Accounts.getPropertiesURI(user.getZaid(), user.getZUID(), appendIAMPropertyPrefix("TFA_RECOVERY_LAST_UPDATED_TIME")).DELETE();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error while deleting TFA properties for ZUID ::" + user.getZUID(), ex);
        }
    }
	
	public static DateFormat getDateFormat(HttpServletRequest request, User user) throws IAMException {
        return getDateFormat(request.getLocale(), user);
    }

    public static DateFormat getDateFormat(Locale locale, User user) throws IAMException {
        if (user != null){
            DateFormat df = null;
            String ulang = user.getLanguage() != null ? user.getLanguage() : Util.getDefaultLanguage();
            UserPreference upref = user.getUserPreference();
            String udf = upref != null && Util.isValid(upref.getDateFormat()) ? upref.getDateFormat() : Util.getDefaultDateFormat();
            locale = ulang != null ? new Locale(ulang) : locale;
            String utz = user.getTimezone() != null ? user.getTimezone() : Util.getDefaultTimeZone();
            TimeZone tz = utz != null ? TimeZone.getTimeZone(utz) : TimeZone.getDefault();
            try{
            	df = new SimpleDateFormat(udf, locale);
            }catch (IllegalArgumentException e) {
            	logger.log(Level.WARNING , "User {0} has invalid DateFormat {1} So continue with default DateFormat" , new Object[]{user.getZuid(), udf});
            	df = new SimpleDateFormat(Util.getDefaultDateFormat(), locale);
			}
            df.setTimeZone(tz);
            return df;
        }else{
            return null;
        }
    }
    
    /**
     * Returns a date format with the pattern "dd MMM yyyy hh:mm a".
     * @param user - User
     * @param userLang - Language for the locale
     * @return DateFormat in the user's time zone
     */
    public static DateFormat getDateFormat(User user, String userLang) {
        return getDateFormat(user, userLang, "dd MMM yyyy hh:mm a");
    }
    
    /**
     * Returns a date format with the given pattern.
     * @param user - User
     * @param userLang - Language for the locale
     * @param dateFormat - date pattern
     * @return SimpleDateFormat in the user's time zone
     */
    public static DateFormat getDateFormat(User user, String userLang, String dateFormat) {
        Locale locale = userLang != null ? new Locale(userLang) : Locale.getDefault();
        String utz = user.getTimezone() != null ? user.getTimezone() : Util.getDefaultTimeZone();
        TimeZone tz = utz != null ? TimeZone.getTimeZone(utz) : TimeZone.getDefault();
        DateFormat df = new SimpleDateFormat(dateFormat, locale);
        df.setTimeZone(tz);
        return df;
    }
    
    public static String getServiceName(HttpServletRequest request){
		Service service = getServiceObject(request);
		return service.getServiceName();
	}
	
    public static Service getServiceObject(HttpServletRequest request) {
		String serviceName = request.getParameter("servicename");
		serviceName = isValid(serviceName) ? serviceName : (String) request.getAttribute("servicename");
		return Util.getServiceObject(serviceName);
	}
    
    public static Service getServiceObject(String serviceName) {
		Service  service = null;
		if (isValid(serviceName)) {
			service = SERVICEAPI.getService(serviceName);
			if(service != null){
				return service;
			}
		}
		return SERVICEAPI.getService("AaaServer");
	}
	
	public static int getServiceId(String serviceName){
		Service service = Util.getServiceObject(serviceName);
		return service.getServiceId();
	}
	
	public static boolean sendTFAStatusNotificationMail(HttpServletRequest request, User user, boolean isFromMfa) throws JSONException {
		try {
			JSONObject dataJson = new JSONObject();
			dataJson.put("FIRST_NAME", user.getDisplayName());
			long ZUID = user == null ? -1 : user.getZUID();
			UserPreference userPref = USERAPI.getUserPreference(ZUID);
			if (userPref == null) {
				userPref = new UserPreference();
				userPref.setZUID(ZUID);
			}
			if(userPref.isTFAEnabled()){
				dataJson.put("activated", true);
				URI deviceURI = Accounts.getUserDeviceURI(user.getZaid(), user.getZUID());
				deviceURI.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERDEVICE.IS_PRIMARY, true));
				AccountsProto.Account.User.UserDevice userPrimaryDevice = (AccountsProto.Account.User.UserDevice) deviceURI.GET();
				if(userPrimaryDevice != null){
					dataJson.put("has_config_device_name", true);
					dataJson.put("configured_device_name", userPrimaryDevice.getDeviceName());
				} else {
					dataJson.put("has_config_device_name", false);
				}
			}else{
				dataJson.put("activated", false);
			}

			dataJson.put("SUPPORT_EMAIL", AccountsConfiguration.SUPPORT_EMAILID.toStringValue());
			String serverLink = Util.AccountsUIURLs.MULTI_TFA_MODE_PAGE.getURL();
			dataJson.put("serverlink", serverLink);
			if (userPref.isTFAEnabled()) {
				dataJson.put("showpref", true);
				String appsDocumentLink = AccountsConfiguration.getConfiguration("tfa.asp.help.document","https://wiki.example/TFA.html#asp");
				dataJson.put("apppass_help", appsDocumentLink);
				String recoveryDocumentLink = AccountsConfiguration.getConfiguration("tfa.asp.help.document","https://wiki.example/TFA-Recovery-Options.html");
				dataJson.put("recovery_help_link", recoveryDocumentLink);
				if(userPref.isUsingApp()) {
					String helpDocumentLink = AccountsConfiguration.getConfiguration("mfa.help.document","https://www.example/accounts/help/multi-factor-authentication.html");
					dataJson.put("helplink", helpDocumentLink);
				}else{
					String helpDocumentLink = AccountsConfiguration.getConfiguration("tfa.help.document","https://www.example/accounts/help/tfa-overview.html");
					dataJson.put("helplink", helpDocumentLink);
				}
				if(userPref.getTFAPrefOption() == AccountsConstants.MFAPreference.SMS.dbValue()){
					dataJson.put("prefsms", true);
				} else {
					dataJson.put("prefsms", false);
				}
			} else {
				dataJson.put("showpref", false);
				dataJson.put("prefsms", false);
			}
			if(userPref.getTFAPrefOption() == AccountsConstants.MFAPreference.ONEAUTH_TOUCH_ID.dbValue()){
				if( isFaceIdEnabled(user.getZaid() , user.getZUID())){
					dataJson.put("tfapref", AccountsConstants.MFAPreference.ONEAUTH_FACE_ID.dbValue());
				}else{
					dataJson.put("tfapref", AccountsConstants.MFAPreference.ONEAUTH_TOUCH_ID.dbValue());
				}
			}else{
				dataJson.put("tfapref", userPref.getTFAPrefOption());
			}
			dataJson.put("IMG_PATH", com.zoho.accounts.internal.util.Util.getServerHome() + File.separator + ".." + File.separator + "images");
			if(userPref.isUsingApp() || isFromMfa){
				mailtype = SendMail.MailType.MFA_STATUS_NOTIFICATION;
			}else{
				mailtype = SendMail.MailType.TFA_STATUS_NOTIFICATION;
			}
			String appName = Util.getServiceName(request);
			SendMail sendMail = SendMail.getNewInstance(mailtype, user.getPrimaryEmail(), dataJson);
			sendMail.setZaid(user.getZaid())
			.setAppName(appName)
			.setLanguage(user.getLanguage());
			sendMail.send();
			return false;
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Error while sending mail for ZUID " + user.getZUID(), ex);
		}
		return false;
	}
	

	
	public static String getResetPassordLink(String emailid, int expiryTimeInHours, String serviceurl) throws IAMException{
			if(!isValid(emailid)){
				throw new IAMException(IAMException.IAMErrorCode.U104);
			}
			emailid = emailid.toLowerCase();
			User user = null;
			try {
				user = USERAPI.getUser(emailid);
			} catch (Exception sqe) {
				logger.log(Level.WARNING, "@@@Util :Exception occured while fetching user", sqe);
			}
			if (user == null) {
				throw new IAMException(IAMException.IAMErrorCode.U101);
			}
			try {
				Org org = user.isOrgUser() ? ORGAPI.getOrg(user.getZOID()) : null;
				if (org != null && org.isUsingSAMLAuthentication()) {
					logger.log(Level.FINE,"Password reset request for SAML account. emailId is {0}, SAML is {1}", new Object[]{emailid, org.getChangePasswordURL()});
					throw new IAMException(IAMException.IAMErrorCode.U104,"SAML User");
				}
			} catch (IAMException ex) {
				logger.log(Level.SEVERE, null, ex);
			}
			try {
				String digestEmail = IAMUtil.isValidEmailId(emailid) ? emailid : user.getPrimaryEmail();
				return getResetPassordLink(user, expiryTimeInHours, serviceurl, digestEmail);
			} catch (Exception e) {
				throw new IAMException(IAMException.IAMErrorCode.Z101, e);
			}
	}
	
	public static String getResetPassordLink(User user, int expiryTimeInHours, String serviceurl, String emailid) throws Exception {
		return getResetPassordLink(user, expiryTimeInHours, serviceurl, emailid, null);
	}
	
	public static String getResetPassordLink(User user, int expiryTimeInHours, String serviceurl, String emailid, HttpServletRequest request) throws Exception {
		long expiryinMilliSec = (3600000L * expiryTimeInHours);
		serviceurl = isValid(serviceurl) ? serviceurl : getIAMURL();
		try{
			String argsData = "";
			JSONObject json = new JSONObject();
			json.put(AccountsConstants.DigestParams.ZUID.dbValue(), user.getZUID());
			String currentTime = System.currentTimeMillis()+"";
			json.put("Generated_Time", currentTime );
			argsData = json.toString();
			long digestExpiry = System.currentTimeMillis() + expiryinMilliSec;
			emailid = isValid(emailid) ? emailid : user.getPrimaryEmail();
			serviceurl = getTrustedURL(user.getZUID(), serviceurl);
			Accounts.DigestURI digestUri = Accounts.getDigestURI("system").POST(AccountsProto.Account.Digest.newBuilder()
					.setZid(user.getZUID()+"").setServiceUrl(serviceurl)
					.setExpiryTime(digestExpiry).setDigestType(AccountsConstants.DigestType.RESET_PASSWORD.dbValue())
					.setZidType("user")
					.setArgsData(argsData)
					.setEmailId(emailid)
					.build());
			String digest = digestUri.getResourceInstance();
			digest = CryptoUtil.decrypt("iamsecret", digest); 
			String url = getIAMURL() + "/password?DIGEST="+digest;
			if (request != null) {
				if (isValid(request.getParameter("portal_id"))) {
					url += "&portal_id="+URLEncoder.encode(request.getParameter("portal_id"), "UTF-8");
				}
				if (isValid(request.getParameter("portal_domain"))) {
					url += "&portal_domain="+URLEncoder.encode(request.getParameter("portal_domain"), "UTF-8");
				}
				if (isValid(request.getParameter("portal_name"))) {
					url += "&portal_name="+URLEncoder.encode(request.getParameter("portal_name"), "UTF-8");
				}
			}
			return url;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occured while generating reset password link for the user " + user.getZUID(), e);
			throw e;
		}
	}
	
	public static JSONObject convertToJson(String jsonString) {
		try {
			if (!isValid(jsonString)) {
				return null;
			}
			return new JSONObject(jsonString);
		} catch (Exception ex) {
			logger.log(Level.WARNING, ex.getMessage(), ex);
		}
		return null;
	}
	private static List<String> centralDesktopIPCache = null;
	public static enum AccountsUIURLs {
		DEVICE_LOGINS_PAGE("/home#security/device_logins"),
		RESET_PWD_PAGE("/home#security/security_pwd"),
		APP_PWD_PAGE("/home#security/app_password"),
		CONNECTED_APPS_PAGE("/home#sessions/userconnectedapps"),
		MULTI_TFA_MODE_PAGE("/home#multiTFA/modes")
		;
		private String url;

		private AccountsUIURLs(String url) {
			this.url = Util.getIAMURL() + url;
		}

		public String getURL() {
			return url;
		}
	}
	public static String getCentralDesktopAPIKey(){
		return AccountsConfiguration.getConfiguration("api.centraldesktop.api", "--");
	}
	public static boolean isCentralDesktopIP(String ipAddress){
		
		if(!isValid(ipAddress)){
			return false;
		}
		
		if(IAMUtil.isPrivateIP(ipAddress)){
			return true;
		}
		
		if(centralDesktopIPCache==null){
			String ips = AccountsConfiguration.getConfiguration("api.centraldesktop.ips", null);
			if(isValid(ips)){
				centralDesktopIPCache = Arrays.asList(ips.trim().split(","));
			}
		}
		
		if(centralDesktopIPCache==null || centralDesktopIPCache.isEmpty()){
			return false;
		}
		
		if(centralDesktopIPCache.contains(ipAddress)){
			return true;
		}
		
		for (String centralDesktopIP : centralDesktopIPCache) {
			if(centralDesktopIP.indexOf('-')!=-1){
				String[] ipRangeArr = centralDesktopIP.split("-");
				if(IPUtil.IS_IP_IN_RANGE(ipAddress, ipRangeArr[0], ipRangeArr[1])){
					return true;
				}
			}
		}
		return false;
	}
	
	public static String getCopyRightYear(){
		return AccountsConfiguration.getConfiguration("iam.copyright.year", "2010");
	}
	
	private static List<String> adminIPsCache = null;
	private static List<String> adminIPsRangeCache = null;
	public static boolean isAdminIP(String ipAddress){
		
		try {
			if(!isValid(ipAddress)){
				return true;
			}

			if(adminIPsCache==null && adminIPsRangeCache==null){
				String ips = AccountsConfiguration.getConfiguration("admin.ip", ".*");
				if(!isValid(ips) || ".*".equals(ips)){
					return true;
				}
				adminIPsCache = new ArrayList<>();
				adminIPsRangeCache = new ArrayList<>();
				for (String ipStr : ips.split("\\|")) {
					if(ipStr.indexOf('-')!=-1){
						adminIPsRangeCache.add(ipStr);
					}else{
						adminIPsCache.add(ipStr);
					}
				}
				logger.log(Level.FINE, "Configuration values for admin ip after initialization. requested ipAddress is {0}, adminIPsCache values {1}, adminIPsRangeCache values {2}", new Object[]{ipAddress, adminIPsCache, adminIPsRangeCache});
			}

			if(adminIPsCache!=null && adminIPsCache.contains(ipAddress)){
				return true;
			}

			if(adminIPsRangeCache!=null && !adminIPsRangeCache.isEmpty()){
				for (String ipRange : adminIPsRangeCache) {
					String[] ipRangeArr = ipRange.split("-");
					if(IPUtil.IS_IP_IN_RANGE(ipAddress, ipRangeArr[0], ipRangeArr[1])){
						return true;
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occured while checking admin ip for "+ipAddress, e);
			return true;
		}
		return false;
	}
	
	public static int getPasswordDigestExpiryHours(){
		int expiryHours = IAMUtil.getInt(AccountsConfiguration.getConfiguration("resetpassword.url.expiry.hours", "6"));
		expiryHours = expiryHours != -1 ? expiryHours : 48; 
		return expiryHours; 
	}
	
	public static boolean isEnabledLazyGroupLoading(){
		return "true".equals(AccountsConfiguration.getConfiguration("enable.lazyload.group", "true"));
	}
	
	public static boolean isMobileUserAgent(HttpServletRequest request) {
		boolean isMobileView = Boolean.parseBoolean(request.getParameter("m_redirect"));
		if (isMobileView) {
			return true;
		}
		boolean stopMobileRedict = Boolean.parseBoolean(request.getParameter("stop_mredirect"));
		if (!stopMobileRedict && request.getHeader("User-Agent") != null) {
			UserAgent userAgent = new UserAgent(SecurityRequestWrapper.getInstance(request), request.getHeader("User-Agent")); 
			return "MOBILE".equalsIgnoreCase(userAgent.getDeviceType()) || "TABLET".equalsIgnoreCase(userAgent.getDeviceType());
		}
		return false;
	}

	public static boolean isMobileOnlyUserAgent(HttpServletRequest request) {
		UserAgent userAgent = new UserAgent(request.getHeader("User-Agent")); 
		return "MOBILE".equalsIgnoreCase(userAgent.getDeviceType()) || "TABLET".equalsIgnoreCase(userAgent.getDeviceType());
	}
	
	public static String updatePrivateKeyAndPublicKey(String servicename, String type)  throws IAMException {
        return updatePrivateKeyAndPublicKey(servicename, type, "isc");
    }

    public static String updatePrivateKeyAndPublicKey(String servicename, String type, String defaultsetup)  throws IAMException {
        String[] keys = generatePrivateKeyAndPublicKey();
        String publicKey = keys[0];
        String privateKey = keys[1];
        String xmlContent = null;
        if (defaultsetup.equals("Local")) {
            publicKey = publicKey + "-" + defaultsetup;
        }
        if (type.equals("key")) {
            xmlContent = publicKey;
        }
        if (type.equals("download")) {
            SERVICEAPI.updateKeyStore(servicename, defaultsetup, publicKey);
            ServiceAPIRestProtoImpl.updatePublicKey(servicename, publicKey);
            xmlContent = privateKey; 
        }
        return xmlContent;
    }

    public static String[] generatePrivateKeyAndPublicKey() {
        String privateKey = null;
        String publicKey = null;
        new Hex();
        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "SUN");
            keyGen.initialize(2048, random);
            KeyPair pair = keyGen.generateKeyPair();
            PrivateKey priv = pair.getPrivate();
            PublicKey pub = pair.getPublic();
            publicKey = Hex.encodeHexString(pub.getEncoded());
            privateKey = Hex.encodeHexString(priv.getEncoded());

            return new String[] {
                publicKey, privateKey
            };
        } catch (Exception e) {
            logger.log(Level.WARNING, null, e);
        }
        return null;
    }

    public static String getPrivateKeyFileContent(String serviceName, String privatekey) throws IOException, ParserConfigurationException {
        StringWriter writer = new StringWriter();
        String xmlFile = constructXML(serviceName, privatekey, writer);
        return xmlFile;
    }

}
