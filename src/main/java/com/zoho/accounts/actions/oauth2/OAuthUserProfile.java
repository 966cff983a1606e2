/*
 * Web endpoints for OAuth client management, profile lookup, mobile handshakes and cross-org
 * invitations. Each public instance method reads request parameters, checks the signed-in user
 * through IAMUtil, reads or changes stored records through OAuth2Util, OAuthResource or Accounts,
 * and writes a plain-text or JSON reply to the response instead of returning data. The org-admin
 * methods share one guard: the caller must be an org admin, and the client's creator must resolve
 * to the caller's ZAID before anything is read or changed. Two lazily compiled static patterns,
 * read from configuration and reset by clearOAuthTrustedUrlPattern, decide which redirect URLs are
 * accepted. Cross-org invitations take two calls: handleCrossOrgInvitation prepares the page, then
 * handleCrossOrgInvitationUserAction activates the token and marks the digest validated.
 */
package com.zoho.accounts.actions.oauth2;

import com.adventnet.iam.AppAccount;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OAuthToken;
import com.adventnet.iam.OAuthToken.ZIDType;
import com.adventnet.iam.Service;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAccount;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.RequestConstants.HEADER_NAME;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants.DigestType;
import com.zoho.accounts.AccountsConstants.TokenType;
import com.zoho.accounts.AccountsProto.Account.Digest;
import com.zoho.accounts.AccountsProto.Account.User.OAuthAllowedClients;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AuthHeaderManager;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthJavaScriptDomains;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL;
import com.zoho.accounts.OAuthResourceProto.OAuthMobileUserDevice;
import com.zoho.accounts.actions.ZohoActionSupport;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.OAuthException.OAuthErrorCode;
import com.zoho.accounts.internal.OAuthParams;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.oauth2.OAuth2Util.OAuthAppGroup;
import com.zoho.accounts.internal.oauth2.OAuthDBUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst.MobileDevicesType;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthClientType;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthRedirectType;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthRestrictedType;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.OAuthAPIRestProtoImpl;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public method is an endpoint that uses the inherited request and response fields; validate
 * is overridden to do nothing, so every method checks its own parameters.
 */
public class OAuthUserProfile extends ZohoActionSupport{
	
	private static final long serialVersionUID = 5639563837081919978L;

	private static final Logger LOGGER = Logger.getLogger(OAuthUserProfile.class.getName());
	
	@Override
	public void validate()
	{
	}
	
	/**
	 * Replies with JSON holding the current user's email, names and ZUID, or {"error":"Invalid
	 * User"} when no user is signed in.
	 */
	public void getProfileInfo() throws IOException
	{
		User user = IAMUtil.getCurrentUser();
		try{
			JSONObject jobj = new JSONObject();
			if(user != null)
			{
				jobj.put("Email", user.getPrimaryEmail());
				jobj.put("First_Name", user.getFirstName());
				jobj.put("Last_Name", user.getLastName());
				jobj.put("Display_Name", user.getDisplayName());
				jobj.put("ZUID", user.getZUID());				
			}
			else
				jobj.put("error", "Invalid User");
			response.setContentType("application/json");
			response.getWriter().write(jobj.toString());
		}
		catch(JSONException e)
		{
			// A JSONException while building the object falls back to the plain text "Error User";
			// in that case the content type set above has not been applied yet.
			response.getWriter().write("Error User");
		}
	}
	
	/**
	 * Creates an OAuth client owned by the current user, with its scope fixed to "email". The
	 * reply is plain text, "success_<client_zid>_<client_id>_<client_secret>" (for example
	 * "success_12_ab_xy"), or an "error__..." string. For an OAuthException, the reply is the
	 * exception message.
	 */
	public void createOAuthClient() throws IOException, JSONException
	{
		String restricted_type = request.getParameter("restricted_type");
		String client_type = request.getParameter("client_type");
		String client_domain = request.getParameter("client_domain");
		String client_redirect_uri = request.getParameter("client_redirect_uri");
		String client_name = request.getParameter("client_name");
		String[] client_js_domain = null;
		
		try
		{	
			
			if(!Util.isValid(client_name)) //keep the mandatory parameter check top always
			{
				response.getWriter().print("error__invalid_client_name");
				return;
			}
			
			// The client type defaults to an external user client. "JS" is matched ignoring case
			// and also brings in the JS domains, while "MOBILE" must match exactly, so "mobile"
			// still gives an external user client.
			int cType = OAuthConstants.OAuthClientType.EXTERNA_USER.getType();
			if(client_type.equalsIgnoreCase("JS"))
			{
				cType = OAuthConstants.OAuthClientType.EXTERNAL_CLIENTOAUTH.getType();
				client_js_domain = request.getParameterValues("client_js_domain");
			}
			else if(client_type.equals("MOBILE"))
			{
				cType = OAuthConstants.OAuthClientType.EXTERNA_MOBILE.getType();
			}
			
			// restricted_type must be numeric; a NumberFormatException is not caught here and
			// leaves the method.
			int restricted = Integer.parseInt(restricted_type);
			// The owner is the caller's ZUID as a string, and the caller's remote address and
			// User-Agent are passed along with the new client.
			JSONObject resp =  OAuth2Util.createOAuthClient(OAuthAppGroup.OAUTH_SPACE.getOAuthAppGroupID(),
					IAMUtil.getCurrentUser().getZUID()+"", client_name, client_domain, client_redirect_uri, null, 
					new OAuthParams(request).setScopes(new String[] {"email"}), client_js_domain,cType, restricted,
					request.getRemoteAddr(), request.getHeader("User-Agent"));
			String clientId = resp.getString("client_id");
			String clientZid = resp.getString("client_zid");
			String clientSecret = resp.getString("client_secret");
			response.getWriter().print("success_"+clientZid+"_"+clientId+"_"+clientSecret);
		}
		catch(ResourceException e)
		{
			LOGGER.log(Level.WARNING, "Exception while creating oauth client Resource Exception", e);
			response.getWriter().println("error__client_creation_exception");
		}
		catch(OAuthException e)
		{
			LOGGER.log(Level.WARNING, "Exception while creating oauth client OauthException", e);
			response.getWriter().println(e.getMessage());
		}
	}

	/**
	 * Lets an org admin grant a restricted org client to users of the same org. Replies with JSON
	 * keyed by each zuid ("success" or "error_invalid_zuid"), or a single "error" key when a guard
	 * fails.
	 */
	public void addRestrictedClientToUser() throws JSONException, IOException
	{
		
		String client_zid = request.getParameter("client_zid");
		String[] zuidArray = request.getParameterValues("zuid");
		JSONObject resp = new JSONObject();
		try
		{
			if(IAMUtil.getCurrentUser() != null && IAMUtil.getCurrentUser().isOrgAdmin())
			{
				if((Util.isValid(zuidArray)) && Util.isValid(client_zid))
				{
					OAuthClient client =  OAuth2Util.getClientfromClientZID(client_zid);
					// getCreatedBy holds the creator's ZUID. The creator's ZAID must equal the
					// caller's ZAID, compared ignoring case, so an admin can only touch clients
					// created inside their own org.
					if(client != null && IAMUtil.getCurrentUser().getZaid().equalsIgnoreCase(Util.USERAPI.getZAIDFromZUID(client.getCreatedBy())))
					{
						
						// Only clients stored as restricted_org_client can be granted this way;
						// any other client gets client_not_restricted, and nothing is written.
						if(client.getIsRestricted() == OAuthRestrictedType.restricted_org_client.getType())
						{
							for(String zuid : zuidArray)
							{
								String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
								
								// A zuid that cannot be resolved, or that belongs to another org,
								// is reported per user and skipped, and the loop continues.
								if(zaid != null && zaid.equalsIgnoreCase(IAMUtil.getCurrentUser().getZaid()))
								{
									OAuthAllowedClients allowedClient = OAuthAllowedClients.newBuilder()
										  .setAllowedClientZid(client_zid).build();
										 // The record address is built from the user's zaid, the
										 // zuid and client_zid. Each grant is written on its own,
										 // so if a later zuid throws a ResourceException, the
										 // earlier grants stay stored.
										 Accounts.getOAuthAllowedClientsURI(zaid, zuid, client_zid).POSTONPUT(allowedClient);
										 resp.put(zuid, "success");
								}
								
								else
								{
									resp.put(zuid, "error_invalid_zuid");
								}
								
							}
						}
						
						else
						{
							resp.put("error", "client_not_restricted");
						}
					}
					else
						resp.put("error", "client_created_org_mismatch");
				}
				else
					resp.put("error", "invalid_request");				
			}
			else
				resp.put("error", "user_not_admin");
		}
		catch(IAMException e)
		{
			LOGGER.log(Level.WARNING, "Error while fetching resource", e);
			// An IAMException or ResourceException adds an "error" key next to any per-user
			// results already put into resp.
			resp.put("error", e.getErrorCodeObj().getErrorCode());
		}
		catch(ResourceException e)
		{
			LOGGER.log(Level.WARNING, "Error while adding ",e);
			resp.put("error","general_error");
		}
		
		response.getWriter().println(resp.toString());
		
	}
	
	/**
	 * Removes a client grant from listed users, with the same admin and creator-org guards as
	 * addRestrictedClientToUser. It does not check the restricted type, and each zuid only needs a
	 * resolvable ZAID, which is then used in the delete address.
	 */
	public void removeRestrictedClient() throws JSONException, IOException
	{
		String client_zid = request.getParameter("client_zid");
		String[] zuidArray = request.getParameterValues("zuid");
		JSONObject resp = new JSONObject();
		try
		{
			if(IAMUtil.getCurrentUser() != null && IAMUtil.getCurrentUser().isOrgAdmin())
			{
				if((Util.isValid(zuidArray)) && Util.isValid(client_zid))
				{
					OAuthClient client =  OAuth2Util.getClientfromClientZID(client_zid);
					if(client != null && IAMUtil.getCurrentUser().getZaid().equalsIgnoreCase(Util.USERAPI.getZAIDFromZUID(client.getCreatedBy())))
					{
							
							for(String zuid : zuidArray)
							{
								String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
								
								if(zaid != null)
								{
									Accounts.getOAuthAllowedClientsURI(zaid, zuid, client_zid).DELETE();
									resp.put(zuid, "success");
								}
								
								else
								{
									// The per-user error value here is "invalid_zuid", unlike
									// "error_invalid_zuid" in addRestrictedClientToUser.
									resp.put(zuid, "invalid_zuid");
								}
								
							}
					}
					else
						resp.put("error", "client_created_org_mismatch");
				}
				else
					resp.put("error", "invalid_request");				
			}
			else
				resp.put("error", "user_not_admin");
		}
		catch(IAMException e)
		{
			LOGGER.log(Level.WARNING, "Error while fetching resource", e);
			resp.put("error", e.getErrorCodeObj().getErrorCode());
		}
		catch(ResourceException e)
		{
			LOGGER.log(Level.WARNING, "Error while adding ",e);
			resp.put("error","general_error");
		}
		
		response.getWriter().println(resp.toString());
	}
	
	/**
	 * Returns the id, name and created time for each requested client zid, as one JSON object
	 * keyed by zid, for clients created in the admin's own org.
	 */
	public void getClientDetails() throws IAMException, JSONException, IOException
	{
		String[] clientZids = request.getParameterValues("client_zid");
		JSONObject resp = new JSONObject();
		if(IAMUtil.getCurrentUser() != null && IAMUtil.getCurrentUser().isOrgAdmin())
		{
			if(Util.isValid(clientZids))
			{
				for(String cZid : clientZids)
				{
					JSONObject thisClient = new JSONObject();
					try
					{
						OAuthClient client = OAuth2Util.getClientfromClientZID(cZid);
						if(client != null && IAMUtil.getCurrentUser().getZaid().equalsIgnoreCase(Util.USERAPI.getZAIDFromZUID(client.getCreatedBy())))
						{
							thisClient.put("client_id", client.getClientId());
							thisClient.put("client_name", client.getClientName());
							thisClient.put("created_time", client.getCreatedTime());
						}
						else
							thisClient.put("error", "client_created_org_mismatch");
					}
					catch(IAMException e)
					{
						// An IAMException while loading one client only marks that entry as
						// Invalid_Client; the remaining zids are still processed.
						thisClient.put("error", "Invalid_Client");
					}
					resp.put(cZid, thisClient);
				}
			}
			else
				resp.put("error", "invalid_request");
		}
		else
			resp.put("error", "user_not_admin");
		
		response.setContentType("application/json");
		response.getWriter().println(resp.toString());
	}
	
	/**
	 * Changes where an admin's client may redirect. When client_type is missing it is 0, which
	 * replaces the single redirect URL; 1 adds a JavaScript domain. Any other number passes every
	 * check but writes nothing and replies with an empty JSON object.
	 */
	public void addRedirectUrl() throws JSONException, IOException
	{
		String clientZid = request.getParameter("client_zid");
		String uri = request.getParameter("uri");
		int client_type = request.getParameter("client_type") != null ?  Integer.parseInt(request.getParameter("client_type")) : 0 ;
		JSONObject resp = new JSONObject();
		if(IAMUtil.getCurrentUser() != null && IAMUtil.getCurrentUser().isOrgAdmin())
		{
			if(Util.isValid(clientZid))
			{
				try
				{
					OAuthClient client = OAuth2Util.getClientfromClientZID(clientZid);
					if(client != null && IAMUtil.getCurrentUser().getZaid().equalsIgnoreCase(Util.USERAPI.getZAIDFromZUID(client.getCreatedBy())))
					{
						// A null uri, or one whose host fails the trusted-domain pattern, gets
						// domain_mismatch.
						if(uri != null && isDomainNameMatches(uri)){
							if(client_type == 0){
								List<OAuthRedirectURL> redirectUrls = client.getOAuthRedirectURLList();
								// Replacement needs exactly one stored URL. The existing record is
								// addressed by its stored permalink and overwritten with the new
								// URL; zero or two stored URLs give
								// more_than_one_redirecturl_configured.
								if(redirectUrls.size() == 1){
									OAuthResource.getOAuthRedirectURLURI(client.getParent().getOauthAppGroupId(), client.getClientId(), redirectUrls.get(0).getRedirectUrlApl())
									.POSTONPUT(OAuthRedirectURL.newBuilder().setRedirectUrl(uri).build());
									resp.put("success", uri);
								}else{
									resp.put("error", "more_than_one_redirecturl_configured");
								}
							}else if(client_type == 1){
								// The domain record is addressed by the permalink computed from
								// the uri itself, so the record's key is derived from its value.
								OAuthResource.getOAuthJavaScriptDomainsURI(client.getParent().getOauthAppGroupId(), client.getClientId(), AccountsUtil.computeAutoPermaLink(uri))
								.POSTONPUT(OAuthJavaScriptDomains.newBuilder().setDomain(uri).build());
								resp.put("success", uri);
							}
						}else{
							resp.put("error", "domain_mismatch");
						}
					}
					else
						resp.put("error", "client_created_org_mismatch");
				}
				catch(IAMException e){
					LOGGER.log(Level.WARNING, "Exception while updating redirect url", e);
					resp.put("error","general_error");
				}
				catch(ResourceException e){
					LOGGER.log(Level.WARNING, "Exception while updating redirect url", e);
					resp.put("error","general_error");
				}
			}
			else
				resp.put("error", "invalid_request");
		}else
			resp.put("error", "user_not_admin");
		
		response.setContentType("application/json");
		response.getWriter().println(resp.toString());
	}
	
	
	/**
	 * Trusted redirect host pattern. It is null until first use and compiled once from the
	 * "oauth.trusted.redirecturl.pattern" setting. Being static, it is shared by every instance.
	 */
	public static Pattern trustedRedirectURLDomainPattern = null;
	
	/**
	 * Mobile URL scheme pattern. It is null until first use and compiled from the
	 * "oauth.url.schema.pattern" setting; it is also static and shared.
	 */
	public static Pattern mobileAppURLSchemaPattern = null;
	
	/**
	 * Takes the host from the URL with IAMUtil.getDomain and requires the whole host to match,
	 * because matches() is used rather than find(). The built-in default accepts one fixed domain
	 * or any subdomain of it.
	 */
	public static boolean isDomainNameMatches(String url)
	{
		
		if(trustedRedirectURLDomainPattern == null)
		{
			String str = ".*\\.zoho\\.com|zoho\\.com";
			
			// Configuration is read only when the field is null, so a changed setting takes effect
			// only after clearOAuthTrustedUrlPattern resets the field.
			str = AccountsConfiguration.getConfiguration("oauth.trusted.redirecturl.pattern",str);
			
			trustedRedirectURLDomainPattern = Pattern.compile(str);
		}
		
		String domain = IAMUtil.getDomain(url);
		
		return trustedRedirectURLDomainPattern.matcher(domain).matches();
	}
	
	public static boolean isURLSchemaPatternMatches(String url)
	{
		
		if(mobileAppURLSchemaPattern == null)
		{
			String str = "[A-Za-z0-9.]+(:\\/\\/)";
			
			str = AccountsConfiguration.getConfiguration("oauth.url.schema.pattern",str);
			
			mobileAppURLSchemaPattern = Pattern.compile(str);
		}
		
		return mobileAppURLSchemaPattern.matcher(url).matches();
	}
	
	/**
	 * Resets both cached patterns, so the next check reads configuration again and recompiles.
	 */
	public static void clearOAuthTrustedUrlPattern(){
		
		trustedRedirectURLDomainPattern = null;
		mobileAppURLSchemaPattern = null;
	}
	
	/**
	 * Creates a normal, unrestricted client for the current user with the placeholder name "TO BE
	 * NAMED", a fixed domain and no redirect URL. It replies "success_<client_zid>" or
	 * "error__<code>".
	 */
	public void createExtForIntOAuthClient() throws IOException
	{
		User user = IAMUtil.getCurrentUser();
		String resp="";
		try{
			String client_type = request.getParameter("client_type");
			OAuthConstants.OAuthClientType type = OAuthConstants.OAuthClientType.EXTERNAL_INTERNAL_PURPOSE_CLIENT;
			// The type defaults to EXTERNAL_INTERNAL_PURPOSE_CLIENT; a numeric client_type is
			// mapped through OAuthClientType.getClienType instead.
			if(Util.isValid(client_type)){
				
				type = OAuthClientType.getClienType(Integer.parseInt(client_type));
			}
			
			JSONObject client =  OAuth2Util.createOAuthClient(OAuthAppGroup.OAUTH_SPACE.getOAuthAppGroupID(),
					String.valueOf(user.getZUID()), "TO BE NAMED", "zoho.com", null, null, 
						new OAuthParams(request), null,type.getType(), 
							OAuthRestrictedType.normal_client.getType(), request.getRemoteAddr(), 
								request.getHeader("User-Agent"));
			String clientZid = client.getString("client_zid");
			resp = "success_"+clientZid;
		}
		catch(OAuthException e)
		{
			LOGGER.log(Level.SEVERE, "Exception while creating oauth client ", e);
			resp = "error__"+e.getErrorCode();
		} 
		catch (ResourceException e) 
		{
			LOGGER.log(Level.SEVERE, "Exception while creating oauth client ", e);
			resp = "error__general_error";
			
		} 
		
		response.getWriter().println(resp.toString());
	}
	
	/**
	 * Lets the creator of a client set its name and add a redirect URL, then replies with the
	 * client id, the secret and the first stored redirect URL. Failures become JSON holding the
	 * exception name and code, plus the description for IAMException.
	 */
	public void updateAndGetOAuthClientDetails() throws IOException
	{
		User user = IAMUtil.getCurrentUser();
		String clientZid = request.getParameter("client_zid");
		String clientName = request.getParameter("client_name");
		String redirectUrl = request.getParameter("redirect_uri");
		JSONObject resp = new JSONObject();
		
		try{
			if(!Util.isValid(clientZid))
			{
				throw new IAMException(IAMErrorCode.Z103);
			}
			
			OAuthClient client = OAuth2Util.getClientfromClientZID(clientZid);
			if(client == null)
			{
				throw new OAuthException(OAuthErrorCode.invalid_client);
				
			}
			// Ownership is checked before any type rule: the stored creator must equal the
			// caller's ZUID as a string, otherwise U108.
			if(!client.getCreatedBy().equals(String.valueOf(user.getZUID())))
			{
				throw new IAMException(IAMException.IAMErrorCode.U108);
			}
			switch (OAuthClientType.getClienType(client.getClientType())) 
			{
			case EXTERNAL_INTERNAL_PURPOSE_CLIENT:
				
				// A purpose client is accepted only while it has no modified time recorded;
				// otherwise the call fails with Z102.
				if(client.hasModifiedTime())
				{
					throw new IAMException(IAMErrorCode.Z102);
				}
				// For a purpose client, the redirect_uri host must pass the trusted-domain
				// pattern.
				if(!isDomainNameMatches(redirectUrl))
				{
					throw new IAMException(IAMErrorCode.AT103);
				}
				break;
				
			case EXTERNA_MOBILE:
				// For mobile clients the redirect URL is optional, but if given it must match the
				// scheme pattern.
				if(redirectUrl != null){
					if(!isURLSchemaPatternMatches(redirectUrl))
					{
						throw new IAMException(IAMErrorCode.AT103);
					}
				}
				break;
				
			case EXTERNAL_ORG:
				if(!user.getZuid().equals(client.getCreatedBy()))
				{
					throw new OAuthException(OAuthErrorCode.invalid_user);
				}
				break;
				
			// Client types not listed above are refused with OA108.
			default:
				LOGGER.log(Level.WARNING, "client Zid passed ", clientZid);
				throw new IAMException(IAMException.IAMErrorCode.OA108);
			}
			
			// A name is checked against the allowed name pattern only when the parameter is
			// present.
			if(clientName != null){
				if(!OAuth2Util.checkClientNamePattern(clientName))
				{
					throw new OAuthException(OAuthException.OAuthErrorCode.client_name_not_supported);
				}
			}
		
			if(Util.isValid(clientName))
			{
				// The PUT sends a client holding only the new name.
				OAuthClient clientBuilder = OAuthClient.newBuilder()
						.setClientName(clientName)
						.build();
				RestProtoUtil.PUT(OAuthResource.getOAuthClientURI(client.getParent().getOauthAppGroupId(), client.getClientId()),clientBuilder);
			}
			
			if(Util.isValid(redirectUrl))
			{
				// The URL is added as a new SERVER-type redirect record through POST, not written
				// over an existing one.
				OAuthRedirectURL redUrl = OAuthRedirectURL.newBuilder()
						.setRedirectUrl(redirectUrl)
						.setRedirectUrlType(OAuthRedirectType.SERVER.getValue())
						.build();
				RestProtoUtil.POST(OAuthResource.getOAuthRedirectURLURI(client.getParent().getOauthAppGroupId(), client.getClientId()),redUrl);
			}
			
			// These values come from the client loaded before the writes above. So redirect_url is
			// the first URL stored before this call, not the one just added.
			resp.put("client_id", client.getClientId());
			resp.put("client_secret", client.getClientSecret());
			if((client.getOAuthRedirectURLList() != null) && !client.getOAuthRedirectURLList().isEmpty())
			{
				resp.put("redirect_url", client.getOAuthRedirectURL(0).getRedirectUrl());
			}
			
		}
		catch(IAMException e)
		{
			resp.put("exception", e.getClass().getSimpleName());
			resp.put("code", e.getErrorCodeObj().getErrorCode());
			resp.put("cause", e.getErrorDescription());
		}
		catch(OAuthException e)
		{
			resp.put("exception", e.getClass().getSimpleName());
			resp.put("code", e.getErrorCode());
		}
		
		response.setContentType("application/json");
		response.getWriter().println(resp.toString());
	}
	
	/**
	 * Turns a valid access token from the Authorization header into a short-lived handshake token.
	 * The token's own client must own the given redirect URL and be allowed for client_zid. The
	 * reply is {"handShakeId": token} or JSON describing the error.
	 */
	public void generateHandShakeId() throws IOException
	{
		String clientZid = request.getParameter("client_zid");
		
		String redirectUrl = request.getParameter("redirect_url");
		
		JSONObject resp = new JSONObject();
		AuthHeader authHeader = AuthHeaderManager.initFromAuthorizationHeaderForAPI(request);
		String oauthtoken = null;
		if(authHeader != null)
		{
			oauthtoken = authHeader.getAuthtoken();
		}
		if(Util.isValid(oauthtoken))
		{
			try
			{
				// The stored access token is looked up by the hash of the raw token, within the
				// app group derived from that token.
				OAuthAccessToken accToken = 
						OAuthResource.getOAuthAccessTokenURI(OAuth2Util.getOAuthGroupForRefreshToken(oauthtoken), 
								"_@DOUBLE_SLASH@", OAuth2Util.getTokenHash(oauthtoken, false)).GET();
				if(accToken != null)
				{
					List<String> allowedClientIds = OAuth2Util.getAllowedClients(clientZid, true);
					
					// This fetches the access token's client only if it has a redirect URL whose
					// permalink equals the one computed from redirect_url; otherwise the result is
					// null and the call fails with invalid_redirect_uri.
					OAuthClient mobileClient = (OAuthClient) OAuthResource.getOAuthClientURI(accToken.getParent().getOauthAppGroupId(), accToken.getParent().getClientId())
			    			.getQueryString().addSubResource(OAuthResource.RESOURCE.OAUTHREDIRECTURL.table(), 
								new Criteria(OAuthResource.RESOURCE.OAUTHREDIRECTURL.REDIRECT_URL_APL,AccountsUtil.computeAutoPermaLink(redirectUrl))).build().GET();
					if(mobileClient == null)
					{
						throw new OAuthException(OAuthException.OAuthErrorCode.invalid_redirect_uri);
					}
					String mobileClientZid = mobileClient.getClientZid();
					// If no allowed list exists for client_zid, or the list lacks the mobile
					// client's zid, the call fails with OA113.
					if((allowedClientIds == null) || !allowedClientIds.contains(mobileClientZid))
					{
						throw new IAMException(IAMException.IAMErrorCode.OA113); //No i18n
					}
					User user = Util.USERAPI.getUserFromZUID(accToken.getUserZid());
					
					
					
					String deviceVerifyToken = request.getParameter("device_verify_token");
					
					// When deviceType is missing, 0 is mapped to a device type.
					int deviceType = request.getParameter("deviceType") !=null ? Integer.parseInt(request.getParameter("deviceType")) : 0;
					String appid = request.getParameter("appid");
					
					
					MobileDevicesType type = MobileDevicesType.getDeviceType(deviceType);
					// The verification result is only recorded in the temporary data below; a
					// false result does not stop the handshake.
					boolean isDeviceVerified = OAuthMobileAction.verifyDeviceToken(deviceVerifyToken, type, accToken.getParent().getClientId(), "com.zoho.allapps."+appid, "PRD");
					
					JSONObject jsonUserTempData = new JSONObject();
					jsonUserTempData.put("isDeviceVerified", isDeviceVerified);
					jsonUserTempData.put("client_zid", clientZid);
					jsonUserTempData.put("redirect_uri", redirectUrl);
					
					// service_name is added only when app details exist for the mobile client's
					// id.
					if(OAuthMobileSSOUtil.getAppDetails(mobileClient.getClientId()) != null)
					{
						jsonUserTempData.put("service_name", OAuthMobileSSOUtil.getAppDetails(mobileClient.getClientId()).getAppService());
					}
					
					
					// The temporary token is tied to the token owner's ZAID and ZUID, carries the
					// JSON above, and is given a lifetime argument of 300.
					String token = CSPersistenceAPIImpl.generateTempToken(request, user.getZaid(), user.getZuid(), jsonUserTempData.toString(), true, 300L, TokenType.actrefToken.name());
					resp.put("handShakeId", token);
					// The success reply is printed here, and the method returns before the content
					// type below is set.
					response.getOutputStream().print(resp.toString());
					return;
				}
				else
				{
					// An access token that is not found is reported the same way as a missing
					// header token, as invalid_code.
					resp.put("exception", OAuthException.class.getName());
					resp.put("code", OAuthException.OAuthErrorCode.invalid_code.name());
					resp.put("cause", OAuthException.OAuthErrorCode.invalid_code.name());
				}
			}
			catch(IAMException e){
				
				LOGGER.log(Level.INFO, "Exception while creating handshakeId ", e);
				resp.put("exception", e.getClass().getSimpleName());
				resp.put("code", e.getErrorCodeObj().getErrorCode());
				resp.put("cause", e.getErrorDescription());
			}
			catch(ResourceException e){
				LOGGER.log(Level.SEVERE, "Exception while creating handshakeId ", e);
				resp.put("exception", e.getClass().getSimpleName());
				resp.put("code", e.getErrorCodeObj().getErrorCode());
				resp.put("cause", e.getErrorMessage());
			}
			catch(OAuthException e)
			{
				resp.put("exception", e.getClass().getSimpleName());
				resp.put("code", e.getErrorCode().getDescription());
				resp.put("cause", e.getErrorCode().getDescription());
			}
		}
		else
		{
			resp.put("exception", OAuthException.class.getName());
			resp.put("code", OAuthException.OAuthErrorCode.invalid_code.name());
			resp.put("cause", OAuthException.OAuthErrorCode.invalid_code.name());
		}
		response.setContentType("application/json");
		response.getOutputStream().print(resp.toString());
	}
	
	/**
	 * First step of a cross-org or cross-user invitation. It loads the digest, checks it is for
	 * the current user, works out which orgs the user may pick, and asks the integrating service
	 * which of them apply. It stores the results with setValue for the view and returns "success"
	 * or "error".
	 */
	public String handleCrossOrgInvitation(){
		String digestValue = request.getParameter("DIGEST");
		String zidtype = request.getParameter("zidType");
		try{
			// zidType defaults to SERVICEORG when absent. SERVICEORG and APPACCOUNT read org
			// invitation digests, USER reads user invitation digests, and any other value fails
			// with invalid_grant.
			ZIDType zidType = zidtype != null ? OAuthToken.ZIDType.getzidType(Integer.parseInt(zidtype)) : ZIDType.SERVICEORG;
			Digest digest = null;
			switch(zidType){
			
				case SERVICEORG : 
				case APPACCOUNT : 
					digest = com.zoho.accounts.internal.util.Util.getDigest(digestValue, new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE, DigestType.CROSS_ORG_OAUTH_INVITATION));
					break;
					
				case USER 	    : 
					digest =  com.zoho.accounts.internal.util.Util.getDigest(digestValue, new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE, DigestType.CROSS_USER_OAUTH_INVITATION));
					break;
					
				default 		: 
					LOGGER.log(Level.SEVERE, "Invalid zidType passed through digest request {0}", zidtype);
					throw new OAuthException(OAuthException.OAuthErrorCode.invalid_grant);
			}
			
			if(digest != null){
				// A digest that has already been used is shown as already_verified rather than
				// processed again.
				if(digest.getIsValidated())
				{
					setValue("oauthExp", new OAuthException(OAuthException.OAuthErrorCode.already_verified));
					return "error";
				}
				long zuid = digest.getZid()!= null ? Long.parseLong(digest.getZid()) : null ;
				if(IAMUtil.getCurrentUser().getZUID() != zuid)
				{
					// Before failing, the intended recipient's contact email is stored, so the
					// error view can name the account that should open the link.
					setValue("forEmail", Util.USERAPI.getUser(zuid).getContactEmail());
					throw new OAuthException(OAuthException.OAuthErrorCode.invalid_user);
				}
				
				String argsData = digest.getArgsData();
				
				String remoteService = digest.getServiceUrl();
				
				JSONObject orgDetails = new JSONObject(argsData);
				long invitedUserZuid = orgDetails.getLong("inviteduser");
				User user = Util.USERAPI.getUser(invitedUserZuid);
				String clientDescription = orgDetails.getString("clientDescription");
				String integrationService = orgDetails.getString("integrationService");
				int soidType = orgDetails.optInt("soidType");
				
				// From here on, zidType comes from the digest's own data, not the request. Without
				// that key it is NONE, which matches no case below, so isOrg stays false.
				zidType = orgDetails.has("zidType") ? OAuthToken.ZIDType.getzidType(orgDetails.getInt("zidType")) : OAuthToken.ZIDType.NONE;
				boolean isOrg = false;
			
				Map<String, JSONObject> userOrgs = new HashMap<String, JSONObject>();
				JSONArray avalableOrgs = new JSONArray();
				
				
				switch(zidType){
				
				case SERVICEORG:
					List<ServiceOrg> sOrgs = Util.serviceOrgAPI.getServiceOrgs(soidType, IAMUtil.getCurrentUser().getZUID());
					if(sOrgs != null){
						JSONObject thisOrg ;
						for(ServiceOrg sOrg : sOrgs){
							// Service orgs are kept only if the user is authorized on them. App
							// accounts below are taken as listed.
							if (!OAuthAPIRestProtoImpl.isUserAuthorized(zidType, soidType, sOrg.getZSOID(), IAMUtil.getCurrentUser().getZUID(), true)) {
							
								continue;
							}
							thisOrg = new JSONObject();
							thisOrg.put("orgName", sOrg.getOrgName());
							thisOrg.put("orgId", String.valueOf(sOrg.getZSOID()));
							thisOrg.put("description", sOrg.getDescription());
							userOrgs.put(String.valueOf(sOrg.getZSOID()), thisOrg);
							avalableOrgs.put(String.valueOf(sOrg.getZSOID()));
						}
					}
					isOrg = true;
					break;
				case APPACCOUNT:
					List<AppAccount> appAccounts = Util.appAccountVOAPI.getAppAccounts(soidType, IAMUtil.getCurrentUser().getZUID());
					if(appAccounts != null){
						JSONObject thisOrg ;
						for(AppAccount appAccount : appAccounts){
							thisOrg = new JSONObject();
							thisOrg.put("orgName", appAccount.getScreenName());
							thisOrg.put("orgId", appAccount.getZaaid());
							thisOrg.put("description", appAccount.getDescription());
							userOrgs.put(appAccount.getZaaid(), thisOrg);
							avalableOrgs.put(appAccount.getZaaid());
						}
					}
					isOrg = true;
					break;
				case USER:
					Service service = Util.SERVICEAPI.getService(integrationService);
					UserAccount ua = Util.USERAPI.getAccount(IAMUtil.getCurrentUser().getZUID(), service.getServiceId());
					// A USER invitation needs the current user's account for the integration
					// service to be enabled.
					if(!ua.isEnabled()){
						throw new OAuthException(OAuthException.OAuthErrorCode.inactive_user);
					}
					break;
				}
				
				// For org invitations, finding no eligible org ends with no_org.
				if(isOrg && (userOrgs.size() == 0)){
						throw new OAuthException(OAuthException.OAuthErrorCode.no_org);
				}
				
				Service intservice = Util.SERVICEAPI.getService(integrationService);
				
				String url = intservice.getWebUrl() + "/internal/handleCrossOrgOAuth";
				
				JSONObject jobj = new JSONObject();
				jobj.put("action", 0);
				jobj.put("zuid", String.valueOf(zuid));
				jobj.put("orgs" , avalableOrgs);
				jobj.put("serviceName", remoteService);
				Map<String, String> headers = new HashMap<String, String>();
				// The request carries a system signature and the current user's ticket. The reply
				// is expected to be a JSON array of org ids.
				headers.put(HEADER_NAME.SYSTEM_AUTHORIZATION.getValue(), "SystemAuth " + SecurityUtil.sign());
				headers.put("Authorization", "Zoho-Ticket "+IAMUtil.getCurrentTicket());
				String resp = CSUtil.connectAndPost(url, "details="+jobj.toString(), request.getRemoteAddr(), headers);
				// A literal "error" reply becomes general_error. Any other reply that is not a
				// JSON array makes the parse below throw, which the generic catch also turns into
				// general_error.
				if(Util.isValid(resp) && "error".equalsIgnoreCase(resp))
				{
					LOGGER.log(Level.WARNING,"response received is {0}",resp);
					throw new OAuthException(OAuthException.OAuthErrorCode.general_error);
				}
				JSONArray respOrgs = new JSONArray(resp);
				JSONArray availableOrgs = new JSONArray();
				Service remService = Util.SERVICEAPI.getService(remoteService);
				// When no org applies, the token is activated with the same false flag that
				// handleCrossOrgInvitationUserAction uses when the user does not accept. The
				// digest is then marked validated. Failures here are only logged, and the page
				// still renders with an empty org list.
				if(respOrgs.length() == 0)
				{
					try
					{
						String callBackUrl = remService.getWebUrl() + "/internal/handleCrossOrgOAuth";
						OAuth2Util.activateToken(request, orgDetails.getString("refreshToken"), 
									orgDetails.getString("handshakeId"), callBackUrl, false,false);
						Accounts.getDigestURI("system", digest.getDigest())
						.PUT(Digest.newBuilder().setIsValidated(true).build());
					}
					catch(Exception e)
					{
						LOGGER.log(Level.SEVERE, "Exception while sending call back to service ", e);
					}
					
				}
				
				for(int i=0; i < respOrgs.length(); i++)
				{
					// userOrgs is keyed by the org id as a String, so each id in the reply must be
					// a string matching one offered. An unknown id fails with general_error.
					JSONObject org = userOrgs.get(respOrgs.get(i));
					if(!Util.isValid(org))
					{
						LOGGER.log(Level.WARNING, "org id sent is not present in map {0}", org);
						throw new OAuthException(OAuthException.OAuthErrorCode.general_error);
					}
					availableOrgs.put(org);
				}
				
				setValue("userOrgs", availableOrgs);
				setValue("clientDescription", clientDescription);
				setValue("invitedUserEmail", user.getContactEmail());
				setValue("invitedUserName", user.getDisplayName());
				setValue("serviceName", intservice.getDisplayName());
				setValue("digest", digestValue);
				setValue("remoteService", remService.getDisplayName());
				setValue("isOrg", isOrg);
				return "success";
			}else{
				// A missing digest falls through to the general error below, which is stored under
				// "error" rather than "oauthExp".
				LOGGER.log(Level.WARNING, "invalid_digest");
			}
		}catch(OAuthException e){
			setValue("oauthExp", e);
			return "error";
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception while getting user digest ",e);
		}
		
		setValue("error", new OAuthException(OAuthException.OAuthErrorCode.general_error));
		return "error";
	}
	
	/**
	 * Second step of an invitation: the user accepts or declines. On acceptance it activates the
	 * token for the chosen org, or for the user; otherwise it activates with the false flag. It
	 * then marks the digest validated and replies with success and the IAM URL. A missing digest
	 * gives an empty JSON object.
	 */
	public void handleCrossOrgInvitationUserAction() throws IOException{
		
		String digestValue = request.getParameter("DIGEST");
		String orgId = request.getParameter("id");
		String isOrg = request.getParameter("isOrg");
		JSONObject respJson = new JSONObject();
		try{
			
			Digest digest = null;
			
			// The isOrg value from the first step's view picks which digest type to load.
			if("true".equalsIgnoreCase(isOrg)){
				digest = com.zoho.accounts.internal.util.Util.getDigest(digestValue, new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE, DigestType.CROSS_ORG_OAUTH_INVITATION));
			}else{
				digest = com.zoho.accounts.internal.util.Util.getDigest(digestValue, new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE, DigestType.CROSS_USER_OAUTH_INVITATION));
			}
				
			if(digest != null){
				if(digest.getIsValidated())
					throw new OAuthException(OAuthException.OAuthErrorCode.already_verified);
				if(digest.getZid() == null || IAMUtil.getCurrentUser().getZUID() != Long.parseLong(digest.getZid()))
					throw new OAuthException(OAuthException.OAuthErrorCode.invalid_user);
				String argsData = digest.getArgsData();
				JSONObject orgDetails = new JSONObject(argsData);
				
				String remoteService = digest.getServiceUrl();
				Service service = Util.SERVICEAPI.getService(remoteService);
				String callBackUrl = service.getWebUrl() +  "/internal/handleCrossOrgOAuth";
				
				
				ZIDType zidType = orgDetails.has("zidType") ? OAuthToken.ZIDType.getzidType(orgDetails.getInt("zidType")) : ZIDType.NONE;
				// Unlike the first step, which uses optInt, soidType is required here; a missing
				// key throws and becomes general_error.
				int soidType = orgDetails.getInt("soidType");
				
				String action = request.getParameter("action");
				// A missing action parameter throws here; the generic catch reports it as
				// general_error.
				if(action.equalsIgnoreCase("true")){
					
					switch(zidType){
						
						case SERVICEORG:
						case APPACCOUNT:
							// The chosen orgId is checked again against the user's authorization
							// before activation, and it is parsed as a long for both org types.
							if(!OAuthAPIRestProtoImpl.isUserAuthorized(zidType, soidType, Long.parseLong(orgId), IAMUtil.getCurrentUser().getZUID(), true)){
								LOGGER.log(Level.SEVERE, "Invalid Org Id received soidType {0} orgId {1}", new Object[]{soidType,orgId});
								throw new OAuthException(OAuthException.OAuthErrorCode.invalid_user);
							}
							OAuth2Util.activateToken(request, orgDetails.getString("refreshToken"),
									orgDetails.getString("handshakeId"), null, callBackUrl, true, false, orgId);
							break;
						case USER:
							OAuth2Util.activateToken(request, orgDetails.getString("refreshToken"),
									orgDetails.getString("handshakeId"), callBackUrl, true, false);
							break;
					}
				}else{
					OAuth2Util.activateToken(request, orgDetails.getString("refreshToken"),
							orgDetails.getString("handshakeId"), callBackUrl, false, false);
				}
				
				// The digest is marked validated only after activation succeeds. Any exception
				// skips this line, so the digest stays unvalidated.
				Accounts.getDigestURI("system", digest.getDigest()).PUT(Digest.newBuilder().setIsValidated(true).build());
				respJson.put("status", "success");
				respJson.put("url",Util.getIAMURL());
			}
		}catch(OAuthException e){
			LOGGER.log(Level.SEVERE,"Exception while getting user digest ",e);
			respJson.put("error", e.getErrorCode().name());
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception while getting user digest ", e);
			respJson.put("error", "general_error");
		}
		response.setContentType("application/json");
		response.getWriter().write(respJson.toString());
	}
	/**
	 * Removes an app's entry from a device for the user of the current OAuth token. It works only
	 * when the token's client is an SSO_MOBILEAPP client, and the removal call is made with its
	 * last argument false. It replies with a status JSON object.
	 */
	public void ssoUserSignOutAction() throws IOException{
		String clientId = request.getParameter("clientId");
		String deviceId = request.getParameter("deviceId");
		JSONObject json = new JSONObject();
		OAuthToken token = AccountsUtil.getCurrentOAuthToken();
		if(token != null) {
			String zuid = token.getUserZID();
			String clientZid = token.getClientZID();
			try {
				// The client is loaded by its zid within the app group derived from that zid.
				OAuthClient ssoClient = Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getAppGroupIDFromClientZID(clientZid), clientZid,true);
				if(ssoClient.getClientType() == OAuthConstants.OAuthClientType.SSO_MOBILEAPP.getType()) {
					OAuthDBUtil.addOrDeleteSubClientForOneAuthApp(deviceId, zuid, clientZid, clientId, false);
					json.put("status", "success");
				}else {
					json.put("status","error");
					json.put("error", OAuthErrorCode.invalid_client.getDescription());
				}
			} catch (IAMException e) {
				json.put("status", "error");
				json.put("error", IAMErrorCode.Z101.getErrorCode());
				LOGGER.log(Level.SEVERE, "Exception while getting oauthclient ", e);
			} 
		}else {
			json.put("status", "error");
			// A request without an OAuth token is reported with the invalid_code description.
			json.put("error", OAuthErrorCode.invalid_code.getDescription());
		}
		response.setContentType("application/json");
		response.getWriter().write(json.toString());
	}

	
	/**
	 * Renames a mobile device, and changes its model, for a user with clients on it. The
	 * deviceDetails JSON must hold deviceId, deviceName and deviceModel; a missing or malformed
	 * value throws before any reply is written.
	 */
	public void modifyDeviceDetails() throws IOException{
		String deviceDetails = request.getParameter("deviceDetails");
		
		
		JSONObject details = new JSONObject(deviceDetails);
		
		String deviceId = details.getString("deviceId");
		String deviceName = details.getString("deviceName");
		String deviceModel = details.getString("deviceModel");
		
		OAuthMobileUserDevice.Builder userDevice = OAuthMobileUserDevice.newBuilder()
				.setDeviceName(deviceName)
				.setDeviceModel(deviceModel);
		
		JSONObject json = new JSONObject();
		
		try {
			// Only a user whose clients are on the device may change its details
			if (IAMUtil.getCurrentUser() == null || OAuthDBUtil.getMobileUserDeviceClientsUri(deviceId, String.valueOf(IAMUtil.getCurrentUser().getZUID()), null, false).GET() == null) {
				json.put("status", "failure");
			} else {
				// The PUT sends only the name and model, built before the check.
				OAuthResource.getOAuthMobileUserDeviceURI(deviceId).PUT(userDevice.build());
				json.put("status", "success");
			}
		} catch (ResourceException e) {
			LOGGER.log(Level.SEVERE, "Exception while updating deviceId details ", e);
				// A lookup or update failure is reported with the same failure status as a failed
				// ownership check.
				json.put("status", "failure");
		}
		
		response.setContentType("application/json");
		response.getWriter().write(json.toString());
		
	}
}
