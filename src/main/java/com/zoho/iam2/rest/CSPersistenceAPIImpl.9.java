package com.zoho.iam2.rest;

import com.adventnet.iam.AccountMember;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsInternalProto;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.internal.AccountsService;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.data.DBUtil;
import com.zoho.resource.ResourceException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONException;

public class CSPersistenceAPIImpl {
	private static final Logger LOGGER = Logger.getLogger(CSPersistenceAPIImpl.class.getName());

	//zuid specific password policy
	public static boolean isPasswordPolicyMatches(String zuid, String password) throws IAMException{	
		// Only the first policy in the returned order is applied; with none, the null-policy path
		// below runs.
		ArrayList<AccountsProto.Account.AuthDomain.PasswordPolicy> pps = getAllPasswordPoliciesInOrder(IAMUtil.getLong(RestProtoUtil.getZAIDFromZUID(zuid)),IAMUtil.getLong( zuid ));
		AccountsProto.Account.AuthDomain.PasswordPolicy pp = null;
		if(pps != null &&  pps.size() > 0) {
			pp = pps.get(0);		
		}
		return isPasswordPolicyMatches(pp, password);
	}
	
	public static boolean isPasswordPolicyMatches(long ZOID, String password) throws IAMException{
    	Org org = Util.ORGAPI.getOrg(ZOID);
    	if(org==null){
    		throw new IAMException(IAMException.IAMErrorCode.O101);
    	}
        AccountsProto.Account.AuthDomain.PasswordPolicy passwordPolicy = (AccountsProto.Account.AuthDomain.PasswordPolicy) RestProtoUtil.GET(Accounts.getPasswordPolicyURI(ZOID, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME));
        return isPasswordPolicyMatches(passwordPolicy, password); 
    }
	
    public static boolean isPasswordPolicyMatches(AccountsProto.Account.AuthDomain.PasswordPolicy passwordPolicy, String password) throws IAMException{
    	try{
    		if(!Util.isValid(password)){
    			throw new IAMException(IAMException.IAMErrorCode.U110);
    		}
    		
    		// With no policy a password is accepted unless the default length check is turned on
    		// in configuration, in which case it must lie within the default minimum and maximum,
    		// inclusive.
    		if(passwordPolicy == null) {
    			String PASSWORD_LEN_VALIDATION_FLAG = AccountsConfiguration.getConfiguration("enable.defaultpassword.len_validation", "false");
    			if("true".equals(PASSWORD_LEN_VALIDATION_FLAG)) {
    				int userPasswordMinLen = Util.getUserPasswordDefaultMinLength();
    				int userPasswordMaxLen = Util.getUserPasswordDefaultMaxLength();
    				if(password.length() < userPasswordMinLen){
    					throw new IAMException(IAMException.IAMErrorCode.PP101, "Password length should not be less than " + userPasswordMinLen + " character");
    	        	}else if(password.length() > userPasswordMaxLen){
    	        		throw new IAMException(IAMException.IAMErrorCode.PP106, "Password length should not be greater than " + userPasswordMaxLen + " character");
    	        	}
    			}
    			return true;
    		}
        	if(passwordPolicy.getMinLen() > password.length()){
        		throw new IAMException(IAMException.IAMErrorCode.PP101);
        	}
        	if(passwordPolicy.getMaxLen() < password.length()){
        		throw new IAMException(IAMException.IAMErrorCode.PP106);
        	}
        	if(passwordPolicy.getMinSpecialChars()>0){
        		// Every character that is not an ASCII letter or digit counts as special,
        		// including spaces and non-ASCII letters.
        		int numberOfSpecialChars = password.replaceAll("\\p{Alnum}", "").length();
        		if(numberOfSpecialChars<passwordPolicy.getMinSpecialChars()){
        			 throw new IAMException(IAMException.IAMErrorCode.PP107);
        		}
        	}
        	if(passwordPolicy.getMinNumericChars()>0){
        		int numberOfNumericChars = password.replaceAll("[^0-9]","").length();
        		if(numberOfNumericChars<passwordPolicy.getMinNumericChars()){
        			throw new IAMException(IAMException.IAMErrorCode.PP108);
        		}
        	}
        	// Only ASCII A-Z and a-z count toward mixed case; one of each is enough.
        	if(passwordPolicy.getMixedCase() == 1){
        		String upperCaseLetters = password.replaceAll("[^A-Z]", "");
        		String lowerCaseLetters = password.replaceAll("[^a-z]", "");
        		boolean containsMixedCase = upperCaseLetters.length() > 0 && lowerCaseLetters.length() > 0 ;
        		if(!containsMixedCase){
        			throw new IAMException(IAMException.IAMErrorCode.PP109);
        		}
        	}
        	return true;
    	} catch(IAMException e){
    		IAMUtil.getCurrentRequest().setAttribute("PASSWORD_POLICY_ERROR_MESSSAGE", passwordPolicy);
    		throw e;
    	}
    }
	
	/**
	 * 	Time interval to update audit information of the given ISC's last accessed
	 * 		Default is 30 minutes.
	 */
	private static int authISCUsageAuditIntervalTimeInMS = 30*60*1000;
	
	public static void updateISCUserTicketUsageTime(String iscTicket, String serviceName, String iscScope, boolean internal, String accessedIP, long accessedTime, String userAgent) {
		// A configuration switch turns off all usage-time writes and lookups.
		if("true".equals(AccountsConfiguration.getConfiguration("disable.iscusage.timeupdate", "false"))) {
			return;
		}
		boolean isFineLevelLoggerEnabled = LOGGER.isLoggable(Level.FINE);
		try {
			String sqlQuery = CSUtil.getStatement("iscticket.usagetime.insert.update");
			// Without the configured statement there is nothing to run, so the call logs and
			// returns rather than failing.
			if(!Util.isValid(sqlQuery)) {
				LOGGER.log(Level.WARNING, "ISCTicketUsage: Could not find SQL query to update iscTicket usage time");
				return;
			}
			
			long tokenPreviuosAccessedTime = -1;
			
			if(BeanProxy.isCacheEnabled()) {
				String tokenPreviuosAccessedTimeStr = MemCacheUtil.get(MemCacheConstants.TICKET, MemCacheConstants.getISCTicketLastAccessedTimeKey(iscTicket));
				if(tokenPreviuosAccessedTimeStr != null) {
					// A cached null marker counts the same as never accessed, so the next call
					// always writes.
					tokenPreviuosAccessedTime = MemCacheUtil.isNullValue(tokenPreviuosAccessedTimeStr) ? -1 : Util.getLong(tokenPreviuosAccessedTimeStr);
					if(isFineLevelLoggerEnabled) {
						LOGGER.log(Level.FINE, "ISCTicketUsage: token last accessed time is present in memcache. iscTicket is {0}, serviceName is {1}, iscScope is {2}, isInternal is {3}, lastAccessTime is {4}, currentAccessingTime is {5}", new Object[] {iscTicket, serviceName, iscScope, internal, new Date(tokenPreviuosAccessedTime), new Date(accessedTime)});
					}
				} else {
					if(isFineLevelLoggerEnabled) {
						LOGGER.log(Level.FINE, "ISCTicketUsage: token last accessed time is not present in memcache. iscTicket is {0}, serviceName is {1}, iscScope is {2}, isInternal is {3}", new Object[] {iscTicket, serviceName, iscScope, internal});
					}
				}
			} else {  // when cache is disabled.
				AccountsInternalProto.ISCUserTicketUsage iscTktUsage = AccountsInternal.getISCUserTicketUsageURI(iscTicket).GET();
				if(iscTktUsage != null) {
					// A zero or negative stored time is treated as absent (-1) so the interval
					// check below lets the update through.
					tokenPreviuosAccessedTime = iscTktUsage.getTokenAccessedTime() > 0L ? iscTktUsage.getTokenAccessedTime() : -1; 
					if(isFineLevelLoggerEnabled) {
						LOGGER.log(Level.FINE, "ISCTicketUsage: token last accessed time is present in DB. iscTicket is {0}, serviceName is {1}, iscScope is {2}, isInternal is {3}, lastAccessTime is {4}, currentAccessingTime is {5}", new Object[] {iscTicket, serviceName, iscScope, internal, new Date(tokenPreviuosAccessedTime), new Date(accessedTime)});
					}
				} else {
					if(isFineLevelLoggerEnabled) {
						LOGGER.log(Level.FINE, "ISCTicketUsage: token last accessed time is not present in DB. iscTicket is {0}, serviceName is {1}, iscScope is {2}, isInternal is {3}", new Object[] {iscTicket, serviceName, iscScope, internal});
					}
				}
			}
			// The first access has a previous time of -1, so the difference is at least the
			// interval and the row gets written; later calls within 30 minutes (1,800,000 ms) of
			// the cached or stored time return without touching the DB. Example: previous
			// 1,000,000 and current 2,000,000 gives 1,000,000, under the interval, so no write.
			if((accessedTime - tokenPreviuosAccessedTime) < authISCUsageAuditIntervalTimeInMS) { // time interval is less than 30 mins. No need to update token usage time stamp.
				if(isFineLevelLoggerEnabled) {
					LOGGER.log(Level.FINE, "ISCTicketUsage: Not updated. Trying to update last accessed time before the time interval. ISCTicket is {0}, previousAccessedTime is {1}, currentAccessingTime is {2}", new Object[]{iscTicket, new Date(tokenPreviuosAccessedTime), new Date(accessedTime)});
				}
				return;
			}
			int scopeID = ProtoUtil.getScopeID(iscScope, serviceName, internal, -1L);
			
			
			AgentResourceProto.ZAID.ZUID.ISCTicket iscObj = (AgentResourceProto.ZAID.ZUID.ISCTicket) RestProtoUtil.GET(com.zoho.accounts.AgentResource.getISCTicketURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", iscTicket));  // No I18N
			// -1 is stored as the created time when the ticket lookup returns nothing.
			long iscTicketCreatedTime = iscObj != null ? iscObj.getCreatedTime() : -1; // No I18N
			
			DBUtil.getDataSourceBean(AccountsService.Space.IAMSUB.getDefaultValue()).executeUpdate(sqlQuery, new Object[] {iscTicket, scopeID, iscTicketCreatedTime, accessedTime, accessedIP, userAgent});
			
			if(isFineLevelLoggerEnabled) {
				LOGGER.log(Level.FINE, "ISCTicketUsage: UPDATED. iscTicket is {0}, serviceName is {1}, iscScope is {2}, isInternal is {3}, lastAccessTime is {4}, currentAccessingTime is {5}", new Object[] {iscTicket, serviceName, iscScope, internal, new Date(tokenPreviuosAccessedTime), new Date(accessedTime)});
			}
			
			// The cache is refreshed only after the DB write succeeds, so a failed write leaves
			// the old time in place and the next call retries; the usage-info entry is cleared so
			// readers do not see stale usage data.
			if(BeanProxy.isCacheEnabled()) {
				MemCacheInternalUtil.putString(MemCacheConstants.TICKET, MemCacheConstants.getISCTicketLastAccessedTimeKey(iscTicket), String.valueOf(accessedTime));
				MemCacheInternalUtil.clear(MemCacheConstants.TICKET, MemCacheConstants.getISCTicketUsageInfokey(iscTicket));
			}
		} catch(Exception e) {
			// Only the last five characters of the ticket are logged; a ticket shorter than five
			// characters makes substring throw inside this catch.
			String iscTicketToPrintInLog = Util.isValid(iscTicket) ? "***" + iscTicket.substring(iscTicket.length() - 5) : null;
			LOGGER.log(Level.WARNING, "Exception occurred while updating ISCTicketUsage stats. iscTicket is {0}, serviceName is {1}, iscScope is {2}, isInternal is {3}", new Object[] {iscTicketToPrintInLog, serviceName, iscScope, internal});
			LOGGER.log(Level.WARNING, null, e);
		}
	}
	
	//only for CRM+ , check whether service is supported in central ORG
	public static boolean isServiceSupportedInCentralOrg(long zoid, long zuid, int type){
		return true;
	}

	// only for CRM+ , check whether service is supported in central ORG
	public static boolean isServiceSupportedInCentralOrg(long zoid, long zuid, String serviceName){
		
	try {
		AccountsProto.Account.AccountConfiguration config = Accounts.getAccountConfigurationURI(zoid, "zo.account.type").GET(); 
		if(config == null){
			return true;
		}
		
			if (config.getConfigValue().equalsIgnoreCase("CRM_PLUS")) { // No I18N
				
				// For CRM_PLUS accounts the lower-cased service name must be in the configured
				// bundle list; all other account types, a missing configuration or a lookup error
				// allow the service.
				return AccountsConfiguration.BUNDLE_CRMPLUS_SERVICES.checkCommaSpearatedList(serviceName.toLowerCase(), false);
			} else {
				return true;
			}
		} catch (ResourceException e)  {	
		
			LOGGER.log(Level.WARNING, e.getMessage()+" ===> ZUID: "+zuid+", serviceName : "+serviceName, e);
			return true;		
		}
	}
	
	public static boolean isServiceAdmin(int type, long zaaid, String appName, long zuid) throws IAMException{
		AccountMember member = Util.appAccountVOAPI.getMember(type, zaaid, zuid);
		
		// A member without roles is never an admin.
		if(member == null || member.getZarids()==null ){
			return false;
		}
		else {
			String saZarid = ProtoUtil.getZarid(appName,"SuperAdmin",false);
			String adminZarid = ProtoUtil.getZarid(appName,"Admin", false);
			// only the first role of the member is checked
			Iterator iterator = member.getZarids().iterator();
			// The zarid set's iteration order decides which role is the first one checked.
			if(iterator.hasNext()){
				String zarid = (String) iterator.next();
				return zarid.equals(saZarid) || zarid.equals(adminZarid);
			}
		}
		return false;
	}
	
	
	private static Map<String, String> serviceNameVsAliasNameCache = null;
    
    public static String getServiceNameForAliasName(String aliasName) throws IAMException{
    	if(!Util.isValid(aliasName)) {
    		return null;
    	}
    	String serviceName;
    	// The map is built lazily once; if the app list could not be read it stays null and every
    	// call retries the load and returns null meanwhile.
    	if(serviceNameVsAliasNameCache == null ) { initServiceNameForAliasName();}
    	if(serviceNameVsAliasNameCache != null){
    		// Alias keys are stored lower-cased, so lookup ignores case.
    		serviceName = serviceNameVsAliasNameCache.get(aliasName.toLowerCase());
    		return serviceName;
    	}
    	else{
    		return null;
    	}
    }
    
    /**
     * Synchronized with a second null check so concurrent first callers build the map only once;
     * the map is published only after it is fully filled.
     */
    private synchronized static void initServiceNameForAliasName() throws IAMException{
    	if(serviceNameVsAliasNameCache == null ) {
    	    Map<String, String> map = null;
    		
    		AppResourceProto.App[] apps = (AppResourceProto.App[]) RestProtoUtil.getAllMessages(AppResource.getAppURI());
    		//null check
    		if(apps==null) {
    			return;
    		}
    		map = new HashMap<String, String>();
			for(AppResourceProto.App app : apps) {
				if(app!=null && Util.isValid(app.getAliasName())) {
					// With duplicate aliases differing only in case, the later app wins.
					map.put(app.getAliasName().toLowerCase(), app.getAppName());
				}
			}	
    		serviceNameVsAliasNameCache = map;
    	}
    }
    
    
    public static String generateTempToken(HttpServletRequest request,User user, String details, boolean isTmpTicket, long validity, String tokenType) throws IAMException{
    	// A null user gets the placeholder ids "system" and "system_zuid".
    	return generateTempToken(request, user == null ? "system" : user.getZaid(),(user == null ? "system_zuid" : user.getZuid()),details, isTmpTicket, validity, tokenType);
    }
    
    public static String generateDomainSpecificTempToken(HttpServletRequest request,User user, String details, boolean isTmpTicket, long validity, String tokenType, String serviceurl) throws IAMException{
    	String userAgent = request.getHeader("User-Agent");
		String ipAddress = request.getRemoteAddr();
    	return generateDomainSpecificTempToken(user == null ? "system" : RestProtoUtil.getZAID(user),(user == null ? "system_zuid" : String.valueOf(user.getZUID())),details, isTmpTicket, validity, tokenType,userAgent,ipAddress,serviceurl);
    }
    
    public static String generateTempToken(HttpServletRequest request,String zaid, String zuid,String details, boolean isTmpTicket, long validity, String tokenType) throws IAMException{
		String userAgent = request.getHeader("User-Agent");
		String ipAddress = request.getRemoteAddr();
		return generateTempToken(zaid, zuid, details, isTmpTicket, validity, tokenType, userAgent, ipAddress);
	}
    
    public static String generateTempToken(String zaid,String zuid,String details, boolean isTmpTicket, long validity, String tokenType, String userAgent, String ipAddress) throws IAMException{
		AccountsProto.Account.User.AuthToken.Builder authTokenB = AccountsProto.Account.User.AuthToken.newBuilder().setIpAddress(ipAddress).setUserAgent(userAgent)
				.setTokenType(tokenType).setValidityPeriod(validity).setIsOneTimeToken(isTmpTicket);
		if(details != null){
			authTokenB.setAuthTokenDetails(AccountsProto.Account.User.AuthToken.AuthTokenDetails.newBuilder().setDetails(details).build());
		}
		// The returned value is the resource instance of the created token.
		return RestProtoUtil.POST(Accounts.getAuthTokenURI(zaid, zuid), authTokenB.build()).getResourceInstance();
	}
    
    public static String generateTempTokenForCORS(HttpServletRequest request, String zaid, String zuid) throws IAMException {
    	if(BeanProxy.isCacheEnabled()){
    		// The token is zaid, zuid and a hash joined by dots.
    		String token = zaid + "." + zuid + ".";  // No I18N
    		try {
				token += com.zoho.accounts.internal.util.Util.generateSHA512Ticket(zaid, zuid);
				// The cached CORS token lives 30,000 ms and maps back to the zuid; on any failure
				// null is returned instead of falling back to the stored token path.
				MemCacheInternalUtil.putString(MemCacheConstants.OPTIONAL_POOL, MemCacheConstants.getTempTokenKey(token, AccountsConstants.TokenType.cors_ott.dbValue()), zuid, 30000L);
				return token;
			}catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception during generating CORS ott", e);
			}
    		return null;
		}else{
	    	String userAgent = request.getHeader("User-Agent");
			String ipAddress = request.getRemoteAddr();  
	    	// Without a cache the CORS token is stored as a one-time auth token with the same
	    	// 30,000 validity value.
	    	return generateTempToken(zaid, zuid, "CORS-ONE_TIME_TOKEN", true, 30000L, AccountsConstants.TokenType.cors_ott.dbValue(), userAgent, ipAddress);
		}
	}
    
    public static String generateDomainSpecificTempToken(String zaid,String zuid,String details, boolean isTmpTicket, long validity, String tokenType, String userAgent, String ipAddress, String serviceurl) throws IAMException{
		AccountsProto.Account.User.AuthToken.Builder authTokenB = AccountsProto.Account.User.AuthToken.newBuilder().setIpAddress(ipAddress).setUserAgent(userAgent)
				.setTokenType(tokenType).setValidityPeriod(validity).setIsOneTimeToken(isTmpTicket).setServiceDomain(IAMUtil.getDomain(serviceurl));
		if(details != null){
			authTokenB.setAuthTokenDetails(AccountsProto.Account.User.AuthToken.AuthTokenDetails.newBuilder().setDetails(details).build());
		}
		return RestProtoUtil.POST(Accounts.getAuthTokenURI(zaid, zuid), authTokenB.build()).getResourceInstance();
	}
    
    public static AccountsProto.Account.User.AuthToken validateTempToken(String tempToken,String tokenType) throws IAMException{
		if(tempToken!= null){
			// Only one-time tokens match; a tokenType that is not a TokenType constant makes
			// valueOf throw IllegalArgumentException.
			com.zoho.resource.Criteria criteria = new com.zoho.resource.Criteria(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN, true);
			if(tokenType != null){
				criteria.and(new com.zoho.resource.Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE, AccountsConstants.TokenType.valueOf(tokenType)));
			}
			AccountsProto.Account.User.AuthToken at = (AccountsProto.Account.User.AuthToken)RestProtoUtil.GET(RestProtoUtil.getAuthTokenURI(tempToken).
								getQueryString().
							setCriteria(criteria).
							addSubResource(Accounts.RESOURCE.AUTHTOKENDETAILS.table()).build());
			if(at != null){
				// Validity is in seconds and the created time in milliseconds, hence the factor of
				// 1000. Example: validity 300 allows up to 300,000 ms after creation; a token
				// without its own period falls back to the default validity.
				boolean isValid = System.currentTimeMillis() - at.getCreatedTime() <= ((at.hasValidityPeriod() ? at.getValidityPeriod() : Util.getTempTokenValidity())*1000L); 
				if(isValid){
					return at;
				}else{
					LOGGER.log(Level.FINE,"@@@@@Temp token gets invalidated or doesn''t have authtoken details. tokenid :: {0}, IsDetailsExists :: {1}, isValidTicket :: {2}", new Object[]{at.getTokenId(), at.hasAuthTokenDetails(), Boolean.valueOf(isValid)});
					// An expired token is deleted as soon as it is found, so a second call with it
					// finds nothing and returns null.
					RestProtoUtil.DELETE(com.zoho.accounts.Accounts.getAuthTokenURI(at.getParent().getZaid(), at.getParent().getZuid(), at.getToken()));	
					return null;
				}
			}
		}
		return null;
	
	}
    
    public static AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails getUserTokenPairDetails(User user) throws ResourceException{
		String ticket = IAMUtil.getCurrentTicket();
		String rawADT = null;
		
		// If no token pair matches the current ticket, the GET result is dereferenced and this
		// throws; unlike the methods below there is no check that a ticket exists.
		AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken userADT = Accounts.getTokenPairAuthTokenURI(user.getZaid(), user.getZUID(), "_@DOUBLE_SLASH@", ticket).GET();
		rawADT = userADT.getParent().getToken();
		AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails tokenDetails = Accounts.getUserTokenPairDetailsURI(user.getZaid(), user.getZUID(), rawADT).GET();
		return tokenDetails;
	}

    public static void generateUserTokenPairDetails(User user, String details) throws ResourceException, JSONException{
		String ticket = IAMUtil.getCurrentTicket();
		String rawADT = null;
		// Without a current ticket nothing is written.
		if(Util.isValid(ticket)){
			AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken userADT = Accounts.getTokenPairAuthTokenURI(user.getZaid(), user.getZUID(), "_@DOUBLE_SLASH@", ticket).GET();
			rawADT = userADT.getParent().getToken();
			AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails.Builder tokenPairDetails = AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails.newBuilder().setDetails(details);
			// POSTONPUT is used here, while the update method uses a plain PUT on the same
			// resource.
			Accounts.getUserTokenPairDetailsURI(user.getZaid(), user.getZUID(), rawADT).POSTONPUT(tokenPairDetails.build());
		}
	}
	
	public static void updateUserTokenPairDetails(User user, String details) throws ResourceException, JSONException{
		String ticket = IAMUtil.getCurrentTicket();
		String rawADT = null;
		if(Util.isValid(ticket)){
			AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken userADT = Accounts.getTokenPairAuthTokenURI(user.getZaid(), user.getZUID(), "_@DOUBLE_SLASH@", ticket).GET();
			rawADT = userADT.getParent().getToken();
			AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails.Builder tokenPairDetails = AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails.newBuilder().setDetails(details);
			Accounts.getUserTokenPairDetailsURI(user.getZaid(), user.getZUID(), rawADT).PUT(tokenPairDetails.build());
		}
	}
	
}
