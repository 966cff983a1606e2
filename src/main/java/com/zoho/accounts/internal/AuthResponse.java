/*
 * Collects the outcome of an authentication step and turns it into a redirect URL or a property
 * map for the caller. The outcome covers an error code, cookies to set or remove, tokens and extra
 * redirect parameters. Callers record state through the setters and addCookie/removeCookie, then
 * call getRedirectURL or getAsProperties; the first of these writes pending cookie changes to the
 * wrapped IAMResponse through initResponse. The response type taken from AuthenticationParams
 * decides how token parameters are built and whether they go in the query string or after "#". The
 * nested enum maps each failure to an OAuth error code or to an interstitial page path, while
 * setCookie separately writes cookies for each collected AuthHeader to a response the caller
 * passes in.
 */
package com.zoho.accounts.internal;

import com.adventnet.iam.IAMCookie;
import com.adventnet.iam.IAMCookie.CookiePriority;
import com.adventnet.iam.IAMCookie.SameSiteCookie;
import com.adventnet.iam.IAMUtil;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.TokenPairManager.TokenPairAuthHeader;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.internal.OAuthException.OAuthErrorCode;
import com.zoho.accounts.internal.UserTempTokenDetails.Operation;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthProfile;
import com.zoho.accounts.internal.util.SignupUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.util.RESTUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthResponse
{
	private List<AuthCookies> cookies=new ArrayList<AuthCookies>();
	private IAMResponse resp=null;
	private AuthenticationParams params=null;
	private AuthResponseErrorCode error=AuthResponseErrorCode.NONE;
	private List<String> redirectParams=new ArrayList<String> ();
	private List<String> cookiesToRemove=new ArrayList<String>();
	private String access_token=null;
	/**
	 * Sent as token_type both in client-user token fragments and in getAsProperties; nothing in
	 * this class changes it.
	 */
	private String access_token_type="example";
	private String primaryToken=null;
	/**
	 * Serves both as the default cookie max age and as the remember value placed in ticket
	 * parameters, so -1 reaches both unless setCookieProperties or updateCookieDetails changes it.
	 */
	private int remember=-1;
	private boolean isSecure=true;
	private boolean isHttpOnly=true;
	private OAuthProfile oProfileType=OAuthProfile.zacode;
	/**
	 * True means no cookie change is pending; addCookie and removeCookie clear it so the next
	 * getRedirectURL writes the changes out.
	 */
	private boolean isInitiated=true;
	/**
	 * Read only by setCookie and stays null unless setCookieDomain is called.
	 */
	private String cookieDomain=null;
	private String verificationCode=null;
	private List<AuthHeader> authHeaders=new ArrayList<AuthHeader>();
	
	public AuthResponse(HttpServletResponse resp,AuthenticationParams parms)
	{
		this(new IAMResponse(resp),parms);
	}

	public AuthResponse(IAMResponse resp,AuthenticationParams parms)
	{
		this.resp=resp;
		this.params=parms; 
		// The response type from params replaces the zacode default, so params must not be null
		// here; setClientAuth can still override it afterwards.
		oProfileType=params.getResponseType();
	}

	private void addCookie(AuthCookies cookie)
	{
		cookies.add(cookie);
		isInitiated=false;
	}

	public void setError(AuthResponseErrorCode errorCode)
	{
		this.error=errorCode;
	}

	public AuthenticationParams getAuthenticationParams()
	{
		return params;
	}

	public void addPrams(String paramName,String paramValue)
	{
		// Pairs are stored as raw "name=value" text without encoding, and only when Util.isValid
		// accepts both parts; getTokenParams appends them after the profile-specific parameters.
		if(Util.isValid(paramName) && Util.isValid(paramValue))
			redirectParams.add(paramName+"="+paramValue);
	}

	public void setClientAuth(OAuthProfile oProfiletype)
	{
		this.oProfileType=oProfiletype;
	}

	public void removeCookie(String cookieName)
	{
		cookiesToRemove.add(cookieName);
		isInitiated=false;
	}

	public void setAccessToken(String accToken)
	{
		this.access_token=accToken;
	}

	public void setCookieProperties(int sremember,boolean issecure)
	{
		this.isSecure=issecure;
		this.remember=sremember;
		// This form resets HttpOnly to true even if the three-argument form set it false earlier.
		// These values reach only cookies added through the three-argument addCookie, and only if
		// set before the next flush.
		this.isHttpOnly=true;
	}
	
	public void setCookieProperties(int sremember,boolean issecure, boolean ishttponly)
	{
		this.isSecure=issecure;
		this.remember=sremember;
		this.isHttpOnly=ishttponly;
	}
	
	public boolean hasError()
	{
		// Any code other than NONE counts as an error, including the generic ERROR constant.
		if(error==AuthResponseErrorCode.NONE)
			return false;
		return true;
	}

	public AuthResponseErrorCode getErrroCode()
	{
		return error;
	}

	public String getRedirectURL() throws OAuthException
	{
		// Flushing here means cookie changes reach the response as a side effect of building the
		// URL, whatever profile or error follows.
		if(!isInitiated)
			initResponse();		
		// zacode puts the parameters in the query string through RESTUtil.addParams, while token
		// and client put them in the fragment after "#". When the error has an interstitial page,
		// getTokenParams returns "", so a token profile yields contextPath plus the page path plus
		// a bare "#".
		switch(oProfileType){
			case zacode:
				return RESTUtil.addParams(getServiceRedirectURI(),getTokenParams());
			case token:
				return (getServiceRedirectURI()+"#"+getTokenParams());
			case client:
				return (getServiceRedirectURI()+"#"+getTokenParams());
			default:
				throw new OAuthException(OAuthException.OAuthErrorCode.invalid_profile_type);
		}			
	}

	public void setToken(String token)
	{
		this.primaryToken=token;
	}

	public void setTFAVerificationCode(String vcid)
	{
		this.verificationCode=vcid;
	}

	public String getTFAVerificationCode()
	{
		return this.verificationCode;
	}

	public int getRemember()
	{
		return this.remember;
	}

	private void initResponse()
	{
		if(!isInitiated)
		{
			if(cookies!=null && !cookies.isEmpty())
			{
				for(AuthCookies cook:cookies)
				{
					// Default-property cookies take the response-wide remember, secure and
					// HttpOnly values as they stand at flush time; the others use the values they
					// were created with.
					if(cook.isDefaultProperties())
					{
						resp.setCookie(cook.getName(), cook.getValue(), cook.getDomain(), this.remember, this.isSecure, this.isHttpOnly, false, -1);

					}
					else
					{
						resp.setCookie(cook.getName(), cook.getValue(), cook.getDomain(), cook.remember, cook.isSecure, cook.isHttpOnly, false, -1);
					}
				}
			}
			if(cookiesToRemove!=null && !cookiesToRemove.isEmpty())
			{
				for(String name:cookiesToRemove)
				{
					resp.removeCookie(name);
				}
				// Clearing the removal list stops the same names from being removed again on a
				// later flush, and isInitiated then makes repeated getRedirectURL calls write
				// nothing until another change.
				cookiesToRemove.clear();
			}
			isInitiated=true;
		}
	}

	public String getTokenParams()
	{
		// An error contributes no parameters at all, so an error redirect carries neither tokens
		// nor the pairs from addPrams.
		if(hasError())
			return "";
		String tokenParam; 
		switch(oProfileType){
		case zacode:
			tokenParam=getNonClientAuthTokenParams();
			break;
		case token:
			tokenParam=getClientAuthTokenParams();
			break;
		case client:
			tokenParam=getClientAuthParams();
			break;
			default:
				tokenParam="";
		}
		
		// Example: zacode profile, ticket required, client user, access_token "abc" (if encoding
		// leaves it unchanged), remember -1 and addPrams("a","b") give
		// "zacode=abc&oauthorize=true&remember=-1&a=b".
		for(String pair:redirectParams)
		{
			tokenParam+=("&"+pair);
		}
		return tokenParam;
	}
	
	//For Non-ClientAuth type
	private String getNonClientAuthTokenParams()
	{
	
		String tokenParams=null;
		
		// Parameters are produced only when the params ask for a ticket and an access token is
		// set; client users get zacode with oauthorize=true, others a ticket, and both carry the
		// remember value.
		if(params.isTicketRequired()&& Util.isValid(access_token))
		{
			if(params.isClientUser())
				tokenParams="zacode="+AccountsUtil.encode(access_token)+"&oauthorize=true";
			else
				tokenParams="ticket="+AccountsUtil.encode(access_token);
			tokenParams+=("&remember="+remember);
		}
		
		return tokenParams;
	}
	
	private String getClientAuthParams()
	{
		String tokenParams=null;
		
		// Same token selection as the zacode builder, but without the oauthorize flag or the
		// remember value.
		if(params.isTicketRequired()&& Util.isValid(access_token))
		{
			if(params.isClientUser())
				tokenParams="zacode="+AccountsUtil.encode(access_token);
			else
				tokenParams="ticket="+AccountsUtil.encode(access_token);
		}
		
		return tokenParams;
	}
	
	//For ClientAuth type
	private String getClientAuthTokenParams()
	{
		String tokenParams=null;
		if(Util.isValid(access_token))
		{
			// Client users get the token unencoded with its type and lifetime, plus portal when
			// the requested domain is valid and state when it is non-null; other users get an
			// encoded ticket with remember.
			if(params.isClientUser()) {
				StringBuilder sb=new StringBuilder(100);
				sb.append("access_token=").append(access_token);
				sb.append("&token_type=").append(access_token_type);
				if(Util.isValid(params.getRequestedDomain())) sb.append("&portal=").append(params.getRequestedDomain());
				sb.append("&expires_in=").append(AuthenticationUtil.TOKEN_VALIDITY_IN_SECONDS);
				if(params.getState()!=null) sb.append("&state=").append(params.getState());
				tokenParams=sb.toString();
			}
			else
				tokenParams="ticket="+AccountsUtil.encode(access_token)+"&remember="+remember;
		}
		return tokenParams;
	}

	private String getServiceRedirectURI() throws OAuthException
	{
		if(hasError())
		{
			// Errors with an interstitial page stay within this context, e.g. PASSWORD_EXPIRED
			// gives contextPath + "/una/passwdexp". Any other error raises OAuthException with the
			// enum's mapped code, so callers of getRedirectURL must handle it.
			if(getErrroCode().isRedirectToTempPage())
			{
				return (params.getContextPath()+getErrroCode().getRedirectURL());
			}
			throw new OAuthException(getErrroCode().getOAuthErrorCode());
		}
		// A valid state value takes precedence over the redirect URI as the target, and the chosen
		// URL is then rewritten by DCLUtil for the present location.
		String serviceurl = Util.isValid( params.getState() ) ? params.getState() : params.getRedirectUri();
		serviceurl=DCLUtil.transformUrl(serviceurl, params.getAppName(),DCLUtil.getPresentLocation(),false);
		switch(oProfileType){
			case token:
				return serviceurl;
			case client:
				return serviceurl;
			default:
				//Non Client Auth Type 
				String returnurl=params.isClientUser()? Util.getOAuthorizeUrl(params.getAppName(), serviceurl, null):SignupUtil.getRedirectURL(params.getRequest(),params.getAppName(), serviceurl, false);
				returnurl = IAMUtil.appendParam( returnurl, "portal", params.getZAID() );
				return returnurl;
		}
	}

	public Map<String,Object> getAsProperties() throws OAuthException
	{
		Map<String,Object> map=new HashMap<String,Object>();
		map.put("response","success");
		map.put("access_token",primaryToken);
		map.put("token_type",access_token_type);
		map.put("expires_in",AuthenticationUtil.TOKEN_VALIDITY_IN_SECONDS);
		// getRedirectURL runs first, so it may throw before any map is returned, and it also
		// flushes pending cookie changes. "response" is therefore "success" whenever the method
		// returns, and access_token holds the value from setToken, not the one from
		// setAccessToken.
		String redirectURL= getRedirectURL();
		map.put("url",redirectURL);
		map.put("token_params",this.getTokenParams());
		map.put("redirectThroughFrame",params.isFrameLoaded());
		// The redirect URL is repeated as oauthorize_uri only when Util.isOAuthorizeEnabled
		// accepts the token-pair check on access_token and the client-user flag.
		if(Util.isOAuthorizeEnabled(AccountsUtil.isTokenPair(access_token),params.isClientUser())){
			map.put("oauthorize_uri", redirectURL);
		}
		return map;
	}
	
	/**
	 * Each constant carries the OAuth error that getServiceRedirectURI throws. The four-argument
	 * constants also name an interstitial page path and an Operation, exposed through
	 * getRedirectURL and getOperation. NONE marks the absence of an error, so its mapped code is
	 * never thrown from this class.
	 */
	public enum AuthResponseErrorCode
	{
		NONE(OAuthErrorCode.invalid_request),
		INVALID_CREDENTIAL_AUTHTOKEN(OAuthErrorCode.invalid_request),
		INVALID_TICKET(OAuthErrorCode.invalid_request),
		NON_TRUSTED_DOMAIN(OAuthErrorCode.unauthorized_client,true,"/una/trustdomain",Operation.UNTRUSTED_DOMAIN),
		UNAUTHENDICATED(OAuthErrorCode.invalid_password),
		PASSWORD_EXPIRED(OAuthErrorCode.invalid_password,true,"/una/passwdexp",Operation.PASSWORD_EXPIRED),
		IP_NOT_ALLOWED_ORG(OAuthErrorCode.ip_not_allowed),
		INVALID_AUTHHEADER(OAuthErrorCode.invalid_user),
		PASSWORD_NOTVALIDATED(OAuthErrorCode.invalid_password),
		AUTHHEADER_UNSUPPORTED(OAuthErrorCode.invalid_user),
		DISABLED_THIRDPARTY_SIGNIN(OAuthErrorCode.invalid_grant),
		INVALID_TFA(OAuthErrorCode.invalid_tfa,true,"/una/tfaauth",Operation.TFA_VERIFY),
		TFA_ENFORCE_ORG(OAuthErrorCode.invalid_tfa, true, "/una/addtfa", Operation.ADD_TFA),
		INACTIVE_USER(OAuthErrorCode.inactive_user),
		UNCONFIRMED_USER(OAuthErrorCode.unconfirmed_user,true,"/una/unconfirmed", Operation.UNCONFIRMED),
		SERVICE_INACTIVE(OAuthErrorCode.inactive_user),
		ERROR(OAuthErrorCode.access_denied),
        INVALID_USER(OAuthErrorCode.invalid_user);
		
		private OAuthErrorCode authException;
		private boolean redirectTemPageError;
		private String redirectURL;
		/**
		 * Constants built with the single-argument constructor keep this NONE default, since that
		 * constructor does not assign action.
		 */
		private Operation action=Operation.NONE;
		
		AuthResponseErrorCode(OAuthErrorCode exec)
		{
			this.authException=exec;
			this.redirectTemPageError=false;
			this.redirectURL=null;
		}

		AuthResponseErrorCode(OAuthErrorCode exec,boolean redirectTemp,String tempUrl, Operation operation)
		{
			this.authException=exec;
			this.redirectTemPageError=redirectTemp;
			this.redirectURL=tempUrl;
			this.action=operation;
		}

		public OAuthErrorCode getOAuthErrorCode()
		{
			return this.authException;
		}

		public boolean isRedirectToTempPage()
		{
			return this.redirectTemPageError;
		}

		public String getRedirectURL()
		{
			return this.redirectURL;
		}

		public Operation getOperation() {
			return action;
		}
	}

	public void addCookie(String cookieName,String cookieValue,String cookieDomain, boolean isSecureCookie, boolean isHttpOnlyCookie, int remeberInSeconds)
	{
		AuthCookies au=new AuthCookies(cookieName,cookieValue,cookieDomain, isSecureCookie, isHttpOnlyCookie, remeberInSeconds);
		this.addCookie(au);
	}

	public void addCookie(String cookieName,String cookieValue,String cookieDomain)
	{
		AuthCookies au=new AuthCookies(cookieName,cookieValue,cookieDomain);
		this.addCookie(au);
	}

	/**
	 * A non-static inner class whose instances are created by the outer addCookie methods. The
	 * three-argument constructor marks the cookie as using the outer response's settings and
	 * leaves its own flags at their defaults.
	 */
	public class AuthCookies
	{
		private String name;
		private String domain;
		private String value;
		private boolean isSecure=true;
		private boolean isHttpOnly=true;
		private int remember=-1;
		private boolean isDefaultProperties=false;

		public AuthCookies(String cookieName,String cookieValue,String cookieDomain, boolean isSecureCookie, boolean isHttpOnlyCookie,int remeberInSeconds)
		{
			this.name=cookieName;
			this.value=cookieValue;
			this.domain=cookieDomain;
			this.isSecure=isSecureCookie;
			this.isHttpOnly=isHttpOnlyCookie;
			this.remember=remeberInSeconds;
		}

		public AuthCookies(String cookieName,String cookieValue,String cookieDomain)
		{
			this.name=cookieName;
			this.value=cookieValue;
			this.domain=cookieDomain;
			this.isDefaultProperties=true;
		}

		public String getName()
		{
			return name;
		}

		public String getValue()
		{
			return this.value;
		}

		public String getDomain()
		{
			return this.domain;
		}

		public boolean getIsSecure()
		{
			return this.isSecure;
		}

		public boolean getIsHttpOnly()
		{
			return isHttpOnly;
		}

		public int getRemember()
		{
			return this.remember;
		}

		public boolean isDefaultProperties()
		{
			return this.isDefaultProperties;
		}
	}

	/**
	 * Should be called after creating New AuthResponse to set the IAMCookie Domain for creating Tokenpair
	 */
	public void setCookieDomain(String iamCookieDomain) {
		this.cookieDomain = iamCookieDomain;
	}
	
	public void addAuthHeader(AuthHeader newTokenAuthHeader)
	{
		this.authHeaders.add(newTokenAuthHeader);
	}

	/**
	 * A TokenPairAuthHeader yields two cookies (adt and bdt), and any other header yields one
	 * cookie from its name and token. Every cookie is HttpOnly with high priority and takes its
	 * max age from the remember argument. Secure cookies get SameSite NONE and others LAX. The
	 * response and flags passed in are used, not the stored resp, remember or isSecure.
	 */
	public void setCookie(HttpServletRequest request, IAMResponse response, int remember, boolean isSecure) {
		for(AuthHeader ah: this.authHeaders) {
			if(ah instanceof TokenPairAuthHeader) {
				TokenPairAuthHeader tah = (TokenPairAuthHeader) ah;
				IAMCookie adt = new IAMCookie(tah.getAdtCookieName(), tah.getAdtToken());
				// The adt cookie receives the stored domain only when IAMUtil.isValid accepts it.
				if(IAMUtil.isValid(this.cookieDomain)) {
					adt.setDomain(this.cookieDomain);
				}
				adt.setSecure(isSecure);
				if(isSecure) {
					adt.setSameSiteCookie(SameSiteCookie.NONE);
				}
				else {
					adt.setSameSiteCookie(SameSiteCookie.LAX);
				}
				adt.setHttpOnly(true);
				adt.setCookiePriority(CookiePriority.HIGH);
				adt.setMaxAge(remember);
				adt.setCurrentBrowserTime(-1);
				response.setCookie(adt);
				
				IAMCookie bdt = new IAMCookie(tah.getBdtCookieName(), tah.getBdtToken());
				bdt.setDomain(this.cookieDomain);
				bdt.setSecure(isSecure);
				if(isSecure) {
					bdt.setSameSiteCookie(SameSiteCookie.NONE);
				}
				else {
					bdt.setSameSiteCookie(SameSiteCookie.LAX);
				}
				bdt.setHttpOnly(true);
				bdt.setCookiePriority(CookiePriority.HIGH);
				bdt.setMaxAge(remember);
				bdt.setCurrentBrowserTime(-1);
				response.setCookie(bdt);
			}
			else {
				IAMCookie authCookie = new IAMCookie(ah.getCookieName(), ah.getAuthtoken());
				authCookie.setDomain(this.cookieDomain);
				authCookie.setSecure(isSecure);
				authCookie.setHttpOnly(true);
				authCookie.setCookiePriority(CookiePriority.HIGH);
				if(isSecure) {
					authCookie.setSameSiteCookie(SameSiteCookie.NONE);
				}
				else {
					authCookie.setSameSiteCookie(SameSiteCookie.LAX);
				}
				authCookie.setMaxAge(remember);
				authCookie.setCurrentBrowserTime(-1);
				response.setCookie(authCookie);
			}
		}
	}
	
	public boolean getIsSecure() {
		return this.isSecure;
	}
	
	/**
	 * Unlike setCookieProperties, this leaves isHttpOnly unchanged, and the new values affect only
	 * cookies that have not yet been flushed.
	 */
	public void updateCookieDetails(int remember, boolean isSecure) {
		this.remember = remember;
		this.isSecure = isSecure;
	}
}
