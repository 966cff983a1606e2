package com.zoho.iam2.rest;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.Accounts.PasswordPolicyURI;
import com.zoho.accounts.Accounts.PasswordURI;
import com.zoho.accounts.AccountsConstants.IdentityProvider;
import com.zoho.accounts.AccountsConstants.TokenType;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsInternalProto.ISCUserTicketUsage;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account.AuthDomain;
import com.zoho.accounts.AccountsProto.Account.AuthDomain.PasswordPolicy;
import com.zoho.accounts.AccountsProto.Account.AuthDomain.Saml;
import com.zoho.accounts.AccountsProto.Account.User.AuthToken;
import com.zoho.accounts.AccountsProto.Account.User.AuthToken.AuthTokenDetails;
import com.zoho.accounts.AccountsProto.Account.User.Password;
import com.zoho.accounts.AccountsProto.Account.User.UserAllDomainsToken;
import com.zoho.accounts.AccountsProto.Account.User.UserMobile;
import com.zoho.accounts.TokenPairManager.TokenPairAuthHeader;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.internal.AuthenticationParams;
import com.zoho.accounts.internal.Authenticator;
import com.zoho.accounts.internal.util.AccountsInternalConst.TokenPairAuthoTokenType;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class CSPersistenceAPIImpl {

    private static final Logger LOGGER = Logger.getLogger(CSPersistenceAPIImpl.class.getName());
    
    public static AuthToken getAuthTokenForTokenId(String tokenId,String tokenType,User user) throws IAMException
	{
		if(tokenId != null)
		{
			Criteria criteria = new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_ID,tokenId).and(new Criteria(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN,true));
			// A null tokenType leaves the type unfiltered. A name that is not a TokenType constant
			// makes valueOf throw IllegalArgumentException.
			if(tokenType != null)
			{
			    criteria.and(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE,TokenType.valueOf(tokenType)));
			}
            AuthToken at = RestProtoUtil.GET(Accounts.getAuthTokenURI(user.getZaid(),user.getZUID()).getQueryString().setCriteria(criteria).addSubResource(Accounts.RESOURCE.AUTHTOKENDETAILS.table()).build());
			if(at != null)
			{
                // Temp-token lifetime check: validity is held in seconds and createdTime in
                // milliseconds, hence the *1000. A token with no validity period of its own falls
                // back to the global temp token validity. Example: a validity of 300 with
                // createdTime 400000 ms before now gives 400000 > 300000, so the token is expired.
                boolean isValid = System.currentTimeMillis()-at.getCreatedTime() <= ((at.hasValidityPeriod()?at.getValidityPeriod():Util.getTempTokenValidity())*1000L);
				if(isValid)
				{
					return at;
				}
                LOGGER.log(Level.FINE,"@@@@@Temp token gets invalidated or doesn''t have authtoken details. tokenid :: {0}, IsDetailsExists :: {1}, isValidTicket :: {2}",new Object[]{at.getTokenId(),at.hasAuthTokenDetails(),isValid});
                // An expired token is removed when it is found, so a later lookup by the same id
                // returns nothing. The caller gets null and cannot tell an expired token from a
                // missing one.
                RestProtoUtil.DELETE(Accounts.getAuthTokenURI(at.getParent().getZaid(),at.getParent().getZuid(),at.getToken()));
			}
		}			
		
		return null;
	}

	public static JSONObject getTempTokenDetail(boolean isEnforcement, User user) throws Exception {
		JSONObject tempTokenDetail = null;
		if(isEnforcement){
			// The enforcement path requires a temp auth token already set on the current thread.
			// Missing details yield an empty JSON object, not null.
			AuthTokenDetails atd = Util.getTempAuthTokenFromThreadLocal().getAuthTokenDetails();
			tempTokenDetail = atd != null && atd.hasDetails() ? new JSONObject(atd.getDetails()) : new JSONObject();
		}
		else{
			UserAllDomainsToken.UserTokenPairDetails utpd = getUserTokenPairDetails(user);
				tempTokenDetail = utpd != null && utpd.hasDetails() ? new JSONObject(utpd.getDetails()) : new JSONObject();
		}
		return tempTokenDetail;
	}

	/**
	 * The enforcement flag picks the store. With it set, the temp token held in the thread-local
	 * is updated. Without it, the user token pair details are used, which mirrors
	 * getTempTokenDetail.
	 */
	public static void updateTokenDetails(boolean isEnforcement, User user, JSONObject tempTokenDetail) throws JSONException, ResourceException, IAMException {
		if(isEnforcement){
			updateTempTokenDetails(user, Util.getTempAuthTokenFromThreadLocal().getToken(), tempTokenDetail.toString());
		}
		else{
			generateUserTokenPairDetails(user,tempTokenDetail.toString());
		}
	}

    public static AuthToken getAuthTokenHavingTokenType(String tokenType,User user) throws IAMException
	{
		if(tokenType != null)
		{
            // Tokens are sorted by created time, with false in the order-by call, so which token
            // of this type is looked at depends on that order. Only that one is checked and, if
            // expired, deleted.
            AuthToken at = RestProtoUtil.GET(Accounts.getAuthTokenURI(user.getZaid(),user.getZUID()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE,TokenType.valueOf(tokenType)).and(new Criteria(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN,true))).setOrderBy(Accounts.RESOURCE.AUTHTOKEN.CREATED_TIME.column(), false).addSubResource(Accounts.RESOURCE.AUTHTOKENDETAILS.table()).build());
			if(at != null)
			{
                boolean isValid = System.currentTimeMillis()-at.getCreatedTime() <= ((at.hasValidityPeriod()?at.getValidityPeriod():Util.getTempTokenValidity())*1000L);
				if(isValid)
				{
					return at;
				}
                LOGGER.log(Level.FINE,"@@@@@Temp token gets invalidated or doesn''t have authtoken details. tokentype :: {0}, IsDetailsExists :: {1}, isValidTicket :: {2}",new Object[]{at.getTokenType(),at.hasAuthTokenDetails(),isValid});
                RestProtoUtil.DELETE(Accounts.getAuthTokenURI(at.getParent().getZaid(),at.getParent().getZuid(),at.getToken()));
			}
		}			
		
		return null;
	} 
    
    public static String getTempTokenForTokenId(String tokenId,String tokenType,User user) throws IAMException
	{
		if(tokenId != null)
		{
            // Unlike the other lookups this one applies TokenType.valueOf with no null check, so
            // tokenType must be non-null here.
            AuthToken at = RestProtoUtil.GET(Accounts.getAuthTokenURI(user.getZaid(),user.getZUID()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_ID,tokenId).and(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE,TokenType.valueOf(tokenType))).and(new Criteria(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN,true))).build());
			if(at != null)
			{
                boolean isValid = System.currentTimeMillis()-at.getCreatedTime() <= ((at.hasValidityPeriod()?at.getValidityPeriod():Util.getTempTokenValidity())*1000L);
				if(isValid)
				{
					return at.getToken();
				}
                LOGGER.log(Level.FINE,"@@@@@Temp token gets invalidated or doesn''t have authtoken details. tokenid :: {0}, IsDetailsExists :: {1}, isValidTicket :: {2}",new Object[]{at.getTokenId(),at.hasAuthTokenDetails(),isValid});
                RestProtoUtil.DELETE(Accounts.getAuthTokenURI(at.getParent().getZaid(),at.getParent().getZuid(),at.getToken()));
			}
		}			
		
		return null;
	}

    public static long getTokenIdForTempToken(String tempToken, User user) throws IAMException
    {
		AuthToken at = getTokenForTempToken(tempToken, user);
        // -1 stands for a token that is missing, expired or null.
        return at != null ? at.getTokenId(): -1;
    }

    public static AuthToken getTokenForTempToken(String tempToken, User user) throws IAMException
    {
        if(tempToken != null)
		{
            AuthToken at = RestProtoUtil.GET(Accounts.getAuthTokenURI(user.getZaid(),user.getZUID(),tempToken));
			if(at != null)
			{
                boolean isValid = System.currentTimeMillis()-at.getCreatedTime() <= ((at.hasValidityPeriod()?at.getValidityPeriod():Util.getTempTokenValidity())*1000L);
				if(isValid)
				{
					return at;
				}
                // This message reads the details sub-resource, yet this query never requests it.
                LOGGER.log(Level.FINE,"@@@@@Temp token gets invalidated or doesn''t have tokenID details. tempToken :: {0}, IsDetailsExists :: {1}, isValidTicket :: {2}",new Object[]{at.getAuthTokenDetails().getDetails(),at.hasAuthTokenDetails(),isValid});
                RestProtoUtil.DELETE(Accounts.getAuthTokenURI(at.getParent().getZaid(),at.getParent().getZuid(),at.getToken()));
			}
		}			
		
		return null;
    }

    public static AuthToken getTokenForTempToken(String tempToken, AccountsProto.Account.User.UserDevice device, TokenType type) throws IAMException
    {
        if(tempToken != null)
		{
            // Here the sub-resource is added after build(), on the built URI, rather than through
            // the query string as in the other lookups.
            AuthToken at = RestProtoUtil.GET(Accounts.getAuthTokenURI(device.getParent().getZaid(),device.getParent().getZuid(),tempToken).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE,type.dbValue()).and(new Criteria(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN,true))).build().addSubResource(Accounts.RESOURCE.AUTHTOKENDETAILS.table()));
			if(at != null)
			{
                boolean isValid = System.currentTimeMillis()-at.getCreatedTime() <= ((at.hasValidityPeriod()?at.getValidityPeriod():Util.getTempTokenValidity())*1000L);
				if(isValid)
				{
					return at;
				}
                LOGGER.log(Level.FINE,"@@@@@Temp token gets invalidated or doesn''t have tokenID details. tempToken :: {0}, IsDetailsExists :: {1}, isValidTicket :: {2}",new Object[]{at.getAuthTokenDetails().getDetails(),at.hasAuthTokenDetails(),isValid});
                RestProtoUtil.DELETE(Accounts.getAuthTokenURI(at.getParent().getZaid(),at.getParent().getZuid(),at.getToken()));
			}
		}			
		
		return null;
    }
	
	/**
	 * Returns the last accessed details of the given iscTicket. Will return <code>null</code> if the ISCTicket is not yet used
	 * Keys for features - LAST_ACCESSED_TIME,LAST_ACCESSED_IP,LAST_ACCESSED_USERAGENT
	 */
	public static Map<String,Object> getISCTicketUsageDetails(String iscTicket) {
		
		try {

			Map<String,Object> usageMap=new HashMap<String,Object>();
			String usageInfo = null;
			// Cached usage is stored as time, IP and user agent joined by this delimiter, and it
			// is split back in that same order below. Changing the order or the delimiter on only
			// one side corrupts cached entries.
			final String DELIM = "_ISC_USAGE_";
			// only the tail of the ticket is written to the log
			String maskedTicket = iscTicket != null && iscTicket.length() > 5 ? "***" + iscTicket.substring(iscTicket.length() - 5) : "***";
			
			if(BeanProxy.isCacheEnabled())
			{
				usageInfo = MemCacheUtil.get(MemCacheConstants.TICKET, MemCacheConstants.getISCTicketUsageInfokey(iscTicket));
				
				LOGGER.log(Level.FINE, "ISCTicket usage fetched from cache. ISCTicket is {0}, usageInfo is {1}", new Object[]{maskedTicket,usageInfo});
				if(usageInfo != null)
				{
					// A cached null marker records that the ticket has never been used, so the
					// database is not queried again.
					if(MemCacheUtil.isNullValue(usageInfo))
                    {
                        return null;
                    }

					String[] usageDetails = usageInfo.split(DELIM);
					usageMap.put("LAST_ACCESSED_TIME", Util.getLong(usageDetails[0]));
					// The IP and user agent may be absent from older or partial entries, so
					// missing parts map to null.
					usageMap.put("LAST_ACCESSED_IP", usageDetails.length > 1 ? usageDetails[1] : null);
					usageMap.put("LAST_ACCESSED_USERAGENT", usageDetails.length > 2 ? usageDetails[2] : null);
					return usageMap;
				}
			}
			
			// An invalid ticket is never looked up, and it ends as a cached null marker.
			ISCUserTicketUsage iscUsage = Util.isValid(iscTicket) ? AccountsInternal.getISCUserTicketUsageURI(iscTicket).GET() : null;

			if(BeanProxy.isCacheEnabled())
			{
				// A miss is cached as the literal "null" so the negative result is remembered as
				// well. Cached and database results carry the same three keys.
				usageInfo = iscUsage != null ? iscUsage.getTokenAccessedTime()+DELIM+iscUsage.getTokenAccessedIp()+DELIM+iscUsage.getUserAgent() : "null";
				
				LOGGER.log(Level.FINE, "ISCTicket usage fetched from DB. ISCTicket is {0}, usageInfo is {1}", new Object[]{maskedTicket,usageInfo});

				MemCacheInternalUtil.putString(MemCacheConstants.TICKET,MemCacheConstants.getISCTicketUsageInfokey(iscTicket),usageInfo);
			}
			if(iscUsage == null)
            {
                return null;
            }

			
			usageMap.put("LAST_ACCESSED_USERAGENT", iscUsage.getUserAgent());
			usageMap.put("LAST_ACCESSED_TIME", iscUsage.getTokenAccessedTime());
			usageMap.put("LAST_ACCESSED_IP", iscUsage.getTokenAccessedIp());
			
			return usageMap;
		} catch (Exception ex) {
			// This assumes the ticket has at least 5 characters. A shorter ticket throws inside
			// the catch block, unlike maskedTicket above, which handles that case.
			String ticketReferer = iscTicket != null ? "***" + iscTicket.substring(iscTicket.length() -5,iscTicket.length()) : "***"; 
			LOGGER.log(Level.WARNING, "Exception while getting usage details of the token "+ticketReferer, ex);
		}
		return null;
	}
	
	/**
	* @param details  - any new or modified details can be updated
	*/
	public static boolean updateTempTokenDetails(User loggedInUser, String token, String details) throws IAMException
	{
		if(token != null)
		{
			AuthTokenDetails atDetails = AuthTokenDetails.newBuilder().setDetails(details).build();
            // With no logged-in user, the details are written under the system account
            // identifiers.
            RestProtoUtil.POSTonPUT(Accounts.getAuthTokenDetailsURI(loggedInUser == null ? "system" : RestProtoUtil.getZAID(loggedInUser),loggedInUser == null ? "system_zuid" : loggedInUser.getZUID(),token), atDetails);
			return true;
		}
		return false;
	}

    public static void deleteTempToken(String token) throws IAMException
    {
        if(token != null)
        {
            RestProtoUtil.DELETE(RestProtoUtil.getAuthTokenURI(token));
        }
    }

    /**
     * Returns false only when the password store rejects the new password with API109. A wrong or
     * empty old password, or an empty new password, throws U110. Any other store error is
     * rethrown.
     */
    public static boolean changePassword(User user, String oldPassword, String newPassword, boolean removeWebSessions) throws IAMException {
		boolean isPasswordVerified = false;
		if(Util.isValid(oldPassword) && user != null)
		{
			isPasswordVerified = ProtoUtil.verifyPassword(user.getZaid(), user.getZUID(), oldPassword);
		} 
		if(isPasswordVerified)
		{
			if(Util.isValid(newPassword))
		 	{
				// Only the new password is trimmed. The old password is verified exactly as it was
				// given.
				newPassword = newPassword.trim();
				try 
				{
					PasswordURI passuri = Accounts.getPasswordURI(user.getZaid(),user.getZuid());
					Password p = Password.newBuilder().setPassword(newPassword).build();
					RestProtoUtil.PUT(passuri,p);
					// Once the password has been stored, failures in switching the identity
					// provider or closing sessions are only logged, and the change still reports
					// success.
					try
					{
						// A user on another identity provider is moved to ZOHO after setting a
						// local password.
						if(user.getIDP() != 0)
						{
							Util.USERAPI.changeIdentityProvider(user.getZUID(),IdentityProvider.ZOHO.dbValue());
						}
						if (removeWebSessions){
                            // The session making the request is kept open, and every other session
                            // is closed.
                            Util.USERAPI.closeOtherSessions(user.getZUID(), IAMUtil.getCurrentTicket());
							}
					}catch (Exception e) {
						LOGGER.log(Level.WARNING, "Exception occurred while close old sessions for the ZUID "+user.getZUID(),e);
					}
					return true;
				}catch (IAMException ex) {
					if(IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()) {
						return false;
					} else {
						throw ex;
					}
				}
		  	}
		    else 
		 	{
			     throw new IAMException(IAMException.IAMErrorCode.U110);
		 	}
		}
		else
		{
			throw new IAMException(IAMException.IAMErrorCode.U110);
		}
	}
    
	public static ArrayList<String> getverifiedMobileNumbers(long zuid, String zaid) throws IAMException {
        
        UserMobile[] userMobiles = RestProtoUtil.GETS(Accounts.getUserMobileURI(zaid, zuid));
        ArrayList<String> verifiedMobiles = new ArrayList<>();
        
        if(userMobiles != null)
        {
            for(UserMobile mobile : userMobiles)
            {
                if(mobile.getIsVerified())
                {
                    verifiedMobiles.add(mobile.getMobile());
                }
            }
        }
        return verifiedMobiles;
    }
    
    public static void getTicket(HttpServletRequest request, HttpServletResponse response, String zaid, String zuid, AuthHeader ah, String serviceName, String domain, boolean client, boolean fromCentralDesktop) throws Exception {
		
        String ticket = null;
        
        AuthenticationParams params = new AuthenticationParams(request);
        
        // If no token pair is generated, ticket stays null and is sent as "null" in the response
        // and the redirect.
        TokenPairAuthHeader tokenPairAuthHeader = Authenticator.generateAccountsTokenPair(request, zaid, zuid, params, -1);
        
        if(tokenPairAuthHeader != null)
        {
            String digestAdt = com.zoho.accounts.internal.util.Util.getDigestADTFromTokenPair(tokenPairAuthHeader);

            ticket = Authenticator.checkAndGenerateTokenPairAuthToken(zaid, zuid, digestAdt, TokenPairAuthoTokenType.TEMPORARY, domain);
        }
        
		Service service = Util.SERVICEAPI.getService(serviceName);
		Map m = new HashMap();
		String redirectURL = request.getParameter("redirecturl");
		if(service != null && redirectURL != null) {
			String redirectDomain = IAMUtil.getDomain(redirectURL);
			// A redirect is added only when its domain matches the request domain or has no domain
			// at all. Otherwise the response carries no redirect_url.
			if(domain.equalsIgnoreCase(redirectDomain) ||  "".equals(redirectDomain) ) {
				if(fromCentralDesktop)
				{
					// The redirect URL and apikey are URL-encoded because they are nested as query
					// parameters. A missing apikey is encoded as the string "null".
					redirectURL = IAMProxy.getIAMServerURL()+"/internal/centraldesktop.zp?TICKET="+ticket+"&redirecturl="+URLEncoder.encode(redirectURL, "UTF-8")+"&OPERATION=authenticate&apikey="+URLEncoder.encode(String.valueOf(request.getParameter("apikey")), "UTF-8")+"&load_ifr=true";
				}
				else
				{
                                redirectURL = com.zoho.accounts.internal.util.Util.getOAuthorizeUrl(serviceName, redirectURL,null);
                    // Client callers receive the ticket under the zacode parameter name rather
                    // than ticket.
                    String tktParamName = client?"zacode":"ticket";
				redirectURL = IAMUtil.appendParam(redirectURL, tktParamName, ticket);
				}
				m.put("redirect_url", redirectURL);
				
			}
		}
		m.put("result", "success");
		m.put("ticket", ticket);
        m.put("zuid", zuid);
		sendResult(m, response);
	}
	
    /**
     * ORs one condition per domain name. An empty list returns null, meaning no criteria.
     */
    public static Criteria getUserAuthDomainCriteria(List<AuthDomain> domains) throws IAMException
    {
        Criteria criteria = null;
        for (AuthDomain ad: domains)
        {
            Criteria c = new Criteria(Accounts.RESOURCE.AUTHDOMAIN.DOMAIN_NAME,ad.getDomainName());
            criteria = criteria == null ? c : criteria.or(c);
        }
        return criteria;
    }

    public static ArrayList<PasswordPolicy> getAllPasswordPoliciesInOrder(long zoid,long zuid) throws IAMException
    {
        List<AuthDomain> domains = Util.authDomainAPI.getUserAuthDomains(zuid);
        if(domains == null || domains.size() == 0)
        {
            return null;
        }
        
        Criteria criteria = getUserAuthDomainCriteria(domains);
        // Policies for every one of the user's auth domains are fetched in a single query and then
        // keyed by domain name. When two policies share a domain, the last one wins. The result
        // follows the org's auth domain order.
        PasswordPolicyURI uri = Accounts.getPasswordPolicyURI(zoid, "_@DOUBLE_SLASH@").getQueryString().setCriteria(criteria).build();
        PasswordPolicy[] pps = RestProtoUtil.getAllMessages(uri);
        if(pps == null || pps.length == 0)
        {
            return null;
        }
        HashMap<String,PasswordPolicy> map = new HashMap<String,PasswordPolicy>(pps.length);
        for(PasswordPolicy pp : pps)
        {
            map.put(pp.getParent().getDomainName(), pp);
        }
        return IAMUtil.getDataInAuthDomainNamesOrder(zoid, map);
    }
	
   /**
    * Walks the user's auth domains in priority order and returns the first one with SAML enabled,
    * or null if none has it.
    */
   public static Saml getHighPrioritySAMLAuthDomain(User user) throws IAMException
   {
       Saml saml = null;
       List<AuthDomain> domains = IAMUtil.getUserAuthDomainsInOrder(user);
       if(domains == null || domains.size() == 0)
       {
            return null;
       }
       for(AuthDomain authDomain : domains)
       {
            saml = Util.ORGAPI.getSaml(user.getZaid(), authDomain.getDomainName());
            if(saml != null && saml.getIsSamlEnabled())
            {
                return saml;
            }
       }
       return null;
   }
}
