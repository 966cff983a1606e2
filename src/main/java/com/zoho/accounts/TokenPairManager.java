package com.zoho.accounts;

import com.adventnet.iam.IAMCookie;
import com.adventnet.iam.IAMUtil;
import com.zoho.resource.AuthHeader;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This provides methods to fetch the token pair header from servlet request cookies and set it to servlet response
 * 
 *
 */
public class TokenPairManager extends AuthHeaderManager
{
	/**
	 * Client users get a cookie name scoped to the zaid, such as "<name>_client_<zaid>". All other
	 * users share the base configured name.
	 */
	private static String getCookieName( AccountsConfiguration cookieConfig, String zaid, boolean clientUser)
	{
		String cookieName= (String )cookieConfig.getValue();
		if(clientUser)
			cookieName=cookieName+"_client_"+zaid;
		return cookieName;
	}
	
	/**
	 * Constructs a new TokenPairManager object from cookie
	 * @param request Servlet request object
	 * @param zaid User zaid
	 * @param isClientUser Whether client user or not
	 * @return TokenPairManager object
	 */
	public static TokenPairManager initFromCookie( HttpServletRequest request, String zaid, boolean isClientUser)
	{
		TokenPairManager manager = new TokenPairManager(zaid, isClientUser);
		// The manager is returned even when the cookies are missing, and in that case it holds no
		// header.
		TokenPairAuthHeader tokenPairAuth = initTokenPairAuthHeaderFromCookie(request, zaid, isClientUser);
		if(tokenPairAuth != null)
			manager.addAuthHeader(tokenPairAuth);
		return manager;
	}

	/**
	 * Generates {@link TokenPairAuthHeader} from cookie
	 * @param request Servlet request object
	 * @param zaid User zaid
	 * @param isClientUser Whether client user or not
	 * @return AuthHeader object
	 */
	public static TokenPairAuthHeader initTokenPairAuthHeaderFromCookie( HttpServletRequest request, String zaid, boolean isClientUser)
	{
		String cookieName = TokenPairManager.getCookieName(AccountsConfiguration.IAM_ADT_COOKIE_NAME, zaid, isClientUser);
		Cookie adtCookie = AccountsUtil.getCookie(request,  cookieName);
		// A header is built only when both the ADT and BDT cookies are present. If either one is
		// missing, the result is null.
		if (adtCookie != null)
		{
			cookieName = TokenPairManager.getCookieName(AccountsConfiguration.IAM_BDT_COOKIE_NAME, zaid, isClientUser);
			Cookie bdtCookie = AccountsUtil.getCookie(request, cookieName);
			if (bdtCookie != null)
			{
				// getInstance can still return null here when either cookie value fails the
				// validity check.
				return TokenPairAuthHeader.getInstance(zaid, adtCookie.getValue(), bdtCookie.getValue(), request.getServerName() ,isClientUser);
			}
		}

		return null;
	}
	public static AuthHeader initAuthHeaderFromCookieWithConfCheck( HttpServletRequest request, String zaid, boolean isClientUser)
	{
		return initTokenPairAuthHeaderFromCookie(request, zaid, isClientUser);
	}
	
	private String zaid=null;
	private boolean isClientUser=false;
	
	/**
	 * Constructs a new TokenPairManager object
	 * @param zaid User zaid
	 * @param isClientUser Whether client user or not
	 */
	public TokenPairManager(String zaid,boolean isClientUser){
		this.zaid=zaid;
		this.isClientUser=isClientUser;
	}
	
	/**
	 * Register Tokenpair in Cookie
	 * @param request Servlet Request object
	 * @param response Servlet Response object
	 * @param remember Time duration for which the cookie should be kept in client machine
	 * @param isSecure Whether the cookie is created in https or http
	 */
	@Override
	public void setCookie(HttpServletRequest request, HttpServletResponse response, int remember, boolean isSecure)
	{
		String cookieValue1 = "";
		String cookieValue2 = "";
		// Only the first token pair header is written. The method returns inside the loop right
		// after the remove, and that return is what keeps the iteration from continuing over the
		// changed list.
		if(authHeaders!=null)
		{
			for (AuthHeader authHeader : authHeaders)
			{
				if(authHeader instanceof TokenPairAuthHeader)
				{
					TokenPairAuthHeader tokenPairAuth=(TokenPairAuthHeader)authHeader;
					cookieValue1= tokenPairAuth.getAdtToken();
					cookieValue2= tokenPairAuth.getBdtToken();
					authHeaders.remove(authHeader);
					
					IAMCookie adt = new IAMCookie(getCookieName(AccountsConfiguration.IAM_ADT_COOKIE_NAME, zaid, isClientUser), cookieValue1);
					if(IAMUtil.isValid(getCookieDomain()))
					{
						adt.setDomain(getCookieDomain());
					}
					adt.setMaxAge(remember);
					adt.setHttpOnly(true);
					adt.setSecure(isSecure);
					if(isSecure)
					{
						// Secure requests get SameSite=None; plain HTTP gets Lax instead.
						adt.setSameSiteCookie(IAMCookie.SameSiteCookie.NONE);
					}
					else
					{
						adt.setSameSiteCookie(IAMCookie.SameSiteCookie.LAX);
					}
					adt.setCookiePriority(IAMCookie.CookiePriority.HIGH);
					IAMUtil.addCookie(response, adt);
					
					IAMCookie bdt = new IAMCookie(getCookieName(AccountsConfiguration.IAM_BDT_COOKIE_NAME, zaid, isClientUser), cookieValue2);
					// Unlike ADT, the domain is set here even when it is not valid.
					bdt.setDomain(getCookieDomain());
					bdt.setMaxAge(remember);
					bdt.setHttpOnly(true);
					bdt.setSecure(isSecure);
					if(isSecure)
					{
						bdt.setSameSiteCookie(IAMCookie.SameSiteCookie.NONE);
					}
					else
					{
						bdt.setSameSiteCookie(IAMCookie.SameSiteCookie.LAX);
					}
					bdt.setCookiePriority(IAMCookie.CookiePriority.HIGH);
					IAMUtil.addCookie(response, bdt);
					return;
				}
			}
		}
		// This is reached when there is no token pair header at all, and then both cookies are
		// cleared.
		IAMUtil.removeCookie(getCookieName(AccountsConfiguration.IAM_ADT_COOKIE_NAME, zaid, isClientUser), getCookieDomain(), response);
		IAMUtil.removeCookie(getCookieName(AccountsConfiguration.IAM_BDT_COOKIE_NAME, zaid, isClientUser), getCookieDomain(), response);
	}
	
	/**
	 * This is the extension of the base class {@link AuthHeader} to provide the token pair header implementation.
	 *
	 */
	public static class TokenPairAuthHeader extends AuthHeader
	{
		private String adtToken = null;
		private String bdtToken = null;
		private boolean isClientUser=false;
		
		public static final String TOKENPAIR_SEPARATOR = "#";
		public static final String TOKENPAIR_TOKEN_SEPARATOR = "-";
		
		private TokenPairAuthHeader(String zaid, String adtToken, String bdtToken, String domain, boolean isClientuser)
		{
			this.setZaid(zaid);
			// The auth token is stored as adt#bdt#isClientUser, using TOKENPAIR_SEPARATOR.
			this.setAuthtoken(adtToken+TOKENPAIR_SEPARATOR+ bdtToken+TOKENPAIR_SEPARATOR +isClientuser, domain);
			this.setScheme(AuthHeader.Scheme.ticket);
			this.adtToken = adtToken;
			this.bdtToken = bdtToken;
			this.isClientUser=isClientuser;
		}
		
		private TokenPairAuthHeader(String apiToken, String domain, boolean isClientuser) {
			// At least three "-"-separated parts are required, and the first part becomes the
			// zuid. If there are fewer, the object stays empty and unset.
			String[] ids = apiToken.split(TOKENPAIR_TOKEN_SEPARATOR);
			if(ids.length > 2) {
				this.setZuid(ids[0]);
				this.setAuthtoken(apiToken, domain);
				this.isClientUser=isClientuser;
			}
		}

		/**
		 * Returns a TokenPairAuthHeader instance for given API token
		 * @param apiToken API Token
		 * @param domain cookie domain
		 * @param isClientUser Whether client user or not
		 * @return TokenPairAuthHeader object
		 */
		public static TokenPairAuthHeader getInstanceForAPIToken(String apiToken, String domain, boolean isClientUser) {
			if(apiToken == null) {
				return null;
			}
			return new TokenPairAuthHeader(apiToken, domain, isClientUser);
		}
		
		/**
		 * Gets adt token value
		 * @return String
		 */
		public String getAdtToken()
		{
			return adtToken;
		}
		
		/**
		 * Gets bdt token value
		 * @return String
		 */
		public String getBdtToken()
		{
			return bdtToken;
		}
		
		public String getAdtCookieName()
		{
			return TokenPairManager.getCookieName(AccountsConfiguration.IAM_ADT_COOKIE_NAME, this.getZaid(), isClientUser);
		}
		
		/**
		 * Returns bdt cookie name
		 * @return String
		 */
		public String getBdtCookieName()
		{
			return TokenPairManager.getCookieName(AccountsConfiguration.IAM_BDT_COOKIE_NAME, this.getZaid(), isClientUser);
		}
		
		/**
		 * Returns a new TokenPairAuthHeader instance
		 * @param zaid User zaid
		 * @param adtToken adt token value
		 * @param bdtToken bdt token value
		 * @param domain cookie domain
		 * @param isClientuser
		 * @return {@link TokenPairAuthHeader}
		 */
		public static TokenPairAuthHeader getInstance(String zaid, String adtToken, String bdtToken, String domain, boolean isClientuser)
		{
			if(AccountsUtil.isValid(adtToken) && AccountsUtil.isValid(bdtToken))
			{
				return new TokenPairAuthHeader(zaid, adtToken, bdtToken, domain, isClientuser);
			}
			return null;
		}
		
		/**
		 * Returns a new TokenPairAuthHeader instance
		 * @param zaid User zaid
		 * @param tokenPair Token pair value
		 * @param domain
		 * @param isClientuser
		 * @return {@link TokenPairAuthHeader}
		 */
		public static TokenPairAuthHeader getInstance(String zaid, String tokenPair, String domain, boolean isClientuser)
		{
			if(!AccountsUtil.isTokenPairCookie(tokenPair))
			{
				return null;
			}
			// Only the first two "#" parts are used, so a trailing client-user part like the one
			// written above is ignored.
			String[] tokens = tokenPair.split(TOKENPAIR_SEPARATOR);
			if(tokens.length >= 2)
			{
				return getInstance(zaid, tokens[0], tokens[1], domain, isClientuser);
			}
			return null;
		}
		
		/**
		 * Generates new AuthHeader instance from given tokenPair
		 * @param tokenPair Actual tokenPair
		 * @param domain Domain in which the token pair is registered
		 * @return {@link TokenPairAuthHeader}
		 */
		public static TokenPairAuthHeader getInstance(String tokenPair, String domain, boolean isClientuser)
		{
			// The cast picks the four-argument overload that takes a zaid, so the resulting header
			// has a null zaid.
			return getInstance((String)null, tokenPair, domain, isClientuser);
		}
	}
}
