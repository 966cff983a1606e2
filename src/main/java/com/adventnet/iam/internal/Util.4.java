package com.adventnet.iam.internal;
import com.adventnet.iam.AppAccount;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.api.OrgInternalAPI;
import com.adventnet.iam.api.ServiceInternalAPI;
import com.adventnet.iam.api.UserInternalAPI;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.OrgMergeUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.util.RESTUtil;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {
    

	private static String[] supportedAuthScopes =  null;
        private static Pattern cssURLDomainPattern = null;
	public static final Logger logger = Logger.getLogger(Util.class.getName());
	
	public static ServiceInternalAPI SERVICEAPI = null;
	public static OrgInternalAPI ORGAPI = null;
	public static UserInternalAPI USERAPI = null;

	private static int connectionTimeout = 5000;
	private static int readTimeout = 60000;

	
    /**
     * Loaded lazily and only once it succeeds. While the setting is absent this stays null and the
     * configuration is read again on every call.
     */
    public static String[] getSupportedAuthScopes(){
			if(supportedAuthScopes == null){
				String tmpAuthScopes = AccountsConfiguration.getConfiguration("supportedauthscopes",null);
				logger.log(Level.FINE,"Supported Auth Scopes ConfValue: {0}",tmpAuthScopes);
				if(tmpAuthScopes != null){
					supportedAuthScopes = tmpAuthScopes.split(",");
				}
			}
			return supportedAuthScopes;
		}
		
		/**
		 * Matching ignores case. Entries are not trimmed, so "a, b" holds " b" with its leading
		 * space.
		 */
		public static boolean isAuthScopeSupported(String authScope){
			String[] tmpAuthScopes = getSupportedAuthScopes();
			if(tmpAuthScopes != null  ){
				for(String str : tmpAuthScopes){
					if(str.equalsIgnoreCase(authScope)){
						return true;
					}
				}
			}
			return false;
		}


	/**
	 * Each byte becomes one char. Negative bytes sign-extend to chars at or above U+FF80, so this
	 * round-trips only ASCII.
	 */
	public static String B2S(byte[] bytes) {
	   StringBuilder stringBuffer = new StringBuilder();
	   for (byte c : bytes) {
	      stringBuffer.append((char) c);
	   }
	   return stringBuffer.toString();
	}
	

		/**
		 * The lookup falls back in this order: service setting for the language, then the service
		 * default, then the global setting for the language, then the global default, and finally
		 * the localized message.
		 */
		public static String getTermsOfServiceURL(HttpServletRequest request,String serviceName){
			String lang  = getLocale(request).getLanguage();
			String url = null;
			if(isValid(serviceName)){
				url = AppConfiguration.getInstance(serviceName).getValue("termsurl."+lang);
				if(url == null){
					url =  AppConfiguration.getInstance(serviceName).getValue("termsurl");
				}
			}

			if(url == null){
				url = AccountsConfiguration.getConfiguration("termsurl."+lang,null);
				if(url==null){
					url = AccountsConfiguration.getConfiguration( "termsurl",getI18NMsg(lang,"IAM.TERMS.OFSERVICE.LINK"));
				}
			}
			return url;
		}
		
		public static String getPrivacyURL(HttpServletRequest request,String serviceName){
			String lang  = getLocale(request).getLanguage();
			String url = null;
			if(isValid(serviceName)){
				url = AppConfiguration.getInstance(serviceName).getValue("privacyurl."+lang);
				if(url == null){
					url =  AppConfiguration.getInstance(serviceName).getValue("privacyurl");
				}
			}

			if(url == null){
				url = AccountsConfiguration.getConfiguration("privacyurl."+lang,null);
				if(url==null){
					url = AccountsConfiguration.getConfiguration("privacyurl",getI18NMsg(lang,"IAM.PRIVACY.LINK"));
				}
			}
			return url;
		}
		
		public static String getTOSURL(HttpServletRequest request, String configName) {
		    String lang = getLocale(request).getLanguage();
		    String url = AccountsConfiguration.getConfiguration(configName+"_"+lang, null);
		    if(url==null){
		    	url = AccountsConfiguration.getConfiguration(configName, null);
			}
		    return url;
        }
		
		public static String getBackToURL(String serviceName,String serviceURL){

			if(isValid(serviceURL)){
				if(serviceURL.startsWith("http://") || serviceURL.startsWith("https://")){
					String domain = IAMUtil.getDomain(serviceURL);
					if(IAMUtil.isIP(domain) || IAMUtil.isValidDomainName(domain)){
						return serviceURL;
					}
					else{
						serviceURL = null;
					}
				}
				else{
					if(!serviceURL.startsWith("/")){
						serviceURL = "/"+serviceURL;
					}
				}
			}

			Service service = isValid(serviceName) ? SERVICEAPI.getService(serviceName) : null;

			if(service != null){
				String webUrl = service.getWebUrl();
				webUrl = webUrl.endsWith("/")? webUrl.substring(0, webUrl.lastIndexOf('/')) :webUrl ;
				return isValid(serviceURL) ? webUrl+serviceURL :webUrl;
			}
			return getIAMURL();
		}
		public static boolean skipReferrerDomain(String domain){
			// This is the default used when the setting is absent. The pattern must match the
			// whole domain, because matches() is used. It is recompiled on every call.
			String skipDomains = "www\\.corp\\.example|corp\\.example";
			skipDomains = AccountsConfiguration.getConfiguration("skip.referrer.domains",skipDomains);
			Pattern skipDomainPattern = Pattern.compile(skipDomains);
			return skipDomainPattern.matcher(domain).matches();
		}

		public static String getGooglrAnalyticsCode(){
			return AccountsConfiguration.getConfiguration("google.analytics.code",null);
		}
		
		public static String getGooglrAnalyticsDomain(){
			return AccountsConfiguration.getConfiguration("google.analytics.domain",".corp.example");
		}
		
		/**
		 * The scheme always comes from the current request. A relative signup path is placed under
		 * the IAM host and the context path. An absolute one keeps its host but loses a single
		 * trailing slash.
		 */
		public static String getSignUpURL(HttpServletRequest request){
			String lang = request.getParameter("service_language");
			if(!isValid(lang)){
				lang = request.getLocale().getLanguage();
			}
			String signUpURL = AccountsConfiguration.getConfiguration("signup.url."+lang,null);
			if(signUpURL == null){
				signUpURL = AccountsConfiguration.getConfiguration("signup.url","/register");
			}

			if(!signUpURL.startsWith("https://") && !signUpURL.startsWith("http://")) {

				String iamUrl  = getIAMURL();

				iamUrl = iamUrl.startsWith("https://") ? iamUrl.substring(8) : iamUrl.substring(7);
				iamUrl = iamUrl.endsWith("/")? iamUrl.substring(0, iamUrl.lastIndexOf('/')) :iamUrl ;

				signUpURL = request.getScheme()+"://"+iamUrl+request.getContextPath()+signUpURL;	
			}
			else {
				signUpURL = request.getScheme()+"://"+(signUpURL.startsWith("https://") ? signUpURL.substring(8) : signUpURL.substring(7));
				signUpURL = signUpURL.endsWith("/")? signUpURL.substring(0, signUpURL.lastIndexOf('/')) :signUpURL ;
			}

			return signUpURL;
		}

		public static boolean isTrustedURl(long ZUID , String serviceURL){
			return IAMUtil.isTrustedDomain(ZUID,serviceURL);
		}

		public static String getTrustedURL(long ZUID , String serviceURL){
			return  isTrustedURl(ZUID,serviceURL) ? serviceURL : getIAMURL();
		}

		public static String getTrustedURL(long ZUID ,String serviceName, String serviceURL){
			serviceURL = getBackToURL(serviceName,serviceURL);
			return  IAMUtil.isTrustedDomain(ZUID,serviceURL) ? serviceURL : getIAMURL();
		}
		
		public static boolean isUserConfirmed(User user) {
			if(user!=null){
				if(user.isConfirmed()){
					return true;
				}
			}
			return  false;
		}
		
		/**
		 * Returns null when the check is disabled, when ZUID is -1, when the user pays for no
		 * service known to SERVICEAPI, or after any exception. A one-element list holding
		 * "UNABLE_TO_RETRIVE_DATA" means the reply was neither a service list nor a paid flag.
		 */
		public static List<String> getUserPaidServices(long ZUID){
			if(ZUID != -1 && "true".equals(AccountsConfiguration.getConfiguration("enable.paiduser.check", "false"))){
				HttpURLConnection urlConnection = null;
				InputStream is = null;
				OutputStream os = null;
				try{
					String url  = AccountsConfiguration.getConfiguration("payments.action.url","https://payments.localcorp.example/api/internal/ispaiduser");
					urlConnection = (HttpURLConnection) (HttpURLConnection) new URL(url).openConnection();
					urlConnection.setDoInput(true);       
			    	urlConnection.setDoOutput(true);
			    	urlConnection.setRequestMethod("POST");

			    	urlConnection.setConnectTimeout(connectionTimeout);
			    	urlConnection.setReadTimeout(readTimeout);
			    	urlConnection.setRequestProperty("Content-Type",
			    	"application/x-www-form-urlencoded;charset=UTF-8");

			        os = urlConnection.getOutputStream();
			        // The body is form-encoded with zuid and a signature. getBytes() uses the
			        // platform default charset, which is fine here only while the content stays
			        // ASCII.
			        os.write(("zuid="+ZUID+"&iscsignature="+encode(SecurityUtil.sign())).getBytes());
			        os.flush();
			        os.close();
			    	// The request body has already been written and closed before this point.
			    	urlConnection.connect();
				    
				    String serviceStr = null;
				    boolean hasResult = false;
				    
			    	Properties props = new Properties();
			    	// Any status other than 200 leaves props empty, so the warning, the alarm mail
			    	// and the sentinel list follow.
			    	if (urlConnection.getResponseCode() == 200) {
			        	is = urlConnection.getInputStream();
				        props.load(is);
				        serviceStr = props.getProperty("SERVICES",null);
				        hasResult  = (props.getProperty("ISPAIDUSER") != null);
				}
					
				// A SERVICES property wins over ISPAIDUSER. Names are kept only if SERVICEAPI
				// resolves them, so "A,B" with only B registered yields [B].
				if(serviceStr != null){
					List<String> paidServiceList = new ArrayList<>();
					for(String serviceName : serviceStr.split(",")){
						if(SERVICEAPI.getService(serviceName) != null){
							paidServiceList.add(serviceName);
						}
					}
					return paidServiceList.isEmpty() ? null : paidServiceList;
				}
					
				// ISPAIDUSER present with no SERVICES counts as a definite "not paid" answer and
				// is not treated as a failure.
				if(hasResult){
					return null;
				}
					
				logger.log(Level.WARNING,"IAM DEBUGGGG - Unable to retrive the proper paid subscription response. ZUID - {0}, API_RESPONSE - {1}",new Object[]{ZUID,props});
					
					//Unexpected response: send an alarm mail if enabled.
					try{
						if("true".equals(AccountsConfiguration.getConfiguration("enable.paymentsapi.failure.email","true"))){
							String subject = "Critical : Paid Subscription API Failed";
							String message = "Hi Team,<br><br>"+
							" There seems to be a problem while calling user's paid subscription API in "+getIAMURL()+"."+
							" User will have difficulties while deletion of an account. Please check the logs for further details.";

							message += "<br><br><b>Time :</b> "+new Date()+
										"<br><br><b>API Response :</b> "+IAMEncoder.encodeHTML(props.toString());

							message += "<br><br><br>Thanks,"+
							"<br>Corp Accounts Team."+
							"<br><br>This e-mail is generated from Corp Accounts.";
							com.zoho.accounts.internal.util.Util.sendAlarm(subject,message);
						}
					}
					catch(Exception e){
						logger.log(Level.INFO,"Exception while sending paid subscription api failure notification email",e);
					}
					// This sentinel value is what isUserInPaidSubscription tests for, so both
					// places must use the same string.
					List<String> paidServiceList = new ArrayList<>();
					paidServiceList.add("UNABLE_TO_RETRIVE_DATA");
					return paidServiceList;
			    }
			    catch (Exception ex) {
			    	logger.log(Level.WARNING,null,ex);
			    }
			    finally{
			        try {
			            if(is != null){
                        is.close();
			            }
			        } catch (IOException ex) {
			        	logger.log(Level.WARNING,null,ex);
			        }
			        try {
			            if(os != null){
                        os.close();
			            }
			        } catch (IOException ex) {
			        	logger.log(Level.WARNING,null,ex);
			        }
			        if(urlConnection != null){
			            urlConnection.disconnect();
			        }
			    }
			}
			return null;
		}
		
		/**
		 * Throws ZSAPI101 when the paid-service lookup could not get a usable reply. Otherwise any
		 * non-null list means paid.
		 */
		public static boolean isUserInPaidSubscription(long ZUID) throws IAMException{
			List<String> list  = getUserPaidServices(ZUID);
			if(list != null){
				if(list.size() == 1 && "UNABLE_TO_RETRIVE_DATA".equals(list.get(0))){
					throw new IAMException(IAMException.IAMErrorCode.ZSAPI101);
				}
				return true;
			}
			return false;
		}
		
		/**
		 * Returns false only when the check is switched off or no active non-AaaServer service
		 * accounts exist. A missing payment map or any exception ends in ZSAPI101 rather than
		 * false.
		 */
		public static boolean isOrgInPaidSubscription(String zaid) throws IAMException{
			try {				 
				if(!(boolean)AccountsConfiguration.getConfigurationTyped("enable.org.payment.check",false)){
					return false;
				}
				    Criteria serviceCrt = new Criteria(Accounts.RESOURCE.APPACCOUNTSERVICE.ACCOUNT_STATUS, 1).and(Accounts.RESOURCE.APPACCOUNTSERVICE.APP_NAME,Criteria.Comparator.NOT_EQUALS,"AaaServer");
				    Accounts.AppAccountServiceURI appAccountServURI = Accounts.getAppAccountServiceURI(zaid, "_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@")
							.getQueryString().setCriteria(serviceCrt)
							.build();
					AccountsProto.Account.AppAccount.AppAccountService[] appAccServices = (AccountsProto.Account.AppAccount.AppAccountService[]) RestProtoUtil.getAllMessages(appAccountServURI);

					if (appAccServices == null) {
						return false;
					}

					JSONArray pServices = new JSONArray();
					for (AccountsProto.Account.AppAccount.AppAccountService appAccService : appAccServices) {
					   OrgMergeUtil.updatePaymentRequestData(pServices, appAccService.getAppName(), appAccService.getParent().getZaaid());
					}

					JSONObject pMainJson = new JSONObject();
					pMainJson.put("serviceorgs", pServices);
					Map<String,Boolean> zaaidVsPaidStatus = OrgMergeUtil.getServicesPaymentInfo(pMainJson);
					if(zaaidVsPaidStatus != null){
						// True if at least one service account maps to paid.
						return zaaidVsPaidStatus.values().contains(true);                            
					}
			}
			catch(JSONException je){
				logger.log(Level.WARNING, "JSONException while getting payment information " , je);
			}
			catch (Exception e) {					    
				logger.log(Level.WARNING, "Exception while getting payment information " , e);
			}
			throw new IAMException(IAMException.IAMErrorCode.ZSAPI101);
		}

		
		/**
		 * If the check is switched off, every URL passes. A URL without a parseable domain fails.
		 * The pattern is compiled once from configuration and cached for the life of the class.
		 */
		public static boolean isTrustedCSSDomain(String  completeURL){
			if(!("true".equals(AccountsConfiguration.getConfiguration("trusted.cssdomain.check","true")))){
				return true;
			}
			String cssURLDomain = IAMUtil.getDomain(completeURL);
			if(!isValid(cssURLDomain)){
				return false;
			}
			if(cssURLDomainPattern  == null){
				String str = ".*\\.corp\\.example|corp\\.example|.*\\.corpstatic\\.example|corpstatic\\.example";
				str = AccountsConfiguration.getConfiguration(
						"trusted.cssdomain.pattern", str
				);
				cssURLDomainPattern = Pattern.compile(str);
			}
			return cssURLDomainPattern.matcher(cssURLDomain).matches();
		}
		public static String getAuditDS(){
			return AccountsConfiguration.getConfiguration("audit.ds","iamaudit");
		}
		
		public static boolean isMigrationMode(){
			return  Boolean.parseBoolean(AccountsConfiguration.getConfiguration("is.migration.mode","false"));
		}
		
		public static boolean isReadOnlyMode(){
			return RESTUtil.isReadOnlyMode();
		}
		
		private static Pattern sqlStatementIDPattern  = null;
		/**
		 * Every statement is allowed outside read-only mode. In read-only mode, the statement id
		 * must fully match the cached pattern.
		 */
		public static boolean isAllowedStatement(String stmtId){
			if(!isReadOnlyMode()){ return true; }
		    if(sqlStatementIDPattern  == null) {
		    	String str = "systemconfiguration.*|useraccessaudit.*|accessaudit.*";
				str = AccountsConfiguration.getConfiguration(
						"readonly.mode.allowed.statement.pattern", str
				);
				sqlStatementIDPattern = Pattern.compile(str);
			}
			return sqlStatementIDPattern.matcher(stmtId).matches();
		}
		
		public static boolean isAllowedRegistration() {
		    return "true".equals(AccountsConfiguration.getConfiguration("enable.user.registration", "true"));
		}
		
		public static boolean isValidPhone(String phone){
			return IAMUtil.isValidPhoneNumber(phone);
		}

		/**
		 * The "$" anchor is redundant with matches(), which already requires exactly two letters
		 * after trimming.
		 */
		private static final Pattern COUNTRY_CODE_PATTERN = Pattern.compile("[a-zA-Z]{2}$");

		public static boolean isValidCountryCode(String countryCode) {
			return isValid(countryCode) && COUNTRY_CODE_PATTERN.matcher(countryCode.trim()).matches();
		}
		
		public static boolean isEnabledUsernameAvailability() {
	            return "true".equals(AccountsConfiguration.getConfiguration("username.availability.enabled", "true"));
	    }

		public static boolean isEnabledSAMLAuthRedirection() {
	            return "true".equals(AccountsConfiguration.getConfiguration("enable.samlauth.redirection", "true"));
	    }

		/**
		 * Confirmed users always pass. Internal callers also pass while
		 * disable.iscticket.api.check is "true". Any other user passes only within
		 * ticket.expiry.days plus one day of registering.
		 */
		public static boolean isISCAuthAllowedUser(User user, boolean internal) {
			if(user == null) {
				return false;
			}
		    if(user.isConfirmed() || (internal && "true".equals(AccountsConfiguration.getConfiguration("disable.iscticket.api.check", "true")))) {
		        return true;
		    }
		    int ticketExpiryDays = IAMUtil.getInt(AccountsConfiguration.getConfiguration("ticket.expiry.days", "7")) + 1; //no i18n
		    // The long suffix makes the product long. The default gives 8 days, which is
		    // 691,200,000 ms.
		    long expiryTime = ticketExpiryDays * 24 * 60 * 60 * 1000L;
		    return (System.currentTimeMillis() - user.getRegisteredTime()) < expiryTime;
		}
		
		/**
		 * A stored mailbox flag of true short-circuits the check. With no primary org domain the
		 * result is false. A missing or empty API reply yields true. On any exception the result
		 * falls back to a domain mail-hosting check, and to true if that fails as well.
		 */
		public static boolean isMailBoxExists(long ZUID) {
		    boolean result = false;
            String orgDomainStr = null;
		    try {
		        String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));
		        AccountsProto.Account.User.UserSystemProperties usd = Accounts.getUserSystemPropertiesURI(zaid, String.valueOf(ZUID)).GET();
		        if(usd != null && usd.getMailboxExist()) {
		            return true;
		        }
		        OrgDomain domain = ORGAPI.getPrimaryOrgDomain(Long.parseLong(zaid));
                if(domain == null) {
                    return result;
                }
                orgDomainStr = domain.getDomainName();
		        String emailExistUrl  = AccountsConfiguration.getConfigurationValue("mailbox.status.check.apiurl");
		        String params = "mode=ismbexist&zuid=" + encode(ZUID+"")+"&iscsignature="+SecurityUtil.sign();
		        String apiRespStr = CSUtil.connectAndPost(emailExistUrl, 5000, params, IAMUtil.getCurrentRequest() != null ? IAMUtil.getRemoteUserIPAddress(IAMUtil.getCurrentRequest())  : null ,false);
                if(apiRespStr != null) {
                    JSONArray jsonArr = isValid(apiRespStr) ? new JSONArray(apiRespStr) : null;
                    // The status object is read from array index 1, so replies with fewer than two
                    // entries leave result false and the stored flag untouched.
                    if(jsonArr != null && (jsonArr.length() > 1)) {
                        JSONObject jsonObj = jsonArr.getJSONObject(1); //No I18N
                        String status = (jsonObj != null) && (jsonObj.has("st")) ? (String)jsonObj.get("st") : null; //No i18N
				if (status == null) {
				    logger.log(Level.INFO, "@@@@ Hosted Mail Api status return null API RESPONSE: {0}  @@@@ ", jsonObj); //No i18N
				}
				result = (isValid(status) && (("true").equalsIgnoreCase(status.trim())));
                        // The freshly computed status is persisted, so later calls can skip the
                        // remote API once it reports true.
                        Accounts.getUserSystemPropertiesURI(zaid, ZUID + "")
				.POSTONPUT(
                            AccountsProto.Account.User.UserSystemProperties.newBuilder()
						.setMailboxExist(result)
						.build()
                            );
                    }
				logger.log(Level.INFO, "@@@@ Hosted Email check with Mail Api finished Email : {0}  @@@@ ", ZUID); //No i18N
                        return result;
			}
			return true;
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Mailbox availability check failed for the ZUID " + ZUID, ex); // No i18N
		        logger.log(Level.WARNING,"Exception while checking for mailbox: ", ex);
                try {
                    result = isDomainHostedWithMail(orgDomainStr);
                } catch (Exception ex1) {
                    logger.log(Level.WARNING,"",ex);
                    result = true;
                }
            }
		    return result;
	    }
	    
		public static int getRecoveryCodeLimit() {
		    return Integer.parseInt(AccountsConfiguration.getConfiguration("tfa.recoverycode.limit", "5"));
		}

		/**
		 * Groups never count. For org users whose TFA preference option is on, TFA is on unless
		 * the status is 2. Otherwise the user needs the preference enabled and TFA-specific data
		 * present.
		 */
		public static boolean isTFAEnabled(User user) throws IAMException {
			if (user != null) {
				if (user.isGroup()) {
					return false;
				}
				UserPreference up = user.getUserPreference();
				if (user.isOrgUser()) {
					boolean isTFAEnableduser =USERAPI.isTFAPrefOptionEnabled(user.getZUID());
					if (isTFAEnableduser) {
						return (up == null || up.getUserTFAStatus() != 2);
					}
				}
				if (up != null && up.isTFAEnabled()) {
					return checkIfUserHasTFASpecificData(user, up);
				}
			}
			return false;
		}

		/**
		 * SAML org users who are not excluded see the page only if TFA or an authenticator app is
		 * already set. Users with a non-zero IDP never see it.
		 */
		public static boolean canShowTFAPage(User user) throws IAMException {
			if (user == null || !AccountsUtil.isTFAConfigurationEnabled()
					|| user.getIDP() != 0) {
				return false;
			}
			if (user.isOrgUser()) {
				Org org = ORGAPI.getOrg(user.getZOID());
				if (org != null && org.isUsingSAMLAuthentication() && !isSAMLExcludedUser(user)) {
					if (user.getUserPreference().isTFAEnabled()
							|| user.getUserPreference().isUsingApp()) {
						return true;
					}
					return false;
				}
			}
			return true;
		}

		public static boolean isUserAllowedToDisableTFA(User user)
				throws IAMException {
			if (user.isOrgUser()) {
				boolean isTFAEnableduser = USERAPI.isTFAPrefOptionEnabled(user.getZUID());
				return !isTFAEnableduser;
			}
			return true;
		}
		
		public static String getTFACookieName(long zuid){
			return getTFACookieName(String.valueOf(zuid));
		}

		public static String getTFACookieName(String zuid){
			return AccountsConfiguration.getConfiguration("tfa.cookie.name", "IAMTFATICKET") + "_" + zuid;
		}
		
		/**
		 * Any lookup failure is treated as "not entered".
		 */
		public static boolean isCaptchaEntered(Long zuid) {
		    try {
		        String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(zuid));
		        AccountsProto.Account.User.UserSystemProperties usp = Accounts.getUserSystemPropertiesURI(zaid, String.valueOf(zuid)).GET();
		        if(usp == null) {
		            return false;
		        }
		        return usp.getCaptchaEnteredStatus();
		    } catch(Exception e) {
		        logger.log(Level.WARNING, "Exception occured while checking user System properties " + zuid);
		        return false;
            }
		}
}
