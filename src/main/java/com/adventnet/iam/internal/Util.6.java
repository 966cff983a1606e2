package com.adventnet.iam.internal;
import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.api.UserInternalAPI;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.actions.unauth.DCLHandshakeAction;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.accounts.mail.SendMail;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.ProtoToZliteUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Util
{
	public static final Logger logger = Logger.getLogger(Util.class.getName());
	public static UserInternalAPI USERAPI = null;
	
	private static final Pattern USERAGENTPATTERN = Pattern.compile("[a-z]+/[\\.0-9_]+.*");
	
	public static enum AccountsUIURLs {
		DEVICE_LOGINS_PAGE ("/home#security/device_logins"),
		RESET_PWD_PAGE ("/home#security/security_pwd"),
		APP_PWD_PAGE("/home#security/app_password"),
		CONNECTED_APPS_PAGE("/home#sessions/userconnectedapps"),
		MULTI_TFA_MODE_PAGE("/home#multiTFA/modes");
		
		private String url;
		
		AccountsUIURLs(String url)
		{
			// The URL is fixed when the enum class initializes, so getIAMURL must already return
			// the final value by then.
			this.url = Util.getIAMURL() + url;
		}
		
		public String getURL()
		{
			return url;
		}
	}
	
	private static String setup = null;
	static SendMail.MailType mailtype = null;
	
	/**
	 * Writes one root "security" element with the internalrequest.privatekey property. A time and
	 * service comment is placed before it. The result is the entire contents of writer, including
	 * anything written earlier.
	 */
	private static String constructXML(String serviceName, String privatekey, StringWriter writer) throws IOException, ParserConfigurationException  {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		
		Document document = docBuilder.newDocument();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		Date currentTime = new Date();
		String timeInMillis = dateFormat.format(currentTime);
		Comment generatedTimeComment = document.createComment(" Generated Time : "+timeInMillis+" & Service Name : "+serviceName+" ");
		document.appendChild(generatedTimeComment);
		
		Element rootElement = document.createElement("security");
		document.appendChild(rootElement);
	    rootElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
	    rootElement.setAttribute("xsi:noNamespaceSchemaLocation","security.xsd");
	    
	    Element propertiesElement = document.createElement("properties");
	    Element propertyElement = document.createElement("property");
	    propertyElement.setAttribute("name", "internalrequest.privatekey");
	    propertyElement.setAttribute("value", privatekey);
	    propertiesElement.appendChild(propertyElement);
	    rootElement.appendChild(propertiesElement);
	    
		OutputFormat format = new OutputFormat(document);
		format.setIndenting(true);
		XMLSerializer serializer = new XMLSerializer(writer, format);
		serializer.serialize(document);
        
		return writer.toString();
	}
	
	public static void setCookieForMobileSigninAuthToken(HttpServletRequest request,HttpServletResponse response) throws ServletException
	{
		// Any earlier scope cookie is cleared first, so a sign-in without scopes does not reuse
		// stale values.
		IAMUtil.removeCookie(response, "_scp_tmp");
		String[] scopes=request.getParameterValues("scopes");
		boolean setTicketForNativeApps=Boolean.parseBoolean(request.getParameter("getticket"));
		String appName=request.getParameter("appname");
		// Request parameters take precedence. Request attributes are only used when no scopes
		// parameter is valid, and then the appname and getticket attributes replace the parameter
		// values.
		if(!isValid(scopes))
		{
			String scopesArray = (String)request.getAttribute("scopes");
			if(isValid(scopesArray))
			{
				scopes = scopesArray.split(",");
				appName = (String)request.getAttribute("appname");
				// When the scopes attribute is set, the getticket attribute must also be set. A
				// missing one throws a NullPointerException from toString().
				setTicketForNativeApps=Boolean.parseBoolean((request.getAttribute("getticket").toString()));
			}
		}
		if(isValid(scopes))
		{
			try
			{
				StringBuilder scopebuilder = new StringBuilder();
				for (String scope1 : scopes)
				{
					scopebuilder.append(scope1+",");
				}
				// Strips only the final separator, so "a","b" becomes "a,b". The scopes array is
				// non-empty here, so at least one comma exists to delete.
				scopebuilder.deleteCharAt(scopebuilder.lastIndexOf(","));
				JSONObject jsondata=new JSONObject();
				jsondata.put("getticket", setTicketForNativeApps);
				jsondata.put("scopes", scopebuilder.toString());
				jsondata.put("appname", appName);
				// The same JSON goes both into the handshake state and into the encrypted _scp_tmp
				// cookie. getUserAgentForSignin later reads the scopes and appname keys back from
				// the cookie.
				DCLHandshakeAction.setInState("scope-cookie", jsondata.toString());
				String cookieData =CryptoUtil.encrypt("iamsecret",jsondata.toString());
				boolean isSecure=IAMUtil.isSecure(-1L, request.getParameter("serviceurl"));
				// The cookie is given a max age of -1, and secure is decided from the serviceurl
				// parameter.
				IAMUtil.addCookie(response, "_scp_tmp", cookieData, null, -1, isSecure, true);
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE,"Error while encrypting cookie for mobile signin : ",e);
				throw new ServletException(e);
			} 
		}
	}
	
	public static int getAppPasswordsLimit()
	{
		// Defaults to 50. A non-numeric configured value throws NumberFormatException.
		return Integer.parseInt(AccountsConfiguration.getConfiguration("app.password.limit", "50"));
	}

	public static String getLoginIDForDisplay(User user)
	{
	    if (user.getZohoID() != null)
	    {
	        return user.getZohoID();
	    }
	    return user.getPrimaryEmail();
	}
	
	public static boolean sendTFAUpdateNotificationMail(HttpServletRequest request, User user) throws JSONException
	{
		try
		{
			JSONObject dataJson = new JSONObject();
			dataJson.put("FIRST_NAME",user.getDisplayName());
			dataJson.put("SUPPORT_EMAIL",AccountsConfiguration.SUPPORT_EMAILID.toStringValue());
			// user is already dereferenced on the line above, so the -1 branch can never take
			// effect for a null user.
			long ZUID = user == null ? -1L : user.getZUID();
			UserPreference userPref = Util.USERAPI.getUserPreference(ZUID);
			// A missing preference is treated as a fresh default for this ZUID, so the mail falls
			// through to tfapref -1.
			if(userPref == null)
			{
				userPref = new UserPreference();
				userPref.setZUID(ZUID);
			}
			if(userPref.getTFAPrefOption() == AccountsConstants.TFAPrefOption.ENABLE_TFA_SMS) 
			{
				dataJson.put("tfapref", AccountsConstants.TFAPrefOption.ENABLE_TFA_SMS);
			}
			else if(userPref.getTFAPrefOption() == AccountsConstants.TFAPrefOption.ENABLE_TFA_SMART_PHONE)
			{
				dataJson.put("tfapref", AccountsConstants.TFAPrefOption.ENABLE_TFA_SMART_PHONE);
			}
			else if(userPref.getTFAPrefOption() == AccountsConstants.TFAPrefOption.ENABLE_TFA_FACEID)
			{
				dataJson.put("tfapref", AccountsConstants.TFAPrefOption.ENABLE_TFA_FACEID);
			}
			else if(userPref.getTFAPrefOption() == AccountsConstants.TFAPrefOption.ENABLE_TFA_TOUCH_ID)
			{
				// A Touch ID preference is reported as Face ID when Face ID is enabled for the
				// user.
				if(isFaceIdEnabled(user.getZaid(),user.getZUID()))
				{
					dataJson.put("tfapref", AccountsConstants.TFAPrefOption.ENABLE_TFA_FACEID);
				} 
				else 
				{
					dataJson.put("tfapref", AccountsConstants.TFAPrefOption.ENABLE_TFA_TOUCH_ID);
				}
			}
			else if(userPref.getTFAPrefOption() == AccountsConstants.TFAPrefOption.ENABLE_TFA_QR)
			{
				dataJson.put("tfapref", AccountsConstants.TFAPrefOption.ENABLE_TFA_QR);
			}
			else if(userPref.getTFAPrefOption() == AccountsConstants.TFAPrefOption.ENABLE_TFA_PUSH)
			{
				dataJson.put("tfapref", AccountsConstants.TFAPrefOption.ENABLE_TFA_PUSH);
				
			}
			else if(userPref.getTFAPrefOption() == AccountsConstants.TFAPrefOption.ENABLE_TFA_TOTP)
			{
				dataJson.put("tfapref", AccountsConstants.TFAPrefOption.ENABLE_TFA_TOTP);
				
			}
			else
			{

				dataJson.put("tfapref", -1);
			}
			
			dataJson.put("serverlink", AccountsUIURLs.RESET_PWD_PAGE.getURL());

			String helpDocumentLink = AccountsConfiguration.getConfiguration("tfa.help.document", "https://www.vendor.example/accounts/help/tfa-overview.html");
			dataJson.put("helplink", helpDocumentLink);

			String recoveryDocumentLink = AccountsConfiguration.getConfiguration("tfa.asp.help.document", "https://wiki.vendor.example/TFA-Recovery-Options.html");
			dataJson.put("recovery_help_link", recoveryDocumentLink);
			dataJson.put("IMG_PATH",com.zoho.accounts.internal.util.Util.getServerHome()+File.separator+".."+File.separator+"images");
			URI deviceURI = Accounts.getUserDeviceURI(user.getZaid(), user.getZUID());
			deviceURI.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERDEVICE.IS_PRIMARY, true));
			AccountsProto.Account.User.UserDevice userPrimaryDevice = (AccountsProto.Account.User.UserDevice)deviceURI.GET();
			if (userPrimaryDevice != null)
			{
				dataJson.put("has_config_device_name", true);
				dataJson.put("configured_device_name", userPrimaryDevice.getDeviceName());
			}
			else
			{
				dataJson.put("has_config_device_name", false);
			}
            // The app-based MFA template is chosen over the plain TFA one when the user uses the
            // authenticator app. mailtype is a shared static field, so concurrent calls can
            // overwrite each other's value before send.
            if(userPref.isUsingApp())
            {
                mailtype = SendMail.MailType.MFA_UPDATE_NOTIFICATION;
            }
            else
            {
                mailtype = SendMail.MailType.TFA_UPDATE_NOTIFICATION;
            }
			String appName = Util.getServiceName(request);
			SendMail sendMail = SendMail.getNewInstance(mailtype,user.getPrimaryEmail(),dataJson);
			sendMail.setZaid(user.getZaid()).setAppName(appName).setLanguage(user.getLanguage());
			sendMail.send();
			// Returns false on both success and failure, so callers cannot learn the outcome from
			// the return value.
			return false;
		}
		catch(Exception ex)
		{
			logger.log(Level.WARNING,"Error while sending mail for ZUID "+user.getZUID(),ex);
			return false;
		}
	}

	public static String getUserAgentForSignin(HttpServletRequest request)
	{
		String userAgent = request.getHeader("User-Agent");
		if (isValid(userAgent))
		{
			userAgent = userAgent.toLowerCase();
			boolean changeProduct = isValid(request.getParameter("scopes"));
			String appName = request.getParameter("appname");
			if (!changeProduct)
			{
				// When no scopes parameter is present, the encrypted scope cookie set during
				// mobile sign-in is used instead. A cookie that cannot be decrypted or parsed is
				// logged and ignored, and the agent is left unchanged.
				String cookieData = IAMUtil.getCookie(request, "_scp_tmp");
				if (isValid(cookieData))
				{
					try
					{
						cookieData = CryptoUtil.decrypt("iamsecret", cookieData);
						JSONObject jsonobj = convertToJson(cookieData);
						if (jsonobj != null && IAMUtil.isValid(jsonobj.optString("scopes")))
						{
							changeProduct = true;
							appName = jsonobj.optString("appname");
						}
					}
					catch (Exception e)
					{
						logger.log(Level.SEVERE, e.getMessage(), e);
					}
				}
			}
			// Put the app name in place of the leading product token of the user agent
			if (changeProduct && isValid(appName) && USERAGENTPATTERN.matcher(userAgent).matches())
			{
				// Only the product name and the first version character are replaced. With appname
				// "myapp", "mobile/1.2.3 x" becomes "myapp.2.3 x". The pattern requires a
				// lowercase token, which holds because the agent was lowercased above.
				userAgent = userAgent.replaceFirst("[a-z]+/[\\.0-9_]", appName);
			}
		}
		return userAgent;
	}
	
	/**
	 * The setup value is computed once and then cached for every later caller. The langCode of the
	 * first call decides the localized fallback for all of them.
	 */
	public static String getSetup(String langCode)
	{
		// Unsynchronized fast path; initSetup repeats the null check under the class lock so only
		// one thread computes the value.
		if(setup == null)
		{
			initSetup(langCode);
		}
		return setup;
	}
	
	private static synchronized void initSetup(String langCode)
	{
		if(setup == null)
		{
			String setupName  = IAMUtil.getDomain(getIAMURL());
			if(setupName != null) {
				String[] domainArray = setupName.split("\\.");
				// For a host with more than two labels, the second label is used, so
				// "accounts.example.com" gives "example". Shorter hosts fall back to the localized
				// IAM.ZOHO message.
				if(domainArray.length > 2) {
					setupName = domainArray[1];
				}
				else {
					setupName = I18NUtil.getMessage(I18NUtil.getLocale(langCode), "IAM.ZOHO");
				}
				if(setupName != null) {
					// Capitalizes the first character. An empty setupName would throw
					// StringIndexOutOfBoundsException here.
					setupName = setupName.substring(0,1).toUpperCase()+setupName.substring(1);
				}
			}
			setup = setupName;
		}
	}
	
	@Deprecated
	public static boolean checkIfUserHasTFASpecificData(User user, UserPreference up) throws IAMException
	{
		// Only the SMS, smart phone, Yubikey and EXO preferences are checked. Any other
		// preference, or a user or preference that is null, gives false.
		if(user != null && up != null) {
			if(up.isUsingTFA()) {
				if(up.getTFAPrefOption() == AccountsConstants.TFAPrefOption.ENABLE_TFA_SMS) {
					AccountsProto.Account.User.UserMobile mobile;
					try {
						mobile = PhoneUtil.getUserTFANumber(user);
					} catch (ResourceException e) {
						throw new IAMException(IAMException.IAMErrorCode.Z101, e.getMessage());
					}
					UserPhone phoneList = ProtoToZliteUtil.toUserPhoneNumber(mobile);
					// A null phone falls through to the final return false.
					if(phoneList != null) {
						if(phoneList.getMode() == AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue() && phoneList.isPrimary()) {
							return true;
						}
						else {
							return false;
						}
					}
				}
				else if(up.getTFAPrefOption() == AccountsConstants.TFAPrefOption.ENABLE_TFA_SMART_PHONE)
				{
					return CSPersistenceAPIImpl.hasVerifiedSecretKey(user, AccountsInternalConst.TotpType.totp);
				}
				else if(up.getTFAPrefOption() == AccountsConstants.TFAPrefOption.ENABLE_TFA_YUBIKEY)
				{
					try
					{
						URI uri = Accounts.getYubikeyRegistrationDataURI(user.getZaid(), user.getZUID());
						AccountsProto.Account.User.YubikeyRegistrationData yud = (AccountsProto.Account.User.YubikeyRegistrationData)uri.GET();
						if(yud == null) {
							return false;
						}
						else {
							return true;
						}
					}
					catch (ResourceException e)
					{
						logger.log(Level.WARNING,"Exception occured while fetching Yubikey data",e);
						return false;
					}
				}
				else if(up.getTFAPrefOption() == AccountsConstants.TFAPrefOption.ENABLE_TFA_EXO)
				{
					return true;
				}
			}
			else if(up.isUsingApp())
			{
				// A user who is not using TFA but uses the app counts only when a primary device
				// exists.
				return RestProtoUtil.GET(Accounts.getUserDeviceURI(user.getZaid(), user.getZuid()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERDEVICE.IS_PRIMARY, true)).build()) != null;
			}
		}
		return false;
	}
	
	public static boolean checkIfUserHasEXOstar(User user, int tfapref) throws IAMException {
		if(user != null) {
			// Only the EXO preference is looked up. The property value must be exactly "true".
			if(tfapref == AccountsConstants.TFAPrefOption.ENABLE_TFA_EXO) {
				String zaid = user.getZaid();
				if(zaid==null)return false;
				Accounts.PropertiesURI propuri = Accounts.getPropertiesURI(zaid, user.getZUID(), "IAM_EXO_PROPERTY");
				AccountsProto.Account.User.Properties prop = (AccountsProto.Account.User.Properties)RestProtoUtil.GET(propuri);
				if(isValid(prop)) {
					String tem = prop.getPropValue();
					return tem.equals("true")?true:false;
			} else return false;
			}  
		} 
		return false;
	}
	
	public static String getCurrentIAMServerURL(HttpServletRequest request) {
		String serverUrl = request.getRequestURL().toString().replace(request.getRequestURI().toString(),"");
		return serverUrl.concat(request.getContextPath());
	}
	
	public static boolean isPasswordExpiryReminderNotificationEnabled() {
		User user = IAMUtil.getCurrentUser();
		if(user != null && user.isOrgUser()) {
			OrgPolicy orgPolicy = IAMUtil.getCurrentOrgPolicy();
			if(orgPolicy != null && orgPolicy.isPasswordExpiryReminderNotificationEnabled()) {
				UserPreference up = user.getUserPreference();
				// A user with no stored preference is treated as opted in, once the org policy
				// enables reminders.
				return up != null ? up.isPasswordExpiryNotificationEnabled() : true;
			}
			else {
				return false;
			}
		}
		return false;
	}
	
	public static String getEmailConfirmationLink(String emailid,String serviceURL) throws IAMException
	{
		if(!isValid(emailid))
		{
			throw new IAMException(IAMException.IAMErrorCode.U104);
		}
		// The email is lowercased before lookup and before it is stored in the digest, so
		// mixed-case input still matches.
		emailid=emailid.toLowerCase();
		User user = USERAPI.getUser(emailid);
		if (user == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.U101);
		}
		// CONFIRMATION_PERIOD is in days. The long cast avoids int overflow, so 7 days gives
		// 604800000 ms.
		long expiryTime = System.currentTimeMillis() + ((long) AccountsConfiguration.CONFIRMATION_PERIOD.toIntValue() * 86400000L);
		try
		{
			JSONObject json = new JSONObject();
			json.put(AccountsConstants.DigestParams.EMAIL_ID.dbValue(), emailid);
			json.put("Generated_Time", System.currentTimeMillis()+"");
			String argsdata = "";
			argsdata = json.toString();
			Accounts.DigestURI digestUri= Accounts.getDigestURI("system").POST(AccountsProto.Account.Digest.newBuilder().setZid(user.getZUID()+"").setServiceUrl(serviceURL).setDigestType(AccountsConstants.DigestType.ACCOUNT_INVITATION.dbValue()).setArgsData(argsdata).setExpiryTime(expiryTime).build());
			String digest=digestUri.getResourceInstance();
			// The resource id returned by the POST is decrypted before it is URL-encoded into the
			// confirm link.
			digest= CryptoUtil.decrypt("iamsecret", digest);
			String url = getIAMURL() + "/confirm?DIGEST=" + encode(digest);
			return url;
		}
		catch (Exception ex)
		{
			if (ex instanceof IAMException)
			{
				throw (IAMException) ex;
			}
			else
			{
				logger.log(Level.INFO,null,ex);
				throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
			}
		}
	}
	
	public static AccountsProto.Account.User.UserVerificationCode getValidUserVerificationCode(String zaid, String zuid, String vcid) throws ResourceException {
		AccountsProto.Account.User.UserVerificationCode oldVcidObj = Accounts.getUserVerificationCodeURI(zaid, zuid, vcid).GET();
		if(oldVcidObj != null) {
			// TMP_TOKEN_VALIDTY is in minutes, so 10 gives 600000 ms. The product is computed in
			// int arithmetic. A code past its validity is deleted, and then null is returned.
			if(System.currentTimeMillis()-oldVcidObj.getCreatedTime() <= (AccountsConfiguration.TMP_TOKEN_VALIDTY.toIntValue()*60*1000)) {
				return oldVcidObj;
			}
			else {
				Accounts.getUserVerificationCodeURI(zaid, zuid, vcid).DELETE();
			}
		}
		return null;
	}
	
	public static boolean sendMailWithCode(User user,String email ,String code) throws ResourceException, IAMException, JSONException
	{

        String firstName = user.getFirstName();
        String supportHelpLink = AccountsConfiguration.getConfiguration("support.help.link", "https://help.vendor.example/portal/vendor");
        JSONObject json = new JSONObject();
        json.put(MailUtil.MailConstants.FIRST_NAME.toString(),firstName);
        json.put(MailUtil.MailConstants.EMAIL_ID.toString(),email);
        json.put(MailUtil.MailConstants.VERIFICATION_CODE.toString(), code);
        json.put("OTP_VALIDITY", AccountsConfiguration.TMP_TOKEN_VALIDTY.toIntValue());
        json.put("SUPPORT_HELP_LINK", supportHelpLink);
        json.put("IMG_PATH",com.zoho.accounts.internal.util.Util.getServerHome()+File.separator+".."+File.separator+"images");
                           
        String userlanguage = user.getLanguage() != null ? user.getLanguage() : getDefaultLanguage();
        // The constructed Locale is discarded, so it has no effect.
        new Locale(userlanguage);
        String utz = user.getTimezone() != null ? user.getTimezone() :  getDefaultTimeZone();
        // The time zone falls back from the user setting, to the configured default, to the JVM
        // default.
        java.util.TimeZone tz = utz != null ? java.util.TimeZone.getTimeZone(utz) : java.util.TimeZone.getDefault();
        java.text.DateFormat df = getDateFormat(user, userlanguage);
        df.setTimeZone(tz);
        // Shows the expiry as the wall-clock time in the user's zone, using the same validity
        // window as the check in getValidUserVerificationCode.
        json.put("VALIDITY_TIME", df.format(new Date(System.currentTimeMillis() + AccountsConfiguration.TMP_TOKEN_VALIDTY.toIntValue() * 60 * 1000)));

        SendMail sendMail = SendMail.getNewInstance(SendMail.MailType.SECONDARY_EMAIL_CODE_CONFIRMATION,email,json);
		sendMail.setLanguage(user.getLanguage());
		sendMail.send();
		return true;
	}
	
	public static boolean notifyEmailUpdate(String email,String zuid) throws ResourceException, IAMException, JSONException
	{
		// Throws a NullPointerException when no user exists for zuid.
		User user = USERAPI.getUser(IAMUtil.getLong(zuid));
        String firstName = user.getFirstName();
        String supportHelpLink = AccountsConfiguration.getConfiguration("support.help.link", "https://help.vendor.example/portal/vendor");
        String supportEmailID = (String)AccountsConfiguration.SUPPORT_EMAILID.getValue();
        String abuseEmailId = AccountsConfiguration.getConfiguration("abuse.emailid", "abuse@vendor.example");
        
       
        JSONObject json = new JSONObject();
        json.put(MailUtil.MailConstants.FIRST_NAME.toString(),firstName);
        json.put(MailUtil.MailConstants.EMAIL_ID.toString(),email);
        json.put("ABUSE_EMAILID", abuseEmailId);
        json.put("SUPPORT_HELP_LINK", supportHelpLink);
        json.put("SUPPORT_EMAIL_ID", supportEmailID);
        json.put("IMG_PATH",com.zoho.accounts.internal.util.Util.getServerHome()+File.separator+".."+File.separator+"images");

        SendMail sendMail = SendMail.getNewInstance(SendMail.MailType.NOTIFY_EMAIL_UPDATE,email,json);
        sendMail.setLanguage(user.getLanguage());
		sendMail.send();
		return true;
	}

	public static boolean isReturnTicketForAPIBlocked() {
		return Boolean.parseBoolean(AccountsConfiguration.getConfiguration("api.tfa.ticket.disable", "false"));
	}
}
