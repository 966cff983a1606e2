/*
 * ADP consumer whose calls to the provider present a client TLS certificate. A static
 * KeyManagerFactory is built from the PEM certificate and private key held in
 * OAuth2ProviderConstants.ADP, and all instances share it. getResponseFromProvider builds that
 * factory on demand and moves the client credentials from the form body into a Basic header. It
 * then exchanges the code for an access token and fetches user info with that token, returning the
 * raw text, or null on any failure. getDataMap renames selected JSON fields to the common keys.
 */
package com.zoho.accounts.internal.fs;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuth2ProviderConstants;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.resource.CodecUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.json.JSONObject;

public class HandleADPData extends FSConsumerInterface
{
	public static final Logger LOGGER = Logger.getLogger(HandleADPData.class.getName());
	
	/**
	 * Replaced only after a complete, successful build.
	 */
	private static KeyManagerFactory keyManagerFactory = null;
	
	/**
	 * Set true only on success, so a failed build is retried on the next call.
	 */
	private static boolean isKeyManagerFactoryInited = false;
	
	/**
	 * Clears the flag and rebuilds at once. If the rebuild fails, keyManagerFactory still holds
	 * the previous factory, because it is assigned only on success.
	 */
	public static void clearKeyManagerFactoryCache() {
		isKeyManagerFactoryInited = false;
		initKeyManagerFactory();
	}
	
	/**
	 * This API initializes KeyManagerFactory of ADP using ADP Certificate and PrivateKey
	 * which are loaded in Configuration.
	 * Synchronized so that only one thread initializes the KeyManagerFactory.
	 */
	public static synchronized void initKeyManagerFactory()
	{
		// Re-checked under the lock so threads queued behind the first builder do not build again.
		if(!isKeyManagerFactoryInited)
		{
			// If either value is missing, the method returns with the flag still false, and
			// getResponseFromProvider will then see a null factory.
			if(OAuth2ProviderConstants.ADP.getCertificate() == null || OAuth2ProviderConstants.ADP.getPrivateKey() == null)
			{
				LOGGER.log(Level.SEVERE, " Unable to Init KeyManagerFactory :: ADP Certificate and PrivateKey are not loaded in Configuration :: ");
				return;
			}
			
			PEMParser certificateReader = null;
			PEMParser privateKeyReader = null;
			try
			{
				// The BouncyCastle provider is added so that PEMParser can parse the certificate
				// and key.
				Security.addProvider(new BouncyCastleProvider());
				String certificateDataString = OAuth2ProviderConstants.ADP.getCertificate();
				
				// Turns literal backslash-n pairs into real newlines so that a PEM value stored
				// with escaped line breaks still parses.
				certificateDataString = certificateDataString.replaceAll("\\\\n", "\n");
				certificateReader = new PEMParser(new InputStreamReader(new ByteArrayInputStream(certificateDataString.getBytes())));
				// The cast assumes the first PEM object is a certificate. Anything else throws,
				// and the exception is caught below.
				X509Certificate certificate = new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) certificateReader.readObject());
				
				
				String privateKeyDataString = OAuth2ProviderConstants.ADP.getPrivateKey();
				
				privateKeyDataString = privateKeyDataString.replaceAll("\\\\n", "\n");
				privateKeyReader = new PEMParser(new InputStreamReader(new ByteArrayInputStream(privateKeyDataString.getBytes())));
				// Expects a PKCS#8 key block that parses to PrivateKeyInfo. Other PEM types, such
				// as a key pair, fail this cast.
				PrivateKey privateKey = new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) privateKeyReader.readObject());
				
				KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				// load(null) creates an empty in-memory keystore, which must happen before any
				// entries can be set.
				keyStore.load(null);
				keyStore.setCertificateEntry("", certificate);
				keyStore.setKeyEntry("", privateKey, "".toCharArray(), new Certificate[]
				{ certificate });

				KeyManagerFactory tempKeyManagerFactory = KeyManagerFactory.getInstance("SunX509");
				tempKeyManagerFactory.init(keyStore, "".toCharArray());
				// The new factory is built in a local variable and published only after init
				// succeeds, so readers never see a half-built factory.
				keyManagerFactory = tempKeyManagerFactory;
				isKeyManagerFactoryInited = true;
			}
			catch(Exception e)
			{
				// The exception is logged without rethrowing, and the flag stays false.
				LOGGER.log(Level.WARNING,"Exception while initializing KeyManagerFactory", e);
			}
			finally
			{
				// Each reader is closed in its own try so that a failure closing one still lets
				// the other close.
				try
				{
					if(certificateReader != null)
					{
						certificateReader.close();
					}
				}
				catch(Exception e)
				{
					LOGGER.log(Level.SEVERE,"Excetion while closing CertificateReader", e);
				}
				
				try
				{
					if(privateKeyReader != null)
					{
						privateKeyReader.close();
					}
				}
				catch(Exception e)
				{
					LOGGER.log(Level.SEVERE,"Exception while closing PrivateKeyReader", e);
				}
			}
		}
	}

	@Override
	public Map<String,String> getDataMap(String responseDoc) {
		// Returns null for input that is not valid. Otherwise the map always holds provider=ADP
		// plus whichever of associateOID, email, given_name, family_name and name are present,
		// stored as uid, email, first_name, last_name and name.
		if(!Util.isValid(responseDoc))
		{
			return null;
		}
		JSONObject userDetailsJsonResponse = Util.convertToJson(responseDoc);
		Map<String,String> userDetailsMap = new HashMap<String, String>();
		userDetailsMap.put("provider",OAuth2ProviderConstants.ADP.name());
		try
		{
			if(userDetailsJsonResponse.has("associateOID"))
			{
				userDetailsMap.put("uid",userDetailsJsonResponse.getString("associateOID"));
			}
			if(userDetailsJsonResponse.has("email"))
			{
				userDetailsMap.put("email",userDetailsJsonResponse.getString("email"));
			}
			if(userDetailsJsonResponse.has("given_name"))
			{
				userDetailsMap.put("first_name",userDetailsJsonResponse.getString("given_name"));
			}
			if(userDetailsJsonResponse.has("family_name"))
			{
				userDetailsMap.put("last_name",userDetailsJsonResponse.getString("family_name"));
			}
			if(userDetailsJsonResponse.has("name"))
			{
				userDetailsMap.put("name",userDetailsJsonResponse.getString("name"));
			}
		}
		catch(Exception e)
		{
			// A failure here stops extraction, but the fields copied so far are still returned.
			LOGGER.log(Level.SEVERE,"Errors while fetching data for ADP. Response::", e);
		}
		return userDetailsMap;
	}

	@Override
	public AccountsConstants.IdentityProvider getIdentityProvider()
	{
		// Returns a fixed value instead of the base class's class-name lookup.
		return AccountsConstants.IdentityProvider.ADP;
	}

	@Override
	public String getResponseFromProvider(String accessTokenUrl, String requestParams, HttpServletRequest request, HttpServletResponse response, JSONObject fsDetails) throws IAMException
	{
		// Unlocked quick check; initKeyManagerFactory checks again under its lock.
		if(!isKeyManagerFactoryInited)
		{
			initKeyManagerFactory();
		}
		// Null when the certificate or key was missing or the build failed.
		if(keyManagerFactory != null)
		{
			try
			{
				OAuth2ProviderConstants idpProvider = OAuth2ProviderConstants.ADP;
				// Joined as id:secret for Basic authentication.
				String userCredentials = idpProvider.getClientID(idpProvider.name(), null) + ":" + idpProvider.getClientSecret(idpProvider.name(),null);
				
				// Client credentials go in the Basic auth header, so drop them from the body
				String[] paramData = requestParams.split("&");
				StringBuilder newParam = new StringBuilder();
				// Example:
				// "code=a&client_id=b&client_secret=c&redirect_uri=d&grant_type=authorization_code"
				// becomes "&code=a&redirect_uri=d&grant_type=authorization_code", with a leading
				// ampersand.
				for(String param : paramData)
				{
					// Empty segments are kept. The match is a substring test over the whole
					// segment, name and value together.
					if(!Util.isValid(param) || !(param.contains("client_id") || param.contains("client_secret")))
					{
						newParam.append("&").append(param);
					}
				}
				
				requestParams = newParam.toString();
				
				Map<String, String> header = new HashMap<String, String>();
				header.put("HOST", "accounts.adp.com");
				header.put("Authorization", "Basic "+CodecUtil.BASE64_ENCODE(userCredentials.getBytes()));
				
				// The token POST presents the client certificate through keyManagerFactory.
				JSONObject jsonResponse	= Util.convertToJson(CSUtil.connectAndPostwithCertificate(accessTokenUrl,requestParams,header,true, keyManagerFactory));
				// A missing or non-string access_token throws here, and the catch turns that into
				// a null result.
				String	accessToken		= (String)jsonResponse.get("access_token");
				
				String dataFetchUrl = idpProvider.getDataFetchUrl();
				Map<String, String> headers = new HashMap<>();
				headers.put("Accept", "application/json");
				headers.put("Authorization", "Bearer "+accessToken);
				
				// The user-info GET uses the Bearer token and the same client certificate.
				byte[] userInfoBytes = CSUtil.connectAndGetAsBytesWithCertificate(dataFetchUrl, headers, true, false,keyManagerFactory);
				// Decodes the bytes as UTF-8, or returns null when no bytes came back.
				return userInfoBytes != null ? new String(userInfoBytes, "UTF-8") : null;
			}
			catch(Exception e)
			{
				// Failures are logged and return null rather than raising IAMException, so
				// handleResponse then returns null.
				LOGGER.log(Level.SEVERE,"Exception while fetching ADP access_token",e);
				return null;
			}
		}
		else
		{
			LOGGER.log(Level.SEVERE, "@@@KeyManagerFactory is not Initialized for ADP to make connection :: ");
			return null;
		}
	}

}
