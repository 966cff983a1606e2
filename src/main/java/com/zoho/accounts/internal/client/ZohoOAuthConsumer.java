/*
 * Runs an OAuth2/OpenID Connect login against the IAM service's own accounts server, where the
 * "location" request parameter selects which data-centre server handles the token, user-info and
 * certificate calls. getClientRequest builds the authorization URL. getClientAccessToken posts the
 * code to that location's token endpoint, verifies the id_token's SHA256withRSA signature against
 * certificates fetched from the same location, requires email_verified, and resolves the local
 * user by subject or else by email. The access token it stores in token is what getUserDetails
 * later uses for the user-info call. Public keys are cached per key id and location in a static
 * map shared by all instances, and the getServerURL helpers map a location to a base URL, falling
 * back to the default IAM URL.
 */
package com.zoho.accounts.internal.client;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Service;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.actions.client.ClientOpenIDConsumer;
import com.zoho.accounts.actions.oauth2.OAuthUserAction;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.internal.AuthenticationUtil;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.ResourceException;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZohoOAuthConsumer extends ClientOpenIDConsumer
{
    /**
     * Computed once at class load; the authorization page always uses this default server,
     * whatever the location.
     */
    private static String oauthProviderUrl = getIAMURL()+"/oauth/v2/auth";
	/**
	 * These paths are appended to getServerURL(location) by getTokenURL, getInfoURL and
	 * getCertURL.
	 */
	private static String tokenUri = "/oauth/v2/token";
	private static String infoUri = "/oauth/user/info";
	private static String certURI = "/oauth/v2/getcertificates";

	/**
	 * Comma-separated default scope, replaced when custom scopes are configured.
	 */
	private static String scope = "email,AAAServer.profile.READ";

	/**
	 * The auth-header prefix plus the oauthtoken scheme name; getUserDetails appends a space and
	 * the token.
	 */
	private String tokenType = AuthHeader.getAuthHeaderPrefix() + AuthHeader.Scheme.oauthtoken.name();

	// Token recieved after the request is complete
	private String token = "";

	public static final Logger LOGGER = Logger.getLogger(GoogleOAuthConsumer.class.getName());

	@Override
	public ClientFederatedConsumerDetails getClientAccessToken(String zaid) throws IAMException 
	{
		String code = request.getParameter("code");
		if(Util.isValid(code))
        {
			String requestParams="";
			requestParams += "code="+code;
			requestParams += "&client_id="+getClientID(ClientFederatedDetails.ZOHO.getProviderPrefix());
			// The secret may be specific to the location, looked up for the current account's
			// zaid.
			requestParams += "&client_secret="+getClientSecret(getAccount().getZaid(),request.getParameter("location"), ClientFederatedDetails.ZOHO.getProviderPrefix());
			requestParams += "&redirect_uri="+Util.encode(getRedirectURL());
			requestParams += "&grant_type=authorization_code";
			String responseObj = CSUtil.connectAndPost(getTokenURL( request.getParameter("location") ), requestParams);

			JSONObject jsonResponse = Util.convertToJson(responseObj);
			try 
			{
				String jwtString = jsonResponse.getString("id_token");
				// This throws when the signature does not verify or email_verified is false; those
				// errors reach the generic catch below and give null.
				JSONObject dataJson = getJsonFromJWT(request.getParameter("location"), jwtString);

				ClientFederatedConsumerDetails csd = new ClientFederatedConsumerDetails();
                csd.setEmailAddress(dataJson.getString("email"));
                // The JWT subject serves as the open id used for the first user lookup.
                csd.setOpenId(dataJson.getString("sub"));
				
				// The token is stored only after the claims are read, so a failed verification
				// leaves getUserDetails returning null.
				token = jsonResponse.getString("access_token");
                AccountsProto.Account.User user = AuthenticationUtil.getOpenIdUser(zaid, csd.getOpenId());
                boolean isEmailUser = false;
                if(user==null)
                {
                    user = AuthenticationUtil.getUserWithSubResourceForClient(zaid, csd.getEmailAddress(), true);
                    isEmailUser = true;
                }
                csd.setUser(user, isEmailUser);
				// The full token response is kept on the details object for later use by callers.
				csd.setIdProviderResponse(jsonResponse);
                return csd;
			} catch (JSONException e) {
				LOGGER.log(Level.SEVERE,"Exception while getting Google id_token from json",e);
				throw new IAMException(IAMException.IAMErrorCode.Z101);
			}
			catch (ResourceException e) 
			{
				LOGGER.log(Level.SEVERE,"Exception while getting JSON from JWT",e);
				return null;
			}catch (Exception e) {
				LOGGER.log(Level.SEVERE,"Exception while getting JSON from JWT",e);
				return null;
			}
        }
		return null;
	}

	/**
	 * The web URL of the IAM service as reported by the service API; it is used only to build
	 * oauthProviderUrl.
	 */
	private static String getIAMURL() 
    {
        Service service = Util.SERVICEAPI.getService(Util.getIAMServiceName());
        return service.getWebUrl();
    }
	
	/**
	 * Looks up a per-location secret stored as account configuration named location + "client." +
	 * prefix + ".clientsecret", for example "eu" and prefix p give "euclient.p.clientsecret". This
	 * happens only when the location differs, ignoring case, from DCLUtil.getLocation().
	 * Otherwise, when the entry is not found, or on ResourceException, it falls back to the
	 * single-argument getClientSecret.
	 */
	private String getClientSecret(String zaid,String dclocation,String providerPrefix)
    {
        try 
        {
            String confName = "client."+providerPrefix+".clientsecret";
            if (dclocation != null && !dclocation.equalsIgnoreCase(DCLUtil.getLocation())){
            	confName = dclocation+confName;
				AccountsProto.Account.AccountConfiguration conf = Accounts.getAccountConfigurationURI(zaid,confName).GET();
				if(conf!=null){
					return conf.getConfigValue();
				}
            }    
        } catch (ResourceException e) 
        {
            LOGGER.log(Level.WARNING, "Exception while getting custom conf", e);
        }
        
        return getClientSecret(providerPrefix);
    }

	@Override
	public String getClientRequest() {
		String oauthRedirectUrl = oauthProviderUrl;
		oauthRedirectUrl += "?response_type=code&client_id="+getClientID(ClientFederatedDetails.ZOHO.getProviderPrefix());
		
		String customScopes = getScopes(ClientFederatedDetails.ZOHO.getProviderPrefix());
		String requestScope = scope;
		// Custom scopes also add access_type=offline, which the default scope does not.
		if(Util.isValid(customScopes)) // custom scopes replace the default ones and request offline access
		{
		  requestScope = customScopes; 
		  oauthRedirectUrl += "&access_type=offline";
		}
		oauthRedirectUrl += "&scope="+Util.encode(requestScope);
		oauthRedirectUrl += "&redirect_uri="+Util.encode(getRedirectURL());
		oauthRedirectUrl += "&state="+getState();
		return oauthRedirectUrl;
	}

	@Override
	public Map<String, String> getUserDetails() 
	{
		if(Util.isValid(token))
		{
			try 
			{
				// Defaults to "3000". A non-numeric value throws NumberFormatException, which the
				// catch turns into null.
				int connectionTimeOut = Integer.parseInt(AccountsConfiguration.getConfiguration("connection.timeout", "3000"));
				Map<String, String> headerMap = new HashMap<String, String>();
				headerMap.put("authorization", tokenType+" "+token);
				// Forwards the end user's IP address to the info endpoint.
				headerMap.put("REMOTE_USER_IP",IAMUtil.getRemoteUserIPAddress(request));
				// Same location as the token call, so the token is presented to the server that
				// issued it.
				String resp = CSUtil.connectAndGet(getInfoURL(request.getParameter("location")), connectionTimeOut, headerMap);
				JSONObject userInfo = new JSONObject(resp);
				Map<String, String> userDetailsMap = new HashMap<String, String>();
				
				// optString returns "" for absent keys and Util.isValid skips those, so the map
				// holds only keys with usable values.
				String firstName = userInfo.optString("First_Name");
				if(Util.isValid(firstName))
				{
					userDetailsMap.put("first_name", firstName);
				}
				
				String lastName = userInfo.optString("Last_Name");
				if(Util.isValid(lastName))
				{
					userDetailsMap.put("last_name", lastName);
				}
				
				String displayName = userInfo.optString("Display_Name");
				if(Util.isValid(displayName))
				{
					userDetailsMap.put("name", displayName);
				}
				
				String userEmail = userInfo.optString("Email");
				if(Util.isValid(userEmail))
				{
					userDetailsMap.put("email", userEmail);
				}
				
				// The remote ZUID becomes "uid", matching the key other consumers use.
				String userZuid = userInfo.optString("ZUID");
				if(Util.isValid(userZuid))
				{
					userDetailsMap.put("uid", userZuid);
				}
				
				return userDetailsMap;
			} catch (Exception e) 
			{
				LOGGER.log(Level.SEVERE,"Exception while obtaining userData for Zoho User", e);
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Decodes the header and payload, verifies the signature with the key named by the header's
	 * key_id, and requires email_verified to be true. Any failure throws, except an encoding
	 * error, which returns null.
	 */
	public static JSONObject getJsonFromJWT(String dcllocation, String jwtString) throws Exception
    {
        try {
            // split takes a regex, so the dot is quoted; an unquoted "." would match every
            // character.
            String pieces[] = jwtString.split(Pattern.quote("."));
            if(pieces.length != 3)
                 throw new Exception("Invalid JWT String : Pieces length should be three - Length : "+pieces.length);
            byte[] decodedJsonHeader = CodecUtil.BASE64_DECODE(pieces[0]);
        String jsonHeaderStr = new String(decodedJsonHeader, "UTF-8");
        String pubKeyId="";
            JSONObject jsonHeader = new JSONObject(jsonHeaderStr);
            if(jsonHeader.has("key_id"))
            {
                // If key_id is absent, pubKeyId stays empty and the cache lookup becomes "_" +
                // location.
                pubKeyId = jsonHeader.getString("key_id");
            }
            else
            {
                LOGGER.log(Level.WARNING, "Kid from google not found" + jsonHeaderStr);
            }
            byte[] decodedJsonPayLoad = CodecUtil.BASE64_DECODE(pieces[1]);
            String jsonPayloadStr = new String(decodedJsonPayLoad, "UTF-8");
            JSONObject jsonPayLoad = new JSONObject(jsonPayloadStr);
            // The signing input is the original encoded header and payload joined by a dot, not
            // re-serialised JSON.
            boolean isSignatureVerified = verifySignature(dcllocation, pubKeyId, pieces[2], pieces[0]+"."+pieces[1]);
            if(!isSignatureVerified)
            {
                LOGGER.log(Level.WARNING, "Signature not verified.." + jsonHeaderStr);
                throw new Exception("Invalid Key");
            }
            // optBoolean gives false when the claim is absent, so a missing claim is rejected as
            // well.
            if(!jsonPayLoad.optBoolean("email_verified"))
            {
                throw new Exception("Email not verified");
            }
            return jsonPayLoad;
        } catch (UnsupportedEncodingException e) 
        {
            LOGGER.log(Level.WARNING, "Exception while getting from JWT", e);
            return null;
        }catch (JSONException e) 
        {
            // The JSON error is rewrapped so that callers see one plain Exception type.
            throw new Exception("JSON Parsing Exception : "+e.getMessage());
		}
    }
	/**
	 * Any exception, including a null key from getPublickey, is logged and reported as false.
	 */
	public static boolean verifySignature(String dclocation, String pubKeyId, String sign, String jwsPayloadWithHeader)
    {
        try 
        {
            PublicKey publicKey = getPublickey(dclocation, pubKeyId);
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(publicKey);
            sig.update(jwsPayloadWithHeader.getBytes());
            byte[] sigToVerify = CodecUtil.BASE64_DECODE(sign);
            if(!sig.verify(sigToVerify))
            {
                return false;
            }
            return true;
        } catch (Exception ex) 
        {
            LOGGER.log(Level.WARNING, "Exception while verifying public key", ex);
            return false;
        }
    }
	
	// public keys cached per key id and data centre location
	private static Map<String, PublicKey> zohoPublicKeyCache = new java.util.concurrent.ConcurrentHashMap<String, PublicKey>();
	/**
	 * The cache key is keyId_location, for example "k1" at "us" gives "k1_us". On a miss, the
	 * location's whole certificate list is fetched and every key in it is cached, so one fetch
	 * serves all of that location's ids. The method returns null when the list lacks the id or on
	 * any error.
	 */
	public static PublicKey getPublickey(String dclocation,String pubKeyId)
    {
        try 
        {
            pubKeyId = pubKeyId+"_"+dclocation;
            if(!zohoPublicKeyCache.containsKey(pubKeyId))
            {
                LOGGER.log(Level.INFO,"Loading certificate from "+getCertURL(dclocation));
                String jsonCertString = CSUtil.connectAndGet(getCertURL(dclocation));
                JSONArray jarr = new JSONArray(jsonCertString);
                for(int i =0; i<jarr.length(); i++)
                {
                    JSONObject jobj = jarr.getJSONObject(i);
                    String keyId = jobj.getString("key_id");
                    String keyValue = jobj.getString("key");
                    byte[] pubKeyBytes = CodecUtil.BASE64_DECODE(keyValue);
    
                    // Each "key" value is base64 of an X.509 certificate, and only its public key
                    // is kept.
                    CertificateFactory cf = CertificateFactory.getInstance("X509");
                    X509Certificate cert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(pubKeyBytes));
                    PublicKey publicKey = cert.getPublicKey();
                    keyId = keyId + "_" + dclocation;
                    zohoPublicKeyCache.put(keyId,publicKey);
                }
            }
            return zohoPublicKeyCache.get(pubKeyId);
        } catch (Exception ex) 
        {
            LOGGER.log(Level.WARNING, "Exception while verifying public key", ex);
            return null;
        }
    }

	public static String getTokenURL(String dclocation)
	{
		return getServerURL(dclocation) + tokenUri;
	}

	public static String getInfoURL(String dclocation)
	{
		return getServerURL(dclocation) + infoUri;
	}

	public static String getCertURL(String dclocation)
	{
		return getServerURL(dclocation) + certURI;
	}

	/**
	 * Uses the location's entry from the DCL info only when its result is "success" and the
	 * location is listed, dropping one trailing slash so the paths join cleanly. In every other
	 * case it returns Util.getIAMURL().
	 */
	public static String getServerURL(String dclocation) 
	{
		JSONObject job = OAuthUserAction.getDclInfo();
		if(job!=null && "success".equalsIgnoreCase(job.optString("result")))
		{
			try 
			{
				JSONObject locationjob = job.getJSONObject("locations");
				if(locationjob != null && locationjob.has(dclocation))
				{
					String serverUrl = locationjob.getString(dclocation);
					if (serverUrl.endsWith("/")) 
					{
						serverUrl = serverUrl.substring(0, serverUrl.lastIndexOf('/'));
					}
					return serverUrl;
				}
			} catch (JSONException e) 
			{
				LOGGER.log(Level.WARNING, null, e);
			}
		}
		return Util.getIAMURL();
	}
}
