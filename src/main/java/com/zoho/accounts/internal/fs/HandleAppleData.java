/*
 * Signs users in through Apple. The id_token in the token-endpoint response is split into header,
 * payload and signature. Its signature is checked with an RSA key from Apple's published key set,
 * and the checked payload becomes the provider response. Names arrive only in the separate "user"
 * request parameter, so getResponseFromProvider merges them into that payload as first_name and
 * last_name before getDataMap turns it into the flat user-details map. The client secret sent to
 * the token endpoint is itself an ES256-signed JWT built from configured key material. Fetched
 * public keys sit in a static concurrent map keyed by kid and shared by all callers.
 */
package com.zoho.accounts.internal.fs;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.ES256SignatureUtil;
import com.zoho.resource.CodecUtil;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HandleAppleData extends FSConsumerInterface{
	public static final Logger LOGGER = Logger.getLogger(HandleAppleData.class.getName());
	
	@Override
	public Map<String, String> getDataMap(String responseDoc) {
		Map<String, String> userDetailsMap = new HashMap<>();
        JSONObject userInfo = Util.convertToJson(responseDoc);

        userDetailsMap.put("provider", AccountsInternalConst.OAuth2ProviderConstants.APPLE.name());
        try {
            String email = userInfo.optString("email");
            if(Util.isValid(email)) {
            	userDetailsMap.put("email", email);
            }
          
            if (userInfo != null) {
                String firstName = userInfo.optString("first_name");
            		if(Util.isValid(firstName)) {
                    userDetailsMap.put("first_name", firstName);
                    userDetailsMap.put("name", firstName);
            		}
                String lastName = userInfo.optString("last_name");
        			if(Util.isValid(lastName)) {
                    userDetailsMap.put("last_name", lastName);
        			}
                userDetailsMap.put("uid", userInfo.getString("sub"));
            }
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "Errors while fetching data for Google");
        }
        return userDetailsMap;
		
	}

	@Override
	public String getResponseFromProvider(String accessTokenUrl,String requestParams, HttpServletRequest request,HttpServletResponse response,JSONObject fsDetails) throws IAMException
	{
		return getResponseFromProvider(accessTokenUrl, requestParams, request.getParameter("user") );
	}

    /**
     * Posts requestParams to the token endpoint, checks the returned id_token through
     * getJsonFromJWT and returns its payload as a JSON string. A missing id_token raises
     * IAMException Z101, while a bad token propagates the IAMException thrown by getJsonFromJWT.
     */
    public String getResponseFromProvider(String accessTokenUrl, String requestParams,String userInfo) throws IAMException
    {
        String responseObj = CSUtil.connectAndPost(accessTokenUrl, requestParams);

        JSONObject jsonResponse = Util.convertToJson(responseObj);
        
        try {
            String jwtString =   jsonResponse.getString("id_token");
            JSONObject dataJson = getJsonFromJWT(jwtString);
            //Add the name from the user parameter, when it is passed
            try 
            {
                // A malformed userInfo is only logged, and the payload is still returned without
                // names. For example, user={"name":{"firstName":"Ann","lastName":"Lee"}} adds
                // first_name Ann and last_name Lee. A missing part becomes an empty string through
                // optString, which getDataMap then drops.
                if(dataJson != null && userInfo != null)
                {
                		JSONObject job = new JSONObject(userInfo);
                		JSONObject name = job.optJSONObject("name");
                		if(name != null) {
	                    	String firstName = name.optString("firstName");
	                    	String lastName = name.optString("lastName");
	                    	dataJson.put("first_name", firstName);
	                    	dataJson.put("last_name", lastName);
                		}
                }
            }
            catch (Exception e) 
            {
                LOGGER.log(Level.SEVERE,"Exception while getting Apple user info from json", e);
            }
            return dataJson.toString();
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE,"Exception while getting Apple id_token from json", e);
            throw new IAMException(IAMException.IAMErrorCode.Z101);
        }
        


    }
    
    
    @Override
    public String getClientSecret(String zService,String serviceName) 
    {
    		return getClientSecret(getClientID(zService,serviceName));
    }
    /**
     * Reads the configured private key, key id and issuer and builds the secret for the given
     * client id.
     */
    public static String getClientSecret(String clientID) 
    {
    		return getClientSecret(clientID, AccountsConfiguration.getConfigurationValue("apple.oauth2.clientsecret"), AccountsConfiguration.getConfigurationValue("apple.oauth2.kid"), AccountsConfiguration.getConfigurationValue("apple.oauth2.iss"));
    }
    /**
     * Builds a JWT from a base64url header {alg, kid} and a base64url body {iss, aud, iat, exp,
     * sub=clientID}, joined with a dot and signed with ES256. secret must be the base64 form of a
     * PKCS#8-encoded EC private key. Any failure, such as a key that cannot be parsed, is logged
     * and gives null.
     */
    public static String getClientSecret(String clientID,String secret,String kid,String iss) 
    {
		// 1000*60*60*24*10 ms is 864,000,000 ms, or ten days; the product fits in an int, so it
		// does not overflow before the cast.
		long JWT_EXPIRY_TIME = (long) (1000 * 60 * 60 *24 * 10);
    		
    		JSONObject headerjob = new JSONObject();
    		headerjob.put("alg", "ES256");
    		headerjob.put("kid", kid);    		

    		try {
				String ench = new String(Base64.getUrlEncoder().withoutPadding().encode(headerjob.toString().getBytes("UTF-8")));
	    		
	    		JSONObject body = new JSONObject();
	    		body.put("iss", iss);
	    		body.put("aud", "https://appleid.apple.com");
	    		// iat and exp are epoch seconds: if the clock reads 1,000,000,000 ms, iat is
	    		// 1,000,000 and exp is 1,864,000.
	    		long before = System.currentTimeMillis() / 1000L;
	    		long after = (System.currentTimeMillis() + JWT_EXPIRY_TIME )/ 1000L;

	    		body.put("iat", before);
	    		body.put("exp", after);
	    		body.put("sub", clientID);
	    		
	    		//sign
	    		String encb = new String(Base64.getUrlEncoder().withoutPadding().encode(body.toString().getBytes("UTF-8")));
	    		String signPayLoad = ench +"."+encb;
	    		
	    		KeyFactory kf = KeyFactory.getInstance("EC");
	    		
	    		KeySpec keySpec = new PKCS8EncodedKeySpec(CodecUtil.BASE64_DECODE(secret));
	    		PrivateKey key = kf.generatePrivate(keySpec);
	    		
	    		Signature signature = Signature.getInstance("SHA256withECDSA");
	    		signature.initSign(key, new SecureRandom());
	    		
	    		signature.update(signPayLoad.getBytes(StandardCharsets.UTF_8));
	    		
	    		// Java's SHA256withECDSA yields a DER-encoded signature, while JWS ES256 uses the
	    		// fixed-length r||s form, so the DER bytes pass through derDecode before base64url
	    		// encoding.
	    		byte[] derEncoded = signature.sign();
	    		byte[] signbyte = ES256SignatureUtil.derDecode(derEncoded);
	    		
	    		String sign = new String(Base64.getUrlEncoder().withoutPadding().encode(signbyte));
	    		
	    		return signPayLoad +"." + sign;
			} catch (Exception e) {
				LOGGER.log(Level.WARNING,"Exception while generating  Client Secret", e);
			}
	    		return null;
    }
    
	  /**
	   * Requires exactly three dot-separated parts, else Z106, and the header must carry a kid,
	   * which picks the key. Both parts are parsed before the signature check, so bad JSON or text
	   * gives Z101 and a failed signature gives OA104. Only the payload object is returned.
	   */
	  public static JSONObject getJsonFromJWT(String jwtString) throws IAMException {
	        try 
	        {
	            // split takes a regex, so the dot is quoted; a bare "." would match every
	            // character and leave no pieces.
	            String[] pieces = jwtString.split(Pattern.quote("."));
	            if(pieces.length != 3)
	            {
	            		throw new IAMException(IAMException.IAMErrorCode.Z106);
	            }
	            byte[] decodedJsonHeader = CodecUtil.BASE64_DECODE(pieces[0]);
	            String jsonHeaderStr = new String(decodedJsonHeader, "UTF-8");
	            JSONObject jsonHeader = new JSONObject(jsonHeaderStr);
	            if(!jsonHeader.has("kid"))
	            {
	            		LOGGER.log(Level.WARNING,"Kid from google not found {0}",jsonHeaderStr);
	            		throw new IAMException(IAMException.IAMErrorCode.Z106);
	            }
	            String pubKeyId = jsonHeader.getString("kid");

	            
	            byte[] decodedJsonPayLoad = CodecUtil.BASE64_DECODE(pieces[1]);
	            String jsonPayloadStr = new String(decodedJsonPayLoad, "UTF-8");
	            JSONObject jsonPayLoad = new JSONObject(jsonPayloadStr);

	            // The signed input is the header and payload segments exactly as received, joined
	            // again with a dot.
	            boolean isSignatureVerified = verifySignature(pubKeyId, pieces[2], pieces[0] + "." + pieces[1]);
	            if(!isSignatureVerified)
	            {
	            		throw new IAMException(IAMException.IAMErrorCode.OA104);
	            }
	            return jsonPayLoad;
	        } catch (UnsupportedEncodingException e) {
	        			LOGGER.log(Level.WARNING,"Exception while getting from JWT",e);
	            throw new IAMException(IAMException.IAMErrorCode.Z101,e);
	        } catch (JSONException e) {
	        			LOGGER.log(Level.WARNING,"Exception while getting from JWT",e);
	        			throw new IAMException(IAMException.IAMErrorCode.Z101,e);
		    }
    }

/**
 * Base64-decodes sign and checks it as SHA256withRSA over the header.payload bytes with the key
 * for pubKeyId. Any exception is logged and reported as false rather than thrown.
 */
public static boolean verifySignature(String pubKeyId,String sign,String jwsPayloadWithHeader)  
{
	try {
		 	PublicKey publicKey = getPublickey(pubKeyId);
		 	Signature sig = Signature.getInstance("SHA256withRSA");
		    sig.initVerify(publicKey);
		    sig.update(jwsPayloadWithHeader.getBytes());
		    byte[] sigToVerify = CodecUtil.BASE64_DECODE(sign);
		    if(!sig.verify(sigToVerify)) {
		    		return false;
		    } 
	    return true;
	    
	}
	catch (Exception ex) 
	{
	    LOGGER.log(Level.WARNING,"Exception while verifying public key",ex);
	}
	return false;
}

/**
 * Shared by all threads and never cleared; getPublickey adds every key of each fetched set.
 */
private static Map<String,PublicKey> applePublicKeyCache = new java.util.concurrent.ConcurrentHashMap<String,PublicKey>();

/**
 * On a kid not yet cached, fetches the whole key set from the configured URL, which defaults to
 * Apple's keys endpoint, and caches every key listed. One fetch therefore serves later tokens
 * signed with any key in that set. Returns null when the kid is still absent after the fetch, or
 * when fetching or parsing fails.
 */
public static PublicKey getPublickey(String pubKeyId)
{
	try {
		if(!applePublicKeyCache.containsKey(pubKeyId)) 
		{
			String appleCertificateUrl = AccountsConfiguration.getConfiguration("apple.certifcate.url","https://appleid.apple.com/auth/keys");
			LOGGER.log(Level.INFO,"Loading certificate from {0}",appleCertificateUrl);
		    String jsonCertString = CSUtil.connectAndGet(appleCertificateUrl);
		    JSONObject jsonKeys = new JSONObject(jsonCertString);
		    JSONArray arr = jsonKeys.getJSONArray("keys");
		    for (int i = 0; i < arr.length(); i++) 
		    {
		        JSONObject json = arr.getJSONObject(i);
		        String keyId = json.getString("kid");
		        String keyValue = json.getString("n");
		        String keyValue2 = json.getString("e");
		        KeyFactory kf = KeyFactory.getInstance("RSA");
		        // Signum 1 reads the decoded n and e bytes as unsigned, so a leading high bit
		        // cannot make the modulus negative.
		        BigInteger modulus = new BigInteger(1, CodecUtil.BASE64_DECODE(keyValue));
		        BigInteger exponent = new BigInteger(1, CodecUtil.BASE64_DECODE(keyValue2));
		        PublicKey pub = kf.generatePublic(new RSAPublicKeySpec(modulus, exponent) );
		        applePublicKeyCache.put(keyId, pub);
		    }
		}
		return applePublicKeyCache.get(pubKeyId);
	    
	}
	catch (Exception ex) 
	{
	    LOGGER.log(Level.WARNING,"Exception while verifying public key",ex);
	}
	return null;

}    
}
