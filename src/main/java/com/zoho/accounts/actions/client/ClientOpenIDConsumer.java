/*
 * Base of the per-provider federated sign-in flow for client portal accounts. getInstance picks a
 * provider constant and creates its subclass reflectively. handleRequest stores the sign-in
 * parameters in a server-side digest, puts the digest's decrypted id in a cookie as the state, and
 * redirects to the provider. handleResponse checks that cookie against the returned state, loads
 * the digest, asks the subclass for the token and user details, and deletes the digest. The
 * account, params and state fields are filled by these steps, and the configuration and redirect
 * helpers read them afterwards.
 */
package com.zoho.accounts.actions.client;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.Accounts.RESOURCE;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account;
import com.zoho.accounts.AccountsProto.Account.User;
import com.zoho.accounts.AccountsProto.Account.User.OpenId;
import com.zoho.accounts.AccountsProto.Account.User.UserEmail;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.internal.AuthenticationParams;
import com.zoho.accounts.internal.AuthenticationUtil;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.OAuthException.OAuthErrorCode;
import com.zoho.accounts.internal.client.AzureOAuthConsumer;
import com.zoho.accounts.internal.client.FacebookOAuthConsumer;
import com.zoho.accounts.internal.client.GoogleOAuthConsumer;
import com.zoho.accounts.internal.client.LinkedinOAuthConsumer;
import com.zoho.accounts.internal.client.ZohoOAuthConsumer;
import com.zoho.accounts.internal.fs.FSConsumerUtil;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.util.RESTConstants;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public abstract class ClientOpenIDConsumer {
	
	public static final Logger LOGGER = Logger.getLogger(ClientOpenIDConsumer.class.getName());
	
	/**
	 * Built from the request if still null; on the callback it is reset and refilled from the
	 * stored digest data.
	 */
	private AuthenticationParams params=null;
	private Account account =null;
	private String domain=null;
	private String state=null;

	public static final String REDIRECT_URL="/accounts/extoauth/clientcallback";
	public static final String CLIENT_FS_COOKIE_NAME="fs_tmpcook";
	
	protected HttpServletRequest request;
	HttpServletResponse response;
	/**
	 * Identity-provider database value set by init; it is -1 until then.
	 */
	private int idp=-1;
	
	public static ClientOpenIDConsumer getInstance(HttpServletRequest req,
			HttpServletResponse resp,boolean isResponse) throws Exception {
		String providerName = null;
		// On the callback the provider is not a parameter, so it is read back from the digest
		// whose id is in the state cookie. The cookie name carries the portal id when the callback
		// path has one.
		if(isResponse) {
			String digest=null;
			String portal=getPortalID(req);
			if(portal!=null) {
				digest=IAMUtil.getCookie(req, CLIENT_FS_COOKIE_NAME+portal);
			}else {
				digest=IAMUtil.getCookie(req, CLIENT_FS_COOKIE_NAME);
			}
			
			if(Util.isValid(digest)) {
				AccountsProto.Account.Digest digestObj=com.zoho.accounts.internal.util.Util.getDigest("client", digest, null);
				if(digestObj!=null){
					providerName = digestObj.getZidType();
				}
			}
		}
		else {
			providerName = req.getParameter("provider");
		}
		if (providerName != null) {
			// valueOf needs the exact constant name, such as GOOGLE; any other name throws
			// IllegalArgumentException.
			ClientFederatedDetails federatedDetails = ClientFederatedDetails.valueOf(providerName);
			return federatedDetails.getImplClass(req, resp,federatedDetails.getIDP());
		}
		// Null when the request named no provider, or when the state cookie or the digest was
		// missing.
		return null;
	}

	public static ClientOpenIDConsumer getInstance(HttpServletRequest req,
			HttpServletResponse resp, ClientFederatedDetails clientFederatedDetails) throws Exception {
		if (clientFederatedDetails != null) {
			return clientFederatedDetails.getImplClass(req, resp,clientFederatedDetails.getIDP());
		}
		return null;
	}

	public abstract Map<String,String> getUserDetails();

	public abstract ClientFederatedConsumerDetails getClientAccessToken(String zaid) throws IAMException;

	public abstract String getClientRequest() ;

	/**
	 * Default for providers without id-token sign-in; it returns null unless a subclass overrides
	 * it.
	 */
	public ClientFederatedConsumerDetails getUserFromIDToken(String zaid, String idToken,String configuredClient, boolean validate) throws ResourceException {
		return null;
	}
	
	/**
	 * Hook that lets subclasses adjust the post-sign-in redirect; the default keeps the service
	 * URL unchanged.
	 */
	public String updateRedirectURL(String serviceurl, String servicename, String zaid, String appname) throws Exception {
		return serviceurl;
	}
	
	/**
	 * Caches the raw provider response only when caching is on and the account has custom scopes
	 * for this provider. The entry lives 24*60*60*1000 = 86,400,000 ms, one day, under a key built
	 * from zaid, zuid and idp. The account must already be loaded, because getScopes reads it.
	 */
	public void putDatainMemCache(String zaid, String zuid, int idp, ClientFederatedConsumerDetails cosDet) {
		if(BeanProxy.isCacheEnabled()) {
			ClientFederatedDetails fedDetails = ClientFederatedDetails.valueOfInt(idp);
			String customScopes = getScopes(fedDetails.getProviderPrefix());
			 if (Util.isValid(customScopes)) {
				JSONObject idResponse = cosDet.getIdProviderResponse();
				if(idResponse != null) {
					MemCacheInternalUtil.putString(MemCacheConstants.CLIENT, MemCacheConstants.getPortalFederatedSigninTokenKey(zaid, zuid, idp), idResponse.toString(), 24*60*60*1000L);
				}
			 }
		}
	}

	public void handleRequest() throws Exception {
		
		String providerName = request.getParameter("provider");
		String zaid = request.getParameter("zaid");
		// The account id may arrive as zaid or, failing that, as portal.
		zaid=Util.isValid(zaid)?zaid:request.getParameter("portal");
		if(Util.isValid(zaid)) {
			account = Accounts.getAccountURI(zaid).GET();
		}
		
		// Only accounts whose type is CLIENT, compared case-insensitively, may use this flow; all
		// others get invalid_account.
		if(account!=null && account.getAccountType().equalsIgnoreCase(AccountsConstants.AccountType.CLIENT.name())) {
			FSConsumerUtil.clearDataFromDigest(request, response);
			
			if(params==null) {
				params = new AuthenticationParams(request);
			}
			JSONObject fsDetails = params.toJson();
			// The provider is saved in the args as well as in the digest's zid type, and
			// getInstance reads the zid type back on the callback.
			fsDetails.put("provider", providerName);
			
			Accounts.DigestURI digestURI = Accounts.getDigestURI("client")
					.POST(AccountsProto.Account.Digest.newBuilder().setZidType(providerName).setArgsData(fsDetails.toString())
							.setZid(zaid)
							.setDigestType(AccountsConstants.DigestType.OPENID.dbValue())
							.build());
			// The decrypted id of the new digest becomes the state. It is set before
			// getClientRequest runs, so getState already returns it inside that call.
			state = CryptoUtil.decrypt("iamsecret",digestURI.getResourceInstance());
			
			String redirectURL = getClientRequest();
			// ZOHO uses the plain cookie name and other providers add the zaid. This matches
			// getRedirectURL, whose callback path holds the zaid for non-ZOHO providers, so
			// getPortalID can rebuild the same cookie name.
			if(providerName.equalsIgnoreCase("ZOHO")) {
				IAMUtil.addCookie(response, CLIENT_FS_COOKIE_NAME, state, request.getServerName(), -1, true, true);
			}else {
				IAMUtil.addCookie(response, CLIENT_FS_COOKIE_NAME+zaid, state, request.getServerName(), -1, true, true);
			}
			response.sendRedirect(redirectURL);
		}else {
			throw new OAuthException(OAuthErrorCode.invalid_account);
		}
	}
	
	public ClientFederatedConsumerDetails handleResponse() throws Exception{
		String digest=null;
		String portal=getPortalID(request);
		if(portal!=null) {
			digest=IAMUtil.getCookie(request, CLIENT_FS_COOKIE_NAME+portal);
		}
		else {
			digest=IAMUtil.getCookie(request, CLIENT_FS_COOKIE_NAME);
		}
		if(Util.isValid(digest)){
			String stateFromResponse=request.getParameter("state");
			// The state returned by the provider must equal the cookie value exactly; a missing or
			// different value throws OA100.
			if(stateFromResponse==null || !stateFromResponse.equals(digest)){
				throw new IAMException(IAMErrorCode.OA100);
			}
			
			AccountsProto.Account.Digest digestObj=com.zoho.accounts.internal.util.Util.getDigest("client", digest, null);
			
			if(digestObj!=null){
				String zaid = digestObj.getZid();
				if(Util.isValid(zaid)) {
					account = Accounts.getAccountURI(zaid).GET();
				}
				if(account!=null && account.getAccountType().equalsIgnoreCase(AccountsConstants.AccountType.CLIENT.name())) {
					// The token exchange runs before the params are rebuilt, so if it throws, the
					// digest is not deleted.
					ClientFederatedConsumerDetails cosDet = getClientAccessToken(zaid);
					
					if(params == null) {
						params = new AuthenticationParams(request);
					}
					
					// The params are refilled from the args saved in handleRequest, so the
					// redirect and app names come from the original sign-in request rather than
					// from the callback.
					params.resetState();
					params.updateParams(digestObj.getArgsData());
					params.setRedirectURL(updateRedirectURL(params.getRedirectUri(), params.getAppName(), zaid, params.getServiceAppName()));

					// Deleting the digest closes this sign-in state once the details are in hand.
					Accounts.getDigestURI("client", digest).DELETE();
					return cosDet;
				}else {
					throw new OAuthException(OAuthErrorCode.invalid_account);
				}
			}
		}
		return null;
	}


	public ClientFederatedConsumerDetails handleNativeResponse(String zaid, String idToken, String configuredClient) throws Exception{
		
		if(Util.isValid(zaid)) {
			account = Accounts.getAccountURI(zaid).GET();
		}
		if(account!=null && account.getAccountType().equalsIgnoreCase(AccountsConstants.AccountType.CLIENT.name())) {
			// validate is passed as true; the base getUserFromIDToken returns null.
			return getUserFromIDToken(zaid, idToken, configuredClient, true);
		}else {
			throw new OAuthException(OAuthErrorCode.invalid_account);
		}
	}

	/**
	 * Brings an existing user's open-id and email records in line with the email the provider
	 * returned. For an email user, the open-id row for that email is replaced. Otherwise, when the
	 * stored open id points at another email, the new email becomes primary and verified, the old
	 * email is removed, and the row is repointed. A non-email user with no emails is left
	 * unchanged.
	 */
	public void updateAndGetUser(String zaid, User user, String emailAddress, boolean isEmailUser,
			ClientFederatedConsumerDetails cosDet,int idp) throws ResourceException {

		if (isEmailUser) {  
			OpenId oldOpe = Accounts.getOpenIdURI(zaid, user.getZuid()).getQueryString()
					.setCriteria(new Criteria(RESOURCE.OPENID.EMAIL_ID, emailAddress)).build().GET();

			if (oldOpe != null) {
				// The row found for this email is deleted before posting, so the email is not left
				// with two rows.
				Accounts.getOpenIdURI(zaid, user.getZuid(), oldOpe.getOpenIdApl()).DELETE();
			}

			OpenId openId = OpenId.newBuilder().setEmailId(emailAddress).setOpenId(cosDet.getOpenId()).setIdp(idp).build();
			Accounts.getOpenIdURI(zaid, user.getZuid()).POST(openId);

		} else if (user.getUserEmailCount() > 0) {
			OpenId openid = Accounts.getOpenIdURI(zaid, user.getZuid(), cosDet.getOpenId()).GET();
			if (!openid.getEmailId().equals(emailAddress)) {
				boolean emailPresent = false;
				// An email the user already has is promoted by PUT; an unknown email is created
				// below.
				for (UserEmail ue : user.getUserEmailList()) {
					if (ue.getEmailId().equals(emailAddress)) {
						Accounts.getUserEmailURI(zaid, user.getZuid(), emailAddress)
								.PUT(UserEmail.newBuilder().setIsPrimary(true).setIsVerified(true).build());						emailPresent = true;
						break;
					}
				}
				if (!emailPresent) {
					Accounts.getUserEmailURI(zaid, user.getZuid(), emailAddress).addAttribute("X--Ignore-ACL", "true")
							.POST(UserEmail.newBuilder().setEmailId(emailAddress).setIsPrimary(true).setIsVerified(true).build());
				}
				// The old email is deleted only after the new primary email exists; then the
				// open-id row is moved to the new email.
				Accounts.getUserEmailURI(zaid, user.getZuid(), openid.getEmailId())
				.DELETE();
				Accounts.getOpenIdURI(zaid, user.getZuid() , cosDet.getOpenId())
				.PUT(OpenId.newBuilder().setEmailId(emailAddress).build());
			}
		}
	}

	/**
	 * Signup goes ahead only when the ALLOW_SIGNUP setting is "true", in any case; otherwise
	 * invalid_user is thrown. The user is posted with the DISABLE_MAIL header, read back by email
	 * to get its zuid, linked to the open id, and has its email marked verified. The full user
	 * with sub-resources is then returned.
	 */
	public AccountsProto.Account.User addnewUser(String zaid, String emailAddress, ClientFederatedConsumerDetails cosDet,
			ClientOpenIDConsumer consImpl, int idp, HttpServletRequest request)
			throws ResourceException, OAuthException {

		AccountsProto.Account.AccountConfiguration conf = Accounts.getAccountConfigurationURI(zaid, AccountsConstants.AccountConfiguration.ALLOW_SIGNUP.getConfigName()).GET();

		if(conf!=null && "true".equalsIgnoreCase(conf.getConfigValue())) {

			Map<String,String> userdetails = consImpl.getUserDetails();

			// Display name and first name both come from first_name; a null map or a missing key
			// gives an empty string.
			String name=userdetails==null?"":userdetails.get("first_name")!=null?userdetails.get("first_name"):"";

			Accounts.getUserURI(zaid).addHeader(RESTConstants.HTTPHeader.DISABLE_MAIL, "true").POST(AccountsProto.Account.User.newBuilder().setAuthType("PORTAL").setRegistrationIpAddress(request.getRemoteAddr())
					.addUserEmail(AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(emailAddress)).setDisplayName(name)
					.setFirstName(name).setIdp(idp).build());

			AccountsProto.Account.User createdUser = (AccountsProto.Account.User) Accounts.setPath(new Object[]{Accounts.RESOURCE.ACCOUNT.table(), zaid,
					Accounts.RESOURCE.USER.table()+"."+Accounts.RESOURCE.USEREMAIL.table(), emailAddress}).GET();

			AccountsProto.Account.User.OpenId openId = AccountsProto.Account.User.OpenId.newBuilder().setEmailId(emailAddress).setOpenId(cosDet.getOpenId()).setIdp(idp).build();
			Accounts.getOpenIdURI(zaid, createdUser.getZuid()).POST(openId);

			Accounts.getUserEmailURI(zaid, createdUser.getZuid() , emailAddress).PUT(AccountsProto.Account.User.UserEmail.newBuilder().setIsVerified(true).build());

			return AuthenticationUtil.getUserWithSubResourceForClient(zaid, emailAddress, true);
		}else {
			throw new OAuthException(OAuthErrorCode.invalid_user);
		}
	}
	
	/**
	 * Looked up once and then kept in the domain field; with no account loaded, an empty zaid is
	 * passed.
	 */
	private String getDomain() {
		if (domain == null) {
			domain = ClientPortalUtil.getDomain(request,account!=null?account.getZaid():"");
		}
		return domain;
	}
	
	/**
	 * Reads the account's own client.<prefix>.clientid setting, for example
	 * client.google.clientid. When that is absent or the read fails, the global setting with the
	 * same key is used, and it defaults to an empty string. The account field must already be
	 * loaded.
	 */
	public String getClientID(String providerPrefix) {
		try {
			com.zoho.accounts.AccountsProto.Account.AccountConfiguration conf = com.zoho.accounts.Accounts
					.getAccountConfigurationURI(account.getZaid()	, "client."+providerPrefix+ ".clientid")
					.GET();
			 if (conf != null) {
					return conf.getConfigValue();
			}
		} catch (ResourceException e) {
			LOGGER.log(Level.WARNING, "Exception while getting custom conf",e);
		}
		return AccountsConfiguration.getConfiguration("client."+providerPrefix+ ".clientid", "");
	}

	/**
	 * Same lookup as getClientID, but for the clientsecret key.
	 */
	public String getClientSecret(String providerPrefix) {
		try {
			com.zoho.accounts.AccountsProto.Account.AccountConfiguration conf = com.zoho.accounts.Accounts
					.getAccountConfigurationURI(account.getZaid(), "client."+providerPrefix+ ".clientsecret")
					.GET();
			 if (conf != null) {
					return conf.getConfigValue();
			}
		} catch (ResourceException e) {
			LOGGER.log(Level.WARNING, "Exception while getting custom conf",e);
		}
		return AccountsConfiguration.getConfiguration("client."+providerPrefix+ ".clientsecret", "");
	}

	/**
	 * Unlike the client id and secret there is no global fallback: a missing setting or a failed
	 * read gives null.
	 */
	public String getScopes(String providerPrefix) {
		try {
			com.zoho.accounts.AccountsProto.Account.AccountConfiguration conf = com.zoho.accounts.Accounts
					.getAccountConfigurationURI(account.getZaid(), "client."+providerPrefix+ ".scopes")
					.GET();
			if (conf != null) {
				return conf.getConfigValue();
			}
		} catch (ResourceException e) {
			LOGGER.log(Level.WARNING, "Exception while getting custom conf",e);
			return null;
		}
		return null;
	}
	
	public String getState() {
		return state;
	}
	/**
	 * Worked example: provider GOOGLE with account zaid 123 gives domain + context +
	 * /accounts/extoauth/123/clientcallback. Provider ZOHO on a path without a portal segment
	 * gives domain + context + /accounts/extoauth/clientcallback. The first form needs the account
	 * loaded.
	 */
	public String getRedirectURL() {
		String providerName = request.getParameter("provider");
		String portal=getPortalID(request);
		return (portal !=null || (Util.isValid(providerName) && !providerName.equals("ZOHO")))
				? (ClientPortalUtil.getDomain(request, account != null ? account.getZaid() : "") + request.getContextPath() + "/accounts/extoauth/"
						+ account.getZaid() + "/clientcallback")
				: (ClientPortalUtil.getDomain(request, account != null ? account.getZaid() : "") + request.getContextPath()
						+ "/accounts/extoauth/clientcallback");	
	}

	/**
	 * Each constant gives its subclass name, the prefix used in configuration keys, the
	 * identity-provider database value, a scope delimiter and default scopes.
	 */
	public static enum ClientFederatedDetails {

		FACEBOOK(FacebookOAuthConsumer.class.getName(),"facebook",AccountsConstants.IdentityProvider.FACEBOOK.dbValue(), ",",new String[]{"email"}),
		GOOGLE(GoogleOAuthConsumer.class.getName(),"google",AccountsConstants.IdentityProvider.GOOGLE.dbValue(), " ", new String[]{"email,profile"}),
		ZOHO(ZohoOAuthConsumer.class.getName(),"zoho",AccountsConstants.IdentityProvider.ZOHO.dbValue(), ",", new String[]{"email,AAAServer.profile.READ"}),
		LINKEDIN(LinkedinOAuthConsumer.class.getName(),"linkedin",AccountsConstants.IdentityProvider.LINKEDIN.dbValue(), " ", new String[]{"r_liteprofile,r_emailaddress"}),
		AZURE(AzureOAuthConsumer.class.getName(),"azure",AccountsConstants.IdentityProvider.AZURE.dbValue(), " ", new String[]{"User.Read"});
		
		private String implementationClassName;
		private String providerPrefix="null";
		private int idp=-1;
		private String scopeDelimiter="";
		private String[] defaultScopes=null;
		
		ClientFederatedDetails(String className,String providerPrefx, int iDP,String delimiter,String[] defaultScopes) {
			try {
				implementationClassName = className;
				providerPrefix=providerPrefx;
				idp=iDP;
				scopeDelimiter=delimiter;
				this.defaultScopes=defaultScopes;
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception while getting initializing class conf",e);
			}
		}
		public String getProviderPrefix() {
			return providerPrefix;
		}

		public int getIDP() {
			return idp;
		}
		
		public String getScopeDelimiter() {
			return scopeDelimiter;
		}
		
		public String[] getDefaultScopes() {
			return defaultScopes;
		}

		/**
		 * Returns the constant with the given database value; -1 never matches, and an unknown
		 * value gives null.
		 */
		public static ClientFederatedDetails valueOfInt(int val) {
			  for (ClientFederatedDetails idp : ClientFederatedDetails.values()) {
			    if (val != -1 && idp.getIDP() ==val) {
			    	return idp;
			    }
			  }
			  return null;
			}
		
		/**
		 * Leaves the other fields at their defaults: prefix "null", idp -1, an empty delimiter and
		 * null scopes.
		 */
		ClientFederatedDetails(String className) {
			try {
				implementationClassName = className;
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception while getting initializing class conf",e);
			}
		}
		/**
		 * Creates the subclass through its public no-argument constructor and calls init before
		 * returning, so the handle methods have the request, response and idp set. A class that
		 * does not extend ClientOpenIDConsumer fails the cast.
		 */
		public ClientOpenIDConsumer getImplClass(HttpServletRequest req, HttpServletResponse resp,int idp) throws Exception {
			ClientOpenIDConsumer impl = (ClientOpenIDConsumer) Class.forName(implementationClassName).newInstance();
			impl.init(req, resp, idp);
			return impl;
		}
	}
	

	/**
	 * Details returned by getClientAccessToken. A null user means no user exists yet, and the
	 * handler then creates one; isEmailUser picks the branch taken in updateAndGetUser.
	 */
	public static class ClientFederatedConsumerDetails{

		private String emailAddress;
		private String openID;
		private User user;
		private boolean isEmailUser;
		private JSONObject idProviderResponse;

		public void setOpenId(String openid) {
			openID = openid;
		}

		public String getOpenId() {
			return openID;
		}
		
		public String getEmailAddress() {
			return emailAddress;
		}

		public void setEmailAddress(String email) {
			emailAddress = email;
		}
		
		public void setUser(User usr, boolean isemailUser) {
			user = usr;
			isEmailUser = isemailUser;
		}
		
		public User getUser() {
			return user;
		}

		public boolean getIsEmailUser() {
			return isEmailUser;
		}

		public void setIdProviderResponse(JSONObject jsonResponse) {
			this.idProviderResponse = jsonResponse;
		}

		public JSONObject getIdProviderResponse() {
			return this.idProviderResponse;
		}
		
	}

	/**
	 * Must run before any handle method; getImplClass calls it.
	 */
	public void init(HttpServletRequest req, HttpServletResponse resp, int identityProvider) {
		request = req;
		response = resp;
		idp = identityProvider;
	}
	
	public AuthenticationParams getParams() {
		return params;
	}
	
	public Account getAccount() {
		return account;
	}
	public int getIDP() {
		return idp;
	}
	// Portal id is the path segment between "extoauth/" and "/client", if any
	public static String getPortalID( HttpServletRequest req) {
		// Worked example: for /accounts/extoauth/123/clientcallback the start is 10 + 9 = 19 and
		// /client is at 22, so 123 is returned. For /accounts/extoauth/clientcallback, /client is
		// at 18, before the start, so null is returned. The gap must exceed 1, so a one-character
		// id also gives null.
		String account_uri=req.getRequestURI();
		int start_index=account_uri.indexOf("extoauth/")+9;
		int last_index=account_uri.lastIndexOf("/client");
		
		if(last_index-start_index > 1) {
			return account_uri.substring(start_index, last_index);
		}
		return null;
	}
}
