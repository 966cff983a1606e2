package com.adventnet.iam.internal;

import com.adventnet.iam.AppAccount;
import com.adventnet.iam.IAMCookie;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.api.CacheInternalAPI;
import com.adventnet.iam.api.OrgInternalAPI;
import com.adventnet.iam.api.UserInternalAPI;
import com.adventnet.zoho.Main;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.CrossDomainUtil;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.internal.IAMResponse;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.IPInfo;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.ProtoToZliteUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.iam2.rest.UserAPIRestProtoImpl;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Util {

	public static final Logger logger = Logger.getLogger(Util.class.getName());

	public static OrgInternalAPI ORGAPI = null;

	public static UserInternalAPI USERAPI = null;


	public static CacheInternalAPI cacheInternalAPI=null;


	private static HashMap<String, List<String>> countryVsStates = null;


	public static String getCountryCodeFromRequestUsingIP(HttpServletRequest request){
		String default_country=null ;
		IPInfo ipInfo = null;


		try {
			ipInfo = IPInfo.getIPInfo(request.getRemoteAddr());
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while fetching ipinfo",e);
		}

		if(ipInfo!=null){
			default_country=ipInfo.getCountryCode();
		}

		else{
			// Without IP info, the country comes from the request locale, upper-cased, with "US"
			// as the fallback. An IP lookup that succeeds returns its country code as given, which
			// may itself be null.
			default_country=(request.getLocale() != null && request.getLocale().getCountry()!= null)?request.getLocale().getCountry().toUpperCase():"US";
		}
		return default_country;
	}

	/**
	 * addReAuthCookie
	 * Adds the reauth token for the given service URL.
	 * Multi Domain :-
	 * 	  If serviceUrl shares a domain with the request's server
	 * 			Adds the reauth cookie
	 *    else
	 * 			Appends the reauth token to serviceUrl
	 *
	 * @param request
	 * @param response
	 * @param user
	 * @param serviceUrl
	 * @return the redirect URL, or the server URL if it is not valid
	 * @throws IAMException
	 */
	public static String addReAuthCookie(HttpServletRequest request, HttpServletResponse response, User user, String serviceUrl) throws IAMException{
		// If serviceUrl shares a domain with this server then add the cookie, else append the token to serviceUrl

		String cookiedomain = getMatchedDomainForURLs(request.getServerName(),serviceUrl);
		// With no shared domain, a cookie cannot reach the service URL. The token is bound to that
		// URL and sent in the authorize URL instead.
		if(cookiedomain == null)
		{
			// The validity setting is multiplied by 1000, so the token API expects milliseconds.
			// The cookie max-age below is set in seconds.
			String token = CSPersistenceAPIImpl.generateDomainSpecificTempToken(request, user, null, true, AccountsConfiguration.PASSWORD_TOKEN_VALIDITY.toIntValue() * 1000, AccountsConstants.TokenType.reauthtemp.dbValue(),serviceUrl);
			serviceUrl = com.zoho.accounts.internal.util.Util.getReAuthAuthorizeUrl(serviceUrl,token);
		}
		else
		{
			String token = CSPersistenceAPIImpl.generateTempToken(request, user, null, false, AccountsConfiguration.PASSWORD_TOKEN_VALIDITY.toIntValue() * 1000, AccountsConstants.TokenType.reauth.dbValue());
			IAMCookie reauthCookie = new IAMCookie(AccountsConfiguration.REAUTH_COOKIE_NAME.getValue().toString(), token);
			reauthCookie.setMaxAge(AccountsConfiguration.PASSWORD_COOKIE_TOKEN_VALIDITY.toIntValue());
			reauthCookie.setSecure(true);
			reauthCookie.setSameSiteCookie(IAMCookie.SameSiteCookie.LAX);
			// The cookie is kept readable from scripts and sent only over HTTPS. Its domain is
			// widened only when a valid IAM cookie domain is configured.
			reauthCookie.setHttpOnly(false);
			String cookieDomain = IAMProxy.getIAMCookieDomain();
			if (IAMUtil.isValid(cookieDomain)) {
				reauthCookie.setDomain(cookieDomain);
			}
			reauthCookie.setCookiePriority(IAMCookie.CookiePriority.MEDIUM);
			IAMUtil.addCookie(response, reauthCookie);
		}

		// Both paths end in the trusted-domain check. If it yields an invalid URL, the server URL
		// is returned in its place.
		serviceUrl = getRedirectURLWithTrustedDomainCheck(user.getZUID(), request, null, serviceUrl);
		return IAMUtil.isValid(serviceUrl)?serviceUrl : getServerUrl(request);
	}

	public static enum AccountsUIURLs {
		DEVICE_LOGINS_PAGE("/home#security/device_logins"),
		RESET_PWD_PAGE("/home#security/security_pwd"),
		APP_PWD_PAGE("/home#security/app_password"),
		CONNECTED_APPS_PAGE("/home#sessions/userconnectedapps"),
		MULTI_TFA_MODE_PAGE("/home#multiTFA/modes"),
		;
		private String url;
		private AccountsUIURLs(String url) {
			// The IAM URL is read once, when the enum class is first loaded. A later change to
			// that setting does not reach these URLs.
			this.url = getIAMURL() + url;
		}

		public String getURL() {
			return url;
		}
	}

	/**
	 *
	 * @param featureConfiguration Feature toggled configuration key.
	 * @param alphaConfigurationName alpha configuration name to filter the alpha testers.
	 * @param ZOID zoid
	 * @param ZUID zuid
	 */
	public static boolean isUserAllowedForFeature(String featureConfiguration,String alphaConfigurationName,String ZOID,String ZUID){

		// A missing key reads as "false", which matches no phase and so ends in false.
		String releaseString = AccountsConfiguration.getConfiguration(featureConfiguration, "false");

		//				ALPHA and BETA both allow the ZOIDs matching the alpha testers pattern.
		if("ALPHA".equalsIgnoreCase(releaseString) || "BETA".equalsIgnoreCase(releaseString)) {
			// The pattern must match the whole ZOID. A ZOID that is not null is needed here, since
			// a null one throws.
			Pattern pattern = Pattern.compile(AccountsConfiguration.getConfiguration(alphaConfigurationName, "456089"));
			if(pattern.matcher(ZOID).matches()) {
				return true;
			}
		}

		//				For ALPHA, no other user has access to the feature.
		if("BETA".equalsIgnoreCase(releaseString)){
			//				About one in (configuration length / 5) users can access, selected by ZUID modulo.
			int configurationLength  = (int) (featureConfiguration.length()/5);
			//				Ex: If configuration length is 30, condition can be true only when ZUID %6 is 0.
			return IAMUtil.getLong(ZUID) % configurationLength == featureConfiguration.length() % configurationLength;
		}

		//				GAMMA: all users have access.
		if("GAMMA".equalsIgnoreCase(releaseString)) {
			return true;
		}
		//				If it is not any of the above phase, keep it to false.
		return false;
	}

	/**
	 * Creates a personal account with the given user and returns "SUCCESS:zuid:zaid".
	 */
	public static String addPersonalUser(String emailId, String userName, String password, String fullName, String displayName, String country, String language, String timezone, String ipAddress, String referrer, String userAgent) throws IAMException{
		// A null user name is allowed and skips the user-name checks, the existence check and the
		// screen name. The email is mandatory.
		if(userName != null && !IAMUtil.isValidUserName(userName)){
			throw new IAMException(IAMException.IAMErrorCode.U103);
		}
		boolean isEmailNotNull = IAMUtil.isValid(emailId);
		if(!isEmailNotNull || !(IAMUtil.isValidEmailId(emailId))){
			throw new IAMException(IAMException.IAMErrorCode.U104);
		}
		if(isEmailNotNull && (IAMUtil.isEmailHavingBlockedEmailDomain(emailId) || DCLUtil.isBlockedEmailDomain(emailId))) {
			throw new IAMException(IAMException.IAMErrorCode.U112, IAMUtil.getBlockedEmailDomainsPattern() + " mail id cannot be added");
		}
		if(userName != null && USERAPI.isUserExist(userName.toLowerCase())) {
			throw new IAMException(IAMException.IAMErrorCode.U105);
		}
		if(isEmailNotNull && USERAPI.isEmailExist(emailId.toLowerCase())) {
			throw new IAMException(IAMException.IAMErrorCode.U106);
		}
		// Full name and display name default from the inputs before the builder is created, and
		// the referrer defaults to an empty string.
		fullName = new UserAPIRestProtoImpl().computeFullName(userName, fullName, emailId);
		displayName = (displayName == null) ? fullName : displayName;
		referrer = (referrer == null) ? "" : referrer;

		AccountsProto.Account.User.Builder userBuilder = AccountsProto.Account.User.newBuilder().setDisplayName(displayName).setReferrer(referrer).setUserStatus(1);
		RestProtoUtil.setName(userBuilder,fullName);

		if(IAMUtil.isValid(country)){
			userBuilder.setCountryCode(country.toLowerCase());
		}
		if(IAMUtil.isValid(language)){
			userBuilder.setLanguageCode(language.toLowerCase());
		}
		if(IAMUtil.isValid(ipAddress)){
			userBuilder.setRegistrationIpAddress(ipAddress);
		}
		if(IAMUtil.isValid(timezone)){
			userBuilder.setTimezone(timezone);
		}

		if(userName != null) {
			AccountsProto.Account.User.ScreenName sn = AccountsProto.Account.User.ScreenName.newBuilder().setScreenName(userName).setIsLoginName(true).setIsZohoEmailId(true).build();
			userBuilder.addScreenName(sn);
		}
		if(password != null) {
			AccountsProto.Account.User.Password userPass = AccountsProto.Account.User.Password.newBuilder().setPassword(password).build();
			userBuilder.setPassword(userPass);
		}
		if(isEmailNotNull) {
			AccountsProto.Account.User.UserEmail userEmail  = AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(emailId).setIsPrimary(true).setIsVerified(false).build();
			userBuilder.addUserEmail(userEmail);
		}
		AccountsConstants.AccountType accountType = AccountsConstants.AccountType.PERSONAL;

		// The account name is the local part of the email. Email validation above must run first
		// so that an '@' is present.
		String accountDisplayName = emailId.substring(0,emailId.indexOf('@'));

		// The account is created disabled, and its email is added as primary and unverified.
		AccountsProto.Account.Builder accountB = AccountsProto.Account.newBuilder().setAccountName(accountDisplayName).setDisplayName(accountDisplayName).setIsEnabled(false).addUser(userBuilder.build());
		accountB.setAccountType(accountType.name());
		Accounts.AccountURI newAccUri = Accounts.getAccountURI();
		// A request with no password asks the POST to send mail.
		if(!isValid(password)) {
			newAccUri.addAttribute("send.mail","true");
		}

		String zaid =RestProtoUtil.POST(newAccUri,accountB.build()).getResourceInstance();
		String zuid = null;
		if(zaid != null) {
			// The ZUID comes from the email lookup first. If that finds nothing, it is read
			// through the ZAID resource.
			User user = USERAPI.getUser(emailId);
			if(user != null) {
				zuid = String.valueOf(user.getZUID());
			}else {
				AgentResourceProto.ZAID.ZUID zUID = RestProtoUtil.GET(AgentResource.getZUIDURI(zaid));
				if(zUID != null) {
					zuid = zUID.getZuid();
				}
			}
			logger.log(Level.INFO,"Sign up : User object {0}, ZUID : {1}", new Object[] {user,zuid});

		}
		logger.log(Level.INFO,"Sign up : ZAID {0}, ZUID : {1}", new Object[] {zaid,zuid});
		// A missing ZAID or ZUID after creation is reported as Z101, even if the POST succeeded.
		if(zaid == null || zuid == null){
			throw new IAMException(IAMException.IAMErrorCode.Z101);
		}
		logger.log(Level.FINE, "SUCCESS ZUID :: {0}, ZAID :: {1}", new Object[] { zuid,zaid });
		return "SUCCESS"+":"+zuid+":"+zaid;
	}

	/**
	 * -1 marks "no parent" both as input and as output. It is also returned when the account is
	 * not found or its parent field is blank.
	 */
	public static long getParentZAID(long ZOID) throws IAMException {
		if(ZOID != -1) {
			AccountsProto.Account account = RestProtoUtil.GET(Accounts.getAccountURI(ZOID));
			if(account != null) {
				return IAMUtil.isValid(account.getParentZaid())? IAMUtil.getLong(account.getParentZaid()) : -1 ;
			}
		}
		return -1;
	}

	/**
	 * Throws IAMException if the user does not exist (U101) or has status 2 or 5 (U145).
	 * Returns normally for all other status.
	 * @param zuid
	 * @throws IAMException
	 */
	public static void checkUserSpamStatus(long zuid) throws IAMException {
		// One lookup resolves the ZAID and a second reads the user. Both go through the REST layer
		// on every call.
		String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
		AccountsProto.Account.User user = RestProtoUtil.GET(Accounts.getUserURI(zaid,zuid));
		if(user ==null ){
			throw new IAMException(IAMException.IAMErrorCode.U101);
		}
		if(user.getUserStatus() == 2 || user.getUserStatus() == 5) {
			logger.log(Level.WARNING, "user with {0} is  having status {1}",new Object[]{zuid,user.getUserStatus()});
			throw new IAMException(IAMException.IAMErrorCode.U145);
		}
		// Status 0 is logged as inactive but still passes.
		if(user.getUserStatus()==0){
			logger.log(Level.WARNING, "user with :: {0} is inactive",new Object[]{zuid});
		}
	}

	/**
	 * Return a filtered list of Zuids by checking the user status
	 * throw U127 if no user is left after filtering
	 * removes users that do not exist or have user status 2(closed)
	 * @param zuids
	 * @throws IAMException
	 */
	public static ArrayList<Long> getSpamFilteredZuids(Long[] zuids) throws IAMException {
		ArrayList<Long> filteredZuids = new ArrayList<Long>();
		// Unboxing a null element of the array throws NullPointerException. Only status 2 and
		// missing users are dropped here, unlike checkUserSpamStatus, which also rejects status 5.
		for(long zuid : zuids){
			String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
			AccountsProto.Account.User user = RestProtoUtil.GET(Accounts.getUserURI(zaid,zuid));
			if(user ==null || user.getUserStatus() == 2){
				continue;
			}
			filteredZuids.add(zuid);
		}
		// An empty input array also ends in U127.
		if(filteredZuids == null || filteredZuids.size() < 1) {
			logger.log(Level.WARNING, "all user are closed status");
			throw new IAMException(IAMException.IAMErrorCode.U127);
		}
		return filteredZuids;
	}
	public static AccountsInternalConst.Services getServiceName(String serviceName){

		Service app = IAMProxy.getInstance().getServiceAPI().getService(serviceName);
		// Unknown service names map to the Zoho entry.
		return app != null ? AccountsInternalConst.Services.getService(app.getService()) : AccountsInternalConst.Services.Zoho;
	}
	public static AccountsProto.Account.AppAccount getOldAppAccount(long zaaid) {
		try {
			String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
			// The lookup errors are logged and swallowed, so callers get null.
			AccountsProto.Account.AppAccount app = Accounts.getAppAccountURI(zaid, zaaid).addSubResource(Accounts.RESOURCE.APPACCOUNTSERVICE.table()).GET();
			return app;
		} catch (IAMException e) {
			logger.log(Level.WARNING, null, e);
		} catch (ResourceException e) {
			logger.log(Level.WARNING, null, e);
		}
		return null;
	}

	public static AppAccount getAppAccount(long zaaid) {
		AccountsProto.Account.AppAccount app = getOldAppAccount(zaaid);
		// The null from a failed lookup is passed straight on to the converter.
		return ProtoToZliteUtil.toAppAccount(app);
	}

	public static boolean isDevelopmentSetup() {
		return "true".equals(AccountsConfiguration.getConfiguration("is.common.development.mode", "false"));
	}

	public static void setAccessControlHeaders(HttpServletRequest request, IAMResponse response) {
		String origin = CrossDomainUtil.getOriginForCORS(request);

		// CORS headers are added only for an origin that CrossDomainUtil resolves. That origin is
		// echoed back with credentials allowed and a preflight cache of 172800 seconds, which is
		// 48 hours.
		if(!isValid(origin)) {
			return;
		}

		request.setAttribute("zoho_cors_trusted_origin", origin);
		response.addHeader("Access-Control-Allow-Origin", origin);
		response.addHeader("Access-Control-Allow-Headers", "Content-Type");
		response.addHeader("Access-Control-Allow-Methods", "POST, OPTIONS");
		response.addHeader("Access-Control-Allow-Credentials", "true");
		response.addHeader("Access-Control-Max-Age", "172800");

	}

	/**
	 * Check whether the domain of serviceUrl is a verified domain (or subdomain of one) of the parent org of the given org,
	 * for services matching the configured parent org services pattern.
	 */
	public static boolean isVerifiedParentOrgDomain(long ZOID, String serviceName, String serviceUrl) {
		try {
			String domain = IAMUtil.getDomain(serviceUrl);
			// The services pattern is read only when the URL yields a domain. Without a pattern,
			// the result is always false.
			String parentOrgServices = isValid(domain)? AccountsConfiguration.getConfiguration("iam.parentorg.supported.services", null) : null;
			if(isValid(parentOrgServices)) {
				Pattern parentOrgServicePattern = Pattern.compile(parentOrgServices);
				if(parentOrgServicePattern.matcher(serviceName).matches()) {
					Org org = ORGAPI.getOrg(ZOID);
					if(org != null && org.getParentZAID() != -1) {
						List<OrgDomain> parentOrgDomains = ORGAPI.getAllOrgDomain(org.getParentZAID());
						if(parentOrgDomains != null) {
							for(OrgDomain orgDomain : parentOrgDomains) {
								// A domain matches itself or a true subdomain, because the leading
								// dot is required. The org domain must also be verified.
								if((domain.equals(orgDomain.getDomainName()) || domain.endsWith("." + orgDomain.getDomainName())) && orgDomain.isVerified()) {
									return true;
								}
							}
						}
					}
				}
			}
		} catch(Exception e) {
			logger.log(Level.WARNING, null, e);
		}
		return false;
	}

	public static void initializeCountryStates(){
		try{
			// Two callers may both load the file, since nothing here locks. The map is built in
			// full in a local variable before the field is assigned.
			if(countryVsStates == null) {
				String stateStr = Main.loadAsString(Main.getIAMPath()+"/locale/countries_vs_states.properties");
				String[] states = stateStr.split("\n");
				HashMap<String, List<String>> temp = new HashMap<String, List<String>>();
				for(String state : states){
					String[] stateArr = state.split("=");
					// Only lines with exactly one '=' are kept, and the country key is
					// lower-cased. A '\r' left at the end of a line stays in the last state name.
					if(stateArr.length == 2){
						temp.put(stateArr[0].toLowerCase(), Arrays.asList(stateArr[1].split(",")));
					}
				}
				countryVsStates = temp;
			}
		}catch (Exception e) {
			logger.log(Level.WARNING, null, e);
		}
	}

	/**
	 * Returns null if loading failed.
	 */
	public static HashMap<String, List<String>> getCountryVsStateList(){
		try {
			if(countryVsStates == null) {
				initializeCountryStates();
			}
			return countryVsStates;
		} catch(Exception e) {
			logger.log(Level.WARNING, null, e);
		}
		return null;
	}

	public static boolean isSessionTrustedDomain(String zaid, String zuid, String rawADT,String domain) throws IAMException {
		// A blank domain is never trusted. Otherwise the domain is trusted only if a token record
		// was created for it.
		if(IAMUtil.isValid(domain)) {
			Criteria searchCriteriaDomain = new Criteria(Accounts.RESOURCE.USERBASEDOMAINTOKEN.CREATED_DOMAIN, Criteria.Comparator.EQUALS, domain);
			return RestProtoUtil.GET(Accounts.getUserBaseDomainTokenURI(zaid, zuid, rawADT).getQueryString().setCriteria(searchCriteriaDomain).build()) != null;
		}
		return false;
	}


	public static String getIAMNativeCookieName(){
		return AccountsConfiguration.getConfiguration("iam.authtoken.cookiename","IAMAUTHTOKEN");
	}

	/**
	 * Checks whether the ticket should be audited for the current combination of serviceName and ipAddress.
	 * Returns false if the ticket was already audited for this combination within the configured interval (in minutes).
	 * @param ticket
	 * @param serviceName
	 * @param ipAddress
	 */
	public static boolean canAudit(String ticket, String serviceName, String ipAddress) {
		try {
			// If the lookup fails, the raw ticket is kept and used as the cache key. The audit
			// check still runs.
			ticket = AccountsUtil.getTokenPairDBValue(ticket);
		} catch (IAMException e) {
			logger.log(Level.WARNING, "@@@@AGENTAUDITUPDATER: Exception while fetching DB ticket",e);
		}
		MemCacheKey ticketKey = MemCacheConstants.getTicketAuditKey(ticket);
		//multikey concatenated from the serviceName and ip address fields.
		String entry = MemCacheConstants.getTicketEntry(new Object[] { serviceName, ipAddress });
		String lastAuditedTime = cacheInternalAPI.getStringFromMap(MemCacheConstants.TICKET, ticketKey, entry);
		// The configured value is in minutes and is turned into milliseconds with int arithmetic
		// before widening to long, so the default of 30 gives 1,800,000 ms. A value over about
		// 35,791 minutes overflows the int.
		long intervalInMs = Integer.parseInt(AccountsConfiguration.getConfiguration("ticket.agent.audit.interval", "30")) * 60 * 1000;
		// A missing or blank cache entry always allows an audit. The comparison is strict, so an
		// entry exactly one interval old still blocks it.
		if(!IAMUtil.isValid(lastAuditedTime) || (System.currentTimeMillis() - IAMUtil.getLong(lastAuditedTime)) > intervalInMs) {
			return true;
		}
		return false;
	}

}
