package com.adventnet.iam.internal;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.PartnerAccount;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAccount;
import com.adventnet.iam.VO;
import com.adventnet.iam.api.ServiceInternalAPI;
import com.adventnet.iam.api.UserInternalAPI;
import com.adventnet.zoho.Main;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.util.IPInfo;
import com.zoho.accounts.mail.SendMail;
import com.zoho.accounts.messaging.RedisMessageInterface;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.RedisMessageProto;
import com.zoho.resource.ResourceException;
import com.zoho.resource.util.ThreadLocalObjects;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {
    public static final Logger logger = Logger.getLogger(Util.class.getName());
    public static ServiceInternalAPI SERVICEAPI = null;
    public static UserInternalAPI USERAPI = null;
    public static String numberofsuccessSignInHappenedFromDifferentCountry = "Number of account accessed from different country";
    private static HashMap<String, RedisMessageProto.IAMNotification.Builder> templateMap = null;
    private static int tempTokenValidity = -1;


    public enum AccountsUIURLs {
        DEVICE_LOGINS_PAGE("/home#security/device_logins"),
        RESET_PWD_PAGE("/home#security/security_pwd"),
        APP_PWD_PAGE("/home#security/app_password"),
        CONNECTED_APPS_PAGE("/home#sessions/userconnectedapps"),
        MULTI_TFA_MODE_PAGE("/home#multiTFA/modes");

        private String url;

        private AccountsUIURLs(String url) {
            // The URL is prefixed once, when the enum is first used, so a later change to the IAM
            // URL is not picked up by these constants.
            this.url = Util.getIAMURL()+url;
        }

        public String getURL() {
            return url;
        }
    }

    /**
     * Returns the part after the first rest context marker, or null when the URL is null or holds
     * neither marker. The resource context is tried before the iamadmin one.
     */
    public static String getRestUri(String restUrl) {
        String restContext1 = AccountsConfiguration.getConfiguration("accounts.slash.rest.context.constant", "resource/accounts/");
        String restContext2 = AccountsConfiguration.getConfiguration("accounts.slash.iamadmin.rest.context.constant", "api/accounts/");
        String resturi[] = null;
        if (restUrl != null) {
            if (restUrl.contains(restContext1)) {
                // split takes a regular expression, so the configured context strings are read as
                // patterns, not literal text.
                resturi = restUrl.split(restContext1);
            } else {
                resturi = restUrl.split(restContext2);
            }
        }
        // A URL that ends with the marker yields one element only, so null is returned rather than
        // an empty string.
        if (resturi != null && resturi.length > 1) {
            return resturi[1];
        }
        return null;
    }


    public static int getBlockedCountryCountForAddingPhone(){
    	return Integer.parseInt(AccountsConfiguration.getConfiguration("tfa.block.countrycount", "2"));
    }


    public static void sendTFABackupWarnMail(HttpServletRequest request, User user, String mailSentEmail) {
        try {
            org.json.JSONObject dataJson = new JSONObject();

            dataJson.put("FIRST_NAME", user.getDisplayName());
            dataJson.put("SUPPORT_EMAIL", AccountsConfiguration.SUPPORT_EMAILID.toStringValue());
            dataJson.put("email", mailSentEmail);
            dataJson.put("tfaurl", AccountsUIURLs.MULTI_TFA_MODE_PAGE.getURL());
            String helpDocumentLink = AccountsConfiguration.getConfiguration("tfa.help.document", "https://www.vendor.example/accounts/help/tfa-overview.html");
            dataJson.put("helplink", helpDocumentLink);
            dataJson.put("IMG_PATH", com.zoho.accounts.internal.util.Util.getServerHome() + File.separator + ".." + File.separator + "images");
            String appName = getServiceName(request);
            SendMail sendMail = SendMail.getNewInstance(SendMail.MailType.TFA_BACKUP_WARNING_USER, user.getPrimaryEmail(), dataJson);
            sendMail.setZaid(user.getZaid()).setAppName(appName).setLanguage(user.getLanguage());
            sendMail.send();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error while sending backup warn mail for ZUID " + user.getZUID(), ex);
        }
    }

    public static boolean isHidePartnerHeader() {
        PartnerAccount partnerAccount = PartnerAccountUtil.getCurrentPartnerAccount();
        VO partnerConfig = partnerAccount != null ? partnerAccount.getConfigurations() : null;
        String headerProperty = partnerConfig != null ? partnerConfig.getProperty("hide.headerlinks") : null;
        return headerProperty != null && "true".equalsIgnoreCase(headerProperty);
    }

    public static boolean isHidePartnerServices() {
        PartnerAccount partnerAccount = PartnerAccountUtil.getCurrentPartnerAccount();
        VO partnerConfig = partnerAccount != null ? partnerAccount.getConfigurations() : null;
        String headerProperty = partnerConfig != null ? partnerConfig.getProperty("hide.services") : null;
        return headerProperty != null && "true".equalsIgnoreCase(headerProperty);
    }

    public static boolean isPartnerLogoExists() {
        PartnerAccount partnerAccount = PartnerAccountUtil.getCurrentPartnerAccount();
        return partnerAccount != null && PartnerAccountUtil.isPartnerLogoExists(partnerAccount.getPartnerID());
    }

    public static String getCurrentPartnerId() {
        PartnerAccount partnerAccount = PartnerAccountUtil.getCurrentPartnerAccount();
        return partnerAccount != null ? partnerAccount.getPartnerID() + "" : null;
    }

	public static String getBlockedEmailIdDomain() {
		return AccountsConfiguration.getConfiguration("block.emailiddomain", "vendor.example");
	}
	
	public static int getUsersThreshold() {
		return Integer.parseInt(AccountsConfiguration.getConfiguration("getusers.api.array.value", "1000"));
	}

   public static boolean isTFAVoiceCallEnabled() {
        return Boolean.parseBoolean(AccountsConfiguration.getConfiguration("enable.voice.call","true"));        
    }

    /**
     * Returns the latest of the user, password and security QA modified times, or -1 when none is
     * known or a lookup fails.
     */
    public static long getUserLastModifiedTime(User user) {
        AccountsProto.Account.User.Password passwordUri = null;
        AccountsProto.Account.User.SecurityQA securityqaUri = null;
        long userlastModifiedTime = -1;
        long passModifiedTime = -1;
        long securityqaModifiedTime = -1;

        try {
            // A value of -1 means the time is unset and leaves the running maximum at -1.
            if (user.getLastModifiedTime() != -1) {
                userlastModifiedTime = user.getLastModifiedTime();
            }
            passwordUri = Accounts.getPasswordURI(user.getZaid(), user.getZUID()).GET();
            if (passwordUri != null) {
                passModifiedTime = passwordUri.getModifiedTime();
                userlastModifiedTime = (passModifiedTime > userlastModifiedTime) ? passModifiedTime : userlastModifiedTime;
            }
            securityqaUri = Accounts.getSecurityQAURI(user.getZaid(), user.getZUID()).GET();
            if (securityqaUri != null) {
                securityqaModifiedTime = securityqaUri.getModifiedTime();
                userlastModifiedTime = (securityqaModifiedTime > userlastModifiedTime) ? securityqaModifiedTime : userlastModifiedTime;
            }

            if (userlastModifiedTime == -1) {
                return userlastModifiedTime;
            }
        } catch (ResourceException e) {
            // A failed password or security QA lookup makes the whole result -1, even when the
            // user time alone was known.
            logger.log(Level.WARNING, "Exception occured while getting the user password uri" + user.getZUID(), e);
            return -1;
        }
        return userlastModifiedTime;
    }

    public static int getProxyAPIResultsThreshold() {
        return Integer.parseInt(AccountsConfiguration.getConfiguration("proxy.api.results.threshold", "5000"));
    }
	
    /**
     * Redirects to the given URL if its domain is trusted, otherwise to the authorize-domain page.
     */

    public static void redirectToTrustedSite(long uid, HttpServletRequest request, HttpServletResponse response, String service_name, String service_url) throws IOException {
        String url = getRedirectURLWithTrustedDomainCheck(uid, request, service_name, service_url);
        response.sendRedirect(url);
    }

    /**
     * The back-to URL is resolved first, so the trust check runs on the final target. A uid of -1
     * checks the domain without a user.
     */
    public static String getRedirectURLWithTrustedDomainCheck(long uid, HttpServletRequest request, String service_name, String service_url) {
        boolean isTrustedUrl;
        service_url = getBackToURL(service_name, service_url);
        if (uid != -1) {
            isTrustedUrl = IAMUtil.isTrustedDomain(uid, service_url);
        } else {
            isTrustedUrl = IAMUtil.isTrustedDomain(service_url);
        }
        if (isTrustedUrl) {
            return service_url;
        } else {
            // The untrusted target is URL-encoded into the query so that it reaches the
            // authorize-domain page as one parameter.
            return getServerUrl(request) + "/authorize-domain?serviceurl=" + encode(service_url);
        }
    }

    /**
     * Falls back in order: a trusted Referer, then a trusted serviceurl, then the home link
     * re-based onto the request scheme.
     */
    public static String getRefererURL(HttpServletRequest request) {
        String url = request.getHeader("Referer");
        if (url != null && IAMUtil.isTrustedDomain(url)) {
            return url;
        }
        url = getBackToURL(request.getParameter("servicename"), request.getParameter("serviceurl"));
        if (url != null && IAMUtil.isTrustedDomain(url)) {
            return url;
        }
        url = getI18NMsg(request, "IAM.HOME.LINK");
        url = url.startsWith("https://") ? url.substring(5) : url.substring(4);
        url = request.getScheme() + url;
        return url;
    }

    /**
     * An empty role array counts as a match for any non-null user. Role ids come from the
     * AaaServer account as a comma-separated list.
     */
    public static boolean isUserinIAMRole(User currentUser, String rolesarr[]) throws IAMException {
        if (currentUser == null) {
            return false;
        }
        if (rolesarr.length == 0) {
            return true;
        }
        UserAccount ua = USERAPI.getAccount(currentUser.getZUID(), SERVICEAPI.getService("AaaServer").getServiceId());
        if (ua == null) {
            return false;
        }
        if (ua.getRoleIds() != null && !ua.getRoleIds().isEmpty()) {
            String rs[] = ua.getRoleIds().split(",");
            List<String> rolesList = Arrays.asList(rolesarr);
            for (String rid : rs) {
                // The trim applies only to this check, so the untrimmed id is what gets parsed
                // below.
                if (isValid(rid.trim())) {
                    if (rolesList.contains(SERVICEAPI.getRole(Integer.parseInt(rid)).getRoleName())) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }
    /**
     * Keys that are missing in src are skipped, so dest keeps any value it already has for them.
     */
    public static void copyJSONProperties(JSONObject src, JSONObject dest, String[] keys) throws JSONException {
        for(String key : keys) {
            if(src.has(key)) {
                dest.put(key, src.get(key));
            }
        }
    }

    /**
     * Notifies antispam when a user signs in from a country other than the registered one.
     */
    public static void userAccessDetails(String zuid, String currentIpaddress, String userAgent, String login_status, int request_type) {
        String currentCountryCode = null, userRegisteredCountryCode = null, userRegisteredipAdrress = null, protocol = null;
        IPInfo userRegisteredIPinfo = null;
        try {
            if (!isValid(currentIpaddress) || IAMUtil.isPrivateIP(currentIpaddress)) {// don't proceed for invalid or the private ip's
                logger.log(Level.FINE, "@@@@@UserAccessDetails:Internal ip is coming for the user-zuid:{0}::ipaddress{1}", new Object[]{zuid, currentIpaddress});
                return;
            }
            // Only types 1 to 3 map to a protocol. Any other value, including -1, leaves protocol
            // null.
            if (request_type != -1) {
                switch (request_type) {
                    case 1:
                        protocol = "web";
                        break;
                    case 2:
                        protocol = "api_verify_password";
                        break;
                    case 3:
                        protocol = "api_verify_apppassword";
                        break;
                }
            }
            if (isValid(zuid)) {
                User user = USERAPI.getUser(Long.valueOf(zuid));
                userRegisteredipAdrress = user.getProperty("IP_ADDRESS");
                userRegisteredCountryCode = user.getCountry();
                IPInfo currentipinfo = IPInfo.getIPInfo(currentIpaddress);
                if (currentipinfo != null) {
                    currentCountryCode = currentipinfo.getCountryCode();
                }
                // The registered IP is geolocated only when the user has no stored country, and
                // only for a public IP.
                if (!isValid(userRegisteredCountryCode) && isValid(userRegisteredipAdrress) && !IAMUtil.isPrivateIP(userRegisteredipAdrress)) {
                    userRegisteredIPinfo = IPInfo.getIPInfo(userRegisteredipAdrress);
                    userRegisteredCountryCode = userRegisteredIPinfo.getCountryCode();
                }
                // The notice and audit count happen only when both country codes are known and
                // differ, ignoring case.
                if ((isValid(userRegisteredCountryCode) && isValid(currentCountryCode)) && (!currentCountryCode.equalsIgnoreCase(userRegisteredCountryCode))) {
                    IAMSpamUtil.notifysUserLocation(user, userRegisteredipAdrress, currentIpaddress, userRegisteredCountryCode, currentCountryCode, userAgent, login_status, protocol);
                    AccountsSetup.getInstance().incrementAuditStats(numberofsuccessSignInHappenedFromDifferentCountry);
                    logger.log(Level.FINE, "@@@@@UserAccessDetails:Notified antispam-zuid:{0}::ipaddress{1}", new Object[]{zuid, currentIpaddress});
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "@@@@@UserAccessDetails: Exception while notifying antispam  :: {0}", e);
        }
    }

    /**
     * Templates load lazily on first use. If loading failed, the map stays empty and no retry
     * happens.
     */
    public static Collection<String> getRedisMessageTemplates() {
        if (templateMap == null) {
            initRedisMessageTemplates();
        }
        return templateMap.keySet();
    }

    public static RedisMessageProto.IAMNotification.Builder getRedisMessageTemplate(String tempName) {
        if (templateMap == null) {
            initRedisMessageTemplates();
        }
        // A template name that is not in the map gives null here, and the call then throws
        // NullPointerException. The shared builder is changed in place, so callers all see the
        // newest created time.
        return templateMap.get(tempName).setCreatedtime(System.currentTimeMillis());
    }

    /**
     * Synchronized with a second null check so that concurrent first callers load the file only
     * once.
     */
    private static synchronized void initRedisMessageTemplates() {
        if (templateMap == null) {
            try {
                // The map is assigned before it is filled, so an unsynchronized reader may see a
                // partly filled map.
                templateMap = new HashMap<String, RedisMessageProto.IAMNotification.Builder>();

                String templatePath = Main.getIAMPath() + "/template/redismessage.tpl";

                JSONObject obj = new JSONObject(Main.loadAsString(templatePath));

                Iterator<String> keys = obj.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    RedisMessageProto.IAMNotification.Builder builder = RedisMessageProto.IAMNotification.newBuilder();
                    JSONObject conf = obj.getJSONObject(key);
                    builder.setHandler(conf.getString("handler"));
                    builder.setMethod(conf.getString("method"));
                    builder.setSource("AaaServer");
                    templateMap.put(key, builder);
                }
            } catch (Exception e) {
                // A parse error leaves any templates read so far in the map.
                logger.log(Level.WARNING, "Error in loading redis message templates");
            }
        }
    }

    /**
     * The method to clear applications cache
     */
    public static boolean publishURLInvoker(Service service, String url_param, String redisParam) {
        try {
            // The redis notice is sent before the URL check, so it goes out even when the method
            // then returns false.
            String invokeUrl = service.getWebUrl() + "/grid/login/URLInvoker?type=url&url_param=" + url_param;
            notifyViaRedisMessage(service.getServiceName(), redisParam, false);
            if (!IAMUtil.isURLExist(invokeUrl)) {
                return false;
            }
            return true;
        } catch (Exception ee) {
            logger.log(Level.WARNING, "Exception occurred while clearing agent cache for the service " + service.getServiceName(), ee);
            return false;
        }
    }
    
    /**
	 * Frames a clearCache redis message and sends it to the specified service, or to all services when broadcasting
	 * @param serviceName name of the service
	 * @param param information that needs to be sent in redis message
	 */
	public static long notifyViaRedisMessage(String serviceName, String param, boolean isBroadCast) {
		String dest = serviceName;
		if(isBroadCast) {
			dest = "GLOBAL";
		}
		RedisMessageProto.IAMNotification.Builder msg = RedisMessageProto.IAMNotification.newBuilder();
        msg.setCreatedtime(System.currentTimeMillis());
        msg.setDestination(dest);
        msg.setSource(IAMProxy.getAPITicketDomain());
        msg.setMethod("clearCache");
        msg.setHandler("com.zoho.accounts.messaging.RedisMessageHandler");
        msg.setMessage(param);
		return RedisMessageInterface.sendMessageHelper(dest, msg.build());
	}

    /**
     * A list no larger than batchSize is returned as the only batch, not copied. Otherwise batches
     * hold batchSize items and the last holds the rest, for example 2500 items at 1000 give 1000,
     * 1000 and 500. batchSize must be positive, since zero makes the size division throw.
     */
    public static <T> List<List<T>> splitValues(List<T> values, int batchSize) {
        if(values.size() <= batchSize) {
            List<List<T>> list = new ArrayList<>(1);
            list.add(values);
            return list;
        }
        List<List<T>> splittedValues = new ArrayList<>(values.size()/batchSize);
        List<T> tmpZSOIDs = new ArrayList<>(batchSize);
        for(T value : values) {
            // A batch is flushed only when the next item arrives, so the last one is added after
            // the loop.
            if(tmpZSOIDs.size() == batchSize) {
                splittedValues.add(tmpZSOIDs);
                tmpZSOIDs = new ArrayList<>(batchSize);
            }
            tmpZSOIDs.add(value);
        }
        if(!tmpZSOIDs.isEmpty()) {
            splittedValues.add(tmpZSOIDs);
        }
        return splittedValues;
    }

    /**
     * The ZOHO provider is always excluded. Other providers are enabled unless configured to
     * something other than "true".
     */
    public static boolean isCommonFSEnabledFor(String provider) {
        if (AccountsConstants.IdentityProvider.ZOHO.name().equalsIgnoreCase(provider)) {
            return false;
        }
        return "true".equals(AccountsConfiguration.getConfiguration(provider + ".commonfs.enable","true"));
    }

    public static AccountsProto.Account.User.AuthToken getTempAuthTokenFromThreadLocal() {
        return (AccountsProto.Account.User.AuthToken) ThreadLocalObjects.getThreadLocal("temp_authtoken");
    }

    public static JSONObject getTempAuthTokenDataFromThreadLocal() {
        try {
            AccountsProto.Account.User.AuthToken at = getTempAuthTokenFromThreadLocal();
            if (at != null && at.hasAuthTokenDetails()) {
                return new JSONObject(at.getAuthTokenDetails().getDetails());
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error while getting user data from threadlocal :: ", e);
        }
        return null;
    }

    /**
     * Caches the configured value, converted from minutes to seconds, for example 10 becomes 600.
     * A computed value of -1 would be re-read on each call.
     */
    public static int getTempTokenValidity() {
        if (tempTokenValidity == -1) {
            tempTokenValidity = AccountsConfiguration.TMP_TOKEN_VALIDTY.toIntValue()*60;
        }
        return tempTokenValidity;
    }

    public static void clearTempToken(HttpServletRequest request, HttpServletResponse response, AccountsConstants.TokenType tokenType) {
        String digest = IAMUtil.getCookie(request, "_iamtt");
        // The cookie is removed before the stored token is deleted, so a failed delete still
        // clears the client side.
        if (isValid(digest)) {
            IAMUtil.removeCookie(request,response,"_iamtt");
            try {
                CSPersistenceAPIImpl.deleteTempToken(digest);
            } catch (Exception e) {
                logger.log(Level.FINE, "@@@@Federated Signin Exception while deleting data from Auth token : ",e);
            }
        }
    }

    public static boolean isRebrandSupported(String serviceName) {
        if(serviceName != null) {
            return AccountsConfiguration.SEND_IAM3_MAIL_TEMPLATES.checkCommaSpearatedList(serviceName, false);
        } 
        return false;
 }

    public static void sendExceptionAlert(Exception e, String mobileno, int count){
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        printWriter.flush();
        String title = "TFA Error in Sending SMS using TelesignApi";
        String message = "Hi,<br><br> An Exception has occurred in the app server :<b>"
                + com.zoho.accounts.internal.util.Util.getIpAddress() + "</b> on <b>"
                + new Date(System.currentTimeMillis()) + "</b> while sending TFA message to the mobile number :<b>"+mobileno+"</b>.<br><br>"
                + "Total Exception Count : <b>"+count+"</b>.<br><br>";
        message += "<b>Exception Trace</b> : <br>Exception in SMSQueue "+writer.toString();
        message += "Thanks,<br>Northwind Identity Team.<br><br>This e-mail is generated from Northwind Identity.<br><br>";
        com.zoho.accounts.internal.util.Util.sendAlarm(title, message);
    }

    public static void sendThreadHungAlert(int activeCount){
        String title = "TFA Error in Sending SMS using TelesignApi";
        String message = "Hi,<br><br> An issue has occurred in the app server :<b>"
                + com.zoho.accounts.internal.util.Util.getIpAddress() + "</b> on <b>"
                + new Date(System.currentTimeMillis()) + "</b> while sending TFA message</b>.<br><br>";
        message += "<b>Cause : </b> : <br>A thread got hung when contacting telesign api. One Additional Thread for Notification Executor is created" +
                " to resume the telesign transactions. <br> " + "<b> Thread Active Count ::  "+activeCount +"</b> ";
        message += "Thanks,<br>Northwind Identity Team.<br><br>This e-mail is generated from Northwind Identity.<br><br>";
        com.zoho.accounts.internal.util.Util.sendAlarm(title, message);
    }

    public static void sendJsonExceptionErrorResponse(HttpServletResponse response, Exception e) {
        try {         
            org.json.JSONObject jsonresp = new JSONObject();
            jsonresp.put("status", "error");
            jsonresp.put("cause", "exception");
            // The exception is stored as an object, so what it serializes to depends on
            // JSONObject.
            jsonresp.put("message",e);
            response.setContentType("application/json");
            response.getWriter().print(jsonresp);
        }catch (Exception exception) {
            logger.log(Level.WARNING,"Exception occured when sending json exception error response ::", exception);
        }
    }

   public static void setErrorResponse(HttpServletResponse response, String message) {
       setErrorResponse(response, null, message);
    }

    public static void setErrorResponse(HttpServletResponse response, String code, String message) {
        org.json.JSONObject json = new JSONObject();
        try {
            json.put("status", "error");
            if (isValid(code)) {
                json.put("code", code);
            }
            if (isValid(message)) {
                json.put("message", message);
            }
            // The body is JSON, but it is sent as text/plain here, unlike the success response.
            response.setHeader("Content-Type", "text/plain");
            response.getWriter().print(json.toString());
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occured while setting error response. message: " + message, e);
        }
    }

    public static void setSuccessResponse(HttpServletResponse response, String redirecturl, String message) {
        org.json.JSONObject json = new JSONObject();
        try {
            json.put("status", "success");
            if (isValid(redirecturl)) {
                json.put("redirecturl", redirecturl);
            }
            if (isValid(message)) {
                json.put("message", message);
            }
            response.setContentType("application/json");
            response.getWriter().print(json.toString());
        } catch (Exception e) {
            logger.log(Level.WARNING, "JSONException occured while setting error response."
                                                                                                    + " redirecturl : " + redirecturl + "message: " + message, e);
        }
    }
    /**
     * Delegates with -1 as the last argument.
     */
    public static String setTempTokenCookie(HttpServletRequest request, HttpServletResponse response, String userData, AccountsConstants.TokenType tokenType, User user) {
        return setTempTokenCookie(request,response,userData,tokenType,user, Long.valueOf(-1));
    }
}
